package com.lorrinor.bluguardcloud16;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

/**
 * The ToolBar above three tabs: system, lighting and event log. The tabs find the toolbar through
 * getParent() and hide the tab row while they show an edit or about page.
 */
public class BluGuardProto2Activity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The toolbar must be in place before the first tab starts, since that tab connects.
		setContentView(R.layout.tabs);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("system").setIndicator("System")
				.setContent(new Intent(this, SystemActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("lighting").setIndicator("Lighting")
				.setContent(new Intent(this, LightingControlActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("event").setIndicator("Events")
				.setContent(new Intent(this, EventActivity.class)));
	}

	public void hideTabs() {
		getTabWidget().setVisibility(View.GONE);
	}

	public void showTabs() {
		getTabWidget().setVisibility(View.VISIBLE);
	}
}
