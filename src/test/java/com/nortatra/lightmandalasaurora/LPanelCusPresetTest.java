/*
 * Covers the light panel's custom presets, which DbHelperLPanel keeps in its savelist and elements
 * tables. A preset is made on the create screen, where each row holds a frequency, its seconds and
 * an optional light mode. The preset list's option dialog then offers play, rename and delete as
 * items 0, 1 and 2. The player checks compare the exact text that the bonded "lpanel" device
 * receives.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The light panel's custom presets, created, listed, renamed, deleted and played. */
public class LPanelCusPresetTest extends LPanelCase {

    @Test
    public void newCustomPresetShowsOnReturnAndPlaysItsFrequencies() throws Exception {
        LPanelMain main = start(LPanelMain.class, null);
        main.findViewById(R.id.imageButton6).performClick();
        // The list screen is built here from the intent LPanelMain started, so the test holds its
        // controller and can pause and resume it later.
        ActivityController<LPanelCusPreset> list = Robolectric.buildActivity(LPanelCusPreset.class, waitForIntent(1000)).setup();
        list.get().findViewById(R.id.imageButton5).performClick();
        LPanelCusCreatePreset create = (LPanelCusCreatePreset) follow(100);
        ((EditText) create.findViewById(R.id.elementcre)).setText("Calm pair");
        addRow(create, "528", -1, "1");
        addRow(create, "432", 1, "2");
        create.findViewById(R.id.imageButton2).performClick();
        // Saving finishes the create screen, which returns the user to the list.
        assertTrue(create.isFinishing());

        // Resuming the list makes it reload and start itself again, so follow picks up a list
        // whose group 0 holds the new preset.
        list.pause().resume();
        LPanelCusPreset presets = (LPanelCusPreset) follow(100);
        openChild(presets, 0, 0);
        assertEquals("Calm pair", latestDialog().getTitle().toString());
        latestDialog().clickOnItem(0);
        PlaymodeLpanelCus player = (PlaymodeLpanelCus) follow(100);
        playerConnected();
        ListView rows = player.findViewById(R.id.listview);
        // Row 1 was saved with mode item 1, so it shows the LED label after its frequency.
        assertEquals("432 Hz (LED)", rowText(rows, 1));
        player.findViewById(R.id.imageButton4).performClick();
        // Reads in 50 ms pieces until the gathered text equals the expected text or 5000 ms pass.
        // On a mismatch the failure shows whatever was gathered.
        assertEquals("B528,E432,B0,", sentUntil("B528,E432,B0,", 5000));
    }

    @Test
    public void customPresetIsRenamedAndDeleted() {
        int id = createPreset("Calm", "528");
        LPanelCusPreset presets = start(LPanelCusPreset.class, null);
        openChild(presets, 0, 0);
        latestDialog().clickOnItem(1);
        answer("Deep calm");
        // The rename must change the savelist row of this id in place rather than add a new one.
        assertEquals(1, panelCount("SELECT count(*) FROM savelist WHERE list_id=? AND list_name='Deep calm'", id));

        presets = (LPanelCusPreset) follow(100);
        openChild(presets, 0, 0);
        latestDialog().clickOnItem(2);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, panelCount("SELECT count(*) FROM savelist WHERE list_id=?", id));
        assertEquals(0, panelCount("SELECT count(*) FROM elements WHERE list_id=?", id));
    }

    @Test
    public void modeChosenInThePlayerIsSentAndKept() throws Exception {
        int id = createPreset("Calm", "528");
        PlaymodeLpanelCus player = start(PlaymodeLpanelCus.class, new Intent().putExtra("savelist_id", id));
        playerConnected();
        ListView rows = player.findViewById(R.id.listview);
        // A long click on row 0 opens the mode dialog. Item 2 is sent to the panel at once and is
        // kept in the row's laser column as '3'.
        longClick(rows, 0);
        latestDialog().clickOnItem(2);
        assertEquals("L528,", sentUntil("L528,", 2000));
        assertEquals(1, panelCount("SELECT count(*) FROM elements WHERE list_id=? AND laser='3'", id));
    }

    /** Saves a custom preset of one full-function row through the create screen; returns its id. */
    private int createPreset(String name, String freq) {
        LPanelCusCreatePreset create = start(LPanelCusCreatePreset.class, null);
        ((EditText) create.findViewById(R.id.elementcre)).setText(name);
        addRow(create, freq, -1, "1");
        create.findViewById(R.id.imageButton2).performClick();
        // The new preset is taken to be the one with the largest list_id.
        return panelCount("SELECT max(list_id) FROM savelist");
    }

    /** Adds a row and fills it in; mode is the light selection's item, or -1 to keep full function. */
    private void addRow(LPanelCusCreatePreset create, String freq, int mode, String sec) {
        // Each select tap appends a row, so the last adapter position is the new one. It is filled
        // in through a view built from the adapter.
        create.findViewById(R.id.select).performClick();
        ListView rows = create.findViewById(R.id.listview);
        int last = rows.getAdapter().getCount() - 1;
        View row = rows.getAdapter().getView(last, null, rows);
        ((EditText) row.findViewById(R.id.freq)).setText(freq);
        ((EditText) row.findViewById(R.id.sec)).setText(sec);
        // A negative mode skips the mode dialog and leaves the row at full function.
        if (mode >= 0) {
            row.findViewById(R.id.opt).performClick();
            latestDialog().clickOnItem(mode);
        }
    }

    /**
     * Turns each argument into text for the query's placeholders and runs the count against the
     * panel database.
     */
    private int panelCount(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return count(new DbHelperLPanel(app), sql, values);
    }
}
