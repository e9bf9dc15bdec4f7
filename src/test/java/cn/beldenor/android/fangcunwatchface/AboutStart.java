package cn.beldenor.android.fangcunwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

/**
 * The start of the About screen, with Robolectric as the Wear OS host: it opens the screen, swipes
 * through its four pages and writes each page as a PNG, and the app's log, into a folder. With a
 * cloud, the service first gets the watch's device ID from it, as it does when the face starts.
 * Options (system properties): fangcun.seconds (time on each page, default 3), fangcun.out
 * (folder, default target/about) and fangcun.server (the cloud, e.g. http://127.0.0.1:8080).
 * <p>
 * mvn -q test -Dtest=AboutStart [-Dfangcun.server=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h360dp-round-mdpi", instrumentedPackages = "cn.beldenor.android.fangcunwatchface")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutStart {

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("fangcun.seconds", 3);
        File out = new File(System.getProperty("fangcun.out", "target/about"));
        out.mkdirs();
        ShadowLog.stream = new PrintStream(new File(out, "log.txt"), "UTF-8");
        ShadowLog.setLoggable("FangcunWatchface", Log.DEBUG);
        // the host's clock, which the app reads, starts at the time of day
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());

        // bindService reaches the app's service, as the system would
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FangcunWatchServiceProvider.class);
        IBinder provider = Robolectric.buildService(FangcunWatchServiceProvider.class).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FangcunWatchServiceProvider.class), provider);

        if (System.getProperty("fangcun.server") != null) {
            // as when the face starts (its 101) and the screen turns on: the service asks the
            // cloud for the device ID and registers the watch
            new Messenger(provider).send(Message.obtain(null, 101));
            FaceHost.idle(Duration.ofMillis(100));
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            for (int i = 0; i < 100 && !app.getSharedPreferences("fc_deviceinfo", Context.MODE_PRIVATE)
                    .getBoolean("isregistered", false); i++) {
                FaceHost.run(Duration.ofMillis(100));
            }
        }

        ActivityController<FangcunWatchfaceAbout> controller = Robolectric.buildActivity(FangcunWatchfaceAbout.class).setup();
        GridViewPager pager = controller.get().findViewById(R.id.pager);
        View screen = controller.get().getWindow().getDecorView();
        for (int page = 0; page < 4; page++) {
            if (page > 0) swipe(pager, true);
            FaceHost.run(Duration.ofSeconds(seconds));
            Bitmap bitmap = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, "page_" + page + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        controller.pause().stop().destroy();
        System.out.println("AboutStart: 4 pages in " + out.getAbsolutePath());
    }

    /** A finger moving across the middle of the pager: to the left shows the next page, to the right the previous one. */
    static void swipe(View pager, boolean toNext) {
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float[] xs = {300, 240, 160, 60};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = toNext ? xs[i] : 360 - xs[i];
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, action, x, y, 0);
            pager.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
