/*
 * Runs a saved light session: it loads the ordered elements of one saved list from the session
 * database, shows each with its duration and frequency, and plays them in order over a Bluetooth
 * serial link. When connected, a row click sends "J", the element's color code from the library
 * database and the row's frequency. Playback reuses that click, sleeping for each row's minutes
 * and seconds in a chain of AsyncTasks held in presetprocess while a CountDownTimer shows the time
 * left. The flags checkplaybtn, checkpause, storeoldposition and countcheck are shared by every
 * stop, pause and exit path, which reset them together. A long press lets the user set one row's
 * frequency by hand or from the library; the value is sent, saved back to the session row and
 * redrawn.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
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
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import java.util.List;
import java.util.Locale;

/**
 * The playing task reads elementmin, elementsec and storeoldposition from its background thread;
 * every other use of these fields is on the main thread.
 */
public class PlaymodeLightAlFreq extends Activity {

	///elements
	private ListView list_viewcate = null;
	private SimpleAdapter categorieslist;
	/**
	 * Rows shown by the list, one map per session element with keys element_id, element_t,
	 * element_min and element_sec; rebuilt by listadapter.
	 */
	private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> elementmap = new HashMap<String, String>();

	/**
	 * Scratch lists filled from the cursor in listadapter, copied into the arrays below and then
	 * cleared.
	 */
	private ArrayList<String> elementarray = new ArrayList<String>();
	private ArrayList<String> elementarrayt = new ArrayList<String>();
	private ArrayList<String> elementarraymin = new ArrayList<String>();
	private ArrayList<String> elementarraysec = new ArrayList<String>();
	/**
	 * Parallel arrays with one entry per session element in query order: element id, the element_t
	 * column, minutes and seconds. Index i in each describes the same row, and playback reads them
	 * by storeoldposition.
	 */
	private String[] elements;
	private String[] elementst;
	private String[] elementmin;
	private String[] elementsec;

	private ProgressBar running;
	//Session info database
	private Cursor session_cursor;
	private DbHelperSession session_helper;
	private SQLiteDatabase session_db;
	/**
	 * Current session, read from the "session" preferences; 0 when unset.
	 */
	private int session_id;
	/**
	 * Saved list being shown, first from the launching intent and later from the spinner.
	 */
	private int savelist_id;
	//element info database
	private DbHelperLibrary helper_library;
	private SQLiteDatabase sql_library;
	private Cursor cursor_library;

	private BluetoothSPP bt;
	private String mlight;
	private String totalscan;
	private String date;
	private int sheight;
	private int swidth;
	/**
	 * Set to 1 when the Bluetooth link reports connected and never reset here; sends are skipped
	 * while it is 0.
	 */
	private int connectstat = 0;
	private ImageButton imgButton3;
	private ImageButton imgButton4;
	private ImageButton imgButton5;

	private AlertDialog alert;
	private AlertDialog manualfreq;
	private AlertDialog alertreset;
	/**
	 * Current playing or waiting task. Each task stores its successor here, so cancelling this
	 * field reaches whichever step is live.
	 */
	private AsyncTask presetprocess;
	private TextView text4;
	private int lang;
	private LinearLayout option6;
	private CheckBox repearcheak;
	private CheckBox brustcheck;
	private EditText brusttim;
	private EditText intervaltim;
	private ArrayList<String> laserarr = new ArrayList<String>();
	private int mlightac;
	/**
	 * Index of the element being played; kept on pause so play resumes at that element, and reset
	 * to 0 on stop and after each pass.
	 */
	private int storeoldposition = 0;
	/**
	 * 1 while playback runs.
	 */
	private int checkplaybtn = 0;
	/**
	 * 1 while paused; either flag marks a session in progress that the stop and exit paths must
	 * cancel.
	 */
	private int checkpause = 0;
	/**
	 * Repeat and burst modes, kept mutually exclusive by the two checkbox listeners.
	 */
	private int repeat = 0;
	private int brust = 0;
	/**
	 * Set to 1 when leaving through back, the exit dialog or the timer screen, so onPause does not
	 * finish the activity; onResume resets it.
	 */
	private int getback = 0;
	private Dialog dialog;

	private PopupWindow pwindo;
	private Button btnClosePopup;
	private TextView numcountdown;
	private CountDownTimer Count;
	/**
	 * 1 while Count is running, so Count.cancel() is only called on a timer that counting has
	 * created.
	 */
	private int countcheck = 0;

	private String profiles;


	private CharSequence[] menuitems;
	private CharSequence[] colors1;
	private CharSequence[] optfreqlibra;



	/**
	 * Options for the two-level frequency library picker: the names shown, the id of each entry
	 * and, for element entries, the frequency value. optionfreqlibrary and optionfreqelement both
	 * clear and refill them, so they hold only the latest level.
	 */
	private ArrayList<String> freqlib = new ArrayList<String>();
	private ArrayList<String> freqlibid = new ArrayList<String>();
	private ArrayList<String> freqlilocte = new ArrayList<String>();
	/**
	 * Value appended after "J#000000" on stop, pause and pass end; 0 when unset.
	 */
	private float lightaldefv;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

