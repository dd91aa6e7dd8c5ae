/*
 * Builds a Rainbow Star preset: the user picks a library list in a spinner, adds, replaces,
 * recolours or deletes elements of that list, and saves the result as a new session entry. Four
 * parallel lists (elements, elementlaser, elementsmin, elementssec) hold the preset, one index per
 * element. The ListView adapter and the dialog methods read and change these lists in place. The
 * checklist and time buttons hand the same lists as arrays to other activities. Those activities
 * can reopen this screen with returnval 1 to restore them. Saving writes one session_list row and
 * one session_element row per element, then closes the screen.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The four element lists must always have the same length, because the adapter, the delete button
 * and the save loop all use one index across them. elementslibid and elementslib are a second
 * parallel pair, and optlist is copied from elementslib, so a dialog item index also picks the
 * matching element id.
 */
public class RStarCreatePreset extends Activity {
	private ListView list_view1 = null;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library;
    private SQLiteDatabase sql_library;
    private DbHelperSession session_helper;
    private Cursor session_cursor;
    private SQLiteDatabase session_db;
    private ArrayList<String> elementslib = new ArrayList<String>();
    private ArrayList<String> elementslibid = new ArrayList<String>();
    private ArrayList<String> elements = new ArrayList<String>();
    private ArrayList<String> elementlaser = new ArrayList<String>();
    private ArrayList<String> elementsmin = new ArrayList<String>();
    private ArrayList<String> elementssec = new ArrayList<String>();
    private final ArrayList<String> myListname = new ArrayList<String>();
	private final ArrayList<String> myListid = new ArrayList<String>();
	private String groupid;
    private int curentposition=0;
    private String groupname;
    private String deseditre;
    private String list_id;
    private String nameshow;
    private String formattedDate;
    private EditText nameshow_h;
    private EditText desedit;
    private int session_id;
    private int returnvalu=0;
    private int lang;
    private String[] preelement;
    private String[] preelementlaser;
    private String[] preelementsmin;
    private String[] preelementssec;
    private CharSequence[] optlist; 
    private CharSequence[] optnon; 
    private CharSequence[] prporlist; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
   	    // Allows all thread operations, so the database queries in this class can run on the UI
   	    // thread, as they do in onCreate and in every getView call, without StrictMode penalties.
   	    android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy); 
		 
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // ----- GET LANGUAGE SELECTION -----
        SharedPreferences pref = getApplicationContext().getSharedPreferences(
                "setting", MODE_PRIVATE);
        // The language index defaults to 0 (English) when no setting is stored; a value outside 0
        // to 6 leaves config.locale unset.
        lang = pref.getInt("language", 0);

        Configuration config = new Configuration();

        if (lang == 0) { // english
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) { // TW
        	config.locale = new Locale("zh","TW");
        } else if (lang == 2) { // JP
        	config.locale = Locale.JAPANESE;	
        } else if (lang == 3) { // RUSSIAN
        	config.locale = new Locale("ru","RU");
        } else if (lang == 4) { // HUNGARY
        	config.locale = new Locale("hu","HU");
        } else if (lang == 5) { // VIETNAM
        	config.locale = new Locale("vi","VN");
        } else if (lang == 6) { // CHINA
        	config.locale = Locale.CHINESE;
        }
        // The configuration must be updated before any getString call below, so that the dialog
        // option labels and heading come out in the chosen language.
        getResources().updateConfiguration(config, null);
     // ----- GET LANGUAGE SELECTION -----
        
        optnon = new CharSequence[] {
        		getResources().getString(R.string.cwhite),
                getResources().getString(R.string.cred),
                getResources().getString(R.string.cgreen),
                getResources().getString(R.string.cblue),
                getResources().getString(R.string.cyellow),
                getResources().getString(R.string.cmagenta),
                getResources().getString(R.string.ccyan),
        };
        // The order must match popup: index 0 edits the element, and any other index opens the
        // light selection.
        prporlist = new CharSequence[] {
                getResources().getString(R.string.edit),
                getResources().getString(R.string.lightselection),
        };
        
        // Extras are filled either by the caller that opens a fresh preset or by the checklist and
        // time screens when they send the user back. list_id, when present, chooses the initial
        // spinner entry.
        Intent receivedIntent = getIntent();
        list_id = receivedIntent.getStringExtra("list_id"); // get listid
        returnvalu = receivedIntent.getIntExtra("returnval",0); 
        preelement = receivedIntent.getStringArrayExtra("preelement"); 
        preelementlaser = receivedIntent.getStringArrayExtra("preelementlaser");
        preelementsmin= receivedIntent.getStringArrayExtra("preelementsmin");
        preelementssec = receivedIntent.getStringArrayExtra("preelementssec");
        groupname = receivedIntent.getStringExtra("group_name"); // group name
        deseditre = receivedIntent.getStringExtra("desedit"); 
        // groupid is fixed, so the spinner only offers lists whose group_id matches "6", and
        // listsavetodb maps this value to session type 1.
        groupid="6";
        
        // With returnval 1 the preset is restored from the four arrays, indexed by the length of
        // preelement, so the other three arrays must be at least that long.
        if(returnvalu == 1) {
            for (int p = 0; p < preelement.length; p++) {
                    elements.add(preelement[p]);
                    elementlaser.add(preelementlaser[p]);
                    elementsmin.add(preelementsmin[p]);
                    elementssec.add(preelementssec[p]);
            }
        }
        setContentView(R.layout.activity_presetcre);
        TextView heading = (TextView) findViewById(R.id.heading);
        ((ImageView) findViewById(R.id.elemenetlogo)).setImageResource(R.drawable.icorstar);
    	heading.setText(getResources().getString(R.string.rainbowstar));
                
        //GET DATE
        final Calendar c = Calendar.getInstance();
	    // The creation time is captured once here, as zero-padded day-month-year and
	    // hours:minutes, and reused as the date of the saved session row.
	    formattedDate = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(c.getTime());
        
	    nameshow_h = (EditText) findViewById(R.id.elementcre);
	    nameshow_h.setText(groupname); 
	    nameshow=groupname;
	    desedit = (EditText) findViewById(R.id.listdes);
	    desedit.setText(deseditre);
	    
        
        SharedPreferences sesspref = getApplicationContext().getSharedPreferences(
                "session", MODE_PRIVATE);
        // session_id defaults to 0 when no session has been stored.
        session_id = sesspref.getInt("session_id", 0);
        
        Spinner listselection = (Spinner) findViewById(R.id.listselector); //spinner
        // spinnercreatelist must run first because it fills myListid, which the fallback branch
        // reads to load the elements of the first list.
        spinnercreatelist(groupid);
        if(list_id != null ){
                    createpopup(String.valueOf(list_id));
        }else{
            createpopup(myListid.get(0).toString());
        }
        
        // getView and getDropDownView only defer to the superclass, so the adapter behaves like a
        // plain ArrayAdapter over myListname.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, myListname) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listselection.setAdapter(dataAdapter);
        
        if(list_id != null ){
                // indexOf matches list_id against the ids loaded by spinnercreatelist;
                // curentposition must track the selection because save and both navigation buttons
                // read myListid at that index.
                int nn=myListid.indexOf(String.valueOf(list_id));
                listselection.setSelection(nn); // set the selection
                curentposition=nn;
        }else{
                listselection.setSelection(0);
        }

        // Choosing another list reloads only the selectable library elements and optlist; elements
        // already in the preset stay as they are, so the preset can mix elements from several
        // lists.
        listselection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                createpopup(myListid.get(position).toString());
                curentposition=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        final MyListAdapter list_adapter = new MyListAdapter();
        list_view1 = (ListView) findViewById(R.id.listview);
        list_view1.setAdapter(list_adapter);

        Button select = (Button) findViewById(R.id.select);
	 	select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					choosefromlist();
				}
		});
     	
        Button checklist = (Button) findViewById(R.id.checklist);
     	checklist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the edited name, description, the four element lists, the chosen list id
				// and the library ids and names to the checklist screen, then finishes this one,
				// which the checklist recreates with returnval set.
				Intent showDetailActivity = new Intent(RStarCreatePreset.this, PresetCreateChecklist.class);
	        	showDetailActivity.putExtra("group_id", groupid);
	        	showDetailActivity.putExtra("group_name", nameshow_h.getText().toString());
                showDetailActivity.putExtra("desedit", desedit.getText().toString());
                showDetailActivity.putExtra("celements",elements.toArray(new String[0]));
    	        showDetailActivity.putExtra("celementlaser",elementlaser.toArray(new String[0]));
    	        showDetailActivity.putExtra("celementsmin",elementsmin.toArray(new String[0]));
    	        showDetailActivity.putExtra("celementssec",elementssec.toArray(new String[0]));
    	        showDetailActivity.putExtra("listid", myListid.get(curentposition).toString());
    	        showDetailActivity.putExtra("elementid", elementslibid.toArray(new String[0]));
    	        showDetailActivity.putExtra("elementname", elementslib.toArray(new String[0]));
    	        showDetailActivity.putExtra("back", 1);
	        	startActivity(showDetailActivity);
	        	finish();
			}
     	}); 
     	
    	ImageButton imagebut1 = (ImageButton) findViewById(R.id.imageButton1);
    	imagebut1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The transition is set before finish so the slide-down animation applies to
				// closing this activity.
				overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
				finish();
			}
		});
    	
    	ImageButton save = (ImageButton) findViewById(R.id.imageButton2);
    	save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                listsavetodb();
			}
		});
    	
    	ImageButton time = (ImageButton) findViewById(R.id.imageButton6);
    	time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
    			// Same hand-off as the checklist button but without the library element arrays;
    			// the time screen is expected to return the edited minutes and seconds through the
    			// pre-element extras.
    			Intent showDetailActivity = new Intent(RStarCreatePreset.this, PresetCreateTimeSet.class);
	        	showDetailActivity.putExtra("group_id", groupid);
	        	showDetailActivity.putExtra("group_name", nameshow_h.getText().toString());
                showDetailActivity.putExtra("desedit", desedit.getText().toString());
                showDetailActivity.putExtra("celements",elements.toArray(new String[0]));
    	        showDetailActivity.putExtra("celementlaser",elementlaser.toArray(new String[0]));
    	        showDetailActivity.putExtra("celementsmin",elementsmin.toArray(new String[0]));
    	        showDetailActivity.putExtra("celementssec",elementssec.toArray(new String[0]));
    	        showDetailActivity.putExtra("listid", myListid.get(curentposition).toString());
    	        showDetailActivity.putExtra("back", 1);
	        	startActivity(showDetailActivity);	        	
	        	finish();
			}
		});
    }
    
    /**
     * Looks up one element by id and returns column 2 of the last matching row, or null if nothing
     * matches. It opens and closes its own database connection on each call, and getView calls it
     * once per visible row.
     */
    private String getelementname(String element_id) {
 	   	String elementname = null;
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
        	cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] { element_id });
        	cursor_library.moveToFirst();
            if (cursor_library != null) {
	           if (cursor_library.moveToFirst()) {
	              do {
	            	  elementname = cursor_library.getString(2);
	              } while (cursor_library.moveToNext());
	            }
            }
        }catch( SQLiteException se ){
        	 Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
        	cursor_library.close();
        	sql_library.close();
        }
        return elementname;
 	}
    
    /**
     * Inserts the session header, then one row per element. The header row id is read back by
     * scanning all of session_list and keeping column 0 of the last row returned, so the element
     * rows point at whatever row that scan yields last.
     */
    private void listsavetodb() {
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();
            String savelistname = nameshow_h.getText().toString();
            String description = desedit.getText().toString();
            // insert listname
            ContentValues insertValues_session = new ContentValues();
            // Group id to session type: "6" gives 1, "5" gives 3, "10" gives 2, "11" gives 4,
            // anything else 0.
            if(groupid.equals("6")){
                insertValues_session.put("type",1);
            }else if(groupid.equals("5")){
                insertValues_session.put("type",3);
            }else if(groupid.equals("10")){
                insertValues_session.put("type",2);
            }else if(groupid.equals("11")){
                insertValues_session.put("type",4);
            }else{
            	insertValues_session.put("type",0);
            }
            insertValues_session.put("session_id", session_id);
            // A new session starts with totalscan 0.
            insertValues_session.put("totalscan",0);
            insertValues_session.put("savelist_name", savelistname);
            insertValues_session.put("date", formattedDate);
            insertValues_session.put("description", description);
            session_db.insert("session_list", null, insertValues_session);
            //find the listid in session_list
            int savelist_id_s = 0;
            try {
                // If the query throws, savelist_id_s stays 0 and the element rows are still
                // inserted with that id.
                session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
                session_cursor.moveToFirst();
                if (session_cursor != null) {
                    if (session_cursor.moveToFirst()) {
                        do {
                            savelist_id_s = session_cursor.getInt(0);
                        } while (session_cursor.moveToNext());
                    }
                }
            }catch( SQLiteException se ){
            	// Error cannot access the database.
            }
            // declare another table of session_element
            for (int k=0;k<elements.size();k++){
            	ContentValues insertValues_session_element = new ContentValues();
                insertValues_session_element.put("savelist_id", savelist_id_s);
                // This is the list currently chosen in the spinner.
                insertValues_session_element.put("list_id", myListid.get(curentposition).toString());
                insertValues_session_element.put("element_id", elements.get(k));
                insertValues_session_element.put("time", 0);
                insertValues_session_element.put("min", elementsmin.get(k));
                insertValues_session_element.put("sec", elementssec.get(k));
                insertValues_session_element.put("color", elementlaser.get(k));
                // location stores the element's index, which keeps the preset order; with three
                // elements it takes the values 0, 1 and 2.
                insertValues_session_element.put("location", k);
                insertValues_session_element.put("group_id", groupid);
                session_db.insert("session_element", null, insertValues_session_element);
            }
            session_db.close();
            finish();
            // The toast uses the application context, so it still shows after finish has closed
            // the activity.
            Toast.makeText(getApplicationContext(), savelistname+getResources().getString(R.string.generated), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Shows the per-element menu built from prporlist; positionclick is the index into the four
     * element lists.
     */
    private void popup(final int positionclick) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.propertities));
        builder.setItems(prporlist, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){ // edit
					editlist(positionclick);
				}else{ // laser selection
					chooselaser(positionclick);
				}
			}
        });
        builder.show();
    }
    
    private void chooselaser(final int positionclick) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.lightselection));
        builder.setItems(optnon, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the colour as a one-based code: choosing red, index 1 in optnon, stores
				// "2", which getView maps to "#ff0000".
				elementlaser.set(positionclick, String.valueOf(which+1));
				// invalidateViews redraws the rows so the new colour shows without rebuilding the
				// adapter.
				list_view1.invalidateViews();
			}
        });
        builder.show();
    }
    
    /**
     * Appends the chosen library element to the end of the preset. The item index is valid for
     * elementslibid because optlist was built from elementslib in the same query order.
     */
    private void choosefromlist() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(nameshow);
        builder.setItems(optlist, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				elements.add( elementslibid.get(item) ); 
				// New elements start white ("1") with 0 minutes and 1 second, shown as "0 : 1".
				elementlaser.add("1");
				elementsmin.add("0");
				elementssec.add("1");
				list_view1.invalidateViews();
			}
        });
        builder.show();
    }
    
    /**
     * Replaces only the element id at the clicked position; its colour, minutes and seconds are
     * kept.
     */
    private void editlist(final int posisitonclick) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(nameshow);
        builder.setItems(optlist, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				elements.set(posisitonclick, elementslibid.get(item));
				list_view1.invalidateViews();
			}
        });
        builder.show();
    }
    
    /**
     * Reloads the selectable elements of one list: column 0 is the element id and column 2 its
     * name. The two lists are cleared first so they always match the latest list only.
     */
    private void createpopup(String listid_t) {
    	optlist=new CharSequence[0];
    	elementslibid.clear();
    	elementslib.clear();
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
        	cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[] { listid_t });
        	cursor_library.moveToFirst();
            if (cursor_library != null) {
	           if (cursor_library.moveToFirst()) {
	              do {
	            	  String tag = cursor_library.getString(2);
	            	  String id = cursor_library.getString(0);
	            	  elementslibid.add(id);
	            	  elementslib.add(tag);
	              } while (cursor_library.moveToNext());
	            }
            }
        }catch( SQLiteException se ){
        	 Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
        	cursor_library.close();
        	sql_library.close();
        }
        // optlist is rebuilt after the connection closes; when the query finds no rows or fails,
        // it ends up empty and the add and edit dialogs show no items.
        optlist = elementslib.toArray(new CharSequence[elementslib.size()]);
    }
    
    // Spinner - create list depending on the group
    private void spinnercreatelist(String group_id) {
 	   // Appends the name (column 2) and id (column 0) of every list in the group. The two lists
 	   // are never cleared, so this is meant to be called once, from onCreate.
 	   helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
        	// LIKE with no wildcard characters acts as an equality test here, apart from its case
        	// handling.
        	cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like ?", new String[] { group_id });
        	cursor_library.moveToFirst();
            if (cursor_library != null) {
	           if (cursor_library.moveToFirst()) {
	              do {
	            	  String tag = cursor_library.getString(2);
	            	  String id = cursor_library.getString(0);
	            	  myListname.add(tag);
	            	  myListid.add(id);
	              } while (cursor_library.moveToNext());
	            }
            }
        }catch( SQLiteException se ){
        	 Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally{
        	 cursor_library.close();
             sql_library.close();
        }
     }
    
    //ListView Adapter 
  	private class MyListAdapter extends BaseAdapter{
  		@Override
  		public int getCount() {
  			if ((elements == null) || (elements.size() == 0)) { return 0; }
  			else {
  				return elements.size();
  			}
  		}
  		@Override
  		public Object getItem(int position) {
			if ((elements == null) || (elements.size() == 0)) { return null; }
  			else {
  				// Returns the element id at that position, not the displayed name.
  				return elements.get(position);
  			}
  		}
  		@Override
  		public long getItemId(int position) {
  			return position;
  		}
  		@Override
  		public View getView(final int positionclick, View convertView, ViewGroup parent) {
  			final LayoutInflater layoutinflater = getLayoutInflater();
  			// A fresh row is inflated on every call and convertView is not reused, so the click
  			// listeners below always capture the current position.
  			View row_view = layoutinflater.inflate(R.layout.row_presetcre, null);
  			String rgbhex = null;
  			TextView listname = (TextView)row_view.findViewById(R.id.listname);
  			TextView num = (TextView)row_view.findViewById(R.id.num);
  			Button delbtn = (Button) row_view.findViewById(R.id.delbtn); 
		 	// The row label is the element name looked up from the library database, not the
		 	// stored id.
		 	listname.setText(getelementname(elements.get(positionclick).toString()));
		 	num.setText(elementsmin.get(positionclick).toString() + " : "+elementssec.get(positionclick).toString());
		 	// Colour codes "1" to "7" follow the order of optnon: white, red, green, blue, yellow,
		 	// magenta, cyan.
		 	if (elementlaser.get(positionclick).equals("1")){
		 		rgbhex = "#ffffff";
		 	}else if(elementlaser.get(positionclick).equals("2")){
		 		rgbhex = "#ff0000";
		 	}else if(elementlaser.get(positionclick).equals("3")){
		 		rgbhex = "#00ff00";
		 	}else if(elementlaser.get(positionclick).equals("4")){
		 		rgbhex = "#0000ff";
		 	}else if(elementlaser.get(positionclick).equals("5")){
		 		rgbhex = "#ffff00";
		 	}else if(elementlaser.get(positionclick).equals("6")){
		 		rgbhex = "#ff00ff";
		 	}else if(elementlaser.get(positionclick).equals("7")){
		 		rgbhex = "#00ffff";
		 	}
		 	listname.setTextColor(Color.parseColor(rgbhex)); 
	 	    listname.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Tapping the name opens the edit or light-selection menu for this row.
					popup(positionclick);
				}
	 	    });
	 	   delbtn.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View arg0) { 
					// The same index is removed from all four lists so they stay aligned; the rows
					// after it shift down by one and are redrawn.
					elements.remove(positionclick);
					elementlaser.remove(positionclick);
					elementsmin.remove(positionclick);
					elementssec.remove(positionclick);
					list_view1.invalidateViews();
				}
	 	    });
	 	   return row_view;
		}
  		
  		
  	}
  	// Override back button
  		@Override
      	public boolean onKeyDown(int keyCode, KeyEvent event) {
  			// Back closes this screen without saving; super still handles the key afterwards.
  			if(keyCode == KeyEvent.KEYCODE_BACK) {
  				finish();
  	         }
             return super.onKeyDown(keyCode, event);
         }

}
