/*
 * Shows the current session's saved presets as an expandable list. The first group holds built-in
 * presets from the default playlist database, and each later group holds one day of saved presets
 * from the session database, narrowed by two checkboxes. A third checkbox swaps this for a flat
 * name list with a search box. Tapping an item opens a menu that can start play mode, rename the
 * preset, edit its description or delete it; a built-in preset can instead be previewed in a popup
 * and copied into the session tables. The field listselectedout carries the tapped id from the
 * click handler to these actions, and each edit, delete or copy restarts the activity, as does
 * returning from a screen opened with getback set.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

/**
 * Holds the list state, the database handles and the dialogs as fields, because the click handlers
 * and dialogs reach them long after onCreate has returned.
 */
public class LPanelPreset extends Activity {
	
	/**
	 * Popup created by initiatePopupWindowdef; the close and save listeners dismiss this same
	 * instance, so they work only after that method has run at least once.
	 */
	private PopupWindow pwindo;
	/**
	 * Screen size in pixels, read in onCreate. The preset popup is 50 pixels smaller in each
	 * direction, so a 1080 by 1920 screen gives a 1030 by 1870 popup.
	 */
	private int swidth,sheight;
	/**
	 * Menu items for a saved preset, in the order properties tests them: index 0 opens play mode,
	 * 1 renames, 2 edits the description, and any other index deletes.
	 */
	private CharSequence[] opt ;
	/**
	 * Menu items for a built-in preset: index 0 opens basic play mode and index 1 opens the
	 * preview popup.
	 */
	private CharSequence[] optd ;
	
	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
    /**
     * Group titles of the expandable list. Index 0 is always the built-in group, and the others
     * are day strings in dd-MM-yyyy form produced by checkdate.
     */
    private List<String> listDataHeader;
    /**
     * Maps each group title to the ids shown under it: play_id values for the built-in group and
     * savelist_id values for the day groups. The map is keyed by title, so two groups with the
     * same title share one child list.
     */
    private HashMap<String, List<String>> listDataChild;
    private EditText searchedit;

	//database
	
    private Cursor session_cursor;
    /**
     * These handles are reassigned by each method that queries. Each method opens a new helper and
     * closes the database again at its end.
     */
    private SQLiteDatabase session_db;
    private DbHelperSession session_helper;
	private SQLiteDatabase sql_library;

    private Cursor cursor_library;
	private DbHelperLibrary helper_library;
    
    /**
     * Session whose presets are listed and into which copies are saved. It is read from the
     * session preferences and defaults to 0.
     */
    private int session_id;

    private ListView listview2 = null;
    /**
     * Built by listcreate, with one map per saved preset under the keys name and session_id. The
     * session_id key holds column 0 of the row, which the click handler passes on as savelist_id.
     */
    private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>> ();
    private HashMap<String, String> sessionmap = new HashMap<String, String>  ();
    private ArrayAdapter<String> adapter;
	
	/**
	 * Id of the last tapped child, kept as text. The menu and dialog actions read it after their
	 * dialogs close, so it must be set before properties opens.
	 */
	private String listselectedout;
	
	private Dialog dialog ;
	private AlertDialog editnamewindow;
	private AlertDialog deledia;

    /**
     * Row filters for the expandable list, holding 0 and/or 1 as the two checkboxes add and remove
     * them. If the list is empty, only the built-in group gets children.
     */
    private ArrayList<Integer> typechecked = new ArrayList<Integer>  ();
    private CheckBox scanned;
	private CheckBox csearch;
	private CheckBox createdscan;
	
	private Button downloadbtnpop;
	private Button btnClosePopup;
	
	private String presetname;
	private String presetdes;
	
    private DbHelperDefPlaylist defplaylist_helper;

	private int lang;

	private SQLiteDatabase defplaylist_db;
	private Cursor defplaylist_cursor;
	
	/**
	 * Set to 1 when another screen is started from here. On return, onResume restarts this
	 * activity so the lists reflect any changes made on that screen.
	 */
	private int getback =0;

	private ScrollView forlist;
	/**
	 * Names in the same order as sessionlist, so a position in this list is also a position in
	 * sessionlist.
	 */
	private ArrayList<String> listtosearch = new ArrayList<String> ();
	
	/**
	 * Element rows of the last previewed built-in preset. initiatePopupWindowdef fills it and
	 * savetopreset copies it into the session tables.
	 */
	private ArrayList<HashMap<String, String>> elementprelist = new ArrayList<HashMap<String, String>> ();
	
	//=============================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lifts all StrictMode thread checks, so the database queries this class runs directly on
		// the UI thread are not reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
        // The stored language index picks the locale below. Values 0 to 6 each map to one locale;
        // any other value leaves the new Configuration without one.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = pref.getInt("language", 0);
		
        Configuration dc = new Configuration();
        
        if (this.lang == 0) {
        dc.locale = Locale.ENGLISH;}
        else if (this.lang == 1) {
        dc.locale = new Locale("zh", "TW");}
        else if (this.lang == 2) {
        dc.locale = Locale.JAPANESE;}
        else if (this.lang == 3) {
        dc.locale = new Locale("ru", "RU");}
        else if (this.lang == 4) {
        dc.locale = new Locale("hu", "HU");}
        else if (this.lang == 5) {
        dc.locale = new Locale("vi", "VN");}
        else if (this.lang == 6) {
        dc.locale =  Locale.CHINESE;}
        
        // Applies the chosen locale to this activity's resources before any string is read, so
        // each getString call from here on uses it.
        getResources().updateConfiguration(dc, null);
		
