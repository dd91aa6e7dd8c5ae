/*
 * Tests the scanner's multi-list paths: prescanning a group's lists, scanning several ticked lists
 * one after another, and combining lists into one scan. Each test first writes numscn to the
 * setting preferences. It then starts from a list screen or the multi-scan screen and connects the
 * scan screen it opens through the shared connect in MScanScanTest. Next it makes the bonded
 * scanner send G and waits for the intent the scan screen starts. The index extras are summed to
 * check that every pick was counted, and the assertions expect numscn less one picks (3 gives 2,
 * 31 gives 30). Saves are then checked in the session database against the session made in setup.
 */
package com.nortatra.lightmandalasaurora;

import static com.nortatra.lightmandalasaurora.MScanBrowseTest.click;
import static com.nortatra.lightmandalasaurora.MScanBrowseTest.rowText;
import static com.nortatra.lightmandalasaurora.MScanBrowseTest.tick;
import static com.nortatra.lightmandalasaurora.MScanScanTest.sum;
import static com.nortatra.lightmandalasaurora.MScanScanTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Prescanning a group's lists, the multi scan and the combined scan. */
public class MScanMultiTest extends AppCase {

    private int session;
    /**
     * Kept from setup so deviceSays can send messages as this device.
     */
    private BluetoothDevice scanner;

    @Before
    public void scanner() {
        activate("1");
        installDatabases();
        syncLibrary();
        session = newSession("Ann", "Lee");
        scanner = bond("mscan", "MSCAN-1");
    }

    @Test
    public void prescanTheListsOfAGroupAndPickFromTheCounts() throws Exception {
        app.getSharedPreferences("setting", 0).edit().putInt("numscn", 3).commit();
        Intent group = new Intent(app, MScanListLevel.class).putExtra("group_id", "1");
        start(MScanListLevel.class, group).findViewById(R.id.imageButton4).performClick();
        // The positive button of the dialog chooses the prescan.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        connect(waitForIntent(100));
        // G from the scanner sets the prescan going; the next intent appears once the picks are
        // done, so up to five seconds are allowed.
        deviceSays(scanner, "G");
        Intent counted = waitForIntent(5000);
        assertEquals(MScanMainMultiscan.class.getName(), counted.getComponent().getClassName());
        // list and index are parallel arrays: the list id and its count sit at the same position.
        String[] lists = counted.getStringArrayExtra("list");
        String[] counts = counted.getStringArrayExtra("index");
        // Two picks over the group's two lists: both counted, even when each list got one.
        assertEquals(2, sum(counts));
        Activity pick = open(counted);
        assertEquals("Organs", text(pick, R.id.heading));
        ListView rows = pick.findViewById(R.id.listview);
        assertEquals(lists.length, rows.getAdapter().getCount());
        // The test does not fix the order of the lists, so the expected first name depends on the
        // id in slot 0: 101 is Digestive organs, and anything else is Circulation.
        String first = lists[0].equals("101") ? "Digestive organs" : "Circulation";
        // A row reads as the list name followed by its count in parentheses, for example Digestive
        // organs(2).
        assertEquals(first + "(" + counts[0] + ")", listName(rows, 0));
    }

