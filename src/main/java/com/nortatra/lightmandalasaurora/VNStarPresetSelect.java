/*
 * Lists the saved presets of type 3 for the current session as checkable rows, and lets the user
 * play or delete the checked ones. onCreate applies the stored language and reads session_list for
 * the session id kept in preferences. It turns each row into a Product and sizes the ListView to
 * the full height of all its rows. Checking a row, through the adapter's listener or the
 * select-all button, keeps each Product's box flag and the checklist of savelist ids in step. Play
 * hands that list to PlaymodeVNStarAll; delete asks for confirmation, then removes the matching
 * rows from session_list and session_element.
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
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class VNStarPresetSelect extends Activity {

	
	 //////for lan
	 private int lan;	
	 /**
	  * Read from the "session" preferences in onCreate and used to filter the session_list query,
	  * so only this session's presets are listed.
	  */
	 private int session_id;
	 
	 /////list	
		 
	 private ArrayList<String> checklist = new ArrayList<String>();
	 /**
	  * Savelist ids of the checked rows, in the order they were checked; both the play button and
	  * the delete dialog read it, and it must match the box flags in products.
	  */
	 private ArrayList<String> elementnum = new ArrayList<String>();
	 private ListView lvMain;
	 
	 private CheckBox checkbox;
	 private ListAdapter boxAdapter; 
	 /**
	  * Backing list for the adapter, in query order; an adapter position is an index into this
	  * list, which is how setBoxDirect and the checkbox listener find a row's Product.
	  */
	 private ArrayList<Product> products = new ArrayList<Product>();
	 private AlertDialog alert;
	 
	 /**
	  * Toggle state for the select-all button: 0 means the next press checks every row, 1 means it
	  * clears them all.
	  */
	 private int selectallpress=0; 
	 /**
	  * Array copy of checklist taken just before playing or deleting, so the loop and the intent
	  * extra work on a fixed set of ids.
	  */
	 private String[] listchecked;
	 
	 /////////////////////for sqlite///////////////////
	 private DbHelperSession session_helper;
	 private SQLiteDatabase session_db;
	 private Cursor session_cursor; 
	 
	 
	 /**
	  * Every view, listener and the confirmation dialog is built here, so the list reflects the
	  * database only as it was when the activity was created; after deleting, the activity
	  * restarts the preset screen rather than refreshing.
	  */
	 protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Permits all operations on the main thread, so the database reads and deletes below
			// can run there.
			StrictMode.ThreadPolicy policy =
					new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			SharedPreferences set;
			set =  getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);

			lan=set.getInt("language",0);
			Configuration conf = new Configuration();
			
			// Values 0 to 6 pick a locale; any other stored value assigns no locale to the new
			// Configuration before it is applied.
			if(lan==0){
				conf.locale = Locale.ENGLISH;	
			}else if(lan==1){
				conf.locale = new Locale("zh", "TW");
			}else if(lan==2){
			  conf.locale = Locale.JAPANESE;	
			}else if(lan==3){
			  conf.locale = new Locale("ru", "RU");
			}else if(lan==4){
			  conf.locale = new Locale("hu", "HU");
			}else if(lan==5){
			  conf.locale = new Locale("vi", "VN");
			}else if(lan==6){
			  conf.locale = Locale.CHINESE;
			}		
			
			getResources().updateConfiguration(conf, null); 
			
			SharedPreferences session;
			session =  getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
			session_id = session.getInt("session_id",0);
			
			setContentView(R.layout.activity_presetselect);
			ImageView elementlogo = (ImageView) findViewById(R.id.elemenetlogo);
			elementlogo.setImageResource(R.drawable.icovnstar);
			
			TextView heading = (TextView) findViewById(R.id.heading);
			String head= getResources().getString(R.string.vnstarpreset);
			heading.setText(head);
			
          
			
			/////for sqlite
			session_helper = new DbHelperSession(this);
			session_db = session_helper.getWritableDatabase();

	   
	   try {
	       // The session id is an int from preferences, concatenated into the query text; type=3
	       // limits the list to this kind of preset.
	       session_cursor=session_db.rawQuery("SELECT * FROM session_list where "+"session_id="+session_id+" AND type=3",null);  
	      		
	       session_cursor.moveToFirst();
		 
			   if (session_cursor != null  ) {
				    if  (session_cursor.moveToFirst()) {
				        do {
				        	String savelist_id = session_cursor.getString(0);
				        	String name = session_cursor.getString(2);
				          
				        	elementnum.add(name);
				        	
				        	// Column 2 becomes Product.name, the text shown in the row, and
				        	// column 0 becomes Product.savelistid, the key the checkboxes collect for
				        	// deletion and playback.
				        	products.add(new Product(name, savelist_id, false));
				        
				        } while (session_cursor.moveToNext());
				  }

			   }
			   
			   
	    } catch(SQLiteException e)
		    {
	           // On a database error the toast is shown and the list keeps whatever rows were
	           // added before the failure; the finally block below still closes the cursor and
	           // database.
	           Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase) , Toast.LENGTH_SHORT).show();
	    }
	   
	   finally {
		   if (session_cursor != null) session_cursor.close();
		   session_db.close();
	   }
	   
	   

	  	
			// создаем адаптер
			boxAdapter = new ListAdapter(this, products);
			lvMain = (ListView) findViewById(R.id.listview);
			lvMain.setAdapter(boxAdapter);
			
			// Sizes the ListView to show every row without scrolling: the top and bottom padding,
			// plus each row's measured height, plus the dividers between rows. For example, 3 rows
			// of 48 px with 8 px padding at each end and 2 px dividers give 16 + 144 + 2*2 = 164.
			int rowheight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
		    int sum = lvMain.getPaddingTop() + lvMain.getPaddingBottom();;
		 
		    for (int i = 0; i < boxAdapter.getCount(); ++i) {
		        // Each call inflates a fresh row, because convertView is null; it also binds that
		        // row's checkbox listener, though the row is only measured and never shown.
		        View child = boxAdapter.getView(i, null, lvMain);
		      
		        if (child instanceof ViewGroup) {
		            child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		        }
		        
		        
		        child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		        rowheight = child.getMeasuredHeight();
		        sum += rowheight;
		      
		    }
		    
		    ViewGroup.LayoutParams params = lvMain.getLayoutParams();
		    params.height = sum + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
		   
		    lvMain.requestLayout();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.presetdelete));
				builder.setMessage(getResources().getString(R.string.confirmtodelete));
				
				builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	// Snapshots the checked ids, then deletes each from both tables before
				    	// returning to the preset screen.
				    	listchecked=checklist.toArray(new String[0]);
				    	
				    	for(int m=0;m< listchecked.length;m++){
				    		deletefun(listchecked[m]);
				    	}
				    	
				    	finish();
						Intent intent = new Intent(VNStarPresetSelect.this, VNStarPreset.class);
						overridePendingTransition(R.anim.slide_up_info,	R.anim.no_change);	
						startActivity(intent);
				    	
				    	
				    	dialog.dismiss();
				    	
				    	
				    }
				});
				
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				       
				    	dialog.dismiss();
				    	
				    	
				    }
				});

			
				alert = builder.create();	
			
				
			ImageButton b=(ImageButton)findViewById(R.id.imageButton1);
			b.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v){
		 								
	        		finish();
					Intent intent = new Intent(VNStarPresetSelect.this, VNStarPreset.class);
					overridePendingTransition(R.anim.slide_up_info,	R.anim.no_change);	
					startActivity(intent);
					
	        	   
	        		 								 								
	        }
      });  
			
		b=(ImageButton)findViewById(R.id.imageButton2);
	        b.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v){
		 			finish();
		 								// Returns to the main screen, closing this one first.
		 								Intent intent = new Intent(VNStarPresetSelect.this, MainActivity.class);
		 								overridePendingTransition(R.anim.slide_up_info,	R.anim.no_change);	
		 								startActivity(intent);	
		 								
	        }
	    });
	        
	        b=(ImageButton)findViewById(R.id.imageButton3);
	        b.setImageResource(R.drawable.icovnstar);
	        TextView text3 = (TextView) findViewById(R.id.text3);
			String t3 =  getResources().getString(R.string.mvnstar);
			text3.setText(t3);
			
	        b.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v){
	        		finish();
	        		overridePendingTransition(R.anim.slide_up_info,	R.anim.no_change);	
				    startActivity(new Intent(VNStarPresetSelect.this, VNStarMain.class));
	       	
	        }
	    });

			b=(ImageButton)findViewById(R.id.imageButton4);
		        b.setOnClickListener(new View.OnClickListener(){
		        	public void onClick(View v){
		        		// Playback needs at least one checked row; otherwise only a toast is shown
		        		// and this activity stays open.
		        		if(checklist.size()==0) Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem) , Toast.LENGTH_SHORT).show();
		 								else{
			 								listchecked=checklist.toArray(new String[0]);
			 								Intent intent = new Intent(VNStarPresetSelect.this, PlaymodeVNStarAll.class);
			 								overridePendingTransition(R.anim.slide_up_info,	R.anim.no_change);	
			 								// The checked savelist ids go to PlaymodeVNStarAll as
			 								// a String array under "savelist_id". Unlike the other
			 								// buttons, this one does not finish the activity.
			 								intent.putExtra("savelist_id", listchecked);
			 								startActivity(intent);
		 								}
		 								
		        }
		    });
		        b=(ImageButton)findViewById(R.id.imageButton5);
			        b.setOnClickListener(new View.OnClickListener(){
			        	public void onClick(View v){
			        		// Deleting also needs a checked row; the dialog built above does the
			        		// deletion and navigation.
			        		if(checklist.size()==0) Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem) , Toast.LENGTH_SHORT).show();
			 								else alert.show();
			 								
			        }
			    });
						
		Button buttonab=(Button)findViewById(R.id.selectall);
		buttonab.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						if(selectallpress==0){
							int count = lvMain.getAdapter().getCount();
							for(int i=0; i<count; i++)
							{
								// Reads children by adapter position less the first shown one;
								// a row that is not a laid-out child is set directly.
								LinearLayout tempLay = (LinearLayout) lvMain.getChildAt(i - lvMain.getFirstVisiblePosition());
								// ListView keeps child views only for rows on screen; for others
								// getChildAt is out of range and returns null, so the model is
								// updated directly.
								if (tempLay == null) {
									setBoxDirect(i, true);
									continue;
								}
								CheckBox TempCB = (CheckBox)tempLay.findViewById(R.id.chktoscan);
								// setChecked fires the adapter's listener only when the state
								// actually changes, so rows that are already checked add no
								// duplicate id to checklist.
								TempCB.setChecked(true);
							}
							selectallpress=1;
						}else{
							int count = lvMain.getAdapter().getCount();
							for(int i=0; i<count; i++)
							{
								LinearLayout tempLay = (LinearLayout) lvMain.getChildAt(i - lvMain.getFirstVisiblePosition());
								if (tempLay == null) {
									setBoxDirect(i, false);
									continue;
								}
								CheckBox TempCB = (CheckBox)tempLay.findViewById(R.id.chktoscan);
								TempCB.setChecked(false);
							}
							selectallpress=0;
						}
					}

				});
		 
	 		
		  
	   

	}
	 
	 /**
	  * Applies a check state to a row that has no visible view, with the same effect as the
	  * checkbox listener: it sets the Product's flag and adds or removes its id. The equality test
	  * skips rows already in that state, so checklist gains no duplicates.
	  */
	 private void setBoxDirect(int position, boolean checked) {
		 Product p = products.get(position);
		 if (p.box != checked) {
			 p.box = checked;
			 if (checked) checklist.add(p.savelistid); else checklist.remove(p.savelistid);
		 }
	 }
	 
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    		// Back returns to the preset screen; the key is still passed to the superclass
	    		// afterwards.
	    		if (keyCode == KeyEvent.KEYCODE_BACK ) {	        		
	    			finish();
					Intent intent = new Intent(VNStarPresetSelect.this, VNStarPreset.class);
					overridePendingTransition(R.anim.slide_up_info,	R.anim.no_change);	
					startActivity(intent);
	        	}
	    		
	    	
	    	return super.onKeyDown(keyCode, event);
	    }
	 
	 
