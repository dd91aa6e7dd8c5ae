/*
 * Exercises the landing screen and the client session screens against SQLite databases installed
 * for each test. Each test calls activate with "0" or "1", installs the databases, and seeds
 * clients with newSession before it starts a screen. The current client is kept in the "session"
 * shared preferences under session_id. Navigation is checked by reading the class name of the next
 * started intent, and deletions by counting rows of session_info.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MainLanding, and the sessions: create, list, search, choose, delete, profile. */
public class LandingTest extends AppCase {

    /**
     * Drops the leading dot of the short class name, so ".Session" becomes "Session".
     */
    private String nextScreen() {
        return waitForIntent(1000).getComponent().getShortClassName().substring(1);
    }

    /**
     * Names appear last name first, so first name Ann and last name Lee show as "Lee Ann".
     */
    private String shownName(Activity screen) {
        return ((TextView) screen.findViewById(R.id.sessionname)).getText().toString();
    }

    @Test
    public void firstLaunchCreatesTheClientThatLandingShows() {
        activate("0");
        installDatabases();
        start(MainLanding.class, null);
        // With no client yet, the landing screen opens the create screen by itself.
        Sessioncreate create = (Sessioncreate) follow(1000);
        ((EditText) create.findViewById(R.id.firstname)).setText("Ann");
        ((EditText) create.findViewById(R.id.lastname)).setText("Lee");
        create.findViewById(R.id.savebtn).performClick();
        MainLanding landing = (MainLanding) follow(1000);
        assertEquals("Lee Ann", shownName(landing));
        // Saving also stores the new client's id as current; any positive id passes.
        assertTrue(app.getSharedPreferences("session", 0).getInt("session_id", 0) > 0);
    }

    @Test
    public void withoutCurrentSessionLandingSendsToSession() {
        activate("0");
        installDatabases();
        // firststart set to 1 skips the create screen, so with no current client the landing shows
        // a toast and moves to the Session list.
        app.getSharedPreferences("session", 0).edit().putInt("firststart", 1).commit();
        start(MainLanding.class, null);
        assertEquals(app.getString(R.string.plzselectsession), ShadowToast.getTextOfLatestToast());
        assertEquals("Session", nextScreen());
    }

    @Test
    public void landingShowsAnnouncementOnceBarAndLibraryButtonForUserclassOne() {
        activate("1");
        installDatabases();
        newSession("Ann", "Lee");
        // The stored announcement array has two entries and the popup shows the second. Showing it
        // sets the anounce setting to 1.
        app.getSharedPreferences("serialnum", 0).edit().putString("anou", "[\"Old\",\"Clinic closed on Friday\"]").commit();
        MainLanding landing = start(MainLanding.class, null);
        idle(600);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals("Clinic closed on Friday", ((TextView) popup.getContentView().findViewById(R.id.textshow)).getText().toString());
        assertEquals(1, app.getSharedPreferences("setting", 0).getInt("anounce", 0));
        // Parallel arrays: button i must open screens[i]; the fifth, imageButton7, leads to
        // library management after activate("1").
        String[] screens = {"MainActivity", "MainHistory", "Session", "MainSetting", "BasicLibraryManagement"};
        int[] buttons = {R.id.imageButton2, R.id.imageButton3, R.id.imageButton4, R.id.imageButton5, R.id.imageButton7};
        for (int i = 0; i < buttons.length; i++) {
            landing.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], nextScreen());
        }
        // The second start finds anounce already at 1, so it creates no popup and the latest popup
        // is still the dismissed one.
        popup.dismiss();
        start(MainLanding.class, null);
        idle(600);
        assertTrue(shadowOf(app).getLatestPopupWindow() == popup);
    }

    @Test
    public void otherUsersHaveNoLibraryButtonAndBackAsksToQuit() {
        activate("0");
        installDatabases();
        newSession("Ann", "Lee");
        MainLanding landing = start(MainLanding.class, null);
        assertEquals(View.GONE, landing.findViewById(R.id.mangbtn).getVisibility());
        // Back on the landing screen raises a quit confirmation with the confirmquit text.
        landing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.confirmquit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sessionListsSearchesChoosesAndDeletesClients() {
        activate("0");
        installDatabases();
        int ann = newSession("Ann", "Lee");
        int bob = newSession("Bob", "Kim");
        Session session = start(Session.class, null);
        ListView list = session.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) session.findViewById(R.id.search)).setText("Lee");
        idle(100);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        SessionInfo info = (SessionInfo) follow(1000);
        assertEquals("Lee Ann", shownName(info));
        // selectbtn makes the shown client current and opens the landing screen with its name. The
        // profile screen then shows the same client.
        info.findViewById(R.id.selectbtn).performClick();
        assertEquals(ann, app.getSharedPreferences("session", 0).getInt("session_id", 0));
        assertEquals("Lee Ann", shownName(follow(1000)));
        assertEquals("Lee Ann", shownName(start(SessionProfile.class, null)));

        Session again = start(Session.class, null);
        // The context menu's only item deletes the row it was opened on.
        again.onContextItemSelected(new RoboMenuItem(R.id.delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        // One of the two clients remains after the delete of row 0.
        assertEquals(1, count(new DbHelperSession(app), "SELECT count(*) FROM session_info"));
    }

    @Test
    public void ofTwoClientsWithOneNameAndVisitTheTappedOneIsDeleted() {
        activate("0");
        installDatabases();
        int first = newSession("Ann", "Lee");
        newSession("Ann", "Lee");
        DbHelperSession helper = new DbHelperSession(app);
        // Both clients share a name and, after this update, the same lastscan, so only the tapped
        // row position tells them apart.
        helper.getWritableDatabase().execSQL("UPDATE session_info SET lastscan = ?", new Object[]{"01-03-2024 10:00"});
        start(Session.class, null).onContextItemSelected(new RoboMenuItem(R.id.delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        });
        // The single remaining session_id must be the first client's, so row 1 of the list held
        // the second client.
        assertEquals(first, count(helper, "SELECT session_id FROM session_info"));
    }
}
