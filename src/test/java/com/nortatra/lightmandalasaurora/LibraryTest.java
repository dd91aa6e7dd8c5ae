/*
 * Checks the library sync from the test HTTP server and the basic library management screen. Sync
 * tests count rows in the library and default playlist databases afterwards. The slow-server test
 * uses two latches so the server answers only when the test allows it, which shows the screen
 * keeps running while the request waits. The management tests drive list rows through dialog items
 * chosen by index. After an edit or a delete the screen restarts, so the tests reopen it from the
 * next intent and wait a second for the list to load.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The library sync from the server, and the management of its basic presets. */
public class LibraryTest extends AppCase {

    @Test
    public void refreshSyncsTheLibraryFromTheServer() {
        activate("1");
        installDatabases();
        syncLibrary();
        // Expected counts after one sync: 14 groups, one element 10011 with location #FF0000, list
        // 302 with scan_stat 0, 8 default playlists and 3 programs in playlist 3.
        assertEquals(14, count(new DbHelperLibrary(app), "SELECT count(*) FROM 'group'"));
        assertEquals(1, count(new DbHelperLibrary(app), "SELECT count(*) FROM element WHERE element_id=? AND location=?", "10011", "#FF0000"));
        assertEquals(1, count(new DbHelperLibrary(app), "SELECT count(*) FROM list WHERE list_id=? AND scan_stat=?", "302", "0"));
        assertEquals(8, count(new DbHelperDefPlaylist(app), "SELECT count(*) FROM def_playlist"));
        assertEquals(3, count(new DbHelperDefPlaylist(app), "SELECT count(*) FROM def_program WHERE play_id=?", "3"));
    }

    @Test
    public void aSlowServerLeavesTheSyncScreensResponsive() throws Exception {
        activate("1");
        installDatabases();
        // asked opens once the request reaches the server; answer holds back the reply until the
        // test counts it down.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = heldServer(asked, answer);
        try {
            Activity sync = start(DBLibraryBasicSync.class, null);
            idle(1500);
            // The request waits on the server while the screen goes on.
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            assertFalse(sync.isFinishing());
            answer.countDown();
            assertTrue(waitFor(5000, sync::isFinishing));
            // Once the held reply is released, the screen finishes and shows the cannot-connect
            // toast.
            assertEquals(app.getString(R.string.cannotconnectserver), ShadowToast.getTextOfLatestToast());
        } finally {
            // Points requests back at the shared test server for later tests, and stops the slow
            // one at once.
            System.setProperty("server.url", server.url());
            slow.stop(0);
        }
    }

    /**
     * Waits a second after start so the list is filled before it is read.
     */
    private BasicLibraryManagement openLibrary() {
        BasicLibraryManagement screen = start(BasicLibraryManagement.class, null);
        idle(1000);
        return screen;
    }

    private int rows(BasicLibraryManagement screen) {
        return ((ListView) screen.findViewById(R.id.listview2)).getAdapter().getCount();
    }

    /**
     * Clicks the item at the given index in the latest dialog and lets the screen react.
     */
    private void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(100);
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void basicPresetsAreListedFilteredEditedAndDeleted() {
        activate("1");
        installDatabases();
        syncLibrary();
        BasicLibraryManagement screen = openLibrary();
        int all = rows(screen);
        ((Spinner) screen.findViewById(R.id.listselector)).setSelection(3);
        idle(100);
        assertEquals(2, rows(screen));

        ListView list = screen.findViewById(R.id.listview2);
        list.performItemClick(null, 0, 0);
        // Item 0 of the row menu opens a popup listing the preset's three elements.
        choose(0);
        PopupWindow details = shadowOf(app).getLatestPopupWindow();
        assertEquals(3, ((ListView) details.getContentView().findViewById(R.id.listview5)).getAdapter().getCount());
        details.dismiss();
        list.performItemClick(null, 0, 0);
        // Item 2, then item 0, opens the description editor filled with the stored text.
        choose(2);
        choose(0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText info = (EditText) shadowOf(edit).getView();
        assertEquals("Red, green and blue.", info.getText().toString());
        info.setText("Three colours.");
        confirm();
        // Saving restarts the screen, so the new instance is opened from the next intent.
        BasicLibraryManagement again = (BasicLibraryManagement) open(waitForIntent(1000));
        idle(1000);
        ((ListView) again.findViewById(R.id.listview2)).performItemClick(null, 2, 2);
        choose(2);
        choose(0);
        assertEquals("Three colours.", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((ListView) again.findViewById(R.id.listview2)).performItemClick(null, 2, 2);
        // Item 3 deletes after confirmation; the reopened list has one row fewer than the
        // unfiltered count.
        choose(3);
        confirm();
        BasicLibraryManagement afterDelete = (BasicLibraryManagement) open(waitForIntent(1000));
        idle(1000);
        assertEquals(all - 1, rows(afterDelete));
    }

    @Test
    public void savedListOfTheSessionIsUploadedAsABasicPreset() {
        activate("1");
        installDatabases();
        syncLibrary();
        int session = newSession("Ann", "Lee");
        // A saved list of type "6" holding one element, 10011 at 1 min 0 s, is written straight
        // into the session database for the new client.
        SQLiteDatabase db = new DbHelperSession(app).getWritableDatabase();
        ContentValues list = new ContentValues();
        list.put("session_id", session);
        list.put("savelist_name", "My colours");
        list.put("type", "6");
        long id = db.insert("session_list", null, list);
        ContentValues element = new ContentValues();
        element.put("element_id", "10011");
        element.put("savelist_id", id);
        element.put("min", "1");
        element.put("sec", "0");
        element.put("color", "1");
        db.insert("session_element", null, element);
        db.close();

        BasicLibraryManagement screen = openLibrary();
        int before = rows(screen);
        // imageButton2 starts the upload; items 6 and then 0 reach the saved list, and after
        // confirm the same screen shows one more row.
        screen.findViewById(R.id.imageButton2).performClick();
        choose(6);
        choose(0);
        confirm();
        assertEquals(before + 1, rows(screen));
    }
}
