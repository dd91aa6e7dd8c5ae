/*
 * Drives the wand's preset screens through Robolectric, starting from MWandMain and following each
 * activity that gets started, then checks the result in the session database (session_list,
 * session_element) or in the wand database (preset, preset_element). Every test first calls
 * ready(1). Expected rows are written as space-separated column values, and each row ends with a
 * semicolon. Playback is checked as the exact command text the wand receives, in the
 * C<code>$<frequency>%<colour>; form, ending with the C15$0%#000000; off command.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The wand's presets, created, listed, edited, deleted, played one by one, together and from the basic library. */
public class MWandPresetTest extends WandCase {

    /**
     * Opens the preset list the way a user does: MWandMain's imageButton5 brings up a chooser,
     * item 0 leads to MWandPreset, and follow waits up to 1000 ms for that started activity.
     */
    private MWandPreset presets() {
        MWandMain main = start(MWandMain.class, null);
        main.findViewById(R.id.imageButton5).performClick();
        choose(0);
        return (MWandPreset) follow(1000);
    }

    /**
     * Reads every session preset's name, type, totalscan and description. A created preset shows
     * type 6 and totalscan 0; one saved from the basic library shows type 6 and totalscan 1.
     */
    private String presetRows() {
        return rows(new DbHelperSession(app), "SELECT savelist_name, type, totalscan, description FROM session_list");
    }

    /**
     * Ordering by savelist_id and then location keeps each preset's elements in play order, so the
     * expected strings don't depend on insertion order. In each row the color column holds the
     * light code and the video column holds the colour, as in 13011 0 1 3 #FF0000 0 13.
     */
    private String elementRows() {
        return rows(new DbHelperSession(app),
                "SELECT element_id, min, sec, color, video, location, group_id FROM session_element ORDER BY savelist_id, location");
    }

