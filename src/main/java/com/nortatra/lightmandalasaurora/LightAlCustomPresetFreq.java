/*
 * Lists the saved custom light presets, each a colour and a strobe frequency, and sends the tapped
 * preset to the configured light over a Bluetooth serial link. onCreate reads the settings and
 * applies the chosen locale. It then starts the connection, loads the customs_light table into
 * elementlist through createlistview, purges rows lacking a #RRGGBB colour or a strobe value, and
 * wires up the list and the navigation buttons. connectstat is set only by the connection
 * callback, and it decides whether leaving goes through the keep/discard dialog. That dialog
 * disconnects and then uses wayback to pick the next screen.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LightAlCustomPresetFreq extends Activity {
	/**
	 * Keep/discard dialog, built once in onCreate and shown by the navigation buttons and the back
	 * key only while connectstat is 1.
	 */
	private AlertDialog alert;
	private ListView list_viewcate = null;
	/**
	 * One map per customs_light row, keyed element_id, element_name, element_location and
	 * element_strobe. The adapter holds this same object, so it is cleared and refilled, never
	 * replaced.
	 */
	private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> elementmap = new HashMap<String, String>();
	/**
	 * Loading popup. It is shown at start and again during the timed exit, and dismissed by the
	 * connection callbacks or by the exit handlers.
	 */
	private Dialog dialog;
	/**
	 * Light read from settings. "No device" means none is configured, and in that case bt is never
	 * created.
	 */
	private String mlight;
	/**
	 * connectstat becomes 1 only in onDeviceConnected. wayback picks the exit target: 1
	 * MainLanding, 2 MainActivity, 5 LightAlCustomManualFreq, anything else LightAlMainFreq.
	 * storeoldposition is the adapter position of the last highlighted row.
	 */
	private int connectstat = 0, wayback = 0, storeoldposition = 0, lang;
	private BluetoothSPP bt;
	/**
	 * Items for the long-press dialog; index 0 triggers deletion.
	 */
	private CharSequence[] opt = {"Delete"};
	/**
	 * Ids of rows that fail the colour/strobe check; checkdel turns 1 as soon as one is queued.
	 */
	private ArrayList<String> todel = new ArrayList<String>();
	private int checkdel = 0;
	/**
	 * Strobe value sent together with black when the user discards the preset.
	 */
	private float lightaldefv;

	/**
	 * Shared by every database method; each one opens its own database and cursor and closes them
	 * before returning.
	 */
	private Cursor session_cursor;
	private SQLiteDatabase session_db;
	private DbHelperSession session_helper;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// permitAll switches off StrictMode thread checks, so the database and Bluetooth calls
		// made on the main thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
		lang = prefs.getInt("language", 0);
		mlight = prefs.getString("mlight", "No device");
		// Defaults to 0.0 when the setting was never saved.
		lightaldefv = prefs.getFloat("lightaldefv", (float) 0.0);

		// update language
		Configuration config = new Configuration();
		// Maps the language index 0 to 6 onto a locale; any other value leaves the new
		// Configuration without a locale.
		if (lang == 0) {
			config.locale = Locale.ENGLISH;
		} else if (lang == 1) {
			Locale locale = new Locale("zh", "TW");
			config.locale = locale;
		} else if (lang == 2) {
			config.locale = Locale.JAPANESE;
		} else if (lang == 3) {
			Locale locale = new Locale("ru", "RU");
			config.locale = locale;
		} else if (lang == 4) {
			Locale locale = new Locale("hu", "HU");
			config.locale = locale;
		} else if (lang == 5) {
			Locale locale = new Locale("vi", "VN");
			config.locale = locale;
		} else if (lang == 6) {
			config.locale = Locale.CHINESE;
		}
		// Runs before setContentView so that the inflated layout and the strings below resolve in
		// the chosen locale.
		getResources().updateConfiguration(config, null);
		setContentView(R.layout.activity_mlightpreset);
		ImageView imageview1;
		imageview1 = (ImageView) LightAlCustomPresetFreq.this.findViewById(R.id.elemenetlogo);
		imageview1.setImageResource(R.drawable.lightalfreq);

		// The popup cannot be cancelled by the user. It stays up until a connection callback
		// fires, or is dismissed at once when no device is set.
		dialog = new Dialog(LightAlCustomPresetFreq.this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();

		// Without a device the list still loads, but connectstat stays 0, so taps send nothing and
		// the buttons leave without the dialog.
		if (mlight.equals("No device")) {
			Toast.makeText(LightAlCustomPresetFreq.this.getApplicationContext(), LightAlCustomPresetFreq.this.getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
			dialog.dismiss();

		} else {
			// The service is set up and started before autoConnect, which targets the stored
			// mlight value; the listener decides what happens next.
			bt = new BluetoothSPP(this);
			bt.setupService();
			bt.startService(false);
			bt.autoConnect(mlight);
			bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {

				public void onDeviceConnected(String name, String address) {
					connectstat = 1;
					dialog.dismiss();
					// to keep screen on
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				}

				public void onDeviceDisconnected() {

				}

				// On failure connectstat stays 0, so the exit paths later skip the keep/discard
				// dialog.
				public void onDeviceConnectionFailed() {
					dialog.dismiss();
					clearblu();
					Toast.makeText(LightAlCustomPresetFreq.this.getApplicationContext(), LightAlCustomPresetFreq.this.getResources().getString(R.string.failconnectlight), Toast.LENGTH_SHORT).show();
				}
			});
		}

		// elementlist must be filled before the adapter is built and before the validation loop
		// below reads it.
		createlistview();
		list_viewcate = (ListView) findViewById(R.id.listview);
		SimpleAdapter arrayAdapter = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber, new String[] { "element_name", "element_location" }, new int[] { R.id.list, R.id.num }) {
			public View getView(final int position, View convertView, ViewGroup parent) {

				View view = convertView;
				// A recycled row view is reused; only a missing one is inflated.
				if (view == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(R.layout.row_listincludenumber, null);
				}
				String loc = elementlist.get(position).get("element_location");
				String loc_strobe = elementlist.get(position).get("element_strobe");
				// A row is filled only when the colour is seven characters (#RRGGBB) and the
				// strobe is non-empty. Otherwise the view is returned unfilled and its id is
				// queued.
				if (loc.length() == 7 && loc_strobe.length() != 0) {
					TextView textview1 = (TextView) view.findViewById(R.id.list);
					String elementname1 = elementlist.get(position).get("element_name");
					String strobe = elementlist.get(position).get("element_strobe");
					textview1.setText(elementname1);
					textview1.setTextColor(Color.parseColor(loc));

					TextView textview2 = (TextView) view.findViewById(R.id.num);
					// Example: "#FF8000" becomes "FF8000", which parses to 16744448 and gives r
					// 255, g 128, b 0. With strobe "5" the row reads "R:255 G:128 B:0 5 Hz".
					String rgb = loc.substring(1);
					int color = (int) Long.parseLong(rgb, 16);
					int r = (color >> 16) & 0xFF;
					int g = (color >> 8) & 0xFF;
					int b = (color >> 0) & 0xFF;
					textview2.setText("R:" + String.valueOf(r) + " G:" + String.valueOf(g) + " B:" + String.valueOf(b) + " " + strobe + " Hz");
					textview2.setTextColor(Color.parseColor(loc));
				} else {
					checkdel = 1;
					String del_id = elementlist.get(position).get("element_id");
					todel.add(del_id);
				}

				return view;
			}
		};

		// Rows that getView would not draw are queued here as well. When checkdel is set, every
		// queued id is deleted and the activity restarts with its own intent, so the list is
		// rebuilt from the database.
		for (int i = 0; i < elementlist.size(); i++) {
			String loc = elementlist.get(i).get("element_location");
			String loc_strobe = elementlist.get(i).get("element_strobe");
			if (!(loc.length() == 7 && loc_strobe.length() != 0)) {
				checkdel = 1;
				todel.add(elementlist.get(i).get("element_id"));
			}
		}
		// Deletes every queued id, then finishes this instance and starts a fresh one with the
		// same intent, which reloads the list.
		if (checkdel == 1) {
			for (int i = 0; i < todel.size(); i++) {
				delinlist(todel.get(i).toString());
			}
			Intent myIntent = getIntent();
			finish();
			startActivity(myIntent);
		}
		list_viewcate.setAdapter(arrayAdapter);
		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Reads the colour and strobe even when disconnected, but only a connected tap
				// highlights a row and sends it.
				String colorcode = elementlist.get(position).get("element_location").toString();
				String strobe = elementlist.get(position).get("element_strobe").toString();
				if (connectstat == 1) {
					// getChildAt counts only the visible children, so the first visible position
					// is subtracted. If the old row has scrolled away the result is null, and its
					// background is left alone.
					View oldview = list_viewcate.getChildAt(storeoldposition - list_viewcate.getFirstVisiblePosition());
					if (oldview != null) {
						oldview.setBackgroundColor(Color.TRANSPARENT);
					}
					view.setBackgroundColor(Color.parseColor("#4d4d4d"));
					storeoldposition = position;
					// Command is "J" followed by the colour and the strobe, so "#FF8000" with "5"
					// sends "J#FF80005".
					bt.send("J" + colorcode + strobe);
				}
			}
		});
		list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so the click handler does not also send
				// the preset.
				String listid = elementlist.get(position).get("element_id").toString();
				properties(listid);
				return true;
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(LightAlCustomPresetFreq.this);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(R.string.keeplight));
		// Keep disconnects immediately, leaving the light as it is, then after 2000 ms closes the
		// popup and navigates.
		builder.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LightAlCustomPresetFreq.this.dialog.show();
				clearblu();

				Handler handler1 = new Handler();
				handler1.postDelayed(new Runnable() {
					public void run() {
						LightAlCustomPresetFreq.this.dialog.dismiss();
						// wayback 5 waits a further 2000 ms before opening the manual screen, 4 s
						// in total after Keep.
						if (wayback == 1) {
							LightAlCustomPresetFreq.this.finish();
							LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
							startActivity(new Intent(LightAlCustomPresetFreq.this, MainLanding.class));
						} else if (wayback == 2) {
							LightAlCustomPresetFreq.this.finish();
							LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
							startActivity(new Intent(LightAlCustomPresetFreq.this, MainActivity.class));
						} else if (wayback == 3) {
							LightAlCustomPresetFreq.this.finish();
							LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
							startActivity(new Intent(LightAlCustomPresetFreq.this, LightAlMainFreq.class));
						} else if (wayback == 4) {
							LightAlCustomPresetFreq.this.finish();
							LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
							startActivity(new Intent(LightAlCustomPresetFreq.this, LightAlMainFreq.class));
						} else if (wayback == 5) {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									LightAlCustomPresetFreq.this.finish();
									LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
									startActivity(new Intent(LightAlCustomPresetFreq.this, LightAlCustomManualFreq.class));
								}
							}, 2000);
						} else {
							LightAlCustomPresetFreq.this.finish();
							LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
							startActivity(new Intent(LightAlCustomPresetFreq.this, LightAlMainFreq.class));
						}
					}
				}, 2000);
			}
		});
		// Discard first sends "J#000000" plus lightaldefv (0.0 gives "J#0000000.0"). It
		// disconnects 1500 ms later and navigates after another 2000 ms. This chain has no
		// fallback branch, so a wayback outside 1 to 5 only closes the popup.
		builder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LightAlCustomPresetFreq.this.dialog.show();
				bt.send("J#000000" + String.valueOf(lightaldefv));
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						clearblu();
						Handler handler1 = new Handler();
						handler1.postDelayed(new Runnable() {
							public void run() {
								LightAlCustomPresetFreq.this.dialog.dismiss();
								if (wayback == 1) {
									LightAlCustomPresetFreq.this.finish();
									LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
									startActivity(new Intent(LightAlCustomPresetFreq.this, MainLanding.class));
								} else if (wayback == 2) {
									LightAlCustomPresetFreq.this.finish();
									LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
									startActivity(new Intent(LightAlCustomPresetFreq.this, MainActivity.class));
								} else if (wayback == 3) {
									LightAlCustomPresetFreq.this.finish();
									LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
									startActivity(new Intent(LightAlCustomPresetFreq.this, LightAlMainFreq.class));
								} else if (wayback == 4) {
									LightAlCustomPresetFreq.this.finish();
									LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
									startActivity(new Intent(LightAlCustomPresetFreq.this, LightAlMainFreq.class));
								} else if (wayback == 5) {
									LightAlCustomPresetFreq.this.finish();
									LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
									startActivity(new Intent(LightAlCustomPresetFreq.this, LightAlCustomManualFreq.class));
								}
							}
						}, 2000);
					}
				}, 1500);
			}
		});
		// Created once here; each exit path only sets wayback before showing it, and the handlers
		// read wayback when their timers fire.
		alert = builder.create();

		ImageButton i1 = (ImageButton) findViewById(R.id.imageButton1);
		// 建立ImageButton的OnClickListener事件監聽器
		i1.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View view) {
				// When connected, the target is stored and the user is asked; otherwise the screen
				// is left at once.
				if (connectstat == 1) {
					wayback = 1;
					alert.show();
				} else {
					LightAlCustomPresetFreq.this.finish();
					LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
					startActivity(new Intent(LightAlCustomPresetFreq.this, MainLanding.class));
				}
			}
		});
		ImageButton i2 = (ImageButton) findViewById(R.id.imageButton2);
		// 建立ImageButton的OnClickListener事件監聽器
		i2.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View view) {
				if (connectstat == 1) {
					wayback = 2;
					alert.show();
				} else {
					LightAlCustomPresetFreq.this.finish();
					LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
					startActivity(new Intent(LightAlCustomPresetFreq.this, MainActivity.class));
				}
			}
		});
		// The third button shows the same frequency drawable as the header logo.
		ImageButton i3 = (ImageButton) findViewById(R.id.imageButton3);
		i3.setImageResource(R.drawable.lightalfreq);
		// 建立ImageButton的OnClickListener事件監聽器
		i3.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View view) {
				if (connectstat == 1) {
					wayback = 3;
					alert.show();
				} else {
					LightAlCustomPresetFreq.this.finish();
					LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
					startActivity(new Intent(LightAlCustomPresetFreq.this, LightAlMainFreq.class));
				}
			}
		});
		ImageButton i4 = (ImageButton) findViewById(R.id.imageButton4);
		// 建立ImageButton的OnClickListener事件監聽器
		i4.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View view) {
				if (connectstat == 1) {
					// wayback 5 leads to LightAlCustomManualFreq, through the longer delay on the
					// Keep path.
					wayback = 5;
					alert.show();
				} else {
					LightAlCustomPresetFreq.this.finish();
					LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
					startActivity(new Intent(LightAlCustomPresetFreq.this, LightAlCustomManualFreq.class));
				}
			}
		});
	}

	/**
	 * Deletes one customs_light row by light_id. A SQLite error shows a toast, and the database is
	 * closed either way.
	 */
	private void delinlist(String del) {
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_db.delete("customs_light", "light_id=?", new String[] { del });
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
		}
		session_db.close();
	}

	// disconnect the light if one is configured
	private void clearblu() {
		// Same condition that guards creating bt, so bt is never touched when no device is
		// configured.
		if (!mlight.equals("No device")) {
			bt.stopService();
			bt.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		// Disconnecting here ends the link whenever this screen is destroyed, including the finish
		// in onPause.
		super.onDestroy();
		clearblu();
	}

	/**
	 * Replaces elementlist with every row of customs_light. Columns are read by index: 0 id, 1
	 * name, 2 colour, 3 strobe.
	 */
	private void createlistview() {
		elementlist.clear();
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM 'customs_light'", null);
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				// Empty table: moveToFirst returns false and elementlist stays empty.
				if (session_cursor.moveToFirst()) {
					do {
						elementmap = new HashMap<String, String>();
						String id = session_cursor.getString(0);
						String elementname = session_cursor.getString(1);
						String loc = session_cursor.getString(2);
						String loc_strobe = session_cursor.getString(3);
						elementmap.put("element_name", elementname);
						elementmap.put("element_location", loc);
						elementmap.put("element_strobe", loc_strobe);
						elementmap.put("element_id", id);
						elementlist.add(elementmap);

					} while (session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
			session_db.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the third button: when connected, wayback 3 leads to LightAlMainFreq
		// after the dialog; otherwise the screen is left directly. Returning true stops the
		// default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (connectstat == 1) {
				wayback = 3;
				alert.show();
			} else {
				LightAlCustomPresetFreq.this.finish();
				LightAlCustomPresetFreq.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(new Intent(LightAlCustomPresetFreq.this, LightAlMainFreq.class));
			}
			return true;
		}
		// Other keys are passed to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows a dialog titled with the preset's name; picking item 0 deletes that preset by id.
	 */
	private void properties(final String listid) {

		AlertDialog.Builder builder = new AlertDialog.Builder(LightAlCustomPresetFreq.this);
		builder.setTitle(getname(listid));
		builder.setItems(opt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					deletefun(listid);
				}
			}
		});
		builder.show();
	}

	/**
	 * Returns column 1 (the name) of the last row matching listid, or null when nothing matches or
	 * the query fails.
	 */
	private String getname(String listid) {
		String mytitle = null;
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM 'customs_light' where light_id=?", new String[] { listid });
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {

						mytitle = session_cursor.getString(1);

					} while (session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
			session_db.close();
		}
		return mytitle;
	}

	/**
	 * This deletes the row, then refills elementlist in place. The adapter holds the same list
	 * object, so notifying the adapter redraws the new contents.
	 */
	private void deletefun(String listid) {
		// Step one removes the row.
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_db.delete("customs_light", "light_id=?", new String[] { listid });
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
		}
		session_db.close();

		// Step two rebuilds elementlist with the same column-index mapping as createlistview.
		elementlist.clear();
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM customs_light", null);
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						elementmap = new HashMap<String, String>();
						String id = session_cursor.getString(0);
						String elementname = session_cursor.getString(1);
						String loc = session_cursor.getString(2);
						String loc_strobe = session_cursor.getString(3);
						elementmap.put("element_name", elementname);
						elementmap.put("element_location", loc);
						elementmap.put("element_strobe", loc_strobe);
						elementmap.put("element_id", id);
						elementlist.add(elementmap);
					} while (session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
			session_db.close();
		}
		((SimpleAdapter) list_viewcate.getAdapter()).notifyDataSetChanged();
		list_viewcate.invalidateViews();
	}

	/**
	 * Finishing on every pause means the screen never survives being left, and onDestroy then
	 * drops the Bluetooth link.
	 */
	@Override
	protected void onPause() {
		finish();
		super.onPause();
	}
}
