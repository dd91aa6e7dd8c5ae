/*
 * Tests the remaining wand screens: MWandMain's list and the prescan scores it receives, manual
 * play of a list's frequencies, the custom manual with its own frequency list, the dimensional
 * sweep, and the audio mode. What the wand receives is read as plain command text: Y<frequency>
 * sets a frequency, H<colour> sets a colour, Z1 and Z5 toggle red, and C15$0%#000000; switches the
 * wand off. Database effects are checked in DbHelperMWand and DbHelperSoundplay, and audio
 * playback is checked through the services that get started.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The wand's main list and prescan results, manual play, custom manual, sweep, audio mode. */
public class MWandTest extends WandCase {

    @Test
    public void mainListsPrescanResultsAndManualSendsTheElementCommands() throws Exception {
        ready(1);
        // A second device, Scan-1, is bonded for the prescan. Its G reply further down is what
        // makes the scan return its result.
        BluetoothDevice scanner = bond("mscan", "Scan-1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = start(MainActivity.class, null);
        home.findViewById(R.id.tool7).performClick();
        MWandMain main = (MWandMain) follow(1000);
        ListView lists = main.findViewById(R.id.listview);
        // Without scores, the main list shows the two wand lists, with Relaxation first.
        assertEquals(2, lists.getAdapter().getCount());
        assertEquals("Relaxation", rowText(lists, 0, R.id.list));

        // The scan button's prescan over the wand lists returns its scores to MWandMain.
        main.findViewById(R.id.imageButton3).performClick();
        // The scan asks for confirmation first. idle(2100) lets the scan screen's delayed start
        // run before the scanner replies.
        press(DialogInterface.BUTTON_POSITIVE);
        follow(1000);
        connected();
        idle(2100);
        deviceSays(scanner, "G");
        Intent result = waitForIntent(5000);
        // The result intent carries the scores in the index extra. Reopening MWandMain with that
        // intent lists one row per score, each name ending with its score in brackets.
        String[] index = result.getStringArrayExtra("index");
        main = (MWandMain) open(result);
        lists = main.findViewById(R.id.listview);
        assertEquals(index.length, lists.getAdapter().getCount());
        assertTrue(rowText(lists, 0, R.id.list).endsWith("(" + index[0] + ")"));

        // A result opens MWandManual: a row sends its frequency then the colour, Z1/Z5 toggle red.
        nextLink();
        clickRow(lists, 0);
        MWandManual manual = (MWandManual) follow(1000);
        connected();
        ListView elements = manual.findViewById(R.id.listview);
        // A row click sends Y<frequency> followed by H#000000 in a single read, so the expected
        // text is built from the frequency the row shows.
        String freq = rowText(elements, 0, R.id.num);
        clickRow(elements, 0);
        idle(200);
        assertEquals("Y" + freq + "H#000000", sent(wand, 200));
        manual.findViewById(R.id.btnfunc1).performClick();
        assertEquals("Z1", sent(wand, 100));
        // btnfunc1 is disabled after a toggle and enabled again within 3000 ms. The second press
        // sends Z5 instead of Z1.
        assertTrue(waitFor(3000, () -> manual.findViewById(R.id.btnfunc1).isEnabled()));
        manual.findViewById(R.id.btnfunc1).performClick();
        assertEquals("Z5", sent(wand, 100));

        // Leaving with discard turns the wand off and shows the same scores again.
        manual.findViewById(R.id.imageButton2).performClick();
        // The negative button discards the session, and the wand gets the off command. After
        // idle(3600), MWandMain is started again with the same index array, so the scores survive
        // the round trip.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("C15$0%#000000;", sent(wand, 100));
        idle(3600);
        Intent back = waitForIntent(1000);
        assertEquals(MWandMain.class.getName(), back.getComponent().getClassName());
        assertArrayEquals(index, back.getStringArrayExtra("index"));
    }

    private String frequencies() {
        // temp1 holds the saved entry's colour as #RRGGBB text.
        return rows(new DbHelperMWand(app), "SELECT list_freq, list_name, list_des, temp1 FROM frequencylist");
    }

    @Test
    public void customManualSendsTypedValuesAndKeepsTheFrequencyList() throws Exception {
        // With ready(2) instead of ready(1), MWandMain shows the mwandori heading.
        ready(2);
        MWandMain main = start(MWandMain.class, null);
        assertEquals(app.getString(R.string.mwandori), ((TextView) main.findViewById(R.id.heading)).getText().toString());
        // mwandac 2 opens the custom manual at once, without the manual/dimensional choice.
        main.findViewById(R.id.imageButton4).performClick();
        MWandCustomManual manual = (MWandCustomManual) follow(1000);
        connected();
        // Opening the screen switches the wand off first, and the frequency bar stays hidden while
        // the list is empty.
        assertEquals("C15$0%#000000;", sent(wand, 100));
        assertEquals(View.GONE, manual.findViewById(R.id.frebarsel).getVisibility());

        ((EditText) manual.findViewById(R.id.freq)).setText("528");
        // Typing 528 sends Y528. Red 255 with green and blue at zero gives H#FF0000, which is sent
        // repeatedly, so the test waits for 800 ms of silence and matches one or more copies.
        assertEquals("Y528", sentUpTo("Y528", 4000));
        ((EditText) manual.findViewById(R.id.showred)).setText("255");
        assertTrue(sentUntilQuiet(800, 5000).matches("(H#FF0000)+"));

        // Saved with the typed frequency and colour, then selected, which plays it.
        manual.findViewById(R.id.save).performClick();
        // field(1) takes the name and field(5) the description. The frequency and colour are taken
        // from the screen, here 528 and #FF0000.
        field(1).setText("Solfeggio");
        field(5).setText("Tone");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("528 Solfeggio Tone #FF0000;", frequencies());
        assertEquals(View.VISIBLE, manual.findViewById(R.id.frebarsel).getVisibility());
        // Saving selects the new entry, so Y528 goes out again, and after idle(2100) the colour
        // repeats again.
        assertEquals("Y528", sentUpTo("Y528", 4000));
        idle(2100);
        assertTrue(sentUntilQuiet(800, 5000).matches("(H#FF0000)+"));

        // A second one is saved, edited (two decimals kept) and deleted.
        manual.findViewById(R.id.save).performClick();
        field(1).setText("Verdi");
        // field(3) overrides the frequency: 432 is saved, and the later edit to 7.8312 is stored
        // as 7.83. No description was typed, hence the two spaces between Verdi and #FF0000.
        field(3).setText("432");
        press(DialogInterface.BUTTON_POSITIVE);
        manual.findViewById(R.id.editfre).performClick();
        field(3).setText("7.8312");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("528 Solfeggio Tone #FF0000;7.83 Verdi  #FF0000;", frequencies());
        // Delete acts on the selected entry, Verdi, after confirmation; Solfeggio stays.
        manual.findViewById(R.id.delfre).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("528 Solfeggio Tone #FF0000;", frequencies());
    }

    @Test
    public void dimensionalSweepSendsFromStartByStepUntilReset() throws Exception {
        ready(1);
        MWandMain main = start(MWandMain.class, null);
        main.findViewById(R.id.imageButton4).performClick();
        choose(1);
        MWandDimentionalFrequency sweep = (MWandDimentionalFrequency) follow(1000);
        connected();
        assertEquals("C15$0%#000000;", sent(wand, 100));

        // A stored range fills start, end and step; a step of 0 is refused.
        ((Spinner) sweep.findViewById(R.id.dimenspin)).setSelection(1);
        EditText step = sweep.findViewById(R.id.freq2);
        assertEquals("0.5", step.getText().toString());
        step.setText("0");
        sweep.findViewById(R.id.imageButton3).performClick();
        assertEquals(app.getString(R.string.checkval), ShadowToast.getTextOfLatestToast());
        step.setText("0.5");

        // The sweep sends Y1 and then Y1.5 (1 + 0.5), adding the step each time.
        sweep.findViewById(R.id.imageButton3).performClick();
        assertTrue(sentUpTo("Y1Y1.5", 4000).startsWith("Y1Y1.5"));
        // The toggles wait while the sweep runs.
        sweep.findViewById(R.id.btnfunc1).performClick();
        assertEquals(app.getString(R.string.sweepinpro), ShadowToast.getTextOfLatestToast());
        // A second press stops the sweep: any Y commands still pending go out, then the off
        // command, and nothing more follows within 1200 ms.
        sweep.findViewById(R.id.imageButton3).performClick();
        assertTrue(sent(wand, 100).matches("(Y[0-9.]+)*C15\\$0%#000000;"));
        assertEquals("", sent(wand, 1200));
    }

    @Test
    public void audioModeAddsEditsPlaysStopsAndDeletesTracksAndPlaysThePsiQueue() {
        ready(1);
        start(MWandMain.class, null).findViewById(R.id.imageButton7).performClick();
        MWandAudioMode audio = (MWandAudioMode) follow(1000);
        ListView tracks = audio.findViewById(R.id.listview);
        // The track list starts empty, so row 0 below is the added track.
        assertEquals(0, tracks.getAdapter().getCount());

        // A track picked from the audio files is added under its file name.
        audio.findViewById(R.id.add).performClick();
        // add starts a picker that expects a result. Feeding back a file URI fills field(1) with
        // the file name calm.mp3, and field(3) takes the description.
        Intent pick = shadowOf(audio).getNextStartedActivityForResult().intent;
        shadowOf(audio).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Music/calm.mp3")));
        assertEquals("calm.mp3", field(1).getText().toString());
        field(3).setText("Soft");
        press(DialogInterface.BUTTON_POSITIVE);
        // Item 1 of a track's menu edits it. Only the name changes, to Calm; the address and
        // description stay as they were.
        clickRow(tracks, 0);
        choose(1);
        field(1).setText("Calm");
        press(DialogInterface.BUTTON_POSITIVE);
        DbHelperSoundplay sound = new DbHelperSoundplay(app);
        assertEquals("Calm file:///sdcard/Music/calm.mp3 Soft;",
                rows(sound, "SELECT sound_name, sound_address, sound_description FROM soundplay"));

        // Playing it plays the address in the background service; the stop bar stops it.
        clickRow(tracks, 0);
        choose(0);
        // Item 0 starts SoundServiceBG, sets the loop row to playstat 2 and loopstat 0, stores the
        // address as the current sound, and shows the bio stop bar.
        assertEquals(SoundServiceBG.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("2 0;", rows(sound, "SELECT playstat, loopstat FROM loop"));
        assertEquals("file:///sdcard/Music/calm.mp3;", rows(sound, "SELECT soundaddress FROM currentsound"));
        assertEquals(View.VISIBLE, audio.findViewById(R.id.bio).getVisibility());
        // imageButton6 stops SoundServiceBG and resets the loop row to 0 0. Item 2 then deletes
        // the track after confirmation.
        audio.findViewById(R.id.imageButton6).performClick();
        assertEquals(SoundServiceBG.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("0 0;", rows(sound, "SELECT playstat, loopstat FROM loop"));
        clickRow(tracks, 0);
        choose(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, tracks.getAdapter().getCount());

        // With psi remedies queued (as the history leaves them), their entry comes first and
        // plays in SoundService, repeated when repeat is ticked.
        SQLiteDatabase db = sound.getWritableDatabase();
        db.execSQL("INSERT INTO psiplay (psi_id) VALUES ('2011')");
        db.close();
        audio = start(MWandAudioMode.class, null);
        tracks = audio.findViewById(R.id.listview);
        assertEquals("Psycho Spiritual Integration", rowText(tracks, 0, R.id.list));
        // With repeat ticked, playing the psi entry starts SoundService rather than SoundServiceBG
        // and sets playstat 1 and loopstat 1.
        audio.findViewById(R.id.checkrepeat).performClick();
        clickRow(tracks, 0);
        choose(0);
        assertEquals(SoundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("1 1;", rows(sound, "SELECT playstat, loopstat FROM loop"));
    }
}
