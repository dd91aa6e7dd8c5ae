package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 22 to 25: the light device's main list, manual light, preset creation and preset list. */
public class LightAlTest extends AppCase {
    private BluetoothDevice light;

    /** Behind activation, with the light stored, a synced library, a client and the light set. */
    private void lightReady(int lightalver) {
        activate("0");
        installDatabases();
        syncLibrary();
        newSession("Ann", "Lee");
        app.getSharedPreferences("setting", 0).edit().putInt("lightalver", lightalver).commit();
        light = bond("mlight", "MLIGHT-1");
    }

    /** MainActivity's light tool (the storage permissions it asks for were granted before). */
    private Activity lightTool() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(MainActivity.class, null).findViewById(R.id.tool4).performClick();
        return follow(1000);
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.listview);
    }

    private static TextView row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.list);
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void pressDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(100);
    }

    /** Waits for the screen's loading dialog to close: the device is connected. */
    private void connected() {
        assertTrue("not connected", waitFor(5000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void mainListsGroupTenAndShowsPrescanResultsGreyed() throws Exception {
        lightReady(0);
        BluetoothDevice scanner = bond("mscan", "MSCAN-1");
        app.getSharedPreferences("setting", 0).edit().putInt("numscn", 64).putInt("sig", 99).commit();
        Activity main = lightTool();
        assertEquals(LightAlMain.class, main.getClass());
        assertEquals(2, list(main).getCount());
        assertEquals("Basic colours", row(list(main), 0).getText().toString());
        assertEquals("Soft colours", row(list(main), 1).getText().toString());

        main.findViewById(R.id.imageButton3).performClick();
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        Activity prescan = follow(1000);
        assertEquals(MScanPrescangroup.class, prescan.getClass());
        connected();
        idle(2100);
        deviceSays(scanner, "G");
        Intent back = waitForIntent(10000);
        assertEquals(back.getComponent() + "", 1, back.getIntExtra("pre", 0));
        Activity result = open(back);
        assertEquals(LightAlMain.class, result.getClass());
        // 63 draws over the two lists: the first row has the higher score, the second is greyed
        // (at or below 99% of the first).
        String top = row(list(result), 0).getText().toString();
        String second = row(list(result), 1).getText().toString();
        assertTrue(top, top.matches("(Basic|Soft) colours \\(\\d+\\)"));
        assertTrue(second, second.matches("(Basic|Soft) colours \\(\\d+\\)"));
        assertEquals(Color.parseColor("#c8af7b"), row(list(result), 0).getCurrentTextColor());
        assertEquals(Color.parseColor("#4d4d4d"), row(list(result), 1).getCurrentTextColor());

        result.findViewById(R.id.imageButton3).performClick();
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        Activity reset = follow(1000);
        assertEquals(LightAlMain.class, reset.getClass());
        assertEquals("Basic colours", row(list(reset), 0).getText().toString());
    }

    @Test
    public void manualSendsTheTappedColourAndDiscardTurnsTheLightOff() throws Exception {
        lightReady(0);
        click(list(lightTool()), 0);
        Activity manual = follow(1000);
        assertEquals(LightAlManual.class, manual.getClass());
        connected();
        click(list(manual), 0);
        assertEquals("H#FF0000", sent(light, 500));
        manual.findViewById(R.id.imageButton3).performClick();
        pressDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("H#000000", sent(light, 500));
        idle(4000);
        assertEquals(LightAlMain.class.getName(), waitForIntent(1000).getComponent().getClassName());
    }

    @Test
    public void freqManualSendsColourAndFrequencyAndKeepLeavesTheLightOn() throws Exception {
        lightReady(1);
        Activity main = lightTool();
        assertEquals(LightAlMainFreq.class, main.getClass());
        click(list(main), 0);
        Activity manual = follow(1000);
        assertEquals(LightAlManualFreq.class, manual.getClass());
        connected();
        click(list(manual), 1);
        assertEquals("J#00FF007.83", sent(light, 500));
        manual.findViewById(R.id.imageButton3).performClick();
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        idle(2000);
        assertEquals(LightAlMainFreq.class.getName(), waitForIntent(1000).getComponent().getClassName());
        assertEquals("", sent(light, 200));
    }

    @Test
    public void manualReturnsThePrescanScoresToMain() throws Exception {
        lightReady(0);
        // What the prescan hands LightAlMain: the lists by score, and the scores.
        Intent prescanned = new Intent(app, LightAlMain.class).putExtra("pre", 1)
                .putExtra("list", new String[]{"1002", "1001"}).putExtra("index", new String[]{"40", "11"});
        Activity main = start(LightAlMain.class, prescanned);
        click(list(main), 0);
        Activity manual = follow(1000);
        connected();
        manual.findViewById(R.id.imageButton3).performClick();
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        idle(2000);
        Activity back = follow(1000);
        assertEquals(LightAlMain.class, back.getClass());
        assertEquals("Soft colours (40)", row(list(back), 0).getText().toString());
        assertEquals("Basic colours (11)", row(list(back), 1).getText().toString());
        assertEquals(Color.parseColor("#4d4d4d"), row(list(back), 1).getCurrentTextColor());
    }
}
