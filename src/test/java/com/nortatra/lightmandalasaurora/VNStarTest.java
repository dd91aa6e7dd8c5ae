package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Job 46: the VNStar's lists, manual, presets and players, from the tools screen. */
public class VNStarTest extends AppCase {
    private BluetoothDevice star;
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void vnstarBehindActivation() {
        activate("0");
        installDatabases();
        syncLibrary();
        newSession("Ann", "Lee");
        star = bond("nstar", "VN-1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @Test
    public void manualLightsAPresetMadeThereAndItPlaysToTheEnd() throws Exception {
        MainActivity home = start(MainActivity.class, null);
        home.findViewById(R.id.tool3).performClick();
        VNStarMain main = (VNStarMain) follow(1000);
        ListView lists = main.findViewById(R.id.listview);
        assertEquals("Head points", rowText(lists, 0));

        click(lists, 0);
        VNStarManual manual = (VNStarManual) follow(1000);
        connected();
        ListView elements = manual.findViewById(R.id.listview);
        click(elements, 0);
        // Long press: properties (the element has a description), light selection, near infrared.
        elements.getOnItemLongClickListener().onItemLongClick(elements, null, 1, 1);
        clickItem(1);
        clickItem(2);
        assertEquals("#01A1#03A2", sent(star, 300));

        // A preset of the manual's list: Temple, in violet.
        manual.findViewById(R.id.imageButton4).performClick();
        VNStarCreatePreset create = (VNStarCreatePreset) follow(1000);
        ((EditText) create.findViewById(R.id.elementcre)).setText("Temple violet");
        create.findViewById(R.id.select).performClick();
        clickItem(2);
        ListView picked = create.findViewById(R.id.listview);
        picked.getAdapter().getView(0, null, picked).findViewById(R.id.listname).performClick();
        clickItem(1);
        clickItem(1);
        create.findViewById(R.id.imageButton2).performClick();
        assertTrue(create.isFinishing());

        manual.findViewById(R.id.imageButton3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1500);
        assertEquals("#000000", sent(star, 300));
        idle(2000);
        main = (VNStarMain) follow(100);

        main.findViewById(R.id.imageButton4).performClick();
        VNStarPreset presets = (VNStarPreset) follow(100);
        ExpandableListView groups = presets.findViewById(R.id.listview);
        clickChild(groups, 1, 0);
        clickItem(0);
        ShadowBluetoothDevice.reset(); // the VNStar takes a new connection
        PlaymodeVNStar player = (PlaymodeVNStar) follow(100);
        playerConnected();
        player.findViewById(R.id.imageButton4).performClick();
        assertEquals("#02A3#000000", sent(star, 1500));
        // The end of the pass rings the app's own sound.
        assertTrue(played.contains(DataSource.toDataSource(app,
                Uri.parse("android.resource://com.nortatra.lightmandalasaurora/2131427330"))));

        // Auto play: the header (no repeat, no burst, no interval), each element with its seconds,
        // then the start.
        player.findViewById(R.id.imageButton6).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("I000#02A31S", sent(star, 3500));
    }

    private void connected() {
        assertTrue("not connected", waitFor(3000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    private void playerConnected() {
        assertTrue("not connected", waitFor(3000,
                () -> app.getString(R.string.connect).equals(ShadowToast.getTextOfLatestToast())));
    }

    private static void clickItem(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void clickChild(ExpandableListView groups, int group, int child) {
        groups.expandGroup(group);
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        groups.performItemClick(null, flat, child);
    }

    private static String rowText(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list)).getText().toString();
    }

    private static void click(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, i);
    }
}
