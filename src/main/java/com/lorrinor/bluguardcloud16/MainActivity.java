/*
 * Landing screen that, for a logged-in user, finishes at once and hands off to
 * AppController.login. Otherwise it subscribes to the Notifications messaging topic, loads
 * preference defaults on first run, and shows a Start button that opens LoginActivity in a cleared
 * task.
 */
package com.lorrinor.bluguardcloud16;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends Activity {
	private boolean firstRun;
	private Button mBtnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (AppController.getInstance().getLoggedIn()) {
			finish();
			AppController.getInstance().login();
		} else {

			setContentView(R.layout.landing);

			FirebaseMessaging.getInstance().subscribeToTopic("Notifications");

			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			firstRun = sharedPrefs.getBoolean("firstRun", true);

			// firstRun is stored as false right after the defaults load, so setDefaultValues with
			// readAgain true runs only once until the preferences are cleared.
			if (firstRun) {

				PreferenceManager.setDefaultValues(this, R.xml.preferences,
						true);
				firstRun = true;
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("firstRun", false);
				editor.commit();
			} else {
				firstRun = false;
			}

			mBtnStart = (Button) findViewById(R.id.btnStart);

			mBtnStart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					Intent i = new Intent(MainActivity.this,
							LoginActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});

		}
	}
}
