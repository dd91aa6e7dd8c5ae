/*
 * Runs the settings screen. It loads the stored choices from the "setting" preferences and the
 * per-device activation flags from "serialnum", then applies the chosen locale. From those values
 * it builds the spinners, a checkbox and two number fields, and hides the rows for devices whose
 * flag is 0. Every control's change handler calls confirmset, which reads all controls at once and
 * writes the whole set back, so the widgets, not the fields, decide what is saved. A language
 * change or the database button overwrites two local database files with bundled assets via
 * checkDatabase and checkdefaultlist, then after five seconds finishes this screen and opens
 * DBLibrarySyncGroup.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainSetting extends Activity {
	/**
	 * Opened and closed again in checkDatabase only so that the library database file exists
	 * before its bytes are replaced; it is not kept open afterwards.
	 */
	private SQLiteDatabase library_sql = null;
	private DbHelperLibrary library_helper;
	/**
	 * Used the same way as library_sql, but for the defplaylist database in checkdefaultlist.
	 */
	private SQLiteDatabase defplaylist_db = null;
	private DbHelperDefPlaylist defplaylist_helper;
	
	/**
	 * Loading popup shown while the databases are replaced; it cannot be cancelled by the user and
	 * is dismissed only when a copy fails, otherwise it stays up until the screen finishes.
	 */
	private Dialog dialog ;
	/**
	 * Set to true by checkDatabase or checkdefaultlist when a copy throws; callers reset it to
	 * false before running the pair and check it only after both have run.
	 */
	private boolean dbreloadfailed;
	
    //Timer for change settings storage
    private Timer timer;
	/**
	 * Stored scan option as confirmset writes it, 0 or 2; the scan option spinner shows the value
	 * 2 at position 1.
	 */
	private int scanoption;
	
	//modeset 0: basic
	//modeset 1: advance
	private int modeset;
	/**
	 * Name of the bonded Bluetooth device picked for each role, or "No device"; it is matched
	 * against the spinner entries by exact text.
	 */
	private String mscan;
	private String mlight;
	private String wstar;
	private String nstar;
	private String mwand;
	private String lpanel;
	private String gplate;
	private String app_ver;
	
	/**
	 * Activation flags read from "serialnum", 0 when unset; a 0 hides the matching settings rows,
	 * but confirmset still saves those rows' widget values.
	 */
	private int mscanac;
	private int mlightac;
	private int wstarac;
	private int nstarac;
	private int mwandac;
	private int mgravac;
	private int lpanelac;
	
	/**
	 * Index 0..6 used both by the locale chain in onCreate and as the language spinner position;
	 * it is set only in onCreate, so confirmset compares against the language the screen opened
	 * with.
	 */
	private int lang;
	private int levelscan;//0 : normal, 1: deep
	/**
	 * 1 when the colour checkbox is ticked, else 0; this is the one value confirmset saves from a
	 * field rather than from a widget.
	 */
	private int color;
	/**
	 * Signal cut-off, default 45; confirmset clamps whatever is typed to 0..100 before saving.
	 */
	private int sig;	
	/**
	 * Scan count, default 64; shown only while the scan option spinner is at position 0.
	 */
	private int numscn;
	private int lightalve=0;   //0: lightalchemy ,  1: lightalfreq
	
	/**
	 * Stored as a float of 90, 250 or 800; any other value, including the default 0, leaves the
	 * frequency spinner on its first entry.
	 */
	private float lightaldefv; // 90Hz, 250Hz or 800Hz
	
	
	private int lockmode;  //0 : no lock , non-zero hides the mode selection
	
	private EditText sigoff;
	private EditText scnlimit;
	private LinearLayout modeselectlview;
	private LinearLayout numscanLay;
	private LinearLayout layoutdef;
	private Spinner modespin;
	private Spinner scanoptionspin;
	private Spinner scandepthspin;
	private Spinner mscanlist;
	private Spinner mlightlist;
	private Spinner lightalver;
	private Spinner lightaldef;
	
	private Spinner wstarlist;
	private Spinner nstarlist;
	private Spinner mwlist;
	private Spinner lplist;
	private Spinner gplist;
	//language
    private Spinner langlists;
    //turn on Mscan and Mlight
	private AlertDialog alert;
	

	
    /**
     * Bonded devices read once in onCreate; their names fill every device spinner, so pairing a
     * new device needs the screen to be reopened before it is listed.
     */
    private Set<BluetoothDevice> pairedDevices;
    private BluetoothAdapter mBtAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Lifts all thread checks, which lets the database file copies and preference commits in
	    // the handlers below run on the main thread without a StrictMode violation.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        //load stored settings
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        scanoption = settings.getInt("scanoption", 0);
        levelscan = settings.getInt("levelscan", 0);
        // Default used only when nothing is stored yet, the same 64 that confirmset saves when the
        // field is empty.
        numscn = settings.getInt("numscn", 64);
        mscan = settings.getString("mscan", "No device");
        mlight = settings.getString("mlight", "No device");
        wstar = settings.getString("wstar", "No device");
        nstar = settings.getString("nstar", "No device");
        mwand = settings.getString("mwand", "No device");
        lpanel = settings.getString("lpanel", "No device");
        gplate = settings.getString("gplate", "No device");
        color = settings.getInt("color", 0);
        lang = settings.getInt("language", 0);
        sig = settings.getInt("sig", 45);
        lockmode = settings.getInt("lockmode", 0);
        modeset = settings.getInt("mode", 0);
        lightalve = settings.getInt("lightalver", 0);
        lightaldefv = settings.getFloat("lightaldefv", 0);
        
        //activated devices
        SharedPreferences serial = getApplicationContext().getSharedPreferences("serialnum", MODE_PRIVATE);
        mscanac = serial.getInt("mscanac", 0);
        mlightac = serial.getInt("mlightac", 0);
        wstarac = serial.getInt("wstarac", 0);
        nstarac = serial.getInt("nstarac", 0);
        mwandac = serial.getInt("mwandac", 0);
        mgravac = serial.getInt("mgravac", 0);
        lpanelac = serial.getInt("lpanelac", 0);
        
        //Configuration Language
        Configuration config = new Configuration();
        
        // Maps the stored index to a locale in the same order as the language spinner entries; a
        // value outside 0..6 leaves config.locale unset.
        if (lang==0){
        	config.locale = Locale.ENGLISH;
        }else if(lang==1){
        	config.locale = new Locale("zh", "TW");
        }else if(lang==2){
        	config.locale = Locale.JAPANESE;
        }else if(lang==3){
        	config.locale = new Locale("ru", "RU");
        }else if(lang==4){
        	config.locale = new Locale("hu", "HU");
        }else if(lang==5){
        	config.locale = new Locale("vi", "VN");
        }else if(lang==6){
        	config.locale = Locale.CHINESE;
        }

        // Applied before setContentView so the inflated layout and the getString calls below
        // resolve in the chosen language.
        getResources().updateConfiguration(config, null);
        
        
        setContentView(R.layout.activity_setting);
	       try {
	    	      app_ver= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    	    } catch (PackageManager.NameNotFoundException e) {
	    	      
	    	    	
	    	    }
        
        TextView versionshow =  (TextView)findViewById(R.id.versionshow);
        versionshow.setText(getResources().getString(R.string.version)+" "+app_ver);
	     // Built once here and reused by both the language handler and the database button.
	     dialog = new Dialog(this);
	     dialog.setContentView(R.layout.loading_popup);
	     dialog.setTitle(getResources().getString(R.string.app_name));
	     dialog.setCanceledOnTouchOutside(false);
	     dialog.setCancelable(false);  
        
        LinearLayout scanoption_c;
		LinearLayout scanlevel_c;
		LinearLayout cutoff_c;
		LinearLayout scan_c;
		LinearLayout light_mac_c;
		LinearLayout wand_c;
		LinearLayout nstar_c;
		LinearLayout mwand_c;
		LinearLayout lpanel_c;
		LinearLayout gplate_c;
        
        scanoption_c         = (LinearLayout)findViewById(R.id.scanopt_c);
        scanlevel_c          = (LinearLayout)findViewById(R.id.scanlv_c);        
        cutoff_c             = (LinearLayout)findViewById(R.id.scanoff_c);
        scan_c               = (LinearLayout)findViewById(R.id.scan_c);
        light_mac_c          = (LinearLayout)findViewById(R.id.light_c);
        wand_c               = (LinearLayout)findViewById(R.id.w_c);
        nstar_c              = (LinearLayout)findViewById(R.id.n_c);
        mwand_c              = (LinearLayout)findViewById(R.id.mw_c);
        lpanel_c             = (LinearLayout)findViewById(R.id.lp_c);
        gplate_c             = (LinearLayout)findViewById(R.id.gp_c);
        
        LinearLayout color_c = (LinearLayout)findViewById(R.id.color_lay);
        
        numscanLay           = (LinearLayout)findViewById(R.id.numscan_lay);
        layoutdef = (LinearLayout)findViewById(R.id.light_def);
        
        //hide num of collect if auto scan is selected
        if (scanoption != 0){
        	
        numscanLay.setVisibility(View.GONE);	
        	
        }
        
        // The default-frequency row applies only to the second version option, so it starts hidden
        // when lightalve is 0; the version spinner's listener toggles it afterwards.
        if (lightalve == 0){
        	
        	layoutdef.setVisibility(View.GONE);	
        	
        }
        

        
        // With mscanac 0, every scanner row and the colour row are hidden together; the hidden
        // spinners and fields keep their loaded values and are still written by confirmset.
        if (mscanac == 0){
        //hide layout
        	scanoption_c.setVisibility(View.GONE);
        	scanlevel_c.setVisibility(View.GONE);
        	cutoff_c.setVisibility(View.GONE);
        	scan_c.setVisibility(View.GONE); 
            color_c.setVisibility(View.GONE); 	
        }
        
        if (mlightac == 0){
        	light_mac_c.setVisibility(View.GONE);	
        }
        
        if (wstarac == 0){
        	wand_c.setVisibility(View.GONE);
        }
        if (nstarac == 0){
        	nstar_c.setVisibility(View.GONE);	
        }
        if (mwandac == 0){
        	mwand_c.setVisibility(View.GONE);	
        }
        
        if (lpanelac == 0){
        	lpanel_c.setVisibility(View.GONE);	
        }
        
        if (mgravac == 0){
        	gplate_c.setVisibility(View.GONE);	
        }
       
 
        modeselectlview = (LinearLayout)findViewById(R.id.modeselect);
        modespin  =(Spinner) findViewById(R.id.modeslectopt);  
        // The next line hides the mode row again whatever lockmode holds, so the row is not shown
        // here; modespin still gets its adapter and selection, and confirmset saves its position
        // as "mode".
        if (lockmode != 0){
        	modeselectlview.setVisibility(View.GONE);
        }
        modeselectlview.setVisibility(View.GONE);
		ArrayList<String> modeList = new ArrayList<String>();
		modeList.add(getResources().getString(R.string.basicm));
		modeList.add(getResources().getString(R.string.advancem));

		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
		this, android.R.layout.simple_spinner_item, modeList) {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		   return super.getView(position, convertView, parent);
		  }
		@Override
		public View getDropDownView(int position, View convertView,
		  ViewGroup parent) {
		  return super.getDropDownView(position, convertView, parent);
		   }
		};

		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modespin.setAdapter(modeAdapter);
		// Position 0 is basic and 1 is advanced, matching the modeset values.
		modespin.setSelection(modeset);
		
		//DropDown scan option
		scanoptionspin  =(Spinner) findViewById(R.id.scanopt);
		ArrayList<String> scanoptlist = new ArrayList<String>();
		scanoptlist.add(getResources().getString(R.string.quickscan));
		scanoptlist.add(getResources().getString(R.string.biometricscan));

		ArrayAdapter<String> scanoptionAdapter = new ArrayAdapter<String>(
		this, android.R.layout.simple_spinner_item, scanoptlist) {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		   return super.getView(position, convertView, parent);
		  }
		@Override
		public View getDropDownView(int position, View convertView,
		  ViewGroup parent) {
		  return super.getDropDownView(position, convertView, parent);
		   }
		};

		scanoptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scanoptionspin.setAdapter(scanoptionAdapter);
		
		
		// The spinner has two entries, but the stored option can be 2: stored 2 shows position 1,
		// and stored 0 or 1 is used as the position directly. confirmset reverses this, so
		// position 1 is saved as 2 and position 0 as 0.
		if(scanoption == 2){
			scanoptionspin.setSelection(scanoption-1);
		}else {
			scanoptionspin.setSelection(scanoption);	
		}
		
		
		
		scanoptionspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
		    	// Position 0 (the first option) is the only one that uses a scan count, so the
		    	// count row is shown only then; the new choice is saved right away.
		    	if(position != 0){
		        	numscanLay.setVisibility(View.GONE);	    		
		    		
		    		}else{
		    			numscanLay.setVisibility(View.VISIBLE);
		    		}


		    	confirmset();
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {

		    }

		});
		
		scnlimit = (EditText)findViewById(R.id.numscan); 
		//scanlimit
		scnlimit.setText(String.valueOf(numscn));
	    scnlimit.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) { }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        @Override
	        public void afterTextChanged(Editable s) {
	           // Each edit starts a new Timer without cancelling earlier ones, so typing "128"
	           // schedules three saves, each about 600 ms after its own keystroke. confirmset then
	           // runs on the timer's thread and reads whatever text the field holds at that
	           // moment.
	           timer = new Timer();
	           	timer.schedule(new TimerTask() {
	           @Override
	           public void run() {confirmset();}
	    }, 600);

	        }

	    });
		
		//DropDown scan level/
		scandepthspin  =(Spinner) findViewById(R.id.scanlvl);
		ArrayList<String> scandepthlist = new ArrayList<String>();
		scandepthlist.add(getResources().getString(R.string.normalscan));
		scandepthlist.add(getResources().getString(R.string.deepscan));

		ArrayAdapter<String> scanlevellAdapter = new ArrayAdapter<String>(
		this, android.R.layout.simple_spinner_item, scandepthlist) {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		   return super.getView(position, convertView, parent);
		  }
		@Override
		public View getDropDownView(int position, View convertView,
		  ViewGroup parent) {
		  return super.getDropDownView(position, convertView, parent);
		   }
		};

		scanlevellAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scandepthspin.setAdapter(scanlevellAdapter);
		// Positions match the stored levelscan values: 0 normal, 1 deep.
		scandepthspin.setSelection(levelscan);

		
		scandepthspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {


		    	confirmset();
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {

		    }

		});
		
		CheckBox checkBox = (CheckBox) findViewById(R.id.chk7scan);
		// Only a stored 1 ticks the box; any other value shows it unticked, and the next save
		// writes 0 unless it is ticked.
		if (color==1){
			checkBox.setChecked(true);	
		}else{
			checkBox.setChecked(false);
		}
		
		
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (isChecked) {
			// The field is updated before confirmset because confirmset reads color from the
			// field, not from the checkbox.
			color=1;
		
		} else {

			color=0;
            } 
			
		confirmset();
		}
	    });
		
		
		sigoff = (EditText)findViewById(R.id.cutoff); 
		sigoff.setText(String.valueOf(sig));
	    sigoff.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) { }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        @Override
	        public void afterTextChanged(Editable s) {
	        	    // Same delayed save as the scan count field: one new Timer per edit, and
	        	    // confirmset runs about 600 ms later off the main thread.
	        	    timer = new Timer();
		           	timer.schedule(new TimerTask() {
		           @Override
		           public void run() {confirmset();}
		    }, 600);	        	   

	        }

	    });
		
		
	        
	        // getBondedDevices lists only already paired devices; no discovery is started here.
	        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	        pairedDevices = mBtAdapter.getBondedDevices();
	        
	        ArrayList<String> listName = new ArrayList<String>();
	        
	        // Both branches put "No device" at index 0, so position 0 always means no device, and
	        // paired names follow in the set's iteration order.
	        if (pairedDevices.size()>0){
	        	listName.add("No device");
	        	for(BluetoothDevice bt : pairedDevices){
	        		// Several devices with the same name give equal entries, and getPosition below
	        		// finds only the first of them.
	        		listName.add(bt.getName());  //get name and store in listName
	        	}
	        }else{
	        	listName.add("No device");
	        }
	 
	        
	        mscanlist  =(Spinner) findViewById(R.id.mscan_sec);        
			ArrayAdapter<String> mscanlistAdapter = new ArrayAdapter<String>(
			this, android.R.layout.simple_spinner_item, listName) {
				
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			   return super.getView(position, convertView, parent);
			  }
			@Override
			public View getDropDownView(int position, View convertView,
			  ViewGroup parent) {
			  return super.getDropDownView(position, convertView, parent);
			  }
			};
			
			// Looks up the stored name by text equality; a stored "No device" is index 0, which is
			// the spinner's default, so no selection call is needed.
			int spinnerPosition = mscanlistAdapter.getPosition(mscan);
			mscanlistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mscanlist.setAdapter(mscanlistAdapter);
			
			// Only a match past index 0 is applied. The device spinners below repeat this same
			// lookup against the shared listName.
			if(spinnerPosition != 0){
				mscanlist.setSelection(spinnerPosition);	
			}
		
			mscanlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {			    	
			    	// The device name is not saved from here; confirmset reads the spinner's
			    	// current item text and stores that.
			    	confirmset();
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {

			    }

			});
			
			mlightlist  =(Spinner) findViewById(R.id.mlight_sec);        
			ArrayAdapter<String> mlightAdapter = new ArrayAdapter<String>(
			this, android.R.layout.simple_spinner_item, listName) {
				
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			   return super.getView(position, convertView, parent);
			  }
			@Override
			public View getDropDownView(int position, View convertView,
			  ViewGroup parent) {
			  return super.getDropDownView(position, convertView, parent);
			  }
			};
			
			int spinnerPositionlight = mlightAdapter.getPosition(mlight);
			mlightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mlightlist.setAdapter(mlightAdapter);
			
			if(spinnerPositionlight != 0){
				mlightlist.setSelection(spinnerPositionlight);	
			}
		
			mlightlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {			    	
			    	confirmset();
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {

			    }

			});
			
			//drop down light alchemy version
			lightalver = (Spinner) findViewById(R.id.mlight_ver);
			//light alchemy , light Freq
			ArrayList<String> lightalvelist = new ArrayList<String>();
			lightalvelist.add(getResources().getString(R.string.lightalchemy));
			lightalvelist.add(getResources().getString(R.string.lightalfreq));
			
			ArrayAdapter<String> lightalveAdapter = new ArrayAdapter<String>(
			this, android.R.layout.simple_spinner_item, lightalvelist) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			   return super.getView(position, convertView, parent);
			  }
			@Override
			public View getDropDownView(int position, View convertView,
			  ViewGroup parent) {
			  return super.getDropDownView(position, convertView, parent);
			   }
			};
			
			lightalveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			lightalver.setAdapter(lightalveAdapter);
			// Positions match lightalve: 0 for the first version option, 1 for the second, which
			// shows the frequency row.
			lightalver.setSelection(lightalve);
			
			lightalver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {			    	
			    	// Toggles the default-frequency row in step with the version choice, then
			    	// saves both the version and the current frequency.
			    	if(position == 0){
			    		layoutdef.setVisibility(View.GONE);	
			    		
			    	}else{
			    		layoutdef.setVisibility(View.VISIBLE);
			    	}
				    	confirmset();
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {
			    	
			    }

			});
			
			
			lightaldef = (Spinner) findViewById(R.id.mlight_def);
			//default light frequency
			ArrayList<String> lightadfdef = new ArrayList<String>();
			lightadfdef.add("90 Hz : Good feelings, security, well-being, balancing");
			lightadfdef.add("250 Hz : Elevate and revitalize");
			lightadfdef.add("800 Hz : Commonly used \"cure-all\" Rife Frequency");

			
			ArrayAdapter<String> lightalverdef = new ArrayAdapter<String>(
			this, android.R.layout.simple_spinner_item, lightadfdef) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			   return super.getView(position, convertView, parent);
			  }
			@Override
			public View getDropDownView(int position, View convertView,
			  ViewGroup parent) {
			  return super.getDropDownView(position, convertView, parent);
			   }
			};
			
			lightalverdef.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			lightaldef.setAdapter(lightalverdef);
			// Exact float comparison works because only 90, 250 or 800 are ever saved; for
			// example, stored 250 selects position 1, which confirmset maps back to 250.
			if(lightaldefv == 90){
				lightaldef.setSelection(0);
			}else if(lightaldefv == 250){
				lightaldef.setSelection(1);	
			}else if(lightaldefv == 800){
			    lightaldef.setSelection(2);		
			}
			
			lightaldef.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {			    	
			    	confirmset();
			    	
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {

			    }

			});
			
			
			//Wstar spin
			wstarlist  =(Spinner) findViewById(R.id.mstar_sec);        
			ArrayAdapter<String> wstarAdapter = new ArrayAdapter<String>(
			this, android.R.layout.simple_spinner_item, listName) {
				
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			   return super.getView(position, convertView, parent);
			  }
			@Override
			public View getDropDownView(int position, View convertView,
			  ViewGroup parent) {
			  return super.getDropDownView(position, convertView, parent);
			  }
			};
			
			// Same name lookup as the mscan spinner, using the shared listName.
			int spinnerPositionwstar = wstarAdapter.getPosition(wstar);
			wstarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			wstarlist.setAdapter(wstarAdapter);
			
			if(spinnerPositionwstar != 0){
				wstarlist.setSelection(spinnerPositionwstar);	
			}
		
			wstarlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {			    	
			    	confirmset();
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {

			    }

			});
			
			//Nstar spin
			nstarlist  =(Spinner) findViewById(R.id.nstar_sec);        
			ArrayAdapter<String> nstarAdapter = new ArrayAdapter<String>(
			this, android.R.layout.simple_spinner_item, listName) {
				
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			   return super.getView(position, convertView, parent);
			  }
			@Override
			public View getDropDownView(int position, View convertView,
			  ViewGroup parent) {
			  return super.getDropDownView(position, convertView, parent);
			  }
			};
			
			int spinnerPositionnstar = nstarAdapter.getPosition(nstar);
			nstarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			nstarlist.setAdapter(nstarAdapter);
			
			if(spinnerPositionnstar != 0){
				nstarlist.setSelection(spinnerPositionnstar);	
			}
		
			nstarlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {			    	
			    	confirmset();
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {

			    }

			});
			
			
			//Mwand spin
			mwlist  =(Spinner) findViewById(R.id.mwand_sec);        
			ArrayAdapter<String> mwandAdapter = new ArrayAdapter<String>(
			this, android.R.layout.simple_spinner_item, listName) {
				
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			   return super.getView(position, convertView, parent);
			  }
			@Override
			public View getDropDownView(int position, View convertView,
			  ViewGroup parent) {
			  return super.getDropDownView(position, convertView, parent);
			  }
			};
			
			int spinnerPositionmwand = mwandAdapter.getPosition(mwand);
			mwandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mwlist.setAdapter(mwandAdapter);
			
			if(spinnerPositionmwand != 0){
				mwlist.setSelection(spinnerPositionmwand);	
			}
		
			mwlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {			    	
			    	confirmset();
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {

			    }

			});
			
			
			//pl panel spin
			lplist  =(Spinner) findViewById(R.id.lpanel_sec);        
			ArrayAdapter<String> lpanelAdapter = new ArrayAdapter<String>(
			this, android.R.layout.simple_spinner_item, listName) {
				
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			   return super.getView(position, convertView, parent);
			  }
			@Override
			public View getDropDownView(int position, View convertView,
			  ViewGroup parent) {
			  return super.getDropDownView(position, convertView, parent);
			  }
			};
			
			int spinnerPositionlpanel = lpanelAdapter.getPosition(lpanel);
			lpanelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			lplist.setAdapter(lpanelAdapter);
			
			if(spinnerPositionlpanel != 0){
				lplist.setSelection(spinnerPositionlpanel);	
			}
		
			lplist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {			    	
			    	confirmset();
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {

			    }

			});
			
			//gplate spin
			gplist  =(Spinner) findViewById(R.id.gplate_sec);        
			ArrayAdapter<String> gplateAdapter = new ArrayAdapter<String>(
			this, android.R.layout.simple_spinner_item, listName) {
				
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			   return super.getView(position, convertView, parent);
			  }
			@Override
			public View getDropDownView(int position, View convertView,
			  ViewGroup parent) {
			  return super.getDropDownView(position, convertView, parent);
			  }
			};
			
			int spinnerPositiongplate = gplateAdapter.getPosition(gplate);
			gplateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			gplist.setAdapter(gplateAdapter);
			
			if(spinnerPositiongplate != 0){
				gplist.setSelection(spinnerPositiongplate);	
			}
		
			gplist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {			    	
			    	confirmset();
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {

			    }

			});
			
			langlists  =(Spinner) findViewById(R.id.language_l);
			ArrayList<String> languagelist = new ArrayList<String>();
			languagelist.add(getResources().getString(R.string.english));
			languagelist.add(getResources().getString(R.string.chinesetrd));
			languagelist.add(getResources().getString(R.string.japanese));
			languagelist.add(getResources().getString(R.string.russian));
			languagelist.add(getResources().getString(R.string.hungarian));
			languagelist.add(getResources().getString(R.string.vietname));
			languagelist.add(getResources().getString(R.string.chinesesim));

			ArrayAdapter<String> laguageAdapter = new ArrayAdapter<String>(
			this, android.R.layout.simple_spinner_item, languagelist) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			   return super.getView(position, convertView, parent);
			  }
			@Override
			public View getDropDownView(int position, View convertView,
			  ViewGroup parent) {
			  return super.getDropDownView(position, convertView, parent);
			   }
			};

			laguageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			langlists.setAdapter(laguageAdapter);
			// The entry order matches the locale chain above, so the stored index selects the
			// language currently in use.
			langlists.setSelection(lang);
			
			//change language interface
			langlists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {	
			    	// Spinners also report their first selection, which saves the settings but
			    	// returns 0 while the position still equals lang; only a real change returns
			    	// 1.
			    	int togglechange = confirmset();
			    	
			    	if (togglechange == 1){
			    		//reload database library.db
				    	dialog.show();
				        // Reset before the two copies so that a failure left over from an earlier
				        // attempt does not stop this one.
				        dbreloadfailed = false;
				        checkDatabase();
				        checkdefaultlist();
				        // If either copy failed, the popup is dropped and the screen stays open
				        // without navigating.
				        if (dbreloadfailed) {
				        	dialog.dismiss();
				        	return;
				        }
				        ///go to next page
				        
						Handler handler = new Handler();
						// Waits five seconds with the popup showing, then closes this screen and
						// opens DBLibrarySyncGroup; the new language takes effect there because
						// onCreate elsewhere reads the saved index again.
						handler.postDelayed(new Runnable() {
						    @Override
						    public void run() {
						    	finish();	
						    	Intent intent = new Intent(MainSetting.this, DBLibrarySyncGroup.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                				startActivity(intent);
						    }
						}, 5000);
			    		
			    		
			    		
			    	}
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView) {

			    }

			});
			
			//Turn on Device remind pupup for scanner and mlightalchemy
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        // Prompt offered only when both a scanner and a light device are set up; its start
	        // button opens LightAlParingSetup without finishing this screen.
	        builder.setTitle(getResources().getString(R.string.app_name));;
	        builder.setMessage(getResources().getString(R.string.turnonmscan));
	        builder.setPositiveButton(getResources().getString(R.string.start), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	Intent intent = new Intent(MainSetting.this,LightAlParingSetup.class);
	    				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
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
	        
	        LinearLayout turnonmscan  = (LinearLayout)findViewById(R.id.scanref_lay);
	        Button paring_button = (Button)findViewById(R.id.paring);
	        
	        // The row is hidden, and the button left without a listener, unless mscanac and
	        // mlightac are both non-zero and both device names differ from "No device".
	        if (mscanac==0 || mscan.equals("No device")){
	        	turnonmscan.setVisibility(View.GONE);
	        }else if(mlightac==0 || mlight.equals("No device")){
	        	turnonmscan.setVisibility(View.GONE);
	        }else{
	        paring_button.setOnClickListener(new Button.OnClickListener(){
		     	public void onClick(View v) {		
		     		
		     		alert.show();
		    	    
		    	}
		    });
	        }
	        
	        Button dbref_button = (Button)findViewById(R.id.dbref);
	        
 	      // Same reload path as a language change: the popup is shown, both databases are
 	      // overwritten, and after five seconds the app moves to DBLibrarySyncGroup, unless a copy
 	      // failed.
 	      dbref_button.setOnClickListener(new Button.OnClickListener(){
		     	public void onClick(View v) {	
		     		
		     		dialog.show();
		     		
		     		//database
			        dbreloadfailed = false;
			        checkDatabase();
			        checkdefaultlist();
			        if (dbreloadfailed) {
			        	dialog.dismiss();
			        	return;
			        }
		     		
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					    	finish();	
					    	Intent intent = new Intent(MainSetting.this, DBLibrarySyncGroup.class);
							overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
            				startActivity(intent);
					    }
					}, 5000);
		     		
		    	    
		    	}
		    });
		
        
        
		
        //back to landing page
    	ImageButton settingButt = (ImageButton) findViewById(R.id.imageButton1);
        // Each navigation button finishes this screen before starting its target, so this screen
        // is not kept behind the new one.
        settingButt.setOnClickListener(new ImageButton.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	finish();
 				Intent intent = new Intent(MainSetting.this, MainLanding.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
 				startActivity(intent);
            }});
	       	
    	//MainActivity
    	ImageButton settingButt2 = (ImageButton) findViewById(R.id.imageButton2);
    	// Same pattern as the landing button, leading to MainActivity.
    	settingButt2.setOnClickListener(new ImageButton.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	finish();
				Intent intent = new Intent(MainSetting.this, MainActivity.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);
            }});
    	
    	//SessionProfile
    	ImageButton settingButt3 = (ImageButton) findViewById(R.id.imageButton3);
    	// Same pattern, leading to SessionProfile.
    	settingButt3.setOnClickListener(new ImageButton.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	finish();
				Intent intent = new Intent(MainSetting.this, SessionProfile.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);
            }});
    
    	//Session
    	ImageButton settingButt4 = (ImageButton) findViewById(R.id.imageButton4);
    	// Same pattern, leading to Session.
    	settingButt4.setOnClickListener(new ImageButton.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	finish();
				Intent intent = new Intent(MainSetting.this, Session.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);
            }});
    	
    	//MainCenterInfo
    	ImageButton settingButt5 = (ImageButton) findViewById(R.id.imageButton5);
    	// Same pattern, leading to MainCenterInfo.
    	settingButt5.setOnClickListener(new ImageButton.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	finish();
				Intent intent = new Intent(MainSetting.this, MainCenterInfo.class);
				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
				startActivity(intent);
            }});
        
    }
	
	// Stores the current selections; returns 1 if the language was changed
	private int confirmset(){
        
		// Needs every spinner and both text fields to be assigned, which holds only once onCreate
		// has finished. Every call writes all keys, so a change to one control also saves the
		// current state of every other control.
		int tempscanop=scanoptionspin.getSelectedItemPosition();
        // Reverses the display mapping from onCreate: position 1 is saved as 2, so a stored 1
        // never comes from this code.
        if (tempscanop == 1){
        	 tempscanop = 2;  
        }
        int tempmode = modespin.getSelectedItemPosition();
        int templevel = scandepthspin.getSelectedItemPosition();       

		int templang = langlists.getSelectedItemPosition();  
		
		int mscandropop = mscanlist.getSelectedItemPosition();
		// The device spinners share listName, so the saved text is a paired device's name or "No
		// device", which the getPosition lookups in onCreate match on the next visit.
		String tmpmscan = mscanlist.getItemAtPosition(mscandropop).toString();
		
		int mlightdropop = mlightlist.getSelectedItemPosition();
		String tmpmlight = mlightlist.getItemAtPosition(mlightdropop).toString();
		
		

		
		int lightalvedropop = lightalver.getSelectedItemPosition();
		
		int lightaldedropop = lightaldef.getSelectedItemPosition();
		// A position other than 0..2 would leave 0, which onCreate treats as no match and shows as
		// the first entry.
		float tmpldef=0; // 0: 90Hz   1: 250Hz : 2: 800Hz
        if (lightaldedropop == 0){ 
        	tmpldef = 90;
        }else if(lightaldedropop == 1){
        	tmpldef = 250;	
        }else if(lightaldedropop == 2){
		    tmpldef = 800;		
		}
		
		
		
		int wsdropop = wstarlist.getSelectedItemPosition();
		String tmpwstar = wstarlist.getItemAtPosition(wsdropop).toString();
		
		int nsdropop = nstarlist.getSelectedItemPosition();
		String tmpnstar = nstarlist.getItemAtPosition(nsdropop).toString();
		
		int msdropop = mwlist.getSelectedItemPosition();
		String tmpmwand = mwlist.getItemAtPosition(msdropop).toString();
		
		int lpdropop = lplist.getSelectedItemPosition();
		String tmplpanel = lplist.getItemAtPosition(lpdropop).toString();
		
		int gpdropop = gplist.getSelectedItemPosition();
		String tmpgplate = gplist.getItemAtPosition(gpdropop).toString();
		
		
			
		int tempingnalof; 
		// Integer.parseInt throws NumberFormatException for text that is not a plain integer or is
		// outside the int range. Such text and an empty field are treated as 0.
		if(!sigoff.getText().toString().isEmpty()){
		 try {
		  tempingnalof = Integer.parseInt(sigoff.getText().toString());
		 } catch (NumberFormatException e) {
		  tempingnalof = 0;
		 }
		}else{
		 tempingnalof = 0;
		}
		
		int numofscan; 
		// Empty or non-integer text saves 64, the same as the default in onCreate; an integer that
		// parses, such as 0 or -3, is saved without any range check.
		if(!scnlimit.getText().toString().isEmpty()){
			try {
				numofscan = Integer.parseInt(scnlimit.getText().toString());
			} catch (NumberFormatException e) {
				numofscan = 64;
			}
		}else{
			numofscan = 64;
		}
		

		// Clamps the cut-off: for example, "150" is saved as 100, "-5" as 0, and "abc" reaches
		// here already as 0.
		if (tempingnalof > 100){
		tempingnalof = 100;
		}
		
		if (tempingnalof < 0){
		tempingnalof = 0;
		}
        
		
		// commit writes synchronously, so the values are stored before a caller such as the
		// language handler goes on to reload the databases.
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).edit();	
		editor.putInt("scanoption", tempscanop);
		editor.putInt("levelscan", templevel);
		editor.putInt("numscn", numofscan);
		editor.putInt("language", templang);
		editor.putInt("sig", tempingnalof);
		editor.putInt("color", color);
		editor.putInt("mode", tempmode);
		
		editor.putString("mscan", tmpmscan);
		editor.putString("mlight", tmpmlight);
		
		editor.putInt("lightalver", lightalvedropop);
		editor.putFloat("lightaldefv", tmpldef);
		
		
		editor.putString("wstar", tmpwstar);
		editor.putString("nstar", tmpnstar);
		editor.putString("mwand", tmpmwand);
		editor.putString("lpanel", tmplpanel);
		editor.putString("gplate", tmpgplate);
		
		editor.commit();	
		
		
		// lang is never updated after onCreate, so once the language has changed, every later save
		// on this screen returns 1.
		if(templang != lang){
			return 1;
		}else{
			return 0;
		}
	
	}
	
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	      // The back key finishes this screen and opens MainLanding; the event is still passed on
	      // to the superclass.
	      if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		finish();
	    		overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
	    	    startActivity(new Intent(MainSetting.this, MainLanding.class));    		
	      }
	    return super.onKeyDown(keyCode, event);	  
	  }


	/**
	 * Replaces the library database with the bundled asset of the same name. The helper is opened
	 * and closed first so the database file exists at the target path, and then its bytes are
	 * overwritten with the asset. A failure sets dbreloadfailed rather than throwing.
	 */
	private void checkDatabase() {

	     //overwrite library db with the bundled asset
	     String filepath = getDatabasePath("library").getPath();
		    
		    	// Opening a writable database creates the file if it is missing; closing both the
		    	// database and the helper before the raw overwrite keeps no open connection on the
		    	// file.
		    	library_helper = new DbHelperLibrary(this);
				library_sql = library_helper.getWritableDatabase();
				library_sql.close();
				library_helper.close();


			    InputStream myInput;

			    try {
			            // Open your local db as the input stream
			            myInput = getAssets().open("library");

			            // Path to the just created empty db
			            String outFileName = filepath;

			            // Open the empty db as the output stream
			            OutputStream myOutput = new FileOutputStream(outFileName);

			            // Transfer bytes from the inputfile to the outputfile
			            // The asset is copied in chunks until the end of the stream. On an
			            // IOException the trace is printed and the copy stops, so the file may be
			            // left partly written.
			            byte[] buffer = new byte[1024];
			            int length;
			            // read returns -1 at the end of the stream, so the loop ends there, and
			            // each pass writes only the bytes actually read.
			            while ((length = myInput.read(buffer)) > 0) {
			            	myOutput.write(buffer, 0, length);
			            }
			            myInput.close();
			            // Close the streams
			            myOutput.close();

			            } catch (FileNotFoundException e) {
			                  e.printStackTrace();
			                  // A missing asset or a target that cannot be opened counts as a
			                  // failed reload; the callers then dismiss the popup and stay on this
			                  // screen.
			                  dbreloadfailed = true;
			              } catch (IOException e) {
			                   e.printStackTrace();
			                   dbreloadfailed = true;
			              }
			}
	
	/**
	 * Same steps as checkDatabase, applied to the defplaylist database and asset. It runs after
	 * checkDatabase and shares the dbreloadfailed flag, so a failure in either one blocks the
	 * navigation.
	 */
	private void checkdefaultlist() {

	     //overwrite defplaylist db with the bundled asset
	     String filepath = getDatabasePath("defplaylist").getPath();
	     // As in checkDatabase, the helper creates the file before the asset's bytes are written
	     // over it.
	     defplaylist_helper = new DbHelperDefPlaylist(this);
     	defplaylist_db = defplaylist_helper.getWritableDatabase();
   	 	defplaylist_db.close();
     	defplaylist_helper.close();  	


     InputStream myInput;

     try {
             // Open your local db as the input stream
     		myInput = getAssets().open("defplaylist");
             // Path to the just created empty db
             String outFileName = filepath;

             // Open the empty db as the output stream
             OutputStream myOutput = new FileOutputStream(outFileName);

             // Transfer bytes from the inputfile to the outputfile
             // Copied in chunks until the end of the stream, as in checkDatabase.
             byte[] buffer = new byte[1024];
             int length;
             while ((length = myInput.read(buffer)) > 0) {
                 myOutput.write(buffer, 0, length);
             }
             myInput.close();
             // Close the streams
             myOutput.close();

             } catch (FileNotFoundException e) {
                   e.printStackTrace();
                   // Sets the shared failure flag; it never clears it, so a failure from
                   // checkDatabase is kept.
                   dbreloadfailed = true;
               } catch (IOException e) {
                    e.printStackTrace();
                    dbreloadfailed = true;
               }
	}
    
}
