package com.nortatra.lightmandalasaurora;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the psi audio of every element id queued in the psiplay table, one after the other in table
 * order, once the service is created. The queue starts again from its first entry while the loop
 * table's flag reads 1; otherwise the stored play and loop state are reset to 0 and the service
 * stops itself.
 */
public class SoundService extends Service{

	private DbHelperSoundplay soundplay_helper;
	private SQLiteDatabase soundplay_db;
	private Cursor soundplay_cursor;

	private MediaPlayer player;
	private ArrayList<String> psilist=new ArrayList<String>();
	private int psiindex=0;
	// Entries that found their asset in the current pass; a pass that played none never repeats.
	private int played=0;
	private int lang;
	private int stateloop=0;
	private int statplay=0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate(){
		SharedPreferences setdata = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		lang = setdata.getInt("language", 0);
		soundplay_helper=new DbHelperSoundplay(this);
		soundplay_db=soundplay_helper.getWritableDatabase();
		try{
			// The callers insert one row per element id in play order.
			soundplay_cursor=soundplay_db.rawQuery("SELECT * FROM"
					+" psiplay ORDER BY rowid",null);
			if((soundplay_cursor!=null)&&(soundplay_cursor.moveToFirst())){
				do{
					psilist.add(soundplay_cursor.getString(0));
				}while(soundplay_cursor.moveToNext());
			}
		}catch(SQLiteException se){
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
		}finally{
			if(soundplay_cursor!=null){
				soundplay_cursor.close();
			}
			soundplay_db.close();
		}
		stateloop=checkloop();

		psiindex=0;
		played=0;
		playnext();
	}

	/**
	 * Reads loopstat (third column) of the loop row with trackid 1, the row the callers write.
	 */
	private int checkloop(){
		String testloop = null;
		soundplay_helper=new DbHelperSoundplay(this);
		soundplay_db=soundplay_helper.getWritableDatabase();
		try{
			soundplay_cursor=soundplay_db.rawQuery("SELECT * FROM loop where trackid like 1",null);
			if((soundplay_cursor!=null)&&(soundplay_cursor.moveToFirst())){
				do{
					testloop=soundplay_cursor.getString(2);
				}while(soundplay_cursor.moveToNext());
			}
		}catch(SQLiteException se){
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannotconnectdatabase),Toast.LENGTH_SHORT).show();
		}finally{
			if(soundplay_cursor!=null){
				soundplay_cursor.close();
			}
			soundplay_db.close();
		}
		if("1".equals(testloop)){
			return 1;
		}
		return 0;
	}

	/**
	 * Starts the next queued entry whose asset opens. Past the last entry the queue starts over
	 * while the loop flag still reads 1, else playback ends.
	 */
	private void playnext(){
		while(psiindex<psilist.size()){
			String currentenid=psilist.get(psiindex);
			psiindex++;
			if(voiceplay(currentenid)){
				played++;
				return;
			}
		}
		// The flag is read again at the end of each pass, so a stored change takes effect there.
		stateloop=checkloop();
		if((stateloop==1)&&(played>0)){
			psiindex=0;
			played=0;
			playnext();
		}else{
			statplay=0;
			stateloop=0;
			updatestat();
			stopSelf();
		}
	}

	/**
	 * The same asset MScanElementLevel.voiceplay plays for an element: the digits of the id become
	 * the letters a-j, in folder psien (lang 0 and any other), psicn (lang 1) or psiru (lang 3).
	 * Returns false when the asset cannot be opened, leaving no player behind.
	 */
	private boolean voiceplay(String currentenid){
		String s4 = currentenid.replace("0","a");
		String s5 = s4.replace("1","b");
		String s6 = s5.replace("2","c");
		String s7 = s6.replace("3","d");
		String s8 = s7.replace("4","e");
		String s9 = s8.replace("5","f");
		String s10 = s9.replace("6","g");
		String s11 = s10.replace("7","h");
		String s12 = s11.replace("8","i");
		String s13 = s12.replace("9","j");
		String path="";
		if(lang==0)
			path= "psien/"+s13+".mp3";
		else if(lang==1)
			path= "psicn/"+s13+".mp3";
		else if(lang==3)
			path= "psiru/"+s13+".mp3";
		else
			path= "psien/"+s13+".mp3";
		player = new MediaPlayer();
		AssetFileDescriptor afd;
		try {
			afd = getAssets().openFd(path);
			player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
			player.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
			player=null;
			return false;
		}
		statplay=1;
		player.setLooping(false);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Each entry releases its own player; the next one builds a fresh MediaPlayer in
				// voiceplay().
				mp.release();
				statplay=0;
				playnext();
			}
		});
		player.start();
		return true;
	}

	public void onDestroy() {
		// statplay is 1 while a player is live and 0 once completion has released it.
		if(statplay!=0){
			statplay=0;
			player.stop();
			player.release();
		}
		super.onDestroy();
	}

	private void updatestat(){
		soundplay_helper=new DbHelperSoundplay(this);
		soundplay_db=soundplay_helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("playstat",String.valueOf(0));
		values.put("loopstat",String.valueOf(0));
		soundplay_db.update("loop",values,"trackid = ?",new String[]{"1"});
		soundplay_db.close();
	}
}
