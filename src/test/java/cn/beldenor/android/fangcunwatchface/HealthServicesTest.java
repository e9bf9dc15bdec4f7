/*
 * Drives the heart-rate, step and location services under Robolectric. Each test builds a service,
 * binds it and sends its start code through bindAndStart, then moves time and sensor, provider or
 * location data through WatchHost. It then reads the service's private fields by name to check
 * what was recorded. bindAndStart stores the service in the service field, which field,
 * timeoutTask and assertLocationSchedule all read, so every test calls it before any check. The
 * field names must match the service classes, because field looks them up by reflection and a
 * renamed field fails only at run time.
 */
package cn.beldenor.android.fangcunwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;
import java.util.function.BooleanSupplier;

// The services' clock is Robolectric's only where their classes are instrumented.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.beldenor.android.fangcunwatchface")
public class HealthServicesTest {

    /**
     * Set by bindAndStart and null until then, so field and timeoutTask must not run before it.
     */
    private Service service;

    /** Creates and binds the service as the face does, and sends it the start code. */
    private Messenger bindAndStart(Class<? extends Service> cls, int code) throws RemoteException {
        // One intent serves both creation and onBind, as a bind from the face would pass the same
        // intent to both.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        service = Robolectric.buildService(cls, intent).create().get();
        // Wrapping the returned binder in a Messenger sends the start code down the same message
        // path the face uses, not through a direct method call.
        Messenger messenger = new Messenger(service.onBind(intent));
        messenger.send(Message.obtain(null, code));
        // send only queues the message, so idling here lets it be handled before the caller checks
        // anything.
        WatchHost.idle();
        return messenger;
    }

