/*
 * Tests the custom colour screens for the plain and the Freq set. A colour typed into the RGB
 * fields, plus a frequency on Freq, is sent to a bonded fake light and saved by name into
 * customs_light. The saved-colours screen can then send a saved colour and delete it. A last test
 * checks that keeping the Freq light on leaves for MainLanding and sends nothing. Each screen
 * waits for its connection dialog to close before any field is typed or row is clicked.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A typed custom colour sent and saved, then the saved colours listed, sent and deleted. */
public class LightAlCustomTest extends AppCase {

    @Test
    public void typedColourIsSentSavedThenSentAndDeletedFromTheSavedList() throws Exception {
        // Only activation and databases are needed, since custom colours do not use the library or
        // a session.
        activate("0");
        installDatabases();
        BluetoothDevice light = bond("mlight", "Light-1");
        // The typing screen opens with a null intent.
        Activity manual = start(LightAlCustomManual.class, null);
        waitForConnection();
        // With the three fields at 255, 128 and 0, the colour is FF, 80 and 00 in hex.
        type(manual, R.id.showred, "255");
        type(manual, R.id.showgreen, "128");
        type(manual, R.id.showblue, "0");
        // Only the finished colour appears within the window, as H then the hex colour.
        assertEquals("H#FF8000", sent(light, 1000));
        // imageButton4 opens the name dialog, and the colour is stored under that name.
        save(manual, "Orange");
        // The colour is stored as #RRGGBB text, without the command letter.
        assertEquals(1, count(new DbHelperSession(app), "SELECT count(*) FROM customs_light WHERE name='Orange' AND color='#FF8000'"));

        Activity saved = start(LightAlCustomPreset.class, null);
        waitForConnection();
        ListView list = saved.findViewById(R.id.listview);
        // Tapping a saved row sends its stored colour again.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("H#FF8000", sent(light, 500));
        // One delete empties both the table and the list's adapter.
        deleteFirst(list);
        assertEquals(0, count(new DbHelperSession(app), "SELECT count(*) FROM customs_light"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void freqColourIsSentWithItsFrequencySavedThenSentAndDeletedFromTheSavedList() throws Exception {
        activate("0");
        installDatabases();
        // lightalver 1 is written before the Freq screen opens.
        app.getSharedPreferences("setting", 0).edit().putInt("lightalver", 1).commit();
        BluetoothDevice light = bond("mlight", "Light-1");
        Activity manual = start(LightAlCustomManualFreq.class, null);
        waitForConnection();
        // 10 becomes 0A, 255 becomes FF and 0 becomes 00, and the frequency 7.5 follows as typed,
        // which gives J#0AFF007.5.
        type(manual, R.id.showred, "10");
        type(manual, R.id.showgreen, "255");
        type(manual, R.id.showblue, "0");
        type(manual, R.id.freq_edit, "7.5");
        assertEquals("J#0AFF007.5", sent(light, 1500));
        save(manual, "Lime");
        // The frequency is saved in the strobe column as the text typed.
        assertEquals(1, count(new DbHelperSession(app), "SELECT count(*) FROM customs_light WHERE name='Lime' AND color='#0AFF00' AND strobe='7.5'"));

        Activity saved = start(LightAlCustomPresetFreq.class, null);
        waitForConnection();
        ListView list = saved.findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The saved Freq row is sent with its stored frequency.
        assertEquals("J#0AFF007.5", sent(light, 500));
        deleteFirst(list);
        assertEquals(0, count(new DbHelperSession(app), "SELECT count(*) FROM customs_light"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void keepingTheFreqLightOnLeavesForTheScreenAsked() throws Exception {
        activate("0");
        installDatabases();
        BluetoothDevice light = bond("mlight", "Light-1");
        Activity saved = start(LightAlCustomPresetFreq.class, null);
        waitForConnection();
        // imageButton1 asks whether to keep the light on, and the positive button keeps it on.
        saved.findViewById(R.id.imageButton1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen asked for is MainLanding.
        assertEquals(MainLanding.class.getName(), waitForIntent(3000).getComponent().getClassName());
        idle(3000);
        // After 3 s of idling, no further screen has been started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Keeping the light on sends no off command.
        assertEquals("", sent(light, 200));
    }

    /**
     * Returns once the latest dialog is gone or 3 s have passed; the result is not checked.
     */
    private void waitForConnection() {
        waitFor(3000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private void save(Activity manual, String name) {
        manual.findViewById(R.id.imageButton4).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the database write time to finish before the tests query it.
        idle(100);
    }

    /** Long press on the first row, then its only item, Delete. */
    private void deleteFirst(ListView list) {
        // The long-click listener is called directly with the first child view, so no real long
        // press is simulated.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(100);
    }
}
