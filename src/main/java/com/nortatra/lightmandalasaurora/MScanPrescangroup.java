/*
 * Runs a Bluetooth-driven random prescan and hands its tally to another screen. onCreate reads the
 * saved settings, applies a locale and connects to the saved device with BluetoothSPP. On connect,
 * scanoption and levelscan choose one of four data listeners. The device's G, B and R messages set
 * scanstatus, and one listener starts an AsyncTask that draws random entries of elementsarr into
 * mapall, either one count per draw or through Fibonacci-sized batches. When the loop ends,
 * onPostExecute stops Bluetooth, sorts the entries by count and starts the activity named by the
 * "actreturn" extra. Every exit must set getback to 2 before finishing, because onPause kills the
 * process while getback is 0.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MScanPrescangroup extends Activity {
	/**
	 * Serial Bluetooth link. onCreate builds and connects it, a scan method attaches the data
	 * listener, and clearblu stops it.
	 */
	private BluetoothSPP bt;
	/**
	 * Saved device value passed to autoConnect. The default "No device" makes the back paths skip
	 * clearblu.
	 */
	private String mscan;
	/**
	 * Candidate strings from the "listtoprea" extra. Each draw picks one index uniformly, so a
	 * string listed twice is twice as likely.
	 */
	private String[] elementsarr;
	/**
	 * Sample counter shared between the data listener, which reads it, and the background task,
	 * which increments it. scanstarted marks that a scan task has started.
	 */
	private volatile int i=1;
	private boolean scanstarted=false;
	/**
	 * Result tally of element to accumulated count, filled by the background loop and read in
	 * onPostExecute.
	 */
	private Map<String, Integer> mapall = new HashMap<String, Integer>();
	/**
	 * Counts as strings, filled in onPostExecute in the same order as the sorted keys, so entry j
	 * is the count of key j.
	 */
	private ArrayList<String> indexkeylist = new ArrayList<String>();
	/**
	 * Counts for the current Fibonacci batch only. fiboscan clears it after folding the batch
	 * winner into mapall.
	 */
	private Map<String, Integer> mapfibo = new HashMap<String, Integer>();
	/**
	 * fiboint counts draws in the current batch and fobovalue is that batch's target size. fibo1
	 * and fibo2 hold the last two Fibonacci numbers. scanoption and levelscan select the scan mode
	 * in the connect callback.
	 */
	private int fiboint=0,fibo1=0,fibo2=1,fobovalue=1,scanoption,levelscan;
	/**
	 * Last status letter from the device. It starts at "R" so no loop draws before the device
	 * reports. It is volatile because the listener writes it while the background loop reads it.
	 */
	private volatile String scanstatus="R";
	// The running scan loop, cancelled when the screen is destroyed.
	private AsyncTask<String, Void, Void> scantask;
	/**
	 * Chooses the activity that receives the result. A value outside the six handled ones still
	 * finishes this screen but starts nothing.
	 */
	private String returnvalue;
	/**
	 * Counts messages that are not G, B or R. Valid messages never reset it, so 100 unrecognised
	 * messages in total, not in a row, abort the scan.
	 */
	private int noresponse=0;
	private RelativeLayout layout;
	private TextView status;
	private Dialog dialog;
	/**
	 * lightalve picks between the two light screens for "mlight". getback 0 means onPause kills
	 * the process. numscn caps i in the two single-draw modes: i starts at 1, so the default 64
	 * gives 63 draws.
	 */
	private int lang,lightalve=0,getback=0,numscn;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Lifts StrictMode's checks for the main thread, so blocking calls made there are not
			// flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
			// All scan settings come from the private "setting" preferences. The defaults are mode
			// 0/0, English and 64 draws.
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("setting", Context.MODE_PRIVATE); 	
			scanoption = sharedPref.getInt("scanoption", 0);
			levelscan = sharedPref.getInt("levelscan", 0);
			lang = sharedPref.getInt("language", 0);
			mscan = sharedPref.getString("mscan", "No device");
			numscn = sharedPref.getInt("numscn",64);
			lightalve = sharedPref.getInt("lightalver", 0);
		    // lang indexes 0 to 6 into a locale; any other value leaves config.locale unset. This
		    // runs before setContentView so the inflated layout and later getString calls use that
		    // locale.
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
		    getResources().updateConfiguration(config, null);
			setContentView(R.layout.activity_mscanprocess);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			

			// Non-cancellable loading dialog, shown while connecting and during the 2000 ms exit
			// delay.
			dialog = new Dialog(MScanPrescangroup.this);
			dialog.setContentView(R.layout.loading_popup);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			
			// elementsarr must be present, because every draw reads its length. returnvalue must
			// be non-null by the time a scan finishes, because onPostExecute calls equals on it.
			Intent intent = getIntent();
			returnvalue=intent.getStringExtra("actreturn");	
			elementsarr = intent.getStringArrayExtra("listtoprea");
			TextView title = (TextView)this.findViewById(R.id.headscanning);
			title.setText(getResources().getString(R.string.prescan));
			status=(TextView)this.findViewById(R.id.status);


			// Back button: stops Bluetooth when a device was saved, then after 2000 ms goes to
			// MainActivity. getback is set to 2 before finish so onPause does not kill the
			// process.
			ImageButton backbutton = (ImageButton) findViewById(R.id.imageButton1);
			backbutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(!"No device".equals(mscan)){
						clearblu();
					}
					dialog.show();
					 new Handler().postDelayed(new Runnable() {
						 @Override
			                public void run() {
							dialog.dismiss();
							getback=2;
							MScanPrescangroup.this.finish();
							Intent intent= new Intent(MScanPrescangroup.this,MainActivity.class);
							overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
							startActivity(intent);
						 }
					}, 2000);
				}
			});
			layout = (RelativeLayout)findViewById(R.id.layourc);

			// The dialog stays up until the connection succeeds or fails.
			dialog.show();
			// The service is set up and started before autoConnect asks it to reach the saved
			// device.
			bt = new BluetoothSPP(this);
			bt.setupService();
			bt.startService(false);
			bt.autoConnect(mscan);
			
			// On connect, the scan mode is chosen 2000 ms later. scanoption 0 counts single draws
			// and 2 uses Fibonacci batches. levelscan 0 scans on G or B, and levelscan 1 scans on
			// G only. Other combinations attach no data listener, so no scan starts.
			bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
	            public void onDeviceConnected(String name, String address) {
					dialog.dismiss();
					
					Handler handler = new Handler();
			        handler.postDelayed(new Runnable() {
			            @Override
			            public void run() {
							if(scanoption==0 && levelscan==0){
								scanQ1();
							}else if(scanoption==0 && levelscan==1){
								scanQ2();
							}else if(scanoption==2 && levelscan==0){
								scan3();
							}else if(scanoption==2 && levelscan==1){
								scan4();
							}
			            }
			        }, 2000);
	
	            }
	
	            // A disconnect changes nothing here; a running loop keeps following the last
	            // scanstatus.
	            public void onDeviceDisconnected() {
	            }
	
	            // Connection failure shows a toast, stops Bluetooth and returns to MainLanding
	            // rather than MainActivity.
	            public void onDeviceConnectionFailed() {
	            	dialog.dismiss();
	            	 Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT);
	 					toast.show();
					bt.stopService();
					bt.disconnect();
					getback=2;
					MScanPrescangroup.this.finish();
					Intent intent= new Intent(MScanPrescangroup.this,MainLanding.class);
					overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
					startActivity(intent);
	
	            }
		    });

		}
	
		/**
		 * Single-draw mode where G or B runs the scan and R pauses it. The task is created once,
		 * and later messages only steer it through scanstatus.
		 */
		private void scanQ1(){
	        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
	            public void onDataReceived(byte[] data, String message) {
                	// Messages are compared whole, so "G" followed by anything else counts as
                	// unrecognised and leaves scanstatus unchanged.
                	if(message.equals("G")){
        				status.setText(getResources().getString(R.string.scanning));    
                		layout.setBackgroundResource(R.drawable.bgg); 
                		scanstatus="G";
                	}else if(message.equals("B")){
        				status.setText(getResources().getString(R.string.scanning));    		
                		layout.setBackgroundResource(R.drawable.bgb);
                		scanstatus="B";
                	}else if(message.equals("R")){
        				status.setText(getResources().getString(R.string.wait));    	
                		layout.setBackgroundResource(R.drawable.bgr);
                		scanstatus="R";
                	}else{
                		noresponse++;				
                	}
                	
                	// With R the task keeps looping but skips draws, so R pauses this mode rather
                	// than ending it.
                	if(!scanstatus.equals("R")){
                		// scanstarted lets only the first such message start the task; later
                		// messages only change the scanstatus the running loop reads.
                		if(i==1 && !scanstarted){
                			scanstarted=true;
                			scantask=new scanQprocess1().execute();
                		}
                		
                	}
                	
                	
                	// Abort path: toast, stop Bluetooth, set getback before finish, then return to
                	// MainActivity.
                	if(noresponse>=100){
                		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT);
	 					toast.show();
						bt.stopService();
						bt.disconnect();
						getback=2;
						MScanPrescangroup.this.finish();
						Intent intent= new Intent(MScanPrescangroup.this,MainActivity.class);
						overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						startActivity(intent);
                	}

	            }
	        });


		}
	    
		/**
		 * Single-draw mode where only G scans. B shows the wait text and, like R, pauses the loop.
		 */
		private void scanQ2(){
	        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
	            public void onDataReceived(byte[] data, String message) {
                	if(message.equals("G")){
        				status.setText(getResources().getString(R.string.scanning));    
                		layout.setBackgroundResource(R.drawable.bgg); 
                		scanstatus="G";
                	}else if(message.equals("B")){
        				status.setText(getResources().getString(R.string.wait));    		
                		layout.setBackgroundResource(R.drawable.bgb);
                		scanstatus="B";
                	}else if(message.equals("R")){
        				status.setText(getResources().getString(R.string.wait));    	
                		layout.setBackgroundResource(R.drawable.bgr);
                		scanstatus="R";
                	}else{
                		noresponse++;				
                	}
                	
                	
                	// Only G starts the task here. A B message before any G starts nothing.
                	if(scanstatus.equals("G")){
                		if(i==1 && !scanstarted){
                			scanstarted=true;
                			scantask=new scanQprocess2().execute();
                		}
                	}
                	
                	if(noresponse>=100){
                		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT);
	 					toast.show();
						bt.stopService();
						bt.disconnect();
						getback=2;
						MScanPrescangroup.this.finish();
						Intent intent= new Intent(MScanPrescangroup.this,MainActivity.class);
						overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						startActivity(intent);
                	}

	            }
	        });


		}
		
		/**
		 * Draws one random element and adds 1 to its count in mapall. For example, drawing "x"
		 * twice from an empty map gives {x:2}.
		 */
		private void scanfunctionQ(){
			// Math.random() is in [0, 1), so the index is always within the array; e.g. length 10
			// and 0.97 give index 9. An empty elementsarr gives no draw, so the scan ends with no result.
			if (elementsarr.length == 0) return;
			int value=(int) (Math.random()*(elementsarr.length));
			String key=elementsarr[value];
			if(mapall.containsKey(key)){
				int value1 = mapall.get(key)+1;
	         	mapall.put(key, value1);
			}else{
				mapall.put(key, 1);
			}
		
		}
		
		/**
		 * Fibonacci-batch mode started by G or B. Its loop ends at the first R, so R finishes the
		 * scan here instead of pausing it.
		 */
		private void scan3(){
	        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
	            public void onDataReceived(byte[] data, String message) {
                	if(message.equals("G")){
        				status.setText(getResources().getString(R.string.scanning));    
                		layout.setBackgroundResource(R.drawable.bgg);
                		scanstatus="G";
                	}else if(message.equals("B")){
        				status.setText(getResources().getString(R.string.scanning));    		
                		layout.setBackgroundResource(R.drawable.bgb);
                		scanstatus="B";
                	}else if(message.equals("R")){
        				status.setText(getResources().getString(R.string.wait));    	
                		layout.setBackgroundResource(R.drawable.bgr);
                		scanstatus="R";
                	}else{
                		noresponse++;				
                	}
                	
                	// If R arrives before the task's loop begins, the loop ends at once with
                	// mapall empty, and the no-result path runs.
                	if(!scanstatus.equals("R")){
                		if(i==1 && !scanstarted){
                			scanstarted=true;
                			scantask=new scanprocess3().execute();
                		}
                		
                	}
                	
                	
                	if(noresponse>=100){
                		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT);
	 					toast.show();
						bt.stopService();
						bt.disconnect();
						getback=2;
						MScanPrescangroup.this.finish();
						Intent intent= new Intent(MScanPrescangroup.this,MainActivity.class);
						overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						startActivity(intent);
                	}

	            }
	        });

		}
	    
		/**
		 * Fibonacci-batch mode started only by G. The loop ends at the first message other than G,
		 * so B or R finishes the scan.
		 */
		private void scan4(){
	        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
	            public void onDataReceived(byte[] data, String message) {
                	if(message.equals("G")){
        				status.setText(getResources().getString(R.string.scanning));    
                		layout.setBackgroundResource(R.drawable.bgg);   
                		scanstatus="G";
                	}else if(message.equals("B")){
        				status.setText(getResources().getString(R.string.wait));    		
                		layout.setBackgroundResource(R.drawable.bgb);    
                		scanstatus="B";
                	}else if(message.equals("R")){
        				status.setText(getResources().getString(R.string.wait));    	
                		layout.setBackgroundResource(R.drawable.bgr); 
                		scanstatus="R";
                	}else{
                		noresponse++;				
                	}
                	
                	
                	// scanstarted stays true after the loop ends, so a later G cannot start a
                	// second task.
                	if(scanstatus.equals("G")){
                		if(i==1 && !scanstarted){
                			scanstarted=true;
                			scantask=new scanprocess4().execute();
                		}
                	}
                	
                	if(noresponse>=100){
                		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectscan), Toast.LENGTH_SHORT);
	 					toast.show();
						bt.stopService();
						bt.disconnect();
						getback=2;
						MScanPrescangroup.this.finish();
						Intent intent= new Intent(MScanPrescangroup.this,MainActivity.class);
						overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						startActivity(intent);
                	}

	            }
	        });


		}
		
		
	    /**
	     * Draws one element into mapfibo and, when the batch reaches fobovalue draws, adds the
	     * batch winner and its count to mapall. Draws made after the last completed batch are
	     * never added to mapall.
	     */
	    private void fiboscan(){
	    	if (elementsarr.length == 0) return;
	    	fiboint++;
			int value=(int) (Math.random()*(elementsarr.length));
			String key=elementsarr[value];
			if(mapfibo.containsKey(key)){
				int value1 = mapfibo.get(key)+1;
	         	mapfibo.put(key, value1);
			}else{
				mapfibo.put(key, 1);
			}
			
			// after each Fibonacci-sized batch, add the batch's most frequent element to mapall
			if (fiboint==fobovalue){
				// Advances to the next Fibonacci size. Starting at fibo1=0, fibo2=1, fobovalue=1,
				// the batch sizes run 1, 1, 2, 3, 5, 8. So 7 draws complete batches 1+1+2+3 and
				// add four winners.
				int tmpfibov=fibo1;
				fibo1=fibo2;
				fobovalue=fibo2+tmpfibov;
				fibo2=fobovalue;
				// Element 0 has the highest count, with ties going to the smaller key string. For
				// example, a batch {b:2, a:2} adds 2 to mapall["a"].
				String[] valuea= findmostrepeat(mapfibo);
				int freqvalue= mapfibo.get(valuea[0]);
				if(valuea!=null){
					if(mapall.containsKey(valuea[0])){
						int value1 = mapall.get(valuea[0])+freqvalue;
			         	 mapall.put(valuea[0], value1);
					}else{
						mapall.put(valuea[0], freqvalue);
					}
				}
				
				// The batch counter and counts are reset so the next batch starts from zero.
				fiboint=0;
				mapfibo.clear();
			}
	    	
	    }
    

	    /**
	     * Returns the keys of map ordered from highest to lowest count, so element 0 is the most
	     * frequent. Every key is kept; e.g. {a:5, b:3} gives [a, b], and {a:3, c:3} gives [a, c].
	     * The values must be non-null and comparable, or compare throws.
	     */
	    private String[] findmostrepeat(Map map){
	    	 // The comparator reads counts from the original map during putAll, so that map must
	    	 // not change while sorting.
	    	 ValueComparator comparator = new ValueComparator(map);
	         TreeMap sorted_map = new TreeMap(comparator);
	         sorted_map.putAll(map);
	         List<String> keyList = new ArrayList<String>(sorted_map.keySet());
	         return keyList.toArray(new String[keyList.size()]);
	    }
	    
	    /**
	     * Orders keys by the values in the map it holds, which is the same map object passed to
	     * the constructor.
	     */
	    private static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
	        Map<K, V> map;
	  
	        public ValueComparator(Map<K, V> map) {
	            this.map = map;
	        }
	  
	        /**
	         * Returns map[keyB] compared with map[keyA], so keys sort by descending count. Keys
	         * with equal counts are ordered by key, so a TreeMap built on this comparator keeps
	         * all of them.
	         */
	        public int compare(K keyA, K keyB) {
	            Comparable<V> valueB = map.get(keyB);
	            V valueA = map.get(keyA);
	            int c = valueB.compareTo(valueA);
	            return c != 0 ? c : keyA.toString().compareTo(keyB.toString());
	 
	        }
	    }
	
		  /**
		   * Background loop for the single-draw mode with the G-or-B trigger.
		   */
		  private class scanQprocess1 extends AsyncTask<String, Void, Void>{

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(String... params){
					// When paused on R, the loop re-checks scanstatus at once without sleeping. A
					// cancel from onDestroy ends the loop, and AsyncTask then skips onPostExecute.
					while(i<numscn && !isCancelled()){
						if(!scanstatus.equals("R")){
							scanfunctionQ();
							i++;
						}
					}	
					return null;
				}
		
				@Override
				protected void onPostExecute(Void result){
					layout.setBackgroundResource(R.drawable.bg);
					status.setText(getResources().getString(R.string.finish));
					//stop bth
					clearblu();
					//find the most frenquency element
					String[] indexx = findmostrepeat(mapall);
					
					// An empty mapall, for example when no draw happened, goes to the no-result
					// toast and MainActivity.
					if(indexx.length != (0)){
						//map index
				         for (int j=0;j<indexx.length;j++){
				        		int indexvalue = mapall.get(indexx[j]);
				    	        String sindex= Integer.toString(indexvalue);  
				    	        indexkeylist.add(sindex);
				    	  }
					         String[] index = indexkeylist.toArray(new String[indexkeylist.size()]);
					         // getback is set before finish so the onPause that follows does not
					         // kill the process.
					         getback=2;
						MScanPrescangroup.this.finish();
							// Each target gets the same extras: pre=1, list of sorted elements and
							// index of their counts. "mlight" goes to one of two screens depending
							// on lightalve.
							if(returnvalue.equals("mlight")){
								if(lightalve==0){
									Intent intent= new Intent(MScanPrescangroup.this,LightAlMain.class);
									overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
									intent.putExtra("pre", 1);
									intent.putExtra("list", indexx);
									intent.putExtra("index", index);
									startActivity(intent);
								}else{
									Intent intent= new Intent(MScanPrescangroup.this,LightAlMainFreq.class);
									overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
									intent.putExtra("pre", 1);
									intent.putExtra("list", indexx);
									intent.putExtra("index", index);
									startActivity(intent);
								}

								
							}else if(returnvalue.equals("nstar")){
								Intent intent= new Intent(MScanPrescangroup.this,VNStarMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("wstar")){
								Intent intent= new Intent(MScanPrescangroup.this,RStarMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("lpanel")){
								Intent intent= new Intent(MScanPrescangroup.this,LPanelMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("gmscan")){
								Intent intent= new Intent(MScanPrescangroup.this,MScanMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("mwand")){
								Intent intent= new Intent(MScanPrescangroup.this,MWandMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}
						
					}else{
						Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT);
						toast.show();
						getback=2;
						MScanPrescangroup.this.finish();
						Intent intent= new Intent(MScanPrescangroup.this,MainActivity.class);
						overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						startActivity(intent);
					}
							
				}   		

		}
		  
		  /**
		   * Background loop for the single-draw mode that scans only on G.
		   */
		  private class scanQprocess2 extends AsyncTask<String, Void, Void>{

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(String... params){
					// B and R both leave the loop spinning without drawing until G returns or i
					// reaches numscn.
					while(i<numscn && !isCancelled()){
						if(scanstatus.equals("G")){
							scanfunctionQ();
							i++;
						}
					}	
					return null;
				}
		
				@Override
				protected void onPostExecute(Void result){
					layout.setBackgroundResource(R.drawable.bg);
					status.setText(getResources().getString(R.string.finish));
					//stop bth
					clearblu();
					//find the most frenquency element
					String[] indexx= findmostrepeat(mapall);
					if(indexx.length != (0)){
				    	  //map index
				         for (int j=0;j<indexx.length;j++){
				        		int indexvalue = mapall.get(indexx[j]);
				    	        String sindex= Integer.toString(indexvalue);  
				    	        indexkeylist.add(sindex);
				    	  }
					         String[] index = indexkeylist.toArray(new String[indexkeylist.size()]);
					        	getback=2;
								MScanPrescangroup.this.finish();
					        	if(returnvalue.equals("mlight")){
									if(lightalve==0){
										Intent intent= new Intent(MScanPrescangroup.this,LightAlMain.class);
										overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
										intent.putExtra("pre", 1);
										intent.putExtra("list", indexx);
										intent.putExtra("index", index);
										startActivity(intent);
									}else{
										Intent intent= new Intent(MScanPrescangroup.this,LightAlMainFreq.class);
										overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
										intent.putExtra("pre", 1);
										intent.putExtra("list", indexx);
										intent.putExtra("index", index);
										startActivity(intent);
									}

								
							}else if(returnvalue.equals("nstar")){
								Intent intent= new Intent(MScanPrescangroup.this,VNStarMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("wstar")){
								Intent intent= new Intent(MScanPrescangroup.this,RStarMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("lpanel")){
								Intent intent= new Intent(MScanPrescangroup.this,LPanelMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("gmscan")){
								Intent intent= new Intent(MScanPrescangroup.this,MScanMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("mwand")){
								Intent intent= new Intent(MScanPrescangroup.this,MWandMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}
							
							
					}else{
						Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT);
						toast.show();
						getback=2;
						MScanPrescangroup.this.finish();
						Intent intent= new Intent(MScanPrescangroup.this,MainActivity.class);
						overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						startActivity(intent);
					}
							
				}   
				
		}	
		
		
		/**
		 * Background loop for Fibonacci batches, with no draw limit.
		 */
		private class scanprocess3 extends AsyncTask<String, Void, Void>{

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(String... params){
					
					// Only scanstatus and cancellation stop this loop. i still increments but does
					// not end it, unlike the numscn limit in the single-draw tasks.
					while(!scanstatus.equals("R") && !isCancelled()){
							fiboscan();
							i++;
					}

					return null;
				}
		
				@Override
				protected void onPostExecute(Void result){
					layout.setBackgroundResource(R.drawable.bg);
					status.setText(getResources().getString(R.string.finish));
					//stop bth
					clearblu();
					//find the most frenquency element
					String[] indexx = findmostrepeat(mapall);
					if(indexx.length != 0){
				    	  //map index
						for (int j=0;j<indexx.length;j++){
				        		int indexvalue = mapall.get(indexx[j]);
				    	        String sindex= Integer.toString(indexvalue);  
				    	        indexkeylist.add(sindex);
				    	  }
					         String[] index = indexkeylist.toArray(new String[indexkeylist.size()]);
					        	getback=2;
								MScanPrescangroup.this.finish();
					        	if(returnvalue.equals("mlight")){
									if(lightalve==0){
										Intent intent= new Intent(MScanPrescangroup.this,LightAlMain.class);
										overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
										intent.putExtra("pre", 1);
										intent.putExtra("list", indexx);
										intent.putExtra("index", index);
										startActivity(intent);
									}else{
										Intent intent= new Intent(MScanPrescangroup.this,LightAlMainFreq.class);
										overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
										intent.putExtra("pre", 1);
										intent.putExtra("list", indexx);
										intent.putExtra("index", index);
										startActivity(intent);
									}

								
							}else if(returnvalue.equals("nstar")){
								Intent intent= new Intent(MScanPrescangroup.this,VNStarMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("wstar")){
								Intent intent= new Intent(MScanPrescangroup.this,RStarMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("lpanel")){
								Intent intent= new Intent(MScanPrescangroup.this,LPanelMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("gmscan")){
								Intent intent= new Intent(MScanPrescangroup.this,MScanMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("mwand")){
								Intent intent= new Intent(MScanPrescangroup.this,MWandMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}
							
					}else{
						Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT);
						toast.show();
						getback=2;
						MScanPrescangroup.this.finish();
						Intent intent= new Intent(MScanPrescangroup.this,MainActivity.class);
						overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						startActivity(intent);
			    	  
					}
							
				}   
		}
		

		/**
		 * Background loop for Fibonacci batches that runs only while the status is G.
		 */
		private class scanprocess4 extends AsyncTask<String, Void, Void>{

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(String... params){
					
					// The loop ends at the first B or R, or at once if the status already left G
					// before it started.
					while(scanstatus.equals("G") && !isCancelled()){
							fiboscan();
							i++;
					}

					return null;
				}
		
				@Override
				protected void onPostExecute(Void result){
					layout.setBackgroundResource(R.drawable.bg);
					status.setText(getResources().getString(R.string.finish));
					//stop bth
					clearblu();
					//find the most frenquency element
					String[] indexx = findmostrepeat(mapall);
					if(indexx.length != 0){
				    	  //map index
						for (int j=0;j<indexx.length;j++){
				        		int indexvalue = mapall.get(indexx[j]);
				    	        String sindex= Integer.toString(indexvalue);  
				    	        indexkeylist.add(sindex);
				    	  }
					         String[] index = indexkeylist.toArray(new String[indexkeylist.size()]);
					        	getback=2;
								MScanPrescangroup.this.finish();
					        	if(returnvalue.equals("mlight")){
									if(lightalve==0){
										Intent intent= new Intent(MScanPrescangroup.this,LightAlMain.class);
										overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
										intent.putExtra("pre", 1);
										intent.putExtra("list", indexx);
										intent.putExtra("index", index);
										startActivity(intent);
									}else{
										Intent intent= new Intent(MScanPrescangroup.this,LightAlMainFreq.class);
										overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
										intent.putExtra("pre", 1);
										intent.putExtra("list", indexx);
										intent.putExtra("index", index);
										startActivity(intent);
									}

								
							}else if(returnvalue.equals("nstar")){
								Intent intent= new Intent(MScanPrescangroup.this,VNStarMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("wstar")){
								Intent intent= new Intent(MScanPrescangroup.this,RStarMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("lpanel")){
								Intent intent= new Intent(MScanPrescangroup.this,LPanelMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("gmscan")){
								Intent intent= new Intent(MScanPrescangroup.this,MScanMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}else if(returnvalue.equals("mwand")){
								Intent intent= new Intent(MScanPrescangroup.this,MWandMain.class);
								overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
								intent.putExtra("pre", 1);
								intent.putExtra("list", indexx);
								intent.putExtra("index", index);
								startActivity(intent);
							}
							
					}else{
						Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresult), Toast.LENGTH_SHORT);
						toast.show();
						getback=2;
						MScanPrescangroup.this.finish();
						Intent intent= new Intent(MScanPrescangroup.this,MainActivity.class);
						overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
						startActivity(intent);
			    	  
					}
							
				}   
		}
	    

	

	    
	    @Override
		public boolean onKeyDown (int keyCode, KeyEvent event) {
			// The exit runs after a 2000 ms delay with the dialog shown; the back key is consumed
			// here, and other keys are passed on to the default handling below.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(!"No device".equals(mscan)){
					clearblu();
				}
				dialog.show();
				 // Same delayed exit as the back button, including setting getback before finish.
				 new Handler().postDelayed(new Runnable() {
					 @Override
		                public void run() {
						 dialog.dismiss();
						 getback=2;
							MScanPrescangroup.this.finish(); 
		    				Intent intent= new Intent(MScanPrescangroup.this,MainActivity.class);
		    				overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
		    				startActivity(intent);
					 }
				}, 2000);
				return true;
			}
			return super.onKeyDown (keyCode, event);
		}

		/**
		 * Stops the service and then disconnects. It is used on every path that ends the scan
		 * except the connection-failure and noresponse paths, which make the same two calls
		 * directly.
		 */
		private void clearblu(){
			bt.stopService();
			bt.disconnect();
		}
	   
	    @Override
	    public void onDestroy() {
	        // cancel(true) also interrupts the worker thread. The loops check isCancelled on each
	        // pass, so they stop and onPostExecute does not run.
	        if(scantask!=null){
	            scantask.cancel(true);
	        }
	        super.onDestroy();
	        
	    }	
	    
		@Override
		protected void onPause() {
			super.onPause();
			// Any pause while getback is still 0, such as leaving through the home key, ends the
			// whole app process. Every exit path in this class sets getback to 2 before calling
			// finish.
			if(getback==0){
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
}
