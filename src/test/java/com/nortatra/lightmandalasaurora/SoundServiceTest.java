/*
 * Drives saved scan lists through the history screens into SoundService and checks two things:
 * which psi assets the service plays, in what order, and the trackid '1' row of the loop table.
 * recordTracks names each psi asset's data source so the MediaPlayer shadow can log every track as
 * it is set, and resetTransform undoes the naming after each test. startedService builds the
 * service from the intent the screen queued, so a test must click play before calling it. Each
 * track is reported as 500 ms long, which sets how much idling a whole queue needs.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The psi remedies of saved lists played one after the other by SoundService,
 * started from a scan list (MainHistorylv2) or from the remedy selection.
 */
public class SoundServiceTest extends HistoryCase {
    /** The psi tracks SoundService set as data sources, by asset name, in order. */
    private final List<String> played = new ArrayList<>();

    /** Names each psi asset's data source (an asset is known by its offset in the apk) and records it. */
    private void recordTracks() throws IOException {
        // The key depends on the offset alone, so the key built here matches the one the service's
        // player produces for the same asset, whichever descriptor it opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Map<DataSource, String> names = new HashMap<>();
        // Each asset is opened only to read its offset and length, then closed; the map keeps the
        // derived DataSource, not the descriptor.
        for (String asset : app.getAssets().list("psien")) {
            AssetFileDescriptor afd = app.getAssets().openFd("psien/" + asset);
            names.put(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), asset);
            afd.close();
        }
        // Runs each time the player is given a data source; a source not in the map is logged as
        // "?", so an unexpected track still shows up in the compared list.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(names.getOrDefault(source, "?"));
            // 500 ms per track and no preparation delay: three tracks finish after 1.5 s of
            // idling.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @After
    public void resetTransform() {
        // Clears the descriptor transform so the next test builds DataSource keys the ordinary
        // way.
        DataSource.reset();
    }

    /** The system creating the service the screen started. */
    private ServiceController<SoundService> startedService() {
        // Takes the oldest start intent not yet read; checking its class catches the screen
        // starting some other service first.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SoundService.class.getName(), started.getComponent().getClassName());
        // Creating and starting the service with the screen's own intent hands it the extras the
        // screen put there; startId 1 is the first start.
        return Robolectric.buildService(SoundService.class, started).create().startCommand(0, 1);
    }

    /**
     * Reads playstat and loopstat through count. ("1","0") is a single pass playing, ("1","1") a
     * looped one, and ("0","0") nothing playing.
     */
    private List<String> loopRow() {
        DbHelperSoundplay db = new DbHelperSoundplay(app);
        return Arrays.asList(
                String.valueOf(count(db, "SELECT playstat FROM loop WHERE trackid = '1'")),
                String.valueOf(count(db, "SELECT loopstat FROM loop WHERE trackid = '1'")));
    }

    private View button(PopupWindow popup, int id) {
        // The buttons live in the popup's content view, not in the activity's view tree.
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void scanListPsiPlaysEachTrackOnceInOrderThenStopsAndLoopOnlyQueues() throws Exception {
        client("Ann", "Lee", "ann@example.com");
        recordTracks();
        saveList(session, "Moods", 0, "12", "03-05-2024 10:15", "2", "2011:10", "2012:7", "2013:6");
        MainHistory history = history();
        choose(history, 0, 0, 0);
        MainHistorylv2 list = (MainHistorylv2) follow(100);
        // imageButton3 opens the play popup, which is then read back as the latest popup the
        // shadow application recorded.
        list.findViewById(R.id.imageButton3).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        button(popup, R.id.btn_play_popup).performClick();
        // Idling lets the play click write the loop row before it is read; the service itself only
        // runs once startedService builds it.
        idle(1500);
        assertEquals(Arrays.asList("1", "0"), loopRow());
        ServiceController<SoundService> service = startedService();
        // 2 s covers the three 500 ms tracks, after which the service stops itself and clears the
        // loop row.
        idle(2000);
        assertEquals(Arrays.asList("cabb.mp3", "cabc.mp3", "cabd.mp3"), played);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Arrays.asList("0", "0"), loopRow());

        button(popup, R.id.btn_play_popup).performClick(); // now "Stop"
        // The second click stops the service rather than starting another.
        assertEquals(SoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Loop while nothing plays only queues: the three tracks land in psiplay, and no new start
        // intent is queued, so getNextStartedService returns null.
        button(popup, R.id.btn_loop_popup).performClick();
        idle(1500);
        assertEquals(app.getString(R.string.playlistadd), ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(new DbHelperSoundplay(app), "SELECT count(*) FROM psiplay"));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void remedySelectionRepeatsTheTickedListsUntilTheStopBarStopsIt() throws Exception {
        client("Ann", "Lee", "ann@example.com");
        recordTracks();
        saveList(session, "Moods", 0, "12", "03-05-2024 10:15", "2", "2011:10");
        saveList(session, "Household", 0, "10", "03-05-2024 11:00", "9", "9011:10");
        saveList(session, "Stress", 0, "8", "04-05-2024 09:00", "2", "2021:8", "2022:6");
        MainHistory history = history();
        history.findViewById(R.id.imageButton5).performClick();
        MainHistoryRemedySelection remedy = (MainHistoryRemedySelection) follow(100);
        // Household does not appear among the remedy lists; only Moods and Stress do.
        assertEquals(Arrays.asList("Moods (03-05-2024)", "Stress (04-05-2024)"), texts(remedy.findViewById(R.id.listview)));
        tick(remedy, 1, 0); // the order of the ticks is the order of play
        // Ticking checkrepeat makes the play loop, which shows as loopstat 1 below.
        remedy.findViewById(R.id.checkrepeat).performClick();
        remedy.findViewById(R.id.imageButton4).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The popup's first two texts are the remedy title and the descriptions of the queued
        // elements, each ended by a '\b' character.
        assertEquals(Arrays.asList(app.getString(R.string.remedy),
                "Let each thought pass by.\bLoosen the shoulders and jaw.\bBreathe slowly and let the mind settle.\b"),
                texts(popup.getContentView()).subList(0, 2));
        button(popup, R.id.btn_play_popup).performClick();
        idle(1500);
        assertEquals(Arrays.asList("1", "1"), loopRow());
        ServiceController<SoundService> service = startedService();
        idle(1800); // half-second tracks: the queue of three starts over at 1.5 s
        // Stress was ticked first, so its two tracks play first, then the one track of Moods; the
        // queue then restarts with the first track of Stress.
        assertEquals(Arrays.asList("cacb.mp3", "cacc.mp3", "cabb.mp3", "cacb.mp3"), played);

        // The tools screen shows the stop bar while a sound plays; its button asks the system to
        // stop the service.
        Activity tools = start(MainActivity.class, null);
        assertEquals(View.VISIBLE, tools.findViewById(R.id.soundstop).getVisibility());
        tools.findViewById(R.id.imgsoundstop).performClick();
        assertEquals(SoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the controller runs the service's onDestroy; the stop request alone only
        // records the stopped intent.
        service.destroy();
        idle(2000);
        // No track is added after destroy, however long the looper idles, and the loop row ends
        // cleared.
        assertEquals(4, played.size());
        assertEquals(Arrays.asList("0", "0"), loopRow());
    }
}
