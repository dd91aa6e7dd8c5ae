/*
 * Covers the first start and the activation: what MainLoading and MainActivation do and where they
 * lead. A fresh install creates five databases, then moves to the activation screen. An activated
 * start whose load check is refused toasts offline mode and moves to MainLanding. A refused code
 * shows the wrong-activation dialog and leaves activate at 0, and with no server reachable the
 * activation toasts and its link opens a browser view.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the activation, in front of the licence stand-in that refuses. */
public class StartTest extends AppCase {

    @Test
    public void freshInstallInstallsTheDatabasesAndAsksForActivation() {
        // setup runs the screen through create, start and resume, by which time the five databases
        // already exist.
        MainLoading loading = Robolectric.buildActivity(MainLoading.class).setup().get();
        for (String db : new String[]{"sessioninfo", "soundplay", "mwand", "lpanel", "dimension"}) {
            assertTrue(db, app.getDatabasePath(db).exists());
        }
        // Idling lets the loading screen's delayed move run before the next intent is read.
        idle(2000);
        assertEquals(MainActivation.class.getName(), waitForIntent(1000).getComponent().getClassName());
    }

    @Test
    public void activatedStartGoesOfflineWhenTheLoadCheckIsRefused() {
        // Marks the app activated, so loading runs the load check instead of leading to
        // activation.
        activate("0");
        setSession(0);
        Robolectric.buildActivity(MainLoading.class).setup();
        idle(2000);
        assertEquals(app.getString(R.string.offlinemode), ShadowToast.getTextOfLatestToast());
        assertEquals(MainLanding.class.getName(), waitForIntent(1000).getComponent().getClassName());
    }

    @Test
    public void activationCodeIsRefusedWithTheWrongCodeDialog() {
        MainActivation activation = start(MainActivation.class, null);
        ((EditText) activation.findViewById(R.id.accode)).setText("ANY-CODE");
        activation.findViewById(R.id.activatebtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.wrongactivation), shadowOf(dialog).getMessage().toString());
        // A refused code leaves the activate setting at its default of 0.
        assertEquals(0, app.getSharedPreferences("setting", 0).getInt("activate", 0));
    }

    @Test
    public void activationWithoutServerToastsAndLinkOpensBrowser() {
        // Port 1 on the loopback address refuses connections, so the activation request fails at
        // once.
        System.setProperty("server.url", "http://127.0.0.1:1");
        try {
            MainActivation activation = start(MainActivation.class, null);
            activation.findViewById(R.id.activatebtn).performClick();
            assertEquals(app.getString(R.string.cannotconnectserver), ShadowToast.getTextOfLatestToast());
            activation.findViewById(R.id.linkoutlm).performClick();
            // Only the action is checked: ACTION_VIEW, as for a link opened in a browser.
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        } finally {
            // The finally restores the test server's url for the other tests, even when an
            // assertion fails.
            System.setProperty("server.url", server.url());
        }
    }
}
