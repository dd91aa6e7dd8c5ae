/*
 * A background service that plays one stored sound, once or over and over. On creation it reads
 * the sound URI from the currentsound table and a loop flag from the loop table, then starts a
 * MediaPlayer. Each time playback completes, the player is released and playback either restarts
 * from scratch (flag 1) or the service stops itself and resets playstat and loopstat to 0 in the
 * loop row with trackid 1. The statplay field records whether a player is live, so onDestroy only
 * stops a player that exists.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;

public class SoundServiceBG extends Service{

	/**
	 * Shared by every method here; each method builds a fresh helper, opens the database and
	 * closes it when done.
	 */
	private DbHelperSoundplay soundplay_helper;
	private SQLiteDatabase soundplay_db;
	private Cursor soundplay_cursor;

	private MediaPlayer player;
	/**
	 * URI text of the sound to play, taken from column 1 of the last currentsound row.
	 */
	private String elementsound;
	/**
	 * Only 1 makes playback restart on completion.
	 */
	private int stateloop=0;
	/**
	 * 1 while a prepared player exists, 0 after it has been released.
	 */
	private int statplay=0;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service can only be started.
		return null;
	}

	public void onCreate(){
		soundplay_helper=new DbHelperSoundplay(this);
		soundplay_db=soundplay_helper.getWritableDatabase();
		try{
			soundplay_cursor=soundplay_db.rawQuery("SELECT * FROM"
					+" currentsound",null); 
			soundplay_cursor.moveToFirst();
			if((soundplay_cursor!=null)&&(soundplay_cursor.moveToFirst())){
				do{
					// Every row overwrites the value, so the last row wins.
					elementsound=soundplay_cursor.getString(1);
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
		// Runs after the sound query because checkloop reopens the database that the finally block
		// above closed.
		stateloop=checkloop();
		
		voiceplay();
	}

	private int checkloop(){
		String testloop = null;
		soundplay_helper=new DbHelperSoundplay(this);
		soundplay_db=soundplay_helper.getWritableDatabase();
		try{
			soundplay_cursor=soundplay_db.rawQuery("SELECT * FROM"+" loop",null); 
			soundplay_cursor.moveToFirst();
			if((soundplay_cursor!=null)&&(soundplay_cursor.moveToFirst())){
				do{
					// Column 2 of the loop table holds the flag; the last row wins.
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
		// An empty table or a SQLiteException gives 0, meaning play once; "1" parses to 1 and
		// turns on looping.
		return testloop==null?0:Integer.parseInt(testloop);
	}


	private void voiceplay(){
		statplay=1;

		Uri sound = Uri.parse(elementsound);
		player = new MediaPlayer();
		try {
			player.setDataSource(getApplicationContext(), sound);
			// prepare() is synchronous, so playback can start right after it returns.
			player.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// On a load failure the player is freed and both flags are reset, locally and in the
			// database, as if playback had ended.
			player.release();
			statplay=0;
			stopSelf();
			stateloop=0;
			updatestat();
			return;
		}
		player.start();
		player.setVolume(100,100);
		player.setLooping(false);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {

				// Frees the current player; a repeat gets a new player from voiceplay rather than
				// relying on setLooping.
				SoundServiceBG.this.player.release();

				if(stateloop==1){
					voiceplay();
				}else{
					statplay=0;
					stopSelf();
					stateloop=0;
					updatestat();
				}
			}
		});
	}
	public void onDestroy() {
		// The guard keeps onDestroy from touching a player that was already released.
		if(statplay!=0){
			player.stop();
			player.release();
			stopSelf();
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
