/*
 * Keeps today's step and distance totals, read from a content provider, for a client bound through
 * a Messenger. onBind stores the content resolver and builds a ContentObserver on statsHandler
 * that reads the provider again on each change, then returns the messenger's binder. Message 150
 * starts the observer and a minute-tick receiver, 151 stops both, and 152 starts the observer if
 * needed and reads the totals at once. A tick later than monitorCalendar posts to statsHandler,
 * which only logs the current totals, and moves the mark to the next five-minute boundary.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class FangcunTicFitnessService extends Service {
    private ContentResolver contentResolver;
    private static final Uri stepsUri = Uri.parse("content://com.mobvoi.ticwear.steps");
    /**
     * Set when the service is constructed and not reset in onBind, so the first tick after message
     * 150 is already past it.
     */
    private Calendar monitorCalendar = Calendar.getInstance();
    private Calendar currentCalendar = Calendar.getInstance();
    private ContentObserver stepsObserver;

    /**
     * Both stay 0 until a read finds a row, and they keep their last values when a query returns
     * no cursor or no rows.
     */
    private int todayTotalSteps;
    private int todayTotalDistance;
    private boolean timeReceiverRegistered = false;
    // Reply messenger of the first client that sent a message
    private Messenger clientMessenger;

    /**
     * Handles the same three actions as the heart-rate service, but a tick that is due only posts
     * a logging message.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "BroadcastReceiver: ACTION_TIME_TICK , " + currentCalendar.getTime().toString());
                }
                currentCalendar.setTimeInMillis(System.currentTimeMillis());
                if (currentCalendar.after(monitorCalendar)) {

                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunTicFitnessService doFitnessDataFetch is True");
                    }
                    // An empty message; statsHandler reads none of its fields and only logs the
                    // totals as they stand.
                    Message.obtain(statsHandler).sendToTarget();
                    setNextFetchTime();
                } else {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunTicFitnessService doFitnessDataFetch is false, due to interval is shorter than specified time ");
                    }
                }
            } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "BroadcastReceiver: ACTION_TIME_CHANGED");
                }
                // Rebuilding the mark from the new clock keeps a backward jump from holding off
                // the next log until the old mark.
                currentCalendar.setTimeInMillis(System.currentTimeMillis());
                setNextFetchTime();
            } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "BroadcastReceiver: ACTION_TIMEZONE_CHANGED");
                }
                currentCalendar.setTimeZone(TimeZone.getDefault());
                setNextFetchTime();
            } else if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "BroadcastReceiver: UNEXPECTED EVENT");
            }
        }
    };

    /**
     * The first message that carries replyTo fixes clientMessenger, and later replyTo values are
     * ignored.
     */
    private Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message incomingMsg) {
            super.handleMessage(incomingMsg);

            if (clientMessenger == null && incomingMsg.replyTo != null) {
                clientMessenger = incomingMsg.replyTo;
            }

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunTicFitnessService " + ", @@@@@@@TicfitnessServiceMessenger has received new msg from Client,what =" + incomingMsg.what + ","
                        + incomingMsg.arg1 + "," + incomingMsg.arg2);
            }

            switch (incomingMsg.what) {
                case 150:
                    if (contentResolver != null) {
                        registerContentObserver();
                    }
                    registerTimeReceiver();
                    break;
                case 151:
                    if (contentResolver != null) {
                        unregisterContentObserver();
                    }
                    unregisterTimeReceiver();
                    break;
                case 152:
                    // registerContentObserver checks the same flag, so this test only skips its
                    // log line. The read below runs on every 152.
                    if (!observerRegistered) {
                        registerContentObserver();
                    }
                    fetchFitnessData();
                    break;
                default:
                    break;
            }
        }
    });

    /**
     * Handler() binds to the looper of the thread that constructs the service. Tick messages
     * arrive here, and stepsObserver is dispatched on this handler too, so its reads run on that
     * thread.
     */
    private Handler statsHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunTicFitnessService Handler: todayTotalSteps=" + todayTotalSteps + ", todayTotalDistance =" + todayTotalDistance);
            }
        }
    };

    private void registerTimeReceiver() {
        // If the broadcast receiver is registered, then it must not be
        // registered again.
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

        // If the broadcast receiver is not registered, then it cannot be
        // unregistered.
        if (!timeReceiverRegistered) {
            return;
        }

        timeReceiverRegistered = false;

        getApplicationContext().unregisterReceiver(timeReceiver);

    }

    // Moves the next fetch time to the next multiple of five minutes
    private void setNextFetchTime() {
        int designatedMinute = 5;
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "&&& &&& setFitnessMonitorCalenar=" + monitorCalendar.getTime().toString());
        }
        int currentMinutes;
        // Starts from now, not the previous mark, so boundaries that were missed are skipped.
        monitorCalendar.setTimeInMillis(System.currentTimeMillis());
        currentMinutes = monitorCalendar.get(Calendar.MINUTE);
        // Adds the minutes left to the next multiple of 5 and keeps the seconds. At 10:07:20, 7 %
        // 5 = 2, so 3 are added, giving 10:10:20. At 10:10:05 a full 5 are added, giving 10:15:05.
        monitorCalendar.add(Calendar.MINUTE, designatedMinute - currentMinutes % designatedMinute);

        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "&&& &&& setFitnessMonitorCalenar=" + monitorCalendar.getTime().toString());
        }
    }

    // Reads today's steps and distance from the first row of the steps provider
    private void fetchFitnessData() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "fetchFitnessData");
        }

        // With a null projection the provider's default columns are returned, and the reads below
        // take column 0 as steps and column 1 as distance.
        Cursor cursor = contentResolver.query(stepsUri, null, null, null, null);

        if (cursor != null) {
            try {
                // Only the first row is read. An empty cursor leaves both totals unchanged.
                if (cursor.moveToNext()) {
                    todayTotalSteps = cursor.getInt(0);
                    todayTotalDistance = cursor.getInt(1);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "fetchFitnessData: " + "todayTotalSteps =" + todayTotalSteps + ", todayTotalDistance =" + todayTotalDistance);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if getInt throws.
                cursor.close();
            }
        }
    }

    /**
     * Declared after the methods but shared by cases 150 to 152, the two observer helpers and
     * onDestroy.
     */
    private boolean observerRegistered = false;

    private void registerContentObserver() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "registerContentObserver");
        }
        if (!observerRegistered) {
            observerRegistered = true;
            // notifyForDescendants is true, so changes to URIs below stepsUri also trigger
            // onChange.
            contentResolver.registerContentObserver(stepsUri, true, stepsObserver);
        }
    }

    private void unregisterContentObserver() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "unregisterContentObserver");
        }
        if (observerRegistered) {
            contentResolver.unregisterContentObserver(stepsObserver);
            observerRegistered = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunTicFitnessService onBind");
        }

        contentResolver = getContentResolver();

        // Built on each bind and dispatched on statsHandler. A change notification carries no
        // data, so each one leads to a fresh query.
        stepsObserver = new ContentObserver(statsHandler) {
            @Override
            public boolean deliverSelfNotifications() {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "ContentObserver.deliverSelfNotifications");
                }
                // Returns the framework default and only adds a log line.
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunTicFitnessService " + "ContentObserver.onChange");
                }
                super.onChange(selfChange);
                // selfChange is not checked, so every notification triggers a full read.
                fetchFitnessData();
            }
        };

        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each helper returns early when its flag shows that nothing is registered, so destroy
        // works after any sequence of 150 and 151.
        if (contentResolver != null) {
            unregisterContentObserver();
        }
        unregisterTimeReceiver();
    }


}
