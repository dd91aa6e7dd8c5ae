/*
 * Shows the current session's saved lists as a checkbox list and turns the checked ones into a
 * playlist for the sound service. onCreate reads the session id from preferences, loads that
 * session's lists from the session database and keeps only those whose checkpsi value is 2.
 * Checking rows fills savelistid. The play button gathers each selected list's element ids into
 * allelement, looks up each element's text into elementpsi, stops any running sound service and
 * opens a popup. The popup's Play and Loop buttons clear the psiplay table, refill it from
 * allelement and update the "loop" row that getsoundstate reads. Each helper method reopens and
 * closes its own database, reusing the shared helper, database and cursor fields.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainHistoryRemedySelection extends Activity {

	/**
	 * Index read from the "setting" preferences; onCreate maps 0 to 6 to a locale, and any other
	 * value sets no locale on the Configuration.
	 */
	private int lang;
	private ListView lvMain;
	private ListAdapter boxAdapter;
	private Button btnPlayPopup;
	private Button btnLoopPopup;
	private Button btnClosePopup;
	private PopupWindow pwindo;
	private DbHelperLibrary helper_library;
	private SQLiteDatabase sql_library;
	private Cursor cursor_library;
	private DbHelperSession session_helper;
	private SQLiteDatabase session_db;
	private Cursor session_cursor;
	/**
	 * List ids in the order their rows were checked; a row's 1-based position here is the number
	 * shown in its add and remove toasts.
	 */
	private ArrayList<String> savelistid = new ArrayList<String>();
	private int session_id;
	private int swidth;
	private int sheight;
	/**
	 * allpress records whether the last select-all press checked or cleared the rows; allstat is 1
	 * only during that bulk pass, which stops the per-row toasts.
	 */
	private int allpress = 0;
	private int allstat = 0;
	private ArrayList<String> prelistid = new ArrayList<String>();
	private ArrayList<String> predatecal = new ArrayList<String>();
	private LinearLayout stopimg;
	private DbHelperSoundplay soundplay_helper;
	private SQLiteDatabase soundplay_db;
	private Cursor soundplay_cursor;
	/**
	 * 0 when the popup's play button will start playback, 1 when it will stop it.
	 */
	private int stateplay = 0;
	/**
	 * Element ids collected across all selected lists; elementpsi holds the column-4 text found
	 * for each one, in lookup order.
	 */
	private ArrayList<String> allelement = new ArrayList<String>();
	private ArrayList<String> elementpsi = new ArrayList<String>();
	private CheckBox repearcheak;
	/**
	 * Mirrors the repeat checkbox and is written as loopstat on every updatestat call.
	 */
	private int repeat = 0;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permits all thread-policy operations, so the database queries this activity runs on the
		// main thread raise no StrictMode violations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// GET LANGUAGE
		SharedPreferences lang_setting = getApplicationContext()
				.getSharedPreferences("setting", MODE_PRIVATE);
		lang = lang_setting.getInt("language", 0);

		// LANGUAGE
		Configuration loc = new Configuration();
		if (lang == 0) {
			loc.locale = Locale.ENGLISH;
		} else if (lang == 1) {
			loc.locale = new Locale("zh", "TW");
		} else if (lang == 2) {
			loc.locale = Locale.JAPANESE;
		} else if (lang == 3) {
			loc.locale = new Locale("ru", "RU");
		} else if (lang == 4) {
			loc.locale = new Locale("hu", "HU");
		} else if (lang == 5) {
			loc.locale = new Locale("vi", "VN");
		} else if (lang == 6) {
			loc.locale = Locale.CHINESE;
		}
		// Applied before setContentView and every getString call, so the layouts and strings below
		// resolve in the chosen language.
		getResources().updateConfiguration(loc, null);
		// The loading dialog cannot be cancelled by the user; in this activity it is only
		// dismissed in the play handler's empty-selection branch.
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		setContentView(R.layout.activity_sessionremedy);

		// The raw display size, used later to make the popup 50 pixels smaller than the screen in
		// each direction.
		Display display = getWindowManager().getDefaultDisplay();
		swidth = display.getWidth();
		sheight = display.getHeight();

		SharedPreferences session_no = getApplicationContext()
				.getSharedPreferences("session", MODE_PRIVATE);
		session_id = session_no.getInt("session_id", 0);

		session_helper = new DbHelperSession(MainHistoryRemedySelection.this);
		session_db = session_helper.getWritableDatabase();
		// Each row gives its list id from column 0 and its label from column 2 plus the
		// reformatted date in column 7, e.g. "Evening (05-03-2021)"; an unparseable date makes the
		// suffix "(null)".
		try {
			String selectQuery = "SELECT * FROM " + "session_list"
					+ " WHERE " + "session_id" + " LIKE " + "\'"
					+ session_id + "\'";

			session_cursor = session_db.rawQuery(selectQuery, null);
			session_cursor.moveToFirst();
			if (session_cursor != null && session_cursor.moveToFirst()) {
				do {
					String datecal = session_cursor.getString(2) + " ("
							+ checkdate(session_cursor.getString(7)) + ")";
					String listid = session_cursor.getString(0);
					prelistid.add(listid);
					predatecal.add(datecal);
				} while (session_cursor.moveToNext());
			}
		} catch (SQLiteException se) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
			session_db.close();
		}
		// Runs one checkpsi query per list, so only lists whose first element row holds 2 get a
		// row.
		for (int i = 0; i < prelistid.size(); i++) {
			if(checkpsi(prelistid.get(i).toString())==2){
				// Rows start unchecked.
				products.add(new Product(predatecal.get(i).toString(),prelistid.get(i).toString(),false));
			}
		}
		boxAdapter = new ListAdapter(this, products);
		lvMain = (ListView) findViewById(R.id.listview);
		lvMain.setAdapter(boxAdapter);
		// Sizes the list to its full content so it never scrolls: padding plus each measured row
		// plus the dividers between rows. For example, three 60-pixel rows with a 1-pixel divider
		// and no padding give 180 + 2 = 182.
		int totalHeight = 0;
	    totalHeight += lvMain.getPaddingTop() + lvMain.getPaddingBottom();
	    for (int i = 0; i < boxAdapter.getCount(); i++) 
	    {
	        View listItem = boxAdapter.getView(i, null, lvMain);
	        if (listItem instanceof ViewGroup) 
	        {
	            listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	        }
	        listItem.measure(0, 0);
	        totalHeight += listItem.getMeasuredHeight();
	    }
	    LayoutParams params = lvMain.getLayoutParams();
	    params.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
	    lvMain.requestLayout();
		
		repearcheak = (CheckBox)findViewById(R.id.checkrepeat);
		repearcheak.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        // The click fires after the checkbox has toggled, so isChecked already shows the
		        // new state.
		        if (((CheckBox)v).isChecked()) {
		        	repeat = 1;
		        }else{
		        	repeat = 0;
		        }
		    }
		});
		Button selectall = (Button)findViewById(R.id.selectall);
		// Alternates between checking and clearing every row; each setChecked call goes through
		// the adapter's listener, which updates savelistid.
		selectall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				allstat = 1;
				if(allpress==0){
					int cntChoice = lvMain.getAdapter().getCount();
					for(int i = 0; i < cntChoice; i++){
						// getChildAt indexes the row views currently attached to the ListView,
						// which the full-height sizing above lays out for every row.
						LinearLayout linler= (LinearLayout) lvMain.getChildAt(i);
					    CheckBox checkBox = (CheckBox) linler.findViewById(R.id.chktoscan);
					    checkBox.setChecked(true);
					}
					allpress=1;
				}else{
					int cntChoice = lvMain.getAdapter().getCount();
					for(int i = 0; i < cntChoice; i++){
						LinearLayout linler= (LinearLayout) lvMain.getChildAt(i);
					    CheckBox checkBox = (CheckBox) linler.findViewById(R.id.chktoscan);
					    checkBox.setChecked(false);
					}
					allpress=0;
				}
				allstat = 0;
			}
		});
		
		// Finishes this screen and returns to MainHistory with a slide animation; the hardware
		// back key does the same in onKeyDown.
		ImageButton btnBack = (ImageButton) findViewById(R.id.imageButton1);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
				Intent previous = new Intent(
						MainHistoryRemedySelection.this, MainHistory.class);
				overridePendingTransition(R.anim.slide_up_info,
						R.anim.no_change);
				startActivity(previous);
			}
		});

		ImageButton btnplayfor = (ImageButton) findViewById(R.id.imageButton4);
		btnplayfor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// With nothing selected it only shows a toast; dismissing the dialog covers the
				// case where it is showing.
				if(savelistid.size()==0){
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.plzselectitem),
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}else{
					allelement.clear();
					elementpsi.clear();
					// Element ids must all be collected before the text lookups, because the
					// second loop walks allelement, which the first loop fills.
					for(int i = 0 ; i < savelistid.size() ; i++){
						getallsessionelement(savelistid.get(i).toString());
					}
					for(int i = 0 ; i < allelement.size() ; i++){
						getallelementinfo(allelement.get(i).toString());
					}
					// State 2 means the background service is playing, so that service is stopped;
					// otherwise the foreground one is. Either way playstat is reset to 0 before
					// the popup opens.
					if(getsoundstate()==2){
						stopimg.setVisibility(View.GONE);
						stopService(new Intent(MainHistoryRemedySelection.this, SoundServiceBG.class));
		    			updatestat(0);
					}else{
						stopimg.setVisibility(View.GONE);
						stopService(new Intent(MainHistoryRemedySelection.this, SoundService.class));
		    			updatestat(0);
					}
					initiatePopupWindowpsi();
				}
			}
		});
		stopimg = (LinearLayout)findViewById(R.id.soundstop);
		// The stop bar starts hidden when the stored play state is 0 and stays visible for any
		// other state.
		if(getsoundstate()==0){
			stopimg.setVisibility(View.GONE);
		}
		ImageButton stop = (ImageButton)findViewById(R.id.imgsoundstop);
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(getsoundstate()==2){
					stopimg.setVisibility(View.GONE);
					stopService(new Intent(MainHistoryRemedySelection.this, SoundServiceBG.class));
	    			updatestat(0);
				}else{
					stopimg.setVisibility(View.GONE);
					stopService(new Intent(MainHistoryRemedySelection.this, SoundService.class));
	    			updatestat(0);
				}
			}
		});
	}
	
	/**
	 * Parses and then formats with the same dd-MM-yyyy pattern, which pads the day and month, e.g.
	 * "5-3-2021" becomes "05-03-2021". It returns null when parsing fails.
	 */
	private String checkdate(String datecal) {
		String newDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

		try {
			Date date = sdf.parse(datecal);
			sdf = new SimpleDateFormat("dd-MM-yyyy");
			newDate = sdf.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newDate;
	}
	
	/**
	 * Returns column 11 of the first session_element row for the list, or 0 when the list has no
	 * element rows.
	 */
	private int checkpsi(String listid){
		session_helper = new DbHelperSession(MainHistoryRemedySelection.this);
		session_db = session_helper
				.getWritableDatabase();
		int result = 0 ;
		try {
			String selectQuery = "SELECT * FROM "
					+ "session_element" + " where "
					+ "savelist_id" + "=" + "\'" + listid + "\'";
			session_cursor = session_db
					.rawQuery(selectQuery, null);
			session_cursor.moveToFirst();
			if (session_cursor != null
					&& session_cursor.moveToFirst()) {
				result = session_cursor.getInt(11);
			}
		} catch (SQLiteException se) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
			session_db.close();
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning super's result keeps the default back handling after the explicit finish and
		// restart of MainHistory.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent previous = new Intent(MainHistoryRemedySelection.this, MainHistory.class);
			overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
			startActivity(previous);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The same list object is passed to ListAdapter, so the adapter and the checkbox listener read
	 * and change these rows directly.
	 */
	private ArrayList<Product> products = new ArrayList<Product>();
	/**
	 * name is the visible label, listid is the save-list id, and box is the checked state.
	 */
	private class Product {
		String name;
		String listid;
		boolean box;
		Product(String p_name, String p_listid,boolean p_box) {
			name = p_name;
			listid = p_listid;
			box = p_box;
		}
	}

	private class ListAdapter extends BaseAdapter {
		Context ctx;
		LayoutInflater lInflater;
		ArrayList<Product> objects;

		ListAdapter(Context context, ArrayList<Product> products) {
			ctx = context;
			objects = products;
			lInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() {
			return objects.size();
		}
		public Object getItem(int position) {
			return objects.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * The tag is set before setChecked, so any change callback triggered here finds this row's
		 * Product through the tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// used to specify a layout initially, since no layout exists yet
			View view = convertView;
			if (view == null) {
				view = lInflater
						.inflate(R.layout.row_checkbox, parent, false);
			}
			Product p = getProduct(position);
			((TextView) view.findViewById(R.id.listname)).setText(p.name);
			CheckBox cb = (CheckBox) view.findViewById(R.id.chktoscan);
			cb.setVisibility(View.VISIBLE);
			cb.setOnCheckedChangeListener(myCheckChangList);
			cb.setTag(position);
			cb.setChecked(p.box);
			return view;
		}
		Product getProduct(int position) {
			return ((Product) getItem(position));
		}
		/**
		 * Returns the products whose box flag is set, in list order.
		 */
		ArrayList<Product> getBox() {
			ArrayList<Product> box = new ArrayList<Product>();
			for (Product p : objects) {
				if (p.box)
					box.add(p);
			}
			return box;
		}
		
		OnCheckedChangeListener myCheckChangList = new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Stores the new state on the Product first so that a recycled row later shows the
				// correct check.
				getProduct((Integer) buttonView.getTag()).box = isChecked;
				if(isChecked==true){
					Product ch = getProduct((Integer) buttonView.getTag());
					savelistid.add(ch.listid);
					// The position is computed after the add, so checking a third row after two
					// others shows "3".
					int cntid = savelistid.indexOf(ch.listid)+1;
					if(allstat==0){
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.add)+ch.name+" "+String.valueOf(cntid),
								Toast.LENGTH_SHORT).show();
					}
				}else{
					Product ch = getProduct((Integer) buttonView.getTag());
					// On uncheck, the position is read before the removal, so the toast names the
					// slot being vacated.
					int cntid = savelistid.indexOf(ch.listid)+1;
					if(allstat==0){
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.remove)+ch.name+" "+String.valueOf(cntid),
							Toast.LENGTH_SHORT).show();
				}
					savelistid.remove(ch.listid);
				}
			}
		};
	}
	
	/**
	 * First press: hides the buttons and clears psiplay. After 500 ms it sets playstat to 1 and
	 * writes the element ids. After another 1000 ms it shows the stop bar and buttons and starts
	 * SoundService. A second press stops the service and resets the state.
	 */
	private OnClickListener play_button_click_listenerpsi = new OnClickListener() {
		public void onClick(View view) {
			if(stateplay==0){
				stateplay = 1;
				btnPlayPopup.setText(getResources().getString(R.string.stop));
				btnPlayPopup.setVisibility(View.GONE);
				btnLoopPopup.setVisibility(View.GONE);
				btnClosePopup.setVisibility(View.GONE);
				deletepsidata();
				Handler handler=new Handler(); 
			      handler.postDelayed(new Runnable(){
			          public void run() {
			        	  updatestat(1);
			        	  psiplaydbupdate();
			        	  Handler handler=new Handler();
			  	    	  handler.postDelayed(new Runnable(){
			  	              public void run() {
			  	            	stopimg.setVisibility(View.VISIBLE);
			  	            	btnPlayPopup.setVisibility(View.VISIBLE);
								btnClosePopup.setVisibility(View.VISIBLE);
								Intent intent = new Intent(MainHistoryRemedySelection.this, SoundService.class);
								startService(intent);
			  	              }
			  	          }, 1000);
			          }
			      }, 500);
			}else{
				stopimg.setVisibility(View.GONE);
				stopService(new Intent(MainHistoryRemedySelection.this, SoundService.class));
    			updatestat(0);
				stateplay = 0;
				btnPlayPopup.setText(getResources().getString(R.string.play));
				btnLoopPopup.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Queues the selection without playing: the same clear-and-insert steps as Play but with
	 * playstat 0, then it closes the popup and confirms with a toast.
	 */
	private OnClickListener loop_button_click_listenerpsi = new OnClickListener() {
		public void onClick(View v) {
			btnPlayPopup.setVisibility(View.GONE);
			btnClosePopup.setVisibility(View.GONE);
			btnLoopPopup.setVisibility(View.GONE);
			deletepsidata();
			Handler handler=new Handler();
		      handler.postDelayed(new Runnable(){
		          public void run() {
		        	  updatestat(0);
		        	  psiplaydbupdate();
		        	  Handler handler=new Handler(); 
				      handler.postDelayed(new Runnable(){
				          public void run() {
				        	  btnPlayPopup.setVisibility(View.VISIBLE);
				        	  btnClosePopup.setVisibility(View.VISIBLE);
				        	  btnLoopPopup.setVisibility(View.VISIBLE);
				        	  pwindo.dismiss();
				        	  Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlistadd)
				        			  , Toast.LENGTH_SHORT).show();
				          }
				      }, 1000);
		          }
		      }, 500);
		}
	};
	
	private OnClickListener cancel_button_click_listenerpsi = new OnClickListener() {
		public void onClick(View v) {
			pwindo.dismiss();
		}
	};
	
	/**
	 * Appends column 0 of every session_element row for the list to allelement; unlike checkpsi,
	 * the id is compared unquoted.
	 */
	private void getallsessionelement(String listid){
		session_helper = new DbHelperSession(MainHistoryRemedySelection.this);
		session_db = session_helper.getWritableDatabase();
		try {
			String selectQuery3 = "SELECT * FROM " + "session_element" + " where "
					+ "savelist_id" + "=" + listid;
			session_cursor = session_db.rawQuery(selectQuery3, null);
			session_cursor.moveToFirst();
			if (session_cursor != null && session_cursor.moveToFirst()) {
				do {
					allelement.add(session_cursor.getString(0));
				} while (session_cursor.moveToNext());
			}
		} catch (SQLiteException se) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			session_cursor.close();
			session_db.close();
		}
	}
	
	/**
	 * Appends column 4 of each element row matched by LIKE against the unquoted id to elementpsi,
	 * so one id can add several entries.
	 */
	private void getallelementinfo(String elementid){
		helper_library = new DbHelperLibrary(MainHistoryRemedySelection.this);
		sql_library = helper_library.getWritableDatabase();
		try {
			String selectQuery3 = "SELECT * FROM "
					+ "element" + " Where "
					+ "element_id" + " like " + elementid;
			cursor_library = sql_library.rawQuery(selectQuery3,
					null);
			cursor_library.moveToFirst();
			if (cursor_library != null && cursor_library.moveToFirst()) {
				do {
					elementpsi.add(cursor_library.getString(4));
				} while (cursor_library.moveToNext());
			}
		} catch (SQLiteException se) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(R.string.cannotconnectdatabase),
					Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}
	}
	
	/**
	 * The popup is focusable and centred. The element texts are joined with a backspace character
	 * after each one, e.g. two texts give "A\bB\b".
	 */
	private void initiatePopupWindowpsi() {
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.screen_popuppsi,
					(ViewGroup) findViewById(R.id.popup_element));
			pwindo = new PopupWindow(layout, swidth-50,
					sheight-50, true);
			pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
			
			TextView name = (TextView) layout.findViewById(R.id.txtView);
			name.setText(getResources().getString(R.string.remedy));
			
			StringBuilder sb = new StringBuilder();
			int indexlist = 0;
			while(elementpsi.size()>indexlist){
			sb.append(elementpsi.get(indexlist).toString());
			sb.append("\b");
			indexlist++;
			}
			String Result = sb.toString();
			TextView name_psi = (TextView) layout.findViewById(R.id.psire);
			name_psi.setText(Result);
			
			btnPlayPopup = (Button) layout.findViewById(R.id.btn_play_popup);
			btnPlayPopup.setVisibility(View.VISIBLE);
			btnPlayPopup.setOnClickListener(play_button_click_listenerpsi);
			
			btnLoopPopup = (Button) layout.findViewById(R.id.btn_loop_popup);
			btnLoopPopup.setVisibility(View.VISIBLE);
			btnLoopPopup.setOnClickListener(loop_button_click_listenerpsi);

			btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
			btnClosePopup.setOnClickListener(cancel_button_click_listenerpsi);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties psiplay, so each Play or Loop press replaces the playlist instead of adding to it.
	 */
	private void deletepsidata(){
        soundplay_helper = new DbHelperSoundplay(MainHistoryRemedySelection.this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        String deleteQuery = "DELETE FROM "+ "psiplay";
        soundplay_db.execSQL(deleteQuery);
        soundplay_db.close();
    }
	
	/**
	 * Inserts one psiplay row per collected element id, keeping duplicates and the collection
	 * order.
	 */
	private void psiplaydbupdate(){
		soundplay_helper = new DbHelperSoundplay(MainHistoryRemedySelection.this);
        soundplay_db = soundplay_helper.getWritableDatabase();
		for(int i = 0 ; i < allelement.size() ; i++){
			ContentValues cv = new ContentValues();
			cv.put("psi_id", allelement.get(i).toString());
			soundplay_db.insert("psiplay", null, cv);
		}
		soundplay_db.close();
	}
	
	/**
	 * Reads column 1 of the "loop" row whose trackid is 1; with several matches the last row wins.
	 * The value is parsed as an int, and the callers test for 0 and 2.
	 */
	private int getsoundstate(){
		soundplay_helper = new DbHelperSoundplay(MainHistoryRemedySelection.this);
        soundplay_db = soundplay_helper.getWritableDatabase();
		String status = null;
		try {
			String selectQuery = "SELECT * FROM "+ "loop" + " where "+ "trackid"+ " like "+ 1;
			soundplay_cursor = soundplay_db.rawQuery(selectQuery, null);
			soundplay_cursor.moveToFirst();
			if (soundplay_cursor != null && soundplay_cursor.moveToFirst()) {
				do {
					status = soundplay_cursor.getString(1);
				} while (soundplay_cursor.moveToNext());
			}
		} catch (SQLiteException se) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			soundplay_cursor.close();
			soundplay_db.close();
		}
		return Integer.parseInt(status);
	}
	
	
    /**
     * Writes playstat and the current repeat flag, both as strings, to the "loop" row with trackid
     * 1, which getsoundstate reads back.
     */
    private void updatestat(int num) {
        soundplay_helper = new DbHelperSoundplay(MainHistoryRemedySelection.this);
        soundplay_db = soundplay_helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("playstat", String.valueOf(num));
        cv.put("loopstat", String.valueOf(repeat));
        soundplay_db.update("loop", cv, "trackid" + " = ?", new String[]{"1"});
        soundplay_db.close();
    }
}
