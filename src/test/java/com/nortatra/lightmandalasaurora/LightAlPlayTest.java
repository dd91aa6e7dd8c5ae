/*
 * Plays the light's presets end to end on the plain and the Freq sets. Each test builds the
 * presets list from the light tool and creates presets of Basic colours elements through the
 * create screen. It then enters a preset, presses play and reads what the fake light is sent. The
 * list and player screens are kept as ActivityControllers so they can be paused while a child
 * screen is open and resumed after it. Every media source the players prepare is recorded, so a
 * test can check that the end sound was played.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Playing the light's presets, one or several, and setting their times. */
public class LightAlPlayTest extends LightAlCase {
    /**
     * The end sound's URI is built from the app's package and the raw resource id, the same form
     * DataSource produces for a resource URI.
     */
    private static final String END_SOUND = "android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong;
    /**
     * This always points at the newest list screen, because it is rebuilt after each preset is
     * created.
     */
    private ActivityController<? extends Activity> presets;
    /**
     * Filled by the media info provider each time a player prepares a source.
     */
    private final List<DataSource> played = new ArrayList<>();

    /** Builds the screen an Intent names and keeps its controller, to pause and resume it. */
    private ActivityController<? extends Activity> build(Intent next) {
        try {
            // The screen class is resolved from the intent's component name and checked to be an
            // Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, next).setup();
        } catch (ClassNotFoundException e) {
            // A class that cannot be found fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** The light's preset list, from the light tool's presets button; every sound played is noted. */
    private void presetList(int lightalver) {
        lightReady(lightalver);
        // Every source a MediaPlayer prepares is recorded, and each one is reported as 500 ms long
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // imageButton4 of the light tool opens the presets list.
        lightTool().findViewById(R.id.imageButton4).performClick();
        presets = build(waitForIntent(1000));
    }

    /** The preset list's create button: a preset of Basic colours elements, 0:01 each. */
    private void createPreset(String name, int... elements) {
        presets.get().findViewById(R.id.imageButton5).performClick();
        Intent next = waitForIntent(1000);
        // The list is paused while the create screen runs, the same as a screen covered by
        // another.
        presets.pause();
        Activity create = open(next);
        ((EditText) create.findViewById(R.id.elementcre)).setText(name);
        for (int element : elements) {
            create.findViewById(R.id.select).performClick();
            // The index picks a Basic colours element: the tests use 0 for red, 1 for green and 2
            // for blue.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(element);
        }
        // imageButton2 saves the preset.
        create.findViewById(R.id.imageButton2).performClick();
        presets.resume();
        // The list is rebuilt from the next started intent, so it shows the new preset.
        presets = build(waitForIntent(1000));
    }

    /** Enters the first saved preset of the list and waits for the player to connect. */
    private ActivityController<? extends Activity> enterPreset() {
        // Group 1 holds the saved presets, and child 0 is the first of them.
        clickChild(groups(presets.get()), 1, 0);
        // Item 0 of the options dialog is Enter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityController<? extends Activity> player = build(waitForIntent(1000));
        playerConnected();
        return player;
    }

    /** A player toasts once the light is connected. */
    private void playerConnected() {
        // Waits up to 5 s for the latest toast to show the connect string.
        assertTrue("not connected", waitFor(5000, () -> app.getString(R.string.connect).equals(ShadowToast.getTextOfLatestToast())));
    }

    private boolean endSoundPlayed() {
        // Compares DataSources built from the same URI, so it is true only if the end sound was
        // prepared.
        return played.contains(DataSource.toDataSource(app, Uri.parse(END_SOUND)));
    }

    @Test
    public void playerPlaysEachElementForItsTimeThenTurnsOffWithTheEndSound() throws Exception {
        presetList(0);
        createPreset("Red and blue", 0, 2);
        ActivityController<? extends Activity> player = enterPreset();
        Activity screen = player.get();
        assertEquals(PlaymodeLightAl.class, screen.getClass());

        // imageButton5 opens the time setting screen, and the player is paused meanwhile.
        screen.findViewById(R.id.imageButton5).performClick();
        Intent timeSet = waitForIntent(1000);
        player.pause();
        Activity times = open(timeSet);
        assertEquals(PlaymodeTimeSet.class, times.getClass());
        ListView rows = times.findViewById(R.id.listview);
        ((EditText) rows.getAdapter().getView(1, null, rows).findViewById(R.id.sec)).setText("2");
        times.findViewById(R.id.imageButton2).performClick();
        // imageButton2 saves the times and closes the screen.
        assertTrue(times.isFinishing());
        player.resume();
        // Once the player resumes it shows the new time as minutes : seconds.
        assertEquals("0 : 2", row(list(screen), 1, R.id.num));

        screen.findViewById(R.id.imageButton4).performClick();
        // Red is sent at once, and blue comes about one second later.
        expectSent("H#FF0000", 500);
        expectSent("H#0000FF", 2000);
        // Blue now lasts 2 s, so nothing arrives in the next 1500 ms.
        assertEquals("", sent(light, 1500));
        // After the last element the light is sent H#000000 and the end sound plays.
        expectSent("H#000000", 2000);
        assertTrue(endSoundPlayed());
        // The button text is back to the play label.
        assertEquals(app.getString(R.string.play), ((TextView) screen.findViewById(R.id.text4)).getText().toString());
    }

    @Test
    public void freqPlayerSendsEachElementsFrequencyAndTurnsOffWithTheDefault() throws Exception {
        presetList(1);
        createPreset("Red and blue", 0, 2);
        ActivityController<? extends Activity> player = enterPreset();
        Activity screen = player.get();
        assertEquals(PlaymodeLightAlFreq.class, screen.getClass());
        // A Freq row shows its colour name and frequency.
        assertEquals("Red 10 Hz", row(list(screen), 0).getText().toString());

        screen.findViewById(R.id.imageButton4).performClick();
        // Red is sent with 10 and blue with 6, each frequency appended to the colour.
        expectSent("J#FF000010", 500);
        expectSent("J#0000FF6", 2000);
        // The off command ends with the stored lightaldefv float; if the value is unset it is 0.0.
        String off = "J#000000" + app.getSharedPreferences("setting", 0).getFloat("lightaldefv", 0);
        expectSent(off, 2000);
        assertTrue(endSoundPlayed());
    }

    @Test
    public void playOnAPresetWithoutElementsSendsNothing() throws Exception {
        presetList(0);
        // A preset created with no elements.
        createPreset("Nothing");
        Activity screen = enterPreset().get();
        screen.findViewById(R.id.imageButton4).performClick();
        // Play with no rows sends nothing.
        assertEquals("", sent(light, 500));
    }

    @Test
    public void pauseKeepsTheElementAndResetStartsOver() throws Exception {
        presetList(0);
        createPreset("Red and blue", 0, 2);
        Activity screen = enterPreset().get();
        screen.findViewById(R.id.imageButton4).performClick();
        // Both elements are read within 2 s, each lasting 0:01.
        expectSent("H#FF0000H#0000FF", 2000);
        screen.findViewById(R.id.imageButton4).performClick();
        // A second press pauses, which sends H#000000.
        assertEquals("H#000000", sent(light, 200));
        screen.findViewById(R.id.imageButton4).performClick();
        // Pressing again resumes at the element that was playing (blue), not at the first.
        assertEquals("H#0000FF", sent(light, 200));

        screen.findViewById(R.id.imageButton3).performClick();
        // imageButton3 asks to reset, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("H#000000", sent(light, 200));
        screen.findViewById(R.id.imageButton4).performClick();
        // After a reset, play starts again from the first element.
        assertEquals("H#FF0000", sent(light, 200));
    }

    @Test
    public void burstRunsItsPassesThenStopsAndRepeatStartsAgain() throws Exception {
        presetList(0);
        createPreset("Red", 0);
        Activity screen = enterPreset().get();
        // The brust control turns burst mode on, and brusttim holds the number of passes.
        screen.findViewById(R.id.brust).performClick();
        ((EditText) screen.findViewById(R.id.brusttim)).setText("2");
        screen.findViewById(R.id.imageButton4).performClick();
        // Two passes of the single red element are sent, then off.
        expectSent("H#FF0000H#FF0000H#000000", 4000);
        // The count box reads 1 after the run.
        assertEquals("1", ((EditText) screen.findViewById(R.id.brusttim)).getText().toString());
        // The box is clear now, so a new count alone plays one pass.
        ((EditText) screen.findViewById(R.id.brusttim)).setText("2");
        screen.findViewById(R.id.imageButton4).performClick();
        // The new count of 2 plays a single pass.
        expectSent("H#FF0000H#000000", 4000);

        // checkrepeat makes the preset loop, so the passes do not end by themselves.
        screen.findViewById(R.id.checkrepeat).performClick();
        screen.findViewById(R.id.imageButton4).performClick();
        expectSent("H#FF0000H#FF0000", 3000);
        // While it is still looping the button shows the pause label.
        assertEquals(app.getString(R.string.pause), ((TextView) screen.findViewById(R.id.text4)).getText().toString());
        screen.findViewById(R.id.imageButton3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Resetting stops the loop with the off command.
        expectSent("H#000000", 500);
    }

    @Test
    public void selectPlaysTheTickedPresetsInTurnAndDeletesTheTickedOnes() throws Exception {
        presetList(0);
        createPreset("Red", 0);
        createPreset("Blue", 2);
        createPreset("Green", 1);
        // imageButton4 on the list opens the selection screen.
        presets.get().findViewById(R.id.imageButton4).performClick();
        Activity select = follow(1000);
        assertEquals(LightAlPresetSelect.class, select.getClass());
        assertEquals(3, list(select).getCount());
        // Row 2 is Green, the preset created last; it is the one deleted below.
        tick(list(select), 2);
        // imageButton5 deletes the ticked presets after the confirmation.
        select.findViewById(R.id.imageButton5).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity back = follow(1000);
        assertEquals(LightAlPresets.class, back.getClass());
        DbHelperSession db = new DbHelperSession(app);
        assertEquals(0, count(db, "SELECT COUNT(*) FROM session_list WHERE savelist_name='Green'"));
        // Only the elements of Red and Blue remain, one each.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM session_element"));

        back.findViewById(R.id.imageButton4).performClick();
        select = follow(1000);
        assertEquals(2, list(select).getCount());
        tick(list(select), 1);
        tick(list(select), 0);
        // imageButton4 here plays the ticked presets together.
        select.findViewById(R.id.imageButton4).performClick();
        Activity all = follow(1000);
        assertEquals(PlaymodeLightAlAll.class, all.getClass());
        playerConnected();
        // The combined player's heading is the lightalchemy string.
        assertEquals(app.getString(R.string.lightalchemy), ((TextView) all.findViewById(R.id.head)).getText().toString());
        assertEquals(2, list(all).getCount());
        all.findViewById(R.id.imageButton4).performClick();
        // Blue is sent before red, and a single off follows the last preset.
        expectSent("H#0000FFH#FF0000H#000000", 4000);
        assertTrue(endSoundPlayed());
    }

    @Test
    public void freqSelectPlaysTheTickedPresetsWithTheirFrequencies() throws Exception {
        presetList(1);
        createPreset("Green", 1);
        presets.get().findViewById(R.id.imageButton4).performClick();
        Activity select = follow(1000);
        tick(list(select), 0);
        select.findViewById(R.id.imageButton4).performClick();
        Activity all = follow(1000);
        // With lightalver 1 the combined player is the Freq one.
        assertEquals(PlaymodeLightAlAllFreq.class, all.getClass());
        playerConnected();
        all.findViewById(R.id.imageButton4).performClick();
        String off = "J#000000" + app.getSharedPreferences("setting", 0).getFloat("lightaldefv", 0);
        // Green is sent with 7.83, then the off command with the default frequency, read as one
        // string.
        expectSent("J#00FF007.83" + off, 3000);
        assertTrue(endSoundPlayed());
    }
}
