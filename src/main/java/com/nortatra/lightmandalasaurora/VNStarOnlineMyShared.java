/*
 * Shows the presets of type '3' stored in the local session database, grouped under one expandable
 * header per day, and lets the user push a chosen preset to a server, either as a shared preset or
 * into another user's numbered inbox. Two checkboxes fill typechecked, which prepareListData reads
 * to pick rows by column 6, while a third checkbox swaps the grouped list for a flat name list
 * built by listcreate and filtered by the search box. Tapping a row in either list opens
 * properties, whose choices run sendtoserver, or inboxsend then userlisting then sendtoprivate.
 * Each database step opens a new helper and closes its cursor and database in a finally block, and
 * each server call runs on a new thread and hands its reply back through runOnUiThread.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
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

/**
 * Keeps its list data, preference values and database handles in fields shared by all the methods
 * below; onCreate fills them and must run before any list or send method is used.
 */
public class VNStarOnlineMyShared extends Activity{
	
	/* Language*/
	private int lang;

	/*GUI*/
    private Dialog dialog;

    /*Array*/
	private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
	/**
	 * Replaced with a new map for every row in listcreate, so each entry of sessionlist is its own
	 * map and the starting instance is never added.
	 */
	private HashMap<String, String> sessionmap = new HashMap<String, String>();
	/**
	 * Holds the values 0 and/or 1; prepareListData only asks contains(), so 1 admits rows whose
	 * column 6 is "0" or "1" and 0 admits rows with any other value in that column.
	 */
	private ArrayList<Integer> typechecked = new ArrayList<Integer>();

    /*Database*/
	private DbHelperSession session_helper;
	/**
	 * Reassigned by every query method and closed in that method's finally block, so it never
	 * stays open between calls.
	 */
	private SQLiteDatabase session_db;
	/**
	 * Points to the cursor of the most recent query; each method closes it before returning.
	 */
	private Cursor session_cursor;

	/*Element*/
    private ExpandableListView expListView;
    /**
     * Rebuilt by each prepareListData call from the current listDataHeader and listDataChild.
     */
    private ExpandableListAdapter listAdapter;
    /**
     * Distinct day strings in "dd-MM-yyyy" form, in the order their first row came out of the
     * cursor.
     */
    private List<String> listDataHeader;
    /**
     * Maps each day string in listDataHeader to the column-0 ids of the rows on that day.
     */
    private HashMap<String, List<String>> listDataChild;

    /*Shared*/
    private CharSequence[] opt;
	/**
	 * Read from the "serialnum" preferences in onCreate and sent as the owner id when sharing;
	 * null if that key was never saved.
	 */
	private String acccode;
	/**
	 * Read from the "clientacc" preference and sent as the owner name by both send paths; null if
	 * never saved.
	 */
	private String accname;
	/**
	 * Set from the "matchd" field of the inbox lookup reply; "1" lets the inbox send go ahead.
	 */
	private String matchd;
	/**
	 * Set from the lookup reply in userlisting before sendtoprivate runs, and shown in that
	 * method's success toast.
	 */
	private String username;
    /**
     * Column-0 id of the last child tapped in the grouped list.
     */
    private String listselectedout;
    /**
     * Captured once in onCreate, so every share or send made while this screen stays open carries
     * that same timestamp as presetdate.
     */
    private String formattedDate;
    /**
     * Used only by listcreate to limit the search list to rows of this session.
     */
    private int session_id;

    /*Search*/
    private ListView listview2 = null;
    /**
     * Hidden at start and shown only while the search checkbox is ticked.
     */
    private EditText searchedit;
    /**
     * Kept in a field so listcreate can remove the previous watcher before adding a new one.
     */
    private TextWatcher searchwatcher;
    /**
     * Row names in the same order as sessionlist, so index k in both refers to the same row.
     */
    private ArrayList<String> listtosearch = new ArrayList<String>();
    /**
     * Replaced on each listcreate call; the search watcher filters whichever adapter the field
     * holds at the moment the text changes.
     */
    private ArrayAdapter<String> adapter;
    /**
     * scanned toggles the value 0 and createdscan the value 1 in typechecked; csearch switches
     * between the grouped list and the search list.
     */
    private CheckBox scanned, createdscan, csearch;
    /**
     * Wraps listview2 and is made visible only in search mode.
     */
    private ScrollView forlist;

