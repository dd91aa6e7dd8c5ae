/*
 * Checks the tools home screen, the settings screen and the clinic information screen, each
 * started on its own after activation and installed databases. The tools tests set bonds,
 * preferences or sound rows first and then click. The settings and clinic tests store values
 * through one instance of a screen, then start a fresh one to check what it reads back. Unlike the
 * online tests, these run once, without a device parameter.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tools home, the settings and the clinic information with the release. */
public class SettingTest extends AppCase {

    @Test
    public void toolsOpenOnlyWithEntitlementAndDevice() {
        activate("0");
        installDatabases();
        // The preferences set here and the two bonds decide what tool1, tool2 and tool4 do in this
        // test.
        bond("mlight", "Light-1");
        app.getSharedPreferences("setting", 0).edit().putInt("lightalver", 1).commit();
        app.getSharedPreferences("serialnum", 0).edit().putInt("wstarac", 0).commit();
        bond("wstar", "Star-1");
        MainActivity tools = start(MainActivity.class, null);
        tools.findViewById(R.id.tool1).performClick();
        tools.findViewById(R.id.tool2).performClick();
        // No started activity means neither tool1 nor tool2 opened a screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // tool1 shows the gicomscan drawable.
        assertEquals(R.drawable.gicomscan, shadowOf(((android.widget.ImageButton) tools.findViewById(R.id.tool1)).getDrawable()).getCreatedFromResId());
        tools.findViewById(R.id.tool4).performClick();
        // tool4 opens LightAlMainFreq; waitForIntent gives the screen up to a second to start it.
        assertEquals(LightAlMainFreq.class.getName(), waitForIntent(1000).getComponent().getClassName());
    }

    @Test
    public void stopBarStopsThePlayingSound() {
        activate("0");
        installDatabases();
        SQLiteDatabase db = new DbHelperSoundplay(app).getWritableDatabase();
        ContentValues playing = new ContentValues();
        playing.put("playstat", "1");
        // Track 1 is marked playing before the screen starts, so the stop bar is visible from the
        // start.
        db.update("loop", playing, "trackid = ?", new String[]{"1"});
        db.close();
        MainActivity tools = start(MainActivity.class, null);
        assertEquals(View.VISIBLE, tools.findViewById(R.id.soundstop).getVisibility());
        tools.findViewById(R.id.imgsoundstop).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(SoundService.class.getName(), stopped.getComponent().getClassName());
        // After the stop, exactly one loop row has playstat "0".
        assertEquals(1, count(new DbHelperSoundplay(app), "SELECT count(*) FROM loop WHERE playstat=?", "0"));
    }

    @Test
    public void settingsAreStoredAndReadBack() throws Exception {
        activate("0");
        installDatabases();
        bond("mscan", "Scan-1");
        MainSetting setting = start(MainSetting.class, null);
        // A fresh install shows 64 scans.
        assertEquals("64", ((EditText) setting.findViewById(R.id.numscan)).getText().toString());
        ((EditText) setting.findViewById(R.id.numscan)).setText("120");
        ((Spinner) setting.findViewById(R.id.scanlvl)).setSelection(1);
        idle(100);
        // The stored value is read only after the looper has run and a further second of real time
        // has passed.
        Thread.sleep(1000);
        assertEquals(120, app.getSharedPreferences("setting", 0).getInt("numscn", 0));

        // A new instance reads the stored count and level back, and its device spinner shows the
        // bonded Scan-1.
        MainSetting again = start(MainSetting.class, null);
        assertEquals("120", ((EditText) again.findViewById(R.id.numscan)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.scanlvl)).getSelectedItemPosition());
        assertEquals("Scan-1", ((Spinner) again.findViewById(R.id.mscan_sec)).getSelectedItem());
    }

    @Test
    public void clinicFieldsAreStoredAndTheRefusedReleaseKeepsTheActivation() {
        activate("0");
        installDatabases();
        MainCenterInfo clinic = start(MainCenterInfo.class, null);
        ((EditText) clinic.findViewById(R.id.cliname)).setText("Green Clinic");
        ((EditText) clinic.findViewById(R.id.clidoc)).setText("Dr Lee");
        clinic.findViewById(R.id.imageButton5).performClick();
        // The clinic name is stored in upper case.
        assertEquals("GREEN CLINIC", app.getSharedPreferences("clinic", 0).getString("clinicname", ""));
        MainCenterInfo again = start(MainCenterInfo.class, null);
        assertEquals("DR LEE", ((EditText) again.findViewById(R.id.clidoc)).getText().toString());
        again.findViewById(R.id.releasecc).performClick();
        // Confirming the release ends with the cannot-connect toast, and the activate flag stays
        // 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(app.getString(R.string.cannotconnectserver), ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.getSharedPreferences("setting", 0).getInt("activate", 0));
    }
}
