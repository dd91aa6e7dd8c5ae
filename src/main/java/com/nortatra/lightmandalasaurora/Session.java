/*
 * Lists the stored sessions from session_info as "name (time)" labels in a filterable list.
 * Tapping a row opens SessionInfo for that session, and a long-press menu deletes it. sessionlist
 * holds one map per row, and sessiontolist holds the matching label at the same index, because
 * both are filled from the same rows in the same order. The adapter shows those labels. Filtered
 * positions are mapped back to that shared index through FilteredRow before either list is read.
 * The bottom buttons and the back key each finish this activity and start another screen.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Session extends Activity {
 
	private ListView list_viewcate = null;
    private EditText inputSearch;
    private ArrayList<HashMap<String, String>> sessionlist = new  ArrayList<HashMap<String, String>>();
    /**
     * Replaced with a new map for every row. Without that, every list entry would be the same map
     * and hold the last row's values.
     */
    private HashMap<String, String> sessionmap = new HashMap<String, String>();
    private ArrayList<String> sessiontolist = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
	private SQLiteDatabase session_db;
	private Cursor session_cursor;
    private DbHelperSession session_helper;
    private int lang;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Keeps the soft keyboard hidden when the screen opens, although the search field is
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences langset = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = langset.getInt("language", 0);
		Configuration conf = new Configuration();
		// Same index-to-locale mapping as the other screens. A value outside 0 to 6 sets no
		// locale.
		if (lang == 0) {
			conf.locale = Locale.ENGLISH;
		} else if (lang == 1) {
			conf.locale = new Locale("zh", "TW");
		} else if (lang == 2) {
			conf.locale = Locale.JAPANESE;
		} else if (lang == 3) {
			conf.locale = new Locale("ru", "RU");
		} else if (lang == 4) {
			conf.locale = new Locale("hu", "HU");
		} else if (lang == 5) {
			conf.locale = new Locale("vi", "VN");
		} else if (lang == 6) {
			conf.locale = Locale.CHINESE;
		}
		Resources resources = getResources(); 
		resources.updateConfiguration(conf, null); 
        setContentView(R.layout.activity_session);

        // connect database
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {
    		session_cursor = session_db.rawQuery("SELECT * FROM session_info", null);
    		session_cursor.moveToFirst();
            if (session_cursor != null && session_cursor.moveToFirst()) {
                do {
                	sessionmap = new HashMap<String, String>();
                    String sessionid = session_cursor.getString(0);
                    String firstname = session_cursor.getString(1);
                    // The label name is column 2, a space, then column 1. Example: columns 1 = "X"
                    // and 2 = "Y" give "Y X".
                    String fullname = (session_cursor.getString(2)+" "+firstname);
                    sessionmap.put("name", fullname);  
                    sessionmap.put("session_id", sessionid); 
                    // Column 10 is the last-time value shown in brackets after the name.
                    sessionmap.put("lasttime", session_cursor.getString(10));
                    sessionlist.add(sessionmap);
    			 } while (session_cursor.moveToNext());
    		  }   
        
        } catch (SQLiteException ex) {
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}finally{
			if (session_cursor != null) {
				session_cursor.close();
			}
			session_db.close();
		}

        list_viewcate =  (ListView) findViewById(R.id.listview);
        for(int i=0 ; i<sessionlist.size() ; i++){
            String contacts = sessionlist.get(i).get("name"); 
            String lasttime = sessionlist.get(i).get("lasttime");
            // The label joins the name and time with a no-break space. The label text is later
            // used to find the row again, counting earlier identical labels to tell them apart.
            sessiontolist.add(contacts+"\u00A0"+"("+lasttime+")");
         }
		String[] myListAsArray = sessiontolist.toArray(new String[0]);
        // The adapter gets its own array copy of the labels. Filtering changes what it shows, not
        // sessiontolist.
        adapter = new ArrayAdapter<String>(this,R.layout.row_list,R.id.list, myListAsArray);
        list_viewcate.setAdapter(adapter);
        int totalHeight = list_viewcate.getPaddingTop() + list_viewcate.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++)
        {
             View listItem = adapter.getView(i, null, list_viewcate);
             if (listItem instanceof ViewGroup)
                 listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
             listItem.measure(0, 0);
             totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams lp = list_viewcate.getLayoutParams();
        // The summed row height is doubled before the dividers are added. Example: padding 0, 2
        // rows of 60 px and a 1 px divider give 120*2+1 = 241.
        lp.height = totalHeight*2 + (list_viewcate.getDividerHeight() * (list_viewcate.getCount() - 1));
        list_viewcate.requestLayout();

        inputSearch = (EditText) findViewById(R.id.search);
        inputSearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                Session.this.adapter.getFilter().filter(cs);   
            }
             
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
             
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // Long-pressing a row opens the menu from onCreateContextMenu, and the choice goes to
        // onContextItemSelected.
        registerForContextMenu(list_viewcate);
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
            	// The result is used as an index into sessionlist, which stays valid because
            	// sessionlist and sessiontolist share the same row order.
            	int sessionaptid = FilteredRow.indexOf(adapter, position, sessiontolist);
            	HashMap<String, String> selecttoedit =  sessionlist.get(sessionaptid);
            	// The id is stored as a string and parsed here. A non-numeric value would throw
            	// NumberFormatException.
            	int sessionid = Integer.parseInt(selecttoedit.get("session_id").toString());
        		finish();
				Intent goToNextActivity = new Intent(Session.this, SessionInfo.class);
				goToNextActivity.putExtra("session_id", sessionid);
				Session.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change); 
				startActivity(goToNextActivity);	
            }
        });

		/**
		 * button at the bottom of the page
		 */
		ImageButton btn1 = (ImageButton) findViewById(R.id.imageButton1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
				Session.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				Intent goToNextActivity = new Intent(Session.this, MainLanding.class);
				startActivity(goToNextActivity);

            

			}
		});
		ImageButton btn2 = (ImageButton) findViewById(R.id.imageButton2);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Session.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				Intent goToNextActivity = new Intent(Session.this,
						MainActivity.class);
	 			startActivity(goToNextActivity);
			}							
		});
		
		final ImageButton btn3 = (ImageButton) findViewById(R.id.imageButton3); 
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Session.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				Intent goToNextActivity = new Intent(Session.this, SessionProfile.class);
				startActivity(goToNextActivity);			

			}
		});

		final ImageButton btn4 = (ImageButton) findViewById(R.id.imageButton4);
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); 
	            Intent goToNextActivity = new Intent(Session.this, MainSetting.class);
	            Session.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	            startActivity(goToNextActivity);	
   

			}
		});

		// Go to session creation page
		final ImageButton btn5 = (ImageButton) findViewById(R.id.imageButton5);
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); 
	            Intent goToNextActivity = new Intent(Session.this, Sessioncreate.class);
	            Session.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	            startActivity(goToNextActivity);	
   
			}
		});
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row's position in the adapter as currently filtered.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;
        
        int sessionaptid = FilteredRow.indexOf(adapter, listPosition, sessiontolist);
    	HashMap<String, String> selecttoedit =  sessionlist.get(sessionaptid);
    	String sessionid2 = selecttoedit.get("session_id").toString();
		//connect database
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
	try{
		// Whichever menu item is chosen, only the session_info row with that id is deleted.
		session_db.delete("session_info", "session_id=?", new String[]{sessionid2});
	}catch(SQLiteException e){
		Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
		}
	finally{
		session_db.close();
	    // Restarting with the same intent rebuilds the list from the database. Being in finally,
	    // this also runs after a failed delete.
	    Intent intent = getIntent();
	    finish();
	    startActivity(intent);
	}
        return super.onContextItemSelected(item);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
      MenuInflater inflater = getMenuInflater();
      // The menu entries come from the myconmenu resource.
      inflater.inflate(R.menu.myconmenu, menu);
      super.onCreateContextMenu(menu, v, menuInfo);

    }
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event)  {  
            // Back leaves for MainLanding, the same target as the first bottom button, and the
            // event is still passed on to the superclass.
            if(keyCode==KeyEvent.KEYCODE_BACK)  
            { 
            	finish();
            	overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
               	Intent goToNextActivity = new Intent(Session.this, MainLanding.class);
            	startActivity(goToNextActivity);
               	
           }   
           return super.onKeyDown(keyCode, event);  
   } 
}
