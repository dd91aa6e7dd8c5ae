/*
 * Covers the report selection screen reached from the history screen. The share test saves lists
 * for the current client, ticks them all and follows the intents from the selection screen to the
 * report screen and then to a share chooser, whose HTML text it checks. The delete test checks two
 * things: a delete with nothing ticked is refused, and deleting one ticked list removes its rows
 * from both session tables.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Picking saved lists for the report, deleting them, and the report handed to ACTION_SEND. */
public class HistoryReportTest extends HistoryCase {

    /**
     * Goes through MainLanding to the history screen, taps its imageButton4, and returns whatever
     * screen the next started intent opens.
     */
    private MainHistoryReportSelection selection() {
        history().findViewById(R.id.imageButton4).performClick();
        return (MainHistoryReportSelection) follow(100);
    }

    @Test
    public void shareBuildsTheHtmlReportOfTheTickedListsAndSendsIt() {
        client("Ann", "Lee", "ann@example.com");
        app.getSharedPreferences("clinic", 0).edit().putString("clinicname", "Light Centre")
                .putString("doctor", "Dr Vale").commit();
        // Only the two type 0 lists are offered for the report, as the expected titles show. The
        // type 2 list saved next is left out. The ids kept here are later compared with the
        // "toshare" extra.
        int moods = saveList(session, "Moods", 0, "12", "03-05-2024 10:15", "2", "2011:10", "2012:7", "2013:6");
        saveList(session, "Basic preset", 2, "1", "03-05-2024 11:00", "10", "10011:0");
        int household = saveList(session, "Household", 0, "10", "04-05-2024 09:00", "9", "9011:10", "9012:5");
        MainHistoryReportSelection selection = selection();
        assertEquals(Arrays.asList("Moods (03-05-2024)", "Household (04-05-2024)"), texts(selection.findViewById(R.id.listview)));
        // selectall ticks every row, so both ids are sent, in the order their rows are listed.
        selection.findViewById(R.id.selectall).performClick();
        selection.findViewById(R.id.imageButton4).performClick();
        Intent toReport = waitForIntent(100);
        assertArrayEquals(new String[]{String.valueOf(moods), String.valueOf(household)}, toReport.getStringArrayExtra("toshare"));

        // Opening the report screen is what builds the report. It then starts a chooser that wraps
        // an ACTION_SEND intent addressed to the client's email.
        open(toReport);
        Intent chooser = waitForIntent(100);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        assertArrayEquals(new String[]{"ann@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String report = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The client's name is printed last name first, built from the names passed to client.
        assertTrue(report, report.contains("Name: Lee Ann"));
        assertTrue(report, report.contains("Practitioner: Dr Vale"));
        assertTrue(report, report.contains("Clinic: Light Centre"));
        // Each list keeps the elements within sig (30) percent of its first count.
        assertTrue(report, report.contains("1. Calm") && report.contains("2. Courage") && !report.contains("Joy"));
        assertTrue(report, report.contains("Remedy: Breathe slowly and let the mind settle."));
        // The household list's counts of 10 and 5 get the same cut. The cut lies at 7, and 5 is
        // below it, so only the first element is listed.
        assertTrue(report, report.contains("1. Dust") && !report.contains("Mould"));
        // With a limit of -1, split keeps trailing empty parts, so the part count minus one is the
        // number of "-=Environment=-" headings, which must be exactly one.
        assertEquals(report, 1, report.split("-=Environment=-", -1).length - 1);
    }

    @Test
    public void deleteRemovesTheTickedListsAndNothingTickedIsRefused() {
        client("Ann", "Lee", "ann@example.com");
        int moods = saveList(session, "Moods", 0, "12", "03-05-2024 10:15", "2", "2011:10", "2012:7");
        saveList(session, "Household", 0, "10", "04-05-2024 09:00", "9", "9011:10", "9012:5");
        MainHistoryReportSelection selection = selection();
        // Share and delete are both tapped with nothing ticked. The toast checked comes from
        // delete, and neither tap may start a screen.
        selection.findViewById(R.id.imageButton4).performClick();
        selection.findViewById(R.id.imageButton3).performClick();
        assertEquals(app.getString(R.string.plzselectitem), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Row 0 is the first list shown. Confirming the delete must reopen the history, leaving
        // the other list as the only saved one.
        tick(selection, 0);
        selection.findViewById(R.id.imageButton3).performClick();
        confirm();
        assertEquals(MainHistory.class.getName(), waitForIntent(100).getComponent().getClassName());
        DbHelperSession db = new DbHelperSession(app);
        assertEquals(0, count(db, "SELECT count(*) FROM session_list WHERE savelist_id = ?", String.valueOf(moods)));
        assertEquals(0, count(db, "SELECT count(*) FROM session_element WHERE savelist_id = ?", String.valueOf(moods)));
        assertEquals(1, count(db, "SELECT count(*) FROM session_list"));
    }
}
