/*
 * Plays a saved light sequence on a Bluetooth lamp. onCreate reads the language, device and
 * session from preferences and loads the elements of every list id passed in the intent into
 * parallel arrays and a ListView. It also starts a BluetoothSPP connection to the stored device.
 * Play starts a countdown and a chain of playing tasks; each task clicks the current row, which
 * sends that element's colour as an "H" command, sleeps for the row's minutes and seconds, then
 * moves storeoldposition on. The flags checkplaybtn, checkpause, countcheck and connectstat are
 * shared by every button, dialog and lifecycle callback to decide what to cancel and whether to
 * send black ("H#000000"). Each exit path the screen handles itself ends by starting
 * LightAlPresets.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PlaymodeLightAlAll extends Activity {

	private ListView list_viewcate = null;
	private SimpleAdapter categorieslist;
	private AsyncTask presetprocess;
	/**
	 * Loading dialog shown while connecting and during the delayed exits; it cannot be cancelled,
	 * so it stays up until a callback or a posted runnable dismisses it.
	 */
	private Dialog dialog;
	/**
	 * Shared by every query helper below; each helper reassigns them and closes them in its
	 * finally block, so nothing is held open between calls.
	 */
	private Cursor session_cursor,cursor_library;
	private SQLiteDatabase session_db,sql_library;
	private DbHelperSession session_helper;
	private DbHelperLibrary helper_library;
	/**
	 * Stays null when mlight is "No device"; every send happens after connectstat became 1, which
	 * needs a created and connected bt.
	 */
	private BluetoothSPP bt;
	private ImageButton imgButton3,imgButton4;
	/**
	 * alert is the keep/discard exit dialog used while connected; alertreset asks before stopping
	 * and rewinding playback.
	 */
	private AlertDialog alert,alertreset;	
	/**
	 * One map per element, keyed element_id, element_t, element_min and element_sec, at the same
	 * index as the element arrays; this list backs the adapter.
	 */
	private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> elementmap = new HashMap<String, String>();
	private PopupWindow pwindo;
	private Button btnClosePopup;
	private TextView numcountdown;
	private EditText brusttim,intervaltim;
	/**
	 * Countdown of the remaining play time; it is cancelled only while countcheck is 1.
	 */
	private CountDownTimer Count;
	
	/**
	 * storeoldposition is the index of the element playing or to resume from. The play/pause
	 * button sets at most one of checkplaybtn (playing) and checkpause (paused). The two
	 * checkboxes keep repeat and brust exclusive. countcheck is 1 while Count runs, and
	 * connectstat becomes 1 on connection. getback is set to 1 before each exit this screen starts
	 * itself, so onPause does not start LightAlPresets a second time.
	 */
	private int session_id,lang,storeoldposition = 0,checkplaybtn = 0,checkpause = 0,mlightac,
			swidth,sheight,repeat = 0,brust = 0,countcheck = 0,connectstat = 0,getback = 0;
	 
	/**
	 * Element ids, t values, minutes and seconds, all indexed like elementlist; savelist_id holds
	 * the list ids taken from the intent.
	 */
	private String[] elements,elementst,elementmin,elementsec,savelist_id;
	/**
	 * Staging lists filled row by row across all list ids, then copied into the arrays and
	 * cleared.
	 */
	private ArrayList<String> elementarray = new ArrayList<String>();
	private ArrayList<String> elementarrayt = new ArrayList<String>();
	private ArrayList<String> elementarraymin = new ArrayList<String>();
	private ArrayList<String> elementarraysec = new ArrayList<String>();
	/**
	 * Column 6 of each session_element row, appended in the same order as the element arrays.
	 */
	private ArrayList<String> laserarr = new ArrayList<String>();
	/**
	 * Built after the locale is applied, so its one entry is in the chosen language.
	 */
	private CharSequence menuitems[];
	/**
	 * profiles is the image path read from session_info; mlight is the value handed to
	 * autoConnect, or "No device" when there is none.
	 */
	private String profiles,mlight;
	private TextView text4;
	private ProgressBar running;
	private CheckBox repearcheak,brustcheck;
	private LinearLayout option6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lifts StrictMode's main-thread checks; all database queries on this screen run on the UI
		// thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy); 
		this.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Keeps the display on, since one run can last many minutes with no touches.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//Language, Sessionid
		SharedPreferences pref = this.getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE); 	 
		// lang picks the locale below; a value outside 0 to 6 matches no branch.
		lang = pref.getInt("language", 0);
		mlight = pref.getString("mlight", "No device");
		SharedPreferences sessionid = this.getApplicationContext().getSharedPreferences("session",MODE_PRIVATE); 	 
		// 0 when no session id has been stored.
		session_id = sessionid.getInt("session_id",0);
		// Must run before the profile image is set, because it fills profiles.
		datapulling();
		Configuration config = new Configuration();
		if(lang==0) { 
	        	config.locale = Locale.ENGLISH;
		 }else if(lang==1){
			 config.locale = new Locale("zh","TW");
		 }else if(lang==2){
			 config.locale = Locale.JAPANESE;
		 }else if(lang==3) {
			 config.locale = new Locale("ru","RU");
		 }else if(lang==4) {
			 config.locale = new Locale("hu","HU");
	     }else if(lang==5) {
	    	 config.locale = new Locale("vi","VN");
		 }else if(lang==6) {
			 config.locale = Locale.CHINESE; 
		 }
		// Applied before setContentView and before menuitems reads a string, so the layout and
		// that entry use the chosen language.
		this.getResources().updateConfiguration(config, null);
		menuitems= new CharSequence[] { this.getResources().getString(R.string.description)};
		SharedPreferences serialnum = this.getApplicationContext().getSharedPreferences("serialnum",0);
		// A zero mlightac overrides the stored device with "No device", so no Bluetooth connection
		// is tried.
		mlightac = serialnum.getInt("mlightac",0);
		if(mlightac==0) { 
			mlight = "No device";
		}
		
		setContentView(R.layout.activity_sessionhistorylv2tall);
		option6 = (LinearLayout)findViewById(R.id.option6);
		option6.setVisibility(View.GONE);
		ImageView profileshow = (ImageView)findViewById(R.id.profileshow);//profile
		// profiles stays null when session_info has no row for session_id, and then no image is
		// set.
		if(profiles!=null && !profiles.isEmpty()) {
			Bitmap bm = BitmapFactory.decodeFile(profiles);
			profileshow.setImageBitmap(bm);
		}
		running = (ProgressBar)findViewById(R.id.progressBar1);
		running.setVisibility(View.GONE);
		Display display = getWindowManager().getDefaultDisplay();
		// Screen size in pixels, used later to size the description popup.
		swidth = display.getWidth();
		sheight = display.getHeight(); 
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(this.getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		// The list ids to play; listadapter reads them in this order.
		savelist_id =
			    getIntent().getStringArrayExtra("savelist_id");
		repearcheak = (CheckBox)findViewById(R.id.checkrepeat);
		brustcheck = (CheckBox)findViewById(R.id.brust);
		brusttim = (EditText)findViewById(R.id.brusttim);
		intervaltim = (EditText)findViewById(R.id.inteval);
		imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
		imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
		text4 = (TextView) findViewById(R.id.text4);
		// With a device, only the connect or failure callback dismisses this dialog; without one
		// it is dismissed at once.
		dialog.show();
		if(mlight.equals("No device")){ //check device available or not
			dialog.dismiss();
			Toast.makeText(this.getApplicationContext(),this.getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
		} else {
			//bluetooth data
			bt = new BluetoothSPP(this); //Initializing
			bt.setupService();
			bt.startService(false);
			// Connecting runs asynchronously; the listener below reports the outcome.
			bt.autoConnect(mlight);
			bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
	            public void onDeviceConnected(String name, String address) {
	            	// From now on sends are made, and the back key and imgButton1 go through the
	            	// keep/discard dialog.
	            	connectstat = 1;
	            	dialog.dismiss();
	            	Toast.makeText(getApplicationContext(),getResources().getString(R.string.connect),Toast.LENGTH_SHORT).show();
	            }
	            public void onDeviceDisconnected() {    
	            }
	            // The service is torn down and connectstat stays 0, so later code sends nothing.
	            public void onDeviceConnectionFailed() {
	            	dialog.dismiss();
	            	bt.stopService(); 
	            	bt.disconnect();
	            	Toast.makeText(getApplicationContext(),getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
	            }
	     });
		}
		// Both need the layout set above; listadapter also needs savelist_id.
		info();
		listadapter();
		
		repearcheak.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
        	// Checking repeat clears burst mode, and the burst listener does the reverse, so at
        	// most one mode is on.
        	boolean checked = ((CheckBox) v).isChecked();
	            if (checked) { 
	            	repeat = 1;
	            	brustcheck.setChecked(false);
	            	brust = 0;
	           	} else {
	            	repeat = 0;
	            }
	        }
		}); 
		brustcheck.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
        	boolean checked = ((CheckBox) v).isChecked();
	            if (checked) { 
	            	brust = 1;
	            	repearcheak.setChecked(false);
	            	repeat = 0;
	            } else {
	            	brust = 0;
	            }
	        }
		}); 
		 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.app_name));
		builder.setMessage(this.getResources().getString(R.string.doyouwantkeeppattern));
		// Keep leaves the lamp on its current colour: it stops playback, closes the link, and
		// after 2000 ms returns to the presets screen.
		builder.setPositiveButton(this.getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface di, int which) {
		    	// Either flag means presetprocess was created, so cancelling is attempted only
		    	// then.
		    	if(checkplaybtn==1||checkpause==1){
		    		if(countcheck!=0){
					countcheck = 0;
					Count.cancel();
				}
		    	presetprocess.cancel(true); 
		    	}
		    	clearblu();
		    	dialog.show();
		    	new Handler().postDelayed(new Runnable() {
	  				 public void run() {
	  					 dialog.dismiss();
	  					// Set before finish so the following onPause does not start LightAlPresets
	  					// again.
	  					getback = 1;
	  					finish();
	  					startActivity(new Intent(PlaymodeLightAlAll.this,LightAlPresets.class));
	  				 }
	  			}, 2000);
		    	di.dismiss();
		    }
		});
		// Discard waits 500 ms, sends black, and waits 1000 ms before closing the link. It returns
		// to the presets screen 500 ms later, about 2 s after the tap in all.
		builder.setNegativeButton(this.getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface di, int which) {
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
	  					bt.send("H"+"#000000");
	  					new Handler().postDelayed(new Runnable() {
	  						 public void run() { 
	  							clearblu();
	  							new Handler().postDelayed(new Runnable() {
	  	  						 public void run() {
	  	  							dialog.dismiss();
	  	  							getback = 1;
	  	  							finish(); 
	  	  							startActivity(new Intent(PlaymodeLightAlAll.this,LightAlPresets.class));
	  	  						 }
	  	  						}, 500);
	  						 }
	  						}, 1000);
	  					}
	  		   }, 500);
		    }
		});
		alert = builder.create();
		ImageButton imgButton1 = (ImageButton)findViewById(R.id.imageButton1);
		imgButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Connected: the keep/discard dialog decides. Otherwise playback is cancelled and
				// the screen leaves at once.
				if(connectstat==1) {
					alert.show();
				}else{
					if(checkplaybtn==1||checkpause==1){
						if(countcheck!=0){
							countcheck = 0;
							Count.cancel();
						}
						presetprocess.cancel(true);
			    	}
				getback = 1;
				finish();
				startActivity(new Intent(PlaymodeLightAlAll.this,LightAlPresets.class));
			}}});
		numcountdown = (TextView)findViewById(R.id.numcountdown);
		imgButton4.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  if(checkplaybtn==0) {
					  // counting starts from storeoldposition, so after a pause the countdown
					  // covers the current element again in full plus all later ones.
					  counting();
					  checkplaybtn = 1;
					  checkpause = 0;
					  text4.setText(getResources().getString(R.string.pause));
					  imgButton4.setImageResource(R.drawable.icopause);
					  // Each task plays one element and starts the next from onPostExecute.
					  presetprocess = new playing().execute();
					  running.setVisibility(View.VISIBLE);
				  } else {
					  if(countcheck!=0){  
						countcheck = 0;
						Count.cancel();
					  }
					  // cancel(true) interrupts the sleep, and AsyncTask then skips onPostExecute,
					  // so the chain stops. storeoldposition is kept, so play resumes at the same
					  // element.
					  presetprocess.cancel(true); 
					  Toast.makeText(getApplicationContext(),getResources().getString(R.string.pause),Toast.LENGTH_SHORT).show();
					  text4.setText(getResources().getString(R.string.play));
					  imgButton4.setImageResource(R.drawable.icoplay);
					  if(connectstat==1){ 
						bt.send("H"+"#000000");
					  }
					  checkpause = 1;
					  checkplaybtn = 0;
					  numcountdown.setText("");
					  running.setVisibility(View.GONE);
				  }
			  }
		    });  
		//check button alert stop
		AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
	      	builder5.setTitle(this.getResources().getString(R.string.app_name));
	      	builder5.setMessage(this.getResources().getString(R.string.confirmtoresetsession));
	      	// Unlike pause, this rewinds storeoldposition to 0 and clears both flags, so
	      	// imgButton3 does nothing until play is pressed again.
	      	builder5.setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    	storeoldposition = 0;
			    	if(countcheck!=0){  
						countcheck = 0;
						Count.cancel();
					}
				    presetprocess.cancel(true); 
				    Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop),Toast.LENGTH_SHORT).show();
				    text4.setText(getResources().getString(R.string.play));
				    imgButton4.setImageResource(R.drawable.icoplay);
				    if(connectstat==1){ 
						bt.send("H"+"#000000");
					}
				    checkpause = 0;
				    checkplaybtn = 0;
				    numcountdown.setText("");
				    running.setVisibility(View.GONE);
			    }
			});
	       		builder5.setNegativeButton(this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
		alertreset = builder5.create(); 
		imgButton3.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
			    // Only while a run is playing or paused, the only times presetprocess and Count
			    // exist.
			    if(checkplaybtn==1||checkpause==1){ 
				    alertreset.show();
			    }
			  }
		});
	}
	
	/**
	 * Sums the seconds of the elements from storeoldposition to the end. With minutes {1,0,2},
	 * seconds {30,45,0} and storeoldposition 1, the total is 0*60 + 2*60 + 45 + 0 = 165 s. A
	 * non-numeric entry throws NumberFormatException.
	 */
	private void counting(){
		int totaltime = 0;
		for(int i=storeoldposition; i<elementmin.length; i++){
			totaltime = totaltime + Integer.parseInt(elementmin[i]) * 60;
		}
		for(int j=storeoldposition; j<elementsec.length; j++){
			totaltime = totaltime + Integer.parseInt(elementsec[j]); 
		}
		countcheck = 1;
		// The total is in milliseconds with a tick each second; a total of 0 goes straight to
		// onFinish.
		Count = new CountDownTimer(totaltime* 1000, 1000) {
    			@Override
    			public void onTick(long millisUntilFinished) {
    				Integer tims = (int) (millisUntilFinished / 1000);
    				int minutes = tims / 60;
    				// Seconds are not zero-padded, so 65 s remaining reads "1 : 5".
    				int seconds = tims % 60;
    				String time= String.valueOf(minutes)+" : "+String.valueOf(seconds);
    				numcountdown.setText(getResources().getString(R.string.timeremain)+time);
    			}
    			@Override
    			public void onFinish() {
    				numcountdown.setText("");
    				// Cleared so later stop paths skip cancelling a finished timer.
    				countcheck = 0;
    			}
    		};
    		Count.start();
	}
	
	private void noticsound() {
		// Plays the bundled sound through a Ringtone built from the resource URI; called when the
		// last element of a run ends.
		Uri uri = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);r.play();
   	}
	
	private void info() {
		ImageView logoview = (ImageView)findViewById(R.id.logoscan);
		logoview.setImageResource(R.drawable.icomlight);
		TextView head = (TextView)findViewById(R.id.head);
		head.setText(this.getResources().getString(R.string.lightalchemy));
	}
	
	/**
	 * Builds elementlist from each list id in turn. For each id it opens the session database,
	 * appends columns 0, 3, 4 and 5 of its session_element rows, closes the database, and then
	 * getlaser reads the same rows again for column 6. With ids {A, B} holding 2 and 3 rows, the
	 * arrays get 5 entries, A's first.
	 */
	private void listadapter(){
		elementlist.clear();
		laserarr.clear();
		for(int j=0; j<savelist_id.length; j++){ 
		session_helper = new DbHelperSession(PlaymodeLightAlAll.this);
		session_db = session_helper.getWritableDatabase();
		try {
			 session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[] { savelist_id[j] });
			 session_cursor.moveToFirst();
             if (session_cursor != null) {
                 if (session_cursor.moveToFirst()) {
                     do {
                	 elementarray.add(session_cursor.getString(0));
                	 elementarrayt.add(session_cursor.getString(3));
                	 elementarraymin.add(session_cursor.getString(4));
                	 elementarraysec.add(session_cursor.getString(5));
                     } while (session_cursor.moveToNext());
                } 
             } 
	} catch (SQLiteException e) {
		// After a query error this id's rows are skipped, getlaser still runs for it, and the loop
		// goes on with the next id.
		Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
	}finally {
		 session_cursor.close();
     		 session_db.close();
     	}
		 getlaser(savelist_id[j]); 
		}
		elements = elementarray.toArray(new String[elementarray.size()]);
		elementst = elementarrayt.toArray(new String[elementarrayt.size()]);
		// All four staging lists grow together, so sizing these by elementarrayt matches their own
		// sizes.
		elementmin = elementarraymin.toArray(new String[elementarrayt.size()]);	
		elementsec = elementarraysec.toArray(new String[elementarrayt.size()]);	
		// Cleared so a later call starts from empty lists.
		elementarray.clear();
		elementarrayt.clear();
		elementarraymin.clear();
		elementarraysec.clear();
		for (int i = 0; i < elements.length; i++) {
			elementmap = new HashMap<String, String>();
			elementmap.put("element_id", elements[i]);
			elementmap.put("element_t", elementst[i]);
			elementmap.put("element_min", elementmin[i]);
			elementmap.put("element_sec", elementsec[i]);
			elementlist.add(elementmap);
		}
		list_viewcate = (ListView)findViewById(R.id.listview);
		categorieslist = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber,
                                        new String[] { "element_id","element_t" }, new int[] { R.id.list, R.id.num }){
			 @Override
	            public View getView(final int position, View convertView, final ViewGroup parent) {
	                View row = convertView;
	                if (row == null) {
		                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                    row = inflater.inflate(R.layout.row_listincludenumber, null);
	               }
	               String getid = elementlist.get(position).get("element_id");
	               String nam = getname(getid);
	               String colortext = getelecol(getid);
	               TextView rawtxt_1 = (TextView)row.findViewById(R.id.list);
	               // The label adds element_t minus the last element's t in brackets. With t {10,
	               // 20, 5}, the rows read (5), (15) and (0); when the last t is 0 only the name
	               // is shown.
	               int lasttime = Integer.parseInt(elementlist.get(elementlist.size()-1).get("element_t"));
	               if(lasttime!=0){
	                	int sumt = Integer.parseInt(elementlist.get(position).get("element_t"))-lasttime;
	                    	rawtxt_1.setText(nam+" ("+String.valueOf(sumt)+")");
	               }else{
	                	rawtxt_1.setText(nam);
	               }
	               TextView rawtxt_2 = (TextView)row.findViewById(R.id.num); 
	               rawtxt_2.setText(elementlist.get(position).get("element_min")+" : "+elementlist.get(position).get("element_sec"));
	               // Color.parseColor accepts forms such as #RRGGBB and throws
	               // IllegalArgumentException on other text.
	               rawtxt_1.setTextColor(Color.parseColor(colortext));
	               rawtxt_2.setTextColor(Color.parseColor(colortext));
	               return row;
	            }
	        };
        list_viewcate.setAdapter(categorieslist); 
        // Sends the element's colour in upper case when connected. playing.onPreExecute triggers
        // this same listener through performItemClick, which is how each element reaches the lamp.
        list_viewcate.setOnItemClickListener(new OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
        		String getid = elementlist.get(position).get("element_id").toString();
        		String elcolor = getcolor(getid).toUpperCase();
        		if(connectstat==1){
        			bt.send("H"+elcolor);
        		}
        	}});
        list_viewcate.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
            	// A long press during a run acts like pause: checkpause becomes 1 and
            	// storeoldposition is kept, so play resumes at that element.
            	if(checkplaybtn==1||checkpause==1){
            		if(countcheck!=0){
						countcheck = 0;
						Count.cancel();
					}
				    presetprocess.cancel(true); 
				    Toast.makeText(getApplicationContext(),getResources().getString(R.string.stop),Toast.LENGTH_SHORT).show();
				    text4.setText(getResources().getString(R.string.play));
				    imgButton4.setImageResource(R.drawable.icoplay);
				    if(connectstat==1){ 
						bt.send("H"+"#000000");
					}
				    checkpause = 1;
				    checkplaybtn = 0;
				    numcountdown.setText("");
				    running.setVisibility(View.GONE);  
            	}
            	String getid = elementlist.get(pos).get("element_id").toString();
            	String element_name = getname(getid);
            	String headName = element_name;
            	String[] desrem = checkdes(getid);
            	String des = desrem[0];
            	String rem = desrem[1];
            	// The menu is offered only when the element has a description; the remark may be
            	// empty.
            	if(des!=null&&!des.isEmpty()){
            		popup(pos,headName,des,rem);
            	}
            return true;
            }});
        list_viewcate.invalidateViews();
	}
	   
	 /**
	  * Shows a focusable popup 50 px smaller than the screen each way, with the element name,
	  * description and remark ("-" when empty). An exception here is only printed.
	  */
	 private void initiatePopupWindow(String headName, String des, String rem) {
			try {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.screen_popup,(ViewGroup) findViewById(R.id.popup_element));
				pwindo = new PopupWindow(layout,swidth-50, sheight-50, true);
				pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
				
				TextView txtView = (TextView)layout.findViewById(R.id.txtView);
				txtView.setText(headName);
		
				TextView txtdes = (TextView)layout.findViewById(R.id.des);
				TextView txtrem = (TextView)layout.findViewById(R.id.rem);
				txtdes.setText(des);
				if(rem!=null&&!rem.isEmpty()){
					txtrem.setText(rem);
				}else{
					txtrem.setText("-");
				}
		
				btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
				btnClosePopup.setOnClickListener(cancel_button_click_listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		private OnClickListener cancel_button_click_listener = new OnClickListener() {
			public void onClick(View v) {
				pwindo.dismiss();
			}
		};
		 
		/**
		 * Matches element_id with LIKE, so in SQLite the match ignores ASCII case and % or _ act
		 * as wildcards. When several rows match, the loop keeps the last one. Returns
		 * {description, remark} from columns 3 and 4; both are null when nothing matches.
		 */
		private String[] checkdes(String element_id){
			helper_library = new DbHelperLibrary(PlaymodeLightAlAll.this);
			sql_library = helper_library.getWritableDatabase();
			String[] desrem = new String [2];
			String des = null;
			String rem =null;
			try {
				 cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] { element_id });
				 cursor_library.moveToFirst();
	             if (cursor_library != null) {
	                 if (cursor_library.moveToFirst()) {
	                     do {
	                	 des = cursor_library.getString(3);
	                	 rem = cursor_library.getString(4);
	                     } while (cursor_library.moveToNext());
	                }
	             } 
			} catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			}finally {
				 cursor_library.close();
         		 sql_library.close();
         	}
			desrem[0] = des;
			desrem[1] = rem;
			return desrem;
	   	} 
		
		/**
		 * Column 2 of the element row, under the same LIKE and last-match rules as checkdes; null
		 * when nothing matches.
		 */
		private String getname(String element_id){
			helper_library = new DbHelperLibrary(PlaymodeLightAlAll.this);
			sql_library = helper_library.getWritableDatabase();
			String name = null;
			try {
				 cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] { element_id });
				 cursor_library.moveToFirst();
	             if (cursor_library != null) {
	                 if (cursor_library.moveToFirst()) {
	                     do {
	                	 name = cursor_library.getString(2);
	                     } while (cursor_library.moveToNext());
	                }
	             } 
			} catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			}finally {
				 cursor_library.close();
         		 sql_library.close();
         	}
			return name;
	   	} 
		
		/**
		 * Column 8, the same value getelecol reads; the item click listener upper-cases it before
		 * sending.
		 */
		private String getcolor(String element_id){
			helper_library = new DbHelperLibrary(PlaymodeLightAlAll.this);
			sql_library = helper_library.getWritableDatabase();
			String color = null;
			try {
				 cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] { element_id });
				 cursor_library.moveToFirst();
	             if (cursor_library != null) {
	                 if (cursor_library.moveToFirst()) {
	                     do {
	                	 color = cursor_library.getString(8);
	                     } while (cursor_library.moveToNext());
	                }
	             } 
			} catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			}finally {
				 cursor_library.close();
         		 sql_library.close();
         	}
			return color;
	   	} 

		/**
		 * Appends column 6 of each session_element row for one list id, in query order, so
		 * laserarr lines up with the element arrays.
		 */
		private void getlaser(String savelist_i){
			session_helper = new DbHelperSession(PlaymodeLightAlAll.this);
			session_db = session_helper.getWritableDatabase();
			try {
				 session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[] { savelist_i });
				 session_cursor.moveToFirst();
	             if (session_cursor != null) {
	                 if (session_cursor.moveToFirst()) {
	                     do {
	                	 laserarr.add(session_cursor.getString(6));
	                     } while (session_cursor.moveToNext());
	                } 
	             } 
			} catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			}finally {
				 session_cursor.close();
	     		 session_db.close();
	     	}
	   	} 
		
		/**
		 * menuitems holds a single entry, so index 0 is the only choice and opens the description
		 * popup.
		 */
		private void popup(int pos,String headName, String des, String rem ) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getResources().getString(R.string.propertities));
			builder.setItems(menuitems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			if(which==0){
				initiatePopupWindow(headName, des, rem);
			}
			}});
			builder.show();
	}
		  
		/**
		 * Stores column 11 of the session_info row for session_id in profiles; with several rows
		 * the last one wins. The int id is written into the SQL text rather than bound.
		 */
		private void datapulling(){
			session_helper = new DbHelperSession(PlaymodeLightAlAll.this);
			session_db = session_helper.getWritableDatabase();
			try {
				 session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id='"+session_id+"'", null);
				 session_cursor.moveToFirst();
	             if (session_cursor != null) {
	                 if (session_cursor.moveToFirst()) {
	                     do {  
	                	 profiles = session_cursor.getString(11);
	                     } while (session_cursor.moveToNext());
	                }
	             } 
			} catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			}finally {
				 session_cursor.close();
				 session_db.close();
			}
		}
		
		/**
		 * Colour used by getView to tint both text fields of a row; same query and column as
		 * getcolor.
		 */
		private String getelecol(String element_id){
			helper_library = new DbHelperLibrary(PlaymodeLightAlAll.this);
			sql_library = helper_library.getWritableDatabase();
			String color = null;
			try {
				 cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] { element_id });
				 cursor_library.moveToFirst();
	             if (cursor_library != null) {
	                 if (cursor_library.moveToFirst()) {
	                     do {
	                	 color = cursor_library.getString(8);
	                     } while (cursor_library.moveToNext());
	                }
	             } 
			} catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			}finally {
				 cursor_library.close();
         		 sql_library.close();
         	}
			return color;
	   	} 
		
		/**
		 * Needs bt created; onDestroy calls it only when a device was stored, and the keep and
		 * discard paths only while connected.
		 */
		private void clearblu(){
			bt.stopService(); 
			bt.disconnect(); 	
		}

	    @Override
	    public void onDestroy() {
			super.onDestroy();
			// bt exists exactly when mlight is not "No device", so this check keeps clearblu off a
			// null bt.
			if(!mlight.equals("No device")){
				clearblu();
			}
		}
  

    /**
     * While connected, a back press is handled by the keep/discard dialog alone.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(connectstat==1) {
				alert.show();
				return true;
			}else{
				// Without a connection, playback is cancelled and getback is set before leaving.
				// The key still reaches super.onKeyDown below.
				if(checkplaybtn==1||checkpause==1){
					if(countcheck!=0){
						countcheck = 0;
						Count.cancel();
					}
					presetprocess.cancel(true);
		    	}
			getback = 1;
			finish();
			startActivity(new Intent(PlaymodeLightAlAll.this,LightAlPresets.class));
		}
		}
       		return super.onKeyDown(keyCode, event); 
    }
    
	@Override
	protected void onPause() {

		super.onPause(); 			
		// getback 0 means the screen is being left by something other than its own exits, such as
		// the home key. Playback is stopped and the screen is replaced by LightAlPresets rather
		// than left paused.
		if(getback == 0){
			if(checkplaybtn==1||checkpause==1){
				if(countcheck!=0){
					countcheck = 0;
					Count.cancel();
				}
			presetprocess.cancel(true); 
			}
			finish();
			startActivity(new Intent(PlaymodeLightAlAll.this,LightAlPresets.class));
			}
     	}
		
	/**
	 * One task per element. onPreExecute sends the colour through a row click, doInBackground
	 * waits out the duration, and onPostExecute moves on or ends the run by repeat, burst or a
	 * plain stop.
	 */
	private class playing extends AsyncTask<String,Void,Void>
 	{
		protected void onPreExecute() {
			// Runs on the UI thread. It scrolls to the current row and clicks it with a freshly
			// built row view, which runs the item click listener that sends the colour.
			list_viewcate.requestFocusFromTouch();
    		list_viewcate.setSelection(storeoldposition);
    		list_viewcate.performItemClick(
    		list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition); 
			super.onPreExecute();
    	}
 		protected Void doInBackground(String... paras)
 		{
 			try
			{
 				// Waits the element's full time, for example 1 min 30 s gives 90 000 ms. An
 				// interrupt from cancel(true) is caught and the task returns early.
 				Thread.sleep((Integer.valueOf(elementmin[storeoldposition])*60+Integer.valueOf(elementsec[storeoldposition]))*1000);
				
			}catch (InterruptedException e){e.printStackTrace();}
		    return null;
 		
 		}
 		protected void onPostExecute(Void result) {
 			// More elements remain: advance and chain a new task, which counts on the AsyncTask
 			// executor to run it after this one.
 			if (storeoldposition<elements.length-1) {
 				storeoldposition = storeoldposition +1;
 				presetprocess = new playing().execute(); 
 			}else{
 				noticsound();
 				int interval = 0;
 				// Repeat mode restarts the whole list after the optional interval.
 				if(repeat==1){
 					{
 						if(intervaltim.getText().toString().trim().length()!=0){
 							// The emptiness check trims but parseInt does not, so digits with
 							// surrounding spaces throw NumberFormatException.
 							interval = Integer.parseInt(intervaltim.getText().toString());
 	 						if(interval!=0){
 	 							if(connectstat==1){ 
 	 								bt.send("H"+"#000000");
 	 							}
 	 						}
 						}
 						// The next pass is posted after the interval, so the screen stays
 						// responsive; stopping or pausing cancels this task and skips it. An
 						// empty or zero interval sends no black and waits 0 ms.
 						new Handler().postDelayed(new Runnable() {
 							public void run() {
 								if(!playing.this.isCancelled()){
 	 								// Restarts the countdown from the first element for the new
 	 								// pass.
 	 								storeoldposition = 0;
 	 								counting();
 									presetprocess = new playing().execute(); 
 								}
 							}
 						}, interval*1000);
 					}
 				}else if(brust==1){
 					int brustt =0;
 					if(brusttim.getText().toString().trim().length()!=0){
 						brustt = Integer.parseInt(brusttim.getText().toString());
 						// The field counts the runs left, including the one just finished.
 						// Starting at 3 gives three runs, and the field reads 2 and then 1. A
 						// non-numeric entry throws NumberFormatException, which nothing here
 						// catches.
 						if(brustt>1){
 							{
 								if(intervaltim.getText().toString().trim().length()!=0){
 		 							interval = Integer.parseInt(intervaltim.getText().toString());
 									if(interval!=0){
 		 								if(connectstat==1){ 
 		 									bt.send("H"+"#000000");
 		 								}
 		 							}
 		 						}
 								// Captured as final for the runnable; this value is written back
 								// into the field.
 								final int remaining = brustt-1;
 								new Handler().postDelayed(new Runnable() {
 									public void run() {
 										if(!playing.this.isCancelled()){
 		 									storeoldposition = 0;
 		 									brusttim.setText(String.valueOf(remaining));
 		 									counting();
 		 									presetprocess = new playing().execute();
 										}
 									}
 								}, interval*1000);
 							}
 						}else{
 							if(connectstat==1){ 
								bt.send("H"+"#000000");
							}
 							// Last burst run done: send black, rewind, and clear burst mode.
 							storeoldposition = 0;
 							checkplaybtn = 0;
 							checkpause = 0;
 							// setChecked does not fire the click listener, so brust is cleared here
 							// with the box.
 							brustcheck.setChecked(false);
 							brust = 0;
 							text4.setText(getResources().getString(R.string.play));
 							imgButton4.setImageResource(R.drawable.icoplay);
 							running.setVisibility(View.GONE);
 						}
 					}else{
 						// An empty burst field ends after one run, like a plain stop.
 						if(connectstat==1){ 
							bt.send("H"+"#000000");
						}
 						storeoldposition = 0;
 						checkplaybtn = 0;
 						checkpause = 0;
 						brustcheck.setChecked(false);
 						brust = 0;
 						text4.setText(getResources().getString(R.string.play));
 						imgButton4.setImageResource(R.drawable.icoplay); 
 						running.setVisibility(View.GONE);
 					}
 				}else{
 					// No repeat or burst: send black, rewind to the first element, and show play
 					// again.
 					if(connectstat==1){ 
						bt.send("H"+"#000000");
					}
 					storeoldposition = 0;
 					checkplaybtn = 0;
 					checkpause = 0;
 					text4.setText(getResources().getString(R.string.play));
 					imgButton4.setImageResource(R.drawable.icoplay); 
 					running.setVisibility(View.GONE);
 				}
 			}
 		}
 	}


}
