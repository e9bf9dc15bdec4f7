/*
 * Drives the watch's provider through ProviderClient against a CloudStandIn that serves a
 * temporary folder on loopback. It checks that registration, face settings, image lists, push
 * messages and health settings end up in the watch's SharedPreferences and files. Each test first
 * writes the cloud's data with put() and file(), then starts the watch or sends a push or
 * broadcast so that the provider asks again. Time moves only on Robolectric's clock through
 * later(), and the results are polled with ProviderClient.waitFor. state() reads back what the
 * cloud recorded.
 */
package cn.beldenor.android.fangcunwatchface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.beldenor.android.fangcunwatchface.cloud.CloudStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The provider's jobs against the cloud stand-in on loopback, each started as on the watch: the
 * face's 101, then the broadcasts. The provider reads the clock that Robolectric keeps (its
 * package is instrumented), so the tests move it past or inside the check intervals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.beldenor.android.fangcunwatchface")
public class CloudSyncTest {
    /**
     * The serial the watch ends up with in fc_deviceinfo; bindings.properties keys the binding by
     * it, and the cloud records the registration as "device." plus this value.
     */
    private static final String SN = "FC000001";

    /**
     * Gives each test an empty folder, so no cloud data carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The cloud's data folder: put() and file() write here, and state() reads state.properties
     * from here.
     */
    private File data;
    private CloudStandIn cloud;
    /**
     * Made lazily by watch(), so it stays null in a test that never starts the watch.
     */
    private ProviderClient watch;

    @Before
    public void startCloud() throws IOException {
        data = folder.newFolder("cloud");
        cloud = CloudStandIn.start(0, data);
        // Set before any ProviderClient exists and cleared in stop(), so the address never leaks
        // into the next test.
        System.setProperty("fangcun.server", cloud.getBaseUrl());
        // Every test's user U1 has this fc ID, which later shows up on the watch as fcID.
        put("users.properties", "U1", "FCID-77");
    }

    @After
    public void stop() throws InterruptedException {
        cloud.stop();
        // The null check covers aFileStreamedWithoutALengthIsWritten, which never creates a watch.
        if (watch != null) watch.stop();
        System.clearProperty("fangcun.server");
    }

    @Test
    public void firstStartRegistersAndAppliesTheBoundUsersFaces() throws Exception {
        put("bindings.properties", SN, "U1");
        // Type 1 picks the analog face with id 5 and ambient type 3 picks the text face with id 9,
        // which is why the test reads fc_analogwatch and fc_am_textwatch.
        put("settings/U1.properties", "watchStyleType", "1", "watchStyleID", "5", "complication", "2",
                "ambientWatchStyleType", "3", "ambientWatchStyleID", "9", "imageShow_mode", "11");
        analogFace(5);
        put("faces/text/9.properties", "position", "8", "line_1", "4", "line_2", "2", "line_3", "0");

        start();
        SharedPreferences analog = watch.prefs("fc_analogwatch");
        SharedPreferences amText = watch.prefs("fc_am_textwatch");
        // Polls until both faces have been written and every listed notice has reached the face,
        // so the assertions below see finished data.
        ProviderClient.waitFor("the faces", () -> analog.contains("secondHandImageFilepath") && amText.contains("line_3")
                && watch.notices.containsAll(Arrays.asList(201, 205, 206, 207, 211, 215)));

        SharedPreferences device = watch.prefs("fc_deviceinfo");
        assertEquals(SN, device.getString("fcdevicesn", null));
        assertEquals(SN, device.getString("deviceid", null));
        assertTrue(device.getBoolean("isregistered", false));
        // The cloud's own record of the registration, next to the watch's isregistered flag.
        assertTrue(state().containsKey("device." + SN));
        assertEquals("U1", device.getString("userID", null));
        assertEquals("FCID-77", device.getString("fcID", null));

        SharedPreferences settings = watch.prefs("fc_settings");
        // The cloud's keys are renamed on the watch: watchStyleType becomes watchMode,
        // watchStyleID becomes watchfaceID, and imageShow_mode becomes backgroundImageShowMode.
        assertEquals(1, settings.getInt("watchMode", -1));
        assertEquals(5, settings.getInt("watchfaceID", -1));
        assertEquals(3, settings.getInt("amWatchMode", -1));
        assertEquals(9, settings.getInt("amWatchfaceID", -1));
        assertEquals(11, settings.getInt("backgroundImageShowMode", -1));

        assertEquals(5, analog.getInt("watchfaceID", -1));
        String[] keys = {"indexImageFilepath", "hourHandImageFilepath", "minuteHandImageFilepath", "secondHandImageFilepath"};
        String[] files = {"a5_index.png", "a5_hour.png", "a5_min.png", "a5_sec.png"};
        // Each image is saved in the app's files folder under its cloud name, its path is stored
        // under the matching key, and its bytes must equal the cloud's copy.
        for (int i = 0; i < keys.length; i++) {
            File file = new File(watch.app.getFilesDir(), files[i]);
            assertEquals(file.getPath(), analog.getString(keys[i], null));
            assertArrayEquals(Files.readAllBytes(new File(data, "faces/files/" + files[i]).toPath()), Files.readAllBytes(file.toPath()));
        }
        assertEquals(9, amText.getInt("watchfaceID", -1));
        assertEquals(8, amText.getInt("position", -1));
        assertEquals(4, amText.getInt("line_1", -1));
        assertEquals(2, amText.getInt("line_2", -1));
        assertEquals(0, amText.getInt("line_3", -1));
    }