/**
 * Adapter over the products list. It binds each row's name and checkbox, and routes checkbox
 * changes into products and checklist.
 */
private class ListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Product> objects;

    ListAdapter(Context context, ArrayList<Product> results) {
      ctx = context;
      objects = results;
      lInflater = (LayoutInflater) ctx
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    public int getCount() {
      return objects.size();
    }

    // элемент по позиции
    public Object getItem(int position) {
      return objects.get(position);
    }

    // id по позиции
    public long getItemId(int position) {
      // Row ids are positions, so they match indexes into products.
      return position;
    }

    // пункт списка
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        view = lInflater.inflate(R.layout.row_checkbox, parent, false);
      }

      Product p = getProduct(position);

      ((TextView) view.findViewById(R.id.listname)).setText(p.name);
      
     
      
      // чекбокс
      checkbox = (CheckBox) view.findViewById(R.id.chktoscan);
      checkbox.setVisibility(View.VISIBLE);
      // Clears the old listener before setChecked, so rebinding a recycled row to a new position
      // doesn't count as a user change and alter checklist or box for the wrong Product.
      checkbox.setOnCheckedChangeListener(null);
      // пишем позицию
      checkbox.setTag(position);
      // заполняем данными 
      checkbox.setChecked(p.box);
      // присваиваем чекбоксу обработчик
      checkbox.setOnCheckedChangeListener(myCheckChangList);
      
      
      

      return view;
      
    }

  
    Product getProduct(int position) {
      return ((Product) getItem(position));
    }

    // содержимое корзины
    ArrayList<Product> getBox() {
      // Returns a new list of the products whose box flag is set, in list order; the underlying
      // list is not changed.
      ArrayList<Product> box = new ArrayList<Product>();
      for (Product p : objects) {
        // если в корзине
        if (p.box)
          box.add(p);
      }
      return box;
    }

    // обработчик для чекбоксов
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,
          boolean isChecked) {
        // меняем данные товара (в корзине или нет)
        getProduct((Integer) buttonView.getTag()).box = isChecked;
        if(isChecked==true){
        	
        	 Product p = getProduct((Integer)buttonView.getTag());
        	 checklist.add(p.savelistid);
        	
        }    
        else {
        	 Product p = getProduct((Integer)buttonView.getTag());
        	 checklist.remove(p.savelistid);
             
        }  
        
      }
    };
  }
 
/**
 * One listed preset: name is the shown text, savelistid the database key, and box whether its
 * checkbox is checked.
 */
private class Product {
	    String name;
	    String savelistid;
	    boolean box;

	    Product(String n, String p, boolean b) {
	      name = n;
	      savelistid = p;
	      box = b;
	    }
	  }
 
	  /**
	   * Deletes the preset's rows from session_list and its element rows from session_element,
	   * both matched on savelist_id. Each call opens its own helper and database and closes the
	   * helper when done.
	   */
	  private void deletefun(String savelistid) {
		  session_helper = new DbHelperSession(this);
	        session_db = session_helper.getWritableDatabase();
	        
	        try {				
					
					session_db.delete("session_list", "savelist_id=?" ,new String[]{savelistid});
					session_db.delete("session_element", "savelist_id=?" ,new String[]{savelistid});
					
								
				
		      }
		      catch(SQLiteException e)
		      {
			        Toast.makeText(getApplicationContext(), "Fail to select data" , Toast.LENGTH_SHORT).show();
			    }
		      finally
		      {
			        session_helper.close();
			    }
			   }

}
