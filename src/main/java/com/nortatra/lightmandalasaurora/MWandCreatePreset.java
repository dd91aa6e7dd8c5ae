/*
 * Builds a wand preset: an ordered run of library elements, each with a light-mode code, a minutes
 * and seconds duration and a display color. These live in five parallel lists that share one
 * index. A spinner shows the library lists of group 13, and choosing one reloads the element names
 * offered by the add and replace dialogs. Tapping a row opens a properties menu to replace its
 * element, pick its light mode, or copy a color from an element of a group-10 list. Saving writes
 * one session_list row plus one session_element row per entry; two other buttons pass the whole
 * working state to follow-up screens as intent extras and close this one.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class MWandCreatePreset extends Activity{

	/**
	 * Language index from the "setting" preferences; 0 to 6 each pick a locale in onCreate, and
	 * any other value leaves the new Configuration's locale unset.
	 */
	private int lang;
	/**
	 * Read from the "serialnum" preferences; only the value 2 selects the alternate heading
	 * string.
	 */
	private int mwandac;
	/**
	 * Fixed to "13" in onCreate; it selects the spinner's lists, maps to saved type 6 in
	 * listsavetodb, and is stored on each saved element row.
	 */
	private String groupid;              //bundle activity back
	private String groupname;   
	private String deseditre;
	private EditText desedit;
	private String  list_id;
	/**
	 * Only the value 1 makes onCreate seed the working lists from the pre* arrays; any other value
	 * starts with an empty preset.
	 */
	private int returnvalu;
	/**
	 * Parallel arrays from the intent; onCreate iterates by preelement's length, so the other four
	 * must be at least that long.
	 */
	private String[] preelement, preelementlaser,preelementsmin,preelementssec, preelementscolor; 
	private String  nameshow;
	private EditText nameshow_h;   //////////////ใบชื่อหัว
	private String  formattedDate;
	/**
	 * optnon holds the 15 light-mode labels, where menu position plus one is the stored code;
	 * optlist is aligned with elementslibid, libopt with libid, coloropt with colorloc; prporlist
	 * holds the three row actions.
	 */
	private CharSequence[] optnon,optlist,prporlist,libopt,coloropt;

	private ListView list_view1 = null; /////////////////element เดิม
	/**
	 * Filled together with elementslibid by createpopup, so one index names the same library
	 * element in both lists and in optlist.
	 */
	private ArrayList<String> elementslib = new ArrayList<String>(); ///////////////element ของลิส
	private ArrayList<String> elementslibid = new ArrayList<String>();
	
	/**
	 * Element ids of the preset; together with the next four lists it forms one record per index,
	 * and every add, remove and seed touches all five so their lengths stay equal.
	 */
	private ArrayList<String> elements = new ArrayList<String>();//////////////element ปรกติ
	/**
	 * Light-mode code per entry as a string "1" to "15"; getView turns it into a label.
	 */
	private ArrayList<String> elementlaser = new ArrayList<String>();
	/**
	 * Minutes per entry as a string; paired with elementssec for the row's "min : sec" text.
	 */
	private ArrayList<String> elementsmin = new ArrayList<String>();
	private ArrayList<String> elementssec = new ArrayList<String>();
	/**
	 * Color string per entry that Color.parseColor must accept; "#000000" means no chosen color
	 * and is drawn in the default tan.
	 */
	private ArrayList<String> elementscolor = new ArrayList<String>();
	////////////////////////////////////////// list vector ของ mworand////////////////////////////
	private final ArrayList<String> myListname = new ArrayList<String>();
	/**
	 * Library list ids aligned with myListname, so a spinner position indexes both.
	 */
	private final ArrayList<String> myListid = new ArrayList<String>();
	//////////////////////////////////////////////////////////////////////////////////////////
	//selected spinner position
	private int curentposition = 0;
	
    /**
     * Session id from the "session" preferences, 0 when unset; stored on the saved session_list
     * row.
     */
    private int session_id;

	//List database
   	private DbHelperLibrary helper_library;
   	/**
   	 * Library database handle; every query method opens it anew and closes it in its finally
   	 * block.
   	 */
   	private SQLiteDatabase sql_library;
   	private Cursor cursor_library;
   	
   	//Core database
   	private DbHelperSession session_helper;
   	/**
   	 * Session database handle used only by listsavetodb.
   	 */
   	private SQLiteDatabase session_db;
   	private Cursor session_cursor;
   	
   	
   	//lib listname
   	private ArrayList<String> libid = new ArrayList<String>();
    /**
     * List names aligned with libid, filled by liblistopt.
     */
    private ArrayList<String> libname  = new ArrayList<String>();
    
    private ArrayList<String> colorid = new ArrayList<String>();
    private ArrayList<String> colorname  = new ArrayList<String>();
    /**
     * Color value of each element from column 8, aligned with colorid and colorname so a picked
     * menu index reads the matching color.
     */
    private ArrayList<String> colorloc  = new ArrayList<String>();

    	
		/**
		 * Sets the locale, seeds any returned working lists, loads the group's lists into the
		 * spinner and the element options, then wires the buttons. The order matters:
		 * spinnercreatelist must fill myListid before createpopup reads it.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			// Permits all main-thread operations so StrictMode does not flag the database reads
			// and writes this activity runs on the UI thread, including one per row in getView.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		        StrictMode.setThreadPolicy(policy);
		        
		        // Keeps the keyboard hidden on entry even though the name field is editable.
		        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("setting",Context.MODE_PRIVATE);
			
			lang = prefs.getInt("language", 0);
			SharedPreferences sharedPref_serial = this.getApplicationContext().getSharedPreferences("serialnum",Context.MODE_PRIVATE);
			 mwandac = sharedPref_serial.getInt("mwandac", 0);
			// Change language locale 
			
			Configuration config = new Configuration();
			//ENGLISH
			if(lang==0)
			config.locale = Locale.ENGLISH;   
			//TW
			else if(lang==1)
			config.locale = new Locale("zh", "TW");
			//JAPAN
			else if(lang==2)
			config.locale = Locale.JAPANESE;
			//RU
			else if(lang==3)
			config.locale = new Locale("ru", "RU");
			//HUN
			else if(lang==4)
			config.locale = new Locale("hu", "HU");
			//VI
			else if(lang==5)
			config.locale = new Locale("vi", "VN");
			//CHN
			else if(lang==6)
			config.locale = Locale.CHINESE;
			// Applied before any getString call below, so the option labels and headings resolve
			// in the chosen language.
			getResources().updateConfiguration(config, null);
			
			// Fifteen entries; chooselaser stores position plus one, so the first entry is code
			// "1" and the last is "15".
			optnon =  new CharSequence[] {
					getResources().getString(R.string.wandfunc1), 
					getResources().getString(R.string.wandfunc2), 
					getResources().getString(R.string.wandfunc3),
					getResources().getString(R.string.wandfunc4),
					getResources().getString(R.string.wandfunc5),
					getResources().getString(R.string.wandfunc6),
					getResources().getString(R.string.wandfunc7),
					getResources().getString(R.string.wandfunc8),
					getResources().getString(R.string.wandfunc14),
					getResources().getString(R.string.wandfunc9),
					getResources().getString(R.string.wandfunc10),
					getResources().getString(R.string.wandfunc11),
					getResources().getString(R.string.wandfunc12),
					getResources().getString(R.string.wandfunc13),
					getResources().getString(R.string.wandfunc15)
					};
			
			
			// Fixed order that popup relies on: index 0 edits, 1 picks the light mode, anything
			// else opens the color lists.
			prporlist = new CharSequence[] {
					getResources().getString(R.string.edit),
					getResources().getString(R.string.functionselection),
					getResources().getString(R.string.lightalchemy)
					};

			
			Intent intent = getIntent();
			list_id = intent.getStringExtra("list_id");

			// Defaults to 0 when the extra is absent, which means no seeding.
			returnvalu = intent.getIntExtra("returnval", 0);

			preelement = intent.getStringArrayExtra("preelement");
			preelementlaser = intent.getStringArrayExtra("preelementlaser");
			preelementsmin = intent.getStringArrayExtra("preelementsmin");
			preelementssec = intent.getStringArrayExtra("preelementssec");
			preelementscolor = intent.getStringArrayExtra("preelementscolor");
			groupname = intent.getStringExtra("group_name");
			deseditre = intent.getStringExtra("desedit");
			
			groupid = "13";
			
			// Copies the five arrays index by index, so entry i keeps its id, mode, minutes,
			// seconds and color together.
			if(returnvalu==1){ /////////////////
				for(int i=0;i<preelement.length;i++){
						elements.add(preelement[i]);
						elementlaser.add(preelementlaser[i]);
						elementsmin.add(preelementsmin[i]);
						elementssec.add(preelementssec[i]);
						elementscolor.add(preelementscolor[i]);
						}	
			}
			
			setContentView(R.layout.activity_presetcre);
			
			TextView groupname_hh = (TextView)findViewById(R.id.heading);
			if(mwandac==2) {
				groupname_hh.setText(getResources().getString(R.string.mwandori));
				
			}
			else {
				groupname_hh.setText(getResources().getString(R.string.mwand));
			}
			
			ImageView grouplogo = (ImageView) findViewById(R.id.elemenetlogo);
			grouplogo.setImageResource(R.drawable.icowand);

			// Captured once when the screen opens, so the saved list carries this time, not the
			// moment of saving.
			final Calendar cal = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			formattedDate = df.format(cal.getTime());
			
			/////////////////////////////
			nameshow_h = (EditText) findViewById(R.id.elementcre);
				nameshow_h.setText(groupname);

			desedit = (EditText) findViewById(R.id.listdes);
				desedit.setText(deseditre);
			
			/////////////////////////////
			
			SharedPreferences sharedPref_session = this.getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
	
			session_id = sharedPref_session.getInt("session_id",0);
	
			Spinner spinner = (Spinner) findViewById(R.id.listselector);
			
			// Appends the group's lists to myListname and myListid; both createpopup calls below
			// depend on this having run.
			spinnercreatelist(groupid); //////////////////////////////////START LIST
			
			if(list_id!=null) {
				createpopup(String.valueOf(list_id));
				
			}
			else {
				// With no list_id the first list is used, which requires at least one list row for
				// the group; an empty myListid makes get(0) throw IndexOutOfBoundsException.
				createpopup(myListid.get(0).toString());
			}

			
			// Both overrides only delegate, so the spinner shows myListname with the platform's
			// stock layouts.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,     android.R.layout.simple_spinner_item, myListname) {
				// Initialize and make the adapter view for spinner
			
				public View getView(int position, View convertView, ViewGroup parent) {
					return super.getView(position, convertView, parent);
					}
				
				public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
					return super.getDropDownView(position, convertView, parent);
					}
			};
		// Apply the adapter to spinner

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(adapter);
			
			
			if(list_id!=null){
				// Looks the id up among the loaded list ids and mirrors it in curentposition, so
				// the save and forward paths use the same list the spinner shows.
				int positionid = myListid.indexOf(String.valueOf(list_id));
				spinner.setSelection(positionid);
				curentposition=positionid;
			}
			else {
				spinner.setSelection(0);
			}
			
			
			
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				public void onItemSelected(AdapterView<?> parentView,     View selectedItemView, int position, long id) {
				
					// Reloads optlist and elementslibid for the newly chosen list, so add and
					// replace offer that list's elements; existing entries keep their ids.
					createpopup(String.valueOf(myListid.get(position)).toString());
					curentposition=position;////////////เก็บตำแหน่งปัจจุบัน
					}
	
				public void onNothingSelected(AdapterView<?> parentView) {
					} 
	});

			// The adapter reads the element lists directly, so each change elsewhere is followed
			// by list_view1.invalidateViews to redraw.
			MyListAdapter adpt = new MyListAdapter();
			list_view1 = (ListView) findViewById(R.id.listview);
			list_view1.setAdapter(adpt);

			Button select = (Button) findViewById(R.id.select);
			select.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					choosefromlist();
			
					
				}
			});

			Button checklistelement = (Button) findViewById(R.id.checklist);
			checklistelement.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
		    		// Passes the full working state, including the current list's element options,
		    		// to the checklist screen.
		    		Intent choosemwandscreen = new Intent(MWandCreatePreset.this, PresetCreateChecklist.class);

		    		choosemwandscreen.putExtra("group_id", groupid);
		    		
		    		choosemwandscreen.putExtra("group_name", nameshow_h.getText().toString());
		    		
		    		choosemwandscreen.putExtra("desedit", desedit.getText().toString());

		    		choosemwandscreen.putExtra("celements",  elements.toArray(new String[0]));
		    		choosemwandscreen.putExtra("celementlaser",  elementlaser.toArray(new String[0]));
		    		choosemwandscreen.putExtra("celementsmin",  elementsmin.toArray(new String[0]));
		    		choosemwandscreen.putExtra("celementssec",  elementssec.toArray(new String[0]));
		    		choosemwandscreen.putExtra("celementscolor",  elementscolor.toArray(new String[0]));
		    		
		    		// Id of the spinner's current list, taken through curentposition.
		    		choosemwandscreen.putExtra("listid", myListid.get(curentposition).toString());
		    		
		    		choosemwandscreen.putExtra("elementid", elementslibid.toArray(new String[0]));
		    		choosemwandscreen.putExtra("elementname", elementslib.toArray(new String[0]));
		    		
		    		choosemwandscreen.putExtra("back", 6);

		    		startActivity(choosemwandscreen);
		    		// Finishes this screen, so from here on the working state exists only in the
		    		// extras just sent.
		    		finish();
					
				}
			});
			
	
			
		
	////////////////cencel////////////		
			ImageButton back = (ImageButton) findViewById(R.id.imageButton1);
			back.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Sets the slide-down exit animation for the close that follows.
					overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
					finish();
				}
			});
			
			ImageButton generate = (ImageButton) findViewById(R.id.imageButton2);
			generate.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					listsavetodb();
					
				}
			});
			
			ImageButton choosemwand = (ImageButton) findViewById(R.id.imageButton6);
			choosemwand.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				
		    		// Same hand-off as the checklist button but to the time-set screen, and
		    		// without the element id and name arrays.
		    		Intent choosemwandscreen = new Intent(MWandCreatePreset.this, PresetCreateTimeSet.class);
		    		choosemwandscreen.putExtra("group_id", groupid);
		    		choosemwandscreen.putExtra("group_name", nameshow_h.getText().toString());
		    		
		    		choosemwandscreen.putExtra("desedit", desedit.getText().toString());
		    		
		    		
		    		choosemwandscreen.putExtra("celements",  elements.toArray(new String[0]));
		    		choosemwandscreen.putExtra("celementlaser",  elementlaser.toArray(new String[0]));
		    		choosemwandscreen.putExtra("celementsmin",  elementsmin.toArray(new String[0]));
		    		choosemwandscreen.putExtra("celementssec",  elementssec.toArray(new String[0]));
		    		choosemwandscreen.putExtra("celementscolor",  elementscolor.toArray(new String[0]));
		    		
		    		choosemwandscreen.putExtra("listid", myListid.get(curentposition).toString());
		    		
		    		choosemwandscreen.putExtra("back", 6);
		    		
		    		
					startActivity(choosemwandscreen);
					finish();
					
				}
			});
		}
	
		/**
		 * Returns column 2 of the element row whose element_id matches, opening and closing the
		 * library database per call. With several matches the last row wins; with none it returns
		 * null, which string concatenation in getView prints as "null".
		 */
		private String getelementname(String elementid){
			
		 helper_library = new DbHelperLibrary(this);
			sql_library = helper_library.getWritableDatabase();
			String elementname=null;
		try{
				// With no % or _ in the id, LIKE compares the whole value.
				cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] { elementid });
	
			cursor_library.moveToFirst();
			
				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
						elementname = cursor_library.getString(2);
							}while (cursor_library.moveToNext());
					}
				}
		}
		catch(SQLiteException se ) {	
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), 	 Toast.LENGTH_SHORT).show();
			
		}
		finally{
			cursor_library.close();
			sql_library.close();
		}
			
			return elementname;
		}
		
		/**
		 * Writes the preset in two steps: one session_list header row, then one session_element
		 * row per entry linked to the header's id. Then it closes the database, finishes the
		 * screen and shows a toast.
		 */
		private void listsavetodb() {
			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();

			String listname = nameshow_h.getText().toString();
			
			String description = desedit.getText().toString();
			
			ContentValues Values = new ContentValues();
			// Maps the group id to a stored type: "6"→1, "10"→2, "5"→3, "11"→4, "13"→6, otherwise
			// 0; with the fixed group "13" this writes 6.
			if(groupid.equals("6")) {
				Values.put("type", 1);	
			}
			else if(groupid.equals("5")) {
				Values.put("type", 3);	}
			
			else if(groupid.equals("10")) {
				Values.put("type", 2);	}
			
			else if(groupid.equals("11")) {
				Values.put("type", 4);	}
			
			else if(groupid.equals("13")) {
				Values.put("type", 6);	}
			
			else  {
				Values.put("type", 0);	}
			Values.put("session_id", session_id );
			Values.put("totalscan", 0);
			Values.put("savelist_name", listname);
			Values.put("date", formattedDate);
			Values.put("description", description);
			
			session_db.insert("session_list", null, Values);

			// id of the last row in session_list, i.e. the list just inserted
			int Saverowlistid = 0;
			
			try{
				// Walks every row and keeps column 0 of the last one, which is taken as the header
				// just inserted.
				session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
					
				session_cursor.moveToFirst();
					if (session_cursor != null) {
						if (session_cursor.moveToFirst()) {
							do {
								Saverowlistid = session_cursor.getInt(0);
							}while (session_cursor.moveToNext());
						}
					}
					
			}
			catch(SQLiteException se ) {	
			}
			finally{
				if (session_cursor != null) session_cursor.close();
			}

			// Two entries with ids "45" and "46" produce rows with location 0 and 1, keeping the
			// on-screen order.
			for (int i=0;i<elements.size();i++){
				
			ContentValues Values_elementlibelement = new ContentValues();
			
			Values_elementlibelement.put("savelist_id", Saverowlistid);
			// Every row gets the spinner's current list id, not a per-entry list.
			Values_elementlibelement.put("list_id", myListid.get(curentposition).toString());
			Values_elementlibelement.put("element_id",  elements.get(i));
			Values_elementlibelement.put("time", 0);
			Values_elementlibelement.put("min", elementsmin.get(i));
			Values_elementlibelement.put("sec", elementssec.get(i));
			Values_elementlibelement.put("color", elementlaser.get(i));
			Values_elementlibelement.put("location", i);
			Values_elementlibelement.put("video", elementscolor.get(i));
			Values_elementlibelement.put("group_id", groupid);

	
			session_db.insert("session_element", null, Values_elementlibelement);
			
			}
			
			// Closes the database before finishing; the toast uses the application context, so it
			// still shows after finish.
			session_db.close();
			
				finish();

				Toast.makeText(getApplicationContext(),listname+ getResources().getString(R.string.generated), 	 Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * Renders one row per entry of the parallel lists, with the element name, the light-mode
		 * label, the duration and the color. Taps open popup, and the delete button removes the
		 * entry.
		 */
		private class MyListAdapter extends BaseAdapter{
			@Override
			public int getCount() {
				// An empty preset yields zero rows.
				if(elements==null || elements.size()==0){
					return 0;
		    	}
				else{
					return elements.size();
				}	    		
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {

				if(elements==null || elements.size()==0){
					return null;
		    	}
				else{
					return elements.get(position);
				}
			}

			@Override
			public View getView(final int positionclick, View convertView, ViewGroup parent) {
					LayoutInflater mlayoutInflater = getLayoutInflater();
					// Inflates a fresh row on every call without reusing convertView, and each row
					// also runs a database lookup through getelementname.
					View row_textview = mlayoutInflater.inflate(R.layout.row_presetcre, null);

					TextView listname = (TextView) row_textview.findViewById(R.id.listname);
						// Label is the element name followed by the mode label in parentheses;
						// code "5" gives "Name(NIR&RED)", and a code outside 1 to 15 gives
						// "Name()".
						listname.setText(getelementname(elements.get(positionclick).toString())+"("+
							(elementlaser.get(positionclick).equals("1") ? "FULL" : 
							(elementlaser.get(positionclick).equals("2") ? "NIR" :  
							(elementlaser.get(positionclick).equals("3") ? "RED" :  
							(elementlaser.get(positionclick).equals("4") ? "VIOLET" :  
							(elementlaser.get(positionclick).equals("5") ? "NIR&RED" :  	
							(elementlaser.get(positionclick).equals("6") ? "RED&VIOLET" :  
							(elementlaser.get(positionclick).equals("7") ? "NIR&VIOLET" :  	
							(elementlaser.get(positionclick).equals("8") ? "NIR&RED&VIOLET" :  			
							(elementlaser.get(positionclick).equals("9") ? "SCALAR WAVE" : 
							(elementlaser.get(positionclick).equals("10") ? "NIR&SCAL" :  
							(elementlaser.get(positionclick).equals("11") ? "RED&SCAL" :  
							(elementlaser.get(positionclick).equals("12") ? "VIOLET&SCAL" :  
							(elementlaser.get(positionclick).equals("13") ? "NIR&RED&SCAL" :  	
							(elementlaser.get(positionclick).equals("14") ? "RED&VIOLET&SCAL" :  
							(elementlaser.get(positionclick).equals("15") ? "NIR&VIOLET&SCAL" : 
							""
							)))))))))))))))+")");
					
					TextView num  = (TextView) row_textview.findViewById(R.id.num);
					// A freshly added entry shows "0 : 1".
					num.setText(elementsmin.get(positionclick).toString()+" : "+elementssec.get(positionclick).toString());
						
					
					Button delbtn = (Button)row_textview.findViewById(R.id.delbtn);
					
					// The "#000000" placeholder is drawn in tan; any other value is parsed as the
					// row's color.
					if(elementscolor.get(positionclick).equals("#000000")){
						listname.setTextColor(Color.parseColor("#c8af7b"));
						}
					else{
						listname.setTextColor(Color.parseColor(elementscolor.get(positionclick).toString()));
					}
					
					listname.setOnClickListener(new View.OnClickListener() {
						 public void onClick(View v) {
							 popup(positionclick);
							
						 }
					});
					
					delbtn.setOnClickListener(new View.OnClickListener() {
						 public void onClick(View v) {
							 // Removes index positionclick from all five lists together;
							 // invalidateViews then rebuilds the rows, so the remaining listeners
							 // capture their shifted positions.
							 elements.remove(positionclick);
							 elementlaser.remove(positionclick);
							 elementsmin.remove(positionclick);
							 elementssec.remove(positionclick);
							 elementscolor.remove(positionclick);
							 list_view1.invalidateViews();
							
						 }
					});
					return row_textview;
			}
		}
		
		/**
		 * Shows the three row actions from prporlist for entry positionclick and dispatches by the
		 * chosen index.
		 */
		private void popup(final int positionclick){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MWandCreatePreset.this);
		    	
			builder.setTitle(getResources().getString(R.string.propertities));
	        builder.setItems(prporlist, new DialogInterface.OnClickListener() {
	        	
	            public void onClick(DialogInterface dialog, int which) {

	            	if(which==0){
	            		editlist(positionclick);
	            		
	            	}
	            	else if(which==1){
	            		chooselaser(positionclick);
	            		
	            	}
	            	else{
	            		// libopt must be filled before popuplist builds its items from it.
	            		liblistopt();
	            		popuplist(positionclick,getResources().getString(R.string.lightalchemy));
	            	}
	            	

	           }
	        });
	        builder.show();
			
		}
		

		
		/**
		 * Picking a library list loads that list's elements into coloropt before popupelement reads
		 * it. Menu index which matches libid and libname, since all three are filled together.
		 */
		private void popuplist(final int positionclick,String title){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MWandCreatePreset.this);
		    	
			builder.setTitle(title);
	        builder.setItems(libopt, new DialogInterface.OnClickListener() {
	        	
	            public void onClick(DialogInterface dialog, int which) {

	            	String listid  = String.valueOf(libid.get(which)).toString();
	            	String nameres  = String.valueOf(libname.get(which)).toString();
	            	elementlistopt(listid);
	            	
	            	popupelement(positionclick,nameres);
	            	

	           }
	        });
	        builder.show();
		}	
		
		/**
		 * Lists the element names of the chosen library list; picking one copies that element's
		 * colorloc value into the entry's color and redraws. Indices line up because coloropt and
		 * colorloc are filled from the same rows.
		 */
		private void popupelement(final int positionclick,String title){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MWandCreatePreset.this);
		    	
			builder.setTitle(title);
	        builder.setItems(coloropt, new DialogInterface.OnClickListener() {
	        	
	            public void onClick(DialogInterface dialog, int which) {

	            	String color  = String.valueOf(colorloc.get(which)).toString();
	            	elementscolor.set(positionclick,color);
	            	list_view1.invalidateViews();

	           }
	        });
	        builder.show();
		
		}
		
		/**
		 * Reloads colorid, colorname and colorloc from the element rows of listid, then rebuilds
		 * coloropt from the names.
		 */
		private void elementlistopt(String listid){
			 coloropt = new CharSequence[] { };

			 colorid.clear();
			 colorname.clear();
			 colorloc.clear();
			 
			 helper_library = new DbHelperLibrary(this);
			 sql_library = helper_library.getWritableDatabase();
			 try{
				 // Reads column 0 as the id, column 2 as the name and column 8 as the color of
				 // each element.
				 cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[] { listid });
				 cursor_library.moveToFirst();

				 	if (cursor_library != null) {
				 		if (cursor_library.moveToFirst()) {
				 			do {
				 				String elementname  = cursor_library.getString(2);
				 				String elementid  = cursor_library.getString(0);
				 				String elementcolor  = cursor_library.getString(8);

				 				colorid.add(elementid);
				 				colorname.add(elementname);
				 				colorloc.add(elementcolor);

				 				} while (cursor_library.moveToNext());
				 			}
				 		
				 	}
			 
				
			 }
			 catch(SQLiteException se ) {	
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
				}
				finally{
					cursor_library.close();
					sql_library.close();
				}
				
				
				// Built after the finally block, so after a SQLiteException it holds only the rows
				// read before the failure, possibly none.
				coloropt  =  colorname.toArray(new CharSequence[colorname.size()]);
				
		}
		
		/**
		 * Reloads libid and libname from the lists of group 10 and rebuilds libopt from the names.
		 */
		private void liblistopt(){
			 libopt = new CharSequence[] { }; 

			 libid.clear();
			 libname.clear();

			 helper_library = new DbHelperLibrary(this);
			 sql_library = helper_library.getWritableDatabase();
			 try{
				 // The group is the literal 10, independent of groupid, so the color choices
				 // always come from those lists.
				 cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 10",  null);
				 cursor_library.moveToFirst();

				 	if (cursor_library != null) {
				 		if (cursor_library.moveToFirst()) {
				 			do {
				 				String listname  = cursor_library.getString(2);
				 				String listid  = cursor_library.getString(0);

				 				libid.add(listid);
				 				libname.add(listname);
				 				} while (cursor_library.moveToNext());
				 			}
				 		
				 	}
			 
				
			 }
			 catch(SQLiteException se ) {	
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
				}
				finally{
					cursor_library.close();
					sql_library.close();
				}
				libopt  =  libname.toArray(new CharSequence[libname.size()]);
			}
			
		
		/**
		 * Sets the entry's light-mode code to menu index plus one; the first entry gives "1" and
		 * the fifteenth "15".
		 */
		private void chooselaser(final int positionclick){

			AlertDialog.Builder builder = new AlertDialog.Builder(MWandCreatePreset.this);
		    	
			builder.setTitle(getResources().getString(R.string.lightselection));
	        builder.setItems(optnon, new DialogInterface.OnClickListener() {
	        	
	            public void onClick(DialogInterface dialog, int which) {


	            	elementlaser.set(positionclick, String.valueOf(which+1));
	            	list_view1.invalidateViews();
					
	           }
	        });
	        builder.show();
	       	         
		}
		
		/**
		 * Appends the picked library element with defaults: mode "1", "0" minutes, "1" second and
		 * the "#000000" color placeholder. optlist and elementslibid share indices, so which maps
		 * straight to the id.
		 */
		private void choosefromlist(){

			AlertDialog.Builder builder = new AlertDialog.Builder(MWandCreatePreset.this);
		    	
			builder.setTitle(nameshow);
	        builder.setItems(optlist, new DialogInterface.OnClickListener() {
	        	
	            public void onClick(DialogInterface dialog, int which) {

	                	elements.add(elementslibid.get(which));
		            	elementlaser.add("1");
		            	elementsmin.add("0");
		            	elementssec.add("1");
		            	elementscolor.add("#000000");
		            	list_view1.invalidateViews();
					
	           }
	        });
	        builder.show();
	       	         
		}
		
		/**
		 * Swaps only the element id at the position; its mode, duration and color stay as they
		 * were.
		 */
		private void editlist(final int posisitonclick){

			AlertDialog.Builder builder = new AlertDialog.Builder(MWandCreatePreset.this);
		    	
			builder.setTitle(nameshow);
	        builder.setItems(optlist, new DialogInterface.OnClickListener() {
	        	
	            public void onClick(DialogInterface dialog, int which) {

	                	elements.set(posisitonclick, String.valueOf(elementslibid.get(which)).toString());
	                	list_view1.invalidateViews();
					
	           }
	        });
	        builder.show();

		}
		

		/**
		 * Loads the element ids and names of one library list into elementslibid and elementslib,
		 * then rebuilds optlist from the names for the add and replace dialogs.
		 */
		private void createpopup(String listidid){

			 optlist = new CharSequence[] { }; 

			 elementslibid.clear();
			 elementslib.clear();
			 
			 helper_library = new DbHelperLibrary(this);
			 sql_library = helper_library.getWritableDatabase();
			 try{
				 cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[] { listidid });
				 cursor_library.moveToFirst();
				 	if (cursor_library != null) {
				 		if (cursor_library.moveToFirst()) {
				 			do {
				 				String listname  = cursor_library.getString(2);
				 				String listid  = cursor_library.getString(0);
				 				elementslibid.add(listid);
				 				elementslib.add(listname);
				 				} while (cursor_library.moveToNext());
				 			}
				 		
				 	}
			 
				
			 }
			 catch(SQLiteException se ) {	
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
				}
				finally{
					cursor_library.close();
					sql_library.close();
				}
				
				
				 optlist  =  elementslib.toArray(new CharSequence[elementslib.size()]);
				
		}
	
	/**
	 * Appends the group's list names and ids to myListname and myListid without clearing them
	 * first, so each call adds another copy of the lists.
	 */
	private void spinnercreatelist(String groupid) {
		
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		
		try{
			cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like ?", new String[] { groupid });

		cursor_library.moveToFirst();
		
			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						String listname = cursor_library.getString(2);
						String listid  = cursor_library.getString(0);
						myListname.add(listname);
						myListid.add(listid);
						
						} while (cursor_library.moveToNext());
				}
				 
				
			}
		}
		catch(SQLiteException se ) {	
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), 	 Toast.LENGTH_SHORT).show();
			}
		finally{
			cursor_library.close();
			sql_library.close();
		}
	
	}
	
	/**
	 * Back finishes the screen, and the super call then still runs the default key handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	  if (keyCode == KeyEvent.KEYCODE_BACK) { 
    		  finish();
			}
    			return super.onKeyDown(keyCode, event);
		}
	}
