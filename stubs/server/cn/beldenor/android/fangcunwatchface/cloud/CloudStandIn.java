/*
 * CloudStandIn: a stand-in for the device cloud that FangcunWatchServiceProvider talks to (the real
 * cloud cannot be reached here). It is written from this app's callers only: the endpoints, form
 * fields and reply JSON are the ones its request and parse methods use. JDK only
 * (com.sun.net.httpserver), listening on 127.0.0.1. Every reply is built from the data folder and
 * the server's own state; nothing is canned.
 *
 * Run: java -cp target/classes cn.beldenor.android.fangcunwatchface.cloud.CloudStandIn [port=8080] [dataDir=.]
 * In tests: CloudStandIn.start(0, dir) ... getBaseUrl() ... stop().
 *
 * Data folder (java.util.Properties files, read again on every request; see stubs/server/README.md):
 *   users.properties               userID=fcid (a user must be listed here to count as bound)
 *   bindings.properties            <deviceSN>=<userID>, optional <deviceSN>.updateTime=<ms>
 *   settings/<userID>.properties   the getwatchsettings.do keys (defaults in README)
 *   images/<userID>/<file>         the user's images (getmyphotos.do)
 *   fcimages/<file>                the fc-space images (fcphotos.do)
 *   faces/analog|digital|text/<id>.properties   the reply keys of that face; image keys name files
 *   faces/files/<file>             face images, served at /f/<file>
 *   collect/<deviceSN or userID>.properties     update_time, pedometer_monitor, heartrate_monitor,
 *                                  location_monitor, sleep_monitor
 *   state.properties               written by the server: SN counter, registrations, push tokens,
 *                                  health post counts
 */
