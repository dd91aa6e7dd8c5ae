/*
 * Lists the locally saved presets of type 6, either as an expandable list grouped by day or as a
 * flat list of names that can be searched, and lets the user upload a chosen preset to a shared
 * catalogue or send it to another user's numbered box. Both lists pass a preset id to properties,
 * which offers share or send. Sharing goes through sendtoserver. Sending goes from inboxsend to
 * userlisting, and then to sendtoprivate only once the server confirms the box. Each database read
 * opens a new DbHelperSession into the shared session_helper, session_db and session_cursor fields
 * and closes them before returning, so reads must stay one after another on the UI thread. Network
 * posts run on worker threads and report back as toasts through runOnUiThread.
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

public class MWandOnlineMyShared extends Activity { 
	/**
	 * Shared by every database read below: each read replaces helper, database and cursor, and
	 * closes the cursor and database in its finally block before the next read reuses the fields.
	 */
	private Cursor session_cursor;
	private DbHelperSession session_helper;
	private SQLiteDatabase session_db;	
	/**
	 * Menu items in a fixed order: index 0 shares, index 1 sends and index 2 cancels. The position
	 * checks in properties rely on this order.
	 */
	private CharSequence[] opt;
	/**
	 * acccode and accname come from the serialnum preferences and are sent as owner fields.
	 * formattedDate is the time this screen opened, in dd-MM-yyyy HH:mm. matchd and username are
	 * filled from userlisting's reply, and username later appears in sendtoprivate's success
	 * toast.
	 */
	private String acccode,listselectedout,formattedDate,accname,matchd,username;
	/**
	 * lang picks the display locale in onCreate. A mwandac value of 2 chooses the alternate label
	 * for the wand button.
	 */
	private int lang,mwandac;	
	private ExpandableListView expListView;	
	private ExpandableListAdapter listAdapter;
	private List<String> listDataHeader;
	/**
	 * Maps each day header to the row ids of that day, in query order. prepareListData builds it
	 * anew on every call.
	 */
	private HashMap<String, List<String>> listDataChild;
	private CheckBox scanned,createdscan;
	/**
	 * Read from the session preferences, default 0. Only listcreate filters by it; the grouped
	 * list shows type 6 rows from all sessions.
	 */
	private int session_id;
	/**
	 * listcreate fills sessionlist and listtosearch in the same loop order, so index i in either
	 * one refers to the same database row.
	 */
	private ArrayList<HashMap<String, String>> sessionlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> sessionmap = new HashMap<String, String>();
	private AlertDialog editnamewindow;	
	/**
	 * Loading popup that the user can't dismiss. It is shown only when leaving for the online
	 * preset screen and is dismissed in onDestroy.
	 */
	private Dialog dialog;	
	private EditText searchedit;
	private CheckBox csearch;
	/**
	 * Holds 0 while scanned is checked and 1 while createdscan is checked. prepareListData tests
	 * it with contains, so an empty list produces no headers at all.
	 */
	private  ArrayList<Integer> typechecked = new ArrayList<Integer>();
	private ListView listview2 = null;
	private ArrayList<String> listtosearch = new ArrayList<String>();
	private ArrayAdapter<String> adapter; 
	private ScrollView forlist;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permits network work on the main thread. The share and send dialogs' calls to
		// RequestHandler.sendPost now run on their own threads, so they no longer depend on it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Captured once, so every upload from this screen carries the time the screen opened, not
		// the time of sending.
		Calendar c = Calendar.getInstance();		
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		formattedDate = df.format(c.getTime());			
		SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("serialnum", Context.MODE_PRIVATE);
		// Missing keys leave acccode and accname null and mwandac at 0.
		acccode = sharedpreferences.getString("activatecode", null);	
		accname = sharedpreferences.getString("clientacc", null);
		mwandac = sharedpreferences.getInt("mwandac", 0);		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting",Context.MODE_PRIVATE);
		lang = prefs.getInt("language",0);
		// Values 0 to 6 each pick one locale. Any other value sets no locale on this new
		// Configuration before it is applied.
		Configuration configuration = new Configuration();		
		if(lang==0)
		{
			configuration.locale= Locale.ENGLISH;
		}
		else if(lang==1)
		{
			Locale locale= new Locale("zh","TW");
			configuration.locale=locale;
		}
		else if(lang==2)
		{
			configuration.locale= Locale.JAPANESE;
		}	
		else if(lang==3)
		{
			Locale locale= new Locale("ru","RU");
			configuration.locale=locale;
		}	
		else if(lang==4)
		{
			Locale locale= new Locale("hu","HU");
			configuration.locale=locale;
		}	
		else if(lang==5)
		{
			Locale locale= new Locale("vi","VN");
			configuration.locale=locale;
		}	
		else if(lang==6)
		{
			configuration.locale= Locale.CHINESE;
		}	
		// Applied before any string is read below, so opt, the headings and the toasts use the
		// chosen language.
		getResources().updateConfiguration(configuration, null);
		opt = new CharSequence[] {getResources().getString(R.string.share),getResources().getString(R.string.send),getResources().getString(R.string.cancel)};  	
		
		dialog = new Dialog(MWandOnlineMyShared.this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);	
		dialog.setCancelable(false);					
		setContentView(R.layout.activity_mysharedpreset);
		TextView heading = (TextView)findViewById(R.id.heading);
		heading.setText(getResources().getString(R.string.mwandonlinepreset));
		ImageView view = (ImageView) findViewById(R.id.elemenetlogo);
		view.setImageResource(R.drawable.icowand);	
		SharedPreferences sharedpreferences_session = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
		// Used only by listcreate to limit the flat list to one session.
		session_id = sharedpreferences_session.getInt("session_id", 0);
		expListView = (ExpandableListView) findViewById(R.id.listview);		
		listview2 = (ListView) findViewById(R.id.listview2);
		forlist = (ScrollView)findViewById(R.id.scrollView1);
		searchedit = (EditText) findViewById(R.id.search);
		// The search field stays hidden until csearch switches to the flat list.
		searchedit.setVisibility(View.GONE);	
		scanned = (CheckBox)findViewById(R.id.scanned);		
		createdscan = (CheckBox)findViewById(R.id.createdscan);
		csearch = (CheckBox)findViewById(R.id.csearch);
		// Both filters start on, matching the 0 and 1 added to typechecked, so the first grouped
		// list shows every type 6 row.
		scanned.setChecked(true);
		createdscan.setChecked(true);
		typechecked.add(0);
		typechecked.add(1);	
		prepareListData();	
		scanned.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean checked = ((CheckBox) view).isChecked();
				if (checked)
				{
					scanned.setChecked(true);
					typechecked.add(0);
					prepareListData();
					expListView.invalidateViews();
				}
				else
				{
					// new Integer(0) selects remove(Object), which drops the value 0. A plain
					// remove(0) would instead drop whatever sits at index 0.
					typechecked.remove(new Integer(0));					
					prepareListData();
					expListView.invalidateViews();
				}
			}
		});
	
		
		createdscan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				boolean checked = ((CheckBox) view).isChecked();
				if (checked)
				{
					createdscan.setChecked(true);
					typechecked.add(1);		
					prepareListData();
					expListView.invalidateViews();
				}
				else
				{
					// Removes the value 1, not index 1. With typechecked holding only [1],
					// remove(1) as an index would throw because index 1 doesn't exist.
					typechecked.remove(new Integer(1));	
					prepareListData();
					expListView.invalidateViews();
				}
			}
		});		

		// Switches between the two views. Checking it shows the flat session list and search
		// field. Unchecking it restores the grouped list with both type filters on.
		csearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean checked = ((CheckBox) view).isChecked();
				if (checked)
				{
					csearch.setChecked(true);		
					forlist.setVisibility(View.VISIBLE);					
					searchedit.setVisibility(View.VISIBLE);
					expListView.setVisibility(View.GONE);
					scanned.setChecked(false);	
					createdscan.setChecked(false);	
					// Cleared because the flat list ignores type filters. The unchecked branch
					// adds 0 and 1 back together with re-checking both boxes.
					typechecked.clear();
					listcreate();
					listview2.invalidateViews();	
					// Hidden so the type filters can't be changed while the flat list is shown.
					scanned.setVisibility(View.INVISIBLE);
					createdscan.setVisibility(View.INVISIBLE);
				}
				else
				{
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
			
			
		
		ImageButton backbtn= (ImageButton) findViewById(R.id.imageButton2);
		backbtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {	
				// Returns to MainActivity. The system back key instead goes to MWandOnlinePreset
				// through onKeyDown.
				finish();
				Intent intent = new Intent(MWandOnlineMyShared.this, MainActivity.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);
				}
		});
	    ImageButton mwandicon= (ImageButton) findViewById(R.id.imageButton3);	
	    mwandicon.setImageResource(R.drawable.icowand);
	    TextView mwandtext = (TextView) findViewById(R.id.text3);
	    // A mwandac of 2 selects the alternate wand label; any other value shows the default one.
	    if(mwandac==2)
	   	 {
	    	mwandtext.setText(getResources().getString(R.string.mwandori));
	   	 }
	    else 
	   	 {        	
	    	 mwandtext.setText(getResources().getString(R.string.mwand));
	   	 }
		mwandicon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(new Intent(MWandOnlineMyShared.this, MWandMain.class));	
			}
		});
		
		ImageButton onlinepreset= (ImageButton) findViewById(R.id.imageButton6);
		onlinepreset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The popup shows while the next screen starts. finish then leads to onDestroy,
				// which dismisses it.
				dialog.show();
				Intent intent = new Intent(MWandOnlineMyShared.this, MWandOnlinePreset.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);		
				finish();	
				
			}
		});
	}	
	
	
	
	
	
	@Override
	protected void onDestroy() {
		// A popup still showing when this activity is destroyed, for example after onlinepreset
		// calls finish, is dismissed here.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Opens a menu titled with the preset name that getname looks up. presetids is the savelist_id
	 * used in the database queries. Choosing share calls sendtoserver, choosing send opens
	 * inboxsend, and choosing cancel only closes the menu.
	 */
	private void properties(final String presetids)
	{				
		AlertDialog.Builder builder = new AlertDialog.Builder(MWandOnlineMyShared.this);
		String[] name= getname(presetids);
		builder.setTitle(name[0]);
		builder.setItems(opt, new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int position)
	            {
                	if(position==0)
                	{	
                		// Problems with the request itself are shown as toasts inside
                		// sendtoserver, not here.
                		try {
                			sendtoserver(presetids);
						} catch (JSONException e) {							
							e.printStackTrace();
						}
                	}
                	else if(position==1)
                	{    	
						inboxsend(presetids);                		
                		 
                	}
	            	
	            
	            }
	         });
	         builder.show();
	}	
	
	/**
	 * Asks for a box number. The send button passes the text on to userlisting without checking
	 * it, so an empty field still triggers a lookup with an empty box id.
	 */
	private void inboxsend(final String presetid)
	{				
		AlertDialog.Builder builder = new AlertDialog.Builder(MWandOnlineMyShared.this);	 	
 		builder.setTitle(getResources().getString(R.string.inbox));
		builder.setMessage(getResources().getString(R.string.insertbox));	
 		final EditText input = new EditText(MWandOnlineMyShared.this);	
		// Brings up a numeric keyboard. The value still travels onward as a string.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
 		builder.setView(input);	 		
 		builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {	
 			          @Override			
 			          public void onClick(DialogInterface dialog, int which) {	
 			        	String boxid = input.getText().toString();
 			        	userlisting(presetid,boxid);
 			          }
 		});  	
 		builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
 			          @Override
 			          public void onClick(DialogInterface dialog, int which) {
 			              dialog.cancel();
 			          }
 		          });		
	 	// Kept in a field so the created dialog stays reachable after this method returns.
	 	editnamewindow = builder.create();
		editnamewindow.show();
	}	


	/**
	 * Asks the server whether box boxid exists. Only a reply whose matchd is "1" leads on to
	 * sendtoprivate. The reply's name is kept in username for the later success toast.
	 */
	private void userlisting(String presetid,String boxid)
	{
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		// Stays "fail" when sendPost throws, so a failed request and a literal "fail" reply both
		// show the connection toast.
		String result = "fail";		
			try
			{
				JSONObject paramToSend = new JSONObject();
				// The box number is sent under the key func.
				paramToSend.put("func", boxid);
				result = RequestHandler.sendPost("https://www.presetshare.example/receivedbox/userlist.php", paramToSend);							
			} 
			catch (Exception e)
			{
			}				
			final String reply = result;
			runOnUiThread(new Runnable() {
				public void run() {
			if(reply.equals("fail"))
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
			}
			else
			{			
				try {
					JSONObject object = new JSONObject(reply);					
					 // getString throws JSONException if either key is missing. That lands in the
					 // catch below, which shows JERROR.
					 matchd = object.getString("matchd");
					 username =  object.getString("name");
					 if(matchd.equals("1"))
					 {
						 // Runs on the UI thread, so sendtoprivate's database reads happen here
						 // before its own worker thread starts. A JSONException it throws is also
						 // caught below.
						 sendtoprivate(presetid,boxid);
					 }	
					else 
					 {	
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
	 * Builds a preset from its list row and element rows and posts it to box boxid. The post
	 * carries type 6 and the owner name. Success is reported with the username that userlisting
	 * stored.
	 */
	private void sendtoprivate(String presetid,String boxid) throws JSONException
	{
		// Copied into locals so the worker thread reads the values as they were when sending
		// began.
		String ownername = accname;
		String date = formattedDate;
		String presetname = null;
		String presetdes = null;		
		ArrayList<String> elementid = new ArrayList<String>();
		ArrayList<String> elementmin = new ArrayList<String>();
		ArrayList<String> elementsec = new ArrayList<String>();
		ArrayList<String> elementlaser = new ArrayList<String>();
		ArrayList<String> elementcolor = new ArrayList<String>();		
		session_helper = new DbHelperSession(this);
	    session_db = session_helper.getWritableDatabase();					
	    try {
	   	// If several rows share savelist_id, the loop keeps the last row's name (column 2) and
	   	// description (column 8). If no row matches, both stay null.
	   	session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[] {String.valueOf(presetid)});
		session_cursor.moveToFirst();	
		if(session_cursor != null && session_cursor.moveToFirst())
		{			
			       do  {
			    	   presetname = session_cursor.getString(2);
			    	   presetdes = session_cursor.getString(8);					    	   
			          }			    	   
			          while(session_cursor.moveToNext());
			}
	    } catch(SQLiteException e) 
		{
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}	
		finally
		{
			session_cursor.close();
			// Closed here because the element query below opens a new helper and database into the
			// same fields.
			session_db.close();
		}
		session_helper = new DbHelperSession(this);
	    session_db = session_helper.getWritableDatabase();	
	    try {
	   	// Each element row adds one value to each of the five lists, so position i in all five
	   	// arrays describes the same element.
	   	session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[] {String.valueOf(presetid)});
		session_cursor.moveToFirst();	
		if(session_cursor != null && session_cursor.moveToFirst())
		{			
			       do  {
			    	   elementid.add(session_cursor.getString(0));
			    	   elementmin.add(session_cursor.getString(4));				    	 				    	   
			    	   elementsec.add(session_cursor.getString(5));				    	
			    	   elementlaser.add(session_cursor.getString(6));	
			    	   elementcolor.add(session_cursor.getString(10));		    	   
			          }			    	   
			          while(session_cursor.moveToNext());
			}
	    } catch(SQLiteException e) 
	   			{				
		    		Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			    }
			     finally 
			     	{		   		  
			    		 session_cursor.close();
			    		 session_db.close();
			       }	
		// Each array is sent as its JSON text, for example the string ["3","7"] inside the outer
		// object, rather than as a nested array.
		JSONArray idjes= 	new JSONArray(elementid);		
		JSONArray minjes= 	new JSONArray(elementmin);		
		JSONArray secjes= 	new JSONArray(elementsec);
		JSONArray laserjes= new JSONArray(elementlaser);
		JSONArray colorjes= new JSONArray(elementcolor);
		// Final copies let the worker thread use the name and description read above.
		final String pname = presetname, pdes = presetdes;
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		String result ="fail";					
		       try
		       {
		    	   JSONObject paramToSend = new JSONObject();
		    	   paramToSend.put("boxid", boxid);
				   paramToSend.put("owner", ownername);	
				   paramToSend.put("presetname",pname);
				   paramToSend.put("presetdate",date);
				   paramToSend.put("presetdes",pdes);
				   // Marks the sent preset with type 6, the same type that this screen's queries
				   // list.
				   paramToSend.put("type","6");
				   paramToSend.put("elementid",idjes.toString());
				   paramToSend.put("elementmin",minjes.toString());
				   paramToSend.put("elementsec",secjes.toString());
				   paramToSend.put("elementlaser",laserjes.toString());
				   paramToSend.put("elementcolor",colorjes.toString());				   
				   // An exception anywhere in building or posting leaves result as "fail".
				   result = RequestHandler.sendPost("https://www.presetshare.example/receivedbox/sendpreset.php", paramToSend);	
		       } 
		       catch (Exception e)
		       {}				
			final String reply = result;
			runOnUiThread(new Runnable() {
				public void run() {
			if(reply.equals("fail"))
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
			}
			else
			{
				try {
					JSONObject object = new JSONObject(reply);							    
					String confirm = object.getString("confirmvalue");
					if(confirm.equals("1"))
					 {
						 // username was set by userlisting just before this method was called.
						 Toast.makeText(getApplicationContext(), getResources().getString(R.string.send)+" to "+username, Toast.LENGTH_SHORT).show();						 
					 }
					else
					 {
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
	 * Reads the same preset and element rows as sendtoprivate but posts them to the public
	 * catalogue. It uses the account code as ownerid and sends no box or type field.
	 */
	private void sendtoserver(String presetid) throws JSONException
	  {	
		String ownercode = acccode;
		String ownername = accname;
		String date = formattedDate;
		String presetname = null;
		String presetdes = null;		
		ArrayList<String> elementid = new ArrayList<String>();
		ArrayList<String> elementmin = new ArrayList<String>();
		ArrayList<String> elementsec = new ArrayList<String>();
		ArrayList<String> elementlaser = new ArrayList<String>();
		ArrayList<String> elementcolor = new ArrayList<String>();		
		session_helper = new DbHelperSession(this);
	    session_db = session_helper.getWritableDatabase();					
	    try {
	   	// As in sendtoprivate, the last matching row supplies the name and description, and no
	   	// match leaves both null.
	   	session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[] {String.valueOf(presetid)});
		session_cursor.moveToFirst();	
		if(session_cursor != null && session_cursor.moveToFirst())
		{			
			       do  {
			    	   presetname = session_cursor.getString(2);
			    	   presetdes = session_cursor.getString(8);					    	   
			          }			    	   
			          while(session_cursor.moveToNext());
			}
	    } catch(SQLiteException e) 
		{
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}	
		finally
		{
			session_cursor.close();
			session_db.close();
		}
		session_helper = new DbHelperSession(this);
	    session_db = session_helper.getWritableDatabase();	
	    try {
	   	// Values from columns 0, 4, 5, 6 and 10 are added to the five lists at the same index for
	   	// each element row.
	   	session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id=?", new String[] {String.valueOf(presetid)});
		session_cursor.moveToFirst();	
		if(session_cursor != null && session_cursor.moveToFirst())
		{			
			       do  {
			    	   elementid.add(session_cursor.getString(0));
			    	   elementmin.add(session_cursor.getString(4));				    	 				    	   
			    	   elementsec.add(session_cursor.getString(5));				    	
			    	   elementlaser.add(session_cursor.getString(6));	
			    	   elementcolor.add(session_cursor.getString(10));		    	   
			          }			    	   
			          while(session_cursor.moveToNext());
			}
	    } catch(SQLiteException e) 
	   			{				
		    		Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			    }
			     finally 
			     	{		   		  
			    		 session_cursor.close();
			    		 session_db.close();
			       }	
		JSONArray idjes= 	new JSONArray(elementid);		
		JSONArray minjes= 	new JSONArray(elementmin);		
		JSONArray secjes= 	new JSONArray(elementsec);
		JSONArray laserjes= new JSONArray(elementlaser);
		JSONArray colorjes= new JSONArray(elementcolor);
		final String pname = presetname, pdes = presetdes;
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		String result ="fail";					
		       try
		       {
		    	   JSONObject paramToSend = new JSONObject();
		    	   // org.json drops a key whose value is null, so a missing activation code or
		    	   // preset name simply leaves that field out of the request.
		    	   paramToSend.put("ownerid", ownercode);
				   paramToSend.put("owner", ownername);	
				   paramToSend.put("presetname",pname);
				   paramToSend.put("presetdate",date);
				   paramToSend.put("presetdes",pdes);
				   paramToSend.put("elementid",idjes.toString());
				   paramToSend.put("elementmin",minjes.toString());
				   paramToSend.put("elementsec",secjes.toString());
				   paramToSend.put("elementlaser",laserjes.toString());
				   paramToSend.put("elementcolor",colorjes.toString());				   
				   result = RequestHandler.sendPost("https://www.presetshare.example/mwand/addnewpreset.php", paramToSend);	
		       } 
		       catch (Exception e)
		       {}				
			final String reply = result;
			runOnUiThread(new Runnable() {
				public void run() {
			if(reply.equals("fail"))
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
			}
			else
			{
				try {
					JSONObject object = new JSONObject(reply);							    
					String confirm = object.getString("confirmvalue");
					if(confirm.equals("1"))
					 {
						 // The shared preset's name is shown in front of the confirmation text.
						 Toast.makeText(getApplicationContext(), pname+" "+getResources().getString(R.string.isshare), Toast.LENGTH_SHORT).show();						 
					 }
					else
					 {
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
	 * Rebuilds the day headers and their children from type 6 rows in two passes over the same
	 * query. It then sets a new adapter and click listener, which is how filter changes reach the
	 * view.
	 */
	private void prepareListData()
	{
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();		
		// Starts at a value checkdate can't return, so the first qualifying row always opens a
		// header.
		String old = "0";
		session_helper = new DbHelperSession(this);
	    session_db = session_helper.getWritableDatabase();
        try {
        session_cursor = session_db.rawQuery("SELECT * FROM session_list where type='6'", null);
	    session_cursor.moveToFirst();	
	    if(session_cursor != null && session_cursor.moveToFirst())
	    {    	
	    	do  {	  
	    		String sharecode =	 session_cursor.getString(6);	    		
	    		// Value 1 (createdscan) accepts rows whose column 6 is "0" or "1". Value 0
	    		// (scanned) below accepts every other value. The tests are complementary, so a row
	    		// passes at most one branch, and with both boxes checked every row passes.
	    		if(typechecked.contains(1))
	    		{
	    			if(sharecode.equals("1")||sharecode.equals("0"))
		    		{
	    				String currentdate = session_cursor.getString(7);
		    			currentdate = checkdate(currentdate); 
		    			// A header is added only when the day differs from the last header added,
		    			// so equal days merge only when their rows come together. For example,
		    			// days A, A, B give headers A, B, but A, B, A give A, B, A.
		    			if(!old.equals(currentdate))
		    			{
		    				listDataHeader.add(currentdate);
		    				old = currentdate;
		    			}
		    		}	    		
	    		}	    		
	    		if(typechecked.contains(0))
	    		{
	    			if(!sharecode.equals("1")&&!sharecode.equals("0"))
		    		{	
	    				String currentdate = session_cursor.getString(7);
		    			currentdate = checkdate(currentdate); 
		    			if(!old.equals(currentdate))
		    			{
		    				listDataHeader.add(currentdate);
		    				old = currentdate;
		    			}
		    		}	    		
	    		}
	          }while(session_cursor.moveToNext());
	    	}
	    } catch(SQLiteException e) 
		 {
		    Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		 }
        finally 
        {		   		  
       	     if (session_cursor != null) session_cursor.close();
       	     session_db.close();
        }
		// Second pass: for each header the same query runs again, so H headers mean H+1 queries.
		// It collects column 0 of each qualifying row whose day equals that header. These column 0
		// values are the ids that properties and getname later use.
		for (int x = 0; x < listDataHeader.size(); x++)
		{
			List<String> list = new ArrayList<String>();
			session_helper = new DbHelperSession(this);
			 session_db = session_helper.getWritableDatabase();			 
		        try {
		        	session_cursor = session_db.rawQuery("SELECT * FROM session_list where type='6'", null);
		    	    session_cursor.moveToFirst();	
		    	    if(session_cursor != null && session_cursor.moveToFirst())
		    	    {    	
		    	    	do  {	  
		    	    			String sharecode =	 session_cursor.getString(6);
		    	        		if(typechecked.contains(1))
		    	        		{
		    	        			if(sharecode.equals("1")||sharecode.equals("0"))
			    		    		{
		    	        				String currentdate = session_cursor.getString(7);
				    	    			currentdate = checkdate(currentdate); 
				    	    			if(currentdate.equals(listDataHeader.get(x)))
						    			{
				    	    				currentdate = session_cursor.getString(0);
				    	    				list.add(currentdate);
						    			}	
			    		    		} 		
		    	        		}
		    	        		if(typechecked.contains(0))
		    	        		{
		    	        			if(!sharecode.equals("1")&&!sharecode.equals("0"))
			    		    		{	
		    	        				String currentdate = session_cursor.getString(7);
				    	    			currentdate = checkdate(currentdate); 
				    	    			if(currentdate.equals(listDataHeader.get(x)))
						    			{
				    	    				currentdate = session_cursor.getString(0);
				    	    				list.add(currentdate);
						    			}	
			    		    		}
		    	        		}		    	                                        	                              	          
		    	          }while(session_cursor.moveToNext());
		    	    	}
		    	    } catch(SQLiteException e) 
		    		 {
		    		    Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		    		 }
		             finally 
		             {		   		  
		            	 session_cursor.close();
		            	 session_db.close();
		             }	        	                          	    			
			// A repeated header reuses its key, and put replaces the earlier list with one holding
			// the same ids.
			listDataChild.put(listDataHeader.get(x), list);				
			}
		listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
		expListView.setAdapter(listAdapter);
		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{				            
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition, long id) 
			{
				// Looks up the id by group and child position, the same route the adapter uses to
				// draw that row.
				listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);	
				properties(listselectedout);
				// Returning false leaves the click to the list's default handling.
				return false;
			}
		});
       
}
	/**
	 * Groups are the day headers and children are the row ids from prepareListData. Each child
	 * view looks up its row by id through getname when it is drawn, so every child shown costs one
	 * database query.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter 
	{
		private Context _context;
		private List<String> _listDataHeader;
		private HashMap<String, List<String>> _listDataChild;
		
		public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
			this._context = context;
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosititon) {
			// Looks up the group's header, then the id at the child position in that header's
			// list.
			return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, which fits hasStableIds returning false because the lists
			// are rebuilt on each filter change.
			return childPosition;
		}
		
		@Override
		public View getChildView(int groupPosition, final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
					
			final String childText = (String)getChild(groupPosition,childPosition);					
			// A recycled row view is reused and only its texts are replaced.
			if (convertView == null)
			{						
				LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.activity_presetitem,null);					
			}			
			// name[0] is the preset name from column 2 and name[1] is the stored date-time from
			// column 7.
			String[] name = getname(childText);						
			TextView heardtext = (TextView) convertView.findViewById(R.id.list);
			heardtext.setText(name[0]);
			// Shows only the time in 12-hour form. For example, "… 14:07" becomes "02:07 PM",
			// with the marker giving the half of the day.
			name[1]= cuttimeshow(name[1]);
			TextView numtext = (TextView) convertView.findViewById(R.id.num);
			numtext.setText(name[1]);
			return convertView;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// Counts the ids filed under this group's header.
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
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			String headerTitle =  (String) getGroup(groupPosition);				
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
			}
			TextView text = (TextView) convertView.findViewById(R.id.headerlist);
			// Group headers are drawn in bold.
			text.setTypeface(null, Typeface.BOLD);
			text.setText(headerTitle);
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
	 * Returns name from column 2, date-time from column 7 and column 3 for the row with
	 * savelist_id equal to id. If several rows match, the last one wins. If none match, all three
	 * entries stay null.
	 */
	private String[] getname(String id)
	{
		String[] name = new String[3];
		session_helper = new DbHelperSession(this);
		 session_db = session_helper.getWritableDatabase();			 
	        try {
	        session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id=?", new String[] {String.valueOf(id)});
       	     session_cursor.moveToFirst();	
       	     if(session_cursor != null && session_cursor.moveToFirst())
       	     {
       	    	do  {  
       	    		name[0]= session_cursor.getString(2);	    		
       	    		name[1]=  session_cursor.getString(7);       	    		
       	    		name[2]=  session_cursor.getString(3);       	    	
       	          }while(session_cursor.moveToNext());
       	     }
	        }
       	     catch(SQLiteException e) 
		     {
		    		 
		    		Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		     }
	        finally 
	         {		   		  
	    		 session_cursor.close();
	    		 session_db.close();
	         } 
		 return name;
	}
	
	/**
	 * Reduces a stored date-time to its day. parse(String) reads only the leading dd-MM-yyyy and
	 * ignores the trailing time, and formatting pads fields, so a day written as 5 comes out as
	 * 05. On a parse failure it prints the trace and returns null.
	 */
	private String checkdate(String currentdate)
	{
		SimpleDateFormat inFormat = new SimpleDateFormat("dd-MM-yyyy");
		String newdate = null;		
		Date date = null;
		try {
			date = inFormat.parse(currentdate);
			SimpleDateFormat outFormat = new SimpleDateFormat("dd-MM-yyyy");
			newdate = outFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newdate;
	}
	/**
	 * Returns null when the text doesn't start with the dd-MM-yyyy HH:mm form.
	 */
	private String cuttimeshow(String currentdate)
	{
		SimpleDateFormat inFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		String newdate = null;		
		Date date = null;
		try {
			date = inFormat.parse(currentdate);
			SimpleDateFormat outFormat = new SimpleDateFormat("hh:mm a");
			newdate = outFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newdate;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens MWandOnlinePreset, unlike the back button, which opens MainActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.finish();
			startActivity(new Intent(this, MWandOnlinePreset.class));				
		}
		// The event is still passed on after the new screen starts.
		return super.onKeyDown(keyCode, event);
		
	}	

	/**
	 * Builds the flat list of preset names for the current session and wires up the search field
	 * and row clicks.
	 */
	private void listcreate()
	{		
		sessionlist.clear();		
		listtosearch.clear();
		session_helper = new DbHelperSession(this);
	    session_db = session_helper.getWritableDatabase();				
	    try {
	    	// Unlike prepareListData, this query is limited to the stored session_id. That number
	    	// is joined into the SQL text directly.
	    	session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+session_id+"' AND type='6'", null);
			session_cursor.moveToFirst();	
			if(session_cursor != null && session_cursor.moveToFirst())
	       	     {
	       	    	do  { 
	       	    		 // A new map for each row is needed. Reusing one map would make every
	       	    		 // entry in sessionlist point to the last row read.
	       	    		 sessionmap = new HashMap<String, String>();
	       	    		 String useid = session_cursor.getString(0);
	       	    		 String name = session_cursor.getString(2);
	       	    		 sessionmap.put("name", name);
	       	    		 // The key session_id holds column 0, the same id that the grouped list
	       	    		 // passes to properties.
	       	    		 sessionmap.put("session_id", useid); 
	       	    		 sessionlist.add(sessionmap);
	       	          }while(session_cursor.moveToNext());
	       	     }
	    } catch(SQLiteException e) 
		{			    		 
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally 
		{		   		  				
			session_cursor.close();
			session_db.close();
		}
		for (int l = 0; l < sessionlist.size(); l++)
	   	 {
			String name =  sessionlist.get(l).get("name");
			listtosearch.add(name);
	   	 }	    
		// The adapter gets a copy of the names as an array, so later changes to listtosearch don't
		// reach it.
		String[] array = listtosearch.toArray(new String[0]);	
		adapter = new ArrayAdapter<String>(this,R.layout.row_list,R.id.list,array);
		listview2.setAdapter(adapter);
		// Measure all rows so the list can be sized to show every entry inside the scroll view
		int totalHeight = listview2.getPaddingTop() + listview2.getPaddingBottom();
		for(int i = 0; i < adapter.getCount(); i++) {
		    View mView = adapter.getView(i, null, listview2);
		    if(mView instanceof ViewGroup) {
		        mView.setLayoutParams(new ViewGroup.LayoutParams(
		                                      ViewGroup.LayoutParams.WRAP_CONTENT,
		                                      ViewGroup.LayoutParams.WRAP_CONTENT));
		    }
		    // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
		    mView.measure(0, 0);
		    totalHeight += mView.getMeasuredHeight();
		}
		ViewGroup.LayoutParams mParams = listview2.getLayoutParams();
		// Worked example: padding 10, three rows of 40 and a divider of 1 give totalHeight 130,
		// then 130*2 + 1*2 = 262. The padding is counted inside totalHeight, so it is doubled
		// along with the rows.
		mParams.height = totalHeight * 2 + (listview2.getDividerHeight() * (listview2.getCount() - 1));
		listview2.requestLayout();
		// The watcher filters through the adapter field at the moment the text changes, so it acts
		// on the newest list. Each call of this method adds another watcher.
		searchedit.addTextChangedListener(new TextWatcher(){
			 @Override
			    public void afterTextChanged(Editable s) {
			    }
			    @Override
			    public void beforeTextChanged(CharSequence s, int start, int count, int after){
			    }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				 MWandOnlineMyShared.this.adapter.getFilter().filter(s);				
			}
			
		});
		listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
		     @Override
		     public void onItemClick(AdapterView<?> parent, View view, int position, 
		       long id) {
		    	 // getItem returns the entry at the filtered position, so it is mapped back to its
		    	 // index in the unfiltered name list.
		    	 int index = FilteredRow.indexOf(adapter, position, listtosearch);	
		    	 // index points into sessionlist as well, because both lists were filled in the
		    	 // same order.
		    	 String session_id_show = sessionlist.get(index).get("session_id");
		    	 properties(session_id_show);
		     }
		}); 
	    
	}
}
