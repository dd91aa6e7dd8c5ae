/*
 * Walks the RStar and VNStar screens in paired runs: each helper runs once per star with that
 * star's list ids, expected frames and session type. Setup activates the app, installs and syncs
 * the databases, opens a session, and bonds one shadow Bluetooth device per star. It also records
 * every MediaPlayer data source in sounds. The helpers read what the app wrote to a device through
 * sent and check database effects through count queries on the session tables.
 * ShadowBluetoothDevice.reset between the two runs gives the second star a new connection.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The RStar and VNStar screens, whose paths are twins. */
public class StarsTest extends AppCase {
    /**
     * Bonded under the preference key wstar, and vnstar under nstar; with those keys removed, the
     * manuals refuse to run.
     */
    private BluetoothDevice rstar;
    private BluetoothDevice vnstar;
    /**
     * Every data source any MediaPlayer is given during a test, so a test can look for the app's
     * end-of-pass sound.
     */
    private final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void starsBehindActivation() {
        activate("0");
        installDatabases();
        syncLibrary();
        newSession("Ann", "Lee");
        rstar = bond("wstar", "RS-1");
        vnstar = bond("nstar", "VN-1");
        sounds.clear();
        // Each data source is recorded and reported as a 500 ms track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @Test
    public void eachStarRunsFromTheToolsScreenThroughItsManualToItsPlayer() throws Exception {
        // RStar: Solar in blue, from its lists; VNStar: Temple in violet.
        runFromToolsToPlayer(R.id.tool2, rstar, "Main centres", "#01C1#03C2", "Solar blue", 3, "#04C3#000000", "I000#04C31S");
        // The socket the RStar screens closed stays closed, so the reset lets the VNStar screens
        // open a new one.
        ShadowBluetoothDevice.reset();
        runFromToolsToPlayer(R.id.tool3, vnstar, "Head points", "#01A1#03A2", "Temple violet", 1, "#02A3#000000", "I000#02A31S");
    }

    /**
     * firstList is the expected first row of the star's list screen, and manualFrames what the
     * manual sends for the two element actions. presetLight is the light chosen for the preset's
     * element, played the player's frames, and autoPlay the frames of auto play.
     */
    private void runFromToolsToPlayer(int tool, BluetoothDevice star, String firstList, String manualFrames, String presetName,
                         int presetLight, String played, String autoPlay) throws Exception {
        MainActivity home = start(MainActivity.class, null);
        home.findViewById(tool).performClick();
        Activity main = follow(1000);
        ListView lists = main.findViewById(R.id.listview);
        assertEquals(firstList, rowText(lists, 0));

        click(lists, 0);
        Activity manual = follow(1000);
        // The manual's loading dialog closes once the device is linked; the element clicks below
        // rely on it.
        connected();
        ListView elements = manual.findViewById(R.id.listview);
        click(elements, 0);
        // Long press: properties (the element has a description), light selection, the third light.
        elements.getOnItemLongClickListener().onItemLongClick(elements, null, 1, 1);
        clickItem(1);
        clickItem(2);
        // Both the tap on row 0 and the light change on row 1 reach the device within 300 ms, in
        // that order.
        assertEquals(manualFrames, sent(star, 300));

        // A preset of the manual's list.
        manual.findViewById(R.id.imageButton4).performClick();
        Activity create = follow(1000);
        ((EditText) create.findViewById(R.id.elementcre)).setText(presetName);
        create.findViewById(R.id.select).performClick();
        clickItem(2);
        ListView picked = create.findViewById(R.id.listview);
        picked.getAdapter().getView(0, null, picked).findViewById(R.id.listname).performClick();
        clickItem(1);
        clickItem(presetLight);
        create.findViewById(R.id.imageButton2).performClick();
        // Saving finishes the create screen and leaves the manual in front.
        assertTrue(create.isFinishing());

        manual.findViewById(R.id.imageButton3).performClick();
        // The negative button of the leave dialog still turns the lights off, sending #000000, and
        // the main screen comes back within the next 2 s.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1500);
        assertEquals("#000000", sent(star, 300));
        idle(2000);
        main = follow(100);

        // Group 1 of the presets screen holds the preset just saved, and item 0 of its menu opens
        // the player.
        main.findViewById(R.id.imageButton4).performClick();
        Activity presets = follow(100);
        ExpandableListView groups = presets.findViewById(R.id.listview);
        clickChild(groups, 1, 0);
        clickItem(0);
        ShadowBluetoothDevice.reset(); // the star takes a new connection
        Activity player = follow(100);
        playerConnected();
        player.findViewById(R.id.imageButton4).performClick();
        // The saved element plays, followed by the same lights-off frame the manual sent, within
        // 1.5 s.
        assertEquals(played, sent(star, 1500));
        // The end of the pass rings the app's own sound.
        assertTrue(sounds.contains(DataSource.toDataSource(app,
                Uri.parse("android.resource://com.nortatra.lightmandalasaurora/" + R.raw.chaislong))));

        // Auto play: the header (no repeat, no burst, no interval), each element with its seconds,
        // then the start.
        player.findViewById(R.id.imageButton6).performClick();
        // Positive confirms the auto-play dialog; 3.5 s leaves time for the header, the element
        // and the start frame.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(autoPlay, sent(star, 3500));
        // Burst checked with its count left blank keeps the header's two burst digits.
        player.findViewById(R.id.brust).performClick();
        ((EditText) player.findViewById(R.id.inteval)).setText("5");
        player.findViewById(R.id.imageButton6).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With burst ticked and interval 5, the expected frames put the 5 right after the header's
        // I000, the rest unchanged.
        assertEquals(autoPlay.replace("I000", "I0005"), sent(star, 3500));
    }

    @Test
    public void prescanScoresSurviveAVisitToTheManual() {
        // As MScanPrescangroup leaves them: list ids ranked, with their scores.
        scoresKept(RStarMain.class, new String[]{"602", "601"}, "Outer centres (80)", "Main centres (20)");
        ShadowBluetoothDevice.reset();
        scoresKept(VNStarMain.class, new String[]{"502", "501"}, "Body points (80)", "Head points (20)");
    }

    /**
     * Starts the main screen as a prescan would, with pre set to 1, the ranked list ids and their
     * scores paired by index (602 with 80, 601 with 20). Rows read as name plus score in brackets,
     * highest first.
     */
    private void scoresKept(Class<? extends Activity> mainScreen, String[] ids, String first, String second) {
        Intent prescan = new Intent(app, mainScreen).putExtra("pre", 1)
                .putExtra("list", ids).putExtra("index", new String[]{"80", "20"});
        ListView lists = start(mainScreen, prescan).findViewById(R.id.listview);
        assertEquals(first, rowText(lists, 0));
        click(lists, 1);
        Activity manual = follow(1000);
        connected();
        manual.findViewById(R.id.imageButton3).performClick();
        // Positive here, negative in runFromToolsToPlayer; both lead back to the main screen
        // within 2 s.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(2000);
        lists = follow(100).findViewById(R.id.listview);
        // The main screen reopened from the manual still shows both scores in the prescan order,
        // so the extras survive the round trip.
        assertEquals(first, rowText(lists, 0));
        assertEquals(second, rowText(lists, 1));
    }

    @Test
    public void basicPresetPlaysAndIsSavedWithItsDescription() throws Exception {
        // Basic library: RStar "Centre balance" (play type 1), VNStar "Head relax" (play type 3).
        savedBasic(RStarPreset.class, rstar, "#01C1#000000", 1);
        ShadowBluetoothDevice.reset();
        savedBasic(VNStarPreset.class, vnstar, "#01A1#000000", 3);
    }

    /**
     * Plays the basic library's first preset and pauses it after 100 ms, expecting the element
     * frames then lights off. Saving from the player must then add one session_list row with the
     * preset's type and description.
     */
    private void savedBasic(Class<? extends Activity> presetScreen, BluetoothDevice device, String frames, int type)
            throws Exception {
        ExpandableListView groups = start(presetScreen, null).findViewById(R.id.listview);
        clickChild(groups, 0, 0);
        clickItem(0);
        Activity player = follow(100);
        playerConnected();
        player.findViewById(R.id.imageButton4).performClick(); // play
        idle(100);
        player.findViewById(R.id.imageButton4).performClick(); // pause
        assertEquals(frames, sent(device, 300));
        player.findViewById(R.id.imageButton5).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        DbHelperSession sessions = new DbHelperSession(app);
        // The description follows from the type alone: 1 is the RStar basic preset, 3 the VNStar
        // one.
        String description = type == 1 ? "Four centres in turn." : "Head points, gently.";
        assertEquals(1, count(sessions, "SELECT count(*) FROM session_list WHERE type = ? AND description = ?",
                String.valueOf(type), description));
    }

    @Test
    public void selectPlaysSeveralPresetsThenDeletesThem() throws Exception {
        // 601 and 501 are the first lists of each star (Main centres and Head points in
        // scoresKept); elements 0 and 1 make two one-element presets.
        preset(RStarCreatePreset.class, "601", "One", 0);
        preset(RStarCreatePreset.class, "601", "Two", 1);
        playedThenDeleted(RStarPreset.class, rstar, "#01C1#01C2#000000", 1);
        ShadowBluetoothDevice.reset();
        preset(VNStarCreatePreset.class, "501", "One", 0);
        preset(VNStarCreatePreset.class, "501", "Two", 1);
        playedThenDeleted(VNStarPreset.class, vnstar, "#01A1#01A2#000000", 3);
    }

    /** A preset of one element (1 s, first light) made on the create screen. */
    private void preset(Class<? extends Activity> createScreen, String listId, String name, int element) {
        // The list_id extra picks which list's elements the create screen offers.
        Activity create = start(createScreen, new Intent(app, createScreen).putExtra("list_id", listId));
        ((EditText) create.findViewById(R.id.elementcre)).setText(name);
        create.findViewById(R.id.select).performClick();
        clickItem(element);
        create.findViewById(R.id.imageButton2).performClick();
    }

    private void playedThenDeleted(Class<? extends Activity> presetScreen, BluetoothDevice device, String frames,
                                   int type) throws Exception {
        start(presetScreen, null).findViewById(R.id.imageButton4).performClick();
        Activity select = follow(100);
        ListView presets = select.findViewById(R.id.listview);
        // Ticks both presets; the player then plays One, then Two, then lights off, within 2.5 s.
        check(presets, 0);
        check(presets, 1);
        select.findViewById(R.id.imageButton4).performClick();
        Activity player = follow(100);
        playerConnected();
        player.findViewById(R.id.imageButton4).performClick();
        assertEquals(frames, sent(device, 2500));

        // imageButton5 deletes the ticked presets once confirmed, leaving no session_list row of
        // the star's type, and returns to the preset screen.
        select.findViewById(R.id.imageButton5).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, count(new DbHelperSession(app), "SELECT count(*) FROM session_list WHERE type = ?",
                String.valueOf(type)));
        assertEquals(presetScreen.getName(), waitForIntent(100).getComponent().getClassName());
    }

