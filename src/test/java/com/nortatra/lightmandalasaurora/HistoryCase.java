package com.nortatra.lightmandalasaurora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the history tests share: an activated app with a synced library and a current client
 * whose saved lists are written as the app's save screens write them, and the history screen
 * reached from MainLanding.
 */
public abstract class HistoryCase extends AppCase {
    protected int session;

    /** Activation, installed and synced databases, the first launch, and a client made current. */
    protected void client(String first, String last, String email) {
        activate("0");
        installDatabases();
        syncLibrary();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start(MainLanding.class, null); // the first launch goes on to Sessioncreate
        Sessioncreate create = (Sessioncreate) follow(1000);
        ((EditText) create.findViewById(R.id.firstname)).setText(first);
        ((EditText) create.findViewById(R.id.lastname)).setText(last);
        ((EditText) create.findViewById(R.id.email)).setText(email);
        create.findViewById(R.id.savebtn).performClick();
        idle(100);
        shadowOf(app).getNextStartedActivity();
        session = app.getSharedPreferences("session", 0).getInt("session_id", 0);
    }

    /**
     * A saved list as MScanResultSave writes it: the session_list row, then one session_element
     * row per "element_id:count" linked to the new id; returns that id.
     */
    protected int saveList(int sessionId, String name, int type, String totalscan, String date, String group, String... elements) {
        SQLiteDatabase db = new DbHelperSession(app).getWritableDatabase();
        try {
            ContentValues list = new ContentValues();
            list.put("type", type);
            list.put("session_id", sessionId);
            list.put("totalscan", totalscan);
            list.put("savelist_name", name);
            list.put("date", date);
            list.put("scanoption", 0);
            list.put("levelscan", 0);
            long id = db.insert("session_list", null, list);
            for (int i = 0; i < elements.length; i++) {
                String[] element = elements[i].split(":");
                ContentValues row = new ContentValues();
                row.put("savelist_id", id);
                row.put("list_id", element[0].substring(0, element[0].length() - 1));
                row.put("element_id", element[0]);
                row.put("time", element[1]);
                row.put("min", 0);
                row.put("sec", 1);
                row.put("color", "#000000");
                row.put("location", i);
                row.put("video", "#000000");
                row.put("group_id", group);
                db.insert("session_element", null, row);
            }
            return (int) id;
        } finally {
            db.close();
        }
    }

    /** MainLanding's history button, as the user reaches the history. */
    protected MainHistory history() {
        MainLanding landing = start(MainLanding.class, null);
        landing.findViewById(R.id.imageButton3).performClick();
        return (MainHistory) follow(1000);
    }

    /** The grouped list, every day expanded. */
    protected ExpandableListView days(Activity screen) {
        idle(100);
        ExpandableListView list = screen.findViewById(R.id.listview);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        idle(100);
        return list;
    }

    /** Taps a saved list in the grouped list and picks an entry of its option dialog. */
    protected void choose(Activity screen, int day, int row, int option) {
        ExpandableListView list = days(screen);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(day, row));
        list.performItemClick(null, flat, flat);
        shadowOf(app).checkActivities(true); // the screens it starts must be registered, as on a device
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        idle(100);
    }

    /** Ticks rows of a checkbox list screen by position. */
    protected void tick(Activity screen, int... rows) {
        ListView list = screen.findViewById(R.id.listview);
        idle(100);
        for (int row : rows) {
            list.getChildAt(row).findViewById(R.id.chktoscan).performClick();
        }
    }

    /** The days and the titles of their lists the grouped list holds, in order. */
    protected List<String> rows(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            rows.add((String) adapter.getGroup(g));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                rows.add(((TextView) row.findViewById(R.id.list)).getText().toString());
            }
        }
        return rows;
    }

    /** The texts a view shows, in order. */
    protected List<String> texts(View list) {
        List<String> texts = new ArrayList<>();
        collect(list, texts);
        return texts;
    }

    private void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }
}
