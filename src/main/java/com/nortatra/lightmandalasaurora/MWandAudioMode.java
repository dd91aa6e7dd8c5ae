/*
 * Lists audio tracks and lets the user play, add, edit or delete them, with one local SQLite
 * database holding both the track list and the playback state. Tracks come from the soundplay
 * table, and a built-in entry is put first when the psiplay table has rows. Adding a track goes
 * through the system content picker and a name and description dialog, and tapping a row opens a
 * play, edit or delete menu. Every database change rebuilds the shared listlist and the adapter
 * through listviewcreate. Playing writes a state code (1 or 2) and the repeat flag into the loop
 * row with trackid 1 and starts one of two services, and the stop button reads that code back to
 * pick which service to stop.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MWandAudioMode extends Activity {
	/**
	 * Reassigned by every database method; each one opens a fresh helper and closes the database
	 * before it returns.
	 */
	private DbHelperSoundplay soundplay_helper;
	private ListView list_viewcate = null;
	private Cursor soundplay_cursor;
	private SQLiteDatabase soundplay_db;
	/**
	 * Row data behind the list view, in display order, so a clicked position indexes straight into
	 * it; keys are list_id, list_name, list_addr and list_des.
	 */
	private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> listmap = new HashMap<String, String>();
	private CheckBox repearcheak;
	private int lang;
	/**
	 * 1 while the repeat box is checked, else 0; saved as loopstat each time updatestat writes the
	 * play state.
	 */
	private int repeat=0;
	private ImageButton buttonstops;
	private LinearLayout soundstop;
	private CharSequence[] opt;
	private AlertDialog deledia;
	/**
	 * Read from the serialnum preferences; the value 2 switches the heading text in onCreate.
	 */
	private int mwandac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lifts StrictMode checks for this thread, so the database reads and writes run on the UI
		// thread without policy violations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
        // The order of these labels fixes the item index in popuplistprop: 0 plays, 1 edits, 2
        // deletes.
        SharedPreferences setdata = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		// Stored language index, mapped below: 0 English, 1 zh-TW, 2 Japanese, 3 ru-RU, 4 hu-HU, 5
		// vi-VN, 6 Chinese; other values match no branch and set no locale.
		lang = setdata.getInt("language", 0);
		SharedPreferences mwandactype = getApplicationContext().getSharedPreferences("serialnum", 0);
		mwandac = mwandactype.getInt("mwandac", 0);
			Configuration config = new Configuration();
		    if (lang==0) {
		    	config.locale = Locale.ENGLISH;
		    }else if (lang==1) {
		    	config.locale   = new Locale("zh", "TW");
			}else if (lang==2) {
				config.locale   = Locale.JAPANESE;
			}else if (lang==3) {
				config.locale   = new Locale("ru","RU");
			}else if (lang==4) {
				config.locale   = new Locale("hu", "HU");
			}else if (lang==5) {
				config.locale   = new Locale("vi","VN");
			}else if (lang==6) {
				config.locale   = Locale.CHINESE;
			}
		    // The locale must be applied before the labels are read and the layout is inflated, or
		    // they come out in the old language.
		    getResources().updateConfiguration(config, null);
        opt =new CharSequence[] {getResources().getString(R.string.play),getResources().getString(R.string.infoedit),getResources().getString(R.string.delete)} ;
        this.setContentView(R.layout.activity_wandaudiomode);
        repearcheak = (CheckBox) this.findViewById(R.id.checkrepeat);
        repearcheak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox tmps = (CheckBox)v;
				if (tmps.isChecked()) {
					repeat=1;
				}else{
					repeat=0;
				}
			}
		});
        // Builds the list before the buttons are wired, so a tap on a row already has listlist
        // filled.
        listviewcreate();
        ImageButton toolsb = (ImageButton)findViewById(R.id.imageButton2);
        toolsb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MWandAudioMode.this.finish();
				Intent intent = new Intent();
			    intent.setClass(MWandAudioMode.this, MainActivity.class);
			    MWandAudioMode.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
			    startActivity(intent);
			}
		});	
        ImageButton preb = (ImageButton)findViewById(R.id.imageButton3);
        preb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MWandAudioMode.this.finish();
				Intent intent = new Intent();
			    intent.setClass(MWandAudioMode.this, MWandMain.class);
			    MWandAudioMode.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
			    startActivity(intent);
			}
		});	
        TextView typetext=(TextView)findViewById(R.id.text3);
        if (mwandac==2) {
        	typetext.setText(R.string.mwandori);
		}  
        Button  addb = (Button) this.findViewById(R.id.add);
		addb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/*");
				// Request code 1 is the one onActivityResult checks to accept the chosen file.
				MWandAudioMode.this.startActivityForResult(Intent.createChooser(intent, "Select MP3 File"), 1);
			}
		});
        ImageButton setb = (ImageButton)findViewById(R.id.imageButton4);
        setb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MWandAudioMode.this.finish();
				Intent intent = new Intent();
			    intent.setClass(MWandAudioMode.this, MWandPreset.class);
			    MWandAudioMode.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
			    startActivity(intent);
			}
		});
        soundstop=(LinearLayout)findViewById(R.id.bio);
		// State 0 means nothing is playing, so the stop bar stays hidden; any other stored state
		// shows it.
		if (getsoundstate()==0) {
			soundstop.setVisibility(View.GONE);
		}
		buttonstops=(ImageButton)findViewById(R.id.imageButton6);
		buttonstops.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// state 2 means a user-added track is playing, otherwise the built-in one
				if (getsoundstate()==2) {
					soundstop.setVisibility(View.GONE);
					Intent intent= new Intent(MWandAudioMode.this,SoundServiceBG.class);
					stopService(intent);
					updatestat(0);
				}else {
					soundstop.setVisibility(View.GONE);
					Intent intent= new Intent(MWandAudioMode.this,SoundService.class);
					stopService(intent);
					updatestat(0);
				}
			}
		});	
	}
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Only a confirmed pick from the add button goes on; a cancelled picker or a result
	        // without a Uri does nothing.
	        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
	            if (null != data) {
	            	if (data.getData()!=null) {
	            	Uri uri = data.getData();
	                // The last segment of the Uri path becomes the suggested name; for a path like
	                // /audio/media/42 the name is 42. The full Uri string, not the path, is what
	                // gets stored as the address.
	                File file = new File(uri.getPath());
	                String filename = file.getName();
	                insetnewbg(String.valueOf(uri),filename);
	            	}
	            }
	        }
	 }
	 /**
	  * Shows the add dialog; nothing is saved unless the positive button is pressed, and then the
	  * edited name and description are saved with the Uri string given here.
	  */
	 private void insetnewbg(final String path,String filename) {
			AlertDialog.Builder insetdialog = new AlertDialog.Builder(this);
			insetdialog.setTitle(R.string.musicadd);
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			TextView title=new TextView(this);
			title.setText(R.string.musicname);
			linearLayout.addView(title);
			final EditText nameadd = new EditText(this); 
			nameadd.setText(filename);
			linearLayout.addView(nameadd);
			TextView title2=new TextView(this);
			title2.setText(R.string.description);
			linearLayout.addView(title2);
			final EditText desadd = new EditText(this); 
			desadd.setHint("Add Description");
			linearLayout.addView(desadd);
			insetdialog.setView(linearLayout);
			insetdialog.setPositiveButton(R.string.addbtn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {	
							String name = nameadd.getText().toString();
							String des = desadd.getText().toString();
							InsertBGtoDB(name,path,des);
					}
				});
			insetdialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
				}
			});
			insetdialog.show();
		}
	 /**
	  * Inserts one soundplay row with name, address and description, then rebuilds the list so the
	  * new track appears at once.
	  */
	 private void InsertBGtoDB(String name,String address,String description) {
			soundplay_helper = new DbHelperSoundplay(this);
			soundplay_db = soundplay_helper.getWritableDatabase();
			ContentValues cv = new ContentValues(); 
			cv.put("sound_name", name);
			cv.put("sound_address", address);
			cv.put("sound_description", description);
			soundplay_db.insert("soundplay", null, cv);
			soundplay_db.close();	
			listviewcreate();
			list_viewcate.invalidateViews();
		}
	 	/**
	 	 * Changes only name and description of the row whose sound_id matches; the stored address
	 	 * is left as it was.
	 	 */
	 	private void updateBGtoDB(String name,String description,String id) {
	 		soundplay_helper = new DbHelperSoundplay(this);
			soundplay_db = soundplay_helper.getWritableDatabase();
			ContentValues cv = new ContentValues(); 
			cv.put("sound_name", name);
			cv.put("sound_description", description);
			soundplay_db.update("soundplay", cv, "sound_id = ?", new String[] {id});
			soundplay_db.close();	
			listviewcreate();
			list_viewcate.invalidateViews();
	 	}
		/**
		 * Asks before deleting; only the positive button reaches deletefun, and the id is the
		 * list_id string of the chosen row.
		 */
		private void confirmdel(final String listid) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.audiom));
			builder.setMessage(getResources().getString(R.string.confirmtodelete));
			builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deletefun(listid);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			deledia = builder.create();
			deledia.show();
		}
		private void deletefun(String conid) {
			soundplay_helper = new DbHelperSoundplay(this);
			soundplay_db = soundplay_helper.getWritableDatabase();
			try {
				// A failed delete shows a toast, but the database is still closed and the list
				// still rebuilt.
				soundplay_db.delete("soundplay", "sound_id = ?", new String[] {conid});			
			} catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(),
						"Fail to select data", Toast.LENGTH_SHORT).show();
			}
			soundplay_db.close();
			listviewcreate();
			list_viewcate.invalidateViews();
		}
		/**
		 * position is the row index from the list click and is used directly against listlist,
		 * which matches the adapter order.
		 */
		private void popuplistprop(final int position) {	  
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle(getResources().getString(R.string.functionselection));
			 builder.setItems(opt, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) { 		
				 if (which == 0) {
					 		String id = listlist.get(position).get("list_id").toString();
					 		String addr = listlist.get(position).get("list_addr").toString();
					 		// id -1 is the built-in Psycho Spiritual Integration entry
					 		if (id.equals("-1")) {
					 			// The built-in entry plays through SoundService with state 1; its
					 			// stored address "0" is not written anywhere.
					 			updatestat(1);
								Intent intent= new Intent(MWandAudioMode.this,SoundService.class);
								startService(intent);
								soundstop.setVisibility(View.VISIBLE);					 			
							}else {
							// The track address goes into the single currentsound row (sound_id
							// 1), replacing the previous one, before state 2 is stored and
							// SoundServiceBG is started.
							updatecurrentsound(addr);
					 		updatestat(2);
							Intent intent= new Intent(MWandAudioMode.this,SoundServiceBG.class);
							startService(intent);
							soundstop.setVisibility(View.VISIBLE);
							}
						}else if (which == 1) {
							editbg(position);
						}else {
							String id = listlist.get(position).get("list_id").toString();
							confirmdel(id);
						}
			  }
			});  
			 builder.show();
		}
		private void editbg(final int position) {
			// Prefills the dialog from the row's current values; the id is captured so the update
			// targets the same row even if the list is rebuilt meanwhile.
			final String id = listlist.get(position).get("list_id").toString();
			String title = listlist.get(position).get("list_name").toString();
			String descri = listlist.get(position).get("list_des").toString();
			AlertDialog.Builder insetdialog = new AlertDialog.Builder(this);
			insetdialog.setTitle(R.string.musicedit);
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			TextView tivlecontent=new TextView(this);
			tivlecontent.setText(R.string.musicname);
			linearLayout.addView(tivlecontent);
			final EditText nameadd = new EditText(this); 
			nameadd.setText(title);
			linearLayout.addView(nameadd);
			TextView destext1 = new TextView(this);
			destext1.setText(R.string.description);
			linearLayout.addView(destext1);
			final EditText desadd = new EditText(this); 
			desadd.setText(descri);
			linearLayout.addView(desadd);
			insetdialog.setView(linearLayout);
			insetdialog.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {	
							String name = nameadd.getText().toString();
							String des = desadd.getText().toString();
							updateBGtoDB(name, des, id);
					}
				});
			insetdialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
				}
			});
			insetdialog.show();
		}
	  private void listviewcreate(){
			// Rebuilds listlist from scratch, so duplicate rows cannot pile up across repeated
			// calls.
			listlist.clear();
			// The built-in entry is added only when psiplay has at least one row, and always lands
			// at index 0.
			if (checkpsidb()!=0) {
				listmap = new HashMap<String, String>();
				listmap.put("list_id","-1");
				listmap.put("list_name","Psycho Spiritual Integration");
				listmap.put("list_addr","0");
				listmap.put("list_des","0");
				listlist.add(listmap);
			}
			soundplay_helper = new DbHelperSoundplay(this);
			soundplay_db = soundplay_helper.getWritableDatabase();
			try {			
				// Columns are read by position: 0 id, 1 name, 2 address, 3 description, matching
				// the order of the soundplay table.
				soundplay_cursor = soundplay_db.rawQuery("SELECT * FROM soundplay", null);
			    soundplay_cursor.moveToFirst(); 
				if (soundplay_cursor != null && soundplay_cursor.moveToFirst() ) {  
		            do{
		            	listmap = new HashMap<String, String>();
		            	String id= soundplay_cursor.getString(0);
		            	String name= soundplay_cursor.getString(1);
		            	String addr= soundplay_cursor.getString(2);
		            	String des= soundplay_cursor.getString(3);
		            	listmap.put("list_id", id);
		            	listmap.put("list_name", name);
		            	listmap.put("list_addr", addr);
		            	listmap.put("list_des", des);
		            	listlist.add(listmap);
		        } while(soundplay_cursor.moveToNext() );
		    }
			} catch (SQLiteException e) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
			} finally {
				soundplay_db.close();
				soundplay_cursor.close();
			}
			// A new adapter and click listener are set on every rebuild, so callers only need
			// invalidateViews afterwards.
			list_viewcate = (ListView)findViewById(R.id.listview);
			SimpleAdapter adapter = new SimpleAdapter(this, listlist,
					R.layout.row_listincludenumber,
					new String[] { "list_name","list_addr"}, 
					new int[] { R.id.list,R.id.num}){
				@Override 
				public View getView(int position, View convertView, ViewGroup parent) {
					if(convertView == null){        
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = vi.inflate(R.layout.row_listincludenumber, null);
					}
					TextView tv = (TextView) convertView.findViewById(R.id.list);
					tv.setText(listlist.get(position).get("list_name"));
					return convertView;
				}
			};
			list_viewcate.setAdapter(adapter);
			list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    @Override 
				    public void onItemClick(AdapterView<?> parent, View view, final int position, long arg3){
							popuplistprop(position);
				    }
			});
	  }
	  @Override
	  public boolean onKeyDown(int keycode, KeyEvent event) {
	        switch (keycode) {
	            // Back returns to MWandMain with the same slide animation as the preset button.
	            case KeyEvent.KEYCODE_BACK:
		           	MWandAudioMode.this.finish();
					Intent intent = new Intent();
				    intent.setClass(MWandAudioMode.this, MWandMain.class);
				    MWandAudioMode.this.overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				    startActivity(intent);
	                break;
	        }
	        return super.onKeyDown(keycode, event);
	    }

