// Stand-in for Google Fit's RecordingApi (com.google.android.gms.fitness), written from this
// project's callers. While a data type is subscribed, it counts the steps the TYPE_STEP_COUNTER
// sensor reports.
package com.google.android.gms.fitness;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class RecordingApi {
    static final int SUCCESS = 0;
    static final int SUCCESS_ALREADY_SUBSCRIBED = -5001;
    static final int ERROR = 13;
    static final int API_NOT_CONNECTED = 17;

    // Touched on the main looper only: the work of the pending results and the sensor callbacks
    // run there.
    private final Set<DataType> subscriptions = new HashSet<>();
    private SensorManager sensorManager;
    private float lastCounterValue = -1;
    private int stepsToday;
    private int countedDay = -1;
    /**
     * Steps are counted in this process, from the step-counter sensor and only while at least one
     * data type is subscribed, unlike Google Fit, where the Fit service records the data. The
     * first reading after registering only sets the baseline, so steps taken before subscribe
     * never count.
     */
    private final SensorEventListener stepListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The counter holds the steps since boot; only its increases while subscribed count.
            float counterValue = event.values[0];
            if (lastCounterValue >= 0 && counterValue >= lastCounterValue) {
                int day = today();
                if (day != countedDay) {
                    countedDay = day;
                    stepsToday = 0;
                }
                stepsToday += (int) (counterValue - lastCounterValue);
            }
            lastCounterValue = counterValue;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    RecordingApi() {
    }

    public PendingResult<Status> subscribe(final GoogleApiClient client, final DataType dataType) {
        return new PendingResult<Status>() {
            @Override
            protected Status produce() {
                if (!client.isConnected()) {
                    return new Status(API_NOT_CONNECTED, "client not connected");
                }
                if (subscriptions.contains(dataType)) {
                    return new Status(SUCCESS_ALREADY_SUBSCRIBED, "already subscribed to " + dataType);
                }
                if (subscriptions.isEmpty()) {
                    SensorManager manager = (SensorManager) client.getContext().getSystemService(Context.SENSOR_SERVICE);
                    Sensor stepCounter = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                    if (stepCounter == null) {
                        return new Status(ERROR, "no step counter sensor");
                    }
                    lastCounterValue = -1;
                    manager.registerListener(stepListener, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
                    sensorManager = manager;
                }
                subscriptions.add(dataType);
                return new Status(SUCCESS, "subscribed to " + dataType);
            }
        };
    }

    public PendingResult<Status> unsubscribe(final GoogleApiClient client, final DataType dataType) {
        return new PendingResult<Status>() {
            @Override
            protected Status produce() {
                if (!client.isConnected()) {
                    return new Status(API_NOT_CONNECTED, "client not connected");
                }
                if (!subscriptions.remove(dataType)) {
                    return new Status(ERROR, "not subscribed to " + dataType);
                }
                if (subscriptions.isEmpty()) {
                    sensorManager.unregisterListener(stepListener);
                    sensorManager = null;
                }
                return new Status(SUCCESS, "unsubscribed from " + dataType);
            }
        };
    }

    // The steps counted today while subscribed.
    int stepsToday() {
        return countedDay == today() ? stepsToday : 0;
    }

    private static int today() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
    }
}
