/*
 * Shows the active alarm controller's zones and two partition buttons, and lets the user bypass
 * zones, arm or disarm a partition, send SOS and rename zones. Status arrives from the
 * BluguardProtocol singleton through onStatusPollCompleted, because onResume registers this
 * activity as the toolbar's protocol callback. Each poll rebuilds the static zoneList from the
 * database rows of the account stored under "final_accid", pairing those rows in order with the
 * partition zone statuses, and rebinds the partition buttons by partition state. Each command
 * opens a progress dialog and starts a bluguard request, and the matching completion or timeout
 * callback closes that dialog. A ViewSwitcher swaps the status page for a page of 16 name fields,
 * which are filled in onResume and saved by the edit toolbar's back button.
 */
package com.lorrinor.bluguardcloud16;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.lorrinor.bluguardcloud16.controls.ToolBar;
import com.lorrinor.bluguardcloud16.controls.ToolbarCallback;
import com.lorrinor.bluguardcloud16.core.AlarmStatus;
import com.lorrinor.bluguardcloud16.core.BluguardMessage;
import com.lorrinor.bluguardcloud16.core.BluguardProtocol;
import com.lorrinor.bluguardcloud16.core.ProtocolCallback;
import com.lorrinor.bluguardcloud16.models.ZoneDatabaseHandler;
import com.lorrinor.bluguardcloud16.models.ZoneSpec;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs as a tab inside BluGuardProto2Activity and uses that parent's toolbar. As the
 * ToolbarCallback, it receives poll, command and timeout results.
 */
public class SystemActivity  extends Activity implements ToolbarCallback {
	
	/**
	 * Static, so every instance of this activity shares it. Each poll clears and refills it, and
	 * each map holds the "zonename" and "zonestatus" keys that the adapter binds.
	 */
	static final ArrayList<HashMap<String, String>> zoneList = new ArrayList<HashMap<String, String>>();
	private ViewSwitcher switcher;
	private TextView tvZoneStatus1;
	private TextView tvZoneStatus2;
	private ScrollView editSystemView;
	private Button btnZoneStatus1;
	private Button btnZoneStatus2;
	private Button btnSOS;
	private BluguardProtocol bluguard;
	private AlarmStatus latestStatus;
	private BluGuardProto2Activity mainActivity;
	private ProgressDialog progressDialog;
	private ProgressDialog zonestatusDialog;
	private ToolBar toolbar;
	/**
	 * The next name field that retrieveEdittextInfo fills. It starts at 0 and is reset to 0 after
	 * each fill in onResume.
	 */
	private int editTextIndex = 0;
	/**
	 * Counts timeouts. Completions and each handled timeout type reset it to 0, and it is only
	 * printed.
	 */
	private int attempt = 0;
	private int indexSelected=0;
	/**
	 * Time of the back press that showed the exit hint. A second press within 4000 ms leaves the
	 * activity and disconnects.
	 */
	private long lastBackPressTime;
	/**
	 * A copy of latestStatus with one zone's status changed, sent by startToggleStatus. The copy
	 * leaves latestStatus as it was until the next poll.
	 */
	private AlarmStatus toggledStatus;
	private ListView lv_zone;
	private ZoneSpec zonespec;
	private ZoneDatabaseHandler dbZone;
	private SimpleAdapter zone_adapter;
	/**
	 * Account id read from the default shared preferences under "final_accid", or 0 when absent.
	 * Only database zones with this id are shown or saved.
	 */
	private int selected_accid;
	private Context mContext;
	/**
	 * Scratch value that turns an overall zone index of 8 to 15 into a partition 2 index of 0 to
	 * 7, for example 11 to 3.
	 */
	private int partition2ZoneIndex;
	/**
	 * Zone ids of the active account, in database order. Position i matches name field i and list
	 * row i.
	 */
	private ArrayList<Integer> zoneArray = new ArrayList<Integer>();
	boolean isValidZone = true;
	private SystemActivity systemActivity;
	/**
	 * Status text for the row being built in retrieveZoneInfo.
	 */
	private String ret_zonestatus;
	/**
	 * Position across both partitions: 0 to 7 read partition1ZoneStatus and 8 to 15 read
	 * partition2ZoneStatus.
	 */
	private int zoneStatusIndex = 0;

	//for flipping
	private ViewFlipper mViewFlipper;
	/**
	 * True while the flipper shows its first page. This limits swipes to one step forward from the
	 * first page and one step back from the second.
	 */
	private boolean isFirstPart = true;
	