    /**
     * The generic return lets the caller cast by assignment, for example to int for heartRate; a
     * wrong type fails only at that cast.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(service, name);
    }

    /**
     * This is the application's SensorManager, whose shadow reports whether a given listener is
     * still registered.
     */
    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Service.SENSOR_SERVICE);
    }

    @Test
    public void heartRateIsMeasuredOnTheFirstTickAndTheSensorLetGo() throws Exception {
        // The heart-rate sensor is added before the service starts, so it is present when the
        // service looks for it.
        Sensor sensor = WatchHost.addSensor(Sensor.TYPE_HEART_RATE);
        bindAndStart(FangcunHeartRateService.class, 160);
        WatchHost.tick(1);
        // 72.6 is rounded into the int field, not truncated, so the check below expects 73.
        WatchHost.sendSensorValue(sensor, 72.6f);

        assertEquals(73, (int) field("heartRate"));
        // After the one reading the listener must be unregistered, so a single measurement does
        // not keep the sensor on.
        assertFalse(shadowOf(sensorManager()).hasListener(field("sensorListener")));
    }

    @Test
    public void noHeartRateWhenNoValueComesWithinTheTimeout() throws Exception {
        Sensor sensor = WatchHost.addSensor(Sensor.TYPE_HEART_RATE);
        bindAndStart(FangcunHeartRateService.class, 160);
        WatchHost.tick(1);
        // The listener is taken now, before the timeout, so the check below tests this instance
        // even if the service clears its field.
        SensorEventListener listener = field("sensorListener");
        assertNotNull(field("timeoutTimer"));

        // the 20 s pass: the timer's task runs (here at once, on this thread)
        timeoutTask(FangcunHeartRateService.class).run();
        // A value that comes after the timeout must not be recorded, so heartRate stays 0.
        WatchHost.sendSensorValue(sensor, 72f);

        assertEquals(0, (int) field("heartRate"));
        assertFalse(shadowOf(sensorManager()).hasListener(listener));
    }

    @Test
    public void ticwearStepsAndDistanceAreReadFromTheProviderOnEachChange() throws Exception {
        WatchHost.setSteps(0, 0);
        bindAndStart(FangcunTicFitnessService.class, 150);

        // Each setSteps change has to show in the fields with no further message sent to the
        // service.
        WatchHost.setSteps(1200, 850);
        assertEquals(1200, (int) field("todayTotalSteps"));
        assertEquals(850, (int) field("todayTotalDistance"));

        WatchHost.setSteps(1500, 1060);
        assertEquals(1500, (int) field("todayTotalSteps"));
        assertEquals(1060, (int) field("todayTotalDistance"));

        // once destroyed, the service no longer reads the provider
        service.onDestroy();
        // After onDestroy the steps stay at 1500 rather than following the provider to 1800.
        WatchHost.setSteps(1800, 1300);
        assertEquals(1500, (int) field("todayTotalSteps"));
    }

    @Test
    public void googleFitTotalsFollowTheStepCounter() throws Exception {
        Sensor stepCounter = WatchHost.addSensor(Sensor.TYPE_STEP_COUNTER);
        Messenger messenger = bindAndStart(FangcunGooFitnessService.class, 150);
        // Of the three counter readings, only the first and last matter for the totals: 5600 -
        // 5000 = 600 steps.
        WatchHost.sendSensorValue(stepCounter, 5000);
        WatchHost.sendSensorValue(stepCounter, 5400);
        WatchHost.sendSensorValue(stepCounter, 5600);

        messenger.send(Message.obtain(null, 152));
        WatchHost.idle();

        // 600 steps at 0.75 m per step give the 450 m checked next.
        assertEquals(600, (int) field("todaySteps"));
        // the stand-in's stride is 0.75 m
        assertEquals(450, (int) field("todayDistance"));
    }

    @Test
    public void ticwearLocationIsReadOnTheQuarterHourScheduleAndTheClientLetGo() throws Exception {
        Location first = WatchHost.setLastLocation(31.23, 121.47);
        bindAndStart(FangcunTicLocationService.class, 170);
        // This service keeps its fix in location and its client in locationClient; the lambda
        // reads the client again on each call, so it sees the state after each tick.
        assertLocationSchedule(first, "location", () -> ((com.mobvoi.android.common.api.MobvoiApiClient) field("locationClient")).isConnected());
    }

    @Test
    public void googleLocationIsReadOnTheQuarterHourScheduleAndTheClientLetGo() throws Exception {
        Location first = WatchHost.setLastLocation(31.23, 121.47);
        bindAndStart(FangcunGooLocationService.class, 170);
        // The schedule is the same, but this service keeps its fix in lastLocation and its client
        // in googleApiClient.
        assertLocationSchedule(first, "lastLocation", () -> ((com.google.android.gms.common.api.GoogleApiClient) field("googleApiClient")).isConnected());
    }

    /** First tick after binding reads; a tick before the next quarter hour does not; one after it does. */
    private void assertLocationSchedule(Location first, String locationField, BooleanSupplier connected) {
        WatchHost.tick(1);
        // The delta of 0 asks for the latitude exactly as it was set.
        assertEquals(first.getLatitude(), ((Location) field(locationField)).getLatitude(), 0);
        assertFalse(connected.getAsBoolean());

        // The position changes, but the next single tick is still before the quarter hour, so the
        // old latitude must remain.
        Location second = WatchHost.setLastLocation(39.90, 116.40);
        WatchHost.tick(1);
        assertEquals(first.getLatitude(), ((Location) field(locationField)).getLatitude(), 0);

        // Fifteen more ticks pass the next quarter hour, so the second position is read and the
        // client is disconnected again.
        WatchHost.tick(15);
        assertEquals(second.getLatitude(), ((Location) field(locationField)).getLatitude(), 0);
        assertFalse(connected.getAsBoolean());
    }

    /** A new instance of the service's timeout task, the one its Timer runs after the delay. */
    private TimerTask timeoutTask(Class<?> cls) throws Exception {
        // Anonymous classes are numbered $1, $2 and so on; the loop tries each in turn until one
        // extends TimerTask, and if none does, Class.forName throws and the test fails.
        for (int i = 1; ; i++) {
            Class<?> inner = Class.forName(cls.getName() + "$" + i);
            if (TimerTask.class.isAssignableFrom(inner)) {
                // An anonymous inner class's constructor takes its enclosing instance, so the
                // current service is passed to build a task bound to it.
                return (TimerTask) ReflectionHelpers.callConstructor(inner,
                        ReflectionHelpers.ClassParameter.from(cls, service));
            }
        }
    }
}
