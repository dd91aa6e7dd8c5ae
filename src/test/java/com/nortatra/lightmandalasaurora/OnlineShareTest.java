/*
 * Runs once for each device from the shared parameter list. The first test publishes a session
 * preset from the device's shared screen and sends it to a box by its number. It then checks the
 * preset online among the owner's presets and in the receiving user's box. The second test points
 * server.url at a port on the loopback address while the shared screen is already open, and
 * expects the cannot-connect toast. ready() must run before sessionPreset, since it returns the
 * session the preset is saved into.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Sharing a session preset from each device's *OnlineMyShared. */
public class OnlineShareTest extends OnlineCase {

    public OnlineShareTest(Device device) {
        super(device);
    }

    @Test
    public void publishAndSendToAnotherUsersBox() {
        int session = ready();
        sessionPreset(session, "Evening set", "Made for the evening.");
        // openOnline goes through the device's presets screen; on the online screen imageButton6
        // starts the shared screen, which follow picks up.
        Activity shared = go(openOnline(), R.id.imageButton6);
        ExpandableListView list = shared.findViewById(R.id.listview);
        // Publish.
        click(list, "Evening set");
        // Item 0 of the row's menu publishes; assertToast waits, since the reply comes on its own
        // thread.
        pick(0);
        assertToast("Evening set " + app.getString(R.string.isshare));
        // Send: an unknown box is refused, another user's box takes it.
        click(list, "Evening set");
        pick(1);
        // The unknown box 999999 must give wrongboxid; the retry to 100002 is answered with a
        // toast naming that box's owner.
        box("999999");
        assertToast(app.getString(R.string.wrongboxid));
        click(list, "Evening set");
        pick(1);
        box("100002");
        assertToast(app.getString(R.string.send) + " to Second Clinic");
        // The published preset is among mine online, with its description and elements.
        Activity online = loaded(go(shared, R.id.imageButton6));
        // The owner box refetches the list, so loaded must wait again before reading it.
        online.findViewById(R.id.owner).performClick();
        loaded(online);
        ExpandableListView mine = online.findViewById(R.id.listview);
        // The new preset is listed before the device's own one.
        assertEquals(Arrays.asList("Evening set", d.own), names(mine));
        click(mine, "Evening set");
        pick(0);
        View popup = popup();
        assertEquals("Made for the evening.", text(popup, R.id.des));
        assertEquals(d.elements.length, ((ListView) popup.findViewById(R.id.listview5)).getAdapter().getCount());
        // The other user's received box holds what was sent.
        app.getSharedPreferences("serialnum", 0).edit().putString("activatecode", "DEMO-0002").commit();
        Activity box = loaded(start(d.screen("ReceivedBox"), null));
        assertEquals("100002", text(box, R.id.inboxnum));
        assertEquals(app.getString(R.string.ownertop) + "Demo Centre",
                row(box.findViewById(R.id.listview), "Evening set", R.id.owner));
    }

    @Test
    public void withoutServerSharingCannotConnect() {
        activate("0");
        installDatabases();
        sessionPreset(newSession("Ann", "Lee"), "Evening set", "Made for the evening.");
        Activity shared = start(d.screen("OnlineMyShared"), null);
        // The URL is changed only after the screen has started, so only the publish request goes
        // to it; finally restores it for the next tests.
        System.setProperty("server.url", "http://127.0.0.1:1");
        try {
            click(shared.findViewById(R.id.listview), "Evening set");
            pick(0);
            assertToast(app.getString(R.string.cannotconnectserver));
        } finally {
            System.setProperty("server.url", server.url());
        }
    }

    /** Types the box number into the send dialog and sends. */
    private void box(String number) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(number);
        confirm();
    }
}