    @Test
    public void createdPresetIsListedRenamedDescribedAndDeleted() {
        ready(1);
        MWandPreset presets = presets();
        presets.findViewById(R.id.imageButton5).performClick();
        MWandCreatePreset create = (MWandCreatePreset) follow(1000);
        ((EditText) create.findViewById(R.id.elementcre)).setText("Calm wand");
        ((EditText) create.findViewById(R.id.listdes)).setText("Evening calm");
        // Each select click opens a chooser. Items 0 and 1 each add one entry, which is why two
        // element rows (13011 and 13012) appear.
        create.findViewById(R.id.select).performClick();
        choose(0);
        create.findViewById(R.id.select).performClick();
        choose(1);
        // The first entry gets light code 3 and the colour Red of the light library.
        ListView entries = create.findViewById(R.id.listview);
        // The first listname tap goes through items 1 and 2 and sets the light code. The second
        // tap goes through items 2, 0 and 0 and sets the colour.
        row(entries, 0).findViewById(R.id.listname).performClick();
        choose(1);
        choose(2);
        row(entries, 0).findViewById(R.id.listname).performClick();
        choose(2);
        choose(0);
        choose(0);
        // Saving writes both tables at once. The untouched second entry keeps light code 1 and
        // #000000. Both entries start at 0 min 1 s, with locations 0 and 1 in group 13.
        create.findViewById(R.id.imageButton2).performClick();
        assertEquals("Calm wand 6 0 Evening calm;", presetRows());
        assertEquals("13011 0 1 3 #FF0000 0 13;13012 0 1 1 #000000 1 13;", elementRows());

        // Back on the list (which restarts itself), under today's date; hidden by the created filter.
        presets = start(MWandPreset.class, null);
        ExpandableListView list = presets.findViewById(R.id.listview);
        // Group 0 is the basic library, which clickChild(…, 0, 0) reaches in the other tests.
        // Group 1 is the date group holding the new preset.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // The created filter hides one group and leaves 1. The next click switches the filter
        // back, so the later clickChild(…, 1, 0) calls still find group 1.
        presets.findViewById(R.id.createdscan).performClick();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        presets.findViewById(R.id.createdscan).performClick();

        // Item 1 of the preset's menu renames it through a text dialog. The screen then restarts,
        // which is why each edit is followed by follow(100) before the next clickChild.
        clickChild(presets, 1, 0);
        choose(1);
        ((EditText) dialogView()).setText("Calm wand 2");
        press(DialogInterface.BUTTON_POSITIVE);
        presets = (MWandPreset) follow(100);
        clickChild(presets, 1, 0);
        // Item 2 edits the description. The earlier rename is kept, so the row reads Calm wand 2
        // with the new text.
        choose(2);
        ((EditText) dialogView()).setText("Slow and calm");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Calm wand 2 6 0 Slow and calm;", presetRows());
        presets = (MWandPreset) follow(100);
        clickChild(presets, 1, 0);
        // Item 3 deletes the preset after confirmation, and its element rows go with it, leaving
        // both tables empty.
        choose(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", presetRows());
        assertEquals("", elementRows());
    }

    @Test
    public void savedBasicPresetPlaysWithItsTimesAndWithOthers() throws Exception {
        ready(1);
        // The basic library's info popup saves the wand's basic preset into the session.
        MWandPreset presets = presets();
        // Item 1 of the basic preset's menu shows its info popup. Item 0 plays the preset instead,
        // as the basic player test shows.
        clickChild(presets, 0, 0);
        choose(1);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_download_popup).performClick();
        // The saved copy gets totalscan 1 and three elements. The first two last 1 min 0 s and the
        // third lasts 0 min 30 s.
        assertEquals("Evening wand 6 1 Slow frequencies for the evening.;", presetRows());
        assertEquals("13011 1 0 3 #FF0000 0 13;13012 1 0 9 #000000 1 13;13013 0 30 5 #0000FF 2 13;", elementRows());

        presets = (MWandPreset) follow(100);
        // Group 1 now holds the saved copy, and item 0 plays it in PlaymodeMWand.
        clickChild(presets, 1, 0);
        choose(0);
        ActivityController<PlaymodeMWand> player = controller(waitForIntent(1000));
        connected();
        // PlaymodeTimeSet sets every element to 0:01; back on the player the list is read again.
        player.get().findViewById(R.id.imageButton5).performClick();
        // The player is paused before PlaymodeTimeSet is read and resumed only after that screen
        // saves. This follows the lifecycle a real return would run, so the resumed player reloads
        // the new times.
        player.pause();
        PlaymodeTimeSet times = (PlaymodeTimeSet) follow(1000);
        ((EditText) times.findViewById(R.id.minall)).setText("0");
        ((EditText) times.findViewById(R.id.secall)).setText("1");
        // seetall applies 0 min 1 s to every element before imageButton2 saves. Row 2, the third
        // element, then shows 0 : 1 instead of its former 0 : 30.
        times.findViewById(R.id.seetall).performClick();
        times.findViewById(R.id.imageButton2).performClick();
        player.resume();
        assertEquals("0 : 1", rowText(player.get().findViewById(R.id.listview), 2, R.id.num));

        // Each element goes out as C<light code>$<frequency>%<colour>; then the wand is turned off.
        player.get().findViewById(R.id.imageButton4).performClick();
        // The stored light codes 3, 9 and 5 go out as C01, C07 and C03, so the code on the wire
        // differs from the stored number. With every element at one second, all three commands and
        // the off command arrive well within 8000 ms.
        String played = "C01$7.83%#FF0000;C07$3.5%#000000;C03$10%#0000FF;C15$0%#000000;";
        assertEquals(played, sentUpTo(played, 8000));
        // imageButton1 followed by the positive button leaves the player. idle(2100) lets its
        // delayed work run before the next link is used.
        player.get().findViewById(R.id.imageButton1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idle(2100);
        nextLink();

        // Several presets: nothing ticked is refused, a ticked one plays in PlaymodeMWandAll.
        start(MWandPreset.class, null).findViewById(R.id.imageButton4).performClick();
        MWandPresetSelect select = (MWandPresetSelect) follow(1000);
        // With no row ticked, imageButton4 only shows the plzselectitem toast and opens nothing.
        select.findViewById(R.id.imageButton4).performClick();
        assertEquals(app.getString(R.string.plzselectitem), ShadowToast.getTextOfLatestToast());
        row(select.findViewById(R.id.listview), 0).findViewById(R.id.chktoscan).performClick();
        select.findViewById(R.id.imageButton4).performClick();
        PlaymodeMWandAll all = (PlaymodeMWandAll) follow(1000);
        connected();
        // imageButton4 toggles playback: the first click sends the first element's command and the
        // second click sends the off command.
        all.findViewById(R.id.imageButton4).performClick();
        assertEquals("C01$7.83%#FF0000;", sent(wand, 200));
        all.findViewById(R.id.imageButton4).performClick();
        assertEquals("C15$0%#000000;", sent(wand, 200));

        // Delete several: nothing ticked is refused; of three presets the two ticked go with their elements.
        for (int i = 0; i < 2; i++) {
            clickChild(start(MWandPreset.class, null), 0, 0);
            choose(1);
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_download_popup).performClick();
            waitForIntent(100);
        }
        DbHelperSession db = new DbHelperSession(app);
        // The newest preset's id and element rows are recorded first. Rows 0 and 1, ticked below,
        // are the two older copies, so only this newest one must survive.
        String third = rows(db, "SELECT max(savelist_id) FROM session_list");
        String thirdElements = rows(db, "SELECT * FROM session_element WHERE savelist_id = (SELECT max(savelist_id) FROM session_list)");
        select = start(MWandPresetSelect.class, null);
        select.findViewById(R.id.imageButton5).performClick();
        assertEquals(app.getString(R.string.plzselectitem), ShadowToast.getTextOfLatestToast());
        row(select.findViewById(R.id.listview), 0).findViewById(R.id.chktoscan).performClick();
        row(select.findViewById(R.id.listview), 1).findViewById(R.id.chktoscan).performClick();
        // With two rows ticked, the confirmation's positive button deletes both presets together
        // with their elements and returns to MWandPreset.
        select.findViewById(R.id.imageButton5).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MWandPreset.class.getName(), waitForIntent(100).getComponent().getClassName());
        assertEquals(third, rows(db, "SELECT savelist_id FROM session_list"));
        assertEquals(thirdElements, rows(db, "SELECT * FROM session_element"));
    }

    @Test
    public void basicPlayerStopsTheWandAndSavesTheBasicPresetAsTheSessions() throws Exception {
        ready(1);
        MWandPreset presets = presets();
        clickChild(presets, 0, 0);
        choose(0);
        PlaymodeMWandBasic player = (PlaymodeMWandBasic) follow(1000);
        connected();
        // imageButton4 starts playback, which sends the basic preset's first element.
        player.findViewById(R.id.imageButton4).performClick();
        assertEquals("C01$7.83%#FF0000;", sent(wand, 200));
        // Saving while playing stops the wand with its off command, then stores the name typed
        // and the basic preset's description.
        player.findViewById(R.id.imageButton5).performClick();
        assertEquals("C15$0%#000000;", sent(wand, 200));
        // The name dialog is prefilled with the basic preset's name. Typing replaces only the
        // name; the stored rows match the ones the info popup saves.
        EditText name = (EditText) dialogView();
        assertEquals("Evening wand", name.getText().toString());
        name.setText("Evening copy");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Evening copy 6 1 Slow frequencies for the evening.;", presetRows());
        assertEquals("13011 1 0 3 #FF0000 0 13;13012 1 0 9 #000000 1 13;13013 0 30 5 #0000FF 2 13;", elementRows());
    }

    @Test
    public void customPresetIsSavedToTheWandDatabasePlayedRenamedAndDeleted() throws Exception {
        ready(1);
        MWandMain main = start(MWandMain.class, null);
        // Item 1 of the same chooser leads to the custom presets, which are kept in DbHelperMWand
        // rather than in the session database.
        main.findViewById(R.id.imageButton5).performClick();
        choose(1);
        MWandCusPreset custom = (MWandCusPreset) follow(1000);
        custom.findViewById(R.id.imageButton5).performClick();
        MWandCusPresetCre create = (MWandCusPresetCre) follow(1000);
        ((EditText) create.findViewById(R.id.elementcre)).setText("Cus one");
        // Each select click adds one entry through a dialog, where field(1) takes the name and
        // field(3) the frequency. Beta leaves field(5) untouched but still stores 1, the same as
        // Alpha.
        create.findViewById(R.id.select).performClick();
        choose(1);
        field(1).setText("Alpha");
        field(3).setText("10");
        field(5).setText("1");
        press(DialogInterface.BUTTON_POSITIVE);
        create.findViewById(R.id.select).performClick();
        choose(1);
        field(1).setText("Beta");
        // 20.456 is stored rounded to 20.46, and the played command carries 20.46 as well.
        field(3).setText("20.456");
        press(DialogInterface.BUTTON_POSITIVE);
        // Alpha gets light code 3 and the colour Green of the light library.
        ListView entries = create.findViewById(R.id.listview);
        clickRow(entries, 0);
        choose(1);
        choose(2);
        clickRow(entries, 0);
        choose(2);
        choose(0);
        choose(1);
        // pre_des is stored empty, hence the space before the semicolon in the expected preset
        // row.
        create.findViewById(R.id.imageButton2).performClick();
        DbHelperMWand mwand = new DbHelperMWand(app);
        assertEquals("1 Cus one ;", rows(mwand, "SELECT pre_id, pre_name, pre_des FROM preset"));
        assertEquals("1 10 3 1 #00FF00 Alpha;1 20.46 1 1 #000000 Beta;", rows(mwand, "SELECT * FROM preset_element"));

        custom = start(MWandCusPreset.class, null);
        clickChild(custom, 0, 0);
        choose(0);
        PlaymodeMWandCus player = (PlaymodeMWandCus) follow(1000);
        connected();
        player.findViewById(R.id.imageButton4).performClick();
        // Light code 3 goes out as C01 and code 1 as C14, the same codes the session presets use.
        String played = "C01$10%#00FF00;C14$20.46%#000000;C15$0%#000000;";
        assertEquals(played, sentUpTo(played, 8000));

        // On the custom list, item 1 renames the preset, and item 3 deletes it together with its
        // elements.
        clickChild(custom, 0, 0);
        choose(1);
        ((EditText) dialogView()).setText("Cus two");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 Cus two ;", rows(mwand, "SELECT pre_id, pre_name, pre_des FROM preset"));
        custom = (MWandCusPreset) follow(100);
        clickChild(custom, 0, 0);
        choose(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", rows(mwand, "SELECT * FROM preset"));
        assertEquals("", rows(mwand, "SELECT * FROM preset_element"));
    }
}
