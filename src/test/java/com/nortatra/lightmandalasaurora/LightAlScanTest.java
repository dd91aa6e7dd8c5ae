/*
 * Tests the scanner-side screens, with a fake scanner and a fake light both bonded. Biofeedback
 * sends O or F to the scanner depending on func and then returns to the main screen for the
 * current lightalver. The light scan reacts to scanner replies: G and B show scanning, and R shows
 * waiting. Pairing sends C and then an AT+BIND line built from the light's address. Each
 * connection uses the shadow Bluetooth socket, which is why the first test resets it before
 * opening a second screen.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Biofeedback on/off, the light scan, and pairing the light with the scanner. */
public class LightAlScanTest extends AppCase {

    @Test
    public void biofeedbackSendsOnOrOffToTheScannerAndReturnsToTheMainOfItsSet() throws Exception {
        activate("0");
        BluetoothDevice scanner = bond("mscan", "Scan-1");
        bond("mlight", "Light-1");
        // func 1 turns biofeedback on, which sends O.
        start(LightAlBiofeedback.class, new Intent(app, LightAlBiofeedback.class).putExtra("func", 1));
        // With lightalver unset, the screen goes back to LightAlMain; the wait is long because the
        // screen delays before leaving.
        assertEquals(LightAlMain.class.getName(), waitForIntent(10000).getComponent().getClassName());
        assertEquals("O", sent(scanner, 300));

        // The first screen closed the shadows' one socket: the next connection gets a fresh one.
        ShadowBluetoothDevice.reset();
        // Setting lightalver 1 makes the return target LightAlMainFreq.
        app.getSharedPreferences("setting", 0).edit().putInt("lightalver", 1).commit();
        // func 0 turns biofeedback off, which sends F.
        start(LightAlBiofeedback.class, new Intent(app, LightAlBiofeedback.class).putExtra("func", 0));
        assertEquals(LightAlMainFreq.class.getName(), waitForIntent(10000).getComponent().getClassName());
        assertEquals("F", sent(scanner, 300));
    }

    @Test
    public void lightScanStartsOnGreenOnceWaitsOnRedAndCancelsWithQ() throws Exception {
        activate("0");
        BluetoothDevice scanner = bond("mscan", "Scan-1");
        bond("mlight", "Light-1");
        LightAlScan scan = start(LightAlScan.class, null);
        waitForConnection();
        // The scan sends O only after the connection and a delay of about 2 s.
        idle(2000);
        assertEquals("O", sent(scanner, 300));
        TextView status = scan.findViewById(R.id.status);

        // A scanning reply sends "QA" once however many follow; a waiting one lets the next send it again.
        deviceSays(scanner, "G\nB");
        waitFor(2000, () -> status.getText().toString().equals(app.getString(R.string.scanning)));
        // G followed by B produces a single QA.
        assertEquals("QA", sent(scanner, 300));
        deviceSays(scanner, "R");
        // R switches the status to waiting.
        waitFor(2000, () -> status.getText().toString().equals(app.getString(R.string.wait)));
        deviceSays(scanner, "G");
        waitFor(2000, () -> status.getText().toString().equals(app.getString(R.string.scanning)));
        // A G after the wait sends QA again.
        assertEquals("QA", sent(scanner, 300));

        scan.findViewById(R.id.imageButton1).performClick();
        // The cancel button sends Q and then leaves for LightAlMain.
        assertEquals("Q", sent(scanner, 300));
        assertEquals(LightAlMain.class.getName(), waitForIntent(5000).getComponent().getClassName());
    }

    @Test
    public void pairingFromSettingsSendsCThenBindsTheLightAddress() throws Exception {
        activate("0");
        BluetoothDevice scanner = bond("mscan", "Scan-1");
        BluetoothDevice light = bond("mlight", "Light-1");
        MainSetting setting = start(MainSetting.class, null);
        // The paring button asks for confirmation before opening the setup screen.
        setting.findViewById(R.id.paring).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LightAlParingSetup pairing = (LightAlParingSetup) follow(1000);
        waitForConnection();
        idle(1000);
        // C goes out about one second after the connection.
        assertEquals("C", sent(scanner, 300));
        idle(14000);
        String address = light.getAddress().replace(":", "");
        // With the colons removed, the address is split 4, 2 and the rest; for example
        // 00:11:22:33:AA:BB gives AT+BIND=0011,22,33AABB.
        assertEquals("AT+BIND=" + address.substring(0, 4) + "," + address.substring(4, 6) + "," + address.substring(6),
                sent(scanner, 300));
        idle(5000);
        // The setup screen finishes by itself after the bind.
        assertEquals(true, pairing.isFinishing());
    }

    /**
     * The result of waitFor is not checked, so a slow connection shows up as a missing send.
     */
    private void waitForConnection() {
        waitFor(3000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