    @Test
    public void prescanOfAGroupWithoutListsEndsWithNoResult() throws Exception {
        app.getSharedPreferences("setting", 0).edit().putInt("numscn", 3).commit();
        // Group 99 has no lists, so the prescan has nothing to count.
        Intent group = new Intent(app, MScanListLevel.class).putExtra("group_id", "99");
        start(MScanListLevel.class, group).findViewById(R.id.imageButton4).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        connect(waitForIntent(100));
        deviceSays(scanner, "G");
        // The scan goes back to the list screen with the no-result toast instead of opening the
        // pick screen.
        assertEquals(MScanListLevel.class.getName(), waitForIntent(5000).getComponent().getClassName());
        assertEquals(app.getString(R.string.noresult), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiScanTwoListsSeeEachAndSaveThem() throws Exception {
        app.getSharedPreferences("setting", 0).edit().putInt("numscn", 3).commit();
        Intent group = new Intent(app, MScanListLevel.class).putExtra("group_id", "1");
        start(MScanListLevel.class, group).findViewById(R.id.imageButton4).performClick();
        // The negative button skips the prescan and opens the pick screen directly.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Activity pick = follow(100);
        ListView lists = pick.findViewById(R.id.listview);
        tick(lists, 0);
        tick(lists, 1);
        // imageButton5 scans the ticked lists one after another.
        pick.findViewById(R.id.imageButton5).performClick();
        Activity scan = connect(waitForIntent(100));
        assertEquals("Digestive organs", text(scan, R.id.headscanning));
        deviceSays(scanner, "G");
        // Each list needs its own G: the heading changing to Circulation shows the first list
        // finished and the second is waiting.
        waitFor(3000, () -> "Circulation".equals(text(scan, R.id.headscanning)));
        deviceSays(scanner, "G");
        Activity results = follow(5000);
        ListView rows = results.findViewById(R.id.listview);
        assertEquals(2, rows.getAdapter().getCount());
        // The second result has not been saved yet, so its num column reads Unsave.
        assertEquals("Unsave", num(rows, 1));

        click(rows, 0);
        Activity one = follow(100);
        assertEquals("Digestive organs", text(one, R.id.heading));
        // The scan-time label here is followed by 3 with no space, unlike the single-list result
        // in MScanScanTest.
        assertEquals(app.getString(R.string.scantime) + "3", text(one, R.id.timescan));
        one.findViewById(R.id.imageButton2).performClick();
        Intent toSave = waitForIntent(100);
        // Two picks, both counted even when they fell on two elements.
        assertEquals(2, sum(toSave.getStringArrayExtra("index")));
        Activity saveOne = open(toSave);
        // Only the first element is ticked, so this save stores one Digestive organs list.
        tick((ListView) saveOne.findViewById(R.id.listview), 0);
        saveOne.findViewById(R.id.imageButton2).performClick();
        DbHelperSession db = new DbHelperSession(app);
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_list WHERE session_id = ? AND savelist_name = 'Digestive organs' AND totalscan = 3", "" + session));

        // Back on the results screen, the list just saved shows as Saved.
        one.findViewById(R.id.imageButton1).performClick();
        results = follow(100);
        rows = results.findViewById(R.id.listview);
        assertEquals("Saved", num(rows, 0));
        // imageButton4 opens the save-all screen for every scanned list.
        results.findViewById(R.id.imageButton4).performClick();
        Activity saveAll = follow(100);
        ListView all = saveAll.findViewById(R.id.listview);
        tick(all, 0);
        tick(all, 1);
        saveAll.findViewById(R.id.imageButton2).performClick();
        // Two Digestive organs rows now exist: one from the single save and one from the save-all.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM session_list WHERE session_id = ? AND savelist_name = 'Digestive organs' AND totalscan = 3", "" + session));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_list WHERE session_id = ? AND savelist_name = 'Circulation' AND totalscan = 3", "" + session));
        // After a save-all, the screen returns to the multi-scan results.
        assertEquals(MScanResultMulti.class.getName(), waitForIntent(100).getComponent().getClassName());
    }

    @Test
    public void multiScanKeepsAnUnscannableListShowsAndSavesIt() throws Exception {
        app.getSharedPreferences("setting", 0).edit().putInt("numscn", 6).commit();
        // The multi-scan screen is opened directly with checkpre 0 for group 6, which skips the
        // list screen and its dialog.
        Intent group = new Intent(app, MScanMainMultiscan.class).putExtra("checkpre", 0).putExtra("group_id", "6").putExtra("group_name", "Rainbow centres");
        Activity pick = start(MScanMainMultiscan.class, group);
        ListView lists = pick.findViewById(R.id.listview);
        tick(lists, 0);
        tick(lists, 1);
        pick.findViewById(R.id.imageButton5).performClick();
        connect(waitForIntent(100));
        // A single G brings up the results even though two lists were ticked; the first row is the
        // list that shows as not scanned.
        deviceSays(scanner, "G");
        Activity results = follow(5000);
        ListView rows = results.findViewById(R.id.listview);
        assertEquals("Outer centres", rowText(rows, 0).getText().toString());
        click(rows, 0);
        Activity one = follow(100);
        assertEquals("Unscanable", text(one, R.id.timescan));
        assertEquals("Throat", rowText((ListView) one.findViewById(R.id.listview), 0).getText().toString());

        one.findViewById(R.id.imageButton1).performClick();
        follow(100).findViewById(R.id.imageButton4).performClick();
        Activity saveAll = follow(100);
        ListView all = saveAll.findViewById(R.id.listview);
        tick(all, 0);
        tick(all, 1);
        saveAll.findViewById(R.id.imageButton2).performClick();
        DbHelperSession db = new DbHelperSession(app);
        // Both of Outer centres' elements are saved for this session under type 1.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM session_element e JOIN session_list l ON e.savelist_id = l.savelist_id"
                + " WHERE l.savelist_name = 'Outer centres' AND l.session_id = ? AND l.type = 1", "" + session));
        // Main centres is saved with the full six scans; this count does not filter by session.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_list WHERE savelist_name = 'Main centres' AND totalscan = 6"));
    }

