/*
 * Lists the current session's saved custom presets, grouped under the date each was saved, and
 * lets the user open, rename or delete one. prepareListData reads the savelist table through
 * DbHelperLPanel twice. The first pass collects the distinct dates as headers, and the second
 * collects the list ids that fall under each date. Both go to the inner adapter, which looks up
 * each id's name again through getname whenever a row is drawn. Tapping a row stores its id in
 * listselectedout, and the option dialog, rename and delete steps all act on that shared field.
 * Each rename or delete ends by finishing and restarting this activity from its own intent, so the
 * list is rebuilt from the database rather than patched in place.
 */
package com.nortatra.lightmandalasaurora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LPanelCusPreset extends Activity
{
    private Dialog dialog;
    /**
     * Each method that touches the database builds its own helper and reassigns these three
     * fields, so their values only mean something inside the call that set them.
     */
    private SQLiteDatabase lpanel_db;
    private DbHelperLPanel lpanel_helper;
    private Cursor lpanel_cursor;
    /**
     * Read from the "session" preferences with a default of 0, and used as the filter in both
     * savelist queries.
     */
    private int session_id;
    /**
     * Language index 0 to 6 from the "setting" preferences; onCreate maps it to a locale.
     */
    private int lang;
    /**
     * Set to 1 when the create screen is opened; onResume checks it and then clears it.
     */
    private int getback = 0;
    private ExpandableListAdapter listAdapter;
    private ExpandableListView expListView;
    /**
     * Header titles are date strings in first-seen order, and each header keys a list of list ids
     * taken from column 0 of savelist.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    /**
     * The order of these three labels fixes the meaning of the index in properties: 0 opens the
     * preset, 1 renames it, 2 asks to delete it.
     */
    private CharSequence[] opt;
    /**
     * Id of the last tapped preset; it is set in onChildClick before any dialog that reads it is
     * shown.
     */
    private String listselectedout;
    private AlertDialog deledia;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lifts StrictMode's thread checks, so the database reads this screen does on the UI
        // thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences setting_language = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = setting_language.getInt("language", 0);
        /////setting language by setting configuration
        Configuration config = new Configuration();
        // Any index outside 0 to 6 leaves the locale field as the new Configuration had it.
        if (lang == 0)
        {
            config.locale = Locale.ENGLISH;
        }
        else if (lang == 1)
        {
            config.locale = new Locale("zh", "TW");
        }
        else if (lang == 2)
        {
            config.locale = Locale.JAPANESE;
        }
        else if (lang == 3)
        {
            config.locale = new Locale("ru", "RU");
        }
        else if (lang == 4)
        {
            config.locale = new Locale("hu", "HU");
        }
        else if (lang == 5)
        {
            config.locale = new Locale("vi", "VN");
        }
        else if (lang == 6)
        {
            config.locale = Locale.CHINESE;
        }
        // Applied before the option labels and the layout are loaded, so those strings resolve in
        // the chosen language.
        getResources().updateConfiguration(config, null);
        opt = new CharSequence[]{getResources().getString(R.string.enter), getResources().getString(R.string.editname), getResources().getString(R.string.delete)};
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.loading_popup);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setContentView(R.layout.activity_cuspresets);
        ImageView logo = (ImageView) findViewById(R.id.elemenetlogo);
        logo.setImageResource(R.drawable.icoledpanel);
        SharedPreferences setting_session = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        session_id = setting_session.getInt("session_id", 0);
        expListView = (ExpandableListView) findViewById(R.id.listview);
        // Must run after expListView is found, because it sets the adapter and click listener on
        // that view.
        prepareListData();
        ImageButton home = (ImageButton) findViewById(R.id.imageButton2);
        ImageButton back = (ImageButton) findViewById(R.id.imageButton3);
        ImageButton create = (ImageButton) findViewById(R.id.imageButton5);
        home.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes this screen first, so going back from MainActivity does not return
                // here.
                finish();
                Intent intent = new Intent(LPanelCusPreset.this, MainActivity.class);
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                startActivity(intent);
            }
        });
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(LPanelCusPreset.this, LPanelMain.class);
                startActivity(intent);
            }
        });
        create.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                Intent intent = new Intent(LPanelCusPreset.this, LPanelCusCreatePreset.class);
                startActivity(intent);
                // Makes onResume restart this screen on return, so the new preset is listed.
                getback = 1;
            }
        });
    }

    /**
     * Only the title uses lid; the three actions read listselectedout, which onChildClick set to
     * the same id just before calling this.
     */
    private void properties(final String lid)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] temp = getname(lid);
        builder.setTitle(temp[0]);
        builder.setItems(opt, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    Intent enter = new Intent(LPanelCusPreset.this, PlaymodeLpanelCus.class);
                    // The stored id text is parsed to an int here, so PlaymodeLpanelCus receives a
                    // number, not a string.
                    enter.putExtra("savelist_id", Integer.valueOf(listselectedout));
                    startActivity(enter);
                }
                else if (which == 1)
                {
                    editn(listselectedout);
                }
                else
                {
                    confirmdel();
                }
            }
        });
        builder.show();
    }

    private AlertDialog editnamewindow;

    /**
     * The field is prefilled with the current name from getname. Save passes whatever is typed to
     * editnamefunc, and Cancel only closes the dialog.
     */
    private void editn(final String lid)
    {
        String[] temp = getname(lid);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.editname));
        builder.setMessage(getResources().getString(R.string.presetnameedit));
        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setText(temp[0]);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String ne = input.getText().toString();
                editnamefunc(ne);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        });
        editnamewindow = builder.create();
        editnamewindow.show();
    }

    /**
     * Writes the new text into list_name for the selected list_id, with no check on the text, so
     * an empty name is stored as typed. The restart that follows redraws the list with the new
     * name.
     */
    private void editnamefunc(String ne)
    {
        lpanel_helper = new DbHelperLPanel(this);
        lpanel_db = lpanel_helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("list_name", ne);
        lpanel_db.update("savelist", cv, "list_id = ?", new String[]{String.valueOf(listselectedout)});
        lpanel_db.close();
        // Restarting from the same intent runs onCreate again, which rebuilds the whole list from
        // the database.
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    /**
     * A second confirmation step; only the Delete button reaches deletefun.
     */
    private void confirmdel()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.presetdelete));
        builder.setMessage(getResources().getString(R.string.confirmtodelete));

        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                deletefun(listselectedout);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        });
        deledia = builder.create();
        deledia.show();
    }

    /**
     * Removes the preset's savelist row and then every elements row with the same list_id. Both
     * deletes share one try block, so if the first throws, the second is skipped and the toast is
     * shown. The screen restarts either way.
     */
    private void deletefun(String listid)
    {
        lpanel_helper = new DbHelperLPanel(this);
        lpanel_db = lpanel_helper.getWritableDatabase();
        try
        {
            lpanel_db.delete("savelist", "list_id=?", new String[]{listid});
            lpanel_db.delete("elements", "list_id=?", new String[]{listid});
        }
        catch (SQLiteException e3)
        {
            Toast alertt = Toast.makeText(getApplicationContext(), "Fail to select data", Toast.LENGTH_SHORT);
            alertt.show();
        }
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    /**
     * Builds the header list and the child map, then attaches them to expListView. On a query
     * failure it shows a toast and keeps whatever was collected so far, which may be nothing,
     * giving an empty list.
     */
    private void prepareListData()
    {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        lpanel_helper = new DbHelperLPanel(this);
        lpanel_db = lpanel_helper.getWritableDatabase();
        try
        {
            // First pass: scans every row of the session only to gather the distinct dates from
            // column 4.
            lpanel_cursor = lpanel_db.rawQuery("SELECT * FROM savelist where session_id='" + session_id + "'", null);
            lpanel_cursor.moveToFirst();
            if (lpanel_cursor != null && lpanel_cursor.moveToFirst())
            {
                String old_stamp = "0";
                do
                {
                    // checkdate reduces the stored value to its day part, so presets saved at
                    // different times on the same day fall under one header.
                    String new_stamp = checkdate(lpanel_cursor.getString(4));
                    // A header is added only when the date is not already a header, so each date
                    // appears once whatever the row order: dates A, B, A give two headers.
                    if (!listDataHeader.contains(new_stamp))
                    {
                        old_stamp = new_stamp;
                        listDataHeader.add(old_stamp);
                    }
                }
                while (lpanel_cursor.moveToNext());
            }
        }
        catch (SQLiteException e3)
        {
            Toast alertt = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
            alertt.show();
        }
        finally
        {
            lpanel_cursor.close();
            lpanel_db.close();
        }

        // Second pass: one full query per header, so three dates cost four queries in all. Within
        // a header, ids keep the cursor's row order.
        for (int x = 0; x < listDataHeader.size(); x++)
        {
            List<String> presetlist = new ArrayList<String>();

            lpanel_helper = new DbHelperLPanel(this);
            lpanel_db = lpanel_helper.getWritableDatabase();
            try
            {
                lpanel_cursor = lpanel_db.rawQuery("SELECT * FROM savelist where session_id='" + session_id + "'", null);
                lpanel_cursor.moveToFirst();
                if (lpanel_cursor != null && lpanel_cursor.moveToFirst())
                {
                    do
                    {
                        String listdat = checkdate(lpanel_cursor.getString(4));
                        if (listdat.equals(listDataHeader.get(x)))
                        {
                            // Column 0 is the id that getname and the rename and delete statements
                            // later use as list_id.
                            presetlist.add(lpanel_cursor.getString(0));
                        }
                    }
                    while (lpanel_cursor.moveToNext());
                }
            }
            catch (SQLiteException e3)
            {
                Toast alertt = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
                alertt.show();
            }
            finally
            {
                lpanel_cursor.close();
                lpanel_db.close();
            }
            listDataChild.put(listDataHeader.get(x), presetlist); // Header, Child data
        }

        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);
        //Setting on item click
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // Maps the tapped positions back to the stored id through the same header list and
                // map the adapter displays. Returning false leaves the click to the list view's
                // default handling.
                listselectedout = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
                properties(listselectedout);
                return false;
            }

        });
    }

    /**
     * Supplies the two-level list. The constructor keeps the lists it is given, so groups and
     * children always mirror the activity's header list and map.
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter
    {

        //////custom adapter for creating multitier listview
        private Context _context;
        private List<String> _listDataHeader; // header titles
        // child data in format of header title, child title
        private HashMap<String, List<String>> _listDataChild;

        public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                     HashMap<String, List<String>> listChildData)
        {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon)
        {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Ids are plain positions, consistent with hasStableIds returning false below.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent)
        {
            final String childText = (String) getChild(groupPosition, childPosition);
            // A recycled row view is reused as is; only its text is replaced below.
            if (convertView == null)
            {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.activity_presetitem, null);
            }
            // Each time a row is drawn, this opens the database and runs one query to fetch the
            // preset's name.
            String[] temp = getname(childText);
            TextView txtListChild = (TextView) convertView.findViewById(R.id.list);
            txtListChild.setText(temp[0]);
            TextView txtListChild1 = (TextView) convertView.findViewById(R.id.num);
            // The item layout's second text field is not used on this screen, so it is hidden.
            txtListChild1.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return this._listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return this._listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent)
        {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null)
            {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Date headers reuse the session history header layout, with the title set in bold
                // below.
                convertView = infalInflater.inflate(R.layout.activity_sessionhistoryheader, null);
            }
            TextView lblListHeader = (TextView) convertView.findViewById(R.id.headerlist);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }

    /**
     * Returns a four-slot array in which only slot 0 is filled, with column 3 of the matching
     * savelist row, shown as the preset's name. If several rows match, the last one wins. If none
     * matches or the query fails, slot 0 stays null.
     */
    private String[] getname(String id)
    {
        String[] temp = new String[4];
        lpanel_helper = new DbHelperLPanel(this);
        lpanel_db = lpanel_helper.getWritableDatabase();
        try
        {
            lpanel_cursor = lpanel_db.rawQuery("SELECT * FROM savelist where list_id=?", new String[]{id});
            lpanel_cursor.moveToFirst();
            if (lpanel_cursor != null && lpanel_cursor.moveToFirst())
            {
                do
                {
                    temp[0] = lpanel_cursor.getString(3);

                }
                while (lpanel_cursor.moveToNext());
            }
        }
        catch (SQLiteException e3)
        {
            Toast alertt = Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannotconnectdatabase), Toast.LENGTH_SHORT);
            alertt.show();
        }
        finally
        {
            lpanel_cursor.close();
            lpanel_db.close();
        }
        return temp;
    }

    /**
     * Parsing uses only the leading "dd-MM-yyyy" part, because DateFormat.parse stops where the
     * pattern ends, so a trailing time is dropped. Formatting again with the same pattern pads a
     * one-digit day or month to two digits. If the text cannot be parsed, the exception is printed
     * and null is returned.
     */
    private String checkdate(String date)
    {
        //change date
        SimpleDateFormat inFormat = new SimpleDateFormat("dd-MM-yyyy");
        String goal = null;
        try
        {
            Date d = inFormat.parse(date);
            inFormat = new SimpleDateFormat("dd-MM-yyyy");
            goal = inFormat.format(d);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return goal;
    }

    /**
     * Keeps only the time part. The pattern "hh:mm a" pairs a 12-hour hour with an AM/PM marker,
     * so 14:30 becomes "02:30 PM".
     */
    private String cuttimeshow(String date)
    {
        //change date
        SimpleDateFormat inFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String goal = null;
        try
        {
            Date d = inFormat.parse(date);
            inFormat = new SimpleDateFormat("hh:mm a");
            goal = inFormat.format(d);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return goal;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key finishes this screen and opens LPanelMain, matching the on-screen back
        // button. The event still goes to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            startActivity(new Intent(this, LPanelMain.class));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set only by the create button: on return from LPanelCusCreatePreset the screen restarts
        // so the new preset appears. The flag is cleared first so the restarted copy does not
        // loop.
        if (getback != 0)
        {
            getback = 0;
            Intent i = getIntent();
            finish();
            startActivity(i);
        }
    }
}
