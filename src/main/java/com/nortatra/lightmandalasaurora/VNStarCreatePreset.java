/*
 * An activity for composing a preset: an ordered list of library elements, each with a light
 * colour code and a minutes/seconds duration. The entries live in four index-aligned lists
 * (elements, elementlaser, elementsmin, elementssec), which must always change together. onCreate
 * applies the saved language and reads the intent extras, restoring the lists when returnval is 1.
 * It then loads the library lists of group "5" into a spinner, and the elements of the chosen list
 * into a picker. Picking appends an entry; the row popups edit an entry or change its colour, and
 * the delete button removes it. OK writes one session_list row plus one session_element row per
 * entry, while the checklist and time-set buttons pass the whole state on as extras and finish.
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

public class VNStarCreatePreset extends Activity {
	/**
	 * Language index from the "setting" preferences: 0 to 6 select a locale, and any other value
	 * leaves the locale unset.
	 */
	private int lang;
	/**
	 * Three light options; choosing index i stores colour code i+1, so the codes are 1 to 3.
	 */
	private CharSequence[] optnon;
	/**
	 * Row popup actions: index 0 edits the element, index 1 picks its light.
	 */
	private CharSequence[] prporlist;
	private EditText nameshow_h;
	private EditText desedit;

	/**
	 * List id passed in by the caller; when it is null, the first spinner list is used.
	 */
	private String list_id;
	private ListView list_view1 = null;

	/**
	 * Read only when returnval is 1, and indexed together, so each array must be at least as long
	 * as preelement.
	 */
	private String []preelement;
	private String []preelementlaser;
	private String []preelementsmin;
	private String []preelementssec;

	/**
	 * Names and ids of the elements in the currently chosen library list, in the same order;
	 * createpopup rebuilds both.
	 */
	private ArrayList<String> elementslib = new ArrayList<String>();
	private ArrayList<String> elementslibid = new ArrayList<String>();

	private ArrayList<String> elements = new ArrayList<String>();
	private ArrayList<String> elementlaser = new ArrayList<String>();
	private ArrayList<String> elementsmin = new ArrayList<String>();
	private ArrayList<String> elementssec = new ArrayList<String>();

	/**
	 * Set once at creation in dd-MM-yyyy HH:mm form and saved as the preset's date.
	 */
	private String formattedDate;
	/**
	 * Fixed at "5", which listsavetodb turns into type 3.
	 */
	private String groupid;
	private String groupname;
	private String deseditre;
	/**
	 * Picker labels in the same order as elementslibid, so a dialog index maps straight to an
	 * element id.
	 */
	private CharSequence[] optlist;
	/**
	 * Spinner names and ids, index-aligned and filled once by spinnercreatelist.
	 */
	private final ArrayList<String> myListname = new ArrayList<String>();
	private final ArrayList<String> myListid = new ArrayList<String>();
	
	/**
	 * Spinner index whose id in myListid is saved with every element and passed to the next
	 * screens.
	 */
	private int curentposition=0;
	private String nameshow;
	private int returnvalu=0;
	/**
	 * Session id from the "session" preferences, 0 when none is stored.
	 */
	private int session_id;

	private DbHelperLibrary helper_library;
	private DbHelperSession session_helper;
	private SQLiteDatabase sql_library;
	private SQLiteDatabase session_db;
	private Cursor cursor_library;
	private Cursor session_cursor;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// permitAll keeps StrictMode from flagging the database reads and writes this screen does
		// on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.
		Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		SharedPreferences setting_pre=getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
		lang=setting_pre.getInt("language",0);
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
		
		// Applied before any string lookup and before setContentView, so the labels and the layout
		// use the chosen language.
		getResources().updateConfiguration(config,null);
		//---Define---

		optnon = new CharSequence[] {
				getResources().getString(R.string.vn),
				getResources().getString(R.string.violet),
				getResources().getString(R.string.nearinfrared),
		};

		prporlist=new CharSequence[] 
				{getResources().getString(R.string.edit),
				getResources().getString(R.string.lightselection)
		};
		//---Read intent extras----
		Intent i = getIntent();
		list_id=i.getStringExtra("list_id");
		returnvalu= i.getIntExtra("returnval",0);
		preelement = i.getStringArrayExtra("preelement");
		preelementlaser = i.getStringArrayExtra("preelementlaser");
		preelementsmin = i.getStringArrayExtra("preelementsmin");
		preelementssec = i.getStringArrayExtra("preelementssec");
		groupname=i.getStringExtra("group_name");
		deseditre=i.getStringExtra("desedit");
		groupid="5";
		// Rebuilds the four lists from a previous round of editing; the same index j is used in
		// every array to keep them aligned.
		if(returnvalu==1){
			for(int j=0;j<preelement.length;j++){
				elements.add(preelement[j]);
				elementlaser.add(preelementlaser[j]);
				elementsmin.add(preelementsmin[j]);
				elementssec.add(preelementssec[j]);
			}
		}
		setContentView(R.layout.activity_presetcre);

		TextView choosedtext=(TextView)findViewById(R.id.heading);
		choosedtext.setText(getResources().getString(R.string.mandalavnstar));

		ImageView selecticon=(ImageView)findViewById(R.id.elemenetlogo);
		selecticon.setImageResource(R.drawable.icovnstar);

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		formattedDate = df.format(c.getTime());

		nameshow_h=(EditText)findViewById(R.id.elementcre);
		nameshow_h.setText(groupname);
		nameshow=groupname;
		desedit=(EditText)findViewById(R.id.listdes);
		desedit.setText(deseditre);
		//------Check session--------
		SharedPreferences session_pre=getApplicationContext().getSharedPreferences("session",MODE_PRIVATE);
		session_id=session_pre.getInt("session_id",0);
		//----------List View----------
		final Spinner spinner = (Spinner) findViewById(R.id.listselector);
		// Must run before createpopup and the adapter, because both read myListid; the else branch
		// below assumes group 5 has at least one list.
		spinnercreatelist(groupid);
		if(list_id!=null){
			createpopup(String.valueOf(list_id));
		}else{
			createpopup(myListid.get(0).toString());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListname){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}                       
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return super.getDropDownView(position, convertView, parent);
			}				      
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if(list_id!=null){
			// Maps the incoming list id to its spinner index, so curentposition agrees with the
			// selection shown.
			int spinnerPostion = myListid.indexOf(String.valueOf(list_id));
			spinner.setSelection(spinnerPostion);
			curentposition=spinnerPostion;
		}else{
			spinner.setSelection(0);
		}
		// Each selection reloads the picker for the new list; entries already added keep their
		// element ids.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				createpopup(myListid.get(position).toString());
				curentposition=position;
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		MyListAdapter adapter1 = new MyListAdapter();
		list_view1 = (ListView)findViewById(R.id.listview);	      
		list_view1.setAdapter(adapter1);

		Button select=(Button)findViewById(R.id.select);
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choosefromlist();
			}
		});

		Button checklist=(Button)findViewById(R.id.checklist);
		checklist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The editing state, including the library ids and names, travels as extras
				// because this activity finishes right after.
				Intent i=new Intent(VNStarCreatePreset.this,PresetCreateChecklist.class);
				i.putExtra("group_id", groupid);
				i.putExtra("group_name", nameshow_h.getText().toString());
				i.putExtra("desedit", desedit.getText().toString());
				i.putExtra("celements", elements.toArray(new String[0]));
				i.putExtra("celementlaser", elementlaser.toArray(new String[0]));
				i.putExtra("celementsmin", elementsmin.toArray(new String[0]));
				i.putExtra("celementssec", elementssec.toArray(new String[0]));
				i.putExtra("listid", myListid.get(curentposition).toString());
				i.putExtra("elementid", elementslibid.toArray(new String[0]));
				i.putExtra("elementname", elementslib.toArray(new String[0]));
				i.putExtra("back", 2);
				startActivity(i);
				finish();
			}
		});	       
		ImageButton backBtn=(ImageButton)findViewById(R.id.imageButton1);  
		backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
				finish();
			}
		});

		ImageButton okBtn=(ImageButton)findViewById(R.id.imageButton2);  
		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				listsavetodb();
			}
		});

		ImageButton btntimeset=(ImageButton)findViewById(R.id.imageButton6);  
		btntimeset.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent i=new Intent(VNStarCreatePreset.this,PresetCreateTimeSet.class);
				i.putExtra("group_id", groupid);
				i.putExtra("group_name", nameshow_h.getText().toString());
				i.putExtra("desedit", desedit.getText().toString());
				i.putExtra("celements", elements.toArray(new String[0]));
				i.putExtra("celementlaser", elementlaser.toArray(new String[0]));
				i.putExtra("celementsmin", elementsmin.toArray(new String[0]));
				i.putExtra("celementssec", elementssec.toArray(new String[0]));
				i.putExtra("listid", myListid.get(curentposition).toString());
				i.putExtra("back", 2);
				startActivity(i);
				finish();
			}
		});
	}


	/**
	 * Finds an element's name (column 2) by id with LIKE; if there is no match the result is null,
	 * and if several match the last one wins. getView calls it once per row, so each row drawn
	 * opens the database.
	 */
	private String getelementname(String id){
		helper_library=new DbHelperLibrary(this);
		sql_library=helper_library.getWritableDatabase();
		String elementname=null;
		try{
			cursor_library=sql_library.rawQuery("SELECT * FROM"
					+" element Where element_id like ?",new String[]{String.valueOf(id)}); 
			cursor_library.moveToFirst();
			if((cursor_library!=null)&&(cursor_library.moveToFirst())){
				do{
					elementname=cursor_library.getString(2);
				}while(cursor_library.moveToNext());
			}
		}catch(SQLiteException se){
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();		
		}finally{
			cursor_library.close();
			sql_library.close();
		}

		return elementname;
	}

	/**
	 * Shows one row per entry in elements and reads the other three lists at the same index.
	 */
	private class MyListAdapter extends BaseAdapter{
		public int getCount() {
			if(elements==null||elements.size()==0){
				return 0;
			}else{
				return elements.size();
			}
		}
		public Object getItem(int arg0) {
			if(elements==null||elements.size()==0){
				return null;
			}else{
				return elements.get(arg0);
			}
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(final int positionclick, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// A new row is inflated on every call instead of reusing convertView, so each row's
			// listeners capture its current position.
			View row=inflater.inflate(R.layout.row_presetcre, null);
			TextView listname=(TextView)row.findViewById(R.id.listname);
			TextView num=(TextView)row.findViewById(R.id.num);
			Button dbtn=(Button)row.findViewById(R.id.delbtn);

			listname.setText(getelementname(elements.get(positionclick).toString()));
			// Shows the duration as "min : sec"; an entry added from the picker shows "0 : 1".
			num.setText(elementsmin.get(positionclick).toString()+" : "+elementssec.get(positionclick).toString());
			// Colour code 1 shows magenta, 2 blue and 3 red; any other value shows black.
			listname.setTextColor(Color.parseColor(elementlaser.get(positionclick).equals("1")?"#ff00ff":
				elementlaser.get(positionclick).equals("2")?"#0000ff":
					elementlaser.get(positionclick).equals("3")?"#ff0000":"#000000"));

			listname.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					popup(positionclick);
				}
			});

			// positionclick is fixed when the row is built; a refresh after a change rebuilds every
			// row so the later rows get their shifted positions.
			dbtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					// The same index is removed from all four lists so that they stay aligned.
					elements.remove(positionclick);
					elementlaser.remove(positionclick);
					elementsmin.remove(positionclick);
					elementssec.remove(positionclick);
					MyListAdapter.this.notifyDataSetChanged();
				}
			});

			return row;
		}
	}

	/**
	 * Saves the preset header into session_list, then one session_element row per entry, and
	 * closes the screen.
	 */
	private void listsavetodb(){
		session_helper=new DbHelperSession(this);
		session_db=session_helper.getWritableDatabase();		
		String nameshow=nameshow_h.getText().toString();
		String desedit_h=desedit.getText().toString();
		ContentValues values=new ContentValues();
		// Group id to type: 6→1, 5→3, 10→2, 11→4, anything else→0; with groupid fixed at "5", the
		// type is 3.
		if(groupid.equals("6")){
			values.put("type",1);
		}else if(groupid.equals("5")){
			values.put("type",3);
		}else if(groupid.equals("10")){
			values.put("type",2);
		}else if(groupid.equals("11")){
			values.put("type",4);
		}else{
			values.put("type",0);
		}
		values.put("session_id",session_id);
		values.put("totalscan",0);
		values.put("savelist_name",nameshow);
		values.put("date",formattedDate);
		values.put("description",desedit_h);
		session_db.insert("session_list",null,values);
		// the id of the last row is taken as the id of the list just inserted
		int savelist_id=0;
		try{
			session_cursor=session_db.rawQuery("SELECT * FROM"+" session_list",null); 
			session_cursor.moveToFirst();
			if((session_cursor!=null)&&(session_cursor.moveToFirst())){
				do{
					savelist_id=session_cursor.getInt(0);
				}while(session_cursor.moveToNext());
			}
		}catch(SQLiteException se){

		}finally{
			if (session_cursor != null) session_cursor.close();
		}
		// location records each entry's order, so the third entry is saved with location 2; every
		// entry gets the same spinner list id.
		for(int i=0;i<elements.size();i++){	
			ContentValues value1=new ContentValues();
			value1.put("savelist_id", savelist_id);
			value1.put("list_id", myListid.get(curentposition).toString());
			value1.put("element_id", elements.get(i));
			value1.put("time",0);
			value1.put("min", elementsmin.get(i));
			value1.put("sec", elementssec.get(i));
			value1.put("color", elementlaser.get(i));
			value1.put("location", i);
			value1.put("group_id", groupid);
			session_db.insert("session_element",null,value1);
		}
		session_db.close();
		// The toast uses the application context, so it still appears after the activity finishes.
		finish();
		Toast.makeText(getApplicationContext(),nameshow+getResources().getString(R.string.generated),Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The row's position is captured here and handed to whichever action is chosen.
	 */
	private void popup(final int positionclick){
		AlertDialog.Builder builder = new AlertDialog.Builder(VNStarCreatePreset.this);
		builder.setTitle(getResources().getString(R.string.propertities));

		builder.setItems(prporlist, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int positiona) {
				if(positiona==0){
					editlist(positionclick);
				}else{
					chooselaser(positionclick);
				}
			}
		});
		builder.show();
	}

	private void chooselaser(final int positionclick){
		AlertDialog.Builder builder = new AlertDialog.Builder(VNStarCreatePreset.this);
		builder.setTitle(getResources().getString(R.string.lightselection));
		builder.setItems(optnon, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int positiona) { 
				// Dialog index 0 to 2 is stored as "1" to "3", which are the codes getView
				// colours; invalidateViews redraws the rows.
				elementlaser.set(positionclick, String.valueOf(positiona+1));
				list_view1.invalidateViews();
			}
		});
		builder.show();
	}

	/**
	 * Appends the picked library element with default light 1 and a duration of 0 min 1 sec,
	 * adding to all four lists together.
	 */
	private void choosefromlist(){
		AlertDialog.Builder builder = new AlertDialog.Builder(VNStarCreatePreset.this);
		builder.setTitle(nameshow);
		builder.setItems(optlist, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int positiona) { 
				elements.add(elementslibid.get(positiona));
				elementlaser.add("1");
				elementsmin.add("0");
				elementssec.add("1");
				((BaseAdapter) list_view1.getAdapter()).notifyDataSetChanged();
			}
		});
		builder.show();
	}

	private void editlist(final int posisitonclick){
		AlertDialog.Builder builder = new AlertDialog.Builder(VNStarCreatePreset.this);
		builder.setTitle(nameshow);
		builder.setItems(optlist, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int positionc) { 
				// Only the element id is replaced; the entry keeps its colour and duration.
				elements.set(posisitonclick, elementslibid.get(positionc));
				list_view1.invalidateViews();
			}
		});

		builder.show();
	}

	/**
	 * Clears the picker data and reloads it for one library list, using column 0 as id and column
	 * 2 as name; on a SQLiteException the picker stays empty.
	 */
	private void createpopup(String listid){
		optlist=new CharSequence[] {};
		elementslibid.clear();
		elementslib.clear();
		helper_library=new DbHelperLibrary(this);
		sql_library=helper_library.getWritableDatabase();
		try{
			cursor_library=sql_library.rawQuery("SELECT * FROM"
					+" element Where list_id like ?",new String[]{String.valueOf(listid)}); 
			cursor_library.moveToFirst();
			if((cursor_library!=null)&&(cursor_library.moveToFirst())){
				do{
					String name=cursor_library.getString(2);
					String id=cursor_library.getString(0);
					elementslibid.add(id);
					elementslib.add(name);

				}while(cursor_library.moveToNext());
			}
		}catch(SQLiteException se){
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();		
		}finally{
			cursor_library.close();
			sql_library.close();
		}
		// Built only after the loop, so the labels keep the same order as elementslibid.
		optlist = elementslib.toArray(new CharSequence[elementslib.size()]);

	}

	/**
	 * Appends to the spinner lists without clearing them, so it is meant to run only once.
	 */
	private void spinnercreatelist(String group){
		helper_library=new DbHelperLibrary(this);
		sql_library=helper_library.getWritableDatabase();
		try{
			cursor_library=sql_library.rawQuery("SELECT * FROM"
					+" list Where group_id like ?",new String[]{String.valueOf(group)}); 
			cursor_library.moveToFirst();
			if((cursor_library!=null)&&(cursor_library.moveToFirst())){
				do{
					String name=cursor_library.getString(2);
					String idlist=cursor_library.getString(0);
					myListname.add(name);
					myListid.add(idlist);
				}while(cursor_library.moveToNext());
			}
		}catch(SQLiteException se){
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();		
		}finally{
			cursor_library.close();
			sql_library.close();
		}
	}

	/**
	 * Back closes the screen, then the key is still passed to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if(keyCode==KeyEvent.KEYCODE_BACK){                 
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