	/*Inbox*/
	private AlertDialog editnamewindow;
    /**
     * Applies the saved language, reads stored account and session values, builds the grouped list
     * with both filters on and wires the filter, search and navigation buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    	// The share and send handlers call RequestHandler.sendPost on their own threads; the
    	// thread policy still permits everything, as before.
    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	StrictMode.setThreadPolicy(policy);
        // The pattern gives day-month-year hour:minute with two-digit fields, the same shape
        // cuttimeshow parses.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        formattedDate = df.format(c.getTime());
        
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
        acccode = prefs.getString("activatecode", null);
		accname = prefs.getString("clientacc", null);
		// Missing setting gives 0, which selects English below.
		lang = this.getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("language", 0);
		Configuration configlang = new Configuration();
		// Values 0 to 6 each pick a locale; any other value leaves the locale unset in configlang.
		if (lang == 0){
			configlang.locale = Locale.ENGLISH;
		} else if (lang == 1){
			configlang.locale = new Locale("zh", "TW");
		} else if (lang == 2){
			configlang.locale = Locale.JAPANESE;		
		} else if (lang == 3){
			configlang.locale = new Locale("ru", "RU");	
		} else if (lang == 4){
			configlang.locale = new Locale("hu", "HU");	
		} else if (lang == 5){
			configlang.locale = new Locale("vi", "VN");	
		} else if (lang == 6){
			configlang.locale = Locale.CHINESE;	
		}
		// Must come before the string lookups and before setContentView, so both the option labels
		// and the inflated layout use the chosen language.
		getResources().updateConfiguration(configlang, null);
        // These labels are read after the locale switch above, so they resolve in the chosen
        // language.
        opt = new CharSequence[3];
        opt[0] = getResources().getString(R.string.share);
        opt[1] = getResources().getString(R.string.send);
        opt[2] = getResources().getString(R.string.cancel);
		// Loading dialog the user cannot dismiss; it is shown only when moving to
		// VNStarOnlinePreset and is closed in onDestroy.
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
        setContentView(R.layout.activity_mysharedpreset);
        ImageView img = (ImageView)findViewById(R.id.elemenetlogo);
		img.setImageResource(R.drawable.icovnstar);
		TextView text2 = (TextView)findViewById(R.id.heading);
		text2.setText(getResources().getString(R.string.vnstaronlinepreset));	
		/*Get session id*/
		SharedPreferences session = this.getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
		session_id = session.getInt("session_id", 0); //0 is the default value
		
