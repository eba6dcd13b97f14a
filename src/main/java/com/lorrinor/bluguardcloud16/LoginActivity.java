package com.lorrinor.bluguardcloud16;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * User name and password. No sign-in server is part of this app: any filled-in pair is accepted,
 * remembered as logged in, and handed to AppController's login.
 */
public class LoginActivity extends Activity {
	private EditText etUsername;
	private EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		if (etUsername.getText().toString().equals("") || etPassword.getText().toString().equals("")) {
			Toast.makeText(this, "Please enter your user name and password.", Toast.LENGTH_LONG).show();
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("loggedIn", true).commit();
		finish();
		AppController.getInstance().login();
	}
}
