/*
 * Lists the presets that the server holds in this device's received box, grouped by date, and lets
 * the user view each one, save it to the local session database or delete it. Startup chains two
 * background requests: the activation code from shared preferences fetches boxid, then boxid
 * fetches the box contents as JSON arrays in string form. Those arrays are decoded into the
 * parallel ...de lists, which prepareListData groups into the expandable list. Picking a child
 * stores its id in currenctid, which the options menu, the detail popup, the delete confirmation
 * and the save path all read. Saving writes the preset and its elements into the session tables,
 * removes the preset from the box and restarts the activity, as a successful delete does too.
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
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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

public class RStarReceivedBox extends Activity
{
	/**
	 * Loading dialog shown while boxid and the box contents are fetched; it is closed by the
	 * no-network branch in onCreate or after prepareListData.
	 */
	private Dialog dialog;
	/**
	 * Library database handles, used only by getname, which opens and closes them on every call.
	 */
	private DbHelperLibrary helper_library;
	private SQLiteDatabase sql_library;
	private Cursor cursor_library;
	/**
	 * Session database handles, reopened for each save in listsavetodb.
	 */
	private DbHelperSession session_helper;
	private SQLiteDatabase session_db;
	private Cursor session_cursor;
	/**
	 * Read from the session preferences, 0 when absent, and stored on every saved list row.
	 */
	private int session_id;
	/**
	 * Box id from the server; null until a boxidlist reply parses, and posted as is by
	 * getdefaultplaylist.
	 */
	private String boxid;
	/**
	 * Language index from preferences, 0 to 6; onCreate maps it to a locale.
	 */
	private int lang;
	/**
	 * Four parallel lists for the preset opened in the popup: entry i of each describes the same
	 * element. presetlist fills them, and the popup rows and listsavetodb read them.
	 */
	private ArrayList<String> elementidlist;
	private ArrayList<String> elementminlist;
	private ArrayList<String> elementseclist;
	private ArrayList<String> elementlaserlist;
	/**
	 * Raw reply fields, each a JSON array in string form, which jsondecode turns into the lists
	 * below.
	 */
	private String presetid;
	private String ownerd;
	private String presetname;
	private String presetdate;
	private String presetdes;
	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
	/**
	 * Header dates and, for each date, the preset ids under it; prepareListData builds both and
	 * the adapter reads the same objects.
	 */
	private List<String> listDataHeader;
	private HashMap<String, List<String>> listDataChild;
	/**
	 * Parallel lists decoded from the raw fields; index i in each belongs to the same preset, and
	 * the other lists are reached through presetidde.indexOf(id).
	 */
	private ArrayList<String> presetidde;
	private ArrayList<String> ownerdde;
	private ArrayList<String> presetnamede;
	/**
	 * Starts empty, so prepareListData builds an empty list when the box reply fails and
	 * jsondecode never runs.
	 */
	private ArrayList<String> presetdatede = new ArrayList<String>();
	private ArrayList<String> presetdesde;
	private HashMap<String, String> elementmap=new HashMap<String, String>();
	/**
	 * Activation code from preferences, null if none is stored; boxidlist posts it.
	 */
	private String acccode;
	private Button btnClosePopup;
	private Button downloadbtnpop;
	/**
	 * Info popup; the close and download listeners both dismiss it.
	 */
	private PopupWindow pwindo;
	/**
	 * Options menu entries; their order sets the index propertiesm tests, 0 for information and 1
	 * for delete.
	 */
	private CharSequence[] optm;
	/**
	 * Display size read once boxid is back; the popup is 50 pixels smaller each way.
	 */
	private int sheight,swidth;
	/**
	 * Id of the preset last picked in the list; the menu, the popup's save button, the delete
	 * dialog and deleteafter all read it.
	 */
	private String currenctid;
	private AlertDialog alert;
	private String listselectedout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The server calls in onCreate and in the click handlers run on their own threads, and
		// their replies are handled on the UI thread. This policy is kept as before.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		// The code is null when none is stored, and boxidlist posts it unchanged.
		SharedPreferences shared_acccode=getApplicationContext().getSharedPreferences("serialnum",Context.MODE_PRIVATE);
		this.acccode=shared_acccode.getString("activatecode", null);
		SharedPreferences settings_language=getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang=settings_language.getInt("language", 0);   //select english to default
		// Values outside 0 to 6 set no locale on this new Configuration.
		Configuration config=new Configuration();  
		if(lang==0)
		{
			config.locale=Locale.ENGLISH;
		}
		else if(lang==1)
		{
			config.locale=new Locale("zh","TW");
		}
		else if(lang==2)
		{
			config.locale=Locale.JAPANESE;
		}
		else if(lang==3)
		{
			config.locale=new Locale("ru","RU");
		}
		else if(lang==4)
		{
			config.locale=new Locale("hu","HU");
		}
		else if(lang==5)
		{
			config.locale=new Locale("vi","VN");
		}
		else if(lang==6)
		{
			config.locale=Locale.CHINESE;
		}
		// Runs before any getString below, so those strings come from the chosen language.
		getResources().updateConfiguration(config,null); 
		optm=new CharSequence[]{getResources().getString(R.string.information),
				getResources().getString(R.string.delete)};
		// Neither cancelable nor closed by an outside touch, so the user waits until one of the
		// callbacks below dismisses it.
		dialog = new Dialog(RStarReceivedBox.this);
		dialog.setContentView(R.layout.loading_popup);
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		setContentView(R.layout.activity_receivedbox);
		TextView heading=(TextView)findViewById(R.id.heading);
		heading.setText(getResources().getString(R.string.rstaronlinpreset));
		ImageView element_logo=(ImageView)this.findViewById(R.id.elemenetlogo);
		element_logo.setImageResource(R.drawable.icorstar);
		// The loading dialog covers both requests below.
		dialog.show();
		// This must run before getdefaultplaylist, which posts boxid to the server. The lines that
		// follow up to the list run once its reply is back.
		boxidlist(new Runnable() {
			public void run() {
		// boxid is null here if the box id request failed, and the label then shows empty text.
		TextView inboxid=(TextView)findViewById(R.id.inboxnum);
		inboxid.setText(boxid);
		Display display = getWindowManager().getDefaultDisplay();
		// Full display size in pixels, used only to size the info popup.
		swidth = display.getWidth();
		sheight = display.getHeight();
		SharedPreferences shared_session=getApplicationContext().getSharedPreferences("session",MODE_PRIVATE);
		session_id=shared_session.getInt("session_id", 0);
		expListView = (ExpandableListView) findViewById(R.id.listview);
		// Checked only after the box id reply, so the first request is sent even with no network.
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no active network, the list is never built. The activity closes and
		// RStarOnlinePreset opens instead.
		if (networkInfo == null) 
		{
			Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT);
			toast.show();
			dialog.dismiss();
			finish();
			Intent i = new Intent(RStarReceivedBox.this,RStarOnlinePreset.class);
			startActivity(i);
		} 
		else 
		{
			// The callback runs after success and failure alike; on failure prepareListData works
			// on whatever lists are already held.
			getdefaultplaylist(new Runnable() {
				public void run() {
			prepareListData();
			dialog.dismiss();           
				}
			});
		}
			}
		});
		// The navigation buttons are wired at once, while the requests are still out.
		ImageButton back= (ImageButton)this.findViewById(R.id.imageButton1);
		OnClickListener ex_listener= new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The on-screen back arrow goes to MainActivity, while the hardware back key goes
				// to RStarOnlinePreset.
				finish();
				overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
				Intent a=new Intent(RStarReceivedBox.this,MainActivity.class);
				startActivity(a);     
			}
		};
		back.setOnClickListener(ex_listener);
		ImageButton mainbutton= (ImageButton)this.findViewById(R.id.imageButton3);
		mainbutton.setImageResource(R.drawable.icorstar);
		TextView t3=(TextView)findViewById(R.id.text3);
		t3.setText(this.getResources().getString(R.string.mrstar));
		OnClickListener main_listener = new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
				startActivity(new Intent(RStarReceivedBox.this,RStarMain.class));
			}
		};
		mainbutton.setOnClickListener(main_listener);
		ImageButton imbcustom=(ImageButton)this.findViewById(R.id.imageButton6);
		OnClickListener olcustom = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Opens the shared-presets screen and closes this box.
				Intent intent= new Intent(RStarReceivedBox.this,RStarOnlineMyShared.class);
				overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
				startActivity(intent);
				finish();
			}
		};
		imbcustom.setOnClickListener(olcustom);
		ImageButton preset=(ImageButton)this.findViewById(R.id.imageButton7);
		OnClickListener opreset = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Opens the online preset screen and closes this box.
				Intent intent= new Intent(RStarReceivedBox.this,RStarOnlinePreset.class);
				overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
				startActivity(intent);
				finish();


			}
		};
		preset.setOnClickListener(opreset);
		
	}
	/**
	 * Close button of the info popup.
	 */
	private View.OnClickListener cancel_button_click_listener =
			new View.OnClickListener()
	{
		public void onClick(View v)
		{
			pwindo.dismiss();
		}
	};
	private View.OnClickListener down_button_click_listener =
			new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Saves the preset in currenctid under its name and description, found through its
			// index in presetidde, using the element lists presetlist loaded for the popup.
			String chooselist=presetnamede.get(presetidde.indexOf(currenctid)).toString();
			String list_desc=presetdesde.get(presetidde.indexOf(currenctid)).toString();
			listsavetodb(chooselist,list_desc);
			pwindo.dismiss();
		}
	};
	/**
	 * Fetches the presets in this box. Each response field is a JSON array sent as a string and is
	 * decoded in jsondecode. Any exception during the request leaves result as "fail".
	 */
	private void getdefaultplaylist(final Runnable then)
	{
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		String script="https://api.backend.example/receivedbox/receivedboxpreset.php";
		String result="fail";
		try 
		{
			JSONObject  call = new JSONObject();
			call.put("boxid",boxid);
			call.put("type","1");
			result=RequestHandler.sendPost(script, call);
		} 
		catch (Exception e) 
		{
		}
		final String reply = result;
		runOnUiThread(new Runnable() {
			public void run() {
		// result keeps "fail" when sendPost throws, and a reply equal to "fail" is handled the
		// same way.
		if(reply.equals("fail"))
		{
			Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			try 
			{
				JSONObject jsonRootObject = new JSONObject(reply);
				// getString throws at the first missing field; jsondecode is then skipped and the
				// decoded lists from before stay.
				presetid=jsonRootObject.getString("presetid");
				ownerd=jsonRootObject.getString("owner");
				presetname=jsonRootObject.getString("presetname");
				presetdate=jsonRootObject.getString("presetdate");
				presetdes=jsonRootObject.getString("presetdes");
				jsondecode();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		// Runs after both outcomes, so the caller can close its dialog.
		then.run();
			}
		});
			}
		}).start();
	}
	/**
	 * Copies the preset's elements into the session database as a new saved list, then asks the
	 * server to remove the preset from the box. Needs elementidlist filled and the other three
	 * element lists at least as long, since entry i of each is read together.
	 */
	private void listsavetodb(String listname, String description) 
	{
		int listid = 0;
		String list_desc=description;
		Calendar c = Calendar.getInstance();
		// The stamp holds day, month, year, hours and minutes in the device's default time zone.
		SimpleDateFormat df=new SimpleDateFormat("dd-MM-yyyy HH:mm");
		String formattedDate = df.format(c.getTime());
		session_helper=new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		ContentValues initialValues= new ContentValues();
		// The new list row gets type 1 and totalscan 0, with the user's session id, name, stamp
		// and description.
		initialValues.put("type",1);
		initialValues.put("session_id",session_id);
		initialValues.put("totalscan",0);
		initialValues.put("savelist_name", listname);
		initialValues.put("date",formattedDate);
		initialValues.put("description", list_desc);
		session_db.insert("session_list", null, initialValues);
		// the id of the last row is the id of the list just inserted
		try 
		{
			// If this query throws, listid stays 0 and the elements below are stored with
			// savelist_id 0.
			session_cursor =session_db.rawQuery("SELECT * FROM session_list",null);
			session_cursor.moveToFirst();
			if (session_cursor != null) 
			{
				if  (session_cursor.moveToFirst()) 
				{
					do
					{
						listid = session_cursor.getInt(0);
					}while (session_cursor.moveToNext());
				}
			}
			session_cursor.close();
		} 
		catch (SQLiteException e) 
		{
		} 
		// location stores position i, keeping the preset's order; min, sec and the laser value
		// pass through as the server's strings, and color holds the laser value.
		for(int i=0;i<elementidlist.size();i++)
		{
			ContentValues elementvalues= new ContentValues();
			elementvalues.put("savelist_id",listid);
			elementvalues.put("list_id","0");                 //assign list id
			elementvalues.put("element_id",elementidlist.get(i));
			elementvalues.put("time",0);
			elementvalues.put("min",elementminlist.get(i));
			elementvalues.put("sec",elementseclist.get(i));
			elementvalues.put("color",elementlaserlist.get(i));
			elementvalues.put("location",i);
			elementvalues.put("group_id","6");
			session_db.insert("session_element", null, elementvalues);
		}      
		// Closed before deleteafter, which only talks to the server.
		session_db.close();
		Toast toast = Toast.makeText(getApplicationContext(),listname+getResources().getString(R.string.generated), Toast.LENGTH_SHORT);
		toast.show();
		// Removes currenctid from the box; the activity restarts once that reply is back.
		deleteafter();
	}
	/**
	 * Replaces the four element lists for one preset. Each list is recreated before parsing, so a
	 * bad field leaves that list empty. When the request fails, elementidlist is left null.
	 */
	private void presetlist(String listid, final Runnable then)
	{
		// Null means no result; the popup callback returns early while it stays null, as it does
		// after a failed request.
		elementidlist = null;
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		String script="https://api.backend.example/receivedbox/receivedboxpresetlist.php";
		String result="fail";
		try 
		{
			JSONObject  call = new JSONObject();
			call.put("presetid",listid);
			result=RequestHandler.sendPost(script, call);
		} 
		catch (Exception e)    
		{
		}
		final String reply = result;
		runOnUiThread(new Runnable() {
			public void run() {
		if(reply.equals("fail"))
		{
			Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			JSONObject  jsonRootObject;
			// These stay null when the reply isn't an object with all four keys, since getString
			// stops at the first missing one.
			String elementidpre = null;
			String elementminpre = null;
			String elementsecpre = null;
			String elementlaserpre = null;
			try 
			{
				jsonRootObject = new JSONObject(reply);
				elementidpre=jsonRootObject.getString("elementid");
				elementminpre=jsonRootObject.getString("elementmin");
				elementsecpre=jsonRootObject.getString("elementsec");
				elementlaserpre=jsonRootObject.getString("elementlaser");
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			//generate list jason
			elementidlist = new ArrayList<String>();
			try
			{
				// Values are taken as strings whatever their JSON type, so numbers become their
				// text form.
				JSONArray jsonListArray1 = new JSONArray(elementidpre);
				for(int i=0;i<jsonListArray1.length();i++)
				{
					String data=jsonListArray1.getString(i);
					elementidlist.add(data);
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			elementminlist = new ArrayList<String>();
			try
			{
				JSONArray jsonListArray2 = new JSONArray(elementminpre);
				for(int i=0;i<jsonListArray2.length();i++)
				{
					String data=jsonListArray2.getString(i);
					elementminlist.add(data); 
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			elementseclist = new ArrayList<String>();
			try
			{
				JSONArray jsonListArray3 = new JSONArray(elementsecpre);
				for(int i=0;i<jsonListArray3.length();i++)
				{
					String data=jsonListArray3.getString(i);
					elementseclist.add(data);
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			elementlaserlist = new ArrayList<String>();
			try
			{
				JSONArray jsonListArray4 = new JSONArray(elementlaserpre);
				for(int i=0;i<jsonListArray4.length();i++)
				{
					String data=jsonListArray4.getString(i);
					elementlaserlist.add(data);
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// Also runs on failure, when elementidlist is still null.
		then.run();
			}
		});
			}
		}).start();
	}
	/**
	 * Asks the server to remove preset listid from the box. Only a confirmvalue of "1" counts as
	 * success; it is shown with the preset's name and followed by a restart that reloads the list.
	 */
	private void delete(final String listid)   //function for data deleting
	{
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		String script="https://api.backend.example/receivedbox/receiveddelete.php";
		String result="fail";
		try 
		{
			JSONObject  call = new JSONObject();
			call.put("presetid",listid);
			result=RequestHandler.sendPost(script, call);
		} 
		catch (Exception e)
		{
		}
		final String reply = result;
		runOnUiThread(new Runnable() {
			public void run() {
		if(reply.equals("fail"))
		{
			Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			String delvalue = null;
			JSONObject  jsonRootObject;
			try 
			{
				jsonRootObject = new JSONObject(reply);
				delvalue=jsonRootObject.getString("confirmvalue");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			if("1".equals(delvalue))
			{
				// The name is read before the restart, while presetnamede still holds it.
				Toast toast= Toast.makeText(getApplicationContext(), presetnamede.get(presetidde.indexOf(listid)).toString()+
						" "+getResources().getString(R.string.isdelete), Toast.LENGTH_SHORT);
				toast.show();
				// Not once the user has left the box while the request was out.
				if (!isFinishing()) {
				// Relaunching with the same intent rebuilds the screen and fetches the box again,
				// now without the removed preset.
				Intent intn = getIntent();
				finish();
				startActivity(intn);
				}
			}
			else
			{
				Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
			}
		});
			}
		}).start();
	}
	/**
	 * Removes the just-saved preset, currenctid, from the box. Unlike delete it ignores
	 * confirmvalue and restarts on any reply other than "fail".
	 */
	private void deleteafter()
	{
		// The request runs on its own thread, and a slow server doesn't hold up the screen.
		new Thread(new Runnable() {
			public void run() {
		String script="https://api.backend.example/receivedbox/receiveddelete.php";
		String result="fail";
		try 
		{
			JSONObject  call = new JSONObject();
			call.put("presetid",currenctid);
			result=RequestHandler.sendPost(script, call);
		} 
		catch (Exception e)
		{
		}
		final String reply = result;
		runOnUiThread(new Runnable() {
			public void run() {
		if(reply.equals("fail"))
		{
			Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			JSONObject  jsonRootObject;
			try 
			{
				jsonRootObject = new JSONObject(reply);
				// Only tests that the key is there; a missing key is just logged.
				jsonRootObject.getString("confirmvalue");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			// Not once the user has left the box while the request was out.
			if (!isFinishing()) {
			Intent intn = getIntent();
			finish();
			startActivity(intn);
			}
		}
			}
		});
			}
		}).start();
	}
	//function for jason decoding
	private void jsondecode()
	{
		// Each of the five arrays is decoded on its own, and a field that fails leaves its list
		// empty. The lists stay parallel only when the server sends arrays of equal length.
		presetidde = new ArrayList<String>();
		try
		{
			JSONArray jsonList = new JSONArray(presetid);
			for(int i=0;i<jsonList.length();i++)
			{
				String data=jsonList.getString(i);
				presetidde.add(data);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		ownerdde = new ArrayList<String>();
		try
		{
			JSONArray jsonList = new JSONArray(ownerd);
			for(int i=0;i<jsonList.length();i++)
			{
				String data=jsonList.getString(i);
				ownerdde.add(data);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		presetnamede = new ArrayList<String>();
		try
		{
			JSONArray jsonList = new JSONArray(presetname);
			for(int i=0;i<jsonList.length();i++)
			{
				String data=jsonList.getString(i);
				presetnamede.add(data);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		presetdatede = new ArrayList<String>();
		try
		{
			JSONArray jsonList = new JSONArray(presetdate);
			for(int i=0;i<jsonList.length();i++)
			{
				String data=jsonList.getString(i);
				presetdatede.add(data);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		presetdesde = new ArrayList<String>();
		try
		{
			JSONArray jsonList = new JSONArray(presetdes);
			for(int i=0;i<jsonList.length();i++)
			{
				String data=jsonList.getString(i);
				presetdesde.add(data);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	//function for call delete dialog 
	private void alertdel() 
	{
		// Confirmation dialog; only the positive button deletes, and it reads currenctid when
		// clicked.
		AlertDialog.Builder  builder = new AlertDialog.Builder(RStarReceivedBox.this);
		builder.setTitle(getResources().getString(R.string.app_name)); 
		builder.setMessage(getResources().getString(R.string.confirmtodelete));   
		builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				RStarReceivedBox.this.delete(currenctid);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		alert = builder.create();
		alert.show();
	}
	//function for call option menu
		private void propertiesm(String listid)
		{
			// Stored before the menu opens, since the menu callbacks and later steps read
			// currenctid, not listid.
			currenctid=listid;
			// indexOf returns the first match; an id not in presetidde gives -1, and get then
			// throws.
			String title= presetnamede.get(presetidde.indexOf(listid)).toString();
			AlertDialog.Builder  builder = new AlertDialog.Builder(RStarReceivedBox.this);
			builder.setTitle(title);
			builder.setItems(optm, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// which is the position in optm.
					if(which==0)
					{
						initiatePopupWindow(currenctid);
					}
					else if(which==1)
					{
						alertdel();
					}
				}
			});
			builder.show();
		}
		//function for popup list
		private void initiatePopupWindow(String listid) 
		{
			// Title, description and owner are read now, from the id's index, before the element
			// request goes out.
			String title= presetnamede.get(presetidde.indexOf(listid)).toString();
			String description= presetdesde.get(presetidde.indexOf(listid)).toString();
			String creater=ownerdde.get(presetidde.indexOf(listid)).toString();
			// The popup is built once the element lists are back.
			presetlist(listid, new Runnable() {
				public void run() {
			// A failed request shows no popup, only the toast from presetlist.
			if (elementidlist == null) return;
			ArrayList<HashMap<String, String>> elementprelist = new ArrayList<HashMap<String, String>>();
			for(int i=0;i<elementidlist.size();i++)
		    {
		    	// One map per element, keyed eleid, elemin, elesec and elelas; the adapter binds
		    	// eleid and elemin, but getView sets the row text itself.
		    	elementmap = new HashMap<String, String>();
		    	elementmap.put("eleid", elementidlist.get(i).toString());
		    	elementmap.put("elemin",elementminlist.get(i).toString());
		    	elementmap.put("elesec",elementseclist.get(i).toString());
		    	elementmap.put("elelas",elementlaserlist.get(i).toString());
		    	elementprelist.add(elementmap);
		    }
			try 
			{
				LayoutInflater inflater = (LayoutInflater) RStarReceivedBox.this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.screen_popuppreset,
						(ViewGroup) findViewById(R.id.popup_elementpreset));
				// Focusable popup 50 pixels narrower and shorter than the display, e.g. 1030 by
				// 1870 on a 1080 by 1920 screen.
				pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
				pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
				TextView t1 = (TextView)layout.findViewById(R.id.txtView);
				t1.setText(title);
				TextView owner=(TextView)layout.findViewById(R.id.rem);
				owner.setText(creater);
				LinearLayout laydown=(LinearLayout)layout.findViewById(R.id.laydownload);
				laydown.setVisibility(View.GONE);
				TextView des=(TextView)layout.findViewById(R.id.des);
				des.setText(description);
				ListView listpopup;
				listpopup=(ListView)layout.findViewById(R.id.listview5);
				SimpleAdapter simplelaser=new SimpleAdapter(RStarReceivedBox.this,elementprelist, R.layout.row_listincludenumber,
						new String[]{"eleid","elemin"}, new int[]{R.id.list,R.id.num})
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
			             // Rows are inflated directly, or the given convertView is reused.
			             if (convertView == null) 
			             {
			                 LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			                 convertView = vi.inflate(R.layout.row_listincludenumber, null);
			             }
			             // Each row queries the library database for the element's name; a null
			             // name shows empty text.
			             String element_name=getname(elementprelist.get(position).get("eleid"));
						 TextView list=(TextView)convertView.findViewById(R.id.list);
			             list.setText(element_name);
			             // Laser values 1 to 7 pick white, red, green, blue, yellow, magenta and
			             // cyan; any other value leaves the row's text colour unchanged.
			             String code=null;
			             if(elementlaserlist.get(position).equals("1"))
			             {
			            	 code="#ffffff"; 
			             }
			             else if(elementlaserlist.get(position).equals("2"))
			             {
			            	 code="#ff0000"; 
			             }
			             else if(elementlaserlist.get(position).equals("3"))
			             {
			            	 code="#00ff00"; 
			             }
			             else if(elementlaserlist.get(position).equals("4"))
			             {
			            	 code="#0000ff"; 
			             }
			             else if(elementlaserlist.get(position).equals("5"))
			             {
			            	 code="#ffff00"; 
			             }
			             else if(elementlaserlist.get(position).equals("6"))
			             {
			            	 code="#ff00ff"; 
			             }
			             else if(elementlaserlist.get(position).equals("7"))
			             {
			            	 code="#00ffff"; 
			             }
			             TextView num=(TextView)convertView.findViewById(R.id.num);
			             // Shows minutes and seconds as "min : sec", e.g. 2 and 30 give "2 : 30".
			             num.setText(elementprelist.get(position).get("elemin")+" : "+elementprelist.get(position).get("elesec"));
			             if (code != null)
			             {
			            	 num.setTextColor(Color.parseColor(code));
			            	 list.setTextColor(Color.parseColor(code));
			             }
						 return convertView;
					}
				};
				listpopup.setAdapter(simplelaser);
				listpopup.setItemsCanFocus(false);
		        // Sizes the list to show every row at once: padding, plus each measured row, plus
		        // one divider between each pair of rows. Three rows of 40 pixels with 1-pixel
		        // dividers and no padding give 120 + 2 = 122.
		        int totalHeight = listpopup.getPaddingTop() + listpopup.getPaddingBottom();
		        for (int i = 0; i < simplelaser.getCount(); i++) 
		        {
		            View listItem = simplelaser.getView(i, null, listpopup);
		            if (listItem instanceof ViewGroup) 
		            {
		                listItem.setLayoutParams(new LayoutParams(
		                        LayoutParams.WRAP_CONTENT,
		                        LayoutParams.WRAP_CONTENT));
		            }
		            // measure(0, 0) passes unspecified specs, so each row reports its natural
		            // height.
		            listItem.measure(0, 0);
		            totalHeight += listItem.getMeasuredHeight();
		        }
		        ViewGroup.LayoutParams params = listpopup.getLayoutParams();
		        params.height = totalHeight+ (listpopup.getDividerHeight() * (listpopup.getCount() - 1));
		        listpopup.requestLayout();
				btnClosePopup = (Button) layout
						.findViewById(R.id.btn_close_popup);
				btnClosePopup.setOnClickListener(cancel_button_click_listener);
				downloadbtnpop = (Button) layout
						.findViewById(R.id.btn_download_popup);
				downloadbtnpop.setOnClickListener(down_button_click_listener);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
				}
			});
		}
	/*
	 * Preparing the list data
	 */
	private void prepareListData() 
	{
		// Groups preset ids under their normalised dates. Headers keep first-seen order and each
		// date is added once: dates A, B, A give headers A and B, with A holding the first and
		// third ids. Dates that checkdate can't parse become one shared null header.
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();
		// Adding header data
		for (int i = 0; i < presetdatede.size(); i++) 
		{
			String date= presetdatede.get(i).toString();
			String date2= checkdate(date);
			if (!listDataHeader.contains(date2)) 
			{
				listDataHeader.add(date2);
			}
		}
		for (int k = 0; k < listDataHeader.size(); k++) 
		{
			List<String> idforlist = new ArrayList<String>();
			// Scans every preset for each header, so the work grows with headers times presets.
			for(int j=0;j<presetdatede.size();j++)
			{
				String date= presetdatede.get(j).toString();
				String date1= checkdate(date);
				if(TextUtils.equals(date1, listDataHeader.get(k)))
				{
					// Relies on presetidde being at least as long as presetdatede.
					idforlist.add(presetidde.get(j).toString());
				}
			}
			listDataChild.put(listDataHeader.get(k), idforlist); // Header, Child
		}
		listAdapter = new ExpandableListAdapter(RStarReceivedBox.this, listDataHeader,listDataChild);
		// setting list adapter
		expListView.setAdapter(listAdapter);
		// Listview child click listener
		expListView.setOnChildClickListener(new OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id)
			{
				// The child value is the preset id, not its name.
				listselectedout = listDataChild.get(
						listDataHeader.get(groupPosition)).get(childPosition);
				propertiesm(listselectedout);
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
		dialog.dismiss();
	}
	/*
	 * Adapter for expandable list
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter
	{
		/**
		 * Holds the activity's header list and map themselves, and reads the activity's decoded
		 * lists to label children.
		 */
		private Context _context;
		private List<String> _listDataHeader; // header titles
		// child data in format of header title, child title
		private HashMap<String, List<String>> _listDataChild;
		public ExpandableListAdapter(Context context, List<String> listDataHeader,HashMap<String, List<String>> listChildData) 
		{
			this._context = context;
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;
		}
		@Override
		public Object getChild(int groupPosition, int childPosititon)
		{
			return this._listDataChild.get(this._listDataHeader.get(groupPosition))
					.get(childPosititon);
		}
		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids are positions and hasStableIds returns false, so the list doesn't rely on ids
			// across data changes.
			return childPosition;
		}
		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{
			final String childText = (String) getChild(groupPosition, childPosition);
			if (convertView == null) 
			{
				LayoutInflater infalInflater = (LayoutInflater) this._context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(
						R.layout.activity_onlinepresetitem, null);
			}
			// Child text is a preset id; its name and owner come from the same index in the
			// decoded lists.
			int keyval=presetidde.indexOf(childText);
			TextView name=(TextView)convertView.findViewById(R.id.list);
			name.setText(presetnamede.get(keyval).toString());
			TextView num=(TextView)convertView.findViewById(R.id.num);
			// The count and download fields of the row layout are blanked or hidden in this box.
			num.setText("");
			TextView owner=(TextView)convertView.findViewById(R.id.owner);
			owner.setText(getResources().getString(R.string.ownertop)+ownerdde.get(keyval).toString());
			TextView downloadnum=(TextView)convertView.findViewById(R.id.download);
			downloadnum.setVisibility(View.GONE);
			return convertView;
		}
		@Override
		public int getChildrenCount(int groupPosition)
		{
			return this._listDataChild.get(this._listDataHeader.get(groupPosition))
					.size();
		}
		@Override
		public Object getGroup(int groupPosition)
		{
			return this._listDataHeader.get(groupPosition);
		}
		@Override
		public int getGroupCount() 
		{
			return this._listDataHeader.size();
		}
		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent)
		{
			String headerTitle = (String) getGroup(groupPosition);
			if (convertView == null)
			{
				LayoutInflater infalInflater = (LayoutInflater) this._context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(
						R.layout.activity_sessionhistoryheader, null);
			}
			TextView lblListHeader = (TextView) convertView
					.findViewById(R.id.headerlist);
			lblListHeader.setTypeface(null, Typeface.BOLD);
			lblListHeader.setText(headerTitle);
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

	//function for date checking
	private String checkdate(String date)
	{
		// Parses and formats with the same dd-MM-yyyy pattern, giving two-digit day and month and
		// a four-digit year. Parsing stops after the year, so a trailing time is dropped, and the
		// lenient default parser rolls a value such as day 32 into the next month. Unparsable text
		// returns null.
		SimpleDateFormat f1=new SimpleDateFormat("dd-MM-yyyy");
		String tempdate = date;
		try 
		{
			Date d = f1.parse(tempdate);
			SimpleDateFormat f2 = new SimpleDateFormat("dd-MM-yyyy");
			return f2.format(d);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key opens RStarOnlinePreset before the default handling runs; other keys pass
		// straight through.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			finish();
			Intent intent=new Intent(RStarReceivedBox.this,RStarOnlinePreset.class);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
		//function for take element name from database
		private String getname(String id)
		{
			// Returns column 2 of the last element row whose element_id matches id under LIKE, or
			// null if none matches. LIKE without wildcards matches equal text, ignoring ASCII
			// case.
			String name = null;
			helper_library=new DbHelperLibrary(RStarReceivedBox.this);
			sql_library = helper_library.getWritableDatabase();
			try 
			{
				cursor_library =sql_library.rawQuery("SELECT * FROM element Where element_id like ?",new String[]{id});
				cursor_library.moveToFirst();
				if (cursor_library != null) 
				{
					if  (cursor_library.moveToFirst()) 
					{
						do{
							name = cursor_library.getString(2);
						}
						while (cursor_library.moveToNext());
					}
				}
			} 
			catch (SQLiteException e) 
			{
				Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
				toast.show();
			} 
			finally
			{
				// Cursor and database are closed here after success and after a caught query
				// error.
				cursor_library.close();
				sql_library.close();
			}
			return name;
		}
		/**
		 * Looks up the box id for this device's activation code and stores it in boxid; on failure
		 * boxid keeps its previous value. The callback then runs on the UI thread after both
		 * outcomes, and onCreate continues there.
		 */
		private void boxidlist(final Runnable then) 
		{
			// The request runs on its own thread, and a slow server doesn't hold up the screen.
			new Thread(new Runnable() {
				public void run() {
			String script="https://api.backend.example/receivedbox/getboxid.php";
			String result="fail";
			try 
			{
				JSONObject  call = new JSONObject();
				call.put("activationcode",acccode);
				result=RequestHandler.sendPost(script, call);
			} 
			catch (Exception e)
			{
			}
			final String reply = result;
			runOnUiThread(new Runnable() {
				public void run() {
			if(reply.equals("fail"))
			{
				Toast toast= Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectserver), Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				String ids= null;
				JSONObject  jsonRootObject;
				try 
				{
					jsonRootObject = new JSONObject(reply);
					ids=jsonRootObject.getString("boxids");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				// A reply without boxids sets boxid to null.
				boxid=ids;
			}
			then.run();
				}
			});
				}
			}).start();
		}
}
