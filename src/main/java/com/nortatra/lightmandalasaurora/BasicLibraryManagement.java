/*
 * Runs a screen that lists presets from a remote basic library, filters them by tool type, and
 * lets the user view, rename, re-describe per language, delete, or upload presets. connecttoserver
 * posts the current filter, unpacks the reply's JSON-array strings into parallel lists, and
 * listcreate binds them to the list view. A row tap opens properties, whose menu leads through
 * langchoose to the edit dialogs or to the delete and detail paths; most successful edits restart
 * the activity to reload. The upload path (createtoolpop, createpopup, listtobasic, confirmtoadd,
 * addtoserver) reads a saved list from the local session database and posts it. Every network and
 * database call runs synchronously on the UI thread, and the parallel lists must stay
 * index-aligned because ids are mapped back through playidlist.indexOf.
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
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicLibraryManagement extends Activity{

	private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library;
    private ListView list_viewcate;
    /**
     * Language code 0 to 6 read from the "setting" preferences; it picks the UI locale and is sent
     * with listing and detail requests. Several methods have a parameter with the same name that
     * shadows it.
     */
    private int lang;
    private AlertDialog editnamewindow;
    /**
     * Screen size in pixels, captured once in onCreate; initiatePopupWindow sizes the detail popup
     * from it.
     */
    private int swidth;
    private int sheight;
    private Dialog dialog;
    /**
     * Session id from the "session" preferences (default 0); createpopup uses it to select saved
     * lists from the local session_list table.
     */
    private int sessionid;
    /**
     * Spinner position of the type filter: 0 means all types, and any other position n stands for
     * tool type n-1 on the server.
     */
    private int typecheck=0;
    private int i=0;
	/**
	 * Parallel lists filled by connecttoserver: index k of each list describes the same preset.
	 * listcreate and the dialogs read them by position or through playidlist.indexOf, so they must
	 * have equal length.
	 */
	private ArrayList<String> playidlist = new ArrayList<String>();
	private ArrayList<String> playtypelist = new ArrayList<String>();
	private ArrayList<String> brustlist = new ArrayList<String>();
	private ArrayList<String> intervallist = new ArrayList<String>();
	private ArrayList<String> namelist = new ArrayList<String>();
	private ArrayList<String> deslist = new ArrayList<String>();
	/**
	 * Raw JSON array text from the last successful listing reply; the "[]" default parses to an
	 * empty list before any reply arrives.
	 */
	private String playid = "[]";
	private String playtype = "[]";
	private String brust = "[]";
	private String interval = "[]";
	private String name = "[]";
	private String des = "[]";
	/**
	 * Row maps with keys "name", "id" and "type", rebuilt by listcreate and read by the list
	 * adapter and the row click handler.
	 */
	private ArrayList<HashMap<String, String>> listlist  = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> listmap = new HashMap<String, String>();
	/**
	 * Menu labels: opt order drives the branch in properties, opttool order gives the tool type
	 * codes, and optlang order gives the language codes passed to the edit methods.
	 */
	private CharSequence[] opt;
	private CharSequence[] optlang;
	private CharSequence[] opttool;
	private CharSequence[] optlist;
	private AlertDialog editinfowindow;
	private AlertDialog deledia;
	/**
	 * Description of the preset last loaded by predetail; initiatePopupWindow shows it. It keeps
	 * its old value when a detail request fails.
	 */
	private String desforlist=null;
	/**
	 * Parallel per-element lists of the preset last loaded by predetail; initiatePopupWindow and
	 * its adapter read them by the same row index.
	 */
	private ArrayList<String> elementlist = new ArrayList<String>();
	private ArrayList<String> elementminlist = new ArrayList<String>();
	private ArrayList<String> elementseclist = new ArrayList<String>();
	private ArrayList<String> elementfunclist = new ArrayList<String>();
	private ArrayList<String> elementcolorlist = new ArrayList<String>();
    private PopupWindow pwindo;
    private Button btnClosePopup;
    private Button downloadbtnpop;
	/**
	 * Titles and ids of saved lists found by createpopup, kept in step so that a menu position in
	 * listtobasic maps to both.
	 */
	private ArrayList<String> elementslib = new ArrayList<String>();
	private ArrayList<String> elementslibid = new ArrayList<String>();
	private SQLiteDatabase session_db;
	private DbHelperSession session_helper;
	private Cursor session_cursor;

	@SuppressWarnings("rawtypes")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lifts StrictMode thread checks so that the blocking RequestHandler.sendPost calls below
		// can run on the main thread without being stopped by the default policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		//lang
		SharedPreferences settings;
		settings = getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
		// Defaults to 0 (English) when no language has been saved.
		lang = settings.getInt("language", 0);
		Configuration conf = new Configuration();
		// Maps the stored code to a locale in the same order as optlang; a code outside 0 to 6
		// leaves conf.locale unset.
		if(lang==0){
			conf.locale = Locale.ENGLISH;
		}else if(lang==1){
			conf.locale = new Locale("zh","TW");
		}else if(lang==2){
			conf.locale = Locale.JAPANESE;
		}else if(lang==3){
			conf.locale = new Locale("ru","RU");
		}else if(lang==4){
			conf.locale = new Locale("hu","HU");
		}else if(lang==5){
			conf.locale = new Locale("vi","VN");
		}else if(lang==6){
			conf.locale = Locale.CHINESE;
		}
		// Applies the chosen locale before any getString call below, so all menu labels and the
		// layout come out in that language.
		getResources().updateConfiguration(conf, null);
		// The order here is the contract for properties: 0 shows info, 1 edits the name, 2 edits
		// the info text, and any later index deletes.
		opt = new CharSequence[] {getResources().getString(R.string.showinfo),
								  getResources().getString(R.string.editname),
								  getResources().getString(R.string.infoedit),
								  getResources().getString(R.string.delete)};
		// Index k of this array is the tool type code k used by createpopup, listtobasic and
		// addtoserver, and is also the label shown for that type.
		opttool = new CharSequence[] {getResources().getString(R.string.mandalascan),
				  					  getResources().getString(R.string.rainbowstar),
				  					  getResources().getString(R.string.lightalchemy),
				  					  getResources().getString(R.string.mandalavnstar),
				  					  getResources().getString(R.string.lightpanel),
				  					  getResources().getString(R.string.gplate),
				  					  getResources().getString(R.string.mwand)};
		// Index k is the language code k, matching the locale branches above and the value posted
		// as "lang" by the edit methods.
		optlang = new CharSequence[] {getResources().getString(R.string.english),
				  					  getResources().getString(R.string.chinesetrd),
				  					  getResources().getString(R.string.japanese),
				  					  getResources().getString(R.string.russian),
				  					  getResources().getString(R.string.hungarian),
				  					  getResources().getString(R.string.vietname),
				  					  getResources().getString(R.string.chinesesim)};
		//on lang
		Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
		//loadpop
		dialog = new Dialog(BasicLibraryManagement.this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		//loadpop
		//layout
		setContentView(R.layout.activity_basicpresets);
		//session id
		SharedPreferences settings1 = getApplicationContext().getSharedPreferences("session",MODE_PRIVATE);
        sessionid = settings1.getInt("session_id",0);
		//session id
		//list selector
		Spinner listselector = (Spinner) findViewById(R.id.listselector);
		// Spinner entries: position 0 is "all", and positions 1 to 7 line up with opttool indexes
		// 0 to 6 once the n-1 shift in connecttoserver is applied.
		ArrayList<String> listselect = new ArrayList<String>();
		listselect.add(getResources().getString(R.string.all));
        listselect.add(getResources().getString(R.string.mandalascan));
        listselect.add(getResources().getString(R.string.rainbowstar));
        listselect.add(getResources().getString(R.string.lightalchemy));
        listselect.add(getResources().getString(R.string.mandalavnstar));
        listselect.add(getResources().getString(R.string.lightpanel));
        // Position 6 has a fixed label rather than a string resource, yet choosing it still posts
        // type 5 like any other position.
        listselect.add("Project Disabled");
        listselect.add(getResources().getString(R.string.mwand));
        // Both overrides only defer to ArrayAdapter, so the rows render with the stock spinner
        // layouts.
        ArrayAdapter<String> adapterc = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listselect) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        adapterc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listselector.setAdapter(adapterc);
        // Android reports the initial selection of position 0 after layout, so this listener also
        // fires once at start as well as on each later pick.
        listselector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int n, long arg3) {
					// The field must be set before the call, since connecttoserver reads it to
					// pick the endpoint and the posted type.
					typecheck = n;
					connecttoserver();
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		//list selector
        //start to grab
        dialog.show();
        // The handler posts to the main thread; the 800 ms delay gives the loading dialog time to
        // draw before the blocking request holds that same thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connecttoserver();
                dialog.dismiss();
            }
        }, 800);
        //start to grap
		//close button
        ImageButton close = (ImageButton) findViewById(R.id.imageButton1);
		// Closes this screen and returns to MainLanding with a slide-up transition.
		close.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
					Intent in = new Intent(BasicLibraryManagement.this, MainLanding.class);
					overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
					startActivity(in);
				}
			}
		);
		//close button
		//download
        ImageButton down = (ImageButton) findViewById(R.id.imageButton2);
        // Starts the upload flow, which begins by choosing a tool type.
        down.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					createtoolpop();
				}
			}
		);
		//download
	}

	/**
	 * Fetches the preset list for the current filter and rebuilds the list view. The request body
	 * carries the UI language and, when a type is filtered, the zero-based type; on failure a
	 * toast is shown and the lists are rebuilt from the strings stored by the last good reply.
	 */
	private void connecttoserver(){
		String response="fail";
		//connection
		try{
            JSONObject postData = new JSONObject();
            postData.put("lang", String.valueOf(lang));
            // Example: spinner position 3 posts typecheck "2"; position 0 posts no type at all.
            if (typecheck != 0){
                postData.put("typecheck", String.valueOf(typecheck-1));
            }
            // Position 0 goes to the unfiltered listing endpoint, and any other position goes to
            // the per-type one.
            if (typecheck == 0){
                response = RequestHandler.sendPost("https://www.presetlibrary.example/basiclibrary/basicshowing.php", postData);
            }else {
                response = RequestHandler.sendPost("https://www.presetlibrary.example/basiclibrary/basicshowingtype.php", postData);
            }
        }catch (Exception e){}
        // "fail" survives only when sendPost threw before returning; any other text goes to the
        // JSON parse.
        if(response.equals("fail")){
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
        	try{
        		// Each field of the reply is itself a JSON array encoded as a string, for example
        		// "playid":"[\"12\",\"15\"]", and is unpacked into a list in the steps below. When
        		// the request or the parse fails, these string fields keep what the previous
        		// successful call stored, or an empty array before the first.
        		JSONObject json = new JSONObject(response);
        		playid = json.getString("playid");
        		playtype = json.getString("playtype");
        		brust = json.getString("brust");
        		interval = json.getString("interval");
        		name = json.getString("name");
        		des = json.getString("des");
        	}catch (JSONException e) {
                e.printStackTrace();
        	}
        }
        //connection
        //playlist
        playidlist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(playid);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	playidlist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//playlist
		//play type list
        playtypelist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(playtype);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	playtypelist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//play type list
		//burst list
        brustlist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(brust);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	brustlist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//burst list
		//interval list
        intervallist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(interval);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	intervallist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//interval list
		//play name list
        namelist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(name);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	namelist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//play name list
		//play des list
        deslist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(des);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	deslist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//play des list
		//run list
		listcreate();
	}
	
	/**
	 * Asks for confirmation before deleting; only the positive button reaches deletefun.
	 */
	private void confirmdel(final String preid){
		AlertDialog.Builder delwindow = new AlertDialog.Builder(BasicLibraryManagement.this);
			delwindow.setTitle(getResources().getString(R.string.basiclibrary));
			delwindow.setMessage(getResources().getString(R.string.confirmtodelete));
			delwindow.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// preid is captured from the caller, so the dialog deletes exactly the preset
					// whose row was tapped.
					deletefun(preid);
				}
			});
			delwindow.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			deledia = delwindow.create();
			deledia.show();
	}
	
	/**
	 * The back key also returns to MainLanding; the super call still runs, and its default finish
	 * is on an activity that is already finishing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			Intent in = new Intent(this, MainLanding.class);
			startActivity(in);
			overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	        }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows the action menu for one preset. The title comes from the name at the same index as
	 * preid in playidlist, so preid must be present there or indexOf yields -1 and get throws.
	 */
	private void properties(final String preid){
		AlertDialog.Builder build = new AlertDialog.Builder(BasicLibraryManagement.this);
		build.setTitle(namelist.get(playidlist.indexOf(preid)).toString());
		build.setItems(opt, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int item) {
				   // Items 1 and 2 both go through the language picker, with option 1 meaning a
				   // name edit and option 2 meaning an info edit.
				   if(item==0){
					   initiatePopupWindow(preid);
				   }else if(item==1){
					   langchoose(preid, 1);
				   }else if(item==2){
					   langchoose(preid, 2);
				   }else{
					   confirmdel(preid);
				   }
			   }
		});
		build.show();
	}
	
	/**
	 * Asks which language's text to edit, then opens the name or info editor for it.
	 */
	private void langchoose(final String preid, final int option){
		AlertDialog.Builder build = new AlertDialog.Builder(BasicLibraryManagement.this);
		build.setTitle(namelist.get(playidlist.indexOf(preid)).toString());
		build.setItems(optlang, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int item) {
                       // Each branch passes the picked index as the language code, so item k leads
                       // to editn(preid, k) when option is 1 and to editinfoins(preid, k)
                       // otherwise; indexes past 6 do nothing.
                       if(item==0){			
                           if(option==1){
                               editn(preid, 0);
                           }else{
                               editinfoins(preid, 0);
                           }
                       }else if(item==1){
                           if(option==1){
                               editn(preid, 1);
                           }else{
                               editinfoins(preid, 1);
                           }
                       }else if(item==2){
                           if(option==1){
                               editn(preid, 2);
                           }else{
                               editinfoins(preid, 2);
                           }
                       }else if(item==3){
                           if(option==1){
                               editn(preid, 3);
                           }else{
                               editinfoins(preid, 3);
                           }
                       }else if(item==4){
                           if(option==1){
                               editn(preid, 4);
                           }else{
                               editinfoins(preid, 4);
                           }
                       }else if(item==5){
                           if(option==1){
                               editn(preid, 5);
                           }else{
                               editinfoins(preid, 5);
                           }
                       }else if(item==6){
                           if(option==1){
                               editn(preid, 6);
                           }else{
                               editinfoins(preid, 6);
                           }
                       }
	                }
		});
		build.show();
	}
	
	/**
	 * Opens an editor prefilled with the preset's current info text in language lang. The fetch
	 * happens before the dialog is built, so the UI waits on the request; on failure the text is
	 * null.
	 */
	private void editinfoins(final String lib, final int lang){
        AlertDialog.Builder editwindow = new AlertDialog.Builder(BasicLibraryManagement.this);
        editwindow.setTitle(namelist.get(playidlist.indexOf(lib)).toString());
		// Here lang is the parameter, the language being edited, not the UI language in the field.
		String info = getinfobasic(lib, lang);
        editwindow.setMessage(info);
        final EditText input = new EditText(BasicLibraryManagement.this);
        input.setText(info);
        input.setInputType(InputType.TYPE_CLASS_TEXT);      
        editwindow.setView(input);
        editwindow.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	String newinfo = input.getText().toString();
            	// The text is sent exactly as typed, with no trimming or empty check.
            	editinfo(lib,newinfo,lang);
            }
        });
        editwindow.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
         editinfowindow = editwindow.create();
         editinfowindow.show();
    }
	
	/**
	 * Posts a new info text for one preset and language. A reply with confirmvalue "1" counts as
	 * success; any other value shows the connection-error toast, and an unparsable reply is only
	 * logged.
	 */
	private void editinfo(String preid, String info, int lang){
    	String response="fail";
    	try{
            JSONObject postData = new JSONObject();
            postData.put("presetid", preid);
            postData.put("info", info);
            postData.put("lang", String.valueOf(lang));
            response = RequestHandler.sendPost("https://www.presetlibrary.example/basiclibrary/infoupdate.php", postData);
        }catch (Exception e){}
        if(response.equals("fail")){
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
        	try{
        		JSONObject json = new JSONObject(response);
        		String value = json.getString("confirmvalue");
        		// The server answers with a string, so the comparison is on "1" and not on a
        		// number.
        		if(value.equals("1")){
            	    Toast.makeText(getApplicationContext(), getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
            	    // Restarting with the same intent re-runs onCreate, which reloads the list and
            	    // resets the filter to "all".
            	    Intent intent = getIntent();
                    finish();
            	    startActivity(intent);
        		}else{
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        		}
    	   }catch (JSONException e) {
               e.printStackTrace();
    	   }
        }
    }

    /**
     * Returns the preset's info text in the given language, or null after a failed request or a
     * reply without "info"; a toast is shown only in the request-failure case.
     */
    private String getinfobasic(String presetid, int lang) {
        //connection
        String response = "fail";
    	try{
            JSONObject postData = new JSONObject();
            postData.put("presetid", presetid);
            postData.put("lang", String.valueOf(lang));
            response = RequestHandler.sendPost("https://www.presetlibrary.example/basiclibrary/getinfo.php", postData);
        }catch (Exception e){}
        if(response.equals("fail")){
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
        	try{
                JSONObject json = new JSONObject(response);
                return json.getString("info");
    	   }catch (JSONException e) {
               e.printStackTrace();
    	   }
        }
        // Reached on every failure path, so callers must accept a null result.
        return null;
    }
	
	/**
	 * Same flow as editinfoins but for the name: it fetches the current name for the language,
	 * prefills it, and saves through editname.
	 */
	private void editn(final String lib, final int lang){
        AlertDialog.Builder editwindow = new AlertDialog.Builder(BasicLibraryManagement.this);
        editwindow.setTitle(getResources().getString(R.string.editname));
		String currentname = getnamebasic(lib, lang);
        editwindow.setMessage(currentname);
        final EditText input = new EditText(BasicLibraryManagement.this);
        input.setText(currentname);
        input.setInputType(InputType.TYPE_CLASS_TEXT);      
        editwindow.setView(input);
        editwindow.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	String newname = input.getText().toString();
            	editname(lib,newname,lang);
            }
        });
        editwindow.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
        editnamewindow = editwindow.create();
         editnamewindow.show();
    }
	
	/**
	 * Posts a new name for one preset and language, with the same confirmvalue handling and
	 * activity restart as editinfo.
	 */
	private void editname(String preid, String name, int lang){
        String response = "fail";
    	try{
            JSONObject postData = new JSONObject();
            postData.put("presetid", preid);
            postData.put("name", name);
            postData.put("lang", String.valueOf(lang));
            response = RequestHandler.sendPost("https://www.presetlibrary.example/basiclibrary/nameupdate.php", postData);
        }catch (Exception e){}
        if(response.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
        	try{
        		JSONObject json = new JSONObject(response);
        		String value = json.getString("confirmvalue");
        		if(value.equals("1")){
            	    Toast.makeText(getApplicationContext(), getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
            	    Intent intent = getIntent();
                    finish();
            	    startActivity(intent);
        		}else{
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        		}
    	   }catch (JSONException e) {
               e.printStackTrace();
    	   }
        }
    }
	
	/**
	 * Returns the preset's name in the given language from the server, or null after a failure;
	 * its error handling mirrors getinfobasic.
	 */
	private String getnamebasic(String presetid, int lang) {
        //connection
        String response = "fail";
        try{
            JSONObject postData = new JSONObject();
            postData.put("presetid", presetid);
            postData.put("lang", String.valueOf(lang));
            response = RequestHandler.sendPost("https://www.presetlibrary.example/basiclibrary/getname.php", postData);
        }catch (Exception e){}
        if(response.equals("fail")){
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
        	try{
                JSONObject json = new JSONObject(response);
                return json.getString("name");
    	   }catch (JSONException e) {
               e.printStackTrace();
    	   }
        }
        return null;
    }
	
	/**
	 * Asks the server to delete one preset and, on confirmvalue "1", restarts the screen so the
	 * list reloads without it.
	 */
	private void deletefun(String preid){
        //connection
        String response = "fail";
        try{
            JSONObject postData = new JSONObject();
            postData.put("presetid", preid);
            response = RequestHandler.sendPost("https://www.presetlibrary.example/basiclibrary/basicdel.php", postData);
        }catch (Exception e){}
        if(response.equals("fail")){
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
        	try{
        		JSONObject json = new JSONObject(response);
        		String value = json.getString("confirmvalue");
        		if(value.equals("1")){
        			// The name is still found because the lists are not rebuilt until the restart
        			// below, so preid is still in playidlist.
        			String nam = namelist.get(playidlist.indexOf(preid)).toString();
            	    Toast.makeText(getApplicationContext(), nam+" "+getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT).show();
            	    Intent in = getIntent();
                    finish();
            	    startActivity(in);
        		}else{
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        		}
    	   }catch (JSONException e) {
               e.printStackTrace();
    	   }
        }
	}
	
	/**
	 * Rebuilds the row maps from the parallel lists and binds them to the list view. It indexes
	 * namelist and playtypelist by positions of playidlist, so each must be at least as long as
	 * playidlist.
	 */
	private void listcreate(){
        //list of file
        
        listlist.clear();
        // Creating a new map each time matters: reusing one map would make every row show the last
        // preset.
        for(int i=0;i<playidlist.size();i++){
                listmap = new HashMap<String,String>();
                listmap.put("name", namelist.get(i).toString());
                listmap.put("id", playidlist.get(i).toString());
                listmap.put("type", playtypelist.get(i).toString());
                listlist.add(listmap);
        }
        list_viewcate = (ListView)findViewById(R.id.listview2);
        // The from/to arrays bind "name" and "id", but getView below inflates its own row and sets
        // only the name text, so the number view keeps whatever the layout or a recycled row
        // holds.
        SimpleAdapter adapter =  new SimpleAdapter(this, listlist, R.layout.row_listincludenumber, 
        		new String[] {"name","id"}, new int[] {R.id.list,R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses the recycled row when one is given and inflates the row layout only
                    // when there is none.
                    if(convertView == null)
                       convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null); 
                    String list_namestring = listlist.get(position).get("name");
                    String type = listlist.get(position).get("type");
                    // Types 1 to 4 and 6 get a short tool prefix; type 0, type 5 and any other
                    // value show the bare name.
                    if(type.equals("1")){
                        list_namestring = "[RStar] "+list_namestring;
                    }else if(type.equals("2")){
                        list_namestring = "[Light Al.] "+list_namestring;
                    }else if(type.equals("3")){
                        list_namestring = "[VNStar] "+list_namestring;
                    }else if(type.equals("4")){
                        list_namestring = "[LPanel] "+list_namestring;
                    }else if(type.equals("6")){
                        list_namestring = "[ÆNA Wand] "+list_namestring;
                    }
                    TextView t_list = (TextView)convertView.findViewById(R.id.list);
                    t_list.setText(list_namestring);
                    return convertView;
            }
        };
        list_viewcate.setAdapter(adapter);
        // Sums padding, each row's measured height and the dividers so that the list can be sized
        // to its whole content.
        int totalHeight = list_viewcate.getPaddingTop() + list_viewcate.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, list_viewcate);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A measure spec of 0 is UNSPECIFIED with size 0, so each row reports its natural
            // height.
            listItem.measure(0, 0);
            // Get total height of all items.
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list_viewcate.getLayoutParams();
        // Example: padding 8+8, three rows of 48 and divider 2 give 16+144+2*2 = 164. With no
        // rows, count-1 is -1, so one divider height is subtracted from the padding.
        int height = totalHeight + (list_viewcate.getDividerHeight() * (list_viewcate.getCount() - 1));
        params.height = height;
        list_viewcate.requestLayout();
        list_viewcate.setOnItemClickListener
        (
                new AdapterView.OnItemClickListener()
                {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                        {
							// Reads the id from the row map at the tapped position; properties
							// then maps it back to list positions with indexOf.
							String id_name = listlist.get(position).get("id").toString();
                        	properties(id_name);
                        }
                }
       );
        // Forces the visible rows to redraw with the new adapter data.
        list_viewcate.invalidateViews();
        //list of file
	}
	
	/**
	 * Loads one preset's description and element lists from the server into desforlist and the
	 * element* fields. Locals start as "[]", so a failed request leaves all five element lists
	 * empty.
	 */
	private void predetail(String basicid){
		//connection
		String response = "fail";
		String elementid = "[]";
		String elementmin = "[]";
		String elementsec = "[]";
		String elementfunc = "[]";
		String elementcolor = "[]";
        try{
            JSONObject postData = new JSONObject();
            postData.put("basicid", basicid);
            postData.put("lang", String.valueOf(lang));
            response = RequestHandler.sendPost("https://www.presetlibrary.example/basiclibrary/basiclibrarylist.php", postData);
        }catch (Exception e){}
        if(response.equals("fail")){
        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
        	try{
        		JSONObject json = new JSONObject(response);
        		// Assigned first, so a reply that has "des" but lacks a later key still updates
        		// the description.
        		desforlist = json.getString("des");
        		elementid = json.getString("elementid");
        		elementmin = json.getString("elementmin");
        		elementsec = json.getString("elementsec");
        		elementfunc = json.getString("elementfunc");
        		elementcolor = json.getString("elementcolor");
        	}catch (JSONException e) {
                // On a parse error only elementid is reset; the other strings may already hold
                // values, but initiatePopupWindow loops over elementlist, so an empty elementlist
                // yields no rows.
                elementid = "[]";
                e.printStackTrace();
        	}
        }
        //connection
        //element list
        elementlist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(elementid);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	elementlist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//element list
		//elementmin
		elementminlist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(elementmin);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	elementminlist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//elementmin
		//elementsec
		elementseclist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(elementsec);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	elementseclist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//elementsec
		//elementfunc
		elementfunclist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(elementfunc);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	elementfunclist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//elementcolor
		elementcolorlist = new ArrayList<String>();
        try{
		JSONArray jArray = new JSONArray(elementcolor);
		              	for(int i = 0; i < jArray.length(); i++){
		                    	String jStr = jArray.getString(i);
		                    	elementcolorlist.add(jStr);
		        }
        }catch (JSONException e) {
			e.printStackTrace();
		}
		//elementcolor
	}
	
	/**
	 * Shows a near-full-screen popup with a preset's name, description and element rows. It reads
	 * the type and name by the preset's position, calls predetail synchronously, and then builds
	 * row maps from the element lists.
	 */
	@SuppressWarnings("rawtypes")
	private void initiatePopupWindow(final String basicid) {
		// typepre decides how each row below is labelled and coloured; it is final so that the
		// adapter's inner class can read it.
		final String typepre = playtypelist.get(playidlist.indexOf(basicid)).toString();
		String name = namelist.get(playidlist.indexOf(basicid)).toString();
		// Must run before the loop, which reads the element lists that predetail fills.
		predetail(basicid);
        @SuppressWarnings("unchecked")
		final ArrayList<HashMap<String, String>> elementprelist = new ArrayList<HashMap<String, String>>();
        // Indexes the min, sec, function and color lists by positions of elementlist, so every one
        // must be at least as long.
        for(int i=0;i<elementlist.size();i++){
                HashMap<String, String> listmap = new HashMap<String,String>();
                listmap.put("eleid", elementlist.get(i).toString());
                listmap.put("elemin", elementminlist.get(i).toString());
                listmap.put("elesec", elementseclist.get(i).toString());
                listmap.put("elelas", elementfunclist.get(i).toString());
                listmap.put("elecol", elementcolorlist.get(i).toString());
                elementprelist.add(listmap);
        }
        try {
            android.view.LayoutInflater layoutInflater
            	= (android.view.LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.screen_popuppreset, (ViewGroup) findViewById(R.id.popup_elementpreset));
            // The popup is inset 50 px in each dimension, e.g. a 1080 by 1920 screen gives 1030 by
            // 1870; true makes it focusable so it takes input.
            pwindo = new PopupWindow(popupView, swidth-50, sheight-50, true);
            pwindo.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            TextView txtView = (TextView) popupView.findViewById(R.id.txtView);
            txtView.setText(name);
            LinearLayout layowner = (LinearLayout)popupView.findViewById(R.id.layowner);
            LinearLayout laydownload = (LinearLayout)popupView.findViewById(R.id.laydownload);
            // The shared popup layout also has owner, remark and download sections, which this
            // screen hides.
            layowner.setVisibility(View.GONE);
            laydownload.setVisibility(View.GONE);
            TextView rem = (TextView)popupView.findViewById(R.id.rem);
            TextView remh = (TextView)popupView.findViewById(R.id.rem_h);
            rem.setVisibility(View.GONE);
            remh.setVisibility(View.GONE);
            TextView downt = (TextView)popupView.findViewById(R.id.downt);
            TextView dh = (TextView)popupView.findViewById(R.id.download_h);
            downt.setVisibility(View.GONE);
            dh.setVisibility(View.GONE);
            TextView des = (TextView) popupView.findViewById(R.id.des);
            des.setText(desforlist);
            ListView list_viewcate2 = (ListView)popupView.findViewById(R.id.listview5);
            @SuppressWarnings("unchecked")
    		SimpleAdapter adapter =  new SimpleAdapter(this, elementprelist, R.layout.row_listincludenumber, 
    		      new String[] {"eleid","elemin"}, new int[] {R.id.list,R.id.num}) {
    		       @Override
    		       public View getView(int position, View convertView, ViewGroup parent) {
    		               if(convertView == null){
    		                  convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null);
    		               }
    		               // getname opens the local element database on each getView call, and
    		               // type-2 rows open it a second time through getcolor.
    		               String name = getname(elementprelist.get(position).get("eleid"));
    		               String colorcode = null;
    		               TextView t_list = (TextView)convertView.findViewById(R.id.list);
    		               t_list.setText(name);
    		               // Type 1 maps function codes 1 to 7 to fixed colors; other codes leave
    		               // colorcode null.
    		               if(typepre.equals("1")){
    		            	   if(elementfunclist.get(position).equals("1")){
	                              colorcode = "#ffffff";
	                           }else if(elementfunclist.get(position).equals("2")){
	                        	   colorcode = "#ff0000";
	                           }else if(elementfunclist.get(position).equals("3")){
	                        	   colorcode = "#00ff00";
	                           }else if(elementfunclist.get(position).equals("4")){
	                        	   colorcode = "#0000ff";
	                           }else if(elementfunclist.get(position).equals("5")){
	                        	   colorcode = "#ffff00";
	                           }else if(elementfunclist.get(position).equals("6")){
	                        	   colorcode = "#ff00ff";
	                           }else if(elementfunclist.get(position).equals("7")){
	                        	   colorcode = "#00ffff";
	                           }
    		               }else if(typepre.equals("2")){
    		            	   // Type 2 appends the "elelas" value followed by "Hz" to the name
    		            	   // and takes the color from column 8 of the local element table.
    		            	   t_list.setText(name+" "+elementprelist.get(position).get("elelas")+" Hz");
    		            	   colorcode = getcolor(elementprelist.get(position).get("eleid"));
	                           }else if(typepre.equals("4")){
	                        	   // Type 4 colors only function codes 1 to 3.
	                        	   if(elementfunclist.get(position).equals("1")){
			                              colorcode = "#ff0000";
			                           }else if(elementfunclist.get(position).equals("2")){
			                        	   colorcode = "#ffa800";
			                           }else if(elementfunclist.get(position).equals("3")){
			                        	   colorcode = "#fff000";
			                           }
	                           }else if(typepre.equals("6")){
	                        	   // Type 6 uses the element's stored color, swapping pure black
	                        	   // for a fixed substitute color.
	                        	   String colorrr = elementcolorlist.get(position);
	  		            	   if(colorrr.equals("#000000")){
	  		            		   colorrr = "#c8af7b";
	  		            	   }
	  		            	   // Appends a label for function codes 1 to 15; any other code gives
	  		            	   // empty parentheses, e.g. code 16 shows "name()".
	  		            	   t_list.setText(name+"("+
	  		            			   (elementfunclist.get(position).equals("1")?"FULL":
	  		            				   elementfunclist.get(position).equals("2")?"NIR":
	  		            					   elementfunclist.get(position).equals("3")?"RED":
	  		            						   elementfunclist.get(position).equals("4")?"VIOLET":
	  		            							   elementfunclist.get(position).equals("5")?"NIR&RED":
	  		            								   elementfunclist.get(position).equals("6")?"RED&VIOLET":
	  		            									   elementfunclist.get(position).equals("7")?"NIR&VIOLET":
	  		            										   elementfunclist.get(position).equals("8")?"NIR&RED&VIOLET":
	  		            											   elementfunclist.get(position).equals("9")?"SCALAR WAVE":
	  		            												   elementfunclist.get(position).equals("10")?"NIR&SCAL":
	  		            													   elementfunclist.get(position).equals("11")?"RED&SCAL":
	  		            														   elementfunclist.get(position).equals("12")?"VIOLET&SCAL":
	  		            															   elementfunclist.get(position).equals("13")?"NIR&RED&SCAL":
	  		            																   elementfunclist.get(position).equals("14")?"RED&VIOLET&SCAL":
	  		            																   elementfunclist.get(position).equals("15")?"NIR&VIOLET&SCAL":"")+")");
	  		            	   colorcode = colorrr;
			      	           }
                           // A separate if rather than a further else-if; since typepre holds one
                           // value, it cannot clash with the branches above.
                           if(typepre.equals("3")){
                        	   if(elementfunclist.get(position).equals("1")){
	                              colorcode = "#ff00ff";
	                           }else if(elementfunclist.get(position).equals("2")){
	                        	   colorcode = "#0000ff";
	                           }else if(elementfunclist.get(position).equals("3")){
	                        	   colorcode = "#ff0000";
	                           }
                           }
                           TextView t_num = (TextView)convertView.findViewById(R.id.num);
                           // Shows minutes and seconds as "min : sec", for example "3 : 30".
                           t_num.setText(elementprelist.get(position).get("elemin")
                        		   	+" : "+elementprelist.get(position).get("elesec"));
                           // colorcode stays null for a type such as 0 or 5, or a function code
                           // outside the listed ones. Color.parseColor throws for null, so such
                           // rows keep the default text color.
                           if(colorcode != null){
                               t_num.setTextColor(Color.parseColor(colorcode));
                               t_list.setTextColor(Color.parseColor(colorcode));
                           }
    		               return convertView;
                       }
    		     };
    		list_viewcate2.setAdapter(adapter);
            list_viewcate2.setItemsCanFocus(false);
            // Same full-height sizing as in listcreate, applied to the popup's element list.
            int totalHeight = list_viewcate2.getPaddingTop() + list_viewcate2.getPaddingBottom();
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, list_viewcate2);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(0, 0);
                // Get total height of all items.
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = list_viewcate2.getLayoutParams();
            int height = totalHeight + (list_viewcate2.getDividerHeight() * (list_viewcate2.getCount() - 1));
            params.height = height;
            list_viewcate2.requestLayout();
            btnClosePopup = (Button) popupView.findViewById(R.id.btn_close_popup);
            // Shares the field listener, which dismisses whatever popup pwindo last referred to.
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            downloadbtnpop = (Button) popupView.findViewById(R.id.btn_download_popup);
            // The popup's download button is hidden on this screen.
            downloadbtnpop.setVisibility(View.GONE);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Relies on pwindo having been set by initiatePopupWindow before this button can be clicked.
	 */
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    
    /**
     * Looks up an element's name in the local library database; it returns column 2 of the last
     * matching row, or null when none matches or the query fails.
     */
    private String getname(String elementid){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String namestring=null;
        try{
        // The id is bound as a LIKE pattern, so without wildcards it matches ASCII
        // case-insensitively, and a "%" or "_" in the id would act as a wildcard.
        cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] {elementid});
        cursor_library.moveToFirst();
        if (cursor_library != null ) {
        	if  (cursor_library.moveToFirst()) {
                do {
                	// The loop overwrites on each row, so with several matches the last one wins.
                	namestring = cursor_library.getString(2);
                } while (cursor_library.moveToNext());
                }
        }
        }catch (SQLiteException e) {
        	  Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            // The cursor and the database are closed on every path, so each call opens a fresh
            // helper and connection.
            cursor_library.close();
            sql_library.close();
        }
        return namestring;
    }

	/**
	 * Lets the user choose which tool's saved lists to upload; the picked index is the tool type
	 * code.
	 */
	private void createtoolpop(){
        //need tool select
        AlertDialog.Builder build = new AlertDialog.Builder(BasicLibraryManagement.this);
        build.setTitle("Preset Tools Selection");
        build.setItems(opttool, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                // The index matches opttool order and is used unchanged as the session_list type
                // and the uploaded playtype.
                createpopup(item);
            }
        });
        build.show();
        //need tool select
    }

    /**
     * Collects the saved lists of one tool type for the current session from the local
     * session_list table and offers them for upload, or toasts when none exist.
     */
    private void createpopup(int item){
        // Both collections are cleared first so that titles from an earlier tool choice do not
        // linger.
        optlist = new CharSequence[]{};
        elementslibid.clear();
        elementslib.clear();
        //read the saved lists of this tool from the database
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try{
            // The session id and type are placed into the SQL text as quoted values rather than
            // bound arguments.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='"+sessionid+"' AND type='"+String.valueOf(item)+"'",null);
            session_cursor.moveToFirst();
            if (session_cursor != null ) {
                if  (session_cursor.moveToFirst()) {
                    do {
                        String saveitle = session_cursor.getString(2);
                        //get the savelistid
                        String savetitle_id = session_cursor.getString(0);
                        //get the savelistid
                        //add savetitle in library
                        elementslibid.add(savetitle_id);
                        elementslib.add(saveitle);
                        //add savetitle in library
                    } while (session_cursor.moveToNext());
                }
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            session_cursor.close();
            session_db.close();
        }
        // The array copy is what listtobasic shows, and its order matches elementslibid.
        optlist = elementslib.toArray(new CharSequence[elementslib.size()]);

        // Zero rows, including after a query error, lead to the "no preset" toast instead of a
        // menu.
        if (elementslib.size()!=0){
            listtobasic(item);
        }else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nopreset), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the saved lists for one tool; a pick maps by position to the id and title collected by
     * createpopup.
     */
    private void listtobasic(final int type) {
        AlertDialog.Builder build = new AlertDialog.Builder(BasicLibraryManagement.this);
        build.setTitle(opttool[type]);
        build.setItems(optlist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                //first get the save list id
                String savelistid = elementslibid.get(item).toString();
                String name = elementslib.get(item).toString();
                confirmtoadd(savelistid,name,type);
            }
        });
        build.show();
    }

    /**
     * Asks the user to confirm uploading the named saved list; yes calls addtoserver with the list
     * id and tool type.
     */
    private void confirmtoadd(final String savelistid,String name, final int type) {
        AlertDialog.Builder delwindow = new AlertDialog.Builder(BasicLibraryManagement.this);
        delwindow.setTitle(getResources().getString(R.string.basiclibrary));
        delwindow.setMessage(getResources().getString(R.string.confirmtoadd)+" "+name+"?");
        delwindow.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A JSONException from building the request is only logged, with no toast.
                    addtoserver(savelistid,type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        delwindow.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog deledia = delwindow.create();
        deledia.show();
    }

    /**
     * Builds a preset from the local session tables and posts it to the library. It reads the
     * title and description from session_list, then element rows from session_element, and sends
     * them as JSON-array strings; on confirmvalue "1" it reloads the list in place.
     */
    private void addtoserver(String savelistid, final int type) throws JSONException {
        String presetn= null;
        String presetdes= null;
        ArrayList<String> elementid = new ArrayList<String>();
        ArrayList<String> elementmin = new ArrayList<String>();
        ArrayList<String> elementsec = new ArrayList<String>();
        ArrayList<String> elementlaser = new ArrayList<String>();
        ArrayList<String> elementcolor = new ArrayList<String>();

        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try{
            // With several matching rows, the last one's title (column 2) and description (column
            // 8) win.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list where savelist_id='"+savelistid+"'",null);
            session_cursor.moveToFirst();
            if (session_cursor != null ) {
                if  (session_cursor.moveToFirst()) {
                    do {
                        presetn = session_cursor.getString(2);
                        presetdes = session_cursor.getString(8);
                    } while (session_cursor.moveToNext());
                }
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            session_cursor.close();
            session_db.close();
        }
        // An empty or missing description becomes the localized "no description" text before
        // sending.
        if (presetdes==null || presetdes.isEmpty()){
            presetdes = getResources().getString(R.string.nodescription);
        }
        //get the element list from save list id
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
        try{
            // Reads columns 0, 4, 5, 6 and 10 of each element row into five lists kept in row
            // order.
            session_cursor = session_db.rawQuery("SELECT * FROM session_element where savelist_id='"+savelistid+"'",null);
            session_cursor.moveToFirst();
            if (session_cursor != null ) {
                if  (session_cursor.moveToFirst()) {
                    do {
                        elementid.add(session_cursor.getString(0));
                        elementmin.add(session_cursor.getString(4));
                        elementsec.add(session_cursor.getString(5));
                        elementlaser.add(session_cursor.getString(6));
                        elementcolor.add(session_cursor.getString(10));
                    } while (session_cursor.moveToNext());
                }
            }
        }catch (SQLiteException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            session_cursor.close();
            session_db.close();
        }
        //get the element list from save list id
        JSONArray elementid2 = new JSONArray(elementid);
        JSONArray elementmin2 = new JSONArray(elementmin);
        JSONArray elementsec2 = new JSONArray(elementsec);
        JSONArray elementlaser2 = new JSONArray(elementlaser);
        JSONArray elementcolor2 = new JSONArray(elementcolor);

        //upload to server
        String response = "fail";
        try{
            JSONObject postData = new JSONObject();
            // The tool index from createtoolpop becomes the preset type; burst and interval are
            // sent as "0".
            postData.put("playtype", String.valueOf(type));
            postData.put("brust", String.valueOf(0));
            postData.put("interval", String.valueOf(0));
            // If no session_list row matched, presetn is still null, and org.json's put removes
            // the key rather than storing null.
            postData.put("presetname", presetn);
            postData.put("presetdes",presetdes);
            postData.put("elementid", String.valueOf(elementid2.toString()));
            postData.put("elementmin", String.valueOf(elementmin2.toString()));
            postData.put("elementsec", String.valueOf(elementsec2.toString()));
            postData.put("elementlaser", String.valueOf(elementlaser2.toString()));
            postData.put("elementcolor", String.valueOf(elementcolor2.toString()));
            response = RequestHandler.sendPost("https://www.presetlibrary.example/basiclibrary/addnewpreset.php", postData);
        }catch (Exception e){}
        if(response.equals("fail")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
        }else{
            try{
                JSONObject json = new JSONObject(response);
                String value = json.getString("confirmvalue");
                if(value.equals("1")){
                    // Refreshes with the current filter, so a new preset of a different type than
                    // the selected filter does not appear until the filter changes.
                    connecttoserver();
                    list_viewcate.invalidateViews();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();

                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
                }
            }catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT).show();
            }
        }
        //upload to server
    }
    
    /**
     * Same lookup as getname but returns column 8, the color used for type-2 rows, or null when no
     * row matches.
     */
    private String getcolor(String elementid){
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        String colorh=null;
        try{
        cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] {elementid});
        cursor_library.moveToFirst();
        if (cursor_library != null ) {
        	if  (cursor_library.moveToFirst()) {
                do {
                	// The last matching row's value is the one returned.
                	colorh = cursor_library.getString(8);
                } while (cursor_library.moveToNext());
                }
        }
        }catch (SQLiteException e) {
        	  Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }
        finally {
            cursor_library.close();
            sql_library.close();
        }
        return colorh;
    }
}
