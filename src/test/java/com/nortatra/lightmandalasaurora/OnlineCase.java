package com.nortatra.lightmandalasaurora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

/**
 * What the online tests share: the five devices with what the stand-in server's data
 * holds for each, reaching the online screens from a device's presets screen, and reading and
 * clicking their lists, dialogs and popups.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class OnlineCase extends AppCase {

    /** A device's screens (by name prefix), session type and group, and its data on the stand-in. */
    static final class Device {
        final String prefix, presets, type, group, own, other, inbox;
        final int ownElements, otherElements, inboxElements;
        final String[] elements, lasers;

        Device(String prefix, String presets, String type, String group, String own, int ownElements,
                String other, int otherElements, String inbox, int inboxElements, String[] elements,
                String[] lasers) {
            this.prefix = prefix;
            this.presets = presets;
            this.type = type;
            this.group = group;
            this.own = own;
            this.ownElements = ownElements;
            this.other = other;
            this.otherElements = otherElements;
            this.inbox = inbox;
            this.inboxElements = inboxElements;
            this.elements = elements;
            this.lasers = lasers;
        }

        Class<? extends Activity> screen(String suffix) {
            return named(prefix + suffix);
        }

        static Class<? extends Activity> named(String name) {
            try {
                return Class.forName("com.nortatra.lightmandalasaurora." + name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public String toString() {
            return prefix;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> devices() {
        // Own = the newest preset of "DEMO-0001" (fewer downloads); other = an older one of
        // "DEMO-0002" with more downloads; inbox = what box 100001 holds of the device's type.
        return Arrays.asList(new Object[][]{
                {new Device("LightAl", "LightAlPresets", "2", "10", "Primary light", 2, "Soft evening", 2,
                        "Shared light", 2, new String[]{"10011", "10013"}, new String[]{"10", "6"})},
                {new Device("MWand", "MWandPreset", "6", "13", "Wand wake", 2, "Wand rest", 2,
                        "Shared wand", 1, new String[]{"13011", "13012"}, new String[]{"3", "9"})},
                {new Device("LPanel", "LPanelPreset", "4", "11", "Panel waves", 2, "Panel tones", 3,
                        "Shared panel", 2, new String[]{"11011", "11012"}, new String[]{"1", "2"})},
                {new Device("RStar", "RStarPreset", "1", "6", "Upper centres", 2, "Star centres", 3,
                        "Shared star", 2, new String[]{"6011", "6013"}, new String[]{"1", "3"})},
                {new Device("VNStar", "VNStarPreset", "3", "5", "Star body", 2, "Star head", 2,
                        "Shared points", 2, new String[]{"5011", "5021"}, new String[]{"1", "2"})},
        });
    }

    protected final Device d;

    protected OnlineCase(Device device) {
        this.d = device;
    }

    /** Activated, databases installed, library synced, a new client as the current session. */
    protected int ready() {
        activate("0");
        installDatabases();
        syncLibrary();
        return newSession("Ann", "Lee");
    }

    /** The device's presets screen, then its online button. */
    protected Activity openOnline() {
        Activity presets = start(Device.named(d.presets), null);
        presets.findViewById(R.id.imageButton6).performClick();
        return loaded(follow(1000));
    }

    /** Waits until the screen's loading dialog is gone: its list request comes back on its own thread. */
    protected <T extends Activity> T loaded(T screen) {
        waitFor(5000, () -> !((Dialog) ReflectionHelpers.getField(screen, "dialog")).isShowing());
        return screen;
    }

    /** Checks the toast shown last, waiting up to 5 s for it: replies come on their own thread. */
    protected void assertToast(String expected) {
        waitFor(5000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** Starts a screen while the server can't be reached: nothing listens at its address. */
    protected Activity startWithoutServer(Class<? extends Activity> screen) {
        StubServer gone = StubServer.start(0);
        gone.stop();
        System.setProperty("server.url", gone.url());
        try {
            return loaded(start(screen, null));
        } finally {
            System.setProperty("server.url", server.url());
        }
    }

    /** Starts a screen while every request gets the same reply from what stands in the server's place. */
    protected Activity startAnswered(String reply, Class<? extends Activity> screen) throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        other.start();
        System.setProperty("server.url", "http://127.0.0.1:" + other.getAddress().getPort());
        try {
            return loaded(start(screen, null));
        } finally {
            System.setProperty("server.url", server.url());
            other.stop(0);
        }
    }

    /** A button of the screen that starts another, then that screen. */
    protected Activity go(Activity screen, int button) {
        screen.findViewById(button).performClick();
        return follow(1000);
    }

    /** A saved session preset of the device, as the create screens leave one. */
    protected long sessionPreset(int session, String name, String des) {
        SQLiteDatabase db = new DbHelperSession(app).getWritableDatabase();
        try {
            ContentValues list = new ContentValues();
            list.put("session_id", session);
            list.put("savelist_name", name);
            list.put("type", Integer.parseInt(d.type));
            list.put("totalscan", "0");
            list.put("date", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()));
            list.put("description", des);
            long id = db.insert("session_list", null, list);
            for (int i = 0; i < d.elements.length; i++) {
                ContentValues e = new ContentValues();
                e.put("savelist_id", id);
                e.put("list_id", "0");
                e.put("element_id", d.elements[i]);
                e.put("time", 0);
                e.put("min", "1");
                e.put("sec", "0");
                e.put("color", d.lasers[i]);
                e.put("location", i);
                e.put("group_id", d.group);
                e.put("video", "#FF0000");
                db.insert("session_element", null, e);
            }
            return id;
        } finally {
            db.close();
        }
    }

    /** How many lists of this device named so the session holds, and their elements. */
    protected int[] saved(int session, String name) {
        DbHelperSession helper = new DbHelperSession(app);
        return new int[]{
                count(helper, "SELECT COUNT(*) FROM session_list WHERE session_id=? AND type=? AND savelist_name=?",
                        String.valueOf(session), d.type, name),
                count(helper, "SELECT COUNT(*) FROM session_element e JOIN session_list l ON e.savelist_id=l.savelist_id"
                        + " WHERE l.session_id=? AND l.savelist_name=? AND e.group_id=?", String.valueOf(session), name, d.group)};
    }

    /** The names the date-grouped list shows, group by group. */
    protected static List<String> names(ExpandableListView view) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter a = view.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View row = a.getChildView(g, c, false, null, view);
                names.add(text(row, R.id.list));
            }
        }
        return names;
    }

    /** The text of a view of the row the date-grouped list shows for the name. */
    protected static String row(ExpandableListView view, String name, int id) {
        ExpandableListAdapter a = view.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View row = a.getChildView(g, c, false, null, view);
                if (text(row, R.id.list).equals(name)) {
                    return text(row, id);
                }
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Clicks the row of the date-grouped list that shows the name. */
    protected void click(ExpandableListView view, String name) {
        ExpandableListAdapter a = view.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                if (text(a.getChildView(g, c, false, null, view), R.id.list).equals(name)) {
                    view.expandGroup(g);
                    view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    idle(100);
                    return;
                }
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The text of a view of each row of a flat list. */
    protected static List<String> rows(ListView view, int id) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = view.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            rows.add(text(a.getView(i, null, view), id));
        }
        return rows;
    }

    /** Picks an item of the menu dialog shown last. */
    protected void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(100);
    }

    /** Presses the positive button of the dialog shown last. */
    protected void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** The content of the popup shown last, waiting up to 5 s for one: it may wait for a reply. */
    protected View popup() {
        waitFor(5000, () -> shadowOf(app).getLatestPopupWindow() != null);
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
