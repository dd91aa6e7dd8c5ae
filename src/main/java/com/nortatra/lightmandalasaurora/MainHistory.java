/*
 * Shows the saved entries of the current session from the session_list table, grouped under day
 * headers in an expandable list, and lets the user open, rename or delete each one.
 * prepareListData reads the table twice, first to collect day headers and then to gather the ids
 * under each. Both passes keep only rows whose type code is in typechecked and that match the
 * spinner position pos1, and every type checkbox or spinner change rebuilds the list. Tapping an
 * entry stores its id in listselectedout, which properties, the rename save and the delete
 * confirmation all read. A search checkbox swaps the grouped list for a flat, text-filtered list
 * built by listcreate, whose taps open the same play screens by type code. The query methods each
 * open a fresh helper and database, read through a cursor, and close both in a finally block.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MainHistory extends Activity {
	/**
	 * Spinner position passed to prepareListData as its mode: 0 keeps every row, 1 keeps rows
	 * whose column 6 is neither "1" nor "0", and any other value keeps rows where column 6 is "1"
	 * or "0".
	 */
	private int pos1 = 0;
	private Dialog dialog;
	/**
	 * Shared by every database method; each call replaces them with a new helper, database and
	 * cursor, so they only ever hold the objects of the latest query.
	 */
	private SQLiteDatabase session_db;
	private DbHelperSession session_helper;
	private Cursor session_cursor;
	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
	/**
	 * Rebuilt by each prepareListData call: listDataHeader holds day strings in the order they are
	 * first added, and listDataChild maps each day to the savelist ids listed under it.
	 */
	private List<String> listDataHeader;
	private HashMap<String, List<String>> listDataChild;
	private ListView listview2 = null;
	private ArrayAdapter<String> adapter;
	/**
	 * Labels of the item dialog in properties; their order is the which value there, so 0 opens
	 * the entry, 1 renames it and 2 deletes it.
	 */
	private CharSequence opt[];
	private AlertDialog editnamewindow;
	private AlertDialog deledia;
	private EditText searchedit;
	private ScrollView forlist;
	/**
	 * Type codes from column 3 of session_list that pass the checkbox filter. Each checkbox owns
	 * one code: cscan 0, crstar 1, cmlight 2, cvstar 3, clpanel 4 and clwand 6.
	 */
	private ArrayList<Integer> typechecked = new ArrayList<Integer>(); 
	private CheckBox cscan, crstar, cvstar, cmlight, clpanel, clwand, csearch;
	/**
	 * Savelist id of the child last tapped in the grouped list. properties, the rename save in
	 * editnamefunc and the delete confirmation all act on this field rather than on a parameter,
	 * so it must be set before any of them runs.
	 */
	private String listselectedout;
	private Spinner scanoptionspin;
	/**
	 * Read from the "session" preferences, 0 if absent; every list query filters session_list by
	 * this value.
	 */
	private int session_id;

	 /**
	  * Rows of the search list: each map holds the name from column 2, the row id from column 0
	  * under the key "session_id", and the type code from column 3.
	  */
	 private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
	 private HashMap<String, String> sessionmap = new HashMap<String, String>();
	 /**
	  * Search labels, kept at the same index as their row in sessionlist.
	  */
	 private ArrayList<String> listtosearch = new ArrayList<String>();
	 /**
	  * From the "serialnum" preferences; 0 leaves the MScan button without a click listener.
	  */
	 private int mscanac = 0;
	 /**
	  * From the "setting" preferences; 0 sends type 2 entries to PlaymodeLightAl, any other value
	  * sends them to PlaymodeLightAlFreq.
	  */
	 private int lightalve = 0;
	 private int lang;
	 /**
	  * JSON array text of locked feature ids; an element "2" locks the remedy button.
	  */
	 private String lockg;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Allows disk reads and writes on the main thread, where all of this screen's database
			// queries run.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			Context context = getApplicationContext();
			SharedPreferences prefs = context.getSharedPreferences("serialnum", Context.MODE_PRIVATE);
			mscanac = prefs.getInt("mscanac", 0);
			lockg = prefs.getString("lockg", "");
			Context context3 = getApplicationContext();
			SharedPreferences prefs2 = context3.getSharedPreferences("setting",Context.MODE_PRIVATE);
			lang = prefs2.getInt("language", 0);
			lightalve = prefs2.getInt("lightalver", 0);
			Configuration config = new Configuration();
			// Maps the stored language index to a locale; an index outside 0 to 6 leaves
			// config.locale as the new Configuration set it.
			if (lang == 0) {
				config.locale = Locale.ENGLISH;
			}
			else if (lang == 1) {
				config.locale = new Locale("zh","TW");
			}
			else if (lang == 2) {
				config.locale = Locale.JAPANESE;
			}
			else if (lang == 3) {
				config.locale = new Locale("ru","RU");
			}
			else if (lang == 4) {
				config.locale = new Locale("hu","HU");
			}
			else if (lang == 5) {
				config.locale = new Locale("vi","VN");
			}
			else if (lang == 6) {
				config.locale = Locale.CHINESE;
			}
			// Strings read after this point, and the layout inflated below, use the chosen
			// language. The opt labels are read just after it.
			getResources().updateConfiguration(config, null);
			opt = new CharSequence[] {getResources().getString(R.string.enter), getResources().getString(R.string.editname), getResources().getString(R.string.delete)};
			// Built as a loading popup that neither the back key nor a touch outside can dismiss.
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.loading_popup);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			setContentView(R.layout.activity_sessionhistory);
			TextView txtview = (TextView) findViewById(R.id.heading);
			txtview.setText(getResources().getString(R.string.history));
			Context context2 = getApplicationContext();
			SharedPreferences prefs3 = context2.getSharedPreferences("session",Context.MODE_PRIVATE);
			session_id = prefs3.getInt("session_id", 0);
			cscan = (CheckBox) findViewById(R.id.cscan);
			crstar = (CheckBox) findViewById(R.id.crstar);
			cvstar = (CheckBox) findViewById(R.id.cvstar);
			cmlight = (CheckBox) findViewById(R.id.cmlight);
			clpanel = (CheckBox) findViewById(R.id.clpanel);
			clwand = (CheckBox) findViewById(R.id.clwand);
			csearch = (CheckBox) findViewById(R.id.csearch);
			
			// All six type filters start checked, matching the six codes added to typechecked just
			// below.
			cscan.setChecked(true);
			crstar.setChecked(true);
			cvstar.setChecked(true);
			cmlight.setChecked(true);
			clpanel.setChecked(true);
			clwand.setChecked(true);
			typechecked.add(0);
			typechecked.add(1);
			typechecked.add(2);
			typechecked.add(3);
			typechecked.add(4);
			typechecked.add(6);
			// Each type checkbox below follows one pattern: on check it adds its code to
			// typechecked, on uncheck it removes it, then prepareListData rebuilds the groups for
			// the current spinner position pos1 and the list is redrawn.
			cscan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    boolean checked = ((CheckBox) v).isChecked();
				     if (checked) {
				    	 cscan.setChecked(true);
				    	 typechecked.add(0);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				     else {
				    	 // The Integer cast selects remove(Object) and deletes the value 0;
				    	 // without it remove(int) would delete the first element, whatever code it
				    	 // holds.
				    	 typechecked.remove((Integer)0);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				 }
			});
			clpanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    boolean checked = ((CheckBox) v).isChecked();
				     if (checked) {
				    	 clpanel.setChecked(true);
				    	 typechecked.add(4);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				     else {
				    	 // Removes the value 4, not the element at index 4; with four or fewer
				    	 // codes left, the index form would throw IndexOutOfBoundsException.
				    	 typechecked.remove((Integer)4);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				 }
			});
			clwand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    boolean checked = ((CheckBox) v).isChecked();
				     if (checked) {
				    	 clwand.setChecked(true);
				    	 typechecked.add(6);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				     else {
				    	 typechecked.remove((Integer)6);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				 }
			});
			crstar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    boolean checked = ((CheckBox) v).isChecked();
				     if (checked) {
				    	 crstar.setChecked(true);
				    	 typechecked.add(1);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				     else {
				    	 typechecked.remove((Integer)1);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				 }
			});
			
			cvstar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    boolean checked = ((CheckBox) v).isChecked();
				     if (checked) {
				    	 cvstar.setChecked(true);
				    	 typechecked.add(3);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				     else {
				    	 typechecked.remove((Integer)3);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				 }
			});
			cmlight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    boolean checked = ((CheckBox) v).isChecked();
				     if (checked) {
				    	 cmlight.setChecked(true);
				    	 typechecked.add(2);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				     else {
				    	 typechecked.remove((Integer)2);
				    	 prepareListData(pos1);
				 		expListView.invalidateViews();
				     }
				 }
			});
			// Positions 0, 1 and 2 of this spinner are the three modes prepareListData
			// understands, in that order.
			scanoptionspin = (Spinner) findViewById(R.id.listselector);
			ArrayList<String> scanoptionlist = new ArrayList<String>();
			scanoptionlist.add(getResources().getString(R.string.all));
			scanoptionlist.add(getResources().getString(R.string.scanned));
			scanoptionlist.add(getResources().getString(R.string.createdscan));
			// These overrides only forward to ArrayAdapter, so the rows look the same as those of
			// a plain adapter.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, scanoptionlist) {
		         @Override
		         public View getView(int position, View convertView, ViewGroup parent) {
		             return super.getView(position, convertView, parent);
		         }

		         @Override
		         public View getDropDownView(int position, View convertView,ViewGroup parent) {
		             return super.getDropDownView(position, convertView, parent);
		         }
		     };
		     spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		     scanoptionspin.setAdapter(spinnerArrayAdapter);
		     scanoptionspin.setSelection(0);
		     // prepareListData is not called directly in onCreate. The grouped list is first built
		     // here when the spinner reports its initial selection, and that call is also where
		     // expListView is first assigned for the checkbox handlers that redraw it.
		     scanoptionspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					pos1 = position;
			        prepareListData(pos1); // process listing to show the result
			        expListView.invalidateViews();
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
			});
			// listview2 and its ScrollView form the search view; only listcreate fills them.
			listview2 = (ListView) findViewById(R.id.listview2);
			forlist = (ScrollView) findViewById(R.id.scrollView1);
			searchedit = (EditText) findViewById(R.id.search);
			// The search box starts hidden and appears only while csearch is checked.
			searchedit.setVisibility(View.GONE);
			
			// Checking search hides the grouped list, spinner and type boxes, clears typechecked
			// and shows the flat list from listcreate. Unchecking restores all six codes and the
			// grouped list.
			csearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					if (checked) {
						csearch.setChecked(true);
						forlist.setVisibility(View.VISIBLE);
						searchedit.setVisibility(View.VISIBLE);
						expListView.setVisibility(View.GONE);
						scanoptionspin.setVisibility(View.GONE);
						// setChecked does not fire the boxes' click listeners, so typechecked is
						// cleared directly below instead of code by code.
						cscan.setChecked(false);
						crstar.setChecked(false);
						cvstar.setChecked(false);
						cmlight.setChecked(false);
						clpanel.setChecked(false);
						clwand.setChecked(false);
						typechecked.clear();
				    	listcreate();
				    	listview2.invalidateViews();
				    	cscan.setVisibility(View.INVISIBLE);
						crstar.setVisibility(View.INVISIBLE);
						cvstar.setVisibility(View.INVISIBLE);
						cmlight.setVisibility(View.INVISIBLE);
						clpanel.setVisibility(View.INVISIBLE);
						clwand.setVisibility(View.INVISIBLE);
					}
					else {
						forlist.setVisibility(View.GONE);
						searchedit.setVisibility(View.GONE);
						cscan.setChecked(true);
						crstar.setChecked(true);
						cvstar.setChecked(true);
						cmlight.setChecked(true);
						clpanel.setChecked(true);
						clwand.setChecked(true);
						// The search branch cleared typechecked and hid the type boxes, so these
						// adds rebuild the full set of six codes before the grouped list is
						// rebuilt.
						typechecked.add(0);
						typechecked.add(1);
						typechecked.add(2);
						typechecked.add(3);
						typechecked.add(4);
						typechecked.add(6);
						prepareListData(pos1);
				 		expListView.invalidateViews();
				 		expListView.setVisibility(View.VISIBLE);
				 		scanoptionspin.setVisibility(View.VISIBLE);
				 		cscan.setVisibility(View.VISIBLE);
				 		crstar.setVisibility(View.VISIBLE);
				 		cvstar.setVisibility(View.VISIBLE);
				 		cmlight.setVisibility(View.VISIBLE);
				 		clpanel.setVisibility(View.VISIBLE);
				 		clwand.setVisibility(View.VISIBLE);
					}
				}
			});
			// Each navigation button finishes this screen before starting its target, so the
			// history screen does not stay on the back stack.
			ImageButton ImagLanding = (ImageButton) findViewById(R.id.imageButton1);
			ImagLanding.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
					Intent intent = new Intent(MainHistory.this, MainLanding.class);
					overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
					startActivity(intent);
				}
			});
			ImageButton ImagMainlight = (ImageButton) findViewById(R.id.imageButton2);
			ImagMainlight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
					Intent intent = new Intent(MainHistory.this, MainActivity.class);
					overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
					startActivity(intent);
				}
			});
			ImageButton ImagMscan = (ImageButton) findViewById(R.id.imageButton3);
			// With mscanac 0 the button only shows the gicomscan image and gets no listener, so
			// tapping it does nothing.
			if (mscanac == 0) {
				ImagMscan.setImageResource(R.drawable.gicomscan);
			}
			else {
				ImagMscan.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
						Intent intent = new Intent (MainHistory.this, MScanMain.class);
						overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						startActivity(intent);
					}
				});
			}
			ImageButton ImagReport = (ImageButton) findViewById(R.id.imageButton4);
			ImagReport.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
					startActivity(new Intent (MainHistory.this, MainHistoryReportSelection.class));
					overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				}
			});
			ImageButton ImagRemedy = (ImageButton) findViewById(R.id.imageButton5);
			// locked feature ids stored as a JSON array
			ArrayList<String> lockedlist = new ArrayList<String>();
			JSONArray lockarray = null;
	        // If lockg does not parse as a JSON array, the error is printed and lockedlist stays
	        // empty, so the remedy button is unlocked.
	        try {
	        	lockarray = new JSONArray(lockg);
	        	for (int k = 0; k < lockarray.length(); k++) {
	        		lockedlist.add(lockarray.getString(k));
	       	 	}
	        } catch (JSONException e) {
	        	e.printStackTrace();
			}
		    // A locked remedy feature keeps the button's layout image and only shows the contactlm
		    // message. Otherwise the button gets the icoremedy image and opens the remedy
		    // selection.
		    if (lockedlist.contains("2")) {
		    	ImagRemedy.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.contactlm), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
		    }
		    else {
		    	ImagRemedy.setImageResource(R.drawable.icoremedy);
		    	ImagRemedy.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
						startActivity(new Intent (MainHistory.this, MainHistoryRemedySelection.class));
						overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
					}
				});
		    }
		}
	 
	 /**
	  * Shows a rename dialog prefilled with the stored name of savelistID, which is index 0 of
	  * getname. Save passes the typed text to editnamefunc, which writes it to the row in
	  * listselectedout and restarts the screen; Cancel only closes the dialog.
	  */
	 private void editn(String savelistID) {
		 	final String pasedid = savelistID;
		 	String listupdate[] = getname(pasedid);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.sessionhistory));
			builder.setMessage(getResources().getString(R.string.presetnameedit));
			final EditText input = new EditText(this);
			input.setText(listupdate[0]);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			builder.setView(input);
			builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = input.getText().toString();
				editnamefunc(value);
				return;
				}
		    });
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				return;
				}
			});
			editnamewindow = builder.create();
			editnamewindow.show();
	    }
	 
	 /**
	  * Asks before deleting. Delete passes listselectedout to deletefun, which removes the entry
	  * and restarts the screen; Cancel only closes the dialog.
	  */
	 private void confirmdel() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(getResources().getString(R.string.historydelete));
		 builder.setMessage(getResources().getString(R.string.confirmtodelete));
		 builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 deletefun(listselectedout);
				 return;
			     }
		 });
		 builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int which) {
		         dialog.cancel();
		         return;
		         }
		 });
		 deledia = builder.create();
		 deledia.show();
	  }
	 
	/**
	 * Rebuilds the grouped list in two passes over the current session's rows. The first pass
	 * collects day headers from column 7. The second pass runs once per header, rescans every row
	 * and gathers the column 0 ids that fall on that day. Both passes apply the same filters: the
	 * column 3 code must be in typechecked, and sorttype picks rows as described for pos1.
	 */
	private void prepareListData(int sorttype) {
			listDataHeader = new ArrayList<String>();
	        listDataChild = new HashMap<String, List<String>>();
	        int checkhead = sorttype;
	        session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();
			// Holds the last header added. A day is added only when it differs from this, so rows
			// of one day share a header only when the cursor returns them next to each other: rows
			// dated A, A, B give the headers A, B.
			String checktxt = "0";
			try {
				session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='" + session_id + "'", null);
				session_cursor.moveToFirst();
				// moveToFirst returns false on an empty result, so a session with no rows leaves
				// both collections empty and the list shows nothing.
				if (session_cursor != null &&  session_cursor.moveToFirst()) {
			        do {
			        	//check type
			        	String totalscan = session_cursor.getString(6);
			        	String typetext = session_cursor.getString(3);
			        	int typecode = Integer.parseInt(typetext);
			        	if (typechecked.contains (typecode)) {
			        		if (checkhead == 0) { //check for all
			        			String header = checkdate(session_cursor.getString(7));
						          if(!checktxt.equals(header)) {
						        	  listDataHeader.add(header);
						        	  checktxt=header;
						          }
			        	}
			        	else if (checkhead == 1) { //check for mscan item
			        		if(!totalscan.equals("1") && !totalscan.equals("0")) {
			        			String header = checkdate(session_cursor.getString(7));
						          if(!checktxt.equals(header)) {
							          listDataHeader.add(header);
							          checktxt=header;
						          }
			        		}
			        	}
			        	else { //check for create scan item
			        		if(totalscan.equals("1") || totalscan.equals("0")) {
			        			String header = checkdate(session_cursor.getString(7));
						          if(!checktxt.equals(header)) {
						        	  listDataHeader.add(header);
						          checktxt=header;
						          }
			        		}
			        	}
			        }
			      } while (session_cursor.moveToNext());
				}
			} catch (SQLiteException e) {
				Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
				toast.show();
			} finally {
				// Cursor and database are closed even after a failed query, and before the second
				// pass opens its own connection.
				session_cursor.close();
				session_db.close();
			}
				// Second pass: one fresh query per header, so a session with h day headers and n
				// rows reads h times n rows.
				for (int i = 0; i < listDataHeader.size(); i++) {
			        List<String> presetlist = new ArrayList<String>();
					session_helper = new DbHelperSession(this);
					session_db = session_helper.getWritableDatabase();
					try {
						session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='" + session_id + "'", null);
						session_cursor.moveToFirst();
						if (session_cursor != null &&  session_cursor.moveToFirst()){
					        do{
					        	String header = checkdate(session_cursor.getString(7));
					        	String listid = session_cursor.getString(0);
					        	// Rows from other days are skipped first; the same type and mode
					        	// tests as in the first pass then decide which ids join this day.
					        	if(header.equals(listDataHeader.get(i))) {
					        		String typetext = session_cursor.getString(3);
					        		int typecode = Integer.parseInt(typetext);
					        		if (typechecked.contains(typecode)) {
							        	String totalscan = session_cursor.getString(6);
							        	if (checkhead == 0) { //check for all
									        presetlist.add(listid);
							        	}
							        	else if (checkhead == 1) { //check for mscan item
							        		if(!totalscan.equals("1") && !totalscan.equals("0")) 
							        			presetlist.add(listid);
							        	}
							        	else { // check for createscan
							        		if(totalscan.equals("1") || totalscan.equals("0")) 
									        	presetlist.add(session_cursor.getString(0));
							        	}
					        		}
					        	}
					        } while (session_cursor.moveToNext());
						}
					} catch (SQLiteException e) {
						Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
						toast.show();
					} finally {
						session_cursor.close();
						session_db.close();
					}
					// Each header maps to its ids in cursor order, and the adapter's child
					// positions index into this list.
					listDataChild.put(listDataHeader.get(i), presetlist); 
				}
		        // The list view is looked up and given a fresh adapter on every rebuild, so the
		        // adapter always draws the lists just built.
		        expListView = (ExpandableListView) findViewById(R.id.listview);
		        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
		        expListView.setAdapter(listAdapter);
		        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		        @Override
		        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
	        		// Group and child positions index listDataHeader and the mapped id list, in
	        		// the same order the adapter draws them. Returning false leaves the click
	        		// unconsumed.
	        		listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
	        		properties(listselectedout);
	        		return false;
		        }
		      });
			}
	 
		/**
		 * Returns the type code in column 3 of the session_list row with this savelist id. If
		 * several rows match, the last one read wins; with no match or a failed query the result
		 * stays 0.
		 */
		private int checktype(String sessionlistid) {
	        session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();
			int returntype=0;
			try {
				session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id='" + sessionlistid + "'", null);
				session_cursor.moveToFirst();
				if (session_cursor != null &&  session_cursor.moveToFirst()) {
					do {
						returntype = session_cursor.getInt(3);
				        	}
					while (session_cursor.moveToNext());
				}
	    } catch (SQLiteException e) {
	      Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
	      toast.show();
	    } finally {
	      session_cursor.close();
	      session_db.close();
	    }
	return returntype;
	}
		
	/**
	 * Reads column 11 of the first session_element row for this savelist id, or 0 when there is
	 * none or the query fails. properties and the search list add psi=1 for MainHistorylv2 only
	 * when this is 2.
	 */
	private int checkpsi(String sessionelementid) {
		int pw = 0;
        session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='" + sessionelementid + "'", null);
			session_cursor.moveToFirst();		
			if (session_cursor != null &&  session_cursor.moveToFirst()) {
				pw = session_cursor.getInt(11);
			}
    } catch (SQLiteException e) {
      Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
      toast.show();
    } 
    finally {
      session_cursor.close();
      session_db.close();
    }
    return pw;
	}
	
	/**
	 * Returns the name (column 2), the date-time text (column 7) and the type code text (column 3)
	 * of the matching session_list row, the last one if several match. With no match all three
	 * entries stay null.
	 */
	private String[] getname(String getpresetid) {
			String eles[] = new String[3];
	        session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();
			try {
				session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id='" + getpresetid + "'", null);
				session_cursor.moveToFirst();		
				if (session_cursor != null &&  session_cursor.moveToFirst()) {
					do {
						eles[0] = session_cursor.getString(2);
						eles[1] = session_cursor.getString(7);
						eles[2] = session_cursor.getString(3);
					}
			     while (session_cursor.moveToNext());
				}
		    } catch (SQLiteException e) {
		      Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
		      toast.show();
		    } 
		    finally {
		      session_cursor.close();
		      session_db.close();
		    }
			return eles;
	}
		
	/**
	 * Reduces a value to its day in "dd-MM-yyyy". Parsing stops after the year, so "05-03-2021
	 * 14:30" gives "05-03-2021", and a single-digit "5-3-2021" comes back padded as "05-03-2021".
	 * Text that does not begin with such a date gives null.
	 */
	private String checkdate(String checkdate)
	{
		 SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy");
		 Date date1;
		String newdate = null;
		try {
		    date1 = formatter1.parse(checkdate);
		    SimpleDateFormat formatter3 = new SimpleDateFormat("dd-MM-yyyy");
		    newdate = formatter3.format(date1);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newdate;
	}
	
	/**
	 * Returns the time of a "dd-MM-yyyy HH:mm" value in the pattern "hh:mm a". That gives the
	 * 12-hour figure and the marker, so in an English locale 14:30 becomes "02:30 PM".
	 * Returns null when parsing fails.
	 */
	private String cuttimeshow(String checkdate)
	{
		 SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		 Date date1;
		String newdate = null;
		try {
		    date1 = formatter1.parse(checkdate);
		    SimpleDateFormat formatter3 = new SimpleDateFormat("hh:mm a");
		    newdate = formatter3.format(date1);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newdate;
	}
	
	/**
	 * Back finishes this screen and opens MainLanding instead of returning to the screen before
	 * it; the key is still passed on to super afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	   finish();
	    	   startActivity(new Intent (MainHistory.this, MainLanding.class));
	    	   overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	    	}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Draws listDataHeader as bold group rows and each child id as a row showing a type label, the
	 * name and a 12-hour time. It keeps the references it was given, and prepareListData replaces
	 * it with a new instance on every rebuild.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {
		private Context _context;
		private List<String> _listDataHeader; // header titles
		private HashMap<String, List<String>> _listDataChild; // child data in format of header title, child title
   
		public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
			this._context = context;
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;
  	    }
		
		@Override
		public Object getChild(int groupPosition, int childPosititon) {
				// The child object is the savelist id string that getChildView and the click
				// handler look up.
				return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
		}
 
		@Override
		public long getChildId(int groupPosition, int childPosition) {
				// Ids are plain positions, which is why hasStableIds reports false.
				return childPosition;
		}
 
		@Override
		public View getChildView(int groupPosition, final int childPosition,  boolean isLastChild, View convertView, ViewGroup parent) {	 
			String childText = (String) getChild(groupPosition, childPosition);
			if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this._context.
		              getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
	        }
			
			// Each bind runs a getname query for its row, so drawing the list reads the database
			// once per row shown.
			String cut[] = getname(childText);
			String cuttitle = "";
			// The type code picks the label prefix. Codes 1, 2, 3, 4 and 6 have their own strings,
			// and every other code, 0 included, gets the mscanlist label.
			if (cut[2].equals("1"))
				cuttitle = (getResources().getString(R.string.rstarl) + " " + cut[0]);
			else if (cut[2].equals("2"))
				cuttitle = (getResources().getString(R.string.lightall) + " " + cut[0]);
			else if (cut[2].equals("3"))
				cuttitle = (getResources().getString(R.string.vnstarl) + " " + cut[0]);
			else if (cut[2].equals("4"))
				cuttitle = (getResources().getString(R.string.lplist) + " " + cut[0]);
			else if (cut[2].equals("6"))
				cuttitle = (getResources().getString(R.string.wandlist) + " " + cut[0]);
			else
				cuttitle = (getResources().getString(R.string.mscanlist) + " " + cut[0]);
			TextView txtListChild1 = (TextView) convertView.findViewById(R.id.list);
			txtListChild1.setText(cuttitle);
			// Only the time is shown, because the day is already the group header.
			String num = cuttimeshow(cut[1]);
			TextView txtListChild2 = (TextView) convertView.findViewById(R.id.num);
			txtListChild2.setText(num);
			return convertView;
		}
 
		@Override
		public int getChildrenCount(int groupPosition) {
			return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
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
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			String headerTitle = (String) getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	 * Shows the Enter, Edit name and Delete menu for one entry, titled with its stored name. Enter
	 * looks up the type code with checktype and opens the matching play screen, passing the id as
	 * an Integer extra. Code 0 opens MainHistorylv2, adding psi=1 when checkpsi returns 2. A code
	 * outside 0 to 4 and 6 opens nothing.
	 */
	private void properties(String sessionlistid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String listneeded[] = getname(sessionlistid);
		builder.setTitle(listneeded[0]);
		builder.setItems(opt, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) { //enter
				int checklist = checktype(listselectedout);
				if (checklist == 1) {
					Intent intent = new Intent(MainHistory.this, PlaymodeRStar.class);
	                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	                intent.putExtra("savelist_id", Integer.valueOf(listselectedout));
	                MainHistory.this.startActivity(intent);
				}
				else if (checklist == 2){
					if (lightalve == 0) {
						Intent intent = new Intent(MainHistory.this, PlaymodeLightAl.class);
		                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
		                intent.putExtra("savelist_id", Integer.valueOf(listselectedout));
		                MainHistory.this.startActivity(intent);
					}
					else {
						Intent intent = new Intent(MainHistory.this, PlaymodeLightAlFreq.class);
		                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
		                intent.putExtra("savelist_id", Integer.valueOf(listselectedout));
		                MainHistory.this.startActivity(intent);
					}
				}
				else if (checklist == 3) {
					Intent intent = new Intent(MainHistory.this, PlaymodeVNStar.class);
	                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	                intent.putExtra("savelist_id", Integer.valueOf(listselectedout));
	                MainHistory.this.startActivity(intent);
				}
				else if (checklist == 4) {
					Intent intent = new Intent(MainHistory.this, PlaymodeLpanel.class);
	                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	                intent.putExtra("savelist_id", Integer.valueOf(listselectedout));
			        MainHistory.this.startActivity(intent);
				}
				else if (checklist == 6) {
					Intent intent = new Intent(MainHistory.this, PlaymodeMWand.class);
	                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	                intent.putExtra("savelist_id", Integer.valueOf(listselectedout));
			        MainHistory.this.startActivity(intent);
				}
				else if (checklist == 0) { 
					int psw;
					psw = checkpsi(listselectedout);
					if (psw != 2) {
						Intent intent = new Intent(MainHistory.this, MainHistorylv2.class);
		                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
		                intent.putExtra("savelist_id", Integer.valueOf(listselectedout));
	                    MainHistory.this.startActivity(intent);
					}
					else {
						Intent intent = new Intent(MainHistory.this, MainHistorylv2.class);
		                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
		                intent.putExtra("savelist_id", Integer.valueOf(listselectedout));
		                intent.putExtra("psi", 1);
	                    MainHistory.this.startActivity(intent);
					}
				}
			}
			else if (which == 1) {
				editn(listselectedout);
			}
			else
			{
				confirmdel();
			}
		}
		} );
		builder.show();
	}

	/**
	 * Writes the new name to the row in listselectedout through a bound argument, then restarts
	 * this activity from its own intent, so both lists are rebuilt with the new name.
	 */
	private void editnamefunc(String name)	{
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("savelist_name", name);
	    session_db.update("session_list", cv, "savelist_id = ?", new String[] { String.valueOf(listselectedout) });
		session_db.close();
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	/**
	 * Removes the entry from session_list and its rows from session_element, both keyed by
	 * savelist_id, then restarts the activity the same way editnamefunc does. A failed delete
	 * shows a fixed English message and still restarts.
	 */
	private void deletefun(String value) {
	   session_helper = new DbHelperSession(this);
	   session_db = session_helper.getWritableDatabase();
	   try {
	     session_db.delete("session_list", "savelist_id='" + value +"'", null);
	     session_db.delete("session_element", "savelist_id='" + value +"'", null);
	   }
	   catch(SQLiteException e) {
	     Toast toast = Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT);
	     toast.show();
	   }
	   finally {
	     session_db.close();
	   }
		Intent intent = getIntent();
	    finish();
	    startActivity(intent);
	}
	

	//search section
	public void listcreate()
	{	
		// Builds the flat search list. It loads name, id and type for every row of the current
		// session, tags each name with its type, and shows the labels in listview2 through an
		// ArrayAdapter whose filter follows the search box.
		sessionlist.clear();
		listtosearch.clear();
		session_helper = new DbHelperSession(this);
	    session_db = session_helper.getWritableDatabase();
	    try {
		      session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='" + session_id + "'", null);
		      session_cursor.moveToFirst();
		      if (session_cursor != null &&  session_cursor.moveToFirst())
		      {
		        do{
		        	// A new map for each row; reusing one map would make every entry of
		        	// sessionlist the same object holding the last row.
		        	sessionmap = new HashMap<String, String>();
		        	String listid = session_cursor.getString(0);
		        	String name = session_cursor.getString(2);
		        	String type = session_cursor.getString(3);
		        	sessionmap.put("name", name);
		        	sessionmap.put("session_id", listid);
		        	sessionmap.put("type", type);
		        	sessionlist.add(sessionmap);
		        }
		      while (session_cursor.moveToNext());
		      }  
	    } catch (SQLiteException e) {
	        Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
	        toast.show();
	      } finally {
	    	  session_cursor.close();
	    	  session_db.close();
	    }
	    // Rows whose type is not one of these six codes get no label and leave sessionlist, so
	    // listtosearch lines up position for position with sessionlist.
	    for (int i = 0; i < sessionlist.size(); i++) {
	    	String name = sessionlist.get(i).get("name");
	    	String type = sessionlist.get(i).get("type");
	    	if (type.equals("0"))
	    		listtosearch.add(name + "[MScan]");
	    	else if (type.equals("1"))
	    		listtosearch.add(name + "[RStar]");
	    	else if (type.equals("2"))
	    		listtosearch.add(name + "[MLight]");
	    	else if (type.equals("3"))
	    		listtosearch.add(name + "[VNStar]");
	    	else if (type.equals("4"))
	    		listtosearch.add(name + "[LPanel]");
	    	else if (type.equals("6"))
	    		listtosearch.add(name + "[M\'Wand]");
	    	else
	    		sessionlist.remove(i--);
	    }
	    String array[] = listtosearch.toArray(new String[0]);
	    adapter = new ArrayAdapter<String>(this, R.layout.row_list, R.id.list, array);
	    listview2.setAdapter(adapter);
	    // listview2 sits inside the ScrollView forlist, so it is given a fixed height: padding
	    // plus each row's measured height, doubled, plus the dividers. Three 40-pixel rows with no
	    // padding and 2-pixel dividers give 120 * 2 + 2 * 2 = 244.
	    int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
	    for(int i = 0; i < adapter.getCount(); i++){
	    	View listItem = adapter.getView(i, null, listview2);
	    	if(listItem instanceof ViewGroup)
	    		listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	// measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
	    	// height.
	    	listItem.measure(0, 0);
	    	totalHeight += listItem.getMeasuredHeight();
	    }
	    	ViewGroup.LayoutParams layout_params3 = listview2.getLayoutParams();
	    	layout_params3.height = ((totalHeight * 2)  + (listview2.getDividerHeight() * (listview2.getCount() - 1)));
	    	listview2.requestLayout();
	    	// ArrayAdapter's default filter keeps labels that start with the typed text, or that
	    	// have a space-separated word starting with it, ignoring case.
	    	searchedit.addTextChangedListener(new TextWatcher() {
	    	@Override
	        public void onTextChanged(CharSequence c, int start, int before, int count) {
				adapter.getFilter().filter(c);
			}
	            
			@Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
			}
            
			@Override
	        public void afterTextChanged(Editable s) { 
	        }
		});		
	    	listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
	    		@Override
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    		String s = adapter.getItem(position);
	    			// The adapter's position refers to the filtered rows, so the row is found by
	    			// matching its label in listtosearch, whose order follows sessionlist. Two
	    			// rows with the same name and type give equal labels, so the match is made on
	    			// the very label object the adapter holds.
	    			int index = listtosearch.indexOf(s);
	    			for (int i = 0; i < listtosearch.size(); i++) {
	    				if (listtosearch.get(i) == s) {
	    					index = i;
	    					break;
	    				}
	    			}
		    		// The row found supplies the column 0 id and the type code, which pick the
		    		// screen below as in properties, except that the type comes from the stored
		    		// list rather than a new query.
		    		String sessionid_toea = sessionlist.get(index).get("session_id").toString();
		    		String type = sessionlist.get(index).get("type").toString();
	    			if (type.equals("1")) {
	    				Intent intent = new Intent(MainHistory.this, PlaymodeRStar.class);
	    				MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	    				intent.putExtra("savelist_id", Integer.valueOf(sessionid_toea));
			        	MainHistory.this.startActivity(intent);
	    			}
	    			else if (type.equals("2")) {
	    				if (lightalve == 0) {
		    				Intent intent = new Intent(MainHistory.this, PlaymodeLightAl.class);
			                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
			                intent.putExtra("savelist_id", Integer.valueOf(sessionid_toea));
			                MainHistory.this.startActivity(intent);
	    				}
	    				else {
	    					Intent intent = new Intent(MainHistory.this, PlaymodeLightAlFreq.class);
			                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
			                intent.putExtra("savelist_id", Integer.valueOf(sessionid_toea));
			                MainHistory.this.startActivity(intent);
	    				}
	    			}
	    			else if (type.equals("3")) {
	    				Intent intent = new Intent(MainHistory.this, PlaymodeVNStar.class);
	    				MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	    				intent.putExtra("savelist_id", Integer.valueOf(sessionid_toea));
			        	MainHistory.this.startActivity(intent);
	    			}
	    			else if (type.equals("4")) {
	    				Intent intent = new Intent(MainHistory.this, PlaymodeLpanel.class);
	    				MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	    				intent.putExtra("savelist_id", Integer.valueOf(sessionid_toea));
	    				MainHistory.this.startActivity(intent);
	    			}
	    			else if (type.equals("6")) {
	    				Intent intent = new Intent(MainHistory.this, PlaymodeMWand.class);
	    				MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	    				intent.putExtra("savelist_id", Integer.valueOf(sessionid_toea));
			        	MainHistory.this.startActivity(intent);
	    			}
	    			else if (type.equals("0")) { 
						int psw = checkpsi(sessionid_toea);
						if (psw != 2) {
							Intent intent = new Intent(MainHistory.this, MainHistorylv2.class);
			                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
			                intent.putExtra("savelist_id", Integer.valueOf(sessionid_toea));
		                    MainHistory.this.startActivity(intent);
						}
						else {
							Intent intent = new Intent(MainHistory.this, MainHistorylv2.class);
			                MainHistory.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
			                intent.putExtra("savelist_id", Integer.valueOf(sessionid_toea));
			                intent.putExtra("psi", 1);
		                    MainHistory.this.startActivity(intent);
						}
	    			}
			}
		});
	}
}
