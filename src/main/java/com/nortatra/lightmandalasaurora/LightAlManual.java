/*
 * An Android screen that lists stored light elements from a chosen list, draws each in its own
 * color, and sends the tapped element's color code to a Bluetooth light. onCreate applies the
 * saved language and fills the spinner with list ids and names. The ids come from intent extras or
 * from the library database. onCreate then starts a BluetoothSPP connection to the saved device.
 * Choosing a spinner entry calls listviewcre, which reloads the rows and sets up tap and
 * long-press handlers. Leaving while connected goes through a keep/discard dialog that
 * disconnects, waits, and then opens MainActivity or LightAlMain. The getback field works with
 * onPause to decide whether leaving the screen finishes the activity.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.ListAdapter;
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


public class LightAlManual extends Activity {

    /**
     * Keep/discard dialog, built once at the end of onCreate. It is shown only while connectstat
     * is 1, which also guarantees bt exists when its buttons run.
     */
    private AlertDialog alertb;
    /**
     * Language index from preferences; values 0 to 6 pick a locale in onCreate, and any other
     * value leaves the Configuration's locale unset.
     */
    private int lang;
    private BluetoothSPP bt;
    /**
     * Saved device value; the string "No device" means no BluetoothSPP object is created, and
     * clearblu checks the same string before touching bt.
     */
    private String mlight;
    /**
     * Database, helper and cursor are shared fields, reassigned by every query method; each method
     * opens them and closes them again in its own finally block.
     */
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library;
    /**
     * Intent extras that are passed back to LightAlMain, with "pre" set to 2, when this screen was
     * opened with a nonzero "pre" value.
     */
    private String[] listpre, indexpre;
    private ListView list_viewcate = null;
    /**
     * Rows behind the list view; each map holds element_name, element_location (a color string)
     * and element_id, and a row's index equals its list position.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private HashMap<String, String> elementmap = new HashMap<>();
    private String list_id;
    private Dialog dialog;
    /**
     * Set to 1 only in onDeviceConnected. It controls whether taps send codes and whether leaving
     * goes through alertb.
     */
    private int connectstat = 0;
    /**
     * Written just before alertb.show, so the delayed runnables read the destination chosen for
     * that particular dialog.
     */
    private int wayback = 0;
    /**
     * 0 is set in onResume and makes onPause finish the activity; 1 keeps the activity alive while
     * the preset screen is open; 2 marks a deliberate exit just before finish.
     */
    private int getback = 0;
    private ArrayList<String> lightstrobe = new ArrayList<>();
    ///get screen size///
    private int swidth;
    private int sheight;
    private PopupWindow pwindo;
    private Button btnClosePopup;
    /**
     * The "pre" extra, 0 by default; when nonzero, the spinner is built from listpre instead of a
     * database query.
     */
    private int prescen;
    /**
     * Id of the list shown in the spinner, updated on every selection and passed to
     * LightAlCreatePreset.
     */
    private String current_id;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll turns off StrictMode thread checks, so the database queries in this class can
        // run on the main thread without policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = settings.getInt("language", 0);
        mlight = settings.getString("mlight", "No device");
        Configuration config = new Configuration();

        // Maps the saved index to a locale; for example, lang 3 gives ru_RU and lang 1 gives
        // zh_TW.
        if (lang == 0) {
            config.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            config.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            config.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            config.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            config.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            config.locale = new Locale("vi", "VN");
        } else if (lang == 6) {
            config.locale = Locale.CHINESE;
        }
        // Runs before setContentView, so the layout and the getString calls below resolve in the
        // chosen language.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_mlightmanual);
        ///show size
        Display display = getWindowManager().getDefaultDisplay();
        swidth = display.getWidth();
        sheight = display.getHeight();
        // Loading dialog the user cannot dismiss. It is closed on connect, on connection failure,
        // for "No device", and at the end of each exit sequence.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        ///get intent extras

        Intent intentExtra = getIntent();
        prescen = intentExtra.getIntExtra("pre", 0);
        listpre = intentExtra.getStringArrayExtra("list");
        indexpre = intentExtra.getStringArrayExtra("index");
        list_id = intentExtra.getStringExtra("list_id");

        Spinner listselect = findViewById(R.id.listselector);
        final ArrayList myListop = new ArrayList();
        ArrayList list_name = new ArrayList();

        // With a preset, each id in listpre is looked up through getlistname, which opens the
        // database once per id. Otherwise all list rows whose group_id is like 10 are read, taking
        // column 0 as the id and column 2 as the name.
        if (prescen != 0) {
            for (int x = 0; x < listpre.length; x++) {
                myListop.add(listpre[x]);
                list_name.add(getlistname(listpre[x]));
            }
        } else {
            helper_library = new DbHelperLibrary(LightAlManual.this);
            sql_library = helper_library.getWritableDatabase();
            try {
                cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like "+10, null);
                cursor_library.moveToFirst();
                if (cursor_library != null) {
                    if (cursor_library.moveToFirst()) {
                        do {
                            myListop.add(cursor_library.getString(0));
                            list_name.add(cursor_library.getString(2));
                        } while (cursor_library.moveToNext());
                    }
                }
            } catch (SQLiteException se) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();
            } finally {
                // The finally block closes the cursor and database even after an SQLiteException
                // has shown the toast.
                cursor_library.close();
                sql_library.close();
            }

        }


        // The adapter shows names, while myListop holds the ids in the same order, so a spinner
        // position picks the matching id directly.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list_name) {
            public View getView(int position, View convertView, ViewGroup parent) {

                return super.getView(position, convertView, parent);
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                return super.getDropDownView(position, convertView, parent);
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listselect.setAdapter(adapter);
        // Starts on the entry whose id equals the list_id extra, found by its index in myListop.
        listselect.setSelection(myListop.indexOf(list_id));
        // The element list is filled only from this listener. listviewcre must run before
        // invalidateViews, because list_viewcate is assigned inside it.
        listselect.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                listviewcre((String) myListop.get(i));
                current_id = (String) myListop.get(i);
                list_viewcate.invalidateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Shown before the connection attempt and closed at once when no device is saved.
        dialog.show();

        if (mlight.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG).show();
            dialog.dismiss();

        } else {
            // The service is set up and started before autoConnect, and the connection listener
            // reports the asynchronous result.
            bt = new BluetoothSPP(this);
            bt.setupService();
            bt.startService(false);
            bt.autoConnect(mlight);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // Marks the link as usable and keeps the screen on while connected.
                    connectstat = 1;
                    dialog.dismiss();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                public void onDeviceDisconnected() {
                }

                // On failure the service is stopped and connectstat stays 0, so the navigation
                // buttons and back key leave without the dialog.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failconnectlight),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        // This local builder hides the dialog field; inside its listeners,
        // LightAlManual.this.dialog is the loading dialog, and the dialog parameter is the
        // AlertDialog being clicked.
        AlertDialog.Builder dialog = new AlertDialog.Builder(LightAlManual.this);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setMessage(getResources().getString(R.string.keeplight));
        // Keep disconnects without sending anything, shows the loading dialog for 1500 ms, and
        // then navigates according to wayback.
        dialog.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearblu();
                LightAlManual.this.dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        LightAlManual.this.dialog.dismiss();

                        // wayback 0 returns to MainActivity, 1 (the main button and back) to
                        // LightAlMain.
                        if (wayback == 0) {
                            getback = 2;
                            finish();
                            Intent i = new Intent(LightAlManual.this, MainActivity.class);
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            startActivity(i);

                        } else {
                            getback = 2;
                            finish();
                            Intent i = new Intent(LightAlManual.this, LightAlMain.class);
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            // Returns the preset extras only when this screen was opened with
                            // them.
                            if (prescen != 0) {
                                i.putExtra("pre", 2);
                                i.putExtra("list", listpre);
                                i.putExtra("index", indexpre);
                            }
                            startActivity(i);
                        }

                    }
                }, 1500);
                dialog.dismiss();
            }
        });

        // Discard first sends "H#000000", in the same "H" plus color format as a tap. It
        // disconnects 1500 ms later and navigates 2000 ms after that, 3.5 s in total, so the send
        // is issued before the service stops.
        dialog.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                LightAlManual.this.dialog.show();
                // bt is not null here, because alertb is shown only when connectstat is 1, which
                // needs a created and connected bt.
                bt.send("H#000000");
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        clearblu();

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                LightAlManual.this.dialog.dismiss();

                                if (wayback == 0) {
                                    getback = 2;
                                    finish();
                                    Intent i = new Intent(LightAlManual.this, MainActivity.class);
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    startActivity(i);

                                } else {
                                    getback = 2;
                                    finish();
                                    Intent i = new Intent(LightAlManual.this, LightAlMain.class);
                                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                    if (prescen != 0) {
                                        i.putExtra("pre", 2);
                                        i.putExtra("list", listpre);
                                        i.putExtra("index", indexpre);
                                    }
                                    startActivity(i);
                                }

                            }
                        }, 2000);

                    }
                }, 1500);


                dialog.dismiss();

            }
        });

        alertb = dialog.create();

        // Top-left button: with a connection it asks keep/discard and then goes to MainActivity;
        // without one it goes straight there.
        ImageButton button = findViewById(R.id.imageButton2);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (connectstat == 1) {
                    wayback = 0;
                    alertb.show();

                } else {
                    getback = 2;
                    finish();
                    Intent i = new Intent(LightAlManual.this, MainActivity.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(i);
                }
            }
        });

        // Goes to LightAlMain; the direct path, used without a connection, does not pass the
        // preset extras that the dialog path passes.
        ImageButton button3 = findViewById(R.id.imageButton3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (connectstat == 1) {
                    wayback = 1;
                    alertb.show();

                } else {
                    getback = 2;
                    finish();
                    Intent i = new Intent(LightAlManual.this, LightAlMain.class);
                    overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                    startActivity(i);
                }
            }
        });


        final ImageButton presetbutton = findViewById(R.id.imageButton4);
        presetbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // getback 1 stops onPause from finishing this screen while the preset screen is on
                // top; onResume resets it to 0. current_id is still null if no spinner selection
                // has fired yet.
                getback = 1;
                Intent intent = new Intent(LightAlManual.this, LightAlCreatePreset.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                intent.putExtra("list_id", current_id);
                startActivity(intent);

            }
        });


    }


    //////////////////////// stop connection
    private void clearblu() {
        // Guarded by the same "No device" check that decided whether bt was created.
        if (!mlight.equals("No device")) {
            bt.stopService();
            bt.disconnect();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects whenever the activity is destroyed, including after the onPause finish.
        clearblu();
    }

    /**
     * Shows name, description and remark in a focusable popup 50 px smaller than the screen, for
     * example 1030x1870 on a 1080x1920 display. A null or empty remark is shown as "-". Any
     * exception is printed and the popup is skipped.
     */
    private void initiatePopupWindow(String name, String description, String remark) {
        try {
            LayoutInflater inflater = (LayoutInflater) LightAlManual.this
                    .getSystemService(LightAlManual.this.LAYOUT_INFLATER_SERVICE);
            View layout =
                    inflater.inflate(R.layout.screen_popup, (ViewGroup) findViewById(R.id.popup_element));

            //create a new `PopupWindow`

            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            ((TextView) layout.findViewById(R.id.txtView)).setText(name);
            ((TextView) layout.findViewById(R.id.des)).setText(description);
            TextView rem = layout.findViewById(R.id.rem);
            if (remark != null && !remark.isEmpty()) {
                rem.setText(remark);
            } else {
                rem.setText("-");
            }


            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Dismisses the most recently created pwindo.
     */
    private View.OnClickListener cancel_button_click_listener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    pwindo.dismiss();
                }
            };

    /**
     * Returns a two-element array: column 3 (description) and column 4 (remark) of the element
     * whose id is like the given id. With several matches the last row wins, and with none both
     * entries are null.
     */
    private String[] checkdes(String id) {

        String des = null;
        String rem = null;
        helper_library = new DbHelperLibrary(LightAlManual.this);
        sql_library = helper_library.getWritableDatabase();

        try {

            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?", new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        des = cursor_library.getString(3);
                        rem = cursor_library.getString(4);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return new String[]{des, rem};
    }

    /**
     * Returns column 2 of the last list row whose list_id is like the given id, or null when no
     * row matches.
     */
    private String getlistname(String id) {

        String listname = null;
        helper_library = new DbHelperLibrary(LightAlManual.this);
        sql_library = helper_library.getWritableDatabase();

        try {

            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ?", new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        listname = cursor_library.getString(2);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return listname;
    }


    ////////////////////////press back button

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like imageButton3: with a connection it asks through alertb with
        // destination LightAlMain, otherwise it leaves directly. It returns true so the default
        // back handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (connectstat == 1) {
                wayback = 1;
                alertb.show();

            } else {
                getback = 2;
                finish();
                Intent i = new Intent(LightAlManual.this, LightAlMain.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(i);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground resets the flag, so a later unplanned pause finishes the
        // activity again.
        getback = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause with no chosen route, such as switching apps, finishes the activity, which leads
        // to onDestroy and disconnects the light.
        if (getback == 0) {
            finish();
        }
    }


    /**
     * Rebuilds the rows for one list id from the element table: column 2 is the name, column 8 the
     * color string and column 0 the id. A new adapter and new listeners are created on every call.
     */
    private void listviewcre(String id) {
        elementlist.clear();
        helper_library = new DbHelperLibrary(LightAlManual.this);
        sql_library = helper_library.getWritableDatabase();

        try {

            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?", new String[]{String.valueOf(id)});
            cursor_library.moveToFirst();
            if (cursor_library != null) {
                if (cursor_library.moveToFirst()) {
                    do {
                        elementmap = new HashMap<String, String>();
                        String element_name = cursor_library.getString(2);
                        String element_location = cursor_library.getString(8);
                        String ele_id = cursor_library.getString(0);
                        elementmap.put("element_name", element_name);
                        elementmap.put("element_location", element_location);
                        elementmap.put("element_id", ele_id);
                        lightstrobe.add("0");
                        elementlist.add(elementmap);
                    } while (cursor_library.moveToNext());
                }
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT).show();

        } finally {
            cursor_library.close();
            sql_library.close();
        }

        list_viewcate = (ListView) findViewById(R.id.listview);
        ListAdapter adapter_cate = new SimpleAdapter(
                LightAlManual.this, elementlist, R.layout.row_listincludenumber,
                new String[]{"element_name", "element_location"},
                new int[]{R.id.list, R.id.num}) {
            // Sets only the name text, colored by its own element_location. That value must be a
            // string Color.parseColor accepts, such as "#FF8800".
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_listincludenumber, null);
                TextView tv = convertView.findViewById(R.id.list);
                tv.setText(elementlist.get(position).get("element_name"));
                tv.setTextColor(Color.parseColor(elementlist.get(position).get("element_location")));
                return convertView;
            }
        };
        list_viewcate.setAdapter(adapter_cate);

        list_viewcate.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        // Upper-cases the stored color and sends it with an "H" prefix, for
                        // example "#ff8800" becomes "H#FF8800". Nothing is sent unless connected.
                        String codes = elementlist.get(position).get("element_location").toString();
                        codes = codes.toUpperCase();

                        if (connectstat == 1) {
                            bt.send("H" + codes);
                        }


                    }
                });

        list_viewcate.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    // A long press fetches the element's description. The popup opens only when
                    // the description is non-empty, otherwise a toast shows. Returning true
                    // consumes the press, so the tap handler does not also send a code.
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        String element_id = elementlist.get(position).get("element_id").toString();
                        String ele_name = elementlist.get(position).get("element_name").toString();
                        String[] checkde = checkdes(element_id);
                        if (checkde[0] != null && !checkde[0].isEmpty()) {
                            initiatePopupWindow(ele_name, checkde[0], checkde[1]);
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription), Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                }
        );


    }






}
