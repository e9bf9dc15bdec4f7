package cn.beldenor.android.fangcunwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import cn.beldenor.android.fangcunwatchface.host.TicwearStepsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * The watch's part for the health and location services, done through Robolectric's shadows: its
 * sensors and their values, the Ticwear step provider, the last known location with the
 * permissions to read it, and the minute ticks of its clock.
 * <p>
 * Add a sensor before the service that reads it is bound (the heart-rate service looks it up in
 * onBind). The services read System.currentTimeMillis(), which follows Robolectric's clock only in
 * classes it instruments, hence {@code @Config(instrumentedPackages = "cn.beldenor.android.fangcunwatchface")}
 * where the schedule matters.
 */
public final class WatchHost {

    private WatchHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Application.SENSOR_SERVICE);
    }

    /** Adds a sensor of this type (Sensor.TYPE_HEART_RATE, TYPE_STEP_COUNTER) to the watch. */
    public static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager()).addSensor(sensor);
        if (type == Sensor.TYPE_HEART_RATE) {
            shadowOf(app()).grantPermissions(Manifest.permission.BODY_SENSORS);
        }
        return sensor;
    }

    /** The sensor reports this value to its listeners; the main looper then runs. */
    public static void sendSensorValue(Sensor sensor, float value) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor)
                .setValues(new float[]{value})
                .setTimestamp(System.nanoTime())
                .build(), sensor);
        idle();
    }

    /** Today's steps and distance in the Ticwear step provider, which tells its observers. */
    public static void setSteps(int steps, int distance) {
        if (ShadowContentResolver.getProvider(TicwearStepsProvider.CONTENT_URI) == null) {
            Robolectric.setupContentProvider(TicwearStepsProvider.class, TicwearStepsProvider.AUTHORITY);
        }
        ContentValues values = new ContentValues();
        values.put(TicwearStepsProvider.STEPS, steps);
        values.put(TicwearStepsProvider.DISTANCE, distance);
        app().getContentResolver().update(TicwearStepsProvider.CONTENT_URI, values, null, null);
        idle();
    }

    /** The watch's last known (GPS) location, which the app may read. */
    public static Location setLastLocation(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    /** Moves the clock on by this many minutes and sends the minute tick; the main looper runs. */
    public static void tick(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
