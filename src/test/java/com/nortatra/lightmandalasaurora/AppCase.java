package com.nortatra.lightmandalasaurora;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/**
 * What the tests share: the stand-in web service, the preferences a real activation and load
 * check leave behind, the bundled databases installed by MainLoading, bonded devices played
 * through Robolectric's Bluetooth shadows, and following the screens a screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected static StubServer server;
    private static File synced;
    protected Application app;
    private final Set<BluetoothDevice> bonded = new HashSet<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // A fresh server for each test class: each starts from the data file.
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(0);
        System.setProperty("server.url", server.url());
    }

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        ShadowBluetoothDevice.reset();
        // A device as the app expects it: Bluetooth on, storage permissions granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every sound the app plays (raw resources, assets, the user's tracks) is a half-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** What a real activation and load check leave in the preferences. */
    protected void activate(String userclass) {
        app.getSharedPreferences("setting", 0).edit()
                .putInt("activate", 1).putString("userclass", userclass).commit();
        app.getSharedPreferences("serialnum", 0).edit()
                .putString("activatecode", "DEMO-0001").putString("clientacc", "Demo Centre")
                .putInt("firstcome", 1).putString("lockg", "").putString("anou", "").putString("anout", "")
                .putInt("mscanac", 1).putInt("mlightac", 1).putInt("wstarac", 1).putInt("nstarac", 1)
                .putInt("mwandac", 1).putInt("mgravac", 1).putInt("lpanelac", 1).commit();
    }

    /**
     * MainLoading's start installs the bundled databases that are missing, then routes on (behind
     * activation: the load check is refused, so offline to MainLanding); the screens it started
     * are dropped.
     */
    protected void installDatabases() {
        Robolectric.buildActivity(MainLoading.class).create();
        idle(2000);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /**
     * Recopies library and defplaylist as MainSetting's refresh does, then runs the sync screens
     * against the stand-in server. The first run in a JVM keeps the synced files, and later tests
     * start from copies of them.
     */
    protected void syncLibrary() {
        try {
            if (synced == null) {
                MainSetting setting = start(MainSetting.class, null);
                setting.findViewById(R.id.dbref).performClick();
                for (int i = 0; i < 4; i++) {
                    follow(60000);
                }
                Intent back = waitForIntent(60000);
                if (!back.getComponent().getClassName().equals(MainLoading.class.getName())) {
                    throw new AssertionError("the sync ended on " + back.getComponent());
                }
                File dir = Files.createTempDirectory("synced").toFile();
                for (String db : new String[]{"library", "defplaylist"}) {
                    Files.copy(app.getDatabasePath(db).toPath(), new File(dir, db).toPath());
                }
                synced = dir;
            } else {
                for (String db : new String[]{"library", "defplaylist"}) {
                    app.getDatabasePath(db).getParentFile().mkdirs();
                    Files.copy(new File(synced, db).toPath(), app.getDatabasePath(db).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates a client through Sessioncreate, which makes it the current session, as after the
     * first launch (which MainLanding marks with "firststart"); returns its id.
     */
    protected int newSession(String first, String last) {
        app.getSharedPreferences("session", 0).edit().putInt("firststart", 1).commit();
        Sessioncreate create = start(Sessioncreate.class, null);
        ((EditText) create.findViewById(R.id.firstname)).setText(first);
        ((EditText) create.findViewById(R.id.lastname)).setText(last);
        create.findViewById(R.id.savebtn).performClick();
        idle(100);
        shadowOf(app).getNextStartedActivity();
        return app.getSharedPreferences("session", 0).getInt("session_id", 0);
    }

    protected void setSession(int sessionId) {
        app.getSharedPreferences("session", 0).edit().putInt("session_id", sessionId).commit();
    }

    /** A bonded device with the given name, stored as the app's device under key. */
    protected BluetoothDevice bond(String key, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + String.format("%02X", bonded.size()));
        shadowOf(device).setName(name);
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getSharedPreferences("setting", 0).edit().putString(key, name).commit();
        return device;
    }

    /** The socket every device of the shadows shares. */
    protected BluetoothSocket socket(BluetoothDevice device) throws Exception {
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** The device writes a line to the app. */
    protected void deviceSays(BluetoothDevice device, String line) throws Exception {
        PipedOutputStream feeder = shadowOf(socket(device)).getInputStreamFeeder();
        feeder.write((line + "\n").getBytes("UTF-8"));
        feeder.flush();
    }

    /** What the app has sent to the device so far, waiting up to ms for something to arrive. */
    protected String sent(BluetoothDevice device, long ms) throws Exception {
        InputStream sink = shadowOf(socket(device)).getOutputStreamSink();
        StringBuilder text = new StringBuilder();
        long end = System.currentTimeMillis() + ms;
        do {
            idle(10);
            Thread.sleep(20);
            while (sink.available() > 0) {
                byte[] buffer = new byte[sink.available()];
                int n = sink.read(buffer);
                text.append(new String(buffer, 0, n, "UTF-8"));
            }
        } while (System.currentTimeMillis() < end);
        return text.toString();
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Builds the next screen started, waiting up to ms for a background task to start it. */
    protected Activity follow(long ms) {
        return open(waitForIntent(ms));
    }

    /** Builds the screen an Intent names, as the system would. */
    protected Activity open(Intent next) {
        try {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected Intent waitForIntent(long ms) {
        Intent[] next = new Intent[1];
        waitFor(ms, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (next[0] == null) {
            throw new AssertionError("no screen was started");
        }
        return next[0];
    }

    /** Idles the main looper (and lets background threads run) until the condition holds. */
    protected boolean waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle(100);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Points the app at a server on this machine that counts each request down on asked, then
     * holds its answer ("fail") until answer is counted down. Stop it with stop(0).
     */
    protected HttpServer heldServer(CountDownLatch asked, CountDownLatch answer) throws IOException {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            asked.countDown();
            try {
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] out = "fail".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        System.setProperty("server.url", "http://127.0.0.1:" + slow.getAddress().getPort());
        return slow;
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected int count(SQLiteOpenHelper helper, String sql, String... args) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
            db.close();
        }
    }
}
