/*
 * Covers single-list scans, a biometric scan ended by the scanner, the back key during a scan, a
 * missing scanner, and the prescan of all groups with its return to the screen that asked. Every
 * test sets values in the setting preferences and opens a scan screen through connect. connect
 * opens the intent, waits for the latest dialog to close, then idles 2.1 seconds before the test
 * makes the bonded scanner send a message. The static connect, sum and text helpers are shared
 * with MScanMultiTest, and saved rows are checked in the session database against the session made
 * in setup.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Scanning one list and prescanning the groups with the scanner. */
public class MScanScanTest extends AppCase {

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
    public void scanOneListSeeTheResultAndSaveIt() throws Exception {
        settings().putInt("numscn", 6).commit();
        // List 601 in group 6 is Main centres, the name checked when the result is saved.
        Intent list = new Intent(app, MScanElementLevel.class).putExtra("list_id", "601").putExtra("group_id", "6");
        // imageButton2 on the element screen starts the scan of this list.
        start(MScanElementLevel.class, list).findViewById(R.id.imageButton2).performClick();
        connect(waitForIntent(100));
        deviceSays(scanner, "G");
        Intent done = waitForIntent(5000);
        assertEquals(MScanResult.class.getName(), done.getComponent().getClassName());
        // numscn 6: five picks, every one of them counted in the result.
        assertEquals(6, done.getIntExtra("time", 0));
        assertEquals(5, sum(done.getStringArrayExtra("index")));

        Activity result = open(done);
        // Here the scan-time label is followed by a space and then the value 6.
        assertEquals(app.getString(R.string.scantime) + " 6", text(result, R.id.scantime));
        // This test sets no scanoption, the result reads as a quick scan, and the saved row below
        // has scanoption 0.
        assertEquals(app.getString(R.string.quickscan), text(result, R.id.scanoption));
        ListView rows = result.findViewById(R.id.listview);
        // One row is shown for each entry in the result extra.
        assertEquals(done.getStringArrayExtra("result").length, rows.getAdapter().getCount());
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        // lastscan must begin with today's date in dd-MM-yyyy; the trailing % in LIKE accepts
        // whatever follows it.
        assertEquals(1, count(new DbHelperSession(app), "SELECT COUNT(*) FROM session_info WHERE session_id = ? AND lastscan LIKE ?", "" + session, today + "%"));

        result.findViewById(R.id.imageButton4).performClick();
        Activity save = follow(100);
        MScanBrowseTest.tick((ListView) save.findViewById(R.id.listview), 0);
        save.findViewById(R.id.imageButton2).performClick();
        DbHelperSession db = new DbHelperSession(app);
        // The save stores Main centres for this session with type 1, totalscan 6, scanoption 0 and
        // levelscan 0.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_list WHERE session_id = ? AND savelist_name = 'Main centres'"
                + " AND type = 1 AND totalscan = 6 AND scanoption = 0 AND levelscan = 0", "" + session));
        // The first result element is saved under list 601 and group 6.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM session_element WHERE element_id = ? AND list_id = 601 AND group_id = 6",
                done.getStringArrayExtra("result")[0]));
    }

    @Test
    public void biometricScanAtLevelOneEndsWhenTheScannerTurnsBlue() throws Exception {
        // scanoption 2 gives the biometric scan that the result label shows at the end, here at
        // level 1.
        settings().putInt("scanoption", 2).putInt("levelscan", 1).commit();
        Intent list = new Intent(app, MScanElementLevel.class).putExtra("list_id", "101").putExtra("group_id", "1");
        start(MScanElementLevel.class, list).findViewById(R.id.imageButton2).performClick();
        Activity scan = connect(waitForIntent(100));
        deviceSays(scanner, "G");
        // After G, the status text switching to the scanning string shows the picks have started.
        waitFor(1000, () -> app.getString(R.string.scanning).equals(text(scan, R.id.status)));
        // The picks run on a background thread: B is sent once some have been made.
        waitFor(5000, () -> (int) ReflectionHelpers.getField(scan, "i") > 1);
        deviceSays(scanner, "B");
        Intent done = waitForIntent(5000);
        assertEquals(MScanResult.class.getName(), done.getComponent().getClassName());
        // B ends the scan at whatever point it has reached, so only lower bounds are checked on
        // time and the result length.
        assertTrue(done.getIntExtra("time", 0) > 1);
        assertTrue(done.getStringArrayExtra("result").length > 0);
        assertEquals(app.getString(R.string.biometricscan), text(open(done), R.id.scanoption));
    }

    @Test
    public void backDuringAScanEndsItsPicks() throws Exception {
        settings().putInt("scanoption", 2).putInt("levelscan", 1).commit();
        Intent list = new Intent(app, MScanElementLevel.class).putExtra("list_id", "101").putExtra("group_id", "1");
        start(MScanElementLevel.class, list).findViewById(R.id.imageButton2).performClick();
        // The screen is built with a controller instead of open so the test can pause, stop and
        // destroy it after the back key.
        ActivityController<MScanProcess> controller = Robolectric.buildActivity(MScanProcess.class, waitForIntent(100)).setup();
        MScanProcess scan = controller.get();
        // This is the same wait as in connect, written out because the controller owns the
        // activity here.
        waitFor(5000, () -> !ShadowDialog.getLatestDialog().isShowing());
        idle(2100);
        deviceSays(scanner, "G");
        waitFor(5000, () -> (int) ReflectionHelpers.getField(scan, "i") > 1);
        scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key returns to the element screen within three seconds.
        assertEquals(MScanElementLevel.class.getName(), waitForIntent(3000).getComponent().getClassName());
        controller.pause().stop().destroy();
        // The picks stop with the screen, so the app's next background task gets its turn.
        CountDownLatch next = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this task counts down only after any
        // earlier task in it has finished; a true await within five seconds shows the picks no
        // longer hold it.
        AsyncTask.SERIAL_EXECUTOR.execute(next::countDown);
        assertTrue(next.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void withNoScannerStoredEachScanSendsTheUserToSettings() {
        // After a restart the stored name is read back from the settings file: its own String.
        settings().putString("mscan", new String("No device")).commit();
        // One intent for each of the three scan screens, each carrying the extras that screen
        // reads.
        Intent[] scans = {
                new Intent(app, MScanProcess.class).putExtra("list_id", "101").putExtra("group_id", "1")
                        .putExtra("elementsarr", new String[]{"1011", "1012", "1013"}),
                new Intent(app, MScanProcessMulti.class).putExtra("group_id", "1").putExtra("multilist", new String[]{"101", "102"}),
                new Intent(app, MScanProcessCombine.class).putExtra("group_id", "1").putExtra("group_name", "Organs")
                        .putExtra("combielement", new String[]{"1011", "1021"})};
        for (Intent scan : scans) {
            open(scan);
            // The idle lets the screen post its toast and start the settings screen before the
            // checks.
            idle(100);
            assertEquals(app.getString(R.string.setupdivce), ShadowToast.getTextOfLatestToast());
            assertEquals(MainSetting.class.getName(), waitForIntent(100).getComponent().getClassName());
        }
    }

    @Test
    public void prescanTheGroupsAndShowTheCountsOnTheMainScreen() throws Exception {
        settings().putInt("numscn", 31).commit();
        // imageButton4 on the scanner's main screen offers the prescan, and the positive button
        // below accepts it.
        start(MScanMain.class, null).findViewById(R.id.imageButton4).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent prescan = waitForIntent(100);
        // All fourteen groups are sent to be prescanned.
        assertEquals(14, prescan.getStringArrayExtra("listtoprea").length);
        connect(prescan);
        deviceSays(scanner, "G");
        Intent back = waitForIntent(5000);
        assertEquals(MScanMain.class.getName(), back.getComponent().getClassName());
        String[] groups = back.getStringArrayExtra("list");
        String[] counts = back.getStringArrayExtra("index");
        // Thirty picks over fourteen groups: every pick is counted.
        assertEquals(30, sum(counts));

        Activity main = open(back);
        ListView rows = main.findViewById(R.id.listview);
        assertEquals(groups.length, rows.getAdapter().getCount());
        // The num column of row 0 shows the count from slot 0 of the index extra exactly as sent.
        assertEquals(counts[0], ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.num)).getText().toString());
        // After a prescan, the library box is hidden and text4 offers a reset.
        assertEquals(View.GONE, main.findViewById(R.id.clibrary).getVisibility());
        assertEquals(app.getString(R.string.reset), text(main, R.id.text4));
    }

    @Test
    public void prescanReturnsToTheMainScreenOfTheDeviceThatAsked() throws Exception {
        // Each row gives the actreturn value, the lightalver value and the simple name of the
        // screen the prescan must return to; mlight goes to one of two screens depending on
        // lightalver 0 or 1.
        String[][] returns = {{"mlight", "0", "LightAlMain"}, {"mlight", "1", "LightAlMainFreq"}, {"nstar", "0", "VNStarMain"},
                {"wstar", "0", "RStarMain"}, {"lpanel", "0", "LPanelMain"}, {"mwand", "0", "MWandMain"}};
        for (String[] r : returns) {
            // lightalver is written for every row, although only the two mlight rows differ.
            settings().putInt("lightalver", Integer.parseInt(r[1])).commit();
            ShadowBluetoothDevice.reset(); // a new link for each screen
            connect(new Intent(app, MScanPrescangroup.class).putExtra("actreturn", r[0])
                    .putExtra("listtoprea", new String[]{"10", "11"}));
            deviceSays(scanner, "G");
            Intent back = waitForIntent(5000);
            // The device name is the failure message, so a wrong route points to its row.
            assertEquals(r[0], "com.nortatra.lightmandalasaurora." + r[2], back.getComponent().getClassName());
            // The returned intent must carry pre set to 1.
            assertEquals(1, back.getIntExtra("pre", 0));
        }
    }

    /** Builds the scan screen and waits until it is connected and listens to the scanner. */
    static Activity connect(AppCase test, Intent intent) {
        Activity scan = test.open(intent);
        // The latest dialog closing is taken as the link being up; the 2.1-second idle then gives
        // the screen time before the test sends G.
        test.waitFor(5000, () -> !ShadowDialog.getLatestDialog().isShowing());
        test.idle(2100);
        return scan;
    }

    private Activity connect(Intent intent) {
        return connect(this, intent);
    }

    private SharedPreferences.Editor settings() {
        return app.getSharedPreferences("setting", 0).edit();
    }

    /**
     * Parses each count as an int and adds them; an empty array gives 0, a non-numeric entry
     * throws NumberFormatException, and for example {"3","0","2"} gives 5.
     */
    static int sum(String[] counts) {
        int total = 0;
        for (String c : counts) {
            total += Integer.parseInt(c);
        }
        return total;
    }

    /**
     * Casts the view to TextView, so an id for any other kind of view throws ClassCastException.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
