package cn.beldenor.android.fangcunwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * The face's jobs as the host runs it (FaceHost): a 360 px round screen with real pixels, and the
 * face's clock set through Robolectric's (the app's classes are instrumented), on Tuesday 5 March
 * 2041 in UTC. The date lies ahead of the real one, which the JDK's own Calendar.getInstance() reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h360dp-round-mdpi", instrumentedPackages = "cn.beldenor.android.fangcunwatchface")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTest {
    // hand images are bars from the centre to 12 o'clock: these are radii on each bar
    private static final int HOUR_R = 60;
    /**
     * Sample radii stay inside every bar the tests use: handImage's hour bar with top 85 runs 95
     * px from the centre, the minute bar with top 40 runs 140 px and the second bar with top 20
     * runs 160 px, so 60, 100 and 120 each land on their own bar.
     */
    private static final int MINUTE_R = 100;
    private static final int SECOND_R = 120;

    /**
     * Every SharedPreferences file and image the face reads is written through this application,
     * under its files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the "what" code of each message the captured provider receives, in arrival order;
     * index 0 must be 101 once the face starts, and requests() counts the 102s.
     */
    private final List<Integer> sent = new ArrayList<>();
    /**
     * Stays null until the face sends a message carrying replyTo, so notice() is usable only after
     * startWithCapturedProvider or a started host.
     */
    private Messenger face;
    private FaceHost host;
    /**
     * The JVM-wide default zone from before the test, put back in tearDown so that other tests
     * keep their zone.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        // UTC is set before the clock because setClock parses its times as UTC instants; in any
        // other zone the face would draw shifted hours.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        setClock("03:30:40");
    }

    @After
    public void tearDown() {
        // A test that fails before starting its host leaves host, or its engine, null, and
        // stopping then would throw and hide the first failure.
        if (host != null && host.engine != null) host.stop();
        TimeZone.setDefault(zone);
    }

    // ---- the jobs

    @Test
    public void analogFaceDrawsIndexAndHandsAtTheTimeOverTheBackgroundWithBattery() throws Exception {
        // The broadcast is sticky, so the face reads level 80 when it registers during start, even
        // though nothing is registered yet.
        battery(80);
        // watchMode and amWatchMode 1 give the analog face, as the hand checks below show;
        // complication 1 with amComplication 0 puts the battery in the interactive face only.
        settings().putInt("watchMode", 1).putInt("amWatchMode", 1).putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", image("bg.png", 360, 360, 0xFF263238))
                .putInt("complication", 1).putInt("amComplication", 0).commit();
        startWithCapturedProvider();

        // Expected angles, in degrees clockwise from 12: hour 3 × 30 + 30 × 0.5 = 105, minute 30 ×
        // 6 = 180, second 45 × 6 = 270; seconds are left out of the hour and minute angles.
        Bitmap frame = frameAt("03:30:45");
        assertColor("background", 0xFF263238, frame, 4, 4);
        assertColor("index", 0xFFB0BEC5, frame, 180, 15);
        assertColor("hour hand at 3:30", 0xFFFF5252, frame, hand(105, HOUR_R));
        assertColor("minute hand at :30", 0xFF40C4FF, frame, hand(180, MINUTE_R));
        assertColor("second hand at :45", 0xFFFFEB3B, frame, hand(270, SECOND_R));
        // The face's "80%" is compared with the same text drawn by text() at size 24, centred at x
        // 180 on baseline 79; only the bounds of light pixels inside the box 120..240 × 40..90 are
        // compared, within 2 px.
        assertInk("battery", ink(text("80%", 24, Paint.Align.CENTER, 180, 79, true), 120, 40, 240, 90), ink(frame, 120, 40, 240, 90));

        host.ambient(true);
        // At 03:31:20 the expected ambient angles use whole minutes: hour 90 + 31 × 0.5 = 105.5
        // and minute 31 × 6 = 186, while 20 s × 6 = 120 is where a second hand would be and must
        // stay black.
        frame = frameAt("03:31:20");
        assertColor("ambient background", Color.BLACK, frame, 4, 4);
        assertColor("ambient index", 0xFFB0BEC5, frame, 180, 15);
        assertColor("ambient hour hand", 0xFFFF5252, frame, hand(105.5, HOUR_R));
        assertColor("ambient minute hand", 0xFF40C4FF, frame, hand(186, MINUTE_R));
        assertColor("no second hand in ambient", Color.BLACK, frame, hand(120, SECOND_R));
        // ink returns null only when no pixel in the box is light, so this asserts that nothing is
        // drawn where the battery was.
        assertNull("no battery in ambient without its complication", ink(frame, 120, 40, 240, 90));
    }

    @Test
    public void handFileSizesAreReadWithoutKeepingTheFilesOpen() throws Exception {
        // The file is made first so that creating it does not count among the descriptors
        // measured.
        File hand = new File(image("hand.png", 20, 20, 0xFFFF5252));
        // On Linux, /proc/self/fd has one entry per open file descriptor of this JVM; the count
        // before and after the loop shows whether getFileSize leaves files open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals(hand.length(), FangcunWatchfaceUtils.getFileSize(hand));
        }
        // If each of the 20 calls kept its file open the count would rise by 20; the margin of 10
        // allows for descriptors the JVM opens on its own.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void digitalFaceBlinksItsColonAndAmbientDrawsItsOwnDigits() throws Exception {
        settings().putInt("watchMode", 2).putInt("amWatchMode", 2).putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", image("bg.png", 360, 360, 0xFF263238)).commit();
        // ambient digits 30x50 in colours of their own, colon 15x50, at (40, 220)
        SharedPreferences.Editor am = app.getSharedPreferences("fc_am_digitalwatch", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < 12; i++) {
            // Indices 0 to 9 are the digits, 10 is the colon and 11 the blank, the same order that
            // digitColour and amDigitColour use.
            String key = i < 10 ? "digit_" + i + "_imgfilepath" : i == 10 ? "digit_colon_imgfilepath" : "digit_blank_imgfilepath";
            // The colon is 15 px wide and the others 30, each 50 high, each in the solid colour
            // amDigitColour gives its index.
            am.putString(key, image("am_digit_" + i + ".png", i == 10 ? 15 : 30, 50, amDigitColour(i)));
        }
        am.putInt("position_x", 40).putInt("position_y", 220).putString("timeformat", "HH:MM").commit();
        startWithCapturedProvider();

        // 03:30 from (105, 65): blank for the leading 0, 3, colon, 3, 0
        Bitmap frame = frameAt("03:30:45");
        assertColor("background", 0xFF263238, frame, 4, 4);
        assertColor("blank for the leading zero", digitColour(11), frame, 123, 95);
        assertColor("hour 3", digitColour(3), frame, 159, 95);
        // At the whole second 45.000 the colon shows; at 45.500 it is gone, so the colon blinks by
        // half seconds.
        assertColor("colon in the first half second", Color.WHITE, frame, 186, 95);
        assertColor("minute 3", digitColour(3), frame, 213, 95);
        assertColor("minute 0", digitColour(0), frame, 249, 95);
        assertColor("no seconds", 0xFF263238, frame, 303, 95);
        frame = frameAt("03:30:45.500");
        assertColor("no colon in the second half second", 0xFF263238, frame, 186, 95);

        host.ambient(true);
        frame = frameAt("03:31:45.700");
        assertColor("ambient background", Color.BLACK, frame, 4, 4);
        // Ambient digits keep the 30 × 50 size from their files: from x 40 the blank is sampled at
        // 55, hour 3 at 85, the colon (100..115) at 108, the minutes at 130 and 160, all at y 245
        // = 220 + 25.
        assertColor("ambient blank", amDigitColour(11), frame, 55, 245);
        assertColor("ambient hour 3", amDigitColour(3), frame, 85, 245);
        // At 45.700, in the second half of a second, the ambient colon is still drawn, unlike the
        // interactive one at 45.500.
        assertColor("ambient colon, always shown", amDigitColour(10), frame, 108, 249);
        assertColor("ambient minute 3", amDigitColour(3), frame, 130, 245);
        assertColor("ambient minute 1", amDigitColour(1), frame, 160, 245);
        assertColor("nothing where the interactive digits are", Color.BLACK, frame, 159, 95);
    }

    @Test
    public void textFaceDrawsItsLinesInItsCellWithBattery() throws Exception {
        battery(80);
        settings().putInt("watchMode", 3).putInt("amWatchMode", 3).putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", image("bg.png", 360, 360, 0xFF263238))
                .putInt("complication", 1).putInt("amComplication", 0).commit();
        // interactive: top left cell, line 1 battery only, line 2 time;
        // ambient: bottom right cell, line 1 date (battery off), line 2 weekday
        app.getSharedPreferences("fc_textwatch", Context.MODE_PRIVATE).edit()
                .putInt("position", 1).putInt("line_1", 5).putInt("line_2", 2).commit();
        app.getSharedPreferences("fc_am_textwatch", Context.MODE_PRIVATE).edit()
                .putInt("position", 9).putInt("line_1", 3).putInt("line_2", 1).commit();
        startWithCapturedProvider();

        // cells are w/2 x h/3, text sizes h/12 and 2.4 times that; left-aligned at 36 in cell 1
        Bitmap frame = frameAt("03:30:45");
        assertColor("background", 0xFF263238, frame, 4, 4);
        Bitmap expected = text("80%", 30, Paint.Align.LEFT, 36, 60, true);
        assertInk("line 1", ink(expected, 0, 0, 360, 70), ink(frame, 0, 0, 360, 70));
        expected = text("03:30", 72, Paint.Align.LEFT, 36, 132, true);
        assertInk("line 2", ink(expected, 0, 70, 360, 360), ink(frame, 0, 70, 360, 360));

        // right-aligned at 324 in cell 9
        host.ambient(true);
        frame = frameAt("03:31:20");
        assertColor("ambient background", Color.BLACK, frame, 4, 4);
        // 5 March 2041 is a Tuesday; the ambient lines are compared without anti-aliasing (last
        // argument false), the interactive ones with it.
        expected = text("Mar 5", 30, Paint.Align.RIGHT, 324, 270, false);
        assertInk("ambient line 1", ink(expected, 0, 0, 360, 280), ink(frame, 0, 0, 360, 280));
        expected = text("Tue", 72, Paint.Align.RIGHT, 324, 342, false);
        assertInk("ambient line 2", ink(expected, 0, 280, 360, 360), ink(frame, 0, 280, 360, 360));
    }

    @Test
    public void animatedGifBackgroundShowsItsFramesInTurn() throws Exception {
        battery(80);
        // The GIF is copied from the app's raw resources into the files directory, since the
        // setting takes a file path.
        File gif = new File(app.getFilesDir(), "anim.gif");
        copy(app.getResources().openRawResource(R.raw.preset_gif_img3), gif);
        settings().putInt("watchMode", 1).putBoolean("showTime", false)
                .putString("backgroundImageFileSrc", gif.getPath()).commit();
        startWithCapturedProvider();

        // Each frame's colour is read by the JDK's own GIF decoder, independent of how the app
        // decodes it.
        Set<Integer> colours = gifColours(R.raw.preset_gif_img3);
        Set<Integer> seen = new HashSet<>();
        // Runs at most 200 × 50 ms = 10 s of host time and stops as soon as as many colours are
        // seen as the GIF has.
        for (int i = 0; i < 200 && seen.size() < colours.size(); i++) {
            FaceHost.run(Duration.ofMillis(50));
            int corner = host.holder.lastFrame.getPixel(4, 4);
            // Black or not fully opaque corner pixels are not counted, so only frame colours go
            // into the set.
            if (Color.alpha(corner) == 255 && corner != Color.BLACK) seen.add(corner);
        }
        // Set equality requires every frame colour to appear and no other opaque, non-black colour
        // to appear in the corner.
        assertEquals(colours, seen);
    }

    @Test
    public void firstRunShowsTheWelcomePageWithoutTheTime() throws Exception {
        // No backgroundImageFileSrc is set, and this file in the files directory is what the face
        // shows instead.
        image("fc_weixinWelcomeP0Img.jpg", 360, 360, 0xFF880E4F);
        settings().putInt("watchMode", 1).commit();
        startWithCapturedProvider();

        Bitmap frame = frameAt("03:30:45");
        assertColor("welcome page", 0xFF880E4F, frame, 4, 4);
        assertColor("no index", 0xFF880E4F, frame, 180, 15);
        assertColor("no hour hand", 0xFF880E4F, frame, hand(105, HOUR_R));
        assertColor("no minute hand", 0xFF880E4F, frame, hand(180, MINUTE_R));
        SharedPreferences settings = app.getSharedPreferences("fc_settings", Context.MODE_PRIVATE);
        // On first run the face also stores the welcome image's path as its background setting.
        assertEquals(new File(app.getFilesDir(), "fc_weixinWelcomeP0Img.jpg").getPath(), settings.getString("backgroundImageFileSrc", null));
    }

    @Test
    public void presetGifTurnsTheFaceWhileNoneIsSet() throws Exception {
        // The path names a file the test never writes; the expected colours come from
        // R.raw.preset_gif_img2.
        settings().putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", new File(app.getFilesDir(), "fc_presetImg1.gif").getPath()).commit();
        startWithCapturedProvider();
        Set<Integer> preset = gifColours(R.raw.preset_gif_img2);

        // classic analog over a frame of the preset
        Bitmap frame = awaitBackground(preset, "03:30:45");
        // Classic analog here means the default red hour hand at the same 105° as in the first
        // test.
        assertColor("classic hour hand", 0xFFFF5252, frame, hand(105, HOUR_R));

        // each ambient spell turns it: text, then creative analog
        host.ambient(true);
        host.ambient(false);
        frame = awaitBackground(preset, "03:31:45");
        // On the text face the hour-hand point shows the background, the same colour as the
        // corner.
        assertColor("no hour hand on the text face", frame.getPixel(4, 4), frame, hand(105.5, HOUR_R));
        Rect ink = ink(frame, 0, 0, 360, 360);
        assertTrue("text in the bottom middle cell: " + ink, ink != null && ink.top > 240 && Math.abs(ink.centerX() - 180) < 10);

        host.ambient(true);
        host.ambient(false);
        frame = awaitBackground(preset, "03:32:45");
        // At 03:32:45 the angles are hour 90 + 32 × 0.5 = 106 and minute 32 × 6 = 192, and the
        // creative hands have colours of their own.
        assertColor("creative hour hand", 0xFFE040FB, frame, hand(106, HOUR_R));
        assertColor("creative minute hand", 0xFF18FFFF, frame, hand(192, MINUTE_R));
    }

    @Test
    public void tapsAskTheProviderForTheNextAndPreviousImage() throws Exception {
        // the provider, with no user bound and no network, steps through the welcome pages
        String page0 = image("fc_weixinWelcomeP0Img.jpg", 360, 360, 0xFF880E4F);
        String page1 = image("fc_weixinWelcomeP1Img.jpg", 360, 360, 0xFF1B5E20);
        // A null active network means the real provider, bound by bindServices instead of the
        // captured one, has no connection and so pages through local welcome images.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        settings().putInt("watchMode", 1).commit();
        host = new FaceHost(360, 360, null).bindServices().start();
        // start() already leaves a frame, so the first page is read without frameAt and without
        // moving the clock.
        assertColor("first welcome page", 0xFF880E4F, host.holder.lastFrame, 4, 4);

        host.tap(true);
        // One second of idling gives the provider time to answer with 205 and the face time to
        // redraw the next page.
        FaceHost.idle(Duration.ofSeconds(1));
        assertColor("next page after the 205 reply", 0xFF1B5E20, host.holder.lastFrame, 4, 4);
        // The provider also writes the page it chose into the face's background setting.
        assertEquals(page1, app.getSharedPreferences("fc_settings", Context.MODE_PRIVATE).getString("backgroundImageFileSrc", null));

        host.tap(false);
        FaceHost.idle(Duration.ofSeconds(1));
        assertColor("previous page", 0xFF880E4F, host.holder.lastFrame, 4, 4);
        assertEquals(page0, app.getSharedPreferences("fc_settings", Context.MODE_PRIVATE).getString("backgroundImageFileSrc", null));
    }

    @Test
    public void timedImageModesAskForTheNextImageWhenDue() throws Exception {
        settings().putInt("watchMode", 1).putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", image("bg.png", 360, 360, 0xFF263238))
                .putInt("backgroundImageShowMode", 11).commit();
        startWithCapturedProvider();

        // hourly
        tick("03:31:00");
        // Time ticks inside the hour, 03:31 and 03:59:30, send nothing; the first tick after 04:00
        // sends one 102, and 04:15:30 adds none.
        tick("03:59:30");
        assertEquals("none before the full hour", 0, requests());
        tick("04:01:00");
        assertEquals(1, requests());
        tick("04:15:30");
        assertEquals("hourly only", 1, requests());

        // every quarter hour
        settings().putInt("backgroundImageShowMode", 1).commit();
        // Notice 206 makes the face read the new show mode; without it the face keeps the hourly
        // rule.
        notice(206);
        tick("04:29:30");
        assertEquals(1, requests());
        // Quarter-hour mode: 04:29:30 adds nothing and the first tick past 04:30 sends the second
        // request.
        tick("04:31:00");
        assertEquals(2, requests());

        // at each screen-off after a screen-on
        settings().putInt("backgroundImageShowMode", 20).commit();
        notice(206);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Mode 20: the first screen-off after the switch counts, a second one without a screen-on
        // between does not, and a screen-on followed by a screen-off counts again.
        assertEquals(3, requests());
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(3, requests());
        broadcast(Intent.ACTION_SCREEN_ON);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(4, requests());
    }

    @Test
    public void noticesSwitchTheInteractiveFaceAndReloadItsParts() throws Exception {
        battery(80);
        settings().putInt("watchMode", 1).putInt("amWatchMode", 3).putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", image("bg.png", 360, 360, 0xFF263238))
                .putInt("complication", 1).commit();
        startWithCapturedProvider();
        // Asked only as "some light pixel in the battery box", since the exact text is checked in
        // the first test.
        assertTrue("battery shown", ink(frameAt("03:30:45"), 120, 40, 240, 90) != null);

        // 207: complications
        settings().putInt("complication", 0).commit();
        notice(207);
        assertNull("battery hidden", ink(frameAt("03:30:46"), 120, 40, 240, 90));

        // 202: analog hands
        app.getSharedPreferences("fc_analogwatch", Context.MODE_PRIVATE).edit()
                .putString("hourHandImageFilepath", handImage("hour.png", 0xFF00C853, 85, 7))
                .putString("minuteHandImageFilepath", handImage("minute.png", 0xFFFFAB00, 40, 5))
                .putString("secondHandImageFilepath", handImage("second.png", 0xFFD50000, 20, 2)).commit();
        // Notice 202 reloads the analog hand images written just above; the sample points lie on
        // the new bars (hour 95 px, minute 140 px long).
        notice(202);
        Bitmap frame = frameAt("03:30:47");
        assertColor("new hour hand", 0xFF00C853, frame, hand(105, HOUR_R));
        assertColor("new minute hand", 0xFFFFAB00, frame, hand(180, MINUTE_R));

        // 201: digital mode
        settings().putInt("watchMode", 2).commit();
        notice(201);
        // Switching the face with 201 is given 400 ms of idling before the next draw.
        FaceHost.idle(Duration.ofMillis(400));
        frame = frameAt("03:30:48");
        assertColor("digital hour 3", digitColour(3), frame, 159, 95);
        assertColor("no seconds", 0xFF263238, frame, 303, 95);

        // 203: digits, now with seconds
        app.getSharedPreferences("fc_digitalwatch", Context.MODE_PRIVATE).edit().putString("timeformat", "HH:MM:SS").commit();
        notice(203);
        frame = frameAt("03:30:49");
        assertColor("seconds 4", digitColour(4), frame, 303, 95);
        assertColor("seconds 9", digitColour(9), frame, 339, 95);

        // 201: text mode in its default cell (bottom middle), 204: its top left cell
        settings().putInt("watchMode", 3).commit();
        notice(201);
        FaceHost.idle(Duration.ofMillis(400));
        // Text mode without fc_textwatch settings uses the bottom middle cell; 204 then reloads
        // its position.
        Rect ink = ink(frameAt("03:30:51"), 0, 0, 360, 360);
        assertTrue("text at the bottom middle: " + ink, ink != null && ink.top > 240 && Math.abs(ink.centerX() - 180) < 10);
        app.getSharedPreferences("fc_textwatch", Context.MODE_PRIVATE).edit().putInt("position", 1).commit();
        notice(204);
        ink = ink(frameAt("03:30:52"), 0, 0, 360, 360);
        assertTrue("text at the top left: " + ink, ink != null && ink.left < 60 && ink.bottom < 150);
    }

    @Test
    public void noticesSwitchTheAmbientFaceAndReloadItsParts() throws Exception {
        battery(80);
        settings().putInt("watchMode", 1).putInt("amWatchMode", 3).putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", image("bg.png", 360, 360, 0xFF263238))
                .putInt("amComplication", 1).commit();
        // ambient text: battery only
        app.getSharedPreferences("fc_am_textwatch", Context.MODE_PRIVATE).edit().putInt("line_1", 5).putInt("line_2", 0).commit();
        startWithCapturedProvider();
        // The face goes ambient before the first frame is read, so every frame below shows the
        // ambient face.
        host.ambient(true);
        assertTrue("battery shown", ink(frameAt("03:30:45"), 0, 0, 360, 360) != null);

        // 215: complications
        settings().putInt("amComplication", 0).commit();
        notice(215);
        assertNull("battery hidden", ink(frameAt("03:30:46"), 0, 0, 360, 360));

        // 211: analog mode
        settings().putInt("amWatchMode", 1).commit();
        notice(211);
        // Switching the ambient face with 211 is given 400 ms of idling before the next draw.
        FaceHost.idle(Duration.ofMillis(400));
        Bitmap frame = frameAt("03:30:48");
        assertColor("classic hour hand", 0xFFFF5252, frame, hand(105, HOUR_R));

        // 212: analog hands
        app.getSharedPreferences("fc_am_analogwatch", Context.MODE_PRIVATE).edit()
                .putString("hourHandImageFilepath", handImage("hour.png", 0xFF00C853, 85, 7))
                .putString("minuteHandImageFilepath", handImage("minute.png", 0xFFFFAB00, 40, 5))
                .putString("secondHandImageFilepath", handImage("second.png", 0xFFD50000, 20, 2)).commit();
        notice(212);
        frame = frameAt("03:30:49");
        assertColor("new hour hand", 0xFF00C853, frame, hand(105, HOUR_R));
        assertColor("new minute hand", 0xFFFFAB00, frame, hand(180, MINUTE_R));

        // 213: digital mode and digits
        settings().putInt("amWatchMode", 2).commit();
        // No fc_am_digitalwatch settings are written, so the ambient digits are expected where the
        // default interactive digits are, at (159, 95) for hour 3.
        notice(213);
        frame = frameAt("03:30:50");
        assertColor("digital hour 3", digitColour(3), frame, 159, 95);
        assertColor("colon", Color.WHITE, frame, 186, 95);

        // 214: text mode in its top left cell
        settings().putInt("amWatchMode", 3).commit();
        app.getSharedPreferences("fc_am_textwatch", Context.MODE_PRIVATE).edit().putInt("position", 1).putInt("line_2", 2).commit();
        notice(214);
        Rect ink = ink(frameAt("03:30:51"), 0, 0, 360, 360);
        assertTrue("text at the top left: " + ink, ink != null && ink.left < 60 && ink.bottom < 150);
    }

    @Test
    public void networkFailureNoticeShowsAToast() throws Exception {
        settings().putInt("watchMode", 1).putString("backgroundImageFileSrc", image("bg.png", 360, 360, 0xFF263238)).commit();
        startWithCapturedProvider();
        // 600 is the notice of a network failure; Robolectric's ShadowToast keeps the latest
        // toast's text.
        notice(600);
        assertEquals(app.getString(R.string.alert_network_failure), ShadowToast.getTextOfLatestToast());
    }

    // ---- the rules the jobs rest on

    @Test
    public void ambientDigitalBesideAnAnalogFaceDrawsItsOwnDigits() throws Exception {
        settings().putInt("watchMode", 1).putInt("amWatchMode", 2).putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", image("bg.png", 360, 360, 0xFF263238)).commit();
        // The ambient digital face has only a position here and no images, so it draws the app's
        // own digit drawables.
        app.getSharedPreferences("fc_am_digitalwatch", Context.MODE_PRIVATE).edit()
                .putInt("position_x", 60).putInt("position_y", 200).commit();
        startWithCapturedProvider();

        host.ambient(true);
        Bitmap frame = frameAt("03:30:45");
        // With 36 px digits and an 18 px colon from x 60: blank at 78, hour 3 at 114, the colon
        // (132..150) at 141, the minutes at 168 and 204, all at y 230.
        assertColor("blank", digitColour(11), frame, 78, 230);
        assertColor("hour 3", digitColour(3), frame, 114, 230);
        assertColor("colon", Color.WHITE, frame, 141, 230);
        assertColor("minute 3", digitColour(3), frame, 168, 230);
        assertColor("minute 0", digitColour(0), frame, 204, 230);
    }

    @Test
    public void textFaceBackgroundReloadRebuildsTheTextLayout() throws Exception {
        settings().putInt("watchMode", 3).putInt("amWatchMode", 3).putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", image("bg.png", 360, 360, 0xFF263238)).commit();
        app.getSharedPreferences("fc_textwatch", Context.MODE_PRIVATE).edit().putInt("position", 1).commit();
        startWithCapturedProvider();
        Rect ink = ink(frameAt("03:30:45"), 0, 0, 360, 360);
        assertTrue("text at the top left: " + ink, ink != null && ink.left < 60 && ink.bottom < 150);

        // as the provider's reset does: the text settings cleared (default cell: bottom middle), a new image, 205
        app.getSharedPreferences("fc_textwatch", Context.MODE_PRIVATE).edit().clear().commit();
        settings().putString("backgroundImageFileSrc", image("next.png", 360, 360, 0xFF4A148C)).commit();
        notice(205);
        Bitmap frame = frameAt("03:30:46");
        assertColor("new background", 0xFF4A148C, frame, 4, 4);
        ink = ink(frame, 0, 0, 360, 360);
        assertTrue("text at the bottom middle: " + ink, ink != null && ink.top > 240 && Math.abs(ink.centerX() - 180) < 10);
    }

    @Test
    public void nonSquareBackgroundIsCentred() throws Exception {
        // 720x360: left quarter red, middle half blue, right quarter green
        Bitmap wide = Bitmap.createBitmap(720, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wide);
        canvas.drawColor(0xFFD50000);
        Paint paint = new Paint();
        paint.setColor(0xFF2962FF);
        canvas.drawRect(180, 0, 540, 360, paint);
        paint.setColor(0xFF00C853);
        canvas.drawRect(540, 0, 720, 360, paint);
        settings().putInt("watchMode", 1).putBoolean("showTime", false)
                .putString("backgroundImageFileSrc", write("wide.png", wide)).commit();
        startWithCapturedProvider();

        Bitmap frame = frameAt("03:30:45");
        // Blue at both screen edges means the screen shows the middle 360 columns at full scale;
        // squeezing the 720 px image into 360 would put red at the left edge and green at the
        // right.
        assertColor("left edge", 0xFF2962FF, frame, 2, 180);
        assertColor("right edge", 0xFF2962FF, frame, 357, 180);
    }

    @Test
    public void backgroundStillBeingWrittenIsAwaitedAndOneThatNeverDecodesGivesThePreset() throws Exception {
        // Written first only to get the PNG bytes that later fill the other files.
        byte[] png = Files.readAllBytes(new File(image("written.png", 360, 360, 0xFF4A148C)).toPath());
        // the file is there, empty, and its bytes come a moment later
        File bg = new File(app.getFilesDir(), "bg.png");
        // An empty file at the set path means the file exists but cannot yet be decoded when the
        // face starts.
        Files.write(bg.toPath(), new byte[0]);
        settings().putInt("watchMode", 1).putBoolean("showTime", false).putString("backgroundImageFileSrc", bg.getPath()).commit();
        Thread writer = writeLater(bg, png, 300);
        startWithCapturedProvider();
        // The join makes sure the bytes are in place before the frame is checked.
        writer.join();
        assertColor("the image once written", 0xFF4A148C, frameAt("03:30:45"), 4, 4);

        // a file that does not decode for long (written at last after 20 s, so that no run hangs)
        File broken = new File(app.getFilesDir(), "broken.png");
        // Bytes that are not an image keep this file from decoding until the 20 s writer would
        // replace them.
        Files.write(broken.toPath(), "no image".getBytes());
        writer = writeLater(broken, png, 20000);
        settings().putString("backgroundImageFileSrc", broken.getPath()).commit();
        notice(205);
        // The expected colour is read from the preset drawable itself rather than written as a
        // constant.
        Bitmap preset = BitmapFactory.decodeResource(app.getResources(), R.drawable.preset_img1);
        assertColor("the preset", preset.getPixel(4, 4), frameAt("03:30:46"), 4, 4);
        // Interrupting the writer makes its sleep throw, so broken.png keeps its non-image bytes
        // for the rest of the run.
        writer.interrupt();
    }

    @Test
    public void secondSurfaceChangeKeepsTheHandsTheirSize() throws Exception {
        settings().putInt("watchMode", 1).putInt("amWatchMode", 1).putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", image("bg.png", 360, 360, 0xFF263238)).commit();
        captureProvider();
        // This host is not bound to services, and the test sends the surface size again itself,
        // after start.
        host = new FaceHost(320, 320, null).start();
        host.engine.onSurfaceChanged(host.holder, PixelFormat.RGBA_8888, 320, 320);

        // hands scaled by 320/360 about (160, 160): hour 84 px, minute 124 px long
        Bitmap frame = frameAt("03:30:45");
        // hand(160, 105, 80) gives x = 160 + 80 × sin 105° ≈ 237 and y = 160 − 80 × cos 105° ≈
        // 181.
        assertColor("hour hand near its tip", 0xFFFF5252, frame, hand(160, 105, 80));
        assertColor("minute hand near its tip", 0xFF40C4FF, frame, hand(160, 180, 118));
    }

    @Test
    public void digitsOnASmallerScreenKeepTheirSizeAfterAnAmbientUpdate() throws Exception {
        settings().putInt("watchMode", 2).putInt("amWatchMode", 2).putBoolean("showTime", true)
                .putString("backgroundImageFileSrc", image("bg.png", 320, 320, 0xFF263238)).commit();
        captureProvider();
        host = new FaceHost(320, 320, null).start();
        // 213 makes the face reload its ambient digits after the host started at 320 px, and their
        // size must still come out scaled only once.
        notice(213);

        // both digit sets scaled once by 320/360: from (93, 57), digits 32 wide, colon 16
        Bitmap frame = frameAt("03:31:45");
        assertColor("hour 3", digitColour(3), frame, 141, 62);
        assertColor("minute 1", digitColour(1), frame, 221, 62);
        host.ambient(true);
        frame = frameAt("03:31:50");
        assertColor("ambient hour 3", digitColour(3), frame, 141, 62);
        assertColor("ambient minute 1", digitColour(1), frame, 221, 62);
    }

    // ---- the host's side

    /** Binds a provider that records what the face sends; the health services are not needed here. */
    private void captureProvider() {
        // The handler runs on the main looper, so the face's messages arrive when WatchHost.idle()
        // or FaceHost runs that looper.
        Messenger provider = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
                // Only messages that carry replyTo update the face Messenger; the latest one wins.
                if (msg.replyTo != null) face = msg.replyTo;
            }
        });
        Intent intent = new Intent(app, FangcunWatchServiceProvider.class);
        // Binding an intent for FangcunWatchServiceProvider now hands the face this recording
        // Messenger's binder instead of starting the real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FangcunWatchServiceProvider.class), provider.getBinder());
        for (Class<?> cls : FaceHost.BOUND_SERVICES) {
            // Declaring the other services unbindable makes Robolectric fail their bind calls, so
            // none of them starts.
            if (cls != FangcunWatchServiceProvider.class) shadowOf(app).declareComponentUnbindable(new ComponentName(app, cls));
        }
    }

    private void startWithCapturedProvider() {
        captureProvider();
        host = new FaceHost(360, 360, null).start();
        // A failure here means either no message arrived during start or the first code was not
        // 101.
        assertEquals("the face's hello", 101, (int) sent.get(0));
    }

    /** The provider's notice to the face. */
    private void notice(int what) throws Exception {
        // Requires the face to have sent a replyTo first; otherwise face is null and this throws
        // NullPointerException.
        face.send(Message.obtain(null, what));
        // Idling runs the face's handling of the notice before the test reads any setting or
        // frame.
        WatchHost.idle();
    }

    private int requests() {
        int count = 0;
        // 102 is the code counted as a request for the next image in
        // timedImageModesAskForTheNextImageWhenDue.
        for (int what : sent) if (what == 102) count++;
        return count;
    }

    private void battery(int level) {
        // Level 80 out of scale 100, discharging; each call replaces the earlier sticky intent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    private void broadcast(String action) {
        // The idle that follows lets registered receivers run before the caller checks anything.
        app.sendBroadcast(new Intent(action));
        WatchHost.idle();
    }

    /** The clock reaches this time of day and the minute tick comes. */
    private void tick(String time) {
        setClock(time);
        // The clock is set before the tick so that the face's receiver reads the new time.
        broadcast(Intent.ACTION_TIME_TICK);
    }

    private static void setClock(String time) {
        // Robolectric's clock call returns false when it is not applied; with the date fixed at
        // 2041-03-05, times within a test must ascend, e.g. "03:30:45" then "03:30:45.500".
        assertTrue("the clock only moves on", SystemClock.setCurrentTimeMillis(Instant.parse("2041-03-05T" + time + "Z").toEpochMilli()));
    }

    /** The frame the face draws when asked at this time of day. */
    private Bitmap frameAt(String time) {
        setClock(time);
        // invalidate only queues a draw; the idle that follows runs it, and lastFrame is the
        // bitmap that draw left.
        host.engine.invalidate();
        WatchHost.idle();
        return host.holder.lastFrame;
    }

    /** Lets the GIF's worker deliver until the background shows one of its frames, then draws at this time. */
    private Bitmap awaitBackground(Set<Integer> frames, String time) throws Exception {
        // Waits at most 100 × 50 ms ≈ 5 s of real time, since the GIF's worker thread delivers
        // frames on the real clock, not Robolectric's.
        for (int i = 0; i < 100 && !frames.contains(host.holder.lastFrame.getPixel(4, 4)); i++) {
            Thread.sleep(50);
            host.engine.invalidate();
            WatchHost.idle();
        }
        Bitmap frame = frameAt(time);
        // The redraw at the given time must itself still show a frame of the GIF, not only the
        // frames seen while waiting.
        assertTrue(String.format("a frame of the GIF at (4,4): %08X", frame.getPixel(4, 4)), frames.contains(frame.getPixel(4, 4)));
        return frame;
    }

    private SharedPreferences.Editor settings() {
        // "fc_settings" is the file the face reads its main settings from, as the welcome test's
        // check of backgroundImageFileSrc shows.
        return app.getSharedPreferences("fc_settings", Context.MODE_PRIVATE).edit();
    }

    // ---- images

    private String image(String name, int width, int height, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid fill, so any pixel of the image, wherever the face samples it, has exactly this
        // colour.
        bitmap.eraseColor(colour);
        return write(name, bitmap);
    }

    /** A 360 px hand image: a bar from the centre up to top, of half width halfWidth. */
    private String handImage(String name, int colour, int top, int halfWidth) throws Exception {
        // Full-screen size so that the bar's bottom end, at y 180, is the centre of a 360 px
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(colour);
        // For example top 85, half width 7 gives a bar 14 px wide and 180 − 85 = 95 px long,
        // straight up from the centre.
        new Canvas(bitmap).drawRect(180 - halfWidth, top, 180 + halfWidth, 180, paint);
        return write(name, bitmap);
    }

    private String write(String name, Bitmap bitmap) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The extension decides the encoding, so the welcome images named .jpg are real JPEGs;
            // quality 100 keeps JPEG colours near the fill.
            bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path is returned so it can be stored directly as a setting.
        return file.getPath();
    }

    /** Writes these bytes into the file after this many milliseconds, on a thread of its own. */
    private static Thread writeLater(File file, byte[] bytes, long delayMs) {
        Thread writer = new Thread(() -> {
            try {
                // An interrupt during this sleep ends the thread without writing, which is how the
                // broken-file test stops its writer.
                Thread.sleep(delayMs);
                Files.write(file.toPath(), bytes);
            } catch (InterruptedException e) {
                // not needed any more
            } catch (IOException e) {
                // Thrown on the writer's own thread, so it fails that thread but not the test's
                // assertions directly.
                throw new UncheckedIOException(e);
            }
        });
        writer.start();
        return writer;
    }

    private static void copy(InputStream in, File file) throws Exception {
        try (InputStream from = in; FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            // Stops at the first read of 0 or −1 bytes; try-with-resources closes both streams,
            // including the passed-in one.
            for (int n; (n = from.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    /** The colours of a GIF's (solid) frames, read with the JDK's decoder. */
    private Set<Integer> gifColours(int rawId) throws Exception {
        // Insertion order is kept and frames of the same colour count once, which is what the set
        // comparisons need.
        Set<Integer> colours = new LinkedHashSet<>();
        try (InputStream in = app.getResources().openRawResource(rawId)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(in));
            // getNumImages(true) makes the reader scan the whole stream to count the frames.
            for (int i = 0; i < reader.getNumImages(true); i++) {
                BufferedImage frame = reader.read(i);
                // Only the centre pixel is read, since the frames are solid colours.
                colours.add(frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2));
            }
        }
        return colours;
    }

    private int digitColour(int index) {
        // Indices follow the order used for digit files: 0 to 9, then 10 colon, then 11 blank.
        int[] ids = {R.drawable.digit_0, R.drawable.digit_1, R.drawable.digit_2, R.drawable.digit_3, R.drawable.digit_4,
                R.drawable.digit_5, R.drawable.digit_6, R.drawable.digit_7, R.drawable.digit_8, R.drawable.digit_9,
                R.drawable.digit_colon, R.drawable.digit_blank};
        Bitmap digit = BitmapFactory.decodeResource(app.getResources(), ids[index]);
        // The centre pixel stands for the drawable's colour, as the face's digits are sampled near
        // their centres.
        return digit.getPixel(digit.getWidth() / 2, digit.getHeight() / 2);
    }

    private static int amDigitColour(int index) {
        // Gives each index its own colour; for example index 3 gives rgb(94, 210, 35), since 3 ×
        // 97 = 291 and 291 mod 256 = 35.
        return Color.rgb(40 + index * 18, 255 - index * 15, (index * 97) % 256);
    }

    /** A point on a hand at this angle (degrees clockwise from 12) and radius. */
    private static int[] hand(double degrees, int radius) {
        return hand(180, degrees, radius);
    }

    private static int[] hand(int centre, double degrees, int radius) {
        // On a 360 px screen, hand(105, 60) gives x = 180 + 60 × sin 105° ≈ 238 and y = 180 − 60 ×
        // cos 105° ≈ 196; y grows downward, hence the minus.
        double rad = Math.toRadians(degrees);
        return new int[]{(int) Math.round(centre + radius * Math.sin(rad)), (int) Math.round(centre - radius * Math.cos(rad))};
    }

    private static void assertColor(String what, int expected, Bitmap frame, int[] point) {
        assertColor(what, expected, frame, point[0], point[1]);
    }

    private static void assertColor(String what, int expected, Bitmap frame, int x, int y) {
        int actual = frame.getPixel(x, y);
        // Each channel may differ by up to 12, which absorbs anti-aliasing and JPEG rounding;
        // alpha is not compared.
        boolean near = Math.abs(Color.red(actual) - Color.red(expected)) <= 12
                && Math.abs(Color.green(actual) - Color.green(expected)) <= 12
                && Math.abs(Color.blue(actual) - Color.blue(expected)) <= 12;
        // The message prints both colours as ARGB hex for the failing point.
        assertTrue(String.format("%s at (%d,%d): expected %08X, was %08X", what, x, y, expected, actual), near);
    }

    /** Text drawn as the face draws it (white, sans serif, fake bold), on black. */
    private static Bitmap text(String text, float size, Paint.Align align, int x, int y, boolean antiAlias) {
        // A black 360 px canvas so that ink() finds only the text's light pixels, as it does in
        // the face's frames.
        Bitmap bitmap = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setFakeBoldText(true);
        paint.setAntiAlias(antiAlias);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        // x is the anchor for the given alignment and y the baseline, so bounds depend on both,
        // e.g. left-aligned at 36 or right-aligned at 324.
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    private static void assertInk(String what, Rect expected, Rect actual) {
        // A null actual means the face drew no light pixels in the region and fails at once;
        // otherwise every edge must lie within 2 px.
        assertTrue(what + ": expected " + expected + ", was " + actual, actual != null
                && Math.abs(actual.left - expected.left) <= 2 && Math.abs(actual.top - expected.top) <= 2
                && Math.abs(actual.right - expected.right) <= 2 && Math.abs(actual.bottom - expected.bottom) <= 2);
    }

    /** The bounds of the light (text) pixels in this part of the image, or null. */
    private static Rect ink(Bitmap bitmap, int left, int top, int right, int bottom) {
        int width = right - left;
        int[] pixels = new int[width * (bottom - top)];
        // Copies only the region, so index (y − top) × width + (x − left) addresses a pixel in it.
        bitmap.getPixels(pixels, 0, width, left, top, width, bottom - top);
        Rect ink = null;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = pixels[(y - top) * width + x - left];
                // Light means all three channels above 160, so dark backgrounds and coloured hands
                // do not count as ink.
                if (Color.red(c) > 160 && Color.green(c) > 160 && Color.blue(c) > 160) {
                    // Rect's right and bottom are exclusive, so a single pixel at (x, y) is the
                    // rect x..x+1, y..y+1, and union grows it to cover each new pixel.
                    if (ink == null) ink = new Rect(x, y, x + 1, y + 1);
                    else ink.union(x, y, x + 1, y + 1);
                }
            }
        }
        return ink;
    }
}
