/*
 * Exercises MainHistory and the scan list screen for a client whose lists are written straight
 * into the session database. The grouped list yields a day heading followed by each of that day's
 * list titles. The helpers here build those titles by prefixing a list's name with the label of
 * its type. The tests check which lists appear, how the type box, spinner and search narrow them,
 * what the option dialog does, and what the scan list screen shows and shares.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The client's saved lists by day, and one scan list's elements. */
public class HistoryTest extends HistoryCase {

    /**
     * The row title of a type 0 list is the mscanlist label, a space, then the list name. light
     * and wand build the titles of type 2 and type 6 lists the same way.
     */
    private String scan(String name) {
        return app.getString(R.string.mscanlist) + " " + name;
    }

    private String light(String name) {
        return app.getString(R.string.lightall) + " " + name;
    }

    private String wand(String name) {
        return app.getString(R.string.wandlist) + " " + name;
    }

    @Test
    public void listsByDayAndEnterOpensThePlayerOfTheListsType() {
        client("Ann", "Lee", "ann@example.com");
        int moods = saveList(session, "Moods", 0, "12", "03-05-2024 10:15", "2", "2011:10", "2012:8");
        saveList(session, "Evening light", 2, "0", "03-05-2024 18:00", "10", "10011:0");
        saveList(session, "Grounding", 6, "0", "04-05-2024 09:00", "13", "13011:0");
        // This list is saved under a different session id, so it must not appear among the current
        // client's rows.
        saveList(session + 1, "Another client", 0, "5", "04-05-2024 11:00", "1", "1011:5");
        MainHistory history = history();
        assertEquals(Arrays.asList("03-05-2024", scan("Moods"), light("Evening light"), "04-05-2024", wand("Grounding")),
                rows(days(history)));
        // Picks day 0, row 0 and option 0, which enters the first list of the first day.
        choose(history, 0, 0, 0);
        Intent player = waitForIntent(100);
        assertEquals(MainHistorylv2.class.getName(), player.getComponent().getClassName());
        assertEquals(moods, player.getIntExtra("savelist_id", 0));
        // The scan player must also receive psi set to 1 when a list is entered from the history.
        assertEquals(1, player.getIntExtra("psi", 0));
    }

