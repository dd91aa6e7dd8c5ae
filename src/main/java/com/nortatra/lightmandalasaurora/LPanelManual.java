/*
 * Lets the user drive a light panel by hand over a Bluetooth serial link. onCreate sets the
 * language, fills the list spinner and connects to the saved device, and the connection callback
 * raises connectstat, which gates every send. Choosing a list rebuilds the element ListView
 * through listviewcre; elementlist and laserarr hold that list's rows index for index. Tapping a
 * row sends a command built from its selection value and location, and a long press opens a
 * description or a selection menu. Leaving while connected asks first whether to keep the pattern,
 * and getback decides whether onPause closes the activity.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LPanelManual extends Activity{
	/**
	 * Created only when lpanel is not "No device", so it stays null otherwise; clearblu tests the
	 * same condition before touching it.
	 */
	private BluetoothSPP bt;

	private LinearLayout option7;

	private ImageButton imgButton7;

	/**
	 * Read from the "setting" preferences and handed to autoConnect; "No device" is the marker for
	 * no configured panel.
	 */
	private String lpanel;

	/**
	 * Id the spinner preselects; if it is not among the loaded ids, indexOf gives -1 for
	 * setSelection.
	 */
	private String list_id;

	/**
	 * List ids from the intent, used only when prescen is nonzero; carried back unchanged to
	 * LPanelMain together with indexpre.
	 */
	private String[] listpre;

	private String[] indexpre;

	/**
	 * Value of the "pre" extra: nonzero builds the spinner from listpre instead of the database
	 * and returns the arrays with pre=2 on the way back.
	 */
	private int prescen;

	/**
	 * Snapshot of laserarr passed to LPanelCreatePreset, one entry per element of the current
	 * list.
	 */
	private String[] lasercolor;

	private PopupWindow pwindo;
	/**
	 * Screen size in pixels; the description popup is sized 50 pixels smaller in each direction.
	 */
	private int swidth;
	private int sheight;

	private TextView head;
	private ListView list_viewcate=null;
	/**
	 * One map per element row, with keys element_name, element_location and element_id; index i
	 * here matches index i in laserarr.
	 */
	private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> elementmap = new HashMap<String, String>();

	private Button btnClosePopup;
	
	private Dialog dialog;

	private AlertDialog alertb;

	/**
	 * Becomes 1 in onDeviceConnected, and nothing here sets it back to 0; sends and the
	 * keep/discard prompt depend on it.
	 */
	private int connectstat=0;

	/**
	 * Rule for onPause: 0 finishes the activity, 1 is set before opening the preset creator so
	 * this screen survives, and 2 is set just before an explicit finish.
	 */
	private int getback=0;

	private CharSequence[] menuitems;

	private CharSequence[] opt;

	/**
	 * Id of the list picked in the spinner, sent as list_id to LPanelCreatePreset.
	 */
	private String current_id;

	/**
	 * Destination after the keep/discard prompt: 0 goes to MainActivity, 1 goes to LPanelMain.
	 */
	private int wayb=0;
	private int lang;
	 private DbHelperLibrary helper_library;
	 private SQLiteDatabase sql_library;
	 private Cursor cursor_library;
	/**
	 * Selection value per element as "1", "2" or "3"; chooselaser stores which+1, and opt has
	 * three entries.
	 */
	private ArrayList<String>laserarr = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Permits disk and network work on the main thread, where every database query in this
		 // class runs.
		 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy); 
	        SharedPreferences sharePrefs =  getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
	        lang = sharePrefs.getInt("language", 0);
	        lpanel=sharePrefs.getString("lpanel", "No device");
	        
			   // Only values 0 to 6 set a locale; any other stored value leaves config.locale
			   // unset.
			   Configuration config = new Configuration();

			   	if(lang == 0){
			   		config.locale = Locale.ENGLISH;
			   	}else if(lang == 1){
			   		config.locale = new Locale( "zh", "TW" );
			   	}
			   	else if(lang == 2){
			   		 config.locale=Locale.JAPANESE;
			   	}
			   	else if(lang == 3){
					   config.locale = new Locale( "ru", "RU" );
			    }
			   	else if(lang == 4){
					   config.locale = new Locale( "hu", "HU" );
			    }
				else if(lang == 5){
					config.locale = new Locale( "vi", "VN" );
				}
				else if(lang == 6){
					config.locale = Locale.CHINESE;
				}
			   	
					  // Has to come before opt, menuitems and setContentView, so those strings and
					  // views resolve in the chosen language.
					  getResources().updateConfiguration(config, null);
	        // Order matters: entry 0 becomes selection "1", entry 1 becomes "2" and entry 2
	        // becomes "3" in chooselaser.
	        opt = new CharSequence[]{getResources().getString(R.string.fullfunction), getResources().getString(R.string.ledpanel), getResources().getString(R.string.laserpanel)};
	        // In popup, entry 0 opens the description window and entry 1 opens chooselaser.
	        menuitems = new CharSequence[]{getResources().getString(R.string.description),getResources().getString(R.string.lightselection)};
	        setContentView(R.layout.activity_starmanual);
	        ImageView logo=(ImageView)  findViewById(R.id.elemenetlogo);
		
			  logo.setImageResource(R.drawable.icoledpanel);
			  
			  Display display = getWindowManager().getDefaultDisplay(); 
			   swidth = display.getWidth();
			   sheight = display.getHeight();  
			   // Loading dialog that the user cannot dismiss; it covers the connection attempt and
			   // the delay before leaving.
			   dialog= new Dialog(this);
				 dialog.setContentView(R.layout.loading_popup);
				 dialog.setTitle(getResources().getString(R.string.app_name));		     
				 dialog.setCanceledOnTouchOutside(false);
				 dialog.setCancelable(false);  

				   Intent openpresetmanul = getIntent();
				   prescen = openpresetmanul.getIntExtra("pre",0);
				listpre=openpresetmanul.getStringArrayExtra("list");
				indexpre=openpresetmanul.getStringArrayExtra("index");
				list_id=openpresetmanul.getStringExtra("list_id");
			
				imgButton7 = (ImageButton) findViewById(R.id.imageButton7);
				  option7=(LinearLayout) findViewById(R.id.option7);
				 option7.setVisibility(View.VISIBLE);
		   
				   final Spinner listselect = (Spinner) findViewById(R.id.listselector);
				    // myListop holds list ids and list holds their display names at the same
				    // index, so a spinner position maps straight to an id.
				    final ArrayList<String>myListop = new ArrayList<String>();
			    	final 	ArrayList<String>list = new ArrayList<String>();
			    	if(prescen!=0)
					{
					
			    	// Each id costs one database open in getlistname; an unknown id adds a null
			    	// name.
			    	for(int i=0;i<listpre.length;i++){				
						myListop.add(listpre[i]);
						list.add(getlistname(listpre[i]));
					}
					
					}else{
						helper_library = new DbHelperLibrary(LPanelManual.this);
				        sql_library = helper_library.getWritableDatabase();

				      try {

				          // Column 0 supplies the list id and column 2 the name; the cursor and
				          // database are closed in finally even after a failed query.
				          cursor_library= sql_library.rawQuery("SELECT * FROM list Where group_id like 11", null);
				          cursor_library.moveToFirst();
				          if (cursor_library != null) {
				        	  if  (cursor_library.moveToFirst()) {
									do{
										myListop.add(cursor_library.getString(0));
										list.add(cursor_library.getString(2));
									} while (cursor_library.moveToNext());
						      }
				          }

				        } catch(SQLiteException se ) {
				        	 Toast.makeText(getApplicationContext(),  getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
				        }
				        finally {
				        	if (cursor_library != null) cursor_library.close();
				        	sql_library.close();
				        }
					}
			    	 // Both overrides only delegate, so rows render as the stock simple_spinner
			    	 // layouts.
			    	 ArrayAdapter<String> source = new ArrayAdapter<String>(this,
			                    android.R.layout.simple_spinner_item, list){
			                @Override
			                public View getView(int position, View convertView, ViewGroup parent) {
			                    return super.getView(position, convertView, parent);
			                }

			                @Override
			                public View getDropDownView(int position, View convertView, ViewGroup parent) {
			                    return super.getDropDownView(position,convertView,parent);
			                }
			            };

			    	 	source.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    	 	listselect.setAdapter(source);
			    	 	// Setting the selection makes the listener fire, which builds the element
			    	 	// list for that id.
			    	 	listselect.setSelection(myListop.indexOf(list_id));
			    	 	listselect.setOnItemSelectedListener(
			    	 		    new AdapterView.OnItemSelectedListener() {
			    	 		        public void onItemSelected(AdapterView<?> parent,
			    	 		                View view, int position, long id) {
			    	 		        	
			    	 		        	// listviewcre assigns list_viewcate, so it must run before
			    	 		        	// invalidateViews; on the first selection the field is
			    	 		        	// still null until then.
			    	 		        	listviewcre(myListop.get(position));
			    	 		        	current_id=myListop.get(position);
			    	 		        	list_viewcate.invalidateViews();
			    	 		        }

			    	 		        public void onNothingSelected(AdapterView<?> parent) {
			    	 		            // Do nothing.
			    	 		        }
			    	 		    });
			    	  
			    	 	// Shown before connecting; with no device configured it is dismissed at
			    	 	// once and no BluetoothSPP is made.
			    	 	dialog.show();
			    	 	 if(lpanel.equals("No device")){
			    	 		Toast.makeText(getApplicationContext(),getResources().getString(R.string.setupdivce) , Toast.LENGTH_LONG).show();
			    	 		dialog.dismiss();
			    	 	 }else{
			    	 	   // The service is set up and started before autoConnect; the callbacks
			    	 	   // below close the loading dialog either way.
			    	 	   bt = new BluetoothSPP(this);
  						   bt.setupService();
  						   bt.startService(false);
  						   bt.autoConnect(lpanel);
						    bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
		        			public void onDeviceConnected(String name, String address) {
		        				connectstat=1;
		        				dialog.dismiss();
		        				 // The screen is kept on only once a link exists.
		        				 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        			}

							public void onDeviceDisconnected() {
		
							}

							// On failure connectstat stays 0, so every later send is skipped, and
							// clearblu stops the service.
							public void onDeviceConnectionFailed() {
								dialog.dismiss();
								clearblu();
								Toast.makeText(getApplicationContext(),getResources().getString(R.string.failtoconnectlpanel) , Toast.LENGTH_SHORT).show();
							}
						 });
  						
			    	 	 }
			    	
			    	   // One dialog shared by the back key and both navigation buttons while
			    	   // connected; wayb picks where it leads.
			    	   AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LPanelManual.this);
					   alertBuilder.setTitle(getResources().getString(R.string.app_name));
					   alertBuilder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
					   // Keep disconnects without sending anything, then navigates after 2000 ms
					   // with the loading dialog shown.
					   alertBuilder.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface di, int which) {
							clearblu();
							dialog.show();
							new Handler().postDelayed(new Runnable() {
				        		   public void run() {
				   				dialog.dismiss();
				    			// getback is set to 2 before finish so onPause sees a deliberate
				    			// exit.
				    			if(wayb==0)
								{getback=2;
									finish();
					   				Intent intent = new Intent(LPanelManual.this,MainActivity.class);
					   				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								 	startActivity(intent);
				    			}
				    			else{
				    				getback=2;
				    				finish();
						   				Intent intent = new Intent(LPanelManual.this,LPanelMain.class);
						   				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						   				// When started from a preset, the lists and their scores are
						   				// handed back under "list" and "index" with pre set to 2.
						   				if(prescen!=0)
										{
						   					intent.putExtra("pre",2);
											intent.putExtra("list",listpre);
											intent.putExtra("index",indexpre);
										}
						   				startActivity(intent);
				    			}
				    			}
							}, 2000);
							di.dismiss();
					     }
					   });
					   // Discard sends "B0," while still linked, waits 1500 ms before clearblu,
					   // then 2000 ms more before navigating, 3500 ms in all.
					   alertBuilder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
						     public void onClick(DialogInterface di, int which) {
						    	di.dismiss(); 
						    	// bt is non-null here because alertb is only shown when
						    	// connectstat is 1.
						    	bt.send("B0"+",");
						    	dialog.show();
						    	new Handler().postDelayed(new Runnable() {
					        		   public void run() {
						    	clearblu();
						    	new Handler().postDelayed(new Runnable() {
				        		   public void run() {
				   				dialog.dismiss();
				    			if(wayb==0)
								{
					    			getback=2;
									finish();
					   				Intent intent = new Intent(LPanelManual.this,MainActivity.class);
					   				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								 	startActivity(intent);
				    			}
				    			else{
				    				getback=2;
				    				finish();
						   				  Intent intent = new Intent(LPanelManual.this,LPanelMain.class);
						   				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						   				if(prescen!=0)
										{
						   					intent.putExtra("pre",2);
											intent.putExtra("list",listpre);
											intent.putExtra("index",indexpre);
										}
						   				startActivity(intent);
				    			}
				    			
				    			
				  
						   		   }	}, 2000);
				        		   }
				        		   }, 1500);
					     }
					   });

					   alertb=alertBuilder.create();
					   
	            // Button leading to LPanelMain; when connected it goes through the keep/discard
	            // prompt with wayb=1.
	            ImageButton mybt2 = (ImageButton) findViewById(R.id.imageButton3);
	            mybt2.setImageResource(R.drawable.icoledpanel);
	            TextView text3=(TextView) findViewById(R.id.text3);
	            text3.setText(getResources().getString(R.string.lightpanel));
				mybt2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						if(connectstat==1)
						{
							 wayb=1;
							   alertb.show();
							
						}else{
								getback=2;
		    					finish();
		    					  Intent intent = new Intent(LPanelManual.this,LPanelMain.class);
		    					  	overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
		   				  if(prescen!=0)
							{
		   					intent.putExtra("pre",2);
							intent.putExtra("list",listpre);
							intent.putExtra("index",indexpre);
							}
		   				 startActivity(intent); 
						}
					}
				});


				// Button leading to MainActivity; when connected it goes through the prompt with
				// wayb=0, and no preset extras are passed.
				ImageButton mybt3 = (ImageButton) findViewById(R.id.imageButton2);
				mybt3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						if(connectstat==1)
						{
							 wayb=0;
							 alertb.show();
							
						}else{
								getback=2;
		    					finish();
		    					  Intent intent = new Intent(LPanelManual.this,MainActivity.class);
		    					  	overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
		    					startActivity(intent);
						}
					}
				});

				ImageButton mybt4 = (ImageButton) findViewById(R.id.imageButton4);
				mybt4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// getback=1 stops onPause from finishing this activity while the preset
						// creator is in front.
						getback=1;
						// Copied now, so the creator gets the values current at the time of the
						// tap.
						lasercolor  = laserarr.toArray(new String[laserarr.size()]);
					 Intent openpresetcreate = new Intent(LPanelManual.this,LPanelCreatePreset.class);
							 overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
							 openpresetcreate.putExtra("list_id",current_id);
							 openpresetcreate.putExtra("lasercolor",lasercolor);
							startActivity(openpresetcreate); 
					}
				});


				// Sends "A" only when connected; otherwise the tap does nothing.
				imgButton7.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(connectstat==1)
						{
							bt.send("A");
							
						}
						}
				});

	}
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {	
		public void onClick(View v) {
			pwindo.dismiss();
		}
		};
	/**
	 * Uses the same "No device" test as onCreate, so it never touches a null bt; it can run twice,
	 * from a dialog and again in onDestroy.
	 */
	private void clearblu(){ 
		 if(!lpanel.equals("No device")){
    		 bt.stopService();
    		bt.disconnect();	 	
    	 }
	}
	public void onDestroy() {
		super.onDestroy();
		clearblu();
	}
	/**
	 * Shows a window centred on screen with a title, description and remark; a null or empty
	 * remark shows "-", and any exception is only printed.
	 */
	private void initiatePopupWindow(String head, String description, String remark)
	{
	try{
	      // We need to get the instance of the LayoutInflater
		 LayoutInflater inflater = (LayoutInflater)  getSystemService(LAYOUT_INFLATER_SERVICE);
	View layout = inflater.inflate(R.layout.screen_popup, (ViewGroup)findViewById(R.id.popup_element));
	pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
	pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
	
	TextView  txtView  = (TextView) layout.findViewById(R.id.txtView);
	TextView  des  = (TextView) layout.findViewById(R.id.des);
    TextView  rem  = (TextView) layout.findViewById(R.id.rem);
    txtView.setText(head);
    des.setText(description);
    if(remark==null||remark.isEmpty()){
    	rem.setText("-");
    }else{
    	rem.setText(remark);	
    }

	btnClosePopup = (Button)layout.findViewById(R.id.btn_close_popup);
	btnClosePopup.setOnClickListener(cancel_button_click_listener);
	}
	catch (Exception e) {
	e.printStackTrace();
	}
	}
	/**
	 * Returns columns 3 and 4 of the last element row matching the id, or nulls when none match;
	 * the long-press handler uses index 0 to decide whether a description exists.
	 */
	private String[] checkdes(String ida){
	     helper_library = new DbHelperLibrary(LPanelManual.this);
	     sql_library = helper_library.getWritableDatabase();
	     String des = null;
	     String rem = null;

	   try {
	       cursor_library= sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(ida)});
	      cursor_library.moveToFirst();
	       if (cursor_library != null) {
	         if  (cursor_library.moveToFirst()) {	
	        	 do{ 
	        		 des=cursor_library.getString(3);
	        		 rem= cursor_library.getString(4);
	        		 	        		
	        		 } while (cursor_library.moveToNext());
	        	 }
	     }

	   } catch(SQLiteException se ) {
	    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
	   }
	  finally {
	    cursor_library.close();
	    sql_library.close();
	  }  
	   return new String[]{des, rem};
	}
	/**
	 * Returns column 2 of the last matching list row, or null when the id has no row.
	 */
	private String getlistname(String ida){
	     helper_library = new DbHelperLibrary(LPanelManual.this);
	     sql_library = helper_library.getWritableDatabase();
	     String out = null;
	   try {
	       cursor_library= sql_library.rawQuery("SELECT * FROM list Where list_id like ?", new String[]{String.valueOf(ida)});
	      cursor_library.moveToFirst();
	       if (cursor_library != null) {
	         if  (cursor_library.moveToFirst()) {	
	        	 do{       		    
	        		 out= cursor_library.getString(2);
	        		 	        		
	        		 } while (cursor_library.moveToNext());
	        	 }
	     }

	   } catch(SQLiteException se ) {
	    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
	   }
	  finally {
	    if (cursor_library != null) cursor_library.close();
	    sql_library.close();
	  }  
	   
	    
	   return out;
	}
	/**
	 * Menu for an element that has a description: the first item shows it and the second opens the
	 * selection chooser for that position.
	 */
	private void popup(final int positionclick, final String headnae, final String des, final String rem){
		  
    
		AlertDialog.Builder alet11 = new AlertDialog.Builder(LPanelManual.this);
			alet11.setTitle(getResources().getString(R.string.propertities));
			
			alet11.setItems(menuitems, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	
			    	if(which==0)
			    	{
			    		  initiatePopupWindow(headnae,des,rem);
			    	}else{
			    		 chooselaser(positionclick);
			    	}
		}
			});
			alet11.show();
	}
	/**
	 * Stores which+1 for the element, redraws, and when connected sends prefix, upper-cased
	 * location and a comma; for example, picking the second option for location "a3" stores "2"
	 * and sends "EA3,".
	 */
	private void chooselaser(final int i){
		AlertDialog.Builder alet11 = new AlertDialog.Builder(LPanelManual.this);
	    alet11.setTitle(getResources().getString(R.string.lightselection));				
		alet11.setItems(opt, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	laserarr.set(i, String.valueOf(which+1));
	    	list_viewcate.invalidateViews();
	    	String LOC = elementlist.get(i).get("element_location").toString().toUpperCase();
	    	if(connectstat==1)
			{
				
	    	if(laserarr.get(i).equals("1"))
	    	{
	    		bt.send("B"+LOC+",");
	    	}
	    	else if(laserarr.get(i).equals("2"))
	    	{
	    		bt.send("E"+LOC+",");
	    	}
	    	else if(laserarr.get(i).equals("3"))
	    	{
	    		bt.send("L"+LOC+",");
	    	}
	    		
			}
		}
	});
		alet11.show();
	}
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // When connected, the back press is consumed and the prompt goes to LPanelMain;
	        // otherwise this activity finishes and LPanelMain opens at once.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	       if(connectstat==1)
				{
					 wayb=1;
					   alertb.show();
					   return true;
					
				}else{
					getback=2;
	    				finish();
	    				 Intent intent = new Intent(LPanelManual.this,LPanelMain.class);
	    				
	    					overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	   			  if(prescen!=0)
					{
	   		 		intent.putExtra("pre",2);
					intent.putExtra("list",listpre);
					intent.putExtra("index",indexpre);
					}
	   				 startActivity(intent); 
				}
	        }
	        return super.onKeyDown(keyCode, event);
	       }
	 public void onResume(){
	    	super.onResume();
	    	// Reset on each return to the foreground, so a later pause without a set flag finishes
	    	// the activity.
	    	getback=0;
	    }

	 protected void onPause() {
	     	  super.onPause();  
	     	 // Pressing home or switching apps leaves getback at 0, so the activity finishes;
	     	 // deliberate moves set 1 or 2 first.
	     	 if(getback==0){
	     		 finish(); 
	     	 }
	      	}
	/**
	 * Rebuilds elementlist and laserarr together for one list id so their indices stay aligned,
	 * then attaches a new adapter and listeners.
	 */
	private void listviewcre(String id) {

		elementlist.clear();
		laserarr.clear();
		 	helper_library = new DbHelperLibrary(LPanelManual.this);
	        sql_library = helper_library.getWritableDatabase();

		 try {

	          // Column 0 is the element id, column 2 its name and column 8 its location.
	          cursor_library= sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[]{String.valueOf(id)});
	          cursor_library.moveToFirst();
	          if (cursor_library != null) {
	        	  if  (cursor_library.moveToFirst()) {	      	  		     
					    do{       	  		    
	        		  String elevent = cursor_library.getString(2);	
	        		  String location = cursor_library.getString(8);
	        		  String eleid = cursor_library.getString(0);	
	        		  
	        		 // A fresh map for each row; reusing one map would make every list entry point
	        		 // to the last row.
	        		 elementmap = new HashMap<String,String>();
	        		  elementmap.put("element_name", elevent);
	        		  elementmap.put("element_location", location);
	        		  elementmap.put("element_id", eleid);
	        		  elementlist.add(elementmap);
	        		  // Every element starts at selection "1", so a list change drops earlier
	        		  // choices.
	        		  laserarr.add("1");
	        		  		        		
	        		 } while (cursor_library.moveToNext());
	        	 }
	         }

	        } catch(SQLiteException se ) {
	        	 Toast.makeText(getApplicationContext(),  getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
	        }
	        finally {
	        	cursor_library.close();
	        	sql_library.close();
	        }
		 
		 list_viewcate = (ListView) findViewById(R.id.listview);
			SimpleAdapter adapter = new SimpleAdapter(LPanelManual.this,
		                             elementlist,
		                             R.layout.row_listincludenumber,
		                             new String[] { "element_name","element_location" },
		                             new int[] { R.id.list, R.id.num }) { 
		        
					 // Replaces SimpleAdapter binding: sets both texts directly and colours them
					 // with the string chosen by the element's laserarr value.
					 @Override
					    public View getView(final int position, View convertView, ViewGroup parent)
					         {
					      if (convertView == null) {
					        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					        convertView = inflater.inflate(R.layout.row_listincludenumber, null);
					        }
					       TextView text = (TextView) convertView.findViewById(R.id.list);
					       text.setText(elementlist.get(position).get("element_name"));
					      TextView number = (TextView) convertView.findViewById(R.id.num);
					    	       number.setText(elementlist.get(position).get("element_location") );
					    	       String colorpic = null;
					    	       if(laserarr.get(position).equals("1"))
					    	       {
					    	    	   colorpic="#ff0000";
					    	       }
					    	       else if(laserarr.get(position).equals("2"))
					    	       {
					    	    	 colorpic="#ffa800";
					    	       }
					    	       else if(laserarr.get(position).equals("3"))
					    	       {
					    	    	   colorpic="#fff000";
					    	       } 
					    	       text.setTextColor(Color.parseColor(colorpic));
					    	       number.setTextColor(Color.parseColor(colorpic));       
					      return convertView;
					    }

		        };
		        list_viewcate.setAdapter(adapter);
		        // A tap resends the element's current selection using the same prefix rule as
		        // chooselaser, and only when connected.
		        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		            	 								
						String LOC = elementlist.get(position).get("element_location").toString().toUpperCase();
						if(connectstat==1)
						{
							
						if(laserarr.get(position).equals("1"))
				    	{
				    		bt.send("B"+LOC+",");
				    	}
				    	else if(laserarr.get(position).equals("2"))
				    	{
				    		bt.send("E"+LOC+",");
				    	}
				    	else if(laserarr.get(position).equals("3"))
				    	{
				    		bt.send("L"+LOC+",");
				    	}
				    		
						}
						
		            
		            }
		        });
		        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		        	 public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		        		String elementid = elementlist.get(position).get("element_id").toString();
		        		String ELENAM = elementlist.get(position).get("element_name").toString();
		        		String[] readdes=checkdes(elementid);
	        		
		        		
		        		// Elements without a description skip the menu and go straight to the
		        		// chooser.
		        		if(readdes[0]==null||readdes[0].isEmpty())
		        		{
		        			chooselaser(position);
		        		
		        		}
		        		else{
		        			
		        			 popup(position, ELENAM,readdes[0],readdes[1]);
		        		}		        		
		        	
		        	 // Returning true consumes the long press, so the click handler does not also
		        	 // send.
		        	 return true;
		        	 }
		        });
	}

}
