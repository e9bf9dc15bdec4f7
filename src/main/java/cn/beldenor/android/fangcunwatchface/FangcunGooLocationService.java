/*
 * A bound service that, once a client asks it to, watches minute ticks and fetches the last known
 * fused location at most once per quarter hour. Each fetch registers the connection callbacks,
 * connects the client and starts a one-minute timeout. onConnected reads the location and posts to
 * locationHandler, and either that handler or the timeout task ends the fetch by cancelling the
 * timer, unregistering the callbacks and disconnecting. tickCalendar and locationMonitorCalendar
 * are compared on every tick to decide when the next fetch may run. The client is built in onBind,
 * so messages work only after a bind.
 */
package cn.beldenor.android.fangcunwatchface;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class FangcunGooLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * tickCalendar holds the time of the latest tick. locationMonitorCalendar holds the earliest
     * time the next scheduled request may run.
     */
    private Calendar tickCalendar = Calendar.getInstance();
    private Calendar locationMonitorCalendar = Calendar.getInstance();
    private Context context;
    /**
     * locationRegistered marks a fetch in progress. It is set when the callbacks are registered
     * and cleared at teardown, and it keeps a second fetch from starting another timer.
     */
    private boolean locationRegistered = false;
    /**
     * Guards the receiver, so repeated start or stop messages register or unregister it at most
     * once.
     */
    private boolean timeReceiverRegistered = false;
    private GoogleApiClient googleApiClient;
    /**
     * Only onConnected writes this, so it keeps the previous fetch's value when the permission
     * check returns early.
     */
    private Location lastLocation;
    /**
     * Written on the main thread and cleared by cancelTimeoutTimer, which is synchronized because
     * the timeout task also calls it from the Timer thread.
     */
    private Timer timeoutTimer;
    private Messenger clientMessenger;
    /**
     * Receives ACTION_TIME_TICK each minute, plus the time and time zone change broadcasts, once
     * registerTimeReceiver has added it to the application context.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_TIME_TICK)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, BroadcastReceiver: ACTION_TIME_TICK , " + tickCalendar.getTime().toString());
                }
                // tickCalendar is updated only after the debug log, so the log shows the previous
                // tick's time.
                tickCalendar.setTimeInMillis(System.currentTimeMillis());

                // after() is strict: with a threshold of 10:15:30, a tick at 10:15:05 waits and
                // the 10:16:05 tick starts the fetch. Right after a bind the threshold equals the
                // bind time, so the first tick starts a fetch at once.
                if (tickCalendar.after(locationMonitorCalendar)) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunTicLocationService, doLocationRequest is True");
                    }
                    registerLocationClient();
                    googleApiClient.connect();
                    // The threshold moves forward when the fetch starts, not when it ends, so a
                    // fetch that times out is not retried before the next quarter hour.
                    updateLocationMonitorTime();
                } else {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunTicLocationService, doLocationRequest is false, due to interval is shorter than specified time ");
                    }
                }
            } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, BroadcastReceiver: ACTION_TIME_CHANGED");
                }
                tickCalendar.setTimeInMillis(System.currentTimeMillis());
                // Recomputing from the new clock undoes a jump: with a threshold of 11:00 and the
                // clock set back to 10:05, the threshold becomes 10:15 instead of staying nearly
                // an hour away.
                updateLocationMonitorTime();
            } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, BroadcastReceiver: ACTION_TIMEZONE_CHANGED");
                }
                // Only tickCalendar takes the new default zone; the threshold is recomputed from
                // the current time right after.
                tickCalendar.setTimeZone(TimeZone.getDefault());
                updateLocationMonitorTime();
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, BroadcastReceiver: UNEXPECTED EVENT");
                }
            }
        }
    };
    int requestCount = 0;
    private Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only the first replyTo seen is kept.
            if (clientMessenger == null && msg.replyTo != null) {
                clientMessenger = msg.replyTo;
            }

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunTicLocationService, , @@@@@@@TicLocationServiceMessenger has received new msg from Client,what =" + msg.what + "," + msg.arg1 + "," + msg.arg2);
            }
            // 170 and 171 start and stop the minute-tick schedule; 172 fetches once right away
            // without moving the quarter-hour threshold.
            switch (msg.what) {
                case 170:
                    registerTimeReceiver();
                    break;

                case 171:
                    unregisterTimeReceiver();
                    break;

                case 172:
                    registerLocationClient();
                    googleApiClient.connect();
                    break;
            }
        }
    });

    private void registerTimeReceiver() {
        if (timeReceiverRegistered) {
            return;
        }
        timeReceiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        // Registered on the application context, and unregisterTimeReceiver removes it from that
        // same context.
        getApplicationContext().registerReceiver(timeReceiver, filter);
    }

    private void unregisterTimeReceiver() {
        if (!timeReceiverRegistered) {
            return;
        }
        timeReceiverRegistered = false;
        getApplicationContext().unregisterReceiver(timeReceiver);
    }

    // Moves the next location request to the next quarter of an hour
    private void updateLocationMonitorTime() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, &&& &&& setLocationMonitorCalenar=" + locationMonitorCalendar.getTime().toString());
        }
        locationMonitorCalendar.setTimeInMillis(System.currentTimeMillis());
        int minuteValue = locationMonitorCalendar.get(Calendar.MINUTE);
        int interval = 15;
        // The step is 15 minus the minute modulo 15: 10:07 gets +8 to reach 10:15, 10:52 gets +8
        // to reach 11:00, and 10:15 exactly gets +15 to reach 10:30. Seconds and milliseconds are
        // kept, so 10:07:30 becomes 10:15:30.
        locationMonitorCalendar.add(Calendar.MINUTE, interval - minuteValue % interval);
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, &&& &&& setLocationMonitorCalenar=" + locationMonitorCalendar.getTime().toString());
        }
    }

    private void registerLocationClient() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, registerLocationClient, isRegisteredLocationClient =" + locationRegistered);
        }
        // Only the first call of a fetch registers the callbacks and starts the timer; later calls
        // while a fetch runs only log.
        if (!locationRegistered) {
            // The callbacks are attached here rather than in the builder in onBind, and they are
            // removed at teardown.
            googleApiClient.registerConnectionCallbacks(this);
            googleApiClient.registerConnectionFailedListener(this);
            locationRegistered = true;
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunTicLocationService, registerLocationClient, isRegisteredLocationClient =" + locationRegistered);
            }
            startTimeoutTimer();
        }
    }

    private void startTimeoutTimer() {

        // The Timer runs its task on its own thread after one minute. The task ends the fetch if
        // onConnected never did, as when onConnectionFailed only logs or when no location
        // permission is granted.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, LocationTest TimeOut ... Stop ");
                }
                unregisterLocationClient();
                googleApiClient.disconnect();
                cancelTimeoutTimer();
            }
        }, DateUtils.MINUTE_IN_MILLIS);
    }

    private synchronized void cancelTimeoutTimer() {
        // The field is null after a cancel, so the handler, the timeout task and onDestroy can
        // each call this without cancelling twice.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }


    private void unregisterLocationClient() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, unRegisterLocationClient, isRegisteredLocationClient =" + locationRegistered);
        }
        // Does nothing when no fetch is registered, so teardown may run from the handler, the
        // timeout task and onDestroy.
        if (locationRegistered) {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            locationRegistered = false;
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunTicLocationService, unRegisterLocationClient, isRegisteredLocationClient =" + locationRegistered);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnectionSuspended cause = " + cause);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnected");
        }

        // When neither fine nor coarse location is granted, the method returns without reading,
        // and the timeout task then ends the fetch.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // getLastLocation returns the cached fix, which can be null, rather than requesting a new
        // one.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if (lastLocation != null) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnected location.Longitude = " + lastLocation.getLongitude());
                Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnected location.Latitude = " + lastLocation.getLatitude());
                Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnected location.Altitude = " + lastLocation.getAltitude());
            }
        }
        // Teardown is posted to locationHandler, so it runs as a later message instead of inside
        // this connection callback.
        locationHandler.sendMessage(Message.obtain(locationHandler));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnectionFailed, ErrorCode =" + connectionResult.getErrorCode());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, onBind");
        }
        context = getApplicationContext();
        tickCalendar.setTimeInMillis(System.currentTimeMillis());
        // Both calendars start at the bind time, so the first tick after the receiver is
        // registered falls past the threshold.
        locationMonitorCalendar.setTimeInMillis(System.currentTimeMillis());
        // Only the location API is added, with no callbacks; registerLocationClient attaches those
        // for each fetch.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
        return messenger.getBinder();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is stopped first, so its task cannot run the same teardown while onDestroy
        // does.
        cancelTimeoutTimer();
        unregisterLocationClient();
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        unregisterTimeReceiver();
    }

    private Handler locationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The location is only logged here; this handler does not send it to the client.
            if (lastLocation != null) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, Handler location.Longitude = " + lastLocation.getLongitude());
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, Handler location.Latitude = " + lastLocation.getLatitude());
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, Handler location.Altitude = " + lastLocation.getAltitude());
                }
            }

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunTicLocationService, Handler: unRegisterLocationClient");
            }
            // This is the same teardown as the timeout task, and cancelling the timer keeps that
            // task from running later.
            cancelTimeoutTimer();
            unregisterLocationClient();
            googleApiClient.disconnect();
        }

    };

}