    @Test
    public void presetMenuSavesABasicPresetRenamesEditsInfoAndDeletes() {
        edited(RStarPreset.class, 1, "Four centres in turn.");
        edited(VNStarPreset.class, 3, "Head points, gently.");
    }

    @Test
    public void aSearchHitOpensTheTappedOneOfTwoPresetsWithOneName() {
        searched(RStarPreset.class, 1);
        searched(VNStarPreset.class, 3);
    }

    /**
     * Saves the same basic preset twice, so the search shows two hits with one name. Hit 0 must
     * open the lower savelist_id and hit 1 the higher, read with min and max.
     */
    private void searched(Class<? extends Activity> presetScreen, int type) {
        // The same basic preset saved twice.
        for (int i = 0; i < 2; i++) {
            clickChild(start(presetScreen, null).findViewById(R.id.listview), 0, 0);
            clickItem(1);
            // Item 1 opens the info popup, whose download button saves the preset and restarts the
            // screen, hence the wait for the next intent.
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_download_popup).performClick();
            waitForIntent(100);
        }
        DbHelperSession sessions = new DbHelperSession(app);
        // %s becomes min or max.
        String saved = "SELECT %s(savelist_id) FROM session_list WHERE type = ?";
        Activity presets = start(presetScreen, null);
        presets.findViewById(R.id.csearch).performClick();
        ListView found = presets.findViewById(R.id.listview2);
        click(found, 0);
        assertEquals(count(sessions, String.format(saved, "min"), String.valueOf(type)),
                waitForIntent(1000).getIntExtra("savelist_id", 0));
        click(found, 1);
        assertEquals(count(sessions, String.format(saved, "max"), String.valueOf(type)),
                waitForIntent(1000).getIntExtra("savelist_id", 0));
    }

    private void edited(Class<? extends Activity> presetScreen, int type, String basicDescription) {
        // The basic preset's info popup saves it to the session.
        ExpandableListView groups = start(presetScreen, null).findViewById(R.id.listview);
        clickChild(groups, 0, 0);
        clickItem(1);
        PopupWindow info = shadowOf(app).getLatestPopupWindow();
        info.getContentView().findViewById(R.id.btn_download_popup).performClick();
        DbHelperSession sessions = new DbHelperSession(app);
        // totalscan '1' and the basic description pick out the row the download just saved.
        String saved = "FROM session_list WHERE type = ? AND totalscan = '1' AND description = ?";
        assertEquals(1, count(sessions, "SELECT count(*) " + saved, String.valueOf(type), basicDescription));
        // count here returns the savelist_id itself, kept as a string for the later queries.
        String id = String.valueOf(count(sessions, "SELECT savelist_id " + saved, String.valueOf(type), basicDescription));

        // Each change restarts the screen.
        for (int item = 1; item <= 3; item++) {
            groups = open(waitForIntent(100)).findViewById(R.id.listview);
            clickChild(groups, 1, 0);
            // Items 1 to 3 of the saved preset's menu are rename, edit info and delete; the first
            // two take text in the dialog's EditText, and delete only asks for confirmation.
            clickItem(item);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (item < 3) {
                ((EditText) shadowOf(dialog).getView()).setText(item == 1 ? "Renamed" : "New info");
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(100);
            // After the info edit, both the rename and the new description hold on the same row.
            if (item == 2) {
                assertEquals(1, count(sessions, "SELECT count(*) FROM session_list WHERE savelist_id = ?"
                        + " AND savelist_name = 'Renamed' AND description = 'New info'", id));
            }
        }
        // Delete removes the preset's session_list row and all its session_element rows.
        assertEquals(0, count(sessions, "SELECT count(*) FROM session_list WHERE savelist_id = ?", id));
        assertEquals(0, count(sessions, "SELECT count(*) FROM session_element WHERE savelist_id = ?", id));
        waitForIntent(100);
    }

    @Test
    public void manualsWithoutAStoredDeviceAskForOneAndLeaveAtOnce() {
        // With no stored star, each manual toasts setupdivce at once, and its back button returns
        // to that star's main screen.
        app.getSharedPreferences("setting", 0).edit().remove("wstar").remove("nstar").commit();
        leftWithoutDevice(RStarManual.class, "601", RStarMain.class);
        leftWithoutDevice(VNStarManual.class, "501", VNStarMain.class);
    }

    private void leftWithoutDevice(Class<? extends Activity> manualScreen, String listId,
                                   Class<? extends Activity> mainScreen) {
        Activity manual = start(manualScreen, new Intent(app, manualScreen).putExtra("list_id", listId));
        assertEquals(app.getString(R.string.setupdivce), ShadowToast.getTextOfLatestToast());
        manual.findViewById(R.id.imageButton3).performClick();
        assertEquals(mainScreen.getName(), waitForIntent(100).getComponent().getClassName());
    }

    private void connected() {
        // Polls up to 3 s until the latest dialog, the manual's loading dialog, is no longer
        // showing.
        assertTrue("not connected", waitFor(3000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    private void playerConnected() {
        // The player shows no loading dialog; it toasts connect once linked, so that toast is
        // polled instead.
        assertTrue("not connected", waitFor(3000,
                () -> app.getString(R.string.connect).equals(ShadowToast.getTextOfLatestToast())));
    }

    private static void clickItem(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void clickChild(ExpandableListView groups, int group, int child) {
        // Expanding the group first gives the child a flat position; the click passes that
        // position with the child index as id.
        groups.expandGroup(group);
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        groups.performItemClick(null, flat, child);
    }

    private static void check(ListView list, int i) {
        ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.chktoscan)).performClick();
    }

    private static String rowText(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list)).getText().toString();
    }

    private static void click(ListView list, int i) {
        // The row view is built by the adapter and passed with i as both position and id.
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, i);
    }
}
