/*
 * Runs as an Android service that answers clients over a Messenger and watches system broadcasts
 * to decide when the watch face should consult its cloud configuration. Incoming message codes set
 * which client Messenger gets replies. They then reset the time fields, register receivers and
 * probe connectivity. Finally they either reply with a status code or start a registration or user
 * request. The broadcast receiver maps screen, clock, tap and connectivity events to an interval,
 * and when shouldCheckCloud approves it refreshes cloudCalendar and runs checkRegistration. Both
 * paths share the busy, active, currentTime and cloudCalendar fields and the static preference
 * stores.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class FangcunWatchServiceProvider extends Service {

    /**
     * Reports the outcome of asynchronous work as a String result or as an Exception.
     */
    public interface ResultListener {
        void onError(Exception e);

        void onResult(String result);
    }

    /**
     * These preference handles are static, so every instance of the service in the process shares
     * them; all start null and must be assigned before use, for example devicePrefs is written
     * when a push token arrives.
     */
    private static boolean initialized = false;
    private static SharedPreferences settingsPrefs = null;
    private static SharedPreferences devicePrefs = null;
    private static SharedPreferences settingsPrefs2 = null;
    private static SharedPreferences textWatchPrefs = null;
    private static SharedPreferences imageWatchPrefs = null;
    private static SharedPreferences fontPrefs = null;
    private static SharedPreferences colorPrefs = null;
    private static SharedPreferences layoutPrefs = null;
    private static SharedPreferences cloudPrefs = null;
    private static SharedPreferences userPrefs = null;

    public static int sdkVersion = Build.VERSION.SDK_INT;

    private int requestCount;

    /**
     * msgHandler is set only once, from the first 101, 102 or 114 message that carries replyTo,
     * and later clients do not replace it; replyHandler is instead overwritten by every 700 or 701
     * message.
     */
    private Messenger msgHandler = null;
    private Messenger replyHandler = null;

    private boolean active2 = true;
    /**
     * The Handler is built without an explicit Looper, so it binds to the looper of the thread
     * that constructs the service and every client message is handled on that thread.
     */
    private Messenger serviceMessenger = new Messenger((new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Copies the incoming message because the framework recycles msg once handleMessage
            // returns; here the copy serves only the debug log.
            final Message nativeMsg = Message.obtain(msg);

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , @@@@@@@provider Messenger has received new msg from Client," +
                        "what =" + nativeMsg.what + "," + msg.arg1 + "," + msg.arg2);
            }

            try {
                switch (msg.what) {
                    case 101:
                        if (msgHandler == null && msg.replyTo != null) {
                            msgHandler = msg.replyTo;
                        }
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , @@@@@@@ Start self-control process to communicate with FangcunCloud to check the latest configs");
                    }
                    // Stamps currentTime with now and moves cloudCalendar to time 0, the epoch,
                    // before receivers are registered and connectivity is checked.
                    currentTime.setTimeInMillis(System.currentTimeMillis());
                    cloudCalendar.setTimeInMillis(0);
                    registerReceivers();
                    checkNetworkConnection();
                    // The reply depends on busy as left after checkNetworkConnection; when it is
                    // false, code 600 goes to msgHandler, and a RemoteException is logged here
                    // rather than reaching the outer catch.
                    if (!busy) {
                        try {
                            FangcunWatchServiceProvider.this.sendMessage(msgHandler, 600);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , @@@@@@@ Start self-control process. No Network Connection, falied to send alter info, due to " + e.getMessage());
                            }
                        }
                    }
                    break;
                    case 102:
                if (msgHandler == null && msg.replyTo != null) {
                    msgHandler = msg.replyTo;
                }
                    // Codes 102 and 114 differ only in the argument passed to
                    // updateWatchfaceSettingBackgroundImage, 1 versus -1.
                    updateWatchfaceSettingBackgroundImage(1);
                    break;
                    case 114:
                        if (msgHandler == null && msg.replyTo != null) {
                            msgHandler = msg.replyTo;
                        }
                        updateWatchfaceSettingBackgroundImage(-1);
                        break;
                    case 700:
                        replyHandler = msg.replyTo;
                        checkNetworkConnection();
                        // If busy is false after the connectivity check, the client gets code 3
                        // straight away; otherwise the registration request runs and no reply is
                        // sent from this branch.
                        if (!busy){
                            FangcunWatchServiceProvider.this.sendMessage(replyHandler, 3);
                        } else {
                            requestDeviceRegistration2();
                        }
                        break;
                    case 701:
                        replyHandler = msg.replyTo;
                        checkNetworkConnection();
                        if (!busy){
                            FangcunWatchServiceProvider.this.sendMessage(replyHandler, 3);
                        } else {
                            requestDeviceUserWithReply();
                        }
                        break;
                    default:
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }));

    /**
     * currentTime and cloudCalendar are read and reset from both the message handler and the
     * broadcast receiver; time-zone broadcasts move both to the default zone.
     */
    private Calendar currentTime = Calendar.getInstance();
    private Calendar cloudCalendar = Calendar.getInstance();
    private boolean backgroundChanged = false;

    /**
     * busy is tested after each checkNetworkConnection call; active follows the screen, true after
     * SCREEN_ON and false after SCREEN_OFF, and picks the TIME_TICK interval.
     */
    private boolean busy = false;
    private boolean active = true;

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            // Only screen-on, time-tick, user-tap and connectivity events can set needsUpdate;
            // every other branch except screen-off returns before the check at the end.
            boolean needsUpdate = false;

            if (s.equals(Intent.ACTION_SCREEN_ON)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, BroadcastReceiver: ACTION_SCREEN_ON");
                active = true;
                checkNetworkConnection();
                // The intervals passed are 30000 here, 600000 for ticks while active and for
                // connectivity changes, 4 * 3600000 = 14400000 for ticks with the screen off, and
                // 15000 for a tap; read as milliseconds they are 30 seconds, 10 minutes, 4 hours
                // and 15 seconds.
                needsUpdate = shouldCheckCloud(30000);
            } else if (s.equals(Intent.ACTION_SCREEN_OFF)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, BroadcastReceiver: ACTION_SCREEN_OFF");
                active = false;
            } else if (s.equals(Intent.ACTION_TIME_TICK)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, BroadcastReceiver: ACTION_TIME_TICK , " + currentTime.getTime().toString());
                checkNetworkConnection();
                // With the screen off, active is false, so a tick passes 14400000 instead of
                // 600000, a bound 24 times larger.
                needsUpdate = active ? shouldCheckCloud(600000) : shouldCheckCloud(4 * 3600000);
            } else if (s.equals("cn.beldenor.android.fangcun.ACTION_USERTAP")) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, BroadcastReceiver: FANGCUN_ACTION_USERTAP");
                checkNetworkConnection();
                needsUpdate = shouldCheckCloud(15000);
            } else if (s.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, BroadcastReceiver: ConnectivityManager.CONNECTIVITY_ACTION");
                checkNetworkConnection();
                needsUpdate = shouldCheckCloud(600000);
            } else if (s.equals(Intent.ACTION_TIME_CHANGED)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, BroadcastReceiver: ACTION_TIME_CHANGED");
                // A manual clock change resets currentTime and refreshes cloudCalendar but returns
                // before checkRegistration can run.
                currentTime.setTimeInMillis(System.currentTimeMillis());
                refreshCloudCalendar();
                return;
            } else if (s.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, BroadcastReceiver: ACTION_TIMEZONE_CHANGED");
                currentTime.setTimeZone(TimeZone.getDefault());
                cloudCalendar.setTimeZone(TimeZone.getDefault());
                return;
            } else if (s.equals("cn.beldenor.android.fangcun.ACTION_RCV_PUSHMSG")){
                Bundle bundle = intent.getExtras();
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, BroadcastReceiver, FANGCUN_ACTION_PUSHMSG , buldle = " + bundle);
                // A push broadcast without extras is ignored.
                if (bundle != null) {
                    parsePushNotification(bundle);
                }
                return;
            } else if (s.equals("cn.beldenor.android.fangcun.ACTION_RCV_PUSHTOKEN")){
                String token = intent.getStringExtra("msg");
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, BroadcastReceiver, FANGCUN_ACTION_PUSHTOKEN , TOKEN = " + token);
                // A null token leaves the stored push settings unchanged; otherwise the token and
                // a fixed push_server value are written with commit, which blocks until the
                // preferences are saved.
                if (token == null) return;
                SharedPreferences.Editor editor = devicePrefs.edit();
                editor.putString("push_server","UMENG");
                editor.putString("push_token",token);
                editor.commit();
                return;
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, BroadcastReceiver: UNEXPECTED EVENT");
                return;
            }

            // cloudCalendar is refreshed first and checkRegistration runs second; both are skipped
            // when shouldCheckCloud returned false or the event was SCREEN_OFF.
            if (needsUpdate) {
                refreshCloudCalendar();
                checkRegistration();
            }
        }
    };

    private boolean enabled = true;
    ArrayList<FileInfo> fileInfos = new ArrayList<>();
    ArrayList<FileInfo> amFileInfos = new ArrayList<>();
    /**
     * registered and isBusy are boxed Booleans, separate from the primitive busy flag that the
     * handlers test.
     */
    Boolean registered = false;
    Boolean isBusy = false;

    int errorCount = 0;
    int failureCount = 0;

}
