/*
 * Measures heart rate in short bursts for a client that binds with a Messenger. onBind sets up the
 * sensor manager, the default heart-rate sensor and a listener, then returns the binder of the
 * message handler. Message 160 starts a minute-tick receiver, 161 stops it, and 162 starts one
 * measurement at once. On a tick later than monitorCalendar, a measurement starts and the mark
 * moves to the next quarter hour. A measurement registers the sensor listener and a 20-second
 * timer, and either the first positive reading or the timer unregisters the listener again.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * FangcunHeartRateService can:
 * MEASURE the HEART_RATE Sensor Value periodically, listening to the sensor until a value arrives or a timeout expires
 * RESPONSE to System Event (Time Changed)
 * <p/>
 */

public class FangcunHeartRateService extends Service {

    private Context appContext;
    private SensorManager sensorManager;
    private Sensor heartRateSensor;
    /**
     * Time that a tick must pass before it starts a measurement; it is moved forward only by
     * setNextMonitorTime.
     */
    private Calendar monitorCalendar = Calendar.getInstance();
    /**
     * Refilled with the current instant before each comparison with monitorCalendar.
     */
    private Calendar currentCalendar = Calendar.getInstance();
    private Timer timeoutTimer;
    private SensorEventListener sensorListener;
    /**
     * Last positive reading, rounded; a measurement that times out leaves the previous value in
     * place.
     */
    private int heartRate;
    /**
     * Guards listener registration, so a request during a running measurement neither registers
     * again nor starts a second timeout timer.
     */
    private boolean heartRateListenerRegistered = false;
    private boolean timeReceiverRegistered = false;

    private Messenger replyMessenger;


