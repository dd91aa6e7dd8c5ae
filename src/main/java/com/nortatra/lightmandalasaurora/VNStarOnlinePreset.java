/*
 * Shows the presets stored on a remote server and lets the user open, download into the local
 * session database, or delete them. getdefaultplaylist posts a request on a worker thread, decodes
 * the reply into parallel lists through jsondecode, and then runs a callback on the UI thread.
 * That callback hands the lists to one of four list builders: date-grouped for all presets,
 * date-grouped for the user's own presets, a flat top-download list, or a flat searchable list.
 * Selecting a preset sets currenctid, which the information popup, its download button and the
 * delete confirmation all read later. Each builder dismisses the shared loading dialog that every
 * mode switch shows.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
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
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VNStarOnlinePreset extends Activity {
	private SQLiteDatabase session_db, sql_library;
	private DbHelperSession session_helper;
	private DbHelperLibrary helper_library;
	private Cursor session_cursor,cursor_library;
	private int session_id;
	private Dialog dialog;
	private ScrollView forlist;
	/**
	 * Id of the preset most recently chosen from a list, the menu or the popup. The popup's
	 * download button and the delete confirmation act on this id, not on a parameter.
	 */
	private String currenctid;
	/**
	 * Raw JSON array strings from the last preset-list reply, one per response key, kept until
	 * jsondecode splits them.
	 */
	private String listselectedout,presetid ,presetname ,presetdate ,ownerd ,presetdownload ,presetownerid ,presetdes;
	/**
	 * Parallel lists decoded from the strings above, so index i in each one describes the same
	 * preset. Every builder and lookup indexes them together, which requires them to have equal
	 * length.
	 */
	private ArrayList<String> presetnamede=new ArrayList<String>(),presetdesde=new ArrayList<String>(),presetidde=new ArrayList<String>(),presetdatede=new ArrayList<String>(),
			ownerdde=new ArrayList<String>(),presetowneridde=new ArrayList<String>(),presetdownloadde=new ArrayList<String>();
	private AlertDialog alert;
	/**
	 * Screen size in pixels, used to size the information popup. lang holds the stored language
	 * choice.
	 */
	private int swidth, sheight,lang;
	private ExpandableListView expListView;
	/**
	 * One map per preset for the search view, in the same order as listtosearch so that a row
	 * position maps back to a preset id.
	 */
	private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> sessionmap = new HashMap<String, String>();
	/**
	 * Rows of the top-download view; the click handler reads the preset id from here by position.
	 */
	private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> elementmap = new HashMap<String, String>();
	private List<String> listDataHeader;
	private HashMap<String, List<String>> listDataChild;
	private ListView listview2 =null;
	private CheckBox topdownload,owner,csearch;
	private CharSequence[] optm;
	private ExpandableListAdapter listAdapter;
	private Button btnClosePopup,downloadbtnpop;
	private PopupWindow pwindo;
	private ArrayAdapter<String> adapter;
	private EditText searchedit;
	private TextWatcher searchwatcher;
	private ArrayList<String> listtosearch=new ArrayList<String>();
	/**
	 * Parallel element columns for a single preset, rebuilt by presetlist and read by the popup
	 * and by listsavetodb.
	 */
	private ArrayList<String> elementidlist,elementminlist,elementseclist,elementlaserlist;
	/**
	 * Activation code read from preferences; the owner view compares it with each preset's owner
	 * id. It is null if nothing was stored.
	 */
	private String acccode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preset list request runs on its own thread, but the download, element list and delete
		// requests still call sendPost directly on the UI thread. Lifting the StrictMode thread
		// policy lets those calls run there instead of being rejected.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		SharedPreferences settings = getApplicationContext().getSharedPreferences("serialnum", 0);
		acccode=settings.getString("activatecode", null);
		SharedPreferences setting = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		// Values 0 to 6 pick a locale below. Any other value leaves the locale of the new
		// Configuration unset.
		lang = setting.getInt("language", 0);
		Configuration config = new Configuration();
		if(lang==0){config.locale = Locale.ENGLISH;}
		else if(lang==1){config.locale = new Locale("zh", "TW");}
		else if(lang==2){config.locale = Locale.JAPANESE;}
		else if(lang==3){config.locale = new Locale("ru", "RU");}
		else if(lang==4){config.locale = new Locale("hu", "HU");}
		else if(lang==5){config.locale = new Locale("vi", "VN");}
		else if(lang==6){config.locale = Locale.CHINESE;}
		// Runs before any getString call, so optm, the titles and every toast afterwards come from
		// the chosen language.
		getResources().updateConfiguration(config, null);
		// The order matters: propertiesm treats item 0 as the information popup and item 1 as
		// delete.
		optm= new CharSequence[] {getResources().getString(R.string.information),getResources().getString(R.string.delete)};
		// Non-cancelable loading dialog shared by every fetch. Touches outside it and the back key
		// cannot close it, so it stays up until a builder dismisses it.
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		setContentView(R.layout.activity_onlinepresets);
		ImageView elemenetlogo = (ImageView) findViewById(R.id.elemenetlogo);
		elemenetlogo.setImageResource(R.drawable.icovnstar);
		TextView title = (TextView) findViewById(R.id.heading);
		title.setText(getResources().getString(R.string.vnstaronlinepreset));
		Display display = getWindowManager().getDefaultDisplay();
		swidth = display.getWidth();
		sheight = display.getHeight();
		SharedPreferences sharedPreferences_session =  getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
		// Local session id stored with each list that is saved; 0 if the preference was never set.
		session_id = sharedPreferences_session.getInt("session_id", 0);
		expListView = (ExpandableListView) findViewById(R.id.listview);
		listview2 = (ListView) findViewById(R.id.listview2);
		forlist= (ScrollView) findViewById(R.id.scrollView1); 
		searchedit=(EditText)findViewById(R.id.search);
		searchedit.setVisibility(View.GONE);
		topdownload= (CheckBox) findViewById(R.id.topdownload);
		owner= (CheckBox) findViewById(R.id.owner);
		csearch= (CheckBox) findViewById(R.id.csearch);
		// Stays up until a list builder or either branch below dismisses it.
		dialog.show();
		// With no active network the screen shows a toast and switches to VNStarPreset instead of
		// trying the request.
		ConnectivityManager cm = (ConnectivityManager) VNStarOnlinePreset.this.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show(); 
		dialog.dismiss();
		finish(); 
		startActivity(new Intent(VNStarOnlinePreset.this, VNStarPreset.class));
		}
		else{
			// The first load uses func 0 and the date-grouped view of all presets.
			getdefaultplaylist(0, new Runnable() {
				public void run() {
			prepareListData();
			dialog.dismiss();
				}
			});
		}
		// The three checkboxes behave as exclusive modes: checking one clears the other two, and
		// unchecking any of them returns to the date-grouped view of all presets. Each click shows
		// the loading dialog and fetches the list again.
		topdownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.show();
				if (((CheckBox)v).isChecked()) {
					csearch.setChecked(false);
					topdownload.setChecked(true);
					owner.setChecked(false);
					// func 1 feeds the flat top-download list. Here the views are switched inside
					// the callback, after the list is built, while the other modes switch them
					// before the request.
					getdefaultplaylist(1, new Runnable() {
						public void run() {
					listviewcre();
					listview2.invalidateViews();
					forlist.setVisibility(View.VISIBLE); 
					expListView.setVisibility(View.GONE); 	
					searchedit.setVisibility(View.GONE); 	
						}
					});
				}	
				else{
					forlist.setVisibility(View.GONE); 
					searchedit.setVisibility(View.GONE); 
					expListView.setVisibility(View.VISIBLE); 
					getdefaultplaylist(0, new Runnable() {
						public void run() {
					prepareListData();
					expListView.invalidateViews();
						}
					});
				}
			}
		});
		owner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.show();
				if (((CheckBox)v).isChecked()) {
					csearch.setChecked(false);
					topdownload.setChecked(false);
					owner.setChecked(true);
					forlist.setVisibility(View.GONE); 
					searchedit.setVisibility(View.GONE); 
					expListView.setVisibility(View.VISIBLE); 
					getdefaultplaylist(0, new Runnable() {
						public void run() {
					// Same data as the default view, grouped by date but limited to presets whose
					// owner id equals acccode.
					prepareListDatamyshared();
					expListView.invalidateViews();
						}
					});
				}	
				else{
					forlist.setVisibility(View.GONE); 
					searchedit.setVisibility(View.GONE); 
					expListView.setVisibility(View.VISIBLE); 
					getdefaultplaylist(0, new Runnable() {
						public void run() {
					prepareListData();
					expListView.invalidateViews();
						}
					});
				}
			}
		});
		csearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.show();
				if (((CheckBox)v).isChecked()) {
					csearch.setChecked(true);
					topdownload.setChecked(false);
					owner.setChecked(false);
					forlist.setVisibility(View.VISIBLE); 
					searchedit.setVisibility(View.VISIBLE); 
					expListView.setVisibility(View.GONE); 
					// The search mode also uses func 1, and it shows the text field that filters
					// listview2.
					getdefaultplaylist(1, new Runnable() {
						public void run() {
					listcreatesearch();
					listview2.invalidateViews();
						}
					});
				}	
				else{
					forlist.setVisibility(View.GONE); 
					searchedit.setVisibility(View.GONE); 
					expListView.setVisibility(View.VISIBLE); 
					getdefaultplaylist(0, new Runnable() {
						public void run() {
					prepareListData();
					expListView.invalidateViews();
						}
					});
				}
			}
		});
		ImageButton menubutton = (ImageButton) findViewById(R.id.imageButton1);
		menubutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(new Intent(VNStarOnlinePreset.this, MainActivity.class));
			}
		});
		ImageButton mainbutton = (ImageButton) findViewById(R.id.imageButton3);
		mainbutton.setImageResource(R.drawable.icovnstar);
		TextView maintext = (TextView) findViewById(R.id.text3);
		maintext.setText(getResources().getString(R.string.mvnstar));
		mainbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(new Intent(VNStarOnlinePreset.this, VNStarMain.class));
			}
		});
		ImageButton shared = (ImageButton) findViewById(R.id.imageButton6);
		shared.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The new activity is started before this one finishes.
				Intent a = new Intent(VNStarOnlinePreset.this, VNStarOnlineMyShared.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(a);
				finish();
			}
		});
		ImageButton inbox = (ImageButton) findViewById(R.id.imageButton7);
		inbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.show();
				Intent a = new Intent(VNStarOnlinePreset.this, VNStarReceivedBox.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(a);
				dialog.dismiss();
				finish();
			}
		});
	}
	/**
	 * func is sent as a string field. The reply's seven arrays replace the decoded lists, and then
	 * is posted to the UI thread after every outcome, success or not, so a builder runs and
	 * dismisses the loading dialog each time.
	 */
	private void getdefaultplaylist(int func, final Runnable then){
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		// Any exception while building or sending the request leaves this marker in place, and the
		// reply is then handled as a connection failure.
		String requestresult="fail";
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("func", String.valueOf(func));
			requestresult=RequestHandler.sendPost("https://www.presets.example/vnstar/onlinepreset.php",jsonobj);
		}
		catch(Exception e) { 
		}
		final String reply = requestresult;
		// Toasts and list updates have to run on the UI thread, so the reply is handed back there.
		runOnUiThread(new Runnable() {
			public void run() {
		// On failure the decoded lists keep their previous contents, and the callback rebuilds the
		// view from that older data.
		if(reply.equals("fail")){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show(); 
		}
		else{	
			try {
				// The response holds seven keys, each a JSON array string. jsondecode splits them
				// into the parallel *de lists.
				JSONObject jObj = new JSONObject(reply);
				presetid = jObj.getString("presetid");
				presetname = jObj.getString("presetname");
				presetdate = jObj.getString("presetdate");
				ownerd= jObj.getString("presetowner");
				presetdownload = jObj.getString("presetdownload");
				presetownerid = jObj.getString("presetownerid");
				presetdes = jObj.getString("presetdes");
				jsondecode();
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}	
		then.run();
			}
		});
			}
		}).start();

	}
	private void downloadpreset(String presetsid){
		// The id must be present in presetidde. indexOf returns -1 otherwise, and get would throw.
		String nameplaylist=presetnamede.get(presetidde.indexOf(presetsid)).toString();
		String description=presetdesde.get(presetidde.indexOf(presetsid)).toString();
		// Fetches the preset's elements into the element lists first, because listsavetodb copies
		// from them.
		presetlist(presetsid);
		currenctid=presetsid;
		String requestresult="fail";
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("preid", presetsid);
			requestresult=RequestHandler.sendPost("https://www.presets.example/vnstar/downloadpreset.php",jsonobj);
		}
		catch(Exception e) { 
		}
		// Nothing is written locally when the download request fails.
		if(requestresult.equals("fail")){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show(); 
		}
		else{
			try {
				new JSONObject(requestresult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listsavetodb(nameplaylist,description);
		}	

	}
	/**
	 * Writes one session_list header row and then one session_element row per fetched element. The
	 * helper is created anew and its database is closed at the end of each call.
	 */
	private void listsavetodb(String nameplaylist,String description){
		Calendar c = Calendar.getInstance();
		// The stored date includes hours and minutes, unlike the day-only dates the server lists
		// are grouped by.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		String formattedDate = df.format(c.getTime());
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		ContentValues session_list_values = new ContentValues();
		// The list row gets fixed values: type 3 and a totalscan of 0, plus the current
		// session_id.
		session_list_values.put("type", 3);
		session_list_values.put("session_id", session_id);
		session_list_values.put("totalscan", 0);
		session_list_values.put("savelist_name", nameplaylist);
		session_list_values.put("date", formattedDate);
		session_list_values.put("description", description);
		session_db.insert("session_list",null,session_list_values);
		// the id of the last row in session_list is used as the id of the new list
		int savelist_id = 0;
		try {
			// Walks every row and keeps the first column of the last one. For example, with ids 1,
			// 2 and 7 on disk it picks 7. If the query fails, savelist_id stays 0.
			session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
			session_cursor.moveToFirst();
			if (session_cursor != null  ) {
				if  (session_cursor.moveToFirst()  ) {
					do {    
						savelist_id = session_cursor.getInt(0);   
					} while (session_cursor.moveToNext());
				}   
			}
			session_cursor.close();
		}
		catch (SQLiteException se )  {
		}
		// Assumes the four element lists are the same length, since all of them are read with the
		// same index.
		for (int list_i = 0; list_i < elementidlist.size(); list_i++) {
			ContentValues session_values = new ContentValues();
			session_values.put("savelist_id", savelist_id);
			session_values.put("list_id", "0");
			session_values.put("element_id", elementidlist.get(list_i));
			session_values.put("time", 0);
			session_values.put("min", elementminlist.get(list_i));
			session_values.put("sec",elementseclist.get(list_i));
			session_values.put("color", elementlaserlist.get(list_i));
			// location stores the element's position in the server reply, for example 0, 1 and 2
			// for a three-element preset. list_id, time and group_id get the fixed values shown.
			session_values.put("location", list_i);
			session_values.put("group_id", "5");
			session_db.insert("session_element",null,session_values);
		}
		session_db.close();
		Toast.makeText(getApplicationContext(), nameplaylist+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show(); 
	}
	/**
	 * Posts the preset id and fills the four parallel element lists from four JSON array strings
	 * in the reply.
	 */
	private void presetlist(String presetid){
		String requestresult="fail";
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("presetid", presetid);
			requestresult=RequestHandler.sendPost("https://www.presets.example/vnstar/presetlist.php",jsonobj);
		}
		catch(Exception e) { 
		}
		if(requestresult.equals("fail")){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show(); 
			// On failure the lists are reset to empty, so callers iterate over nothing instead of
			// over the previous preset's elements.
			elementidlist = new ArrayList<String>(); elementminlist = new ArrayList<String>();
			elementseclist = new ArrayList<String>(); elementlaserlist = new ArrayList<String>();
		}
		else{
			String elementid = null,elementmin = null,elementsec = null,elementlaser = null;
			try {
				JSONObject jObj = new JSONObject(requestresult);
				elementid  = jObj.getString("elementid");
				elementmin = jObj.getString("elementmin");
				elementsec = jObj.getString("elementsec");
				elementlaser = jObj.getString("elementlaser");
			} catch (JSONException e) {
				e.printStackTrace();
			}						
			// The lists are recreated on each successful request. After a "fail" result they are
			// left empty.
			elementidlist = new ArrayList<String>();
			JSONArray jsonArray;
			try {
				// Each key holds its own JSON array string. A parse failure here leaves this list
				// empty but does not stop the other three from being decoded.
				jsonArray = new JSONArray(elementid);
				for(int i=0;i<jsonArray.length();i++)
				{
					String value = jsonArray.getString(i);
					elementidlist.add(value);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}	
			elementminlist = new ArrayList<String>();
			JSONArray jsonArraymin;
			try {
				jsonArraymin = new JSONArray(elementmin);
				for(int i=0;i<jsonArraymin.length();i++)
				{
					String value = jsonArraymin.getString(i);
					elementminlist.add(value);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}	
			elementseclist = new ArrayList<String>();
			JSONArray jsonArraysec;
			try {
				jsonArraysec = new JSONArray(elementsec);
				for(int i=0;i<jsonArraysec.length();i++)
				{
					String value = jsonArraysec.getString(i);
					elementseclist.add(value);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}	
			elementlaserlist = new ArrayList<String>();
			JSONArray jsonArraylaser;
			try {
				jsonArraylaser = new JSONArray(elementlaser);
				for(int i=0;i<jsonArraylaser.length();i++)
				{
					String value = jsonArraylaser.getString(i);
					elementlaserlist.add(value);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}	
		}
	}
	/**
	 * The name lookup for the toast happens before the screen restarts, because a restart reloads
	 * the lists.
	 */
	private void delete(String presetsid){
		String requestresult="fail";
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("presetid", presetsid);
			requestresult=RequestHandler.sendPost("https://www.presets.example/vnstar/del.php",jsonobj);
		}
		catch(Exception e) { 
		}
		if(requestresult.equals("fail")){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show(); 
		}
		else{
			try {
				JSONObject jObj = new JSONObject(requestresult);
				String confirmresult = jObj.getString("confirmvalue");
				// Only a confirmvalue of "1" counts as success. Any other value shows the same
				// toast as a connection failure.
				if(confirmresult.equals("1")){
					Toast.makeText(getApplicationContext(), presetnamede.get(presetidde.indexOf(presetsid)).toString()+" "+getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show(); 
					// Finishing the activity and starting its own intent again reloads the preset
					// list without the deleted entry.
					Intent intent = getIntent();
					finish();
					startActivity(intent);
				}
				else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show(); 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Rebuilds all seven decoded lists. Each array is parsed separately, so a malformed array
	 * empties only its own list while the others still fill.
	 */
	private void jsondecode(){
		ownerdde = new ArrayList<String>();
		JSONArray jsonArrayownerde;
		try {
			jsonArrayownerde = new JSONArray(ownerd);
			for(int i=0;i<jsonArrayownerde.length();i++)
			{
				String value = jsonArrayownerde.getString(i);
				ownerdde.add(value);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
		presetdownloadde= new ArrayList<String>();
		JSONArray jsonArraypresetdownloadde;
		try {
			jsonArraypresetdownloadde = new JSONArray(presetdownload);
			for(int i=0;i<jsonArraypresetdownloadde.length();i++)
			{
				String value = jsonArraypresetdownloadde.getString(i);
				presetdownloadde.add(value);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
		presetowneridde= new ArrayList<String>();
		JSONArray jsonArraypresetowneridde;
		try {
			jsonArraypresetowneridde = new JSONArray(presetownerid);
			for(int i=0;i<jsonArraypresetowneridde.length();i++)
			{
				String value = jsonArraypresetowneridde.getString(i);
				presetowneridde.add(value);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
		presetdesde= new ArrayList<String>();
		JSONArray jsonArraypresetdesde;
		try {
			jsonArraypresetdesde = new JSONArray(presetdes);
			for(int i=0;i<jsonArraypresetdesde.length();i++)
			{
				String value = jsonArraypresetdesde.getString(i);
				presetdesde.add(value);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
		presetdatede= new ArrayList<String>();
		JSONArray jsonArraypresetdatede;
		try {
			jsonArraypresetdatede = new JSONArray(presetdate);
			for(int i=0;i<jsonArraypresetdatede.length();i++)
			{
				String value = jsonArraypresetdatede.getString(i);
				presetdatede.add(value);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
		presetidde= new ArrayList<String>();
		JSONArray jsonArraypresetid;
		try {
			jsonArraypresetid = new JSONArray(presetid);
			for(int i=0;i<jsonArraypresetid.length();i++)
			{
				String value = jsonArraypresetid.getString(i);
				presetidde.add(value);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}		
		presetnamede = new ArrayList<String>();
		JSONArray jsonArraypresetname;
		try {
			jsonArraypresetname = new JSONArray(presetname);
			for(int i=0;i<jsonArraypresetname.length();i++)
			{
				String value = jsonArraypresetname.getString(i);
				presetnamede.add(value);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
	}
	/**
	 * Asks for confirmation before deleting. Only the positive button calls delete, and cancel
	 * just closes the dialog.
	 */
	private void  alertdel(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(R.string.confirmtodelete));
		builder.setPositiveButton(getResources().getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete(currenctid);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});
		alert = builder.create();
		alert.show();
	}
	/**
	 * Menu shown only from the owner view. It records the id in currenctid, which both menu
	 * actions read.
	 */
	private void propertiesm(String presetsid){
		currenctid=presetsid;
		final String nameplaylist=presetnamede.get(presetidde.indexOf(presetsid)).toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(nameplaylist);
		builder.setItems(optm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which==0){
					initiatePopupWindow(currenctid);
				}
				else if (which==1){
					alertdel();
				}
			}
		});
		builder.show();
	}
	/**
	 * Fetches the preset's elements synchronously and shows them in a focusable popup together
	 * with the name, owner, download count and description taken from the decoded lists at the
	 * preset's index.
	 */
	private void initiatePopupWindow(String listselec) {
		final String nameplaylist=presetnamede.get(presetidde.indexOf(listselec)).toString();
		final String description=presetdesde.get(presetidde.indexOf(listselec)).toString();
		final String owner=ownerdde.get(presetidde.indexOf(listselec)).toString();
		final String download=presetdownloadde.get(presetidde.indexOf(listselec)).toString();
		final String presetsid=listselec;
		presetlist(presetsid);
		currenctid=presetsid;
		final ArrayList<HashMap<String,String>> elementprelist = new ArrayList<HashMap<String,String>>();
		for (int list_i = 0; list_i < elementidlist.size(); list_i++) {  
			elementmap = new HashMap<String, String>();
			elementmap.put("eleid", elementidlist.get(list_i).toString()); 
			elementmap.put("elemin", elementminlist.get(list_i).toString()); 
			elementmap.put("elesec", elementseclist.get(list_i).toString());
			elementmap.put("elelas", elementlaserlist.get(list_i).toString());
			elementprelist.add(elementmap);
		}
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.screen_popuppreset,(ViewGroup) findViewById(R.id.popup_elementpreset));
			// The popup is 50 px smaller than the screen in each direction; for example, 1080x1920
			// gives 1030x1870.
			pwindo = new PopupWindow(layout,swidth-50,sheight-50, true);
			pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
			TextView txtView = (TextView)layout.findViewById(R.id.txtView);
			txtView.setText(nameplaylist);
			TextView rem = (TextView)layout.findViewById(R.id.rem);
			rem.setText(owner);
			TextView downt = (TextView)layout.findViewById(R.id.downt);
			downt.setText(download);
			TextView des = (TextView)layout.findViewById(R.id.des);
			des.setText(description);
			// getView replaces the adapter's default binding: the name comes from the local
			// element library, and the second column shows minutes and seconds.
			final SimpleAdapter adapterp = new SimpleAdapter(this,elementprelist , R.layout.row_listincludenumber,new String[] { "eleid", "elemin" }, new int[] {R.id.list , R.id.num}) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {  
					if(convertView==null)
					{
						LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView=inflater.inflate(R.layout.row_listincludenumber, null);
					}
					String elemname=getname(elementprelist.get(position).get("eleid"));
					TextView name = (TextView) convertView.findViewById(R.id.list);
					name.setText(elemname);
					String colorstring = null;
					// Laser codes 1, 2 and 3 pick a text color. For any other code the color is
					// left as it is.
					if(elementlaserlist.get(position).equals("1")){colorstring="#ff00ff";}
					else if(elementlaserlist.get(position).equals("2")){colorstring="#008aff";}
					else if(elementlaserlist.get(position).equals("3")){colorstring="#ff0000";}
					TextView num = (TextView) convertView.findViewById(R.id.num);
					num.setText(elementprelist.get(position).get("elemin")+" : "+elementprelist.get(position).get("elesec"));
					if (colorstring != null) {
						num.setTextColor((Color.parseColor(colorstring)));
						name.setTextColor((Color.parseColor(colorstring)));
					}
					return convertView;
				} };
				ListView listviewpreset =(ListView)layout.findViewById(R.id.listview5);
				listviewpreset. setAdapter(adapterp);
				listviewpreset.setItemsCanFocus(false);
				// Sums the padding, every measured row and the dividers to give the list a fixed
				// height that shows all rows. For example, a padding sum of 10, three 60 px rows
				// and 2 px dividers give 10 + 180 + 4 = 194.
				int totalHeight = listviewpreset.getPaddingTop() + listviewpreset.getPaddingBottom();
				for (int listhei = 0; listhei < adapterp.getCount(); listhei++) {
					View listItem =adapterp.getView(listhei, null, listviewpreset);
					if (listItem instanceof ViewGroup) {
						listItem.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
					}
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
				LayoutParams params = listviewpreset.getLayoutParams();
				params.height = totalHeight+ (listviewpreset.getDividerHeight() * (listviewpreset.getCount()-1));
				listviewpreset.requestLayout();
				btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
				btnClosePopup.setOnClickListener(cancel_button_click_listener);
				downloadbtnpop = (Button) layout.findViewById(R.id.btn_download_popup);
				downloadbtnpop.setOnClickListener(down_button_click_listener);
				
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Closes the popup most recently opened, since pwindo is replaced on each call to
	 * initiatePopupWindow.
	 */
	private OnClickListener cancel_button_click_listener=new OnClickListener(){
		public void onClick(View v) {
			pwindo.dismiss();
		}
	};
	private OnClickListener down_button_click_listener=new OnClickListener(){
		public void onClick(View v) {
			// Downloads the preset the popup was opened for, and then closes it.
			downloadpreset(currenctid);
			pwindo.dismiss();
		}
	};
	/**
	 * Rebuilds the searchable flat list. sessionlist and listtosearch are filled in the same
	 * order, so position i in either refers to preset i.
	 */
	private void listcreatesearch() {
		sessionlist.clear();
		listtosearch.clear();
		for (int list_i = 0; list_i < presetnamede.size(); list_i++) {   
			sessionmap = new HashMap<String, String>();
			sessionmap.put("presetname", presetnamede.get(list_i).toString());
			sessionmap.put("presetid", presetidde.get(list_i).toString()); 
			sessionlist.add(sessionmap);
		}
		for (int i = 0; i < sessionlist.size(); i++) {
			HashMap<String, String> lis = sessionlist.get(i);
			String name = null;
			name = lis.get("presetname");
			listtosearch.add(name);
		}
		String[] Array = listtosearch.toArray(new String[listtosearch.size()]);
		adapter = new ArrayAdapter<String>(this, R.layout.row_list,R.id.list, Array);
		listview2.setAdapter(adapter);
		int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
		for (int listhei = 0; listhei < adapter.getCount(); listhei++) {
			View listItem = adapter.getView(listhei, null, listview2);
			if (listItem instanceof ViewGroup) {
				listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			}
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		LayoutParams params = listview2.getLayoutParams();
		// The measured height is doubled here. For example, a measured total of 190 with three
		// rows and 2 px dividers gives 2*190 + 4 = 384.
		params.height = 2*totalHeight+ (listview2.getDividerHeight() * (listview2.getCount()-1));
		listview2.requestLayout();
		// Removes the previous watcher before adding a new one, so each keystroke filters only the
		// current adapter and does not also filter old ones.
		if (searchwatcher != null) {
			searchedit.removeTextChangedListener(searchwatcher);
		}
		searchwatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				// The ArrayAdapter filter matches the typed text against the preset names in the
				// array.
				adapter.getFilter().filter(arg0);

			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		};
		searchedit.addTextChangedListener(searchwatcher);
		listview2.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// Maps the clicked row of the filtered adapter back to sessionlist by its name.
				int index=FilteredRow.indexOf(adapter, arg2, listtosearch);
				HashMap<String, String> selectedmap = sessionlist.get(index);
				initiatePopupWindow(selectedmap.get("presetid"));
			}
		});
		dialog.dismiss();
	}
	/**
	 * Groups are date headers, and children are preset ids. Child rows look up the name, owner and
	 * download count through the decoded lists.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {
		private Context _context;
		private List<String> _listDataHeader; 
		private HashMap<String, List<String>> _listDataChild;

		public ExpandableListAdapter(Context context, List<String> listDataHeader,HashMap<String, List<String>> listChildData) {
			this._context = context;
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;
		}
		@Override
		public Object getChild(int groupPosition, int childPosititon) {return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);}
		@Override
		public long getChildId(int groupPosition, int childPosition) {return childPosition;}

		@Override
		public View getChildView(int groupPosition, final int childPosition,final boolean isLastChild, View convertView, ViewGroup parent) {

			final String childText = (String) getChild(groupPosition, childPosition);

			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.activity_onlinepresetitem, null);
			}
			// Maps the preset id to its index in the parallel lists; duplicate ids resolve to the
			// first match.
			int idx=presetidde.indexOf(childText);
			TextView nametext = (TextView)convertView.findViewById(R.id.list);
			nametext. setText(presetnamede.get(idx).toString());	
			TextView numtext = (TextView)convertView.findViewById(R.id.num);
			// Cleared on every bind, so a recycled row never shows text left over from its earlier
			// use.
			numtext. setText("");
			TextView ownertext = (TextView)convertView.findViewById(R.id.owner);
			ownertext. setText(getResources().getString(R.string.ownertop)+ownerdde.get(idx).toString());
			TextView down = (TextView)convertView.findViewById(R.id.download);
			down. setText(getResources().getString(R.string.downloadtop)+presetdownloadde.get(idx).toString());
			return convertView;
		}
		@Override
		public int getChildrenCount(int groupPosition) {return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();}
		@Override
		public Object getGroup(int groupPosition) {return this._listDataHeader.get(groupPosition);}
		@Override
		public int getGroupCount() {return this._listDataHeader.size();}
		@Override
		public long getGroupId(int groupPosition) {return groupPosition;}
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
		public boolean hasStableIds() {return false;}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {return true;}
	}
	/**
	 * Like prepareListData, but it keeps only presets whose owner id equals acccode. A date
	 * becomes a header when any of the user's presets carries it, and a child click opens the
	 * information/delete menu.
	 */
	private void  prepareListDatamyshared() {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();
		for (int headernum=0;headernum<presetdatede.size();headernum++){
			String headertitlecheck="";
			headertitlecheck=checkdate(presetdatede.get(headernum).toString());
			// A date is skipped once it is a header. If not, it is added only when this preset
			// belongs to the user.
			if (!listDataHeader.contains(headertitlecheck)) {
				if(presetowneridde.get(headernum).toString().equals(acccode)){
					listDataHeader.add(headertitlecheck);
				}
			}
		}
		for (int child=0;child<listDataHeader.size();child++){
			List<String> childIN = new ArrayList<String>();
			for (int i=0;i<presetdatede.size();i++){
				String date=checkdate(presetdatede.get(i).toString());
				// Null-safe comparison: presets whose dates did not parse share a single null
				// header.
				if(date == null ? listDataHeader.get(child) == null : date.equals(listDataHeader.get(child))){
					if(acccode.equals(presetowneridde.get(i).toString())){
						childIN.add(presetidde.get(i).toString());	
					}
				}
			}
			listDataChild.put(listDataHeader.get(child), childIN); 
		}
		listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
		expListView.setAdapter(listAdapter);
		expListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent,View v, int groupPosition, final int childPosition, long id) {
				listselectedout=listDataChild.get(
						listDataHeader.get(groupPosition)).get(childPosition);
				propertiesm(listselectedout);
				return false;

			}
		});
		dialog.dismiss();
	}
	/**
	 * Groups every preset id by its day string, with headers in order of first appearance. For
	 * example, dates A, B, A give headers [A, B], with A holding the ids at 0 and 2 and B the id
	 * at 1. A child click opens the popup directly.
	 */
	private void  prepareListData() {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();
		for (int headernum=0;headernum<presetdatede.size();headernum++){
			String headertitlecheck="";
			headertitlecheck=checkdate(presetdatede.get(headernum).toString());
			if (!listDataHeader.contains(headertitlecheck)) {
				listDataHeader.add(headertitlecheck);
			}
		}
		for (int child=0;child<listDataHeader.size();child++){
			List<String> childIN = new ArrayList<String>();
			for (int i=0;i<presetdatede.size();i++){
				String date=checkdate(presetdatede.get(i).toString());
				if(date == null ? listDataHeader.get(child) == null : date.equals(listDataHeader.get(child))){
					childIN.add(presetidde.get(i).toString());		
				}
			}
			listDataChild.put(listDataHeader.get(child), childIN); 
		}
		listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
		expListView.setAdapter(listAdapter);
		expListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent,View v, int groupPosition, final int childPosition, long id) {
				listselectedout=listDataChild.get(
						listDataHeader.get(groupPosition)).get(childPosition);
				initiatePopupWindow(listselectedout);
				return false;

			}
		});
		dialog.dismiss();
	}
	/**
	 * Normalizes a date string to day-month-year and returns null if the start cannot be parsed.
	 * Parsing stops after the year, so trailing text such as a time is dropped.
	 */
	private String checkdate(String yourDate){
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd-MM-yyyy");
		String finaldatestring;
		try {
			Date convertedDate = dateFormat.parse(yourDate);
			SimpleDateFormat sdfnewformat = new SimpleDateFormat("dd-MM-yyyy");		
			finaldatestring = sdfnewformat.format(convertedDate);	
		} catch (ParseException e) {
			e.printStackTrace();
			finaldatestring = null;
		}		
		return finaldatestring;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Back goes to VNStarPreset. The event is still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
			startActivity(new Intent(VNStarOnlinePreset.this, VNStarPreset.class));
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Builds the flat top-download list from the decoded lists in server order. Because it has no
	 * filter, a clicked position indexes elementlist directly.
	 */
	private void listviewcre() {
		this.elementlist.clear();
		for (int list_i = 0; list_i < presetidde.size(); list_i++) {
			elementmap = new HashMap<String, String>();
			elementmap.put("presetidde", presetidde.get(list_i).toString()); 
			elementmap.put("presetnamede", presetnamede.get(list_i).toString()); 
			elementmap.put("presetdesde", presetdesde.get(list_i).toString());
			elementmap.put("presetdownloadde", presetdownloadde.get(list_i).toString()); 
			elementmap.put("presetowneridde", presetowneridde.get(list_i).toString()); 
			elementmap.put("ownerdde",ownerdde.get(list_i).toString());
			elementlist.add(elementmap);
		}
		// getView sets each field itself, with the owner and download count prefixed by their
		// labels.
		final SimpleAdapter adapter = new SimpleAdapter(this, elementlist, R.layout.row_toprank,new String[] {"presetnamede","presetidde","presetidde" }, new int[] {R.id.preset,R.id.owner,R.id.download}) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null)
				{
					LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView=inflater.inflate(R.layout.row_toprank, null);
				}


				TextView nametext = (TextView) convertView.findViewById(R.id.preset);
				nametext. setText(elementlist.get(position).get("presetnamede"));				
				TextView ownertext = (TextView)convertView.findViewById(R.id.owner);
				ownertext.setText(getResources().getString(R.string.ownertop)+elementlist.get(position).get("ownerdde"));				
				TextView downloadtext = (TextView)convertView.findViewById(R.id.download);
				downloadtext. setText(getResources().getString(R.string.downloadtop)+elementlist.get(position).get("presetdownloadde"));				
				return convertView;
			}

		};
		listview2.setAdapter(adapter);
		int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
		for (int listhei = 0; listhei < adapter.getCount(); listhei++) {
			View listItem =adapter.getView(listhei, null, listview2);
			if (listItem instanceof ViewGroup) {

				listItem.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));

			}
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		LayoutParams params = listview2.getLayoutParams();

		// Same doubled-height sizing as the search list, so listview2 gets a fixed height covering
		// all its rows.
		params.height = 2*totalHeight+ (listview2.getDividerHeight() * (listview2.getCount()-1));


		listview2.requestLayout();
		listview2.setOnItemClickListener(new OnItemClickListener(){
			@Override										
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				String presetsid= elementlist.get(arg2).get("presetidde").toString();
				initiatePopupWindow(presetsid);
			}				

		});
		dialog.dismiss();
	}
	/**
	 * Looks up an element's display name in the local library database. It opens and closes the
	 * database on each call, once per popup row, and returns null when no row matches.
	 */
	private String getname(String elementid){
		String elename = null;
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try {
			// The id is bound as a LIKE pattern, so plain ids match exactly while wildcard
			// characters in it would widen the match.
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] {String.valueOf(elementid)});
			cursor_library.moveToFirst();
			if (cursor_library != null  ) {
				if  (cursor_library.moveToFirst()  ) {
					do {  
						// The third column of the last matching row wins when several rows match.
						elename=cursor_library.getString(2);
					} while (cursor_library.moveToNext());
				}   
			}
		}
		catch (SQLiteException se )  {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); 
		}
		finally {
			cursor_library.close();
			sql_library.close(); 
		}
		return elename;
	}
	private String getcolor(String elementid){
		String elecolor = null;
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] {String.valueOf(elementid)});
			cursor_library.moveToFirst();
			if (cursor_library != null  ) {
				if  (cursor_library.moveToFirst()  ) {
					do {  
						elecolor=cursor_library.getString(8);
					} while (cursor_library.moveToNext());
				}   
			}
		}
		catch (SQLiteException se )  {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show(); 
		}
		finally {
			cursor_library.close();
			sql_library.close(); 
		}
		return elecolor;
	}
}
