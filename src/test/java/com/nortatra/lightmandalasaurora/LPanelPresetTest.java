/*
 * Covers the light panel's presets, which the session database keeps as type 4 session_list rows
 * with their session_element rows. Presets are built on LPanelCreatePreset by picking elements
 * from a dialog, then opened from LPanelPreset. There group 0 holds the basic preset and group 1
 * the created ones. Each player test waits for the connection toast, presses a control and
 * compares the exact text the bonded panel receives. Other tests cover renames, descriptions,
 * deletes, time settings and playing several presets in turn.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The light panel's presets: list, create, select, play, play several, play basic. */
public class LPanelPresetTest extends LPanelCase {

    @Test
    public void createdPresetIsListedAndPlaysOnThePanel() throws Exception {
        LPanelMain main = start(LPanelMain.class, null);
        main.findViewById(R.id.imageButton5).performClick();
        // The list's controller is kept so that pausing and resuming it can make the list reload
        // once the create screen has finished.
        ActivityController<LPanelPreset> list = Robolectric.buildActivity(LPanelPreset.class, waitForIntent(1000)).setup();
        list.get().findViewById(R.id.imageButton5).performClick();
        LPanelCreatePreset create = (LPanelCreatePreset) follow(1000);
        // Items 0 and 2 of the pick dialog become the preset's two rows, in that order.
        pick(create, 0);
        pick(create, 2);
        // The second element on the LED panel: its name opens the properties, then the function.
        ListView rows = create.findViewById(R.id.listview);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.listname).performClick();
        // Each click answers the dialog that the click before it opened.
        latestDialog().clickOnItem(1);
        latestDialog().clickOnItem(1);
        ((EditText) create.findViewById(R.id.elementcre)).setText("Two tones");
        create.findViewById(R.id.imageButton2).performClick();
        assertTrue(create.isFinishing());

