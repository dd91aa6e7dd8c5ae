/*
 * Exercises each device's received box: its list, the info popup, saving an entry into the current
 * session, deleting, a missing network, a server that can't be reached or gives a page that is not
 * the service's reply, and a server that holds its replies. sentByAFriend posts a preset straight
 * to the server, so box 100001 holds two entries before the screen opens. The box fetches its list
 * on its own thread, so every look at the list follows loaded.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each device's received box (*ReceivedBox). */
public class ReceivedBoxTest extends OnlineCase {

    public ReceivedBoxTest(Device device) {
        super(device);
    }

    @Test
    public void infoSaveIntoTheSessionAndDelete() throws Exception {
        int session = ready();
        // Must come after ready() and before the box opens, since the box fetches its list when it
        // starts.
        sentByAFriend();
        // imageButton7 of the online screen starts the box.
        Activity box = loaded(go(openOnline(), R.id.imageButton7));
        assertEquals("100001", text(box, R.id.inboxnum));
        ExpandableListView list = box.findViewById(R.id.listview);
        // The friend's preset is listed before the entry the box already holds for this device
        // type.
        assertEquals(Arrays.asList("From a friend", d.inbox), names(list));
        // Info, then save: into the session, and gone from the box.
        click(list, d.inbox);
        pick(0);
        View popup = popup();
        assertEquals(d.inbox, text(popup, R.id.txtView));
        assertEquals("Second Clinic", text(popup, R.id.rem));
        assertEquals(d.inboxElements, ((ListView) popup.findViewById(R.id.listview5)).getAdapter().getCount());
        popup.findViewById(R.id.btn_download_popup).performClick();
        assertEquals(d.inbox + app.getString(R.string.generated), ShadowToast.getTextOfLatestToast());
        // saved gives {lists so named in the session with this type, their elements in the
        // device's group}, so one list with all its elements.
        assertArrayEquals(new int[]{1, d.inboxElements}, saved(session, d.inbox));
        // Saving starts the box again; the saved entry is gone from the fresh list.
        list = loaded(follow(1000)).findViewById(R.id.listview);
        assertEquals(Collections.singletonList("From a friend"), names(list));
        // Delete.
        click(list, "From a friend");
        pick(1);
        confirm();
        assertToast("From a friend " + app.getString(R.string.isdelete));
        assertEquals(Collections.emptyList(), names(loaded(follow(1000)).findViewById(R.id.listview)));
    }

    @Test
    public void withoutNetworkGoesToTheDevicesOnlinePresets() {
        activate("0");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Without a network the box falls back to the device's OnlinePreset screen, unlike that
        // screen, which falls back to the presets screen.
        start(d.screen("ReceivedBox"), null);
        assertToast(app.getString(R.string.cannotconnectserver));
        assertEquals(d.screen("OnlinePreset").getName(), waitForIntent(1000).getComponent().getClassName());
    }

    @Test
    public void aBoxThatCannotBeFetchedOpensEmpty() throws Exception {
        activate("0");
        Activity box = startWithoutServer(d.screen("ReceivedBox"));
        assertEquals(Collections.emptyList(), names(box.findViewById(R.id.listview)));
        // A page that is not the service's reply, as a busy network may give.
        box = startAnswered("<html>Service unavailable</html>", d.screen("ReceivedBox"));
        assertEquals(Collections.emptyList(), names(box.findViewById(R.id.listview)));
    }

    @Test
    public void aSlowServerLeavesTheBoxResponsive() throws Exception {
        ready();
        Activity box = loaded(go(openOnline(), R.id.imageButton7));
        // asked reaches zero only when both the info request and the reopened box's request have
        // come in; answer holds the replies until it is counted down.
        CountDownLatch asked = new CountDownLatch(2);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = heldServer(asked, answer);
        try {
            // Info hands its request on, and so does opening the box again: neither waits.
            click(box.findViewById(R.id.listview), d.inbox);
            pick(0);
            Activity again = start(d.screen("ReceivedBox"), null);
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            // No popup yet, and the new box's loading dialog is still showing: both waited on the
            // server without holding up the test's thread.
            assertNull(shadowOf(app).getLatestPopupWindow());
            assertTrue(((Dialog) ReflectionHelpers.getField(again, "dialog")).isShowing());
            // Once the replies are let go, the test expects the cannot-connect toast and an empty
            // box.
            answer.countDown();
            assertToast(app.getString(R.string.cannotconnectserver));
            assertEquals(Collections.emptyList(), names(loaded(again).findViewById(R.id.listview)));
        } finally {
            // Restores the address and stops the held server even when an assertion fails.
            System.setProperty("server.url", server.url());
            slow.stop(0);
        }
    }

    /** Another user sends this device a preset, to box 100001. */
    private void sentByAFriend() throws Exception {
        // The element lists go as JSON strings inside the object; min, sec and color have two
        // entries each, matching the two elements and lasers of every device.
        JSONObject preset = new JSONObject()
                .put("boxid", "100001").put("owner", "Third Clinic").put("presetname", "From a friend")
                .put("presetdate", "21-04-2024 10:00").put("presetdes", "A gift.").put("type", d.type)
                .put("elementid", new JSONArray(Arrays.asList(d.elements)).toString())
                .put("elementmin", new JSONArray(Arrays.asList("1", "1")).toString())
                .put("elementsec", new JSONArray(Arrays.asList("0", "0")).toString())
                .put("elementlaser", new JSONArray(Arrays.asList(d.lasers)).toString())
                .put("elementcolor", new JSONArray(Arrays.asList("#FF0000", "#FF0000")).toString());
        // Posting straight to the endpoint puts the preset in the box without going through any
        // screen.
        RequestHandler.sendPost(server.url() + "/receivedbox/sendpreset.php", preset);
    }
}