			// Permits all operations on the UI thread, so the database work done here and in the
			// callbacks is not flagged by StrictMode.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			//force keyboard down
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			//prevent screen lock
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
			//select properties



			SharedPreferences prefs1 = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
			lang = prefs1.getInt("language", 0);
			// Name passed to autoConnect; "No device" skips the Bluetooth setup.
			mlight = prefs1.getString("mlight", "No device");
			lightaldefv = prefs1.getFloat("lightaldefv", 0);
			//Language config
			Configuration config = new Configuration();
			// The language index picks the locale; values outside 0 to 6 leave the locale unset.
			if (lang == 0) {
				config.locale = Locale.ENGLISH;
			} else if (lang == 1) {
				config.locale = new Locale("zh", "TW");
			} else if (lang == 2) {
				config.locale = Locale.JAPANESE;
			} else if (lang == 3) {
				config.locale = new Locale("ru", "RU");
			} else if (lang == 4) {
				config.locale = new Locale("hu", "HU");
			} else if (lang == 5) {
				config.locale = new Locale("vi", "VN");
			} else if (lang == 6) {
				config.locale = Locale.CHINESE;
			}

			// Applied before any getString call, so the menu labels and toasts below come in the
			// chosen language.
			getResources().updateConfiguration(config, null);
		String color1 = getResources().getString(R.string.description);
		String color2 = getResources().getString(R.string.frequency);
		String color3 = getResources().getString(R.string.frequencylibrary);
		// Long-press menu used when the element has a description; popup handles it by index.
		menuitems = new CharSequence[] {color1, color2, color3};
		// Same entries as menuitems without Description, so each index is one lower than in menuitems.
		colors1 = new CharSequence[] {color2, color3};
			//session id
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
			session_id = prefs.getInt("session_id", 0);
		// Reads the profile image path into profiles, which must happen before the image view is
		// filled below.
		datapulling();

			//serialnumber
			prefs = getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
			mlightac = prefs.getInt("mlightac", 0);
			// A zero mlightac overrides the stored light name, so no Bluetooth link is attempted.
			if (mlightac == 0) {
				mlight = "No device";
			}

			//layout setting
			setContentView(R.layout.activity_playmode);
			option6 = (LinearLayout) findViewById(R.id.option6);
			option6.setVisibility(View.GONE);



		ImageView illuImage = (ImageView) findViewById(R.id.profileshow);
		// profiles stays null if session_info has no row, and an empty path is skipped too.
		if (null != profiles) {
			if (!profiles.isEmpty()) {
				Bitmap bmp = BitmapFactory.decodeFile(profiles);
				illuImage.setImageBitmap(bmp);
			}
		}

			running = (ProgressBar) findViewById(R.id.progressBar1);
			running.setVisibility(View.GONE);


			//set image logo
			ImageView image_logo = (ImageView) findViewById(R.id.logoscan);
			image_logo.setImageResource(R.drawable.lightalfreq);
			TextView heading = (TextView) findViewById(R.id.heading);
			heading.setText(getResources().getString(R.string.lightalfreq));
			//width and height screen
			Display display = getWindowManager().getDefaultDisplay();
			swidth = display.getWidth();
			sheight = display.getHeight();
			//dialog connect wait
			dialog = new Dialog(this);
			// Shared loading dialog, shown while connecting, during reloads in onResume and during
			// the exit delays; it cannot be cancelled, so the user waits.
			dialog.setContentView(R.layout.loading_popup);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			//select id
			Intent in = getIntent();
			// Saved list to open; 0 if the intent carries none.
			savelist_id = in.getIntExtra("savelist_id", 0);


			repearcheak = (CheckBox) findViewById(R.id.checkrepeat);
			brustcheck = (CheckBox) findViewById(R.id.brust);
			brusttim = (EditText) findViewById(R.id.brusttim);
			intervaltim = (EditText) findViewById(R.id.inteval);

			imgButton3 = (ImageButton) findViewById(R.id.imageButton3);
			imgButton4 = (ImageButton) findViewById(R.id.imageButton4);
			imgButton5 = (ImageButton) findViewById(R.id.imageButton5);

			text4 = (TextView) findViewById(R.id.text4);

