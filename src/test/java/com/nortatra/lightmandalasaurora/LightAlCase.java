package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the light device's tests share: the light set up behind activation, and its screens' lists. */
public abstract class LightAlCase extends AppCase {
    protected BluetoothDevice light;

    /** Behind activation, with the light stored, a synced library, a client and the light set. */
    protected void lightReady(int lightalver) {
        activate("0");
        installDatabases();
        syncLibrary();
        newSession("Ann", "Lee");
        app.getSharedPreferences("setting", 0).edit().putInt("lightalver", lightalver).commit();
        light = bond("mlight", "MLIGHT-1");
    }

    /** MainActivity's light tool (the storage permissions it asks for were granted before). */
    protected Activity lightTool() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(MainActivity.class, null).findViewById(R.id.tool4).performClick();
        return follow(1000);
    }

    protected static ListView list(Activity screen) {
        return screen.findViewById(R.id.listview);
    }

    protected static TextView row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.list);
    }

    protected static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Ticks a checklist row through its own check box. */
    protected static void tick(ListView list, int position) {
        ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.chktoscan)).setChecked(true);
    }

    protected static ExpandableListView groups(Activity presets) {
        return presets.findViewById(R.id.listview);
    }

    protected static void clickChild(ExpandableListView groups, int group, int child) {
        groups.expandGroup(group);
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View view = groups.getExpandableListAdapter().getChildView(group, child, false, null, groups);
        groups.performItemClick(view, flat, child);
    }

    protected static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    protected void pressDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(100);
    }

    /** Waits for the screen's loading dialog to close: the device is connected. */
    protected void connected() {
        assertTrue("not connected", waitFor(5000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Reads what the light is sent until it is as long as expected, or ms have passed. */
    protected void expectSent(String expected, long ms) throws Exception {
        StringBuilder text = new StringBuilder();
        long end = System.currentTimeMillis() + ms;
        while (text.length() < expected.length() && System.currentTimeMillis() < end) {
            text.append(sent(light, 50));
        }
        assertEquals(expected, text.toString());
    }
}
