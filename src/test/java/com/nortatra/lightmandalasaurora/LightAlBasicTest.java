/*
 * Drives the basic-preset players through Robolectric, for both the plain and the Freq set. Each
 * test sets up an activated app with a session and a lightalver value, bonds a fake light and
 * opens the first basic preset from a presets list. It then plays the preset and saves a copy, and
 * checks both what the light was sent and what rows the session database gained. The helpers run
 * in a fixed order: bond, open, wait for the connection dialog to close, then press play or save.
 * saveAs takes the largest savelist_id as the copy just written.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A basic preset played and saved from the presets list, plain and Freq. */
public class LightAlBasicTest extends AppCase {

    /**
     * The first test replaces the AsyncTask executor, so resetting the shadow after every test
     * keeps that override out of the other tests.
     */
    @After
    public void realExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void basicPresetPlaysItsRowsInOrderAndSavesACopy() throws Exception {
        // The returned session_id is matched later against the session_id of the saved copy's row.
        int session = setUpLight(0);
        BluetoothDevice light = bond("mlight", "Light-1");
        // The helper itself asserts the player class and savelist_id 3 carried by the Enter
        // intent.
        Activity player = openFirstBasicPreset(LightAlPresets.class, PlaymodeLightAlBasic.class);
        // Play is only pressed once the connection dialog has closed, so the sends below have an
        // open socket.
        waitForConnection();
        // Each row's wait is cut short (its sleep is interrupted at once): the rows go out back to back.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            Thread.currentThread().interrupt();
            // The task runs on its own new thread whose interrupt flag is already set, so the
            // player's sleeps throw instead of waiting out each row's time.
            task.run();
        }).start());
        // imageButton4 is the play button; with the waits cut short, all rows arrive within the
        // 1500 ms read window.
        player.findViewById(R.id.imageButton4).performClick();
        // The three rows' colours come in preset order and are followed by H#000000 once the rows
        // are done.
        assertEquals("H#FF0000H#00FF00H#0000FFH#000000", sent(light, 1500));

        // The copy is read back as the newest savelist_id.
        int saved = saveAs(player, "Calm copy");
        // The copy is stored as type '2' under the current session and keeps the preset's
        // description.
        assertEquals(1, count(new DbHelperSession(app),
                "SELECT count(*) FROM session_list WHERE savelist_id=? AND session_id=? AND type='2' AND savelist_name='Calm copy' AND description='Red, green and blue.'",
                String.valueOf(saved), String.valueOf(session)));
        // One session_element row for each of the preset's three colours.
        assertEquals(3, count(new DbHelperSession(app), "SELECT count(*) FROM session_element WHERE savelist_id=?", String.valueOf(saved)));
    }

    @Test
    public void freqBasicPresetSendsColourAndFrequencyAndItsSaveAsStopsWithTheFreqOffCommand() throws Exception {
        // lightalver 1 selects the Freq set of screens for this test.
        int session = setUpLight(1);
        BluetoothDevice light = bond("mlight", "Light-1");
        Activity player = openFirstBasicPreset(LightAlPresetsFreq.class, PlaymodeLightAlBasicFreq.class);
        waitForConnection();
        // The real executor is in place here, so each row waits its time and only the first row
        // arrives within the 500 ms read.
        player.findViewById(R.id.imageButton4).performClick();
        // The command is J, then the colour, then the row's frequency as text: red at 10 gives
        // J#FF000010.
        assertEquals("J#FF000010", sent(light, 500));

        // Save as while the first row plays stops it with the Freq off command.
        int saved = saveAs(player, "Calm freq");
        // The stop carries frequency 0.0, a float's text form, unlike the 10 the row was sent
        // with.
        assertEquals("J#0000000.0", sent(light, 500));
        assertEquals(1, count(new DbHelperSession(app),
                "SELECT count(*) FROM session_list WHERE savelist_id=? AND session_id=? AND description='Red, green and blue.'",
                String.valueOf(saved), String.valueOf(session)));
        // All three rows are copied, even though play stopped during the first one.
        assertEquals(3, count(new DbHelperSession(app), "SELECT count(*) FROM session_element WHERE savelist_id=?", String.valueOf(saved)));
    }

    /**
     * Setup order is activation, databases, a synced library, a new session and then the
     * lightalver preference; the session id is returned for later queries.
     */
    private int setUpLight(int lightalver) {
        activate("0");
        installDatabases();
        syncLibrary();
        int session = newSession("Ann", "Lee");
        app.getSharedPreferences("setting", 0).edit().putInt("lightalver", lightalver).commit();
        return session;
    }

    /** Clicks the first basic preset ("Colour calm", play_id 3) of the list, then its Enter item. */
    private Activity openFirstBasicPreset(Class<? extends Activity> list, Class<? extends Activity> player) {
        // The list screen is started with a null intent, so it runs with no extras.
        Activity presets = start(list, null);
        ExpandableListView groups = presets.findViewById(R.id.listview);
        groups.expandGroup(0);
        // After group 0 is expanded, flat position 0 is the group row, so position 1 is its first
        // child.
        groups.performItemClick(null, 1, 0);
        // Item 0 of the preset's options dialog is Enter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The intent is read before any screen is built, so its target class and extra can be
        // checked first.
        Intent next = waitForIntent(1000);
        assertEquals(player.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("savelist_id", 0));
        return open(next);
    }

    private void waitForConnection() {
        // The result of waitFor is not asserted here, so a connection slower than 3 s only shows
        // up as a wrong string in a later assertion.
        waitFor(3000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Save as under a new name; returns the new savelist_id. */
    private int saveAs(Activity player, String name) {
        // imageButton5 opens the Save as dialog, whose view is the name field.
        player.findViewById(R.id.imageButton5).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the save's database writes finish before the table is queried.
        idle(100);
        SQLiteDatabase db = new DbHelperSession(app).getReadableDatabase();
        // max(savelist_id) is the new row only while ids grow and no other row is inserted after
        // the save.
        try (Cursor c = db.rawQuery("SELECT max(savelist_id) FROM session_list", null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            // The cursor is closed by try-with-resources before this finally closes the database.
            db.close();
        }
    }
}
