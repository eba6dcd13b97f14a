package com.lorrinor.bluguardcloud16.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrinor.bluguardcloud16.core.AlarmStatus;
import com.lorrinor.bluguardcloud16.core.BluguardMessage;
import com.lorrinor.bluguardcloud16.core.BluguardProtocol;
import com.lorrinor.bluguardcloud16.core.ProtocolCallback;
import com.lorrinor.bluguardcloud16.models.AccountSpec;
import com.lorrinor.bluguardcloud16.models.DatabaseHelper;

/**
 * A title between a left and a right button. The toolbar is the protocol's callback: it shows the
 * connection state in its title and passes every call on to the screen last given to
 * setProtocolCallback.
 */
public class ToolBar extends LinearLayout implements ProtocolCallback {
	/**
	 * The chosen account's user code, which the tabs compare with the password a user types.
	 */
	public String cachePassword;
	private final Button btnLeft;
	private final Button btnRight;
	private final TextView tvTitle;
	private String connectionState = "Not connected";
	private ToolbarCallback callback;

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		btnLeft = new Button(context);
		tvTitle = new TextView(context);
		tvTitle.setGravity(Gravity.CENTER);
		btnRight = new Button(context);
		// The buttons' placeholder art is dark, so their words are white.
		btnLeft.setTextColor(Color.WHITE);
		btnRight.setTextColor(Color.WHITE);
		addView(btnLeft);
		addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(btnRight);
		initConnectionUI();
		setRightButtonDrawable(0);
	}

	/**
	 * Logs in to the account stored as "final_accid" with its user code, IP, port and timeout.
	 */
	public void connect() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		AccountSpec account = new DatabaseHelper(getContext()).findAccountById(prefs.getInt("final_accid", 0));
		cachePassword = account.getPw();
		BluguardProtocol bluguard = BluguardProtocol.getInstance();
		bluguard.loginPassword = cachePassword;
		bluguard.setProtocolCallBack(this);
		showConnectionState("Connecting...");
		bluguard.connect(account.getLocalIp(), Integer.parseInt(account.getPort()),
				Integer.parseInt(account.getTimeout()));
	}

	public void setProtocolCallback(ToolbarCallback callback) {
		this.callback = callback;
	}

	public void setText(String text) {
		tvTitle.setText(text);
	}

	/**
	 * Puts the title back to the connection state and hides the left button.
	 */
	public void initConnectionUI() {
		tvTitle.setText(connectionState);
		setLeftButtonDrawable(0);
		setLeftButtonOnClickListener(null);
	}

	public void setLeftButtonDrawable(int resId) {
		setButtonDrawable(btnLeft, resId);
	}

	public void setRightButtonDrawable(int resId) {
		setButtonDrawable(btnRight, resId);
	}

	public void setLeftButtonOnClickListener(View.OnClickListener listener) {
		btnLeft.setOnClickListener(listener);
	}

	public void setRightButtonOnClickListener(View.OnClickListener listener) {
		btnRight.setOnClickListener(listener);
	}

	/**
	 * 0 hides the button. The art is a placeholder, so the button also shows its word, taken from
	 * the drawable's name: ic_btn_back gives "Back".
	 */
	private void setButtonDrawable(Button button, int resId) {
		if (resId == 0) {
			button.setVisibility(View.GONE);
			return;
		}
		String word = getResources().getResourceEntryName(resId).replace("ic_btn_", "");
		button.setText(Character.toUpperCase(word.charAt(0)) + word.substring(1));
		button.setBackgroundResource(resId);
		button.setVisibility(View.VISIBLE);
	}

	private void showConnectionState(String state) {
		connectionState = state;
		tvTitle.setText(state);
	}

	@Override
	public void onLoginCompleted(boolean success, int errorCode) {
		showConnectionState(success ? "Connected" : "Login refused");
		if (callback != null) callback.onLoginCompleted(success, errorCode);
	}

	@Override
	public void onGetEventCompleted(boolean success, int errorCode, BluguardMessage bm) {
		if (callback != null) callback.onGetEventCompleted(success, errorCode, bm);
	}

	@Override
	public void onToggleStatusCompleted(boolean success, int errorCode) {
		if (callback != null) callback.onToggleStatusCompleted(success, errorCode);
	}

	@Override
	public void onToggleHACompleted(boolean success, int errorCode) {
		if (callback != null) callback.onToggleHACompleted(success, errorCode);
	}

	@Override
	public void onToggleAlarmCompleted(boolean success, int errorCode) {
		if (callback != null) callback.onToggleAlarmCompleted(success, errorCode);
	}

	@Override
	public void onConnectError(Exception e) {
		showConnectionState("Unable to connect");
		if (callback != null) callback.onConnectError(e);
	}

	@Override
	public void onConnectionDropError(Exception e) {
		showConnectionState("Disconnected");
		if (callback != null) {
			callback.onConnectionDropError(e);
			callback.onDisconnected();
		}
	}

	@Override
	public void onDisconnected() {
		showConnectionState("Disconnected");
		if (callback != null) callback.onDisconnected();
	}

	@Override
	public void onRequestTimedOut(TimeOutType kind) {
		if (callback != null) callback.onRequestTimedOut(kind);
	}

	@Override
	public void onSosAlarmCompleted(boolean success, int errorCode) {
		if (callback != null) callback.onSosAlarmCompleted(success, errorCode);
	}

	@Override
	public void onArmingAlarmCompleted(boolean success, int errorCode) {
		if (callback != null) callback.onArmingAlarmCompleted(success, errorCode);
	}

	@Override
	public void onStatusPollCompleted(AlarmStatus status) {
		if (callback != null) callback.onStatusPollCompleted(status);
	}
}