    @Test
    public void imageListsAreDownloadedAndSteppedThrough() throws Exception {
        put("bindings.properties", SN, "U1");
        // There is no imageShowList_UpdateTime, so the user has no image list yet and only the
        // fc-space list applies.
        put("settings/U1.properties", "watchStyle_UpdateTime", "100", "imageShow_UpdateTime", "100",
                "fcImageShowList_UpdateTime", "100");
        List<String> fc = Arrays.asList("f1.jpg", "f2.jpg", "f3.jpg");
        // Each file's content is its own name, so the check below can tell the copies apart.
        for (String name : fc) file("fcimages/" + name, name);
        // The watch is made before start() so that the screen size can be written into its prefs
        // before the first 101.
        SharedPreferences settings = watch().prefs("fc_settings");
        // the face writes the screen size; images are then fetched at 390 instead of 360
        watch.prefs("fc_deviceinfo").edit().putInt("screenWidth", 390).putInt("screenHeight", 390).commit();

        // the fc-space images, the only list while the user has none
        start();
        // Polls until the list's time is stored, the userimages table has nothing left to
        // download, and an index into the list has been chosen.
        ProviderClient.waitFor("the fc-space images", () -> settings.getLong("fcImagelistUpdateTime", 0) == 100
                && downloaded("userimages") && settings.getInt("fcBackgroundImageShowList_index", -1) >= 0);
        // each download asks for the next image while no user image is shown; let the last one end
        ProviderClient.run(500);
        for (String name : fc) {
            assertEquals(name, new String(Files.readAllBytes(new File(watch.app.getFilesDir(), name).toPath())));
        }
        // Which image is shown first is not fixed, so the steps below are computed from its
        // position in the list.
        int shown = fc.indexOf(new File(settings.getString("backgroundImageFileSrc", "")).getName());
        // 102 moves forward and 114 moves back, wrapping round; for example, from f3 at index 2,
        // 102 gives (2 + 1) % 3 = 0, which is f1, and 114 then returns to f3.
        stepsTo(102, fc.get((shown + 1) % 3));
        stepsTo(114, fc.get(shown));
        // from an unset index, each step goes on from the entry it showed
        settings.edit().putInt("fcBackgroundImageShowList_index", -1).commit();
        stepsTo(114, "f3.jpg");
        stepsTo(114, "f2.jpg");

        // the user's images, shown before the fc-space ones, and a new show mode and complications, at
        // the next check (a tap)
        List<String> mine = Arrays.asList("u1.jpg", "u2.jpg", "u3.jpg");
        for (String name : mine) file("images/U1/" + name, name);
        // The user's settings time moves to 200 while fcImageShowList_UpdateTime stays at 100.
        put("settings/U1.properties", "watchStyle_UpdateTime", "200", "imageShow_UpdateTime", "200", "imageShow_mode", "20",
                "complication", "3", "ambientComplication", "4", "fcImageShowList_UpdateTime", "100",
                "imageShowList_UpdateTime", "200");
        // Cleared so that the containsAll below only counts notices that came from this check.
        watch.notices.clear();
        // 16 s is past the 15 s interval that a tap has after the last check, so this tap does ask
        // the cloud.
        later(Duration.ofSeconds(16));
        watch.broadcast(new Intent("cn.beldenor.android.fangcun.ACTION_USERTAP"));
        // Index 0 of the user's list means u1 is shown first, as the assertion below confirms.
        ProviderClient.waitFor("the user's images", () -> settings.getLong("imagelistUpdateTime", 0) == 200
                && downloaded("userimages") && settings.getInt("backgroundImageShowList_index", -1) == 0
                && watch.notices.containsAll(Arrays.asList(206, 207, 215)));
        assertEquals(20, settings.getInt("backgroundImageShowMode", -1));
        assertEquals(3, settings.getInt("complication", -1));
        assertEquals(4, settings.getInt("amComplication", -1));
        assertEquals(new File(watch.app.getFilesDir(), "u1.jpg").getPath(), settings.getString("backgroundImageFileSrc", null));
        // The user's list wraps on its own: u3 goes to u1 and not to an fc-space image, and 114
        // from u1 goes back to u3.
        stepsTo(102, "u2.jpg");
        stepsTo(102, "u3.jpg");
        stepsTo(102, "u1.jpg");
        stepsTo(114, "u3.jpg");
    }

