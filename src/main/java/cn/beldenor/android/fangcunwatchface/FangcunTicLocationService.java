/*
 * Runs a bound service that reads the last known location from the Mobvoi location client. It does
 * this at most once per quarter hour, while a client has turned on its minute-tick listening, or
 * at once on request. onBind must run first: it builds locationClient and returns the Messenger
 * binder, and both the command handler and the tick receiver use that client. Each request
 * registers connection callbacks, starts a one-minute timeout and calls connect. Afterwards either
 * onConnected, through locationHandler, or the timeout task cancels the timer, disconnects and
 * unregisters the callbacks. The location found is kept in a field and only written to the debug
 * log.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.format.DateUtils;
import android.util.Log;

import com.mobvoi.android.common.ConnectionResult;
import com.mobvoi.android.common.api.MobvoiApiClient;
import com.mobvoi.android.location.LocationListener;
import com.mobvoi.android.location.LocationServices;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that listens to the system time broadcasts once a client asks for it and,
 * at most once per quarter hour, connects the Mobvoi location client to read the last known location.
 * Clients talk to this service through a Messenger.
 */
public class FangcunTicLocationService extends Service implements MobvoiApiClient.ConnectionCallbacks,
        MobvoiApiClient.OnConnectionFailedListener, LocationListener {


    /**
     * Set in onBind and used there to build the location client.
     */
    private Context appContext=null;

    /**
     * system calendar will be updated by system time tic broadcast
     */
    private Calendar currentCalendar = Calendar.getInstance();
    /**
     * point in time from which the next location request is due (the next quarter hour)
     */
    private Calendar locationMonitorCalendar = Calendar.getInstance();

    /**
     * Replaced by every successful connection and may be null when no last location is known.
     */
    private Location location = null;

    /**
     * Stays null until onBind, so a command or tick handled before binding would throw
     * NullPointerException.
     */
    private MobvoiApiClient locationClient = null;

    /**
     * True from registerLocationClient until unregisterLocationClient. While it is true, a further
     * request only calls connect again and starts no second timeout timer.
     */
    private boolean registered = false;
    /**
     * Makes commands 170 and 171 safe to repeat. Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;
    /**
     * One-shot timeout timer for a pending location request. It is null when no timeout is
     * pending.
     */
    private Timer locationTimer;

    /**
     * Only the first replyTo seen is kept; later ones are ignored.
     */
    private Messenger clientMessenger = null;


    /**
     * ACTION_TIME_TICK is only delivered to receivers registered in code, once a minute.
     * Registering on the application context ties the registration to the app rather than to this
     * service instance.
     */
    private void registerTimeReceiver() {
        if( receiverRegistered)
                return;
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        getApplicationContext().registerReceiver(timeReceiver, filter);
    }

    /**
     * This methods removes the time BroadcastReceiver
     */
    private void unregisterTimeReceiver() {
        if( !receiverRegistered)
            return;

        receiverRegistered = false;
        getApplicationContext().unregisterReceiver(timeReceiver);
    }

    /**
     * Handle time ticks, time and time zone changes.
     *  when ACTION_TIME_TICK and the monitor calendar has passed, registerLocationClient & connect,
     *  then move the monitor calendar to the next quarter hour
     *  when ACTION_TIME_CHANGED & ACTION_TIMEZONE_CHANGED, update the calendars
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( action.equals(Intent.ACTION_TIME_TICK) ) {
                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)){
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, BroadcastReceiver: ACTION_TIME_TICK , "+currentCalendar.getTime().toString());
                }
                // Refreshed before the comparison, so the debug line above prints the previous
                // tick's time.
                currentCalendar.setTimeInMillis(System.currentTimeMillis());
                // Calendar.after compares instants. Right after onBind the monitor equals the bind
                // time, so the first tick triggers a request. Example: with the monitor at
                // 10:15:00, a tick at 10:15:20 connects and the monitor moves to 10:30:20.
                if(currentCalendar.after(locationMonitorCalendar)) {
                    if(Log.isLoggable("FangcunWatchface", Log.DEBUG)){
                        Log.d("FangcunWatchface", ".FangcunTicLocationService, doLocationRequest is True");
                    }
                    // The listeners and the 60 second timeout are set up before
                    // locationClient.connect() is called.
                    registerLocationClient();
                    locationClient.connect();
                    // Recomputed from the current clock, not from the old mark. After a gap of
                    // several quarters, only one request runs and the next mark is the coming
                    // quarter hour.
                    updateLocationMonitorCalendar();
                }else {
                    if(Log.isLoggable("FangcunWatchface", Log.DEBUG)){
                        Log.d("FangcunWatchface", ".FangcunTicLocationService, doLocationRequest is false, due to interval is shorter than specified time ");
                    }
                }
            }else if( action.equals(Intent.ACTION_TIME_CHANGED)){
                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)){
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, BroadcastReceiver: ACTION_TIME_CHANGED");
                }
                currentCalendar.setTimeInMillis(System.currentTimeMillis());
                // Moving the clock forward does not fire a request at once; the next one waits for
                // the next quarter hour after the new time.
                updateLocationMonitorCalendar();
            } else if( action.equals(Intent.ACTION_TIMEZONE_CHANGED) ){
                if(Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, BroadcastReceiver: ACTION_TIMEZONE_CHANGED");
                // Only currentCalendar gets the new zone. The quarter-hour minute arithmetic keeps
                // using locationMonitorCalendar's own zone, fixed when the calendar was created.
                currentCalendar.setTimeZone(TimeZone.getDefault());
                updateLocationMonitorCalendar();
            }else {
                if(Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, BroadcastReceiver: UNEXPECTED EVENT");
            }

        }
    };



    /**
     * Sets the monitor to the current time pushed forward to the next quarter-hour minute, keeping
     * seconds and milliseconds. The result is always 1 to 15 minutes ahead.
     */
    private void updateLocationMonitorCalendar()
    {
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG))
            Log.d("FangcunWatchface", ".FangcunTicLocationService, &&& &&& setLocationMonitorCalenar="+locationMonitorCalendar.getTime().toString());
        locationMonitorCalendar.setTimeInMillis(System.currentTimeMillis());
        int intervalMinutes = 15;
        // Example: at 10:07:30, 7 % 15 = 7 and 15 - 7 = 8, giving 10:15:30. At 10:15:10, 15 % 15 =
        // 0, so the full 15 minutes are added, giving 10:30:10.
        int extra_minute = intervalMinutes - locationMonitorCalendar.get(Calendar.MINUTE) % intervalMinutes;
        locationMonitorCalendar.add(Calendar.MINUTE, extra_minute);
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG))
            Log.d("FangcunWatchface", ".FangcunTicLocationService, &&& &&& setLocationMonitorCalenar="+locationMonitorCalendar.getTime().toString());

    }

    /**
     * Only the first call of a request cycle registers the callbacks and starts the timeout. The
     * callbacks must be registered before connect so that onConnected is received.
     */
    private void registerLocationClient() {
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, registerLocationClient, isRegisteredLocationClient ="+ registered);
        }
        if (!registered) {
            locationClient.registerConnectionCallbacks(this);
            locationClient.registerConnectionFailedListener(this);
            registered = true;
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunTicLocationService, registerLocationClient, isRegisteredLocationClient =" + registered);
            startTimeoutTimer();

        }
    }
    /**
     * The task runs once after one minute, on the Timer's own background thread rather than the
     * main thread.
     */
    private void startTimeoutTimer() {
        locationTimer = new Timer();
        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, LocationTest TimeOut ... Stop ");
                }
                unregisterLocationClient();
                locationClient.disconnect();
                // The timer is one-shot; cancelling it from its own task ends its thread and
                // clears the field so a later request starts a fresh one.
                cancelTimeoutTimer();
            }
        }, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Synchronized because both the timer thread and the main thread reach it. The null check and
     * the clearing cannot interleave, and a second call does nothing.
     */
    private synchronized void cancelTimeoutTimer(){
        if(null != locationTimer){
            locationTimer.cancel();
            locationTimer = null;
        }
    }

    /**
     * Does not touch the timeout timer; callers cancel it themselves.
     */
    private void unregisterLocationClient() {
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, unRegisterLocationClient, isRegisteredLocationClient ="+registered);
        }

        if (registered) {
            locationClient.unregisterConnectionCallbacks(this);
            locationClient.unregisterConnectionFailedListener(this);
            registered = false;
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunTicLocationService, unRegisterLocationClient, isRegisteredLocationClient =" + registered);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnectionSuspended cause = " + cause);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnected");
        }
        // May be null if the location provider has no fix yet.
        location = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        if(location!=null ) {
            if(Log.isLoggable("FangcunWatchface", Log.DEBUG)){
            Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnected location.Longitude = "+location.getLongitude());
            Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnected location.Latitude = "+location.getLatitude());
            Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnected location.Altitude = "+location.getAltitude());
            }

        }
        //hand over to the Handler, which stops the timeout timer and unregisters the location client
        Message msg=Message.obtain(locationHandler);
        // Message.obtain binds the message to locationHandler, so the teardown runs on that
        // handler's thread. That is the thread the service was constructed on, not the callback's
        // thread.
        msg.sendToTarget();

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicLocationService, addConnectionCallbacks.onConnectionFailed");
        }

    }
    /**
     * Receives commands from clients:
     * 170 starts listening to the time broadcasts, 171 stops it, 172 requests a location right away.
     * The replyTo of the first message that carries one is kept as the client messenger.
     */
    private Messenger messenger = new Messenger(new Handler(){

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Once set, clientMessenger is never replaced or cleared here.
            if (clientMessenger == null) {
                if (msg.replyTo != null) {
                    clientMessenger = msg.replyTo;
                }
            }
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunTicLocationService, "
                        + ", @@@@@@@TicLocationServiceMessenger has received new msg from Client,what =" + msg.what + "," + msg.arg1 + "," + msg.arg2);

            switch (msg.what) {
                case 170:{
                    registerTimeReceiver();
                }
                break;
                case 171:{
                    unregisterTimeReceiver();
                }
                break;

                case 172:{
                    // Skips the quarter-hour check and leaves locationMonitorCalendar unchanged,
                    // so the next scheduled tick request is not pushed back.
                    registerLocationClient();
                    locationClient.connect();
                }
                break;
                default:
                    break;
            }

        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunTicLocationService, onBind");
        appContext = getApplicationContext();
        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        locationMonitorCalendar.setTimeInMillis(System.currentTimeMillis());
        locationClient = new MobvoiApiClient.Builder(appContext).addApi(LocationServices.API).build();
        return messenger.getBinder();


    }

    /**
     * Each message ends a request cycle. The timer is cancelled first so the timeout task cannot
     * also disconnect and unregister; then the client disconnects and the callbacks are removed.
     */
    private Handler locationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(location != null && Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunTicLocationService, Handler location.Longitude = "+location.getLongitude());
            if(location != null && Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunTicLocationService, Handler location.Latitude = "+location.getLatitude());
            if(location != null && Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunTicLocationService, Handler location.Altitude = "+location.getAltitude());
            {
                if(Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunTicLocationService, Handler: unRegisterLocationClient");
                cancelTimeoutTimer();
                locationClient.disconnect();
                unregisterLocationClient();
            }
        };
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimeoutTimer();
        unregisterLocationClient();
        if(locationClient.isConnected())
            locationClient.disconnect();
        unregisterTimeReceiver();
    }
    int counter=0;






}
