/*
 * Lists locally stored presets (session_list rows with type '4') on an expandable list grouped by
 * day, with a flat name list filtered by typed text as a second mode. Tapping a preset opens a
 * menu, and the choice leads either to sendtoserver, which shares the preset, or to inboxsend,
 * userlisting and then sendtoprivate, which delivers it to a numbered inbox. Every query opens its
 * own DbHelperSession and database, stores them in the shared session fields and closes them
 * before returning. Network posts run on worker threads and report back through runOnUiThread. The
 * typechecked list ties the checkboxes to what prepareListData includes.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LPanelOnlineMyShared extends Activity {
	/**
	 * Cursor, database and helper are overwritten by each query method, which opens fresh ones and
	 * closes cursor and database in its finally block, so none of them stays usable across method
	 * calls.
	 */
	private Cursor session_cursor;
	private SQLiteDatabase session_db;
	private DbHelperSession session_helper;
	/**
	 * Set once in onCreate to the time the screen opened, and sent as presetdate by both uploads,
	 * so a preset shared minutes later still carries the opening time.
	 */
	private String formattedDate;
	/**
	 * Column-0 id of the child row last tapped in the expandable list.
	 */
	private String listselectedout;
	/**
	 * Read from the "session" preferences with default 0; only listcreate uses it, to narrow its
	 * query to one session.
	 */
	private int session_id;
	/**
	 * One map per row from listcreate, holding the "name" and "session_id" keys; listcreate
	 * assigns a fresh sessionmap per row so entries don't share a map.
	 */
	private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> sessionmap = new HashMap<String, String>();
	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
	/**
	 * Day strings from checkdate, each one a key into listDataChild, whose lists hold the column-0
	 * ids of that day's rows; prepareListData replaces both on every rebuild.
	 */
	private List<String> listDataHeader;
	private HashMap<String, List<String>> listDataChild;
	private Dialog dialog;
	private EditText searchedit;
	/**
	 * Both come from the userlisting reply; username is read later by the success toast in
	 * sendtoprivate, so it holds the name from the last box lookup.
	 */
	private String matchd;
	private String username;
	private CheckBox createdscan;
	private CheckBox scanned;
	private CheckBox csearch;
	private ArrayAdapter<String> adapter;
	private ScrollView forlist;
	/**
	 * Read from the "serialnum" preferences and null when never stored; sent as ownerid and owner
	 * by the uploads.
	 */
	private String acccode;
	private String accname;
	/**
	 * Menu labels for properties; its item numbers rely on this order: 0 share, 1 send, 2 cancel.
	 */
	private CharSequence[] opt;
	/**
	 * Active filter codes for prepareListData: 0 (scanned box) admits rows whose column 6 is
	 * neither "0" nor "1", and 1 (created box) admits rows whose column 6 is "0" or "1". Empty
	 * while search mode is on.
	 */
	private ArrayList<Integer> typechecked = new ArrayList<Integer>();
	private ListView listview2 = null;
	private int lang;
	/**
	 * Row names in the same order as sessionlist, used as the flat list's text, so a position here
	 * is also a position in sessionlist.
	 */
	private ArrayList<String> listtosearch = new ArrayList<String>();
	/**
	 * Holds the most recent inbox-number dialog built by inboxsend.
	 */
	private AlertDialog editnamewindow;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Allows network calls on the main thread. The share and send requests (userlisting,
		// sendtoprivate, sendtoserver) run RequestHandler.sendPost on their own threads, started
		// from dialog click handlers.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		//=================Check Current date for data================================
		Calendar c = Calendar.getInstance();
		// Same pattern that cuttimeshow parses, so this text can be cut back to a time by that
		// method.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		formattedDate = df.format(c.getTime());
		//============================================================================
		SharedPreferences sp = getApplicationContext().getSharedPreferences("serialnum",0);
		// Either value may be null here and is passed on unchanged to the server requests.
		acccode = sp.getString("activatecode",null);
		accname = sp.getString("clientacc",null);
		//=================Define language==========================
		SharedPreferences lg = getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
		// Codes 0 to 6 pick a locale; any other value leaves config.locale unset.
		lang = lg.getInt("language",0);		
		Configuration config = new Configuration();			
		if(lang == 0)	config.locale = Locale.ENGLISH;
		else if(lang == 1)	config.locale = new Locale("zh", "TW"); 
		else if(lang == 2)	config.locale = Locale.JAPANESE;
		else if(lang == 3)	config.locale = new Locale("ru", "RU");
		else if(lang == 4)	config.locale = new Locale("hu", "HU");
		else if(lang == 5)	config.locale = new Locale("vi", "VN");
		else if(lang == 6)	config.locale = Locale.CHINESE;
		getResources().updateConfiguration(config, null);
		// Built after the locale update, so the menu labels come out in the chosen language;
		// moving it above updateConfiguration would give the previous language.
		opt = new CharSequence[]{getResources().getString(R.string.share),getResources().getString(R.string.send),getResources().getString(R.string.cancel)};
		//=================Loading Dialog==========================
		dialog =  new Dialog(LPanelOnlineMyShared.this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		//==========================================================
		setContentView(R.layout.activity_mysharedpreset);
		
		TextView heading = (TextView) findViewById(R.id.heading);
		heading.setText(getResources().getString(R.string.lpanelonlinepreset));
		ImageView ledpicon = (ImageView) findViewById(R.id.elemenetlogo);
		ledpicon.setImageResource(R.drawable.icoledpanel);
		SharedPreferences sessioni = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
		session_id = sessioni.getInt("session_id", 0);

		expListView = (ExpandableListView) findViewById(R.id.listview);
		listview2 = (ListView)findViewById(R.id.listview2);
		forlist = (ScrollView)findViewById(R.id.scrollView1);
		searchedit = (EditText)findViewById(R.id.search);
		searchedit.setVisibility(View.GONE);
		scanned = (CheckBox)findViewById(R.id.scanned);
		createdscan = (CheckBox)findViewById(R.id.createdscan);
		csearch = (CheckBox)findViewById(R.id.csearch);
		// Both boxes start checked with both codes in typechecked, so the first build shows rows
		// of every column-6 value.
		scanned.setChecked(true);
		createdscan.setChecked(true);
		typechecked.add(0);
		typechecked.add(1);
		prepareListData();

		scanned.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				// The box has already toggled when onClick runs, so isChecked is its new state.
				boolean scan = ((CheckBox) vw).isChecked();
				if(scan) {
					scanned.setChecked(true);
					typechecked.add(0);
					prepareListData();
					expListView.invalidateViews();
				}
				else {
					// The cast selects remove(Object), which drops the value 0; without it
					// remove(int) would drop whatever sits at index 0.
					typechecked.remove((Integer)0);
					prepareListData();
					expListView.invalidateViews();
				}
			}
		});

		createdscan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				boolean create = ((CheckBox) vw).isChecked();
				if(create)	{
					createdscan.setChecked(true);
					typechecked.add(1);
					prepareListData();
					expListView.invalidateViews();
				}
				else {
					// Same cast as in the scanned handler: the value 1 is removed, not the entry
					// at index 1.
					typechecked.remove((Integer)1);
					prepareListData();
					expListView.invalidateViews();
				}
			}
		});
		
		csearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				boolean checked = ((CheckBox) vw).isChecked();
				// Search mode hides the grouped list, empties typechecked and builds the flat list
				// from listcreate; the two type boxes are hidden so they can't change typechecked
				// meanwhile.
				if(checked) {
					csearch.setChecked(true);
					forlist.setVisibility(View.VISIBLE);
					searchedit.setVisibility(View.VISIBLE);
					expListView.setVisibility(View.GONE);
					scanned.setChecked(false);
					createdscan.setChecked(false);
					typechecked.clear();
					listcreate();
					listview2.invalidateViews();
					scanned.setVisibility(View.INVISIBLE);
					createdscan.setVisibility(View.INVISIBLE);
				}
				else {
					// Leaving search mode restores the starting state: both boxes checked, both
					// codes added back and the grouped list rebuilt and shown.
					forlist.setVisibility(View.GONE);
					searchedit.setVisibility(View.GONE);
					scanned.setChecked(true);
					createdscan.setChecked(true);
					typechecked.add(0);
					typechecked.add(1);
					prepareListData();
					expListView.invalidateViews();
					expListView.setVisibility(View.VISIBLE);
					scanned.setVisibility(View.VISIBLE);
					createdscan.setVisibility(View.VISIBLE);
				}
			}
		});		
		//=======================Bottom button bar==========================================================					
		ImageButton home =(ImageButton)findViewById(R.id.imageButton2);
		// Closes this screen and opens the main screen in its place.
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				finish();
				Intent intent = new Intent(LPanelOnlineMyShared.this, MainActivity.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);    
			}
		});
		
		ImageButton lpanel =(ImageButton)findViewById(R.id.imageButton3);
		lpanel.setImageResource(R.drawable.icoledpanel);
		TextView lpanelt =(TextView)findViewById(R.id.text3);
		lpanelt.setText(getResources().getString(R.string.ledpanel));
		lpanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){ 
				finish();
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(new Intent(LPanelOnlineMyShared.this, LPanelMain.class));   
			}
		});
			
		ImageButton onlinepreset =(ImageButton)findViewById(R.id.imageButton6);
		onlinepreset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// The loading popup stays up while the next screen starts; finish comes after
				// startActivity, so this screen closes once the new one is launched.
				dialog.show();
				Intent intent = new Intent(LPanelOnlineMyShared.this, LPanelOnlinePreset.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);   
				finish();
			}
		});	
		//===================================================================================================
	}
	
	/**
	 * The title is the preset name from getname. Item 2 (cancel) matches neither branch and does
	 * nothing, and the list dialog closes on any tap. A JSONException from sendtoserver is only
	 * printed.
	 */
	private void properties(final String presetids) {
		AlertDialog.Builder prop = new AlertDialog.Builder(LPanelOnlineMyShared.this);
		prop.setTitle(getname(presetids)[0]);
		prop.setItems(opt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item==0) {
					try {
						sendtoserver(presetids);
					} catch (JSONException e) {
						e.printStackTrace();
					}}
				else if(item==1)	inboxsend(presetids);
			}});
		prop.show();
	}

	/**
	 * The field accepts digits only, but an empty entry is still passed on to userlisting as an
	 * empty string.
	 */
	private void inboxsend(final String presetids) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.inbox));
		alert.setMessage(getResources().getString(R.string.insertbox));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		alert.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String boxid = input.getText().toString();
				userlisting(presetids,boxid);
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		editnamewindow = alert.create();
		editnamewindow.show();
	}	

	/**
	 * Posts the box number under "func"; a reply with "matchd" equal to "1" hands off to
	 * sendtoprivate, which then runs its database reads on the UI thread before starting its own
	 * request thread. A JSONException from parsing or from sendtoprivate shows "JERROR".
	 */
	private void userlisting(String presetids, String id) {
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		// "fail" is a marker: any exception while building or posting is swallowed and leaves it
		// in place, and a server reply whose text is exactly "fail" is treated the same way.
		String result = "fail",url,sent;
		try {
			url = "https://www.presetserver.example/receivedbox/userlist.php";
			JSONObject setdata = new JSONObject();						
			setdata.put("func",id);
			sent = RequestHandler.sendPost(url, setdata);
			result = sent;
		}catch(Exception e) {}
		final String reply = result;
		// Toasts and the follow-up calls must run on the UI thread, so the reply is handed back
		// through runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
		if(reply.equals("fail"))	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
		else {
			try {
				JSONObject jObject = new JSONObject(reply);
				matchd = jObject.getString("matchd");
				username = jObject.getString("name");					
				// username is stored before sendtoprivate runs, because its success toast reads
				// that field.
				if(matchd.equals("1"))	sendtoprivate(presetids,id);
				else Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongboxid), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "JERROR", Toast.LENGTH_SHORT).show();
			}
		}
			}
		});
			}
		}).start();
	}
	
	/**
	 * Reads the preset's name (column 2) and description (column 8), then every element row for
	 * the same id, and posts them with the inbox number and the fixed type "4". With no matching
	 * rows, name and description stay null and each array is sent as "[]".
	 */
	private void sendtoprivate(String presetids, String id) throws JSONException {
		String owner = accname;
		String date = formattedDate;
		ArrayList<String> elementids = new ArrayList<String>();
		ArrayList<String> elementmin = new ArrayList<String>();
		ArrayList<String> elementsec = new ArrayList<String>();	
		ArrayList<String> elementlaser = new ArrayList<String>();	
		String name = null,des = null;
		//===================Preset==========================
		session_helper = new DbHelperSession(LPanelOnlineMyShared.this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{presetids});
			session_cursor.moveToFirst();
			if (session_cursor != null && session_cursor.moveToFirst()) {
				// If several rows share the id, the last row's values are kept.
				do {name = session_cursor.getString(2);	des = session_cursor.getString(8);} 
				while (session_cursor.moveToNext());
			}
		}catch (SQLiteException se) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();}
		finally {session_cursor.close();	session_db.close();}
		//==================Element===========================
		session_helper = new DbHelperSession(LPanelOnlineMyShared.this);
		session_db = session_helper.getWritableDatabase();
		try{
			session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{presetids});
			session_cursor.moveToFirst();
			if (session_cursor != null && session_cursor.moveToFirst()) {
				// Four lists kept index-aligned: two element rows give four lists of two entries,
				// and entry i in each comes from the same row.
				do {
					elementids.add(session_cursor.getString(0));
					elementmin.add(session_cursor.getString(4));
					elementsec.add(session_cursor.getString(5));
					elementlaser.add(session_cursor.getString(6));
				} while (session_cursor.moveToNext());
			}
		}catch (SQLiteException se) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();}
		finally {session_cursor.close();	session_db.close();}
		// Each list becomes JSON array text that goes out as a plain string value, so the server
		// receives the arrays nested inside strings.
		JSONArray elementidbox = new JSONArray(elementids);
		JSONArray elementminbox = new JSONArray(elementmin);
		JSONArray elementsecbox = new JSONArray(elementsec);
		JSONArray elementlaserbox = new JSONArray(elementlaser);
		// The anonymous Runnable can capture only effectively final locals, and name and des are
		// reassigned in the loop, so final copies are taken here.
		final String sentname = name, sentdes = des;
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		String result = "fail",url,sent;
		try{
			url = "https://www.presetserver.example/receivedbox/sendpreset.php";
			JSONObject setdata = new JSONObject();						
			setdata.put("boxid",id);
			setdata.put("owner",owner);
			setdata.put("presetname",sentname);
			setdata.put("presetdate",date);
			setdata.put("presetdes",sentdes);
			setdata.put("type","4");
			setdata.put("elementid",elementidbox.toString());
			setdata.put("elementmin",elementminbox.toString());
			setdata.put("elementsec",elementsecbox.toString());
			setdata.put("elementlaser",elementlaserbox.toString());
			sent = RequestHandler.sendPost(url, setdata);
			result = sent;
		}catch(Exception e) {}
		final String reply = result;
		runOnUiThread(new Runnable() {
			public void run() {
		if(reply.equals("fail"))	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
		else {
			try {
				JSONObject jObject = new JSONObject(reply);
				String confirm = jObject.getString("confirmvalue");					
				// Success names the inbox owner returned by userlisting.
				if(confirm.equals("1"))	Toast.makeText(getApplicationContext(), getResources().getString(R.string.send)+" to "+username, Toast.LENGTH_SHORT).show();
				else Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
			}
		}
			}
		});
			}
		}).start();
	}

	/**
	 * Same reads and encoding as sendtoprivate, but posts to the public preset address with the
	 * account code as ownerid and with no box number or type; success names the preset.
	 */
	private void sendtoserver(String presetids) throws JSONException {
		String code = acccode;
		String owner = accname;
		String date = formattedDate;
		ArrayList<String> elementids = new ArrayList<String>();
		ArrayList<String> elementmin = new ArrayList<String>();
		ArrayList<String> elementsec = new ArrayList<String>();	
		ArrayList<String> elementlaser = new ArrayList<String>();	
		String name = null,des = null;
		//===================Preset==========================
		session_helper = new DbHelperSession(LPanelOnlineMyShared.this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{presetids});
			session_cursor.moveToFirst();
			if (session_cursor != null && session_cursor.moveToFirst()) {
				do {name = session_cursor.getString(2);	des = session_cursor.getString(8);} 
				while (session_cursor.moveToNext());
			}
		}catch (SQLiteException se) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();}
		finally {session_cursor.close();	session_db.close();}
		//==================Element===========================
		session_helper = new DbHelperSession(LPanelOnlineMyShared.this);
		session_db = session_helper.getWritableDatabase();
		try{
			session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{presetids});
			session_cursor.moveToFirst();
			if (session_cursor != null && session_cursor.moveToFirst()) {
				do {
					elementids.add(session_cursor.getString(0));
					elementmin.add(session_cursor.getString(4));
					elementsec.add(session_cursor.getString(5));
					elementlaser.add(session_cursor.getString(6));
				} while (session_cursor.moveToNext());
			}
		}catch (SQLiteException se) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();}
		finally {session_cursor.close();	session_db.close();}
		JSONArray elementidbox = new JSONArray(elementids);
		JSONArray elementminbox = new JSONArray(elementmin);
		JSONArray elementsecbox = new JSONArray(elementsec);
		JSONArray elementlaserbox = new JSONArray(elementlaser);
		final String sentname = name, sentdes = des;
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		String result = "fail",url,sent;
		try{
			url = "https://www.presetserver.example/lpanel/addnewpreset.php";
			JSONObject setdata = new JSONObject();						
			setdata.put("ownerid",code);
			setdata.put("owner",owner);
			setdata.put("presetname",sentname);
			setdata.put("presetdate",date);
			setdata.put("presetdes",sentdes);
			setdata.put("elementid",elementidbox.toString());
			setdata.put("elementmin",elementminbox.toString());
			setdata.put("elementsec",elementsecbox.toString());
			setdata.put("elementlaser",elementlaserbox.toString());
			sent = RequestHandler.sendPost(url, setdata);
			result = sent;
		}catch(Exception e) {}
		final String reply = result;
		runOnUiThread(new Runnable() {
			public void run() {
		if(reply.equals("fail"))	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
		else {
			try {
				JSONObject jObject = new JSONObject(reply);
				String confirm = jObject.getString("confirmvalue");					
				if(confirm.equals("1"))	Toast.makeText(getApplicationContext(), sentname+" "+getResources().getString(R.string.isshare), Toast.LENGTH_SHORT).show();
				else Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
			}
		}
			}
		});
			}
		}).start();
	}
	
	/**
	 * Rebuilds the grouped data in two passes over the same query: first the day headers, then
	 * each day's ids. Both passes must apply identical filters, or a header could end up with no
	 * children.
	 */
	private void prepareListData() {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();
		session_helper = new DbHelperSession(LPanelOnlineMyShared.this);
		session_db = session_helper.getWritableDatabase();
		//================Group===================
		try {
			// The SQL filter on type '4' and the column-6 check below are separate tests on each
			// row.
			session_cursor = session_db.rawQuery("SELECT * FROM session_list where type='4'", null);
			session_cursor.moveToFirst();
			if (session_cursor != null && session_cursor.moveToFirst()) {
				// The "0" seed never equals a day string, so the first admitted row always opens a
				// header. Headers are compared only with the previous one: days A, A, B give
				// headers A, B, while A, B, A give A, B, A.
				String lastdate = "0";
				do {
					String type = session_cursor.getString(6);
					// With both codes active each row passes exactly one branch: a row whose
					// column 6 is "1" adds its day here, then hits continue below; a row with "2"
					// skips this branch and adds its day below.
					if(typechecked.contains(1)) {
						if (type.equals("1") || type.equals("0")) {
							String date =checkdate(session_cursor.getString(7));
							if(lastdate.equals(date)==false) {
								listDataHeader.add(date);
								lastdate = date;
							}							
						}
					}
					if(typechecked.contains(0)) {
						// In a do-while, continue jumps to the moveToNext test, so it only ends
						// work on the current row.
						if (type.equals("1") || type.equals("0"))		continue;
						else {
							String date = checkdate(session_cursor.getString(7));
							if(lastdate.equals(date)==false) {
								listDataHeader.add(date);
								lastdate = date;
							}							
						}
					}
				}while (session_cursor.moveToNext());
			}
		}catch (SQLiteException se) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();}
		finally {session_cursor.close();	session_db.close();}
		//===================Childday==============
		for (int i = 0; i < listDataHeader.size(); i++) {
			List<String> hist = new ArrayList<String>();
			session_helper = new DbHelperSession(LPanelOnlineMyShared.this);
			session_db = session_helper.getWritableDatabase();
			try {
				session_cursor = session_db.rawQuery("SELECT * FROM session_list where type='4'", null);
				session_cursor.moveToFirst();
				if (session_cursor != null && session_cursor.moveToFirst()) {
					do {
						String type = session_cursor.getString(6);
						if(typechecked.contains(1)) {
							if (type.equals("1") || type.equals("0")) {
								String date =checkdate(session_cursor.getString(7));
								if(date.equals(listDataHeader.get(i)))	hist.add(session_cursor.getString(0));
							}
						}
						if(typechecked.contains(0)) {
							if (type.equals("1") || type.equals("0"))		continue;
							else {
								String date = checkdate(session_cursor.getString(7));
								if(date.equals(listDataHeader.get(i)))	hist.add(session_cursor.getString(0));
							}
						}
					}while (session_cursor.moveToNext());
				}
			}catch (SQLiteException se) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();}
			finally {session_cursor.close();	session_db.close();}
			// A day that appears twice as a header gets its full list twice, and the second put
			// stores an equal list under the same key.
			listDataChild.put(listDataHeader.get(i),hist);
		}
		// A new adapter is needed on every rebuild because this method replaces both lists it
		// would otherwise keep reading.
		listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
		expListView.setAdapter(listAdapter);
		expListView.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The tapped row's column-0 id goes to the action menu; returning false leaves the
				// default child-click handling in place.
				listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
				properties(listselectedout);
				return false;
			}
		});
	}
	
	/**
	 * Reads straight from the lists handed to its constructor; prepareListData makes new lists and
	 * a new adapter each time rather than changing these.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {

		private Context _context;
		private List<String> _listDataHeader;
		private HashMap<String, List<String>> _listDataChild;
		public ExpandableListAdapter(Context context, List<String> listDataHeader,
				HashMap<String, List<String>> listChildData) {
			this._context = context;
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;
		}

		public Object getChild(int groupPosition, int childPosititon) {
			return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
		}

		/**
		 * Ids are plain positions, which is why hasStableIds returns false.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Row views are reused through convertView, and each bind calls getname, so every row
		 * shown runs its own database query.
		 */
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,ViewGroup parent) {

			final String childText = (String)getChild(groupPosition, childPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
			}
			// info[0] is the preset name and info[1] the stored date-time text from column 7.
			String []info = getname(childText);
			TextView list = (TextView) convertView.findViewById(R.id.list);
			list.setText(info[0]);
			// Shows only the time: "14:30" stored in the text becomes "02:30 PM".
			String date = cuttimeshow(info[1]);
			TextView dati = (TextView) convertView.findViewById(R.id.num);
			dati.setText(date);
			return convertView;
		}

		public int getChildrenCount(int groupPosition) {
			return this._listDataChild.get(this._listDataHeader.get(groupPosition))
					.size();
		}

		public Object getGroup(int groupPosition) {
			return this._listDataHeader.get(groupPosition);
		}

		public int getGroupCount() {
			return this._listDataHeader.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(final int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			String headerTitle = (String) getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
			}
			TextView lblListHeader = (TextView) convertView.findViewById(R.id.headerlist);
			lblListHeader.setTypeface(null, Typeface.BOLD);
			lblListHeader.setText(headerTitle);
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}

	/**
	 * Returns a three-entry array of columns 2, 7 and 3 for the given savelist_id; entries stay
	 * null when no row matches or the query fails, and with several matches the last row wins.
	 */
	private String[] getname(String presetid) {
		String name[] = new String[3];
		session_helper = new DbHelperSession(LPanelOnlineMyShared.this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{presetid});
			session_cursor.moveToFirst();
			if (session_cursor != null && session_cursor.moveToFirst()) {
				do {
					name[0] = session_cursor.getString(2);
					name[1] = session_cursor.getString(7);
					name[2] = session_cursor.getString(3);
				} while (session_cursor.moveToNext());
			}
		}catch (SQLiteException se) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();}
		finally {session_cursor.close();	session_db.close();}
		return name;
	}

	/**
	 * DateFormat.parse(String) reads from the start and ignores trailing text, so a stored
	 * day-and-time text yields only its day part, reformatted as dd-MM-yyyy. The default lenient
	 * parsing rolls an out-of-range day into the next month; unparseable text returns null.
	 */
	private String checkdate(String datetext) {
		String n = null;
		SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
		try {
			Date date = dt.parse(datetext);			
			SimpleDateFormat newFormat = new SimpleDateFormat("dd-MM-yyyy");
			String finalString = newFormat.format(date);
			n = finalString;
		} catch (ParseException e) {e.printStackTrace();}
		return n;   
	}

	/**
	 * Needs both day and time in the text: a day-only text fails to parse and the method returns
	 * null.
	 */
	private String cuttimeshow(String datetext) {
		String n = null;
		SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		try {
			Date date = dt.parse(datetext);			
			SimpleDateFormat newFormat = new SimpleDateFormat("hh:mm a");
			String finalString = newFormat.format(date);
			n = finalString;
		} catch (ParseException e) {e.printStackTrace();}
		return n;   
	}
	
	/**
	 * Back closes this screen and opens the online preset screen; the key is still passed on to
	 * the default handling afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
			startActivity(new Intent(LPanelOnlineMyShared.this, LPanelOnlinePreset.class));
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the flat search list from this session's type '4' rows. It ignores typechecked, and
	 * each call resets both lists before filling them again.
	 */
	private void listcreate() {
		sessionlist.clear();
		listtosearch.clear();
		session_helper = new DbHelperSession(LPanelOnlineMyShared.this);
		session_db = session_helper.getWritableDatabase();
		//======================Recreate============================
		try{
			// session_id is an int, so the concatenation places only a number inside the quotes.
			session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='4'", null);
			session_cursor.moveToFirst();
			if (session_cursor != null && session_cursor.moveToFirst()) {
				do {
					sessionmap = new HashMap<String, String>();
					// Column 0 is stored under "session_id", but it is the same id the other
					// methods look up as savelist_id.
					String sessionid = session_cursor.getString(0);
					String sessionname = session_cursor.getString(2);
					sessionmap.put("name",sessionname);
					sessionmap.put("session_id",sessionid);
					sessionlist.add(sessionmap);
				} while (session_cursor.moveToNext());
			}
		}catch (SQLiteException se) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();}
		finally {session_cursor.close();	session_db.close();}
		//==============Match the lists===========
		for(int i=0;i<sessionlist.size();i++){
			String n = sessionlist.get(i).get("name");
			listtosearch.add(n);
		}
		
		String[] text = listtosearch.toArray(new String[0]);
		adapter = new ArrayAdapter<String>(LPanelOnlineMyShared.this,R.layout.row_list,R.id.list,text);
		listview2.setAdapter(adapter);
		// Gives the list an explicit height from its measured rows: three 40-pixel rows with 8
		// pixels of total padding give totalHeight 128, so the height is 256 plus two divider
		// heights.
		int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listview2);
			if (listItem instanceof ViewGroup) listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			// A spec of 0 means UNSPECIFIED, so each row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		LayoutParams params = listview2.getLayoutParams();
		params.height = totalHeight*2+ (listview2.getDividerHeight() * (listview2.getCount() - 1));
		listview2.requestLayout();
		
		// Every call adds another watcher; each one reads the adapter field when the text changes,
		// so filtering always applies to the adapter built last.
		searchedit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence seq, int start,int count, int after) {
			}

			public void onTextChanged(CharSequence seq, int start, int before,int count) {adapter.getFilter().filter(seq);}

			public void afterTextChanged(Editable edit) {}
		});
		
		listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView,View view, int i,long l){
				// Maps the filtered position back through the row text.
				int index = FilteredRow.indexOf(adapter, i, listtosearch);
				// The index is valid in sessionlist because listtosearch was filled from
				// sessionlist in the same order.
				String presetid = sessionlist.get(index).get("session_id");
				properties(presetid);
			}
		});				
	}
}