/**
 * Returns the stored play state: 0 nothing playing, 1 built-in track, 2 user track, as written by
 * updatestat. The value comes from the second column of the loop rows with trackid 1, and if
 * several rows match, the last one read wins.
 */
private int getsoundstate() {
	soundplay_helper = new DbHelperSoundplay(this);
	soundplay_db = soundplay_helper.getWritableDatabase();
	String number = null;
	try {			
		soundplay_cursor = soundplay_db.rawQuery("SELECT * FROM loop where trackid like 1", null);
	    soundplay_cursor.moveToFirst(); 
		if (soundplay_cursor != null && soundplay_cursor.moveToFirst() ) {  
            do{
	            	number = soundplay_cursor.getString(1);
            } while(soundplay_cursor.moveToNext() );
        }
	} catch (SQLiteException e) {
		Toast.makeText(getApplicationContext(),
				getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
	} finally {
		soundplay_cursor.close();
		soundplay_db.close();
	}
	return Integer.parseInt(number) ;
}
/**
 * Writes the play state n and the current repeat flag, both as strings, into the loop row with
 * trackid 1.
 */
private void updatestat(int n) {
	soundplay_helper = new DbHelperSoundplay(this);
	soundplay_db = soundplay_helper.getWritableDatabase();
	ContentValues cvs = new ContentValues(); 
	cvs.put("playstat", String.valueOf(n));
	cvs.put("loopstat", String.valueOf(repeat));
	soundplay_db.update("loop", cvs, "trackid = ?", new String[] {"1"});
	soundplay_db.close();	
}
private void updatecurrentsound(String path) {
	soundplay_helper = new DbHelperSoundplay(this);
	soundplay_db = soundplay_helper.getWritableDatabase();
	ContentValues cvs = new ContentValues(); 
	cvs.put("soundaddress", path);
	soundplay_db.update("currentsound", cvs, "sound_id = ?", new String[] {"1"});
	soundplay_db.close();	
}
/**
 * Counts psiplay rows; listviewcreate uses a nonzero result to show the built-in entry.
 */
private int checkpsidb() {
	soundplay_helper = new DbHelperSoundplay(this);
	soundplay_db = soundplay_helper.getWritableDatabase();
	soundplay_cursor = soundplay_db.rawQuery("SELECT count(*) FROM psiplay", null);
	soundplay_cursor.moveToFirst(); 
	int count = soundplay_cursor.getInt(0);
	soundplay_cursor.close();
	soundplay_db.close();
	return count;
}
}
