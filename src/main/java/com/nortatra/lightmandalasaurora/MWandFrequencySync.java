/*
 * Shows a list of named frequencies for the Bluetooth device stored in the "setting" preferences,
 * lets the user edit the list and uploads it to that device. Once connected, the list either comes
 * from the intent extras (returnval 1) or is requested from the device with "F" and rebuilt from
 * the "freq$name%" messages it sends until "E". Entries live in listlist as maps with "listname"
 * and "freq". listcreate binds them to the ListView, and the edit, replace and delete dialogs
 * change listlist by position and then rebind it. Replacement values come from two SQLite sources,
 * a frequency table and a library of lists and elements, loaded into shared buffers whose indexes
 * line up with the dialog options. Uploading sends "A" and then one "T" message per entry, at most
 * 50, before closing the screen.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetoothspp.BluetoothSPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MWandFrequencySync extends Activity {
    /**
     * Created only when a device name is stored, and stays null otherwise; the upload button
     * checks for that.
     */
    private BluetoothSPP bt;
    private Intent intent;
    private String[] elementnameo;
    private String[] elementfreqo;
    private String[] elementname;
    private String[] elementfreq;
    private SQLiteDatabase sql_library;
    private DbHelperLibrary helper_library;
    private Cursor cursor_library;
    private CharSequence[] opt;
    private ImageButton imgButton1;
    private CharSequence[] optp2;
    private CharSequence[] optfreqlist;
    private CharSequence[] optfreqlib;
    private CharSequence[] optlibrary;
    private SQLiteDatabase mwand_db;
    private Cursor mwand_cursor;
    private DbHelperMWand mwand_helper;
    private Dialog deledia;
    /**
     * Language index from preferences; values 0 to 6 each pick a locale in onCreate.
     */
    private int lang;
    /**
     * Stored device name used for autoConnect; the default "No device" means none is set up, and
     * onCreate and clearblu test for that exact string.
     */
    private String mwand;
    private ListView list_viewcate = null;
    /**
     * Working list that is shown and uploaded; each map holds "listname" and "freq", and the
     * dialogs pass row positions into it as strings.
     */
    private ArrayList<HashMap<String, String>> listlist = new ArrayList<HashMap<String, String>>();
    /**
     * Reassigned to a fresh map before each entry is built, so no two rows in listlist share a
     * map.
     */
    private HashMap<String, String> listmap = new HashMap<String, String>();
    /**
     * Raw messages received after the "F" request, buffered until "E" arrives.
     */
    private ArrayList<String> valuein = new ArrayList<String>();
    /**
     * Names from whichever of createfreqlist, createlibrary or createfreqlib ran last; each of
     * them clears and refills this list.
     */
    private ArrayList<String> elementslib = new ArrayList<String>();
    /**
     * Display labels "name freq Hz", built in the same loop as elementslib and elementsfreq, so
     * option i of a dialog matches index i of both.
     */
    private ArrayList<String> elementslibs = new ArrayList<String>();
    /**
     * Row ids: list ids after createlibrary, element ids after createfreqlib.
     */
    private ArrayList<String> elementslibid = new ArrayList<String>();
    private ArrayList<String> elementsfreq = new ArrayList<String>();
    /**
     * 1 means the entries come from the intent extras; any other value asks the device for its
     * list.
     */
    private int returnval = 0;
    /**
     * Set to 1 before every deliberate exit; while it is 0, onPause finishes the activity, so
     * leaving the screen any other way closes it.
     */
    private int getback = 0;
    private Dialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts the StrictMode thread checks, so the SQLite reads that the create methods do on
        // the main thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        lang = prefs.getInt("language", 0);
        mwand = prefs.getString("mwand", "No device");
        Configuration configuration = new Configuration();
        // Each index from 0 to 6 picks one locale; it is applied to the resources before
        // setContentView, so the layout and strings load in that language.
        if (lang == 0) {
            configuration.locale = Locale.ENGLISH;
        } else if (lang == 1) {
            configuration.locale = new Locale("zh", "TW");
        } else if (lang == 2) {
            configuration.locale = Locale.JAPANESE;
        } else if (lang == 3) {
            configuration.locale = new Locale("ru", "RU");
        } else if (lang == 4) {
            configuration.locale = new Locale("hu", "HU");
        } else if (lang == 5) {
            configuration.locale = new Locale("vi", "VN");
        } else if (lang == 6) {
            configuration.locale = Locale.CHINESE;
        }
        getResources().updateConfiguration(configuration, null);
        setContentView(R.layout.activity_mwandfrequencysync);
        intent = getIntent();
        returnval = intent.getIntExtra("returnval", 0);
        elementnameo = intent.getStringArrayExtra("elementnameo");
        elementfreqo = intent.getStringArrayExtra("elementfreqo");

        elementname = intent.getStringArrayExtra("elementname");
        elementfreq = intent.getStringArrayExtra("elementfreq");
        // Label order matters: popup treats index 0 as edit, and popupselect and popupedit treat
        // index 1 as the frequency table and 0 as the library.
        opt = new CharSequence[]{getResources().getString(R.string.edit),
                getResources().getString(R.string.delete)};
        optp2 = new CharSequence[]{
                getResources().getString(R.string.frequencylibrary),
                getResources().getString(R.string.frequency)};
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Shown before connecting; every branch below that ends the loading step has to dismiss
        // it.
        dialog.show();
        // With no stored device no BluetoothSPP is created, so bt stays null for the rest of the
        // activity.
        if (mwand.equals("No device")) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG)
                    .show();
            dialog.dismiss();
        } else {
            bt = new BluetoothSPP(this); //Initializing
            bt.setupService();
            bt.startService(false);
            // Connects by device name; the listener set next decides what happens on success or
            // failure.
            bt.autoConnect(mwand);
            bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                public void onDeviceConnected(String name, String address) {
                    // Keeps the screen on for the rest of the session once connected.
                    getWindow().addFlags(
                            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // "F" is sent only when the list is read from the device rather than from the
                    // extras.
                    String data = "F";
                    // Both paths run 2000 ms after the connection, on the main thread.
                    new Handler().postDelayed(new Runnable() {

                        public void run() {
                            if (returnval == 1) {
                                // Copies every original entry with no limit and cuts each name to
                                // its first 10 characters, e.g. "Relaxation Deep" becomes
                                // "Relaxation".
                                for (int i = 0; i < elementnameo.length; i++) {
                                    listmap = new HashMap<String, String>();
                                    String listname = elementnameo[i];
                                    if (listname.length() > 10) {
                                        listmap.put("listname",
                                                listname.substring(0, 10));
                                    } else {
                                        listmap.put("listname", listname);
                                    }
                                    listmap.put("freq", elementfreqo[i]);
                                    listlist.add(listmap);
                                }
                                // The extra pair is appended after the originals only when the
                                // intent carries it.
                                if (intent
                                        .hasExtra("elementname")) {
                                    for (int i = 0; i < elementname.length; i++) {
                                        // The check counts both groups: with 45 original entries
                                        // and 10 extra ones, 5 are added and the sixth triggers
                                        // the toast.
                                        if (listlist.size() < 50) {
                                            listmap = new HashMap<String, String>();
                                            String listname = elementname[i];
                                            if (listname.length() > 10) {
                                                listmap.put("listname",
                                                        listname.substring(0, 10));
                                            } else {
                                                listmap.put("listname", listname);
                                            }
                                            listmap.put("freq", elementfreq[i]);
                                            listlist.add(listmap);
                                        } else {
                                            // Pushes i past the end so the loop stops after a
                                            // single toast instead of warning once for each
                                            // remaining name.
                                            i = elementname.length+1;
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.overlimit), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                                listcreate();
                                dialog.dismiss();
                            } else {
                                bt.send(data);
                                bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                                    public void onDataReceived(byte[] data, String message) {
                                        // "E" ends the transfer; every other message is a "freq$name%" entry
                                        if (message.equals("E")) {
                                            String freqs;
                                            String names;
                                            // If "E" arrives with nothing buffered, no list is
                                            // built, but the loading dialog is still closed.
                                            if (valuein.size() > 0) {
                                                for (int i = 0; i < valuein.size(); i++) {
                                                    String seq = valuein.get(i).toString();
                                                    int pos1;
                                                    int pos2;
                                                    // Splits at the first "$" and the first "%", e.g.
                                                    // "528$Heart%" gives freq "528" and name "Heart";
                                                    // names from the device are not cut to 10 characters
                                                    // and their count is not limited here.
                                                    pos1 = seq.indexOf("$");
                                                    freqs = seq.substring(0, pos1);
                                                    pos2 = seq.indexOf("%");
                                                    names = seq.substring(pos1 + 1, pos2);
                                                    listmap = new HashMap<String, String>();
                                                    listmap.put("listname", names);
                                                    listmap.put("freq", freqs);
                                                    listlist.add(listmap);
                                                }
                                                listcreate();
                                            }
                                            dialog.dismiss();
                                        } else {
                                            // Every message other than "E" is kept unchanged until
                                            // the end marker arrives.
                                            valuein.add(String.valueOf(message));
                                        }

                                    }
                                });
                            }
                        }
                    }, 2000);
                }

                public void onDeviceDisconnected() {
                }

                // Closes the dialog, releases Bluetooth and leaves the screen, marking the exit as
                // deliberate through getback.
                public void onDeviceConnectionFailed() {
                    dialog.dismiss();
                    clearblu();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.failtoconnectmwand), Toast.LENGTH_SHORT).show();
                    getback = 1;
                    finish();
                }
            });

        }
        imgButton1 = (ImageButton) findViewById(R.id.imageButton1);
        imgButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // bt is null when no device was stored, so uploading is refused.
                if (bt == null) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.setupdivce), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // Reopens the loading dialog; it stays up until the upload ends and the activity
                // finishes.
                dialog.show();
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        // The task starts 500 ms later; its onPreExecute runs on the main thread
                        // and holds it for 2200 ms.
                        new btsendfunc().execute();
                    }
                }, 500);

            }
        });
        ImageButton imgButton2 = (ImageButton) findViewById(R.id.imageButton2);
        imgButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getback = 1;
                finish();
            }
        });
        Button select = (Button) findViewById(R.id.select);
        select.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupselect();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void popupselect() {
        final int freqlistselect = 1;
        AlertDialog.Builder builder22 = new AlertDialog.Builder(
                MWandFrequencySync.this);
        builder22.setTitle(getResources().getString(R.string.wandsync));

        builder22.setItems(optp2, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg1 == freqlistselect) {
                    // Fills elementslib and elementsfreq from the frequency table; they are passed
                    // as the candidate entries, while the current listlist goes as the original
                    // entries.
                    createfreqlist();
                    Intent mainIntent = new Intent(MWandFrequencySync.this, MWandChecklist.class);
                    mainIntent.putExtra("back", 0);
                    mainIntent.putExtra("listname", "Frequency");
                    ArrayList<String> elementnameo22 = new ArrayList<String>();
                    ArrayList<String> elementfreqo22 = new ArrayList<String>();
                    // Flattens the working list into two parallel arrays, the same extras shape
                    // that onCreate reads.
                    for (int i = 0; i < listlist.size(); i++) {
                        elementnameo22.add(listlist.get(i).get("listname"));
                        elementfreqo22.add(listlist.get(i).get("freq"));
                    }
                    mainIntent.putExtra("elementnameo",
                            elementnameo22
                                    .toArray(new String[elementnameo22.size()]));
                    mainIntent.putExtra("elementfreqo",
                            elementfreqo22
                                    .toArray(new String[elementfreqo22.size()]));

                    mainIntent
                            .putExtra(
                                    "elementname",
                                    elementslib
                                            .toArray(new String[elementslib
                                                    .size()]));
                    mainIntent
                            .putExtra(
                                    "elementfreq",
                                    elementsfreq
                                            .toArray(new String[elementsfreq
                                                    .size()]));

                    startActivity(mainIntent);
                    getback = 1;
                    finish();
                } else {
                    selectlibrary();
                }
            }
        });
        builder22.show();

    }

    private void selectlibrary() {
        // Builds optlibrary; option i of the dialog corresponds to elementslibid[i] and
        // elementslib[i].
        createlibrary();
        AlertDialog.Builder builder11 = new AlertDialog.Builder(
                MWandFrequencySync.this);
        builder11.setTitle(getResources().getString(R.string.wandsync));
        builder11.setItems(optlibrary, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Id and name are read before createfreqlib, which clears elementslib and
                // elementslibid; read afterwards they would hold element data instead.
                String selectliblist_id = elementslibid.get(arg1).toString();
                String selectliblist_nam = elementslib
                        .get(arg1).toString();
                // Replaces elementslib and elementsfreq with the elements of the chosen list,
                // which become the candidate extras below.
                createfreqlib(selectliblist_id);

                Intent mainIntent = new Intent(MWandFrequencySync.this, MWandChecklist.class);
                mainIntent.putExtra("back", 0);
                mainIntent.putExtra("listname", selectliblist_nam);
                ArrayList<String> elementnameo11 = new ArrayList<String>();
                ArrayList<String> elementfreqo11 = new ArrayList<String>();
                for (int i = 0; i < listlist.size(); i++) {
                    elementnameo11.add(listlist.get(i).get("listname"));
                    elementfreqo11.add(listlist.get(i).get("freq"));
                }
                mainIntent.putExtra("elementnameo",
                        elementnameo11
                                .toArray(new String[elementnameo11.size()]));
                mainIntent.putExtra("elementfreqo",
                        elementfreqo11
                                .toArray(new String[elementfreqo11.size()]));
                mainIntent
                        .putExtra(
                                "elementname",
                                elementslib
                                        .toArray(new String[elementslib.size()]));
                mainIntent
                        .putExtra(
                                "elementfreq",
                                elementsfreq
                                        .toArray(new String[elementsfreq.size()]));
                startActivity(mainIntent);
                getback = 1;
                finish();
            }
        });
        builder11.show();
    }

    private void listcreate() {
        // Creates a new adapter on every call; edit, replace and delete call this after changing
        // listlist.
        list_viewcate = (ListView) findViewById(R.id.listview);
        SimpleAdapter listmapAdapter = new SimpleAdapter(
                MWandFrequencySync.this, listlist,
                R.layout.row_listincludenumber, new String[]{"listname", "freq"},
                new int[]{R.id.list, R.id.num}) {
            // Fills both text views itself and reuses convertView when given; the frequency gets "
            // Hz", so "528" shows as "528 Hz".
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.row_listincludenumber,
                            null);
                }
                ((TextView) convertView.findViewById(R.id.list)).setText(listlist
                        .get(position).get("listname"));
                ((TextView) convertView.findViewById(R.id.num)).setText(
                        listlist.get(position)
                                .get("freq") + " Hz");

                return convertView;
            }
        };
        list_viewcate.setAdapter(listmapAdapter);
        list_viewcate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String listname = listlist
                        .get(position).get("listname").toString();

                // The position travels as a string through the dialogs and is turned back into an
                // index with Integer.parseInt before listlist changes.
                popup(String.valueOf(position), listname);
            }
        });
    }

    private void popup(final String position, final String name) {
        final int editselect = 0;
        AlertDialog.Builder builder221 = new AlertDialog.Builder(
                MWandFrequencySync.this);
        builder221.setTitle(name);
        builder221.setItems(opt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg1 == editselect) {
                    popupedit(position, name);
                } else {
                    confirmdel(position, name);
                }
            }
        });
        builder221.show();
    }

    private void popupedit(final String position, final String name) {
        // Here index 1 replaces the row from the frequency table and any other index from a
        // library list.
        final int freqlistselect = 1;
        AlertDialog.Builder builder2 = new AlertDialog.Builder(
                MWandFrequencySync.this);
        builder2.setTitle(name);
        builder2.setItems(optp2, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg1 == freqlistselect) {
                    popupfrequencylist(position, name);
                } else {
                    editflibrary(position, name);

                }
            }
        });
        builder2.show();

    }

    private void popupfrequencylist(final String position, final String name) {
        // Reloads the table each time, so option which reads elementslib[which] and
        // elementsfreq[which] from this load.
        createfreqlist();
        AlertDialog.Builder builder3 = new AlertDialog.Builder(
                MWandFrequencySync.this);
        builder3.setTitle(name);
        builder3.setItems(optfreqlist, new DialogInterface.OnClickListener() {
            @SuppressWarnings("unchecked")
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                listmap = new HashMap<String, String>();
                String listname = elementslib.get(which).toString();
                // Same 10-character cut as in onCreate.
                if (listname.length() > 10) {
                    listmap.put("listname", listname.substring(0, 10));
                } else {
                    listmap.put("listname", listname);
                }
                listmap.put("freq", elementsfreq.get(which).toString());
                // Replaces in place, so the row keeps its position and the list size does not
                // change.
                listlist.set(Integer.parseInt(position), listmap);

                listcreate();
                list_viewcate.invalidateViews();

            }
        });
        builder3.show();
    }

    private void createfreqlist() {
        // Buffers are cleared first, so after a query error the options hold only the rows read
        // before it, often none.
        optfreqlist = new CharSequence[]{};
        elementslib.clear();
        elementsfreq.clear();
        elementslibs.clear();
        mwand_helper = new DbHelperMWand(this);
        mwand_db = mwand_helper.getWritableDatabase();
        try {
            // Reads every row; column 1 is taken as the frequency and column 2 as the name.
            mwand_cursor = mwand_db.rawQuery("SELECT * FROM frequencylist",
                    null);
            mwand_cursor.moveToFirst();
            // moveToFirst returns false on an empty result, so the do-while runs only when there
            // is at least one row.
            if (mwand_cursor != null && mwand_cursor.moveToFirst()) {

                do {
                    String fmuserlist_nam = mwand_cursor
                            .getString(2);
                    String fmuserlist_freq = mwand_cursor
                            .getString(1);
                    elementslib.add(fmuserlist_nam);
                    // Label example: name "Calm" with frequency "432" becomes "Calm 432 Hz".
                    fmuserlist_nam = fmuserlist_nam + " " + fmuserlist_freq + " Hz";
                    elementslibs.add(fmuserlist_nam);
                    elementsfreq.add(fmuserlist_freq);
                } while (mwand_cursor.moveToNext());

            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            // Cursor and database are closed on every call; a new helper is created next time.
            mwand_cursor.close();
            mwand_db.close();
        }

        optfreqlist = elementslibs
                .toArray(new CharSequence[elementslibs.size()]);
    }

    private void editflibrary(final String position, final String name) {
        createlibrary();

        AlertDialog.Builder builder22 = new AlertDialog.Builder(
                MWandFrequencySync.this);
        builder22.setTitle(name);
        builder22.setItems(optlibrary, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The chosen library id is passed on so that choosefreqlibrary loads that list's
                // elements.
                String selectliblist_id = elementslibid.get(arg1).toString();
                choosefreqlibrary(position, name, selectliblist_id);
            }
        });
        builder22.show();
    }

    private void createlibrary() {
        optlibrary = new CharSequence[]{};
        elementslibid.clear();
        elementslib.clear();
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            // Matches list rows whose group_id compares like 13; column 0 is used as the id and
            // column 2 as the name.
            cursor_library = sql_library.rawQuery(
                    "SELECT * FROM list Where group_id like 13", null);
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {

                do {

                    String selectliblist_nam = cursor_library
                            .getString(2);
                    String selectliblist_id = cursor_library
                            .getString(0);
                    elementslibid.add(selectliblist_id);
                    elementslib.add(selectliblist_nam);

                } while (cursor_library.moveToNext());

            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        optlibrary = elementslib
                .toArray(new CharSequence[elementslib.size()]);
    }

    private void choosefreqlibrary(final String position, final String name, String selectliblist_id) {
        // Loads the chosen list's elements before the dialog is built from optfreqlib.
        createfreqlib(selectliblist_id);
        AlertDialog.Builder builder33 = new AlertDialog.Builder(
                MWandFrequencySync.this);
        builder33.setTitle(name);
        builder33.setItems(optfreqlib, new DialogInterface.OnClickListener() {
            @SuppressWarnings("unchecked")
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                listmap = new HashMap<String, String>();
                String listname = elementslib.get(which).toString();
                if (listname.length() > 10) {
                    listmap.put("listname", listname.substring(0, 10));
                } else {
                    listmap.put("listname", listname);
                }
                listmap.put("freq", elementsfreq.get(which).toString());
                listlist.set(Integer.parseInt(position), listmap);

                listcreate();
                list_viewcate.invalidateViews();

            }
        });
        builder33.show();
    }

    private void createfreqlib(String selectliblist_id) {
        optfreqlib = new CharSequence[]{};
        // Also clears elementslibid, so the library ids left by createlibrary are replaced with
        // element ids.
        elementslibid.clear();
        elementslib.clear();
        elementsfreq.clear();
        elementslibs.clear();
        helper_library = new DbHelperLibrary(this);
        sql_library = helper_library.getWritableDatabase();
        try {
            cursor_library = sql_library
                    .rawQuery(
                            "SELECT * FROM element Where list_id like ?",
                            new String[]{selectliblist_id});
            cursor_library.moveToFirst();
            if (cursor_library != null && cursor_library.moveToFirst()) {

                do {
                    String element_id = cursor_library
                            .getString(0);
                    String selectlib_nam = cursor_library
                            .getString(2);
                    String selectlib_freq = cursor_library
                            .getString(8);
                    elementslibid.add(element_id);
                    elementslib.add(selectlib_nam);
                    selectlib_nam = selectlib_nam + " " + selectlib_freq + " Hz";
                    elementslibs.add(selectlib_nam);
                    elementsfreq.add(selectlib_freq);
                } while (cursor_library.moveToNext());

            }
        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.cannotconnectdatabase),
                    Toast.LENGTH_SHORT).show();
        } finally {
            cursor_library.close();
            sql_library.close();
        }

        optfreqlib = elementslibs
                .toArray(new CharSequence[elementslibs.size()]);
    }

    private void confirmdel(final String position, final String name) {
        AlertDialog.Builder deleteset = new AlertDialog.Builder(
                MWandFrequencySync.this);
        deleteset.setTitle(name);
        deleteset.setMessage(getResources().getString(R.string.confirmtodelete));
        deleteset.setPositiveButton(getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing shifts later rows down by one; this stays consistent because
                        // listcreate rebinds and each click passes its current position.
                        listlist.remove(Integer.parseInt(position));
                        listcreate();
                        list_viewcate.invalidateViews();
                    }
                });
        deleteset.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        deledia = deleteset.create();
        deledia.show();
    }

    /**
     * Stops Bluetooth only when a device name was stored, because otherwise bt was never created.
     */
    private void clearblu() {
        if (mwand.equals("No device")) {
        } else {
            bt.stopService();
            bt.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs for every exit, including one where the connection-failure handler already called
        // clearblu.
        clearblu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getback is set so the pause that follows counts as a deliberate exit; the key still goes
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getback = 1;
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause that is not a deliberate exit closes the screen, and onDestroy then releases
        // Bluetooth.
        if (getback == 0) {
            finish();
        }
    }

    private class btsendfunc extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // "A" is sent before the entries; the 2200 ms sleep runs on the main thread and holds
            // it.
            bt.send("A");
            try {
                Thread.sleep(2200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... arg0) {
            try {
                int i = 0;
                // Sends at most the first 50 rows, matching the limit used when the list is built
                // in onCreate.
                while (i < listlist.size() && i < 50) {
                    // Each row becomes "T" + freq + "$" + name + "%", e.g. "T528$Heart%"; with a
                    // 1500 ms pause after each, 3 rows take 4.5 s plus the final 2 s.
                    String data = "T"
                            + listlist.get(i).get(
                            "freq").toString();
                    data = data + "$"
                            + listlist.get(i).get(
                            "listname").toString();
                    data = data + "%";
                    bt.send(data);
                    Thread.sleep(1500);
                    i++;
                }
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Marks the exit as deliberate; the toast uses the application context, so it still
            // shows after the activity finishes.
            getback = 1;
            finish();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploadcomplete), Toast.LENGTH_SHORT).show();
        }
    }
}
