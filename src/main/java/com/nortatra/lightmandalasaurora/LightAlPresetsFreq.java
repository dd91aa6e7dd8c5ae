/*
 * Shows the user's light presets for the current session as an expandable list. The first group
 * holds built-in presets from the default playlist database, and each further group holds the
 * presets saved in the session database on one day. Checkboxes choose which kinds of saved preset
 * appear, and a search box swaps the grouped list for a flat, filterable list of names. Tapping a
 * saved entry opens a menu to play, rename, re-describe or delete it; a built-in entry offers play
 * or an info popup that can copy it into the session. Each database write restarts this activity
 * so the lists are rebuilt, and so does a return from a screen launched with getback set.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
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

public class LightAlPresetsFreq extends Activity {
	/**
	 * Session database handles. Each query method reassigns session_db and session_cursor, so they
	 * only hold whatever the latest method opened.
	 */
	private DbHelperSession session_helper ;
	private SQLiteDatabase session_db;
	private Cursor session_cursor;
	/**
	 * Read from the "session" preferences in onCreate, default 0. Each session_list query that
	 * fills a list here is limited to rows with this session_id.
	 */
	private int session_id;
	
	/**
	 * Library database of elements, read for an element's name and color in the info popup.
	 */
	private DbHelperLibrary helper_library;
	private SQLiteDatabase sql_library;
	private Cursor cursor_library;

	private AlertDialog editnamewindow,deledia;

	/**
	 * Info popup for a built-in preset; the close and save listeners dismiss whichever popup this
	 * field last pointed to.
	 */
	private PopupWindow pwindo;
	/**
	 * Screen size in pixels, read in onCreate; the info popup is drawn 50 pixels smaller in each
	 * direction.
	 */
	private int sheight,swidth;
	private Button downloadbtnpop,btnClosePopup;
	
	private DbHelperDefPlaylist defplaylist_helper ;
	private SQLiteDatabase defplaylist_db;
	private Cursor defplaylist_cursor;
	
	
	/**
	 * listDataHeader holds group titles in display order, with index 0 as the built-in group, and
	 * listDataChild maps each title to the ids shown under it. Both are replaced, not cleared, on
	 * each prepareListData call.
	 */
	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView; 
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    private ScrollView forlist;
    
    /**
     * One map per saved preset in search mode, with keys "name" and "session_id". The "session_id"
     * key actually holds the row's savelist_id. Positions match listtosearch.
     */
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> sessionmap =new HashMap<String, String>();
	private CheckBox scanned,createdscan,csearch;
	private EditText searchedit;
	private TextWatcher searchwatcher;
	/**
	 * Kinds of saved preset to show. Value 0 follows the scanned box and selects rows whose column
	 * 6 is neither "1" nor "0". Value 1 follows the createdscan box and selects rows whose column
	 * 6 is "1" or "0". An empty list leaves only the built-in group.
	 */
	private ArrayList<Integer> typechecked = new ArrayList<Integer>();
	
	/**
	 * Id of the last tapped entry. The menu actions and the delete confirmation act on this, so it
	 * must be set before they run.
	 */
	private String listselectedout;
	private ArrayList<String> listtosearch = new ArrayList<String>();
	
	private ListView listview2 = null;
	private ArrayAdapter<String> adapter;
	
	/**
	 * Set to 1 when another screen is launched from here. When the user comes back, onResume sees
	 * it and restarts this activity so its lists show any changes.
	 */
	private int getback = 0;
	 
	private CharSequence[] opt,optd;
	/**
	 * Loading dialog, shown only before opening the online preset screen and dismissed in
	 * onDestroy.
	 */
	private Dialog dialog;
	private int lang;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lifts StrictMode limits for this thread. The database work in this class runs directly
		// on the UI thread inside handlers.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
		// Language index saved in the "setting" preferences, default 0 for English. Values 0 to 6
		// each map to a locale below; any other value leaves the new Configuration's locale unset.
		lang = sharedpreferences.getInt("language", 0);

		Configuration config = new Configuration();
		if(lang==0){
			config.locale = Locale.ENGLISH;
		}else if(lang==1){
			config.locale = new Locale("zh","TW");
		}else if(lang==2){
			config.locale = Locale.JAPANESE;
		}else if(lang==3){
			config.locale = new Locale("ru","RU");
		}else if(lang==4){
			config.locale = new Locale("hu","HU");
		}else if(lang==5){
			config.locale = new Locale("vi","VN");
		}else if(lang==6){
			config.locale = Locale.CHINESE;
		}

		// Applies the chosen locale to the resources before any string is read or layout inflated,
		// so labels follow the saved language rather than the device's.
		getResources().updateConfiguration(config, null);

		// The array order fixes the which values handled in properties: 0 enter, 1 edit name, 2
		// edit info, 3 delete. optd gives 0 enter and 1 info. These labels are read after the
		// saved language is applied above, so they use the chosen language.
		opt = new CharSequence[] {getResources().getString(R.string.enter),getResources().getString(R.string.editname),getResources().getString(R.string.infoedit),getResources().getString(R.string.delete)};
		optd = new CharSequence[] {getResources().getString(R.string.enter),getResources().getString(R.string.infoh)};

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		// The loading dialog cannot be dismissed by touch or by back, so it stays up until
		// onDestroy dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		setContentView(R.layout.activity_presets);

		TextView heading = (TextView) findViewById(R.id.heading);
		heading.setText(getResources().getString(R.string.lightalfreq));
		ImageView elementlogo = ((ImageView) findViewById(R.id.elemenetlogo));
		elementlogo.setImageResource(R.drawable.lightalfreq);

		Display display = getWindowManager().getDefaultDisplay(); 
		swidth = display.getWidth();
		sheight = display.getHeight();

		SharedPreferences sharedpref = getApplicationContext().getSharedPreferences("session",Context.MODE_PRIVATE);
		session_id = sharedpref.getInt("session_id", 0);

		expListView = (ExpandableListView) findViewById(R.id.listview);
		listview2 = (ListView)findViewById(R.id.listview2);
		forlist = (ScrollView)findViewById(R.id.scrollView1);
		searchedit = (EditText)findViewById(R.id.search);
		// The search field stays hidden until csearch is checked.
		searchedit.setVisibility(View.GONE);
		scanned = (CheckBox)findViewById(R.id.scanned);
		createdscan = (CheckBox)findViewById(R.id.createdscan);
		csearch = (CheckBox)findViewById(R.id.csearch);
		
		// Both filter boxes start checked, matching the two values added to typechecked below. The
		// two must agree, since the click handlers add or remove a value according to the box's
		// new state.
		scanned.setChecked(true);
		createdscan.setChecked(true);
		
		typechecked.add(0);
		typechecked.add(1);
		
		// Builds and attaches the grouped list once at start. The box handlers call it again after
		// each change to typechecked.
		prepareListData();
		
		scanned.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				boolean checked = ((CheckBox) view).isChecked();
				if (checked){
					scanned.setChecked(true);
					typechecked.add(0);
					prepareListData();

					expListView.invalidateViews();
				}else{
					// The Integer cast makes remove drop the value 0 rather than the element at
					// index 0. With typechecked holding [1, 0], an index removal would drop 1
					// instead.
					typechecked.remove((Integer)0);
					prepareListData();
					expListView.invalidateViews();
				}
			}
		});
		
		createdscan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				boolean checked = ((CheckBox) view).isChecked();
				if (checked){
					createdscan.setChecked(true);
					typechecked.add(1);
					prepareListData();
					expListView.invalidateViews();
				}else{
					// Removes the value 1, not index 1. With only [1] present, an index removal of
					// 1 would be out of range.
					typechecked.remove((Integer)1);
					prepareListData();
					expListView.invalidateViews();
				}
			}
		});
		
		csearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Is the view now checked?
				boolean checked = ((CheckBox) view).isChecked();
				if (checked){
					// Entering search mode clears both kinds and hides the boxes, so the grouped
					// list is not rebuilt while searching. listcreate fills the flat list with
					// every saved preset of this session, whatever its kind.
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
				}else{
					forlist.setVisibility(View.GONE);
					searchedit.setVisibility(View.GONE);
					// Leaving search mode restores both boxes and both kinds, so any box state
					// from before the search is lost.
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

		((ImageButton) findViewById(R.id.imageButton2))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Leaves for the main screen. getback is not set because this activity is
						// finished and does not come back.
						finish();
						Intent myIntent = new Intent(LightAlPresetsFreq.this,
								MainActivity.class);
						LightAlPresetsFreq.this.overridePendingTransition(
								R.anim.slide_up_info, R.anim.no_change);
						startActivity(myIntent);
					}
				});

		ImageButton imgbtn3 = ((ImageButton) findViewById(R.id.imageButton3));
		imgbtn3.setImageResource(R.drawable.lightalfreq);
		TextView text3 = (TextView) findViewById(R.id.text3);
		text3.setText(getResources().getString(R.string.lightal));
		imgbtn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				LightAlPresetsFreq.this.overridePendingTransition(
						R.anim.slide_up_info, R.anim.no_change);
				startActivity(new Intent(LightAlPresetsFreq.this,
						LightAlMainFreq.class));
			}
		});

		((ImageButton) findViewById(R.id.imageButton4))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
						LightAlPresetsFreq.this.overridePendingTransition(
								R.anim.slide_up_info, R.anim.no_change);
						startActivity(new Intent(LightAlPresetsFreq.this,LightAlPresetSelect.class));
						getback = 1;
					}
				});

		((ImageButton) findViewById(R.id.imageButton5))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent myIntent = new Intent(LightAlPresetsFreq.this,
								LightAlCreatePresetFreq.class);
						LightAlPresetsFreq.this.overridePendingTransition(
								R.anim.slide_up_info, R.anim.no_change);
						// Opens the create screen without finishing this one. getback makes
						// onResume reload the lists when the user returns, picking up a new
						// preset.
						startActivity(myIntent);
						getback = 1;
					}
				});

		((ImageButton) findViewById(R.id.imageButton6))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Shows the loading dialog while the online screen starts. This activity
						// then finishes, and onDestroy dismisses the dialog.
						dialog.show();
						Intent myIntent = new Intent(LightAlPresetsFreq.this,
								LightAlOnlinePreset.class);
						LightAlPresetsFreq.this.overridePendingTransition(
								R.anim.slide_up_info, R.anim.no_change);
						startActivity(myIntent);
						finish();
					}
				});

	}

	/**
	 * Menu for a user preset. The title comes from id, but every action works on listselectedout;
	 * both hold the same id when the menu is opened from the list. Any which value above 2 falls
	 * through to delete.
	 */
	private void properties(final String id){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getname(id)[0]);
		builder.setItems(opt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					Intent i = new Intent(LightAlPresetsFreq.this, PlaymodeLightAlFreq.class);
					// Integer.valueOf parses the id read from column 0 of session_list. A
					// non-numeric id would throw NumberFormatException here.
					i.putExtra("savelist_id", Integer.valueOf(listselectedout));
					startActivity(i);
					getback = 1;
				}else if(which==1){
					editn(listselectedout);
				}else if(which==2){
					editinfo(listselectedout);
				}else{
					confirmdel();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Menu for a built-in preset, titled with its def_playlist name. Unlike properties, it acts on
	 * playid directly. Choice 0 opens the basic player and choice 1 opens the info popup that can
	 * copy the preset.
	 */
	private void propertiesdef(final String playid){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getnamedef(playid));
		builder.setItems(optd, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					Intent i = new Intent(LightAlPresetsFreq.this, PlaymodeLightAlBasicFreq.class);
					i.putExtra("savelist_id", Integer.valueOf(playid));	
					startActivity(i);
					getback = 1;
				}else if(which==1){
					initiatePopupWindowdef(playid);
				}
			}
		});
		builder.show();

	}
	
	private void editn(String id){
        // ss holds getname's name, date, column 3 and description, in that order; the field starts
        // with the current name.
        String[] ss = getname(id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.editname));
		builder.setMessage(getResources().getString(R.string.presetnameedit));

		// Set up the input
		final EditText input = new EditText(this);
		input.setText(ss[0]);
		input.setInputType(InputType.TYPE_CLASS_TEXT );
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String edit = input.getText().toString();
				// The text is written as typed, including an empty string.
				editnamefunc(edit);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		editnamewindow = builder.create();

		editnamewindow.show();
	}
	

	/**
	 * Writes the new name to the session_list row for listselectedout. It then restarts this
	 * activity through its own launch intent, so every group is rebuilt with the new name.
	 */
	private void editnamefunc(String newname){
			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("savelist_name", newname);
			session_db.update("session_list", values, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});
			
			session_db.close();
			Intent intent = getIntent();
	        finish();
	        startActivity(intent);
	}
	
	private void editinfo(String id){
		String[] ss = getname(id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ss[0]);
		// The current description appears both as the dialog message and as the editable text, so
		// the message keeps the old text while the user edits.
		builder.setMessage(ss[3]);

		// Set up the input
		final EditText input = new EditText(this);
		// Seven fixed, wrapping lines anchored at the top left, sized for a multi-line
		// description.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setText(ss[3]);
		input.setSingleLine(false);
		input.setLines(7);
		input.setMaxLines(7);
		input.setGravity(Gravity.LEFT | Gravity.TOP);
		input.setHorizontalScrollBarEnabled(false);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String edit = input.getText().toString();
				editinfofunc(edit);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// Reuses the editnamewindow field, which holds whichever edit dialog was shown last.
		editnamewindow = builder.create();

		editnamewindow.show();
	}
	
	/**
	 * Follows the same steps as editnamefunc: it writes the description column of the row for
	 * listselectedout, then restarts this activity.
	 */
	private void editinfofunc(String newinfo){
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("description", newinfo);
		session_db.update("session_list", values, "savelist_id = ?", new String[]{String.valueOf(listselectedout)});
		
		session_db.close();
		Intent intent = getIntent();
        finish();
        startActivity(intent);
}
	
	/**
	 * Asks before deleting. Only the positive button calls deletefun, using the id held in
	 * listselectedout at the time of the tap.
	 */
	private void confirmdel(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.presetdelete));
		builder.setMessage(getResources().getString(R.string.confirmtodelete));
		// Set up the buttons
		builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deletefun(listselectedout);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		deledia = builder.create();
		deledia.show();
		
	}
	
	/**
	 * Removes the preset's session_list row and all its session_element rows, both matched by
	 * savelist_id. If the first delete throws, the second is skipped and a toast appears. The
	 * database is closed and the activity restarted either way.
	 */
	private void deletefun(String id){
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		
		try {
			session_db.delete("session_list", "savelist_id='" + id + "'", null);
			session_db.delete("session_element", "savelist_id='" + id + "'", null);
		}catch (SQLiteException se ) {
			Toast.makeText(getApplicationContext(), "Fail to select data",
					Toast.LENGTH_SHORT).show();
		}
		session_db.close();
		
		Intent intent = getIntent();
        finish();
        startActivity(intent);
	}
	
	
	/**
	 * Rebuilds the grouped list from both databases and attaches a new adapter. A first pass over
	 * session_list collects one header per day, in the order rows come back. Then, for each
	 * header, session_list is read again and the ids of rows from that day and of a checked kind
	 * are gathered. With three days this makes one def_playlist query and four session_list
	 * queries.
	 */
	private void prepareListData() {
		listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        // Header for the built-in presets
        listDataHeader.add("Basic Library");
        
		List<String> list1 = new ArrayList<String>();

        // Group 0 lists def_playlist rows whose play_type is '2', by their first column. These ids
        // go to getnamedef and to the basic player.
        defplaylist_helper = new DbHelperDefPlaylist(this);
        defplaylist_db = defplaylist_helper.getWritableDatabase();
        try {
			defplaylist_cursor = defplaylist_db.rawQuery(
	                "SELECT * FROM def_playlist WHERE play_type='2'", null);
			defplaylist_cursor.moveToFirst();
			
			if (defplaylist_cursor != null) {
				if (defplaylist_cursor.moveToFirst()) {
					do {
						String savelist_id = defplaylist_cursor
								.getString(0);
						list1.add(savelist_id);
					} while (defplaylist_cursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		}finally{
			defplaylist_cursor.close();
			defplaylist_db.close();
		}

        // Adding child data
        
        listDataChild.put(listDataHeader.get(0), list1); // Header, Child data
        
        session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery(
	                "SELECT * FROM session_list where session_id='" + session_id + "' AND type='2'", null);
			session_cursor.moveToFirst();
			
			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						String savelist_type = session_cursor
								.getString(6);
						// The two kind conditions exclude each other, so each row is tested
						// against one box only. A day gets a header only when at least one row of
						// a checked kind falls on it.
						if(typechecked.contains(1)){
							if(savelist_type.equals("1")||savelist_type.equals("0")){
								String session_date = session_cursor
										.getString(7);
								// checkdate keeps only the day part of column 7, so rows saved at
								// different times of one day share a header.
								String cut_date = checkdate(session_date);
								
								// Only a day with no header yet adds a header, so rows need not
								// come back grouped by day. If days alternate in cursor order, for
								// instance day A, day B, day A, the headers become Basic Library, A, B.
								if(!listDataHeader.contains(cut_date)){
									listDataHeader.add(cut_date);
								}
							}
						}
						if(typechecked.contains(0)){
							if(!savelist_type.equals("1")&&!savelist_type.equals("0")){
								String session_date = session_cursor
										.getString(7);
								String cut_date = checkdate(session_date);
								
								if(!listDataHeader.contains(cut_date)){
									listDataHeader.add(cut_date);
								}
							}
						}
					} while (session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		}finally{
			session_cursor.close();
			session_db.close();
		}
		
		// Starts at 1 because index 0 is the built-in group, which is already filled.
		for (int j = 1;j<listDataHeader.size();j++){
				
			List<String> list2 = new ArrayList<String>();
			
			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();
			try {
				session_cursor = session_db.rawQuery(
		                "SELECT * FROM session_list where session_id='" + session_id + "' AND type='2'", null);
				session_cursor.moveToFirst();
				
				if (session_cursor != null) {
					if (session_cursor.moveToFirst()) {

						do {

							String savelist_type = session_cursor
									.getString(6);
	
							if(typechecked.contains(1)){	
								if(savelist_type.equals("1")||savelist_type.equals("0")){
									String session_date = session_cursor
											.getString(7);
									String cut_date = checkdate(session_date);
									
									// Rows are placed by comparing their cut day with this
									// header's text. The headers came from the same query and
									// filter, so the groups follow the order in which each day was
									// first seen.
									if(cut_date.equals(listDataHeader.get(j))){
										String savelist_id = session_cursor
												.getString(0);
										list2.add(savelist_id);
									}
								}
							}
							
							if(typechecked.contains(0)){	
								if(!savelist_type.equals("1")&&!savelist_type.equals("0")){
									String session_date = session_cursor
											.getString(7);
									String cut_date = checkdate(session_date);
									
									if(cut_date.equals(listDataHeader.get(j))){
										String savelist_id = session_cursor
												.getString(0);
										list2.add(savelist_id);
									}
								}
							}
						} while (session_cursor.moveToNext());
					}
				}
			} catch (SQLiteException se) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
						Toast.LENGTH_SHORT).show();
			}finally{
				session_cursor.close();
				session_db.close();
			}
			
			listDataChild.put(listDataHeader.get(j), list2);
		}
		
        // A new adapter is made on each call, over the freshly built header list and map.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);
        
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
            	// Resolves the child's id through the same header list and map the adapter was
            	// built from. Group 0 ids are def_playlist ids and open propertiesdef; other ids
            	// are session_list ids and open properties.
            	listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                if(groupPosition==0){
                    propertiesdef(listselectedout);
                }else{
                    properties(listselectedout);
                }
                return false;
            }
        });
	}
	

	/**
	 * Adapter over a header list and a title-to-ids map. Group and child positions index straight
	 * into them, and each child row is drawn by looking up its id in a database.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {

	    private Context _context;
	    private List<String> _listDataHeader; // header titles
	    // child data in format of header title, child title
	    private HashMap<String, List<String>> _listDataChild;

	    public ExpandableListAdapter(Context context, List<String> listDataHeader,
	                                 HashMap<String, List<String>> listChildData) {
	        this._context = context;
	        this._listDataHeader = listDataHeader;
	        this._listDataChild = listChildData;
	    }

	    @Override
	    public Object getChild(int groupPosition, int childPosititon) {
	        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
	                .get(childPosititon);
	    }

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        // Ids are plain positions, so they change whenever the lists are rebuilt; hasStableIds
	        // reports false to match.
	        return childPosition;
	    }

	    @Override
	    public View getChildView(int groupPosition, final int childPosition,
	                             boolean isLastChild, View convertView, ViewGroup parent) {

	        final String childText = (String) getChild(groupPosition, childPosition);

	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this._context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
	        }
	        
	        // A built-in row shows only its def_playlist name, with an empty number field. A saved
	        // row shows its name and the saving time formatted by cuttimeshow.
	        if(groupPosition==0){
            	String deftitle = getnamedef(childText);
            	TextView txtlist = (TextView) convertView.findViewById(R.id.list);
	            txtlist.setText(deftitle);
	            TextView num_play = (TextView) convertView.findViewById(R.id.num);
	            num_play.setText("");
            }else{
				// Each drawn saved row costs one session database query.
				String[] ss = getname(childText);
				TextView txtlist = (TextView) convertView.findViewById(R.id.list);
				txtlist.setText(ss[0]);
				String cuttime = cuttimeshow(ss[1]);
				TextView num_play = (TextView) convertView.findViewById(R.id.num);
				num_play.setText(cuttime);
			}
	        
	        
				    return convertView;
	}

	    @Override
	    public int getChildrenCount(int groupPosition) {
	        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
	                .size();
	    }

	    @Override
	    public Object getGroup(int groupPosition) {
	        return this._listDataHeader.get(groupPosition);
	    }

	    @Override
	    public int getGroupCount() {
	        return this._listDataHeader.size();
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded,
	                             View convertView, ViewGroup parent) {
	        String headerTitle = (String) getGroup(groupPosition);
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this._context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
	        }

	        TextView lblListHeader = (TextView) convertView.findViewById(R.id.headerlist);
	        lblListHeader.setTypeface(null, Typeface.BOLD);
	        lblListHeader.setText(headerTitle);

	        return convertView;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return false;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }
	}
	
	/**
	 * Reads the session_list row for id and returns columns 2, 7, 3 and 8, in that order. Callers
	 * use index 0 as the name, index 1 as the stored date and time, and index 3 as the
	 * description. When several rows match, the last one wins; when none does, each slot stays
	 * null.
	 */
	private String[] getname(String id){
		String a[] = new String[4];
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery(
					"SELECT * FROM session_list where savelist_id='" + id
							+ "'", null);
			session_cursor.moveToFirst();

			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						a[0] = session_cursor.getString(2);
						a[1] = session_cursor.getString(7);
						a[2] = session_cursor.getString(3);
						a[3] = session_cursor.getString(8);
					} while (session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
			session_db.close();
		}
		return a;
	}
	
	/**
	 * Returns column 1 of the def_playlist row with this play_id. If several rows match, the last
	 * one is returned; if none matches, the result is null.
	 */
	private String getnamedef(String id){
		String a = null;
		defplaylist_helper = new DbHelperDefPlaylist(this);
		defplaylist_db = defplaylist_helper.getWritableDatabase();
		try {
			defplaylist_cursor = defplaylist_db.rawQuery(
					"SELECT * FROM def_playlist where play_id='" + id
							+ "'", null);
			defplaylist_cursor.moveToFirst();

			if (defplaylist_cursor != null) {
				if (defplaylist_cursor.moveToFirst()) {
					do {
						a = defplaylist_cursor.getString(1);
					} while (defplaylist_cursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			defplaylist_cursor.close();
			defplaylist_db.close();
		}
		return a;
	}
	
	/**
	 * Reduces a stored "dd-MM-yyyy HH:mm" value to its "dd-MM-yyyy" part. parse reads only as much
	 * text as the pattern needs, so the trailing time is ignored, and formatting again writes a
	 * two-digit day and month. Returns null if the start does not parse.
	 */
	private String checkdate(String fulldate) {

        String date_cut = null;

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Date d1 = null;
        try {
            d1 = formatter.parse(fulldate);

            SimpleDateFormat formatter2 = new SimpleDateFormat("dd-MM-yyyy");
            date_cut = formatter2.format(d1);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date_cut;
    }
	
	/**
	 * Turns the stored dd-MM-yyyy HH:mm value into a time of day. The 12-hour hour is shown with the
	 * AM/PM marker, so 14:30 becomes "02:30 PM" and 09:05 becomes "09:05 AM". Returns
	 * null when parsing fails.
	 */
	private String cuttimeshow(String fulldate) {

        String date_cut = null;

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Date d1 = null;
        try {
            d1 = formatter.parse(fulldate);

            SimpleDateFormat formatter2 = new SimpleDateFormat("hh:mm a");
            date_cut = formatter2.format(d1);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date_cut;
    }
	
	/**
	 * The back key finishes this screen and opens LightAlMainFreq. The key is still passed on to
	 * super.onKeyDown afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			startActivity(new Intent(LightAlPresetsFreq.this,LightAlMainFreq.class));
		}
		return super.onKeyDown(keyCode, event);
	} 
	
	/**
	 * Fills the flat search list with the names of every type '2' preset in this session, ignoring
	 * typechecked. sessionlist and listtosearch are cleared first and then filled in cursor order,
	 * so index i in both lists refers to the same preset.
	 */
	private void listcreate(){
		
		sessionlist.clear();
		listtosearch.clear();
		
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery(
					"SELECT * FROM session_list where session_id='" + session_id + "' AND type='2'", null);
			session_cursor.moveToFirst();
			
			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						
						sessionmap = new HashMap<String, String>();
						
						String savelist_id = session_cursor
								.getString(0);
						String savelist_name = session_cursor
								.getString(2);
						sessionmap.put("name", savelist_name);
						sessionmap.put("session_id", savelist_id);		
						sessionlist.add(sessionmap);

					} while (session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		}finally{
			session_cursor.close();
			session_db.close();
		}
		
		for (int i =0;i<sessionlist.size();i++){
			String fn = sessionlist.get(i).get("name");
			listtosearch.add(fn);
		}
		
		String[] array = listtosearch.toArray(new String[0]);
		adapter = new ArrayAdapter<String>(this,
				R.layout.row_list, R.id.list, array);
		listview2.setAdapter(adapter);
		
		// The list sits inside a ScrollView, so its height is set by hand. Each row is measured
		// unconstrained, the sum is doubled, and the dividers are added. With three 40-pixel rows,
		// no padding and 1-pixel dividers, the height becomes 40*3*2 + 1*2 = 242.
		int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
		for (int i=0;i<adapter.getCount();i++){
			View mView = adapter.getView(i, null, listview2);
			if (mView instanceof ViewGroup) {
				mView.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
			}
			mView.measure(0, 0);
			totalHeight += mView.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params2 = listview2.getLayoutParams();
		params2.height = totalHeight * 2
				+ (listview2.getDividerHeight() * (listview2.getCount() - 1));
		listview2.requestLayout();
		
		// Any earlier watcher is removed before a new one is added. Repeated visits to search mode
		// therefore leave only one watcher, filtering the current adapter.
		if (searchwatcher != null) {
			searchedit.removeTextChangedListener(searchwatcher);
		}
		searchwatcher = new TextWatcher(){

		    @Override
		    public void afterTextChanged(Editable s) {}

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, 
		        int count, int after) {
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, 
		        int before, int count) {
		        // The adapter's filter narrows the visible names asynchronously. Afterwards,
		        // positions in listview2 refer to the filtered list.
		        adapter.getFilter().filter(s);
		    }

		};
		searchedit.addTextChangedListener(searchwatcher);
		
		listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					final View view, int position, long id) {
			
					// Filtering changes positions, so the tapped name is mapped back to the
					// unfiltered list by its text.
					int mposition = FilteredRow.indexOf(adapter, position, listtosearch);
					// The "session_id" key holds the preset's savelist_id, which is passed to the
					// player as the savelist_id extra.
					String listid = sessionlist.get(mposition).get("session_id");
												
					Intent i = new Intent(LightAlPresetsFreq.this, PlaymodeLightAlFreq.class);
					i.putExtra("savelist_id", Integer.valueOf(listid));
					startActivity(i);
					getback = 1;

			}

		});
		
	}
	
	/**
	 * When getback was set, restarts this activity through its own intent on return. The lists
	 * then reflect any preset created, played or changed elsewhere.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(getback!=0){
			getback = 0;
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Name and description of the built-in preset last opened in the info popup. savetopreset
	 * copies them into the new session_list row.
	 */
	private String presetname,presetdes;
	/**
	 * Program rows of that preset, each with keys "eleid", "elemin", "elesec" and "elelas".
	 * initiatePopupWindowdef fills the list and savetopreset reads it, so the save button copies
	 * what the popup shows.
	 */
	private ArrayList<HashMap<String, String>> elementprelist= new ArrayList<HashMap<String, String>>();
	
	/**
	 * Loads the built-in preset's name and description from def_playlist and its program rows from
	 * def_program. It then shows them in a popup whose save button copies the preset into the
	 * session. Both reads must finish before the popup is built, since the adapter and
	 * savetopreset use the fields they fill.
	 */
	private void initiatePopupWindowdef(String playid) {
		elementprelist.clear();
		defplaylist_helper = new DbHelperDefPlaylist(this);
		defplaylist_db = defplaylist_helper.getWritableDatabase();
		try {
			defplaylist_cursor = defplaylist_db.rawQuery(
	                "SELECT * FROM def_playlist where play_id='" + playid + "'", null);
			defplaylist_cursor.moveToFirst();
			
			if (defplaylist_cursor != null) {
				if (defplaylist_cursor.moveToFirst()) {
					do {
						 // Column 1 is the name and column 3 the description. With several
						 // matching rows, the last one wins.
						 presetname= defplaylist_cursor
								.getString(1);
						 presetdes= defplaylist_cursor
								.getString(3);
					} while (defplaylist_cursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		}finally{
			defplaylist_cursor.close();
			defplaylist_db.close();
		}
		defplaylist_helper = new DbHelperDefPlaylist(this);
		defplaylist_db = defplaylist_helper.getWritableDatabase();
				try {
					defplaylist_cursor = defplaylist_db.rawQuery(
			                "SELECT * FROM def_program where play_id='" + playid + "'", null);
					defplaylist_cursor.moveToFirst();
					
					if (defplaylist_cursor != null) {
						if (defplaylist_cursor.moveToFirst()) {
							do {
								HashMap<String, String> map = new HashMap<String, String>();
								// From def_program, column 0 is the element id and columns 2 and 3
								// the minutes and seconds. Column 4 is the value savetopreset
								// stores as the element's color.
								String efeid = defplaylist_cursor
										.getString(0);
								map.put("eleid", efeid);
								
								String emin = defplaylist_cursor
										.getString(2);
								map.put("elemin", emin);	
								
								String esec = defplaylist_cursor
										.getString(3);
								map.put("elesec", esec);
								
								String elas = defplaylist_cursor
										.getString(4);
								map.put("elelas", elas);
								
								elementprelist.add(map);
							} while (defplaylist_cursor.moveToNext());
						}
					}
				} catch (SQLiteException se) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
							Toast.LENGTH_SHORT).show();
				}finally{
					defplaylist_cursor.close();
					defplaylist_db.close();
				}
				
		    try {
		        // We need to get the instance of the LayoutInflater
		        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		        View layout = inflater.inflate(R.layout.screen_popuppreset,
		                (ViewGroup) findViewById(R.id.popup_elementpreset));
		        // A focusable popup 50 pixels narrower and shorter than the screen, centred.
		        pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
		        pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
		        
		        LinearLayout layowner = (LinearLayout) layout.findViewById(R.id.layowner);
		        LinearLayout laydownload = (LinearLayout) layout.findViewById(R.id.laydownload);
		        
		        // The owner and download sections of the shared popup layout are hidden for
		        // built-in presets.
		        layowner.setVisibility(View.GONE);
				laydownload.setVisibility(View.GONE);

			    TextView txtName = (TextView) layout.findViewById(R.id.txtView);
			    txtName.setText(presetname);
			    
			    TextView txtDes = (TextView) layout.findViewById(R.id.des);
			    txtDes.setText(presetdes);
			    

			    ListView listview = (ListView) layout.findViewById(R.id.listview5);
			    // The mapping names only "eleid" and "elemin", but getView below fills both text
			    // views itself. It shows the element's library name and "min : sec", both drawn in
			    // the element's library color.
			    SimpleAdapter adapter2 = new SimpleAdapter(this, elementprelist,
						R.layout.row_listincludenumber, new String[] { "eleid","elemin" }, new int[] {
								R.id.list,R.id.num }){
			    	
			    	@Override
			        public View getView(int position, View convertView, ViewGroup parent) {

			            if (convertView == null) {
			                LayoutInflater inflater = (LayoutInflater) LightAlPresetsFreq.this
			                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			                convertView = inflater
			                        .inflate(
			                                R.layout.row_listincludenumber,
			                                null);
			                
		                }
				
				// Each drawn row costs two library queries, one for the name and one for the
				// color.
				String finalitem = getelename(elementprelist.get(position).get("eleid"));
				
				TextView txtlist = (TextView) convertView.findViewById(R.id.list);
				txtlist.setText(finalitem);
				
				String getcolor = getelecol(elementprelist.get(position).get("eleid"));
				
				TextView num_play = (TextView) convertView.findViewById(R.id.num);
				num_play.setText(elementprelist.get(position).get("elemin")+" : "+elementprelist.get(position).get("elesec"));
				// Color.parseColor reads the library's color text, in forms such as "#RRGGBB" or a
				// color name.
				num_play.setTextColor(Color.parseColor(getcolor));
				
				txtlist.setTextColor(Color.parseColor(getcolor));
				
				return convertView;
			    	}
            	
                };
                
                listview.setAdapter(adapter2);
			

				listview.setItemsCanFocus(false);
				// Uses the same sizing as listcreate, but without doubling: measured row heights
				// plus dividers, so the popup list shows every program row at once.
				int totalHeight = listview.getPaddingTop() + listview.getPaddingBottom();
				for (int i=0;i<adapter2.getCount();i++){
					View mView = adapter2.getView(i, null, listview);
					if (mView instanceof ViewGroup) {
						mView.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
					}
					mView.measure(0, 0);
					totalHeight += mView.getMeasuredHeight();
				}
				ViewGroup.LayoutParams params2 = listview.getLayoutParams();
				params2.height = totalHeight
						+ (listview.getDividerHeight() * (listview.getCount() - 1));
				listview.requestLayout();
				
			    btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
				btnClosePopup.setOnClickListener(cancel_button_click_listener);
				
                downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
                downloadbtnpop.setOnClickListener(down_button_click_listener);
                // The download button is relabeled and wired to copy the preset into the session
                // instead.
                downloadbtnpop.setText(getResources().getString(R.string.save));
                
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
	
	/**
	 * Returns column 8 of the element row whose element_id matches eid under LIKE, which in SQLite
	 * ignores ASCII case. If several rows match, the last one is returned; if none matches, the
	 * result is null.
	 */
	private String getelecol(String eid) {
		String a = null;
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try {
			cursor_library = sql_library
					.rawQuery(
							"SELECT * FROM element Where element_id like '"
									+ eid + "'", null);
			cursor_library.moveToFirst();

			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						a = cursor_library.getString(8);
					} while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}
		return a;
	}
	
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Dismiss the popup window
			pwindo.dismiss();	
		}
	};
	
	private View.OnClickListener down_button_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			savetopreset();
			// Dismiss the popup window
			pwindo.dismiss();	
		}
	};
	
	/**
	 * Copies the built-in preset shown in the popup into the session database as a user preset. It
	 * inserts one session_list row of type 2 for this session, with totalscan 1, the current time
	 * and the popup's name and description. It then inserts one session_element row per program
	 * row and restarts the activity so the new preset can appear in the list.
	 */
	private void savetopreset(){		
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		// Uses the same pattern that checkdate and cuttimeshow read back, so the new row is
		// grouped and shows its time like any other.
		String date = sdf.format(cal.getTime());
		
		int savelist_id = 0;
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		ContentValues default_values = new ContentValues();
		default_values.put("type", 2);
		default_values.put("session_id", session_id);
		default_values.put("totalscan", 1);
		default_values.put("savelist_name", presetname);
		default_values.put("date", date);
		default_values.put("description", presetdes);

		session_db.insert("session_list", null, default_values);
		
		// The new row is the last one; take its id for the elements
		try {
			// Every session's rows are read, not only this session's, and only column 0 of the
			// last row is kept.
			session_cursor = session_db.rawQuery(
					"SELECT * FROM session_list", null);
			session_cursor.moveToFirst();

			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						savelist_id = session_cursor
								.getInt(0);
					} while (session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			// keep the last id read, or 0
		} finally {
			// The database stays open here because the element inserts below use it; it is closed
			// after the loop.
			session_cursor.close();
		}

		// Writes one session_element row per program row, in the popup's order, with location
		// recording that order from 0, and color the program's frequency. list_id, time and
		// group_id get the same fixed values for every element.
		for (int j = 0;j<elementprelist.size();j++){
			ContentValues epre_values = new ContentValues();
			epre_values.put("savelist_id", savelist_id);
			epre_values.put("list_id", 0);
			epre_values.put("element_id", elementprelist.get(j).get("eleid").toString());
			epre_values.put("time", 0);
			epre_values.put("min", elementprelist.get(j).get("elemin").toString());
			epre_values.put("sec", elementprelist.get(j).get("elesec").toString());
			epre_values.put("color", elementprelist.get(j).get("elelas").toString());
			epre_values.put("location", j);
			epre_values.put("group_id", "10");

			session_db.insert("session_element", null, epre_values);
		}
		session_db.close();
		Toast.makeText(getApplicationContext(),
				presetname + getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
		
		Intent intent = getIntent();
        finish();
        startActivity(intent);
	}
	
	/**
	 * Returns column 2 of the element row matching eid under LIKE, shown as the element's name in
	 * the popup. If several rows match, the last one is returned; if none matches, the result is
	 * null.
	 */
	private String getelename(String eid) {
		String a = null;
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try {
			cursor_library = sql_library
					.rawQuery(
							"SELECT * FROM element Where element_id like '"
									+ eid + "'", null);
			cursor_library.moveToFirst();

			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						a = cursor_library.getString(2);
					} while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}
		return a;
	}

		
}
