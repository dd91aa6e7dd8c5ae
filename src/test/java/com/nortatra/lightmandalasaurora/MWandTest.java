package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 33-35: the wand's main list and prescan results, manual play, custom manual, sweep. */
public class MWandTest extends WandCase {

    @Test
    public void mainListsPrescanResultsAndManualSendsTheElementCommands() throws Exception {
        ready(1);
        BluetoothDevice scanner = bond("mscan", "Scan-1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = start(MainActivity.class, null);
        home.findViewById(R.id.tool7).performClick();
        MWandMain main = (MWandMain) follow(1000);
        ListView lists = main.findViewById(R.id.listview);
        assertEquals(2, lists.getAdapter().getCount());
        assertEquals("Relaxation", rowText(lists, 0, R.id.list));

        // The scan button's prescan over the wand lists returns its scores to MWandMain.
        main.findViewById(R.id.imageButton3).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        follow(1000);
        connected();
        idle(2100);
        deviceSays(scanner, "G");
        Intent result = waitForIntent(5000);
        String[] index = result.getStringArrayExtra("index");
        main = (MWandMain) open(result);
        lists = main.findViewById(R.id.listview);
        assertEquals(index.length, lists.getAdapter().getCount());
        assertTrue(rowText(lists, 0, R.id.list).endsWith("(" + index[0] + ")"));

        // A result opens MWandManual: a row sends its frequency then the colour, Z1/Z5 toggle red.
        nextLink();
        clickRow(lists, 0);
        MWandManual manual = (MWandManual) follow(1000);
        connected();
        ListView elements = manual.findViewById(R.id.listview);
        String freq = rowText(elements, 0, R.id.num);
        clickRow(elements, 0);
        idle(200);
        assertEquals("Y" + freq + "H#000000", sent(wand, 200));
        manual.findViewById(R.id.btnfunc1).performClick();
        assertEquals("Z1", sent(wand, 700));
        manual.findViewById(R.id.btnfunc1).performClick();
        assertEquals("Z5", sent(wand, 100));

        // Leaving with discard turns the wand off and shows the same scores again.
        manual.findViewById(R.id.imageButton2).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("C15$0%#000000;", sent(wand, 100));
        idle(3600);
        Intent back = waitForIntent(1000);
        assertEquals(MWandMain.class.getName(), back.getComponent().getClassName());
        assertArrayEquals(index, back.getStringArrayExtra("index"));
    }

    private String frequencies() {
        return rows(new DbHelperMWand(app), "SELECT list_freq, list_name, list_des, temp1 FROM frequencylist");
    }

    @Test
    public void customManualSendsTypedValuesAndKeepsTheFrequencyList() throws Exception {
        ready(2);
        MWandMain main = start(MWandMain.class, null);
        assertEquals(app.getString(R.string.mwandori), ((TextView) main.findViewById(R.id.heading)).getText().toString());
        // mwandac 2 opens the custom manual at once, without the manual/dimensional choice.
        main.findViewById(R.id.imageButton4).performClick();
        MWandCustomManual manual = (MWandCustomManual) follow(1000);
        connected();
        assertEquals("C15$0%#000000;", sent(wand, 100));
        assertEquals(View.GONE, manual.findViewById(R.id.frebarsel).getVisibility());

        ((EditText) manual.findViewById(R.id.freq)).setText("528");
        assertEquals("Y528", sent(wand, 1300));
        ((EditText) manual.findViewById(R.id.showred)).setText("255");
        assertTrue(sent(wand, 1300).matches("(H#FF0000)+"));

        // Saved with the typed frequency and colour, then selected, which plays it.
        manual.findViewById(R.id.save).performClick();
        field(1).setText("Solfeggio");
        field(5).setText("Tone");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("528 Solfeggio Tone #FF0000;", frequencies());
        assertEquals(View.VISIBLE, manual.findViewById(R.id.frebarsel).getVisibility());
        assertEquals("Y528", sent(wand, 1300));
        idle(2100);
        assertTrue(sent(wand, 700).matches("(H#FF0000)+"));

        // A second one is saved, edited (two decimals kept) and deleted.
        manual.findViewById(R.id.save).performClick();
        field(1).setText("Verdi");
        field(3).setText("432");
        press(DialogInterface.BUTTON_POSITIVE);
        manual.findViewById(R.id.editfre).performClick();
        field(3).setText("7.8312");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("528 Solfeggio Tone #FF0000;7.83 Verdi  #FF0000;", frequencies());
        manual.findViewById(R.id.delfre).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("528 Solfeggio Tone #FF0000;", frequencies());
    }

    @Test
    public void dimensionalSweepSendsFromStartByStepUntilReset() throws Exception {
        ready(1);
        MWandMain main = start(MWandMain.class, null);
        main.findViewById(R.id.imageButton4).performClick();
        choose(1);
        MWandDimentionalFrequency sweep = (MWandDimentionalFrequency) follow(1000);
        connected();
        assertEquals("C15$0%#000000;", sent(wand, 100));

        // A stored range fills start, end and step; a step of 0 is refused.
        ((Spinner) sweep.findViewById(R.id.dimenspin)).setSelection(1);
        EditText step = sweep.findViewById(R.id.freq2);
        assertEquals("0.5", step.getText().toString());
        step.setText("0");
        sweep.findViewById(R.id.imageButton3).performClick();
        assertEquals(app.getString(R.string.checkval), ShadowToast.getTextOfLatestToast());
        step.setText("0.5");

        sweep.findViewById(R.id.imageButton3).performClick();
        assertEquals("Y1Y1.5", sent(wand, 1400));
        // The toggles wait while the sweep runs.
        sweep.findViewById(R.id.btnfunc1).performClick();
        assertEquals(app.getString(R.string.sweepinpro), ShadowToast.getTextOfLatestToast());
        sweep.findViewById(R.id.imageButton3).performClick();
        assertTrue(sent(wand, 100).matches("(Y2)?C15\\$0%#000000;"));
        assertEquals("", sent(wand, 1200));
    }
}
