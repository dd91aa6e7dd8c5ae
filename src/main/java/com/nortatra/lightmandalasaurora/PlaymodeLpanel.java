/*
 * Drives a Bluetooth serial light panel from a saved list of elements. It loads the list's rows
 * from the session database, shows them in a list colored by each row's mode, and plays them in
 * order for their stored minutes and seconds. Playback is a chain of playing tasks: each one sends
 * its row by clicking it, sleeps for that row's time, then starts the next task, while a
 * CountDownTimer shows the time left for the rest of the list. The flags checkplaybtn and
 * checkpause, the position storeoldposition and countcheck are shared by every stop, pause, reset
 * and navigation path, and each path cancels the timer before the current task. Auto play instead
 * sends a header line and then one line per row, a second apart, followed by "S". Element names,
 * descriptions and colors come from a separate library database, looked up by element id.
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

public class PlaymodeLpanel extends Activity {


	private Cursor cursor_library;
	private SQLiteDatabase sql_library;
	private DbHelperLibrary helper_library;

	/**
	 * Parallel arrays filled by listadapter from session_element for the current list, one entry
	 * per row at the same index: element id, element_t value, minutes and seconds, all kept as the
	 * stored text.
	 */
	private String[] elements,elementst,elementmin,elementsec;
	private ListView list_viewcate = null;
	private SimpleAdapter categorieslist;

	/**
	 * The same rows as maps, at the same indexes as the arrays. They feed the SimpleAdapter, and
	 * the click handlers read them.
	 */
	private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> elementmap = new HashMap<String, String>();

	private int swidth;
	private int sheight;

	private ImageButton imgButton3,imgButton4,imgButton5,imgButton6,imgButton7;

	private Button btnClosePopup;
	private String sendinglist;
	/**
	 * Id of the list being shown and played. It starts from the intent extra, and the spinner
	 * replaces it.
	 */
	private int savelist_id;
	private TextView text4,numcountdown;
	private PopupWindow pwindo;

	/**
	 * Set to 1 once the panel reports a connection. Every send from this screen checks it first.
	 */
	private int connectstat=0;
	private int lang;
	private String lpanel;
	private int session_id;
	private int lpanelac;

	private ArrayList<String> elementarray= new ArrayList<String>();
	private ArrayList<String> elementarrayt= new ArrayList<String>();
	private ArrayList<String> elementarraymin= new ArrayList<String>();
	private ArrayList<String> elementarraysec= new ArrayList<String>();

	/**
	 * Mode of each row as "1", "2" or "3", index-aligned with elementlist. chooselaser changes it
	 * and recolor saves it.
	 */
	private ArrayList<String> laserarr = new ArrayList<String>();

	private String totalscan;
	private String date;
	private Cursor session_cursor;
	private SQLiteDatabase session_db;
	private DbHelperSession session_helper;

	private BluetoothSPP bt;

	private Dialog dialog;
	private AlertDialog alert,alert1,alertreset;
	/**
	 * Index of the row now playing. Pause keeps it, while stop, reset and list changes set it back
	 * to 0.
	 */
	private int storeoldposition=0;
	/**
	 * The current step of the playing chain. Each step replaces it with the next, so cancelling
	 * this one task ends the whole chain.
	 */
	private AsyncTask presetprocess;
	private ProgressBar running;
	/**
	 * checkplaybtn is 1 while running and checkpause is 1 while paused. The code never sets both
	 * to 1, and every "playing or paused" test reads the two together.
	 */
	private int checkplaybtn=0;
	private int checkpause=0;
	private CheckBox brustcheck,repearcheak;
	/**
	 * Auto-repeat and burst modes, kept mutually exclusive by the two checkbox listeners.
	 */
	private int repeat=0;
	private int brust=0;
	private EditText brusttim,intervaltim;
	/**
	 * Set to 1 by paths that cancel and finish or navigate on their own, so onPause does not
	 * cancel and finish again. onResume sets it back to 0.
	 */
	private int getback=0;
	private CharSequence[] optnon;
	private CharSequence[] menuitems;
	private CountDownTimer Count;
	/**
	 * 1 while the countdown timer Count is running. The cancel paths call Count.cancel only when
	 * this is set.
	 */
	private int countcheck=0;
	private String profiles;
	private LinearLayout option7;
	/**
	 * Lines built by autoplay, one per row, which the sendinglist task sends in order.
	 */
	private ArrayList<String> sendbuffer = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// permitAll lifts StrictMode's thread checks for this thread, so the database reads done
		// on the main thread below raise no policy violations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		

		{
			// The language index picks one of seven locales. updateConfiguration has to run before
			// optnon, menuitems and setContentView load strings so that they come out in that
			// language.
			SharedPreferences pref22 = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
			lang=pref22.getInt("language",0);
			// lpanel is the panel name handed to autoConnect. "No device" means none is set, and
			// then the Bluetooth setup below is skipped.
			lpanel=pref22.getString("lpanel","No device");
			Configuration configLang = new Configuration();
			if(lang==0){
				configLang.locale = Locale.ENGLISH;
			}
			else if(lang==1){
				configLang.locale = new Locale("zh", "TW");
			}
			else if(lang==2){
				configLang.locale = Locale.JAPANESE;
			}
			else if(lang==3){
				configLang.locale = new Locale("ru", "RU");
			}
			else if(lang==4){
				configLang.locale = new Locale("hu", "HU");
			}
			else if(lang==5){
				configLang.locale = new Locale("vi", "VN");
			}
			else if(lang==6){
				configLang.locale = Locale.CHINESE;
			}

			getResources().updateConfiguration(configLang, null);
		}
		// The order of optnon fixes the mode numbers. chooselaser stores the index plus one, so
		// full function is mode 1 (sent as B), LED panel is mode 2 (E) and laser panel is mode 3
		// (L).
		optnon = new CharSequence[]{
				getResources().getString(R.string.fullfunction),
				getResources().getString(R.string.ledpanel),
				getResources().getString(R.string.laserpanel)
		};
		// In popup(), index 0 of menuitems opens the description popup and any other index opens
		// the mode picker.
		menuitems = new CharSequence[]{
				getResources().getString(R.string.description),
				getResources().getString(R.string.lightselection)
		};

		{
			// datapulling needs session_id, so the id is read first. The profiles path it sets is
			// shown after setContentView.
			SharedPreferences pref22 = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
			session_id=pref22.getInt("session_id",0);
			datapulling();
		}
		{
			SharedPreferences pref22 = getApplicationContext().getSharedPreferences("serialnum", 0); // 0 - for private mode
			// An lpanelac of 0 overrides any stored panel name, so the activity does not try to
			// connect.
			lpanelac=pref22.getInt("lpanelac",0);
			if(lpanelac==0){
				lpanel="No device";
			}
		}



		setContentView(R.layout.activity_playmode);

		imgButton6 = (ImageButton) findViewById(R.id.imageButton6);
		imgButton7 = (ImageButton) findViewById(R.id.imageButton7);
		option7= (LinearLayout) findViewById(R.id.option7);
		option7.setVisibility(View.VISIBLE);

		{
			ImageView outimage = (ImageView) findViewById(R.id.profileshow);
			// A null or empty path leaves the profile ImageView as the layout defines it.
			if(profiles != null){
				if (!profiles.isEmpty()) {
					Bitmap bitmap = BitmapFactory.decodeFile(profiles);
					outimage.setImageBitmap(bitmap);
				}
			}
		}

		running = (ProgressBar)findViewById(R.id.progressBar1);
		running.setVisibility(View.GONE);

		{
			ImageView image = (ImageView) findViewById(R.id.logoscan);
			image.setImageResource(R.drawable.icoledpanel);

			TextView heading = (TextView) findViewById(R.id.heading);
			heading.setText(getResources().getString(R.string.lightpanel));

		}

		// The screen size in pixels sizes the description popup, which is 50 px smaller each way.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		swidth = display.getWidth();
		sheight = display.getHeight();

		// One non-cancelable loading dialog is shared by the connection wait, the auto-play
		// upload, the exit delays and the reload in onResume.
		dialog = new Dialog(PlaymodeLpanel.this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		// Defaults to 0 when the extra is absent. listadapter and the spinner selection both use
		// it.
		savelist_id = getIntent().getIntExtra("savelist_id", 0);

		repearcheak = (CheckBox)findViewById(R.id.checkrepeat);
		brustcheck= (CheckBox)findViewById(R.id.brust);
		brusttim= (EditText)findViewById(R.id.brusttim);
		intervaltim= (EditText)findViewById(R.id.inteval);
		imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
		imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
		imgButton5 = (ImageButton) findViewById(R.id.imageButton5);
		text4 = (TextView) findViewById(R.id.text4);

		//scan info
		listadapter();

		{
			// The spinner lists every type 4 entry of session_list in this session. myListop holds
			// the ids as strings at the same indexes as listNames, so a spinner position maps back
			// to a list id.
			Spinner monSpinner = (Spinner) findViewById(R.id.listselector);
			ArrayList<String> myListop = new ArrayList<String>();
			ArrayList<String> listNames = new ArrayList<String>();

			session_helper = new DbHelperSession(PlaymodeLpanel.this);
			session_db = session_helper.getWritableDatabase();

			try {
				session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='4'", null);
				session_cursor.moveToFirst();
				if (session_cursor != null) {
					if (session_cursor.moveToFirst()) {
						do {
							String pid = session_cursor.getString(0);
							String pname = session_cursor.getString(2);

							myListop.add(pid);
							listNames.add(pname);

						} while (session_cursor.moveToNext());
					}
				}
			} catch (android.database.sqlite.SQLiteException sqle) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				// The finally block closes the cursor and the database even after the error toast.
				session_cursor.close();
				session_db.close();
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listNames) {

				public View getView(int position, View convertView, ViewGroup parent) {
					return super.getView(position, convertView, parent);
				}

				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					return super.getDropDownView(position, convertView, parent);
				}
			};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			monSpinner.setAdapter(adapter);
			// Preselects the entry whose id equals the list that listadapter has just loaded.
			monSpinner.setSelection(myListop.indexOf(String.valueOf(savelist_id)));
			monSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()

			{
				@Override
				public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int i, long l) {

					// Changing lists while playing or paused first does a full stop: position 0,
					// timer and task cancelled, "B0," sent, controls reset. The new list therefore
					// starts from its first row.
					if (checkplaybtn == 1 || checkpause == 1) {
						storeoldposition = 0;
                        if(countcheck!=0){
                            countcheck=0;
                            Count.cancel();
                        }
						presetprocess.cancel(true);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
						text4.setText(getResources().getString(R.string.play));
						imgButton4.setImageResource(R.drawable.icoplay);

						if (connectstat == 1) {
							bt.send("B0,");
						}
						checkpause = 0;
						checkplaybtn = 0;
						numcountdown.setText("");
						running.setVisibility(View.GONE);
					}
					// The id at the chosen index becomes savelist_id, and listadapter reloads
					// rows, modes and labels for it.
					int selectedlistid = Integer.parseInt(myListop.get(i));
					savelist_id = selectedlistid;
					listadapter();

				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}

			});

		}

		// The dialog stays up until the connection listener dismisses it on success or failure.
		// With no device it is dismissed at once.
		dialog.show();
		if(lpanel.equals("No device")){
			dialog.dismiss();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectlpanel), Toast.LENGTH_SHORT).show();
		}
		else {
			bt = new BluetoothSPP(this);
			bt.setupService();
			bt.startService(false);
			bt.autoConnect(lpanel);
			bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
				public void onDeviceConnected(String name, String address) {
					// Only this callback sets connectstat, so sends and the auto-play button stay
					// disabled until a connection is made.
					connectstat=1;
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
				}

				public void onDeviceDisconnected() {
				}

				public void onDeviceConnectionFailed() {
					// On failure the service is stopped and disconnected and connectstat stays 0.
					// Later sends are skipped, and the stop button finishes without asking.
					dialog.dismiss();
					bt.stopService();
					bt.disconnect();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectlpanel), Toast.LENGTH_SHORT).show();
				}
			});
		}
		repearcheak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Is the view now checked?
				boolean checked = ((CheckBox) v).isChecked();

				// Checking either box unchecks the other box and clears its flag. playing's
				// onPostExecute tests repeat before brust.
				if(checked==true){
					repeat=1;
					brustcheck.setChecked(false);
					brust=0;
				}
				else{
					repeat=0;

				}
			}
		});
		brustcheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Is the view now checked?
				boolean checked = ((CheckBox) v).isChecked();

				if(checked==true){
					brust=1;
					repearcheak.setChecked(false);
					repeat=0;
				}
				else{
					brust=0;
				}
			}
		});

		//stop button
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
		// Keep cancels playback and disconnects without sending "B0,", so the panel keeps what it
		// was last sent. The screen then finishes after 2 s with the loading dialog up.
		builder.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				if(checkplaybtn==1 || checkpause==1){
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
				}

				clearblu();

				dialog.show();
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						getback=1;
						PlaymodeLpanel.this.finish();
					}
				},2000);
				dialogInterface.dismiss();
			}
		});
		// Discard sends "B0," after 500 ms, disconnects 1000 ms later and finishes 500 ms after
		// that, about 2 s in all. The send happens while the connection is still open, before
		// clearblu.
		builder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				if(checkplaybtn==1 || checkpause==1){
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
				}

				dialog.show();
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						bt.send("B0,");

						final Handler handler2 = new Handler();
						handler2.postDelayed(new Runnable() {
							@Override
							public void run() {
								clearblu();
								final Handler handler3 = new Handler();
								handler3.postDelayed(new Runnable() {
									@Override
									public void run() {
										dialog.dismiss();
										getback=1;
										PlaymodeLpanel.this.finish();
									}
								},500);
							}
						}, 1000);

					}
				},500);


			}
		});

		alert = builder.create();

		ImageButton stopbt = (ImageButton) findViewById(R.id.imageButton1);
		// When connected, the keep-or-discard dialog decides what the panel is left showing.
		// Without a connection, playback is cancelled and the screen closes at once.
		stopbt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(connectstat==1){
					alert.show();
				}
				else{
					if(checkplaybtn==1 || checkpause==1){
                        if(countcheck!=0){
                            countcheck=0;
                            Count.cancel();
                        }
                        presetprocess.cancel(true);
					}
					getback=1;
					PlaymodeLpanel.this.finish();
				}
			}
		});

		//time set
		imgButton5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    // Setting getback to 1 stops onPause from finishing this activity when
			    // PlaymodeTimeSet opens over it. On return, onResume resets the flag and reloads
			    // the list with any edited times.
			    getback=1;
				if(checkplaybtn==1 || checkpause==1){
					storeoldposition = 0;
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
					text4.setText(getResources().getString(R.string.play));
					imgButton4.setImageResource(R.drawable.icoplay);
					if (connectstat == 1) {
						bt.send("B0,");
					}
					checkpause=0;
					checkplaybtn=0;
					numcountdown.setText("");
					running.setVisibility(View.GONE);
				}

				Intent in = new Intent(PlaymodeLpanel.this, PlaymodeTimeSet.class);
				in.putExtra("savelist_id", savelist_id);
				// The four parallel arrays go as extras, index for index.
				in.putExtra("elements",elements);
                in.putExtra("elementst", elementst);
                in.putExtra("elementmin", elementmin);
                in.putExtra("elementsec", elementsec);
                startActivity(in);
			}
		});

        numcountdown = (TextView) findViewById(R.id.numcountdown);
        imgButton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			// Play starts the countdown and the first task from storeoldposition. Pause keeps that
			// position, while stop and reset zero it, so resuming replays the paused row from its
			// start.
			if(checkplaybtn==0){
				// An empty list starts nothing and leaves the controls unchanged.
				if(elements.length==0){
					return;
				}
				counting();
				checkplaybtn=1;
				checkpause=0;
				text4.setText(getResources().getString(R.string.pause));
				imgButton4.setImageResource(R.drawable.icopause);
				presetprocess = new playing().execute();
				running.setVisibility(View.VISIBLE);
				}
				else{
                // Pause cancels the timer and the task but keeps storeoldposition. checkpause=1
                // keeps reset, the time-set stop and the other "playing or paused" paths active.
                if(countcheck!=0){
                    countcheck=0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
                text4.setText(getResources().getString(R.string.play));
				imgButton4.setImageResource(R.drawable.icoplay);
				if (connectstat == 1) {
					bt.send("B0,");
				}
				checkpause=1;
				checkplaybtn=0;
				numcountdown.setText("");
				running.setVisibility(View.GONE);
				}
			}
		});

		//reset playback
		AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
		builder4.setTitle(getResources().getString(R.string.app_name));
		builder4.setMessage(getResources().getString(R.string.confirmtoresetsession));
		builder4.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			// Reset does the same as a stop and returns to the first row. It is only reachable
			// while playing or paused because of the check on imgButton3.
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				storeoldposition = 0;
                if(countcheck!=0){
                    countcheck=0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
				text4.setText(getResources().getString(R.string.play));
				imgButton4.setImageResource(R.drawable.icoplay);
				if (connectstat == 1) {
					bt.send("B0,");
				}
				checkpause=0;
				checkplaybtn=0;
				numcountdown.setText("");
				running.setVisibility(View.GONE);
			}
		});
		builder4.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertreset = builder4.create();

		imgButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(checkplaybtn==1 || checkpause==1) {
					alertreset.show();
				}
			}
		});

		//send "A"
		imgButton7.setOnClickListener(new View.OnClickListener() {
			// Sends "A" in place of "B0,". While playing or paused it also stops playback and
			// rewinds to row 0.
			public void onClick(View v) {
				if(checkplaybtn==1 || checkpause==1) {
					storeoldposition = 0;
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
					text4.setText(getResources().getString(R.string.play));
					imgButton4.setImageResource(R.drawable.icoplay);
					if (connectstat == 1) {
						bt.send("A");
					}
					checkpause=0;
					checkplaybtn=0;
					numcountdown.setText("");
					running.setVisibility(View.GONE);
				}
				else{
					if(connectstat==1) {
						bt.send("A");
					}
				}
			}
		});

		//auto play
		AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
		builder5.setTitle(getResources().getString(R.string.app_name));
		builder5.setMessage(getResources().getString(R.string.startautoplay));
		// Start shows the loading dialog, which sendinglist's onPostExecute dismisses after "S" is
		// sent.
		builder5.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialog.show();
				autoplay();
			}
		});
		builder5.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alert1 = builder5.create();

		// Auto play is offered only while connected.
		imgButton6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(connectstat==1){
					alert1.show();
				}
			}
		});

	}

	/**
	 * Sums minutes times 60 and the seconds of every row from storeoldposition to the end, and
	 * counts that total down once a second, showing minutes and seconds left. Example: minutes
	 * {"1","0"} and seconds {"30","45"} from position 0 give 60+30+45 = 135 s, which reads "2 :
	 * 15". Seconds are not zero-padded, so 125 s reads "2 : 5". Integer.parseInt throws on a
	 * non-numeric stored time.
	 */
	private void counting(){
		int counttim=0;
		for(int i=storeoldposition;i<elementmin.length;i++){
			int minp = Integer.parseInt(elementmin[i]);
			counttim=counttim + (minp*60);

		}
		for(int i=storeoldposition;i<elementsec.length;i++){
			int secp = Integer.parseInt(elementsec[i]);
			counttim=counttim + secp;
		}

		countcheck=1;
		// The duration is in milliseconds. A total of 0 gives a timer that goes straight to
		// onFinish.
		Count = new CountDownTimer(counttim * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				int timeLeft = (int) (millisUntilFinished / 1000);
				int min=timeLeft / 60;
				int sec=timeLeft % 60;
				numcountdown.setText(getResources().getString(R.string.timeremain)+ String.valueOf(min) + " : " + String.valueOf(sec));

			}
			public void onFinish() {
				numcountdown.setText("");
				countcheck=0;
			}
		};
		Count.start();

	}
	
	/**
	 * Plays the bundled bird sound through RingtoneManager. playing calls it at the end of each
	 * full pass of the list.
	 */
	private void noticsound(){
		Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.bird);
		Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
		r.play();
	}
	
	/**
	 * Builds the auto-play header "I", then a repeat digit, then a two-digit burst count, then the
	 * interval text as typed. Example: repeat off, burst on with "3", interval "10" gives
	 * "I00310". With burst checked and the field blank, the burst digits are "00". A count of
	 * three or more digits is appended as typed.
	 */
	private void autoplay(){
		sendinglist="I";
		if(repeat==1){
			sendinglist=sendinglist + "1";
		}
		else{
			sendinglist=sendinglist + "0";
		}
		if(brust==1){
			if(brusttim.getText().toString().trim().length() != 0){
				String brustp=brusttim.getText().toString();			
				if(brustp.equals("")){
					sendinglist=sendinglist + "00";
				}
				else{
					if(brustp.length()<2){
						sendinglist=sendinglist + "0" + brustp;
					}  
					else{
						sendinglist=sendinglist + brustp;
					}               
				}				
			}
			else{
				sendinglist=sendinglist + "00";
			}
		}
		else{
			sendinglist=sendinglist + "00";
		}
		if(intervaltim.getText().toString().trim().length() != 0){
			String interval=intervaltim.getText().toString();			
			if(interval.equals("")){
				sendinglist=sendinglist + "0";
			}
			else{
				sendinglist=sendinglist + interval;
			}			
		}
		// The header goes out at once on the calling thread, and the row lines follow from the
		// background task.
		bt.send(sendinglist);

		// Each row becomes one line: the mode letter (B, E or L for modes 1 to 3), the library
		// color left-padded with zeros to six characters, then the row's total seconds. Example:
		// mode 3, color "abc", 1 min 5 s gives "L000abc65". A color of six or more characters is
		// kept as it is.
		sendbuffer.clear();
		for(int i=0;i<elements.length;i++){
			String lasernum=null;
			if(laserarr.get(i).equals("1")){
				lasernum="B";
			}
			else if(laserarr.get(i).equals("2")){
				lasernum="E";
			}
			else if(laserarr.get(i).equals("3")){
				lasernum="L";
			}

			String ele=getcolor(elementlist.get(i).get("element_id").toString());
			if(ele.length()==1){
				ele=lasernum+"00000"+ele;
			}
			else if(ele.length()==2){
				ele=lasernum+"0000"+ele;
			}
			else if(ele.length()==3){
				ele=lasernum+"000"+ele;
			}
			else if(ele.length()==4){
				ele=lasernum+"00"+ele;
			}
			else if(ele.length()==5){
				ele=lasernum+"0"+ele;
			}
			else{
				ele=lasernum+ele;
			}

			// Integer.valueOf throws NumberFormatException on a non-numeric stored time.
			int allsec=Integer.valueOf(elementmin[i])*60 + Integer.valueOf(elementsec[i]);
			sendbuffer.add(ele + String.valueOf(allsec));
		}
		// The row lines are sent from a background task so the one-second gaps between them do not
		// block the screen.
		new sendinglist().execute();

	}
	/**
	 * Sends sendbuffer's lines one per second from a background thread, then sends "S" and closes
	 * the loading dialog.
	 */
	private class sendinglist extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {

			// Waits 1 s before each line, including the first. Only indexes below 100 are sent,
			// yet the loop still waits a second for every entry after them. Example: 3 rows take
			// about 3 s, then onPostExecute adds 1 s more.
			for(int i=0;i<sendbuffer.size();i++){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                if(i<100){
				    bt.send(sendbuffer.get(i).toString());
                }
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This last 1 s sleep runs on the main thread, before "S" is sent and the dialog
			// closes.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			bt.send("S");
			dialog.dismiss();

		}
	}

	/**
	 * Fills the scan and date labels from the session_list row for the given list id, and the last
	 * matching row wins. A totalscan of "0" or "1" shows the created-preset text. Any other value
	 * shows the scan time text, a non-breaking space and the value. With no matching row,
	 * totalscan and date keep what the previous call left.
	 */
	private void info(String savelist_id) {

		session_helper = new DbHelperSession(PlaymodeLpanel.this);
		session_db = session_helper.getWritableDatabase();

		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id='"+savelist_id+"'", null);
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						totalscan = session_cursor.getString(6);
						date = session_cursor.getString(7);

					} while (session_cursor.moveToNext());
				}
			}
		}
		catch(android.database.sqlite.SQLiteException sqle){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}
		finally{
			session_cursor.close();
			session_db.close();
		}

		if(totalscan.equals("1") || totalscan.equals("0")){
			TextView total = (TextView) findViewById(R.id.totalscan);
			total.setText(getResources().getString(R.string.createdpreset));
		}else{
			TextView total = (TextView) findViewById(R.id.totalscan);
			total.setText(getResources().getString(R.string.scantime)+"\u00a0" +totalscan);
		}	

		TextView day = (TextView) findViewById(R.id.date);
		day.setText(date);


	}
	
	/**
	 * Reloads the selected list: the info labels, the modes into laserarr, and the session_element
	 * rows into the four parallel arrays and elementlist, all at matching indexes. It then binds a
	 * new adapter and new click handlers. It runs from onCreate, the spinner and onResume, so
	 * elementlist and laserarr are cleared first and the temporary lists are emptied after
	 * copying, which keeps repeated calls from adding rows twice.
	 */
	private void listadapter(){
		elementlist.clear();
		laserarr.clear();
		info(String.valueOf(savelist_id));
		getlaser(String.valueOf(savelist_id));

		session_helper = new DbHelperSession(PlaymodeLpanel.this);
		session_db = session_helper.getWritableDatabase();

		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='"+savelist_id+"'", null);
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						// Columns 0, 3, 4 and 5 are taken as element id, element_t, minutes and
						// seconds. getlaser reads column 6 of the same rows as the mode.
						elementarray.add(session_cursor.getString(0));
						elementarrayt.add(session_cursor.getString(3));
						elementarraymin.add(session_cursor.getString(4));
						elementarraysec.add(session_cursor.getString(5));

					} while (session_cursor.moveToNext());
				}
			}
		}
		catch(android.database.sqlite.SQLiteException sqle){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}
		finally{
			session_cursor.close();
			session_db.close();
		}

		elements = elementarray.toArray(new String[elementarray.size()]);
		elementst = elementarrayt.toArray(new String[elementarrayt.size()]);
		// The min and sec arrays are sized from elementarrayt. That works because each row adds
		// one entry to all four lists.
		elementmin = elementarraymin.toArray(new String[elementarrayt.size()]);
		elementsec = elementarraysec.toArray(new String[elementarrayt.size()]);

		elementarray.clear();
		elementarrayt.clear();
		elementarraymin.clear();
		elementarraysec.clear();

		for (int i = 0; i < elements.length; i++){
			elementmap = new HashMap<String, String>();
			elementmap.put("element_id", elements[i]);
			elementmap.put("element_t", elementst[i]);
			elementmap.put("element_min", elementmin[i]);
			elementmap.put("element_sec", elementsec[i]);
			elementlist.add(elementmap);
		}

		list_viewcate = (ListView)findViewById(R.id.listview);
		categorieslist = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber,
				new String[] {"element_id","element_t"}, new int[] {R.id.list,R.id.num}){
			//function override
			public View getView(int position, View convertView, ViewGroup parent) {
				String strColor = null;
				// check  View
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.row_listincludenumber, null);
				}

				// getname opens the library database again for every row view that is built.
				String elementname= getname(elementlist.get(position).get("element_id"));

				// The text color follows the row's mode. Each of modes 1, 2 and 3 has a fixed
				// color, used for both the name and the time.
				if(laserarr.get(position).equals("1")){
					strColor="#ff0000";
				}
				else if(laserarr.get(position).equals("2")){
					strColor="#ffa800";
				}
				else if(laserarr.get(position).equals("3")){
					strColor="#fff000";
				}

				TextView list = (TextView)convertView.findViewById(R.id.list);
				// Example: element_t values 10, 15 and 20 give a total of 20 from the last row, so
				// the rows read "name (-10)", "name (-5)" and "name (0)". A last value of 0 shows
				// the names alone.
				int total= Integer.parseInt(elementlist.get(elementlist.size() - 1).get("element_t"));
				if(total==0){
					list.setText(elementname);
				}
				else{
					int num= Integer.parseInt(elementlist.get(position).get("element_t"));
					list.setText(elementname + " ("+String.valueOf(num-total)+")");
				}
				TextView num = (TextView)convertView.findViewById(R.id.num);
				// Minutes and seconds are shown as stored, without padding, for example "1 : 5".
				num.setText(elementlist.get(position).get("element_min") + " : " +elementlist.get(position).get("element_sec"));

				list.setTextColor(Color.parseColor(strColor));
				num.setTextColor(Color.parseColor(strColor));

				return convertView;
			}
		};

		list_viewcate.setAdapter(categorieslist);
		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// A tap sends the row's mode letter, its color in upper case and a comma.
				// playing's onPreExecute reaches this same handler through performItemClick, which
				// is how each row is sent during playback.
				String ele = getcolor(elementlist.get(position).get("element_id").toString()).toUpperCase();
				if (connectstat == 1){
					if(laserarr.get(position).equals("1")){
						bt.send("B"+ele+",");
					}
					else if(laserarr.get(position).equals("2")){
						bt.send("E"+ele+",");
					}
					else if(laserarr.get(position).equals("3")){
						bt.send("L"+ele+",");
					}
				}

			}
		});

		list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// A long press while playing stops the run as a pause: checkpause=1 and the
				// position is kept. Play then resumes from storeoldposition, not from the pressed
				// row.
				if (checkplaybtn == 1 || checkpause == 1) {
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
					presetprocess.cancel(true);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
					text4.setText(getResources().getString(R.string.play));
					imgButton4.setImageResource(R.drawable.icoplay);

					if (connectstat == 1) {
						bt.send("B0,");
					}
					checkpause = 1;
					checkplaybtn = 0;
					numcountdown.setText("");
					running.setVisibility(View.GONE);
				}
				String ele=elementlist.get(position).get("element_id").toString();
				String headname= getname(ele);
				String[] desrem = null;
				String des = null;
				String rem = null;

				// A non-empty description opens the properties menu. A null or empty one opens the
				// mode picker directly.
				desrem= checkdes(ele);

				if(desrem[0] != null) {
					if (!desrem[0].isEmpty()) {
						des = desrem[0];
						rem = desrem[1];

						final String headnae = headname;
						final String des1 = des;
						final String rem1 = rem;
						final int positionclick = position;


						popup(positionclick,headnae,des1,rem1);

					}
					else{
						chooselaser(position);
					}
				}
				else{
					chooselaser(position);
				}
				return true;
			}
		});
		list_viewcate.invalidateViews();
	}

	/**
	 * Close handler for the description popup's button. It dismisses whichever popup pwindo holds
	 * at the time.
	 */
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			pwindo.dismiss();
		}
	};

	/**
	 * Shows a focusable popup centered on the screen, 50 px narrower and shorter than it, with the
	 * element's name, description and remark. A null or empty remark shows "-". Any exception
	 * while building the popup is printed and goes no further.
	 */
	private void initiatePopupWindow(String head,String des,String rem) {
		try {
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.screen_popup,(ViewGroup) findViewById(R.id.popup_element));
			pwindo = new PopupWindow(layout, (swidth-50), (sheight-50), true);
			pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

			TextView txt = (TextView) layout.findViewById(R.id.txtView);
			txt.setText(head);

			TextView txtdes = (TextView) layout.findViewById(R.id.des);
			txtdes.setText(des);

			TextView txtrem = (TextView) layout.findViewById(R.id.rem);
			if(rem!=null) {
				if (!rem.isEmpty()) {
					txtrem.setText(rem);
				} else {
					txtrem.setText("-");
				}
			}else{
				txtrem.setText("-");
			}

			btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
			btnClosePopup.setOnClickListener(cancel_button_click_listener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the description (column 3) and the remark (column 4) of the library element matching
	 * the id, and both are null when nothing matches. The id is used as a LIKE pattern, so SQLite
	 * ignores ASCII letter case and treats % and _ in it as wildcards. When several rows match,
	 * the last one wins.
	 */
	private String[] checkdes(String element){
		String des= null;
		String rem= null;
		helper_library = new DbHelperLibrary(PlaymodeLpanel.this);
		sql_library = helper_library.getWritableDatabase();

		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{element});
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						des = cursor_library.getString(3);
						rem= cursor_library.getString(4);
					} while (cursor_library.moveToNext());
				}
			}
		} catch (android.database.sqlite.SQLiteException sqle) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}

		String[] desrem= new String[2];
		desrem[0]=des;
		desrem[1]=rem;
		return desrem;
	}

	/**
	 * Same lookup as checkdes, returning column 2 as the name, or null when nothing matches.
	 */
	private String getname(String element){
		String name= null;
		helper_library = new DbHelperLibrary(PlaymodeLpanel.this);
		sql_library = helper_library.getWritableDatabase();

		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{element});
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						name = cursor_library.getString(2);
					} while (cursor_library.moveToNext());
				}
			}
		} catch (android.database.sqlite.SQLiteException sqle) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}
		return name;
	}

	/**
	 * Same lookup as checkdes, returning column 8 as the color text, or null when nothing matches.
	 */
	private String getcolor(String element){
		String color= null;
		helper_library = new DbHelperLibrary(PlaymodeLpanel.this);
		sql_library = helper_library.getWritableDatabase();

		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{element});
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						color = cursor_library.getString(8);
					} while (cursor_library.moveToNext());
				}
			}
		} catch (android.database.sqlite.SQLiteException sqle) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}


		return color;
	}
	/**
	 * The argument is a list id. It uses the same query as listadapter so that
	 * the modes line up with the element rows by index.
	 */
	private void getlaser(String savelistid){
		laserarr.clear();
		session_helper = new DbHelperSession(PlaymodeLpanel.this);
		session_db = session_helper.getWritableDatabase();

		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='"+savelistid+"'", null);
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						laserarr.add(session_cursor.getString(6));

					} while (session_cursor.moveToNext());
				}
			}
		}
		catch(android.database.sqlite.SQLiteException sqle){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}
		finally{
			session_cursor.close();
			session_db.close();
		}
	}
	/**
	 * Item 0 of menuitems opens the description popup. Any other item opens the mode picker for the
	 * same row.
	 */
	private void popup(int positionclick, String headnae, String des, String rem){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.propertities));
		builder.setItems(menuitems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						initiatePopupWindow(headnae, des, rem);
						break;

					default:
						chooselaser(positionclick);
				}
			}
		});
		builder.show();
	}
	/**
	 * Lets the user pick one of the three modes for a row and stores it in laserarr as "1" to "3".
	 * recolor then writes every row's mode back, and the list is redrawn in the new colors. When
	 * connected, the row is sent with its new letter, just as a tap sends it.
	 */
	private void chooselaser(int positionclick){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.lightselection));
		builder.setItems(optnon, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int value = which + 1;
				laserarr.set(positionclick, String.valueOf(value));
				int savelistid = savelist_id;
				recolor(value, savelistid);
				list_viewcate.invalidateViews();
				String ele = getcolor(elementlist.get(positionclick).get("element_id").toString()).toUpperCase();
				if (connectstat == 1) {
					if(laserarr.get(positionclick).equals("1")){
						bt.send("B"+ele+",");
					}
					else if(laserarr.get(positionclick).equals("2")){
						bt.send("E"+ele+",");
					}
					else if(laserarr.get(positionclick).equals("3")){
						bt.send("L"+ele+",");
					}
				}
			}
		});
		builder.show();

	}
	/**
	 * Writes laserarr[i] into the color column of the session_element row matched by list id and
	 * element id, for each row, opening and closing the database per row. When one element_id
	 * appears twice in a list, both rows end up with the mode of the later index.
	 */
	private void recolor(int ans, int savelistid){

		for (int i=0; i<elementst.length;i++){

			session_helper = new DbHelperSession(PlaymodeLpanel.this);
			session_db = session_helper.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("color", laserarr.get(i));

			session_db.update("session_element", cv, "savelist_id"+ " = ?"+ " AND element_id"+ " = ?",new String[]{String.valueOf(savelistid),elements[i]});
			session_db.close();
		}
	}
	/**
	 * Back while connected shows the keep-or-discard dialog and consumes the key. Otherwise it
	 * cancels playback, finishes, and still passes the key to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(connectstat==1){
				alert.show();
				return true;
			}
			else{
				if(checkplaybtn==1 || checkpause==1){
                    if(countcheck!=0){
                        countcheck=0;
                        Count.cancel();
                    }
                    presetprocess.cancel(true);
				}
				getback=1;
				PlaymodeLpanel.this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One step of playback. Before running, it selects and clicks row storeoldposition, which
	 * sends that row to the panel through the item click listener. In the background it sleeps for
	 * that row's time, and afterwards it starts the next step or handles the end of the list.
	 * Every stop path calls cancel(true), which interrupts the sleep; AsyncTask then calls
	 * onCancelled in place of onPostExecute, so the chain ends there.
	 */
	private class playing extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {

			list_viewcate.requestFocusFromTouch();
			list_viewcate.setSelection(storeoldposition);
			// getView builds a fresh row view to stand in as the clicked view. The item click
			// listener only reads the position.
			list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Example: "2" minutes and "15" seconds give a sleep of 135000 ms.
				int min=Integer.valueOf(elementmin[storeoldposition]);
				int sec=Integer.valueOf(elementsec[storeoldposition]);
				int totalsec=(min*60) + sec;
				Thread.sleep(totalsec * 1000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Example with three rows: the steps at positions 0 and 1 each start the next step,
			// and the step at position 2 ends the pass.
			if (storeoldposition < elements.length-1){
				storeoldposition=storeoldposition+1;
				presetprocess = new playing().execute();
			}
			else{
				noticsound();
				if(repeat==1){
					{
						int interval=0;
						if(intervaltim.getText().toString().trim().length() != 0){
							interval=Integer.parseInt(intervaltim.getText().toString());
							// A nonzero interval sends "B0," before waiting. With 0 the next pass
							// follows directly.
							if(interval!=0){
								if (connectstat == 1) {
									bt.send("B0,");
								}
							}
						}
						// The next pass is posted after the interval, so the screen stays
						// responsive; stopping or pausing cancels this task and skips it. An
						// empty interval field gives 0 and no pause.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if(!playing.this.isCancelled()){
									storeoldposition=0;
									counting();
									presetprocess= new playing().execute();
								}
							}
						}, interval*1000);
					}
				}
				else if(brust==1){
					// In burst mode the field holds the passes still to run, counting the one just
					// finished. Example: "3" plays a pass and writes "2", plays another and writes
					// "1", plays a third and stops, three passes in all. A blank field, "0" or "1"
					// stops after the first pass.
					int brustpoint=0;
					if(brusttim.getText().toString().trim().length() != 0){
						brustpoint=Integer.parseInt(brusttim.getText().toString());
					}
					if(brustpoint>1){
						{
							int interval=0;
							if(intervaltim.getText().toString().trim().length() != 0){
								interval=Integer.parseInt(intervaltim.getText().toString());
								if(interval!=0){
									if (connectstat == 1) {
										bt.send("B0,");
									}
								}
							}
							// The decremented count is written back to the field so the next pass
							// reads it there.
							final int remaining=brustpoint-1;
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if(!playing.this.isCancelled()){
										storeoldposition=0;
										brusttim.setText(String.valueOf(remaining));
										counting();
										presetprocess= new playing().execute();
									}
								}
							}, interval*1000);
						}
					}
					else{
						// At the end of a burst it sends "B0,", rewinds, resets the controls and
						// unchecks burst, so the next play runs a single pass unless repeat is
						// checked.
						if (connectstat == 1) {
							bt.send("B0,");
						}
						storeoldposition = 0;
						checkplaybtn=0;
						checkpause=0;
						brustcheck.setChecked(false);
						brust=0;
						text4.setText(getResources().getString(R.string.play));
						imgButton4.setImageResource(R.drawable.icoplay);
						running.setVisibility(View.GONE);
					}

				}
				else{
					// With neither repeat nor burst the list ends here, and the controls return to
					// play.
					if (connectstat == 1) {
						bt.send("B0,");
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
	 * Reads column 11 of session_info for the current session as the profile image path. The last
	 * matching row wins, and a database error shows a notice and leaves profiles as it was.
	 */
	private void datapulling(){
		session_helper = new DbHelperSession(PlaymodeLpanel.this);
		session_db = session_helper.getWritableDatabase();

		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id='" + session_id + "'", null);
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						profiles = session_cursor.getString(11);

					} while (session_cursor.moveToNext());

				}
			}
		}
		catch(android.database.sqlite.SQLiteException sqle){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}
		finally{
			session_cursor.close();
			session_db.close();
		}
	}


	/**
	 * Unless a path set getback to 1 first, leaving the screen cancels playback and finishes the
	 * activity, so playback does not continue in the background. No "B0," is sent here.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		if(getback==0) {
			if (checkplaybtn == 1 || checkpause == 1) {
                if(countcheck!=0){
                    countcheck=0;
                    Count.cancel();
                }
                presetprocess.cancel(true);
			}
			PlaymodeLpanel.this.finish();
		}
	}

	/**
	 * Stops the Bluetooth service and drops the connection. It needs bt, which exists only when a
	 * panel name was set.
	 */
	private void clearblu(){
		bt.stopService();
		bt.disconnect();
	}
	/**
	 * Disconnects only under the same condition under which bt was created.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		if(!lpanel.equals("No device")) {
			clearblu();
		}
	}
	/**
	 * Runs after onCreate and on return from PlaymodeTimeSet. It clears getback and reloads the
	 * list under the loading dialog, then dismisses the dialog only if it was not already showing,
	 * so a connection still in progress keeps it up.
	 */
	public void onResume(){
		super.onResume();
		getback=0;
		boolean loading = dialog.isShowing();
		dialog.show();
		listadapter();
		if(!loading){
			dialog.dismiss();
		}
	}

}
