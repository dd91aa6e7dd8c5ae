/*
 * Shows a list of entries for one category, filled either from the local SQLite "list" table (rows
 * with group_id 5) or, when launched with a nonzero "pre" extra, from one lookup per passed id
 * with its index value attached. onCreate applies the saved language, builds the shared listlist,
 * binds it through a SimpleAdapter whose getView colours rows, and wires the list, five buttons
 * and two confirmation dialogs. Every way out (row tap, buttons, dialogs, back key) calls finish()
 * and then starts another activity, so this screen is never kept on the back stack. listcreinfo
 * appends into the same listlist and reuses the helper, database and cursor fields that onCreate
 * uses.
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
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class VNStarMain extends Activity {

	private DbHelperLibrary helper_library;
	private SQLiteDatabase sql_library;
	private Cursor cursor_library;
	private ListView list_viewcate = null;
	/**
	 * Rows backing the adapter, in display order; each map has list_name, list_id and list_num,
	 * and preset-mode rows also carry list_index, which getView parses.
	 */
	private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> listmap = new HashMap<String, String>();
	/**
	 * lang selects the locale, mscanac comes from the "serialnum" preferences, and sig is a
	 * percentage (default 30) used to scale the grey threshold.
	 */
	private int lang, mscanac, sig;
	private String mscan;
	/**
	 * 0 means the normal category list; any other value switches to preset mode, and exactly 1
	 * also plays a sound on entry.
	 */
	private int prescen=0;
	/**
	 * Parallel to indexpre: listcreinfo reads both with the same i, so indexpre must be at least
	 * as long as listpre.
	 */
	private String listpre[];
	private String numpre;
	private String listnamepre;
	private String[] indexpre;
	/**
	 * Ids collected in normal mode only; turned into listtoprea for the scan screen.
	 */
	private ArrayList<String> listtopre = new ArrayList<String>();
	private String listtoprea[];
	private int checkgrey=0;
	/**
	 * alert starts a scan and alert2 resets the preset view; both are built in onCreate and only
	 * shown from button clicks.
	 */
	private AlertDialog alert;
	private AlertDialog alert2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lifts StrictMode checks on the main thread, where the database queries below run
		// synchronously.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
	
		Intent startmain = getIntent();		
		// A missing extra gives 0, so a plain launch lands in normal mode.
		prescen = startmain.getIntExtra("pre",0);
		listpre = startmain.getStringArrayExtra("list");
		indexpre = startmain.getStringArrayExtra("index");	
		
		SharedPreferences pref = getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);			
		lang = pref.getInt("language", 0);
		mscan = pref.getString("mscan", "No device");
		sig = pref.getInt("sig", 30);
		
		Configuration config = new Configuration();
		
		// Values outside 0 to 6 leave config.locale unset.
		if(lang==0)
		{
			config.locale = Locale.ENGLISH;			
		}
		else if(lang==1)
		{
			config.locale = new Locale("zh", "TW");
		}
		else if(lang==2)
		{
			config.locale = Locale.JAPANESE;			
		}
		else if(lang==3)
		{
			config.locale = new Locale("ru", "RU");
		}
		else if(lang==4)
		{
			config.locale = new Locale("hu", "HU");
		}		
		else if(lang==5)
		{
			config.locale = new Locale("vi", "VN");
		}		
		else if(lang==6)
		{
			config.locale = Locale.CHINESE;
		}			
		// Done before setContentView and every getString call so the layout and texts resolve in
		// the chosen language.
		getResources().updateConfiguration(config, null);
		
		SharedPreferences serialnum1 = getApplicationContext().getSharedPreferences("serialnum",0);
		mscanac = serialnum1.getInt("mscanac", 0);	
		
		setContentView(R.layout.activity_starmain);
		
		ImageView ele = (ImageView) findViewById(R.id.elemenetlogo);
		ele.setImageResource(R.drawable.icovnstar);
		
		TextView head = (TextView) findViewById(R.id.heading);
		head.setText(getResources().getString(R.string.mandalavnstar));
		
		if(prescen!=0)
		{
			// Entries whose index falls within the signal threshold are shown greyed out
			checkgrey = Integer.parseInt(indexpre[0]);
			// Integer arithmetic truncates: with indexpre[0] = "85" and sig = 30, 85*30 = 2550,
			// and 2550/100 gives 25. Only the first index sets the threshold, and a non-numeric
			// value throws NumberFormatException here.
			checkgrey = (checkgrey*sig)/100;
			
			if(prescen==1)
			{
				
				// Plays the raw sound once through the ringtone service; nothing stops or releases
				// it later.
				Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/"+R.raw.chaislong);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				r.play();			
				
			}	
			
			
			// One lookup per preset id, appended in listpre order. Each row carries its own index
			// value, which getView reads.
			for(int i = 0 ; i<listpre.length ; i++)
			{
				listcreinfo(listpre[i],i);
			}	
		}
		else
		{		
			helper_library = new DbHelperLibrary(this);
			sql_library = helper_library.getWritableDatabase();
			
			try
			{		
				// Columns are read by position below: 0 is the id, 2 the name, 4 the number shown
				// on the right.
				cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like " + 5, null);
				cursor_library.moveToFirst();	
				
				if( cursor_library != null && cursor_library.moveToFirst() ) {
				    do {
				    	// A fresh map per row; reusing one map would make every list entry show
				    	// the last row.
				    	listmap = new HashMap<String, String>();	
				    	String num = cursor_library.getString(4);
				        String name = cursor_library.getString(2);
				        String id = cursor_library.getString(0);
				        
				        listtopre.add(id);
				        
				        listmap.put("list_name", name);
				        listmap.put("list_id", id);
				        listmap.put("list_num", num);
				        listlist.add(listmap);
				        
				    } while (cursor_library.moveToNext());
				}
				
			}
			catch(SQLiteException e)
			{
				// On failure the list keeps whatever rows were added before the error.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			}		
			finally
			{
				// Closing in finally runs on success and on error alike.
				if (cursor_library != null) cursor_library.close();
				sql_library.close();
			}
			// Only set in normal mode; in preset mode it stays null, but then the scan dialog is
			// never wired to a button.
			listtoprea = listtopre.toArray(new String[0]);					
		}
		
		list_viewcate = (ListView) findViewById(R.id.listview);
		// getView below sets R.id.list and R.id.num itself from list_name and list_num, so rows
		// are not filled by this from/to mapping.
		SimpleAdapter adapter = new SimpleAdapter(this, listlist,R.layout.row_listincludenumber,new String[] {"list_name","list_id"}, new int[] {R.id.list,R.id.num}){
            
	        @Override
	        public View getView(int pos, View convertView, ViewGroup parent)
	        {
	            //Inflating the row layout
	            if (convertView == null) {
	            	LayoutInflater inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            	// Inflated with a null parent, so the row root's layout params come from the
	            	// ListView, not the XML.
	            	convertView = inflater.inflate(R.layout.row_listincludenumber, null);
	            }
	            //Declaring and Typecasting the textview in the inflated layout
	            if(prescen!=0)
	            {
	            	TextView list_name =(TextView) convertView.findViewById(R.id.list);
		            list_name.setText(listlist.get(pos).get("list_name"));
		            
		            TextView list_num =(TextView) convertView.findViewById(R.id.num);
		            list_num.setText(listlist.get(pos).get("list_num"));
		            
		            // list_index exists only in rows built by listcreinfo, which is why this
		            // branch runs only in preset mode.
		            int checknum = Integer.parseInt(listlist.get(pos).get("list_index"));
		            
		            // Colours are reset on every call because convertView is recycled; a row that
		            // was grey would otherwise stay grey when reused.
		            list_name.setTextColor(Color.parseColor("#c8af7b"));
		            list_num.setTextColor(Color.parseColor("#c8af7b"));
		            
		            
		            // With checkgrey = 25, a row with index 25 or 12 is grey and one with index 26
		            // keeps the gold colour.
		            if(checkgrey>=checknum)
		            {
		            	list_name.setTextColor(Color.parseColor("#4d4d4d"));
		            	list_num.setTextColor(Color.parseColor("#4d4d4d")); 
		            }	
			    }
	            else
	            {
	            	TextView list_name =(TextView) convertView.findViewById(R.id.list);
		            list_name.setText(listlist.get(pos).get("list_name"));
		            
		            TextView list_num =(TextView) convertView.findViewById(R.id.num);
		            list_num.setText(listlist.get(pos).get("list_num"));	
	            }	            
	            return convertView;
	        }             
	    };
		
		list_viewcate.setAdapter(adapter);
		list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			 public void onItemClick(AdapterView<?> parent, final View view,
				        int position, long id)
			 {				 
				 // position indexes listlist directly, so rows skipped by a failed lookup do not
				 // shift the mapping.
				 Object listitemId = listlist.get(position).get("list_id");
				 String listid = listitemId.toString();
				 
				 finish();
				 Intent newIntent = new Intent(VNStarMain.this,VNStarManual.class);
				 overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);	
				 newIntent.putExtra("list_id", listid);
				 
				 if(prescen!=0)
				 {
					// Forwards pre as 1 whatever prescen holds, together with the same id and
					// index arrays.
					newIntent.putExtra("pre", 1);
					newIntent.putExtra("list", listpre);
					newIntent.putExtra("index",indexpre);
				 }				 
				 startActivity(newIntent);		 
				 
			 }	
		});
		
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);	
		builder2.setTitle(getResources().getString(R.string.app_name));
		builder2.setMessage(getResources().getString(R.string.prereset));
    	
		builder2.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int id) 
	    	{
    			// Restarting without extras gives prescen 0, which rebuilds the normal category
    			// list.
    			finish();      	
          	
	    		Intent nextscreen = new Intent(VNStarMain.this, VNStarMain.class);
	   			overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	   			startActivity(nextscreen);			
	   			
	   			dialog.dismiss();			   		      		      		    		
	    		
	    	}
    	});
          
		builder2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.dismiss();
    		}
    	});
		alert2 = builder2.create();	
			
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(R.string.turnonmscan));
                
		builder.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener()
    	{

    		public void onClick(DialogInterface dialog, int id) 
	    	{
	    		        		     
    			finish();      	
             	
    			Intent newIntent = new Intent(VNStarMain.this, MScanPrescangroup.class);
    			overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
    			// The scan screen receives "nstar" as the return tag and every id gathered from
    			// the group query.
    			newIntent.putExtra("actreturn", "nstar");
    			newIntent.putExtra("listtoprea", listtoprea);
    			startActivity(newIntent);			
	    		
    			dialog.dismiss();
	    	}
    	});
          
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.dismiss();
    		}
    	});
		alert = builder.create();	
		
		      
		
		ImageButton backhome = (ImageButton) findViewById(R.id.imageButton1);	        	  	
 	    backhome.setOnClickListener(new View.OnClickListener() 
 	    {
 	    	
	    	   @Override
	    	   public void onClick(View arg0) 
	    	   {
	    		   finish();
	    		   Intent startmain = new Intent(VNStarMain.this,MainLanding.class); 
	    		   overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	    		   startActivity(startmain);
	    	   }
 	    });
 	    
 	   ImageButton menu = (ImageButton) findViewById(R.id.imageButton2);                 
       menu.setOnClickListener(new View.OnClickListener() {
     	   @Override
      	   public void onClick(View arg0) 
      	   {
      		   finish();
      		   Intent startmain = new Intent(VNStarMain.this,MainActivity.class);
      		   overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                 startActivity(startmain);
      	   }
       });
       
    
       
       ImageButton mscanbutton = (ImageButton) findViewById(R.id.imageButton3);    
       TextView sm = (TextView) findViewById(R.id.text3);
       
       if(prescen!=0)
       {
    	   // In preset mode the third button becomes a reset that asks for confirmation through
    	   // alert2.
    	   mscanbutton.setImageResource(R.drawable.icoreset);
		   sm.setText(getResources().getString(R.string.reset));
		   mscanbutton.setOnClickListener(new View.OnClickListener() 
		   {
		   	   @Override
		   	   public void onClick(View arg0) 
		   	   { 	
		   		  alert2.show();
		   	   } 		    	   
		   });
       }        
       else
       {    
    	   // Without activation (mscanac 0) or with the default "No device" setting, the button
    	   // gets a grey icon and no listener.
    	   if(mscanac ==0 || mscan.equals("No device"))
    	   {	    
    		   mscanbutton.setImageResource(R.drawable.gicomscan);	 
    	   }
    	   else
    	   {	    		   
    		   mscanbutton.setOnClickListener(new View.OnClickListener() 
    		   {
    		   	   @Override
    		   	   public void onClick(View arg0) 
    		   	   { 	
    		   		  alert.show();
    		   	   } 		    	   
    		   });	    		   
    	   }
       }
       
       ImageButton pre = (ImageButton) findViewById(R.id.imageButton4);                 
       pre.setOnClickListener(new View.OnClickListener() {
     	   @Override
      	   public void onClick(View arg0) 
      	   {
      		   finish();
      		   // Opens the preset screen; none of this screen's extras are passed along.
      		   Intent nextscreen = new Intent(VNStarMain.this, VNStarPreset.class);
      		   overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                 startActivity(nextscreen);
      	   }
       });
	    
	   ImageButton setting = (ImageButton) findViewById(R.id.imageButton5);                 
       setting.setOnClickListener(new View.OnClickListener() {
     	   @Override
      	   public void onClick(View arg0) 
      	   {
      		   finish();
      		   Intent nextscreen = new Intent(VNStarMain.this, MainSetting.class);
      		   overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                 startActivity(nextscreen);
      	   }
       });
	
	}
	
	/**
	 * Looks up one id with a bound LIKE parameter and appends a row per match, with the name
	 * followed by the index in brackets: name "Calm" and indexpre[i] = "42" give "Calm (42)". No
	 * match appends nothing; several matches append several rows sharing the same id and index.
	 */
	private void listcreinfo(String listid,int i) {
		
		// Opens a new helper and database on each call and overwrites the shared fields, closing
		// them again in finally.
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();

		try
		{
			cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ?", new String[] {String.valueOf(listid)});
			cursor_library.moveToFirst();	
			
			if( cursor_library != null && cursor_library.moveToFirst() ) {
			    do {
			    	listmap = new HashMap<String, String>();	
			        listnamepre = cursor_library.getString(2);
			        numpre = cursor_library.getString(4);
			        
			        
			        listmap.put("list_name", listnamepre + " (" + indexpre[i] + ")");			        
			        // The id comes from listpre rather than the cursor, so it stays exactly the
			        // string that was passed in.
			        listmap.put("list_id", listpre[i]);
			        listmap.put("list_index", indexpre[i]);
			        listmap.put("list_num", numpre);
			        listlist.add(listmap);
			        
			    } while (cursor_library.moveToNext());
			}
			
		}
		catch(SQLiteException e)
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}		
		finally
		{
        	if (cursor_library != null) cursor_library.close();
			sql_library.close();
        }		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		   // Back goes to MainActivity rather than the previous screen; the event is still handed
		   // to super afterwards.
		   if (keyCode == KeyEvent.KEYCODE_BACK) {
			   		
				   finish();
				   Intent startmain = new Intent(this,MainActivity.class);
				   overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				   startActivity(startmain);
		        
		   }
	
		   return super.onKeyDown(keyCode, event);    
	}	
}
