/*
 * Shows one saved scan session as a list. onCreate reads the session's element rows from the
 * session database, keeps at most seven of them, and rewrites their indexes for the quick-scan
 * option. It then binds them to a ListView through a SimpleAdapter whose getView adds labels and
 * colors per group id. Element names, descriptions, remarks and colors come from the library
 * database through lookup helpers that each open, query and close their own connection; getView
 * and the click handler call them again for every row drawn and every tap. Three parallel lists
 * keep the session rows in query order, and each map in maplist sits at the same position as its
 * row in those lists. Tapping a row opens a popup with the element's text, while the two buttons
 * and the back key move to the result or save screen, passing the session's ids and data as intent
 * extras.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MScanResultListMulti extends Activity {

	/**
	 * Database handle, helper and cursor for the session database; onCreate and getlistname both
	 * reassign and close them, so no connection stays open between calls.
	 */
	private SQLiteDatabase session_db; 
	private String list_id;
	private String group_id;
	private String formattedDate;
	private DbHelperSession session_helper;
	private Cursor session_cursor;
	
	/**
	 * Library database fields, reassigned and closed by each lookup helper in turn.
	 */
	private SQLiteDatabase sql_library; 
	private DbHelperLibrary helper_library;
	private Cursor cursor_library;
	
	private ListView list_view ;
	/**
	 * Rows handed to the adapter, each a map with "elementid" and "index"; map is only a scratch
	 * reference reused while filling maplist.
	 */
	private ArrayList<HashMap<String, String>> maplist= new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> map= new HashMap<String, String>();
	/**
	 * Parallel lists filled from the same session rows: position n in each list belongs to the
	 * same element, and getView reads colorlist by the row position.
	 */
	private ArrayList<String> elementidlist = new ArrayList<String>() ;
	private ArrayList<String> indexkeylist= new ArrayList<String>() ;
	private ArrayList<String> colorlist= new ArrayList<String>() ;
	
	/**
	 * Screen size in pixels, read once in onCreate and used to size the popup 50 pixels smaller in
	 * each direction.
	 */
	private int sheight;
	private int swidth;
	private PopupWindow pwindo;
	private Button btnClosePopup;
	
	/**
	 * i holds the "num" extra, shown as the scan count and sent on to the save screen.
	 */
	private int lang;
	private int scanoption;
	private int i;
	private int sig;
	/**
	 * Lowest index that still gets a highlight color; stays 0 when the session has no rows.
	 */
	private int checkgrey = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
        // Lets this activity run its database work on the main thread, where every query in this
        // class runs, without StrictMode thread-policy penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
		
        // Defaults when a key is unset: language 0, scan option 0 and sig 30 percent.
        SharedPreferences prefs8 = getApplicationContext().getSharedPreferences("setting",  Context.MODE_PRIVATE); 
		lang = prefs8.getInt("language", 0);
		scanoption = prefs8.getInt("scanoption", 0);
	    sig = prefs8.getInt("sig", 30);
		
		Configuration config = new Configuration();

		// Values 0 through 6 each choose a locale; any other value leaves the Configuration's
		// locale unset.
		if (lang==0){
			config.locale = Locale.ENGLISH;
		}
		else if(lang==1){
			config.locale = new Locale("zh", "TW");
		}
		else if(lang==2){
			config.locale = Locale.JAPANESE;
		}
		else if(lang==3){
			config.locale = new Locale("ru", "RU");
		}
		else if(lang==4){
			config.locale = new Locale("hu", "HU");
		}
		else if(lang==5){
			config.locale = new Locale("vi", "VN");
		}
		else if(lang==6){
			config.locale = Locale.CHINESE;
		}
		
		// Applied before setContentView so the inflated layout and the getString calls below
		// resolve in the chosen language.
		getResources().updateConfiguration(config, null);
		
		
		setContentView(R.layout.activity_mscanmultiresultlist);
		
		
		Display display = getWindowManager().getDefaultDisplay(); 
		
	    swidth = display.getWidth();
	    sheight = display.getHeight();
		
		final Intent intent = getIntent();
		list_id = intent.getStringExtra("savelistid");
		formattedDate = intent.getStringExtra("timeanddate");
		group_id = intent.getStringExtra("group_id");
		// The "num" extra must be a decimal string, since Integer.parseInt throws on a missing or
		// non-numeric value.
		i = Integer.parseInt(intent.getStringExtra("num"));

		String a= getlistname(list_id);
		TextView txtView = (TextView) findViewById(R.id.heading);
		
		txtView.setText(a);
		
		TextView txtView7 = (TextView) findViewById(R.id.scanoption);
		
		// Scan options 0, 1 and 2 each get a label; any other value keeps the layout's own text.
		if (scanoption==0){
			txtView7.setText(getResources().getString(R.string.quickscan));
		}else{
			
			if(scanoption==1){
				txtView7.setText(getResources().getString(R.string.biofeedbackscan));
	  	    }else if(scanoption==2){
				txtView7.setText(getResources().getString(R.string.biometricscan));
	  	   	}
			
		}
		
		session_helper = new DbHelperSession(MScanResultListMulti.this );   
		session_db = session_helper.getWritableDatabase(); 
		
		
		 try {
			 // Columns 1, 2 and 3 of each matching row are read as the element id, its index and
			 // its color code, and kept in query order.
			 session_cursor = session_db.rawQuery("SELECT * FROM 'session_element_temp' Where savelist_id like ?", new String[] {String.valueOf(list_id)});
			 session_cursor.moveToFirst();
			 	 
			 if (session_cursor != null) {
				 if (session_cursor.moveToFirst()) {
					 do {
						 String colid = session_cursor.getString(1);
						 String colindex = session_cursor.getString(2);
						 String colcolor = session_cursor.getString(3);
					        									  
						 elementidlist.add(colid);
				 		 indexkeylist.add(colindex);
				 		 colorlist.add(colcolor);
				 	} while (session_cursor.moveToNext());
				 }
			                
			 }
		 } catch (SQLiteException se) {
			 Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		 } finally {
			 // Closing in finally releases the cursor and database even when the query fails; in
			 // that case the lists stay empty and the list shows no rows.
			 if (session_cursor != null) session_cursor.close();
			 session_db.close();	  
		 }
		 
		 
		 // For options other than quick scan the stored indexes are shown unchanged, and only the
		 // first seven rows, or all rows when there are fewer, go into maplist.
		 if (scanoption!=0){
			 
			 if (elementidlist.size()>=7){
				 
				 for (int q=0 ; q<7  ;q++){
					 
					 // A new map is needed for each row because maplist holds references; reusing
					 // one map would make every row show the last values.
					 map= new HashMap<String, String>();   
					 map.put("elementid", elementidlist.get(q).toString());
					 map.put("index", indexkeylist.get(q).toString());
					 maplist.add(map); 
				 }
				 
				 
			 }
			 
			 else {
					 
					  for (int q=0 ; q<elementidlist.size() ;q++){
					 
						map= new HashMap<String, String>();   
						map.put("elementid", elementidlist.get(q).toString());
						map.put("index", indexkeylist.get(q).toString());
						maplist.add(map); 
	
					  }
					  
			 }
					  
			 
		 }else{
			 
			 // Quick scan: indexes are shown relative to the lowest entry of the top results
			 if (elementidlist.size()>=7){
				 
				 for (int q=0 ; q<7  ;q++){
					 
					 // Each index has the index at position 6 subtracted, so the seventh row
					 // becomes 0: for 90, 80, 75, 70, 60, 55, 50 the rows show 40, 30, 25, 20, 10,
					 // 5, 0.
					 int last_value_index= Integer.parseInt(indexkeylist.get(6).toString());
					 
					 int update_num = Integer.parseInt(indexkeylist.get(q).toString());
					 update_num = update_num-last_value_index;
					 
					 map= new HashMap<String, String>();   
					 map.put("elementid", elementidlist.get(q).toString());
					 map.put("index", String.valueOf(update_num));
					 maplist.add(map); 
				 }
				 
				 
			 }
			 
			 else {
					 
					  for (int q=0 ; q<elementidlist.size() ;q++){
					  
						  // With fewer than seven rows the last row is the baseline instead, so
						  // 40, 35, 30 become 10, 5, 0.
						  int last_value_index= Integer.parseInt(indexkeylist.get(elementidlist.size()-1).toString());
						  
						  int update_num = Integer.parseInt(indexkeylist.get(q).toString());
							 
						  update_num = update_num-last_value_index;
								
								
						map= new HashMap<String, String>();   
						map.put("elementid", elementidlist.get(q).toString());
						map.put("index", String.valueOf(update_num));
						maplist.add(map); 
	
					  }
					  
			 }
			 
		 }
		 
		 if (elementidlist.size()!=0){
			 
			 // Entries below this threshold are shown greyed out
			 String temp2_highest_num= maplist.get(0).get("index");
			 // The threshold is the first row's shown index reduced by sig percent with integer
			 // division: a first index of 40 and sig 30 give 40 - 1200/100 = 28, so rows with
			 // index 28 or more are colored.
			 checkgrey = Integer.parseInt(temp2_highest_num);
			 checkgrey = checkgrey -((sig*checkgrey)/100);
			 
		 }
		 
		 
		 TextView txtView2 = (TextView) findViewById(R.id.timescan);
		 
		
		 // A count of 1 gets a fixed text; any other count is appended to the scantime string.
		 if (i==1){
			 txtView2.setText("Unscanable");
		 }else{
			 txtView2.setText(getResources().getString(R.string.scantime)+String.valueOf(i));
		 }
		 
		 list_view = (ListView) findViewById(R.id.listview) ;
		 
        // The from and to arrays are passed, but the overridden getView sets both TextViews
        // itself.
        SimpleAdapter adapter = new SimpleAdapter(MScanResultListMulti.this,
        		  maplist, R.layout.row_listincludenumber,
                                new String[] {"elementid","index"}, new int[] {R.id.list,R.id.num}){
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
    		// Reuses a recycled row when the ListView offers one, otherwise inflates
    		// row_listincludenumber without a parent.
    		View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_listincludenumber, null);
            }

            TextView list = (TextView) v.findViewById(R.id.list);
          
            // Runs a library query each time a row is drawn, so scrolling repeats the lookups.
            String a= elementname(maplist.get(position).get("elementid"));
            	
            // group_id is compared as the string from the intent; group "10" appends the row's
            // color value and "Hz" after a non-breaking space.
            if (group_id.equals("10")){
            	
            	list.setText(a+"("+colorlist.get(position).toString()+"\u00a0Hz)");
            	
            }else if (group_id.equals("13")){
            	
            	// Groups "13" and "14" use the same table, turning color codes "1" to "15" into
            	// bracketed labels after the name.
            	if (colorlist.get(position).toString().equals("1")){
            		list.setText(a+"[FULL]");
            	}else if (colorlist.get(position).toString().equals("2")){
            		list.setText(a+"[NIR]");
            	}else if (colorlist.get(position).toString().equals("3")){
            		list.setText(a+"[RED]");
            	}else if (colorlist.get(position).toString().equals("4")){
            		list.setText(a+"[VIOLET]");
            	}else if (colorlist.get(position).toString().equals("5")){
            		list.setText(a+"[NIR&RED]");
            	}else if (colorlist.get(position).toString().equals("6")){
            		list.setText(a+"[RED&VIOLET]");
            	}else if (colorlist.get(position).toString().equals("7")){
            		list.setText(a+"[NIR&VIOLET]");
            	}else if (colorlist.get(position).toString().equals("8")){
            		list.setText(a+"[NIR&RED&VIOLET]");
            	}else if (colorlist.get(position).toString().equals("9")){
            		list.setText(a+"[SCALAR WAVE]");
            	}else if (colorlist.get(position).toString().equals("10")){
            		list.setText(a+"[NIR&SCAL]");
            	}else if (colorlist.get(position).toString().equals("11")){
            		list.setText(a+"[RED&SCAL]");
            	}else if (colorlist.get(position).toString().equals("12")){
            		list.setText(a+"[VIOLET&SCAL]");
            	}else if (colorlist.get(position).toString().equals("13")){
            		list.setText(a+"[NIR&RED&SCAL]");
            	}else if (colorlist.get(position).toString().equals("14")){
            		list.setText(a+"[RED&VIOLET&SCAL]");
            	}else if (colorlist.get(position).toString().equals("15")){
            		list.setText(a+"[NIR&VIOLET&SCAL]");
            	}
            	
            }else if (group_id.equals("14")){
            	
            	if (colorlist.get(position).toString().equals("1")){
            		list.setText(a+"[FULL]");
            	}else if (colorlist.get(position).toString().equals("2")){
            		list.setText(a+"[NIR]");
            	}else if (colorlist.get(position).toString().equals("3")){
            		list.setText(a+"[RED]");
            	}else if (colorlist.get(position).toString().equals("4")){
            		list.setText(a+"[VIOLET]");
            	}else if (colorlist.get(position).toString().equals("5")){
            		list.setText(a+"[NIR&RED]");
            	}else if (colorlist.get(position).toString().equals("6")){
            		list.setText(a+"[RED&VIOLET]");
            	}else if (colorlist.get(position).toString().equals("7")){
            		list.setText(a+"[NIR&VIOLET]");
            	}else if (colorlist.get(position).toString().equals("8")){
            		list.setText(a+"[NIR&RED&VIOLET]");
            	}else if (colorlist.get(position).toString().equals("9")){
            		list.setText(a+"[SCALAR WAVE]");
            	}else if (colorlist.get(position).toString().equals("10")){
            		list.setText(a+"[NIR&SCAL]");
            	}else if (colorlist.get(position).toString().equals("11")){
            		list.setText(a+"[RED&SCAL]");
            	}else if (colorlist.get(position).toString().equals("12")){
            		list.setText(a+"[VIOLET&SCAL]");
            	}else if (colorlist.get(position).toString().equals("13")){
            		list.setText(a+"[NIR&RED&SCAL]");
            	}else if (colorlist.get(position).toString().equals("14")){
            		list.setText(a+"[RED&VIOLET&SCAL]");
            	}else if (colorlist.get(position).toString().equals("15")){
            		list.setText(a+"[NIR&VIOLET&SCAL]");
            	}
            	
            }else{
            
            	list.setText(a);
            }
            
            TextView index = (TextView) v.findViewById(R.id.num);
            
            String b = maplist.get(position).get("index");
            // The parsed value is printed back and also reused below for the threshold test.
            int c= Integer.parseInt(b);
            
            index.setText(String.valueOf(c));
            
            // The default grey is set on every call because a recycled row may still carry a
            // highlight color from another position.
            list.setTextColor(Color.parseColor("#4d4d4d"));
            index.setTextColor(Color.parseColor("#4d4d4d"));
            
            // Only rows whose index reaches checkgrey get a color; for groups "6" and "5" the
            // row's color code picks a fixed hex color, with "#ffffff" when the code is not
            // listed.
            if(checkgrey <= c){
            	
            	if (group_id.equals("6")){
                	
                	String paint_color="#ffffff";
                	
                	if (colorlist.get(position).toString().equals("1")){
                		paint_color="#ffffff";
                	}else if (colorlist.get(position).toString().equals("2")){
                		paint_color="#ff0000";
                	}else if (colorlist.get(position).toString().equals("3")){
                		paint_color="#00ff00";
                	}else if (colorlist.get(position).toString().equals("4")){
                		paint_color="#0000ff";
                	}else if (colorlist.get(position).toString().equals("5")){
                		paint_color="#ffff00";
                	}else if (colorlist.get(position).toString().equals("6")){
                		paint_color="#ff00ff";
                	}else if (colorlist.get(position).toString().equals("7")){
                		paint_color="#00ffff";
                	}

                	list.setTextColor(Color.parseColor(paint_color));
                    index.setTextColor(Color.parseColor(paint_color));
                	
                }else if (group_id.equals("5")){
                	
                	String paint_color="#ffffff";
                	
                	if (colorlist.get(position).toString().equals("1")){
                		paint_color="#ff00ff";
                	}else if (colorlist.get(position).toString().equals("2")){
                		paint_color="#0000ff";
                	}else if (colorlist.get(position).toString().equals("3")){
                		paint_color="#ff0000";
                	}

                	list.setTextColor(Color.parseColor(paint_color));
                    index.setTextColor(Color.parseColor(paint_color));
                	
                }else if (group_id.equals("10")){
             
                	String eid = maplist.get(position).get("elementid");
                	
                    // Group "10" takes the color string from column 8 of the element's library row
                    // and passes it to Color.parseColor.
                    String e= getcolor(eid);
            		
                    list.setTextColor(Color.parseColor(e));
                    index.setTextColor(Color.parseColor(e));
                    
                }else{
            
            		// Every other group uses one shared highlight color.
            		list.setTextColor(Color.parseColor("#c8af7b"));
            		index.setTextColor(Color.parseColor("#c8af7b"));
            	} 
            }
            
            
            return v;
        }
    };
	
	
    list_view.setAdapter(adapter);
	
    list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
						
			 // position indexes maplist directly because the adapter was built over that list.
			 String elementid = maplist.get(position).get("elementid").toString();
			 String element_name = elementname(elementid);
			 
			 // checkdes returns the description and remark; a missing or empty description shows a
			 // toast instead of the popup.
			 String temp[] = checkdes(elementid);
			 
			 		
			 if (temp[0]==null || temp[0].isEmpty()){
				 Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT).show();
			 }else{
				 
				   initiatePopupWindow(element_name , temp[0], temp[1]);	 
				 
			 }
	        
		}
		});
            
        ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton1);
                imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                        	
                        	// finish removes this screen before MScanResultMulti starts with the
                        	// group id and date, so it is not left on the back stack.
                        	finish();

                            Intent intent = new Intent(MScanResultListMulti.this , MScanResultMulti.class);
                            overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                            intent.putExtra("group_id", group_id);
                            intent.putExtra("timeanddate", formattedDate);
							startActivity(intent);
                        }

                });
                
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
        imageButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                            
                            // Unlike the shown list, these extras carry every session row as three
                            // parallel string arrays, plus the count and date; this screen is not
                            // finished, so it stays below the save screen.
                            Intent intent = new Intent(MScanResultListMulti.this , MScanResultListSaveMulti.class);
                            overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                            intent.putExtra("savelistid", list_id);
                            intent.putExtra("group_id", group_id);
                            intent.putExtra("result", elementidlist.toArray(new String[0]));
                            intent.putExtra("index", indexkeylist.toArray(new String[0]));
                            intent.putExtra("color", colorlist.toArray(new String[0]));
                            intent.putExtra("i", i);
                            intent.putExtra("date", formattedDate);
							startActivity(intent);
                              
                }

		
        });
	             
		
	}
	
		/**
		 * Returns column 1 of the session_list_temp row with the given savelist id: the last one
		 * when several match, or null when none match or the query fails.
		 */
		private String getlistname(String g){
			
			String a = null;
			
			session_helper = new DbHelperSession(MScanResultListMulti.this );   
			session_db = session_helper.getWritableDatabase(); 
		 try {
			 session_cursor = session_db.rawQuery("SELECT * FROM session_list_temp where savelist_id=?", new String[] {String.valueOf(g)});
			 session_cursor.moveToFirst();
			 	 
			 if (session_cursor != null) {
				 if (session_cursor.moveToFirst()) {
					 do {
						 	 String name = session_cursor.getString(1);
					 	     a = name;  
					 			  
				 	} while (session_cursor.moveToNext());
				 }
			                
			 }
		 } catch (SQLiteException se) {
			 Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		 } finally {
			 if (session_cursor != null) session_cursor.close();
			 session_db.close();	  
		 }
		 
		 return a;
			
		}
		

		// Show a popup with the element's name, description and remark
	    private void initiatePopupWindow(String name , String description , String remark) {
	        // Any exception while building the popup is only printed, so a failed popup leaves the
	        // screen unchanged.
	        try {
	            // Get the instance of the LayoutInflater
	            LayoutInflater inflater = (LayoutInflater)
	            		getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	            // Inflate the custom layout/view
	            View customView = inflater.inflate(R.layout.screen_popup,(ViewGroup)findViewById(R.id.popup_element));

	            // Initializing the popup window and provide the width / height values
	            pwindo = new PopupWindow(customView, swidth-50, sheight-50, true);

	            // Displaying the popup at the specified location
	            pwindo.showAtLocation(customView, Gravity.CENTER,0,0);
	             
		          
		           TextView title = (TextView) customView.findViewById(R.id.txtView);
		           title.setText(name);
		               
		           TextView txtCaption = (TextView) customView.findViewById(R.id.des);
		           txtCaption.setText(description);
		           
		           TextView txtRemark = (TextView) customView.findViewById(R.id.rem);
		           // A missing or empty remark is shown as "-".
		           if (remark==null || remark.isEmpty()){
		        	   txtRemark.setText("-");
		           }else{
		        	   txtRemark.setText(remark); 
		           }
		             
	            // Getting a reference to Close button, and close the popup when clicked.
	            btnClosePopup = (Button) customView.findViewById(R.id.btn_close_popup);
	            btnClosePopup.setOnClickListener(cancel_button_click_listener);

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    } 
	    
	    
	    /**
	     * Dismisses whichever popup initiatePopupWindow created last, since pwindo is overwritten
	     * on every call.
	     */
	    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            pwindo.dismiss();
	        }
	    };
	    
		 	/**
		 	 * Matches element_id with LIKE and returns columns 3 and 4 as description and remark;
		 	 * with no match both slots stay null, and with several matches the last row wins.
		 	 */
		 	private String[] checkdes(String a){
		 		
		 		String des=null;
		 		
		 		String check[] =new String[2];
		 		
		 		helper_library = new DbHelperLibrary(MScanResultListMulti.this );   
		 		sql_library = helper_library.getWritableDatabase();
		 		
		 		 try {
		 			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] {String.valueOf(a)});
		 			cursor_library.moveToFirst();
				 	 
				 if (cursor_library != null) {
				    		if (cursor_library.moveToFirst()) {
				    	    	 do {
				    	             des = cursor_library.getString(3);
				    	             check[0] = des;
				    	             
				    	             String des2 = cursor_library.getString(4);
				    	             check[1] = des2;
				    	        	       				  
				    	    	} while (cursor_library.moveToNext());
				    	 }
			    } 
		 		    } catch (SQLiteException se) {
		 				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		 			} finally {
		 				if (cursor_library != null) cursor_library.close();
		 				sql_library.close();	  
		 			}
		 		
		 		 return check;
		 		
		 	}
		 	
		 	/**
		 	 * Same lookup, returning column 2 as the display name, or null when nothing matches.
		 	 */
		 	private String elementname(String a){
		 		
		 		String result=null;
		 		
		 		helper_library = new DbHelperLibrary(MScanResultListMulti.this );   
		 		sql_library = helper_library.getWritableDatabase();
		 		
		 		 try {
		 			cursor_library = sql_library.rawQuery("SELECT * FROM 'element' Where element_id like ?", new String[] {String.valueOf(a)});
		 			cursor_library.moveToFirst();
				 	 
				 if (cursor_library != null) {
				    		if (cursor_library.moveToFirst()) {
				    	    	 do {
				    	        	String re = cursor_library.getString(2);
				    	    	     result=re;      				  
				    	    	} while (cursor_library.moveToNext());
				    	 }
			    } 
		 		    } catch (SQLiteException se) {
		 				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		 			} finally {
		 				if (cursor_library != null) cursor_library.close();
		 				sql_library.close();	  
		 			}
		 		
		 		 return result;
		 		
		 	}
		 	
		 	/**
		 	 * Same lookup, returning column 8, which getView uses as the color string for group
		 	 * "10".
		 	 */
		 	private String getcolor(String a){
		 		
		 		String result=null;
		 		
		 		helper_library = new DbHelperLibrary(MScanResultListMulti.this );   
		 		sql_library = helper_library.getWritableDatabase();
		 		
		 		 try {
		 			cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[] {String.valueOf(a)});
		 			cursor_library.moveToFirst();
				 	 
				 if (cursor_library != null) {
				    		if (cursor_library.moveToFirst()) {
				    	    	 do {
				    	        	String re = cursor_library.getString(8);
				    	    	     result=re;      				  
				    	    	} while (cursor_library.moveToNext());
				    	 }
			    } 
		 		    } catch (SQLiteException se) {
		 				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		 			} finally {
		 				if (cursor_library != null) cursor_library.close();
		 				sql_library.close();	  
		 			}
		 		
		 		 return result;
		 		
		 	}
	 
		 @Override
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // The back key goes to MScanResultMulti with the same extras as the first image button,
		  // and the event is still passed on to super.
		  if (keyCode == KeyEvent.KEYCODE_BACK) { 
		    
			  finish();
			  
		        Intent i = new Intent(MScanResultListMulti.this , MScanResultMulti.class);
		        overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
		        i.putExtra("group_id", group_id);
                i.putExtra("timeanddate", formattedDate);
		        startActivity(i);
		  }

		  return super.onKeyDown(keyCode, event); 
		 }

}