        expListView = (ExpandableListView) findViewById(R.id.listview);
        listview2 = (ListView) findViewById(R.id.listview2);
        forlist = (ScrollView) findViewById(R.id.scrollView1);
        searchedit = (EditText) findViewById(R.id.search);
        // The search field stays hidden until the search checkbox is ticked.
        searchedit.setVisibility(View.GONE);
        scanned = (CheckBox) findViewById(R.id.scanned);
        createdscan = (CheckBox) findViewById(R.id.createdscan);
        csearch = (CheckBox) findViewById(R.id.csearch);
        // Both filters start on, and typechecked gets both values to match, so the first build
        // lists every type-3 row; the checkbox states and the list contents must stay in step.
        scanned.setChecked(true);
        createdscan.setChecked(true);
        typechecked.add(Integer.valueOf(0));
        typechecked.add(Integer.valueOf(1));
        // preparing list data
        prepareListData();
        // Adds or removes the value 0 and rebuilds the grouped list each time the box is clicked.
        scanned.setOnClickListener(new View.OnClickListener() {
        @Override
	        public void onClick(View v) {
	            CheckBox checkBox = (CheckBox) v;
	            if(checkBox.isChecked()){
	            	scanned.setChecked(true);
	            	typechecked.add(Integer.valueOf(0));
	            	prepareListData();
	            	expListView.invalidateViews();
	            } else {
	            	// Integer.valueOf makes this remove(Object), which deletes the value 0; a bare
	            	// int would instead remove by index.
	            	typechecked.remove(Integer.valueOf(0));
	            	prepareListData();
	            	expListView.invalidateViews();
	            }
	        }
    	});
        // Same as the scanned handler, but for the value 1.
        createdscan.setOnClickListener(new View.OnClickListener() {
        @Override
	        public void onClick(View v) {
	            CheckBox checkBox = (CheckBox) v;
	            if(checkBox.isChecked()){
	            	createdscan.setChecked(true);
	            	typechecked.add(Integer.valueOf(1));
	            	prepareListData();
	            	expListView.invalidateViews();
	            } else {
	            	typechecked.remove(Integer.valueOf(1));
	            	prepareListData();
	            	expListView.invalidateViews();
	            }
	        }
    	});
        // Ticking switches to the flat search list and clears both filters; unticking restores the
        // grouped list with both filters back on.
        csearch.setOnClickListener(new View.OnClickListener() {
        @Override
	        public void onClick(View v) {
	            CheckBox checkBox = (CheckBox) v;
	            if(checkBox.isChecked()){
	            	csearch.setChecked(true);
	            	forlist.setVisibility(View.VISIBLE);
	            	searchedit.setVisibility(View.VISIBLE);
	            	expListView.setVisibility(View.GONE);
	            	scanned.setChecked(false);
	            	createdscan.setChecked(false);
	            	// listcreate does not read typechecked, so the grouped filters are emptied
	            	// while the filter boxes are hidden.
	            	typechecked.clear();
	            	listcreate();
	            	listview2.invalidateViews();
	            	// INVISIBLE rather than GONE keeps their space in the layout while they can't
	            	// be clicked.
	            	scanned.setVisibility(View.INVISIBLE);
	            	createdscan.setVisibility(View.INVISIBLE);
	            } else {
	            	forlist.setVisibility(View.GONE);
	            	searchedit.setVisibility(View.GONE);
	            	scanned.setChecked(true);
	            	createdscan.setChecked(true);
	            	// typechecked was emptied on entering search mode and the filter boxes
	            	// couldn't be clicked since, so adding both values gives exactly the full set
	            	// again.
	            	typechecked.add(Integer.valueOf(0));
	            	typechecked.add(Integer.valueOf(1));
	            	prepareListData();
	            	expListView.invalidateViews();
	            	expListView.setVisibility(View.VISIBLE);
	            	scanned.setVisibility(View.VISIBLE);
	            	createdscan.setVisibility(View.VISIBLE);
	            }
	        }
    	});
		/*Back*/
		final ImageButton backbtn = (ImageButton) findViewById(R.id.imageButton2);
		// Closes this screen and opens MainActivity with the slide-up transition.
		backbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(VNStarOnlineMyShared.this,MainActivity.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);
			}
		});
    	final ImageButton imgbtn2 = (ImageButton) findViewById(R.id.imageButton3);
		imgbtn2.setImageResource(R.drawable.icovnstar);
		TextView text3 = (TextView)findViewById(R.id.text3);
		text3.setText(getResources().getString(R.string.mvnstar));
		// Closes this screen and opens VNStarMain.
		imgbtn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				Intent intent = new Intent(VNStarOnlineMyShared.this,VNStarMain.class);
				startActivity(intent);
			}
		});
		final ImageButton imgbtn3 = (ImageButton) findViewById(R.id.imageButton6);
		// Shows the loading dialog while VNStarOnlinePreset starts; finish then leads to
		// onDestroy, which dismisses it.
		imgbtn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.show();
				Intent intent = new Intent(VNStarOnlineMyShared.this,VNStarOnlinePreset.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);
				finish();
			}
		});
    }
    /**
     * Dismisses the loading dialog if still up, so its window isn't left attached to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
    	if (dialog != null && dialog.isShowing()) {
    		dialog.dismiss();
    	}
    	super.onDestroy();
    }
    /**
     * Titles the menu with the preset name from getname and lists the three labels from opt: index
     * 0 runs sendtoserver, index 1 opens the inbox prompt, and index 2 only closes the list.
     */
    private void properties(String presetids){
    	AlertDialog.Builder builder = new AlertDialog.Builder(VNStarOnlineMyShared.this);
        builder.setTitle(getname(presetids)[0]);
		builder.setItems(opt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which==0){
					try {
						sendtoserver(presetids);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (which==1){
					inboxsend(presetids);
				}
			}
		});
		builder.show();
    }
    /**
     * Asks for an inbox number and passes the typed text, which may be empty, to userlisting;
     * Cancel closes the prompt without a request.
     */
    private void inboxsend(String presetids) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(VNStarOnlineMyShared.this);
        builder.setTitle(getResources().getString(R.string.inbox));
        builder.setMessage(getResources().getString(R.string.insertbox));
        // Set up the input
        final EditText input = new EditText(VNStarOnlineMyShared.this);
        // Limits the keyboard to digits, matching the numeric box id the server lookup expects.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String boxid = input.getText().toString();
                userlisting(presetids,boxid);
                }
            });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Kept in a field so the created dialog can still be reached after this method returns.
        editnamewindow = builder.create();
        editnamewindow.show();
	}
	/**
	 * Looks up the typed box id on the server; a reply with matchd "1" goes on to sendtoprivate,
	 * any other value shows the wrong-box message, and no reply shows the connection error.
	 */
	private void userlisting(String presetids,String boxidno) {
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		// Stays "fail" if building or sending the request throws, since the catch below ignores
		// the exception, so one check on the UI thread covers both cases.
		String result = "fail";
		try{ 
			JSONObject data = new JSONObject();		
	        data.put("func", boxidno);
			result = RequestHandler.sendPost("https://app.example/receivedbox/userlist.php", data);
		} catch(Exception er) {}
		// A final copy is needed for the inner Runnable to read the reply.
		final String reply = result;
		// The toasts and sendtoprivate, which queries the database and starts another thread, run
		// on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
		if (reply.equals("fail")) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();}
        else {
			try {
				/* Get all data */
				JSONObject resultobject = new JSONObject(reply);
				// getString throws if a key is missing, which lands in the catch below with the
				// "JERROR" toast; the same catch handles a JSONException thrown by sendtoprivate.
				matchd = resultobject.getString("matchd");
				username = resultobject.getString("name");
				if (matchd.equals("1")){
					sendtoprivate(presetids,boxidno);
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongboxid), Toast.LENGTH_SHORT).show();
				}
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
	 * Reads the preset's name and description and all of its element rows, then posts them with
	 * the box id and a fixed type to the inbox endpoint; the reply's confirmvalue decides the
	 * toast.
	 */
	private void sendtoprivate(String presetids,String boxidno) throws JSONException {
		// Copied into locals before the thread starts, so the request reads these values as they
		// stand at this moment.
		String owner = accname;String date = formattedDate;
		ArrayList<String> elementarr = new ArrayList<String>();
		ArrayList<String> elementintarr = new ArrayList<String>();
		ArrayList<String> elementrestarr = new ArrayList<String>();
		ArrayList<String> elementlaserarr = new ArrayList<String>();
		String presetname = null,presetdes=null;
		/* get preset detail*/
        session_helper = new DbHelperSession(VNStarOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{presetids});
            if (session_cursor != null) {
                // If several rows share the id the last one wins; if none match, name and
                // description stay null.
                if  (session_cursor.moveToFirst()) {
                    do { 
                    	presetname = session_cursor.getString(2);  
                    	presetdes = session_cursor.getString(8);              	
                    } while (session_cursor.moveToNext());
                }
           }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
			 Toast.LENGTH_SHORT).show();
        } finally {
        	session_cursor.close();
            session_db.close();
        }
        // A new helper and database are opened because the previous ones were closed in the
        // finally block above.
        session_helper = new DbHelperSession(VNStarOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
		try {
		    session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{presetids});
		    if (session_cursor != null) {
		        if  (session_cursor.moveToFirst()) {
		            do { 
		            	// The four lists stay parallel: entry k in each comes from the same
		            	// element row, with columns 0, 4, 5 and 6.
		            	elementarr.add(session_cursor.getString(0));
		            	elementintarr.add(session_cursor.getString(4));
		            	elementrestarr.add(session_cursor.getString(5));
		            	elementlaserarr.add(session_cursor.getString(6));
		            } while (session_cursor.moveToNext());
		       }
		    }
		} catch (SQLiteException e) {
		    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
				 Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
		    session_db.close();
		}
		// Each list becomes a JSON array of strings and is sent as its text form; for two rows
		// with column 4 values "5" and "10", elementmin carries ["5","10"].
		JSONArray elementid = new JSONArray(elementarr);
		JSONArray elementint = new JSONArray(elementintarr);
		JSONArray elementrest = new JSONArray(elementrestarr);
		JSONArray elementlaser = new JSONArray(elementlaserarr);
		// presetname and presetdes are reassigned above, so final copies are needed for the
		// Runnable.
		final String sendname = presetname, senddes = presetdes;
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		String result = "fail";
		try{ 
			JSONObject data = new JSONObject();
			data.put("boxid", boxidno);
			data.put("owner", owner);
			data.put("presetname", sendname);
			data.put("presetdate", date);
			data.put("presetdes", senddes);
			// The same literal the local queries use to select presets on this screen.
			data.put("type", "3");
			data.put("elementid", elementid.toString());
			data.put("elementmin", elementint.toString());
			data.put("elementsec", elementrest.toString());
			data.put("elementlaser", elementlaser.toString());
			result = RequestHandler.sendPost("https://app.example/receivedbox/sendpreset.php", data);
		} catch(Exception er) {}
		final String reply = result;
		runOnUiThread(new Runnable() {
			public void run() {
		if (reply.equals("fail")) {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();}
        else {
			try {
				/* Get all data */
				JSONObject resultobject = new JSONObject(reply);
				String confirm = resultobject.getString("confirmvalue");
		        // Only a confirmvalue of "1" counts as sent; any other value, or a reply that
		        // isn't valid JSON, shows the connection error.
		        if (confirm.equals("1")){
					// username was set by userlisting from the lookup reply that started this
					// send.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.send)+" to "+username, Toast.LENGTH_SHORT).show();	        	
		        } else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();	         	
		         }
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
     * Builds the same preset payload as sendtoprivate but tags it with the owner id instead of a
     * box id and no type field, and posts it to the shared-preset endpoint.
     */
    private void sendtoserver(String presetids) throws JSONException{
		String ownerid = acccode;String owner = accname;
		String date = formattedDate;
		ArrayList<String> elementarr = new ArrayList<String>();
		ArrayList<String> elementintarr = new ArrayList<String>();
		ArrayList<String> elementrestarr = new ArrayList<String>();
		ArrayList<String> elementlaserarr = new ArrayList<String>();
		String presetname = null,presetdes = null;
		/* get preset detail*/
        session_helper = new DbHelperSession(VNStarOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{presetids});
            if (session_cursor != null) {
                if  (session_cursor.moveToFirst()) {
                    do { 
                    	presetname= session_cursor.getString(2); 
                    	presetdes = session_cursor.getString(8);                  	
                    } while (session_cursor.moveToNext());
                }
           }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
			 Toast.LENGTH_SHORT).show();
        } finally {
        	session_cursor.close();
            session_db.close();
        }
        session_helper = new DbHelperSession(VNStarOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
		try {
		    session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[]{presetids});
		    if (session_cursor != null) {
		        if  (session_cursor.moveToFirst()) {
		            do { 
		            	elementarr.add(session_cursor.getString(0));
		            	elementintarr.add(session_cursor.getString(4));
		            	elementrestarr.add(session_cursor.getString(5));
		            	elementlaserarr.add(session_cursor.getString(6));
		            } while (session_cursor.moveToNext());
		       }
		    }
		} catch (SQLiteException e) {
		    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
				 Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
		    session_db.close();
		}
		JSONArray elementid = new JSONArray(elementarr);
		JSONArray elementint = new JSONArray(elementintarr);
		JSONArray elementrest = new JSONArray(elementrestarr);
		JSONArray elementlaser = new JSONArray(elementlaserarr);
		final String sendname = presetname, senddes = presetdes;
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		String result = "fail";
		try{ 
			JSONObject data = new JSONObject();
			data.put("ownerid", ownerid);
			data.put("owner", owner);
			data.put("presetname", sendname);
			data.put("presetdate", date);
			data.put("presetdes", senddes);
			data.put("elementid", elementid.toString());
			data.put("elementmin", elementint.toString());
			data.put("elementsec", elementrest.toString());
			data.put("elementlaser", elementlaser.toString());
			result = RequestHandler.sendPost("https://app.example/vnstar/addnewpreset.php", data);
		} catch(Exception er) {}
		final String reply = result;
		runOnUiThread(new Runnable() {
			public void run() {
		if (reply.equals("fail")) {
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();}
        else {
			try {
				/* Get all data */
				JSONObject resultobject = new JSONObject(reply);
				String confirm = resultobject.getString("confirmvalue");
		        if (confirm.equals("1")){
					// The success message names the preset with the name read from the database
					// before the thread started.
					Toast.makeText(getApplicationContext(), sendname+" "+getResources().getString(R.string.isshare), Toast.LENGTH_SHORT).show();
		        } else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();     
		         }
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
     * Builds the grouped list in two passes: the first collects each distinct day among rows
     * passing the current filters, the second re-queries once per day and collects the ids on it.
     * With two distinct days, the table is read three times. The adapter and child-click listener
     * are replaced on every call.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        session_helper = new DbHelperSession(VNStarOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where type='3'",null);
            if (session_cursor != null) {
                if  (session_cursor.moveToFirst()) {
                    do { 
                    	// Column 6 decides which filter a row falls under: "0" or "1" needs the
                    	// value 1 in typechecked, anything else needs the value 0.
                    	String checktype=session_cursor.getString(6);
                    	// The two tests below exclude each other, so a row can add its day at most
                    	// once per pass.
                    	if (typechecked.contains(1)){
                    		if (checktype.equals("1")||checktype.equals("0")){
                        		// checkdate keeps only the day part of column 7, so rows at
                        		// different times on one day share a header.
                        		String calculatetime= checkdate(session_cursor.getString(7));
                            	// A header is added only when no header for the date exists yet,
                            	// so equal dates merge into one header whatever their order in
                            	// the cursor.
                            	if (!listDataHeader.contains(calculatetime)){
                            		listDataHeader.add(calculatetime);
                	            }               			
                			}
                    	}
                    	if (typechecked.contains(0)){
                    		if (!checktype.equals("1")&&!checktype.equals("0")){
                        		String calculatetime= checkdate(session_cursor.getString(7));
                            	if (!listDataHeader.contains(calculatetime)){
                            		listDataHeader.add(calculatetime);
                	            }
                			}
                    	}
                    } while (session_cursor .moveToNext());
                }
           }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
			 Toast.LENGTH_SHORT).show();
        } finally {
        	// The null check covers a failure before any cursor was assigned.
        	if (session_cursor != null) session_cursor.close();
            session_db.close();
        }
        // The second pass repeats the same filters as the first, so each row lands under exactly
        // the header its day produced.
        for (int i=0;i<listDataHeader.size();i++){
        	List<String> datetoshow = new ArrayList<String>();
        	session_helper = new DbHelperSession(VNStarOnlineMyShared.this);
            session_db = session_helper.getWritableDatabase();
            try {
                session_cursor = session_db.rawQuery("SELECT * FROM session_list where type='3'",null);
                if (session_cursor != null) {
                    if  (session_cursor.moveToFirst()) {
                        do { 
                        	String checktype=session_cursor.getString(6);
                        	if (typechecked.contains(1)){
                        		if (checktype.equals("1")||checktype.equals("0")){
                        			String calculatetime= checkdate(session_cursor.getString(7));
                        			// Rows whose day differs from this header are skipped; they
                        			// are collected on another round of the loop.
                        			if (calculatetime.equals(listDataHeader.get(i))){
                        				datetoshow.add(session_cursor.getString(0));
                        			}
                        		}			
                        	}
                        	if (typechecked.contains(0)){
                        		if (!checktype.equals("1")&&!checktype.equals("0")){
                        			String calculatetime= checkdate(session_cursor.getString(7));
                        			if (calculatetime.equals(listDataHeader.get(i))){
                        				datetoshow.add(session_cursor.getString(0));
                        			}
                        		}
                        	}
                        } while (session_cursor .moveToNext());
                    }
               }
            } catch (SQLiteException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
			 Toast.LENGTH_SHORT).show();
            } finally {
            	session_cursor.close();
                session_db.close();
            }
            // Each header gets at least one id as long as the table is unchanged between the two
            // passes, since the header came from a row passing the same filters.
            listDataChild.put(listDataHeader.get(i), datetoshow);
        }
        // The adapter keeps references to these lists rather than copies, so they must not change
        // until the next rebuild.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
             @Override
             public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            	// Turns the tapped group and child positions back into the stored column-0 id.
            	listselectedout=listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
	        	properties(listselectedout);	
                 // Returning false leaves the click unconsumed.
                 return false;
             }
         });
    }
    /**
     * Returns the name from column 2, the saved date and time from column 7 and column 3, in that
     * order; entries stay null when no row matches, and with several matches the last row wins.
     */
    private String[] getname(String sessionids){
    	String listselectedname[] = new String[3];
        session_helper = new DbHelperSession(VNStarOnlineMyShared.this);
        session_db = session_helper.getWritableDatabase();
        try {
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[]{sessionids});
            if (session_cursor != null) {
                if  (session_cursor.moveToFirst()) {
                    do { 
                    	listselectedname[0] = session_cursor.getString(2);
                    	listselectedname[1] = session_cursor.getString(7);
                    	listselectedname[2] = session_cursor.getString(3);

                    } while (session_cursor.moveToNext());
                }
           }
        } catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
			 Toast.LENGTH_SHORT).show();
        } finally {
        	session_cursor.close();
            session_db.close();
        }
        return listselectedname;
    }
    /**
     * Returns the day part of a "dd-MM-yyyy ..." string: parse reads from the start and ignores
     * the trailing time, and formatting pads single digits, so a day written 5 comes back as 05.
     * Returns null if the start doesn't parse.
     */
    private String checkdate(String dates){
    	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    	String outputtime = null;
		try {
			Date d = sdf.parse(dates);
			SimpleDateFormat outputsdf = new SimpleDateFormat("dd-MM-yyyy");
			outputtime = outputsdf.format(d);
			return outputtime;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return outputtime;
    }
	/**
	 * Formats with the default locale, so the AM/PM marker follows that locale.
	 */
	private String cuttimeshow(String dates){
    	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    	String outputtime = null;
		try {
			Date d = sdf.parse(dates);
			// hh is the 12-hour hour and a adds the AM/PM marker, so "05-03-2021 14:30" gives
			// "02:30 PM". The input needs the time part, or the result is null.
			SimpleDateFormat outputsdf = new SimpleDateFormat("hh:mm a");
			outputtime = outputsdf.format(d);
			return outputtime;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return outputtime;
    }
	/**
	 * Reads straight from the header list and map it was given; prepareListData replaces the whole
	 * adapter instead of updating these.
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
	        // Ids are only positions, which matches hasStableIds returning false.
	        return childPosition;
	    }
	 
	    @Override
	    public View getChildView(int groupPosition, final int childPosition,
	            boolean isLastChild, View convertView, ViewGroup parent) {
	        
	        final String childText = (String) getChild(groupPosition, childPosition);
	 
	        // Recycled views are reused as they are, so both text fields must be set on every
	        // call.
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this._context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
	        }
            // Each bind runs a database query through getname to fetch the name and time for this
            // id.
            String name[] = getname(childText);
            TextView listchildname = (TextView) convertView.findViewById(R.id.list);
            listchildname.setText(name[0]);
            // Shows only the time of day, since the group header already shows the date.
            String datetime = cuttimeshow(name[1]);
            TextView timehistory = (TextView) convertView.findViewById(R.id.num);
            timehistory.setText(datetime);
	        return convertView;
	    }
	    @Override
	    public int getChildrenCount(int groupPosition) {
	        // Relies on every header having an entry in the map, which prepareListData puts for
	        // each one.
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
	 
	        TextView lblListHeader = (TextView) convertView
	                .findViewById(R.id.headerlist);
	        // The header text is bolded on each bind, whether the view is new or recycled.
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
	        // Must return true for the child-click listener set in prepareListData to receive
	        // taps.
	        return true;
	    }
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen and opens VNStarOnlinePreset before the default key handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
			startActivity(new Intent(this, VNStarOnlinePreset.class));
        }
        return super.onKeyDown(keyCode, event);
    }
	/**
	 * Builds the flat search list from type-3 rows with the stored session id, sizes the list view
	 * to its rows, and replaces the search watcher and the row-click handler.
	 */
	private void listcreate(){
		sessionlist.clear();
		listtosearch.clear();
		session_helper = new DbHelperSession(VNStarOnlineMyShared.this);
		session_db = session_helper.getWritableDatabase();
		try {
		    session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id=? AND type='3'", new String[]{String.valueOf(session_id)});
		    if (session_cursor != null) {
		        if  (session_cursor .moveToFirst()) {
		            do { 
		            	sessionmap = new HashMap<String, String>();
		            	// Column 0 is the id later passed to properties.
		            	String session_idlong = session_cursor .getString(0);
		            	String sessionname = session_cursor .getString(2);
		            	sessionmap.put("name", sessionname);
		            	sessionmap.put("session_id", session_idlong);
		                sessionlist.add(sessionmap);
		            } while (session_cursor .moveToNext());
		       }
		    }
		} catch (SQLiteException e) {
		    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
				 Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
		    session_db.close();
		}
		for (int i =0;i<sessionlist.size();i++){
			String sessionnames = sessionlist.get(i).get("name");
			listtosearch.add(sessionnames);
		}
		// The adapter gets a copy of the names, so later changes to listtosearch don't reach the
		// shown list.
		String[] to_display_arr = listtosearch.toArray(new String[0]);
		//use array adapter to define row layout and data for list view 
		adapter = new ArrayAdapter<String>(this,
		R.layout.row_list, R.id.list, to_display_arr); 
        listview2.setAdapter(adapter);
        // Adds each row's natural height to the list padding; measure(0, 0) asks for size with no
        // limits.
        int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview2);
            // Rows that are view groups get wrap-content params so they can be measured before
            // being attached.
            if (listItem instanceof ViewGroup)
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listview2.getLayoutParams();
        // The summed height is doubled and divider space added; three 40-pixel rows, no padding
        // and a 2-pixel divider give 120 * 2 + 2 * 2 = 244.
        params.height = totalHeight * 2 + (listview2.getDividerHeight() * (listview2.getCount() -1));
        // Applies the new height set in the layout params.
        listview2.requestLayout();
        // Every call to listcreate replaces the previous watcher; it filters whatever adapter the
        // field holds when the text changes.
        if (searchwatcher != null) {
            searchedit.removeTextChangedListener(searchwatcher);
        }
        searchwatcher = new TextWatcher() {
        	@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When user changed the Text
                adapter.getFilter().filter(s);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Typing filters the adapter's rows by the entered text.
        searchedit.addTextChangedListener(searchwatcher);
        listview2.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the filtered adapter, not to sessionlist, so the row is
                // found again by its name.
                int findpostion = FilteredRow.indexOf(adapter, position, listtosearch);
                // The returned index is used straight into sessionlist, which lines up with
                // listtosearch entry for entry.
                String getsession_id = sessionlist.get(findpostion).get("session_id");
                properties(getsession_id);
            }
        });	
	}
}
