/*
 * Plays a saved list of timed elements on a remote device over a BluetoothSPP serial link, one row
 * at a time, while it shows the list and a countdown of the time left. onCreate applies the stored
 * language, loads the list from the session database and, when a device name is stored, connects
 * and waits for the connection callback. Pressing play starts a chain of playing tasks: each one
 * selects and clicks the current row, and that click sends the row's command; the task then sleeps
 * for the row's minutes and seconds and starts the next task or handles repeat, burst or stop. The
 * flags checkplaybtn, checkpause and countcheck, the position storeoldposition and the running
 * task presetprocess are shared by every button, dialog and lifecycle method that stops playback.
 * Long-pressing a row opens menus that change its light type or color, write the change back to
 * session_element and resend the row.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PlaymodeMWand extends Activity{
	
	/**
	 * Id of the saved list being shown. It comes from the launching intent, is replaced when the
	 * spinner selection changes, and is the savelist_id filter in every session_element read and
	 * write.
	 */
	private int savelist_id;
	/**
	 * Filled by info from the last matching session_list row: column 6 goes into totalscan and
	 * column 7 into date.
	 */
	private String date,totalscan;
	
	// session
	private	SQLiteDatabase session_db;
	/**
	 * Each database method creates a new helper, opens a writable database and closes both cursor
	 * and database in its finally block, so these fields hold no open connection between calls.
	 */
	private DbHelperSession session_helper;
	private Cursor session_cursor;
	
	// library
	private SQLiteDatabase sql_library;
	private DbHelperLibrary helper_library;
	private Cursor cursor_library;
	
	//sound
	private SQLiteDatabase soundplay_db;
	private DbHelperSoundplay soundplay_helper;
	private Cursor soundplay_cursor;
	
	/**
	 * Found again and given a new adapter on every listadapter call; playing.onPreExecute drives
	 * it by selecting and clicking rows.
	 */
	private ListView list_viewcate = null; 
	/**
	 * Parallel arrays built by listadapter from session_element: element ids, the per-row value
	 * element_t, minutes and seconds. Index i in each refers to the same row, and counting and
	 * playing parse minutes and seconds as integers.
	 */
	private String[] elements,elementmin,elementsec,elementst;
	/**
	 * One map per row, keyed element_id, element_t, element_min and element_sec, backing the list
	 * adapter; its positions match those of elements, laserarr and colorarr.
	 */
	private ArrayList<HashMap<String, String>> elementlist= new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> elementmap= new HashMap<String, String>();
	private SimpleAdapter categorieslist;
	private Dialog dialog;
	
	private BluetoothSPP bt;
	/**
	 * Set to 1 only in onDeviceConnected. Every send checks it except the delayed send in the
	 * discard handler, whose dialog is only shown while it is 1.
	 */
	private int connectstat=0;
	private AlertDialog alertreset,alert;
	/**
	 * The playing task for the current row. Each new task in the chain replaces it, and the
	 * delayed restarts compare against it so that a restart posted by an older task is dropped.
	 */
	private AsyncTask presetprocess;
	/**
	 * storeoldposition is the row that is playing or that play resumes from; checkplaybtn is 1
	 * while playing and checkpause is 1 while paused, and no path sets both to 1 at once.
	 */
	private int storeoldposition = 0,checkplaybtn=0,checkpause=0;
	
	/**
	 * Scratch lists that listadapter fills from its cursor, copies into the arrays above and then
	 * clears.
	 */
	private ArrayList<String> elementarray = new ArrayList<String>();
	private ArrayList<String> elementarrayt = new ArrayList<String>();
	private ArrayList<String> elementarraymin = new ArrayList<String>();
	private ArrayList<String> elementarraysec = new ArrayList<String>();
	/**
	 * Per-row light type code and color string, loaded by getlaser and edited in place by the
	 * long-press menus before being written back; chooselaser only writes codes "1" to "15".
	 */
	private ArrayList<String> laserarr = new ArrayList<String>();
	private ArrayList<String> colorarr = new ArrayList<String>();
	
	private TextView text4;
	private ImageButton imgButton4,imgButton3,imgButton5;
	private EditText brusttim,intervaltim;
	private ProgressBar running;
	private CheckBox repearcheak,brustcheck;
	
	/**
	 * repeat and brust are 1 when their checkbox is checked, and the two checkbox listeners keep
	 * them from both being 1. getback is 1 when the activity is leaving, or opening the time-set
	 * screen, through its own controls, so onPause does not finish it.
	 */
	private int repeat=0,brust=0,getback=0;
	private TextView numcountdown;
	/**
	 * Countdown for the total time left. countcheck is 1 while it runs, and every stop path tests
	 * countcheck before cancelling because Count stays null until the first play.
	 */
	private CountDownTimer Count;
	private int countcheck=0;
	/**
	 * lang selects the locale; mwand is the stored device name passed to autoConnect, or "No
	 * device" when none is stored or the mwandac flag is 0.
	 */
	private int lang,mwandac;
	private String mwand;
	
 	@Override
    protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
    
	    // Permits every operation on the main thread, which is where all of this activity's SQLite
	    // reads and writes run.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	    
 		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
 		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    //set language
	   	SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
	   	lang = settings.getInt("language",0);
		mwand = settings.getString("mwand","No device");
		
	   	Configuration config = new Configuration();
        // lang values 0 to 6 map to English, Chinese for Taiwan, Japanese, Russian, Hungarian,
        // Vietnamese and Chinese; any other value leaves the new Configuration's locale unset.
        if(lang==0)
        	config.locale = Locale.ENGLISH;
        else if(lang==1)
        	config.locale = new Locale("zh", "TW");
        else if(lang==2)
        	config.locale = Locale.JAPANESE;
        else if(lang==3)
        	config.locale = new Locale("ru", "RU");
        else if(lang==4)
        	config.locale = new Locale("hu", "HU");
        else if(lang==5)
        	config.locale = new Locale("vi", "VN");
        else if(lang==6)
        	config.locale = Locale.CHINESE;
        
        Resources res = getResources();
        // The locale is applied before the option strings below and the layout are loaded, so they
        // are read in the chosen language.
        res.updateConfiguration(config, null);
	    //light selection options
	    String wandfunc1 = getResources().getString(R.string.wandfunc1);
	    String wandfunc2 = getResources().getString(R.string.wandfunc2);
	    String wandfunc3 = getResources().getString(R.string.wandfunc3);
	    String wandfunc4 = getResources().getString(R.string.wandfunc4);
	    String wandfunc5 = getResources().getString(R.string.wandfunc5);
	    String wandfunc6 = getResources().getString(R.string.wandfunc6);
	    String wandfunc7 = getResources().getString(R.string.wandfunc7);
	    String wandfunc8 = getResources().getString(R.string.wandfunc8);
	    String wandfunc14 = getResources().getString(R.string.wandfunc14);
	    
	    String wandfunc9 = getResources().getString(R.string.wandfunc9);
	    String wandfunc10 = getResources().getString(R.string.wandfunc10);
	    String wandfunc11 = getResources().getString(R.string.wandfunc11);
	    String wandfunc12 = getResources().getString(R.string.wandfunc12);
	    String wandfunc13 = getResources().getString(R.string.wandfunc13);
	    String wandfunc15 = getResources().getString(R.string.wandfunc15);
	    
	    // Fifteen light types in menu order. chooselaser stores the menu index plus 1, so
	    // wandfunc14 at index 8 is stored as "9" and wandfunc15 at index 14 as "15".
	    optnon = new CharSequence[] {wandfunc1,wandfunc2,wandfunc3,wandfunc4,wandfunc5,wandfunc6,wandfunc7,wandfunc8, wandfunc14,wandfunc9,wandfunc10,wandfunc11,wandfunc12,wandfunc13,wandfunc15};
	    // The three long-press menu entries; popup depends on this order: 0 description, 1 light
	    // selection, 2 the light list.
	    menuitems = new CharSequence[] {getResources().getString(R.string.description),getResources().getString(R.string.lightselection),getResources().getString(R.string.lightalchemy)};
	    
 	    
	   	// set language finish
	   	settings = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
	   	// datapulling filters on session_id, so the id is read before it runs.
	   	session_id = settings.getInt("session_id",0);
	   	
	   	datapulling();
	   	
	   	settings = getApplicationContext().getSharedPreferences("serialnum", 0);
	   	mwandac = settings.getInt("mwandac",0);
	   	// With mwandac at 0 the stored device name is ignored and no connection is tried below.
	   	if(mwandac==0)
	   		mwand = "No device";
	   	
	   	 setContentView(R.layout.activity_playmode);
	   	 
	   	//profile
	     ImageView profile = (ImageView)findViewById(R.id.profileshow);
	     // profiles comes from column 11 of session_info via datapulling and is decoded as a file
	     // path only when it is non-empty.
	     if(profiles != null && !profiles.isEmpty())
	     	profile.setImageBitmap(BitmapFactory.decodeFile(profiles));

	   	running = (ProgressBar)findViewById(R.id.progressBar1);
	   	running.setVisibility(View.GONE);
	   	
	   	ImageView image = (ImageView)findViewById(R.id.logoscan);
		image.setImageResource(R.drawable.icowand);
		
	    TextView heading = (TextView)findViewById(R.id.heading);
	    heading.setText(getResources().getString(R.string.mwand));
	    
	    Display display = getWindowManager().getDefaultDisplay();
        // Screen size in pixels, which initiatePopupWindow uses to size the description popup.
        swidth = display.getWidth();
        sheight = display.getHeight();
        
        // Loading popup that the user cannot cancel; it covers the connection attempt, the exit
        // delays and the reload in onResume.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        
        // Defaults to 0 when the launching intent carries no savelist_id.
        savelist_id = getIntent().getIntExtra("savelist_id",0);
        repearcheak=(CheckBox)findViewById(R.id.checkrepeat);
        brustcheck=(CheckBox)findViewById(R.id.brust);
        brusttim=(EditText)findViewById(R.id.brusttim);
        intervaltim=(EditText)findViewById(R.id.inteval);
        imgButton3 = (ImageButton)findViewById(R.id.imageButton3);
	    imgButton4 = (ImageButton)findViewById(R.id.imageButton4);
	    imgButton5 = (ImageButton)findViewById(R.id.imageButton5);
	    text4 = (TextView)findViewById(R.id.text4);
	    
	    LinearLayout dosend = (LinearLayout)findViewById(R.id.option6);
	    dosend.setVisibility(View.GONE);
	    
	    // First load of the rows for savelist_id; it runs again after a spinner change and in
	    // onResume.
	    listadapter();
	    
	    Spinner spinner = (Spinner) findViewById(R.id.listselector);
	    
	    final ArrayList<String> myListop = new ArrayList<String>();
	    ArrayList<String> list1 = new ArrayList<String>();
		
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
			
		try
		{
			// Lists this session's saved lists of type 6: column 0 goes to myListop as the id and
			// column 2 to list1 as the label, so both lists share positions with the spinner
			// entries.
			session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='6'", null);
			session_cursor.moveToFirst();   		
					
			if (session_cursor != null) 
			{
				if  (session_cursor.moveToFirst()) 
				{
					do 
					{  			
						String pid = session_cursor.getString(0);
						String list1var = session_cursor.getString(2);
									
						myListop.add(pid);
						list1.add(list1var);
					}while (session_cursor.moveToNext());
				}
			}		
		}
		catch (SQLiteException se )
		{ 	
			// A failed query only shows a toast, which leaves the spinner with whatever rows were
			// read before the failure.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			session_cursor.close();
			session_db.close();
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item, list1)
	    {
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	            return super.getView(position, convertView, parent);
	        }
	        
	        public View getDropDownView(int position, View convertView, ViewGroup parent)
	        {
	            return super.getDropDownView(position, convertView, parent);
	        }
	    };
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
	    spinner.setAdapter(dataAdapter);

	    // Selects the entry whose id equals savelist_id; indexOf returns -1 when the id is not in
	    // myListop.
	    int index = myListop.indexOf(String.valueOf(savelist_id));
	    spinner.setSelection(index);
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	        	
	        	// Switching lists while playing or paused stops playback fully: position back to
	        	// 0, timer and task cancelled, button back to play, and the stop string sent if
	        	// connected.
	        	if(checkplaybtn == 1 || checkpause ==1){
		        	storeoldposition=0;
		        	if(countcheck!=0)
					{
			        	countcheck=0;
						Count.cancel();
					}
		        	presetprocess.cancel(true);
		        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
					text4.setText(getResources().getString(R.string.play));
					imgButton4.setImageResource(R.drawable.icoplay);
					if(connectstat==1)
						bt.send("C15$0%#000000;");
					checkpause=0;
					checkplaybtn=0;
					numcountdown.setText("");
					running.setVisibility(View.GONE);	
	        	}
	        	
	        	// arg2 is the spinner position, which indexes myListop because both lists were
	        	// filled in the same cursor loop.
	        	savelist_id=Integer.parseInt(myListop.get(arg2));
	        	listadapter();
	        }
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }
	    });
	    // Shown before connecting and dismissed by either connection callback, or at once when no
	    // device is stored.
	    dialog.show();
	    
	    //connection
	    if(mwand.equals("No device"))
	    {
	    	dialog.dismiss();
	    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectmwand), Toast.LENGTH_SHORT).show();	
	    }
	    else
	    {
	    	//start
	    	bt = new BluetoothSPP(this);
		    bt.setupService();
		    bt.startService((false));
		    bt.autoConnect(mwand);
		    
		    bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
			    public void onDeviceConnected(String name, String address) {
		    		connectstat=1;
		    		dialog.dismiss();
					Toast.makeText(getApplicationContext()
					            , getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();						    		
			    }
			    public void onDeviceDisconnected() {}
			    // On failure the service is stopped and disconnected and connectstat stays 0, so
			    // later sends are skipped and leaving needs no keep or discard question.
			    public void onDeviceConnectionFailed() {
			    	dialog.dismiss(); 
			    	bt.stopService();
				    bt.disconnect();
			    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectmwand), Toast.LENGTH_SHORT).show();	
			    }
			});
	    }
	    
	    //set repeat
	    repearcheak.setOnClickListener(new OnClickListener() 
	    {
	        public void onClick(View view) {
	          // Checking repeat unchecks burst and clears brust; unchecking only clears repeat.
	          if (((CheckBox) view).isChecked()) {
	        	  repeat=1;
	        	  brustcheck.setChecked(false);
	        	  brust=0;
	          }	        	
	          else {
	        	  repeat=0;  
				}
	        }
	      });
	    
	  //set burst
	    brustcheck.setOnClickListener(new OnClickListener() 
	    {
	        public void onClick(View view) {
	          // Checking burst unchecks repeat and clears repeat; unchecking only clears brust.
	          if (((CheckBox) view).isChecked()) {
	        	  brust=1;
	        	  
	        	  repearcheak.setChecked(false);
	        	  repeat=0;
	          }
	          else
	        	  brust=0;
	        }
	      });
	    
	   // Exit question shown by the back button and the back key while connected. Inside its
	   // handlers the parameter named dialog hides the field, so PlaymodeMWand.this.dialog names
	   // the loading popup.
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle(getResources().getString(R.string.app_name));
	   builder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));	
	   builder.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) 
			{
	        	// Keep: playback is cancelled and the link closed at once, and the activity
	        	// finishes 2 s later behind the loading popup, without sending the stop string.
	        	if(checkplaybtn == 1 || checkpause ==1)
				{
				   	if(countcheck!=0)
					{
			        	countcheck=0;
						Count.cancel();
					}
				   	presetprocess.cancel(true);
			   	}
				clearblu();
				PlaymodeMWand.this.dialog.show();
				new Handler().postDelayed(new Runnable(){
	 	            public void run() {
	 	            	PlaymodeMWand.this.dialog.dismiss();
	 	            	getback=1;
	 	            	finish();
	 	            }
				}, 2000L);
			
	             // This dismisses the question dialog, not the loading popup.
	             dialog.dismiss();
		    }
		});
		builder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int id) 
	             {
	             	// Discard: after 500 ms the stop string is sent, 1000 ms later the link is
	             	// closed, and 500 ms after that the activity finishes, 2000 ms in all, so the
	             	// send happens before the link closes.
	             	if(checkplaybtn == 1 || checkpause ==1)
						{
						   	if(countcheck!=0)
							{
					        	countcheck=0;
								Count.cancel();
							}
						   	presetprocess.cancel(true);
						}
		            PlaymodeMWand.this.dialog.show();
		            new Handler().postDelayed(new Runnable(){
		 	            public void run() {
		 	            	
		 	            	bt.send("C15$0%#000000;");
		 	            	
		 	            	 new Handler().postDelayed(new Runnable(){
		 	  		 	            public void run() {
		 	  		 	            	
		 	  		 	            	clearblu();
		 	  		  	            	 new Handler().postDelayed(new Runnable(){
		 	  		  	 	            public void run() {
		 	  		  	 	            	
		 	  		  	 	            	PlaymodeMWand.this.dialog.dismiss();
		 	  		  	            		getback=1;
		 	  		  			        finish();
		 	  		  	 	            }
		 	  			            }, 500L);
		 	  		 	            }
		 	  			            }, 1000L);	

		 	            }
			            }, 500L);	
	            }
	       });
		 alert = builder.create();	
		 
		 ImageButton imgButton1 = (ImageButton)findViewById(R.id.imageButton1);
	     imgButton1.setOnClickListener(new OnClickListener() 
	     {
	            public void onClick(View v) {

	            	// Back button: when connected, the keep or discard question decides; otherwise
	            	// any playback is cancelled and the activity finishes, with getback set so
	            	// onPause does not cancel again.
	            	if(connectstat==1)
	            	{
	            		alert.show();
	            	}
	            	else
	            	{
	            		if(checkplaybtn == 1 || checkpause ==1)
	 					{
	 					   	if(countcheck!=0)
	 						{
	 				        	countcheck=0;
	 							Count.cancel();
	 						}
	 					   	presetprocess.cancel(true);
	 				   	}
	            		getback=1;
	            		finish();
	            	}
	            }
	        });	
	    
		 imgButton5.setOnClickListener(new OnClickListener() 
		 {
		     	@Override
			    public void onClick(View v) 
				{  
		     		// getback is set first so the onPause caused by opening PlaymodeTimeSet does
		     		// not finish this activity; onResume clears it and reloads the list.
		     		getback=1;
			     	if(checkplaybtn == 1 || checkpause ==1)
					{
						storeoldposition=0;
						if(countcheck!=0)
						{
				        	countcheck=0;
							Count.cancel();
						}
						presetprocess.cancel(true);
			        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
						text4.setText(getResources().getString(R.string.play));
						imgButton4.setImageResource(R.drawable.icoplay);
						if(connectstat==1)
							bt.send("C15$0%#000000;");
						checkpause=0;
						checkplaybtn=0;
						numcountdown.setText("");
						running.setVisibility(View.GONE);	
					}
			     	
					// Passes the list type 6, its id and the four row arrays to the time-set
					// screen.
					Intent intent = new Intent(PlaymodeMWand.this, PlaymodeTimeSet.class); 
					intent.putExtra("type",6);
					intent.putExtra("savelist_id",savelist_id);
					intent.putExtra("elements",elements);
					intent.putExtra("elementst",elementst);
			     	intent.putExtra("elementmin",elementmin);
		     		intent.putExtra("elementsec",elementsec);			     	
					startActivity(intent);
			 	}
		 	});
		  
		 numcountdown = (TextView)findViewById(R.id.numcountdown);
		 imgButton4.setOnClickListener(new OnClickListener() 
		 {
		 	@Override
		 	public void onClick(View v) 
		 	{
		 		// Play starts at storeoldposition, which is 0 after a stop or the paused row after
		 		// a pause, so a resumed row plays its full time again; an empty list does nothing.
		 		if(checkplaybtn == 0)
		 	 	{	
		 			if(elements.length==0)
		 				return;
		 			counting();
		 			checkplaybtn=1;
		 			checkpause=0;
		 			text4.setText(getResources().getString(R.string.pause));
		 			imgButton4.setImageResource(R.drawable.icopause);
		 			// Each playing task plays one row, and the chain continues from its
		 			// onPostExecute.
		 			presetprocess=new playing().execute();
		 			running.setVisibility(View.VISIBLE);
		 	 	}
		 	 	else
		 	 	{
		 	 		// Pause cancels the task and timer but keeps storeoldposition, and sets
		 	 		// checkpause so reset and the other stop paths still apply.
		 	 		if(countcheck!=0)
					{
			        	countcheck=0;
						Count.cancel();
					}
	            	presetprocess.cancel(true);	
	            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
	            	text4.setText(getResources().getString(R.string.play));
	    			imgButton4.setImageResource(R.drawable.icoplay);
	    			if(connectstat==1)
	    				bt.send("C15$0%#000000;");
	    			checkpause=1;
	    			checkplaybtn=0;
	    			numcountdown.setText("");
	    			running.setVisibility(View.GONE);
				}
			}
			});
		  
		  AlertDialog.Builder builderreset = new AlertDialog.Builder(this);
		  builderreset.setTitle(getResources().getString(R.string.app_name));
		  builderreset.setMessage(getResources().getString(R.string.confirmtoresetsession));	
		  
		  // Reset stops playback and returns the position to row 0.
		  builderreset.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) 
				{
		            dialog.dismiss();
		            storeoldposition=0;
		        	if(countcheck!=0)
					{
			        	countcheck=0;
						Count.cancel();
					}
		        	presetprocess.cancel(true);
		        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
					text4.setText(getResources().getString(R.string.play));
					imgButton4.setImageResource(R.drawable.icoplay);
					if(connectstat==1)
						bt.send("C15$0%#000000;");
					checkpause=0;
					checkplaybtn=0;
					numcountdown.setText("");
					running.setVisibility(View.GONE);
			    }
			});
		  
			builderreset.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
		                 dialog.dismiss();
		            }
		       });
			 alertreset = builderreset.create();	
			 
			 
			 // Reset is offered only while playing or paused.
			 imgButton3.setOnClickListener(new OnClickListener() 
			 {
			   @Override
			   public void onClick(View v) 
			   {
		    	 if(checkplaybtn == 1 || checkpause ==1)
				 {
					   alertreset.show();
			 	 }
			   }
			 });
	  }
	
	    /**
	     * Starts a countdown of the total minutes and seconds from storeoldposition to the last
	     * row. For minutes 1, 0, 2 and seconds 30, 45, 0 with storeoldposition 1: 0*60 + 2*60 =
	     * 120 and 45 + 0 = 45 give 165 s, so the timer runs 165000 ms in 1000 ms ticks.
	     */
	    private void counting()
	    {
	    	int totalmin=0,totalsec=0;
	    	
	    	int m,count;
	    	for (m=storeoldposition;m<elementmin.length; m++)  
			{	
				count=Integer.parseInt(elementmin[m]);
				count=count*60; 
				totalmin=totalmin+count;
			}
			
			for (m=storeoldposition;m<elementsec.length; m++)  
			{	
				count=Integer.parseInt(elementsec[m]);
				totalsec=totalsec+count;
			}
			
			totalsec=totalmin+totalsec;
			countcheck=1;
			Count = new CountDownTimer(totalsec*1000, 1000) 
	    	{

				public void onTick(long millisUntilFinished) 
				{               
					// For 225 s left, minutes is 3 and seconds is 45, so the label
					// shows "3 : 45".
					Integer seconds = (int)(millisUntilFinished/1000);
					int minutes=seconds/60;
					seconds=seconds%60;
					numcountdown.setText(getResources().getString(R.string.timeremain)+String.valueOf(minutes)+" : "+String.valueOf(seconds));
				}
				
				// Clearing countcheck here means the stop paths skip cancelling a timer that has
				// already finished.
				public void onFinish() 
				{
					numcountdown.setText("");
					countcheck=0;
				}
			};
			Count.start();
	    }
	    
	    
	    /**
	     * Plays the row at storeoldposition: onPreExecute selects and clicks the row,
	     * doInBackground sleeps for the row's time, and onPostExecute moves on. cancel(true)
	     * interrupts the sleep, and a cancelled AsyncTask does not run onPostExecute, which is
	     * what ends the chain.
	     */
	    private class playing extends AsyncTask <String, Void, Void> { 
			@Override
			protected void onPreExecute() 
			{
				list_viewcate.requestFocusFromTouch();
			    list_viewcate.setSelection(storeoldposition);
			    // performItemClick calls the list's item click listener directly, so the row's
			    // command is sent just as a tap would send it.
			    list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null),storeoldposition,storeoldposition);

				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(String... arg0) 
			{

				try 
				{
					// For 2 minutes and 5 seconds: 1000 * (2*60 + 5) = 125000 ms.
					int time=1000*(((Integer.valueOf(elementmin[storeoldposition])*60)+Integer.valueOf(elementsec[storeoldposition])));// calculate second to millisecond
					Thread.sleep(time);
				} 
				catch (InterruptedException e) 
				{
					// The interrupt from cancel(true) lands here; the task then returns, but being
					// cancelled it skips onPostExecute.
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) 
			{
				// Rows remain: advance the position and start the next task, which replaces
				// presetprocess.
				if(storeoldposition < elements.length-1)
				{
					storeoldposition=storeoldposition+1;
					presetprocess=new playing().execute();
				}
				else
				{
					// After the last row the notice sound may play, then repeat, burst or a plain
					// stop is chosen in that order.
					noticsound();
					if(repeat==1)
		    		{    					
						int intveltime=0;
						// An empty interval field means 0 s; a nonzero interval sends the stop
						// string before the wait.
						if(intervaltim.getText().toString().trim().length()!=0)
						{
	    					intveltime=Integer.parseInt(intervaltim.getText().toString());
	    					if(intveltime!=0)
	    						if(connectstat==1)
									bt.send("C15$0%#000000;");
						}
						
						// The next pass is posted after the interval, so the main thread is not
						// blocked. It is skipped when this run was stopped meanwhile.
						new Handler().postDelayed(new Runnable(){
							public void run()
							{
								if(checkplaybtn==1 && presetprocess==playing.this && !playing.this.isCancelled())
								{
									// Each repeat pass starts again at row 0 and restarts the
									// countdown for the whole list.
									storeoldposition=0;
									counting();
									presetprocess=new playing().execute();
								}
							}
						}, intveltime*1000);// calculate second to millisecond
		    		}
					else if(brust==1)
					{
						// brusttim holds the passes still to play. Starting at 3: pass 1 ends with
						// 3 > 1 and writes 2, pass 2 writes 1, pass 3 ends with 1 and stops, so 3
						// passes play in all; an empty field, 0 or 1 stops after the current pass.
						int brustime=0;
						if(brusttim.getText().toString().trim().length()!=0)
	    					brustime=Integer.parseInt(brusttim.getText().toString());
						
						if(brustime>1)
						{ 		
							int intveltime=0;
							if(intervaltim.getText().toString().trim().length()!=0)
							{
		    					intveltime=Integer.parseInt(intervaltim.getText().toString());
		    					if(intveltime!=0)
		    						if(connectstat==1)
										bt.send("C15$0%#000000;");
							}
							
							// left is captured for the delayed runnable, which writes it back to
							// the field only if the restart goes ahead.
							final int left=brustime-1;
							new Handler().postDelayed(new Runnable(){
								public void run()
								{
									if(checkplaybtn==1 && presetprocess==playing.this && !playing.this.isCancelled())
									{
					    				storeoldposition=0;
										brusttim.setText(String.valueOf(left));
					    				counting();
					    				presetprocess=new playing().execute();
									}
								}
							}, intveltime*1000);// calculate second to millisecond
						}
						else
						{
							// Burst finished: send the stop string, reset the state and uncheck
							// burst so the next play runs once.
							if(connectstat==1)
								bt.send("C15$0%#000000;");
							storeoldposition=0;
							checkplaybtn=0;
							checkpause=0;
							brustcheck.setChecked(false);
							brust=0;
							text4.setText(getResources().getString(R.string.play));
							imgButton4.setImageResource(R.drawable.icoplay);
							running.setVisibility(View.GONE);
						}
					}
					else
					{
						// Neither repeat nor burst: one pass, then a full stop.
						if(connectstat==1)
							bt.send("C15$0%#000000;");
						storeoldposition=0;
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
	     * Plays the raw sound resource through RingtoneManager only when getsoundstate returns 0.
	     */
	    private void noticsound()
		{
			if(getsoundstate()==0)
			{
				Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				r.play();
			}
		}
		
	    /**
	     * Reads column 1 of the last loop row whose trackid is 1 and returns it parsed as an
	     * integer.
	     */
	    private int getsoundstate()
		{
			soundplay_helper = new DbHelperSoundplay(this);
			soundplay_db = soundplay_helper.getWritableDatabase();		
			String stat = null;
			try
			{
				soundplay_cursor = soundplay_db.rawQuery("SELECT * FROM loop where trackid like 1", null);
				soundplay_cursor.moveToFirst();   		
						
				if (soundplay_cursor != null) 
				{
					if  (soundplay_cursor.moveToFirst()) 
					{
						do 
						{  			
							stat = soundplay_cursor.getString(1);
						}while (soundplay_cursor.moveToNext());
					}
				}		
			}
			catch (SQLiteException se )
			{ 	
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
			}
			finally
			{
				soundplay_cursor.close();
				soundplay_db.close();
			}	
			return Integer.parseInt(stat);
		}
 	
 	/**
 	 * Fills totalscan and date from the last session_list row for the list id, then shows them. A
 	 * totalscan of "0" or "1" shows the created-preset label; any other value shows the scan-time
 	 * label, a non-breaking space and the value.
 	 */
 	private void info(String id)
 	{
 		session_helper = new DbHelperSession(this);
 		session_db = session_helper.getWritableDatabase();
 		
 		try
 		{
 			session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id='"+id+"'", null);
 			session_cursor.moveToFirst();     	
 			
 			if (session_cursor != null) 
 			{
 				if  (session_cursor.moveToFirst()) 
 				{
 					do 
 					{  			
 						totalscan = session_cursor.getString(6);
 						date=session_cursor.getString(7);
 					}while (session_cursor.moveToNext());
 				}
 			}
 		}
 		
 		catch (SQLiteException se )
 		{ 	
 			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
 		}
 		finally
 		{
 			session_cursor.close();
 			session_db.close();
 		}
 		
 		if(totalscan.equals("1") || totalscan.equals("0"))
    		((TextView) findViewById(R.id.totalscan)).setText(getResources().getString(R.string.createdpreset));
 		else
 			((TextView) findViewById(R.id.totalscan)).setText(getResources().getString(R.string.scantime)+"\u00A0"+totalscan);
    	((TextView) findViewById(R.id.date)).setText(date);
 	}
 	
 	/**
 	 * Reloads everything for savelist_id in a fixed order: info and getlaser first, then the
 	 * element rows, then the arrays and maps, then a new adapter and new listeners on the list
 	 * view.
 	 */
 	private void listadapter()
     {
     	elementlist.clear();
     	laserarr.clear();
     	colorarr.clear();
     	
     	info(String.valueOf(savelist_id));
     	// getlaser fills laserarr and colorarr from a separate read of the same session_element
     	// rows; position i there is matched to position i in elements, so both reads are expected
     	// to return rows in the same order.
     	getlaser(String.valueOf(savelist_id));
     	
     	session_helper = new DbHelperSession(this);
 		session_db = session_helper.getWritableDatabase();
 		
 		try
 		{
 			// Columns read: 0 element id, 3 element_t, 4 minutes, 5 seconds.
 			session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='"+savelist_id+"'", null);
 			session_cursor.moveToFirst();     	
 			
 			if (session_cursor != null) 
 			{
 				if  (session_cursor.moveToFirst()) 
 				{
 					do 
 					{  			
 						elementarray.add(session_cursor.getString(0));
 						elementarrayt.add(session_cursor.getString(3));
 						elementarraymin.add(session_cursor.getString(4));
 						elementarraysec.add(session_cursor.getString(5));
 					}while (session_cursor.moveToNext());
 				}
 			}
 		}
 		
 		catch (SQLiteException se )
 		{ 	
 			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
 		}
 		finally
 		{
 			session_cursor.close();
 			session_db.close();
 		}
 		
 		// Converts the scratch lists into the arrays that counting, playing and PlaymodeTimeSet
 		// use, then clears them so the next load starts empty.
 		elements = elementarray.toArray(new String[elementarray.size()]);
 		elementst = elementarrayt.toArray(new String[elementarrayt.size()]);
 		elementmin = elementarraymin.toArray(new String[elementarrayt.size()]);
 		elementsec = elementarraysec.toArray(new String[elementarrayt.size()]);
    	
    	elementarray.clear();
    	elementarrayt.clear();
    	elementarraymin.clear();
    	elementarraysec.clear();
    	
    	for(int i=0; i < elements.length; i++) 
    	{  
	     	elementmap= new HashMap<String, String>();
	     	elementmap.put("element_id",elements[i]);
	     	elementmap.put("element_t", elementst[i]);
	     	elementmap.put("element_min", elementmin[i]);
	     	elementmap.put("element_sec", elementsec[i]);
	     	elementlist.add(elementmap);
		}

    	list_viewcate = (ListView)findViewById(R.id.listview);
		// Binds element_id and element_t to the row views, though getView below sets both text
		// views itself.
		categorieslist = new SimpleAdapter(this, elementlist , R.layout.row_listincludenumber, new String[] {"element_id","element_t"}, new int[] {R.id.list,R.id.num}) 
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
	            View v = convertView;
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				
				if (convertView == null) 
				{
			        v = inflater.inflate(R.layout.row_listincludenumber, null);
			    }
				
				// Each getView call runs a library query through getname for the row's display
				// name.
				String name = getname(elementlist.get(position).get("element_id"));
				String tyyp="";
				
		        // Maps the light type code to the label shown in brackets; a code outside "1" to
		        // "15" shows an empty label.
		        if(laserarr.get(position).equals("1"))
		        	tyyp="FULL";
		        else if(laserarr.get(position).equals("2"))
		        	tyyp="NIR";
		        else if(laserarr.get(position).equals("3"))
		        	tyyp="RED";
		        else if(laserarr.get(position).equals("4"))
		        	tyyp="VIOLET";
		        else if(laserarr.get(position).equals("5"))
		        	tyyp="NIR&RED";
		        else if(laserarr.get(position).equals("6"))
		        	tyyp="RED&VIOLET";
		        else if(laserarr.get(position).equals("7"))
		        	tyyp="NIR&VIOLET";
		        else if(laserarr.get(position).equals("8"))
		        	tyyp="NIR&RED&VIOLET";
		        else if(laserarr.get(position).equals("9"))
		        	tyyp="SCALAR WAVE";
		        else if(laserarr.get(position).equals("10"))
		        	tyyp="NIR&SCAL";
		        else if(laserarr.get(position).equals("11"))
		        	tyyp="RED&SCAL";
		        else if(laserarr.get(position).equals("12"))
		        	tyyp="VIOLET&SCAL";
		        else if(laserarr.get(position).equals("13"))
		        	tyyp="NIR&RED&SCAL";
		        else if(laserarr.get(position).equals("14"))
		        	tyyp="RED&VIOLET&SCAL";
		        else if(laserarr.get(position).equals("15"))
		        	tyyp="NIR&VIOLET&SCAL";
		        
		        TextView tv = (TextView) v.findViewById(R.id.list);
		        
		        // element_t values are shown relative to the last row's. With element_t 5 on this
		        // row and 2 on the last row the text reads name (3)(type); when the last row's
		        // value is 0 no number is shown.
		        int totaltime=Integer.parseInt(elementlist.get(elementlist.size() - 1).get("element_t"));
		        
		        if(totaltime!=0)
		        	tv.setText(name+" ("+String.valueOf(Integer.parseInt(elementlist.get(position).get("element_t"))-totaltime)+")("+tyyp+")");
		        else
		        	tv.setText(name+"("+tyyp+")");
	            	
		        // Color "#000000" is shown in a fixed text color instead; any other value is
		        // passed to Color.parseColor.
		        if(colorarr.get(position).toString().equals("#000000"))
		        	tv.setTextColor(Color.parseColor("#c8af7b"));
		        else
		        	tv.setTextColor(Color.parseColor(colorarr.get(position).toString()));
		        	
		        tv = (TextView) v.findViewById(R.id.num);
		        // The right-hand column shows minutes : seconds as stored, without padding.
		        tv.setText(elementlist.get(position).get("element_min")+" : "+elementlist.get(position).get("element_sec"));
		        return v;
	        }
		};
			
		list_viewcate.setAdapter(categorieslist);
		
		//list view
		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
    	   // Sends the row's command when connected: C, a two-digit code, $, the element code from
    	   // getcolor, %, the row's color string and ;. Light codes 2 to 15 map to 00 to 13 and
    	   // code 1 to 14, so code 3 with color #ff0000 gives C01$ then the code, then %#ff0000;.
    	   public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
    	   {
    		   final String element_id = elementlist.get(position).get("element_id").toString();
    		   String code = getcolor(element_id);
    		   
		       if(connectstat==1)
		       {
	               if(laserarr.get(position).equals("1"))
	            	   bt.send("C14$"+code+"%"+colorarr.get(position).toString()+";");
	               else if(laserarr.get(position).equals("2"))
	            	   bt.send("C00$"+code+"%"+colorarr.get(position).toString()+";");
	               else if(laserarr.get(position).equals("3"))
	            	   bt.send("C01$"+code+"%"+colorarr.get(position).toString()+";");
	               else if(laserarr.get(position).equals("4"))
	            	   bt.send("C02$"+code+"%"+colorarr.get(position).toString()+";");
	               else if(laserarr.get(position).equals("5"))
	            	   bt.send("C03$"+code+"%"+colorarr.get(position).toString()+";");
	               else if(laserarr.get(position).equals("6"))
	            	   bt.send("C04$"+code+"%"+colorarr.get(position).toString()+";");
	               else if(laserarr.get(position).equals("7"))
	            	   bt.send("C05$"+code+"%"+colorarr.get(position).toString()+";");
	               else if(laserarr.get(position).equals("8"))
	            	   bt.send("C06$"+code+"%"+colorarr.get(position).toString()+";");
	               else if(laserarr.get(position).equals("9"))
		            	   bt.send("C07$"+code+"%"+colorarr.get(position).toString()+";");
		               else if(laserarr.get(position).equals("10"))
		            	   bt.send("C08$"+code+"%"+colorarr.get(position).toString()+";");
		               else if(laserarr.get(position).equals("11"))
		            	   bt.send("C09$"+code+"%"+colorarr.get(position).toString()+";");
		               else if(laserarr.get(position).equals("12"))
		            	   bt.send("C10$"+code+"%"+colorarr.get(position).toString()+";");
		               else if(laserarr.get(position).equals("13"))
		            	   bt.send("C11$"+code+"%"+colorarr.get(position).toString()+";");
		               else if(laserarr.get(position).equals("14"))
		            	   bt.send("C12$"+code+"%"+colorarr.get(position).toString()+";");
		               else if(laserarr.get(position).equals("15"))
		            	   bt.send("C13$"+code+"%"+colorarr.get(position).toString()+";");
		       }
	 	  }
     	});
    	
		list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{			   
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int position, long arg3) { 
				
				// A long press pauses any active playback, keeping the position, so the menus run
				// with no task or timer active.
				if(checkplaybtn == 1 || checkpause ==1)
				{
				   	if(countcheck!=0)
					{
			        	countcheck=0;
						Count.cancel();
					}
				   	presetprocess.cancel(true);
	            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
	            	text4.setText(getResources().getString(R.string.play));
	    			imgButton4.setImageResource(R.drawable.icoplay);
	    			if(connectstat==1)
	    				bt.send("C15$0%#000000;");
	    			checkpause=1;
	    			checkplaybtn=0;
	    			numcountdown.setText("");
	    			running.setVisibility(View.GONE);
	        	}
				
				popup(position);				
				return true;
			}
		});
		// Redraws rows already on screen with the newly loaded data.
		list_viewcate.invalidateViews();
     }
	
	/**
	 * swidth and sheight are the screen size from onCreate; pwindo and btnClosePopup belong to the
	 * description popup.
	 */
	private int swidth,sheight;
	private PopupWindow pwindo;
	private Button btnClosePopup;
	
	/**
	 * Close handler shared by every description popup; it dismisses whichever popup pwindo holds.
	 */
	private OnClickListener cancel_button_click_listener = new OnClickListener() {			
	        @Override
	        public void onClick(View v) {			
	                pwindo.dismiss();
	        }
	};
	
	/**
	 * Shows a focusable popup, centered and 50 px smaller than the screen in each dimension,
	 * holding the name, description and remark; a null or empty remark shows "-".
	 */
	private void initiatePopupWindow(String name,String des,String rem) 
	{		
		try 
		{
	       LayoutInflater inflater = (LayoutInflater) PlaymodeMWand.this.getSystemService(LAYOUT_INFLATER_SERVICE);
	       View layout = inflater.inflate(R.layout.screen_popup,(ViewGroup) findViewById(R.id.popup_element));
	       
	       pwindo = new PopupWindow(layout,swidth-50,sheight-50, true);
	       pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
	       
	       TextView txt = (TextView) layout.findViewById(R.id.txtView);	       
	       txt.setText(name);
	       txt = (TextView) layout.findViewById(R.id.des);	
	       txt.setText(des);
	       
	       txt = (TextView) layout.findViewById(R.id.rem);
	       
	       if(rem == null || rem.isEmpty()) 
	    	   txt.setText("-");
	       else 
	    	   txt.setText(rem);
	       
	       btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
	       btnClosePopup.setOnClickListener(cancel_button_click_listener);

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the description (column 3) and remark (column 4) of the library element matching id;
	 * when several rows match the last one wins, and both stay null when none match.
	 */
	private String[] checkdes(String id)
	{
		// library
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		String des = null,remark=null;
		try
		{
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+id+"'", null);
			cursor_library.moveToFirst();
			if (cursor_library != null) 
			{
				if  (cursor_library.moveToFirst()) 
				{
					do 
					{  			
						des = cursor_library.getString(3);
						remark = cursor_library.getString(4);
					}while (cursor_library.moveToNext());
				}
			}		
		}	
		catch (SQLiteException se )
		{ 	
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
		}
		finally
		{
			cursor_library.close();
			sql_library.close();
		}
		return new String[]{des,remark};
	}
	
	/**
	 * Returns column 2 of the last library element matching id, or null when none match.
	 */
	private String getname(String id)
	{
    	// library
    	helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		String name = null;
		try
		{
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+id+"'", null);
			cursor_library.moveToFirst();
			if (cursor_library != null) 
			{
				if  (cursor_library.moveToFirst()) 
				{
					do 
					{  			
						name = cursor_library.getString(2);
					}while (cursor_library.moveToNext());
				}
			}		
		}	
		catch (SQLiteException se )
		{ 	
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
		}
		finally
		{
			cursor_library.close();
			sql_library.close();
		}
		return name;
	}
	
	/**
	 * Returns column 8 of the last library element matching id; this value is the code placed
	 * after $ in every row command.
	 */
	private String getcolor(String id)
	{
    	// library
    	helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		String color = null;
		try
		{
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+id+"'", null);
			cursor_library.moveToFirst();
			if (cursor_library != null) 
			{
				if  (cursor_library.moveToFirst()) 
				{
					do 
					{  			
						color = cursor_library.getString(8);
					}while (cursor_library.moveToNext());
				}
			}		
		}	
		catch (SQLiteException se )
		{ 	
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
		}
		finally
		{
			cursor_library.close();
			sql_library.close();
		}
		return color;
	}
	
	/**
	 * Rebuilds laserarr from column 6 and colorarr from column 10 of session_element for the list
	 * id; recolor writes the codes back to the color column and reled writes the colors to the
	 * video column.
	 */
	private void getlaser(String id)
    {	
    	laserarr.clear();
    	colorarr.clear();
	    
    	session_helper = new DbHelperSession(this);
 		session_db = session_helper.getWritableDatabase();
 		try
 		{
 			session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='"+id+"'", null);
 			session_cursor.moveToFirst();     	
 			
 			if (session_cursor != null) 
 			{
 				if  (session_cursor.moveToFirst()) 
 				{
 					do 
 					{  			
 						laserarr.add(session_cursor.getString(6));
 						colorarr.add(session_cursor.getString(10));
 					}while (session_cursor.moveToNext());
 				}
 			}
 		}
 		catch (SQLiteException se )
 		{ 	
 			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
 		}
 		finally
 		{
 			session_cursor.close();
 			session_db.close();
 		}
    }
	
	private CharSequence[] optnon,menuitems;
	
	/**
	 * Long-press menu: 0 shows the description popup or a toast when there is none, 1 opens
	 * chooselaser, 2 loads the light lists and opens popuplist.
	 */
	private void popup(final int positionclick)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.propertities));
		
		builder.setItems(menuitems,new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which){

		    // The row's element id and name are read when an entry is chosen, after any pause done
		    // by the long press.
		    final String element_id= elementlist.get(positionclick).get("element_id").toString();
		    final String name = getname(element_id);
		    if(which==0)
		    {
		    	String[] des = checkdes(element_id);
		    	if(des[0]!=null && !des[0].isEmpty())
		    		initiatePopupWindow(name,des[0],des[1]);
				else
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT).show();
					return;
				}
		    }
		    else if(which==1)
			{
				//laser
				chooselaser(positionclick);
			}
		    else
			{	
			   	liblistopt();
			   	popuplist(positionclick,getResources().getString(R.string.lightalchemy));
			}
		  }});
		builder.show();
	}
	
	/**
	 * libopt is libname plus a final "No Light" entry, so it is one longer than libid.
	 */
	private CharSequence[] libopt;
    private ArrayList<String> libid = new ArrayList<String>();
    private ArrayList<String> libname = new ArrayList<String>();
    
    /**
     * Filled by elementlistopt: coloropt holds the menu labels and colorloc the value stored as a
     * row's color when its entry is picked.
     */
    private ArrayList<String> colorid = new ArrayList<String>();
	private ArrayList<String> colorname = new ArrayList<String>();
	private CharSequence[] coloropt;
	private ArrayList<String> colorloc = new ArrayList<String>();
	
	/**
	 * Menu of light lists from liblistopt; liblistopt must run first so libopt, libid and libname
	 * are current.
	 */
	private void popuplist(final int positionclick,String name)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(name);
		builder.setItems(libopt,new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, final int which){
			
		    	// The last entry, added by liblistopt, is "No Light": it sets the row's color to
		    	// "#000000", saves all colors and sends the row with that color.
		    	if(which==libid.size())
		    	{
		    		//initial
		    		colorarr.set(positionclick, "#000000");
			    	//update
		    		reled(savelist_id);
			    	list_viewcate.invalidateViews();
			    			
				    //send
				    final String element_id= elementlist.get(positionclick).get("element_id").toString();
					final String code = getcolor(element_id);
					
					if(connectstat==1)
				    {
					    if(laserarr.get(positionclick).equals("1"))
					        bt.send("C14$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("2"))
					        bt.send("C00$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("3"))
					        bt.send("C01$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("4"))
					        bt.send("C02$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("5"))
					        bt.send("C03$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("6"))
					        bt.send("C04$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("7"))
					        bt.send("C05$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("8"))
					        bt.send("C06$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("9"))
					        bt.send("C07$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("10"))
					        bt.send("C08$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("11"))
					        bt.send("C09$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("12"))
					        bt.send("C10$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("13"))
					        bt.send("C11$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("14"))
					        bt.send("C12$"+code+"%#000000;");
					    else if(laserarr.get(positionclick).equals("15"))
					        bt.send("C13$"+code+"%#000000;");
				    }					
		    	}
		    	else
		    	{
		    		// which indexes libid and libname directly because "No Light" is the only
		    		// extra entry and comes last.
		    		String id=libid.get(which).toString();
				    String name = libname.get(which).toString();
				    
				    // elementlistopt must fill coloropt and colorloc before popupelement builds its
				    // menu from them.
				    elementlistopt(id);
				    popupelement(positionclick,name);
		    	}
			}});
		builder.show();
	}
	
	/**
	 * Choosing an element stores its colorloc value as this row's color, saves all colors, redraws
	 * and sends the row command with the new color.
	 */
	private void popupelement(final int positionclick,String name)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(name);
		builder.setItems(coloropt,new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, final int which){
			  String colorset = colorloc.get(which).toString();
			  colorarr.set(positionclick, colorset);
			    
			  reled(savelist_id);
			  list_viewcate.invalidateViews();
			
			  //send
			  final String element_id= elementlist.get(positionclick).get("element_id").toString();
			  final String code = getcolor(element_id);
			
				if(connectstat==1)
			    {
				    if(laserarr.get(positionclick).equals("1"))
				        bt.send("C14$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("2"))
				        bt.send("C00$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("3"))
				        bt.send("C01$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("4"))
				        bt.send("C02$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("5"))
				        bt.send("C03$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("6"))
				        bt.send("C04$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("7"))
				        bt.send("C05$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("8"))
				        bt.send("C06$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("9"))
				        bt.send("C07$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("10"))
				        bt.send("C08$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("11"))
				        bt.send("C09$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("12"))
				        bt.send("C10$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("13"))
				        bt.send("C11$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("14"))
				        bt.send("C12$"+code+"%"+colorset+";");
				    else if(laserarr.get(positionclick).equals("15"))
				        bt.send("C13$"+code+"%"+colorset+";");
			    }
			}});
		builder.show();
	}
	
	/**
	 * Writes each row's colorarr value to the video column of its session_element row, matched by
	 * list id and element id; the database is opened and closed once per row.
	 */
	private void reled(int iid)
    {
    	for(int i=0; i < elementst.length; i++) 
    	{
    	   session_helper = new DbHelperSession(this);
  			 session_db = session_helper.getWritableDatabase();
  		   	 ContentValues value1 = new ContentValues();
  		   	 value1.put("video",colorarr.get(i));
  		   	 session_db.update("session_element", value1, "savelist_id = ? AND element_id = ?", 
  					              new String[] {String.valueOf(iid),elements[i]});
  		   	 session_db.close();
    	}
    }
	
	/**
	 * Loads the library elements whose list_id matches: column 2 as the label, column 0 as the id,
	 * and column 8 as the value stored when an element is picked.
	 */
	private void elementlistopt(String id)
    {
		coloropt = new CharSequence[]{};
    	colorid.clear();
    	colorname.clear();
    	colorloc.clear();
    	
    	helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try
		{
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like '"+id+"'", null);
			cursor_library.moveToFirst();
			if (cursor_library != null) 
			{
				if  (cursor_library.moveToFirst()) 
				{
					do 
					{  			
						String name1 = cursor_library.getString(2);
						String id1 = cursor_library.getString(0);
						String loc = cursor_library.getString(8);
						
				    	colorid.add(id1);
				    	colorname.add(name1);
				    	colorloc.add(loc);
						
					}while (cursor_library.moveToNext());
				}
			}		
		}	
		catch (SQLiteException se )
		{ 	
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
		}
		finally
		{
			cursor_library.close();
			sql_library.close();
		}
	    
	    coloropt = colorname.toArray(new CharSequence[colorname.size()]);
    }
	
    /**
     * Loads the library lists with group_id 10 (column 0 id, column 2 name) and appends "No Light"
     * as the final menu entry.
     */
    private void liblistopt()
    {
    	libopt = new CharSequence[]{};
    	libid.clear();
    	libname.clear();
    	
    	helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try
		{
			cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 10", null);
			cursor_library.moveToFirst();
			if (cursor_library != null) 
			{
				if  (cursor_library.moveToFirst()) 
				{
					do 
					{  			
						String name1 = cursor_library.getString(2);
						String id1 = cursor_library.getString(0);
						
				    	libid.add(id1);
				    	libname.add(name1);
					}while (cursor_library.moveToNext());
				}
			}		
		}	
		catch (SQLiteException se )
		{ 	
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
		}
		finally
		{
			cursor_library.close();
			sql_library.close();
		}
	    
    	libname.add("No Light");
	    libopt = libname.toArray(new CharSequence[libname.size()]);	    
    }
	
    /**
     * Stores which+1 as the row's light code, writes all codes back with recolor, redraws, and
     * resends the row with its current color.
     */
    private void chooselaser(final int positionclick)
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getResources().getString(R.string.lightselection));
    	    		
    	builder.setItems(optnon,new DialogInterface.OnClickListener() {
    	  @Override
    	  public void onClick(DialogInterface dialog, final int which){
    		  laserarr.set(positionclick, String.valueOf(which+1));
    		  
    		  recolor(savelist_id);
    		  list_viewcate.invalidateViews(); 
    		  
    		  //send
    		  final String element_id= elementlist.get(positionclick).get("element_id").toString();
    		  final String code = getcolor(element_id);
    		  
    		  if(connectstat==1)
    		  {
	              if(laserarr.get(positionclick).equals("1"))
	            	  bt.send("C14$"+code+"%"+colorarr.get(positionclick).toString()+";");
	              else if(laserarr.get(positionclick).equals("2"))
	            	  bt.send("C00$"+code+"%"+colorarr.get(positionclick).toString()+";");
	              else if(laserarr.get(positionclick).equals("3"))
	            	  bt.send("C01$"+code+"%"+colorarr.get(positionclick).toString()+";");
	              else if(laserarr.get(positionclick).equals("4"))
	            	  bt.send("C02$"+code+"%"+colorarr.get(positionclick).toString()+";");
	              else if(laserarr.get(positionclick).equals("5"))
	            	  bt.send("C03$"+code+"%"+colorarr.get(positionclick).toString()+";");
	              else if(laserarr.get(positionclick).equals("6"))
	            	  bt.send("C04$"+code+"%"+colorarr.get(positionclick).toString()+";");
	              else if(laserarr.get(positionclick).equals("7"))
	            	  bt.send("C05$"+code+"%"+colorarr.get(positionclick).toString()+";");
	              else if(laserarr.get(positionclick).equals("8"))
	            	  bt.send("C06$"+code+"%"+colorarr.get(positionclick).toString()+";");
	              else if(laserarr.get(positionclick).equals("9"))
		              bt.send("C07$"+code+"%"+colorarr.get(positionclick).toString()+";");
		          else if(laserarr.get(positionclick).equals("10"))
		              bt.send("C08$"+code+"%"+colorarr.get(positionclick).toString()+";");
		          else if(laserarr.get(positionclick).equals("11"))
		              bt.send("C09$"+code+"%"+colorarr.get(positionclick).toString()+";");
		          else if(laserarr.get(positionclick).equals("12"))
		              bt.send("C10$"+code+"%"+colorarr.get(positionclick).toString()+";");
		          else if(laserarr.get(positionclick).equals("13"))
		              bt.send("C11$"+code+"%"+colorarr.get(positionclick).toString()+";");
		          else if(laserarr.get(positionclick).equals("14"))
		              bt.send("C12$"+code+"%"+colorarr.get(positionclick).toString()+";");
		          else if(laserarr.get(positionclick).equals("15"))
		              bt.send("C13$"+code+"%"+colorarr.get(positionclick).toString()+";");
    		  }
    		  
    	  }});
    	builder.show();
	}
    
    /**
     * The same per-row update as reled, but it writes laserarr into the color column.
     */
    private void recolor(int iid)
   {
   	for(int i=0; i < elementst.length; i++) 
   	{
   	   session_helper = new DbHelperSession(this);
 			 session_db = session_helper.getWritableDatabase();
 		   	 ContentValues value1 = new ContentValues();
 		   	 value1.put("color",laserarr.get(i));
 		   	 session_db.update("session_element", value1, "savelist_id = ? AND element_id = ?", 
 					              new String[] {String.valueOf(iid),elements[i]});
 		   	 session_db.close();
   	}
   }
    
    /**
     * session_id is read from the session preferences in onCreate; profiles is set by datapulling.
     */
    private int session_id;
    private String profiles;
    
    /**
     * Reads the profile image path from column 11 of the session_info row for session_id; it stays
     * null when no row matches.
     */
    private void datapulling()
    {
    	session_helper = new DbHelperSession(this);
    	session_db = session_helper.getWritableDatabase();
    	
    	try
    	{
	        session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id='"+session_id+"'", null);
	        session_cursor.moveToFirst();   
	        
	        if (session_cursor != null) 
	    	{
	    		if  (session_cursor.moveToFirst()) 
	    		{
	    			do 
	    			{  	
	    				profiles = session_cursor.getString(11);
	    			}while (session_cursor.moveToNext());
	    		}
	    	}
    	}
    	
    	catch (SQLiteException se )
    	{ 	 
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
    	}
		finally
		{
			session_cursor.close();
			session_db.close();
		}
    }
    
    /**
     * Stops the BluetoothSPP service and disconnects; it needs the connection object, which is
     * only created when a device name is stored.
     */
    private void clearblu()
    {
	   	bt.stopService();
	   	bt.disconnect(); 
    }
    
    @Override
    public void onDestroy() 
	{
	    super.onDestroy();
	    // The connection object exists only when a device name is stored, so the same test guards
	    // the cleanup.
	    if(!mwand.equals("No device"))
	    	clearblu();
	  }
	
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Clears getback on return from PlaymodeTimeSet and reloads the list from the database.
        getback=0;
        // loading records whether the connection popup is already up, so it stays up until a
        // connection callback dismisses it.
        boolean loading=dialog.isShowing();
        dialog.show();
        listadapter();
        if(!loading)
        	dialog.dismiss();
    }
    
    @Override
	protected void onPause() 
	{
		super.onPause(); 	
		// Any pause while getback is 0 cancels playback and finishes the activity; controls that
		// leave through their own code set getback first.
		if(getback==0)
		{
			if(checkplaybtn == 1 || checkpause ==1)
		 	{
			   	if(countcheck!=0)
				{
		        	countcheck=0;
					Count.cancel();
				}
			   	presetprocess.cancel(true);
		   	}
			finish();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	// Same choice as the back button: while connected the key is consumed and the keep or
        	// discard question decides.
        	if(connectstat==1)
        	{
        		alert.show();
        		return true;
        	}
        	else
        	{
        		if(checkplaybtn == 1 || checkpause ==1)
 					{
 					   	if(countcheck!=0)
 						{
 				        	countcheck=0;
 							Count.cancel();
 						}
 					   	presetprocess.cancel(true);
 					}
        		getback=1; 
        		finish();
        	}
        }
        // When not connected, the default back handling runs after finish.
        return super.onKeyDown(keyCode, event);
	}
}
