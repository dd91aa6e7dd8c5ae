/*
 * Tests the wand's two sync screens, reached from MWandMain's imageButton6, which download the
 * frequency list or the presets from the wand, allow local edits and upload the result. The wand's
 * replies are fed in line by line with deviceSays, and the test waits for the list adapter to fill
 * before checking it. Uploads are checked as exact command text followed by the uploadcomplete
 * toast. The last two tests cover a wand that is not set up or cannot be reached.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The wand's frequency and preset lists, downloaded from and uploaded to the wand. */
public class MWandSyncTest extends WandCase {

    /**
     * Item 0 of the sync chooser opens MWandFrequencySync and item 1 opens MWandPresetSync.
     * Returning a controller lets a test destroy the screen itself.
     */
    private <T extends Activity> ActivityController<T> sync(int item) {
        MWandMain main = start(MWandMain.class, null);
        main.findViewById(R.id.imageButton6).performClick();
        choose(item);
        return controller(waitForIntent(1000));
    }

    /**
     * A finished upload only shows up as the uploadcomplete toast, so this polls for that toast
     * for up to 6000 ms.
     */
    private boolean uploaded() {
        return waitFor(6000, () -> app.getString(R.string.uploadcomplete).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void frequencyListIsDownloadedEditedWithTheChecklistAndUploaded() throws Exception {
        ready(1);
        ActivityController<MWandFrequencySync> sync = sync(0);
        // Opening the screen sends F at once. Each reply has the form <frequency>$<name>%, and E
        // ends the list.
        assertEquals("F", firstSent(4000));
        deviceSays(wand, "7.83$Earth%");
        deviceSays(wand, "528$Love%");
        deviceSays(wand, "E");
        ListView list = sync.get().findViewById(R.id.listview);
        assertTrue(waitFor(2000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        assertEquals("528 Hz", rowText(list, 1, R.id.num));

        // Love is replaced by Morning of the wand library (group 13), Earth is deleted.
        clickRow(list, 1);
        choose(0);
        choose(0);
        choose(1);
        choose(0);
        clickRow(list, 0);
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Morning", rowText(list, 0, R.id.list));

        // The checklist adds Calm focus of the Relaxation list, then the screen opens again.
        sync.get().findViewById(R.id.select).performClick();
        choose(0);
        choose(0);
        MWandChecklist checklist = (MWandChecklist) follow(1000);
        // The sync screen is destroyed while the checklist is open, so the reopened
        // MWandFrequencySync starts with its own link.
        sync.destroy();
        nextLink();
        // Checklist row 2 is Calm focus. After saving, the reopened screen shows the kept Morning
        // followed by the added entry.
        row(checklist.findViewById(R.id.listview), 2).findViewById(R.id.chktoscan).performClick();
        checklist.findViewById(R.id.imageButton2).performClick();
        MWandFrequencySync back = (MWandFrequencySync) follow(1000);
        ListView merged = back.findViewById(R.id.listview);
        assertTrue(waitFor(3000, () -> merged.getAdapter() != null && merged.getAdapter().getCount() == 2));
        assertEquals("Calm focus", rowText(merged, 1, R.id.list));

        back.findViewById(R.id.imageButton1).performClick();
        idle(600);
        // The upload starts with A, then sends one T<code>$<name>% for each row, in list order.
        String upload = "AT14$Morning%T10$Calm focus%";
        assertEquals(upload, sentUpTo(upload, 8000));
        assertTrue(uploaded());
    }

    @Test
    public void presetsAreDownloadedIntoPretempReplacedBySessionOnesAndUploaded() throws Exception {
        ready(1);
        // A session preset, saved from the basic library as a real run would.
        clickChild(start(MWandPreset.class, null), 0, 0);
        choose(1);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_download_popup).performClick();

        ActivityController<MWandPresetSync> sync = sync(1);
        // The preset download starts with P. Each preset arrives as a name, a * line, element
        // lines of the form <code>$<frequency>%<seconds>;<colour>?<name>*, and then E; S ends the
        // transfer.
        assertEquals("P", firstSent(4000));
        for (String line : new String[]{"Rest", "*", "13$7.83%60;#FF0000?Alpha*", "E",
                "Wake", "*", "14$20%10;#00FF00?Gamma*", "0$14%30;#000000?Beta*", "E", "S"}) {
            deviceSays(wand, line);
        }
        ListView list = sync.get().findViewById(R.id.listview);
        assertTrue(waitFor(2000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        DbHelperMWand mwand = new DbHelperMWand(app);
        // Downloaded presets go into pretemp with ids 1 and 2, in arrival order. The wire codes
        // 13, 14 and 0 are stored as 1, 9 and 2.
        assertEquals("1 Rest;2 Wake;", rows(mwand, "SELECT * FROM pretemp"));
        assertEquals("1 7.83 1 0 60 #FF0000 Alpha;2 20 9 0 10 #00FF00 Gamma;2 14 2 0 30 #000000 Beta;",
                rows(mwand, "SELECT * FROM pretemp_element"));

        // Row 1 is deleted before row 0, so that row 0 still points at Rest when it is clicked.
        clickRow(list, 1);
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        clickRow(list, 0);
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", rows(mwand, "SELECT * FROM pretemp"));

        // The session preset's elements keep their whole length in seconds.
        sync.get().findViewById(R.id.select).performClick();
        choose(0);
        choose(0);
        assertEquals("3 7.83 3 0 60 #FF0000 Earth rhythm;3 3.5 9 0 60 #000000 Deep rest;3 10 5 0 30 #0000FF Calm focus;",
                rows(mwand, "SELECT * FROM pretemp_element"));

        sync.get().findViewById(R.id.imageButton1).performClick();
        idle(600);
        // DU starts the upload. The preset name and the element names are cut to ten characters,
        // so Evening wand goes out as Evening wa and Earth rhythm as Earth rhyt. Each element is
        // sent as E<code>$<frequency>%<seconds>;<colour>?<name>*.
        String upload = "DUEvening waE1$7.83%60;#FF0000?Earth rhyt*E14$3.5%60;#000000?Deep rest*E3$10%30;#0000FF?Calm focus*";
        assertEquals(upload, sentUpTo(upload, 10000));
        assertTrue(uploaded());
    }

    @Test
    public void uploadWithoutAStoredWandAsksForOne() {
        // Only activate and installDatabases run here, without the ready setup, so the upload
        // button only shows the setupdivce toast.
        activate("0");
        installDatabases();
        MWandPresetSync presets = start(MWandPresetSync.class, null);
        presets.findViewById(R.id.imageButton1).performClick();
        idle(600);
        assertEquals(app.getString(R.string.setupdivce), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncScreensCloseWhenTheStoredWandCannotBeReached() {
        activate("0");
        installDatabases();
        // A wand name is stored under mwand in the setting preferences, but no device answers it.
        // Each sync screen therefore fails to connect and is finishing after 100 ms of idling, and
        // the frequency screen also shows failtoconnectmwand.
        app.getSharedPreferences("setting", 0).edit().putString("mwand", "Wand-9").commit();
        MWandFrequencySync frequencies = start(MWandFrequencySync.class, null);
        idle(100);
        assertEquals(app.getString(R.string.failtoconnectmwand), ShadowToast.getTextOfLatestToast());
        assertTrue(frequencies.isFinishing());
        MWandPresetSync presets = start(MWandPresetSync.class, null);
        idle(100);
        assertTrue(presets.isFinishing());
    }
}
