/*
 * Shows the elements of one list from the library database, with the group and list names as
 * headings, and lets the user open an element's description in a popup. For group "2", the popup
 * can also play a per-element audio asset once or on a loop. onCreate reads the list row first,
 * which also sets scanstat, then fills the list view from the element table and wires the buttons.
 * The second button depends on scanstat. When it is 0, the button copies the list and its elements
 * into the session database as a saved history entry. Otherwise it opens MScanProcess with the
 * element ids. The database helper, connection and cursor fields are shared and reopened by each
 * query method, and every path back leads to MScanListLevel with the group id.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MScanElementLevel extends Activity {
    /**
     * List view whose rows come from elementlist through the adapter built in onCreate.
     */
    private ListView list_viewcate=null;
    /**
     * One map per element row, with keys "element_name" and "element_id", in query order; row
     * positions in the list view index straight into it.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> elementmap = new HashMap<String, String>();
    private String list_id;
    private String group_id;
    private String list;
    private String gname;
    /**
     * scanstat stays 0 unless getlistname reads a list row, in which case it takes that row's
     * fourth column; onCreate reads it only after getlistname has run.
     */
    private int swidth,sheight,session_id,scanstat=0;
    private DbHelperLibrary helper_library;
    private DbHelperSession session_helper;
    private SQLiteDatabase sql_library,session_db;
    private Cursor cursor_library,session_cursor;
    private Button btnClosePopup,btnPlayPopup,btnLoopPopup;
    /**
     * The popup currently shown; the play, loop and close buttons above belong to the most
     * recently opened popup.
     */
    private PopupWindow pwindo;
    private int lang;
    private MediaPlayer mPlayer;
    /**
     * stateplay is 1 while audio is playing, and stateloop is 1 while it plays on a loop; the
     * popup buttons and the completion listener switch them between 0 and 1.
     */
    private int stateplay=0, stateloop=0;
    /**
     * Id of the element whose popup was opened last; the play and loop buttons pass it to
     * voiceplay.
     */
    private String currentenid;
    /**
     * Element ids in the same order as elementlist, copied into elementsarr once the query ends.
     */
    private ArrayList<String> elementlistarr =new ArrayList<String>();
    private String[] elementsarr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database work in this activity runs on the main thread, which this permissive thread
        // policy allows without StrictMode complaints.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // The stored language index picks the locale below: 0 English, 1 Traditional Chinese
        // (Taiwan), 2 Japanese, 3 Russian, 4 Hungarian, 5 Vietnamese, 6 Chinese; any other index
        // leaves the configuration's locale unset.
        lang = pref.getInt("language", 0);
        Configuration configuration = new Configuration();
        switch (lang) {
            case 0:
                configuration.locale = Locale.ENGLISH;
                break;
            case 1:
                configuration.locale = new Locale("zh", "TW");
                break;
            case 2:
                configuration.locale = Locale.JAPANESE;
                break;
            case 3:
                configuration.locale = new Locale("ru", "RU");
                break;
            case 4:
                configuration.locale = new Locale("hu", "HU");
                break;
            case 5:
                configuration.locale = new Locale("vi", "VN");
                break;
            case 6:
                configuration.locale = Locale.CHINESE;
                break;
            default:
                break;
        }
        // Applied before setContentView, so the layout and later getString calls use the chosen
        // language.
        getResources().updateConfiguration(configuration, null);

        setContentView(R.layout.activity_mscanlibrarylv3);

        Display display = getWindowManager().getDefaultDisplay();
        // Screen size in pixels, kept for sizing the popup in initiatePopupWindow.
        swidth = display.getWidth();
        sheight = display.getHeight();

        Intent intent =  getIntent();
        list_id = intent.getStringExtra("list_id");
        group_id = intent.getStringExtra("group_id");
        // Falls back to session 0 when no session id has been stored.
        session_id = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE).getInt("session_id",0);
        // Besides the heading text, this call sets scanstat, which the button setup at the end of
        // onCreate depends on.
        list=getlistname(list_id);
        gname=getgname(group_id);

        TextView tx = (TextView) findViewById(R.id.heading);
        tx.setText(gname);

        TextView etx = (TextView) findViewById(R.id.elementhead2);
        etx.setText(list);

        helper_library = new DbHelperLibrary(MScanElementLevel.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // The list id is bound as a LIKE pattern, so it matches by LIKE rules rather than
            // strict equality; column 0 is read as the id and column 2 as the name.
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[]{String.valueOf(list_id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        String name = cursor_library.getString(2);
                        String id = cursor_library.getString(0);
                        elementlistarr.add(id);
                        elementmap = new HashMap<String, String>();
                        elementmap.put("element_name", name);
                        elementmap.put("element_id", id);
                        elementlist.add(elementmap);

                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        } finally {
            // Cursor and connection are closed even when the query fails; in that case the list
            // stays empty and only the toast is shown.
            if(cursor_library!=null) cursor_library.close();
            sql_library.close();
        }
        // Snapshot of the ids, sent as an extra when the scan process is opened.
        elementsarr = elementlistarr.toArray(new String[0]);

        list_viewcate = (ListView) findViewById(R.id.listview);
        SimpleAdapter sa;
        // element_id is mapped to the number view, but the getView override below takes over row
        // binding.
        sa = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber, new String[]{"element_name","element_id"},  new int[]{R.id.list,R.id.num}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given and inflates a new one only otherwise.
                if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.row_listincludenumber, null);
                }
                TextView tvName = (TextView) convertView.findViewById(R.id.list);
                // Only the name text is set per row; the number view is not written here.
                tvName.setText(elementlist.get(position).get("element_name"));
                return convertView;
            }
        };
        list_viewcate.setAdapter(sa);

        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                String element_id = elementlist.get(position).get("element_id").toString(); // Here get value by key, not by position
                String element_name = elementlist.get(position).get("element_name").toString(); // Here get value by key, not by position
                currentenid=element_id;
                // checkdes returns the description at index 0 and the remark at index 1; either
                // may be null.
                String[] desrem=checkdes(element_id);
                // The popup opens only for a non-empty description; a null or empty one gives the
                // "no description" toast instead.
                if(desrem[0]!=null&&!desrem[0].isEmpty())
                    initiatePopupWindow(element_name,desrem[0],desrem[1]);
                else Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT).show();

            }
        });

        ((ImageButton) findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes before starting the list level, so this screen is not left on the back
                // stack; the group id lets the list level reload the same group.
                finish();
                Intent intent = new Intent(MScanElementLevel.this, MScanListLevel.class);
                overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
                intent.putExtra("group_id", group_id);
                startActivity(intent);
            }
        });
        // A list whose scan status is 0 gets a history icon and a save action; any other value
        // makes the button open the scan process.
        if(scanstat==0) {
            ImageButton imgButton = ((ImageButton) findViewById(R.id.imageButton2));
            imgButton.setImageResource(R.drawable.icohistory);
            imgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listsavetodb();
                }
            });
            TextView text2 = (TextView) findViewById(R.id.text2);
            text2.setText(getResources().getString(R.string.importtohistory));
        }
        else{
            ((ImageButton) findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    Intent intent = new Intent(MScanElementLevel.this, MScanProcess.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    intent.putExtra("list_id", list_id);
                    intent.putExtra("group_id", group_id);
                    // Element ids in list order, taken from elementsarr as built in onCreate.
                    intent.putExtra("elementsarr", elementsarr);
                    startActivity(intent);
                }
            });
        }

    }
    /**
     * Builds and shows a focusable popup 50 pixels smaller than the screen in each direction,
     * centred, with the element's name, description and remark. Any exception is only printed, so
     * a failure leaves no popup and no message.
     */
    private void initiatePopupWindow(String element_name,String des,String rem) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup,
                    (ViewGroup) findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth-50, sheight-50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView tx = (TextView) layout.findViewById(R.id.txtView);
            tx.setText(element_name);

            TextView TVdes = (TextView) layout.findViewById(R.id.des);

            TVdes.setText(des);
            TextView TVrem = (TextView) layout.findViewById(R.id.rem);
            // A null or empty remark is shown as "-".
            if(rem!=null&&!rem.isEmpty())
                TVrem.setText(rem);
            else
                TVrem.setText("-");

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

            // Play and loop are offered only for group "2" when the element has a remark, and they
            // replace the fields, so the listeners act on this popup's buttons.
            if(group_id.equals("2")&&rem!=null&&!rem.isEmpty()) {
                btnPlayPopup = (Button) layout.findViewById(R.id.btn_play_popup);
                btnPlayPopup.setVisibility(View.VISIBLE);
                btnPlayPopup.setOnClickListener(play_button_click_listener);
                btnLoopPopup = (Button) layout.findViewById(R.id.btn_loop_popup);
                btnLoopPopup.setVisibility(View.VISIBLE);
                btnLoopPopup.setOnClickListener(loop_button_click_listener);
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener play_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When idle, starts playback; when playing, stops it and shows loop again.
            if(stateplay==0){
                voiceplay(currentenid);
                // voiceplay leaves mPlayer null when the asset cannot be opened, and then the
                // buttons keep their idle state.
                if(mPlayer==null) return;

                stateplay=1;
                btnPlayPopup.setText(getResources().getString(R.string.stop));
                // Loop is hidden during playback, so stopping goes through the play button, which
                // now reads "stop".
                btnLoopPopup.setVisibility(View.GONE);
                stateloop=0;

            }
            else
            {
                mPlayer.stop();
                stateplay=0;
                btnPlayPopup.setText(getResources().getString(R.string.play));
                btnLoopPopup.setVisibility(View.VISIBLE);
                stateloop=0;
            }
        }
    };

    private View.OnClickListener loop_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same as play, except that looping is switched on after voiceplay has already started
            // the player.
            if(stateplay==0){
                voiceplay(currentenid);
                if(mPlayer==null) return;
                mPlayer.setLooping(true);
                stateplay=1;
                btnPlayPopup.setText(getResources().getString(R.string.stop));
                btnLoopPopup.setVisibility(View.GONE);
                // stateloop 1 makes the completion listener leave the buttons alone and lets the
                // close button know it must stop playback.
                stateloop=1;
            }
            else
            {
                mPlayer.stop();
                stateplay=0;
                btnPlayPopup.setText(getResources().getString(R.string.play));
                btnLoopPopup.setVisibility(View.VISIBLE);
                stateloop=0;
            }
        }
    };

    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops audio only if something is playing, so closing an idle popup does not touch
            // mPlayer; the player is not released here but at the next voiceplay or in onDestroy.
            if(stateplay==1||stateloop==1){
                mPlayer.stop();
                stateplay=0;
                stateloop=0;
            }
            pwindo.dismiss();
        }
    };

    /**
     * Looks up an element by id and returns {description, remark} from columns 3 and 4. If several
     * rows match the LIKE pattern, the last one wins. Both values are null when nothing matches or
     * the query throws. The shared helper, connection and cursor fields are reassigned and closed.
     */
    public String[] checkdes(String element_id){
        helper_library = new DbHelperLibrary(MScanElementLevel.this);
        sql_library = helper_library.getWritableDatabase();
        String des =null,rem=null;
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(element_id)});
            cursor_library.moveToFirst();
            if(cursor_library!=null) {
                if(cursor_library.moveToFirst()){
                    do {
                        des = cursor_library.getString(3);
                        rem=cursor_library.getString(4);
                    } while (cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            if(cursor_library!=null) cursor_library.close();
            sql_library.close();
        }
        return new String[]{des, rem};
    }

    /**
     * Returns the list's name from column 2 and, as a side effect, sets scanstat from column 3.
     * With several matching rows the last one wins; with none, the name is null and scanstat keeps
     * its value.
     */
    public String getlistname(String list_id){
        String name = null;
        helper_library = new DbHelperLibrary(MScanElementLevel.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ?", new String[]{String.valueOf(list_id)});
            cursor_library.moveToFirst();
            if(cursor_library!=null) {
                if(cursor_library.moveToFirst()){
                    do {
                        name = cursor_library.getString(2);
                        scanstat = cursor_library.getInt(3);
                    } while (cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            if(cursor_library!=null) cursor_library.close();
            sql_library.close();
        }
        return name;
    }
    /**
     * Returns the group's name from column 1 of the last matching row, or null if no row matches
     * or the query fails.
     */
    public String getgname(String group_id){
        String gname = null;
        helper_library = new DbHelperLibrary(MScanElementLevel.this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // The table name is quoted because group is an SQL keyword.
            cursor_library = sql_library.rawQuery("SELECT * FROM 'group' Where group_id like ?", new String[]{String.valueOf(group_id)});
            cursor_library.moveToFirst();
            if(cursor_library!=null) {
                if(cursor_library.moveToFirst()){
                    do {
                        gname = cursor_library.getString(1);
                    } while (cursor_library.moveToNext());
                }
            }
        }catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
        }finally {
            if(cursor_library!=null) cursor_library.close();
            sql_library.close();
        }
        return gname;
    }
    /**
     * Saves the shown list as a new session_list row, then adds one session_element row per
     * element that points to it, and finally returns to the list level. The connection is closed
     * on both the success and the failure path.
     */
    public void listsavetodb(){
        session_helper = new DbHelperSession(MScanElementLevel.this);
        session_db = session_helper.getWritableDatabase();

        ContentValues valuess = new ContentValues();
        // Group ids map to a saved type, for example "11" gives type 4; any id not listed gives
        // type 0.
        if(group_id.equals("6"))
            valuess.put("type",1);
        else if(group_id.equals("10"))
            valuess.put("type",2);
        else if(group_id.equals("5"))
            valuess.put("type",3);
        else if(group_id.equals("11"))
            valuess.put("type",4);
        else if(group_id.equals("12"))
            valuess.put("type",5);
        else if(group_id.equals("13"))
            valuess.put("type",6);
        else if(group_id.equals("14"))
            valuess.put("type",7);
        else
            valuess.put("type",0);
        // The session id is stored as text, not as an integer.
        valuess.put("session_id",String.valueOf(session_id));
        valuess.put("totalscan",9999);
        valuess.put("savelist_name",list);
        Calendar c = Calendar.getInstance();
        // Day-month-year with 24-hour time, formatted with the device's default locale.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = df.format(c.getTime());
        valuess.put("date",formattedDate);
        valuess.put("scanoption",0);
        valuess.put("levelscan",0);
        session_db.insert("session_list", null, valuess);

        // The id of the last row is taken as the id of the list just inserted
        Integer savelist_id=0;
        try {
            // If the table is empty, savelist_id stays 0 and the element rows below are saved
            // with 0. If the query throws, no element rows are saved.
            session_cursor = session_db.rawQuery("SELECT * FROM session_list", null);
            session_cursor.moveToFirst();
            if(session_cursor!=null) {
                if(session_cursor.moveToFirst()){
                    do {
                        savelist_id = session_cursor.getInt(0);
                    } while (session_cursor.moveToNext());
                }
            }
        }
        catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            session_db.close();
            // Returns before any element rows are written and without leaving the screen.
            return;
        }
        finally {
            if(session_cursor!=null) session_cursor.close();
        }

        // Every element gets the same fixed settings: color 1, time 1, 0 min and 1 sec.
        for(int z=0;z<elementlist.size();z++){
            String element_id = elementlist.get(z).get("element_id").toString();
            ContentValues values = new ContentValues();
            values.put("savelist_id",savelist_id);
            values.put("group_id",group_id);
            values.put("list_id",list_id);
            // Element ids must be numeric text here; any other value makes parseInt throw.
            values.put("element_id",Integer.parseInt(element_id));
            values.put("color",1);
            values.put("time",1);
            values.put("min",0);
            values.put("sec",1);
            session_db.insert("session_element", null, values);

        }
        session_db.close();
        Toast.makeText(getApplicationContext(), list+" "+getResources().getString(R.string.issave), Toast.LENGTH_SHORT).show();
        // Same exit as the back button, so the list level shows the group again after the save.
        finish();
        Intent intent = new Intent(MScanElementLevel.this, MScanListLevel.class);
        overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
        intent.putExtra("group_id", group_id);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Releases the native player so it is not left behind when the activity goes away.
        if(mPlayer!=null){
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is turned into an explicit return to the list level for the same group, and super
        // still gets the event afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent intent = new Intent(MScanElementLevel.this, MScanListLevel.class);
            overridePendingTransition(R.anim.slide_down_info, R.anim.no_change);
            intent.putExtra("group_id", group_id);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }
    public void voiceplay(String currentenid){
        // Asset file names use letters a-j in place of the digits of the element id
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
        // Only English, Traditional Chinese and Russian have their own folders; every other
        // language uses the English audio.
        if(lang==0)
            path= "psien/"+s13+".mp3";
        else if(lang==1)
            path= "psicn/"+s13+".mp3";
        else if(lang==3)
            path= "psiru/"+s13+".mp3";
        else
            path= "psien/"+s13+".mp3";
        // Any earlier player is released before a new one is made, so at most one is held.
        if(mPlayer!=null)
            mPlayer.release();
        mPlayer = new MediaPlayer();
        AssetFileDescriptor afd;
        try {
            afd = getAssets().openFd(path);
            mPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            afd.close();
            // prepare is synchronous, so start below runs only once the file is ready.
            mPlayer.prepare();
        } catch (IOException e1) {
            e1.printStackTrace();
            // On a missing or unreadable asset the player is dropped and set to null; the popup
            // listeners check for that.
            mPlayer.release();
            mPlayer = null;
            return;
        }
        mPlayer.start();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // After a single play ends, the buttons go back to play with loop visible; a
                // looping player does not reach this point by finishing.
                if(stateloop==0){
                    stateplay=0;
                    btnPlayPopup.setText(getResources().getString(R.string.play));
                    btnLoopPopup.setVisibility(View.VISIBLE);
                }
            }
        });

    }
}
