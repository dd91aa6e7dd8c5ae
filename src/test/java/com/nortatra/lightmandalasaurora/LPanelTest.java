package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 42: the light panel's main list, prescan results, manual and custom manual screens. */
public class LPanelTest extends AppCase {
    private BluetoothDevice panel;

    @Before
    public void panelBehindActivation() {
        activate("0");
        installDatabases();
        syncLibrary();
        newSession("Ann", "Lee");
        panel = bond("lpanel", "LP-1");
    }

    @Test
    public void mainListsFrequencyListsAndManualSendsElements() throws Exception {
        MainActivity home = start(MainActivity.class, null);
        home.findViewById(R.id.tool5).performClick();
        LPanelMain main = (LPanelMain) follow(1000);
        ListView lists = main.findViewById(R.id.listview);
        assertEquals(2, lists.getAdapter().getCount());
        assertEquals("Tone scale", rowText(lists, 0));

        click(lists, 0);
        LPanelManual manual = (LPanelManual) follow(1000);
        connected();
        ListView elements = manual.findViewById(R.id.listview);
        click(elements, 0);
        assertEquals("B396,", sent(panel, 300));
        // The long press opens the properties (the element has a description), then the light
        // selection: the laser panel.
        elements.getOnItemLongClickListener().onItemLongClick(elements, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        manual.findViewById(R.id.imageButton7).performClick();
        assertEquals("L417,A", sent(panel, 300));

        manual.findViewById(R.id.imageButton3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1500);
        assertEquals("B0,", sent(panel, 300));
        idle(2000);
        assertEquals(LPanelMain.class.getName(), waitForIntent(100).getComponent().getClassName());
    }

    @Test
    public void prescanScoresSurviveAVisitToTheManual() {
        // As MScanPrescangroup leaves them: list ids ranked, with their scores.
        Intent prescan = new Intent(app, LPanelMain.class).putExtra("pre", 1)
                .putExtra("list", new String[]{"1102", "1101"}).putExtra("index", new String[]{"80", "20"});
        LPanelMain main = start(LPanelMain.class, prescan);
        ListView lists = main.findViewById(R.id.listview);
        assertEquals("Brain waves (80)", rowText(lists, 0));

        click(lists, 1);
        LPanelManual manual = (LPanelManual) follow(1000);
        connected();
        manual.findViewById(R.id.imageButton3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(2000);
        main = (LPanelMain) follow(100);
        lists = main.findViewById(R.id.listview);
        assertEquals("Brain waves (80)", rowText(lists, 0));
        assertEquals("Tone scale (20)", rowText(lists, 1));
    }

    @Test
    public void customManualSendsTheTypedFrequencyInItsMode() throws Exception {
        LPanelMain main = start(LPanelMain.class, null);
        main.findViewById(R.id.imageButton4).performClick();
        LPanelCustomManual custom = (LPanelCustomManual) follow(1000);
        connected();
        ((EditText) custom.findViewById(R.id.freq)).setText("528");
        Spinner mode = custom.findViewById(R.id.listselector);
        mode.setSelection(1);
        idle(100);
        custom.findViewById(R.id.imageButton5).performClick();
        ((EditText) custom.findViewById(R.id.freq)).setText("20000");
        custom.findViewById(R.id.imageButton5).performClick();
        custom.findViewById(R.id.imageButton2).performClick();
        assertEquals("E528,B5000,B0,", sent(panel, 300));
        assertTrue(custom.isFinishing());
    }

    /** The screen's loading dialog closes once the panel is connected. */
    private void connected() {
        assertTrue("not connected", waitFor(3000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    private static String rowText(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list)).getText().toString();
    }

    private static void click(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, i);
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
