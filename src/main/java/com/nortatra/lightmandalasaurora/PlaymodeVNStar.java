/*
 * Plays a saved light preset on a Bluetooth device through BluetoothSPP. The preset's rows come
 * from the session database, and their names, descriptions and color strings come from the element
 * library. Local playback chains one playing AsyncTask per row: each task clicks its row in the
 * list, which sends that row's command when connected, then sleeps for the row's minutes and
 * seconds and starts the next task, while a CountDownTimer shows the time left. The flags
 * checkplaybtn, checkpause, repeat, brust and countcheck and the index storeoldposition are shared
 * by the handlers and the tasks; the handlers that stop playback cancel Count when countcheck is
 * set and cancel presetprocess. Auto-play instead sends a header, one frame per row, and then "S"
 * to the device. Leaving through the screen's own buttons sets getback first; otherwise onPause
 * stops playback and finishes the activity.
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
import android.graphics.Bitmap;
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
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Screen state lives in fields shared by the click handlers, the dialog callbacks and the
 * AsyncTasks. The background halves of playing and restartafter only sleep; sendinglist also calls
 * bt.send from its background thread.
 */
public class PlaymodeVNStar extends Activity {
	
	private String date;
	private String totalscan;
	/**
	 * Id of the preset on screen. It comes from the launching intent and changes when the spinner
	 * picks another preset; listadapter, recolor and the time-set screen all use it.
	 */
	private int savelist_id;
	private int swidth;
	private int sheight;
	private int lang;
	private String nstar;
	/**
	 * Read from the "serialnum" preferences. A value of 0 forces nstar to "No device", so no
	 * BluetoothSPP is created and bt stays null.
	 */
	private int nstarac;
	private String profiles;
	private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
    private Cursor session_cursor; 
    /**
     * Read from the "session" preferences (default 0). It filters both the spinner's preset list
     * and the profile lookup in datapulling.
     */
    private int session_id;
    private ListView list_viewcate = null;
    private SimpleAdapter categorieslist;
    /**
     * One map per preset row with keys element_id, element_t, element_min and element_sec. The
     * adapter, the click handlers and autoplay read it by list position.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> elementmap = new HashMap<String, String>();
    private Dialog dialog;
    /**
     * Set to 1 in onDeviceConnected. Nothing in this class resets it to 0. It gates every bt.send
     * in the handlers, the auto-play button and the keep/discard dialog on exit.
     */
    private int connectstat=0;
    private BluetoothSPP bt;
    /**
     * Staging lists that listadapter fills from the cursor, copies into the arrays below and then
     * clears.
     */
    private ArrayList<String> elementarray=new ArrayList<String>();
    private ArrayList<String> elementarrayt=new ArrayList<String>();
    private ArrayList<String> elementarraymin=new ArrayList<String>();
    private ArrayList<String> elementarraysec=new ArrayList<String>();
	/**
	 * Parallel arrays built by listadapter: the same index describes the same row in elements,
	 * elementst, elementmin and elementsec. Minutes and seconds are kept as strings and parsed
	 * wherever durations are needed.
	 */
	private String[] elements;
    private String[] elementst;
    private String[] elementsec;
    private String[] elementmin;
    /**
     * Laser code per row ("1", "2", "3" or another value), aligned by index with elements and
     * elementlist. It is filled by getlaser and edited by chooselaser.
     */
    private ArrayList<String>  laserarr=new ArrayList<String>();
    /**
     * Frames built by autoplay and sent one by one by the sendinglist task.
     */
    private ArrayList<String>  sendbuffer=new ArrayList<String>();
    private ProgressBar running;
    /**
     * Index of the row being played. The playing task reads and advances it, counting sums
     * durations from it onward, and the stop paths that rewind set it to 0.
     */
    private int storeoldposition=0;
    /**
     * The one running task: either a playing step or the restartafter wait. Each new step replaces
     * it, so a cancel always reaches the current step.
     */
    private AsyncTask presetprocess;
    /**
     * 1 while playing. checkpause is 1 while paused. Both at 0 means idle.
     */
    private int checkplaybtn=0;
    private CheckBox repearcheak;
    private CheckBox brustcheck;
    private EditText brusttim;
    private EditText intervaltim;
    /**
     * A pause keeps storeoldposition, so pressing play again resumes at the same row.
     */
    private int checkpause=0;
    /**
     * repeat and brust are 0/1 flags set by the two checkboxes; the checkbox handlers never let
     * both be 1.
     */
    private int repeat=0;
    private int brust=0;
    private ImageButton imgButton3;
    private ImageButton imgButton4;
    private ImageButton imgButton5;
    private ImageButton imgButton6;
    private TextView text4;
    private AlertDialog alert;
    private AlertDialog alert1;
    /**
     * Set to 1 before the activity leaves or opens the time-set screen through its own controls.
     * When it is 0, onPause treats the pause as leaving the screen and finishes.
     */
    private int getback=0;
    private AlertDialog alertreset;
    private TextView numcountdown;
    /**
     * Auto-play header built by autoplay.
     */
    private String sendinglist;
    /**
     * Countdown for the remaining play time. Stop paths cancel it only while countcheck is
     * nonzero.
     */
    private CountDownTimer Count;
    /**
     * 1 from counting() until the timer finishes or a stop path cancels it.
     */
    private int countcheck=0;
    private PopupWindow pwindo;
	private Button btnClosePopup;
	private CharSequence[] menuitems;
    private CharSequence[] optnon;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// permitAll lets disk work on the main thread pass StrictMode; every database query in
			// this class runs on the main thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// The language index picks the locale: 0 English, 1 zh-TW, 2 Japanese, 3 ru-RU, 4
			// hu-HU, 5 vi-VN, 6 Chinese. Any other value leaves the new Configuration's locale
			// unset.
			SharedPreferences settings = getApplicationContext().getSharedPreferences("setting",Context.MODE_PRIVATE);
			lang = settings.getInt("language",0);nstar = settings.getString("nstar","No device");
			Configuration config = new Configuration();
			if(lang == 0){config.locale = Locale.ENGLISH;
			}else if(lang == 1){config.locale = new Locale("zh","TW");
			}else if(lang == 2){config.locale = Locale.JAPANESE;
			}else if(lang == 3){config.locale = new Locale("ru","RU");
			}else if(lang == 4){config.locale = new Locale("hu","HU");
			}else if(lang == 5){config.locale = new Locale("vi","VN");	
			}else if(lang == 6){config.locale = Locale.CHINESE;
			}
			// Applied before the two menu arrays below are built, so their labels use the chosen
			// locale.
			getResources().updateConfiguration(config, null);
			menuitems = new CharSequence[] {getResources().getString(R.string.description),getResources().getString(R.string.lightselection)};
			optnon = new CharSequence[]{ getResources().getString(R.string.vn),getResources().getString(R.string.violet),getResources().getString(R.string.nearinfrared) };
			
