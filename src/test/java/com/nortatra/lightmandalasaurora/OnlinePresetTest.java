package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each device's online presets (*OnlinePreset) against the stand-in web service. */
public class OnlinePresetTest extends OnlineCase {

    public OnlinePresetTest(Device device) {
        super(device);
    }

    @Test
    public void browseDownloadIntoTheSessionAndDeleteOwn() {
        int session = ready();
        Activity online = openOnline();
        ExpandableListView grouped = online.findViewById(R.id.listview);
        ListView flat = online.findViewById(R.id.listview2);
        // Newest first, by date.
        assertEquals(Arrays.asList(d.own, d.other), names(grouped));
        // Top downloads: the most downloaded first.
        tap(online, R.id.topdownload);
        assertEquals(Arrays.asList(d.other, d.own), rows(flat, R.id.preset));
        // Mine: the presets whose owner id is this activation code.
        tap(online, R.id.owner);
        assertEquals(Collections.singletonList(d.own), names(grouped));
        // Search, then the info popup of what is found.
        tap(online, R.id.csearch);
        ((EditText) online.findViewById(R.id.search)).setText(d.other.substring(0, 6));
        waitFor(2000, () -> flat.getAdapter().getCount() == 1);
        flat.performItemClick(null, 0, 0);
        View popup = popup();
        assertEquals(d.other, text(popup, R.id.txtView));
        assertEquals("Second Clinic", text(popup, R.id.rem));
        assertEquals(d.otherElements, ((ListView) popup.findViewById(R.id.listview5)).getAdapter().getCount());
        String downloads = text(popup, R.id.downt);
        // Download: saved into the current session with its elements, counted by the server.
        popup.findViewById(R.id.btn_download_popup).performClick();
        assertEquals(d.other + app.getString(R.string.generated), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[]{1, d.otherElements}, saved(session, d.other));
        tap(online, R.id.csearch);
        assertEquals(app.getString(R.string.downloadtop) + (Integer.parseInt(downloads) + 1),
                row(grouped, d.other, R.id.download));
        // Delete own, from the owner view's menu; the screen reopens without it.
        tap(online, R.id.owner);
        click(grouped, d.own);
        pick(1);
        confirm();
        assertEquals(d.own + " " + app.getString(R.string.isdelete), ShadowToast.getTextOfLatestToast());
        Activity reopened = loaded(follow(1000));
        assertEquals(Collections.singletonList(d.other), names(reopened.findViewById(R.id.listview)));
    }

    /** Taps a check box of the screen, and waits for the list it fetches. */
    private void tap(Activity online, int box) {
        online.findViewById(box).performClick();
        loaded(online);
    }

    @Test
    public void aCatalogueThatCannotBeFetchedOpensEmpty() throws Exception {
        activate("0");
        Activity online = startWithoutServer(d.screen("OnlinePreset"));
        assertEquals(Collections.emptyList(), names(online.findViewById(R.id.listview)));
        // A page that is not the service's reply, as a busy network may give.
        online = startAnswered("<html>Service unavailable</html>", d.screen("OnlinePreset"));
        assertEquals(Collections.emptyList(), names(online.findViewById(R.id.listview)));
    }

    @Test
    public void aSlowServerLeavesTheOnlineScreensResponsive() throws Exception {
        activate("0");
        installDatabases();
        sessionPreset(newSession("Ann", "Lee"), "Evening set", "Made for the evening.");
        CountDownLatch asked = new CountDownLatch(2);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = heldServer(asked, answer);
        try {
            // The screen is up while its catalogue is still on the way.
            Activity online = start(d.screen("OnlinePreset"), null);
            assertTrue(((Dialog) ReflectionHelpers.getField(online, "dialog")).isShowing());
            // Publishing hands the request on and leaves the screen to the user.
            Activity shared = start(d.screen("OnlineMyShared"), null);
            int toasts = ShadowToast.shownToastCount();
            click(shared.findViewById(R.id.listview), "Evening set");
            pick(0);
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            assertEquals(toasts, ShadowToast.shownToastCount());
            answer.countDown();
            assertToast(app.getString(R.string.cannotconnectserver));
            loaded(online);
        } finally {
            System.setProperty("server.url", server.url());
            slow.stop(0);
        }
    }

    @Test
    public void withoutNetworkGoesBackToThePresets() {
        activate("0");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(d.screen("OnlinePreset"), null);
        assertEquals(app.getString(R.string.cannotconnectserver), ShadowToast.getTextOfLatestToast());
        assertEquals(Device.named(d.presets).getName(), waitForIntent(1000).getComponent().getClassName());
    }
}
