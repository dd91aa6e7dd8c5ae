package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the light panel's tests share: behind activation (lpanelac 1), a synced library, a current
 * session and the stored "lpanel" device, as MainActivity's panel tool finds them.
 */
abstract class LPanelCase extends AppCase {
    protected BluetoothDevice panel;
    protected int session;

    @Before
    public void panelBehindActivation() {
        activate("0");
        installDatabases();
        syncLibrary();
        session = newSession("Ann", "Lee");
        panel = bond("lpanel", "LP-1");
    }

    /** What the panel is sent, read until it is the expected text or ms have passed. */
    protected String sentUntil(String expected, long ms) throws Exception {
        StringBuilder text = new StringBuilder();
        long end = System.currentTimeMillis() + ms;
        while (!text.toString().equals(expected) && System.currentTimeMillis() < end) {
            text.append(sent(panel, 50));
        }
        return text.toString();
    }

    /** The players toast once the panel is connected. */
    protected void playerConnected() {
        assertTrue("not connected", waitFor(5000, () -> app.getString(R.string.connect).equals(ShadowToast.getTextOfLatestToast())));
    }

    protected static String rowText(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list)).getText().toString();
    }

    protected static void click(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    protected static void longClick(ListView list, int i) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
    }

    /** Clicks a child of a preset list (an expandable list of groups). */
    protected static void openChild(Activity presets, int group, int child) {
        ExpandableListView list = presets.findViewById(R.id.listview);
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getAdapter().getView(flat, null, list), flat, 0);
    }

    protected static ShadowAlertDialog latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Types into the latest text dialog and confirms it. */
    protected void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        confirm(dialog);
    }

    /** Presses the dialog's positive button (its handler runs on the main looper). */
    protected void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
    }
}
