/*
 * A stand-in for the app maker's web service, which can't be had here.
 *
 * A small HTTP server on the JDK's own com.sun.net.httpserver, bound to 127.0.0.1. It answers every
 * path the app posts to (RequestHandler.sendPost: a JSON body, the reply body read as text), routed
 * by the last two segments of the path only, since the hosts in the app's URLs are placeholders.
 * It keeps its data in memory, starting from the plain data file stubserver/data.txt (class path,
 * or the file named by the system property stubserver.data, or stubs/server/stubserver/data.txt
 * under the working directory): what a client stores is what later calls return.
 *
 * Replies follow what the callers read: each array is sent as a STRING holding a JSON array of
 * strings, parallel by index, and confirmations carry "confirmvalue":"1".
 *
 * The licence paths (activation.php, loadchecking.php, deactivate.php) always refuse, whatever
 * they are sent.
 *
 * Needs only the JDK (its own tiny JSON reader and writer below).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    private static final String FAIL = "fail";
    private static final Pattern SYNC =
            Pattern.compile("dbupdate(group|list|ele)(en|cn|jp|ru|hu|vi|cnsim)\\.php");

    private final HttpServer http;

    // ---- data (guarded by this) ----
    private final List<String[]> groups = new ArrayList<>();   // id, name, number
    private final List<String[]> lists = new ArrayList<>();    // id, group, name, scanstat, number
    private final List<String[]> elements = new ArrayList<>(); // id, list, name, abbr, freq, location, des, rem
    private final Map<String, Basic> basics = new LinkedHashMap<>();
    private final Map<String, Preset> online = new LinkedHashMap<>();   // shared presets, by id
    private final Map<String, Preset> received = new LinkedHashMap<>(); // received box presets, by id
    private final Map<String, String> boxByCode = new HashMap<>();       // activation code -> box id
    private final Map<String, String> boxName = new LinkedHashMap<>();   // box id -> name
    private int nextBasic = 1, nextOnline = 1, nextReceived = 1, nextBox = 100001;

    /** A basic playlist; name and description per language, base values under "". */
    private static final class Basic {
        String id, type, brust, interval;
        final Map<String, String> names = new HashMap<>();
        final Map<String, String> dess = new HashMap<>();
        final List<String[]> programs = new ArrayList<>(); // element, min, sec, func, color

        String name(String lang) { return names.getOrDefault(lang, names.getOrDefault("", "")); }
        String des(String lang) { return dess.getOrDefault(lang, dess.getOrDefault("", "")); }
    }

    /** An online preset (folder set) or a received box preset (box and type set). */
    private static final class Preset {
        String id, folder, box, type, ownerId, owner, date, name, des;
        int downloads;
        final List<String> eid = new ArrayList<>(), min = new ArrayList<>(), sec = new ArrayList<>(),
                laser = new ArrayList<>(), color = new ArrayList<>();
    }

    private StubServer(int port) throws IOException {
        load(readData());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 = a free port), loaded from its data file. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.url());
    }

    // ------------------------------------------------------------------ HTTP

    private void exchange(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            reply = route(ex.getRequestURI().getPath(), body);
            if (reply == null) {
                status = 404;
                reply = FAIL;
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = FAIL;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                reply.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    /** Picks the handler by the path's folder and file name; null when no path matches. */
    String route(String path, String body) {
        String[] seg = path.split("/");
        String file = seg.length > 0 ? seg[seg.length - 1] : "";
        String folder = seg.length > 1 ? seg[seg.length - 2] : "";

        // The licence server: always refuses, before anything of the request is read.
        if (file.equals("activation.php")) {
            return obj("stat", "0", "clientnameserver", "", "userclass", "0");
        }
        if (file.equals("loadchecking.php") || file.equals("deactivate.php")) {
            return FAIL;
        }

        Map<String, Object> b = body(body);
        synchronized (this) {
            switch (folder) {
                case "appdatasync":
                    return sync(file, b);
                case "basiclibrary":
                    return basicLibrary(file, b);
                case "receivedbox":
                    return receivedBox(file, b);
                case "lightal":
                case "mwand":
                case "lpanel":
                case "rstar":
                case "vnstar":
                    return device(folder, file.startsWith(folder) ? file.substring(folder.length()) : file, b);
                default:
                    return null;
            }
        }
    }

    // ------------------------------------------------------------------ library sync

    private String sync(String file, Map<String, Object> b) {
        if (file.equals("basicupdate.php")) {
            String lang = str(b, "lang");
            List<String> id = new ArrayList<>(), type = new ArrayList<>(), brust = new ArrayList<>(),
                    interval = new ArrayList<>(), name = new ArrayList<>(), des = new ArrayList<>(),
                    eid = new ArrayList<>(), pid = new ArrayList<>(), min = new ArrayList<>(),
                    sec = new ArrayList<>(), func = new ArrayList<>(), color = new ArrayList<>();
            for (Basic p : basics.values()) {
                id.add(p.id); type.add(p.type); brust.add(p.brust); interval.add(p.interval);
                name.add(p.name(lang)); des.add(p.des(lang));
                for (String[] g : p.programs) {
                    eid.add(g[0]); pid.add(p.id); min.add(g[1]); sec.add(g[2]); func.add(g[3]); color.add(g[4]);
                }
            }
            return obj("playid", arr(id), "playtype", arr(type), "brust", arr(brust),
                    "interval", arr(interval), "name", arr(name), "des", arr(des),
                    "elementid", arr(eid), "playidpro", arr(pid), "min", arr(min), "sec", arr(sec),
                    "func", arr(func), "color", arr(color));
        }
        Matcher m = SYNC.matcher(file);
        if (!m.matches()) {
            return null;
        }
        // Every language serves the same library rows.
        switch (m.group(1)) {
            case "group":
                return obj("gid", col(groups, 0), "gname", col(groups, 1), "gnum", col(groups, 2));
            case "list":
                return obj("listid", col(lists, 0), "listgid", col(lists, 1), "listname", col(lists, 2),
                        "scanstat", col(lists, 3), "listnum", col(lists, 4));
            default:
                return obj("eleid", col(elements, 0), "elelistid", col(elements, 1),
                        "elename", col(elements, 2), "elelistabbr", col(elements, 3),
                        "elelistfreq", col(elements, 4), "elelocat", col(elements, 5),
                        "eledes", col(elements, 6), "elerem", col(elements, 7));
        }
    }

    // ------------------------------------------------------------------ basic library

    private String basicLibrary(String file, Map<String, Object> b) {
        String lang = str(b, "lang");
        switch (file) {
            case "basicshowing.php":
            case "basicshowingtype.php": {
                boolean filter = file.equals("basicshowingtype.php");
                String type = str(b, "typecheck");
                List<String> id = new ArrayList<>(), pt = new ArrayList<>(), brust = new ArrayList<>(),
                        interval = new ArrayList<>(), name = new ArrayList<>(), des = new ArrayList<>();
                for (Basic p : basics.values()) {
                    if (filter && !p.type.equals(type)) {
                        continue;
                    }
                    id.add(p.id); pt.add(p.type); brust.add(p.brust); interval.add(p.interval);
                    name.add(p.name(lang)); des.add(p.des(lang));
                }
                return obj("playid", arr(id), "playtype", arr(pt), "brust", arr(brust),
                        "interval", arr(interval), "name", arr(name), "des", arr(des));
            }
            case "basiclibrarylist.php": {
                Basic p = basics.get(str(b, "basicid"));
                List<String> eid = new ArrayList<>(), min = new ArrayList<>(), sec = new ArrayList<>(),
                        func = new ArrayList<>(), color = new ArrayList<>();
                if (p != null) {
                    for (String[] g : p.programs) {
                        eid.add(g[0]); min.add(g[1]); sec.add(g[2]); func.add(g[3]); color.add(g[4]);
                    }
                }
                return obj("des", p == null ? "" : p.des(lang), "elementid", arr(eid),
                        "elementmin", arr(min), "elementsec", arr(sec), "elementfunc", arr(func),
                        "elementcolor", arr(color));
            }
            case "getname.php": {
                Basic p = basics.get(str(b, "presetid"));
                return obj("name", p == null ? "" : p.name(lang));
            }
            case "getinfo.php": {
                Basic p = basics.get(str(b, "presetid"));
                return obj("info", p == null ? "" : p.des(lang));
            }
            case "nameupdate.php":
            case "infoupdate.php": {
                boolean name = file.equals("nameupdate.php");
                Basic p = basics.get(str(b, "presetid"));
                Object value = b.get(name ? "name" : "info");
                if (p == null || value == null) {
                    return confirm(false);
                }
                (name ? p.names : p.dess).put(lang, String.valueOf(value));
                return confirm(true);
            }
            case "basicdel.php":
                return confirm(basics.remove(str(b, "presetid")) != null);
            case "addnewpreset.php": {
                List<String> eid = list(b, "elementid");
                String type = str(b, "playtype");
                if (eid == null || type.isEmpty()) {
                    return confirm(false);
                }
                List<String> min = pad(list(b, "elementmin"), eid.size()),
                        sec = pad(list(b, "elementsec"), eid.size()),
                        func = pad(list(b, "elementlaser"), eid.size()),
                        color = pad(list(b, "elementcolor"), eid.size());
                Basic p = new Basic();
                p.id = String.valueOf(nextBasic++);
                p.type = type;
                p.brust = orZero(str(b, "brust"));
                p.interval = orZero(str(b, "interval"));
                p.names.put("", str(b, "presetname"));
                p.dess.put("", str(b, "presetdes"));
                for (int i = 0; i < eid.size(); i++) {
                    p.programs.add(new String[]{eid.get(i), min.get(i), sec.get(i), func.get(i), color.get(i)});
                }
                basics.put(p.id, p);
                return obj("confirmvalue", "1", "playid", p.id);
            }
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ shared online presets

    private String device(String folder, String file, Map<String, Object> b) {
        switch (file) {
            case "onlinepreset.php": {
                // func "1": top by downloads; anything else ("0"): newest first. The app itself
                // picks the caller's own presets by presetownerid.
                List<Preset> ps = new ArrayList<>();
                for (Preset p : online.values()) {
                    if (p.folder.equals(folder)) {
                        ps.add(p);
                    }
                }
                if (str(b, "func").equals("1")) {
                    ps.sort(Comparator.comparingInt((Preset p) -> -p.downloads).thenComparing(StubServer::byIdDesc));
                } else {
                    newestFirst(ps);
                }
                List<String> id = new ArrayList<>(), name = new ArrayList<>(), date = new ArrayList<>(),
                        owner = new ArrayList<>(), dl = new ArrayList<>(), ownerId = new ArrayList<>(),
                        des = new ArrayList<>();
                for (Preset p : ps) {
                    id.add(p.id); name.add(p.name); date.add(p.date); owner.add(p.owner);
                    dl.add(String.valueOf(p.downloads)); ownerId.add(p.ownerId); des.add(p.des);
                }
                return obj("presetid", arr(id), "presetname", arr(name), "presetdate", arr(date),
                        "presetowner", arr(owner), "presetdownload", arr(dl),
                        "presetownerid", arr(ownerId), "presetdes", arr(des));
            }
            case "downloadpreset.php": {
                Preset p = inFolder(folder, str(b, "preid"));
                if (p == null) {
                    return confirm(false);
                }
                p.downloads++;
                return obj("confirmvalue", "1", "presetdownload", String.valueOf(p.downloads));
            }
            case "presetlist.php":
                return elementsOf(inFolder(folder, str(b, "presetid")));
            case "del.php": {
                Preset p = inFolder(folder, str(b, "presetid"));
                return confirm(p != null && online.remove(p.id) != null);
            }
            case "addnewpreset.php": {
                Preset p = presetFrom(b);
                if (p == null) {
                    return confirm(false);
                }
                p.id = String.valueOf(nextOnline++);
                p.folder = folder;
                p.ownerId = str(b, "ownerid");
                online.put(p.id, p);
                return obj("confirmvalue", "1", "presetid", p.id);
            }
            default:
                return null;
        }
    }

    private Preset inFolder(String folder, String id) {
        Preset p = online.get(id);
        return p != null && p.folder.equals(folder) ? p : null;
    }

    // ------------------------------------------------------------------ received box

    private String receivedBox(String file, Map<String, Object> b) {
        switch (file) {
            case "getboxid.php": {
                String code = str(b, "activationcode");
                if (code.isEmpty()) {
                    return obj("boxids", "");
                }
                String box = boxByCode.get(code);
                if (box == null) {
                    box = String.valueOf(nextBox++);
                    boxByCode.put(code, box);
                    boxName.put(box, "Box " + box);
                }
                return obj("boxids", box);
            }
            case "userlist.php": {
                String name = boxName.get(str(b, "func"));
                return name == null ? obj("matchd", "0", "name", "") : obj("matchd", "1", "name", name);
            }
            case "sendpreset.php": {
                String box = str(b, "boxid");
                Preset p = boxName.containsKey(box) ? presetFrom(b) : null;
                if (p == null) {
                    return confirm(false);
                }
                p.id = String.valueOf(nextReceived++);
                p.box = box;
                p.type = str(b, "type");
                received.put(p.id, p);
                return obj("confirmvalue", "1", "presetid", p.id);
            }
            case "receivedboxpreset.php": {
                String box = str(b, "boxid");
                String type = str(b, "type");
                List<Preset> ps = new ArrayList<>();
                for (Preset p : received.values()) {
                    if (p.box.equals(box) && p.type.equals(type)) {
                        ps.add(p);
                    }
                }
                newestFirst(ps);
                List<String> id = new ArrayList<>(), owner = new ArrayList<>(), name = new ArrayList<>(),
                        date = new ArrayList<>(), des = new ArrayList<>();
                for (Preset p : ps) {
                    id.add(p.id); owner.add(p.owner); name.add(p.name); date.add(p.date); des.add(p.des);
                }
                return obj("presetid", arr(id), "owner", arr(owner), "presetname", arr(name),
                        "presetdate", arr(date), "presetdes", arr(des));
            }
            case "receivedboxpresetlist.php":
                return elementsOf(received.get(str(b, "presetid")));
            case "receiveddelete.php":
                return confirm(received.remove(str(b, "presetid")) != null);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ presets, shared helpers

    /** Name, owner, date, description and element arrays of a posted preset; null without elementid. */
    private static Preset presetFrom(Map<String, Object> b) {
        List<String> eid = list(b, "elementid");
        if (eid == null) {
            return null;
        }
        Preset p = new Preset();
        p.owner = str(b, "owner");
        p.name = str(b, "presetname");
        p.date = str(b, "presetdate");
        p.des = str(b, "presetdes");
        p.eid.addAll(eid);
        p.min.addAll(pad(list(b, "elementmin"), eid.size()));
        p.sec.addAll(pad(list(b, "elementsec"), eid.size()));
        p.laser.addAll(pad(list(b, "elementlaser"), eid.size()));
        p.color.addAll(pad(list(b, "elementcolor"), eid.size()));
        return p;
    }

    private static String elementsOf(Preset p) {
        List<String> none = Collections.emptyList();
        return obj("elementid", arr(p == null ? none : p.eid), "elementmin", arr(p == null ? none : p.min),
                "elementsec", arr(p == null ? none : p.sec), "elementlaser", arr(p == null ? none : p.laser),
                "elementcolor", arr(p == null ? none : p.color));
    }

    private static void newestFirst(List<Preset> ps) {
        ps.sort(Comparator.comparingLong((Preset p) -> -when(p.date)).thenComparing(StubServer::byIdDesc));
    }

    private static int byIdDesc(Preset a, Preset b) {
        return Long.compare(num(b.id), num(a.id));
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Minutes since the epoch of "dd-MM-yyyy HH:mm" or "dd-MM-yyyy"; 0 when neither parses. */
    private static long when(String date) {
        String d = date == null ? "" : date.trim();
        try {
            return LocalDateTime.parse(d, DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"))
                    .toEpochSecond(java.time.ZoneOffset.UTC) / 60;
        } catch (RuntimeException e) {
            // try the date alone
        }
        try {
            return LocalDate.parse(d.length() >= 10 ? d.substring(0, 10) : d,
                    DateTimeFormatter.ofPattern("dd-MM-yyyy")).toEpochDay() * 24 * 60;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String confirm(boolean ok) {
        return obj("confirmvalue", ok ? "1" : "0");
    }

    private static String orZero(String s) {
        return s.isEmpty() ? "0" : s;
    }

    // ------------------------------------------------------------------ data file

    private static String readData() throws IOException {
        String prop = System.getProperty("stubserver.data");
        if (prop != null && !prop.isEmpty()) {
            return Files.readString(Paths.get(prop), StandardCharsets.UTF_8);
        }
        try (InputStream in = StubServer.class.getResourceAsStream("data.txt")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Path file = Paths.get("stubs", "server", "stubserver", "data.txt");
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    private void load(String text) {
        Map<String, Preset> presets = new HashMap<>();
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            switch (f[0]) {
                case "group":
                    groups.add(fields(f, 3));
                    break;
                case "list":
                    lists.add(fields(f, 5));
                    break;
                case "element":
                    elements.add(fields(f, 8));
                    break;
                case "basic": {
                    String[] v = fields(f, 6);
                    Basic p = new Basic();
                    p.id = v[0]; p.type = v[1]; p.brust = orZero(v[2]); p.interval = orZero(v[3]);
                    p.names.put("", v[4]);
                    p.dess.put("", v[5]);
                    basics.put(p.id, p);
                    nextBasic = (int) Math.max(nextBasic, num(p.id) + 1);
                    break;
                }
                case "program": {
                    String[] v = fields(f, 6);
                    basics.get(v[0]).programs.add(new String[]{v[1], v[2], v[3], v[4], v[5]});
                    break;
                }
                case "online": {
                    String[] v = fields(f, 8);
                    Preset p = new Preset();
                    p.folder = v[0]; p.id = v[1]; p.ownerId = v[2]; p.owner = v[3]; p.date = v[4];
                    p.downloads = (int) num(v[5]); p.name = v[6]; p.des = v[7];
                    online.put(p.id, p);
                    presets.put("o" + p.id, p);
                    nextOnline = (int) Math.max(nextOnline, num(p.id) + 1);
                    break;
                }
                case "boxpreset": {
                    String[] v = fields(f, 7);
                    Preset p = new Preset();
                    p.id = v[0]; p.box = v[1]; p.type = v[2]; p.owner = v[3]; p.date = v[4];
                    p.name = v[5]; p.des = v[6];
                    received.put(p.id, p);
                    presets.put("b" + p.id, p);
                    nextReceived = (int) Math.max(nextReceived, num(p.id) + 1);
                    break;
                }
                case "oelement":
                case "belement": {
                    String[] v = fields(f, 6);
                    Preset p = presets.get(f[0].charAt(0) + v[0]);
                    p.eid.add(v[1]); p.min.add(v[2]); p.sec.add(v[3]); p.laser.add(v[4]); p.color.add(v[5]);
                    break;
                }
                case "box": {
                    String[] v = fields(f, 3);
                    boxByCode.put(v[0], v[1]);
                    boxName.put(v[1], v[2]);
                    nextBox = (int) Math.max(nextBox, num(v[1]) + 1);
                    break;
                }
                default:
                    throw new IllegalArgumentException("data.txt: unknown record: " + line);
            }
        }
    }

    /** The n fields after the record name, missing ones empty. */
    private static String[] fields(String[] f, int n) {
        String[] v = new String[n];
        for (int i = 0; i < n; i++) {
            v[i] = i + 1 < f.length ? f[i + 1] : "";
        }
        return v;
    }

    private static String col(List<String[]> rows, int c) {
        List<String> out = new ArrayList<>();
        for (String[] r : rows) {
            out.add(r[c]);
        }
        return arr(out);
    }

    // ------------------------------------------------------------------ request body

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(String text) {
        try {
            Object v = Json.parse(text);
            if (v instanceof Map) {
                return (Map<String, Object>) v;
            }
        } catch (RuntimeException e) {
            // not JSON: an empty request
        }
        return new HashMap<>();
    }

    /** A body value as text; "" when missing or null. */
    private static String str(Map<String, Object> b, String key) {
        Object v = b.get(key);
        return v == null ? "" : v instanceof String ? ((String) v).trim() : Json.write(v);
    }

    /** A body value holding a JSON array (as a string, or as an array); null when it holds none. */
    private static List<String> list(Map<String, Object> b, String key) {
        Object v = b.get(key);
        if (v instanceof String) {
            try {
                v = Json.parse((String) v);
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (!(v instanceof List)) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) v) {
            out.add(o == null ? "" : o instanceof String ? (String) o : Json.write(o));
        }
        return out;
    }

    /** The list cut or filled with "" to n entries. */
    private static List<String> pad(List<String> l, int n) {
        List<String> out = new ArrayList<>(l == null ? Collections.<String>emptyList() : l);
        while (out.size() < n) {
            out.add("");
        }
        return new ArrayList<>(out.subList(0, n));
    }

    // ------------------------------------------------------------------ reply

    /** {"k1":"v1",...} from alternating keys and values, every value a JSON string. */
    private static String obj(String... kv) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (i > 0) {
                s.append(',');
            }
            s.append(Json.quote(kv[i])).append(':').append(Json.quote(kv[i + 1] == null ? "" : kv[i + 1]));
        }
        return s.append('}').toString();
    }

    /** The text of a JSON array of strings. */
    private static String arr(List<String> l) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) {
                s.append(',');
            }
            s.append(Json.quote(l.get(i) == null ? "" : l.get(i)));
        }
        return s.append(']').toString();
    }

    /** A small JSON reader (objects, arrays, strings; other literals kept as text) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) {
                throw new IllegalArgumentException("trailing text");
            }
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            ws();
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        private boolean accept(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private Object value() {
            ws();
            if (i >= s.length()) {
                throw new IllegalArgumentException("end of text");
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (accept('}')) {
                    return m;
                }
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (accept(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (accept(']')) {
                    return l;
                }
                do {
                    l.add(value());
                } while (accept(','));
                expect(']');
                return l;
            }
            if (c == '"') {
                return string();
            }
            int st = i;
            while (i < s.length() && ",:]}".indexOf(s.charAt(i)) < 0 && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            String lit = s.substring(st, i);
            if (lit.isEmpty()) {
                throw new IllegalArgumentException("bad value at " + st);
            }
            return lit.equals("null") ? null : lit;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw new IllegalArgumentException("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String quote(String v) {
            StringBuilder b = new StringBuilder("\"");
            for (int k = 0; k < v.length(); k++) {
                char c = v.charAt(k);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                            b.append(String.format("\\u%04x", (int) c));
                        } else {
                            b.append(c);
                        }
                }
            }
            return b.append('"').toString();
        }

        static String write(Object v) {
            if (v == null) {
                return "null";
            }
            if (v instanceof String) {
                return (String) v;
            }
            if (v instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    b.append(quote(String.valueOf(e.getKey()))).append(':').append(literal(e.getValue()));
                    if (it.hasNext()) {
                        b.append(',');
                    }
                }
                return b.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder b = new StringBuilder("[");
                List<?> l = (List<?>) v;
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) {
                        b.append(',');
                    }
                    b.append(literal(l.get(k)));
                }
                return b.append(']').toString();
            }
            return String.valueOf(v);
        }

        private static String literal(Object v) {
            return v instanceof String ? quote((String) v) : write(v);
        }
    }
}
