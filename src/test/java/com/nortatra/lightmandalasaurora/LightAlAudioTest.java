/*
 * Tests the Freq audio mode screen and its link to a light over a bonded Bluetooth device. Each
 * test calls setUpAudio first. It bonds the light, sets lightalver to 1, and makes every media
 * source report 500 ms and record itself in played, so a test sees which tracks the player opened
 * and how often. Track tests go through the list's row menu with choose and read back the
 * soundplay database. The light test runs the main looper task by task so every send is read
 * before the screen disconnects.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The Freq audio mode's tracks and psi entry, and the light's audio mode on and off. */
public class LightAlAudioTest extends AppCase {
    /**
     * Every data source the shadow player asked about, in order, filled by the provider set in
     * setUpAudio.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * The bonded device the light screens connect to; the tests read the bytes written to its
     * socket.
     */
    private BluetoothDevice light;

    private void setUpAudio() {
        activate("0");
        installDatabases();
        light = bond("mlight", "Light-1");
        app.getSharedPreferences("setting", 0).edit().putInt("lightalver", 1).commit();
        // Duration 500 ms with no preparation delay, so within idle(600) one full play ends and
        // the repeat begins, giving two entries in played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @Test
    public void trackIsAddedPlayedOnRepeatStoppedEditedAndDeleted() {
        setUpAudio();
        LightAlFreqAudioMode screen = start(LightAlFreqAudioMode.class, null);
        Uri track = Uri.parse("content://media/external/audio/media/42");
        screen.findViewById(R.id.add).performClick();
        // The add button starts a picker for a result; returning the track uri fills field 1 of
        // the add dialog with "42".
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(track));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("42", field(add, 1));
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(1, count(new DbHelperSoundplay(app), "SELECT count(*) FROM soundplay WHERE sound_name='42' AND sound_address=?", track.toString()));

        // Repeat is set before play, so the background service starts the track again when it
        // ends.
        screen.findViewById(R.id.checkrepeat).performClick();
        choose(screen, 0, 0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SoundServiceBG.class.getName(), started.getComponent().getClassName());
        // A real SoundServiceBG is built from the started intent; creating it starts the playback
        // that fills played.
        ServiceController<SoundServiceBG> service = Robolectric.buildService(SoundServiceBG.class, started).create();
        idle(600);
        // The track played to its end and, on repeat, started over.
        assertEquals(List.of(DataSource.toDataSource(app, track), DataSource.toDataSource(app, track)), played);
        // With repeat on, the service has not stopped itself after the first play.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        screen.findViewById(R.id.imageButton6).performClick();
        assertEquals(SoundServiceBG.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // After the stop button, the loop row for track 1 holds playstat '0'.
        assertEquals(1, count(new DbHelperSoundplay(app), "SELECT count(*) FROM loop WHERE trackid=1 AND playstat='0'"));

        choose(screen, 0, 1);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(edit).getView()).getChildAt(1)).setText("Rain");
        ((EditText) ((LinearLayout) shadowOf(edit).getView()).getChildAt(3)).setText("Soft rain");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(1, count(new DbHelperSoundplay(app), "SELECT count(*) FROM soundplay WHERE sound_name='Rain' AND sound_description='Soft rain' AND sound_address=?", track.toString()));

        choose(screen, 0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Delete removes the only track from both the table and the list.
        assertEquals(0, count(new DbHelperSoundplay(app), "SELECT count(*) FROM soundplay"));
        assertEquals(0, ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void psiEntryStartsSoundServiceForTheQueuedRemedies() {
        setUpAudio();
        // What a remedy selection in the history leaves queued: element 2011.
        SQLiteDatabase db = new DbHelperSoundplay(app).getWritableDatabase();
        ContentValues remedy = new ContentValues();
        remedy.put("psi_id", "2011");
        db.insert("psiplay", null, remedy);
        db.close();
        LightAlFreqAudioMode screen = start(LightAlFreqAudioMode.class, null);

        choose(screen, 0, 0);
        // With a queued psi row, play starts SoundService rather than SoundServiceBG and marks
        // track 1's loop row as playing with loopstat '0'.
        assertEquals(SoundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, count(new DbHelperSoundplay(app), "SELECT count(*) FROM loop WHERE trackid=1 AND playstat='1' AND loopstat='0'"));
        screen.findViewById(R.id.imageButton6).performClick();
        assertEquals(SoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void audioModeActivatesAndDeactivatesTheLight() throws Exception {
        setUpAudio();
        LightAlFreqAudioMode screen = start(LightAlFreqAudioMode.class, null);
        screen.findViewById(R.id.imageButton7).performClick();
        // Item 0 opens a screen whose sends end in H#FF0D0D; it then returns to the audio screen
        // within 10 s.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        open(waitForIntent(1000));
        assertEquals("UH#FF0D0D", stepUntilSent("H#FF0D0D", 5000));
        assertEquals(LightAlFreqAudioMode.class.getName(), waitForIntent(10000).getComponent().getClassName());

        // The first screen closed the shadows' one socket: the next connection gets a fresh one.
        ShadowBluetoothDevice.reset();
        screen.findViewById(R.id.imageButton7).performClick();
        // Item 1 goes through the same screen, and the light receives only "I" within 300 ms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        open(waitForIntent(1000));
        assertEquals(LightAlFreqAudioMode.class.getName(), waitForIntent(10000).getComponent().getClassName());
        assertEquals("I", sent(light, 300));
    }

    /**
     * Runs the main looper's tasks one at a time and lets each send go out before the next task:
     * the screen disconnects in the task right after its last send, and the Bluetooth stand-in drops
     * what it has not written yet when it disconnects.
     */
    private String stepUntilSent(String last, long ms) throws Exception {
        // Yields the bytes the screen writes to the shadow socket's output stream.
        InputStream sink = shadowOf(socket(light)).getOutputStreamSink();
        StringBuilder text = new StringBuilder();
        long end = System.currentTimeMillis() + ms;
        // Stops when the text ends with last or the time runs out; the caller asserts on the whole
        // text, so a timeout shows what did arrive.
        while (!text.toString().endsWith(last) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            // The 20 ms pause gives each write time to reach the sink before it is drained.
            Thread.sleep(20);
            while (sink.available() > 0) {
                // Each byte becomes one char, which holds for single-byte text such as these
                // sends.
                text.append((char) sink.read());
            }
        }
        return text.toString();
    }

    /** Clicks a row of the list, then an item of its menu (0 play, 1 edit, 2 delete). */
    private void choose(Activity screen, int row, int item) {
        ListView list = screen.findViewById(R.id.listview);
        // The row is passed as both position and id.
        list.performItemClick(null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Reads the EditText at the given child index of the dialog's LinearLayout view.
     */
    private String field(AlertDialog dialog, int child) {
        return ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(child)).getText().toString();
    }
}