        // Back on the list, which reloads itself.
        list.pause().resume();
        LPanelPreset presets = (LPanelPreset) follow(100);
        openChild(presets, 1, 0);
        assertEquals("Two tones", latestDialog().getTitle().toString());
        latestDialog().clickOnItem(0);
        PlaymodeLpanel player = (PlaymodeLpanel) follow(1000);
        playerConnected();
        player.findViewById(R.id.imageButton4).performClick();
        // The expected text for the two rows after start, read until it matches or 5000 ms pass.
        assertEquals("B396,E528,B0,", sentUntil("B396,E528,B0,", 5000));
    }

    @Test
    public void createScreenKeepsItsRowsThroughTheTimeSet() {
        LPanelCreatePreset create = start(LPanelCreatePreset.class, null);
        pick(create, 1);
        ((EditText) create.findViewById(R.id.elementcre)).setText("Timed");
        // imageButton6 opens the time screen. Setting 1 minute and 2 seconds for all rows and
        // saving must return to a create screen that still holds its picked row and name.
        create.findViewById(R.id.imageButton6).performClick();
        PresetCreateTimeSet times = (PresetCreateTimeSet) follow(100);
        ((EditText) times.findViewById(R.id.minall)).setText("1");
        ((EditText) times.findViewById(R.id.secall)).setText("2");
        times.findViewById(R.id.seetall).performClick();
        times.findViewById(R.id.imageButton2).performClick();
        create = (LPanelCreatePreset) follow(100);
        create.findViewById(R.id.imageButton2).performClick();
        // Saving after the round trip must leave one type 4 list named Timed whose element 11012
        // carries min 1 and sec 2.
        assertEquals(1, sessionCount("SELECT count(*) FROM session_list l JOIN session_element e ON e.savelist_id=l.savelist_id"
                + " WHERE l.savelist_name='Timed' AND l.type='4' AND e.element_id='11012' AND e.min='1' AND e.sec='2'"));
    }

    @Test
    public void presetMenuRenamesEditsInfoDeletesAndSavesABasicPreset() {
        // On a created preset the option items are 1 rename, 2 description and 3 delete. Each one
        // ends by reopening the list, which follow picks up.
        createPreset("Tones", 0);
        int id = lastPresetId();
        LPanelPreset presets = start(LPanelPreset.class, null);
        openChild(presets, 1, 0);
        latestDialog().clickOnItem(1);
        answer("Morning tones");
        presets = (LPanelPreset) follow(100);
        openChild(presets, 1, 0);
        latestDialog().clickOnItem(2);
        answer("Gentle start");
        // The rename and the description must both land on the same session_list row.
        assertEquals(1, sessionCount("SELECT count(*) FROM session_list WHERE savelist_id=? AND savelist_name='Morning tones' AND description='Gentle start'", id));

        presets = (LPanelPreset) follow(100);
        openChild(presets, 1, 0);
        latestDialog().clickOnItem(3);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, sessionCount("SELECT count(*) FROM session_list WHERE savelist_id=?", id));
        assertEquals(0, sessionCount("SELECT count(*) FROM session_element WHERE savelist_id=?", id));

        // The basic preset's information, saved into the session with its four elements.
        presets = (LPanelPreset) follow(100);
        // On the basic preset, item 1 opens an information popup. Its download button saves a copy
        // into the session as a new type 4 list with four elements.
        openChild(presets, 0, 0);
        latestDialog().clickOnItem(1);
        PopupWindow info = shadowOf(app).getLatestPopupWindow();
        assertEquals("Four tones on the panel.", ((TextView) info.getContentView().findViewById(R.id.des)).getText().toString());
        info.getContentView().findViewById(R.id.btn_download_popup).performClick();
        int saved = lastPresetId();
        assertEquals(1, sessionCount("SELECT count(*) FROM session_list WHERE savelist_id=? AND savelist_name='Tone round' AND type='4' AND description='Four tones on the panel.'", saved));
        assertEquals(4, sessionCount("SELECT count(*) FROM session_element WHERE savelist_id=?", saved));
    }

    @Test
    public void basicPlayerStopsThePanelAndSavesAsANewPreset() throws Exception {
        LPanelPreset presets = start(LPanelPreset.class, null);
        openChild(presets, 0, 0);
        latestDialog().clickOnItem(0);
        PlaymodeLPanelBasic player = (PlaymodeLPanelBasic) follow(1000);
        playerConnected();
        // The first element moved to the laser panel: properties, then the panel's modes.
        ListView rows = player.findViewById(R.id.listview);
        // The long click opens the row's properties. Item 1 leads to the modes dialog, whose third
        // entry must be the laser panel label.
        longClick(rows, 0);
        latestDialog().clickOnItem(1);
        assertEquals(app.getString(R.string.laserpanel), latestDialog().getItems()[2].toString());
        latestDialog().clickOnItem(2);
        player.findViewById(R.id.imageButton4).performClick();
        // Start and then stop. The stop asks for a name, answered below, and saves the edited list
        // as a new preset under the current session. The moved first element is kept with colour
        // '3' at location 0.
        player.findViewById(R.id.imageButton5).performClick();
        assertEquals("L396,L396,B0,", sentUntil("L396,L396,B0,", 2000));
        answer("My round");
        int saved = lastPresetId();
        assertEquals(1, sessionCount("SELECT count(*) FROM session_list WHERE savelist_id=? AND session_id=? AND description='Four tones on the panel.'", saved, session));
        assertEquals(1, sessionCount("SELECT count(*) FROM session_element WHERE savelist_id=? AND location='0' AND color='3'", saved));
    }

    @Test
    public void burstPlaysThePassesWithThePanelDarkBetween() throws Exception {
        createPreset("One tone", 1);
        PlaymodeLpanel player = start(PlaymodeLpanel.class, new Intent().putExtra("savelist_id", lastPresetId()));
        playerConnected();
        // Burst is switched on, then brusttim is set to 2 and inteval to 1. The expected text
        // holds two passes, each followed by B0.
        player.findViewById(R.id.brust).performClick();
        ((EditText) player.findViewById(R.id.brusttim)).setText("2");
        ((EditText) player.findViewById(R.id.inteval)).setText("1");
        player.findViewById(R.id.imageButton4).performClick();
        assertEquals("B417,B0,B417,B0,", sentUntil("B417,B0,B417,B0,", 6000));
    }

    @Test
    public void timesAreSetAndTheListIsUploadedForAutoPlay() throws Exception {
        // Elements 0 and 3 become the preset's two rows.
        createPreset("Two tones", 0, 3);
        ActivityController<PlaymodeLpanel> screen = Robolectric.buildActivity(PlaymodeLpanel.class,
                new Intent().putExtra("savelist_id", lastPresetId())).setup();
        PlaymodeLpanel player = screen.get();
        playerConnected();
        player.findViewById(R.id.imageButton5).performClick();
        PlaymodeTimeSet times = (PlaymodeTimeSet) follow(100);
        ((EditText) times.findViewById(R.id.minall)).setText("2");
        ((EditText) times.findViewById(R.id.secall)).setText("5");
        times.findViewById(R.id.seetall).performClick();
        times.findViewById(R.id.imageButton2).performClick();
        // Resuming the player makes it pick up the times the time screen saved.
        screen.pause().resume();

        // imageButton6 asks to upload the list. Once confirmed, the list goes out as one text,
        // which is compared whole within 6000 ms.
        player.findViewById(R.id.imageButton6).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("I000B000396125B000639125S", sentUntil("I000B000396125B000639125S", 6000));
    }

    @Test
    public void selectedPresetsPlayOneAfterAnother() throws Exception {
        createPreset("First", 0);
        createPreset("Second", 3);
        createPreset("Third", 1);
        LPanelPreset presets = start(LPanelPreset.class, null);
        // With activity checks on, starting a screen that is not registered fails, as it would on
        // a device.
        shadowOf(app).checkActivities(true);
        presets.findViewById(R.id.imageButton4).performClick();
        LPanelPresetSelect select = (LPanelPresetSelect) follow(100);
        // Tapping delete with nothing ticked is refused with the select-item toast.
        select.findViewById(R.id.imageButton5).performClick();
        assertEquals(app.getString(R.string.plzselectitem), ShadowToast.getTextOfLatestToast());
        ListView rows = select.findViewById(R.id.listview);
        // Ticks the first two rows through views built from the adapter. The player then plays
        // those presets in list order.
        for (int i = 0; i < 2; i++) {
            ((CheckBox) rows.getAdapter().getView(i, null, rows).findViewById(R.id.chktoscan)).setChecked(true);
        }
        select.findViewById(R.id.imageButton4).performClick();
        PlaymodeLpanelAll player = (PlaymodeLpanelAll) follow(100);
        playerConnected();
        player.findViewById(R.id.imageButton4).performClick();
        assertEquals("B396,B639,B0,", sentUntil("B396,B639,B0,", 5000));

        // Delete removes the two ticked presets and their elements, then reopens the presets.
        int third = lastPresetId();
        // Delete acts on the same two ticked rows. Confirming it must reopen LPanelPreset.
        select.findViewById(R.id.imageButton5).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LPanelPreset.class.getName(), waitForIntent(100).getComponent().getClassName());
        // The unticked third preset keeps its list row, and every element row left belongs to it.
        assertEquals(1, sessionCount("SELECT count(*) FROM session_list WHERE savelist_id = ?", third));
        assertEquals(1, sessionCount("SELECT count(*) FROM session_list"));
        assertEquals(sessionCount("SELECT count(*) FROM session_element WHERE savelist_id = ?", third),
                sessionCount("SELECT count(*) FROM session_element"));
    }

    /** Creates a preset of list "Tone scale" through the create screen, with the given elements. */
    private void createPreset(String name, int... elements) {
        // Each call opens a fresh create screen, so every preset starts empty.
        LPanelCreatePreset create = start(LPanelCreatePreset.class, null);
        for (int element : elements) {
            pick(create, element);
        }
        ((EditText) create.findViewById(R.id.elementcre)).setText(name);
        create.findViewById(R.id.imageButton2).performClick();
    }

    /**
     * Each select tap opens the pick dialog, and element is the item clicked in it.
     */
    private void pick(LPanelCreatePreset create, int element) {
        create.findViewById(R.id.select).performClick();
        latestDialog().clickOnItem(element);
    }

    /**
     * The newest preset is taken to be the one with the largest savelist_id.
     */
    private int lastPresetId() {
        return sessionCount("SELECT max(savelist_id) FROM session_list");
    }

    /**
     * Turns each argument into text for the query's placeholders and runs the count against the
     * session database.
     */
    private int sessionCount(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return count(new DbHelperSession(app), sql, values);
    }
}
