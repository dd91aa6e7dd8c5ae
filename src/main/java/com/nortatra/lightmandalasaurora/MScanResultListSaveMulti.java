/*
 * Shows up to seven scan results as a checkable list and saves the ticked ones as a new preset in
 * the session database. onCreate reads settings and intent extras, builds one Product per shown
 * result, and works out a cut-off value that ListAdapter uses to highlight rows. The adapter
 * writes each checkbox state back into its Product. The save button gathers the ticked Products
 * into listchecked and listcheckedindex, and only then calls listsavetodb, which reads those
 * arrays, inserts a session_list row and one session_element row per item, and marks the temporary
 * list as saved. elementname and getcolor look up element names and colours in the library
 * database while rows are drawn.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MScanResultListSaveMulti extends Activity {

	private int countgrey = 0;
	// Intent
	private String list_id;
	/**
	 * Total scan count from the intent; a value of 1 is shown as Unscanable, and the value is
	 * stored as totalscan.
	 */
	private int i;
	/**
	 * Parallel arrays from the intent: result holds element ids, index the matching numeric values
	 * as strings, and color a per-element code; the same position refers to the same element
	 * throughout.
	 */
	private String[] index;
	private String[] result;
	private String[] color;
	private String formattedDate;
	/**
	 * Group id string; it selects the saved type, the label format and the highlight colours.
	 */
	private String gid;
	private int lang;
	private int scanoption;
	private int levelscan;
	/**
	 * Percentage, default 30, taken off the first row's value to give checkcut.
	 */
	private int sig;
	// Adapter
	private ListView lvMain;
	/**
	 * Filled from the ticked products on save and converted to arrays; the two lists stay aligned
	 * by position.
	 */
	private ArrayList<String> checklist = new ArrayList<String>();
	private ArrayList<String> checklistindex = new ArrayList<String>();
	private ArrayList<Product> products = new ArrayList<Product>();
	/**
	 * Value shown for each product, in the same order as products; its first entry seeds checkcut.
	 */
	private ArrayList<String> checkindex = new ArrayList<String>();
	/**
	 * Rows whose value is at least this are drawn in a highlight colour instead of grey; stays 0
	 * when index is empty.
	 */
	private int checkcut = 0;
	private ListAdapter boxAdapter;
	// session
	private SQLiteDatabase session_db;
	private Cursor session_cursor;
	private DbHelperSession session_helper;
	/**
	 * Read from the session preferences (default 0) and stored with the saved list.
	 */
	private int session_id;
	private String nameshow;
	// Library
	private SQLiteDatabase sql_library;
	private Cursor cursor_library;
	private DbHelperLibrary helper_library;
	// Name show
	private EditText nameshow_h;
	private CheckBox checkbox;
	/**
	 * 0 means the next select-all click ticks every row, 1 means it clears them.
	 */
	private int allbtn = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permits everything in the thread policy, so StrictMode does not report the database
		// reads and writes this activity does on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		SharedPreferences shrefer = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang = shrefer.getInt("language", 0);
		scanoption = shrefer.getInt("scanoption", 0);
		levelscan = shrefer.getInt("levelscan", 0);
		sig = shrefer.getInt("sig", 30);
		Configuration config = new Configuration();
		// Language index 0 to 6 picks the locale; other values leave no locale chosen.
		if (lang == 0)
			config.locale = Locale.ENGLISH;
		else if (lang == 1)
			config.locale = new Locale("zh", "TW");
		else if (lang == 2)
			config.locale = Locale.JAPANESE;
		else if (lang == 3)
			config.locale = new Locale("ru", "RU");
		else if (lang == 4)
			config.locale = new Locale("hu", "HU");
		else if (lang == 5)
			config.locale = new Locale("vi", "VN");
		else if (lang == 6)
			config.locale = Locale.CHINESE;
		// Applied before setContentView so the layout is inflated with strings of the chosen
		// locale.
		getResources().updateConfiguration(config, null);
		setContentView(R.layout.activity_mscanresultsave);
		Intent intent = getIntent();
		list_id = intent.getStringExtra("savelistid");
		i = intent.getIntExtra("i", 0);
		index = intent.getStringArrayExtra("index");
		result = intent.getStringArrayExtra("result");
		color = intent.getStringArrayExtra("color");
		formattedDate = intent.getStringExtra("date");
		this.gid = intent.getStringExtra("group_id");
		// Prefills the name field with the saved list's name from session_list_temp.
		nameshow = listname(list_id);
		nameshow_h = (EditText) findViewById(R.id.elementcre);
		nameshow_h.setText(nameshow);
		TextView scanoptiontext = (TextView) findViewById(R.id.scanoption);
		if (scanoption == 0)
			scanoptiontext.setText(getResources().getString(R.string.quickscan));
		else if (scanoption == 1)
			scanoptiontext.setText(getResources().getString(R.string.biofeedbackscan));
		else if (scanoption == 2)
			scanoptiontext.setText(getResources().getString(R.string.biometricscan));
		TextView totalscantext = (TextView) findViewById(R.id.timescan);
		if (i == 1)
			totalscantext.setText("Unscanable");
		else
			totalscantext.setText(getResources().getString(R.string.scantime) + String.valueOf(i));
		SharedPreferences session_prefer_id = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
		session_id = session_prefer_id.getInt("session_id", 0);
		// For scans other than quick scan (scanoption not 0), the raw index values of at most the
		// first seven results are shown.
		if (scanoption != 0) {
			if (result.length >= 7) {
				for (int i = 0; i <= 6; i++) {
					checkindex.add(index[i]);
					products.add(new Product(result[i], index[i], false));
				}
			} else {
				for (int i = 0; i < result.length; i++) {
					checkindex.add(index[i]);
					products.add(new Product(result[i], index[i], false));
				}
			}
		} else {
			// For quick scan, each value is shifted by the value of the last shown entry, so that
			// entry shows 0. For example, 90,80,70,60,50,40,30 become 60,50,40,30,20,10,0.
			if (result.length >= 7) {
				for (int i = 0; i <= 6; i++) {
					int last_value_index = Integer.parseInt(index[6]);
					int add = Integer.parseInt(index[i]);
					add = add - last_value_index;
					checkindex.add(String.valueOf(add));
					products.add(new Product(result[i], String.valueOf(add), false));
				}
			} else {
				// With fewer than seven results, the last result is the base instead.
				for (int i = 0; i < result.length; i++) {
					int last_value_index = Integer.parseInt(index[result.length - 1]);
					int add = Integer.parseInt(index[i]);
					add = add - last_value_index;
					checkindex.add(String.valueOf(add));
					products.add(new Product(result[i], String.valueOf(add), false));
				}
			}
		}
		if (index.length != 0) {
			checkcut = Integer.parseInt(checkindex.get(0).toString());
			// Integer arithmetic: a first value of 50 with sig 30 gives 50 - 1500/100 = 35.
			checkcut = checkcut - ((sig * checkcut) / 100);
		}
		// initialize adapter
		boxAdapter = new ListAdapter(this, products);
		// Adapter
		lvMain = (ListView) findViewById(R.id.listview);
		lvMain.setAdapter(boxAdapter);
		// Measures every row so the ListView's height fits all rows at once: the sum of the row
		// heights, plus padding, plus one divider between each pair of rows. For example, three 40
		// px rows with a 1 px divider and no padding give 122.
		int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
		for (int i = 0; i < boxAdapter.getCount(); i++) {
			View listItem = boxAdapter.getView(i, null, lvMain);
			if (listItem instanceof ViewGroup) {
				// Rows get wrap_content params so measure(0,0), which is unspecified, returns
				// their natural size.
				listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		lvMain.getLayoutParams().height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
		lvMain.requestLayout();
		final Button button = (Button) findViewById(R.id.selectall);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ticking a box fires myCheckChangList, which stores the state in the row's
				// Product, so getBox later sees it.
				if(allbtn==0){
				final int count = lvMain.getAdapter().getCount();
				for (int i = 0; i < count; i++) {
					// Row views are taken from the ListView's children by position.
					LinearLayout ll = (LinearLayout) lvMain.getChildAt(i);
					CheckBox chks = (CheckBox) ll.findViewById(R.id.chktoscan);
					chks.setChecked(true);
				}
				allbtn = 1;
				}else{
					final int count = lvMain.getAdapter().getCount();
					for (int i = 0; i < count; i++) {
						LinearLayout ll = (LinearLayout) lvMain.getChildAt(i);
						CheckBox chks = (CheckBox) ll.findViewById(R.id.chktoscan);
						chks.setChecked(false);
					}
					allbtn = 0;	
				}
			}

		});
		final ImageButton close_saved = (ImageButton) findViewById(R.id.imageButton1);
		close_saved.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
			}

		});
		ImageButton btnsave = (ImageButton) findViewById(R.id.imageButton2);
		btnsave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only products whose box is true are collected. Ids and values stay paired by
				// position in checklist and checklistindex.
				ArrayList<Product> box = boxAdapter.getBox();
				for (Product p : box) {
					checklist.add(p.elementid);
					checklistindex.add(p.indexvalue);
				}
				// An empty selection only shows a toast and keeps the screen open.
				if (checklist.size() == 0)
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
				else {
					// listchecked and listcheckedindex must be set before listsavetodb, which
					// reads them.
					listchecked = checklist.toArray(new String[0]);
					listcheckedindex = checklistindex.toArray(new String[0]);
					listsavetodb();
					overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
					finish();
				}
			}

		});
	}

	/**
	 * Returns column 1 of the last session_list_temp row whose savelist_id matches listid via
	 * LIKE, or null if none matches or the query fails; the cursor and database are closed in
	 * finally.
	 */
	private String listname(String listid) {
		String listname = null;
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		try {
			session_cursor = session_db.rawQuery("SELECT * FROM 'session_list_temp' Where savelist_id like ?", new String[] { String.valueOf(listid) });
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						listname = session_cursor.getString(1);
					} while (session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
			session_db.close();
		}
		return listname;

	}

	/**
	 * Writes the selection as a preset: one session_list row, then one session_element row per
	 * ticked item, then sets savestat to Saved on the session_list_temp row for list_id.
	 */
	private void listsavetodb() {
		int lidsave = 0;
		// session list
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		String elementforsave = nameshow_h.getText().toString();
		// An empty name field falls back to Created Preset.
		if (elementforsave.matches(""))
			elementforsave = "Created Preset";
		ContentValues elementMultychecked = new ContentValues();
		// Maps group id to type: 6→1, 10→2, 5→3, 11→4, 12→5, 13→6, 14→7, and anything else to 0.
		if (this.gid.equals("6"))
			elementMultychecked.put("type", 1);
		else if (this.gid.equals("10"))
			elementMultychecked.put("type", 2);
		else if (this.gid.equals("5"))
			elementMultychecked.put("type", 3);
		else if (this.gid.equals("11"))
			elementMultychecked.put("type", 4);
		else if (this.gid.equals("12"))
			elementMultychecked.put("type", 5);
		else if (this.gid.equals("13"))
			elementMultychecked.put("type", 6);
		else if (this.gid.equals("14"))
			elementMultychecked.put("type", 7);
		else
			elementMultychecked.put("type", 0);
		elementMultychecked.put("session_id", session_id);
		elementMultychecked.put("totalscan", i);
		elementMultychecked.put("savelist_name", elementforsave);
		elementMultychecked.put("date", formattedDate);
		elementMultychecked.put("scanoption", scanoption);
		elementMultychecked.put("levelscan", levelscan);
		session_db.insert("session_list", null, elementMultychecked);
		try {
			// The new list id is taken as column 0 of the last row returned from session_list
			// after the insert; each element row below is linked to it.
			session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
			session_cursor.moveToFirst();
			if (session_cursor != null) {
				if (session_cursor.moveToFirst()) {
					do {
						lidsave = session_cursor.getInt(0);
					} while (session_cursor.moveToNext());
				}
			}
		} catch (SQLiteException se) {
		} finally {
			session_cursor.close();
		}
		// session element
		for (int ll = 0; ll < listchecked.length; ll++) {
			ContentValues sessionelement = new ContentValues();
			sessionelement.put("savelist_id", lidsave);
			sessionelement.put("list_id", list_id);
			sessionelement.put("element_id", listchecked[ll]);
			// time stores the value as shown in the list, which is shifted for quick scan, while
			// sec below is derived from the raw index value.
			sessionelement.put("time", listcheckedindex[ll]);
			// The element's position in result locates its raw index value and colour; indexOf
			// returns the first match.
			int ix = Arrays.asList(result).indexOf(listchecked[ll]);
			String secondsum = index[ix];
			// Repeats the digit sum until one character remains: 987 gives 24, then 6, which
			// becomes sec.
			while (secondsum.length() != 1) {
				int temp = 0;
				for (int z = 0; z < secondsum.length(); z++) {
					char d = secondsum.charAt(z);
					temp = temp + Character.getNumericValue(d);
				}
				secondsum = Integer.toString(temp);
			}
			sessionelement.put("min", 0);
			sessionelement.put("sec", Integer.parseInt(secondsum));
			sessionelement.put("color", color[ix]);
			sessionelement.put("location", ll);
			sessionelement.put("video", "#000000");
			sessionelement.put("group_id", gid);
			session_db.insert("session_element", null, sessionelement);
		}
		session_db.close();
		// session list temp
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		ContentValues savetempdb = new ContentValues();
		savetempdb.put("savestat", "Saved");
		// Marks the temporary list as saved through a second connection, opened after the first is
		// closed.
		session_db.update("session_list_temp", savetempdb, "savelist_id = ?", new String[] { list_id + "" });
		session_db.close();
		Toast.makeText(getApplicationContext(), elementforsave + getResources().getString(R.string.issave), Toast.LENGTH_SHORT).show();

	}

	/**
	 * Returns column 2 of the last library element row matching checked, or null; getView calls it
	 * for every row it draws.
	 */
	private String elementname(String checked) {
		String element_name = null;
		helper_library = new DbHelperLibrary(MScanResultListSaveMulti.this);
		sql_library = helper_library.getWritableDatabase();
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM 'element' Where element_id like ?", new String[] { String.valueOf(checked) });
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						element_name = cursor_library.getString(2);
					} while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}
		return element_name;
	}

	/**
	 * Returns column 8 of the last matching library element row, or null; getView parses it with
	 * Color.parseColor for group 10.
	 */
	private String getcolor(String checked) {
		String database_color = null;
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try {
			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] { String.valueOf(checked) });
			cursor_library.moveToFirst();
			if (cursor_library != null) {
				if (cursor_library.moveToFirst()) {
					do {
						database_color = cursor_library.getString(8);
					} while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}
		return database_color;
	}

	/**
	 * Draws each Product as a labelled checkbox row and keeps each Product's box in step with its
	 * checkbox; objects is the activity's products list itself, assigned by reference.
	 */
	private class ListAdapter extends BaseAdapter {
		Context ctx;
		LayoutInflater lInflater;
		ArrayList<Product> objects;

		ListAdapter(Context context, ArrayList<Product> products) {
			ctx = context;
			objects = products;
			lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// кол-во элементов
		@Override
		public int getCount() {
			return objects.size();
		}

		// элемент по позиции
		@Override
		public Object getItem(int position) {
			return objects.get(position);
		}

		// id по позиции
		@Override
		public long getItemId(int position) {
			return position;
		}

		// пункт списка
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// используем созданные, но не используемые view
			View view = convertView;
			if (view == null) {
				view = lInflater
						.inflate(R.layout.row_checkbox, parent, false);
			}

			Product u = getProduct(position);
			// заполняем TextView
			TextView textview = (TextView) view.findViewById(R.id.listname);
			String uase_element = elementname(u.elementid);
			String uase_element_value = u.indexvalue;
			// The label depends on gid: 10 adds the colour code with Hz, 13 and 14 add a bracketed
			// tag for codes 1 to 15, and all others add the shown value. color is read by row
			// position, which matches result order; a code outside 1 to 15 leaves the text as it
			// was.
			if (gid.equals("10")) {
				textview.setText(uase_element + "(" + color[position] + " Hz)");
			} else if (gid.equals("13")) {
				if (color[position].equals("1")) {
					textview.setText(uase_element + "[FULL]");
				} else if (color[position].equals("2")) {
					textview.setText(uase_element + "[NIR]");
				} else if (color[position].equals("3")) {
					textview.setText(uase_element + "[RED]");
				} else if (color[position].equals("4")) {
					textview.setText(uase_element + "[VIOLET]");
				} else if (color[position].equals("5")) {
					textview.setText(uase_element + "[NIR&RED]");
				} else if (color[position].equals("6")) {
					textview.setText(uase_element + "[RED&VIOLET]");
				} else if (color[position].equals("7")) {
					textview.setText(uase_element + "[NIR&VIOLET]");
				} else if (color[position].equals("8")) {
					textview.setText(uase_element + "[NIR&RED&VIOLET]");
				} else if (color[position].equals("9")) {
					textview.setText(uase_element + "[SCALAR WAVE]");
				} else if (color[position].equals("10")) {
					textview.setText(uase_element + "[NIR&SCAL]");
				} else if (color[position].equals("11")) {
					textview.setText(uase_element + "[RED&SCAL]");
				} else if (color[position].equals("12")) {
					textview.setText(uase_element + "[VIOLET&SCAL]");
				} else if (color[position].equals("13")) {
					textview.setText(uase_element + "[NIR&RED&SCAL]");
				} else if (color[position].equals("14")) {
					textview.setText(uase_element + "[RED&VIOLET&SCAL]");
				} else if (color[position].equals("15")) {
					textview.setText(uase_element + "[NIR&VIOLET&SCAL]");
				}
			} else if (gid.equals("14")) {
				if (color[position].equals("1")) {
					textview.setText(uase_element + "[FULL]");
				} else if (color[position].equals("2")) {
					textview.setText(uase_element + "[NIR]");
				} else if (color[position].equals("3")) {
					textview.setText(uase_element + "[RED]");
				} else if (color[position].equals("4")) {
					textview.setText(uase_element + "[VIOLET]");
				} else if (color[position].equals("5")) {
					textview.setText(uase_element + "[NIR&RED]");
				} else if (color[position].equals("6")) {
					textview.setText(uase_element + "[RED&VIOLET]");
				} else if (color[position].equals("7")) {
					textview.setText(uase_element + "[NIR&VIOLET]");
				} else if (color[position].equals("8")) {
					textview.setText(uase_element + "[NIR&RED&VIOLET]");
				} else if (color[position].equals("9")) {
					textview.setText(uase_element + "[SCALAR WAVE]");
				} else if (color[position].equals("10")) {
					textview.setText(uase_element + "[NIR&SCAL]");
				} else if (color[position].equals("11")) {
					textview.setText(uase_element + "[RED&SCAL]");
				} else if (color[position].equals("12")) {
					textview.setText(uase_element + "[VIOLET&SCAL]");
				} else if (color[position].equals("13")) {
					textview.setText(uase_element + "[NIR&RED&SCAL]");
				} else if (color[position].equals("14")) {
					textview.setText(uase_element + "[RED&VIOLET&SCAL]");
				} else if (color[position].equals("15")) {
					textview.setText(uase_element + "[NIR&VIOLET&SCAL]");
				}
			} else {
				textview.setText(uase_element + "(" + uase_element_value + ")");
			}
			// Grey by default; only rows whose value reaches checkcut get a group colour.
			textview.setTextColor(Color.parseColor("#4d4d4d"));
			int checkindex = Integer.parseInt(uase_element_value);
			// For example, a checkcut of 35 highlights a row of 40 and leaves a row of 30 grey.
			if (checkcut <= checkindex) {
				if (gid.equals("6")) {
					if (color[position].equals("1"))
						textview.setTextColor(Color.parseColor("#ffffff"));
					else if (color[position].equals("2"))
						textview.setTextColor(Color.parseColor("#ff0000"));
					else if (color[position].equals("3"))
						textview.setTextColor(Color.parseColor("#00ff00"));
					else if (color[position].equals("4"))
						textview.setTextColor(Color.parseColor("#0000ff"));
					else if (color[position].equals("5"))
						textview.setTextColor(Color.parseColor("#ffff00"));
					else if (color[position].equals("6"))
						textview.setTextColor(Color.parseColor("#ff00ff"));
					else if (color[position].equals("7"))
						textview.setTextColor(Color.parseColor("#00ffff"));
					else
						textview.setTextColor(Color.parseColor("#ffffff"));
				} else if (gid.equals("5")) {
					if (color[position].equals("1"))
						textview.setTextColor(Color.parseColor("#ff00ff"));
					else if (color[position].equals("2"))
						textview.setTextColor(Color.parseColor("#0000ff"));
					else if (color[position].equals("3"))
						textview.setTextColor(Color.parseColor("#ff0000"));
					else
						textview.setTextColor(Color.parseColor("#ffffff"));
				} else {
					if (gid.equals("10")) {
						String checkcolor = getcolor(u.elementid);
						textview.setTextColor(Color.parseColor(checkcolor));
					} else {
						textview.setTextColor(Color.parseColor("#c8af7b"));
					}
				}
			}
			checkbox = (CheckBox) view.findViewById(R.id.chktoscan);
			checkbox.setVisibility(View.VISIBLE);
			// The listener and tag are set before setChecked, because setChecked can fire the
			// listener, and a recycled view's old tag would otherwise write into another row's
			// Product.
			checkbox.setOnCheckedChangeListener(myCheckChangList);
			checkbox.setTag(position);
			checkbox.setChecked(u.box);
			return view;
		}

		Product getProduct(int position) {
			return ((Product) getItem(position));
		}

		/**
		 * Returns the ticked products in list order; the save handler reads ids and values from
		 * these.
		 */
		ArrayList<Product> getBox() {
			ArrayList<Product> box = new ArrayList<Product>();
			for (Product p : objects) {
				if (p.box)
					box.add(p);
			}
			return box;
		}

		CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The tag holds the row position set in getView.
				getProduct((Integer) buttonView.getTag()).box = isChecked;
			}
		};
	}

	/**
	 * elementid holds the element id from result, indexvalue holds the matching index value, and
	 * box holds the checkbox state.
	 */
	private class Product {
		String elementid;
		String indexvalue;
		/**
		 * Starts false; updated by myCheckChangList and read by getBox.
		 */
		boolean box;

		Product(String p, String pr, boolean b) {
			elementid = p;
			indexvalue = pr;
			box = b;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen with the same slide animation as the close button; the
		// event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set by the save handler right before listsavetodb reads them; entries pair with
	 * listcheckedindex by position.
	 */
	private String[] listchecked;
	private String[] listcheckedindex;
}
