package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 38 and 39: the wand's frequency and preset lists, downloaded from and uploaded to the wand. */
public class MWandSyncTest extends WandCase {

    private <T extends android.app.Activity> ActivityController<T> sync(int item) {
        MWandMain main = start(MWandMain.class, null);
        main.findViewById(R.id.imageButton6).performClick();
        choose(item);
        return controller(waitForIntent(1000));
    }

    private boolean uploaded() {
        return waitFor(6000, () -> app.getString(R.string.uploadcomplete).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void frequencyListIsDownloadedEditedWithTheChecklistAndUploaded() throws Exception {
        ready(1);
        ActivityController<MWandFrequencySync> sync = sync(0);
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
        sync.destroy();
        nextLink();
        row(checklist.findViewById(R.id.listview), 2).findViewById(R.id.chktoscan).performClick();
        checklist.findViewById(R.id.imageButton2).performClick();
        MWandFrequencySync back = (MWandFrequencySync) follow(1000);
        ListView merged = back.findViewById(R.id.listview);
        assertTrue(waitFor(3000, () -> merged.getAdapter() != null && merged.getAdapter().getCount() == 2));
        assertEquals("Calm focus", rowText(merged, 1, R.id.list));

        back.findViewById(R.id.imageButton1).performClick();
        idle(600);
        assertEquals("AT14$Morning%T10$Calm focus%", sent(wand, 1700));
        assertTrue(uploaded());
    }
}
