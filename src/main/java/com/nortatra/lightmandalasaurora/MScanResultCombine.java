/*
 * Shows the result of a combined scan as a list of up to seven rows, built from parallel arrays
 * passed in the launching Intent. onCreate reads the language, scan option and percentage from
 * preferences, applies the locale and turns the arrays into rows. It computes a colour threshold,
 * fills the header texts and attaches an adapter that looks up each element's name and colour in
 * the library database as rows are drawn. When sound is 1 it plays a beep, stamps the scan time
 * and writes it to the session database. The close button and the Back key share one dialog that
 * returns to MScanMain, and save forwards the raw arrays to MScanResultSaveCombine.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MScanResultCombine extends Activity {


    /**
     * Shared by getgroupname, checkdes, elementname and getcolor. Each call opens a fresh helper
     * and database, replaces these fields, then closes the cursor and database in its finally
     * block, so no lookup relies on an earlier one.
     */
    private DbHelperLibrary helper_library;
    private SQLiteDatabase sql_library;
    private Cursor cursor_library;

    /**
     * Used only by lastsessionupdate, which opens, updates and closes this database in one call.
     */
    private DbHelperSession session_helper;
    private SQLiteDatabase session_db;

    /**
     * Rows hold the keys "elementid" and "index". Row x is built from array entry x, so a list
     * position also indexes color[] directly in getView.
     */
    private ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
    private HashMap<String, String> map = new HashMap<String, String>();
    private ListView list_view;

    private int lang;
    private int scanoption;

    private String group_id;
    private int time;
    /**
     * result, index and color are parallel arrays from the Intent. index holds numeric strings,
     * and color holds per-group codes read as text.
     */
    private String[] result;
    private String[] index;
    private String[] color;
    private int sound;
    /**
     * Set only when sound is 1. Otherwise it stays null, so the session row is not updated and the
     * save screen receives a null date.
     */
    private String formattedDate;
    private String headtosend;

    private int session_id;
    /**
     * Screen size in pixels, read once in onCreate and used to size the description popup.
     */
    private int swidth;
    private int sheight;
    /**
     * Percentage, default 30, that is taken off the first row's index to give checkgrey.
     */
    private int sig;
    /**
     * Rows whose index is at least this value get a group colour. It stays 0 when index is empty.
     */
    private int checkgrey =0;

    private Button btnClosePopup;
    private PopupWindow pwindo;
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    private AlertDialog alert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits every operation on the main thread, where all the database lookups here run,
        // including those made for each row inside getView.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences sp_setting = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = sp_setting.getInt("language", 0);
        scanoption = sp_setting.getInt("scanoption", 0);
        sig = sp_setting.getInt("sig", 30);
        // Preference values 0 to 6 pick a locale. Any other value leaves config.locale unset
        // before updateConfiguration. This must run before setContentView so that the layout and
        // getString use the chosen language.
        Configuration config = new Configuration();
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config.locale = new Locale("zh", "TW");//chinese
        }else if (lang == 2) {
            config.locale = Locale.JAPANESE;
        }else if (lang == 3) {
            config.locale = new Locale("ru", "RU");//russia
        }else if (lang == 4) {
            config.locale = new Locale("hu", "HU");//hungary
        }else if (lang == 5) {
            config.locale = new Locale("vi", "VN");//vietnam
        }else if (lang == 6) {
            config.locale = Locale.CHINESE;
        }
        this.getResources().updateConfiguration(config, null);

        SharedPreferences sp = this.getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // Defaults to 0 when no session has been stored, and lastsessionupdate then targets
        // session_id 0.
        session_id = sp.getInt("session_id", 0);

        setContentView(R.layout.activity_mscanresult);
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();


        Intent intent = getIntent();
        group_id = intent.getStringExtra("group_id");
        time = intent.getIntExtra("time", 0);
        result = intent.getStringArrayExtra("result");
        index = intent.getStringArrayExtra("index");
        color = intent.getStringArrayExtra("color");
        sound = intent.getIntExtra("sound", 0);
        // Upper limit on shown rows. Longer arrays are cut to their first seven entries.
        int index_list = 7;

        if(scanoption == 0){
            // quick scan shows each index relative to the last listed one
            if(result.length<7){
                for(int x = 0; x<result.length;x++) {
                    // Is the same value on each pass, namely the last shown entry, so index must
                    // have at least result.length entries. For example, index
                    // {"90","80","70","60","50","40","30","20"} with eight results gives rows 60,
                    // 50, 40, 30, 20, 10 and 0, using index[6] as the base.
                    int last_value_index = Integer.parseInt(index[result.length - 1]);

                    int index_now = Integer.parseInt(index[x]) - last_value_index;
                    map = new HashMap<String, String>();
                    map.put("elementid", result[x]);
                    map.put("index", String.valueOf(index_now));
                    maplist.add(map);
                }
            }else {
                for(int x = 0; x<index_list;x++) {
                    int last_value_index = Integer.parseInt(index[6]);

                    int index_now = Integer.parseInt(index[x]) - last_value_index;
                    map = new HashMap<String, String>();
                    map.put("elementid", result[x]);
                    map.put("index", String.valueOf(index_now));
                    maplist.add(map);

                }
            }

        }else{
            // Options other than 0 keep the index strings unchanged. The rows are still limited to
            // seven.
            if(result.length<7){
                for(int x = 0; x<result.length;x++) {
                    map = new HashMap<String, String>();
                    map.put("elementid", result[x]);
                    map.put("index", index[x]);

                    maplist.add(map);
                }
            }else {
                for(int x = 0; x<index_list;x++) {
                    map = new HashMap<String, String>();
                    map.put("elementid", result[x]);
                    map.put("index", index[x]);

                    maplist.add(map);
                }
            }
        }


        // Reads the first row, so maplist must hold at least one row whenever index is non-empty.
        // For example, first index 60 with sig 30 gives 60 - 1800/100 = 42, and 55 gives 55 - 16 =
        // 39 because the integer division truncates.
        if(index.length!=0) {
            // entries below this threshold keep the grey text colour
            checkgrey = Integer.parseInt(maplist.get(0).get("index"));
            checkgrey = checkgrey - sig*checkgrey/100;
        }

        // Returns null when no group matches, and the heading then ends in "null".
        String groupname = getgroupname(group_id);

        TextView heading = (TextView) findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.combinescanhead) + groupname);//heading
        // Kept so that the save screen shows the same heading text.
        headtosend = getResources().getString(R.string.combinescanhead) + groupname;

        TextView option = (TextView) findViewById(R.id.scanoption);
        // Only the values 0, 1 and 2 set a label. Others leave the layout's own text.
        if(scanoption == 0){
            option.setText(getResources().getString(R.string.quickscan));
        }else if(scanoption == 1){
            option.setText(getResources().getString(R.string.biofeedbackscan));
        }else if(scanoption == 2){
            option.setText(getResources().getString(R.string.biometricscan));
        }
        if (sound == 1) {

            Uri uri = Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.beep);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
            r.play();

            // time of this scan
            Calendar c = Calendar.getInstance();
            // Pattern with day first and 24-hour time, formatted in the device's default locale.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            formattedDate = df.format(c.getTime());
        }
        // The session is written only when a date was stamped, which means only when sound is 1.
        if (formattedDate != null) {
            lastsessionupdate();
        }
        TextView scantime = (TextView) findViewById(R.id.scantime);
        scantime.setText(getResources().getString(R.string.scantime) + String.valueOf(time));

        list_view = (ListView) findViewById(R.id.listview);
        // getView is overridden, so the from/to mapping passed in is not what fills the rows. Each
        // call looks up the element in the database, and the group id together with
        // color[position] decides the label and the colour.
        SimpleAdapter adapter = new SimpleAdapter(this, maplist,
                R.layout.row_listincludenumber,
                new String[]{"elementid", "index"}, new int[]{
                R.id.list, R.id.num}) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Reuses a recycled row when one is given. This is why every field and colour
                // below is set again on each call.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.row_listincludenumber, null);
                }

                TextView text = (TextView) view.findViewById(R.id.list);
                String name = elementname(maplist.get(position).get("elementid"));
                // For group "10", the color entry is shown as a frequency in Hz after the name.
                // Groups "13" and "14" turn codes "1" to "15" into bracketed labels. Other groups
                // show the name alone.
                if (group_id.equals("10")) {
                    text.setText(name + "(" + color[position] + "\u00a0Hz)");
                } else if (group_id.equals("13")) {
                    if (color[position].equals("1")) {
                        text.setText(name + "[FULL]");
                    } else if (color[position].equals("2")) {
                        text.setText(name + "[NIR]");
                    } else if (color[position].equals("3")) {
                        text.setText(name + "[RED]");
                    } else if (color[position].equals("4")) {
                        text.setText(name + "[VIOLET]");
                    }else if (color[position].equals("5")) {
                        text.setText(name + "[NIR&RED]");
                    }else if (color[position].equals("6")) {
                        text.setText(name + "[RED&VIOLET]");
                    }else if (color[position].equals("7")) {
                        text.setText(name + "[NIR&VIOLET]");
                    }else if (color[position].equals("8")) {
                        text.setText(name + "[NIR&RED&VIOLET]");
                    }else if (color[position].equals("9")) {
                        text.setText(name + "[SCALAR WAVE]");
                    }else if (color[position].equals("10")) {
                        text.setText(name + "[NIR&SCAL]");
                    }else if (color[position].equals("11")) {
                        text.setText(name + "[RED&SCAL]");
                    }else if (color[position].equals("12")) {
                        text.setText(name + "[VIOLET&SCAL]");
                    }else if (color[position].equals("13")) {
                        text.setText(name + "[NIR&RED&SCAL]");
                    }else if (color[position].equals("14")) {
                        text.setText(name + "[RED&VIOLET&SCAL]");
                    }else if (color[position].equals("15")) {
                        text.setText(name + "[NIR&VIOLET&SCAL]");
                    }
                }else if (group_id.equals("14")) {
                    if (color[position].equals("1")) {
                        text.setText(name + "[FULL]");
                    } else if (color[position].equals("2")) {
                        text.setText(name + "[NIR]");
                    } else if (color[position].equals("3")) {
                        text.setText(name + "[RED]");
                    } else if (color[position].equals("4")) {
                        text.setText(name + "[VIOLET]");
                    }else if (color[position].equals("5")) {
                        text.setText(name + "[NIR&RED]");
                    }else if (color[position].equals("6")) {
                        text.setText(name + "[RED&VIOLET]");
                    }else if (color[position].equals("7")) {
                        text.setText(name + "[NIR&VIOLET]");
                    }else if (color[position].equals("8")) {
                        text.setText(name + "[NIR&RED&VIOLET]");
                    }else if (color[position].equals("9")) {
                        text.setText(name + "[SCALAR WAVE]");
                    }else if (color[position].equals("10")) {
                        text.setText(name + "[NIR&SCAL]");
                    }else if (color[position].equals("11")) {
                        text.setText(name + "[RED&SCAL]");
                    }else if (color[position].equals("12")) {
                        text.setText(name + "[VIOLET&SCAL]");
                    }else if (color[position].equals("13")) {
                        text.setText(name + "[NIR&RED&SCAL]");
                    }else if (color[position].equals("14")) {
                        text.setText(name + "[RED&VIOLET&SCAL]");
                    }else if (color[position].equals("15")) {
                        text.setText(name + "[NIR&VIOLET&SCAL]");
                    }
                }else {
                    text.setText(name);
                }
                TextView num = (TextView) view.findViewById(R.id.num);


                // Quick-scan rows hold the relative value, and other options hold the raw index.
                // Both must parse as int.
                int indexvalue = Integer.parseInt(maplist.get(position).get("index"));
                num.setText(String.valueOf(indexvalue));
                // Resets both texts to grey first, so a recycled row that was coloured earlier
                // does not keep that colour when it falls below the threshold.
                text.setTextColor(Color.parseColor("#4d4d4d"));
                num.setTextColor(Color.parseColor("#4d4d4d"));
               // Example: with checkgrey 42, rows with index 60 and 50 are coloured while a row
               // with 40 stays grey.
               if(checkgrey<=indexvalue) {
                   // Group "6" maps codes "1" to "7" to fixed colours. Any other code falls back
                   // to white.
                   if (group_id.equals("6")) {
                       String color_t = "#ffffff";
                       if (color[position].equals("1")) {
                           color_t = "#ffffff";
                       } else if (color[position].equals("2")) {
                           color_t = "#ff0000";
                       } else if (color[position].equals("3")) {
                           color_t = "#00ff00";
                       } else if (color[position].equals("4")) {
                           color_t = "#0000ff";
                       } else if (color[position].equals("5")) {
                           color_t = "#ffff00";
                       } else if (color[position].equals("6")) {
                           color_t = "#ff00ff";
                       } else if (color[position].equals("7")) {
                           color_t = "#00ffff";
                       }
                       text.setTextColor(Color.parseColor(color_t));
                       num.setTextColor(Color.parseColor(color_t));
                   } else if (group_id.equals("5")) {
                       String color_t  = "#ffffff";
                       if (color[position].equals("1")) {
                           color_t = "#ff00ff";
                       } else if (color[position].equals("2")) {
                           color_t = "#0000ff";
                       } else if (color[position].equals("3")) {
                           color_t = "#ff0000";
                       }
                       text.setTextColor(Color.parseColor(color_t));
                       num.setTextColor(Color.parseColor(color_t));
                   } else if (group_id.equals("10")) {

                       // Group "10" takes the colour string stored in the element table. This
                       // local name hides the color field inside this branch.
                       String color = getcolor(maplist.get(position).get("elementid"));
                       text.setTextColor(Color.parseColor(color));
                       num.setTextColor(Color.parseColor(color));

                   } else {
                       // Any other group uses one fixed colour for every row above the threshold.
                       text.setTextColor(Color.parseColor("#c8af7b"));
                       num.setTextColor(Color.parseColor("#c8af7b"));

                   }
               }

                return view;
            }
        };
        list_view.setAdapter(adapter);
        // A tap looks up the element's description and remark. The popup opens only when the
        // description is non-empty, so a missing element row also leads to the toast.
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String elementid = maplist.get(position).get("elementid").toString();
                String name = elementname(elementid);
                String[] desrem = checkdes(elementid);

                if (desrem[0] != null && !desrem[0].isEmpty()) {

                    // display description
                    initiatePopupWindow(name, desrem[0], desrem[1]);

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // exit alert box
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.confirmtoclearresult));
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Finishes this screen, then opens the scan main screen with a slide-up animation.
                // The result shown here is not kept.
                MScanResultCombine.this.finish();
                Intent one_screen = new Intent(MScanResultCombine.this, MScanMain.class);
                startActivity(one_screen);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                dialog.dismiss();

            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert = builder.create();

        // close button asks to clear the result
        ImageButton close = (ImageButton) findViewById(R.id.imageButton3);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.show();


            }
        });

        // save result
        ImageButton save_button = (ImageButton) findViewById(R.id.imageButton4);
        save_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Passes the unfiltered Intent arrays, so the save screen gets every entry, not
                // only the seven shown. In quick scan it also gets the raw index values rather
                // than the relative ones.
                Intent one_screen = new Intent(MScanResultCombine.this, MScanResultSaveCombine.class);
                one_screen.putExtra("head", headtosend);
                one_screen.putExtra("gid", group_id);
                one_screen.putExtra("result", result);
                one_screen.putExtra("index", index);
                one_screen.putExtra("color", color);
                one_screen.putExtra("i", time);
                one_screen.putExtra("date", formattedDate);

                startActivity(one_screen);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);

            }
        });
    }

    /**
     * Matches group_id with LIKE against the given id and returns column 1 of the last matching
     * row. It returns null when nothing matches or when the query throws SQLiteException, which
     * shows a toast.
     */
    private String getgroupname(String id) {
        String name = null;
        helper_library = new DbHelperLibrary(MScanResultCombine.this);
        sql_library = helper_library.getWritableDatabase();

        try {
            String query = "SELECT * FROM 'group' Where group_id like ?";
            cursor_library = sql_library.rawQuery(query, new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        name = cursor_library.getString(1);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), "Cannot Connect Database", Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }


        return name;
    }

    /**
     * Builds a focusable popup 50 pixels smaller than the screen in each direction and centres it.
     * It fills the title, description and remark. Any exception while doing so is printed and no
     * popup work continues.
     */
    private void initiatePopupWindow(String name, String des, String rem) {
        try {
            //We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) MScanResultCombine.this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.screen_popup,
                    (ViewGroup) findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, swidth - 50,sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView title = (TextView) layout.findViewById(R.id.txtView);
            title.setText(name);

            TextView description = (TextView) layout.findViewById(R.id.des);
            description.setText(des);

            TextView remark = (TextView) layout.findViewById(R.id.rem);
            // A null or empty remark is shown as "-".
            if (rem != null && !rem.isEmpty()) {
          remark.setText(rem);
            } else {
                remark.setText("-");
            }
            // The close button dismisses pwindo, which always refers to the popup created just
            // above.
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads columns 3 and 4 of the last element row whose element_id matches. It always returns a
     * two-entry array, and both entries are null when no row matches or the query fails.
     */
    private String[] checkdes(String id) {
        String des = null;
        String rem = null;

        helper_library = new DbHelperLibrary(MScanResultCombine.this);
        sql_library = helper_library.getWritableDatabase();

        try {
            String query = "SELECT * FROM element Where element_id like ?";
            cursor_library = sql_library.rawQuery(query, new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        des = cursor_library.getString(3);
                        rem = cursor_library.getString(4);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return new String[]{des, rem};
    }

    /**
     * Writes formattedDate into lastscan for the row whose session_id equals the stored id. If no
     * row has that id, the update changes nothing.
     */
    private void lastsessionupdate() {

        // update last time scan in session db
        session_helper = new DbHelperSession(MScanResultCombine.this);
        session_db = session_helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lastscan", formattedDate);
        session_db.update("session_info", values, "session_id = ?", new String[]{session_id + ""});
        session_helper.close();
    }

    /**
     * Reads column 2, the displayed name, of the last matching element row. It returns null on no
     * match or on SQLiteException. Called for each row that getView draws.
     */
    private String elementname(String id) {
        String name = null;

        helper_library = new DbHelperLibrary(MScanResultCombine.this);
        sql_library = helper_library.getWritableDatabase();

        try {
            String query = "SELECT * FROM 'element' Where element_id like ?";
            cursor_library = sql_library.rawQuery(query, new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        name = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }


        return name;
    }

    /**
     * Reads column 8 of the matching element row. getView passes this value straight to
     * Color.parseColor for group "10".
     */
    private String getcolor(String id) {
        String colorcode = null;

        helper_library = new DbHelperLibrary(MScanResultCombine.this);
        sql_library = helper_library.getWritableDatabase();

        try {
            String query = "SELECT * FROM element Where element_id like ?";
            cursor_library = sql_library.rawQuery(query, new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();

            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        colorcode = cursor_library.getString(8);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException e) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }


        return colorcode;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back shows the clear-result dialog first. The key event is consumed here.
            alert.show();
            return true;

        }

        // Keys other than Back get the Activity's default handling.
        return super.onKeyDown(keyCode, event);
    }



}