		// These arrays are built after the locale switch above, so their strings come from the
		// chosen locale. Their order must match the 'which' branches in
		// properties and propertiesdef.
		opt = new CharSequence[] {getResources().getString(R.string.enter), getResources().getString(R.string.editname),getResources().getString(R.string.infoedit), getResources().getString(R.string.delete)};
		optd= new CharSequence[] {getResources().getString(R.string.enter),getResources().getString(R.string.infoh)};
		
		// Loading dialog that the user cannot cancel or dismiss by touching outside it. It is
		// shown only just before the online preset screen starts, and that same handler finishes
		// this activity.
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		
		setContentView(R.layout.activity_presets);
		
		ImageView logo = (ImageView) findViewById(R.id.elemenetlogo);
		logo.setImageResource(R.drawable.icoledpanel);
		
		TextView heading= (TextView) findViewById(R.id.heading);
		heading.setText(getResources().getString(R.string.lightpanel));
		
		Display display = getWindowManager().getDefaultDisplay(); 
	    // The display size in pixels, kept for sizing the popup in initiatePopupWindowdef.
	    swidth = display.getWidth();
	    sheight = display.getHeight();
	    
        SharedPreferences pref2 = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = pref2.getInt("session_id", 0);
        
	    expListView = (ExpandableListView) findViewById(R.id.listview);
		listview2= (ListView) findViewById(R.id.listview2);
		forlist = (ScrollView) findViewById(R.id.scrollView1);
		
		searchedit = (EditText)findViewById(R.id.search);
		
		// The search box stays hidden until the search checkbox is ticked.
		searchedit.setVisibility(View.GONE);
		
        scanned =(CheckBox) findViewById(R.id.scanned);
        createdscan  =(CheckBox) findViewById(R.id.createdscan);
        csearch  =(CheckBox) findViewById(R.id.csearch);
        
		// Both filters start on, matching the two values added to typechecked next, so the first
		// build shows both kinds of row.
		scanned.setChecked(true);
		createdscan.setChecked(true);
		
		//0 = scan
		//1= created
		
		typechecked.add(0);
		typechecked.add(1);
		
		// Builds the groups only after both filters are in place. The same call also installs the
		// adapter and the child click listener.
		prepareListData();

		scanned.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				boolean checked = ((CheckBox) v).isChecked();
			
