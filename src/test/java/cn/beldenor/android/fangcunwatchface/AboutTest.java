/*
 * Tests the About screen under Robolectric, page by page. Each test calls open() first, which
 * routes bindService to a newly created service and sets up the activity on page 0. swipe() drags
 * the pager and then runs the main-thread tasks that are already due. text() and assertImage()
 * read from the single page view the pager holds. Tests that depend on the cloud or the network
 * set the fangcun.server property or the shadow network state before swiping to page 3. tearDown()
 * undoes the property and stops the server.
 */
package cn.beldenor.android.fangcunwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldenor.android.fangcunwatchface.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.time.Duration;

/**
 * The About screen's jobs: its four pages from the stored device info, page 3's requests to the
 * service and the status its reply sets, and the close after the idle time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h360dp-round-mdpi", instrumentedPackages = "cn.beldenor.android.fangcunwatchface")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AboutTest {
    /**
     * Gives each test a new folder that the cloud uses as its data files, as the later writes of
     * users.properties and bindings.properties show.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads. Tests write to it, then pause and resume the screen
     * so it shows the new values.
     */
    private final SharedPreferences deviceInfo = app.getSharedPreferences("fc_deviceinfo", Context.MODE_PRIVATE);
    private ActivityController<FangcunWatchfaceAbout> about;
    private GridViewPager pager;
    private CloudStandIn cloud;

    @After
    public void tearDown() {
        // The system property is visible to the whole JVM, so a server address set by one test
        // would otherwise reach the next one.
        System.clearProperty("fangcun.server");
        if (cloud != null) cloud.stop();
    }

    @Test
    public void guidePageShowsTheDeviceIdOnceStored() {
        open();
        // The fixed first part that both expected page texts begin with.
        String guide = "Follow us on WeChat:\nAccount: fangcunwatch\n\n";
        assertEquals("Guide\nSet up your watch", text(R.id.FangcunAboutTitle));
        assertEquals(guide + "No device ID yet", text(R.id.aboutMsg2));

        deviceInfo.edit().putString("deviceid", "FC000001").commit();
        about.pause().resume();
        assertEquals(guide + "Your device ID:\nFC000001", text(R.id.aboutMsg2));
    }

    @Test
    public void wechatAndAboutPagesShowTheQrCodeAndTheApp() {
        open();
        swipe(true);
        assertEquals("WeChat\nScan to follow", text(R.id.FangcunAboutTitle));
        assertEquals("Account: fangcunwatch", text(R.id.aboutMsg));
        assertImage(R.drawable.qrcode_for_fcwatch, R.id.aboutImage);

        swipe(true);
        assertEquals("About", text(R.id.FangcunAboutTitle));
        assertEquals("App version\nFangcun Watch 3.5.0\n\nMade by the watch face team\nAll rights reserved",
                text(R.id.aboutMsg2));
    }

    @Test
    public void fcspacePageShowsTheRegistrationAndFcId() {
        open();
        // With no active network, the status read right after the swipe is still the initial one.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        swipe(true);
        swipe(true);
        // Three swipes from page 0 reach the fourth and last page.
        swipe(true);
        assertEquals("No device ID yet", text(R.id.FangcunAboutTitle));
        assertImage(R.drawable.fangcunspacelogo120, R.id.FangcunspaceLogo);
        assertEquals("Connecting…", text(R.id.FangcunspaceConn));

        deviceInfo.edit().putString("deviceid", "FC000001").commit();
        about.pause().resume();
        // The title moves through four states as data is stored: no ID, then ID but not
        // registered, then registered without a Fangcun ID, then the ID itself.
        assertEquals("Device not registered", text(R.id.FangcunAboutTitle));

        deviceInfo.edit().putBoolean("isregistered", true).commit();
        about.pause().resume();
        assertEquals("Fangcun space ID:\nnot bound to a user", text(R.id.FangcunAboutTitle));

        deviceInfo.edit().putString("fcID", "FCID-77").commit();
        about.pause().resume();
        assertEquals("Fangcun space ID:\nFCID-77", text(R.id.FangcunAboutTitle));
    }

    @Test
    public void registrationAndUserRequestsGetTheCloudsReply() throws Exception {
        File data = tmp.newFolder();
        cloud = CloudStandIn.start(0, data);
        // Set before the swipes that send requests, so the service sends them to this server.
        System.setProperty("fangcun.server", cloud.getBaseUrl());
        // Stored before open() so that page 3 has a device ID to send.
        storeDeviceId();
        open();
        swipe(true);
        swipe(true);

        // 700: the cloud registers the watch, which has no user yet
        swipe(true);
        // Replies come back on the service's worker threads, so the status is polled, not read
        // once.
        waitForStatus("Connected, no Fangcun ID");
        assertEquals("Fangcun space ID:\nnot bound to a user", text(R.id.FangcunAboutTitle));

        // 701, once a user has bound the watch
        write(new File(data, "users.properties"), "U1=FCID-77\n");
        // Binds the watch's ID FC000001 to user U1, whose Fangcun ID is FCID-77.
        write(new File(data, "bindings.properties"), "FC000001=U1\n");
        // Leaving page 3 and coming back sends the request again, now that the binding exists.
        swipe(false);
        swipe(true);
        waitForStatus("Connected");
        assertEquals("Fangcun space ID:\nFCID-77", text(R.id.FangcunAboutTitle));
    }

    @Test
    public void noNetworkAndAFailedRequestSetTheirStatus() throws Exception {
        storeDeviceId();
        open();
        // Kept so that the network can be restored later in the same test.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        swipe(true);
        swipe(true);
        swipe(true);
        waitForStatus("No network");

        // back online, with a server that answers with an error status
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        cloud = CloudStandIn.start(0, tmp.newFolder());
        // Same server as above, but with an extra path segment added to its address.
        System.setProperty("fangcun.server", cloud.getBaseUrl() + "/none");
        swipe(false);
        swipe(true);
        waitForStatus("Connection failed");

        // and with one that refuses the connection
        try (ServerSocket closed = new ServerSocket(0)) {
            // A socket bound to port 0 gets a free port from the OS. Closing it at the end of the
            // try leaves nothing listening there, so the connection is refused.
            System.setProperty("fangcun.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        swipe(false);
        swipe(true);
        waitForStatus("Connection failed");
    }

    @Test
    public void closesAfterThirtyIdleSecondsAlsoAfterAQuickStopAndStart() {
        open();
        idle(Duration.ofSeconds(10));
        // The idle time counts again from this resume, so the 10 seconds before it do not add up
        // with the 30 after it.
        about.pause().stop().restart().resume();

        // After 29 seconds the screen is still open; one more second makes 30, and then it
        // finishes.
        idle(Duration.ofSeconds(29));
        assertFalse(about.get().isFinishing());
        idle(Duration.ofSeconds(1));
        assertTrue(about.get().isFinishing());
    }

    /** The device ID as the service stores it from the cloud, with the watch's build. */
    private void storeDeviceId() {
        // Besides the ID, stores the model, maker and OS release from Build, as the service does.
        deviceInfo.edit().putString("deviceid", "FC000001").putString("model", Build.MODEL)
                .putString("manufacturer", Build.MANUFACTURER).putString("buildversion", Build.VERSION.RELEASE).commit();
    }

    /** Lets bindService reach the service, as the system would, and opens the screen on page 0. */
    private void open() {
        // DbManager is a process singleton; each test has a new application and files.
        ReflectionHelpers.setStaticField(DbManager.class, "instance", null);
        Intent intent = new Intent(app, FangcunWatchServiceProvider.class);
        // The binder comes from a service created here, so each test talks to its own service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FangcunWatchServiceProvider.class),
                Robolectric.buildService(FangcunWatchServiceProvider.class).create().get().onBind(intent));
        // setup() runs create, start and resume, so page 0 is on screen.
        about = Robolectric.buildActivity(FangcunWatchfaceAbout.class).setup();
        pager = about.get().findViewById(R.id.pager);
    }

    private void swipe(boolean toNext) {
        AboutStart.swipe(pager, toNext);
        // A zero duration runs only the tasks already due, without moving the looper's clock.
        idle(Duration.ZERO);
    }

    /** The page on show: the one view the pager holds. */
    private View page() {
        // Fails if more than one page is attached, so that the text is never read from the wrong
        // page.
        assertEquals("views in the pager", 1, pager.getChildCount());
        return pager.getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private void assertImage(int drawable, int id) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) page().findViewById(id)).getDrawable();
        // Compares the resource the bitmap was created from, not its pixels.
        assertEquals(drawable, shadowOf(image.getBitmap()).getCreatedFromResId());
    }

    /** Runs the main looper along with the real time while the service's worker threads answer, for at most 10 s. */
    private void waitForStatus(String status) throws InterruptedException {
        // Checks the status, then sleeps and idles for 50 ms each round, for at most 200 rounds.
        // The final assert reports the last status shown.
        for (int ms = 0; ms < 10000 && !status.equals(text(R.id.FangcunspaceConn)); ms += 50) {
            Thread.sleep(50);
            idle(Duration.ofMillis(50));
        }
        assertEquals(status, text(R.id.FangcunspaceConn));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void idle(Duration duration) {
        // Moves the main looper's clock forward by the duration and runs each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void write(File file, String text) throws Exception {
        // FileWriter replaces any earlier content of the file.
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }
}