    @Test
    public void combineTheListsOfAGroupIntoOneScanAndSaveIt() throws Exception {
        // numscn 31 gives 30 picks, as the sum below checks.
        app.getSharedPreferences("setting", 0).edit().putInt("numscn", 31).commit();
        Intent group = new Intent(app, MScanMainMultiscan.class).putExtra("checkpre", 0).putExtra("group_id", "11").putExtra("group_name", "Frequencies");
        Activity pick = start(MScanMainMultiscan.class, group);
        ListView lists = pick.findViewById(R.id.listview);
        tick(lists, 0);
        tick(lists, 1);
        // imageButton4 combines the ticked lists, and the eight elements of lists 1101 and 1102
        // are sent together in combielement.
        pick.findViewById(R.id.imageButton4).performClick();
        Intent combine = waitForIntent(100);
        assertEquals(8, combine.getStringArrayExtra("combielement").length);
        connect(combine);
        deviceSays(scanner, "G");
        Intent done = waitForIntent(5000);
        assertEquals(MScanResultCombine.class.getName(), done.getComponent().getClassName());
        // time carries numscn, 31, while the picks sum to one less.
        assertEquals(31, done.getIntExtra("time", 0));
        // Thirty picks over eight elements: every pick is counted.
        assertEquals(30, sum(done.getStringArrayExtra("index")));
        Activity result = open(done);
        String head = app.getString(R.string.combinescanhead) + "Frequencies";
        assertEquals(head, text(result, R.id.heading));
        ListView rows = result.findViewById(R.id.listview);
        // The result list shows at most seven rows, or fewer when the result is shorter.
        assertEquals(Math.min(7, done.getStringArrayExtra("result").length), rows.getAdapter().getCount());

        result.findViewById(R.id.imageButton4).performClick();
        Activity save = follow(100);
        ListView picks = save.findViewById(R.id.listview);
        tick(picks, 0);
        tick(picks, 1);
        save.findViewById(R.id.imageButton2).performClick();
        DbHelperSession db = new DbHelperSession(app);
        // The combined scan is saved under the heading text (the combine label plus the group
        // name) with type 4 and totalscan 31.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_list WHERE session_id = ? AND savelist_name = ? AND type = 4 AND totalscan = 31", "" + session, head));
        // The two ticked picks are saved, each under list 1101 or 1102 in group 11.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM session_element e JOIN session_list l ON e.savelist_id = l.savelist_id"
                + " WHERE l.savelist_name = ? AND e.list_id IN (1101, 1102) AND e.group_id = 11", head));
    }

    private Activity connect(Intent intent) {
        return MScanScanTest.connect(this, intent);
    }

    /**
     * Reads the listname view of a freshly built row, which carries the name and the prescan
     * count.
     */
    private static String listName(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.listname)).getText().toString();
    }

    /**
     * Reads the num view of a freshly built row, which holds a prescan count or the Saved or
     * Unsave mark.
     */
    private static String num(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.num)).getText().toString();
    }
}