    /**
     * Active only between messages 160 and 161. ACTION_TIME_TICK arrives once a minute, and clock
     * or zone changes rebuild the mark from the new time.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_TIME_TICK)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunHeartRateService, BroadcastReceiver: ACTION_TIME_TICK , " + currentCalendar.getTime().toString());
                }
                currentCalendar.setTimeInMillis(System.currentTimeMillis());
                // after() is strict, so a measurement starts only on a tick later than the mark;
                // registerHeartRateListener ignores the request if one is already running.
                if (currentCalendar.after(monitorCalendar)) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunHeartRateService, doHeartRateTest is True");
                    }
                    registerHeartRateListener();
                    setNextMonitorTime();
                } else {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunHeartRateService, doHeartRateTest is false, due to interval is shorter than specified time ");
                    }
                }
            } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunHeartRateService, BroadcastReceiver: ACTION_TIME_CHANGED");
                }
                // Rebuilding the mark from the new time keeps a backward jump from delaying
                // measurement: if the clock moves from 11:00 to 9:00, an old mark of 11:15 would
                // otherwise hold off measuring for over two hours.
                currentCalendar.setTimeInMillis(System.currentTimeMillis());
                setNextMonitorTime();
            } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunHeartRateService, BroadcastReceiver: ACTION_TIMEZONE_CHANGED");
                }
                currentCalendar.setTimeZone(TimeZone.getDefault());
                setNextMonitorTime();
            } else if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunHeartRateService, BroadcastReceiver: UNEXPECTED EVENT");
            }
        }
    };

    /**
     * The first message that carries replyTo fixes replyMessenger, and later replyTo values never
     * replace it.
     */
    private Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message incomingMsg) {
            super.handleMessage(incomingMsg);
            if (replyMessenger == null && incomingMsg.replyTo != null) {
                replyMessenger = incomingMsg.replyTo;
            }

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunHeartRateService, " + ", @@@@@@@TicHeartRateServiceMessenger has received new msg from Client,what =" + incomingMsg.what + "," + incomingMsg.arg1 + "," + incomingMsg.arg2);
            }
            // Codes 160 to 162 form the command set, and any other code is ignored.
            switch (incomingMsg.what) {
                case 160:
                    registerTimeReceiver();
                    break;
                case 161:
                    unregisterTimeReceiver();
                    break;
                case 162:
                    registerHeartRateListener();
                    break;
                default:
                    break;
            }
        }
    });

    /**
     * Ends a successful measurement on the handler's looper, posted from onSensorChanged. The
     * timer is cancelled before the listener is unregistered, so the pending 20-second task is
     * dropped.
     */
    private Handler unregisterHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunHeartRateService, Handler: HeartRate 1st =" + heartRate);
            }
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunHeartRateService, Handler: Unregister HeartRate Listener");
            }
            cancelTimeoutTimer();
            unregisterHeartRateListener();
        }
    };


    private void registerTimeReceiver() {

        if (timeReceiverRegistered) {
            return;
        }

        timeReceiverRegistered = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        getApplicationContext().registerReceiver(timeReceiver, filter);
    }


    private void unregisterTimeReceiver() {

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag turns 161 without a prior 160, or onDestroy, into a no-op.
        if (!timeReceiverRegistered) {
            return;
        }

        timeReceiverRegistered = false;

        getApplicationContext().unregisterReceiver(timeReceiver);

    }

    // Moves the next measurement time to the next quarter hour
    private void setNextMonitorTime() {
        int designatedMinute = 15;
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunHeartRateService, " + "&&& &&& setHeartRateMonitorCalenar=" + monitorCalendar.getTime().toString());
        }
        int currentMinutes;
        // Starts from the current instant, not the previous mark, so quarters that were missed are
        // skipped and not caught up.
        monitorCalendar.setTimeInMillis(System.currentTimeMillis());
        currentMinutes = monitorCalendar.get(Calendar.MINUTE);
        // Adds the minutes left to the next multiple of 15 and keeps the seconds. At 10:07:42, 7 %
        // 15 = 7, so 8 minutes are added, giving 10:15:42. At 10:15:10 a full 15 are added, giving
        // 10:30:10, so the mark always lands 1 to 15 minutes ahead.
        monitorCalendar.add(Calendar.MINUTE, designatedMinute - currentMinutes % designatedMinute);

        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunHeartRateService, " + "&&& &&& setHeartRateMonitorCalenar=" + monitorCalendar.getTime().toString());
        }
    }

    private void registerHeartRateListener() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunHeartRateService, registerHeartRateSensorListenter, isRegisteredHearRateListenser =" + heartRateListenerRegistered);
        }
        if (!heartRateListenerRegistered) {
            sensorManager.registerListener(sensorListener, heartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
            heartRateListenerRegistered = true;
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunHeartRateService, registerHeartRateSensorListenter, isRegisteredHearRateListenser =" + heartRateListenerRegistered);
            }
            // The timeout starts only together with a fresh registration, so each measurement gets
            // one timer.
            startTimeoutTimer();
        }
    }

    private void startTimeoutTimer() {
        timeoutTimer = new Timer();
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunHeartRateService, heartRateTest Start Timer ... " + System.currentTimeMillis());
        }
        // The task runs on the Timer's own thread after 20000 ms if no positive reading arrived.
        // It unregisters the listener, then cancels and clears the timer, which also ends that
        // thread.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunHeartRateService, heartRateTest TimeOut ... " + System.currentTimeMillis());
                }
                unregisterHeartRateListener();
                cancelTimeoutTimer();
            }
        }, 20000);
    }

    /**
     * Synchronized because both the handler's looper thread and the timer thread reach it. A null
     * timeoutTimer means no timeout is pending.
     */
    private synchronized void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Does nothing when no measurement runs, so the timeout, a reading and onDestroy can all call
     * it.
     */
    private void unregisterHeartRateListener() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunHeartRateService, unRegisterHeartRateSensorListenter, isRegisteredHearRateListenser =" + heartRateListenerRegistered);
        }
        if (heartRateListenerRegistered) {
            sensorManager.unregisterListener(sensorListener, heartRateSensor);
            heartRateListenerRegistered = false;
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunHeartRateService, unRegisterHeartRateSensorListenter, isRegisteredHearRateListenser =" + heartRateListenerRegistered);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunHeartRateService, onBind");
        }

        appContext = getApplicationContext();

        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        // Both calendars start at now, so the first tick after message 160 is later than the mark
        // and measures at once.
        monitorCalendar.setTimeInMillis(System.currentTimeMillis());

        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

        sensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunHeartRateService, onAccuracyChanged, sensor= " + sensor.getName());
                }
            }

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunHeartRateService, onSensorChanged, sensorEvent Value length = " + sensorEvent.values.length);
                    Log.d("FangcunWatchface", ".FangcunHeartRateService, onSensorChanged, sensorEvent Value[0] = " + sensorEvent.values[0]);
                }
                // Zero readings are skipped and listening continues until the timeout. A positive
                // value such as 72.6 is rounded to 73.
                if (sensorEvent.values.length > 0 && sensorEvent.values[0] > 0) {
                    heartRate = Math.round(sensorEvent.values[0]);
                    // Unregistering is handed to unregisterHandler rather than done inside the
                    // sensor callback. Samples that arrive before the handler runs only overwrite
                    // heartRate.
                    Message.obtain(unregisterHandler).sendToTarget();
                }
            }
        };
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Timer first, then listener, then receiver. Each step checks its own null or flag, so
        // destroy works in whatever state the client left the service.
        cancelTimeoutTimer();
        unregisterHeartRateListener();
        unregisterTimeReceiver();
    }
}