			//element data database
			listadapter();
			//drop down session list
			Spinner spinner = (Spinner) findViewById(R.id.listselector);
			List<String> myListop = new ArrayList<String>();
			List<String> list = new ArrayList<String>();
			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();
			try {
				// Fills the spinner with this session's saved lists of type 2. myListop holds
				// their ids and list holds their names at the same index, which onItemSelected
				// relies on.
				session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='" + session_id + "' AND type='2'", null);
				session_cursor.moveToFirst();

				if (session_cursor != null) {
					if (session_cursor.moveToFirst()) {
						do {
							String savelist_id = session_cursor.getString(0);
							String savelist_name = session_cursor.getString(2);
							myListop.add(savelist_id);
							list.add(savelist_name);

						} while (session_cursor.moveToNext());
					}
				}
			} catch (SQLiteException mSQLException) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				session_cursor.close();
				session_db.close();
			}

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return super.getView(position, convertView, parent);
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					return super.getDropDownView(position, convertView, parent);
				}
			};

			// Drop down layout style - list view with radio button
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// attaching data adapter to spinner
			spinner.setAdapter(dataAdapter);
			// Preselects the entry whose id matches savelist_id by looking it up in the id list.
			spinner.setSelection(myListop.indexOf(String.valueOf(savelist_id)));
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

					// Changing the list while playing or paused first stops playback fully, since
					// the arrays it indexes are about to be rebuilt.
					if (checkplaybtn == 1 || checkpause == 1) {
						storeoldposition = 0;
						if (countcheck != 0) {
							countcheck = 0;
							Count.cancel();
						}
						presetprocess.cancel(true);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
						text4.setText(getResources().getString(R.string.play));
						imgButton4.setImageResource(R.drawable.icoplay);
						if (connectstat == 1) {
							bt.send("J#000000");
						}
						checkpause = 0;
						checkplaybtn = 0;
						numcountdown.setText("");
						running.setVisibility(View.GONE);
					}


					// The chosen position maps to an id through myListop; listadapter then reloads
					// the rows, frequencies and header for it.
					savelist_id = Integer.parseInt(myListop.get(position));

					listadapter();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});

			////////BT connect
			dialog.show();
			// The loading dialog stays up until a connection callback dismisses it, or is
			// dismissed at once when there is no device.
			if (mlight.equals("No device")) {
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
			} else {
				bt = new BluetoothSPP(this); //Initializing
				bt.setupService();
				bt.startService(false);
				// The outcome of autoConnect arrives through the listener set below.
				bt.autoConnect(mlight);


				bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
					public void onDeviceConnected(String name, String address) {
						connectstat = 1;
						dialog.dismiss();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect), Toast.LENGTH_SHORT).show();
					}

					public void onDeviceDisconnected() {
					}

					// On failure the service is stopped and connectstat stays 0, so later sends
					// are skipped.
					public void onDeviceConnectionFailed() {
						dialog.dismiss();
						bt.stopService();
						bt.disconnect();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
					}
				});
			}
			//////////////////////////////

			repearcheak.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Is the view now checked?
					boolean checked = ((CheckBox) v).isChecked();
					// Check which checkbox was clicked
					if (checked) {
						// Checking repeat clears burst, so onPostExecute sees at most one mode
						// set.
						repeat = 1;
						brustcheck.setChecked(false);
						brust = 0;
					} else {
						repeat = 0;
					}
				}
			});
			brustcheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Is the view now checked?
					boolean checked = ((CheckBox) v).isChecked();
					// Check which checkbox was clicked
					if (checked) {
						brust = 1;
						repearcheak.setChecked(false);
						repeat = 0;
					} else {
						brust = 0;
					}
				}
			});

			//ALERT PLAY LIST/////////////////////
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.app_name));
			builder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));

			// Keep cancels playback and closes the link without sending anything more, then waits
			// 2 s behind the loading dialog before finishing.
			builder.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {

					if (checkplaybtn == 1 || checkpause == 1) {
						if (countcheck != 0) {
							countcheck = 0;
							Count.cancel();
						}
						presetprocess.cancel(true);
					}
					clearblu();
					dialog.show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							getback = 1;
							finish();
						}
					}, 2000);
					di.dismiss();
				}
			});

			// Discard cancels playback, sends "J#000000" plus lightaldefv after 500 ms, closes the
			// link 1000 ms later and finishes 500 ms after that, about 2 s in all. The send comes
			// before clearblu, so it goes out while the link is still up.
			builder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					if (checkplaybtn == 1 || checkpause == 1) {
						if (countcheck != 0) {
							countcheck = 0;
							Count.cancel();
						}
						presetprocess.cancel(true);
					}
					dialog.show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							bt.send("J#000000" + String.valueOf(lightaldefv));
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									clearblu();
									new Handler().postDelayed(new Runnable() {
										@Override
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

			alert = builder.create();


			//back button
			ImageButton bt_exit = (ImageButton) findViewById(R.id.imageButton1);
			// With a live link, exit asks whether to keep or discard the pattern; without one it
			// only cancels playback and finishes.
			bt_exit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (connectstat == 1) {
						alert.show();
					} else {
						if (checkplaybtn == 1 || checkpause == 1) {
							if (countcheck != 0) {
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

			//TIMER SETTING
			imgButton5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Set first so that the onPause triggered by opening the timer screen does not
					// finish this activity.
					getback = 1;
					if (checkplaybtn == 1 || checkpause == 1) {
						storeoldposition = 0;
						if (countcheck != 0) {
							countcheck = 0;
							Count.cancel();
						}
						presetprocess.cancel(true);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
						text4.setText(getResources().getString(R.string.play));
						imgButton4.setImageResource(R.drawable.icoplay);
						if (connectstat == 1) {
							bt.send("J#000000" + String.valueOf(lightaldefv));
						}
						checkpause = 0;
						checkplaybtn = 0;
						numcountdown.setText("");
						running.setVisibility(View.GONE);
					}

					Intent intent;
					// PlaymodeTimeSet receives type 2, the list id and the four parallel arrays;
					// onResume reloads the list when the user returns.
					intent = new Intent(PlaymodeLightAlFreq.this, PlaymodeTimeSet.class);
					intent.putExtra("type", 2);
					intent.putExtra("savelist_id", savelist_id);
					intent.putExtra("elements", elements);
					intent.putExtra("elementst", elementst);
					intent.putExtra("elementmin", elementmin);
					intent.putExtra("elementsec", elementsec);
					startActivity(intent);
				}

			});

			//playing button
			numcountdown = (TextView) findViewById(R.id.numcountdown);


			imgButton4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Not running: an empty list does nothing; otherwise the countdown and the
					// first playing step start from storeoldposition. After a pause this resumes
					// at the paused element from its beginning.
					if (checkplaybtn == 0) {
						if (elements.length == 0) {
							return;
						}
						counting();
						checkplaybtn = 1;
						checkpause = 0;
						text4.setText(getResources().getString(R.string.pause));
						imgButton4.setImageResource(R.drawable.icopause);
						presetprocess = new playing().execute();
						running.setVisibility(View.VISIBLE);
					} else {
						if (countcheck != 0) {
							countcheck = 0;
							Count.cancel();
						}
						// Pause stops the timer and the current step but keeps storeoldposition,
						// so the next play picks up at the same element.
						presetprocess.cancel(true);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.pause), Toast.LENGTH_SHORT).show();
						text4.setText(getResources().getString(R.string.play));
						imgButton4.setImageResource(R.drawable.icoplay);
						if (connectstat == 1) {
							bt.send("J#000000" + String.valueOf(lightaldefv));
						}
						checkpause = 1;
						checkplaybtn = 0;
						numcountdown.setText("");
						running.setVisibility(View.GONE);
					}
				}
			});


			//ALERT STOP LIST/////////////////////
			AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
			builder5.setTitle(getResources().getString(R.string.app_name));
			builder5.setMessage(getResources().getString(R.string.confirmtoresetsession));
			// Reset works like pause, but storeoldposition returns to 0 and checkpause is cleared,
			// so the next play starts from the first element.
			builder5.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					storeoldposition = 0;
					if (countcheck != 0) {
						countcheck = 0;
						Count.cancel();
					}
					presetprocess.cancel(true);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
					text4.setText(getResources().getString(R.string.play));
					imgButton4.setImageResource(R.drawable.icoplay);
					if (connectstat == 1) {
						bt.send("J#000000" + String.valueOf(lightaldefv));
					}
					checkpause = 0;
					checkplaybtn = 0;
					numcountdown.setText("");
					running.setVisibility(View.GONE);
				}
			});
			builder5.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertreset = builder5.create();

			imgButton3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reset only acts when a session is playing or paused.
					if (checkplaybtn == 1 || checkpause == 1) {
						alertreset.show();
					}
				}
			});
		}

		/////////////////////////////////////////////////
		private void counting () {
			// Sums minutes*60 plus seconds for every element from storeoldposition to the end and
			// runs a 1 s CountDownTimer over that total. Example: minutes {1, 0} and seconds {30,
			// 45} from position 0 give 60+30+0+45 = 135 s, shown as "2 : 15". Seconds are not
			// zero-padded, so 65 s shows "1 : 5".
			int storeoldposition2 = storeoldposition;
			int countdure1 = 0;
			for (int num1 = storeoldposition2; num1 < elementmin.length; num1++) {
				countdure1 += (Integer.parseInt(elementmin[num1]) * 60);
			}
			for (int num2 = storeoldposition2; num2 < elementsec.length; num2++) {
				countdure1 += Integer.parseInt(elementsec[num2]);
			}

			// Marks the timer live before it is created and started, so the cancel paths know
			// Count is set.
			countcheck = 1;
			Count = new CountDownTimer(countdure1 * 1000, 1000) {

				public void onTick(long millisUntilFinished) {
					Integer counttime = (int) (millisUntilFinished / 1000);
					int dis1 = counttime / 60;
					int dis2 = counttime % 60;
					numcountdown.setText(getResources().getString(R.string.timeremain) + String.valueOf(dis1) + " : " + String.valueOf(dis2));
				}

				// At zero the display clears; the playback steps do not depend on this timer.
				public void onFinish() {
					numcountdown.setText("");
					countcheck = 0;
				}
			};
			Count.start();
		}


		private void noticsound () {
			// Plays the raw resource chaislong through RingtoneManager; called once at the end of
			// each full pass.
			Uri path = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), path);
			r.play();
		}

		private void info (String id){
			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();		//get Database
			try {
				// Reads the header for one saved list; when several rows match, the scan count
				// (column 6) and date (column 7) of the last row win.
				session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id='" + id + "'", null);
				session_cursor.moveToFirst();

				if (session_cursor != null) {
					if (session_cursor.moveToFirst()) {
						do {
							totalscan = session_cursor.getString(6);
							date = session_cursor.getString(7);

						} while (session_cursor.moveToNext());
					}
				}
			} catch (SQLiteException mSQLException) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				session_cursor.close();
				session_db.close();
			}

			// A scan count of "0" or "1" shows the created-preset label; any other value is shown
			// after the scan-time label, separated by a non-breaking space.
			if (totalscan.equals("1") || totalscan.equals("0")) {
				TextView totalscanh = (TextView) findViewById(R.id.totalscan);
				totalscanh.setText(getResources().getString(R.string.createdpreset));
			} else {
				TextView totalscanh = (TextView) findViewById(R.id.totalscan);
				totalscanh.setText(getResources().getString(R.string.scantime) + "\u00a0" + totalscan);
			}
			TextView dateh = (TextView) findViewById(R.id.date);
			dateh.setText(date);
		}


		private void listadapter () {
			// Rebuilds everything for savelist_id: the header through info, the frequencies into
			// laserarr through getlaser, then the element rows. It is called from onCreate, the
			// spinner and onResume, so it starts from cleared lists.
			elementlist.clear();
			laserarr.clear();

			info(String.valueOf(savelist_id));
			getlaser(String.valueOf(savelist_id));

			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();		//get Database
			try {
				// Element rows of this list: column 0 is the element id, 3 the element_t value, 4
				// the minutes and 5 the seconds, collected in query order.
				session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='" + savelist_id + "'", null);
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
			} catch (SQLiteException mSQLException) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				session_cursor.close();
				session_db.close();
			}


			elements = elementarray.toArray(new String[elementarray.size()]);
			elementst = elementarrayt.toArray(new String[elementarrayt.size()]);
			// All four scratch lists grow in the same loop, so sizing by elementarrayt fits each
			// of them.
			elementmin = elementarraymin.toArray(new String[elementarrayt.size()]);
			elementsec = elementarraysec.toArray(new String[elementarrayt.size()]);

			// Cleared after copying so the next call does not append to old rows.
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

			list_viewcate = (ListView) findViewById(R.id.listview);


			// The adapter binds element_id and element_t, but getView replaces both texts with the
			// library name, time offset and frequency.
			categorieslist = new SimpleAdapter(this,
					elementlist,
					R.layout.row_listincludenumber,
					new String[]{"element_id", "element_t"},
					new int[]{R.id.list, R.id.num}) {

				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {

					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.row_listincludenumber, null);
					}

					//element select
					String getid = elementlist.get(position).get("element_id");
					// Each row looks up its name and color in the library database, so every
					// redraw runs two queries per visible row.
					String name = getname(getid);
					//element color
					String elementcol = getelecol(getid);
					final TextView list_category = (TextView) convertView.findViewById(R.id.list);

					// element_t of the last row is the reference. When it is non-zero, each row
					// shows its own element_t minus it: values 10, 25, 40 show (-30), (-15), (0).
					// When it is zero, the bracket is left out.
					int lasttime = Integer.parseInt(elementlist.get(elementlist.size() - 1).get("element_t"));

					if (lasttime != 0) {
						// laserarr is filled by a separate query on the same list and read by
						// position, so row i shows laserarr entry i.
						list_category.setText(name + " (" + String.valueOf(Integer.parseInt(elementlist.get(position).get("element_t")) - lasttime) + ") " + laserarr.get(position).toString() + " Hz");
					} else {
						list_category.setText(name + " " + laserarr.get(position).toString() + " Hz");
					}
					final TextView numbercategory = (TextView) convertView.findViewById(R.id.num);
					numbercategory.setText(elementlist.get(position).get("element_min") + " : " + elementlist.get(position).get("element_sec"));

					// Column 8 of the element's library row is parsed as a color for both texts.
					list_category.setTextColor(Color.parseColor(elementcol));
					numbercategory.setTextColor(Color.parseColor(elementcol));

					return convertView;
				}

			};

			list_viewcate.setAdapter(categorieslist);


			//click to light
			list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// A row click sends "J", the upper-cased color code and this row's frequency
					// when connected; playback drives this too through performItemClick.
					String getid = elementlist.get(position).get("element_id").toString();
					String blucode = getcolor(getid);
					String upBlucode = blucode.toUpperCase();
					String laser = laserarr.get(position).toString();

					if (connectstat == 1) {
						bt.send("J" + upBlucode + laser);
					}
				}
			});

			//long click
			list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   int position, long id) {

					// A long press while playing pauses before the menu opens, keeping
					// storeoldposition and setting checkpause to 1; this pause sends "J#000000"
					// without lightaldefv.
					if (checkplaybtn == 1 || checkpause == 1) {
						if (countcheck != 0) {
							countcheck = 0;
							Count.cancel();
						}
						presetprocess.cancel(true);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
						text4.setText(getResources().getString(R.string.play));
						imgButton4.setImageResource(R.drawable.icoplay);
						if (connectstat == 1) {
							bt.send("J#000000");
						}
						checkpause = 1;
						checkplaybtn = 0;
						numcountdown.setText("");
						running.setVisibility(View.GONE);
					}


					String getid = elementlist.get(position).get("element_id").toString();
					String headnae = getname(getid);
					String[] eledes = checkdes(getid);


					// A non-empty description gives the three-item menu with Description;
					// otherwise the two-item menu without it is used.
					if (eledes[0] != null) {
						if (!eledes[0].isEmpty()) {
							popup(position, headnae, eledes[0], eledes[1]);
						} else {
							popup1(position, headnae);
						}
					} else {
						popup1(position, headnae);
					}


					// Returning true consumes the long press, so no item click follows.
					return true;
				}
			});

			list_viewcate.invalidateViews();
		}


		private void initiatePopupWindow (String heade, String AMIdesc, String AMremark){
			try {
				LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflator.inflate(R.layout.screen_popup,
						(ViewGroup) findViewById(R.id.popup_element));
				// Focusable popup 50 px smaller than the screen in each dimension, centred; its
				// close button dismisses it through cancel_button_click_listener.
				pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
				pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

				TextView nameep = (TextView) layout.findViewById(R.id.txtView);
				nameep.setText(heade);
				TextView descep = (TextView) layout.findViewById(R.id.des);
				descep.setText(AMIdesc);
				TextView remaep = (TextView) layout.findViewById(R.id.rem);
				// A null or empty remark shows "-".
				if (AMremark != null) {
					if (!AMremark.isEmpty()) {
						remaep.setText(AMremark);
					} else {
						remaep.setText("-");
					}
				} else {
					remaep.setText("-");
				}


				btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
				btnClosePopup.setOnClickListener(cancel_button_click_listener);

			} catch (Exception e) {
				// Any failure while building the popup is only printed, so no popup appears.
				e.printStackTrace();
			}
		}

		private String[] checkdes (String id){
			helper_library = new DbHelperLibrary(this);
			sql_library = helper_library.getWritableDatabase();

			String value = null;
			String elementdesc = null;
			String elementremark = null;
			try {
				// Description is column 3 and remark column 4 of the matching library row. With no
				// match both stay null, which the caller treats like an empty description.
				cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + id + "'", null);
				cursor_library.moveToFirst();

				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
							value = cursor_library.getString(3);
							elementdesc = value;
							value = cursor_library.getString(4);
							elementremark = value;
						} while (cursor_library.moveToNext());
					}
				}
			} catch (SQLiteException mSQLException) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				cursor_library.close();
				sql_library.close();
			}
			return new String[]{elementdesc, elementremark};
		}

		private String getname (String id){
			helper_library = new DbHelperLibrary(this);
			sql_library = helper_library.getWritableDatabase();

			String eletname = null;
			try {
				// The name is column 2; if several rows match the last one is returned, and null
				// if none match.
				cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + id + "'", null);
				cursor_library.moveToFirst();

				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
							eletname = cursor_library.getString(2);
						} while (cursor_library.moveToNext());
					}
				}
			} catch (SQLiteException mSQLException) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				cursor_library.close();
				sql_library.close();
			}
			return eletname;
		}

		private String getcolor (String id){
			helper_library = new DbHelperLibrary(this);
			sql_library = helper_library.getWritableDatabase();

			String bluecolor = null;
			try {
				cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + id + "'", null);
				cursor_library.moveToFirst();

				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
							// Column 8 of the element row, the same value getelecol reads; null
							// when no row matches.
							bluecolor = cursor_library.getString(8);
						} while (cursor_library.moveToNext());
					}
				}
			} catch (SQLiteException mSQLException) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				cursor_library.close();
				sql_library.close();
			}
			return bluecolor;
		}

	private void getlaser (String id){
		// Cleared first, then filled with column 6 of each session_element row of the list in
		// query order, so entry i pairs with row i that listadapter builds.
		laserarr.clear();

		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();        //get Database
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='" + id + "'", null);
			session_cursor.moveToFirst();

			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						laserarr.add(session_cursor.getString(6));
					} while (session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException mSQLException) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
			session_db.close();
		}
	}


		/**
		 * Dismisses pwindo, the popup most recently opened by initiatePopupWindow.
		 */
		private OnClickListener cancel_button_click_listener = new OnClickListener() {
			public void onClick(View v) {
				pwindo.dismiss();
			}
		};

		//////////////////


		private void popup ( final int positionclick, final String headnae, final String
		des, final String rem){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.propertities));
			// Indexes follow menuitems: 0 opens the description popup, 1 manual frequency entry, 2
			// the library picker.
			builder.setItems(menuitems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						initiatePopupWindow(headnae, des, rem);
					} else if (which == 1) {
						manualfrepop(positionclick);
					} else if (which == 2) {
						// optionfreqlibrary must fill optfreqlibra before popupfrelibrary builds
						// its dialog from it.
						optionfreqlibrary();
						popupfrelibrary(positionclick, headnae);
					}
				}
			});
			builder.show();
		}

		private void popup1 ( final int positionclick, final String headnae){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.propertities));
			builder.setItems(colors1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						manualfrepop(positionclick);
					} else if (which == 1) {
						optionfreqlibrary();
						popupfrelibrary(positionclick,headnae);
					}
				}
			});
			builder.show();
		}

		private void popupfrelibrary ( final int positionclick,final String headnae){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.propertities));
			builder.setItems(optfreqlibra, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					//category id
					String frelib = freqlibid.get(which).toString();
					// freqlibid and optfreqlibra are filled in the same loop, so the clicked index
					// maps to the category id. optionfreqelement then overwrites both, and it must
					// run before popupelement builds its dialog.
					optionfreqelement(frelib);
					popupelement(positionclick);
				}
			});
			builder.show();
		}

		private void popupelement ( final int positionclick){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.propertities));
			builder.setItems(optfreqlibra, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// freqlilocte was filled in the same loop and order as optfreqlibra, so the
					// clicked index gives the frequency.
					String con_freq = freqlilocte.get(which).toString();

					String getid = elementlist.get(positionclick).get("element_id").toString();
					String blucode = getcolor(getid);
					if (connectstat == 1) {
						// Unlike the row click, the color code is sent as stored, without
						// upper-casing.
						bt.send("J" + blucode + con_freq);
					}
					// The chosen frequency is saved to the session row, put into laserarr and
					// shown on redraw, so later row clicks and playback use the new value.
					recolor(getid,	String.valueOf(savelist_id), con_freq);
					laserarr.set(positionclick, con_freq);
					list_viewcate.invalidateViews();
				}
			});
			builder.show();
		}


		private void manualfrepop ( final int position){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.frequency));
			builder.setMessage(getResources().getString(R.string.messagefreq));

			// Set up the input
			final EditText input = new EditText(this);
			// Signed decimal number input
			input.setText("0");
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			builder.setView(input);

			// Set up the buttons
			builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The typed text is used as is, with no check, so an empty box sends and
					// stores an empty frequency.
					String con_freq = input.getText().toString();
					String getid = elementlist.get(position).get("element_id").toString();
					String blucode = getcolor(getid);
					laserarr.set(position, con_freq);
					if (connectstat == 1) {
						bt.send("J" + blucode + con_freq);
					}
					// Hides the keyboard opened for the text box.
					InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					recolor(getid,	String.valueOf(savelist_id), con_freq);
					laserarr.set(position, con_freq);
					list_viewcate.invalidateViews();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			manualfreq = builder.create();
			manualfreq.show();
		}


		private void recolor (String elementid, String savelistid,String color){
			// Writes the value into the color column of the session_element rows matching both the
			// saved list and the element id, so an element repeated in the list changes in all its
			// places.
			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();            //get Database


			ContentValues dataToUpdate;
			dataToUpdate = new ContentValues();
			dataToUpdate.put("color", color);
			session_db.update("session_element", dataToUpdate, "savelist_id = ? AND element_id = ?", new String[]{savelistid, elementid});
			session_db.close();


		}

		private String getelecol (String id){
			helper_library = new DbHelperLibrary(this);
			sql_library = helper_library.getWritableDatabase();

			String check = null;
			try {
				// Same query as getcolor; getView passes the result to Color.parseColor.
				cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '" + id + "'", null);
				cursor_library.moveToFirst();

				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
							check = cursor_library.getString(8);
						} while (cursor_library.moveToNext());
					}
				}
			} catch (SQLiteException mSQLException) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				cursor_library.close();
				sql_library.close();
			}
			return check;
		}

		private void datapulling () {


			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();        //get Database
			try {
				// The profile image path is column 11 of session_info; database errors are ignored
				// here, leaving profiles null.
				session_cursor = session_db.rawQuery("SELECT * FROM session_info WHERE session_id='" + session_id + "'", null);
				session_cursor.moveToFirst();

				if (session_cursor != null) {
					if (session_cursor.moveToFirst()) {
						do {

							profiles = session_cursor.getString(11);


						} while (session_cursor.moveToNext());
					}
				}
			} catch (SQLiteException mSQLException) {
			} finally {
				session_cursor.close();
				session_db.close();
			}
		}


		private void optionfreqlibrary() {
			// Reset before the query, so a failed read leaves an empty menu instead of the
			// previous one.
			optfreqlibra = new CharSequence[] {};
			freqlibid.clear();
			freqlib.clear();
			freqlilocte.clear();

			helper_library = new DbHelperLibrary(this);
			sql_library = helper_library.getWritableDatabase();
			try {

				// Categories are the list rows with group_id 11: column 0 is the id passed on to
				// optionfreqelement and column 2 is the name shown.
				cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like " + 11, null);
				cursor_library.moveToFirst();

				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
							String category = cursor_library.getString(2);
							String category_id = cursor_library.getString(0);
							freqlibid.add(category_id);
							freqlib.add(category);
						} while (cursor_library.moveToNext());
					}
				}
			} catch (SQLiteException mSQLException) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				cursor_library.close();
				sql_library.close();
			}

			optfreqlibra = freqlib.toArray(new CharSequence[freqlib.size()]);
		}


		private void optionfreqelement(String listid){
			optfreqlibra = new CharSequence[] {};
			freqlibid.clear();
			freqlib.clear();
			freqlilocte.clear();

			helper_library = new DbHelperLibrary(this);
			sql_library = helper_library.getWritableDatabase();
			try {
				// For each element of the category, column 2 is the name and column 8 is the value
				// shown with " Hz" and kept in freqlilocte for sending.
				cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like  '"+listid+"'", null);
				cursor_library.moveToFirst();

				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
							String category_location = cursor_library.getString(8);
							String category = cursor_library.getString(2);
							String category_id = cursor_library.getString(0);
							freqlibid.add(category_id);

							freqlib.add(category + " " + category_location + " Hz");
							freqlilocte.add(category_location);
						} while (cursor_library.moveToNext());
					}
				}
			} catch (SQLiteException mSQLException) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				cursor_library.close();
				sql_library.close();
			}

			optfreqlibra = freqlib.toArray(new CharSequence[freqlib.size()]);
		}


		private void clearblu () {
			// Stops the serial service and drops the link; called on exit and in onDestroy.
			bt.stopService();
			bt.disconnect();

		}

		//turnoff Bluetooth
		@Override
		public void onDestroy () {
			super.onDestroy();
			// bt exists only when a device name was set, so the link is closed only in that case.
			if (!mlight.equals("No device")) {
				clearblu();
			}

		}

		@Override
		public boolean onKeyDown ( int keyCode, KeyEvent event){
			// The back key follows the same rules as the on-screen back button and consumes the
			// event.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (connectstat == 1) {
					alert.show();
				} else {
					if (checkplaybtn == 1 || checkpause == 1) {
						if (countcheck != 0) {
							countcheck = 0;
							Count.cancel();
						}
						presetprocess.cancel(true);
					}
					getback = 1;
					finish();

				}
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		protected void onPause () {
			super.onPause();
		// Leaving any other way than through the app's own exits or the timer screen cancels
		// playback and ends the activity.
		if (getback == 0) {
			if (checkplaybtn == 1 || checkpause == 1) {
				if (countcheck != 0) {
					countcheck = 0;
					Count.cancel();
				}
				presetprocess.cancel(true);
			}

			finish();
		}
	}

		@Override
		public void onResume () {
			super.onResume();

			// Clearing getback here means only a new deliberate exit can keep onPause from
			// finishing.
			getback = 0;
			// If the connect dialog is already up it stays up after the reload; otherwise it is
			// shown only while listadapter runs.
			boolean loading = dialog.isShowing();
			dialog.show();

			//element data database
			listadapter();
			if (!loading) {
				dialog.dismiss();
			}
		}


		/**
		 * Waits out the interval between passes in the background, then starts the next pass.
		 * It is held in presetprocess, so cancel(true) ends the wait and no new pass starts.
		 */
		private class waiting extends AsyncTask<Integer, Void, Void> {

			@Override
			protected Void doInBackground(Integer... secs) {
				try {
					// secs[0] is the interval in seconds; 0 gives no wait.
					Thread.sleep(secs[0] * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				// Restarts the countdown and the first step; the caller has already reset
				// storeoldposition to 0.
				counting();
				presetprocess = new playing().execute();
			}
		}

		private class playing extends AsyncTask<String, Void, Void> {


			@Override
			protected void onPreExecute() {
				// Selects the current row and fires its item click, which sends that element's
				// command when connected.
				list_viewcate.requestFocusFromTouch();
				list_viewcate.setSelection(storeoldposition);
				list_viewcate.performItemClick(list_viewcate.getAdapter().getView(storeoldposition, null, null), storeoldposition, storeoldposition);

				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(String... arg0) {

				try {
					// Holds the element for its minutes*60 plus seconds, so "1" and "30" sleep
					// 90000 ms. cancel(true) interrupts this sleep, and a cancelled AsyncTask
					// calls onCancelled instead of onPostExecute, so no next step starts.
					Thread.sleep(((Integer.valueOf(elementmin[storeoldposition]) * 60) + Integer.valueOf(elementsec[storeoldposition])) * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				// With elements left, the task advances and chains the next step; otherwise the
				// pass is over and the sound plays.
				if (storeoldposition < elements.length - 1) {
					storeoldposition++;
					presetprocess = new playing().execute();
				} else {
					noticsound();

					// Repeat reads the interval (blank means 0) and sends the "J#000000" command
					// only when it is non-zero, then waits and restarts from the first element.
					// Repeat never ends on its own.
					if (repeat == 1) {    //repeat
						int stoptimem = 0;
						if (intervaltim.getText().toString().trim().length() != 0) {
							int stoptime = Integer.parseInt(intervaltim.getText().toString());
							stoptimem = stoptime;
							if (stoptime != 0) {
								if (connectstat == 1) {
									bt.send("J#000000" + String.valueOf(lightaldefv));
								}
							}
						}
						storeoldposition = 0;
						presetprocess = new waiting().execute(stoptimem);
					} else if (brust == 1) {    //brust
						int brustv = 0;
						if (brusttim.getText().toString().trim().length() != 0) {
							brustv = Integer.parseInt(brusttim.getText().toString());
						}

						// Burst counts passes in the burst field, which is decremented after each
						// pass while it is above 1. Example: "3" runs a second pass (field becomes
						// 2), a third (field becomes 1), then stops, three passes in all.
						if (brustv > 1) {
							int stoptimem = 0;
							if (intervaltim.getText().toString().trim().length() != 0) {
								int stoptime = Integer.parseInt(intervaltim.getText().toString());
								stoptimem = stoptime;
								if (stoptime != 0) {
									if (connectstat == 1) {
										bt.send("J#000000" + String.valueOf(lightaldefv));
									}
								}
							}
							storeoldposition = 0;
							brusttim.setText(String.valueOf(brustv - 1));
							presetprocess = new waiting().execute(stoptimem);
						} else {
							// Last burst pass: stops as at a normal end and clears the burst
							// checkbox.
							if (connectstat == 1) {
								bt.send("J#000000" + String.valueOf(lightaldefv));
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

					} else {
						// No mode set: the session ends and returns to the stopped state.
						if (connectstat == 1) {
							bt.send("J#000000" + String.valueOf(lightaldefv));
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
