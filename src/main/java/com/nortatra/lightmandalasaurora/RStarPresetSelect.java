/*
 * Shows the presets saved for the current session as a checkbox list, and lets the user play or
 * delete the checked ones. onCreate reads the language and session id from preferences, loads the
 * matching session_list rows into products, and sizes the list to fit every row. Checked state
 * lives in two places that must stay in step: each Product's box and the checklist of ids. Both
 * are changed only through the adapter's listener or setBoxDirect. The play button passes the
 * checked ids to PlaymodeRStarAll. The delete dialog removes them from both tables and reopens
 * RStarPreset.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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

public class RStarPresetSelect extends Activity {

	private SQLiteDatabase session_db;
	private Cursor session_cursor;
    private DbHelperSession session_helper;
    /**
     * Read from the "session" preferences with a default of 0, and used only to filter
     * session_list rows in onCreate.
     */
    private int session_id;
    private ArrayList<String> elementnum = new ArrayList<String>();
    private ArrayList<Product> products = new ArrayList<Product>();
    private ListAdapter boxAdapter;
    private ListView lvMain;
    private AlertDialog alert;
    private CheckBox checkbox;
    /**
     * Ids of checked rows in the order they were checked. The adapter listener and setBoxDirect
     * write it; the play button and delete dialog read it. Its size is the test for "nothing
     * selected".
     */
    private ArrayList<String> checklist = new ArrayList<String>();
    private String[] listchecked;
    /**
     * selectallpress is 0 or 1 and records what the next press of the select-all button will do.
     */
    private int lang,selectallpress=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
        SharedPreferences langset = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = langset.getInt("language", 0);
		Configuration conf = new Configuration();
		// Maps the stored language index 0 to 6 onto a locale. Any other value sets no locale in
		// conf before the update.
		if (lang == 0) {
			conf.locale = Locale.ENGLISH;
		} else if (lang == 1) {
			conf.locale = new Locale("zh", "TW");
		} else if (lang == 2) {
			conf.locale = Locale.JAPANESE;
		} else if (lang == 3) {
			conf.locale = new Locale("ru", "RU");
		} else if (lang == 4) {
			conf.locale = new Locale("hu", "HU");
		} else if (lang == 5) {
			conf.locale = new Locale("vi", "VN");
		} else if (lang == 6) {
			conf.locale = Locale.CHINESE;
		}
		Resources resources = getResources(); 
		// The configuration is applied before setContentView so the layout and the strings read
		// below use the chosen locale.
		resources.updateConfiguration(conf, null); 
        SharedPreferences sessionpref = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
		session_id = sessionpref.getInt("session_id", 0);
        setContentView(R.layout.activity_presetselect);
		ImageView icon = (ImageView) this.findViewById(R.id.elemenetlogo);
		icon.setImageResource(R.drawable.icorstar);
		TextView t2=(TextView)findViewById(R.id.heading);
		t2.setText(getResources().getString(R.string.rainbowstar));

        // connect database
        session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        try {
    		// Keeps only rows of type '1' for this session. Column 0 is read as the preset id and
    		// column 2 as its display name.
    		session_cursor = session_db.rawQuery("SELECT * FROM session_list where session_id='" + session_id + "' AND type='1'", null);
    		session_cursor.moveToFirst();
            // The loop runs only when there is a first row. An empty result leaves products empty
            // and the list blank.
            if (session_cursor != null && session_cursor.moveToFirst()) {
                do {
                    String savelist_id = session_cursor.getString(0);
                    String name = session_cursor.getString(2);
                    elementnum.add(name);
    	    		// The id goes into Product.savelistid. That is the value collected in checklist and
    	    		// later matched against savelist_id.
    	    		products.add(new Product(name, savelist_id, false));

    			 } while (session_cursor.moveToNext());
    		  }   
        
        } catch (SQLiteException ex) {
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
		}finally{
			// The database is closed here, so each later delete opens its own connection in
			// deletefun.
			if (session_cursor != null) session_cursor.close();
			session_db.close();
		}
        boxAdapter = new ListAdapter(this, products);
        lvMain = (ListView) findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);
        // Sums the measured height of every row, plus padding and the dividers between rows, so
        // the ListView is tall enough for all rows. Example: 3 rows of 100 px, padding 10+10 and a
        // 2 px divider give 20+300+2*2 = 324. With no rows the divider term is -1 times the
        // divider height.
        int totalHeight = lvMain.getPaddingTop() + lvMain.getPaddingBottom();
        for (int i = 0; i < boxAdapter.getCount(); i++)
        {
             // Each row is built with no recycled view and measured unconstrained (0, 0) to get
             // its natural height.
             View listItem = boxAdapter.getView(i, null, lvMain);
             if (listItem instanceof ViewGroup)
                 listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
             listItem.measure(0, 0);
             totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams lp = lvMain.getLayoutParams();
        lp.height = totalHeight + (lvMain.getDividerHeight() * (lvMain.getCount() - 1));
        lvMain.requestLayout();

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getResources().getString(R.string.presetdelete));
    	builder.setMessage(getResources().getString(R.string.confirmtodelete));
    	builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
        		// The ids are copied to an array first, then each is deleted in turn. After all
        		// deletes the preset screen is restarted, so it shows the reduced list.
        		listchecked = checklist.toArray(new String[0]);  
        		for (int i = 0; i < listchecked.length; i++) {
        			deletefun(listchecked[i]);
        	 	}
	            finish();
				Intent goToNextActivity = new Intent(RStarPresetSelect.this, RStarPreset.class);
				RStarPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	            startActivity(goToNextActivity);  
	            dialog.dismiss();   
    		}
    	});
    	builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int id) { 
    			dialog.dismiss();   
    		}
    	});

        alert = builder.create();

		ImageButton btn1 = (ImageButton) findViewById(R.id.imageButton1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            finish();
				Intent goToNextActivity = new Intent(RStarPresetSelect.this, RStarPreset.class);
				RStarPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	            startActivity(goToNextActivity);
			}
		});

		ImageButton btn2 = (ImageButton) findViewById(R.id.imageButton2);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            finish();
				Intent goToNextActivity = new Intent(RStarPresetSelect.this, MainActivity.class);
				RStarPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	            startActivity(goToNextActivity);
			}
		});

		ImageButton btn3 = (ImageButton) findViewById(R.id.imageButton3);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            finish();
				RStarPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	            startActivity(new Intent(RStarPresetSelect.this, RStarMain.class));
			}
		});

		ImageButton btn4 = (ImageButton) findViewById(R.id.imageButton4);
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		// An empty checklist only shows a toast. Otherwise the checked ids go as a
        		// String[] extra "savelist_id". This activity is not finished here, unlike the
        		// other buttons.
        		if (checklist.size() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
				}else{
	        		listchecked = checklist.toArray(new String[0]);
	            	Intent goToNextActivity = new Intent(RStarPresetSelect.this, PlaymodeRStarAll.class);
					RStarPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	            	goToNextActivity.putExtra("savelist_id", listchecked);
					startActivity(goToNextActivity);
				}
			}
		});

		ImageButton btn5 = (ImageButton) findViewById(R.id.imageButton5);
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		// The confirmation dialog was built once in onCreate. Its delete handler reads
        		// checklist when pressed, so it uses the selection at that moment.
        		if (checklist.size() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.plzselectitem), Toast.LENGTH_SHORT).show();
				}else{
        			alert.show();
				}
			}
		});

		// selectallpress toggles between 0 (next press checks all) and 1 (next press clears all).
		// Each setChecked goes through myCheckChangList, so checklist follows the boxes. Rows not
		// attached as children of the ListView are set directly.
		final Button button = (Button) findViewById(R.id.selectall);        
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(selectallpress==0){
		            int listChildCount = lvMain.getAdapter().getCount();
		            for(int i=0;i<listChildCount;i++){
		                // Turns adapter position i into a child index by subtracting the first
		                // visible position. Example: with first visible 3, position 5 is child 2.
		                // Positions off screen give null and take the setBoxDirect path.
		                LinearLayout myview = (LinearLayout) lvMain.getChildAt(i - lvMain.getFirstVisiblePosition());
		                if (myview == null) {
		                    setBoxDirect(i, true);
		                    continue;
		                }
		                CheckBox cb = (CheckBox) myview.findViewById(R.id.chktoscan);
		                cb.setChecked(true);
		            }
		            selectallpress=1;
				}else{
		            int listChildCount = lvMain.getAdapter().getCount();
		            for(int i=0;i<listChildCount;i++){
		                LinearLayout myview = (LinearLayout) lvMain.getChildAt(i - lvMain.getFirstVisiblePosition());
		                if (myview == null) {
		                    setBoxDirect(i, false);
		                    continue;
		                }
		                CheckBox cb = (CheckBox) myview.findViewById(R.id.chktoscan);
		                cb.setChecked(false);
		            }
		            selectallpress=0;
				}
			}
		});
    }

    /**
     * Changes the product and checklist without a view, for rows that have none. It acts only when
     * the state really changes, so repeated select-all presses never add an id twice or remove one
     * that is absent.
     */
    private void setBoxDirect(int position, boolean checked) {
        Product p = products.get(position);
        if (p.box != checked) {
            p.box = checked;
            if (checked) checklist.add(p.savelistid); else checklist.remove(p.savelistid);
        }
    }

    /**
     * Opens a fresh helper and database for each id, replacing the shared fields, and closes it
     * afterwards. The id is passed as a bound argument. A SQLiteException shows a toast, and the
     * loop in the dialog goes on with the next id.
     */
    private void deletefun(String savelistid) {
    	session_helper = new DbHelperSession(this);
		session_db = session_helper.getWritableDatabase();
	try{
		// Rows for the id are removed from session_list and session_element, so no element rows
		// stay behind without their preset.
		session_db.delete("session_list", "savelist_id=?", new String[]{savelistid});
		session_db.delete("session_element", "savelist_id=?", new String[]{savelistid});
	}catch(SQLiteException e){
		Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT).show();
	}finally{
		session_db.close();
	}
}
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event)  {  
            // The back key leaves for RStarPreset with the same transition as the top button. The
            // event is still passed to the superclass afterwards.
            if(keyCode==KeyEvent.KEYCODE_BACK)  
            { 
            	finish();
               	Intent goToNextActivity = new Intent(RStarPresetSelect.this, RStarPreset.class);
				RStarPresetSelect.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change); 
            	startActivity(goToNextActivity);
           }   
           return super.onKeyDown(keyCode, event);  
   }
    /**
     * One list row. name is the shown text, savelistid holds the preset id, and box is the
     * checked state.
     */
    private class Product {
        String name;
        String savelistid;
    	boolean box;
   
        Product(String p_name, String p_savelistid,boolean p_box) {
          name = p_name;
          savelistid = p_savelistid;
          box = p_box;
        }
    }
    /**
     * Binds products to row_checkbox rows. It shares the list instance given in the constructor,
     * so changes to a Product's box show the next time its row is bound.
     */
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
      
        @Override
        public int getCount() {
          return objects.size();
        }
      
        @Override
        public Object getItem(int position) {
          return objects.get(position);
        }
      
        @Override
        public long getItemId(int position) {
          // The row position serves as the item id.
          return position;
        }
      
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          View view = convertView;
          // Recycled rows are reused, which is why the checkbox state and tag are reset on every
          // bind below.
          if (view == null) {
            view = lInflater.inflate(R.layout.row_checkbox, parent, false);
          }
      
          Product p = getProduct(position);
      
          ((TextView) view.findViewById(R.id.listname)).setText(p.name);
          // checkbox always refers to the checkbox of the row built most recently.
          checkbox = (CheckBox) view.findViewById(R.id.chktoscan);
          checkbox.setVisibility(View.VISIBLE);
          // The listener is detached while the row's stored state is restored, so binding a
          // reused row changes neither the product nor checklist.
          checkbox.setOnCheckedChangeListener(null);
          // The tag carries the position to myCheckChangList, which uses it to find the Product.
          // Rebinding keeps the tag current when the view is reused for another row.
          checkbox.setTag(position);
          checkbox.setChecked(p.box);
          checkbox.setOnCheckedChangeListener(myCheckChangList);

        return view;
      }
      
        Product getProduct(int position) {
          return ((Product) getItem(position));
        }
      
        /**
         * Builds a new list of the products whose box is set, in list order.
         */
        ArrayList<Product> getBox() {
          ArrayList<Product> box = new ArrayList<Product>();
          for (Product p : objects) {
            if(p.box)
              box.add(p);
          }
          return box;
        }
      
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The product is updated first, then its id is added to checklist or removed from it.
            // remove drops the first equal string only.
            getProduct((Integer) buttonView.getTag()).box = isChecked;
            if(isChecked){
            	Product p3 = getProduct((Integer) buttonView.getTag());
            	checklist.add(p3.savelistid);
            }else{
            	Product p3 = getProduct((Integer) buttonView.getTag());
            	checklist.remove(p3.savelistid);	
            }
          
          }
        };
    }
}