package cn.beldenor.android.fangcunwatchface.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStandIn {
    // Keys of each face kind, in reply order. Keys ending in "_url" or starting with "digit_" name
    // image files, "timeformat" is text, every other key is an int.
    private static final String[] ANALOG = {"index_img_url", "hour_img_url", "minute_img_url", "second_img_url"};
    private static final String[] DIGITAL = {"position_x", "position_y", "timeformat", "digit_0", "digit_1", "digit_2",
            "digit_3", "digit_4", "digit_5", "digit_6", "digit_7", "digit_8", "digit_9", "digit_colon", "digit_empty"};
    private static final String[] TEXT = {"position", "line_1", "line_2", "line_3"};
    private static final List<String> KNOWN = Arrays.asList("getdevicesn", "register", "deviceuser", "getwatchsettings",
            "getmyphotos", "fcphotos", "getanalogwatch", "digitalwatch", "textwatch", "collectsettings", "pushservice",
            "heartrate", "pedometer", "location");
    private static final Pattern IMG = Pattern.compile("/img/(thumb360|watch\\d+)/([^/]+)");
    private static final Pattern FACE_FILE = Pattern.compile("/f/([^/]+)");

    private final File dataDir;
    private final File stateFile;
    private final Properties state;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private CloudStandIn(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        stateFile = new File(dataDir, "state.properties");
        state = load(stateFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) serving dataDir. */
    public static CloudStandIn start(int port, File dataDir) throws IOException {
        return new CloudStandIn(port, dataDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : ".");
        CloudStandIn cloud = start(port, dir);
        System.out.println(cloud.getBaseUrl() + "  (data folder " + dir.getAbsolutePath() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("POST".equals(method) && path.startsWith("/device/") && path.endsWith(".do")) {
                Map<String, String> form;
                try (InputStream in = ex.getRequestBody()) {
                    form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                String name = path.substring("/device/".length(), path.length() - ".do".length());
                send(ex, 200, "application/json; charset=UTF-8", json(answer(name, form)).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && fileFor(path) != null) {
                File f = fileFor(path);
                String type = URLConnection.guessContentTypeFromName(f.getName());
                send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else {
                send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Mostly a malformed file in the data folder; the message names it.
            e.printStackTrace();
            send(ex, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to POST /device/<name>.do; state changes are saved to state.properties. */
    private synchronized Map<String, Object> answer(String name, Map<String, String> form) throws IOException {
        if (!KNOWN.contains(name)) {
            return reply(1001, null);
        }
        if (name.equals("getdevicesn")) {
            int n = Integer.parseInt(state.getProperty("sn.last", "0")) + 1;
            state.setProperty("sn.last", String.valueOf(n));
            save();
            return reply(0, map("fcdevicesn", String.format("FC%06d", n)));
        }
        String id = form.get("deviceID");
        if (id == null || id.isEmpty()) {
            return reply(1004, null);
        }
        if (name.equals("register")) {
            if (state.containsKey("device." + id)) {
                return reply(1006, null);
            }
            state.setProperty("device." + id, form.toString());
            save();
            return reply(0, null);
        }
        if (!state.containsKey("device." + id)) {
            return reply(1007, null);
        }
        String user = boundUser(id);
        Properties settings = user == null ? new Properties() : load(new File(dataDir, "settings/" + user + ".properties"));
        switch (name) {
            case "deviceuser":
                Properties bindings = load(new File(dataDir, "bindings.properties"));
                long bound = user == null ? 0 : Long.parseLong(bindings.getProperty(id + ".updateTime",
                        String.valueOf(new File(dataDir, "bindings.properties").lastModified())).trim());
                return reply(0, map("userID", user == null ? "null" : user,
                        "fcid", user == null ? "null" : load(new File(dataDir, "users.properties")).getProperty(user).trim(),
                        "updateTime", bound));
            case "pushservice":
                state.setProperty("push." + id + ".token", form.getOrDefault("pushToken", ""));
                state.setProperty("push." + id + ".server", form.getOrDefault("pushServer", ""));
                save();
                return reply(0, null);
            case "heartrate":
            case "pedometer":
            case "location":
                int count = Integer.parseInt(state.getProperty("posts." + name + "." + id, "0")) + 1;
                state.setProperty("posts." + name + "." + id, String.valueOf(count));
                save();
                return reply(0, map("timeID", count));
            case "fcphotos":
                File fc = new File(dataDir, "fcimages");
                return imageList(fc, listTime(settings, "fcImageShowList_UpdateTime", fc));
            case "getanalogwatch":
                return face("analog", form.get("analogWatchID"), "analogwatch_id", ANALOG);
            case "digitalwatch":
                return face("digital", form.get("digitalWatchID"), "digitalWatchID", DIGITAL);
            case "textwatch":
                return face("text", form.get("textWatchID"), "textWatchID", TEXT);
            case "collectsettings":
                File collect = new File(dataDir, "collect/" + id + ".properties");
                if (!collect.isFile() && user != null) {
                    collect = new File(dataDir, "collect/" + user + ".properties");
                }
                if (!collect.isFile()) {
                    return reply(user == null ? 1008 : 1001, null);
                }
                Properties c = load(collect);
                return reply(0, map("update_time", num(c, "update_time", (int) (collect.lastModified() / 1000)),
                        "pedometer_monitor", num(c, "pedometer_monitor", 0), "heartrate_monitor", num(c, "heartrate_monitor", 0),
                        "location_monitor", num(c, "location_monitor", 0), "sleep_monitor", num(c, "sleep_monitor", 0)));
            default:
                break;
        }
        if (user == null) {
            return reply(1008, null);
        }
        File mine = new File(dataDir, "images/" + user);
        if (name.equals("getmyphotos")) {
            return imageList(mine, listTime(settings, "imageShowList_UpdateTime", mine));
        }
        // getwatchsettings: every key handleWatchSettings reads
        long changed = new File(dataDir, "settings/" + user + ".properties").lastModified();
        int type = num(settings, "watchStyleType", 1);
        int style = num(settings, "watchStyleID", 0);
        int complication = num(settings, "complication", 0);
        return reply(0, map("userID", user,
                "imageShowList_UpdateTime", listTime(settings, "imageShowList_UpdateTime", mine),
                "fcImageShowList_UpdateTime", listTime(settings, "fcImageShowList_UpdateTime", new File(dataDir, "fcimages")),
                "imageShow_UpdateTime", lng(settings, "imageShow_UpdateTime", changed),
                "imageShow_mode", num(settings, "imageShow_mode", 0),
                "watchStyle_UpdateTime", lng(settings, "watchStyle_UpdateTime", changed),
                "watchStyleType", type, "watchStyleID", style, "complication", complication,
                "ambientWatchStyleType", num(settings, "ambientWatchStyleType", type),
                "ambientWatchStyleID", num(settings, "ambientWatchStyleID", style),
                "ambientComplication", num(settings, "ambientComplication", complication)));
    }

    /** The user bound to a device SN, or null; the user must be listed in users.properties. */
    private String boundUser(String deviceId) throws IOException {
        String user = load(new File(dataDir, "bindings.properties")).getProperty(deviceId);
        if (user == null || !load(new File(dataDir, "users.properties")).containsKey(user.trim())) {
            return null;
        }
        return user.trim();
    }

    private Map<String, Object> imageList(File dir, long updateTime) {
        List<Object> urls = new ArrayList<>();
        for (String file : fileNames(dir)) {
            urls.add(getBaseUrl() + "/img/thumb360/" + file);
        }
        return reply(0, map("updateTime", updateTime, "imageQty", urls.size(), "imageURLs", urls));
    }

    private Map<String, Object> face(String kind, String faceId, String idKey, String[] keys) throws IOException {
        File f = new File(dataDir, "faces/" + kind + "/" + faceId + ".properties");
        if (faceId == null || !faceId.matches("-?\\d+") || !f.isFile()) {
            return reply(1001, null);
        }
        Properties p = load(f);
        Map<String, Object> data = map(idKey, Integer.parseInt(faceId));
        for (String key : keys) {
            String value = p.getProperty(key);
            if (value == null) {
                throw new IOException(f + " lacks " + key);
            }
            value = value.trim();
            if (key.endsWith("_url") || key.startsWith("digit_")) {
                data.put(key, getBaseUrl() + "/f/" + value);
            } else {
                data.put(key, key.equals("timeformat") ? value : (Object) Integer.parseInt(value));
            }
        }
        return reply(0, data);
    }

    /** The settings value of key, else the newest time of the folder or its files (0 if none). */
    private static long listTime(Properties settings, String key, File dir) {
        long newest = dir.lastModified();
        for (String file : fileNames(dir)) {
            newest = Math.max(newest, new File(dir, file).lastModified());
        }
        return lng(settings, key, newest);
    }

    private static List<String> fileNames(File dir) {
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".")) {
                    names.add(f.getName());
                }
            }
        }
        names.sort(null);
        return names;
    }

    /** The file a GET path names, or null: /f/<file> from faces/files, /img/<thumb360|watchN>/<file> from the image folders. */
    private File fileFor(String path) {
        Matcher m = FACE_FILE.matcher(path);
        if (m.matches() && !m.group(1).startsWith(".")) {
            File f = new File(dataDir, "faces/files/" + m.group(1));
            return f.isFile() ? f : null;
        }
        m = IMG.matcher(path);
        if (!m.matches() || m.group(2).startsWith(".")) {
            return null;
        }
        File f = new File(dataDir, "fcimages/" + m.group(2));
        File[] users = new File(dataDir, "images").listFiles(File::isDirectory);
        for (int i = 0; !f.isFile() && users != null && i < users.length; i++) {
            f = new File(users[i], m.group(2));
        }
        return f.isFile() ? f : null;
    }

    private void save() throws IOException {
        try (OutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, "written by CloudStandIn");
        }
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private static int num(Properties p, String key, int dflt) {
        String v = p.getProperty(key);
        return v == null ? dflt : Integer.parseInt(v.trim());
    }

    private static long lng(Properties p, String key, long dflt) {
        String v = p.getProperty(key);
        return v == null ? dflt : Long.parseLong(v.trim());
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static Map<String, Object> reply(int status, Map<String, Object> data) {
        Map<String, Object> r = map("status", status);
        if (data != null) {
            r.put("data", data);
        }
        return r;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** JSON text of a Map, List, Number, Boolean, null or String; non-ASCII is written as \\uXXXX. */
    static String json(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) v) {
                sb.append(sb.length() > 1 ? "," : "").append(json(o));
            }
            return sb.append(']').toString();
        }
        sb.append('"');
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