			SharedPreferences prefpack = getApplicationContext().getSharedPreferences("session",Context.MODE_PRIVATE);
			session_id = prefpack.getInt("session_id",0);

			// Fills profiles from session_info; it must run before the profile image is decoded
			// below.
			datapulling();
			SharedPreferences remmemuse6 = getApplicationContext().getSharedPreferences("serialnum",Context.MODE_PRIVATE);
			// Even when nstar holds a device name in settings, nstarac == 0 replaces it with "No
			// device".
			nstarac = remmemuse6.getInt("nstarac",0);if(nstarac ==0){nstar="No device";}
			
			setContentView(R.layout.activity_playmode);
			ImageView prof = (ImageView)findViewById(R.id.profileshow);
			if(profiles!=null && !profiles.isEmpty()){	
				Bitmap  bitmap = BitmapFactory.decodeFile(profiles);prof.setImageBitmap(bitmap);
				}
	      	running = (ProgressBar)findViewById(R.id.progressBar1);running.setVisibility(View.GONE);
	      	
	      	TextView heading= (TextView) findViewById(R.id.heading);
	    	heading.setText(getResources().getString(R.string.mandalavnstar));
	    	
	    	Display display = getWindowManager().getDefaultDisplay();
			// Screen size in pixels, used to size the description popup.
			swidth = display.getWidth();  
			sheight = display.getHeight();
			
