package cn.beldenor.android.fangcunwatchface;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

/**
 * The start of the watch face, with Robolectric as the Wear OS host: it starts the face with the
 * watch's sensors, steps and location, lets it run, taps, switches to ambient and back, and writes
 * each frame it draws as a PNG, and the app's log, into a folder. Options (system properties):
 * fangcun.seconds (run time, default 12), fangcun.out (folder, default target/face),
 * fangcun.taps (e.g. "right,right,left"), fangcun.ambient (default true), fangcun.battery
 * (the battery's level, default 80), and fangcun.server
 * (the cloud, e.g. http://127.0.0.1:8080; without it the face runs offline).
 * <p>
 * mvn -q test -Dtest=FaceStart [-Dfangcun.server=http://127.0.0.1:8080] [-Dfangcun.taps=right,left]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h360dp-round-mdpi", instrumentedPackages = "cn.beldenor.android.fangcunwatchface")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceStart {

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("fangcun.seconds", 12);
        File out = new File(System.getProperty("fangcun.out", "target/face"));
        String taps = System.getProperty("fangcun.taps", "");
        boolean ambient = Boolean.parseBoolean(System.getProperty("fangcun.ambient", "true"));
        int battery = Integer.getInteger("fangcun.battery", 80);
        out.mkdirs();
        ShadowLog.stream = new PrintStream(new File(out, "log.txt"), "UTF-8");
        ShadowLog.setLoggable("FangcunWatchface", Log.DEBUG);
        // the host's clock, which the app reads, starts at the time of day
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());

        // the watch's sensors, steps and location
        Sensor heartRate = WatchHost.addSensor(Sensor.TYPE_HEART_RATE);
        Sensor stepCounter = WatchHost.addSensor(Sensor.TYPE_STEP_COUNTER);
        WatchHost.setSteps(3200, 2300);
        WatchHost.setLastLocation(31.23, 121.47);
        // the watch's battery, sticky as the system sends it
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));

        FaceHost host = new FaceHost(360, 360, out).bindServices().start();
        WatchHost.sendSensorValue(stepCounter, 1000);
        FaceHost.run(Duration.ofSeconds(seconds / 2));

        for (String tap : taps.split(",")) {
            if (tap.isEmpty()) continue;
            host.tap(tap.trim().equals("right"));
            FaceHost.run(Duration.ofSeconds(2));
        }

        // a minute passes: the measurements are due
        WatchHost.tick(1);
        WatchHost.sendSensorValue(heartRate, 68f);
        WatchHost.sendSensorValue(stepCounter, 1450);
        WatchHost.setSteps(3650, 2620);
        // a client asks Google Fit for today's totals now (152)
        new Messenger(host.service(FangcunGooFitnessService.class).onBind(new Intent())).send(Message.obtain(null, 152));

        if (ambient) {
            host.ambient(true);
            WatchHost.tick(1);
            FaceHost.run(Duration.ofSeconds(2));
            host.ambient(false);
        }
        FaceHost.run(Duration.ofSeconds(seconds - seconds / 2));
        host.stop();
        System.out.println("FaceStart: " + host.holder.frames + " frames in " + out.getAbsolutePath());
    }
}
