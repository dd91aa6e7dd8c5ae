/*
 * Drives the scanner's browse screens end to end under Robolectric. Every test starts from the
 * same setup: an activated app, installed databases, a synced library, a session for one client
 * and a bonded scanner. Each test opens a screen, clicks rows and buttons, takes the screen that
 * click started, and checks both what the rows show and what was written to the session database.
 * The three static row helpers at the end build a row through the list's adapter rather than
 * reading laid-out children, so they work on lists that were never measured; the other two scanner
 * test classes import them.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Browsing the scanner's library, importing a list, creating a preset. */
public class MScanBrowseTest extends AppCase {

    /**
     * Id of the session made in setup; the database queries use it to check that saved lists
     * belong to this session.
     */
    private int session;

    /**
     * Runs before each test, so every test gets a fresh library, session and bond; the device
     * returned by bond is dropped because no test here sends scanner messages.
     */
    @Before
    public void scanner() {
        activate("1");
        installDatabases();
        syncLibrary();
        session = newSession("Ann", "Lee");
        bond("mscan", "MSCAN-1");
    }

    @Test
    public void browseGroupsListsElementsAndPlayPsiAudio() {
        // Written with commit, which is synchronous, before the first screen starts, so the group
        // screen already sees these values when it builds its rows.
        app.getSharedPreferences("serialnum", 0).edit().putString("lockg", "[\"3\"]").putInt("lpanelac", 0).commit();
        Activity tools = start(MainActivity.class, null);
        // Each call removes one queued intent, so this empties the queue and the next follow gets
        // only the screen the tool button opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the permission request
        }
        tools.findViewById(R.id.tool1).performClick();
        Activity main = follow(1000);
        ListView groups = main.findViewById(R.id.listview);
        // With the library box ticked, all fourteen synced groups are listed.
        assertEquals(14, groups.getAdapter().getCount());
        // Group 3 is locked by lockg, group 11 by the panel's entitlement: black, and a click stays.
        assertEquals(Color.BLACK, rowText(groups, 2).getCurrentTextColor());
        assertEquals(Color.BLACK, rowText(groups, 10).getCurrentTextColor());
        click(groups, 2);
        assertEquals(app.getString(R.string.contactlm), ShadowToast.getTextOfLatestToast());
        // A locked row only raises the toast; no intent is queued, so nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Unticking the library box leaves the tools' groups (5, 6, 10 to 14).
        main.findViewById(R.id.clibrary).performClick();
        // Fourteen groups less the seven library-only ones leaves the seven tools' groups: 5, 6,
        // 10, 11, 12, 13 and 14.
        assertEquals(7, groups.getAdapter().getCount());
        // Ticking the box again restores all fourteen rows, so the rest of the test runs against
        // the full list.
        main.findViewById(R.id.clibrary).performClick();
        assertEquals(14, groups.getAdapter().getCount());

