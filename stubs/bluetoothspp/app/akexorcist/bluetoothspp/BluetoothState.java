/*
 * Stands in for BluetoothState of the Bluetooth serial library app.akexorcist.bluetoothspp, which
 * Maven Central does not serve. Written for this app from its callers; only what the app uses.
 */
package app.akexorcist.bluetoothspp;

public final class BluetoothState {

    /**
     * The argument of BluetoothSPP.startService(boolean) for a device that is not an Android phone
     * (the app's scanner, lights, wands and panels): the connection uses the serial-port service.
     */
    public static final boolean DEVICE_OTHER = false;

    private BluetoothState() {
    }
}
