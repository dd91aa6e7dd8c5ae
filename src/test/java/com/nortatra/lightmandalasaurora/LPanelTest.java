/*
 * Drives the light panel screens under Robolectric, from the home tool button to the list screen,
 * into the manual screen and back, and checks the text the panel receives after each action. The
 * prescan test starts the list screen with ranked list ids and scores as extras. It then checks
 * that the scores still label the rows after a round trip through the manual screen. Each manual
 * test calls connected() to wait for the loading dialog to close before it presses any send
 * button.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The light panel's main list, prescan results, manual and custom manual screens. */
public class LPanelTest extends LPanelCase {

    @Test
    public void mainListsFrequencyListsAndManualSendsElements() throws Exception {
        MainActivity home = start(MainActivity.class, null);
        home.findViewById(R.id.tool5).performClick();
        LPanelMain main = (LPanelMain) follow(1000);
        ListView lists = main.findViewById(R.id.listview);
        // Two lists come from the installed data; row 0's text is the first list's name, without a
        // score when no prescan extras are given.
        assertEquals(2, lists.getAdapter().getCount());
        assertEquals("Tone scale", rowText(lists, 0));

        click(lists, 0);
        LPanelManual manual = (LPanelManual) follow(1000);
        connected();
        ListView elements = manual.findViewById(R.id.listview);
        click(elements, 0);
        // Tapping the first element sends it at once; sentUntil waits up to 2000 ms for the
        // expected text.
        assertEquals("B396,", sentUntil("B396,", 2000));
        // The long press opens the properties (the element has a description), then the light
        // selection: the laser panel.
        longClick(elements, 1);
        latestDialog().clickOnItem(1);
        latestDialog().clickOnItem(2);
        manual.findViewById(R.id.imageButton7).performClick();
        assertEquals("L417,A", sentUntil("L417,A", 2000));

        manual.findViewById(R.id.imageButton3).performClick();
        // Taking the negative button on the leave dialog still ends with a B0, send. About two
        // seconds later the list screen is started again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1500);
        assertEquals("B0,", sentUntil("B0,", 2000));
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

        // Row 1 is list 1101, the "Tone scale (20)" row, which opens in the manual screen.
        click(lists, 1);
        LPanelManual manual = (LPanelManual) follow(1000);
        connected();
        // Back asks keep or discard as the panel button does, and leaves the choice to it.
        manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(manual.isFinishing());
        // The panel button's dialog is confirmed here; after 2 s the list screen returns with both
        // rows and their scores unchanged.
        manual.findViewById(R.id.imageButton3).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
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
        ((EditText) custom.findViewById(R.id.freq)).setText("");
        custom.findViewById(R.id.imageButton5).performClick();
        ((EditText) custom.findViewById(R.id.freq)).setText("528");
        Spinner mode = custom.findViewById(R.id.listselector);
        // Spinner selection callbacks are posted, so idle(100) lets mode 1 take effect before the
        // next press.
        mode.setSelection(1);
        idle(100);
        custom.findViewById(R.id.imageButton5).performClick();
        ((EditText) custom.findViewById(R.id.freq)).setText("20000");
        custom.findViewById(R.id.imageButton5).performClick();
        // imageButton2 closes the screen; the assertion expects exactly the three comma-ended
        // sends, in this order.
        custom.findViewById(R.id.imageButton2).performClick();
        assertEquals("E528,B5000,B0,", sentUntil("E528,B5000,B0,", 2000));
        assertTrue(custom.isFinishing());
    }

    /** The manual screens' loading dialog closes once the panel is connected. */
    private void connected() {
        // Passes once the latest dialog stops showing within 5000 ms, and fails with "not
        // connected" otherwise.
        assertTrue("not connected", waitFor(5000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }
}
