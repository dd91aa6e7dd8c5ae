/*
 * Lets the user pick a list from the local SQLite library, shows that list's elements, and sends a
 * code for a tapped element over a Bluetooth serial link to the device saved in the "setting"
 * preferences. onCreate sets the locale, fills the spinner, and starts the connection. Choosing a
 * list runs listviewcre, which refills elementlist and laserarr, the row data and per-row colour
 * choices. Taps send a colour-prefixed code. Long presses read the element's text through checkdes
 * and open popup or chooselaser. While connected, leaving goes through the keep/discard dialog
 * alertb, and getback decides whether onPause finishes the activity.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RStarManual extends Activity {

	private Button btnClosePopup;
	private ListView list_viewcate = null;
	/**
	 * Display size captured in onCreate; initiatePopupWindow sizes its popup 50 pixels smaller in
	 * each direction.
	 */
	private int swidth, sheight;
	/**
	 * Helper, database and cursor are shared by every query method; each method builds a new
	 * helper, opens the database and closes both in its finally block, so only one query may be in
	 * progress at a time.
	 */
	private DbHelperLibrary helper_library;
	private SQLiteDatabase sql_library;
	private Cursor cursor_library;
	/**
	 * Loading dialog, shown while the Bluetooth connection is pending and during the delayed exit
	 * after alertb.
	 */
	private Dialog dialog;
	private BluetoothSPP bt;
	private PopupWindow pwindo;

	/**
	 * One map per element row of the selected list, with keys element_name, element_location and
	 * element_id; its indices match list view positions and laserarr.
	 */
	private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
	/**
	 * Replaced with a fresh map for every row in listviewcre, so each entry of elementlist owns
	 * its own map.
	 */
	private HashMap<String, String> elementmap = new HashMap<String, String>();
	/**
	 * Becomes 1 in onDeviceConnected; while 1, taps and colour choices send codes and leaving
	 * shows alertb instead of navigating at once.
	 */
	private int connectstat = 0;
	private AlertDialog alertb;
	/**
	 * Destination used after alertb: 0 opens MainActivity, any other value (1 from imageButton3, 3
	 * from the back key) opens RStarMain.
	 */
	private int wayb = 0;
	/**
	 * Set to 1 before each deliberate navigation; onPause finishes this activity only while it is
	 * still 0, and onResume clears it.
	 */
	private int getback = 0;
	/**
	 * Given by the intent when "pre" is non-zero, and passed back to RStarMain together with
	 * pre=2.
	 */
	private String[] listpre, indexpre;
	private int prescen = 0;
	/**
	 * Language index 0 to 6 read from preferences; onCreate maps it to a locale.
	 */
	private int lang;
	/**
	 * Colour choice per row as "1" to "7", equal to the opt index plus one and to the digit in the
	 * "#0N" prefix sent to the device.
	 */
	private ArrayList<String> laserarr = new ArrayList<String>();
	/**
	 * Saved device identifier handed to autoConnect; the default "No device" means none was set
	 * up, and then bt is never created.
	 */
	private String wstar;
	/**
	 * Id of the list chosen in the spinner, forwarded to RStarCreatePreset by imageButton4.
	 */
	private String current_id;
	/**
	 * menuitems order matters to popup: index 0 opens the description popup, index 1 the colour
	 * choice. opt holds the seven colour labels in laserarr order.
	 */
	private CharSequence menuitems[],opt[];
	/**
	 * List id from the intent that the spinner selects first.
	 */
	private String list_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// permitAll turns off StrictMode checks for this thread, so the database work done in
		// onCreate and the list listeners on the main thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"setting", 0);
		lang = prefs.getInt("language", 0);
		wstar = prefs.getString("wstar", "No device");
		
		// Example: lang 1 gives zh_TW and lang 3 gives ru_RU; a value outside 0 to 6 leaves
		// conf.locale unset. The configuration is applied before any string lookup or
		// setContentView, so labels resolve in the chosen language.
		Configuration conf = new Configuration();
		if (lang == 0)
			conf.locale = Locale.ENGLISH;
		else if (lang == 1)
			conf.locale = new Locale("zh", "TW");
		else if (lang == 2)
			conf.locale = Locale.JAPANESE;
		else if (lang == 3)
			conf.locale = new Locale("ru", "RU");
		else if (lang == 4)
			conf.locale = new Locale("hu", "HU");
		else if (lang == 5)
			conf.locale = new Locale("vi", "VN");
		else if (lang == 6)
			conf.locale = Locale.CHINESE;
		getResources().updateConfiguration(conf, null);
		
		menuitems = new CharSequence[] {
				getResources().getString(R.string.description),
				getResources().getString(R.string.lightselection) };
		
		// Position 0 (white) becomes "1" in laserarr, is sent as "#01" and is drawn as #ffffff;
		// each later position follows the same pattern up to cyan as "7".
		opt = new CharSequence[] {
				getResources().getString(R.string.cwhite),
				getResources().getString(R.string.cred),
				getResources().getString(R.string.cgreen),
				getResources().getString(R.string.cblue),
				getResources().getString(R.string.cyellow),
				getResources().getString(R.string.cmagenta),
				getResources().getString(R.string.ccyan)};
		setContentView(R.layout.activity_starmanual);
		Display display = getWindowManager().getDefaultDisplay();
		swidth = display.getWidth();
		sheight = display.getHeight();
		// Not cancelable by touch or back, so only code paths that call dismiss close it.
		dialog = new Dialog(RStarManual.this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		Intent intent = getIntent();
		prescen = intent.getIntExtra("pre", 0);
		listpre = intent.getStringArrayExtra("list");
		indexpre = intent.getStringArrayExtra("index");
		list_id = intent.getStringExtra("list_id");
		Spinner listselector = (Spinner) findViewById(R.id.listselector);
		final ArrayList<String> myListop = new ArrayList<String>();
		final ArrayList<String> myListname = new ArrayList<String>();
		// With a non-zero "pre" extra, the list ids come from the intent and each name is looked
		// up separately. Otherwise every list in group 6 is read. Either way, myListop (ids) and
		// myListname (names) stay index-aligned with the spinner positions.
		if (prescen != 0) {
			for (int i = 0; i < listpre.length; i++) {
				myListop.add(listpre[i]);
				myListname.add(getlistname(listpre[i]));
			}
		} else {
			helper_library = new DbHelperLibrary(RStarManual.this);
			sql_library = helper_library.getWritableDatabase();// Database
			try {
				// Column 0 is the list id and column 2 the list name; each row adds one entry to
				// both spinner lists.
				cursor_library = sql_library
						.rawQuery("SELECT * FROM list Where group_id like 6",
								null);
				cursor_library.moveToFirst();
				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
							myListop.add(cursor_library.getString(0));
							myListname.add(cursor_library.getString(2));
						} while (cursor_library.moveToNext());
					}
				}
			}

			catch (SQLiteException se) {
				Toast toast = Toast.makeText(
						getApplicationContext(),
						getResources()
								.getString(R.string.cannotconnectdatabase),
						Toast.LENGTH_SHORT);
				toast.show();
			}

			finally {
				// Runs even after an SQLiteException, so the database is closed on both paths.
				cursor_library.close();
				sql_library.close();
			}
		}

		

		ArrayAdapter<String> adap = new ArrayAdapter<String>(RStarManual.this,
				android.R.layout.simple_spinner_item, myListname) {
			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}

			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				return super.getDropDownView(position, convertView, parent);
			}
		};

		
		
		adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listselector.setAdapter(adap);
		// The listener attached next receives this initial selection once the spinner lays out, so
		// the element list is built without a user tap.
		listselector.setSelection(myListop.indexOf(list_id));
		listselector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				// listviewcre also assigns list_viewcate, so invalidateViews afterwards acts on
				// the list view it has just set up.
				listviewcre(myListop.get(arg2));
				current_id = myListop.get(arg2);
				list_viewcate.invalidateViews();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		// Stays up until the connection succeeds or fails; with no saved device it is dismissed
		// again right away.
		dialog.show();// popup connecting

		if (wstar.equals("No device")) {
			Toast toast = Toast.makeText(getApplicationContext(), getResources()
					.getString(R.string.setupdivce), Toast.LENGTH_LONG);
			toast.show();
			dialog.dismiss();
		} else {
			// The service is set up and started before autoConnect, and the listener below reports
			// the outcome.
			bt = new BluetoothSPP(RStarManual.this);
			bt.setupService();
			bt.startService(false);
			bt.autoConnect(wstar);

			bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
				// Marks the link as usable for sending and for the exit dialog, and keeps the
				// screen on while connected.
				public void onDeviceConnected(String name, String address) {
					connectstat = 1;
					dialog.dismiss();
					getWindow()
							.addFlags(
									android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				public void onDeviceDisconnected() {

				}

				// On failure the service is stopped and connectstat stays 0, so later exits
				// navigate directly.
				public void onDeviceConnectionFailed() {
					dialog.dismiss();
					clearblu();
					Toast toast = Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.failtoconnectrainbow),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}

		// Shown only while connected. Both buttons stop Bluetooth, show the loading dialog, and
		// after a delay finish this activity and open the screen chosen by wayb.
		AlertDialog.Builder builder5 = new AlertDialog.Builder(RStarManual.this);
		builder5.setTitle(getResources().getString(R.string.app_name));
		builder5.setMessage(getResources().getString(
				R.string.doyouwantkeeppattern));
		builder5.setPositiveButton(
				getResources().getString(R.string.keep),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Keep disconnects without sending anything further to the device.
						clearblu();

						dialog.show();
						Handler handler = new Handler();
						// After 2000 ms the loading dialog closes and navigation happens; getback
						// is set first so onPause does not also finish the activity.
						handler.postDelayed(new Runnable() {
							public void run() {
								dialog.dismiss();
								if (wayb == 0) {
									getback = 1;
									finish();
									Intent ls = new Intent(
											RStarManual.this,
											MainActivity.class);
									overridePendingTransition(
											R.anim.slide_up_info, R.anim.no_change);
									startActivity(ls);
								} else {
									getback = 1;
									finish();
									Intent ls = new Intent(RStarManual.this,
											RStarMain.class);
									overridePendingTransition(
											R.anim.slide_up_info, R.anim.no_change);
									// The preset extras go back only when this screen was opened
									// with them.
									if (prescen != 0) {
										ls.putExtra("pre", 2);
										ls.putExtra("list", listpre);
										ls.putExtra("index", indexpre);
									}
									startActivity(ls);
								}
							}
						}, 2000);

						arg0.dismiss();
					}
				});
		builder5.setNegativeButton(
				getResources().getString(R.string.discard),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						// Discard first sends "#000000", then waits 1500 ms before clearblu and a
						// further 2000 ms before navigating, about 3.5 seconds in total.
						bt.send("#000000");
						dialog.show();
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							public void run() {
								clearblu();
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									public void run() {
										dialog.dismiss();
										if (wayb == 0) {
											getback = 1;
											finish();
											Intent ls = new Intent(
													RStarManual.this,
													MainActivity.class);
											overridePendingTransition(
													R.anim.slide_up_info,
													R.anim.no_change);
											startActivity(ls);
										} else {
											getback = 1;
											finish();
											Intent ls = new Intent(
													RStarManual.this,
													RStarMain.class);
											overridePendingTransition(
													R.anim.slide_up_info,
													R.anim.no_change);
											if (prescen != 0) {
												ls.putExtra("pre", 2);
												ls.putExtra("list", listpre);
												ls.putExtra("index", indexpre);
											}
											startActivity(ls);
										}

									}
								}, 2000);
							}
						}, 1500);
					}
				});

		alertb = builder5.create();

		ImageButton imageButton3 = (ImageButton) findViewById(R.id.imageButton3);
		imageButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// While connected, the exit goes through alertb with RStarMain as target;
				// otherwise it navigates there at once.
				if (connectstat == 1) {
					wayb = 1;
					alertb.show();
				} else {
					getback = 1;
					finish();
					Intent ls = new Intent(RStarManual.this, RStarMain.class);
					overridePendingTransition(R.anim.slide_up_info,
							R.anim.no_change);
					if (prescen != 0) {
						ls.putExtra("pre", 2);
						ls.putExtra("list", listpre);
						ls.putExtra("index", indexpre);
					}
					startActivity(ls);
				}
			}
		});
		ImageButton btnback = (ImageButton) findViewById(R.id.imageButton2);
		btnback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// While connected, alertb is shown with wayb 0 so the exit lands on MainActivity.
				if (connectstat == 1) {
					wayb = 0;
					alertb.show();
				} else {
					getback = 1;
					finish();
					Intent ls = new Intent(RStarManual.this, MainActivity.class);
					overridePendingTransition(R.anim.slide_up_info,
							R.anim.no_change);
					startActivity(ls);
				}
			}
		});
		ImageButton imageButton4 = (ImageButton) findViewById(R.id.imageButton4);
				imageButton4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						
				                	// getback stops onPause from finishing this screen, so it
				                	// stays beneath RStarCreatePreset, which receives the
				                	// currently selected list id.
				                	getback = 1;
				            		Intent ls = new Intent(RStarManual.this, RStarCreatePreset.class);
				            		overridePendingTransition(R.anim.slide_down_info,
				            				R.anim.no_change);
				            		ls.putExtra("list_id", current_id);
				            		startActivity(ls);
					}
					});

	}

	/**
	 * Guarded by the same check that decides whether bt is created; onDestroy and both alertb
	 * paths call it, so it can run more than once per session.
	 */
	private void clearblu() {
		if (!wstar.equals("No device")) {
			bt.stopService();
			bt.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearblu();
	}

	// popup control
	private void initiatePopupWindow(String headName, String des, String rem) {
		try {
			// We need to get the instance of the LayoutInflater, use the
			// context of this activity
			LayoutInflater inflater = (LayoutInflater) RStarManual.this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflate the view from a predefined XML layout
			View layout = inflater.inflate(R.layout.screen_popup,
					(ViewGroup) findViewById(R.id.popup_element));
			// Width and height are 50 pixels under the display size; the last argument makes the
			// popup focusable.
			pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
			// display the popup in the center
			pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

			TextView txtView = (TextView) layout.findViewById(R.id.txtView);
			txtView.setText(headName);
			TextView txtDes = (TextView) layout.findViewById(R.id.des);
			txtDes.setText(des);
			TextView txtRem = (TextView) layout.findViewById(R.id.rem);
			// A null or empty remark is shown as "-".
			if (rem == null || rem.isEmpty()) {
				txtRem.setText("-");
			} else {
				txtRem.setText(rem);
			}
			btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
			btnClosePopup.setOnClickListener(cancel_button_click_listener);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Dismisses whichever popup initiatePopupWindow created most recently, since pwindo is
	 * replaced on every call.
	 */
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			pwindo.dismiss();

		}
	};

	// library for content
	private String[] checkdes(String elemid) {
		// Returns {description, remark} from columns 3 and 4 of the element row whose id matches;
		// if several rows match the last one wins, and if none match both values are null.
		String des = null;
		String rem = null;

		helper_library = new DbHelperLibrary(RStarManual.this);
		sql_library = helper_library.getWritableDatabase();// Database
		try {
			cursor_library = sql_library
					.rawQuery(
							"SELECT * FROM element Where element_id like ?",
							new String[] { String.valueOf(elemid) });
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {

						des = cursor_library.getString(3);
						rem = cursor_library.getString(4);
					} while (cursor_library.moveToNext());
				}
			}
		}

		catch (SQLiteException se) {
			Toast toast = Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT);
			toast.show();
		}

		finally {
			cursor_library.close();
			sql_library.close();
		}

		return new String[] { des, rem };
	}

	private String getlistname(String listid) {
		// Returns column 2 of the matching list row, the last one if several match, or null when
		// none match.
		String data = null;

		helper_library = new DbHelperLibrary(RStarManual.this);
		sql_library = helper_library.getWritableDatabase();// Database
		try {
			cursor_library = sql_library
					.rawQuery(
							"SELECT * FROM list Where list_id like ?",
							new String[] { String.valueOf(listid) });
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						data = cursor_library.getString(2);
					} while (cursor_library.moveToNext());
				}
			}
		}

		catch (SQLiteException se) {
			Toast toast = Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT);
			toast.show();
		}

		finally {
			cursor_library.close();
			sql_library.close();
		}

		return data;
	}

	private void popup(final int position, final String pname,
			final String des, final String rem) {
		// Two-item menu for a long-pressed element: item 0 shows its description and remark, item
		// 1 opens the colour choice for that row.
		AlertDialog.Builder builder5 = new AlertDialog.Builder(RStarManual.this);
		builder5.setTitle(getResources().getString(R.string.propertities));
		builder5.setItems(menuitems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0){
					initiatePopupWindow(pname, des, rem);
				}else{
					chooselaser(position);
				}
			}
		});
		builder5.show();
	}
	
	private void chooselaser(final int positionclick) {
		AlertDialog.Builder builder5 = new AlertDialog.Builder(RStarManual.this);
		builder5.setTitle(getResources()
				.getString(R.string.lightselection));
		builder5.setItems(opt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The chosen index 0 to 6 is stored as "1" to "7"; for example blue (index 3)
				// stores "4". The row is redrawn in the new colour and, when connected, "#04" plus
				// the uppercased location is sent at once.
				laserarr.set(positionclick,
						String.valueOf(item + 1));
				list_viewcate.invalidateViews();
				String colorcode = elementlist.get(positionclick)
						.get("element_location").toString().toUpperCase();
				Log.i("SendINFO", colorcode);
				if (connectstat == 1) {
					if (laserarr.get(positionclick).equals("1")) {
						bt.send("#01" + colorcode);
					} else if (laserarr.get(positionclick).equals(
							"2")) {
						bt.send("#02" + colorcode);
					} else if (laserarr.get(positionclick).equals(
							"3")) {
						bt.send("#03" + colorcode);
					} else if (laserarr.get(positionclick).equals(
							"4")) {
						bt.send("#04" + colorcode);
					} else if (laserarr.get(positionclick).equals(
							"5")) {
						bt.send("#05" + colorcode);
					} else if (laserarr.get(positionclick).equals(
							"6")) {
						bt.send("#06" + colorcode);
					} else if (laserarr.get(positionclick).equals(
							"7")) {
						bt.send("#07" + colorcode);
					}
				}
			}
		});
		builder5.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While connected, back shows alertb with wayb 3 and is consumed; otherwise this screen
		// opens RStarMain and still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (connectstat == 1) {
				wayb = 3;
				alertb.show();
				return true;
			} else {
				getback = 1;
				finish();
				Intent ls = new Intent(RStarManual.this, RStarMain.class);
				overridePendingTransition(R.anim.slide_up_info,
						R.anim.no_change);
				if (prescen != 0) {
					ls.putExtra("pre", 2);
					ls.putExtra("list", listpre);
					ls.putExtra("index", indexpre);
				}
				startActivity(ls);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void listviewcre(final String id) {

		// Both lists are cleared together so their indices stay aligned; every row then starts at
		// "1", so colour choices reset to white whenever the list changes.
		elementlist.clear();
		laserarr.clear();

		helper_library = new DbHelperLibrary(RStarManual.this);
		sql_library = helper_library.getWritableDatabase();// Database
		try {
			cursor_library = sql_library.rawQuery(
					"SELECT * FROM element Where list_id like ?",
					new String[] { String.valueOf(id) });
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						elementmap = new HashMap<String, String>();
						// Column 2 holds the name, column 8 the location sent in codes, and column
						// 0 the element id used by checkdes.
						String pname = cursor_library.getString(2);
						String cc = cursor_library.getString(8);
						String elemid = cursor_library.getString(0);
						elementmap.put("element_name", pname);
						elementmap.put("element_location", cc);
						elementmap.put("element_id", elemid);
						elementlist.add(elementmap);
						laserarr.add("1");
					} while (cursor_library.moveToNext());
				}
			}
		}

		catch (SQLiteException se) {
			Toast toast = Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT);
			toast.show();
		}

		finally {
			cursor_library.close();
			sql_library.close();
		}
		list_viewcate = (ListView) findViewById(R.id.listview);
		// A new adapter is built on every list change. Its getView fills the name and colours it
		// from laserarr at the same position.
		SimpleAdapter adapter = new SimpleAdapter(RStarManual.this,
				elementlist, R.layout.row_listincludenumber, new String[] {
						"element_name", "element_location" }, new int[] {
						R.id.list, R.id.num }) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) RStarManual.this
							.getSystemService(LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(
							R.layout.row_listincludenumber, null);
				}
				TextView filename = (TextView) convertView
						.findViewById(R.id.list);

				// set value into textview
				filename.setText(elementlist.get(position).get(
						"element_name"));
				
				// Maps the stored index to a text colour, for example "3" to #00ff00 and "7" to
				// #00ffff.
				String colr = null;
				if (laserarr.get(position).equals("1")) {
					colr = "#ffffff";
				} else if (laserarr.get(position).equals("2")) {
					colr = "#ff0000";
				} else if (laserarr.get(position).equals("3")) {
					colr = "#00ff00";
				} else if (laserarr.get(position).equals("4")) {
					colr = "#0000ff";
				} else if (laserarr.get(position).equals("5")) {
					colr = "#ffff00";
				} else if (laserarr.get(position).equals("6")) {
					colr = "#ff00ff";
				} else if (laserarr.get(position).equals("7")) {
					colr = "#00ffff";
				}
				filename.setTextColor(Color.parseColor(colr));
				return convertView;
			}
		};

		list_viewcate.setAdapter(adapter);
		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					final View view, final int position, long id) {
				// Example: with laserarr "2" and location "a1", the code "#02A1" is sent; the code
				// is logged on every tap but sent only while connected.
				String colorcode = elementlist.get(position)
						.get("element_location").toString().toUpperCase();
				Log.i("SendINFO", colorcode);
				if (connectstat == 1) {
					if (laserarr.get(position).equals("1")) {
						bt.send("#01" + colorcode);
					} else if (laserarr.get(position).equals("2")) {
						bt.send("#02" + colorcode);
					} else if (laserarr.get(position).equals("3")) {
						bt.send("#03" + colorcode);
					} else if (laserarr.get(position).equals("4")) {
						bt.send("#04" + colorcode);
					} else if (laserarr.get(position).equals("5")) {
						bt.send("#05" + colorcode);
					} else if (laserarr.get(position).equals("6")) {
						bt.send("#06" + colorcode);
					} else if (laserarr.get(position).equals("7")) {
						bt.send("#07" + colorcode);
					}
				}
			}
		});

		list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> adapter, View view,
							int position, long id) {
						// With no description the colour choice opens directly; otherwise popup
						// offers both. Returning true consumes the long press, so onItemClick does
						// not also send a code.
						String elemid = elementlist.get(position).get("element_id")
								.toString();
						String pname = elementlist.get(position).get("element_name").toString();
						String[] st = checkdes(elemid);

						if (st[0] == null || st[0].isEmpty()) {
							chooselaser(position);
						} else {
							popup(position,pname,st[0],st[1]);
						}

						return true;
					}

				});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause not started by this screen's own navigation, such as switching apps, finishes
		// the activity, which leads to onDestroy and clearblu.
		if (getback == 0) {
			this.finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared on every resume, so a later unplanned pause finishes the activity again.
		getback = 0;
	}
}
