package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** What the wand tests share: the start behind activation and the clicks through dialogs and lists. */
public abstract class WandCase extends AppCase {
    protected BluetoothDevice wand;

    /** Behind activation with the wand entitlement, a synced library, a session and a stored wand. */
    protected void ready(int mwandac) {
        activate("0");
        app.getSharedPreferences("serialnum", 0).edit().putInt("mwandac", mwandac).commit();
        installDatabases();
        syncLibrary();
        newSession("Ada", "Lovelace");
        wand = bond("mwand", "Wand-1");
    }

    /** Waits for the screen's loading dialog to close, which it does once the device is connected. */
    protected void connected() {
        assertTrue("not connected", waitFor(3000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** The first thing the app sends to the wand, idling the looper in half seconds until it comes. */
    protected String firstSent(long ms) throws Exception {
        String got = "";
        long end = System.currentTimeMillis() + ms;
        while (got.isEmpty() && System.currentTimeMillis() < end) {
            idle(500);
            got = sent(wand, 50);
        }
        return got;
    }

    /** What the app sends to the wand until it has sent as much as expected, or ms have passed. */
    protected String sentUpTo(String expected, long ms) throws Exception {
        StringBuilder got = new StringBuilder();
        long end = System.currentTimeMillis() + ms;
        while (got.length() < expected.length() && System.currentTimeMillis() < end) {
            got.append(sent(wand, 50));
        }
        return got.toString();
    }

    /** What the app sends to the wand until it has been quiet for quietMs, waiting at most ms. */
    protected String sentUntilQuiet(long quietMs, long ms) throws Exception {
        StringBuilder got = new StringBuilder();
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && (got.length() == 0 || System.currentTimeMillis() - last < quietMs)) {
            String more = sent(wand, 50);
            if (!more.isEmpty()) {
                got.append(more);
                last = System.currentTimeMillis();
            }
        }
        return got.toString();
    }

    /** The shadows' shared socket stays closed once a screen closed it: the next screen gets a new one. */
    protected void nextLink() {
        ShadowBluetoothDevice.reset();
    }

    protected void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    protected View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Builds the screen an Intent names and keeps its controller, to pause and resume it as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controller(Intent next) {
        try {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return (ActivityController<T>) Robolectric.buildActivity(screen, next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a child of the preset list (group 0 is the basic library, then one group per day). */
    protected void clickChild(Activity presets, int group, int child) {
        ExpandableListView list = presets.findViewById(R.id.listview);
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        idle(10);
    }

    /** Picks an item of the latest list dialog. */
    protected void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(dialog.getListView(), item, item);
        idle(10);
    }

    protected void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(10);
    }

    /** The latest dialog's own view. */
    protected View dialogView() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** A field of the latest dialog's form (a vertical LinearLayout of labels and fields). */
    protected EditText field(int child) {
        return (EditText) ((LinearLayout) dialogView()).getChildAt(child);
    }

    /** The rows of a query, columns joined by ' ', rows ended by ';'. */
    protected String rows(SQLiteOpenHelper helper, String sql, String... args) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                rows.append(i == 0 ? "" : " ").append(c.getString(i));
            }
            rows.append(';');
        }
        c.close();
        db.close();
        return rows.toString();
    }
}
