/*
 * Runs a screen that lists the elements of a chosen list, each with a frequency and tinted by its
 * stored location color, and sends frequency commands to a paired light over a Bluetooth serial
 * link. onCreate fills a spinner with lists, connects to the device saved in preferences and wires
 * the navigation buttons. Selecting a list calls listviewcre, which reads element rows from the
 * library database into elementlist. Taps send a row's frequency; long-press menus show a
 * description, take a typed frequency or offer one from a frequency library, and each choice
 * updates elementlist and sends only while connectstat is 1. Leaving while connected goes through
 * a keep/discard dialog that disconnects before moving on.
 */
package com.nortatra.lightmandalasaurora;

import android.annotation.SuppressLint;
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
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;
import app.akexorcist.bluetoothspp.BluetoothSPP.BluetoothConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LightAlManualFreq extends Activity {
	private Button btnClosePopup;
	private PopupWindow pwindo;
	private int swidth;
	private int sheight;
	private Dialog dialog;
	private BluetoothSPP bt;
	private String mlight;
	private int lang;
	private DbHelperLibrary helper_library;
	private SQLiteDatabase sql_library;
	private Cursor cursor_library;
	private ListView list_viewcate = null;
	private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> elementmap = new HashMap<String, String>();
	private CharSequence[] mainpopup;
	private CharSequence[] mainpopupnodes;
	/**
	 * Set to 1 by onDeviceConnected. Every send in this class is guarded by it, and the exit paths
	 * use it to decide whether to show the keep/discard dialog first.
	 */
	private int connectstat = 0;
	/**
	 * Destination chosen before alertb is shown: 0 returns to MainActivity, 1 returns to
	 * LightAlMainFreq. Both dialog buttons read it after their delay.
	 */
	private int wayback = 0;
	private float lightaldefv;
	/**
	 * Parallel arrays from the launching intent, used only when prescen is non-zero. listpre holds
	 * list ids; both arrays are passed back to LightAlMainFreq on exit.
	 */
	private String[] listpre, indexpre;
	private int prescen;
	private String list_id;
	/**
	 * Read by onPause: 0 makes the activity finish itself, 1 keeps it alive while the preset
	 * screen is open, and 2 marks a navigation that already called finish. onResume resets it to
	 * 0.
	 */
	private int getback = 0;
	/**
	 * Items of the most recently built library dialog. It is rebuilt by optionfreqlibrary or
	 * optionfreqelement, together with freqlib, freqlibid and freqlilocte.
	 */
	private CharSequence[] optfreqlibra;
	private AlertDialog manualfreq;
	private ArrayList<String> freqlib = new ArrayList<String>();
	private ArrayList<String> freqlibid = new ArrayList<String>();
	private ArrayList<String> freqlilocte = new ArrayList<String>();
	private String current_id;
	private AlertDialog alertb;

	@SuppressLint({ "NewApi", "ShowToast" })
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Lifts the StrictMode thread checks, so the SQLite reads in this class can run on the UI
		// thread without policy violations.
		StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(threadPolicy);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		SharedPreferences pres = getApplicationContext()
				.getSharedPreferences("setting", MODE_PRIVATE);
		lang = pres.getInt("language", 0);
		mlight = pres.getString("mlight", "No device");
		lightaldefv = pres.getFloat("lightaldefv", 0);
		Configuration configuration = new Configuration();
		// Maps the stored language index 0 to 6 onto a locale; any other value leaves the
		// configuration's locale unset.
		if (lang == 0) {
			configuration.locale = Locale.ENGLISH;
		} else if (lang == 1) {
			configuration.locale = new Locale("zh", "TW");
		} else if (lang == 2) {
			configuration.locale = Locale.JAPANESE;
		} else if (lang == 3) {
			configuration.locale = new Locale("ru", "RU");
		} else if (lang == 4) {
			configuration.locale = new Locale("hu", "HU");
		} else if (lang == 5) {
			configuration.locale = new Locale("vi", "VN");
		} else if (lang == 6) {
			configuration.locale = Locale.CHINESE;
		}
		// Runs before setContentView and the getString calls below, so the layout and the menu
		// labels resolve in the chosen locale.
		getResources().updateConfiguration(configuration, null);
		setContentView( R.layout.activity_mlightmanual);
		((ImageView) findViewById(R.id.elemenetlogo))
				.setImageResource(R.drawable.lightalfreq);

		String des = getResources().getString(R.string.description);
		String freq = getResources().getString(R.string.frequency);
		String freqlib = getResources().getString(R.string.frequencylibrary);
		mainpopup = new CharSequence[] { des, freq, freqlib };
		// Same menu without the description entry, used when an element has no description.
		mainpopupnodes = new CharSequence[] { freq, freqlib };
		Display disp = getWindowManager().getDefaultDisplay();
		swidth = disp.getWidth();
		sheight = disp.getHeight();
		// Non-cancelable loading dialog. It is shown while connecting and during the delayed exit
		// sequences, and dismissed by the connection callbacks or the exit runnables.
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		Intent last_Intent = getIntent();
		prescen = last_Intent.getIntExtra("pre", 0);
		listpre = last_Intent.getStringArrayExtra("list");
		indexpre = last_Intent.getStringArrayExtra("index");
		list_id = last_Intent.getStringExtra("list_id");
		final Spinner spinner = (Spinner) findViewById(R.id.listselector);
		final ArrayList<String> myListop = new ArrayList<String>();

		final ArrayList<String> list1 = new ArrayList<String>();
		// With a preset scenario the spinner lists the ids passed in the intent, looking up each
		// name with a separate query; otherwise it lists every list row whose group_id matches 10.
		// myListop holds ids and list1 holds names at the same indexes.
		if (prescen != 0) {
			for (int ipre = 0; ipre < listpre.length; ipre++) {
				myListop.add(listpre[ipre]);
				list1.add(getlistname(listpre[ipre]));
			}
		} else {
			helper_library = new DbHelperLibrary(LightAlManualFreq.this);
			sql_library = helper_library.getWritableDatabase();
			try {

				cursor_library = sql_library
						.rawQuery(
								"SELECT * FROM list Where group_id like 10",
								null);
				cursor_library.moveToFirst();

				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
							myListop.add(cursor_library.getString(0));
							list1.add(cursor_library.getString(2));

						} while (cursor_library.moveToNext());
					}
				}
			} catch (SQLiteException se) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.cannotconnectdatabase),
						Toast.LENGTH_SHORT).show();
			} finally {
				cursor_library.close();
				sql_library.close();
			}
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				LightAlManualFreq.this, android.R.layout.simple_spinner_item,
				list1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				return super.getDropDownView(position, convertView, parent);
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(adapter);
		// indexOf returns -1 when list_id is not among the loaded ids.
		spinner.setSelection(myListop.indexOf(list_id));
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// listviewcre must run before invalidateViews, because list_viewcate is assigned
			// inside it and is null until the first selection.
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				listviewcre(myListop.get(arg2));
				// Remembered so the preset button can pass the currently shown list to the preset
				// screen.
				current_id = myListop.get(arg2);
				list_viewcate.invalidateViews();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		dialog.show();

		// Without a saved device no BluetoothSPP is created, so bt stays null; clearblu checks the
		// same condition before touching it.
		if (mlight.equals("No device")) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.setupdivce),
					Toast.LENGTH_LONG).show();
			dialog.dismiss();
		} else {
			bt = new BluetoothSPP(this);
			bt.setupService();
			bt.startService(false);
			bt.autoConnect(mlight);
			bt.setBluetoothConnectionListener(new BluetoothConnectionListener() {
				public void onDeviceConnected(String name, String address) {
					// Enables sends and routes the exit buttons through alertb from now on.
					connectstat = 1;
					dialog.dismiss();
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				public void onDeviceConnectionFailed() {

					dialog.dismiss();
					// Releases the service after a failed attempt; connectstat stays 0, so the
					// screen keeps working without sending.
					clearblu();
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.failconnectlight),
							Toast.LENGTH_SHORT).show();

				}

				public void onDeviceDisconnected() {

				}
			});

		}
		// alert call

		AlertDialog.Builder builder = new AlertDialog.Builder(
				LightAlManualFreq.this);

		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(R.string.keeplight));
		builder.setPositiveButton(getResources().getString(R.string.keep),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface di, int which) {
						// Keep: disconnects immediately and leaves the light as it is, then holds
						// the loading dialog for 1500 ms before navigating.
						clearblu();

						dialog.show();
						new Handler().postDelayed(new Runnable() {

							public void run() {
								dialog.dismiss();
								if (wayback == 0) {
									getback = 2;
									finish();
									Intent intent = new Intent(
											LightAlManualFreq.this,
											MainActivity.class);
									overridePendingTransition(
											R.anim.slide_up_info,
											R.anim.no_change);
									startActivity(intent);
								} else {
									getback = 2;
									finish();
									Intent intent = new Intent(
											LightAlManualFreq.this,
											LightAlMainFreq.class);
									overridePendingTransition(
											R.anim.slide_up_info,
											R.anim.no_change);
									// Hands the preset arrays back with "pre" set to 2, so
									// LightAlMainFreq can restore the scenario it launched.
									if (prescen != 0) {
										intent.putExtra("pre", 2);
										intent.putExtra("list", listpre);
										intent.putExtra("index", indexpre);
									}
									startActivity(intent);
								}
							}
						}, 1500);

						di.dismiss();
					}
				});

		builder.setNegativeButton(

		getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface di, int which) {
				dialog.show();
				// Discard: sends the same "J" + channel + frequency format used by the list, with
				// "#000000" as the channel and the preference default frequency. With lightaldefv
				// 0 the message is "J#0000000.0".
				bt.send("J#000000" + String.valueOf(lightaldefv));
				new Handler().postDelayed(new Runnable() {

					public void run() {
						// Disconnects only 1500 ms after the send, so the message has time to go
						// out; navigation follows 2000 ms later, 3500 ms after the tap.
						clearblu();
						new Handler().postDelayed(new Runnable() {

							public void run() {
								dialog.dismiss();
								if (wayback == 0) {
									getback = 2;
									finish();
									Intent intent = new Intent(
											LightAlManualFreq.this,
											MainActivity.class);
									overridePendingTransition(
											R.anim.slide_up_info,
											R.anim.no_change);
									startActivity(intent);
								} else {
									getback = 2;
									finish();
									Intent intent = new Intent(
											LightAlManualFreq.this,
											LightAlMainFreq.class);
									overridePendingTransition(
											R.anim.slide_up_info,
											R.anim.no_change);
									if (prescen != 0) {
										intent.putExtra("pre", 2);
										intent.putExtra("list", listpre);
										intent.putExtra("index", indexpre);
									}
									startActivity(intent);
								}
							}
						}, 2000);
					}
				}, 1500);

				di.dismiss();
			}
		});

		alertb = builder.create();

		ImageButton button = (ImageButton) findViewById(R.id.imageButton2);
		button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// When connected, the dialog decides how to disconnect; otherwise the screen goes
				// straight back to MainActivity.
				if (connectstat == 1) {
					wayback = 0;
					alertb.show();
				} else {
					getback = 2;
					finish();
					Intent intent = new Intent(LightAlManualFreq.this,
							MainActivity.class);
					overridePendingTransition(R.anim.slide_up_info,
							R.anim.no_change);
					startActivity(intent);
				}

			}
		});


		ImageButton button3 = (ImageButton) findViewById(R.id.imageButton3);
		button3.setImageResource(R.drawable.lightalfreq);
		button3.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Same as the home button, but returns to LightAlMainFreq (wayback 1).
				if (connectstat == 1) {
					wayback = 1;
					alertb.show();
				} else {
					getback = 2;
					finish();
					Intent intent = new Intent(LightAlManualFreq.this,
							LightAlMainFreq.class);
					overridePendingTransition(R.anim.slide_up_info,
							R.anim.no_change);
					startActivity(intent);
				}

			}
		});

		ImageButton presetbutton = (ImageButton) findViewById(R.id.imageButton4);
		presetbutton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Setting getback to 1 keeps onPause from finishing this activity, so it is still
				// there when the preset screen returns.
				getback = 1;
				Intent intent = new Intent(LightAlManualFreq.this,
						LightAlCreatePresetFreq.class);
				overridePendingTransition(R.anim.slide_up_info,
						R.anim.no_change);
				intent.putExtra("list_id", current_id);

				startActivity(intent);
			}
		});

	}

	/**
	 * Guarded by the same check that decides whether bt was created, so it does nothing when no
	 * device was configured. It is called from the exit dialogs, the failure callback and
	 * onDestroy.
	 */
	private void clearblu() {
		if (!mlight.equals("No device")) {
			bt.stopService();
			bt.disconnect();
		}
	}

	public void onDestroy() {
		super.onDestroy();

		clearblu();

	}

	// call pop up window
	private void initiatePopupWindow(String head, String descri, String reme) {
		try {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.screen_popup,
					(ViewGroup) findViewById(R.id.popup_element));

			// The popup is 50 px smaller than the display in each direction; for example, a
			// 1080x1920 display gives a 1030x1870 window. The final true makes it focusable.
			pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
			pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
			TextView elementhead = (TextView) layout
					.findViewById(R.id.txtView);
			elementhead.setText(head);
			TextView des = (TextView) layout.findViewById(R.id.des);
			des.setText(descri);
			TextView rem = (TextView) layout.findViewById(R.id.rem);
			// A null or empty remark is shown as "-".
			if (reme != null && !reme.isEmpty()) {
				rem.setText(reme);
			} else {
				rem.setText("-");
			}
			btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
			btnClosePopup.setOnClickListener(cancel_button_click_listener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Dismisses whichever popup initiatePopupWindow created last, since pwindo is
			// overwritten on each call.
			pwindo.dismiss();

		}
	};

	/**
	 * Returns {description, remark} from columns 3 and 4 of the element row matching element_id.
	 * If several rows match, the last one wins; if none match or the query fails, both entries are
	 * null.
	 */
	private String[] checkdes(String element_id) {
		helper_library = new DbHelperLibrary(LightAlManualFreq.this);
		sql_library = helper_library.getWritableDatabase();
		String description = null;
		String remark = null;
		try {

			cursor_library = sql_library.rawQuery(
					"SELECT * FROM element Where element_id like ?",
					new String[] { String.valueOf(element_id) });
			cursor_library.moveToFirst();

			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						description = cursor_library.getString(3);
						remark = cursor_library.getString(4);

					} while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();

		} finally {
			cursor_library.close();
			sql_library.close();
		}
		return new String[] { description, remark };
	}

	/**
	 * Returns column 2 of the list row whose list_id matches id, or null when there is no match or
	 * the query fails.
	 */
	private String getlistname(String id) {
		helper_library = new DbHelperLibrary(LightAlManualFreq.this);
		sql_library = helper_library.getWritableDatabase();
		String listname = null;
		try {

			cursor_library = sql_library.rawQuery(
					"SELECT * FROM list Where list_id like ?",
					new String[] { String.valueOf(id) });
			cursor_library.moveToFirst();

			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						listname = cursor_library.getString(2);

					} while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();

		} finally {
			cursor_library.close();
			sql_library.close();
		}
		return listname;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like button3: it goes to LightAlMainFreq, through alertb when connected. It
		// returns true so the default back handling does not also finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (connectstat == 1) {
				wayback = 1;
				alertb.show();
			} else {
				getback = 2;
				finish();
				Intent intent = new Intent(LightAlManualFreq.this,
						LightAlMainFreq.class);
				overridePendingTransition(R.anim.slide_up_info,
						R.anim.no_change);
				startActivity(intent);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onResume() {

		super.onResume();
		getback = 0;
	}

	protected void onPause() {

		super.onPause();
		// Any pause that no button prepared for, such as leaving the app, finishes this screen;
		// onDestroy then disconnects.
		if (getback == 0) {
			finish();
		}
	}

	/**
	 * Rebuilds elementlist from every element row of list id. Columns are read as 0 id, 2 name, 6
	 * symbol, 7 frequency and 8 location, and a new adapter and click handlers are attached each
	 * time.
	 */
	private void listviewcre(String id) {
		elementlist.clear();
		helper_library = new DbHelperLibrary(LightAlManualFreq.this);
		sql_library = helper_library.getWritableDatabase();
		try {

			cursor_library = sql_library.rawQuery(
					"SELECT * FROM element Where list_id like ?",
					new String[] { String.valueOf(id) });
			cursor_library.moveToFirst();

			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						// Each row gets a fresh map; reusing elementmap would make every list
						// entry point at the same map.
						elementmap = new HashMap<String, String>();
						String element_name = cursor_library.getString(2);
						String element_symbol = cursor_library.getString(6);
						String element_freq = cursor_library.getString(7);
						// A missing frequency falls back to the preference default as text, for
						// example 7.83f becomes "7.83" and the default 0 becomes "0.0".
						if (element_freq == null || element_freq.isEmpty()) {
							element_freq = String.valueOf(lightaldefv);
						}
						String elemetn_location = cursor_library.getString(8);
						String element_id = cursor_library.getString(0);

						// A symbol is appended in parentheses, for example name "Name" with symbol
						// "Sy" shows as "Name(Sy)".
						if (element_symbol != null
								&& !element_symbol.isEmpty()) {
							elementmap.put("element_name", element_name + "("
									+ element_symbol + ")");
						} else {
							elementmap.put("element_name", element_name);
						}

						elementmap.put("element_location", elemetn_location);
						elementmap.put("element_id", element_id);
						elementmap.put("freq", element_freq);

						elementlist.add(elementmap);
					} while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();

		} finally {
			cursor_library.close();
			sql_library.close();

		}

		list_viewcate = (ListView) findViewById(R.id.listview);

		SimpleAdapter adapter = new SimpleAdapter(LightAlManualFreq.this,
				elementlist, R.layout.row_listincludenumber, new String[] {
						"element_name", "element_location" }, new int[] {
						R.id.list, R.id.num }) {
			// Replaces SimpleAdapter's own binding: the text is name, space, frequency and " Hz",
			// and the location string is parsed as the text color. Color.parseColor throws on a
			// value it cannot parse, such as a null or malformed location.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = convertView;
				// reuse views
				if (rowView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(R.layout.row_listincludenumber,
							null);

				}

				TextView textListitem = (TextView) rowView
						.findViewById(R.id.list);
				textListitem.setText(elementlist.get(position).get(
						"element_name")
						+ " "
						+ elementlist.get(position).get("freq") + " Hz");

				textListitem.setTextColor(Color.parseColor(elementlist.get(
						position).get("element_location")));
				return rowView;
			}
		};
		list_viewcate.setAdapter(adapter);
		list_viewcate.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The command is "J" + uppercased location + frequency, for example location
				// "#ff0000" with frequency "7.83" gives "J#FF00007.83". Nothing is sent unless
				// connected.
				String channel = elementlist.get(arg2).get("element_location")
						.toString().toUpperCase();
				String freq = elementlist.get(arg2).get("freq").toString();
				if (connectstat == 1) {
					bt.send("J" + channel + freq);
				}

			}
		});

		list_viewcate.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				String element_id = elementlist.get(arg2).get("element_id")
						.toString();

				String element_head = elementlist.get(arg2)
						.get("element_name").toString();
				String[] data = checkdes(element_id);
				// The "Description" entry is offered only when the element has a description.
				// popupnodes shows the same menu without it, so its choice indexes are shifted
				// down by one.
				if (data[0] != null && !data[0].isEmpty()) {
					popuplist(arg2, element_head, data[0], data[1]);
				} else {
					popupnodes(arg2, element_head, data[0], data[1]);
				}
				return true;
			}

		});

	}

	/**
	 * Three-entry menu: 0 opens the description popup, 1 the manual frequency dialog, 2 the
	 * frequency library.
	 */
	private void popuplist(final int positionclick, final String headnae,
			final String des, final String rem) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				LightAlManualFreq.this);
		builder.setTitle(getResources().getString(R.string.propertities));

		builder.setItems(mainpopup, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) {
				if (choice == 0) {
					initiatePopupWindow(headnae, des, rem);
				} else if (choice == 1) {
					manualfrepop(positionclick);
				} else {
					// optionfreqlibrary must fill optfreqlibra before popupfrelibrary builds its
					// dialog from it.
					optionfreqlibrary();
					popupfrelibrary(positionclick, headnae);
				}
			}
		});
		builder.show();

	}

	/**
	 * Two-entry variant without a description: 0 is the manual frequency dialog and 1 the
	 * frequency library.
	 */
	private void popupnodes(final int positionclick, final String headnae,
			final String des, final String rem) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				LightAlManualFreq.this);
		builder.setTitle(getResources().getString(R.string.propertities));

		builder.setItems(mainpopupnodes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) {

				if (choice == 0) {
					manualfrepop(positionclick);
				} else {
					optionfreqlibrary();
					popupfrelibrary(positionclick, headnae);
				}
			}
		});
		builder.show();

	}

	private void popupfrelibrary(final int positionclick, final String headnae) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				LightAlManualFreq.this);
		builder.setTitle(getResources().getString(R.string.propertities));

		builder.setItems(optfreqlibra, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) {
				// optfreqlibra, freqlibid and freqlilocte are parallel lists shared by both
				// library dialogs. optionfreqlibrary fills them with libraries, and
				// optionfreqelement then overwrites them with that library's elements before
				// popupelement is built. The choice index is only valid against the lists that were
				// filled when the dialog was built.
				String id_list = freqlibid.get(choice).toString();
				optionfreqelement(id_list);
				popupelement(positionclick);

			}
		});
		builder.show();

	}

	/**
	 * Second library step: shows the elements loaded by optionfreqelement and applies the chosen
	 * one's freqlilocte value to row positionclick.
	 */
	private void popupelement(final int positionclick) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				LightAlManualFreq.this);
		builder.setTitle(getResources().getString(R.string.propertities));

		builder.setItems(optfreqlibra, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) {
				String con_freq = freqlilocte.get(choice).toString();
				String channel = elementlist.get(positionclick)
						.get("element_location").toString().toUpperCase();
				// Uses the same uppercased "J" + channel + frequency format as a row tap.
				String freq = channel + con_freq;
				if (connectstat == 1) {
					bt.send("J" + freq);
				}
				// Only the in-memory row changes, so the next listviewcre run reloads the
				// frequency from the database.
				elementlist.get(positionclick).put("freq", con_freq);
				list_viewcate.invalidateViews();

			}
		});
		builder.show();

	}

	private void manualfrepop(final int position) {

		AlertDialog.Builder alert = new AlertDialog.Builder(
				LightAlManualFreq.this);

		alert.setTitle(getResources().getString(R.string.frequency));
		alert.setMessage(getResources().getString(R.string.messagefreq));

		// Set an EditText view to get user input
		final EditText input = new EditText(LightAlManualFreq.this);
		// The field starts at "0" and accepts signed decimals; the text is sent as typed, without
		// further parsing.
		input.setText("0");
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		alert.setView(input);

		alert.setPositiveButton(getResources().getString(R.string.send),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						String value = input.getText().toString();
						String channel = elementlist.get(position)
								.get("element_location").toString();
						// Stores the typed text on the row so the list shows it after
						// invalidateViews, then sends it with the channel string as stored, not
						// uppercased.
						elementlist.get(position).put("freq", value);
						InputMethodManager imm = (InputMethodManager) input.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						editfreq(channel, value);
						list_viewcate.invalidateViews();
					}
				});

		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		manualfreq = alert.create();

		manualfreq.show();

		return;
	}

	/**
	 * Builds "J" + channel + freq and sends it only while connected; otherwise the change stays on
	 * screen only.
	 */
	private void editfreq(String channel, String freq) {
		String freqs = "J" + channel + freq;

		if (connectstat == 1) {
			bt.send(freqs);
		}
	}

	/**
	 * Loads every list row whose group_id matches 11: ids into freqlibid, names into freqlib and
	 * optfreqlibra. It clears freqlilocte and leaves it empty for this step.
	 */
	private void optionfreqlibrary() {
		optfreqlibra = new CharSequence[] {};
		freqlibid.clear();
		freqlib.clear();
		freqlilocte.clear();
		helper_library = new DbHelperLibrary(LightAlManualFreq.this);
		sql_library = helper_library.getWritableDatabase();
		try {

			cursor_library = sql_library.rawQuery(
					"SELECT * FROM list Where group_id like 11",
					null);
			cursor_library.moveToFirst();

			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						String name_list = cursor_library.getString(2);
						String list_id = cursor_library.getString(0);
						freqlibid.add(list_id);
						freqlib.add(name_list);

					} while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();

		} finally {
			cursor_library.close();
			sql_library.close();
		}
		// Converted after the finally block, so a failed query still leaves optfreqlibra holding
		// whatever rows were read, possibly none.
		optfreqlibra = freqlib.toArray(new CharSequence[freqlib.size()]);

		return;
	}

	/**
	 * Loads the elements of library id_list into all three parallel lists: ids, labels of the form
	 * name + " " + column 8 + " Hz", and column 8 alone as the value to send.
	 */
	private void optionfreqelement(String id_list) {
		optfreqlibra = new CharSequence[] {};
		freqlibid.clear();
		freqlib.clear();
		freqlilocte.clear();
		helper_library = new DbHelperLibrary(LightAlManualFreq.this);
		sql_library = helper_library.getWritableDatabase();
		try {

			cursor_library = sql_library.rawQuery(
					"SELECT * FROM element Where list_id like ?",
					new String[] { String.valueOf(id_list) });
			cursor_library.moveToFirst();

			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						String element_freq = cursor_library.getString(8);
						String element_name = cursor_library.getString(2);
						String element_id = cursor_library.getString(0);
						freqlibid.add(element_id);
						freqlib.add(element_name + " " + element_freq + " Hz");
						freqlilocte.add(element_freq);

					} while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();

		} finally {
			cursor_library.close();
			sql_library.close();
		}
		optfreqlibra = freqlib.toArray(new CharSequence[freqlib.size()]);

		return;
	}

}
