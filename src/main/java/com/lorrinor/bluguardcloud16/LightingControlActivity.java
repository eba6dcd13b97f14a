/*
 * Shows up to sixteen light buttons for the account stored under final_accid and lets the user
 * rename or toggle them. On each resume, rows from LightDatabaseHandler are filtered by that
 * account and placed in parallel positions: name field i, button i, lightList entry i and
 * lightArray entry i all describe one light. A ViewSwitcher flips between the button grid and the
 * name editor, and leaving the editor saves the names and reloads. Tapping a button sends an
 * AlarmStatus built from the last polled one with that light flipped. The protocol callbacks then
 * update icons, retry timeouts and dismiss the progress dialog.
 */
package com.lorrinor.bluguardcloud16;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lorrinor.bluguardcloud16.controls.ToolBar;
import com.lorrinor.bluguardcloud16.controls.ToolbarCallback;
import com.lorrinor.bluguardcloud16.core.AlarmStatus;
import com.lorrinor.bluguardcloud16.core.BluguardMessage;
import com.lorrinor.bluguardcloud16.core.BluguardProtocol;
import com.lorrinor.bluguardcloud16.core.ProtocolCallback;
import com.lorrinor.bluguardcloud16.models.LightDatabaseHandler;
import com.lorrinor.bluguardcloud16.models.LightSpec;

import java.util.ArrayList;
import java.util.HashMap;

public class LightingControlActivity  extends Activity implements ToolbarCallback {
	/**
	 * Parent activity that owns the toolbar and tabs; set in initViews from getParent.
	 */
	private BluGuardProto2Activity mainActivity;

	/**
	 * nameIndex and buttonIndex are write positions into the name fields and the buttons.
	 * onResume resets both to zero before refilling.
	 */
	private int nameIndex = 0;
	private int buttonIndex = 0;
	private BluguardProtocol bluguard;
	private ToolBar toolbar;
	private ViewSwitcher switcher;
	private ScrollView haView;
	private ScrollView editHaView;
	private ProgressDialog progressDialog;
	/**
	 * Status last sent by toggleLight, kept so onRequestTimedOut can resend the same request.
	 */
	private AlarmStatus toggledStatus;
	/**
	 * Last result of onStatusPollCompleted; null until the first poll and again after
	 * onDisconnected, and toggleLight refuses to send while it is null.
	 */
	private AlarmStatus latestStatus;
	private Button[] mButtons;
	/**
	 * Starts at zero, so the first back press in the grid always shows the warning toast.
	 */
	private long lastBackPressTime;

	/**
	 * Counts timeouts since the last completed or abandoned toggle; onToggleHACompleted and the
	 * final timeout reset it.
	 */
	private int attempt = 0;
    private int selected_accid;

    private LightDatabaseHandler dbLight;
    private LightSpec lightspec;
    /**
     * Static, so every instance of this activity shares it; onResume clears it before reloading.
     */
    final static ArrayList<HashMap<String, String>> lightList = new ArrayList<HashMap<String, String>>();

    boolean isValidLight = true;
    /**
     * Light ids in load order; entry i is the light whose name is in field i, which endEditing
     * uses to write names back.
     */
    private ArrayList<Integer> lightArray = new ArrayList<Integer>();

    private boolean receiveToggleComplete = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        bluguard = BluguardProtocol.getInstance();
		setContentView(R.layout.tab_content_lighting2);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // The indices and both lists are reset here because endEditing calls onResume directly
        // after a save; without the reset, reloaded rows would land after the old ones.
        nameIndex=0;buttonIndex=0;
        lightArray.clear();
        lightList.clear();
        retrieveLightInfo();
        populateValues();