    @Test
    public void typeBoxesSpinnerAndSearchNarrowTheLists() {
        client("Ann", "Lee", "ann@example.com");
        // A nutrition list imported by MScanElementLevel (type 5): the history does not show it.
        saveList(session, "Fruits", 5, "9999", "02-05-2024 08:00", "12", "12021:1");
        saveList(session, "Moods", 0, "12", "03-05-2024 10:15", "2", "2011:10");
        saveList(session, "Evening light", 2, "0", "03-05-2024 18:00", "10", "10011:0");
        int grounding = saveList(session, "Grounding", 6, "0", "04-05-2024 09:00", "13", "13011:0");
        MainHistory history = history();
        // The first cscan tap hides the scan lists. The second tap restores them before the
        // spinner is tried.
        history.findViewById(R.id.cscan).performClick();
        assertEquals(Arrays.asList("03-05-2024", light("Evening light"), "04-05-2024", wand("Grounding")), rows(days(history)));
        history.findViewById(R.id.cscan).performClick();
        Spinner spinner = history.findViewById(R.id.listselector);
        // Spinner item 1 keeps only the scan list, while item 2 keeps the light and wand lists,
        // going by the two expected row lists.
        spinner.setSelection(1);
        assertEquals(Arrays.asList("03-05-2024", scan("Moods")), rows(days(history)));
        spinner.setSelection(2);
        assertEquals(Arrays.asList("03-05-2024", light("Evening light"), "04-05-2024", wand("Grounding")), rows(days(history)));

        // Search fills the second list view after the text changes, so the test waits up to 2000
        // ms for exactly one match.
        history.findViewById(R.id.csearch).performClick();
        ((EditText) history.findViewById(R.id.search)).setText("Gro");
        ListView found = history.findViewById(R.id.listview2);
        waitFor(2000, () -> found.getAdapter().getCount() == 1);
        // A search result is the list name followed by its type label in brackets. Tapping it
        // opens that type's player directly.
        assertEquals("Grounding[M'Wand]", found.getAdapter().getItem(0));
        shadowOf(found).performItemClick(0);
        Intent player = waitForIntent(100);
        assertEquals(PlaymodeMWand.class.getName(), player.getComponent().getClassName());
        assertEquals(grounding, player.getIntExtra("savelist_id", 0));
        // Tapping csearch again leaves search mode, and the spinner must show again.
        history.findViewById(R.id.csearch).performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void renameAndDeleteChangeTheSavedList() {
        client("Ann", "Lee", "ann@example.com");
        int moods = saveList(session, "Moods", 0, "12", "03-05-2024 10:15", "2", "2011:10", "2012:8");
        saveList(session, "Evening light", 2, "0", "03-05-2024 18:00", "10", "10011:0");
        MainHistory history = history();
        // Option 1 is rename. The prompt's view is an EditText, and confirming it reopens the
        // history, which follow picks up.
        choose(history, 0, 0, 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Moods in May");
        confirm();
        history = (MainHistory) follow(100);
        assertEquals(Arrays.asList("03-05-2024", scan("Moods in May"), light("Evening light")), rows(days(history)));

        // Option 2 is delete. After confirming, only the light list remains, and both tables lose
        // the deleted list's rows.
        choose(history, 0, 0, 2);
        confirm();
        history = (MainHistory) follow(100);
        assertEquals(Arrays.asList("03-05-2024", light("Evening light")), rows(days(history)));
        DbHelperSession db = new DbHelperSession(app);
        assertEquals(0, count(db, "SELECT count(*) FROM session_list WHERE savelist_id = ?", String.valueOf(moods)));
        assertEquals(0, count(db, "SELECT count(*) FROM session_element WHERE savelist_id = ?", String.valueOf(moods)));
        assertEquals(1, count(db, "SELECT count(*) FROM session_list"));
    }

    @Test
    public void scanListShowsItsElementsTheirDescriptionsAndSharesTheReport() {
        client("Ann", "Lee", "ann@example.com");
        int moods = saveList(session, "Moods", 0, "12", "03-05-2024 10:15", "2", "2011:10", "2012:7", "2013:6");
        MainHistory history = history();
        choose(history, 0, 0, 0);
        MainHistorylv2 list = (MainHistorylv2) follow(100);
        // Takes the first three texts under the screen's root view: the list name, the scan-time
        // label with the total, and the saved date string.
        assertEquals(Arrays.asList("Moods", app.getString(R.string.scantime) + "12", "03-05-2024 10:15"),
                texts(list.findViewById(R.id.heading).getRootView()).subList(0, 3));
        ListView elements = list.findViewById(R.id.listview);
        // The highlight starts at the first count less sig (30) percent: 10 - 3 = 7.
        int[] colours = new int[3];
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            // Rows are built straight from the adapter, so the checks do not depend on which rows
            // the ListView has laid out.
            View row = elements.getAdapter().getView(i, null, elements);
            TextView name = row.findViewById(R.id.list);
            names[i] = name.getText() + " " + ((TextView) row.findViewById(R.id.num)).getText();
            colours[i] = name.getCurrentTextColor();
        }
        // Each row shows an element name and its count. With a cut of 7, counts 10 and 7 take the
        // accent colour and 6 takes the plain one.
        assertArrayEquals(new String[]{"Calm 10", "Courage 7", "Joy 6"}, names);
        int accent = Color.parseColor("#c8af7b");
        int plain = Color.parseColor("#4d4d4d");
        assertArrayEquals(new int[]{accent, accent, plain}, colours);

        // Tapping an element opens a popup whose first three texts are its name, its description
        // and its remedy.
        shadowOf(elements).performItemClick(0);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(Arrays.asList("Calm", "A settled mind.", "Breathe slowly and let the mind settle."),
                texts(popup.getContentView()).subList(0, 3));

        // imageButton2 shares only this list, so the report screen receives its id as the single
        // "toshare" entry.
        list.findViewById(R.id.imageButton2).performClick();
        Intent report = waitForIntent(100);
        assertEquals(MainHistoryReport.class.getName(), report.getComponent().getClassName());
        assertArrayEquals(new String[]{String.valueOf(moods)}, report.getStringArrayExtra("toshare"));
    }
}
