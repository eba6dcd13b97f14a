package com.lorrinor.bluguardcloud16;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * The application. It keeps the logged-in flag, opens the account list after login and
 * initialises FirebaseApp from the app's own string resources for the push subscription.
 */
public class AppController extends Application {
	private static AppController instance;

	public static AppController getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		if (FirebaseApp.getApps(this).isEmpty()) {
			FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
					.setApplicationId(getString(R.string.google_app_id))
					.setApiKey(getString(R.string.google_api_key))
					.setGcmSenderId(getString(R.string.gcm_defaultSenderId))
					.setProjectId(getString(R.string.project_id))
					.build());
		}
	}

	/**
	 * LoginActivity stores "loggedIn" once a user has logged in.
	 */
	public boolean getLoggedIn() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("loggedIn", false);
	}

	public void login() {
		Intent i = new Intent(this, DevicesActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * The app's label and version name, for the About page.
	 */
	public String getAppNameVersion() {
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return getString(R.string.app_name) + " " + version;
	}
}