			// Shared non-cancelable loading dialog. It covers the Bluetooth connect, the auto-play
			// upload and the delayed exit, and onResume also shows it while reloading.
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.loading_popup);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
	      	
	    	// Defaults to 0 when the intent carries no id.
	    	savelist_id = getIntent().getIntExtra("savelist_id",0);
	    	repearcheak = (CheckBox) findViewById(R.id.checkrepeat);
	    	brustcheck = (CheckBox) findViewById(R.id.brust);
	    	brusttim = (EditText) findViewById(R.id.brusttim);
	    	intervaltim = (EditText) findViewById(R.id.inteval);
	    	imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
	    	imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
	    	imgButton5 = (ImageButton) findViewById(R.id.imageButton5);
	    	imgButton6 = (ImageButton) findViewById(R.id.imageButton6);
	    	text4 = (TextView) findViewById(R.id.text4);
	    	
	    	// Loads the rows before the spinner and buttons are wired, so elements is never null
	    	// when play is pressed.
	    	listadapter();
	    	Spinner spin = (Spinner) findViewById(R.id.listselector);
			final List<String> myListop = new ArrayList<String>();
			final List<String> list1 = new ArrayList<String>();
			session_helper =new DbHelperSession(this);session_db = session_helper.getWritableDatabase();
			 try {
				 // Presets of this session with type '3'. Column 0 is the preset id and column 2
				 // its name; myListop and list1 stay index-aligned, so a spinner position maps
				 // straight to an id.
				 session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='3'" , null);
					session_cursor.moveToFirst();
					if(session_cursor != null) {
						if (session_cursor.moveToFirst()) { 
							do {	
								 String savelist_id = session_cursor.getString(0);
								 String savelist_name = session_cursor.getString(2);	
								 myListop.add(savelist_id);list1.add(savelist_name);  }
							 while (session_cursor.moveToNext());}}
			 } catch(SQLiteException e) {
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
				} finally {
			    session_cursor.close();session_db.close();}
			ArrayAdapter adp1 = new ArrayAdapter(this,android.R.layout.simple_spinner_item, list1) {
				public View getView(int position, View convertView, ViewGroup parent) {
			        return super.getView(position, convertView, parent);}
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					 return super.getDropDownView(position, convertView, parent);}};

			adp1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adp1);
			// indexOf gives -1 when the current id is not among the listed presets.
			spin.setSelection(myListop.indexOf(String.valueOf(savelist_id)));
			spin.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,View selectedItemView, int position, long id) {
						// Changing preset while playing or paused stops playback and rewinds to
						// row 0 before reloading, so the new preset starts at its first row.
						if(checkplaybtn==1||checkpause==1){
				    		storeoldposition=0;
				    		if(countcheck!=0){
				    			countcheck=0;
				    			Count.cancel();}
			    			presetprocess.cancel(true);
							Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();  
							text4.setText(getResources().getString(R.string.play));
			                 imgButton4.setImageResource(R.drawable.icoplay);
			                 if(connectstat==1){bt.send("#000000");}
			                 checkpause=0;checkplaybtn=0;
			                 numcountdown.setText("");running.setVisibility(View.GONE);}
						savelist_id=Integer.parseInt(myListop.get(position));
						listadapter();
						 }
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						}
					
				});
			
			// The dialog stays up until a connection callback dismisses it. With no device it is
			// dismissed at once and playback runs without sending anything.
			dialog.show();
			if(nstar.equals("No device")){
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectvnstar), Toast.LENGTH_SHORT).show();
			}else{
	        	bt = new BluetoothSPP(this);bt.setupService();bt.startService(false);
	          	// Connects to the device whose name was stored in settings as nstar.
	          	bt.autoConnect(nstar);
	      	 bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
					@Override
					public void onDeviceConnected(String name, String address) {
						// connectstat = 1 enables sending, the auto-play button and the
						// keep/discard dialog on exit.
						connectstat=1;dialog.dismiss();
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();			
						
					}
					
					@Override
					public void onDeviceDisconnected() {}
					
					@Override
					public void onDeviceConnectionFailed() {
						// On failure connectstat stays 0, so the screen still plays locally.
						dialog.dismiss();bt.stopService();bt.disconnect();
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.failtoconnectvnstar), Toast.LENGTH_SHORT).show();	
						
					}
				});
	      	 }
	    	 
    	 // Repeat and burst exclude each other: checking one clears the other and its flag. With
    	 // both off, play runs a single pass.
    	 repearcheak.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 boolean checked = ((CheckBox) v).isChecked();
                 if (checked)
                {repeat=1;
                 brustcheck.setChecked(false);
                 brust=0;
                }
                 
                 else
                {	repeat=0;
                }}
         });
    	 
    	 brustcheck.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 boolean checked = ((CheckBox) v).isChecked();
                 if (checked)
                {brust=1;
                repearcheak.setChecked(false);
                repeat=0;
                }
                 
                 else
                {brust=0;
                }}
         });
    	 
    	// Exit dialog, shown only when connected. "Keep" disconnects without sending "#000000",
    	// while "discard" sends "#000000" first.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setTitle(getResources().getString(R.string.app_name));
 		builder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
 		builder.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface di, int id) {
 				// getback is set before finish, so onPause skips its own stop-and-finish branch;
 				// the 2 s delay keeps the loading dialog up while the link closes.
 				if(checkplaybtn==1||checkpause==1){
 		    		if(countcheck!=0){
		    			countcheck=0;
		    			Count.cancel();}
		    			presetprocess.cancel(true);
	    			}
 				clearblu();
 				dialog.show();
 		    	new Handler().postDelayed(new Runnable() {
					public void run() {
						dialog.dismiss();
						getback=1;
						finish();
					}
				}, 2000);
 		    	di.dismiss();
 			}
 		});
 		builder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface di, int id) {
 				// Timeline: after 500 ms "#000000" is sent, 1000 ms later Bluetooth is released,
 				// and 500 ms after that the activity finishes, about 2 s in all like "keep".
 				if(checkplaybtn==1||checkpause==1){
 		    		if(countcheck!=0){
		    			countcheck=0;
		    			Count.cancel();}
 					presetprocess.cancel(true);
	    			}
 				 dialog.show();
 		    	new Handler().postDelayed(new Runnable() {
					public void run() {
 		    	 bt.send("#000000");
					new Handler().postDelayed(new Runnable() {
						public void run() {
			    			clearblu();
			    			new Handler().postDelayed(new Runnable() {
								public void run() {
									dialog.dismiss();
									getback=1;
									finish();
								}
							}, 500);
						}
					}, 1000);
 		    }}, 500);
 			}});
 		alert = builder.create();
 		// Top-left back button; it behaves like the hardware back key in onKeyDown.
 		ImageButton imgButton1 = (ImageButton) findViewById(R.id.imageButton1);
    	imgButton1.setOnClickListener(new OnClickListener(){		 
				public void onClick(View v) {
				if(connectstat==1){
					alert.show();
				}else{
					if(checkplaybtn==1||checkpause==1){
						if(countcheck!=0){
			    			countcheck=0;
			    			Count.cancel();}
			    			presetprocess.cancel(true);
					}
					getback=1;
   			  	 finish();
				 }}});
    	
    	// Opens the time-set screen with the current arrays. getback = 1 stops onPause from
    	// finishing this activity, and onResume reloads the rows when it comes back.
    	imgButton5.setOnClickListener(new OnClickListener(){		 
				public void onClick(View v) {
				getback=1;
				if(checkplaybtn==1||checkpause==1){
		    		storeoldposition=0;
		    		if(countcheck!=0){
		    			countcheck=0;
		    			Count.cancel();}
	    			presetprocess.cancel(true);
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();  
					text4.setText(getResources().getString(R.string.play));
	                 imgButton4.setImageResource(R.drawable.icoplay);
	                 if(connectstat==1){bt.send("#000000");}
	                 checkpause=0;checkplaybtn=0;
	                 numcountdown.setText("");running.setVisibility(View.GONE);}
				Intent myIntent = new Intent(PlaymodeVNStar.this,PlaymodeTimeSet.class);
				myIntent.putExtra("savelist_id",savelist_id);
				myIntent.putExtra("elements",elements);
				myIntent.putExtra("elementst",elementst);
				myIntent.putExtra("elementmin",elementmin);
				myIntent.putExtra("elementsec",elementsec);
				startActivity(myIntent);}});
    	
    	numcountdown = (TextView)findViewById(R.id.numcountdown);
    	imgButton4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// An empty preset cannot start. The check only applies when idle, so a running
				// preset can always be paused.
				if(checkplaybtn==0&&elements.length==0){return;}
				// Starts or resumes from storeoldposition. After a pause, that row is replayed
				// from its start, because a cancelled playing task never reaches onPostExecute to
				// advance the index.
				if(checkplaybtn==0){counting();checkplaybtn=1;checkpause=0;
				text4.setText(getResources().getString(R.string.pause));
                 imgButton4.setImageResource(R.drawable.icopause);
                 presetprocess = new playing().execute();running.setVisibility(View.VISIBLE);}
				 else{
					 if(countcheck!=0){
				    			countcheck=0;
				    			Count.cancel();}
					 // Pausing keeps storeoldposition and sets checkpause = 1, unlike the stop
					 // paths that rewind to 0.
					 presetprocess.cancel(true);
					 Toast.makeText(getApplicationContext(),getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();   
					 text4.setText(getResources().getString(R.string.play));
	                 imgButton4.setImageResource(R.drawable.icoplay);
	                 if(connectstat==1){bt.send("#000000");}
	                 checkpause=1;checkplaybtn=0;
	                 numcountdown.setText("");running.setVisibility(View.GONE);}
			}
		});
    	
    	// Reset dialog. imgButton3 shows it only while playing or paused; "yes" stops and rewinds
    	// to row 0.
    	AlertDialog.Builder reset = new AlertDialog.Builder(this);
    	reset.setTitle(getResources().getString(R.string.app_name));
    	reset.setMessage(getResources().getString(R.string.confirmtoresetsession));
    	reset.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				dialog.dismiss();
 				storeoldposition=0;
 				if(countcheck!=0){
			    			countcheck=0;
			    			Count.cancel();}
			    			presetprocess.cancel(true);
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();   
				text4.setText(getResources().getString(R.string.play));
                 imgButton4.setImageResource(R.drawable.icoplay);
                 if(connectstat==1){bt.send("#000000");}
                 checkpause=0;checkplaybtn=0;
                 numcountdown.setText("");running.setVisibility(View.GONE);}});
    	reset.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				dialog.dismiss();}});
 		alertreset = reset.create();
 		imgButton3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(checkplaybtn==1||checkpause==1){
					alertreset.show();}
			}
		});
    	
		// Auto-play dialog, reachable only while connected. "Start" stops local playback first and
		// keeps the loading dialog up until sendinglist dismisses it.
		AlertDialog.Builder autop = new AlertDialog.Builder(this);
		autop.setTitle(getResources().getString(R.string.app_name));
		autop.setMessage(getResources().getString(R.string.startautoplay));
		autop.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int id) {
				dialog.show();
				if(checkplaybtn==1||checkpause==1){
		    		storeoldposition=0;
		    		if(countcheck!=0){
		    			countcheck=0;
		    			Count.cancel();}
	    			presetprocess.cancel(true);
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();  
					text4.setText(getResources().getString(R.string.play));
	                 imgButton4.setImageResource(R.drawable.icoplay);
	                 if(connectstat==1){bt.send("#000000");}
	                 checkpause=0;checkplaybtn=0;
	                 numcountdown.setText("");running.setVisibility(View.GONE);}
				autoplay();
				}});
		autop.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
		}});
		
		alert1 = autop.create();
		imgButton6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(connectstat==1){
					alert1.show();}}
		});
    	
    }

    /**
     * Sums minutes*60 + seconds for the rows from storeoldposition to the end. For example, rows
     * of 1:30 and 0:45 from position 0 give 90 + 45 = 135 s, shown at first as "2 : 15".
     */
    private void counting() {
    	int time=0;
		int sumsec=0;
		for (int r = storeoldposition; r < elementmin.length; r++) {
			int min = Integer.parseInt(elementmin[r]);
			int min2sec = min*60;
			time += min2sec;}
		for (int r = storeoldposition; r < elementsec.length; r++) {
			sumsec +=(Integer.parseInt(elementsec[r]));
		}
        time += sumsec;
         countcheck=1;  
         // Ticks once a second. A total of 0 s is allowed and only calls onFinish.
         Count = new CountDownTimer(time * 1000, 1000) {
             public void onTick(long millisUntilFinished) {
             	Integer remaining = (int)(millisUntilFinished / 1000);
             	Integer minutes = remaining / 60;
             	Integer seconds = remaining % 60;
             	// Minutes and seconds are not zero-padded: 65 s left shows "1 : 5".
             	numcountdown.setText(getResources().getString(R.string.timeremain)+String.valueOf(minutes)+" : "+String.valueOf(seconds)); 
             }
             // A timer that ends on its own clears countcheck, so later stop paths skip
             // Count.cancel().
             public void onFinish() {
             	numcountdown.setText("");   
             	countcheck=0;
             }
          }.start();
}

    /**
     * Plays the raw resource chaislong through RingtoneManager when a local pass reaches its last
     * row.
     */
    private void noticsound(){
	    Uri uri = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
	    Ringtone ringt = RingtoneManager.getRingtone(getApplicationContext(), uri);
	    ringt.play();
    }
    
	private void autoplay() {
		// The auto-play header is "I", then a repeat digit, then burst digits, then the interval
		// text as typed. For example, repeat off, burst on with "5" and interval "3" gives
		// "I0053". Burst on with a blank field appends "00". A burst of two or more
		// digits is appended unpadded.
		sendinglist = "I";
        if(repeat==1){
        	sendinglist += "1";
        }else{
        	sendinglist+= "0";}
        if(brust==1){
        	if (brusttim.getText().toString().trim().length() != 0) {
				String brusttime=brusttim.getText().toString();
				if(brusttime.equals("")){sendinglist += "00";
			}else{
				if(brusttime.length()<2){
					sendinglist +="0"+brusttime;
					}else{
					sendinglist += brusttime;}}} else { sendinglist += "00"; }
		}else{ sendinglist += "00"; }
        // A blank or all-space interval adds nothing, so repeat on, burst off and a blank interval
        // give just "I100".
        if (intervaltim.getText().toString().trim().length() != 0) {
			String intervaltime=intervaltim.getText().toString();
			if(intervaltime.equals("")){sendinglist += "0";
		}else{
			sendinglist += intervaltime;}}
        // The header goes out on the main thread right away; the frames follow from the background
        // task.
        bt.send(sendinglist);
		 sendbuffer.clear();
		 // Each frame is "#0", the row's laser code, its uppercased library color and its total
		 // seconds. For example, laser "2", color "abc123" and 1:30 give "#02ABC12390". It relies
		 // on laserarr, elementlist and elementmin/elementsec sharing row indexes.
		 for(int i = 0; i <elements.length; i++){
		 String laser = "#0"+laserarr.get(i);
		 String color =getcolor(elementlist.get(i).get("element_id").toString());
		 color = color.toUpperCase();
		 String frame= laser+color+String.valueOf((Integer.valueOf(elementmin[i])*60)+Integer.valueOf(elementsec[i]));
		 sendbuffer.add(frame);}
		new sendinglist().execute();
	}
	
	/**
	 * Shows the preset's scan count and date. With several matching rows, the last row's columns 6
	 * and 7 win. A count of "0" or "1" shows the created-preset label; any other count shows the
	 * scan-time label, a no-break space and the count.
	 */
	private void info(String id) {
		ImageView logoscan = (ImageView)findViewById(R.id.logoscan);
		logoscan.setImageResource(R.drawable.icovnstar);
		session_helper =new DbHelperSession(this);session_db = session_helper.getWritableDatabase();
		 try {
			 session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id='"+id+"'" , null);
				session_cursor.moveToFirst();
				if(session_cursor != null) {
					if (session_cursor.moveToFirst()) {
						do {	
							 totalscan = session_cursor.getString(6);
							 date = session_cursor.getString(7);
							 }
						 while (session_cursor.moveToNext());}}
		 } catch(SQLiteException e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
		    session_cursor.close();session_db.close();}
		if(totalscan.equals("1")||totalscan.equals("0")){
			TextView total= (TextView) findViewById(R.id.totalscan);
			total.setText(getResources().getString(R.string.createdpreset));
		}else{
		TextView total= (TextView) findViewById(R.id.totalscan);
		total.setText(getResources().getString(R.string.scantime)+"\u00a0"+totalscan);
		}
		TextView datez= (TextView) findViewById(R.id.date);
		datez.setText(date);
	}
	
    /**
     * Rebuilds the row data and the list. getlaser fills laserarr from the same session_element
     * filter as the query below, so laserarr[i] and elements[i] describe the same row in cursor
     * order.
     */
    private void listadapter(){
    	elementlist.clear();
    	laserarr.clear();
    
    	info(String.valueOf(savelist_id));getlaser(String.valueOf(savelist_id));	
    	session_helper =new DbHelperSession(this);session_db = session_helper.getWritableDatabase();
    	 try {
    		 // Columns used: 0 element id, 3 element_t, 4 minutes, 5 seconds.
    		 session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='"+savelist_id+"'" , null);
    			session_cursor.moveToFirst();
    			if(session_cursor != null) {
    				if (session_cursor.moveToFirst()) { 
    					do {	
    						String element_id = session_cursor.getString(0);
    						String element_t = session_cursor.getString(3);
    						String element_min = session_cursor.getString(4);
    						String element_sec = session_cursor.getString(5);
    						elementarray.add(element_id);elementarrayt.add(element_t);
    						elementarraymin.add(element_min);elementarraysec.add(element_sec);
    						}while (session_cursor.moveToNext());}}
    		     } catch(SQLiteException e) {
    		    Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
    		} finally {
    		session_cursor.close();session_db.close();}
    	 // Copies into the parallel arrays, then clears the staging lists so the next call does
    	 // not append to old rows.
    	 elements = elementarray.toArray(new String[elementarray.size()]);
         elementst=elementarrayt.toArray(new String[elementarrayt.size()]);
         elementmin=elementarraymin.toArray(new String[elementarrayt.size()]);
         elementsec=elementarraysec.toArray(new String[elementarrayt.size()]);
         elementarray.clear();elementarrayt.clear();elementarraymin.clear();elementarraysec.clear();
         for (int i = 0; i < elements.length; i++) {
        	 elementmap=new HashMap<String, String> ();
				elementmap.put("element_id",elements[i]);
				elementmap.put("element_t",elementst[i]);
				elementmap.put("element_min",elementmin[i]);
				elementmap.put("element_sec",elementsec[i]);
				elementlist.add(elementmap);}
		 list_viewcate = (ListView) findViewById(R.id.listview);
	     // The SimpleAdapter's key-to-view mapping is overridden by getView, which fills both text
	     // views itself.
	     categorieslist = new SimpleAdapter(this, elementlist,
				R.layout.row_listincludenumber,
				new String[] { "element_id", "element_t" },new int[] { R.id.list, R.id.num }) {
			 public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_listincludenumber, null);
            }
			// Looks up the name in the library on every getView, opening the database each time.
			String element_name=getname(elementlist.get(position).get("element_id"));
			String color;
			// Text color by laser code: "1" #ff00ff, "2" #0000ff, "3" #ff0000, anything else
			// black.
			if(laserarr.get(position).equals("1")){color="#ff00ff";
			}else if(laserarr.get(position).equals("2")){color="#0000ff";
			}else if(laserarr.get(position).equals("3")){color="#ff0000";
			}else{color="#000000";}
			TextView text1= (TextView)convertView.findViewById(R.id.list);
			// element_t of the last row is the base. If it is nonzero, each row shows its own
			// element_t minus that base; for example 12 with a last value of 10 shows "(2)". A
			// base of 0 shows the bare name.
			int totalsec=Integer.parseInt(elementlist.get(elementlist.size()-1).get("element_t"));
			if(totalsec!=0){
				text1.setText(element_name+" ("+String.valueOf(Integer.parseInt(elementlist.get(position).get("element_t"))-totalsec)+")");
				}else{
					text1.setText(element_name);}
			TextView text2= (TextView)convertView.findViewById(R.id.num);
			text2.setText(elementlist.get(position).get("element_min") +" : "+elementlist.get(position).get("element_sec"));
			text1.setTextColor(Color.parseColor(color));
			text2.setTextColor(Color.parseColor(color));
                    return convertView;}      	
	      };
	      list_viewcate.setAdapter(categorieslist); 
	      // Tapping a row, or the playing task's performItemClick, sends "#0" plus the laser code
	      // and the uppercased color when connected; an unknown code sends "#000000".
	      list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  	    		String element_id = elementlist.get(position).get("element_id").toString();
	  	    		String colorsend=getcolor(element_id).toUpperCase();
	  	    		if(connectstat==1){
	  	    			if(laserarr.get(position).equals("1")){
	  	    				bt.send("#01"+colorsend);
	  	    			}else if(laserarr.get(position).equals("2")){
	  	    				bt.send("#02"+colorsend);
	  	    			}else if(laserarr.get(position).equals("3")){
	  	    				bt.send("#03"+colorsend);
	  	    			}else{bt.send("#000000");}}
	  	    	}});
	  	  
            list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {             	
   			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int positionclick, long arg3) {
   				// A long press stops playback but sets checkpause = 1, so play later resumes at
   				// the same row.
   				if(checkplaybtn==1||checkpause==1){
   		    		if(countcheck!=0){
    			    			countcheck=0;
    			    			Count.cancel();}
   					presetprocess.cancel(true);
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();   
						text4.setText(getResources().getString(R.string.play));
		                 imgButton4.setImageResource(R.drawable.icoplay);
		                 if(connectstat==1){bt.send("#000000");}
		                 checkpause=1;checkplaybtn=0;
		                 numcountdown.setText("");running.setVisibility(View.GONE);}
   				final String id=(elementlist.get(positionclick).get("element_id")).toString();
           		final String headName =getname(id);
           		final String [] destarray = checkdes(id);
           		final String description=destarray[0];final String remark=destarray[1];
           		// Rows with no description skip the menu and go straight to the light chooser.
           		if(destarray[0]!=null && !destarray[0].isEmpty()){
           		popup(positionclick,headName,description,remark);}else{
           			chooselaser(positionclick);}
   				return true;}});
            list_viewcate.invalidateViews();}
    
    /**
     * The popup is 50 px narrower and shorter than the screen and centered. A missing remark shows
     * "-", and any exception is only printed.
     */
    private void initiatePopupWindow(String headName, String description, String remark) {
	       try { 
	           LayoutInflater inflater =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	           View layout = inflater.inflate(R.layout.screen_popup,(ViewGroup) findViewById(R.id.popup_element));		           
	           pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
	           pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

	           TextView head = (TextView) layout.findViewById(R.id.txtView);
	           head.setText(headName);
	           TextView des = (TextView) layout.findViewById(R.id.des);
	           des.setText(description);
	           TextView rem = (TextView) layout.findViewById(R.id.rem);
	           if(remark!=null && !remark.isEmpty()){
	           rem.setText(remark);}else{rem.setText("-");}
               btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
	           btnClosePopup.setOnClickListener(cancel_button_click_listener);

	       } catch (Exception e) {
	           e.printStackTrace();}}

	   /**
	    * Dismisses whichever popup pwindo holds, which is the most recently opened one.
	    */
	   private OnClickListener cancel_button_click_listener = new OnClickListener() {
	       public void onClick(View v) {

	        pwindo.dismiss();}};
			
			/**
			 * Matches element_id with LIKE and a bound argument. The last matching row's columns 3
			 * and 4 win, and both stay null when nothing matches.
			 */
			private String [] checkdes(String id){
	    helper_library = new DbHelperLibrary(this);
	    sql_library = helper_library.getWritableDatabase();
	    String description=null;
		String remark=null;
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?" , new String[]{String.valueOf(id)});
			cursor_library.moveToFirst();
			if(cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						description = cursor_library.getString(3);
						remark = cursor_library.getString(4); }
					while (cursor_library.moveToNext());}}
	} catch(SQLiteException e) {
		Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); 
	} finally {
    cursor_library.close();sql_library.close();}
    return new String[] {description,remark};}

	/**
	 * Column 2 of the last matching library row, or null when none matches.
	 */
	private String getname(String id) {
	    helper_library = new DbHelperLibrary(this);
	    sql_library = helper_library.getWritableDatabase();
	    String name=null;
		try {cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?" , new String[]{String.valueOf(id)});
			cursor_library.moveToFirst();
			if(cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						name = cursor_library.getString(2);
						}
					while (cursor_library.moveToNext());}}
	} catch(SQLiteException e) {
		Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); 
	} finally {
	    cursor_library.close();sql_library.close();}
	    return name;}
	
	/**
	 * Column 8 of the last matching library row, or null when none matches. Callers uppercase it
	 * and append it to device commands.
	 */
	private String getcolor(String id) {
	    helper_library = new DbHelperLibrary(this);
	    sql_library = helper_library.getWritableDatabase();
	    String colour=null;
		try {cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?" , new String[]{String.valueOf(id)});
			cursor_library.moveToFirst();
			if(cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {colour = cursor_library.getString(8);
						}
					while (cursor_library.moveToNext());}}
	} catch(SQLiteException e) {
		Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
	} finally {
	    cursor_library.close();sql_library.close();}
	    return colour;
	}
	
	/**
	 * Column 6 of each session_element row in cursor order. The list is cleared first, so a reload
	 * replaces the codes instead of appending.
	 */
	private void getlaser(String id) {
		laserarr.clear();
		session_helper =new DbHelperSession(this);session_db = session_helper.getWritableDatabase();
		 try {
			 session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='"+id+"'" , null);
				session_cursor.moveToFirst();
				if(session_cursor != null) {
					if (session_cursor.moveToFirst()) {
						do {
							laserarr.add(session_cursor.getString(6));
							 }
						 while (session_cursor.moveToNext());}}
		 } catch(SQLiteException e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); 
			} finally {session_cursor.close();session_db.close();}
		}
    
    /**
     * Menu index 0 opens the description popup and index 1 the light chooser, in the order of
     * menuitems.
     */
    private void popup(final int positionclick, final String headName, final String description, final String remark){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.propertities));
			builder.setItems(menuitems,new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        if (which >= 0) {
				            if (which == 0) {
				            	initiatePopupWindow(headName,description,remark);
				            } else if(which == 1) {
				            	chooselaser(positionclick);
				            }}}}).show();
				        }
    
    
    /**
     * Choice index which is stored as code which+1, so the three options map to "1", "2" and "3".
     * Each branch then saves the codes, redraws the list and sends the row's command as a tap
     * would.
     */
    private void chooselaser(final int positionclick){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.lightselection));
			builder.setItems(optnon,new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        if (which >= 0) {
				            if (which == 0) {
				            	laserarr.set(positionclick, String.valueOf(which+1));
									recolor(which+1,savelist_id);
									list_viewcate.invalidateViews();
									String element_id = elementlist.get(positionclick).get("element_id").toString();
			  	    				String colorsend=getcolor(element_id).toUpperCase();
			  	    				if(connectstat==1){
			  	    					if(laserarr.get(positionclick).equals("1")){bt.send("#01"+colorsend);
			  	    					}else if(laserarr.get(positionclick).equals("2")){bt.send("#02"+colorsend);
			  	    					}else if(laserarr.get(positionclick).equals("3")){bt.send("#03"+colorsend);
			  	    					}else{bt.send("#000000");}}
				            } else if(which == 1) {
				            	laserarr.set(positionclick, String.valueOf(which+1));
									recolor(which+1,savelist_id);
									list_viewcate.invalidateViews();
									String element_id = elementlist.get(positionclick).get("element_id").toString();
			  	    				String colorsend=getcolor(element_id).toUpperCase();
			  	    				if(connectstat==1){
			  	    					if(laserarr.get(positionclick).equals("1")){bt.send("#01"+colorsend);
			  	    					}else if(laserarr.get(positionclick).equals("2")){bt.send("#02"+colorsend);
			  	    					}else if(laserarr.get(positionclick).equals("3")){bt.send("#03"+colorsend);
			  	    					}else{bt.send("#000000");}}
				            } else if(which == 2) {
				            	laserarr.set(positionclick,String.valueOf(which+1));
									recolor(which+1,savelist_id);
									list_viewcate.invalidateViews();
									String element_id = elementlist.get(positionclick).get("element_id").toString();
			  	    				String colorsend=getcolor(element_id).toUpperCase();
			  	    				if(connectstat==1){
			  	    					if(laserarr.get(positionclick).equals("1")){bt.send("#01"+colorsend);
			  	    					}else if(laserarr.get(positionclick).equals("2")){bt.send("#02"+colorsend);
			  	    					}else if(laserarr.get(positionclick).equals("3")){bt.send("#03"+colorsend);
			  	    					}else{bt.send("#000000");}}
				            }}}}).show();
				        }
	    
	/**
	 * Writes laserarr's current code into the color column of every row of the preset, matched by
	 * savelist_id and element_id, opening and closing the database once per row.
	 */
	private void recolor(int which,int id) {
		 for(int i = 0; i <elementst.length; i++){
		session_helper = new DbHelperSession(this);session_db = session_helper.getWritableDatabase();
		ContentValues values1 = new ContentValues();values1.put("color",laserarr.get(i));
		session_db.update("session_element",values1,"savelist_id = ?"+" AND element_id = ?",new String[]{String.valueOf(id),elements[i]});
		session_db.close();}
	}

	/**
	 * Reads column 11 of session_info as the profile image path. A SQLiteException leaves profiles
	 * unchanged and shows no message.
	 */
	private void datapulling() {
		session_helper =new DbHelperSession(this);session_db = session_helper.getWritableDatabase();
		 try {
			 session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id='"+session_id+"'" , null);
				session_cursor.moveToFirst();
				if(session_cursor != null) {
					if (session_cursor.moveToFirst()) {
						do {	
							 profiles = session_cursor.getString(11);
							 }
						 while (session_cursor.moveToNext());}}
		 } catch(SQLiteException e) {	
			} finally {session_cursor.close();session_db.close();}		
		}
	
	/**
	 * Resetting getback re-arms onPause. The dialog is only shown here when it was not already up,
	 * so a dialog left open by a connect attempt is not dismissed by this reload.
	 */
	public void onResume(){
	super.onResume();
	getback=0;
	boolean showing = dialog.isShowing();
	if(!showing){dialog.show();}
	listadapter();
	if(!showing){dialog.dismiss();}
	}
	
	/**
	 * When connected, back opens the keep/discard dialog and consumes the key. Otherwise playback
	 * stops, the activity finishes, and the key still goes to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if(connectstat==1){
				alert.show();
				return true;
			}else{
				if(checkplaybtn==1||checkpause==1){
					if(countcheck!=0){
		    			countcheck=0;
		    			Count.cancel();}
		    			presetprocess.cancel(true);
				}
				getback=1;
			 finish();
			 }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * getback == 0 means the screen is losing focus to something other than its own controls, such
	 * as another app; playback stops and the activity finishes.
	 */
	protected void onPause() {
	super.onPause();
	if(getback==0){
		if(checkplaybtn==1||checkpause==1){
			if(countcheck!=0){
    			countcheck=0;
    			Count.cancel();}
				presetprocess.cancel(true);
		}
		finish();
	}
	}
	
	// Waits sec seconds off the main thread, then restarts from the first row. It is held in
	// presetprocess so that any stop path cancels it.
	private void restartafter(final int sec) {
		presetprocess = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {Thread.sleep(sec*1000);} catch (InterruptedException e) {e.printStackTrace();}
				return null;}
			@Override
			protected void onPostExecute(Void result) {
				// Every restart plays the whole preset again from row 0, with a fresh countdown
				// for its full length.
				storeoldposition=0;
				counting();
				presetprocess = new playing().execute();}
		}.execute();
	}
	
	/**
	 * Stops the BluetoothSPP service and disconnects; it needs bt, which exists only when a device
	 * name was set.
	 */
	private void clearblu(){
	bt.stopService(); 
	bt.disconnect();
	}
	
	/**
	 * Skipped with no device, since bt was never created.
	 */
	public void onDestroy() {
	super.onDestroy();
	if(!nstar.equals("No device")){ clearblu();}
	}
	
	/**
	 * One task per row. onPreExecute sends the row, doInBackground waits out its duration, and
	 * onPostExecute chains the next row or ends the pass.
	 */
	private class playing extends AsyncTask<String, Void, Void> {
    	@Override
        protected void onPreExecute() {
    		// Selects the row and clicks it through the list, which runs onItemClick and sends the
    		// row's command when connected. The row view passed in is built fresh by the adapter.
    		list_viewcate.requestFocusFromTouch();
    		list_viewcate.setSelection(storeoldposition);
    		list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);
    		super.onPreExecute();
       }
      @Override
        protected Void doInBackground(String... params) {
    	  try {
				// Sleeps the row's duration: 1:30 gives 90 000 ms. cancel(true) interrupts the
				// sleep, and AsyncTask does not call onPostExecute for a cancelled task.
				Thread.sleep(((Integer.valueOf(elementmin[storeoldposition])*60)+Integer.valueOf(elementsec[storeoldposition]))*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        return null;
       }

       @Override
        protected void onPostExecute(Void result) {
              // Rows before the last advance the index and start the next task. The last row plays
              // the notification sound and then applies repeat, burst or a plain stop.
              if (storeoldposition<elements.length-1) {
            	  storeoldposition++;
            	  presetprocess = new playing().execute();
              } else {
            	  noticsound();
            	  // Repeat never ends by itself. A nonzero interval sends "#000000" before the
            	  // wait; an interval of 0 or blank restarts at once without it.
            	  if(repeat==1){
            			  int sec=0;
            			  if (intervaltim.getText().toString().trim().length() != 0) {
            				  sec=Integer.parseInt(intervaltim.getText().toString());
            				  if(sec!=0){
            					  if(connectstat==1){
            					  bt.send("#000000");}}
          				}
    						restartafter(sec);
            	  }else if(brust==1){int sec=0;
            	  	int brustime=0;
            		if (brusttim.getText().toString().trim().length() != 0) {brustime=Integer.parseInt(brusttim.getText().toString());}
            		// brustime is the number of passes still to play, counting the one just finished.
            		// The field is decremented each pass. For example, 3 gives three passes (3,
            		// then 2, then 1, then stop). A value of 1 or less stops after this pass.
            		if(brustime>1){
	        				  if (intervaltim.getText().toString().trim().length() != 0) {
	          				  sec=Integer.parseInt(intervaltim.getText().toString());
	          				  if(sec!=0){
	          					  if(connectstat==1){
	          					  bt.send("#000000");
	          					  }}}
	  					brusttim.setText(String.valueOf(brustime-1));
	  					restartafter(sec);
	  			}else{if(connectstat==1){bt.send("#000000");}
	  					storeoldposition=0;
	  					checkplaybtn=0;checkpause=0 ;brustcheck.setChecked(false);brust=0;
	  					text4.setText(getResources().getString(R.string.play));
	                    imgButton4.setImageResource(R.drawable.icoplay);
	                    running.setVisibility(View.GONE);}
            	  }else{if(connectstat==1){bt.send("#000000");}
            	  storeoldposition=0;checkplaybtn=0;checkpause=0 ;
            	text4.setText(getResources().getString(R.string.play));
                imgButton4.setImageResource(R.drawable.icoplay);
                running.setVisibility(View.GONE);}}}}
    
	/**
	 * The class shares its name with the sendinglist String field; new sendinglist() in autoplay
	 * names this class.
	 */
	private class sendinglist extends AsyncTask<String, Void, Void> {
    	@Override
        protected void onPreExecute() {
    		super.onPreExecute();}
      @Override
		protected Void doInBackground(String... params) {
    	  // Waits 1.5 s before each frame, so 3 frames take about 4.5 s. Only frames at indexes
    	  // below 100 are sent, though the loop still sleeps for the rest.
    	  for(int q =0; q < sendbuffer.size();q++) {
    			 try
    			 {Thread.sleep(1500);}
    			 catch (InterruptedException e) 
    			 {e.printStackTrace();}
    		 if(q<100){
    		  bt.send(sendbuffer.get(q).toString());}}
				return null;} 

              @Override
		protected void onPostExecute(Void result) {
				// After a further 1.5 s wait on the main thread, "S" follows the last frame and
				// the loading dialog opened by the auto-play start is dismissed.
				try
   			 {Thread.sleep(1500);}
   			 catch (InterruptedException e) 
   			 {e.printStackTrace();}
              bt.send("S");
              dialog.dismiss();}}	

}
