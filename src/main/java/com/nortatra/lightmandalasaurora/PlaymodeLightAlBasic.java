/*
 * Plays a stored light preset as a timed sequence of elements, each holding one colour for its
 * minutes and seconds, and sends each colour to a Bluetooth light through BluetoothSPP. onCreate
 * applies the saved language, loads the play_type 2 presets into the spinner and connects to the
 * saved device, while listadapter loads the chosen preset's elements into parallel arrays and the
 * list. The play button starts counting() for the on-screen countdown and a chain of playing
 * tasks, one per row, each sending its row's colour, sleeping for the row and then starting the
 * next row or handling repeat, brust or stop. The flags checkplaybtn, checkpause and countcheck,
 * the row index storeoldposition and the current task presetprocess are shared by every handler
 * that starts, pauses, stops or leaves playback. The edit-name button copies the preset's rows
 * into the session database under a new name.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("all")
public class PlaymodeLightAlBasic extends Activity {
	
	//Initializing
	private CharSequence[] menuitems;
	/**
	 * Set by savetopreset to the current time as "dd-MM-yyyy HH:mm" and stored in the new
	 * session_list row's date column.
	 */
	private String formattedDate;
	/**
	 * Each query method opens a fresh helper, assigns these fields, and closes the cursor and
	 * database in its finally block, so none of them stays open between calls.
	 */
	private Cursor defplaylist_cursor, session_cursor, cursor_library;
	private SQLiteDatabase defplaylist_db,session_db,sql_library;
	private DbHelperDefPlaylist defplaylist_helper;
	private DbHelperSession session_helper;
	private DbHelperLibrary helper_library;
	/**
	 * Screen size in pixels, read once in onCreate; the description popup is sized 50 pixels
	 * smaller in each direction.
	 */
	private int swidth,sheight;
	/**
	 * Name and description of the preset now selected, set at start-up and on every spinner
	 * change. editn shows the name as the default text and savetopreset stores the description.
	 */
	private String basicdes,basicname;
	
	//Menu
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
           pwindo.dismiss();
        }
	};
	private PopupWindow pwindo;
	private Button btnClosePopup;
	/**
	 * Non-cancellable loading dialog, shown while the Bluetooth connection is made and during the
	 * timed exit sequences.
	 */
	private Dialog dialog;
	
	//Component
	private ListView list_viewcate=null;
	private SimpleAdapter categorieslist;
	/**
	 * One map per element row with keys element_id, element_min and element_sec. listadapter
	 * rebuilds it, and both the list adapter and savetopreset read it.
	 */
	private ArrayList<HashMap<String,String>> elementlist = new ArrayList<HashMap<String,String>>();
	private HashMap<String,String> elementmap = new HashMap<String,String>();
	private BluetoothSPP bt;
	/**
	 * Becomes 1 only in onDeviceConnected; nothing in this class sets it back to 0. Every guarded
	 * send checks it, so no command goes out before a connection is reported.
	 */
	private int connectstat=0;
	/**
	 * Temporary lists filled by listadapter from the query, copied into the arrays below and then
	 * cleared.
	 */
	private ArrayList<String> elementarray = new ArrayList<String>();
	private ArrayList<String> elementarraymin= new ArrayList<String>();
	private ArrayList<String> elementarraysec = new ArrayList<String>();
	/**
	 * Parallel arrays indexed by list position. The min and sec strings are parsed as integers by
	 * counting and playing, so a non-numeric value throws NumberFormatException there.
	 */
	private String [] elements;
	private String [] elementmin;
	private String [] elementsec;
	private int lang;
	/**
	 * storeoldposition is the row that plays next or resumes. checkplaybtn is 1 while playing and
	 * checkpause is 1 while paused; both 0 means stopped. Handlers test
	 * "checkplaybtn==1||checkpause==1" to mean a run exists that must be cancelled.
	 */
	private int storeoldposition=0,checkplaybtn=0,checkpause=0;
	/**
	 * profiles is the session's profile image path. mlight is the device identifier passed to
	 * autoConnect, and the text "No device" marks that there is none.
	 */
	private String profiles,mlight;
	/**
	 * brusttim holds how many runs remain for brust mode; intervaltim holds the gap in seconds
	 * before a repeat or brust run starts again.
	 */
	private EditText brusttim,intervaltim;
	private CheckBox repearcheak,brustcheck;
	private ImageButton imgButton3,imgButton4,imgButton5;
	private TextView text4,numcountdown;
	/**
	 * Mirrors of the two checkboxes; the checkbox listeners keep at most one of them at 1.
	 */
	private int repeat=0,brust=0;
	private AlertDialog alert,editnamewindow,alertreset;
	/**
	 * getback is set to 1 just before this activity finishes itself, so onPause skips its own
	 * cancel and finish on that path.
	 */
	private int session_id,mlightac,getback=0;
	private LinearLayout option6;
	private ProgressBar running;
	/**
	 * countcheck is 1 while Count is running; handlers cancel Count only when it is non-zero, and
	 * the timer's onFinish resets it.
	 */
	private CountDownTimer Count;
	private int countcheck=0;
	
	/**
	 * Current playing task. Each finished task replaces it with the next one, and stop, pause and
	 * exit paths cancel it.
	 */
	private AsyncTask presetprocess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// permitAll lets the main thread do disk and network work; every database query in this
		// class runs on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON); //Keep the screen on
		
		// The "setting" preferences supply the language index and the saved device identifier.
		SharedPreferences Stored = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang = Stored.getInt("language",0);
		mlight = Stored.getString("mlight", "No device");
		
		//Language Set Up
		Configuration config = new Configuration();
		// Maps the stored index 0 to 6 onto a locale. Any other value leaves the locale of the new
		// Configuration as constructed.
		if(lang==0){
			config.locale = Locale.ENGLISH;
		}else if(lang==1){
			config.locale = new Locale("zh", "TW");
		}else if(lang==2){
			config.locale = Locale.JAPANESE;
		}else if(lang==3){
			config.locale = new Locale("ru", "RU");
		}else if(lang==4){
			config.locale = new Locale("hu", "HU");
		}else if(lang==5){
			config.locale = new Locale("vi", "VN");
		}else if(lang==6){
			config.locale = Locale.CHINESE;
		}
		// Applied before setContentView and the getString calls below, so the layout and menu text
		// use the chosen locale.
		getResources().updateConfiguration(config, null);
		//Declare the temp array
		menuitems = new CharSequence[] { getResources().getString(R.string.description)};
		setContentView(R.layout.activity_playmoderstarbasic);
		
		// Hidden because this screen has no use for that control.
		option6 = (LinearLayout)findViewById(R.id.option6);
		option6.setVisibility(View.GONE);
		// The send button has no work on this screen either.
		LinearLayout option7 = (LinearLayout)findViewById(R.id.option7);
		option7.setVisibility(View.GONE);
		
		SharedPreferences session = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
		// Must be read before datapulling, which looks up the session row by this id; the default
		// is 0.
		session_id = session.getInt("session_id", 0);
		
		//Run up from Module
		datapulling();
		
		// When "mlightac" is 0, mlight is forced to "No device" even if a device was stored, so no
		// Bluetooth connection is attempted.
		SharedPreferences serial = getApplicationContext().getSharedPreferences("serialnum", 0);
		mlightac = serial.getInt("mlightac", 0);
		
		if(mlightac==0){
			mlight = "No device";
		}
		
		ImageView logoscan = (ImageView) findViewById(R.id.logoscan);
		logoscan.setImageResource(R.drawable.icomlight);
		
		TextView heading = (TextView) findViewById(R.id.heading);
		heading.setText(getResources().getString(R.string.lightalchemy));
		
		ImageView profileshow = (ImageView) findViewById(R.id.profileshow);
		//Run up from Module
		if (profiles != null && !profiles.isEmpty()){
			// The profile image is shown only when datapulling found a non-empty path.
			profileshow.setImageBitmap(BitmapFactory.decodeFile(profiles));
		}
		
		running = (ProgressBar)findViewById(R.id.progressBar1);
		running.setVisibility(View.GONE);
		
		//Get Size of mobile
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		// Pixel size of the default display, used later to size the description popup.
		swidth = display.getWidth();
		sheight=display.getHeight();
		
		//Loading popup for connection
		dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		
		Intent iPlaymode = getIntent();
		// Precondition: this id must match one of the listed presets. indexOf compares it as text,
		// so 7 matches "7"; with no match, point is -1 and get(-1) throws.
		savelist_id = iPlaymode.getIntExtra("savelist_id", 0);

		repearcheak = (CheckBox)findViewById(R.id.checkrepeat);
		brustcheck = (CheckBox)findViewById(R.id.brust);
		brusttim = (EditText)findViewById(R.id.brusttim);
		intervaltim = (EditText)findViewById(R.id.inteval);
		imgButton3 = (ImageButton)findViewById(R.id.imageButton3);
		imgButton4 = (ImageButton)findViewById(R.id.imageButton4);
		imgButton5 = (ImageButton)findViewById(R.id.imageButton5);
		text4 = (TextView)findViewById(R.id.text4);
		
		list_viewcate = (ListView)findViewById(R.id.listview);
		
		numcountdown = (TextView)findViewById(R.id.numcountdown);
		
		Spinner spinnerlist = (Spinner) findViewById(R.id.listselector);
		// Three lists kept in step by spinner position: the preset id, its name and its
		// description.
		final ArrayList<String> myListop = new ArrayList<String>();
		final ArrayList<String> myListname = new ArrayList<String>();
		final ArrayList<String> myListdes= new ArrayList<String>();
		
		//Open DB
		defplaylist_helper = new DbHelperDefPlaylist(this);
		defplaylist_db = defplaylist_helper.getWritableDatabase();
		try {
			// Only play_type 2 presets are listed. Column 0 is the id, column 1 the name and
			// column 3 the description.
			defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_type='2'", null);
			defplaylist_cursor.moveToFirst();
			if (defplaylist_cursor != null) {
				if(defplaylist_cursor.moveToFirst()){
					do{
						myListop.add(defplaylist_cursor.getString(0));
						myListname.add(defplaylist_cursor.getString(1));
						myListdes.add(defplaylist_cursor.getString(3));
					}while(defplaylist_cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}finally{
			defplaylist_cursor.close();
			defplaylist_db.close();
		}
		
		// The overridden methods only delegate to the defaults, so rows show the names from
		// myListname.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, myListname) {
			public View getView(int position, View convertView, ViewGroup parent) {
		          return super.getView(position, convertView, parent);
		     }
		    public View getDropDownView(int position, View convertView, ViewGroup parent) {
		          return super.getDropDownView(position, convertView, parent);
		     }
		};
		
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerlist.setAdapter(dataAdapter);
		// Finds the spinner position of the preset passed in, so the name, description and element
		// list all match it.
		int point = myListop.indexOf(String.valueOf(savelist_id));
		basicname = myListname.get(point).toString();
		basicdes = myListdes.get(point);
		spinnerlist.setSelection(point);
		// Loads the elements of the starting preset before the selection listener is attached.
		listadapter();
		spinnerlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			// arg2 is a position in the three parallel lists. A run that is playing or paused is
			// fully stopped and reset to row 0 before the new preset's elements replace the list.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long id) {    
				//When selected
				if(checkplaybtn==1||checkpause==1){
					storeoldposition = 0;
					if(countcheck!=0){
						countcheck = 0;
						Count.cancel();
					}
					presetprocess.cancel(true);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
					text4.setText(getResources().getString(R.string.play));
					imgButton4.setImageResource(R.drawable.icoplay);
					if (connectstat==1){
						// The idle command is black. Sends are skipped unless a connection was
						// reported.
						bt.send("H#000000");
					}
					checkpause=0;
					checkplaybtn=0;
					numcountdown.setText("");
					running.setVisibility(View.GONE);
				}
				// The new id is stored in the field so listadapter queries def_program for this
				// preset.
				savelist_id = Integer.parseInt(myListop.get(arg2));
				basicname = myListname.get(arg2).toString();
				basicdes = myListdes.get(arg2);
				listadapter();
			}
			public void onNothingSelected(AdapterView<?> arg0){}});
       
		// Shown before connecting. It is dismissed immediately when there is no device, or
		// otherwise by the connect or fail callback.
		dialog.show();
		//Bluetooth Connection
		if(mlight.equals("No device")){
			//Non-connected
			dialog.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
		}else{
			//Start
			bt = new BluetoothSPP(this);
			bt.setupService();
			bt.startService(false);
			
			//Start Connection

			bt.autoConnect(mlight);
			// On connect, connectstat becomes 1 and the dialog closes. Disconnection is ignored
			// here, so connectstat keeps its value.
			bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
				public void onDeviceConnected(String name, String address) {
					connectstat = 1;
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
				}
				public void onDeviceDisconnected() {
				}
				// On failure the service is stopped and connectstat stays 0, so every guarded send
				// is skipped.
				public void onDeviceConnectionFailed() {
					dialog.dismiss();
					bt.stopService();
					bt.disconnect();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		// Checking repeat unchecks brust and clears its flag. onPostExecute reads both flags only
		// when the last row of a run ends.
		repearcheak.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if(cb.isChecked()){
                	repeat = 1;
                	brustcheck.setChecked(false);
                	brust = 0;
                }else{
                	repeat = 0;
                }
            }
         });
		
		// Same rule as the repeat box, in the other direction.
		brustcheck.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if(cb.isChecked()){
                	brust = 1;
                	repearcheak.setChecked(false);
                	repeat = 0;
                }else{
                	brust = 0;
                }
            }
         });
		
		// Exit dialog, shown only when connectstat is 1, so bt exists on both of its buttons. Keep
		// leaves the light on its current colour, while discard sends black before disconnecting.
		final AlertDialog.Builder closewindow = new AlertDialog.Builder(this);
		closewindow.setTitle(getResources().getString(R.string.app_name));
		closewindow.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
		// Stops any run, disconnects at once, then shows the loading dialog for 2000 ms before
		// finishing with getback set.
		closewindow.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogkeep, int which) {
				if(checkplaybtn==1||checkpause==1){
					if(countcheck!=0){
						countcheck = 0;
						Count.cancel();
					}
					presetprocess.cancel(true);
				}
				clearblu();
		        //Display loading screen
				dialog.show();
				new Handler().postDelayed(new Runnable() {				
					public void run() {
						dialog.dismiss();
						getback = 1;
						finish();
					}
				}, 2000);
		        dialogkeep.dismiss();
			}
		});
		// After stopping the run, the steps are spaced out: black is sent after 500 ms, the link
		// is closed 1000 ms later and the activity finishes 500 ms after that, about 2 s in all.
		closewindow.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogdiscard, int id) {
				if(checkplaybtn==1||checkpause==1){
					if(countcheck!=0){
						countcheck = 0;
						Count.cancel();
					}
					presetprocess.cancel(true);
				}
				dialog.show();
				new Handler().postDelayed(new Runnable() {				
					public void run() {
				        bt.send("H#000000");
						new Handler().postDelayed(new Runnable() {							
							public void run() {
								clearblu();
								new Handler().postDelayed(new Runnable() {
									public void run() {
										dialog.dismiss();
										getback = 1;
										finish();
									}
								}, 500);
							}
						}, 1000);
					}
				}, 500);
			}
		});

		alert = closewindow.create();
		
		//Set Menu of screen
		ImageButton imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
		// When connected this asks through the exit dialog. Otherwise it cancels the countdown and
		// task and finishes, with getback set so onPause does not repeat the work.
		imageButton1.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	if (connectstat==1){
            		alert.show();
				}
				else{
					if(checkplaybtn==1||checkpause==1){
						if(countcheck!=0){
							countcheck = 0;
							Count.cancel();
						}
						presetprocess.cancel(true);
					}
					getback = 1;
					finish();
        		}
            }
        });
		
		//Set Edit name of Preset button
		imgButton5.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	if(checkplaybtn==1||checkpause==1){
            		storeoldposition = 0;
            		if(countcheck!=0){
						countcheck = 0;
						Count.cancel();
					}
            		presetprocess.cancel(true);
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
            		text4.setText(getResources().getString(R.string.play));
					imgButton4.setImageResource(R.drawable.icoplay);
                	if (connectstat==1){
                		bt.send("H#000000");
                	}
                	checkpause=0;
        			checkplaybtn=0;
        			numcountdown.setText("");
        			running.setVisibility(View.GONE);
            	}
            	editn();
            }
        });
		
		//Set Play/Pause of Preset button
		imgButton4.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	if(checkplaybtn==0){
            		counting();
            		checkplaybtn=1;
            		checkpause=0;
            		text4.setText(getResources().getString(R.string.pause));
            		imgButton4.setImageResource(R.drawable.icopause);
            		presetprocess = new playing().execute();
            		running.setVisibility(View.VISIBLE);
            	}else{
            		if(countcheck!=0){
						countcheck = 0;
						Count.cancel();
					}
            		presetprocess.cancel(true);
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
            		text4.setText(getResources().getString(R.string.play));
					imgButton4.setImageResource(R.drawable.icoplay);
                	if (connectstat==1){
                		bt.send("H#000000");
                	}
                	checkpause=1;
        			checkplaybtn=0;
        			numcountdown.setText("");
        			running.setVisibility(View.GONE);
            	}
            }
        });
		
		//Reset Preset
		final AlertDialog.Builder resetwindow = new AlertDialog.Builder(this);
		resetwindow.setTitle(getResources().getString(R.string.app_name));
		resetwindow.setMessage(getResources().getString(R.string.confirmtoresetsession));
		resetwindow.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {					
				dialog.dismiss();
				storeoldposition = 0;
				if(countcheck!=0){
					countcheck = 0;
					Count.cancel();
				}
				presetprocess.cancel(true);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
        		text4.setText(getResources().getString(R.string.play));
				imgButton4.setImageResource(R.drawable.icoplay);
            	if (connectstat==1){
            		bt.send("H#000000");
            	}
            	checkpause=0;
    			checkplaybtn=0;
    			numcountdown.setText("");
    			running.setVisibility(View.GONE);
			}
		});
		
		resetwindow.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		alertreset = resetwindow.create();
		
		// Reset is offered only while a run is playing or paused.
		imgButton3.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	if (checkplaybtn==1||checkpause==1){
            		alertreset.show();
            	}
            }
        });
	}
	
	/**
	 * Sums the seconds of every row from storeoldposition to the end. For example, rows of 1:30
	 * and 0:45 from row 0 give 60+30+45 = 135 s, shown first as "2 : 15". Seconds are not
	 * zero-padded, so 125 s shows "2 : 5".
	 */
	private void counting(){
		int totale =0;
		for(int x=storeoldposition;x<elementmin.length;x++){
			int min = (Integer.parseInt(elementmin[x]))*60;
			totale += min;
		}
		
		for(int x=storeoldposition;x<elementsec.length;x++){
			int sec = Integer.parseInt(elementsec[x]);
			totale += sec;
		}
		final int temp = totale;
		countcheck = 1;
		Count = new CountDownTimer(temp*1000,1000){
			public void onTick(long millisUntilFinished) {
				// Integer division drops the part of a second still left, and ticks come every
				// 1000 ms.
				Integer myInt = (int) (millisUntilFinished/1000);
				int min  = myInt / 60;
			    int sec = myInt % 60;
			    numcountdown.setText(getResources().getString(R.string.timeremain)+String.valueOf(min)+" : "+String.valueOf(sec));
			}
			// Clearing countcheck here keeps later handlers from cancelling a timer that has
			// already finished.
			public void onFinish() {
			      numcountdown.setText("");
			      countcheck = 0;
			}
		};
		Count.start();
	}
	
	private void noticsound(){
		// Builds an android.resource URI from the package name and the raw resource id, so the
		// package text must match the app's package.
		Uri path = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
		Ringtone ringtoneprint = RingtoneManager.getRingtone(getApplicationContext(), path);
		ringtoneprint.play();
	}
	
	//Element Adapter
	private void listadapter(){
		// Cleared first so that a reload replaces the rows instead of adding to them.
		elementlist.clear();
		
		//Open DB
		defplaylist_helper = new DbHelperDefPlaylist(this);
		defplaylist_db = defplaylist_helper.getWritableDatabase();
		try {
			// Column 0 is the element id, column 2 the minutes and column 3 the seconds, all read
			// as text.
			defplaylist_cursor = defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='"+savelist_id+"'", null);
			defplaylist_cursor.moveToFirst();
			if (defplaylist_cursor != null) {
				if(defplaylist_cursor.moveToFirst()){
					do{
						elementarray.add(defplaylist_cursor.getString(0));
						elementarraymin.add(defplaylist_cursor.getString(2));
						elementarraysec.add(defplaylist_cursor.getString(3));
					}while(defplaylist_cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}finally{
		defplaylist_cursor.close();
		defplaylist_db.close();
		}
		
		// All three arrays take the length of elementarray, which equals the others since every
		// row adds to all three.
		elements = elementarray.toArray(new String[elementarray.size()]);
		elementmin = elementarraymin.toArray(new String[elementarray.size()]);
		elementsec = elementarraysec.toArray(new String[elementarray.size()]);
		// Emptied so the next call starts from no rows.
		elementarray.clear();
		elementarraymin.clear();
		elementarraysec.clear();
		//Build the element list
		for (int i = 0; i < elements.length; i++)
		{
			// A new map per row is required, since the list keeps references; reusing one map
			// would make every row show the last element.
			elementmap = new HashMap<String, String>();
			elementmap.put("element_id", elements[i]);
			elementmap.put("element_min",elementmin[i]);
			elementmap.put("element_sec",elementsec[i]);
			elementlist.add(elementmap);
		}

		// getView binds the row itself: the element name and min : sec, both coloured from the
		// element's library colour. Color.parseColor throws if that colour is null or not a colour
		// string.
		categorieslist = new SimpleAdapter(PlaymodeLightAlBasic.this, elementlist, R.layout.row_listincludenumber, new String[] { "element_id", "element_min"}, new int[] { R.id.list, R.id.num}){
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses a recycled row view when given. Each bind opens the library database
				// twice, once for the name and once for the colour.
				if (convertView == null){
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.row_listincludenumber, null);
				}

				String row_list_id = elementlist.get(position).get("element_id");
				String getnamese = getname(row_list_id);
				String addnamecolor = getelecol(row_list_id);

				TextView list = (TextView) convertView.findViewById(R.id.list);
				list.setText(getnamese);

				TextView num = (TextView) convertView.findViewById(R.id.num);
				num.setText(elementlist.get(position).get("element_min")+" : "+elementlist.get(position).get("element_sec"));
				
				list.setTextColor(Color.parseColor(addnamecolor));
				num.setTextColor(Color.parseColor(addnamecolor));
				return convertView;
			}
		};
		list_viewcate.setAdapter(categorieslist);
		
		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3){
				// Looks up the element's colour (library column 8) and upper-cases it.
				String row_list_id = elementlist.get(arg2).get("element_id").toString();
				String encodecolor = getcolor(row_list_id);
				encodecolor = encodecolor.toUpperCase();
				if(connectstat==1){
					// The command is "H", then the upper-cased element colour. For example,
					// "#ff0000" gives "H#FF0000".
					bt.send("H"+encodecolor);
				}
			}
		});
		
		// Pauses any run, keeping storeoldposition so play resumes at the paused row, then offers
		// the properties menu. Returning true consumes the long press, so the item-click colour
		// send does not also fire.
		list_viewcate.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if(checkplaybtn==1||checkpause==1){
					if(countcheck!=0){
						countcheck = 0;
						Count.cancel();
					}
					presetprocess.cancel(true);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
					text4.setText(getResources().getString(R.string.play));
					imgButton4.setImageResource(R.drawable.icoplay);
                	if (connectstat==1){
                		bt.send("H#000000");
                	}
                	checkpause=1;
        			checkplaybtn=0;
        			numcountdown.setText("");
        			running.setVisibility(View.GONE);
            	}
				int getarg = arg2;
				//Row List ID
				String row_list_id = elementlist.get(arg2).get("element_id").toString();
				String gettelname = getname(row_list_id);
				String[] worddes = checkdes(row_list_id);
				//Check length
				if(worddes[0]==null||worddes[0].isEmpty()){
				}
				else{
					popup(getarg,gettelname,worddes[0],worddes[1]);
				}
				return true;
			}	
		});
		list_viewcate.invalidateViews();
	}
	
	//Read Color of Element
	private String getelecol(String getelementid){
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		String getelecolorz = null;
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{getelementid});
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if(cursor_library.moveToFirst()){
					do{
						getelecolorz  = cursor_library.getString(8);
					}while(cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}finally{
		cursor_library.close();
		sql_library.close();
		}
		return getelecolorz ;
	}
	
	/**
	 * The window is focusable, so it takes touches and the back key while shown. Exceptions are
	 * printed, so a failed inflate leaves no popup.
	 */
	private void initiatePopupWindow(String nem, String des, String rem) {
        try {
            // ------We need to get the instance of the LayoutInflater------
            LayoutInflater inflater = (LayoutInflater) PlaymodeLightAlBasic.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup,(ViewGroup) findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView textView = (TextView) layout.findViewById(R.id.txtView);
            textView.setText(nem);
            
            TextView textdes = (TextView) layout.findViewById(R.id.des);
            textdes.setText(des);

            TextView textrem = (TextView) layout.findViewById(R.id.rem);
            
            // An empty or null remark shows "-" so the field is never blank.
            if (rem == null || rem.isEmpty()) {
            	textrem.setText("-");
			}
            else{
            	textrem.setText(rem);
            }

            btnClosePopup = (Button)layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	//Read the description
	private String[] checkdes(String getelementid){
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		String description = null,remark=null;
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{getelementid});
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if(cursor_library.moveToFirst()){
					do{
						description = cursor_library.getString(3);
						remark = cursor_library.getString(4);
					}while(cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}finally{
		cursor_library.close();
		sql_library.close();
		}
		
		return new String[]{description, remark};
	}
	
	//read the name
	private String getname(String getelementid){
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		String getelement = null;
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{getelementid});
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if(cursor_library.moveToFirst()){
					do{
						getelement = cursor_library.getString(2);
					}while(cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}finally{
		cursor_library.close();
		sql_library.close();
		}
		return getelement;
	}
	
	/**
	 * Same lookup and column as getelecol; its result feeds the Bluetooth command rather than the
	 * text colour.
	 */
	private String getcolor(String getelementid){
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		String elecolor = null;
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{getelementid});
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if(cursor_library.moveToFirst()){
					do{
						elecolor = cursor_library.getString(8);
					}while(cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}finally{
		cursor_library.close();
		sql_library.close();
		}
		return elecolor;
	}
	
	/**
	 * Id of the preset now shown. It is set from the intent and on each spinner change, and
	 * listadapter reads it. savetopreset declares a local of the same name.
	 */
	private int savelist_id;

	/**
	 * The menu has the single entry from menuitems, so item 0 is the only choice and opens the
	 * description popup.
	 */
	private void popup(int index, final String headnae, final String des, final String rem){
		AlertDialog.Builder builderpopup = new AlertDialog.Builder(this);
		builderpopup.setTitle(getResources().getString(R.string.propertities));
		builderpopup.setItems(menuitems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			        switch(which){
		            case 0:
		            	initiatePopupWindow(headnae,des,rem);
		                break;
		            }
		        }
			});
		builderpopup.show();
	}
	
	//Read the profile image of the session
	private void datapulling(){
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();

		//Read Database & adding list
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id='"+session_id+"'", null);
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				if(session_cursor.moveToFirst()){
					do{
						profiles = session_cursor.getString(11);
					}while(session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}
		finally{
		session_cursor.close();
		session_db.close();
		}
	}
	
	/**
	 * The local builder shares the field's name; the field receives the created dialog. Save
	 * passes the typed text, which may be empty, straight to savetopreset.
	 */
	private void editn(){
		//Declaration
		AlertDialog.Builder editnamewindow = new AlertDialog.Builder(this);
		editnamewindow.setTitle(getResources().getString(R.string.editname));
		editnamewindow.setMessage(getResources().getString(R.string.presetnameedit));
		final EditText input = new EditText(this);
		input.setText(basicname);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		editnamewindow.setView(input);
		editnamewindow.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
				String inputname = input.getText().toString();
				savetopreset(inputname);
			}
		});
		editnamewindow.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		this.editnamewindow = editnamewindow.create();
		this.editnamewindow.show();

	}
	
	/**
	 * Writes the current preset's rows into the session database as a new saved list named by the
	 * user, with type 2 and the preset's description.
	 */
	private void savetopreset(String namedef){
		//Generate date and time
		Calendar calendar = Calendar.getInstance();
		// No Locale is given, so the default locale formats the digits.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		formattedDate = dateFormat.format(calendar.getTime());
		
		//Round 1 setting the Session Values
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();

		ContentValues insertValuesses = new ContentValues();
		insertValuesses.put("type", 2);
		insertValuesses.put("session_id", session_id);
		insertValuesses.put("totalscan", 1);
		insertValuesses.put("savelist_name", namedef);
		insertValuesses.put("date", formattedDate);
		insertValuesses.put("description",basicdes);
		session_db.insert("session_list", null, insertValuesses);

		//Read the savelist_id
		int savelist_id = 0;
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				if(session_cursor.moveToFirst()){
					do{
						savelist_id = session_cursor.getInt(0);
					}while(session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
		}
		finally{
		session_cursor.close();
		}

		//Round 2 setting Save list
		int t;
		// Writes one session_element per row, with location set to the row index and min and sec
		// copied as text, as LightAlPresets saves a basic preset: color "1" and group 10.
		for(t=0;t<elementlist.size();t++){
			ContentValues insertValuescheck = new ContentValues();
			insertValuescheck.put("savelist_id", savelist_id);
			insertValuescheck.put("list_id", 0);
			insertValuescheck.put("element_id", elementlist.get(t).get("element_id").toString());
			insertValuescheck.put("time", 0);
			insertValuescheck.put("min", elementlist.get(t).get("element_min").toString());
			insertValuescheck.put("sec", elementlist.get(t).get("element_sec").toString());
			insertValuescheck.put("color", "1");
			insertValuescheck.put("location", t);
			insertValuescheck.put("group_id", 10);
			session_db.insert("session_element", null, insertValuescheck);
		}
		// Closed only after all element rows are inserted, since the loop writes through this
		// handle.
		session_db.close();

		//Notice them
		Toast.makeText(getApplicationContext(), namedef+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
	}	
	
	//AsyncTask play start playing
		private class playing extends AsyncTask<String, Void, Void> {
			@Override
			protected void onPreExecute() {
				list_viewcate.requestFocusFromTouch();
				list_viewcate.setSelection(storeoldposition);
				// The simulated click runs the list's item-click listener, which sends this row's
				// colour to the device before doInBackground starts sleeping for the row.
				list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(String... params) {
				// Row length in seconds. For example, "2" and "30" give 150, so the thread sleeps
				// 150000 ms. cancel(true) interrupts this sleep, and a cancelled task gets no
				// onPostExecute, which is what ends the chain.
				int stepsize=(Integer.valueOf(elementmin[storeoldposition]))*60+(Integer.valueOf(elementsec[storeoldposition]));
				try {
					Thread.sleep(stepsize*1000);
				} catch (InterruptedException e) {				
					e.printStackTrace();
				}
				
				return null;
			}
			@Override
	        protected void onPostExecute(Void result) {
				// Until the last row, each task advances the index and starts the next task at
				// once, so rows play back to back.
				if(storeoldposition<(elements.length)-1){
					storeoldposition++;
					presetprocess = new playing().execute();
				}else{
					// The run is over: the notice sound plays, then repeat, brust or stop applies.
					noticsound();
					if(repeat==1){
						{
							int interval = 0;
							// An empty interval field means a gap of 0. A non-zero gap blanks the
							// light while waiting.
							if(intervaltim.getText().toString().trim().length() !=0 ){
								interval = Integer.parseInt(intervaltim.getText().toString());
								if(interval!=0){
									if (connectstat==1){
					            		bt.send("H#000000");
					            	}
								}
							}
							new Handler().postDelayed(new Runnable() {
								public void run() {
									// Restarts only if play is still on, this task is still the
									// current one and it was not cancelled, so a pause, stop or
									// new run during the gap prevents a second chain.
									if (checkplaybtn==1 && presetprocess==playing.this && !playing.this.isCancelled()) {
										storeoldposition = 0;
										counting();
										presetprocess = new playing().execute();
									}
								}
							}, interval*1000);
						}
					}
					else if(brust==1){
						// brusttim holds the runs left including this one. Entering 3 gives 3
						// runs: after run 1 the field becomes 2, after run 2 it becomes 1, and
						// after run 3 the value 1 ends play.
						int brustac = 0;
						if(brusttim.getText().toString().trim().length() !=0 ){
							brustac = Integer.parseInt(brusttim.getText().toString());
						}
						if(brustac>1){
							{
								int brustdur = 0;
								if(intervaltim.getText().toString().trim().length() !=0 ){
									brustdur = Integer.parseInt(intervaltim.getText().toString());
									if(brustdur!=0){
										if (connectstat==1){
						            		bt.send("H#000000");
						            	}
									}
								}
								final int left = brustac-1;
								new Handler().postDelayed(new Runnable() {
									public void run() {
										if (checkplaybtn==1 && presetprocess==playing.this && !playing.this.isCancelled()) {
											storeoldposition = 0;
											brusttim.setText(String.valueOf(left));
											counting();
											presetprocess = new playing().execute();
										}
									}
								}, brustdur*1000);
							}
						}else{
							// Last brust run: blank the light, return to row 0 and clear brust so
							// the next play is a single run.
							if (connectstat==1){
			            		bt.send("H#000000");
			            	}
			            	storeoldposition = 0;
							checkplaybtn=0;
							checkpause=0;
							brustcheck.setChecked(false);
							brust = 0;
							text4.setText(getResources().getString(R.string.play));
							imgButton4.setImageResource(R.drawable.icoplay);
			    			running.setVisibility(View.GONE);
						}
					}
					else{
						// Neither mode is set: blank the light and return to the stopped state at
						// row 0.
						if (connectstat==1){
		            		bt.send("H#000000");
		            	}
						storeoldposition = 0;
						checkplaybtn=0;
						checkpause=0;
						text4.setText(getResources().getString(R.string.play));
						imgButton4.setImageResource(R.drawable.icoplay);
		    			running.setVisibility(View.GONE);
					}
				}
			}
		}
		
	/**
	 * Requires bt to exist; callers reach it only when a device was configured.
	 */
	private void clearblu(){
		bt.stopService();
    	bt.disconnect();
	}

	public void onDestroy() {
		super.onDestroy();
		// The same test that decided whether bt was created in onCreate.
		if(!mlight.equals("No device")){
			clearblu();
		}
	}
	
	/**
	 * When connected, back opens the exit dialog and returns true to consume the key. Otherwise
	 * the run is stopped and the activity finishes before the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (connectstat==1){
				alert.show();
				return true;
			}
			else{
				if(checkplaybtn==1||checkpause==1){
					if(countcheck!=0){
						countcheck = 0;
						Count.cancel();
					}
					presetprocess.cancel(true);
				}
				getback = 1;
				finish();
    		}
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	protected void onPause() {
        super.onPause();
        // getback is still 0 when the activity is left some other way, such as going to the home
        // screen. Any run is cancelled and the activity finishes so playback does not continue
        // unseen.
        if(getback==0){
	        if(checkplaybtn==1||checkpause==1){
	        	if(countcheck!=0){
					countcheck = 0;
					Count.cancel();
				}
				presetprocess.cancel(true);
			}
			finish();
        }
    }
}
