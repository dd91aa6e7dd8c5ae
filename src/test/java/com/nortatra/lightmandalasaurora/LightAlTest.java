/*
 * Exercises the light device's own screens on the plain and the Freq sets. It covers the group-10
 * main list and a prescan's scored and greyed rows, manual light with discard or keep, and preset
 * creation through the checklist, time set or select dialog. It also covers the presets list:
 * saving a basic preset, rename, edit info, enter, delete and the Freq search. Each test starts
 * from lightReady and the light tool, then follows the intent each action starts. Database state
 * is checked by counting rows in session_list and session_element.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The light device's main list, manual light, preset creation and preset list. */
public class LightAlTest extends LightAlCase {
    @Test
    public void mainListsGroupTenAndShowsPrescanResultsGreyed() throws Exception {
        // The same checks run for the plain main screen here and the Freq one below.
        listsAndPrescans(0, LightAlMain.class);
    }

    @Test
    public void freqMainListsGroupTenAndShowsPrescanResultsGreyed() throws Exception {
        listsAndPrescans(1, LightAlMainFreq.class);
    }

    /** For either set: the group-10 lists, a prescan's scores greyed by sig, and reset. */
    private void listsAndPrescans(int lightalver, Class<? extends Activity> mainScreen) throws Exception {
        lightReady(lightalver);
        BluetoothDevice scanner = bond("mscan", "MSCAN-1");
        // numscn and sig are set before the tool opens, so the prescan uses them; the existing
        // comment reads sig as a percentage threshold.
        app.getSharedPreferences("setting", 0).edit().putInt("numscn", 64).putInt("sig", 99).commit();
        Activity main = lightTool();
        assertEquals(mainScreen, main.getClass());
        // Group 10 has two lists, Basic colours and Soft colours.
        assertEquals(2, list(main).getCount());
        assertEquals("Basic colours", row(list(main), 0).getText().toString());
        assertEquals("Soft colours", row(list(main), 1).getText().toString());

        // imageButton3 offers a prescan; it is confirmed with the positive button.
        main.findViewById(R.id.imageButton3).performClick();
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        Activity prescan = follow(1000);
        assertEquals(MScanPrescangroup.class, prescan.getClass());
        connected();
        // The prescan is given time to start before the scanner's G reply.
        idle(2100);
        deviceSays(scanner, "G");
        Intent back = waitForIntent(10000);
        // The results come back flagged with pre = 1; the component is printed if this fails.
        assertEquals(back.getComponent() + "", 1, back.getIntExtra("pre", 0));
        Activity result = open(back);
        assertEquals(mainScreen, result.getClass());
        // 63 draws over the two lists: the first row has the higher score; the second, at or
        // below 99% of it, is greyed.
        String top = row(list(result), 0).getText().toString();
        String second = row(list(result), 1).getText().toString();
        // Each prescanned name carries its score in brackets.
        assertTrue(top, top.matches("(Basic|Soft) colours \\(\\d+\\)"));
        assertTrue(second, second.matches("(Basic|Soft) colours \\(\\d+\\)"));
        // The top row keeps the normal colour and the second is greyed.
        assertEquals(Color.parseColor("#c8af7b"), row(list(result), 0).getCurrentTextColor());
        assertEquals(Color.parseColor("#4d4d4d"), row(list(result), 1).getCurrentTextColor());

        // On a prescanned main, imageButton3 offers a reset, which reopens the main screen without
        // scores.
        result.findViewById(R.id.imageButton3).performClick();
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        Activity reset = follow(1000);
        assertEquals(mainScreen, reset.getClass());
        assertEquals("Basic colours", row(list(reset), 0).getText().toString());
    }

    @Test
    public void manualSendsTheTappedColourAndDiscardTurnsTheLightOff() throws Exception {
        lightReady(0);
        // Row 0 of the main list opens the manual screen for Basic colours.
        click(list(lightTool()), 0);
        Activity manual = follow(1000);
        assertEquals(LightAlManual.class, manual.getClass());
        connected();
        // Tapping colour 0 sends red.
        click(list(manual), 0);
        assertEquals("H#FF0000", sent(light, 500));
        manual.findViewById(R.id.imageButton3).performClick();
        // The negative answer discards, which turns the light off.
        pressDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("H#000000", sent(light, 500));
        // The screen waits before returning to LightAlMain.
        idle(4000);
        assertEquals(LightAlMain.class.getName(), waitForIntent(1000).getComponent().getClassName());
    }

    @Test
    public void freqManualSendsColourAndFrequencyAndKeepLeavesTheLightOn() throws Exception {
        lightReady(1);
        Activity main = lightTool();
        assertEquals(LightAlMainFreq.class, main.getClass());
        click(list(main), 0);
        Activity manual = follow(1000);
        assertEquals(LightAlManualFreq.class, manual.getClass());
        connected();
        click(list(manual), 1);
        // Green, row 1, is sent with 7.83.
        assertEquals("J#00FF007.83", sent(light, 500));
        manual.findViewById(R.id.imageButton3).performClick();
        // The positive answer keeps the light on: no off is sent and the screen returns to the
        // Freq main.
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        idle(2000);
        assertEquals(LightAlMainFreq.class.getName(), waitForIntent(1000).getComponent().getClassName());
        assertEquals("", sent(light, 200));
    }

