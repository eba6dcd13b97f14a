/*
 * Shows the alarm panel's event log as a table, fetching entries through the shared
 * BluguardProtocol connection. If the connection is up, onCreate starts the fetch and shows a
 * loading dialog. Each onGetEventCompleted callback then decodes one message into a row: four
 * parameter bytes give the date and time, one nibble per digit, and a fifth byte is looked up as
 * an event label. The toolbar belongs to the parent activity, so this activity registers itself as
 * its callback on every resume. The toolbar buttons flip a ViewSwitcher between the log and an
 * about page. Pressing back twice within four seconds closes the screen and disconnects.
 */
package com.lorrinor.bluguardcloud16;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lorrinor.bluguardcloud16.controls.ToolBar;
import com.lorrinor.bluguardcloud16.controls.ToolbarCallback;
import com.lorrinor.bluguardcloud16.core.AlarmStatus;
import com.lorrinor.bluguardcloud16.core.BluguardMessage;
import com.lorrinor.bluguardcloud16.core.BluguardProtocol;
import com.lorrinor.bluguardcloud16.core.ProtocolCallback;

/**
 * Receives protocol results through the parent's toolbar, and mostly ignores all but the event and
 * disconnect notifications.
 */
public class EventActivity extends Activity implements ToolbarCallback {
	private ToolBar toolbar;
	private ViewSwitcher switcher;
	private RelativeLayout eventView;
	private TableLayout eventlist_table;
	/**
	 * Header cells, built once by addHeaders.
	 */
	private TextView header_no, header_date, header_time, header_event;
	/**
	 * Scratch references that each addData call overwrites with the cells of the row it is
	 * building.
	 */
	private TextView tv_no, tv_date, tv_time, tv_event;
	/**
	 * Also scratch, reassigned by addHeaders and by every addData call.
	 */
	private TableRow tr;
	private int rowNumber;
	private BluguardProtocol bluguard;
	private ProgressDialog progressDialog;
	private TextView tvAppName;
	private BluGuardProto2Activity mainActivity;
	/**
	 * Time of the last back press that showed the "press again" toast. It starts at 0, so the
	 * first press on the log view always shows the toast.
	 */
	private long lastBackPressTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content_event);
		bluguard = BluguardProtocol.getInstance();
		// When not connected, no fetch starts and progressDialog stays null, which is why
		// onDisconnected checks it for null.
		if (bluguard.isLoggedInAndConnected()) {
			bluguard.startGetEvent();
			progressDialog = ProgressDialog.show(EventActivity.this,
					"Event Logs", "Loading...");
			progressDialog.show();
		} else {
			Toast.makeText(this, "No connection currently.", Toast.LENGTH_LONG).show();
		}
		// Casts without a check, so this activity must be hosted inside BluGuardProto2Activity, or
		// a ClassCastException is thrown here.
		mainActivity = (BluGuardProto2Activity)getParent();
		eventView = (RelativeLayout)findViewById(R.id.eventView);
		// The toolbar is looked up in the parent's layout, not this one, so other tabs share it
		// and may change it.
		toolbar = (ToolBar) getParent().findViewById(R.id.toolbar);
		switcher = (ViewSwitcher)findViewById(R.id.switcher);
		eventlist_table = (TableLayout) findViewById(R.id.eventlist_table);
		// Must run after eventlist_table is found and before any addData call, so the header stays
		// the table's first row.
		addHeaders();

		tvAppName = (TextView)findViewById(R.id.appName);
		tvAppName.setText(AppController.getInstance().getAppNameVersion());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration happens on every resume because the toolbar is shared: another tab may have
		// taken over its callback and right button while this one was in the background.
		toolbar.setProtocolCallback(this);
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_info);
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoView();
			}
		});
	}

	/**
	 * Switches to the about page by hiding the tabs and turning the toolbar into a back-button bar
	 * with the about title. showNext assumes the switcher is currently on eventView.
	 */
	private void showInfoView() {
		mainActivity.hideTabs();
		// A drawable id of 0 and a null listener clear the right button while the about page is
		// showing.
		toolbar.setRightButtonDrawable(0);
		toolbar.setRightButtonOnClickListener(null);
		toolbar.setLeftButtonDrawable(R.drawable.ic_btn_back);
		toolbar.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEventView();
			}
		});
		toolbar.setText(getResources().getString(R.string.about));
		switcher.showNext();
	}

	/**
	 * Reverses showInfoView. initConnectionUI restores the toolbar's normal connection display,
	 * the info button is reattached, the tabs come back and the switcher steps back to eventView.
	 */
	private void showEventView() {
		toolbar.initConnectionUI();
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_info);
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoView();
			}
		});
		mainActivity.showTabs();
		switcher.showPrevious();
	}

	@Override
	public void onBackPressed() {
		// On the about page, back goes through showEventView and does not count toward closing.
		if (switcher.getCurrentView() != eventView) {
			showEventView();
		} else if (lastBackPressTime < (System.currentTimeMillis() - 4000)) {
			Toast.makeText(this, "Press back again to close this connection.", Toast.LENGTH_LONG).show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
			// The connection is dropped after the activity starts finishing, so leaving the log
			// ends the whole session, not just this tab.
			bluguard.disconnect();
		}
	}

	/**
	 * Of the toolbar callbacks, only onGetEventCompleted and onDisconnected do anything here. The
	 * rest are left empty.
	 */
	@Override
	public void onLoginCompleted(boolean success, int errorCode) {}

	@Override
	public void onToggleStatusCompleted(boolean success, int errorCode) {}

	@Override
	public void onToggleAlarmCompleted(boolean success, int errorCode) {}

	@Override
	public void onSosAlarmCompleted(boolean success, int errorCode) {}

	@Override
	public void onStatusPollCompleted(AlarmStatus alarmStatus) {}

	@Override
	public void onGetEventCompleted(boolean success, int errorCode,
			BluguardMessage bgm) {
		// Failed results and null messages add nothing, so the row count and the loading dialog
		// are left unchanged.
		if (success && bgm != null) {
			if (isEmptyEventMessage(bgm)) {
				// Placeholder row for a slot with no event. The row still counts toward rowNumber
				// and so toward the dialog-dismiss row.
				addData("00/00/00", "00:00", "n/a");
			}
			else {
				// Builds "DD/MM" and "HH:MM" from the nibbles of parameter bytes 8 to 11. For
				// example, byte 8 = 0x25 and byte 9 = 0x07 give "25/07". Byte 10 = 0x13 and byte
				// 11 = 0x05 give "13:05".
				addData(getDayUpper(bgm) + getDayLower(bgm) + "/"
						+ getMonthUpper(bgm) + getMonthLower(bgm), getHourUpper(bgm) + getHourLower(bgm) + ":" + getMinsUpper(bgm) + getMinsLower(bgm), getMessage(bgm));
			}
		}
	}

	@Override
	public void onArmingAlarmCompleted(boolean success, int errorCode) {}

	@Override
	public void onToggleHACompleted(boolean success, int errorCode) {}

	@Override
	public void onDisconnected() {
		// The log stops loading when the connection drops, so the loading dialog goes with it.
		if (progressDialog != null) progressDialog.dismiss();
	}

	@Override
	public void onRequestTimedOut(ProtocolCallback.TimeOutType timeOutType) {}

	@Override
	public void onConnectError(Exception ex) {}

	@Override
	public void onConnectionDropError(Exception ex) {}

	@Override
	public void onPreReconnect() {}

	/**
	 * Builds the fixed four-column header row. The border drawables frame the top edge: the left
	 * cell has left and right borders, the middle cells have a top border and the last cell adds
	 * the right border.
	 */
	public void addHeaders() {

		tr = new TableRow(this);
		tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		header_no = new TextView(this);
		header_no.setText(" No ");
		header_no.setTextColor(Color.BLACK);
		header_no.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		header_no.setBackgroundResource(R.drawable.top_left_right);
		tr.addView(header_no);

		header_date = new TextView(this);
		header_date.setText(" Date");
		header_date.setTextColor(Color.BLACK);
		header_date.setBackgroundResource(R.drawable.top_border);
		header_date.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		tr.addView(header_date);

		header_time = new TextView(this);
		header_time.setText("Time");
		header_time.setTextColor(Color.BLACK);
		header_time.setBackgroundResource(R.drawable.top_border);
		header_time.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		tr.addView(header_time);

		header_event = new TextView(this);
		header_event.setText("Event");
		header_event.setTextColor(Color.BLACK);
		header_event.setBackgroundResource(R.drawable.top_right_border);
		header_event.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		tr.addView(header_event);


		// Rows are given MATCH_PARENT width and WRAP_CONTENT height inside the table. The
		// TableRow's own MATCH_PARENT height from earlier is replaced by these params.
		eventlist_table.addView(tr, new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Appends one event row, numbered by rowNumber, which counts rows since the activity was
	 * created and is never reset.
	 */
	public void addData(String date, String time, String event) {
		++rowNumber;

		tr = new TableRow(this);
		tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Only the 20th row takes this branch. Its cells use bottom borders to close the table
		// frame, and it dismisses the loading dialog, so 20 rows are treated as a full log. Rows
		// after the 20th go back to the open-bottom styling of the else branch.
		if (rowNumber == 20) {
			tv_no = new TextView(this);
			tv_no.setText("  " + rowNumber + ".  ");
			tv_no.setTextColor(Color.BLACK);
			tv_no.setBackgroundResource(R.drawable.table_border);
			tr.addView(tv_no);

			tv_date = new TextView(this);
			tv_date.setText(date);
			tv_date.setTextColor(Color.BLACK);
			tv_date.setBackgroundResource(R.drawable.top_bottom_border);
			tr.addView(tv_date);

			tv_time = new TextView(this);
			tv_time.setText(time);
			tv_time.setTextColor(Color.BLACK);
			tv_time.setBackgroundResource(R.drawable.top_bottom_border);
			tr.addView(tv_time);

			tv_event = new TextView(this);
			tv_event.setText(event);
			tv_event.setTextColor(Color.BLACK);
			tv_event.setBackgroundResource(R.drawable.top_bottom_right_border);
			tr.addView(tv_event);

			// progressDialog is only set when onCreate found a live connection. This line relies
			// on that, since rows only arrive after a fetch was started.
			progressDialog.dismiss();
		} 
		else {
			tv_no = new TextView(this);
			tv_no.setText("  " + rowNumber + ".  ");
			tv_no.setTextColor(Color.BLACK);
			tv_no.setBackgroundResource(R.drawable.top_left_right);
			tr.addView(tv_no);

			tv_date = new TextView(this);
			tv_date.setText(date);
			tv_date.setTextColor(Color.BLACK);
			tv_date.setBackgroundResource(R.drawable.top_border);
			tr.addView(tv_date);

			tv_time = new TextView(this);
			tv_time.setText(time);
			tv_time.setTextColor(Color.BLACK);
			tv_time.setBackgroundResource(R.drawable.top_border);
			tr.addView(tv_time);

			tv_event = new TextView(this);
			tv_event.setText(event);
			tv_event.setTextColor(Color.BLACK);
			tv_event.setBackgroundResource(R.drawable.top_right_border);
			tr.addView(tv_event);
		}
		eventlist_table.addView(tr, new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private String getDayUpper(BluguardMessage message) {
		// The shift sign-extends the byte before the mask, and & 0xF keeps only the high nibble.
		// For example, byte 0x92 (-110) gives -110 >> 4 = -7, and -7 & 0xF = 9. Each nibble is
		// printed as a decimal number, so 0x25 prints as "2" then "5".
		return String.valueOf((message.parameter[8] >> 4) & 0xF);
	}
	private String getDayLower(BluguardMessage message) {
		// The low nibble needs no shift. The mask alone gives 0..15, so 0x25 gives 5.
		return String.valueOf(message.parameter[8] & 0xF);
	}
	private String getMonthUpper(BluguardMessage message) {
		return String.valueOf((message.parameter[9] >> 4) & 0xF);
	}
	private String getMonthLower(BluguardMessage message) {
		return String.valueOf(message.parameter[9] & 0xF);
	}
	private String getHourUpper(BluguardMessage message) {
		return String.valueOf((message.parameter[10] >> 4) & 0xF);
	}
	private String getHourLower(BluguardMessage message) {
		return String.valueOf(message.parameter[10] & 0xF);
	}
	private String getMinsUpper(BluguardMessage message) {
		return String.valueOf((message.parameter[11] >> 4) & 0xF);
	}
	private String getMinsLower(BluguardMessage message) {
		return String.valueOf(message.parameter[11] & 0xF);
	}
	private String getMessage(BluguardMessage message) {
		// Masking with 0xFF turns the signed byte into 0..255, so codes of 0x80 and above match.
		// For example, byte 0x91 is -111 as a byte but 145 (0x91) after the mask, which gives
		// "Fire".
		return getEventLabel(message.parameter[12] & 0xFF);
	}

	private boolean isEmptyEventMessage(BluguardMessage message) {
		// Also guards the decoders, which read indexes 8 to 12. Any parameter array not exactly 14
		// long is shown as a placeholder, so a short array never reaches them. A 14-byte message
		// whose bytes 8 to 12 are all 0xFF also counts as empty.
		return message.parameter.length != 14 || 
				(   message.parameter[8] == (byte)0xFF 
				 && message.parameter[9] == (byte)0xFF 
				 && message.parameter[10] == (byte)0xFF 
				 && message.parameter[11] == (byte)0xFF 
				 && message.parameter[12] == (byte)0xFF);
	}

	/**
	 * Maps an event code from 0 to 255 to its label in fixed blocks. In each 16-code block, the
	 * low nibble plus 1 is the zone or user number: 0x10–0x1F are zone alarms and 0x70–0x7F are
	 * zone bypasses. 0x30, 0x40, 0x50 and 0x60 start the P1 armed, P2 armed, P1 disarmed and P2
	 * disarmed blocks. For example, 0x3A gives "P1 Armed by User 11".
	 */
	private String getEventLabel(int code) {

		// Codes 0x00–0x07, 0x0B and 0x90–0x94 are single events. Any code not listed, such as 0x08
		// or 0x20, falls through and returns null.
		if (code == 0x00)
			return "None";
		else if (code == 0x01)
			return "Telephone Line Fail";
		else if (code == 0x02)
			return "AC Fail";
		else if (code == 0x03)
			return "AC Restore";
		else if (code == 0x04)
			return "Battery Low";
		else if (code == 0x05)
			return "Battery Restore";
		else if (code == 0x06)
			return "Siren Fail";
		else if (code == 0x07)
			return "Siren Restore";
		else if (code == 0x0B)
			return "Telephone Line Restore";
		else if (code == 0x90)
			return "Medical";
		else if (code == 0x91)
			return "Fire";
		else if (code == 0x92)
			return "Panic";
		else if (code == 0x93)
			return "Duress P1";
		else if (code == 0x94)
			return "Duress P2";
		else if (code == 0x10)
			return "Zone 1 Alarm";
		else if (code == 0x11)
			return "Zone 2 Alarm";
		else if (code == 0x12)
			return "Zone 3 Alarm";
		else if (code == 0x13)
			return "Zone 4 Alarm";
		else if (code == 0x14)
			return "Zone 5 Alarm";
		else if (code == 0x15)
			return "Zone 6 Alarm";
		else if (code == 0x16)
			return "Zone 7 Alarm";
		else if (code == 0x17)
			return "Zone 8 Alarm";
		else if (code == 0x18)
			return "Zone 9 Alarm";
		else if (code == 0x19)
			return "Zone 10 Alarm";
		else if (code == 0x1A)
			return "Zone 11 Alarm";
		else if (code == 0x1B)
			return "Zone 12 Alarm";
		else if (code == 0x1C)
			return "Zone 13 Alarm";
		else if (code == 0x1D)
			return "Zone 14 Alarm";
		else if (code == 0x1E)
			return "Zone 15 Alarm";
		else if (code == 0x1F)
			return "Zone 16 Alarm";
		else if (code == 0x70)
			return "Zone 1 Bypassed";
		else if (code == 0x71)
			return "Zone 2 Bypassed";
		else if (code == 0x72)
			return "Zone 3 Bypassed";
		else if (code == 0x73)
			return "Zone 4 Bypassed";
		else if (code == 0x74)
			return "Zone 5 Bypassed";
		else if (code == 0x75)
			return "Zone 6 Bypassed";
		else if (code == 0x76)
			return "Zone 7 Bypassed";
		else if (code == 0x77)
			return "Zone 8 Bypassed";
		else if (code == 0x78)
			return "Zone 9 Bypassed";
		else if (code == 0x79)
			return "Zone 10 Bypassed";
		else if (code == 0x7A)
			return "Zone 11 Bypassed";
		else if (code == 0x7B)
			return "Zone 12 Bypassed";
		else if (code == 0x7C)
			return "Zone 13 Bypassed";
		else if (code == 0x7D)
			return "Zone 14 Bypassed";
		else if (code == 0x7E)
			return "Zone 15 Bypassed";
		else if (code == 0x7F)
			return "Zone 16 Bypassed";
		else if (code == 0x30)
			return "P1 Armed by User 1";
		else if (code == 0x31)
			return "P1 Armed by User 2";
		else if (code == 0x32)
			return "P1 Armed by User 3";
		else if (code == 0x33)
			return "P1 Armed by User 4";
		else if (code == 0x34)
			return "P1 Armed by User 5";
		else if (code == 0x35)
			return "P1 Armed by User 6";
		else if (code == 0x36)
			return "P1 Armed by User 7";
		else if (code == 0x37)
			return "P1 Armed by User 8";
		else if (code == 0x38)
			return "P1 Armed by User 9";
		else if (code == 0x39)
			return "P1 Armed by User 10";
		else if (code == 0x3A)
			return "P1 Armed by User 11";
		else if (code == 0x3B)
			return "P1 Armed by User 12";
		else if (code == 0x3C)
			return "P1 Armed by User 13";
		else if (code == 0x3D)
			return "P1 Armed by User 14";
		else if (code == 0x3E)
			return "P1 Armed by User 15";
		else if (code == 0x3F)
			return "P1 Armed by User 16";
		else if (code == 0x40)
			return "P2 Armed by User 1";
		else if (code == 0x41)
			return "P2 Armed by User 2";
		else if (code == 0x42)
			return "P2 Armed by User 3";
		else if (code == 0x43)
			return "P2 Armed by User 4";
		else if (code == 0x44)
			return "P2 Armed by User 5";
		else if (code == 0x45)
			return "P2 Armed by User 6";
		else if (code == 0x46)
			return "P2 Armed by User 7";
		else if (code == 0x47)
			return "P2 Armed by User 8";
		else if (code == 0x48)
			return "P2 Armed by User 9";
		else if (code == 0x49)
			return "P2 Armed by User 10";
		else if (code == 0x4A)
			return "P2 Armed by User 11";
		else if (code == 0x4B)
			return "P2 Armed by User 12";
		else if (code == 0x4C)
			return "P2 Armed by User 13";
		else if (code == 0x4D)
			return "P2 Armed by User 14";
		else if (code == 0x4E)
			return "P2 Armed by User 15";
		else if (code == 0x4F)
			return "P2 Armed by User 16";
		else if (code == 0x50)
			return "P1 Disarmed by User 1";
		else if (code == 0x51)
			return "P1 Disarmed by User 2";
		else if (code == 0x52)
			return "P1 Disarmed by User 3";
		else if (code == 0x53)
			return "P1 Disarmed by User 4";
		else if (code == 0x54)
			return "P1 Disarmed by User 5";
		else if (code == 0x55)
			return "P1 Disarmed by User 6";
		else if (code == 0x56)
			return "P1 Disarmed by User 7";
		else if (code == 0x57)
			return "P1 Disarmed by User 8";
		else if (code == 0x58)
			return "P1 Disarmed by User 9";
		else if (code == 0x59)
			return "P1 Disarmed by User 10";
		else if (code == 0x5A)
			return "P1 Disarmed by User 11";
		else if (code == 0x5B)
			return "P1 Disarmed by User 12";
		else if (code == 0x5C)
			return "P1 Disarmed by User 13";
		else if (code == 0x5D)
			return "P1 Disarmed by User 14";
		else if (code == 0x5E)
			return "P1 Disarmed by User 15";
		else if (code == 0x5F)
			return "P1 Disarmed by User 16";
		else if (code == 0x60)
			return "P2 Disarmed by User 1";
		else if (code == 0x61)
			return "P2 Disarmed by User 2";
		else if (code == 0x62)
			return "P2 Disarmed by User 3";
		else if (code == 0x63)
			return "P2 Disarmed by User 4";
		else if (code == 0x64)
			return "P2 Disarmed by User 5";
		else if (code == 0x65)
			return "P2 Disarmed by User 6";
		else if (code == 0x66)
			return "P2 Disarmed by User 7";
		else if (code == 0x67)
			return "P2 Disarmed by User 8";
		else if (code == 0x68)
			return "P2 Disarmed by User 9";
		else if (code == 0x69)
			return "P2 Disarmed by User 10";
		else if (code == 0x6A)
			return "P2 Disarmed by User 11";
		else if (code == 0x6B)
			return "P2 Disarmed by User 12";
		else if (code == 0x6C)
			return "P2 Disarmed by User 13";
		else if (code == 0x6D)
			return "P2 Disarmed by User 14";
		else if (code == 0x6E)
			return "P2 Disarmed by User 15";
		else if (code == 0x6F)
			return "P2 Disarmed by User 16";

		// unknown code
		return null;
	}
}