		// Passes this activity to the toolbar as its protocol callback each time the tab resumes,
		// and puts the edit button back.
		toolbar.setProtocolCallback(this);
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_edit);
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditView();
			}
		});
	}

    /**
     * Labels buttons in the order rows were loaded, so a button and the field at its position
     * name one light.
     */
    private void populateValues() {
        for (HashMap<String, String> map : lightList) {
            String light = map.get("lightname");

            mButtons[buttonIndex].setText(light);
            resizeButton(mButtons[buttonIndex]);
            buttonIndex++;
        }

    }

    private void retrieveLightInfo() {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // The account id defaults to 0 when nothing is stored, so only rows whose selected id is 0
        // would match.
        selected_accid = sharedPrefs.getInt("final_accid", 0);

        dbLight = new LightDatabaseHandler(getApplicationContext());
        dbLight.getWritableDatabase();

        ArrayList<LightSpec> light = dbLight.getLight();
        for(int l=0;l<light.size();l++){
            // Keeps only rows for the chosen account; each match takes the next name field and the
            // next slot in both lists, so the third match fills field 2 and later button 2.
            if(light.get(l).getSelectedId()==selected_accid){
                int lightId = light.get(l).getLightId();
                String lightStatus = light.get(l).getLightStatus();
                String lightName = light.get(l).getLightName();
                getAllEditTextViews().get(nameIndex).setText(lightName); nameIndex++;
                lightArrayList(lightId,lightName,lightStatus);
                lightArray.add(lightId);
            }
        }
    }



    /**
     * Stores only name and status; the caller adds the id to lightArray, which keeps the two lists
     * aligned by index.
     */
    private void lightArrayList(int lightId, String name,String status) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("lightname", name);		//displayed name
        map.put("lightstatus", status);
        lightList.add(map);
    }

    /**
     * Runs when leaving the editor, from the toolbar back button or the device back key. All
     * sixteen fields must be non-empty, including those beyond the loaded lights; otherwise a
     * toast is shown for each empty field and the editor stays open. On success only the first
     * lightArray.size() fields are written back, each paired with the id at the same index.
     */
    private void endEditing() {

        ArrayList <EditText> editText = getAllEditTextViews();

        isValidLight = true;
        for(int a=0; a<16; a++){
            if(editText.get(a).getText().toString().equals("")){
                isValidLight = false;
                Toast.makeText(this, "Please fill up all the fields", Toast.LENGTH_LONG).show();
             }
        }

        if(isValidLight){

            for (int i = 0; i < lightArray.size(); i++) {
                lightspec = new LightSpec();
                lightspec.selectedId = selected_accid;
                lightspec.lightId = lightArray.get(i);
                lightspec.lightName = editText.get(i).getText().toString();

                dbLight.updateLightName(lightspec);
            }

            Toast.makeText(this, "Light details are updated successfully.", Toast.LENGTH_LONG).show();
            // The handler is closed before onResume, which builds a new one in retrieveLightInfo.
            dbLight.close();
            // Switches back to the grid first; onResume then reloads the saved names into the
            // fields and buttons.
            showHaView();
            onResume();
            hideSoftkeyboard();
        }

    }


    private void initViews() {
        // The toolbar belongs to the parent, so this activity must be hosted by
        // BluGuardProto2Activity for the cast to succeed.
        mainActivity = (BluGuardProto2Activity) getParent();
        toolbar = (ToolBar) mainActivity.findViewById(R.id.toolbar);
        switcher = (ViewSwitcher) findViewById(R.id.switcher);

        haView = (ScrollView) findViewById(R.id.haView);
        editHaView = (ScrollView) findViewById(R.id.editHaView);

        mButtons = getAllButtons();

        for(int i=0;i<mButtons.length;i++) {
            mButtons[i].setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_btn_light_off, 0, 0);
            resizeButton(mButtons[i]);

            mButtons[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button's tag must parse as an int, which toggleLight uses as the index
                    // into lightsStatus.
                    toggleLight(Integer.parseInt((String) v.getTag()));
                }
            });
        }
    }

	/**
	 * Hides the tabs and swaps the edit button for a back button that calls endEditing, so the
	 * editor closes only once validation passes.
	 */
	private void showEditView() {
		switcher.showNext();
		mainActivity.hideTabs();

		toolbar.setRightButtonDrawable(0);
		toolbar.setRightButtonOnClickListener(null);

		toolbar.setLeftButtonDrawable(R.drawable.ic_btn_back);
		toolbar.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                endEditing();
			}
		});
		toolbar.setText(getResources().getString(R.string.edit_automation));
	}

	/**
	 * Undoes showEditView: previous switcher child, tabs shown, connection UI and edit button
	 * restored.
	 */
	private void showHaView() {
		switcher.showPrevious();
		mainActivity.showTabs();

		toolbar.initConnectionUI();
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_edit);
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditView();
			}
		});
	}

	private Button[] getAllButtons() {
		Button[] sockets = {
				(Button) findViewById(R.id.btnLight1),
				(Button) findViewById(R.id.btnLight2),
				(Button) findViewById(R.id.btnLight3),
				(Button) findViewById(R.id.btnLight4),
				(Button) findViewById(R.id.btnLight5),
				(Button) findViewById(R.id.btnLight6),
				(Button) findViewById(R.id.btnLight7),
				(Button) findViewById(R.id.btnLight8),
				(Button) findViewById(R.id.btnLight9),
				(Button) findViewById(R.id.btnLight10),
				(Button) findViewById(R.id.btnLight11),
				(Button) findViewById(R.id.btnLight12),
				(Button) findViewById(R.id.btnLight13),
				(Button) findViewById(R.id.btnLight14),
				(Button) findViewById(R.id.btnLight15),
				(Button) findViewById(R.id.btnLight16) };

		return sockets;
	}

	private void resizeButton(Button btn) {
		int btnwidth = btn.getWidth() / 2;
	}

	/**
	 * This order defines the field positions used throughout: index 0 is etLight_1 and index 15 is
	 * etLight_16.
	 */
	private ArrayList<EditText> getAllEditTextViews() {
		ArrayList<EditText> socketNames = new ArrayList<EditText>();
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_1)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_2)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_3)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_4)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_5)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_6)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_7)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_8)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_9)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_10)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_11)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_12)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_13)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_14)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_15)));
		socketNames.add(((EditText) editHaView.findViewById(R.id.etLight_16)));

		return socketNames;
	}

	@Override
	public void onBackPressed() {
		// In the editor, back saves through endEditing instead of leaving the activity.
		if (switcher.getCurrentView() == editHaView) {
			endEditing();
		} else {
            // Two presses within 4000 ms close the connection: a press at t stores t; a second at
            // t+3000 fails t < t-1000 and closes, while one at t+5000 passes t < t+1000 and warns
            // again.
            if (lastBackPressTime < System.currentTimeMillis() - 4000) {
                Toast.makeText(
                        this,
                        "Press back again to close this connection.",
                        Toast.LENGTH_LONG).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                super.onBackPressed();
                // The disconnect follows the activity's default back handling.
                bluguard.disconnect();

            }
		}
	}

	private void toggleLight(int light) {

		// Three cases: connected with a polled status sends the toggle, connected without one asks
		// the user to retry, and anything else reports no connection.
		if (bluguard.isLoggedInAndConnected() && latestStatus != null) {
			// A non-null dialog marks a toggle in flight, so further taps are ignored until
			// onToggleHACompleted or the final timeout clears it.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "Switching",
						"Please wait...");

				toggledStatus = new AlarmStatus(latestStatus);
				// Flips the chosen light: status 1 becomes 0, and any other value becomes 1.
				int state = toggledStatus.lightsStatus[light].status == 1 ? 0 : 1;
				toggledStatus.lightsStatus[light].status = state;
				bluguard.startToggleHA(toggledStatus);
			}

		} else if (bluguard.isLoggedInAndConnected() && latestStatus == null) {
			Toast.makeText(this, "Alarm Status is not available, please try again.",
					Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, "You are currently not connected.",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoginCompleted(boolean successful, int errorCode) {

	}

	@Override
	public void onDisconnected() {
		latestStatus = null;
		// Every icon goes to off because no status is known until the next poll.
		for (int i = 0; i < mButtons.length; i++) {
			int light = R.drawable.ic_btn_light_off;
			mButtons[i].setCompoundDrawablesWithIntrinsicBounds(0, light,
					0, 0);
			resizeButton(mButtons[i]);
		}
	}

	@Override
	public void onPreReconnect() {

	}

	@Override
	public void onConnectError(Exception e) {

	}

	@Override
	public void onConnectionDropError(Exception e) {

	}

	@Override
	public void onRequestTimedOut(ProtocolCallback.TimeOutType type) {

		// Counted for every timeout type, though only HomeAutomation timeouts resend.
		attempt++;

		if (type == ProtocolCallback.TimeOutType.HomeAutomation) {
			// With attempt starting at 0, timeouts 1 to 4 resend toggledStatus and the fifth gives
			// up, so at most four resends follow the first send.
			if (attempt < 5) {
				bluguard.startToggleHA(toggledStatus);
			} else {
				attempt = 0;
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				new AlertDialog.Builder(this).setTitle("Timed out")
						.setMessage("Toggle failed while switching, please try again.")
						.setPositiveButton("OK", null).show();
			}
		}

	}

	@Override
	public void onSosAlarmCompleted(boolean successful, int errorCode) {

	}

	@Override
	public void onArmingAlarmCompleted(boolean successful, int errorCode) {

	}

	@Override
	public void onToggleAlarmCompleted(boolean successful, int errorCode) {

	}

	@Override
	public void onStatusPollCompleted(AlarmStatus result) {
		latestStatus = result;

		// Light i maps to button i, so the result must hold no more entries than the sixteen
		// buttons; status 1 shows the on icon and any other value shows off.
		if (bluguard.isLoggedInAndConnected() && latestStatus != null) {
			for (int i = 0; i < result.lightsStatus.length; i++) {
				int status = latestStatus.lightsStatus[i].status;
				int light = status == 1 ? R.drawable.ic_btn_light_on
						: R.drawable.ic_btn_light_off;
				mButtons[i].setCompoundDrawablesWithIntrinsicBounds(0, light,
						0, 0);
				resizeButton(mButtons[i]);
			}
		}
	}

	@Override
	public void onToggleHACompleted(boolean successful, int errorCode) {
		// Resets the retry counter and clears the in-flight dialog whether or not the toggle
		// succeeded; icons change only when onStatusPollCompleted runs.
		attempt = 0;
        receiveToggleComplete = true;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (!successful) {
			new AlertDialog.Builder(this)
					.setTitle("Home Automation Error")
					.setMessage(
							"Apparently the motherboard is not responding to the toggle home automation command. "
									+ "This could be caused by various reasons :\n"
									+ "1. The light selected is not supported by your current motherboard configuration.\n"
									+ "2. The connection with the motherboard is bad.\n"
									+ "3. Motherboard is internal error.")
					.setPositiveButton("OK", null).show();
		}

	}

	@Override
	public void onToggleStatusCompleted(boolean successful, int errorCode) {

	}

	@Override
	public void onGetEventCompleted(boolean successful, int errorCode, BluguardMessage result) {

	}

    private void hideSoftkeyboard() {
        InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentF = getCurrentFocus();
        // The keyboard is hidden only when some view holds focus, since the window token comes
        // from that view.
        if (currentF != null) {
            imm.hideSoftInputFromWindow(currentF.getWindowToken(), 0);
        }
    }
}
