/*
 * Shows the lists that belong to one group, read from the library database by the group_id in the
 * launching intent, and sends the user on to other screens. onCreate applies the saved language,
 * loads the group's name through getgrouptname for the heading, and fills listlist from the list
 * table. It then binds listlist to a ListView through a SimpleAdapter whose getView colours each
 * row by its scan status. Tapping a row opens MScanElementLevel, the back key and two of the
 * buttons finish this screen and start another, and one button shows a prebuilt dialog offering
 * prescan or manual multiscan. The helper, database and cursor fields are reused by both queries,
 * and each query opens and closes them within its own call.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MScanListLevel extends Activity {
	private ListView list_viewcate = null;
	private DbHelperLibrary helper_library;
	private SQLiteDatabase sql_library;
	private Cursor cursor_library;
	private String group_id, group;
	private int lang;

	/**
	 * One map per row of the list table, in cursor order; getView and the click listener both
	 * index it by ListView position, so its order must match the displayed rows.
	 */
	private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
	/**
	 * Replaced with a fresh map for every row, so each entry in listlist is a separate object.
	 */
	private HashMap<String, String> listmap = new HashMap<String, String>();
	private AlertDialog alertpre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Allowing all operations on the main thread lets the database queries below run on the UI
		// thread without StrictMode detection.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// Apply the language chosen in the settings
		SharedPreferences settings4 = getApplicationContext()
				.getSharedPreferences("setting", MODE_PRIVATE);
		// Language index 0 to 6 picks a locale, for example 1 gives zh-TW and 5 gives vi-VN; any
		// other stored value sets no locale in config4.
		lang = settings4.getInt("language", 0);
		Configuration config4 = new Configuration();
		if (lang == 0)
			config4.locale = Locale.ENGLISH;
		else if (lang == 1)
		{
			config4.locale = new Locale("zh", "TW");
		}
		else if (lang == 2)
			config4.locale = Locale.JAPANESE;
		else if (lang == 3)
			config4.locale = new Locale("ru", "RU");
		else if (lang == 4)
			config4.locale = new Locale("hu", "HU");
		else if (lang == 5)
			config4.locale = new Locale("vi", "VN");
		else if (lang == 6)
			config4.locale = Locale.CHINESE;
		// The configuration is updated before setContentView so that the layout and the strings
		// below load in the chosen language.
		MScanListLevel.this.getResources().updateConfiguration(config4, null);
		
		setContentView(R.layout.activity_mscanlibrarylv2);
		group_id = getIntent().getStringExtra("group_id");
		// getgrouptname opens and closes the database itself, so it must finish before the list
		// query below reopens sql_library; it returns null when no group row matches.
		group = getgrouptname(group_id);
		TextView item = (TextView) findViewById(R.id.heading);
		item.setText(group);

		
		 
			helper_library = new DbHelperLibrary(MScanListLevel.this);
			sql_library = helper_library.getWritableDatabase();
			try {
				// The bound id has no wildcards of its own, so LIKE matches the id itself,
				// ignoring case for ASCII letters; a missing extra becomes the text "null" through
				// String.valueOf.
				cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like ?",
						new String[] { String.valueOf(group_id) });
				cursor_library.moveToFirst();
				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
							listmap = new HashMap<String, String>();
							// Columns are read by position from SELECT *: 0 is the id, 2 the name,
							// 3 the scan status and 4 the number shown on the row. Reordering the
							// table's columns would shift these values.
							String cate_name = cursor_library.getString(2);
							String cate_id = cursor_library.getString(0);
							String cate_num = cursor_library.getString(4);
							String stat_scan = cursor_library.getString(3);
							listmap.put("list_name", cate_name);
							listmap.put("list_id", cate_id);
							listmap.put("list_num", cate_num);
							listmap.put("scanstat", stat_scan);
							listlist.add(listmap);
						} while (cursor_library.moveToNext());
					}
				}
			} catch (SQLiteException e) {
				// On a query failure the toast appears and listlist keeps whatever rows were added
				// before the error, possibly none.
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.cannotconnectdatabase),
						Toast.LENGTH_SHORT).show();
			} finally {
				if (cursor_library != null)
					cursor_library.close();
				sql_library.close();
			}

		
		list_viewcate = (ListView) findViewById(R.id.listview);
		// Because getView is overridden below, this from/to mapping is not what fills the row;
		// R.id.num actually shows list_num, not the list_id named here.
		SimpleAdapter adapter = new SimpleAdapter(this, listlist,
				R.layout.row_listincludenumber, new String[] { "list_name","list_id" },
				new int[] { R.id.list,R.id.num }) {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				final View view;
				// Rows are inflated only when the ListView has no recycled view to hand back, and
				// both text colours are reset on every call so reused views don't keep an old
				// status colour.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.row_listincludenumber,
							null);

				} else {
					view = convertView;
				}
				final TextView list_item = (TextView) view
						.findViewById(R.id.list);
				list_item.setText(listlist.get(position).get(
						"list_name"));
				list_item.setTextColor(Color.parseColor("#c8af7b"));
				final TextView listid_item = (TextView) view.findViewById(R.id.num);
				listid_item.setText(listlist.get(position).get(
						"list_num"));
				listid_item.setTextColor(Color.parseColor("#c8af7b"));
				final String stat = listlist.get(position).get(
						"scanstat");
				// Lists not yet scanned are shown in a darker tone
				if(stat.equals("0")){
					list_item.setTextColor(Color.parseColor("#a88e58"));
					listid_item.setTextColor(Color.parseColor("#a88e58"));
				}
				return view;
			}
		};
		list_viewcate.setAdapter(adapter);
		
		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes listlist directly. This screen finishes before the next starts,
				// so it is not left on the back stack.
				String list_id = listlist.get(position).get("list_id").toString();
				MScanListLevel.this.finish();
				Intent i = new Intent(MScanListLevel.this,
						MScanElementLevel.class);
				MScanListLevel.this.overridePendingTransition(
						R.anim.slide_up_info, R.anim.no_change);
				i.putExtra("list_id", list_id);
				i.putExtra("group_id", group_id);
				startActivity(i);
			}
		});
		
		 // Built once and shown from imageButton4. Both choices finish this screen and pass the
		 // group id and name, and the manual choice also passes checkpre 0.
		 AlertDialog.Builder builder = new AlertDialog.Builder(MScanListLevel.this);
		 builder.setTitle(getResources().getString(
				 R.string.app_name));
		 builder.setMessage(getResources().getString(
				 R.string.multiplescan));
		 builder.setPositiveButton(getResources().getString(
				 R.string.prescan), new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 dialog.dismiss();
				 MScanListLevel.this.finish();
				 Intent i = new Intent(MScanListLevel.this,
						 MScanPrescanlist.class);
				 MScanListLevel.this.overridePendingTransition(
						 R.anim.slide_up_info, R.anim.no_change);
				 i.putExtra("group_id", group_id);
				 i.putExtra("group_name", group);
				 startActivity(i);
			 }
		 });
		 builder.setNegativeButton(getResources().getString(
				 R.string.manual), new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 dialog.dismiss();
				 MScanListLevel.this.finish();
				 Intent i = new Intent(MScanListLevel.this,
						 MScanMainMultiscan.class);
				 MScanListLevel.this.overridePendingTransition(
						 R.anim.slide_up_info, R.anim.no_change);
				 i.putExtra("checkpre", 0);
				 i.putExtra("group_id", group_id);
				 i.putExtra("group_name", group);
				 startActivity(i);
			 }
			 
		 });
		 alertpre = builder.create();
		
		
		ImageButton open = (ImageButton) findViewById(R.id.imageButton1);
		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MScanListLevel.this.finish();
				Intent i = new Intent(MScanListLevel.this,
						MScanMain.class);
				MScanListLevel.this.overridePendingTransition(
						R.anim.slide_up_info, R.anim.no_change);
				startActivity(i);
			}
		});
		
		ImageButton open1 = (ImageButton) findViewById(R.id.imageButton2);
		open1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MScanListLevel.this.finish();
				Intent i = new Intent(MScanListLevel.this,
						MainActivity.class);
				MScanListLevel.this.overridePendingTransition(
						R.anim.slide_up_info, R.anim.no_change);
				startActivity(i);
			}
		});
		
		// Unlike the other navigation buttons, this one does not finish, so leaving
		// MScanCreatePreset returns to this screen.
		ImageButton addnew = (ImageButton) findViewById(R.id.imageButton3);
		addnew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MScanListLevel.this,
						MScanCreatePreset.class);
				MScanListLevel.this.overridePendingTransition(
						R.anim.slide_up_info, R.anim.no_change);
				i.putExtra("group_id", group_id);
				i.putExtra("group_name", group);
				startActivity(i);
			}
		});
		
		ImageButton selectlist = (ImageButton) findViewById(R.id.imageButton4);
		selectlist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertpre.show();
				
			}
			
		});
	}
	
	/**
	 * Queries the group table, whose name is quoted because GROUP is an SQL keyword, and loops
	 * over every match keeping column 1 of the last row. It returns null when nothing matches or
	 * when an SQLiteException is caught.
	 */
	private String getgrouptname(String group_id){
		String categ_name = null;
		 
			helper_library = new DbHelperLibrary(MScanListLevel.this);
			sql_library = helper_library.getWritableDatabase();
			try {
				cursor_library = sql_library.rawQuery("SELECT * FROM 'group' Where group_id like ?",
						new String[] { String.valueOf(group_id) });
				// Only the moveToFirst inside the if decides whether any row exists; this first
				// call's result is unused.
				cursor_library.moveToFirst();
				if (cursor_library != null) {
					if (cursor_library.moveToFirst()) {
						do {
							categ_name = cursor_library.getString(1);
						} while (cursor_library.moveToNext());
					}
				}
			} catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.cannotconnectdatabase),
						Toast.LENGTH_SHORT).show();
			} finally {
				if (cursor_library != null)
					cursor_library.close();
				// The database is closed here, so onCreate has to open it again with a new helper
				// for the list query.
				sql_library.close();
			}

		return categ_name;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back opens MScanMain, the same target as imageButton1, rather than returning to the
		// launching screen; the key event is still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MScanListLevel.this.finish();
			Intent i = new Intent(MScanListLevel.this,
					MScanMain.class);
			MScanListLevel.this.overridePendingTransition(
					R.anim.slide_up_info, R.anim.no_change);
			startActivity(i);
			
		}
		return super.onKeyDown(keyCode, event);
	}
	

}
