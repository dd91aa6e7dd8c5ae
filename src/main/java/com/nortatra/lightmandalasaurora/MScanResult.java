/*
 * Displays the outcome of a scan whose result, index and color arrays arrive as intent extras, and
 * shows at most seven rows of element names with their index values. onCreate applies the
 * language, scan option and significance percentage saved in preferences, stamps the current time
 * into the session table and builds maplist. It then binds maplist through an anonymous
 * SimpleAdapter that names and colors each row from group_id, color and checkgrey. The lookup
 * helpers each open the library database, query the list or element table with LIKE, keep a column
 * from the last matching row and close everything in finally. Tapping a row opens a description
 * popup, the save button forwards the data to MScanResultSave, and both Back and the return button
 * share one confirmation dialog that leads to MScanMain.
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
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MScanResult extends Activity {
	
	/**
	 * Used only by lastsessionupdate, which opens this database, performs one update and closes it
	 * again.
	 */
	private DbHelperSession session_helper;
	private SQLiteDatabase session_db;
	private String list_id;
	/**
	 * Parallel arrays from the intent, where position i of each describes the same element;
	 * getView reads color[position], so color must cover every row that is shown.
	 */
	private String[] result,index,color;
	/**
	 * Display rows in display order, each holding an "elementid" and an "index" string; onCreate
	 * adds at most seven.
	 */
	private ArrayList<HashMap<String, String>> maplist=new ArrayList();
	private HashMap<String, String> map = new HashMap();
	/**
	 * Shared by every lookup helper; each call creates a fresh helper, database and cursor and
	 * closes them in finally, so nothing carries over between calls.
	 */
	private DbHelperLibrary helper_library;
	private SQLiteDatabase sql_library;
	private Cursor cursor_library; 
	private ListView list_view;
	private AlertDialog alert;
	/**
	 * Screen size in pixels, read once in onCreate and used to size the popup 50 pixels smaller in
	 * each direction.
	 */
	private int sheight,swidth;
	private Button btnClosePopup;
    private PopupWindow pwindo; 
    private String formattedDate,group_id;
    /**
     * checkgrey is the highlight threshold compared against each row's index in getView; sig is
     * the percentage taken off the first row's index to derive it.
     */
    private int sound,checkgrey=0,sig,lang,scanoption,scanTime,session_id;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState){  
		super.onCreate(savedInstanceState);  
		// With every check permitted, StrictMode does not flag the database reads and writes that
		// this activity performs on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		//get settings: language, scan option and significant index
		SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE); 
		// Values 0 to 6 each pick a locale in the chain below; any other value leaves
		// config.locale unset by this chain.
		lang = pref.getInt("language", 0);
		scanoption=pref.getInt("scanoption", 0);
		// Significance percentage used for checkgrey; it defaults to 30 when never saved.
		sig=pref.getInt("sig", 30);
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
		// This must run before setContentView and the getString calls so the layout and strings
		// resolve in the chosen language.
		getResources().updateConfiguration(config,null);
		
		
		SharedPreferences sessionpref = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE); 
		// Identifies the session_info row that lastsessionupdate writes; it defaults to 0.
		session_id = sessionpref.getInt("session_id", 0);
		setContentView(R.layout.activity_mscanresult);
		Display display = getWindowManager().getDefaultDisplay();  
		// Width and height are in pixels and are used only to size the popup.
		swidth= display.getWidth();  
		sheight= display.getHeight();  

		//get result from scan
		Intent intent = getIntent(); 
    	list_id = intent.getStringExtra("list_id");
    	// Shown as the scan time and forwarded to the save screen under the key "i"; it defaults
    	// to 0.
    	scanTime=intent.getIntExtra("time", 0); 
    	result = intent.getStringArrayExtra("result");
    	index = intent.getStringArrayExtra("index");
    	color = intent.getStringArrayExtra("color");
    	sound=intent.getIntExtra("sound", 0);
    	// Compared as a string in getView to choose the name suffix and text color scheme for each
    	// row.
    	group_id=intent.getStringExtra("gid");
		// Returns null when no list row matches or when the query fails.
		String list_name=getlistname(list_id);
		
		//display list name
		    TextView heading=(TextView)findViewById(R.id.heading);
			heading.setText(list_name);
		//display scanning option
			TextView scanoptiontext=(TextView)findViewById(R.id.scanoption);
			if(scanoption==0){
		    	scanoptiontext.setText(this.getResources().getString(R.string.quickscan));
			}else if(scanoption==1){
		    	scanoptiontext.setText(this.getResources().getString(R.string.biofeedbackscan));
			}else if(scanoption==2){
		    	scanoptiontext.setText(this.getResources().getString(R.string.biometricscan));
			}
			
			// The notification plays only when sound is 1. formattedDate is always set, and it is
			// written to the session and passed on to the save screen.
			if(sound==1){
				  // Builds a resource URI from the package name and the raw resource id of the
				  // beep sound.
				  Uri notification = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.beep);
				  Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				  r.play();
			}
				 
				  Calendar c = Calendar.getInstance();
				  SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
				  // Day-month-year with 24-hour time, formatted in the device's default locale.
				  formattedDate = df.format(c.getTime());
			// Must follow the assignment of formattedDate, because lastsessionupdate writes that
			// field into the session row.
			lastsessionupdate();
		//Retrieve data from array string (top 7 at most)
			if(scanoption!=0){
			// For the other scan options the index strings are copied unchanged, keeping only the
			// first seven entries when there are more.
			if(result.length>=7){
				for(int i=0;i<7;i++){
					map=new HashMap();
					map.put("elementid", result[i]);
					map.put("index",index[i]);
					maplist.add(map);
				}}else {
				for(int i=0;i<result.length;i++){
					map=new HashMap();
					map.put("elementid", result[i]);
					map.put("index",index[i]);
					maplist.add(map);
				}	
				}
			}else{
			//Quick scan: index relative to the last shown entry
			if(result.length<7){
				for(int i=0;i<result.length;i++){
					int last=Integer.parseInt(index[result.length-1]);
					int a=Integer.parseInt(index[i]);
					int num=a-last;
					String indexwithpercent=String.valueOf(num);
			
					map=new HashMap();
					map.put("elementid", result[i]);
					map.put("index",indexwithpercent);
					maplist.add(map);
				}
			}else{
				for(int i=0;i<7;i++){
					// With seven or more results, the baseline is the seventh entry; a first index
					// of 100 and a seventh of 40 give 60 for the first row and 0 for the seventh.
					int last=Integer.parseInt(index[6]);
					int a=Integer.parseInt(index[i]);
					int num=a-last;
					String indexwithpercent=String.valueOf(num);
					map=new HashMap();
					map.put("elementid", result[i]);
					map.put("index",indexwithpercent);
					maplist.add(map);
				}	
			}
			}
			
			//Check significant index
			if(index.length!=0){
			checkgrey=Integer.parseInt(maplist.get(0).get("index"));
			checkgrey=checkgrey-((checkgrey*sig)/100);
			}

			TextView title=(TextView)findViewById(R.id.scantime);
			title.setText(this.getResources().getString(R.string.scantime)+" "+String.valueOf(scanTime));
    	
		//Initiate ListView
    	list_view = (ListView) findViewById(R.id.listview);
        // The from/to mapping given here is not relied on, because getView below sets both text
        // views itself.
        SimpleAdapter adapter=new SimpleAdapter(this,maplist,
        		R.layout.row_listincludenumber,new String[]{"elementid","index"},new int[]{R.id.list,R.id.num})
        		{
        		    @Override
        		    public View getView( int position, View convertView, ViewGroup parent ) {
        		    	
        		        // A recycled row is reused, and a new row is inflated only when none is
        		        // supplied.
        		        View row = convertView;
        		        if (row == null) {
        		            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        		            row = inflater.inflate(R.layout.row_listincludenumber, null);
        		        }
        		        //Set name
        		        TextView name=(TextView) row.findViewById(R.id.list);
        		        String elementid=maplist.get(position).get("elementid");
        		        // Each time a row is drawn, its name is fetched with a fresh database
        		        // query.
        		        String elementname = elementname(elementid);
        		       	// Group 10 appends the color value followed by a non-breaking space and
        		       	// "Hz".
        		       	if(group_id.equals("10")){
	            		    name.setText(elementname+"("+color[position]+"\u00a0Hz)");
        		       	}else if(group_id.equals("13")){
        		       		// Groups 13 and 14 translate codes 1 to 15 into bracketed labels; any
        		       		// other code sets no text here.
        		       		if(color[position].equals("1")){
		            			name.setText(elementname+"[FULL]");
		            		}else if(color[position].equals("2")){
	        		    		name.setText(elementname+"[NIR]");
	        		       	}else if(color[position].equals("3")){
	        		       		name.setText(elementname+"[RED]");
	        		       	}else if(color[position].equals("4")){
	        		       		name.setText(elementname+"[VIOLET]");
	        		       	}else if(color[position].equals("5")){
	        		       		name.setText(elementname+"[NIR&RED]");
	        		       	}else if(color[position].equals("6")){
	        		       		name.setText(elementname+"[RED&VIOLET]");
	        		       	}else if(color[position].equals("7")){
	        		       		name.setText(elementname+"[NIR&VIOLET]");
	        		       	}else if(color[position].equals("8")){
	        		       		name.setText(elementname+"[NIR&RED&VIOLET]");
	        		       	}else if(color[position].equals("9")){
	        		       		name.setText(elementname+"[SCALAR WAVE]");
	        		       	}else if(color[position].equals("10")){
	        		       		name.setText(elementname+"[NIR&SCAL]");
	        		       	}else if(color[position].equals("11")){
	        		       		name.setText(elementname+"[RED&SCAL]");
	        		       	}else if(color[position].equals("12")){
	        		       		name.setText(elementname+"[VIOLET&SCAL]");
	        		       	}else if(color[position].equals("13")){
	        		       		name.setText(elementname+"[NIR&RED&SCAL]");
	        		       	}else if(color[position].equals("14")){
	        		       		name.setText(elementname+"[RED&VIOLET&SCAL]");
	        		       	}else if(color[position].equals("15")){
	        		       		name.setText(elementname+"[NIR&VIOLET&SCAL]");
	        		       	}	
        		       	}else if(group_id.equals("14")){
        		       		// Uses the same code-to-label table as group 13.
        		       		if(color[position].equals("1")){
		            			name.setText(elementname+"[FULL]");
		            		}else if(color[position].equals("2")){
	        		    		name.setText(elementname+"[NIR]");
	        		       	}else if(color[position].equals("3")){
	        		       		name.setText(elementname+"[RED]");
	        		       	}else if(color[position].equals("4")){
	        		       		name.setText(elementname+"[VIOLET]");
	        		       	}else if(color[position].equals("5")){
	        		       		name.setText(elementname+"[NIR&RED]");
	        		       	}else if(color[position].equals("6")){
	        		       		name.setText(elementname+"[RED&VIOLET]");
	        		       	}else if(color[position].equals("7")){
	        		       		name.setText(elementname+"[NIR&VIOLET]");
	        		       	}else if(color[position].equals("8")){
	        		       		name.setText(elementname+"[NIR&RED&VIOLET]");
	        		       	}else if(color[position].equals("9")){
	        		       		name.setText(elementname+"[SCALAR WAVE]");
	        		       	}else if(color[position].equals("10")){
	        		       		name.setText(elementname+"[NIR&SCAL]");
	        		       	}else if(color[position].equals("11")){
	        		       		name.setText(elementname+"[RED&SCAL]");
	        		       	}else if(color[position].equals("12")){
	        		       		name.setText(elementname+"[VIOLET&SCAL]");
	        		       	}else if(color[position].equals("13")){
	        		       		name.setText(elementname+"[NIR&RED&SCAL]");
	        		       	}else if(color[position].equals("14")){
	        		       		name.setText(elementname+"[RED&VIOLET&SCAL]");
	        		       	}else if(color[position].equals("15")){
	        		       		name.setText(elementname+"[NIR&VIOLET&SCAL]");
	        		       	}
        		       	} else{
        		       	// Every other group shows the bare element name.
        		       	name.setText(elementname);
        		       	}
        		       	//Set number
        		       	TextView index_num=(TextView) row.findViewById(R.id.num);
        		        // Parses the displayed index back to an int so it can be compared with
        		        // checkgrey.
        		        int index=Integer.parseInt(maplist.get(position).get("index"));
        		        index_num.setText(String.valueOf(index));
        		        // Grey is applied first so that a recycled row loses any highlight left
        		        // over from its previous position.
        		        name.setTextColor(Color.parseColor("#4d4d4d"));
        		        index_num.setTextColor(Color.parseColor("#4d4d4d"));
        		      	// Rows whose index is at least checkgrey get their group color; the rest
        		      	// stay grey.
        		      	if(checkgrey<=index){
        		      	if(group_id.equals("6")){
		            		// Group 6 maps codes 1 to 7 to white, red, green, blue, yellow,
		            		// magenta and cyan, and any other code to white.
		            		if(color[position].equals("1")){
		            			name.setTextColor(Color.parseColor("#ffffff"));
		            			index_num.setTextColor(Color.parseColor("#ffffff"));
		            		}else if(color[position].equals("2")){
			        		    name.setTextColor(Color.parseColor("#ff0000"));
			        		    index_num.setTextColor(Color.parseColor("#ff0000"));
			        		    }else if(color[position].equals("3")){
			        		    name.setTextColor(Color.parseColor("#00ff00"));
			        		    index_num.setTextColor(Color.parseColor("#00ff00"));
			        		    }else if(color[position].equals("4")){
			        		    name.setTextColor(Color.parseColor("#0000ff"));
			        		    index_num.setTextColor(Color.parseColor("#0000ff"));
			        		    }else if(color[position].equals("5")){
			        		    name.setTextColor(Color.parseColor("#ffff00"));
			        		    index_num.setTextColor(Color.parseColor("#ffff00"));
			        		    }else if(color[position].equals("6")){
			        		    name.setTextColor(Color.parseColor("#ff00ff"));
			        		    index_num.setTextColor(Color.parseColor("#ff00ff"));
			        		    }else if(color[position].equals("7")){
			        		    name.setTextColor(Color.parseColor("#00ffff"));
			        		    index_num.setTextColor(Color.parseColor("#00ffff"));
			        		    }else{
			        		    name.setTextColor(Color.parseColor("#ffffff"));
			        		    index_num.setTextColor(Color.parseColor("#ffffff"));
			        		    }
		            	}else if(group_id.equals("5")){
		            			// Group 5 maps codes 1 to 3 to magenta, blue and red, and any
		            			// other code to white.
		            			if(color[position].equals("1")){
			        		    name.setTextColor(Color.parseColor("#ff00ff"));
			        		    index_num.setTextColor(Color.parseColor("#ff00ff"));
			        		    }else if(color[position].equals("2")){
			        		    name.setTextColor(Color.parseColor("#0000ff"));
			        		    index_num.setTextColor(Color.parseColor("#0000ff"));
			        		    }else if(color[position].equals("3")){
			        		    name.setTextColor(Color.parseColor("#ff0000"));
			        		    index_num.setTextColor(Color.parseColor("#ff0000"));
			        		    }else{
			        		    name.setTextColor(Color.parseColor("#ffffff"));
			        		    index_num.setTextColor(Color.parseColor("#ffffff"));
			        		    }
		            	}else if(group_id.equals("10")){
		            		
	        		       	// Group 10 takes the color from column 8 of the element table;
	        		       	// Color.parseColor must accept that stored string.
	        		       	String tcolor = getcolor(maplist.get(position).get("elementid"));
	        		        
	        			 name.setTextColor(Color.parseColor(tcolor));
	        		        index_num.setTextColor(Color.parseColor(tcolor));
		            
		            	}else{
	        		        // All other groups use one fixed highlight color.
	        		        name.setTextColor(Color.parseColor("#c8af7b"));
	        		        index_num.setTextColor(Color.parseColor("#c8af7b"));
		            		}
        		       //STOP check index
        		      	}
        		        return row;
        		    }
        		};
        	list_view.setAdapter(adapter);
        	
        //List View onClick
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int list_index,
    				long id) {
    			// list_index matches the maplist position because the adapter is backed by
    			// maplist.
    			String elementid=maplist.get(list_index).get("elementid").toString();
    			String elementname = elementname(elementid);
    			String[] desrem=checkdes(elementid);
    			// A null or empty description shows a toast instead of the popup; the remark is
    			// checked separately inside the popup.
    			if(desrem[0]==null||desrem[0].isEmpty()){
    				Toast.makeText(getApplicationContext(),
    						getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT).show();
    			}else{
    			initiatePopupWindow(elementname,desrem[0],desrem[1]);
    			}
    		}
    		});
        
        //Alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(MScanResult.this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirmtoclearresult));
        
        //Yes 
        builder.setPositiveButton(getResources().getString(R.string.confirm),
        		new DialogInterface.OnClickListener() {  
        		public void onClick(DialogInterface dialog, int which) {  
        			// Confirming finishes this screen before MScanMain opens, so the result does
        			// not stay on the back stack.
        			finish();
        			Intent nextScreen = new Intent(MScanResult.this, MScanMain.class);
			    	startActivity(nextScreen);	
        			overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
        			dialog.dismiss();
        		} });
        
        //No
        builder.setNegativeButton(getResources().getString(R.string.cancel), 
        		new DialogInterface.OnClickListener() {  
        		public void onClick(DialogInterface dialog, int which) {  
        		dialog.dismiss();  
        		} });
        
		  alert = builder.create();

        //Return to main
        ImageButton btn_old_scan = (ImageButton)findViewById(R.id.imageButton3);
        btn_old_scan.setOnClickListener(new View.OnClickListener() {
        	    @Override
        	    public void onClick(View v) {
        			alert.show();
        	    }
        	});
        
        //Save result
        ImageButton btn_save = (ImageButton)findViewById(R.id.imageButton4);
        btn_save.setOnClickListener(new View.OnClickListener() {
        	    @Override
        	    public void onClick(View v) {
        	    	// The full intent arrays are forwarded, not only the seven displayed rows,
        	    	// together with the date and group id.
        	    	Intent nextScreen = new Intent(MScanResult.this, MScanResultSave.class);
        	    	nextScreen.putExtra("list_id", list_id);
			    	nextScreen.putExtra("result", result);
			    	nextScreen.putExtra("index", index);
			    	nextScreen.putExtra("color", color);
			    	nextScreen.putExtra("i", scanTime);
			    	nextScreen.putExtra("date", formattedDate);
			    	nextScreen.putExtra("gid", group_id);
			    	
			    	startActivity(nextScreen);	
        			overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
        	    }
        	});
	}

	   /*List Name */ 
	   private String getlistname(String list_id) {
		   // Matches list_id with LIKE, where % and _ act as wildcards, and keeps column 2 of the
		   // last matching row. On a SQLiteException a toast is shown and null is returned.
		   String list_name = null;
		   helper_library = new DbHelperLibrary(this);
		   sql_library = helper_library.getWritableDatabase();
		   try{
			   String sql = "SELECT * FROM list Where list_id like ?" ;
			   cursor_library = sql_library.rawQuery(sql, new String[]{String.valueOf(list_id)});
			   cursor_library.moveToFirst();
			   if (cursor_library != null ) {
				   if  (cursor_library.moveToFirst()) {
					   do { 
						   list_name=cursor_library.getString(2);               	                        
					   }while (cursor_library.moveToNext());
				   }
			   }
		   } catch (SQLiteException e) {
			   Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		   } finally {
			   cursor_library.close();
			   sql_library.close();
		   }
		   
		   return list_name;
	   }
	   
	   /*List group id */ 
	   private String getgid(String list_id) {
		   // Same query as getlistname, but it returns column 1 of the last matching row.
		   String group_id = null;
		   helper_library = new DbHelperLibrary(this);
		   sql_library = helper_library.getWritableDatabase();
		   try{
			   String sql = "SELECT * FROM list Where list_id like ?" ;
			   cursor_library = sql_library.rawQuery(sql, new String[]{String.valueOf(list_id)});
			   cursor_library.moveToFirst();
			   if (cursor_library != null ) {
				   if  (cursor_library.moveToFirst()) {
					   do { 
						   group_id=cursor_library.getString(1);               	                        
					   }while (cursor_library.moveToNext());
				   }
			   }
		   } catch (SQLiteException e) {
			   Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		   } finally {
			   cursor_library.close();
			   sql_library.close();
		   }
		   
		   return group_id;
	   }
	   
	   /* Initiate pop up*/
	   private  void initiatePopupWindow(String name,String description,String remark) {
		   try {
	            // We need to get the instance of the LayoutInflater
	            LayoutInflater inflater = (LayoutInflater) this
	                    .getSystemService(LAYOUT_INFLATER_SERVICE);
	            View layout = inflater.inflate(R.layout.screen_popup,
	                    (ViewGroup) findViewById(R.id.popup_element));
	            
	            // The popup is focusable, 50 pixels smaller than the screen in each direction, and
	            // centered.
	            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
	            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

	            TextView txtView = (TextView) layout.findViewById(R.id.txtView);
	            txtView.setText(name); 
	            TextView des = (TextView) layout.findViewById(R.id.des);
	            des.setText(description);
	            TextView checkrem = (TextView) layout.findViewById(R.id.rem);
	            // A null or empty remark is shown as "-".
	            if(remark!=null){
		            if(!remark.isEmpty()){
		            checkrem.setText(remark);
		            }else{
		            checkrem.setText("-");
		            }
	            }else{
		            checkrem.setText("-");	          	
	            }
	            btnClosePopup =(Button) layout.findViewById(R.id.btn_close_popup);
	            btnClosePopup.setOnClickListener(cancel_button_click_listener);

	            
	        } catch (Exception e) {
	            // Any failure while building the popup is only printed, so the user sees nothing
	            // happen.
	            e.printStackTrace();
	        }
	};
	
	/**
	 * Dismisses the popup most recently stored in pwindo.
	 */
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
	    public void onClick(View v) {
	        pwindo.dismiss();
	    }
	};
	
	/*Check element's description*/
	private String[] checkdes(String elementid) {
		// Returns column 3 (description) and column 4 (remark) of the last matching element row,
		// with both null when nothing matches or the query fails.
		String des = null;
		String rem = null;
		String[] desrem =new String[2];  
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try{
			String sql = "SELECT * FROM element Where element_id like ?" ;
			cursor_library = sql_library.rawQuery(sql, new String[]{String.valueOf(elementid)});
			cursor_library.moveToFirst();
			if (cursor_library != null ) {
				if  (cursor_library.moveToFirst()) {
					do { 
						des=cursor_library.getString(3);              
						rem=cursor_library.getString(4);               	                        
					}while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}
		desrem[0]=des;
		desrem[1]=rem;
		return desrem;
	}
	
	
	/*Last session update*/
	private void lastsessionupdate (){	
		// Writes formattedDate into lastscan of the session_info row with this session_id; if no
		// row matches, nothing changes.
		session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
		ContentValues values=new ContentValues();

		values.put("lastscan", formattedDate);
		
		String [] value = {session_id +""};	
		session_db.update("session_info", values, "session_id = ?" , value ); 
		session_db.close();


	}
  	
	/* Get element name */ 
	private String elementname(String element_id) {
		// Reads column 2 of the element table for the last row whose element_id matches with LIKE;
		// the table name is quoted in this query.
		String elementname = null;
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try{
			String sql = "SELECT * FROM 'element' Where element_id like ?" ;
			cursor_library = sql_library.rawQuery(sql, new String[]{String.valueOf(element_id)});
			cursor_library.moveToFirst();
			if (cursor_library != null ) {
				if  (cursor_library.moveToFirst()) {
					do {                
						elementname=cursor_library.getString(2);              	                        
					}while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}
		
		return elementname;
}
	/* Get element color */ 
	private String getcolor(String element_id) {
		// Returns column 8 of the last matching element row, which getView passes straight to
		// Color.parseColor.
		String color = null;
		helper_library = new DbHelperLibrary(this);
		sql_library = helper_library.getWritableDatabase();
		try{
			String sql = "SELECT * FROM element Where element_id like ?" ;
			cursor_library = sql_library.rawQuery(sql, new String[]{String.valueOf(element_id)});
			cursor_library.moveToFirst();
			if (cursor_library != null ) {
				if  (cursor_library.moveToFirst()) {
					do {                
						color=cursor_library.getString(8);              	                        
					}while (cursor_library.moveToNext());
				}
			}
		} catch (SQLiteException e) {
			Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		} finally {
			cursor_library.close();
			sql_library.close();
		}
		
		return color;
}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back asks for confirmation through the same dialog as the return button. The Back key
	    // event is consumed here; other keys go to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	
	    	alert.show();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
    }
