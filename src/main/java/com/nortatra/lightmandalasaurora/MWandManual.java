/*
 * An Android screen that reads the saved language and paired device name, applies the matching
 * locale, and shows list names from a local SQLite library in a spinner, or uses list ids passed
 * in the intent. The selected list's element rows fill a ListView. Tapping a row sends that row's
 * location value and a colour over a BluetoothSPP link. A long press opens menus that pick a
 * colour from another library list or show the element's stored description. Four toggle buttons
 * send paired codes and lock each other out for 500 ms. Every send is gated by connectstat.
 * Leaving goes back to MWandMain after delays, and clearblu stops the Bluetooth service.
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
import java.util.Timer;
import java.util.TimerTask;

public class MWandManual extends Activity {
    private DbHelperLibrary helper_library;
    /**
     * mainpopup holds the two long-press menu entries built in onCreate. libopt and coloropt are
     * rebuilt by liblistopt and elementlistopt just before each dialog that shows them.
     */
    private CharSequence[] mainpopup, coloropt, libopt;
    /**
     * The query helpers reassign these two fields on every call and close both in their finally
     * blocks, so no cursor or database stays open between calls.
     */
    private Cursor cursor_library;
    private SQLiteDatabase sql_library;
    private ListView list_viewcate = null;
    /**
     * Holds one map per row of the currently shown list, with the keys element_name,
     * element_location, element_id and element_color. The adapter, the click listeners and the
     * colour pickers all index it by row position.
     */
    private ArrayList<HashMap<String, String>> elementlist = new ArrayList<>();
    private HashMap<String, String> elementmap = new HashMap<>();
    private ImageButton imgf1, imgf2, imgf3, imgf4;
    /**
     * connectstat becomes 1 only in onDeviceConnected, and every send path checks it. getback is
     * set to 1 by the return paths so that onPause knows the exit is deliberate. red, nir, vio and
     * ant are 0/1 toggle flags. lang is the saved language index.
     */
    private int connectstat = 0, getback = 0, swidth, sheight, red = 0, nir = 0, vio = 0, ant = 0, lang;
    /**
     * A non-zero prescen means the spinner's list ids came from the intent. It also decides
     * whether pre, list and index are forwarded back to MWandMain.
     */
    private int prescen;
    private String[] listpre, indexpre;
    private TextView btntext;
    private AlertDialog alert;
    private Dialog dialog;
    private PopupWindow pwindo;
    private Button btnClosePopup;
    private BluetoothSPP bt;
    private String mwand, list_id;
    /**
     * libid and libname are filled by liblistopt and are parallel by index, with index 0 reserved
     * for the turn-off entry. colorid, colorname and colorloc are filled by elementlistopt and are
     * also parallel by index.
     */
    private ArrayList<String> libid = new ArrayList<>(), libname = new ArrayList<>(), colorid = new ArrayList<>(), colorname = new ArrayList<>(), colorloc = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database queries in this class run on the UI thread. permitAll stops StrictMode's
        // thread policy from penalising that disk access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // With no stored value, the index is 0, which selects English below.
        lang = prefs.getInt("language", 0);
        // "No device" is the sentinel that both the connect branch and clearblu test for.
        mwand = prefs.getString("mwand", "No device");

        Configuration conf = new Configuration();

        // Indices 0 to 6 each map to one locale. Any other value leaves conf.locale unset.
        if (lang == 0) {
            conf.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            conf.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            conf.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            conf.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            conf.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            conf.locale = new Locale("vi", "VN");
        }
        if (lang == 6) {
            conf.locale = Locale.CHINESE;
        }

        // This runs before setContentView so the inflated layout and every later getString call
        // resolve in the chosen locale.
        getResources().updateConfiguration(conf, null);

        setContentView(R.layout.activity_mwandmanual);

        Display display = this.getWindowManager().getDefaultDisplay();
        // These sizes are kept for initiatePopupWindow, which makes the popup 50 pixels smaller
        // than the screen in each direction.
        swidth = display.getWidth();  // deprecated
        sheight = display.getHeight();  // deprecated

        // This loading dialog cannot be dismissed by the user. It stays up while the device
        // connects and during the delayed exits, and the code dismisses it itself.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Intent intent = getIntent();

        // A missing pre extra yields 0, which takes the database branch below.
        prescen = intent.getIntExtra("pre", 0);
        listpre = intent.getStringArrayExtra("list");
        indexpre = intent.getStringArrayExtra("index");
        list_id = intent.getStringExtra("list_id");

        final Spinner listselector = (Spinner) findViewById(R.id.listselector);

        final ArrayList<String> myListop = new ArrayList<>();
        ArrayList<String> listNames = new ArrayList<>();

        String description = getResources().getString(R.string.description);

        String[] spinnerArrayAddop = new String[]{getResources().getString(R.string.lightalchemy), description};

        mainpopup = spinnerArrayAddop;

        if (prescen != 0) {
            // Each passed id is resolved to its name by getlistname, which opens its own database
            // connection per id. myListop and listNames are filled in step so that spinner
            // positions map to ids.
            for (int i = 0; i < listpre.length; i++) {
                myListop.add(listpre[i]);
                listNames.add(getlistname(listpre[i]));
            }
        } else {

            // Without intent data, the spinner offers every row of the list table whose group_id
            // matches 13. Column 0 of each row is the id and column 2 is the name.
            helper_library = new DbHelperLibrary(this);
            sql_library = helper_library.getWritableDatabase();

            try {
                cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 13", null);

                cursor_library.moveToFirst();

                if (cursor_library != null && cursor_library.moveToFirst()) {
                    do {
                        String id = cursor_library.getString(0);
                        String name = cursor_library.getString(2);
                        myListop.add(id);
                        listNames.add(name);
                    } while (cursor_library.moveToNext());
                }
            } catch (SQLiteException se) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                        Toast.LENGTH_SHORT).show();
            } finally {
                cursor_library.close();
                sql_library.close();
            }
        }

        // Initializing an ArrayAdapter
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this,android.R.layout.simple_spinner_item, listNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {


                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item
        );

        listselector.setAdapter(spinnerArrayAdapter); // Set the custom adapter to the spinner

        // The position of list_id in myListop is also its position in listNames, so this
        // preselects the list named by the intent.
        listselector.setSelection(myListop.indexOf(list_id));

        // You can create an anonymous listener to handle the event when is selected an spinner item
        listselector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The position indexes myListop, which runs parallel to the adapter's names. The
            // spinner's initial selection also arrives here, and that first listviewcre call is
            // what assigns list_viewcate.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Here you get the list id that is selected by its position
                String item = myListop.get(position);
                listviewcre(item);
                // This redraws the rows that listviewcre has just rebuilt.
                list_viewcate.invalidateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        dialog.show();

        // With no saved device, bt is never created and connectstat stays 0, so every send path
        // and clearblu skip the Bluetooth calls.
        if (mwand.equals("No device")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.setupdivce),
                    Toast.LENGTH_LONG).show();
            dialog.dismiss();
        } else {
            bt = new BluetoothSPP(this);
            bt.setupService();
            // The service is started and then told to connect automatically to the saved device
            // name. The listener below reports how that attempt ends.
            bt.startService(false);
            bt.autoConnect(mwand);

            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                // Success is the only place connectstat becomes 1. The screen is also kept on
                // while this activity's window is shown.
                public void onDeviceConnected(String name, String address) {
                    connectstat = 1;
                    dialog.dismiss();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                public void onDeviceDisconnected() {

                }

                // A failed connection stops the service through clearblu and closes the loading
                // dialog, so the screen stays usable while disconnected.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectmwand),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        imgf1 = (ImageButton) findViewById(R.id.btnfunc1);
        // red starts at 0, so the button always opens with the dimmed icon.
        if (red == 0) {
            imgf1.setImageResource(R.drawable.iconredlaserg);
        }
        // When connected, each tap sends Z1 if the flag is 0 or Z5 if it is 1, flips the flag and
        // swaps the icon. While disconnected, taps do nothing.
        imgf1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (connectstat == 1) {
                    if (red == 0) {
                        bt.send("Z1");
                        red = 1;
                        imgf1.setImageResource(R.drawable.iconredlaser);
                    } else {
                        bt.send("Z5");
                        red = 0;
                        imgf1.setImageResource(R.drawable.iconredlaserg);
                    }
                    // All four toggles are disabled, not only this one, so no toggle code can be
                    // sent within 500 ms of another.
                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);

                    // TimerTask runs on the timer's own thread, so re-enabling the buttons is
                    // posted back with runOnUiThread. Cancelling inside the single run ends that
                    // timer thread.
                    final Timer buttonTimer = new Timer();
                    buttonTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            buttonTimer.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgf1.setEnabled(true);
                                    imgf2.setEnabled(true);
                                    imgf3.setEnabled(true);
                                    imgf4.setEnabled(true);
                                }
                            });
                        }
                    }, 500);
                }
            }
        });

        // This follows the same pattern as imgf1, sending Z2 to switch on and Z6 to switch off,
        // with the nir flag.
        imgf2 = (ImageButton) findViewById(R.id.btnfunc2);
        if (nir == 0) {
            imgf2.setImageResource(R.drawable.iconredlaserg);
        }
        imgf2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (connectstat == 1) {
                    if (nir == 0) {
                        bt.send("Z2");
                        nir = 1;
                        imgf2.setImageResource(R.drawable.iconirlaser);
                    } else {
                        bt.send("Z6");
                        nir = 0;
                        imgf2.setImageResource(R.drawable.iconredlaserg);
                    }
                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);

                    final Timer buttonTimer = new Timer();
                    buttonTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            buttonTimer.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgf1.setEnabled(true);
                                    imgf2.setEnabled(true);
                                    imgf3.setEnabled(true);
                                    imgf4.setEnabled(true);
                                }
                            });
                        }
                    }, 500);
                }
            }
        });

        // This follows the same pattern as imgf1, sending Z3 to switch on and Z7 to switch off,
        // with the vio flag.
        imgf3 = (ImageButton) findViewById(R.id.btnfunc3);
        if (vio == 0) {
            imgf3.setImageResource(R.drawable.iconredlaserg);
        }
        imgf3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (connectstat == 1) {
                    if (vio == 0) {
                        bt.send("Z3");
                        vio = 1;
                        imgf3.setImageResource(R.drawable.iconviolaser);
                    } else {
                        bt.send("Z7");
                        vio = 0;
                        imgf3.setImageResource(R.drawable.iconredlaserg);
                    }
                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);

                    final Timer buttonTimer = new Timer();
                    buttonTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            buttonTimer.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgf1.setEnabled(true);
                                    imgf2.setEnabled(true);
                                    imgf3.setEnabled(true);
                                    imgf4.setEnabled(true);
                                }
                            });
                        }
                    }, 500);
                }
            }
        });

        // This follows the same pattern as imgf1, sending Z4 to switch on and Z8 to switch off,
        // with the ant flag and its own icon pair.
        imgf4 = (ImageButton) findViewById(R.id.btnfunc4);
        if (ant == 0) {
            imgf4.setImageResource(R.drawable.iconantg);
        }
        imgf4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (connectstat == 1) {
                    if (ant == 0) {
                        bt.send("Z4");
                        ant = 1;
                        imgf4.setImageResource(R.drawable.iconant);
                    } else {
                        bt.send("Z8");
                        ant = 0;
                        imgf4.setImageResource(R.drawable.iconantg);
                    }
                    imgf1.setEnabled(false);
                    imgf2.setEnabled(false);
                    imgf3.setEnabled(false);
                    imgf4.setEnabled(false);

                    final Timer buttonTimer = new Timer();
                    buttonTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            buttonTimer.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgf1.setEnabled(true);
                                    imgf2.setEnabled(true);
                                    imgf3.setEnabled(true);
                                    imgf4.setEnabled(true);
                                }
                            });
                        }
                    }, 500);
                }
            }
        });

        // The exit button behaves like the back key. When connected, it asks whether to keep or
        // discard. Otherwise it shows the loading dialog for 2000 ms and then returns to
        // MWandMain.
        ImageButton imgf5 = (ImageButton) findViewById(R.id.imageButton2);
        imgf5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (connectstat == 1) {
                    alert.show();
                } else {
                    dialog.show();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            // getback is set before finish so that the onPause which follows does
                            // not treat this exit as leaving the app.
                            getback = 1;
                            finish();
                            Intent myIntent = new Intent(MWandManual.this, MWandMain.class);
                            overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                            // Extras go back only when the lists came from the intent. pre is
                            // always sent as 2 and the arrays are passed back unchanged.
                            if (prescen != 0) {
                                myIntent.putExtra("pre", 2);
                                myIntent.putExtra("list", listpre);
                                myIntent.putExtra("index", indexpre);
                            }
                            startActivity(myIntent);
                        }
                    }, 2000);
                }
            }
        });


        btntext = (TextView) findViewById(R.id.textfunc5);

        // The value 1000 marks the call as coming from this button rather than from a row, so
        // popuplist and popupelement colour btntext instead of a list row.
        ImageButton imgf6 = (ImageButton) findViewById(R.id.btnfunc5);
        imgf6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                liblistopt();

                popuplist(1000, getResources().getString(R.string.lightalchemy));
            }
        });

        // The keep/discard dialog is built once, at the end of onCreate. It is shown only when
        // connected, from the exit button or the back key.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);

        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.doyouwantkeeppattern));
        // Keep waits 1500 ms before clearblu, then 2000 ms more before returning, so the exit
        // takes about 3.5 s while the loading dialog is shown.
        builder.setPositiveButton(getResources().getString(R.string.keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        clearblu();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                getback = 1;
                                finish();
                                Intent myIntent = new Intent(MWandManual.this, MWandMain.class);
                                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                if (prescen != 0) {
                                    myIntent.putExtra("pre", 2);
                                    myIntent.putExtra("list", listpre);
                                    myIntent.putExtra("index", indexpre);
                                }
                                startActivity(myIntent);
                            }
                        }, 2000);
                    }
                }, 1500);
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Discard first sends this fixed command and then runs the same delayed
                // disconnect-and-return sequence as keep.
                bt.send("C15$0%#000000;");
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        clearblu();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                getback = 1;
                                finish();
                                Intent myIntent = new Intent(MWandManual.this, MWandMain.class);
                                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                                if (prescen != 0) {
                                    myIntent.putExtra("pre", 2);
                                    myIntent.putExtra("list", listpre);
                                    myIntent.putExtra("index", indexpre);
                                }
                                startActivity(myIntent);
                            }
                        }, 2000);
                    }
                }, 1500);
                dialogInterface.dismiss();
            }
        });
        alert = builder.create();
    }

    /**
     * bt exists only when a device name was saved, so the same sentinel test prevents calls on a
     * null bt. This can run more than once: after a failed connection, on exit and in onDestroy.
     */
    private void clearblu() {
        if (!mwand.equals("No device")) {
            bt.stopService();
            bt.disconnect();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        clearblu();
    }

    /**
     * Inflates screen_popup, shows it centred and fills in the title, description and remark. A
     * null or empty remark is shown as "-". Any exception is only printed, so no popup appears.
     */
    private void initiatePopupWindow(String headname, String desin, String rem) {
        try {
            //We need to get the instance of the LayoutInflater, use the context of this activity
            LayoutInflater inflater = (LayoutInflater) MWandManual.this
                    .getSystemService(MWandManual.this.LAYOUT_INFLATER_SERVICE);
            //Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.screen_popup,
                    (ViewGroup) findViewById(R.id.popup_element));

            // The last argument makes the window focusable. For example, a 1080×1920 display gives
            // a 1030×1870 popup.
            pwindo = new PopupWindow(layout, swidth - 50, sheight - 50, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);

            TextView text_id = (TextView) layout.findViewById(R.id.txtView);
            TextView txtdes = (TextView) layout.findViewById(R.id.des);
            TextView txtrem = (TextView) layout.findViewById(R.id.rem);

            text_id.setText(headname);
            txtdes.setText(desin);
            if (rem != null && !rem.isEmpty()) {
                txtrem.setText(rem);
            } else {
                txtrem.setText("-");
            }

            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pwindo always refers to the most recently created popup, so this listener dismisses that
     * one.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };

    /**
     * Returns {description, remark} from columns 3 and 4 of the element rows matching ele_id. If
     * several rows match, the last one wins. If none match or the query throws SQLiteException,
     * both values are null. LIKE treats % and _ in the id as wildcards.
     */
    private String[] checkdes(String ele_id) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String description = null;
        String remark = null;

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where element_id like ?",
                    new String[]{String.valueOf(ele_id)});

            cursor_library.moveToFirst();

            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    description = cursor_library.getString(3);
                    remark = cursor_library.getString(4);
                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return new String[]{description, remark};
    }

    /**
     * Returns column 2 of the last list row whose list_id matches. It returns null when nothing
     * matches, and that null becomes a spinner entry in onCreate.
     */
    private String getlistname(String list_id) {
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        String listname = null;

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where list_id like ?",
                    new String[]{String.valueOf(list_id)});

            cursor_library.moveToFirst();

            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    listname = cursor_library.getString(2);
                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        return listname;
    }

    /**
     * Back mirrors the exit button. Returning true stops the default back handling, so the
     * activity only closes through the delayed return path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectstat == 1) {
                alert.show();
            } else {
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        getback = 1;
                        finish();
                        Intent myIntent = new Intent(MWandManual.this, MWandMain.class);
                        overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                        if (prescen != 0) {
                            myIntent.putExtra("pre", 2);
                            myIntent.putExtra("list", listpre);
                            myIntent.putExtra("index", indexpre);
                        }
                        startActivity(myIntent);
                    }
                }, 2000);
            }
            return true;
        }
        // Other keys are passed on to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any pause that is not one of the deliberate exits finishes the screen, and onDestroy then
     * tears down Bluetooth through clearblu.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (getback == 0) {
            finish();
        }
    }

    /**
     * Resetting getback here means a later pause is again treated as leaving the screen.
     */
    public void onResume() {
        super.onResume();
        getback = 0;
    }

    /**
     * Rebuilds elementlist from the element rows whose list_id matches cate, giving each row the
     * default colour #c8af7b. It creates a new adapter and re-registers both listeners on every
     * call, so any colours chosen earlier are lost when the spinner changes.
     */
    private void listviewcre(final String cate) {
        elementlist.clear();
        //open DB
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?",
                    new String[]{String.valueOf(cate)});

            cursor_library.moveToFirst();

            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    // A fresh map is needed for each row. The list stores references, so reusing
                    // one map would make every row show the last row's values.
                    elementmap = new HashMap<>();
                    String name = cursor_library.getString(2);
                    String loc = cursor_library.getString(8);
                    String id = cursor_library.getString(0);
                    elementmap.put("element_name", name);
                    elementmap.put("element_location", loc);
                    elementmap.put("element_id", id);
                    elementmap.put("element_color", "#c8af7b");
                    elementlist.add(elementmap);

                } while (cursor_library.moveToNext());
            }

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        list_viewcate = (ListView) findViewById(R.id.listview);

        final SimpleAdapter simpleAdapter = new SimpleAdapter(this, elementlist, R.layout.row_listincludenumber,
                new String[]{"element_name", "element_location"}, new int[]{R.id.list, R.id.num}) {
            // Rows are bound directly from elementlist, using the SimpleAdapter mapping only for
            // its layout, so that each row's stored colour can be applied to both text views.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) MWandManual.this
                            .getSystemService(MWandManual.this.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_listincludenumber, null);
                }
                TextView textView = (TextView) convertView.findViewById(R.id.list);
                textView.setText(elementlist.get(position).get("element_name"));
                TextView textView2 = (TextView) convertView.findViewById(R.id.num);
                textView2.setText(elementlist.get(position).get("element_location"));


                // element_color must be a string Color.parseColor accepts. The default and the
                // column 8 values from popupelement are stored here.
                textView.setTextColor(Color.parseColor(elementlist.get(position).get("element_color")));
                textView2.setTextColor(Color.parseColor(elementlist.get(position).get("element_color")));

                return convertView;
            }
        };

        list_viewcate.setAdapter(simpleAdapter);

        list_viewcate.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
                        // element_location must parse as a float for the comparison below.
                        final String bodSelected = elementlist.get(arg2).get("element_location").toString();

                        if (connectstat == 1) {

                            // Values above 25000 are capped. For example, "31000" is sent as
                            // "Y25000", while "450" is sent as "Y450" with its text unchanged.
                            if (Float.parseFloat(bodSelected) > 25000) {
                                bt.send("Y25000");
                            } else {
                                bt.send("Y" + bodSelected);
                            }

                            // An H command with a colour follows the Y command after 200 ms,
                            // posted on the UI thread's handler.
                            final String colorsend = elementlist.get(arg2).get("element_color").toString();
                            if (colorsend != "#c8af7b") {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        bt.send("H" + colorsend);
                                    }
                                }, 200);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        bt.send("H#000000");
                                    }
                                }, 200);
                            }
                        }
                    }
                }
        );

        // A long press opens the row menu. Returning true consumes the event, so the tap handler
        // above does not also send commands.
        list_viewcate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                final int positionclick = arg2;
                final String headnae = elementlist.get(arg2).get("element_name").toString();
                popuppertities(positionclick, headnae);

                return true;
            }
        });
    }

    /**
     * Shows mainpopup for one row: 0 opens the colour library picker for that row, and 1 shows the
     * stored description.
     */
    private void popuppertities(final int positionclick, final String headnae) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(headnae);

        // Specify the list array and the listener through which to receive callbacks when items are selected
        builder.setItems(mainpopup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    liblistopt();
                    popuplist(positionclick, getResources().getString(R.string.lightalchemy));
                } else {
                    // The description is looked up by the row's element_id. Rows without a
                    // description only show a toast, and a missing remark is displayed as "-" by
                    // initiatePopupWindow.
                    String ele_id = elementlist.get(positionclick).get("element_id").toString();
                    String[] des_data = checkdes(ele_id);
                    if (des_data[0] != null && !des_data[0].isEmpty()) {
                        initiatePopupWindow(headnae, des_data[0], des_data[1]);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodescription),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * Lets the user pick a library. Entry 0 resets to the default colour; any other entry loads
     * that library's elements and opens popupelement.
     */
    private void popuplist(final int positionclick, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setItems(libopt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Entry 0 is the turn-off row added by liblistopt. When connected, it sends
                // H#000000 and resets btntext. If called from a row, that row's colour returns to
                // the default even while disconnected.
                if (which == 0) {
                    if (connectstat == 1) {
                        bt.send("H" + "#000000");
                        btntext.setTextColor(Color.parseColor("#c8af7b"));
                    }
                    if (positionclick != 1000) {
                        elementlist.get(positionclick).put("element_color", "#c8af7b");
                        list_viewcate.invalidateViews();
                    }
                } else {
                    // Any which of 1 or more indexes libid and libname directly, because
                    // liblistopt keeps them aligned with libopt.
                    String lib_id = libid.get(which).toString();
                    String lib_name = libname.get(which).toString();

                    // elementlistopt must finish filling coloropt and colorloc before popupelement
                    // builds its dialog from them.
                    elementlistopt(lib_id);
                    popupelement(positionclick, lib_name);
                }
            }
        });

        builder.show();
    }

    private void popupelement(final int positionclick, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setItems(coloropt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // colorloc runs parallel to coloropt, so which picks the location value of the
                // chosen entry. That value is sent after H and saved as the row colour, or as the
                // btntext colour when positionclick is 1000.
                String loc = colorloc.get(which).toString();
                if (connectstat == 1) {
                    bt.send("H" + loc);
                }
                if (positionclick != 1000) {
                    elementlist.get(positionclick).put("element_color", loc);
                    list_viewcate.invalidateViews();
                } else {
                    btntext.setTextColor(Color.parseColor(loc));
                }
            }
        });

        builder.show();
    }

    private void elementlistopt(String listoptid) {
        // All four collections are emptied first so that entries from a previously opened library
        // never carry over.
        coloropt = new CharSequence[0];
        colorid.clear();
        colorname.clear();
        colorloc.clear();

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            cursor_library = sql_library.rawQuery("SELECT * FROM element Where list_id like ?",
                    new String[]{String.valueOf(listoptid)});

            cursor_library.moveToFirst();

            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    String name = cursor_library.getString(2);
                    String id = cursor_library.getString(0);
                    // Column 8 serves both as the row's location in listviewcre and as the colour
                    // value sent by popupelement.
                    String loc = cursor_library.getString(8);

                    colorid.add(id);
                    colorname.add(name);
                    colorloc.add(loc);

                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        // coloropt is read by popupelement's dialog, so elementlistopt must run first.
        coloropt = colorname.toArray(new CharSequence[colorname.size()]);
    }

    /**
     * Rebuilds libid, libname and libopt from the list rows whose group_id matches 10, after the
     * fixed turn-off entry at index 0.
     */
    private void liblistopt() {
        libopt = new CharSequence[0];

        libid.clear();
        libname.clear();

        // The "turn off" entry is inserted at index 0 so that libid, libname and libopt stay
        // index-aligned with the dialog's `which`. popuplist treats which == 0 as turn off, and
        // real libraries start at index 1.
        libid.add("#");
        libname.add(getResources().getString(R.string.turnoff));

        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();

        try {
            // The same LIKE-based filter style as onCreate is used, but with group 10, so this
            // picker offers a different set of lists from the spinner.
            cursor_library = sql_library.rawQuery("SELECT * FROM list Where group_id like 10", null);

            cursor_library.moveToFirst();

            if (cursor_library != null && cursor_library.moveToFirst()) {
                do {
                    String name = cursor_library.getString(2);
                    String id = cursor_library.getString(0);

                    libid.add(id);
                    libname.add(name);

                } while (cursor_library.moveToNext());
            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        // libopt is read by popuplist's dialog, so this must run before popuplist is called.
        libopt = libname.toArray(new CharSequence[libname.size()]);
    }
}