	// the Min distance to travel in order to trigger a "fling"
	private static final int SWIPE_MIN_DISTANCE = 120;
	// the Min velocity needed in order to trigger a "fling"
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Receives every touch on the flipper, through the listener set in onCreate, and reports
	 * flings to SwipeGestureDetector.
	 */
	private final GestureDetector detector = new GestureDetector(mContext,new SwipeGestureDetector());

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content_system);
		// One shared protocol object, which the command methods and the connection checks use.
		bluguard = BluguardProtocol.getInstance();
		
		//toast - "Swipe for more partitions"
		Toast toast = Toast.makeText(getApplicationContext(), "Swipe left/right for more partitions", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
		toast.getView().setBackgroundResource(android.R.color.transparent);
		toast.setDuration(Toast.LENGTH_LONG);

		// To show the hint message 
		toast.show();
		// Cast to the hosting activity so the edit page can hide and show its tabs.
		mainActivity = (BluGuardProto2Activity)getParent();
		
		lv_zone = (ListView) findViewById(R.id.zoneList);
		// Binds each zoneList map to a row. The "zonename" and "zonestatus" values go into
		// tvZoneName and tvZoneStatus.
		zone_adapter = new SimpleAdapter(this, zoneList,R.layout.zone_list_item,
				new String[]{"zonename","zonestatus"},
				new int[]{R.id.tvZoneName,R.id.tvZoneStatus})
				{
				
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent)
					{
						// The text has to be bound before the status can be read back from the row
						// to pick a colour.
						View v = super.getView(position, convertView, parent);
						TextView tv = (TextView) v.findViewById(R.id.tvZoneStatus);
						// Matching ignores case. Any text other than Close, Open or Bypassed falls
						// through to the last colour.
						if(tv.getText().toString().equalsIgnoreCase("Close"))
						{
							tv.setTextColor(Color.rgb(126, 169, 63));
						}
						else if(tv.getText().toString().equalsIgnoreCase("Open"))
						{
							tv.setTextColor(Color.rgb(212, 168, 105));
						}
						else if(tv.getText().toString().equalsIgnoreCase("Bypassed"))
						{
							tv.setTextColor(Color.rgb(104, 104, 104));
						}
						else
						{
							tv.setTextColor(Color.rgb(162, 57, 40));
						}
						return v;
					}
				};
		lv_zone.setAdapter(zone_adapter);
		lv_zone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position doubles as the zone index: 0 to 7 for partition 1 and 8 to 15
				// for partition 2.
				clickedZone(view, position);
			}

		
		});
		// Must run before toolbar.connect below, because it looks up the toolbar.
		initViews();
		//taking current context for flipping
		mContext=this;
		
		//initiate the viewflipper
		mViewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
		
		//call setontouchListener to the viewflipper
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Returning true consumes every touch, so the detector sees the whole gesture and
				// not just its first event.
				return true;
			}
		});
		
		// Starts the connection. Results reach this class once onResume has set it as the protocol
		// callback.
		toolbar.connect();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Fills the name fields from editTextIndex on. The reset that follows makes the next
		// resume start again at the first field.
		retrieveEdittextInfo();
		editTextIndex=0;
		
		// Without this, polls and command results would not reach this activity.
		toolbar.setProtocolCallback(this);
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_edit);
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditSystemView();
			}
		});
		
	}
	
	//To retrive the zone details from the database, and display to tabs view
	private void retrieveZoneInfo()
	{   
		//default === setting the accid using final_accid
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
		selected_accid= prefs.getInt("final_accid", 0 );		
		dbZone = new ZoneDatabaseHandler(getApplicationContext()); // Database handler
		dbZone.getWritableDatabase();
		//to display only the zone details of the active alarm controller
		ArrayList<ZoneSpec> temp = dbZone.getZone();
    	// Rows of other accounts are skipped, so matching rows take status positions in the order
    	// they come. For example, the third matching row reads partition1ZoneStatus[2] and the
    	// ninth reads partition2ZoneStatus[0].
    	for (int i = 0; i < temp.size(); i++)
    	{
    		int accid = temp.get(i).getSelectedId();
    		if(accid==selected_accid)
    		{
    			int j = temp.get(i).getZoneId();
    			String zone_name = temp.get(i).getZoneName();
				if(latestStatus != null)
				{
					// From the seventeenth matching row on, neither branch runs, so the row
					// repeats the previous row's status text.
					if(zoneStatusIndex < 8)
						ret_zonestatus = latestStatus.partition1ZoneStatus[zoneStatusIndex].toString();	
					else if(zoneStatusIndex >= 8 && zoneStatusIndex < 16)
					{
						partition2ZoneIndex = zoneStatusIndex - 8;
						ret_zonestatus = latestStatus.partition2ZoneStatus[partition2ZoneIndex].toString();
					}
				}
				else
				{
					// With no poll yet, every row shows "Close".
					ret_zonestatus = "Close";
				}
				// Advances only on matching rows, so status positions stay in step with list rows
				// and with zoneArray.
				zoneStatusIndex++;
    			zoneArray.add(j);
        		zoneArrayList(j, zone_name, ret_zonestatus);
        		
    		}
    	}
	}
	
	//To retrive the zone details from the database, to Edit text values (To Edit page - Zones name)
	private void retrieveEdittextInfo()
	{   
		//setting the accid using final_accid
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
		selected_accid= prefs.getInt("final_accid", 0 );
		
		dbZone = new ZoneDatabaseHandler(getApplicationContext()); // Database handler
		dbZone.getWritableDatabase();
		//to display only the zone details of the active alarm controller
		ArrayList<ZoneSpec> temp = dbZone.getZone();
		// Emptied first so that, after the loop, position i holds the zone id of name field i.
		zoneArray.clear();
		for (int i = 0; i < temp.size(); i++)
    	{
    		int accid = temp.get(i).getSelectedId();
    		if(accid==selected_accid)
    		{
    			// The ids are kept here too, so that names can be saved before any status poll.
    			zoneArray.add(temp.get(i).getZoneId());
    			String zone_name = temp.get(i).getZoneName();
    			// The list is built anew on each match. More than 16 matching rows would make get
    			// throw IndexOutOfBoundsException.
    			ArrayList<EditText> etZonename=getAllEditTextViews();
    			etZonename.get(editTextIndex).setText(zone_name);
    			editTextIndex++; 
    		}
    	}
	}
	
    private void zoneArrayList(int zoneid, String zonename, String zonestatus)
    {
    	// The keys must match the adapter's from-array or the row stays blank. The zone id is not
    	// stored in the row.
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("zonename", zonename);
    	map.put("zonestatus", zonestatus);
    	zoneList.add(map);
    }
    
    private void endEditing()
	{
    	
    	ArrayList<EditText> etZonename=getAllEditTextViews();
    	isValidZone = true;
    	// Requires all 16 fields to be non-empty, even those with no zone. Only an empty string
    	// fails, so a field of spaces passes. One toast is shown per empty field, and any empty
    	// field blocks the whole save.
    	for(int i=0;i<16;i++)
    	{
    		if(etZonename.get(i).getText().toString().equals(""))
    		{
    			isValidZone = false;
    			Toast.makeText(this, "Please fill up all the fields", Toast.LENGTH_LONG).show();
    		}		
    	}

    		if(isValidZone)
    		{
    			// Saves only as many fields as the account has zones, so field i updates the zone
    			// id in zoneArray at i.
    			for(int i = 0;i<zoneArray.size() ;i++)
    			{
    				zonespec = new ZoneSpec();
    				zonespec.selectedId = selected_accid;
    				// zoneArray holds the account's zone ids in field order, one per field that
    				// has a zone.
    				zonespec.zoneId    = zoneArray.get(i);
    				zonespec.zoneName  = etZonename.get(i).getText().toString();
    				dbZone.updateZoneName(zonespec);
    			}
    			Toast.makeText(this, "Zone details are updated successfully.", Toast.LENGTH_LONG).show();
    			// The next retrieve creates a new handler.
    			dbZone.close(); 
    			// Returns to the status page. zoneList is not rebuilt here, so new names appear in
    			// the list after the next poll.
    			this.showSystemView();
    			zone_adapter.notifyDataSetChanged();
    			hideSoftkeyboard();
    		}
		
		
	}
    
	private void initViews()
    {					
		// The toolbar lives in the parent's layout, not in this tab's content.
		toolbar = (ToolBar)getParent().findViewById(R.id.toolbar);
		btnSOS = (Button)findViewById(R.id.btnSOS);
		btnZoneStatus1 = (Button)findViewById(R.id.btnZoneStatus1);
		btnZoneStatus2 = (Button)findViewById(R.id.btnZoneStatus2);
		tvZoneStatus1 = (TextView)findViewById(R.id.tvZoneStatus1);
		tvZoneStatus2 = (TextView)findViewById(R.id.tvZoneStatus2);
		editSystemView = (ScrollView)findViewById(R.id.editSystemView);
		
		switcher = (ViewSwitcher)findViewById(R.id.switcher);
    }
	
	private void clickedZone(View view, int position)
	{
		// The list position passes straight through as the zone index.
		toggleStatus(position);

	}
	
	private void toggleStatus(final int index)
	{
		indexSelected=index;
			// There are three outcomes: a password dialog when connected with a known status, a
			// "status not available" toast when connected with no poll yet, and a "not connected"
			// toast otherwise.
			if(bluguard.isLoggedInAndConnected() && latestStatus!=null)
			{	
				final EditText input = new EditText(this);
				// Phone keypad with masked characters for the numeric password.
				input.setInputType(InputType.TYPE_CLASS_PHONE);
				input.setTransformationMethod(PasswordTransformationMethod.getInstance());
				input.setHint("Password");
				
				AlertDialog passwordDialog = new AlertDialog.Builder(this).create();
				passwordDialog.setTitle(getResources().getString(R.string.enter_your_password));
				passwordDialog.setView(input);
				passwordDialog.setButton("Continue",
					    new AlertDialog.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,	int which) 
						{
												
							// Checks the entry against toolbar.cachePassword, ignoring case. While
							// that cache is null, every entry is rejected.
							if(toolbar.cachePassword != null && input.getText().toString().equalsIgnoreCase(toolbar.cachePassword))
							{
								// While a switch dialog is open, a second confirmed toggle sends
								// nothing. onToggleStatusCompleted or a ZoneStatus timeout clears
								// it.
								if(zonestatusDialog == null)
								{
									zonestatusDialog = ProgressDialog.show(SystemActivity.this, "Switching", "Please wait...");
									toggledStatus = new AlarmStatus(latestStatus);

									if(index < 8)
									{
										// A status of 3 becomes 0 and any other value becomes 3.
										// The whole modified status copy is sent. For example,
										// index 10 changes partition2ZoneStatus[2].
										if(toggledStatus.partition1ZoneStatus[index].status == 3)
										{
											toggledStatus.partition1ZoneStatus[index].status = 0;
											bluguard.startToggleStatus(toggledStatus);
										}
										else 
										{
											toggledStatus.partition1ZoneStatus[index].status = 3;
											bluguard.startToggleStatus(toggledStatus);
										}
									}	
									else if(index >= 8 && index < 16)
									{
										partition2ZoneIndex = index - 8;
										if(toggledStatus.partition2ZoneStatus[partition2ZoneIndex].status == 3)
										{
											toggledStatus.partition2ZoneStatus[partition2ZoneIndex].status = 0;
											bluguard.startToggleStatus(toggledStatus);
										}
										else
										{
											toggledStatus.partition2ZoneStatus[partition2ZoneIndex].status = 3;
											bluguard.startToggleStatus(toggledStatus);
										}
									}									
									
								}
							}
							else
							{
							
									new AlertDialog.Builder(SystemActivity.this)
									.setTitle("Failed")
									.setMessage("Invalid password.")
									.setPositiveButton("OK",null)
									.show();
							
							}
							((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

						}
					});
				passwordDialog.setButton2("Cancel",
					    new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	
					        	((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					        	dialog.dismiss();
					        }
					    }
					);
							
				// Shows the dialog with the keyboard already up for the password field.
				passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				passwordDialog.show();
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		
			else if(bluguard.isLoggedInAndConnected() && latestStatus==null)
			{
				Toast.makeText(this, "Alarm Status is not available, please try again.", Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, "You are currently not connected.", Toast.LENGTH_LONG).show();
    	}
	/**
	 * index is the partition number, 1 or 2, as passed by the partition buttons. It is the same
	 * number passed to startDisarmPartitionAlarm.
	 */
	private void toggleAlarm(final int index)
	{
		indexSelected=index;
    	if(bluguard.isLoggedInAndConnected() && latestStatus!=null)
    	{
    		// Without partitioning only partition 1 may be controlled, so partition 2 gets an
    		// explanation and no dialog.
    		if(!latestStatus.isPartitioned && index == 2)
    		{
    			new AlertDialog.Builder(this)
            	.setTitle("Partitioning Disabled")
            	.setMessage("You can't toggle alarm on partitions other than the first when partitioning is disabled.")
            	.setPositiveButton("OK",null)
            	.show();
    		}
    		else
    		{
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setTransformationMethod(PasswordTransformationMethod.getInstance());
			input.setHint("Password");
			
			AlertDialog passwordDialog = new AlertDialog.Builder(this).create();
			passwordDialog.setTitle(getResources().getString(R.string.enter_your_password));
			passwordDialog.setView(input);
			passwordDialog.setButton("Continue",
				    new AlertDialog.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				      	
				        		if(toolbar.cachePassword != null && input.getText().toString().equalsIgnoreCase(toolbar.cachePassword) )
				        		{
				        			// Reuses a dialog that a timeout has hidden, rather than
				        			// stacking a second one.
				        			if(progressDialog == null)
				        			{
				        				progressDialog = ProgressDialog.show(SystemActivity.this, "Sending Command", "Please wait...");
				        			}
				        			else
				        			{
				        				progressDialog.show();
				        			}
				        			// When partitioned, the choice goes as follows. If both
				        			// partitions are in Emergency, or either is in Alarms,
				        			// startDisarmSosAlarm(password, 0) runs. Otherwise only the
				        			// tapped partition is disarmed. For example, partition 1 in
				        			// Emergency with partition 2 Armed, then tapping 2, calls
				        			// startDisarmPartitionAlarm(password, 2).
				        			if(latestStatus.isPartitioned)
				        			{
				        				if(latestStatus.partition1Status.toString().equals("Emergency") && latestStatus.partition2Status.toString().equals("Emergency"))
				        				{
				        					Log.d("SosState","Partition is in Emergency");
					        				bluguard.startDisarmSosAlarm(toolbar.cachePassword,0);
				        				}
				        				else if(latestStatus.partition1Status.toString().equals("Alarms") || latestStatus.partition2Status.toString().equals("Alarms" ))
										{
											Log.d("AlarmsState","Partition is in Alarms");
											bluguard.startDisarmSosAlarm(toolbar.cachePassword,0);
										}
				        				else
				        				{
				        					bluguard.startDisarmPartitionAlarm(toolbar.cachePassword, index);
				        				}
				        			}
					        		else
					        		{
					        			// Unpartitioned systems always disarm with 1, since index
					        			// 2 was turned away above.
					        			bluguard.startDisarmAlarm(toolbar.cachePassword,1);
					        		}
				        		}
				        		else
				        		{
				        			
				        				new AlertDialog.Builder(SystemActivity.this)
				        				.setTitle("Failed")
				        				.setMessage("Invalid password.")
				        				.setPositiveButton("OK",null)
				        				.show();
				        			
				        		}
				        		
				        		
				        		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			        	   
				          }
			        	
				    });
			passwordDialog.setButton2("Cancel",
				    new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	
				        	((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				        	dialog.dismiss();
				        }
				    }
				);
			passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			passwordDialog.show();
    	}
   }
    else if(bluguard.isLoggedInAndConnected() && latestStatus==null)
    {
    	Toast.makeText(this, "Alarm Status is not available, please try again.", Toast.LENGTH_SHORT).show();
    }
    else
    	Toast.makeText(this, "You are currently not connected.", Toast.LENGTH_SHORT).show();
	



	}
    
  	
	/**
	 * Sends SOS without the connection and status checks the other commands make.
	 * onSosAlarmCompleted closes the dialog.
	 */
	private void sosAlarm(int index)
    {
    	if(progressDialog == null)
			progressDialog = ProgressDialog.show(this, "Sending Command", "Please wait...");
		else
			progressDialog.show();
    	// The SOS button passes 0.
    	bluguard.startSosAlarm(index);
    }
    
	private void armAlarm(final int index)
	{
		indexSelected=index;
		if(bluguard.isLoggedInAndConnected() && latestStatus!=null)
		{
    		if(!latestStatus.isPartitioned && index == 2)
    		{
    			new AlertDialog.Builder(this)
            	.setTitle("Partitioning Disabled")
            	.setMessage("You can't toggle alarm on partitions other than the first when partitioning is disabled.")
            	.setPositiveButton("OK",null)
            	.show();
    		}
    		else 
    		{
    			if(progressDialog == null)
    				progressDialog = ProgressDialog.show(this, "Sending Command", "Please wait...");
    			else
    				progressDialog.show();
    			// Partitioned systems arm the given partition. Otherwise only index 1 sends a
    			// command, and the else branch never sees index 2 because it was rejected above.
    			if(latestStatus.isPartitioned) 
    				bluguard.startArmAlarm(index);
    			else
    			{
    				if(index == 1)
    					bluguard.startArmAlarm(1); 
    			}
    		}
    	}
    	else if(bluguard.isLoggedInAndConnected() && latestStatus==null)
    	{
    		Toast.makeText(this, "Alarm Status is not available, please try again.", Toast.LENGTH_LONG).show();
    	}
    	else
    		Toast.makeText(this, "You are currently not connected.", Toast.LENGTH_LONG).show();			
	}
	
	/**
	 * Puts the toolbar into edit mode: it removes the edit button and turns the back button into
	 * save-and-return through endEditing. It must pair with showSystemView, since each flips the
	 * switcher one step.
	 */
	private void showEditSystemView()
	{
		toolbar.setText(getResources().getString(R.string.edit_zones));
		toolbar.setRightButtonDrawable(0);
		toolbar.setRightButtonOnClickListener(null);
		toolbar.setLeftButtonDrawable(R.drawable.ic_btn_back);
		toolbar.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endEditing();
			}
		});
		switcher.showNext();
		// Tabs stay hidden until endEditing completes a save.
		mainActivity.hideTabs();
	 }
	
    private void showSystemView()
	{
		// Resets the toolbar to its connection look, then adds the edit button again.
		toolbar.initConnectionUI();
		toolbar.setRightButtonDrawable(R.drawable.ic_btn_edit);
		toolbar.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditSystemView();
			}
		});
		// Steps back from the edit page to the status page.
		switcher.showPrevious();
		mainActivity.showTabs();
	}
    
    private ArrayList<EditText> getAllEditTextViews()
    {
    	// The fields are listed as 8 for partition 1 and then 8 for partition 2, so list position
    	// i matches zone index i. A new list is built on every call.
    	ArrayList<EditText> etZonename=new ArrayList<EditText>();
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_1_1));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_1_2));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_1_3));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_1_4));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_1_5));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_1_6));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_1_7));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_1_8));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_2_1));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_2_2));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_2_3));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_2_4));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_2_5));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_2_6));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_2_7));
    	etZonename.add((EditText)editSystemView.findViewById(R.id.etZone_2_8));
    	return etZonename;
    	
    }
    
	
	@Override
	public void onBackPressed()
	{
		
		// Back does nothing on the edit page. The only way out is the toolbar's back button, which
		// saves.
		if(switcher.getCurrentView() != editSystemView)
		{
			// The first press only sets the time. For example, a press at 10000 ms shows the hint,
			// and a press at 12000 ms finds 10000 not below 8000, so it leaves and disconnects.
			// Because the time starts at 0, the first press ever always shows the hint.
			if(lastBackPressTime < System.currentTimeMillis() - 4000)
			{
				Toast.makeText(this, "Press back again to close this connection.", Toast.LENGTH_LONG).show();
				lastBackPressTime = System.currentTimeMillis();
			}
			else
			{
				super.onBackPressed();
				bluguard.disconnect();
			}
		}
	}

	@Override
	public void onToggleStatusCompleted(boolean success, int errorCode) {
		// Cleared as well as dismissed, so the next toggleStatus passes its null check.
		if(zonestatusDialog != null)
		{
			zonestatusDialog.dismiss();
			zonestatusDialog = null;
		}
		if(!success)
		{

			// A failed toggle is reported. A success waits for the next poll to show the new
			// status.
			new AlertDialog.Builder(SystemActivity.this)
			.setTitle("Failed")
			.setMessage("Unfortunately the motherboard rejected your request on bypassing the selected zone.")
			.setPositiveButton("OK",null)
			.show();

		}
		
		
	}
	@Override
	public void onToggleAlarmCompleted(boolean success, int errorCode) {
		// The disarm result only closes the dialog. Nulling it makes the next command create a
		// fresh one.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
	}

	@Override
	public void onToggleHACompleted(boolean success, int errorCode) {
		
	}

	@Override
	public void onArmingAlarmCompleted(boolean success, int errorCode) 
	{
		// Closes the arm progress dialog. The outcome is not reported, and the next poll shows the
		// new state.
		attempt = 0;
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
	}
	@Override
	public void onSosAlarmCompleted(boolean success, int errorCode) 
	{
		// SOS is the only alarm command whose failure is shown to the user.
		attempt = 0;
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(!success)
		{

			new AlertDialog.Builder(SystemActivity.this)
			.setTitle("Failed")
			.setMessage("Error occurred while trying to send command, please try again.")
			.setPositiveButton("OK",null)
			.show();

		}
		
	}

	@Override
	public void onLoginCompleted(boolean success, int errorCode) {}

	@Override
	public void onGetEventCompleted(boolean success, int errorCode, BluguardMessage message) {}

	@Override
	public void onDisconnected() {
		// With no status, every command method falls back to the "not connected" or "status not
		// available" toast. The buttons show the disarmed look, but their click listeners stay
		// set.
		latestStatus=null;
		btnZoneStatus1.setBackgroundResource(R.drawable.ic_btn_zone_unarmed);
		btnZoneStatus2.setBackgroundResource(R.drawable.ic_btn_zone_unarmed);
		tvZoneStatus1.setText(getResources().getString(R.string.disarmed));
		tvZoneStatus2.setText(getResources().getString(R.string.disarmed));
	}

	@Override
	public void onRequestTimedOut(ProtocolCallback.TimeOutType type) 
	{
		// Each handled timeout type sets the count back to 0. Any other type leaves it counting.
		attempt++;
		if(type == ProtocolCallback.TimeOutType.Alarm)
        {
			attempt = 0;
			if(progressDialog!=null)
			{
				// Hidden rather than dismissed, so the same dialog object is kept and the next
				// command shows it again.
				progressDialog.hide();
			}
			// The arm timeout is reported when partitioned, or when partition 1 is still Disarmed.
			if(latestStatus!=null)
			{
				if(latestStatus.isPartitioned)
				{
					new AlertDialog.Builder(SystemActivity.this)
					.setTitle("Time Out")
		        	.setMessage("Timed out while arming alarm, please try again.")
		        	.setPositiveButton("OK",null)
		        	.show();
				}
				else if(latestStatus.partition1Status.toString().equals("Disarmed"))
				{
					new AlertDialog.Builder(SystemActivity.this)
					.setTitle("Time Out")
		        	.setMessage("Timed out while arming alarm, please try again.")
		        	.setPositiveButton("OK",null)
		        	.show();
				}
			}
	        // If the connection itself is gone, OK returns to DevicesActivity. CLEAR_TOP removes
	        // any activities above it in the task.
	        if(!bluguard.isLoggedInAndConnected())
	        {
	        	new AlertDialog.Builder(SystemActivity.this)
	        	.setTitle("Connection Error")
	        	.setMessage("Unable to connect to server. Please check both the settings/connection and try again.")
	        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(SystemActivity.this, DevicesActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		startActivity(i);
						
					}
				}).show();
	        }

        }
        if(type == ProtocolCallback.TimeOutType.ToggleAlarm)
        {
        	attempt = 0;
        	if(progressDialog!=null)
			{
				progressDialog.hide();
			}
				// The toggle timeout is reported when partitioned, or when partition 1 is still
				// Armed.
				if(latestStatus!=null)
				{
					if(latestStatus.isPartitioned)
					{
						new AlertDialog.Builder(SystemActivity.this)
						.setTitle("Time Out")
			        	.setMessage("Timed out while toggling alarm, please try again.")
			        	.setPositiveButton("OK",null)
			        	.show();
					}
					else if(latestStatus.partition1Status.toString().equals("Armed"))
					{
						new AlertDialog.Builder(SystemActivity.this)
						.setTitle("Time Out")
			        	.setMessage("Timed out while toggling alarm, please try again.")
			        	.setPositiveButton("OK",null)
			        	.show();
					}
				}
 			
 	        
 	        if(!bluguard.isLoggedInAndConnected())
 	        {
 	        	new AlertDialog.Builder(SystemActivity.this)
 	        	.setTitle("Connection Error")
 	        	.setMessage("Unable to connect to server. Please check both the settings/connection and try again.")
 	        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 					
 					@Override
 					public void onClick(DialogInterface dialog, int which) {
 						Intent i = new Intent(SystemActivity.this, DevicesActivity.class);
 						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			    		startActivity(i);
 						
 					}
 				}).show();
 	        }
       
        }
        // Cleared so that a later zone toggle can open a new switch dialog.
        if(type == ProtocolCallback.TimeOutType.ZoneStatus)
        {
        	attempt = 0;
        	if(zonestatusDialog!=null)
        	{
        		zonestatusDialog.dismiss();
        		zonestatusDialog = null;
        	}
        	new AlertDialog.Builder(SystemActivity.this)
        	.setTitle("Time Out")
        	.setMessage("Timed out while switching zone status, please try again.")
        	.setPositiveButton("OK",null)
        	.show();
        }
        System.out.println("Attempt : "+attempt);
    }

	@Override
	public void onPreReconnect() 
	{}

	@Override
	public void onStatusPollCompleted(final AlarmStatus	latestStatus) 
	{
		// Counters and lists are reset so the rebuild starts at zone 0 and does not add to the
		// previous poll's rows.
		zoneStatusIndex = 0;
		zoneArray.clear();
		zoneList.clear();
		// retrieveZoneInfo reads the field latestStatus, so the new status is stored first.
		this.latestStatus = latestStatus;
		retrieveZoneInfo();		
		// The list refreshes even while disconnected. The buttons below refresh only while
		// connected.
		zone_adapter.notifyDataSetChanged();

		if(!bluguard.isLoggedInAndConnected())
			return;
		
		if(latestStatus != null)
		{
			System.out.println("partition1Status : " + latestStatus.partition1Status.toString());
			System.out.println("partition2Status : " + latestStatus.partition2Status.toString());
			// Rebound on each poll with status present, so SOS stays unavailable until the first
			// poll.
			btnSOS.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					sosAlarm(0);
				}
			});
			
			{
				// Partition 1 state chooses the button's look and action. Armed, Emergency and
				// Alarms go to toggleAlarm, the disarm path, and Disarmed goes to armAlarm. Any
				// other state leaves the previous look and listener in place.
				if(latestStatus.partition1Status.toString().equals("Armed"))
				{
					btnZoneStatus1.setBackgroundResource(R.drawable.ic_btn_zone_armed);
					tvZoneStatus1.setText(getResources().getString(R.string.armed));
					btnZoneStatus1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleAlarm(1);
						}
					});
				} 
				else if(latestStatus.partition1Status.toString().equals("Disarmed"))
				{
					btnZoneStatus1.setBackgroundResource(R.drawable.ic_btn_zone_unarmed);
					tvZoneStatus1.setText(getResources().getString(R.string.disarmed));
					btnZoneStatus1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							armAlarm(1);
						}
					});
				}
				else if(latestStatus.partition1Status.toString().equals("Emergency"))
				{
					btnZoneStatus1.setBackgroundResource(R.drawable.ic_btn_zone_alert);
					tvZoneStatus1.setText(getResources().getString(R.string.emergency));
					btnZoneStatus1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleAlarm(1);
						}
					});
				}
				else if(latestStatus.partition1Status.toString().equals("Alarms"))
				{
					btnZoneStatus1.setBackgroundResource(R.drawable.ic_btn_zone_alert);
					tvZoneStatus1.setText(getResources().getString(R.string.alarm));
					btnZoneStatus1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleAlarm(1);
						}
					});
				}
			}
			{
		
			// Same mapping as for partition 1, with partition number 2.
			if(latestStatus.partition2Status.toString().equals("Armed"))
			{
				btnZoneStatus2.setBackgroundResource(R.drawable.ic_btn_zone_armed);
				tvZoneStatus2.setText(getResources().getString(R.string.armed));
				btnZoneStatus2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleAlarm(2);
					}
				});
			} 
			else if(latestStatus.partition2Status.toString().equals("Disarmed"))
			{
				btnZoneStatus2.setBackgroundResource(R.drawable.ic_btn_zone_unarmed);
				tvZoneStatus2.setText(getResources().getString(R.string.disarmed));
				btnZoneStatus2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						armAlarm(2);
					}
				});
			}
			else if(latestStatus.partition2Status.toString().equals("Emergency"))
			{
				btnZoneStatus2.setBackgroundResource(R.drawable.ic_btn_zone_alert);
				tvZoneStatus2.setText(getResources().getString(R.string.emergency));
				btnZoneStatus2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleAlarm(2);
					}
				});
			}
			else if(latestStatus.partition2Status.toString().equals("Alarms"))
			{
				btnZoneStatus2.setBackgroundResource(R.drawable.ic_btn_zone_alert);
				tvZoneStatus2.setText(getResources().getString(R.string.alarm));
				btnZoneStatus2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleAlarm(2);
					}
				});
			}
			}
		}
	}

	@Override
	public void onConnectError(Exception e) {
	}

	@Override
	public void onConnectionDropError(Exception e) {
	}
	
	//this class is used for animation detection 
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
        {
            try 
            {
                // A leftward fling of more than 120 px, faster than 200 px/s, moves forward from
                // the first page. For example, going from x 400 to 250 at 300 px/s gives 150 >
                // 120, so the next page shows.
                if(isFirstPart && (e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
                {
                	//setting custom animation for the viewflipper                    
                	mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in ));                    
                	mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out ));                    
                	mViewFlipper.showNext();                    
                	isFirstPart = false;                    
                	return true;   
                } 
                else if ( !isFirstPart && (e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    //setting custom animation for the viewflipper                    
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in ));                    
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out ));                    
                    mViewFlipper.showPrevious();                    
                    isFirstPart = true;                    
                    return true;  
                }
            }
            catch (Exception e) 
            {
            	// Any exception is printed and the fling is reported as not handled.
            	e.printStackTrace();
            }
            return false;
            
        }
    }
    /**
     * Hides the keyboard from whichever view has focus. Without a focused view, nothing is done.
     */
    private void hideSoftkeyboard() {
	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    // Saving hides the edit page, which takes the focus from its fields.
	    if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

}
