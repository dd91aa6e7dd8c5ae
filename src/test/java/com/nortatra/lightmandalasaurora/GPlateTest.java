/*
 * Drives the GP plate's manual speed screen with a bonded "gplate" device: the first start tap
 * must send the first speed and the second must send zero, and with no stored device the screen
 * only toasts the setup prompt.
 */
package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The GP plate's speed control over the Bluetooth replacement. */
public class GPlateTest extends AppCase {

    @Test
    public void startSendsTheFirstSpeedAndStopSendsZero() throws Exception {
        activate("0");
        BluetoothDevice plate = bond("gplate", "GP-1");
        GPCustomManual screen = start(GPCustomManual.class, null);
        // A condition that is never true makes waitFor sit out the full 2000 ms, giving the screen
        // time to reach the plate before the first tap.
        waitFor(2000, () -> false);
        screen.findViewById(R.id.imageButtonstart).performClick();
        assertEquals("40", sent(plate, 500));
        screen.findViewById(R.id.imageButtonstart).performClick();
        assertEquals("0", sent(plate, 500));
    }

    @Test
    public void noDeviceStored() {
        activate("0");
        start(GPCustomManual.class, null);
        assertEquals(app.getString(R.string.setupdivce), ShadowToast.getTextOfLatestToast());
    }
}
