/*
 * Lists saved wand presets from the preset table, grouped under one header per calendar day, and
 * lets the user play, rename, redescribe or delete one. prepareListData reads the table into day
 * headers and, for each header, the pre_id strings of that day's rows. The inner adapter turns
 * each pre_id back into a name and time through getname. A child click stores the pre_id in
 * listselectedout and opens properties(), whose choices go to PlaymodeMWandCus or to the edit and
 * delete helpers, all of which read that field. After any write, or on returning from the create
 * screen, the activity finishes and restarts itself so the list is rebuilt from the database.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MWandCusPreset extends Activity {

	
	/**
	 * Database, helper and cursor are shared by every query method. Each method replaces them with
	 * a fresh helper and closes the database before returning, so none stays open between calls.
	 */
	private SQLiteDatabase mwand_db;
	private DbHelperMWand mwand_helper;
	private Cursor mwand_cursor;
	/**
	 * Read from the serialnum preferences. The value 2 picks the mwandori heading text and any
	 * other value the mwand text, both here and on the device button label.
	 */
	private int mwandac;
	
	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
	private List<String> listDataHeader;
    /**
     * Maps each day header to the pre_id strings of the presets on that day. The adapter and the
     * child-click handler both index it by the header found at a group position.
     */
    private HashMap<String, List<String>> listDataChild;
    /**
     * Set to 1 when the create screen is opened, so onResume knows to restart this activity and
     * show the new preset. onResume resets it to 0.
     */
    private int getback=0; 
    /**
     * pre_id of the last clicked child. The rename, description and delete writes all use this
     * field, whatever id their caller passed.
     */
    private String listselectedout; 
    
    private int lang;
    private Dialog dialog;
    ///dialog option properties
    private CharSequence[] opt;
    /**
     * Holds whichever edit dialog, name or description, was created last.
     */
    private AlertDialog editnamewindow;
    private AlertDialog deledia;
    
    
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Lifts every StrictMode thread check, so the database reads made on the main thread
	        // in this activity raise no StrictMode penalty.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		 
			// The order of these labels fixes the `which` index handled in properties(): 0 plays,
			// 1 edits the name, 2 edits the description, and any other index deletes.
			/////	CHECKING CURRENT LANGAUGE
			SharedPreferences pref =   getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
			// Values 0 to 6 select the locales below. Any other value sets no locale on the new
			// Configuration.
			lang=pref.getInt("language", 0);
			
			SharedPreferences pref2 =   getApplicationContext().getSharedPreferences("serialnum", 0); // 0 - for private mode
			mwandac=pref2.getInt("mwandac", 0);
			
			Configuration config = new Configuration();
			if(lang==0){
				config.locale = Locale.ENGLISH;
			}else if (lang==1){
				config.locale = new Locale("zh", "TW");
			}else if (lang==2){
				config.locale = Locale.JAPANESE;
			  }else if (lang==3){
				  config.locale = new Locale("ru", "RU");
			  }else if (lang==4){
				   config.locale = new Locale("hu", "HU"); 
               }else if (lang==5){
				   config.locale = new Locale("vi", "VN"); 
				   }else if (lang==6){
					   config.locale = Locale.CHINESE; 
			}
			// Applied before the option labels and the layout are loaded, so both come from the
			// chosen language's resources.
			getResources().updateConfiguration(config, null); 
			opt = new CharSequence [] { getResources().getString(R.string.enter),getResources().getString(R.string.editname), getResources().getString(R.string.infoedit),getResources().getString(R.string.delete)};
			////dialog
			dialog = new Dialog(MWandCusPreset.this);
			dialog.setContentView(R.layout.loading_popup);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			
			
	        setContentView(R.layout.activity_presets);
	        
	        
	        final ImageView icon=(ImageView) findViewById(R.id.elemenetlogo);
	       	 icon.setImageResource(R.drawable.icowand);
	       	 final TextView textelement=(TextView) findViewById(R.id.heading);
	       	 if (mwandac==2){
	       		 textelement.setText(getResources().getString(R.string.mwandori)); 
	       	 }else{
	       	  textelement.setText(getResources().getString(R.string.mwand));
	       	 }
	       
			  
			// The filter bar, option boxes and search field of the shared presets layout are
			// hidden, leaving only the list and the buttons.
			LinearLayout filterbar=(LinearLayout) findViewById(R.id.bartop);
			filterbar.setVisibility(View.GONE);
	       	 
			 LinearLayout selectbox= (LinearLayout) findViewById(R.id.option4);
           		selectbox.setVisibility(View.GONE);
	       	 LinearLayout onlinebox= (LinearLayout) findViewById(R.id.option6);
	       	onlinebox.setVisibility(View.GONE);
	       	///// SEARCH BOX
	       	 EditText search= (EditText) findViewById(R.id.search);
	       	 search.setVisibility(View.GONE);
	        
	        expListView = (ExpandableListView) findViewById(R.id.listview);
	        // Must run after expListView is found, since it attaches the adapter and the
	        // child-click listener to it.
	        prepareListData();
	       
	        
	    	final ImageButton backmain = (ImageButton)findViewById(R.id.imageButton2);
	    	backmain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) { 
				 // Finishes this screen and opens MainActivity. The transition is set before
				 // startActivity.
				 finish();
                 Intent intent= new Intent(MWandCusPreset.this,MainActivity.class); 
                 overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                 startActivity(intent);
					
				}
			});
	    	
	    	
	    	final ImageButton device = (ImageButton)findViewById(R.id.imageButton3);
	    	
	    	device.setImageResource(R.drawable.icowand);
	    	
	      	 final TextView textelement2=(TextView) findViewById(R.id.text3);
	      	if (mwandac==2){
	      		textelement2.setText(getResources().getString(R.string.mwandori));
	       	 }else{
	       		 textelement2.setText(getResources().getString(R.string.mwand));
	       	 } 
	    	device.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {  
					finish();
	                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	                startActivity(new Intent(MWandCusPreset.this,MWandMain.class));
					
				}
			});
	    	final ImageButton creatbut = (ImageButton)findViewById(R.id.imageButton5);
	    	creatbut.setOnClickListener(new View.OnClickListener() {
				 
				@Override
				public void onClick(View arg0) {  
				// Makes the next onResume restart this activity, so a preset saved on the create
				// screen shows up in the list.
				getback=1;
				Intent i = new Intent(MWandCusPreset.this, MWandCusPresetCre.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i);
					
				}
			});
	    	
	 }
	 
	 ////DIALOG OPTION
		private void properties(final String idpre){
			// The title costs a database lookup through getname. A missing row leaves the title
			// null.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     	 builder.setTitle(getname(idpre)[0]);
	     	builder.setItems(opt, new DialogInterface.OnClickListener() {
	     	  public void onClick(DialogInterface dialog, int which) {
	     	   if(which==0){// PLAY
	   		   final Intent a=new Intent(MWandCusPreset.this,PlaymodeMWandCus.class);
	   		   // Integer.valueOf needs the stored pre_id to be a decimal integer string, or it
	   		   // throws NumberFormatException.
	   		   a.putExtra("savelist_id", Integer.valueOf(listselectedout)); 
		   	   MWandCusPreset.this.startActivity(a);
		   	  }else if(which==1){// EDIT NAME
		   	   final String listn=listselectedout; 
		   	   editn(listn); 
		   	  }else if(which==2){// EDIT INFO
			   final String listn2=listselectedout; 
		   	   editinfo(listn2); 
		      } else {
		   	   // Index 3, and any other index, reaches the delete confirmation.
		   	   confirmdel();
		   }
	  }
	 }); 
	builder.show();
	 
	}
		
		private void editn(String id){
			// get2 holds the name, description and date. Only the name pre-fills the field.
			final String[] get2= getname(id);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.editname));
			builder.setMessage(getResources().getString(R.string.presetnameedit));

			final EditText input = new EditText(MWandCusPreset.this);
			input.setText(get2[0]); // current name
			input.setInputType(InputType.TYPE_CLASS_TEXT );
			builder.setView(input);

			builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() { 
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	String newname = input.getText().toString(); 
			        	// Saves the text as typed, including an empty string, and then restarts
			        	// the activity.
			        	editnamefunc(newname);
			           
			        }
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.cancel();
			        }
			});
			
			editnamewindow = builder.create();
			editnamewindow.show();
			
		}

		private void editnamefunc(String newname){
			// The id given to editn is not passed on. The update targets listselectedout, which
			// the child click set to that same pre_id before properties() ran.
			mwand_helper=new DbHelperMWand(MWandCusPreset.this); 
			mwand_db=mwand_helper.getWritableDatabase(); 
			ContentValues values = new ContentValues();
			values.put("pre_name", newname);
		 // Which row to update, based on the ID
			mwand_db.update("preset", 
		    values, 
		    "pre_id = ?",
		    new String[] { String.valueOf(listselectedout) });
			mwand_db.close();
			// Restarting with the same intent reruns onCreate and prepareListData, so the new name
			// shows.
			Intent intent = getIntent();
		    finish();
		    startActivity(intent);
		}
		
		private void editinfo(String id){
			final	String[] get2=getname(id);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(get2[0]);

				final EditText input = new EditText(MWandCusPreset.this);
				// Multi-line text in a fixed seven-line box anchored top-left, with no horizontal
				// scroll bar.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				input.setText(get2[1]); // current description
				input.setSingleLine(false);
				input.setLines(7);
				input.setMaxLines(7);
				input.setGravity(Gravity.TOP|Gravity.LEFT);
				input.setHorizontalScrollBarEnabled(false);
				
				builder.setView(input);
				builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() { 
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	String newtextedit = input.getText().toString(); 
				        	editinfofunc(newtextedit);
				        }
				});
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	dialog.cancel();
				        }
				});
				editnamewindow = builder.create();
				editnamewindow.show();	
		}
		private void editinfofunc(String newinfo){
			mwand_helper=new DbHelperMWand(MWandCusPreset.this); 
			mwand_db=mwand_helper.getWritableDatabase(); 
			ContentValues values = new ContentValues();
			// Only pre_des changes. The name and the date column keep their values, so the preset
			// stays under the same day header.
			values.put("pre_des", newinfo);
			// Which row to update, based on the ID
			mwand_db.update("preset", 
			    values, 
			    "pre_id = ?",
			    new String[] { String.valueOf(listselectedout) });
			mwand_db.close();
			Intent intent = getIntent();
		    finish();
		    startActivity(intent);
			
		}
		private void confirmdel(){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getResources().getString(R.string.presetdelete));
	    	builder.setMessage(getResources().getString(R.string.confirmtodelete));
	    	
	    	builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() { 
	    	       @Override
	    	       public void onClick(DialogInterface dialog, int which) {
	    	    	   // Deletes by listselectedout, the pre_id of the clicked child.
	    	    	   deletefun(listselectedout);
	    	       }
	    	});
	    	builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
	    	     @Override
	    	     public void onClick(DialogInterface dialog, int which) {
	    	    	 dialog.cancel();
	    	     }
	    	});
	        
	    	deledia = builder.create();
	    	deledia.show();
		}
		
		private void deletefun(String id){
		mwand_helper=new DbHelperMWand(MWandCusPreset.this); 
		
		mwand_db=mwand_helper.getWritableDatabase(); 
		try{
		 // The preset row and its preset_element rows share pre_id. If the first delete throws,
		 // the second is skipped and a toast is shown.
		 mwand_db.delete("preset", "pre_id=?", new String[] { id });
		 mwand_db.delete("preset_element", "pre_id=?", new String[] { id });
		 
		}catch(SQLiteException e){
		 Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
		}
		mwand_db.close();
		
		// The restart runs even after a failed delete, so the list always reflects what is in the
		// table.
		Intent intent = getIntent();
	    finish();
	    startActivity(intent);
		}
	
	 /**
	  * Builds the list in two passes. The first pass collects the distinct day strings of column 3
	  * in table row order. The second pass rescans the whole table once per header and collects
	  * column 0 (pre_id) of the rows whose day matches. With rows dated 05-03-2021 14:30,
	  * 06-03-2021 09:00 and 05-03-2021 18:00, the headers are 05-03-2021 and 06-03-2021, and the
	  * first header gets the first and third pre_ids.
	  */
	 private void prepareListData() {
	    	
	        listDataHeader = new ArrayList<String>();
	        listDataChild = new HashMap<String, List<String>>();
	        
	    	mwand_helper=new DbHelperMWand(MWandCusPreset.this);
			mwand_db=mwand_helper.getWritableDatabase(); 
			  try{
				  mwand_cursor=mwand_db.rawQuery("SELECT * FROM preset",null);
			 
				  mwand_cursor.moveToFirst();
				  if (mwand_cursor != null) {
			     
				  
				  if  (mwand_cursor.moveToFirst()) { 
					 
				      String datecheck= "0";
				  while( mwand_cursor.isAfterLast() == false){ 
					    
					  // checkdate keeps only the day part. Parsing stops after the year, so the
					  // time of day is ignored.
					  String cutdate= checkdate(mwand_cursor.getString(3));
					  
					  // A header is added only when the day is not already a header, so each day
					  // appears once whatever the table order.
					  if(!listDataHeader.contains(cutdate)){
						  datecheck=cutdate;
					  listDataHeader.add(datecheck); 
			    	  }
					  mwand_cursor.moveToNext();
					        }
				    }
				  }
		        }catch(SQLiteException e){
				  Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
				  }
			  finally {
				  mwand_cursor.close();
				  mwand_db.close(); 
				}
			
			 					 
		for (int i=0;i<listDataHeader.size();i++){
		    List<String> presetlist=new ArrayList<String>(); 
			
			mwand_helper=new DbHelperMWand(MWandCusPreset.this);
			mwand_db=mwand_helper.getWritableDatabase(); 
			  try{
				  mwand_cursor=mwand_db.rawQuery("SELECT * FROM preset",null);
			 
				  mwand_cursor.moveToFirst();
				  if (mwand_cursor != null) {
			     
				  
				  if  (mwand_cursor.moveToFirst()) { 
					 
				  while( mwand_cursor.isAfterLast() == false){ 
					   
					   String preid;
					   
					   // Uses the same checkdate result the headers were built from, so each
					   // parsed row lands under exactly one header.
					   if(checkdate(mwand_cursor.getString(3)).equals(listDataHeader.get(i))){ 
						   preid= mwand_cursor.getString(0); 
						   presetlist.add(preid);  
					   }  
					   mwand_cursor.moveToNext();
					        }
				    }
				  }
		        }catch(SQLiteException e){
				  Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
				  }
			  finally {
				  mwand_cursor.close();
				  mwand_db.close(); 
				}
		
		// Children keep table row order within a day.
		listDataChild.put( listDataHeader.get(i), presetlist);
		}	
			
			
		 
	      	
	        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
	 
	        // setting list adapter
	        expListView.setAdapter(listAdapter);
	        
			
			 expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			     @Override
			     public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) { 
			      // Child items are pre_id strings, so this stores the id, not the name shown on
			      // screen.
			      listselectedout=listDataChild.get( listDataHeader.get(groupPosition)).get(childPosition);
			      properties(listselectedout); 
			        
			      // Returning false leaves the click unconsumed.
			      return false;
			     }
			});
	        
	        
	    }
	    /**
	     * Renders each day header in bold and each child as its preset name plus time. It holds
	     * the activity's list and map themselves rather than copies.
	     */
	    private class ExpandableListAdapter extends BaseExpandableListAdapter {
	    	 
	        private Context _context;
	        private List<String> _listDataHeader; // header titles
	        // child data in format of header title, child title
	        private HashMap<String, List<String>> _listDataChild;
	 
	        public ExpandableListAdapter(Context context, List<String> listDataHeader,
	                HashMap<String, List<String>> listChildData) {
	            this._context = context;
	            this._listDataHeader = listDataHeader;
	            this._listDataChild = listChildData;
	        }
	        
	        @Override
	        public Object getChild(int groupPosition, int childPosititon ) {
	            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
	                    .get(childPosititon);
	        }
	      
	        
	        @Override
	        public long getChildId(int groupPosition, int childPosition) {
	            // Ids are only positions. Because hasStableIds returns false, the list does not
	            // rely on them across data changes.
	            return childPosition;
	        }
	 
	        @Override
	        public View getChildView(int groupPosition, final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
	        	 
	        	  String childText = (String) getChild(groupPosition, childPosition);
	 
	            // A recycled row view is reused. Inflation happens only when none is offered.
	            if (convertView == null) {
	                LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
	            }
	            
	            // Each row bind makes one database query, because getname turns the pre_id into
	            // name, description and date.
	            String[] getall=getname(childText);
	            
	        	final TextView txtListChild= (TextView)convertView.findViewById(R.id.list);
	        	  txtListChild.setText(getall[0]);
	        	  // Shows only the time, e.g. "05-03-2021 14:30" gives "02:30 PM" (12-hour value
	        	  // plus a marker). Unparseable text gives null, which the TextView shows as
	        	  // empty.
	        	  String timenow=cuttimeshow(getall[2]);
	        	  final TextView txtListChild2= (TextView)convertView.findViewById(R.id.num);
	        	  txtListChild2.setText(timenow);
	          
	            
	            return convertView;
	        }
	        @Override
	        public int getChildrenCount(int groupPosition) {
	            // Every header has a list in the map, since prepareListData puts one in for each
	            // header.
	            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
	                    .size();
	        }
	        
	        @Override
	        public Object getGroup(int groupPosition) {
	            return this._listDataHeader.get(groupPosition);
	        }
	 
	        @Override
	        public int getGroupCount() {
	            return this._listDataHeader.size();
	        }
	        
	        @Override
	        public long getGroupId(int groupPosition) {
	            return groupPosition;
	        }
	        
	         
	        @Override
	        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	           
	        	String headerTitle = (String) getGroup(groupPosition);
	            if (convertView == null) {
	                LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
	            }
	     
	            TextView lblListHeader = (TextView) convertView.findViewById(R.id.headerlist);
	            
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
	    
	    /**
	     * Returns name, description and date, taken from columns 1 to 3 of the preset row with
	     * this pre_id. With no match, or after a caught SQLiteException, all three stay null. If
	     * several rows matched, the last row's values would be kept.
	     */
	    private String[] getname(String id){
	    	String presetlistget[];
	    	presetlistget= new String[3]; 
	    	
	    	mwand_helper=new DbHelperMWand(MWandCusPreset.this);
			mwand_db=mwand_helper.getWritableDatabase(); 
			  try{
				  mwand_cursor=mwand_db.rawQuery("SELECT * FROM preset where pre_id=?",new String[] { id });
			 
				  mwand_cursor.moveToFirst();
				  if (mwand_cursor != null) {
				   if  (mwand_cursor.moveToFirst()) { 
					  
					  while( mwand_cursor.isAfterLast() == false){ 
					   
					   presetlistget[0]= mwand_cursor.getString(1); 
					   presetlistget[1]= mwand_cursor.getString(2);
					   presetlistget[2]= mwand_cursor.getString(3);
					    
					      mwand_cursor.moveToNext();
					        }
				    }
				  }
		        }catch(SQLiteException e){
				  Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
				  }
			  finally {
				  mwand_cursor.close();
				  mwand_db.close(); 
				}
			
	    	return presetlistget;
	    }
	    
	   
	    	 
	     /**
	      * Normalises a date string to dd-MM-yyyy by parsing and reformatting with the same
	      * pattern. Parsing reads only the leading date, so "05-03-2021 14:30" gives "05-03-2021".
	      * The default lenient parser turns "5-3-2021" into "05-03-2021". Text that does not start
	      * with a date prints a stack trace and returns null.
	      */
	     private String checkdate (String original){
	    	 String modifiedDate = null;
	      SimpleDateFormat oldDateFormat =  new SimpleDateFormat("dd-MM-yyyy");
	      SimpleDateFormat newDateFormat =  new SimpleDateFormat("dd-MM-yyyy");
	      Date date;
	    try {
	        date = oldDateFormat.parse(original);
	        modifiedDate = newDateFormat.format(date);
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }

	    return modifiedDate;
	    	
	     }
	     
	    private String cuttimeshow (String original){
	    	String modifiedDate = null;
		      // Needs the full stored form with a time. Text that has only a date fails to parse
		      // here, even though checkdate accepts it.
		      SimpleDateFormat oldDateFormat =  new SimpleDateFormat("dd-MM-yyyy HH:mm");
		      // The AM/PM marker text follows the default locale, not the language chosen in
		      // onCreate.
		      SimpleDateFormat newDateFormat =  new SimpleDateFormat("hh:mm a");
		      Date date;
		    try {
		        date = oldDateFormat.parse(original);
		        modifiedDate = newDateFormat.format(date);
		    } catch (ParseException e) {
		        e.printStackTrace();
		    }

		    return modifiedDate;
	        
	        
	      }
		 @Override 
		    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		    // back to main page
		   if (keyCode == KeyEvent.KEYCODE_BACK) {
		    
		   // Back goes to MWandMain rather than to the previous screen. super.onKeyDown still runs
		   // afterwards.
		   finish();
	       Intent intent = new Intent(MWandCusPreset.this, MWandMain.class);
	       startActivity(intent);
		  
		    }
		   return super.onKeyDown(keyCode, event);
		    }

			
	 
	 @Override
	 protected void onResume() {
		 super.onResume();
		 // Only a return from the create screen triggers the restart. Other resumes, such as
		 // coming back from PlaymodeMWandCus, keep the current list.
		 if (getback!=0){
				getback=0;
				 Intent intent2 = getIntent();
			     finish();
			     startActivity(intent2);
		 }
		
	 }
	 

}