				if (checked) 
				{
					scanned.setChecked(true);
					typechecked.add(0);
					prepareListData();
					expListView.invalidateViews();				
				}
				else
				{
					// The Integer cast selects remove(Object), which deletes the value 0. A plain
					// int would be taken as a list index instead.
					typechecked.remove((Integer)0);
					prepareListData();
					expListView.invalidateViews();				
				}
			}
		});
		createdscan.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				boolean checked = ((CheckBox) v).isChecked();
			
				if (checked) 
				{
					createdscan.setChecked(true);
					typechecked.add(1);
					prepareListData();
					expListView.invalidateViews();				
				}
				else
				{
					// The cast removes the value 1, not the element at index 1. With the list
					// holding only [1], index 1 would be out of range.
					typechecked.remove((Integer)1);
					prepareListData();
					expListView.invalidateViews();		
				}
			}
		});
		
		csearch.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				boolean checked = ((CheckBox) v).isChecked();
			
				if (checked) 
				{
					csearch.setChecked(true);
					forlist.setVisibility(View.VISIBLE);
					searchedit.setVisibility(View.VISIBLE);
					expListView.setVisibility(View.GONE);
					scanned.setChecked(false);
					createdscan.setChecked(false);
					// Search mode drops both filters and hides their checkboxes. The flat list
					// from listcreate then shows every saved preset of the session, whatever its
					// kind.
					typechecked.clear();
					listcreate();
					listview2.invalidateViews();
					scanned.setVisibility(View.INVISIBLE);
					createdscan.setVisibility(View.INVISIBLE);
				}
				else
				{
					//remove the list view
					forlist.setVisibility(View.GONE);
					searchedit.setVisibility(View.GONE);
					//show the expandlist
					scanned.setChecked(true);
					createdscan.setChecked(true);
					// Leaving search mode restores both filters. typechecked was cleared on entry,
					// and the filter checkboxes were hidden meanwhile, so adding 0 and 1 again
					// creates no duplicates.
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
		
		
		
		ImageButton home =(ImageButton) findViewById(R.id.imageButton2);
		home.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// finish runs before the main screen starts, so this screen is not kept below it.
				finish();
				Intent intent = new Intent(LPanelPreset.this, MainActivity.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);	
			}});
	

		ImageButton device = (ImageButton) findViewById(R.id.imageButton3);
		device.setImageResource(R.drawable.icoledpanel);
		
		TextView nametext=(TextView) findViewById(R.id.text3);
		nametext.setText(getResources().getString(R.string.lightpanel));
		device.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens the panel main screen in place of this one.
				finish();
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				Intent intent = new Intent(LPanelPreset.this, LPanelMain.class);
				startActivity(intent);	
			}});
		
		ImageButton select = (ImageButton) findViewById(R.id.imageButton4);
		select.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens the preset selection screen in place of this one.
				finish();
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);	
				Intent intent = new Intent(LPanelPreset.this, LPanelPresetSelect.class);
				startActivity(intent);
			}});

		ImageButton create = (ImageButton) findViewById(R.id.imageButton5);
		create.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The create screen opens on top of this one. getback makes onResume reload the
				// lists when the user comes back, so a newly created preset appears.
				Intent intent = new Intent(LPanelPreset.this, LPanelCreatePreset.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);	
				startActivity(intent);		
				getback = 1;			
			}});
		
		ImageButton online = (ImageButton) findViewById(R.id.imageButton6);
		online.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Shows the loading dialog while the online screen starts; this activity is
				// finished right after.
				dialog.show();
				Intent intent = new Intent(LPanelPreset.this, LPanelOnlinePreset.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);	
				finish();
			
			}});
		
	}
	//=============================================================================
	private void properties(String id)
	{
	
		// Menu for a saved preset. Its title is index 0 from getname, which is null if no row has
		// this id.
		AlertDialog.Builder builder = new AlertDialog.Builder(LPanelPreset.this);
	    builder.setTitle(getname(id)[0]);
	    builder.setItems(opt, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	
	            if (which ==0)
	            {
	            	Intent intent = new Intent(LPanelPreset.this, PlaymodeLpanel.class);
					// Integer.valueOf throws NumberFormatException unless listselectedout holds a
					// decimal id string.
					intent.putExtra("savelist_id",Integer.valueOf(listselectedout));
					startActivity(intent);
					// Marks that play mode was opened from here, so onResume reloads this screen
					// on return.
					getback = 1;
	            }
	            else if (which ==1)
	            {
	            	editn(listselectedout);
	            	
	            }
	            else if (which ==2)
	            {
	            	editinfo(listselectedout);
	            	
	            }
	            else
	            {
		            // Every index other than 0, 1 and 2 lands here. With four menu items, that is
		            // the delete entry, which asks for confirmation first.
		            confirmdel();
	            }
	        }
	    });
	    builder.show();	
	}
	
	//=============================================================================
	private void propertiesdef(final String playid)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(LPanelPreset.this);
	    // The title is column 1 of the matching def_playlist row, looked up by getnamedef.
	    builder.setTitle(getnamedef(playid));
	    builder.setItems(optd, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	
	            if (which ==0)
	            {
	            	Intent intent = new Intent(LPanelPreset.this, PlaymodeLPanelBasic.class);
					// Uses the playid passed in rather than listselectedout. The child click sets
					// both to the same value before this runs.
					intent.putExtra("savelist_id",Integer.valueOf(playid));
					startActivity(intent);
					getback = 1;
	            }
	            else if (which ==1)
	            {
		            initiatePopupWindowdef(playid);
	            }
	        }
	    });

	    builder.show();	
	}
	
	//=============================================================================
	private void editn(String id)
	{
		
		//open the popup window
		
		String[] pname=getname(id);
		
		// Rename dialog prefilled with the current name. Saving goes through editnamefunc, which
		// writes to the row in listselectedout rather than to id, so both must name the same
		// preset.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
		alert.setTitle(getResources().getString(R.string.editname));
		alert.setMessage(getResources().getString(R.string.presetnameedit));
		
		final EditText input = new EditText(this);
		input.setText(pname[0]);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);
		

		alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) 
		{
	
			String text = input.getText().toString();
			editnamefunc(text);
			
			}			
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) 
		{		
	         dialog.cancel();		
			}
		});
		
		// Kept in a field that editinfo also reuses for its own dialog.
		editnamewindow = alert.create();			
		editnamewindow.show();
	}
	
	//=============================================================================
	private void editnamefunc(String pname)
	{	
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		 
		ContentValues values = new ContentValues();
		values.put("savelist_name", pname);
		// Changes only savelist_name, and only in the row whose savelist_id equals the selected
		// id. If no row matches, nothing changes.
		session_db.update("session_list", values, "savelist_id = ?",new String[] { String.valueOf(listselectedout) });
		session_db.close();
		
		// Restarting with the same intent rebuilds the lists, so the new name is shown.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	//=============================================================================
	private void editinfo(String id)
	{
		
		//open the popup window
		
		String[] pname=getname(id);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
		alert.setTitle(pname[0]);
		// Index 3, read from column 8 of the row, is shown as the message and also prefilled as
		// the editable text.
		alert.setMessage(pname[3]);
		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setText(pname[3]);
		input.setSingleLine(false);
		// Seven fixed lines, with text starting at the top left, leave room for a multi-line
		// description.
		input.setLines(7);
		input.setMaxLines(7);
		input.setGravity(Gravity.LEFT | Gravity.TOP);
		input.setHorizontalScrollBarEnabled(false);
		alert.setView(input);
		

		alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) 
		{
	
			String text = input.getText().toString();
			// Passes the whole edited text, including line breaks, to editinfofunc.
			editinfofunc(text);
			
			}			
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) 
		{		
	         dialog.cancel();		
			}
		});
		
		editnamewindow = alert.create();			
		editnamewindow.show();
		
	}
	//=============================================================================
	private void editinfofunc(String newinfo)
	{
		
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		 
		ContentValues values = new ContentValues();
		
		// The edited text replaces the description column of the selected row. The page is then
		// restarted to show it.
		values.put("description", newinfo);
		session_db.update("session_list", values, "savelist_id = ?",new String[] { String.valueOf(listselectedout) });
		session_db.close();
		//refresh the page
		Intent intent = getIntent();
		finish();
		startActivity(intent);
		
	}
	//=============================================================================
	private void confirmdel()
	{

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(getResources().getString(R.string.presetdelete));
		alert.setMessage(getResources().getString(R.string.confirmtodelete));
		

		alert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Deletes the preset chosen in properties, reading listselectedout at the moment
				// the button is pressed.
				deletefun(listselectedout);

			}
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		deledia = alert.create();
		deledia.show();

	}


	//=============================================================================
	private void deletefun(String id)
	{
		
		session_helper = new DbHelperSession(this);
		 session_db = session_helper.getWritableDatabase();
		 
		
		 //delete the preset and its elements
		 try {

		
	   	   // Removes the preset row first and then all of its element rows, both matched on
	   	   // savelist_id. If the first delete throws, the second is skipped and a toast is shown.
	   	   session_db.delete("session_list","savelist_id='"+id+"'", null);
	   	   session_db.delete("session_element","savelist_id='"+id+"'", null);
	    }
		 
		  catch(SQLiteException e) {	 
			  Toast.makeText(getApplicationContext(),"Fail to select data",Toast.LENGTH_SHORT).show();

	          }
		 // The database is closed whether or not a delete failed. The activity then restarts so
		 // the preset disappears from the list.
		 session_db.close();
		   
		 //REFRESH THE PAGE

			Intent intent = getIntent();
			finish();
			startActivity(intent);
		
	}
	//=============================================================================
	private void prepareListData() {
		
    	
    	
    	// Both collections are rebuilt from scratch on each call, so toggling a filter leaves no
    	// stale groups behind.
    	listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        //add basic preset
        listDataHeader.add("Basic Library");
        
        // Group 0 takes column 0 of every def_playlist row with play_type 4, in query order.
        List<String> presetlist=new ArrayList<String>();
		defplaylist_helper = new DbHelperDefPlaylist(this);
		defplaylist_db = defplaylist_helper.getWritableDatabase();
		 try {
			 defplaylist_cursor =  defplaylist_db.rawQuery("SELECT * FROM def_playlist WHERE play_type='4'", null);
			 defplaylist_cursor.moveToFirst();
		 		// The rows are walked with moveToFirst and moveToNext. An empty result leaves
		 		// presetlist empty, and the built-in group then shows no children.
		 		if (defplaylist_cursor != null ) {
				     if  (defplaylist_cursor.moveToFirst()) {
				       do {
		
				    	   	presetlist.add(defplaylist_cursor.getString(0));
				    	   	
				        }while (defplaylist_cursor.moveToNext());
				     }
				}
			}
		catch(SQLiteException e) {

			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();

		} finally {
			defplaylist_cursor.close();
			defplaylist_db.close();
		}
		 
		listDataChild.put(listDataHeader.get(0), presetlist);

		 //COLLECT HEADER
    	session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		 
		 try {
			 // First pass: walks the session's type 4 rows to collect one group title per day.
			 session_cursor =  session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='4'", null);
			 session_cursor.moveToFirst();
		 		if (session_cursor != null ) {
				     if  (session_cursor.moveToFirst()) {
				    	 
				    	 // Starts as "0", which never matches a dd-MM-yyyy day, so the first row
				    	 // that passes a filter always opens a group.
				    	 String dateofele="0";
				    	 
				       do {
				    	   	// Column 6 decides which filter applies. Filter 1 admits rows whose
				    	   	// value is "1" or "0", and filter 0 admits all other values, so each
				    	   	// row passes at most one of the two blocks.
				    	   	String lamptype =session_cursor.getString(6);
				    	   	
				    	   	if (typechecked.contains(1)){	 
				    	   	if (lamptype.equals("1") || lamptype.equals("0"))
				    	   	{
				    	   		// checkdate keeps only the day of the stored date; for example,
				    	   		// "05-03-2021 14:07" gives "05-03-2021".
				    	   		String dayshow =checkdate(session_cursor.getString(7));
				    	   		if (dateofele.equals(dayshow))
				    	   		{
				    	   			dateofele=dayshow;
				    	   		}
				    	   		else
				    	   		{
				    	   			dateofele =dayshow;
				    	   			// A title is added only when a row's day differs from the
				    	   			// previous admitted row's day. Rows of one day are therefore
				    	   			// merged only when the query returns them one after another.
				    	   			listDataHeader.add(dayshow);
				    	   		}
				    	   	}
				    	   	}
				    	   	
				    	   	if (typechecked.contains(0)){
				    	 
				    	   	if (!lamptype.equals("1") && !lamptype.equals("0"))
				    	   	{
				    	   		String dayshow =checkdate(session_cursor.getString(7));
				    	   		if (dateofele.equals(dayshow))
				    	   		{
				    	   			dateofele=dayshow;
				    	   		}
				    	   		else
				    	   		{
				    	   			dateofele =dayshow;
				    	   			listDataHeader.add(dayshow);
				    	   		}
				    	   	
				    	   	}
				    	   	}
				    	   	
				        }while (session_cursor.moveToNext());
				     }
				}
			}
		catch(SQLiteException e) {

			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();

		} finally {
			session_cursor.close();
			session_db.close();
		}
		 
		 //COLLECT CHILD ONCE DONE WITH ALL HEADER
		 for (int i=1; i<listDataHeader.size(); i++)
		 {
			 presetlist=new ArrayList<String>();
				session_helper = new DbHelperSession(this);
				session_db = session_helper.getWritableDatabase();
				 try {
					 session_cursor =   session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='4'", null);
					 session_cursor.moveToFirst();
				 		if (session_cursor != null ) {
						     if  (session_cursor.moveToFirst()) {
						       do {
						    	   
						    	   String lamptype =session_cursor.getString(6);
	
						    	   	// Applies the same two filters as the first pass, so a row
						    	   	// lands only under a day title the first pass created for it.
						    	   	if (typechecked.contains(1)){	    	   	
						    	   	if (lamptype.equals("1") || lamptype.equals("0"))
						    	   	{
					    	   		String dayshow =checkdate(session_cursor.getString(7));
					    	   		if (dayshow.equals(listDataHeader.get(i)))
					    	   		{
					    	   			presetlist.add(session_cursor.getString(0));
					    	   		}					    	   				    	   	
						    	   	}
						    	   	}
						    	   	
						    	   	if (typechecked.contains(0)){
						    	 
						    	   	if (!lamptype.equals("1") && !lamptype.equals("0"))
					    	   		{
						    		String dayshow =checkdate(session_cursor.getString(7));
						    		if (dayshow.equals(listDataHeader.get(i)))
						    		{
					    	   			presetlist.add(session_cursor.getString(0));
						    		}
						    	   	}
						    	   	}
						    	   	
						        }while (session_cursor.moveToNext());
						     }
						}
					}
				catch(SQLiteException e) {

					Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();

				} finally {
					session_cursor.close();
					session_db.close();
				}			 
				// Each day group gets its own list. A repeated title overwrites the earlier entry
				// with an equal list.
				listDataChild.put(listDataHeader.get(i), presetlist);
		 }

        // A new adapter is made on each rebuild, and it holds these two collections directly.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) 
		{
			// Stores the tapped child's id for the menu actions. Group 0 holds play_id values and
			// the other groups hold savelist_id values, so the group position decides which menu
			// opens.
			listselectedout =listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition).toString();
			
			if (groupPosition==0)
			{
				//used for popup window for default preset
				propertiesdef(listselectedout);
			}
			
			else
			{
				properties(listselectedout);
			}
			// Returning false leaves the click to the list's default handling as well.
			return false;
		}
    }); 
    
        
    }
	
	/**
	 * Adapter over the title list and the child map. Rows look up their names in the databases
	 * each time they are bound.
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
            // Finds the child list by group title, so getChild and getChildrenCount need every
            // title to have an entry in the map.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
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

            String text;
            
            	
        	
        	// Group 0 rows show the built-in name. Other rows show the saved name plus the time of
        	// day taken from the date at index 1.
        	if (groupPosition ==0)
        	{
				text=getnamedef(childText);
				
				TextView txtListChild = (TextView) convertView
		                .findViewById(R.id.list);
				
				txtListChild.setText(text);

        	}
        	else
        	{
				// One database query runs per bound row, because getname opens and closes the
				// session database each time.
				String[] onepreset =getname(childText);
	            TextView txtListChild = (TextView) convertView
		                    .findViewById(R.id.list);
		            
	            txtListChild.setText(onepreset[0]);
        
	            //cut the date to the right format
	            text =cuttimeshow(onepreset[1]);
	            
	            TextView txtListChild2 = (TextView) convertView
	                    .findViewById(R.id.num);
	    
	            txtListChild2.setText(text);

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
            // Ids are plain positions and hasStableIds returns false, so the ids shift whenever
            // the groups are rebuilt.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Group titles reuse the session history header layout and are drawn in bold.
                convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
            }
 
            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.headerlist);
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
	//=============================================================================
	private String[] getname(String id)
	{
		// Returns four values from the last row whose savelist_id equals id: index 0 is column 2
		// (shown as the name), 1 is column 7 (the date), 2 is column 3 and 3 is column 8. If no
		// row matches, all four stay null.
		String getup =null;
		String getup2=null;
		String getup3=null;
		String getup4=null;
		
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		 try {
			 session_cursor =  session_db.rawQuery("SELECT * FROM session_list where savelist_id='"+id+"'", null);
			 session_cursor.moveToFirst();
		 		if (session_cursor != null ) {
				     if  (session_cursor.moveToFirst()) {
				       do {
				    	    
				    	    getup=session_cursor.getString(2);
				    	    getup2=session_cursor.getString(7);
				    	    getup3=session_cursor.getString(3);
				    	    getup4=session_cursor.getString(8);
				        }while (session_cursor.moveToNext());
				     }
				}
			}
		catch(SQLiteException e) {

			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();

		} finally {
			session_cursor.close();
			session_db.close();
		}
		
		return new String[] {getup,getup2,getup3,getup4};
	}
	//=============================================================================
	private String getnamedef(String id)
	{
		// Returns column 1 of the last def_playlist row with this play_id, or null if none
		// matches.
		String getup =null;
		
		defplaylist_helper = new DbHelperDefPlaylist(this);
		defplaylist_db = defplaylist_helper.getWritableDatabase();
		 try {
			 defplaylist_cursor =  defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_id='"+id+"'", null);
			 defplaylist_cursor.moveToFirst();
		 		if (defplaylist_cursor != null ) {
				     if  (defplaylist_cursor.moveToFirst()) {
				       do {
				    	    
				    	    getup=defplaylist_cursor.getString(1);
				    	    
				        }while (defplaylist_cursor.moveToNext());
				     }
				}
			}
		catch(SQLiteException e) {

			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();

		} finally {
			defplaylist_cursor.close();
			defplaylist_db.close();
		}
		
		return getup;
	}
	//=============================================================================
	private String checkdate(String date)
	{
		String dateing = null;
		// Parses the leading dd-MM-yyyy part; DateFormat.parse(String) ignores any text after it,
		// such as the time. The result is that day in the same pattern, or null if the string does
		// not start with a date.
		SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy"); 
    	Date dateObj2;
		try {
			dateObj2 = curFormater.parse(date);
			
			// Formatting back with the same pattern normalizes the day, so "5-3-2021" becomes
			// "05-03-2021". This lets equal days compare equal as strings.
			SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy"); 

	    	dateing= postFormater.format(dateObj2);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return dateing;
	}
	//=============================================================================
	private String cuttimeshow(String date)
	{
		String dateing2 = null;
		// Needs both date and time, and any text after the minutes is ignored by parse.
		SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy HH:mm"); 
    	Date dateObj2;
		try {
			dateObj2 = curFormater.parse(date);
			// hh is the 12-hour clock, and the marker is added after it. For example, "05-03-2021
			// 14:30" gives "02:30 PM". A value without a time part fails to parse and returns
			// null.
			SimpleDateFormat postFormater = new SimpleDateFormat("hh:mm a"); 

			dateing2= postFormater.format(dateObj2);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return dateing2;
	}
	//=============================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
	    
	   // Back closes this screen and opens the panel main screen. The event is then still passed
	   // on to the default handling.
	   if ( keyCode == KeyEvent.KEYCODE_BACK )
	   {
			finish();
			Intent goback2 = new Intent(LPanelPreset.this, LPanelMain.class);
			startActivity(goback2);
	   	}

	   return super.onKeyDown(keyCode, event);
    }
	//=============================================================================
     private void listcreate() {
     	// Both lists are cleared first, so they always match the latest query and share the same
     	// order.
     	sessionlist.clear();
     	listtosearch.clear();
 
     	//RETRIEVE DATA FROM DATABASE
     	session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		 try {
			 // Uses the same session and type 4 query as the expandable list, but with no filter
			 // on the kind of row.
			 session_cursor =  session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='4'", null);
			 session_cursor.moveToFirst();
		 		if (session_cursor != null ) {
				     if  (session_cursor.moveToFirst()) {
				       do {
						    sessionmap = new HashMap<String, String>();
						 	
						 	String idtopush =session_cursor.getString(0);
						 	String nametopush =session_cursor.getString(2);
						 	
						 	sessionmap.put("name", nametopush);
						 	sessionmap.put("session_id", idtopush);
	
						 	sessionlist.add(sessionmap);
		
				        }while (session_cursor.moveToNext());
				     }
				}
			}
		catch(SQLiteException e) {

			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();

		} finally {
			session_cursor.close();
			session_db.close();
		}

     	for(int i=0;i<sessionlist.size();i++)
     	{
     		String listforsearch=sessionlist.get(i).get("name");   		
     		listtosearch.add(listforsearch);
     	}
     	
     	
     	// The adapter works on this array of names. Its filter narrows what is shown without
     	// changing sessionlist or listtosearch.
     	String[] names = listtosearch.toArray(new String[0]);
     	
    	 adapter = new ArrayAdapter<String>(this, R.layout.row_list,R.id.list, names); 
     	 listview2.setAdapter (adapter);
     	 
     	 //============================================================================
    	 int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
    	 for (int i = 0; i < adapter.getCount(); i++)
    	 {
    	 	View listItem = adapter.getView(i, null, listview2);
    	 	if (listItem instanceof ViewGroup)
    	 	/* required if any LinearLayout or RelativeLayout that 
    	 	 * is defined in the item_layout as top-level tag*/
    	 		listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
    	 			LayoutParams.WRAP_CONTENT));
    	 	// measure(0, 0) passes UNSPECIFIED in both directions, so each row reports the size it
    	 	// asks for.
    	 	listItem.measure(0, 0);
    	 	totalHeight += listItem.getMeasuredHeight();
    	 }
    	 ViewGroup.LayoutParams params = listview2.getLayoutParams();
    	 params.height = totalHeight*2 + (listview2.getDividerHeight() 
    	 	* (listview2.getCount() - 1)) ;
    	 listview2.requestLayout();
    	 //============================================================================
    	 
     	 
     	searchedit.addTextChangedListener(new TextWatcher() {

     		   @Override
     		   public void afterTextChanged(Editable s) {}

     			   @Override
     			   public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

     			   @Override
     			   public void onTextChanged(CharSequence s, int start, int before, int count) {
     			    // Filters the adapter on each text change. The filter runs asynchronously and
     			    // then updates the shown rows.
     			    adapter.getFilter().filter(s);
     			   }
     		  });
     	
     	
     	//choose the object
     	listview2.setOnItemClickListener(new OnItemClickListener() {

     		@Override
     		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
     			
     		
     			// Filtering changes positions, so the shown name is mapped back through
     			// listtosearch.
     			int index=FilteredRow.indexOf(adapter, position, listtosearch);
     		
     			
    		 	// index points into sessionlist, which has the same order as listtosearch. Its
    		 	// session_id value is the row id that play mode opens.
    		 	String session_selected =sessionlist.get(index).get("session_id");

    		 	//open the preset in play mode
    		 	Intent intent = new Intent(LPanelPreset.this, PlaymodeLpanel.class);
		    	intent.putExtra("savelist_id",Integer.valueOf(session_selected));
		    	startActivity(intent);
		    	getback = 1;
     			
    
     		}

     		});
		
	}
	//=========================================================================================
	@Override
	protected void onResume() {

	    super.onResume();  

		// Reloads only after a screen opened from here. A plain resume, including the first start,
		// keeps the current lists.
		if (getback !=0)
		{
			getback =0;
			
			    // Restarting with the same intent rebuilds both lists from the database.
			    Intent intent = getIntent();
				finish();
				startActivity(intent);
		}
	}
	//=============================================================================
	
	private void initiatePopupWindowdef(String id) {
		
		LayoutInflater inflater = null; 
		//get all the information from element_data
		
		elementprelist.clear();
		// The element list was just cleared, so after this method it holds only this preset's
		// rows. savetopreset copies whatever it holds.
		defplaylist_helper = new DbHelperDefPlaylist(this);
		defplaylist_db = defplaylist_helper.getWritableDatabase();
		 try {
			 defplaylist_cursor =  defplaylist_db.rawQuery("SELECT * FROM def_playlist where play_id='"+id+"'", null);
			 defplaylist_cursor.moveToFirst();
		 		if (defplaylist_cursor != null ) {
				     if  (defplaylist_cursor.moveToFirst()) {
				       do {
				    	   						
				    	   	// presetname and presetdes take columns 1 and 3 of the last matching
				    	   	// row. If none matches, they keep their earlier values, and
				    	   	// savetopreset reuses them as they stand.
				    	   	presetname = defplaylist_cursor.getString(1);
				    	   	presetdes=defplaylist_cursor.getString(3);
				        }while (defplaylist_cursor.moveToNext());
				     }
				}
			}
		
		catch(SQLiteException e) {

			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();

		} finally {
			defplaylist_cursor.close();
			defplaylist_db.close();
		}
		 
		//-----------------------------------------------------------------------------------------------------------
		// GET THE DETAILS OF PRESETS
		
		defplaylist_helper = new DbHelperDefPlaylist(this);
		defplaylist_db = defplaylist_helper.getWritableDatabase();
		 try {
			 // Reads the preset's elements from def_program: column 0 is stored as eleid, 2 as
			 // elemin, 3 as elesec and 4 as elelas.
			 defplaylist_cursor =  defplaylist_db.rawQuery("SELECT * FROM def_program where play_id='"+id+"'", null);
			 defplaylist_cursor.moveToFirst();
		 		if (defplaylist_cursor != null ) {
				     if  (defplaylist_cursor.moveToFirst()) {
				       do {
				    	    
				    	    HashMap<String, String> map = new HashMap<String, String>();
				    	   	
				    	   	map.put("eleid", defplaylist_cursor.getString(0));
				    	   	map.put("elemin", defplaylist_cursor.getString(2));
				    	   	map.put("elesec", defplaylist_cursor.getString(3));
				    	   	map.put("elelas", defplaylist_cursor.getString(4));
				    	   	
				    		elementprelist.add(map);
		
				        }while (defplaylist_cursor.moveToNext());
				     }
				}
			}
		catch(SQLiteException e) {

			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();

		} finally {
			defplaylist_cursor.close();
			defplaylist_db.close();
		}
		
		
	        // We need to get the instance of the LayoutInflater, use the context of this activity
	        try {
	        	inflater = (LayoutInflater) LPanelPreset.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	            // Inflate the view from a predefined XML layout
	            View layout = inflater.inflate(R.layout.screen_popuppreset,
	                    (ViewGroup) findViewById(R.id.popup_elementpreset));
	            // create a PopupWindow slightly smaller than the screen
	            pwindo = new PopupWindow(layout,swidth-50, sheight-50, true);
	            // display the popup in the center
	            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
	            
	            // The owner and download sections are hidden, leaving the name, the description,
	            // the element list and the two buttons.
	            LinearLayout lay1 =(LinearLayout) layout.findViewById(R.id.layowner);
	            LinearLayout lay2 =(LinearLayout) layout.findViewById(R.id.laydownload);
	            
	            lay1.setVisibility(View.GONE);
	            lay2.setVisibility(View.GONE);
	            
	            TextView name = (TextView) layout.findViewById(R.id.txtView);
	            name.setText(presetname);
	            
	            TextView des = (TextView) layout.findViewById(R.id.des);
	            des.setText(presetdes);
	    
	            ListView listview=(ListView) layout.findViewById(R.id.listview5);

	            // The from and to arrays are never used for display, because getView is overridden
	            // and fills both text views itself without calling super.
	            SimpleAdapter adapter = new SimpleAdapter(this, elementprelist , R.layout.row_listincludenumber,
	                  new String[] {"eleid","elemin"}, new int[] {R.id.list,R.id.num})  
	            {
	            	
	      	      @Override
		    	  public View getView(int position, View convertView, ViewGroup parent) {
		      	          if (convertView == null) {
			     	            LayoutInflater inflater2 = (LayoutInflater) LPanelPreset.this
			     	                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			     	            convertView = inflater2.inflate(R.layout.row_listincludenumber, null);
		    	          }
	            	  // Looks up each element's name in the library database every time a row is
	            	  // bound.
	            	  String elename =getelename( elementprelist.get(position).get("eleid"));
	            	  
	            	  String elecolor =null;
	            	  
	            	  TextView list= (TextView)convertView.findViewById(R.id.list);
		            	  
        				list.setText(elename);
        				
	            	  
						// elelas values 1, 2 and 3 each pick a fixed color for both texts. Any
						// other value leaves the colors unset here.
						if (elementprelist.get(position).get("elelas").equals("1"))
						{
							elecolor="#ff0000";
						}
						else if (elementprelist.get(position).get("elelas").equals("2"))
						{
							elecolor="#ffa800";
						}
						else if (elementprelist.get(position).get("elelas").equals("3"))
						{
							elecolor="#fff000";
						}
						

	            	  // Shows minutes and seconds as stored, joined by " : ", so 2 and 30 give "2
	            	  // : 30".
	            	  String eletime = elementprelist.get(position).get("elemin") + " : "+elementprelist.get(position).get("elesec");
					  
					  TextView num= (TextView)convertView.findViewById(R.id.num);
					  
					  num.setText(eletime);
					  if (elecolor != null) {
					  num.setTextColor(Color.parseColor((elecolor)));
					  
					  list.setTextColor(Color.parseColor((elecolor)));
					  }
 
		      	          return convertView;
		      	      }

	            };
	     
	
				listview.setAdapter(adapter);
				
				//======================================
		        listview.setItemsCanFocus(false);
		    	 // Measures the rows as listcreate does, but without doubling: rows plus padding
		    	 // plus the dividers between them. For example, four 50 px rows, no padding and a
		    	 // 1 px divider give 200 + 3 = 203 px.
		    	 int totalHeight = listview.getPaddingTop() + listview.getPaddingBottom();
		    	 for (int i = 0; i < adapter.getCount(); i++)
		    	 {
		    		 View listItem = adapter.getView(i, null, listview);
		    	 	if (listItem instanceof ViewGroup)
		    	 	/* required if any LinearLayout or RelativeLayout that 
		    	 	 * is defined in the item_layout as top-level tag*/
		    	 		listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
		    	 			LayoutParams.WRAP_CONTENT));
		    	 	listItem.measure(0, 0);
		    	 	totalHeight += listItem.getMeasuredHeight();
		    	 }
		    	 ViewGroup.LayoutParams params = listview.getLayoutParams();
		    	 params.height = totalHeight + (listview.getDividerHeight() 
		    	 	* (listview.getCount() - 1)) ;
		    	 listview.requestLayout();
		    	//======================================
 
	            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
	        	// Close only dismisses the popup. The download button, relabeled to save, copies
	        	// the preset first.
	        	btnClosePopup.setOnClickListener(cancel_button_click_listener);
	            
	            downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
	            downloadbtnpop.setOnClickListener(down_button_click_listener);
	            downloadbtnpop.setText(getResources().getString(R.string.save));
	        	
	        } catch (Exception e) {
	            // Any failure while building the popup is only printed, and the popup may already
	            // be showing by then.
	            e.printStackTrace();
	        }
	 
	    }
	 //=====================================================================================
		private OnClickListener cancel_button_click_listener = new OnClickListener() {
			public void onClick(View v) {
				// Dismisses the popup from the latest initiatePopupWindowdef call.
				pwindo.dismiss();
			}

		};

		
		
		//=====================================================================================
		private OnClickListener down_button_click_listener = new OnClickListener() {
			public void onClick(View v) {
				
				// Copies before dismissing. savetopreset also restarts the activity.
				savetopreset();
				pwindo.dismiss();

			}

		};     
	 
	     private void savetopreset()
	     {
	    	//to store the date
	 	    Calendar c = Calendar.getInstance(); 
			// This pattern is the one checkdate and cuttimeshow parse. For example, "05-03-2021
			// 14:07" is grouped under the header "05-03-2021" and listed with the time "02:07 PM".
			String date = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(c.getTime());
			
			// Inserts a new type 4 row for the current session, with the preview's name and
			// description, the current date and totalscan 1.
			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			
			values.put("type", 4);
			values.put("session_id", session_id);
			values.put("totalscan", 1);
			values.put("savelist_name", presetname);
			values.put("date", date);
			values.put("description", presetdes);
			
			session_db.insert("session_list", null, values);
			
			//======================================================================

			int storeid =0;
			
			// storeid becomes column 0 of the last row returned by this query over all of
			// session_list, and the element rows below reference that value. It stays 0 if the
			// query fails.
			try {

			
				session_cursor = session_db.rawQuery("SELECT * FROM session_list", null );
			 	session_cursor.moveToFirst();
			 	
			if (session_cursor != null ) {
				     if  (session_cursor.moveToFirst()) {
				       do {
				    	   storeid =session_cursor.getInt(0);		    	   	

				        }while (session_cursor.moveToNext());
				     }
				}
			// Closed inside the try, so a failing query leaves storeid at 0 and continues without
			// a toast.
			session_cursor.close();

		   	} 
			 catch(SQLiteException e) {
		 
			  }
		    
			//======================================================================

			for (int i=0;i<elementprelist.size();i++)
			{
				// Each element becomes a session_element row under storeid, with location set to
				// its position; for example, the third element gets 2. list_id and time are 0, and
				// group_id is 11.
				values = new ContentValues();
				
				values.put("savelist_id", storeid);
				values.put("list_id", 0);
				values.put("element_id", elementprelist.get(i).get("eleid").toString());
				values.put("time", 0);
				values.put("min", elementprelist.get(i).get("elemin").toString());
				values.put("sec", elementprelist.get(i).get("elesec").toString());
				values.put("color", elementprelist.get(i).get("elelas").toString());
				values.put("location", i);
				values.put("group_id", 11);
				
				session_db.insert("session_element", null, values);	
				
			}

		    // Closed only after all element rows are inserted. The toast then shows the preset
		    // name followed by the generated text.
		    session_db.close();

			Toast.makeText(getApplicationContext(), presetname+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
			
			//refresh page
			Intent intent3 = getIntent();
   		 	// The restart shows the copy under today's group, since its date is the current time.
   		 	finish();
   		 	startActivity(intent3);
	     }
	 
	     //=============================================================================
		private String getelename(String id)
		{
			// Returns column 2 of the last element row whose element_id matches id, or null if
			// none does.
			String getupele =null;
		   
		    	helper_library = new DbHelperLibrary(this);
				sql_library = helper_library.getWritableDatabase();
			
				 //RETRIEVE FROM LIBRARY
				 try{
					
					 // In SQLite, LIKE with no wildcards in id acts as an equality test that
					 // ignores ASCII case.
					 cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like '"+id+"'", null);
					 cursor_library.moveToFirst();
		     			if (cursor_library != null ) {
					     if  (cursor_library.moveToFirst()) {
					       do {
		     						
					    	   	getupele = cursor_library.getString(2);
					    	   
					        }while (cursor_library.moveToNext());
					     }
					}
					 
				 }
				 
				  catch(SQLiteException e) {

				  	
				  	 	  Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();

		            }	
				 finally {
					 // The cursor and the library database are closed here, whether or not the
					 // query failed.
					 cursor_library.close();
				 		sql_library.close();
				 }
				  
		    
		    
			return getupele;
		}
		
	 
	 
	     
}
