/*
 * Stands in for BluetoothSPP of the Bluetooth serial library app.akexorcist.bluetoothspp, which
 * Maven Central does not serve. Written for this app from its callers; only the members it calls.
 * The work is done on Android's Bluetooth API: a bonded device found by name, an RFCOMM socket to
 * the serial-port service, and messages that are one line each.
 */
package app.akexorcist.bluetoothspp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BluetoothSPP {

    /** Connection events, always delivered on the main thread. */
    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    /** One message a line received from the device (line end removed), on the main thread. */
    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile BluetoothConnectionListener connectionListener;
    private volatile OnDataReceivedListener dataListener;
    private Link link; // guarded by this

    public BluetoothSPP(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** Nothing to prepare: autoConnect opens the connection. */
    public void setupService() {
    }

    /**
     * Nothing to start. The app passes false (BluetoothState.DEVICE_OTHER): its devices are not
     * phones, so every connection goes to the serial-port service.
     */
    public void startService(boolean isAndroidDevice) {
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    /**
     * Connects in the background to the bonded device with this name. The outcome arrives later on
     * the main thread: onDeviceConnected(name, address) or onDeviceConnectionFailed().
     */
    public void autoConnect(String name) {
        Link next = new Link();
        Link old;
        synchronized (this) {
            old = link;
            link = next;
        }
        if (old != null) {
            old.close();
        }
        BluetoothDevice device = null;
        try {
            Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
            if (bonded != null && name != null) {
                for (BluetoothDevice d : bonded) {
                    if (name.equals(d.getName())) {
                        device = d;
                        break;
                    }
                }
            }
        } catch (RuntimeException e) { // e.g. SecurityException without the connect permission
            device = null;
        }
        if (device == null) {
            next.postFailed();
            return;
        }
        next.start(device, name);
    }

    /** Sends the text as given (no line end is added); ignored while not connected. */
    public void send(String text) {
        Link current;
        synchronized (this) {
            current = link;
        }
        if (current != null && text != null) {
            current.send(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Closes the connection; no further callbacks come from it. */
    public void stopService() {
        disconnect();
    }

    /** Closes the connection; no further callbacks come from it. */
    public void disconnect() {
        Link old;
        synchronized (this) {
            old = link;
            link = null;
        }
        if (old != null) {
            old.close();
        }
    }

    /**
     * One connection attempt: a reader thread (connect, then read lines) and, once connected, a
     * writer thread that writes queued sends in order, so no caller waits on the socket. Once the
     * app closes it, nothing more is reported from it.
     */
    private final class Link {
        private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
        private volatile boolean closed;
        private volatile boolean connected;
        private volatile BluetoothSocket socket;
        private volatile Thread reader;
        private volatile Thread writer;

        void start(final BluetoothDevice device, final String name) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    connectAndRead(device, name);
                }
            }, "BluetoothSPP reader " + name);
            t.setDaemon(true);
            reader = t;
            t.start();
        }

        private void connectAndRead(BluetoothDevice device, String name) {
            InputStream in;
            final OutputStream out;
            String address;
            try {
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                socket = s;
                if (closed) {
                    closeSocket();
                    return;
                }
                s.connect();
                in = s.getInputStream();
                out = s.getOutputStream();
                address = device.getAddress();
            } catch (Exception e) { // IOException, SecurityException, or interrupted by close()
                closeSocket();
                postFailed();
                return;
            }
            if (closed) {
                closeSocket();
                return;
            }
            Thread w = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeLoop(out);
                }
            }, "BluetoothSPP writer " + name);
            w.setDaemon(true);
            writer = w;
            connected = true;
            w.start();
            if (closed) { // close() may have run before the writer was set
                w.interrupt();
            }
            postConnected(name, address);
            readLoop(in);
            connected = false;
            closeSocket();
            Thread wt = writer;
            if (wt != null) {
                wt.interrupt();
            }
            postDisconnected();
        }

        private void readLoop(InputStream in) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            try {
                int n;
                while (!closed && (n = in.read(buffer)) != -1) {
                    for (int i = 0; i < n; i++) {
                        byte b = buffer[i];
                        if (b == '\n') {
                            if (line.size() > 0) {
                                postData(line.toByteArray());
                            }
                            line.reset();
                        } else if (b != '\r') {
                            line.write(b);
                        }
                    }
                }
            } catch (IOException e) {
                // The link is gone (or the app closed it).
            }
        }

        private void writeLoop(OutputStream out) {
            try {
                // Sends queued before close() still go out, as they would from a blocking write.
                while (!closed || !outgoing.isEmpty()) {
                    byte[] data = outgoing.poll(50, TimeUnit.MILLISECONDS);
                    if (data != null) {
                        out.write(data);
                        out.flush();
                    }
                }
            } catch (InterruptedException | IOException e) {
                // Closed, or the link is gone: the reader reports it.
            }
        }

        void send(byte[] data) {
            if (connected && !closed) {
                outgoing.add(data);
            }
        }

        void close() {
            closed = true;
            connected = false;
            Thread t = writer;
            if (t != null) {
                try {
                    t.join(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                t.interrupt();
            }
            closeSocket();
            t = reader;
            if (t != null) {
                t.interrupt();
            }
        }

        private void closeSocket() {
            BluetoothSocket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        }

        private void postConnected(final String name, final String address) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothConnectionListener l = connectionListener;
                    if (!closed && l != null) {
                        l.onDeviceConnected(name, address);
                    }
                }
            });
        }

        void postFailed() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothConnectionListener l = connectionListener;
                    if (!closed && l != null) {
                        l.onDeviceConnectionFailed();
                    }
                }
            });
        }

        private void postDisconnected() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothConnectionListener l = connectionListener;
                    if (!closed && l != null) {
                        l.onDeviceDisconnected();
                    }
                }
            });
        }

        private void postData(final byte[] data) {
            final String message = new String(data, StandardCharsets.UTF_8);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnDataReceivedListener l = dataListener;
                    if (!closed && l != null) {
                        l.onDataReceived(data, message);
                    }
                }
            });
        }
    }
}
