/*
 * Lets the user pick an RGB colour with three seek bars or three number fields, paints the screen
 * background in that colour and, once a Bluetooth serial link to the saved light is up, sends it
 * as "H#RRGGBB". The red, green and blue fields are shared state. A bar move writes its value into
 * the matching text field, and each field edit clamps the value to 0..255, repaints, then after a
 * 500 ms pause moves the bar and sends the colour. Sending only happens once connectstat is 1.
 * Leaving while connected first sends black, drops the link and waits before switching activity,
 * and a name dialog stores the current colour as a row in customs_light.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LightAlCustomManual extends Activity implements SeekBar.OnSeekBarChangeListener {
   
	private RelativeLayout bgElement;
    private BluetoothSPP bt;
    private Dialog dialog;
    /**
     * Stays 0 until onDeviceConnected sets it to 1, and nothing sets it back, so a later link drop
     * leaves it at 1; every send and the delayed shutdown path check it.
     */
    private int connectstat = 0;
    
    /**
     * Current channel values in 0..255, written by the text watchers and the seek bars and read by
     * the background paint, sendhex and lightpreset.
     */
    private int red;
	private int green;
	private int blue;
	private EditText EditView_n1;
	private EditText EditView_n2;
	private EditText EditView_n3;
	private SeekBar redseekbar = null;
	private SeekBar greenseekbar = null;
	private SeekBar blueseekbar = null;
	/**
	 * One debounce timer shared by all three fields, so a keystroke in any field cancels a send
	 * still pending from another field.
	 */
	private Timer timer; 
	/**
	 * Passed to autoConnect; the literal "No device" means none is set, in which case bt is never
	 * created, so clearblu tests this same string before touching bt.
	 */
	private String mlight;
	/**
	 * Stays 0 until the activity leaves through a button or Back; while it is 0, onPause finishes
	 * the activity.
	 */
	private int getback = 0;
	private InputMethodManager imm;
	private AlertDialog alertname;
	private String savename;
	private DbHelperSession session_helper;
    private SQLiteDatabase session_db;
	private int lang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		
		// Both values come from the "setting" preferences; the default "No device" routes onCreate
		// to the toast branch instead of connecting.
		mlight = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).getString("mlight", "No device");
		lang = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE).getInt("language",0);
		// Maps the stored index to a locale: 0 English, 1 zh-TW, 2 Japanese, 3 ru-RU, 4 hu-HU, 5
		// vi-VN, 6 Chinese; any other index leaves the locale as the new Configuration holds it.
		Configuration config = new Configuration();
		if(lang==0) {
			config.locale = Locale.ENGLISH;
		}
		else if(lang==1) {
			config.locale = new Locale("zh","TW");
		}
		 else if(lang==2) {
		 	config.locale = Locale.JAPANESE;
		 }
		else if(lang==3) {
			config.locale = new Locale("ru","RU");
		}
		else if(lang==4) {
			config.locale = new Locale("hu","HU");
		}
		else if(lang==5) {
			config.locale = new Locale("vi","VN");
		}
		else if(lang==6) {
			config.locale = Locale.CHINESE;
		}

        // Applied before setContentView so the layout and the getString calls below resolve in the
        // chosen language.
        getResources().updateConfiguration(config, null);	
		
        setContentView(R.layout.activity_mlightshow);

        bgElement = (RelativeLayout) findViewById(R.id.lightshowxml);
		
        // dialog loading start
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // dialog loading end
      
        if(mlight.equals("No device")){
      	  	Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce),Toast.LENGTH_LONG).show();
      	  	dialog.dismiss();
        }
		else{
            bt = new BluetoothSPP(this);
			bt.setupService();
			bt.startService(false);
			bt.autoConnect(mlight);
			// On connect hides the dialog, marks the link usable and keeps the screen on; on
			// failure drops the service through clearblu and shows a toast; a disconnect does
			// nothing.
			bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
			    public void onDeviceConnected(String name, String address) {
			        dialog.dismiss();
					connectstat = 1;
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			    }
	
			    public void onDeviceDisconnected() {
			    }
	
			    public void onDeviceConnectionFailed() {
			    	dialog.dismiss();
			    	clearblu();
			    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight),Toast.LENGTH_SHORT).show();

			    }
			});
		}
     
        // Alert save preset
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(R.string.elementname));
 
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setHint(getResources().getString(R.string.inoutelementnamem));
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
 
		// An empty name falls back to "Custom Light"; the input is cleared after saving because
		// the same dialog and EditText are reused for every save.
		builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
		        savename = input.getText().toString();
		        if(savename.matches("")){
	        		savename = "Custom Light";
	        	}
	        	
		        lightpreset(savename);
		        input.setText("");
			}
			});
 
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
		    }		    		 
		    });		 	
		// end Alert save preset
		alertname = builder.create();
        
        // click navigation button
        ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton1);
        
        imageButton.setOnClickListener(new View.OnClickListener() {
 
			@Override
 			public void onClick(View v) {
				// Connected exit: shows the dialog, sends black, after 1500 ms stops the link, and
				// after another 2000 ms leaves, about 3.5 s in all, so the light goes dark before
				// the link closes.
				if(connectstat == 1){
					dialog.show();
					
					bt.send("H#000000");
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run(){ 
							clearblu();
							new Handler().postDelayed(new Runnable(){
								@Override
								public void run(){
									dialog.dismiss();
									getback = 2;
									finish();
									overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
									startActivity(new Intent(LightAlCustomManual.this, MainLanding.class));
								}					
							}, 2000);
						}					
					}, 1500);
				}
				else{
					// Not connected, so there is no link to close and the activity leaves at once.
					getback = 2;
					finish();
					overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
					startActivity(new Intent(LightAlCustomManual.this, MainLanding.class));
				}
			}
        });
        // Navigation button end
        
        // Navigation button
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
        
        imageButton2.setOnClickListener(new View.OnClickListener() {
 
			@Override
 			public void onClick(View v) {
				// Same shutdown sequence as the first button, but the target is MainActivity.
				if(connectstat == 1){
					dialog.show();
					
					bt.send("H#000000");
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run(){ 
							clearblu();
							new Handler().postDelayed(new Runnable(){
								@Override
								public void run(){
									dialog.dismiss();
									getback = 2;
									finish();
									overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
									startActivity(new Intent(LightAlCustomManual.this, MainActivity.class));
								}					
							}, 2000);
						}					
					}, 1500);
				}
				else{
					getback = 2;
					finish();
					overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
					startActivity(new Intent(LightAlCustomManual.this, MainActivity.class));
				}
			}
        });
        // Navigation button end
        
        // Navigation button
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.imageButton3);
        
        imageButton3.setOnClickListener(new View.OnClickListener() {
 
            @Override
	      	public void onClick(View v) {
	        	// Same shutdown sequence again, targeting LightAlMain, the same screen the Back
	        	// key returns to.
	        	if(connectstat == 1){
	    			dialog.show();
	    			
	    			bt.send("H#000000");
	    			new Handler().postDelayed(new Runnable(){
	    				@Override
	    				public void run(){ 
	    					clearblu();
	    					new Handler().postDelayed(new Runnable(){
								@Override
								public void run(){
									dialog.dismiss();
									getback = 2;
		    						finish();
									overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
									startActivity(new Intent(LightAlCustomManual.this, LightAlMain.class));
								}					
							}, 2000);
						}					
					}, 1500);
				}
				else{
					getback = 2;
					finish();
					overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
					startActivity(new Intent(LightAlCustomManual.this, LightAlMain.class));
				}
		    }
        });
        // Navigation button end
        
        // Save button
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.imageButton4);
        
        imageButton4.setOnClickListener(new View.OnClickListener() {
  
             @Override
             public void onClick(View v) {
                  
            	 // The colour saved is whatever red, green and blue hold when Save is pressed in
            	 // the dialog, not when it opens.
            	 alertname.show();

             }
        });
        // Save button end
        
        // Color value fields
        EditView_n1 = (EditText)findViewById(R.id.showred);
        EditView_n1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Each keystroke cancels the pending send, so only the last edit within 500 ms
				// reaches the light.
				if (timer != null)
					timer.cancel();
			}
			
			@Override
			public void afterTextChanged(final Editable s) {

				// Empty text counts as 0 for the background colour; digits too long for an int
				// count as the maximum.
				String value = "0";

				if (s.toString() != null && !s.toString().isEmpty()) {
					value = s.toString();
				}
				try {
					red = Integer.valueOf(value);
				} catch (NumberFormatException e) {
					red = 255;
				}
				// Example: typing 300 parses to 300 and is clamped to 255 here.
				if (red > 255) {
					red = 255;					
				}
				if (red < 0) {
					red = 0;
				}
			
				// Packs the channels into an opaque ARGB int: red 255, green 128, blue 0 gives
				// 0xFF000000 + 0xFF0000 + 0x8000 + 0 = 0xFFFF8000.
				bgElement.setBackgroundColor(0xff000000 + red * 0x10000 + green * 0x100 + blue);
				// A fresh Timer per edit, since the previous one was cancelled in onTextChanged
				// and a cancelled Timer cannot schedule again.
				timer = new Timer();
				timer.schedule(new TimerTask() {     
					public void run() {
						// An empty field has already painted its channel as 0, but neither the bar
						// nor the light is updated for it.
						if (s.toString().length() == 0) {

						} else {
							// Moving the bar calls onProgressChanged, which rewrites the field
							// with the clamped number, so typed 300 becomes 255; that rewrite runs
							// this watcher again, and since the bar already holds 255 no further
							// progress change follows.
							redseekbar.setProgress(red);
							if(connectstat == 1){
								// The send carries all three current channels, not just the one
								// edited.
								sendhex();
							}
						}
					}
				}, 500);
			}
		});
        
        EditView_n2 = (EditText)findViewById(R.id.showgreen);
        // Green watcher, same clamping, debounce and bar update as the red one.
        EditView_n2.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (timer != null)
					timer.cancel();
			}
			
			@Override
			public void afterTextChanged(final Editable s) {

				String value = "0";

				if (s.toString() != null && !s.toString().isEmpty()) {
					value = s.toString();
				}
				try {
					green = Integer.valueOf(value);
				} catch (NumberFormatException e) {
					green = 255;
				}
				if (green > 255) {
					green = 255;	
				}
				if (green < 0) {
					green = 0;
				}
			
				bgElement.setBackgroundColor(0xff000000 + red * 0x10000 + green * 0x100 + blue);
				timer = new Timer();
				timer.schedule(new TimerTask() {     
					public void run() {
						if (s.toString().length() == 0) {

						} else {
							greenseekbar.setProgress(green);
							if(connectstat == 1){
								sendhex();
							}
						}
					}
				}, 500);
			}
		});
        
        EditView_n3 = (EditText)findViewById(R.id.showblue);
        // Blue watcher, same clamping, debounce and bar update as the red one.
        EditView_n3.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (timer != null)
					timer.cancel();
			}
			
			@Override
			public void afterTextChanged(final Editable s) {

				String value = "0";

				if (s.toString() != null && !s.toString().isEmpty()) {
					value = s.toString();
				}
				try {
					blue = Integer.valueOf(value);
				} catch (NumberFormatException e) {
					blue = 255;
				}
				if (blue > 255) {
					blue = 255;
				}
				if (blue < 0) {
					blue = 0;
				}
			
				bgElement.setBackgroundColor(0xff000000 + red * 0x10000 + green * 0x100 + blue);
				timer = new Timer();
				timer.schedule(new TimerTask() {     
					public void run() {
						if (s.toString().length() == 0) {

						} else {
							blueseekbar.setProgress(blue);
							if(connectstat == 1){
								sendhex();
							}
						}
					}
				}, 500);
			}
		});
        
        redseekbar = (SeekBar) findViewById (R.id.redbar);
        // A maximum of 255 makes bar positions equal channel values directly.
        redseekbar.setMax(255);
        
        greenseekbar = (SeekBar) findViewById (R.id.greenbar);
        greenseekbar.setMax(255);
        
        blueseekbar = (SeekBar) findViewById (R.id.bluebar); 
        blueseekbar.setMax(255);
        
        // The activity is the listener for all three bars and tells them apart by view id in
        // onProgressChanged.
        redseekbar.setOnSeekBarChangeListener(this);
        greenseekbar.setOnSeekBarChangeListener(this);
        blueseekbar.setOnSeekBarChangeListener(this);

	}

	/**
	 * Stops and disconnects the Bluetooth service; guarded on mlight because bt exists only when a
	 * device was set.
	 */
	public void clearblu(){
		if(!mlight.equals("No device")){
			bt.stopService();
			bt.disconnect();
		}
	}
	
    @Override
    public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer keeps a debounced send from firing after the activity is gone.
		clearblu();
		if (timer != null)
			timer.cancel();
    }
        
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back gets the same shutdown sequence as the LightAlMain button: black, disconnect, then
		// switch after about 3.5 s when connected.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if(connectstat == 1){
				dialog.show();
				
				bt.send("H#000000");
				
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run(){ 
						clearblu();
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run(){
								dialog.dismiss();
								getback = 2;
								finish();
								overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
								startActivity(new Intent(LightAlCustomManual.this, LightAlMain.class));
							}					
						}, 2000);
					}					
				}, 1500);
			}
			else{
				getback = 2;
				finish();
				overridePendingTransition(R.anim.slide_up_info,R.anim.no_change);
				startActivity(new Intent(LightAlCustomManual.this, LightAlMain.class));
			}

			// Returns true so the default Back handling does not also finish the activity before
			// the delayed steps run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs for both drags and setProgress calls, since fromUser is ignored. It only writes the
	 * field; the field's watcher then repaints and schedules the debounced send.
	 */
	public void onProgressChanged(SeekBar seekBar, final int progress,
			boolean fromUser) {

				switch (seekBar.getId()) {
				case R.id.redbar:
					EditView_n1.setText(String.valueOf(progress));
					red = progress;
					break;
	
				case R.id.greenbar:
					EditView_n2.setText(String.valueOf(progress));
					green = progress;
					break;
	
				case R.id.bluebar:
					EditView_n3.setText(String.valueOf(progress));
					blue = progress;
					break;
			}	
	
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Pads each channel to two hex digits and upper-cases the result, so red 10, green 200, blue 5
	 * become "0a", "c8", "05" and the light receives "H#0AC805".
	 */
	private void sendhex() {
		String cl1, cl2, cl3;
		
		if (red < 16) {
			cl1 = "0" + Integer.toHexString(red);
		} else {
			cl1 = Integer.toHexString(red);
		}
		
		if (green < 16) {
			cl2 = "0" + Integer.toHexString(green);
		} else {
			cl2 = Integer.toHexString(green);
		}
		if (blue < 16) {
			cl3 = "0" + Integer.toHexString(blue);
		} else {
			cl3 = Integer.toHexString(blue);
		}
		
		String hex = "#"+cl1+cl2+cl3;
		String allhex = hex.toUpperCase();
		
		bt.send("H"+allhex);
	}
	
	/**
	 * Builds the same "#RRGGBB" string as sendhex, without the H prefix, and inserts it with the
	 * given name and strobe 0 as a new row in customs_light, opening a fresh helper and closing
	 * the database after the insert.
	 */
	private void lightpreset(String myname){		
		String cl1, cl2, cl3;
		
		if (red < 16) {
			cl1 = "0" + Integer.toHexString(red);
		} else {
			cl1 = Integer.toHexString(red);
		}
		
		if (green < 16) {
			cl2 = "0" + Integer.toHexString(green);
		} else {
			cl2 = Integer.toHexString(green);
		}
		if (blue < 16) {
			cl3 = "0" + Integer.toHexString(blue);
		} else {
			cl3 = Integer.toHexString(blue);
		}
		
		String hex = "#"+cl1+cl2+cl3;
		String allhex = hex.toUpperCase();
		
		session_helper = new DbHelperSession(this);
        session_db = session_helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", myname);
        values.put("color", allhex);
        values.put("strobe", 0);

        session_db.insert("customs_light", null, values);
        session_db.close();
        
        Toast.makeText(getApplicationContext(), myname + getResources().getString(R.string.issave),Toast.LENGTH_LONG).show();
        // Hides the soft keyboard opened for the name field.
        imm.hideSoftInputFromWindow(alertname.getWindow().getDecorView().getWindowToken(), 0);
	}
	
	/**
	 * Any pause not caused by the activity's own exits, where getback is still 0, ends the
	 * activity, so returning to it starts a new connection from onCreate.
	 */
	protected void onPause() {
		super.onPause();
		if(getback == 0){
			finish();
		}
	}
	
}