        // Row 1 is group 2, whose list screen is headed Psychological.
        click(groups, 1);
        Activity lists = follow(1000);
        assertEquals("Psychological", ((TextView) lists.findViewById(R.id.heading)).getText().toString());
        ListView listView = lists.findViewById(R.id.listview);
        assertEquals("Moods", rowText(listView, 0).getText().toString());
        click(listView, 0);
        Activity elements = follow(1000);
        ListView elementView = elements.findViewById(R.id.listview);
        assertEquals(3, elementView.getAdapter().getCount());
        click(elementView, 0);
        // An element click opens a popup instead of an activity, so it is read from the latest
        // popup the shadow app recorded.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View content = popup.getContentView();
        assertEquals("Calm", ((TextView) content.findViewById(R.id.txtView)).getText().toString());
        assertEquals("A settled mind.", ((TextView) content.findViewById(R.id.des)).getText().toString());
        Button play = content.findViewById(R.id.btn_play_popup);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertEquals(app.getString(R.string.stop), play.getText().toString());
        // Idling 600 ms covers the half-second clip with 100 ms to spare.
        idle(600);
        // The half-second psi clip played to its end.
        assertEquals(app.getString(R.string.play), play.getText().toString());
    }

    @Test
    public void importAnUnscannableListIntoTheHistory() {
        // The list screen is started directly with group 3, which skips the group screen where
        // that group is locked.
        Intent group = new Intent(app, MScanListLevel.class).putExtra("group_id", "3");
        ListView lists = start(MScanListLevel.class, group).findViewById(R.id.listview);
        // Fat soluble (302) cannot be scanned: drawn in the darker tone.
        assertEquals(Color.parseColor("#a88e58"), rowText(lists, 1).getCurrentTextColor());
        // Row 1 is list 302, Fat soluble.
        click(lists, 1);
        Activity elements = follow(1000);
        // For a list that cannot be scanned, the element screen offers an import into the history
        // in place of a scan.
        assertEquals(app.getString(R.string.importtohistory), ((TextView) elements.findViewById(R.id.text2)).getText().toString());
        elements.findViewById(R.id.imageButton2).performClick();
        assertEquals("Fat soluble " + app.getString(R.string.issave), ShadowToast.getTextOfLatestToast());
        DbHelperSession db = new DbHelperSession(app);
        // Exactly one row for this session: the imported list, saved with totalscan 9999 and type
        // 0.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_list WHERE session_id = ? AND savelist_name = 'Fat soluble' AND totalscan = 9999 AND type = 0", "" + session));
        // Both of the list's elements are saved, each tied to list 302 and group 3.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM session_element e JOIN session_list l ON e.savelist_id = l.savelist_id"
                + " WHERE l.savelist_name = 'Fat soluble' AND e.list_id = 302 AND e.group_id = 3"));
        // After the import, the screen sends the user back to the list screen with the same group
        // id, so the group can be shown again.
        Intent back = waitForIntent(100);
        assertEquals(MScanListLevel.class.getName(), back.getComponent().getClassName());
        assertEquals("3", back.getStringExtra("group_id"));
    }

    @Test
    public void createAPresetFromTheChecklistAndTheSelector() {
        Intent group = new Intent(app, MScanListLevel.class).putExtra("group_id", "1");
        // imageButton3 on group 1's list screen opens the preset creator.
        start(MScanListLevel.class, group).findViewById(R.id.imageButton3).performClick();
        Activity create = follow(1000);
        create.findViewById(R.id.checklist).performClick();
        Activity checklist = follow(1000);
        assertEquals("Digestive organs", ((TextView) checklist.findViewById(R.id.heading)).getText().toString());
        ListView rows = checklist.findViewById(R.id.listview);
        // Rows are ticked in the order 2 then 0, and the saved locations below keep that order:
        // row 2 (1013) gets location 0 and row 0 (1011) gets location 1.
        tick(rows, 2);
        tick(rows, 0);
        // Confirming the checklist returns to the creator, which now lists the two ticked
        // elements.
        checklist.findViewById(R.id.imageButton2).performClick();
        create = follow(1000);
        ListView chosen = create.findViewById(R.id.listview);
        assertEquals(2, chosen.getAdapter().getCount());
        // Circulation's elements in the selector, then Heart from it.
        ((Spinner) create.findViewById(R.id.listselector)).setSelection(1);
        // The idle lets the spinner's selection load Circulation's elements before the selector
        // dialog is opened.
        idle(100);
        create.findViewById(R.id.select).performClick();
        // Item 0 of the selector dialog is Heart, added after the two checklist picks as the third
        // row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(3, chosen.getAdapter().getCount());
        ((EditText) create.findViewById(R.id.elementcre)).setText("Organ round");
        create.findViewById(R.id.imageButton2).performClick();
        // Saving finishes the creator screen.
        assertTrue(create.isFinishing());
        DbHelperSession db = new DbHelperSession(app);
        // The preset is stored for this session with type 0 and totalscan 0.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_list WHERE session_id = ? AND savelist_name = 'Organ round' AND type = 0 AND totalscan = 0", "" + session));
        // In the order picked: Pancreas, Stomach, Heart, each 0 min 1 s.
        String saved = "SELECT COUNT(*) FROM session_element e JOIN session_list l ON e.savelist_id = l.savelist_id"
                + " WHERE l.savelist_name = 'Organ round' AND e.element_id = ? AND e.location = ? AND e.min = 0 AND e.sec = 1";
        // Element 1013 at location 0, 1011 at 1 and 1021 at 2 are each saved once.
        assertEquals(1, count(db, saved, "1013", "0"));
        assertEquals(1, count(db, saved, "1011", "1"));
        assertEquals(1, count(db, saved, "1021", "2"));
    }

    /**
     * Builds a fresh row view with no view to recycle and clicks its checkbox; the click reaches
     * whatever listener the adapter attached when it built the row.
     */
    static void tick(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.chktoscan).performClick();
    }

    /**
     * Reads the text view with id list from a freshly built row.
     */
    static TextView rowText(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.list);
    }

    /**
     * Passes the built row, its position and an id equal to that position to the list's item click
     * listener.
     */
    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