    @Test
    public void manualReturnsThePrescanScoresToMain() throws Exception {
        lightReady(0);
        // What the prescan hands LightAlMain: the lists by score, and the scores.
        Intent prescanned = new Intent(app, LightAlMain.class).putExtra("pre", 1)
                .putExtra("list", new String[]{"1002", "1001"}).putExtra("index", new String[]{"40", "11"});
        // Main starts as if it had come back from a prescan.
        Activity main = start(LightAlMain.class, prescanned);
        click(list(main), 0);
        Activity manual = follow(1000);
        connected();
        manual.findViewById(R.id.imageButton3).performClick();
        // Leaving the manual screen hands the prescan extras back to main.
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        idle(2000);
        Activity back = follow(1000);
        assertEquals(LightAlMain.class, back.getClass());
        // The order follows the list extra: 1002 is Soft colours with 40, and 1001 is Basic
        // colours with 11.
        assertEquals("Soft colours (40)", row(list(back), 0).getText().toString());
        assertEquals("Basic colours (11)", row(list(back), 1).getText().toString());
        // The second row stays greyed after the round trip.
        assertEquals(Color.parseColor("#4d4d4d"), row(list(back), 1).getCurrentTextColor());
    }

    @Test
    public void createPresetWithTheChecklistAndTimeSetWritesTheSession() {
        lightReady(0);
        lightTool().findViewById(R.id.imageButton4).performClick();
        Activity presets = follow(1000);
        assertEquals(LightAlPresets.class, presets.getClass());
        presets.findViewById(R.id.imageButton5).performClick();
        Activity create = follow(1000);
        assertEquals(LightAlCreatePreset.class, create.getClass());
        ((EditText) create.findViewById(R.id.elementcre)).setText("Warm start");
        ((EditText) create.findViewById(R.id.listdes)).setText("Red then blue.");

        // The checklist button opens the element checklist.
        create.findViewById(R.id.checklist).performClick();
        Activity checklist = follow(1000);
        assertEquals(PresetCreateChecklist.class, checklist.getClass());
        tick(list(checklist), 0);
        // Rows 0 and 2 become elements 10011 and 10013 in the saved rows.
        tick(list(checklist), 2);
        checklist.findViewById(R.id.imageButton2).performClick();
        create = follow(1000);
        assertEquals(LightAlCreatePreset.class, create.getClass());
        // The create screen gets back the two ticked elements.
        assertEquals(2, list(create).getCount());

        create.findViewById(R.id.imageButton6).performClick();
        Activity times = follow(1000);
        assertEquals(PresetCreateTimeSet.class, times.getClass());
        ((EditText) times.findViewById(R.id.minall)).setText("1");
        ((EditText) times.findViewById(R.id.secall)).setText("30");
        // seetall applies 1 min 30 s to every row.
        times.findViewById(R.id.seetall).performClick();
        times.findViewById(R.id.imageButton2).performClick();
        create = follow(1000);
        assertEquals("1 : 30", ((TextView) list(create).getAdapter().getView(1, null, list(create)).findViewById(R.id.num)).getText().toString());

        // imageButton2 saves the preset and closes the screen.
        create.findViewById(R.id.imageButton2).performClick();
        assertTrue(create.isFinishing());
        DbHelperSession db = new DbHelperSession(app);
        int session = app.getSharedPreferences("session", 0).getInt("session_id", 0);
        // A created preset is type '2' with totalscan '0'.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_list WHERE session_id=? AND savelist_name='Warm start'"
                + " AND type='2' AND totalscan='0' AND description='Red then blue.'", String.valueOf(session)));
        // On the plain set, color holds '1' and group_id holds '10'.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM session_element e JOIN session_list l ON e.savelist_id=l.savelist_id"
                + " WHERE l.savelist_name='Warm start' AND e.min='1' AND e.sec='30' AND e.color='1' AND e.group_id='10'"
                + " AND e.element_id IN ('10011','10013')"));
    }

    @Test
    public void freqCreatePresetFromManualKeepsEachElementsFrequency() throws Exception {
        lightReady(1);
        click(list(lightTool()), 0);
        Activity manual = follow(1000);
        // imageButton4 on the manual screen opens preset creation.
        manual.findViewById(R.id.imageButton4).performClick();
        Activity create = follow(1000);
        assertEquals(LightAlCreatePresetFreq.class, create.getClass());
        ((EditText) create.findViewById(R.id.elementcre)).setText("Green hour");
        create.findViewById(R.id.select).performClick();
        // Select item 1 adds Green with its frequency.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Green 7.83 Hz", row(list(create), 0, R.id.listname));

        create.findViewById(R.id.imageButton6).performClick();
        Activity times = follow(1000);
        assertEquals(PresetCreateTimeSet.class, times.getClass());
        // The time screen shows the colour name without its frequency.
        assertEquals("Green", ((TextView) list(times).getAdapter().getView(0, null, list(times)).findViewById(R.id.TOPIC)).getText().toString());
        ((EditText) times.findViewById(R.id.minall)).setText("2");
        // Setting 2 min for all rows gives min '2' and sec '0'.
        times.findViewById(R.id.seetall).performClick();
        times.findViewById(R.id.imageButton2).performClick();
        create = follow(1000);
        assertEquals(LightAlCreatePresetFreq.class, create.getClass());
        create.findViewById(R.id.imageButton2).performClick();
        // On the Freq set, the color column holds the frequency 7.83.
        assertEquals(1, count(new DbHelperSession(app), "SELECT COUNT(*) FROM session_element e JOIN session_list l"
                + " ON e.savelist_id=l.savelist_id WHERE l.savelist_name='Green hour' AND l.type='2'"
                + " AND e.element_id='10012' AND e.color='7.83' AND e.min='2' AND e.sec='0' AND e.list_id='1001'"));
    }

    @Test
    public void presetsSaveABasicPresetThenRenameEditInfoEnterAndDelete() {
        lightReady(0);
        lightTool().findViewById(R.id.imageButton4).performClick();
        Activity presets = follow(1000);
        assertEquals(LightAlPresets.class, presets.getClass());
        // The Basic Library group holds the light's basic presets: Colour calm, Bright day.
        assertEquals(1, groups(presets).getExpandableListAdapter().getGroupCount());
        clickChild(groups(presets), 0, 0);
        // Item 1 on a basic preset brings up a popup whose download button saves it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_download_popup).performClick();
        presets = follow(1000);
        DbHelperSession db = new DbHelperSession(app);
        String session = String.valueOf(app.getSharedPreferences("session", 0).getInt("session_id", 0));
        // A saved basic preset has totalscan '1', unlike a created one.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_list WHERE session_id=? AND type='2' AND totalscan='1'"
                + " AND savelist_name='Colour calm' AND description='Red, green and blue.'", session));
        assertEquals(3, count(db, "SELECT COUNT(*) FROM session_element e JOIN session_list l ON e.savelist_id=l.savelist_id"
                + " WHERE l.savelist_name='Colour calm'"));
        // Saving adds a second group for the saved presets.
        assertEquals(2, groups(presets).getExpandableListAdapter().getGroupCount());

        clickChild(groups(presets), 1, 0);
        // On a saved preset, item 1 renames it through a text dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Calm for Ann");
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        presets = follow(1000);
        clickChild(groups(presets), 1, 0);
        // Item 2 edits the description.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Evenings.");
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        presets = follow(1000);
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_list WHERE savelist_name='Calm for Ann' AND description='Evenings.'"));
        // The count helper returns the first column of the first row, so here it reads the
        // savelist_id.
        int saved = count(db, "SELECT savelist_id FROM session_list WHERE savelist_name='Calm for Ann'");

        clickChild(groups(presets), 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent enter = waitForIntent(1000);
        // Enter opens the plain player for the saved preset's id.
        assertEquals(PlaymodeLightAl.class.getName(), enter.getComponent().getClassName());
        assertEquals(saved, enter.getIntExtra("savelist_id", 0));

        clickChild(groups(presets), 1, 0);
        // Item 3 deletes the preset after confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        presets = follow(1000);
        assertEquals(0, count(db, "SELECT COUNT(*) FROM session_list WHERE savelist_id=" + saved));
        // The delete also removes the preset's elements.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM session_element WHERE savelist_id=" + saved));
        // With no saved presets left, the saved group is gone.
        assertEquals(1, groups(presets).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void freqPresetsSaveTheBasicFrequenciesAndTheSearchOpensTheFreqPlayer() {
        lightReady(1);
        lightTool().findViewById(R.id.imageButton4).performClick();
        Activity presets = follow(1000);
        assertEquals(LightAlPresetsFreq.class, presets.getClass());
        clickChild(groups(presets), 0, 0);
        // Item 1 saves Colour calm into the Freq set as well.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_download_popup).performClick();
        presets = follow(1000);
        // Colour calm's program: red at 10 Hz, green at 7.83 Hz, blue at 6 Hz.
        assertEquals(3, count(new DbHelperSession(app), "SELECT COUNT(*) FROM session_element e JOIN session_list l"
                + " ON e.savelist_id=l.savelist_id WHERE l.savelist_name='Colour calm' AND ((e.element_id='10011' AND e.color='10')"
                + " OR (e.element_id='10012' AND e.color='7.83') OR (e.element_id='10013' AND e.color='6'))"));

        // csearch fills listview2 with matching presets.
        presets.findViewById(R.id.csearch).performClick();
        ListView found = presets.findViewById(R.id.listview2);
        assertEquals(1, found.getCount());
        click(found, 0);
        // Clicking the result opens the Freq player.
        assertEquals(PlaymodeLightAlFreq.class.getName(), waitForIntent(1000).getComponent().getClassName());
    }
}