    @Test
    public void aFileStreamedWithoutALengthIsWritten() throws Exception {
        HttpServer streaming = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        streaming.createContext("/", ex -> {
            // A length of 0 tells the JDK server to send the body chunked, with no Content-Length
            // header.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("streamed".getBytes("UTF-8"));
            }
        });
        streaming.start();
        try {
            FangcunWatchServiceProvider provider = Robolectric.buildService(FangcunWatchServiceProvider.class).create().get();
            FileInfo image = new FileInfo(1, "http://127.0.0.1:" + streaming.getAddress().getPort() + "/s.jpg", "s.jpg", null, 0, 0);
            // run() is called directly, so the download finishes on the test thread before the
            // assertion reads image.getFileSrc().
            provider.new FileDownloader(image).run();
            assertEquals("streamed", new String(Files.readAllBytes(new File(image.getFileSrc()).toPath()), "UTF-8"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port open.
            streaming.stop(0);
        }
    }

    @Test
    public void pushMessagesAndTokenReachTheCloudAndAnUnboundUserResets() throws Exception {
        // Text face 9, ambient digital face 7, settings time 100, image list time 0; the watch is
        // not bound yet, so start() only registers it.
        faces("3", "9", "2", "7", "100", "0");
        put("faces/text/9.properties", "position", "8", "line_1", "4", "line_2", "2", "line_3", "0");
        digitalFace(7);
        start();
        SharedPreferences device = watch.prefs("fc_deviceinfo");
        SharedPreferences settings = watch.prefs("fc_settings");
        ProviderClient.waitFor("registration", () -> device.getBoolean("isregistered", false));

        // The token arrives as the "msg" extra; the cloud stores it under push.SN.token, and the
        // server name under push.SN.server.
        Intent token = new Intent("cn.beldenor.android.fangcun.ACTION_RCV_PUSHTOKEN").putExtra("msg", "token-1");
        watch.broadcast(token);
        ProviderClient.waitFor("the push token in the cloud", () -> "token-1".equals(state().getProperty("push." + SN + ".token")));
        assertEquals("UMENG", state().getProperty("push." + SN + ".server"));

        // 100: the user has bound the watch; a text face, and a digital one when ambient
        put("bindings.properties", SN, "U1");
        // Notification 100 follows the new binding, so U1's settings are fetched and both faces
        // are applied.
        push("100", "1");
        SharedPreferences text = watch.prefs("fc_textwatch");
        SharedPreferences amDigital = watch.prefs("fc_am_digitalwatch");
        ProviderClient.waitFor("the bound user's faces", () -> text.getInt("watchfaceID", -1) == 9
                && amDigital.contains("digit_blank_imgfilepath"));
        assertEquals("U1", device.getString("userID", null));
        assertEquals(8, text.getInt("position", -1));
        assertEquals(7, amDigital.getInt("watchfaceID", -1));
        // These values come from digitalFace(7) below.
        assertEquals(105, amDigital.getInt("position_x", -1));
        assertEquals(65, amDigital.getInt("position_y", -1));
        assertEquals("HH:MM", amDigital.getString("timeformat", null));
        // The watch uses "blank" where the cloud says "empty", so the files are d7_blank.png and
        // so on.
        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "colon", "blank"};
        for (String digit : digits) {
            File file = new File(watch.app.getFilesDir(), "d7_" + digit + ".png");
            assertEquals(file.getPath(), amDigital.getString("digit_" + digit + "_imgfilepath", null));
            assertEquals("digit " + digit, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }

        // 200: a new image list
        file("images/U1/u1.jpg", "u1");
        file("images/U1/u2.jpg", "u2");
        // Only the image list time changes, from 0 to 200, and push 200 makes the watch fetch the
        // list.
        faces("3", "9", "2", "7", "100", "200");
        push("200", "200");
        String u1 = new File(watch.app.getFilesDir(), "u1.jpg").getPath();
        ProviderClient.waitFor("the user's images", () -> downloaded("userimages") && u1.equals(settings.getString("backgroundImageFileSrc", null)));

        // 210: new settings, the digital face also when not ambient
        faces("2", "7", "2", "7", "300", "200");
        watch.notices.clear();
        push("210", "300");
        SharedPreferences digital = watch.prefs("fc_digitalwatch");
        ProviderClient.waitFor("the new face", () -> digital.getInt("watchfaceID", -1) == 7 && watch.notices.contains(201));
        // Both prefs describe the same digital face 7, so their contents must match.
        assertEquals(amDigital.getAll(), digital.getAll());

        // the user unbinds the watch
        put("bindings.properties");
        watch.notices.clear();
        push("100", "400");
        // Unbinding clears userID and sets watchMode to -1.
        ProviderClient.waitFor("the reset", () -> !device.contains("userID") && settings.getInt("watchMode", 0) == -1);
        ProviderClient.waitFor("the reset notices", () -> watch.notices.containsAll(Arrays.asList(201, 205, 206, 211)));
        assertFalse(device.contains("fcID"));
        assertFalse(settings.contains("backgroundImageFileSrc"));
        // The image list time goes back to 0, and the list prefs below are emptied.
        assertEquals(0, settings.getLong("imagelistUpdateTime", -1));
        assertFalse(text.contains("watchfaceID"));
        assertFalse(digital.contains("watchfaceID"));
        assertTrue(watch.prefs("fc_imageshowlist").getAll().isEmpty());
    }

    @Test
    public void theCloudIsAskedOnEventsOutsideTheirIntervalsAndOnlyWhenOnline() throws Exception {
        put("bindings.properties", SN, "U1");
        // Mode 1 with update time 1; each later call raises both values, so every check that
        // reaches the cloud brings a newer mode.
        showMode(1);
        start();
        SharedPreferences settings = watch.prefs("fc_settings");
        ProviderClient.waitFor("the first check", () -> settings.getInt("backgroundImageShowMode", 0) == 1);

        int mode = 1;
        // each event, how long after the last check it is first inside and then past its interval
        Object[][] events = {{"cn.beldenor.android.fangcun.ACTION_USERTAP", 15}, {Intent.ACTION_SCREEN_ON, 30},
                {Intent.ACTION_TIME_TICK, 600}, {ConnectivityManager.CONNECTIVITY_ACTION, 600}};
        // The mode goes up by one for each event; for the tap, for example, nothing changes after
        // 14 s and the new mode arrives 2 s later.
        for (Object[] event : events) {
            mode = askedOnlyPastTheInterval(new Intent((String) event[0]), (int) event[1], mode);
        }
        // with the screen off the ticks come every 4 h
        watch.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        mode = askedOnlyPastTheInterval(new Intent(Intent.ACTION_TIME_TICK), 4 * 3600, mode);

        // offline: no check, and 600 to the face on its 101
        ConnectivityManager cm = (ConnectivityManager) watch.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even a tap 5 h after the last check leaves the old mode in
        // place.
        shadowOf(cm).setActiveNetworkInfo(null);
        showMode(++mode);
        later(Duration.ofHours(5));
        watch.broadcast(new Intent("cn.beldenor.android.fangcun.ACTION_USERTAP"));
        ProviderClient.run(500);
        assertEquals(mode - 1, settings.getInt("backgroundImageShowMode", 0));
        watch.notices.clear();
        // When offline, the face's 101 gets only notice 600 back.
        watch.send(101);
        assertEquals(Arrays.asList(600), watch.notices);

        // back online
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast, once online again, brings in the mode that was waiting in
        // the cloud.
        watch.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Copied into a final local so that the lambda can use it.
        int expected = mode;
        ProviderClient.waitFor("the check once online", () -> settings.getInt("backgroundImageShowMode", 0) == expected);
    }

    @Test
    public void healthCollectionSettingsAreStored() throws Exception {
        put("bindings.properties", SN, "U1");
        // The cloud's update_time is stored on the watch as settingUpdateTime; the waitFor below
        // uses it to tell that the settings have arrived.
        put("collect/U1.properties", "update_time", "100", "pedometer_monitor", "1", "heartrate_monitor", "1",
                "location_monitor", "0", "sleep_monitor", "1");
        start();
        SharedPreferences health = watch.prefs("fc_healthsettings");
        ProviderClient.waitFor("the collection settings", () -> health.getLong("settingUpdateTime", 0) == 100);
        assertEquals(1, health.getInt("pedometer_monitor", -1));
        assertEquals(1, health.getInt("heartrate_monitor", -1));
        assertEquals(0, health.getInt("location_monitor", -1));
        assertEquals(1, health.getInt("sleep_monitor", -1));
    }

    // --- the watch

    private ProviderClient watch() {
        // Made only once per test, so that prefs written before start() belong to the same client.
        if (watch == null) watch = new ProviderClient();
        return watch;
    }

    /** The face's start: 101, then the screen comes on a while after the watch booted. */
    private void start() throws Exception {
        // The hour between 101 and SCREEN_ON is far past the 30 s interval for the screen coming
        // on.
        watch().send(101);
        later(Duration.ofHours(1));
        watch.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
    }

    private void push(String id, String updateTime) {
        // Both extras are strings: the notification kind, such as 100, 200 or 210, and the
        // cloud-side time that goes with it.
        watch.broadcast(new Intent("cn.beldenor.android.fangcun.ACTION_RCV_PUSHMSG")
                .putExtra("notificationID", id).putExtra("updateTime", updateTime));
    }

    private static void later(Duration duration) {
        // Moves only Robolectric's clock, which the provider reads; no real time passes.
        ShadowSystemClock.advanceBy(duration);
    }

    /** The event just inside its interval asks nothing; past it, the cloud's new show mode arrives. */
    private int askedOnlyPastTheInterval(Intent event, int seconds, int mode) throws Exception {
        SharedPreferences settings = watch.prefs("fc_settings");
        // The cloud gets its next mode first, so a check that happens can be seen in the prefs.
        showMode(++mode);
        // One second short of the interval, so this event must not ask the cloud.
        later(Duration.ofSeconds(seconds - 1));
        watch.broadcast(event);
        ProviderClient.run(500);
        // The action string is the failure message, so a failing event can be identified.
        assertEquals(event.getAction(), mode - 1, settings.getInt("backgroundImageShowMode", 0));
        // Now the total is one second past the interval, counted from the last real check; this
        // relies on the ignored event not restarting the interval.
        later(Duration.ofSeconds(2));
        watch.broadcast(event);
        int expected = mode;
        ProviderClient.waitFor(event.getAction(), () -> settings.getInt("backgroundImageShowMode", 0) == expected);
        return mode;
    }

    /** 102 or 114 from the face: 205 back, and the background is the named downloaded image. */
    private void stepsTo(int code, String name) throws Exception {
        // Cleared so that only a 205 sent for this step counts.
        watch.notices.clear();
        watch.send(code);
        String path = new File(watch.app.getFilesDir(), name).getPath();
        SharedPreferences settings = watch.prefs("fc_settings");
        ProviderClient.waitFor(code + " to " + name, () -> watch.notices.contains(205)
                && path.equals(settings.getString("backgroundImageFileSrc", null)));
    }

    private boolean downloaded(String table) {
        try {
            // The lambdas in waitFor cannot throw checked exceptions, so an interrupt is wrapped.
            return watch.notDownloaded(table) == 0;
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- the cloud's data folder (stubs/server/README.md)

    private void showMode(int mode) throws IOException {
        // The update time equals the mode, so each higher mode is also a newer settings time;
        // watchStyle_UpdateTime stays at 1.
        put("settings/U1.properties", "watchStyleType", "3", "imageShow_mode", String.valueOf(mode),
                "imageShow_UpdateTime", String.valueOf(mode), "watchStyle_UpdateTime", "1");
    }

    /** The user's faces (type and id, normal then ambient), their time, and the time of the image list. */
    private void faces(String type, String id, String amType, String amId, String time, String imageListTime) throws IOException {
        // imageShow_UpdateTime stays at 100; only the face time and the image list time vary.
        put("settings/U1.properties", "watchStyleType", type, "watchStyleID", id, "ambientWatchStyleType", amType,
                "ambientWatchStyleID", amId, "watchStyle_UpdateTime", time, "imageShow_UpdateTime", "100",
                "imageShowList_UpdateTime", imageListTime);
    }

    private void digitalFace(int id) throws IOException {
        String[] keys = {"position_x", "105", "position_y", "65", "timeformat", "HH:MM"};
        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "colon", "empty"};
        // Holds the 6 key entries plus a key and a file name for each of the 12 digits, 30 slots
        // in all; digit i fills slots 6 + 2i and 7 + 2i.
        String[] all = Arrays.copyOf(keys, keys.length + 2 * digits.length);
        for (int i = 0; i < digits.length; i++) {
            // the cloud's "empty" digit is kept as "blank" on the watch
            String name = "d" + id + "_" + (digits[i].equals("empty") ? "blank" : digits[i]) + ".png";
            // The key keeps the cloud's name, digit_empty, while the file is named after the
            // watch's "blank".
            all[keys.length + 2 * i] = "digit_" + digits[i];
            all[keys.length + 2 * i + 1] = name;
            file("faces/files/" + name, "digit " + (digits[i].equals("empty") ? "blank" : digits[i]));
        }
        put("faces/digital/" + id + ".properties", all);
    }

    private void analogFace(int id) throws IOException {
        // Four image URLs by name; the files below hold "image <id> <part>".
        put("faces/analog/" + id + ".properties", "index_img_url", "a" + id + "_index.png", "hour_img_url", "a" + id + "_hour.png",
                "minute_img_url", "a" + id + "_min.png", "second_img_url", "a" + id + "_sec.png");
        for (String part : new String[]{"index", "hour", "min", "sec"}) {
            file("faces/files/a" + id + "_" + part + ".png", "image " + id + " " + part);
        }
    }

    /**
     * Keys and values come in pairs, so an odd count throws when i + 1 is read. Each call replaces
     * the whole file, so keys from an earlier call are lost.
     */
    private void put(String path, String... keysAndValues) throws IOException {
        Properties p = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        File f = new File(data, path);
        // Makes nested folders such as settings/ and faces/analog/ on first use.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    private void file(String path, String content) throws IOException {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        // Raw UTF-8 bytes, not a properties file, so each download can be compared byte for byte.
        Files.write(f.toPath(), content.getBytes("UTF-8"));
    }

    /** What the cloud has recorded (registrations, push tokens). */
    private Properties state() {
        // Empty if the cloud has not written state.properties yet.
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(data, "state.properties"))) {
            p.load(in);
        } catch (IOException e) {
            // nothing recorded yet
        }
        return p;
    }
}
