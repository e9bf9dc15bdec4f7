/*
 * Runs as an Android service that answers clients over a Messenger and watches system broadcasts
 * to decide when the watch face should consult its cloud configuration. Incoming message codes set
 * which client Messenger gets replies. They then reset the time fields, register receivers and
 * probe connectivity. Finally they either reply with a status code or start a registration or user
 * request. The broadcast receiver maps screen, clock, tap and connectivity events to an interval,
 * and when shouldCheckCloud approves it refreshes cloudCalendar and runs checkRegistration. Both
 * paths share the networkConnected, active, currentTime and cloudCalendar fields and the static
 * preference stores.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FangcunWatchServiceProvider extends Service {

    /**
     * These preference handles are static, so every instance of the service in the process shares
     * them; all start null and must be assigned before use, for example devicePrefs is written
     * when a push token arrives.
     */
    private static SharedPreferences healthSettingsPrefs = null;
    private static SharedPreferences textWatchPrefs = null;

    /**
     * consumerMessenger is set only once, from the first 101, 102 or 114 message that carries replyTo,
     * and later clients do not replace it; replyMessenger is instead overwritten by every 700 or 701
     * message.
     */
    private Messenger consumerMessenger = null;
    private Messenger replyMessenger = null;

    /**
     * The Handler is built without an explicit Looper, so it binds to the looper of the thread
     * that constructs the service and every client message is handled on that thread.
     */
    private Messenger serviceMessenger = new Messenger((new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , @@@@@@@provider Messenger has received new msg from Client," +
                        "what =" + msg.what + "," + msg.arg1 + "," + msg.arg2);
            }

            try {
                switch (msg.what) {
                    case 101:
                        if (consumerMessenger == null && msg.replyTo != null) {
                            consumerMessenger = msg.replyTo;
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
                    // The reply depends on networkConnected as left after checkNetworkConnection;
                    // when it is false, code 600 goes to consumerMessenger, and a RemoteException is
                    // logged here rather than reaching the outer catch.
                    if (!networkConnected) {
                        try {
                            FangcunWatchServiceProvider.this.sendMessage(consumerMessenger, 600);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , @@@@@@@ Start self-control process. No Network Connection, falied to send alter info, due to " + e.getMessage());
                            }
                        }
                    }
                    break;
                    case MSG_REQUEST_NEXTBACKGROUNDIMAGE:
                if (consumerMessenger == null && msg.replyTo != null) {
                    consumerMessenger = msg.replyTo;
                }
                    // Codes 102 and 114 differ only in the argument passed to
                    // updateWatchfaceSettingBackgroundImage, 1 versus -1.
                    updateWatchfaceSettingBackgroundImage(1);
                    break;
                    case 114:
                        if (consumerMessenger == null && msg.replyTo != null) {
                            consumerMessenger = msg.replyTo;
                        }
                        updateWatchfaceSettingBackgroundImage(-1);
                        break;
                    case 700:
                        replyMessenger = msg.replyTo;
                        checkNetworkConnection();
                        // If networkConnected is false after the connectivity check, the client gets
                        // code 3 straight away; otherwise the registration request runs and no reply
                        // is sent from this branch.
                        if (!networkConnected){
                            FangcunWatchServiceProvider.this.sendMessage(replyMessenger, 3);
                        } else {
                            requestDeviceRegistrationWithReply();
                        }
                        break;
                    case 701:
                        replyMessenger = msg.replyTo;
                        checkNetworkConnection();
                        if (!networkConnected){
                            FangcunWatchServiceProvider.this.sendMessage(replyMessenger, 3);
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

    /**
     * networkConnected is tested after each checkNetworkConnection call; active follows the screen,
     * true after SCREEN_ON and false after SCREEN_OFF, and picks the TIME_TICK interval.
     */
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
                fangcunHttpPostRequest(508);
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


    /*
     * Runs the watch face's background work as an Android Service. A Handler drives two download
     * queues, one for user images and one for watch face components, and other methods post the stored
     * device ID to remote endpoints. Each queue has three parts: a list loaded through DbManager and
     * WatchfaceDao, an int cursor into it, and a refresh flag. A start message downloads the item at
     * the cursor; the finish message records it, then advances the cursor or reloads the list and
     * posts the next start. When the component queue runs out, the handler posts update messages
     * chosen by the interactive and ambient watch modes in settingsPrefs. A broadcast receiver for
     * time, screen, connectivity and push actions is registered and unregistered as a guarded pair.
     */
    /**
     * Read once when the class loads; registerReceivers compares it with
     * Build.VERSION_CODES.TIRAMISU to pick the registration overload.
     */
    public static int sdkVersion = android.os.Build.VERSION.SDK_INT;

    static private final String TAG = "FangcunWatchface";

    /**
     * The handler expects msg.obj to be a FileInfo for this code, and the file's usage and length
     * choose the branch taken.
     */
    static public final int MSG_IMG_DOWNLOAD_FIN = 1000;

    static private final String ACTION_RCV_PUSHMSG = "cn.beldenor.android.fangcun.ACTION_RCV_PUSHMSG";
    static private final String ACTION_RCV_PUSHTOKEN = "cn.beldenor.android.fangcun.ACTION_RCV_PUSHTOKEN";
    static private final String ACTION_USERTAP = "cn.beldenor.android.fangcun.ACTION_USERTAP";

    static private final String deviceRegistration_RequestUrl = "https://m.devicehub.example/device/";

    /**
     * messageHandler has no case for this code; it goes out through serviceMessenger when no
     * background index is stored.
     */
    static private final int MSG_REQUEST_NEXTBACKGROUNDIMAGE = 102;

    /**
     * Refresh codes: each reloads its list when the current pass is over, or else only marks that
     * a reload is wanted.
     */
    static private final int MSG_UPDATE_WATCHFACEIMAGES_DOWNLOAD_LIST = 1004;
    static private final int MSG_UPDATE_USERIMAGES_DOWNLOAD_LIST = 1003;
    /**
     * Start codes download the item at the queue's current cursor, or end the pass when the cursor
     * is past the end.
     */
    static final int MSG_START_USERIAMGES_DOWNLOAD = 1005;
    static final int MSG_START_WATCHFACECOMPONENTS_DOWNLOAD = 1006;
    static final int MSG_UPDATE_ANALOGWATCHFACE_IMAGES = 1007;
    static final int MSG_UPDATE_DIGITALWATCH_IMAGES = 1008;
    static final int MSG_UPDATE_TEXTWATCH_DATA = 1009;

    static final int MSG_UPDATE_COMPLICATIONS = 1014;

    /**
     * Keys into settingsPrefs, read when a component pass finishes.
     */
    static private final String KEY_WATCHFACEID = "watchfaceID";
    static private final String KEY_WATCHMODE = "watchMode";
    static private final String KEY_AMWATCHMODE = "amWatchMode";

    /**
     * The -1 default means no index is stored, which triggers a request for the next background
     * image.
     */
    static private final String KEY_BACKGROUNDINDEX = "backgroundImageShowList_index";


    /**
     * Static, so shared by every instance, and null until assigned; the handler reads
     * settingsPrefs and the senders read devicePrefs without a null check, so these must be set
     * before those paths run.
     */
    private static SharedPreferences imageListPrefs = null;

    private int networkType;
    /**
     * Tracks whether eventReceiver is currently registered; registerReceivers sets it and
     * unregisterReceivers clears it.
     */
    private boolean receiversRegistered = false;

    /**
     * User-image queue: userImagesIndex is the cursor into it and userImagesRefreshPending marks
     * a reload asked for while a pass was under way.
     */
    ArrayList<FileInfo> userImagesToDownload = new ArrayList<>();
    /**
     * Component queue, paired with componentsIndex as cursor and componentsRefreshPending as its
     * reload flag.
     */
    ArrayList<FileInfo> componentsToDownload = new ArrayList<FileInfo>();
    /**
     * Set when a list refresh arrives mid-pass; the next successful user-image finish reloads from
     * index 0 and clears it.
     */
    Boolean userImagesRefreshPending = false;
    Boolean componentsRefreshPending = false;
    /**
     * Set while a list reload runs on DbManager's thread, so that a second refresh asked for
     * meanwhile waits for the pass (userImagesRefreshPending / componentsRefreshPending) instead
     * of starting a second one.
     */
    volatile boolean userImagesReloading = false;
    volatile boolean componentsReloading = false;

    /**
     * Cursor into userImagesToDownload, advanced after each finished or zero-length download and
     * reset to 0 on reload. For a list of 3, values 0 to 2 start downloads and 3 ends the pass.
     */
    int userImagesIndex = 0;
    /**
     * Cursor into componentsToDownload with the same rules as userImagesIndex.
     */
    int componentsIndex = 0;

    /**
     * Handler() binds to the looper of the thread that builds the service, so cases run one at a
     * time there, and a message posted from a case runs only after the current call returns. The
     * DbTask bodies replace the lists, cursors and flags from wherever DbManager runs them.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            FileDownloader fileDownloader;

            DbManager dbManager;
            DbTask task;

            switch (msg.what) {

                case MSG_IMG_DOWNLOAD_FIN:

                    FileInfo fileInfo = (FileInfo) msg.obj;
                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, ".FangcunWatchServiceProvider, RECEIVED IMG_DOWNLOAD_FIN, fileinfo = " + fileInfo.toString());


                    // Usage 1 selects the user-image queue; any other value is handled as a watch
                    // face component.
                    if (fileInfo.getUsage() == 1) {

                        // A zero-length file counts as a failed download and is skipped, not
                        // retried. The START posted first is handled only after this call returns,
                        // so it already sees the incremented cursor: with cursor 2 the next
                        // download is index 3.
                        if (fileInfo.getLength() == 0) {

                            messageHandler.obtainMessage(MSG_START_USERIAMGES_DOWNLOAD).sendToTarget();

                            userImagesIndex++;


                        } else {

                            dbManager = DbManager.getInstance();

                            task = new DbTask() {
                                @Override
                                public void execute(SQLiteDatabase database) {

                                    // Records the finished file, then either reloads the list
                                    // (refresh pending) or steps the cursor, and in both cases
                                    // posts START from inside the task to keep the chain going.
                                    WatchfaceDao watchfaceDao = new WatchfaceDao(database, getApplicationContext());
                                    watchfaceDao.updateUserImage(fileInfo);


                                    // A refresh asked for mid-pass takes effect here: a new list,
                                    // cursor 0, flag cleared.
                                    if (userImagesRefreshPending) {
                                        userImagesToDownload = new WatchfaceDao(database, getApplicationContext()).listUserImagesToDownload();

                                        userImagesIndex = 0;
                                        userImagesRefreshPending = false;
                                    } else {

                                        userImagesIndex++;
                                    }
                                    messageHandler.obtainMessage(MSG_START_USERIAMGES_DOWNLOAD).sendToTarget();
                                }
                            };

                            dbManager.runTask(task);

                            // Read right after the task is handed to DbManager, whatever the
                            // task's outcome.
                            int index = settingsPrefs.getInt(KEY_BACKGROUNDINDEX, -1);

                            if (Log.isLoggable(TAG, Log.DEBUG))
                                Log.d(TAG, ".FangcunWatchServiceProvider, , dB backgroundImageShowList_index = " + index);

                            // With no stored index, the next background image is requested through
                            // serviceMessenger; a RemoteException is only logged, so that request
                            // is dropped.
                            if (index == -1) {


                                Message mesg = Message.obtain();
                                mesg.what = MSG_REQUEST_NEXTBACKGROUNDIMAGE;
                                try {

                                    serviceMessenger.send(mesg);

                                    if (Log.isLoggable(TAG, Log.DEBUG))
                                        Log.d(TAG, ".FangcunWatchServiceProvider, , send msg from Provider to Provider (MSG_REQUEST_NEXTBACKGROUNDIMAGE)= " + mesg.what);


                                } catch (RemoteException e) {
                                    e.printStackTrace();

                                    if (Log.isLoggable(TAG, Log.DEBUG))
                                        Log.d(TAG, ".FangcunWatchServiceProvider, , Failed to send msg from Provider to Provider (MSG_REQUEST_NEXTBACKGROUNDIMAGE) , " + e.getMessage());
                                }
                            }
                        }

                    } else {

                        // Same scheme for components, with componentsIndex as the cursor and
                        // componentsRefreshPending as the reload flag.
                        if (fileInfo.getLength() == 0) {

                            messageHandler.obtainMessage(MSG_START_WATCHFACECOMPONENTS_DOWNLOAD).sendToTarget();

                            componentsIndex++;


                        } else {

                            dbManager = DbManager.getInstance();

                            task = new DbTask() {
                                @Override
                                public void execute(SQLiteDatabase database) {

                                    WatchfaceDao watchfaceDao = new WatchfaceDao(database, getApplicationContext());
                                    watchfaceDao.updateWatchfaceComponent(fileInfo);


                                    // A pending component refresh reloads the list and restarts at
                                    // 0; otherwise the cursor steps to the next item.
                                    if (componentsRefreshPending) {
                                        componentsToDownload = new WatchfaceDao(database, getApplicationContext()).listWatchfaceComponentsToDownload();

                                        componentsIndex = 0;
                                        componentsRefreshPending = false;
                                    } else {

                                        componentsIndex++;
                                    }
                                    messageHandler.obtainMessage(MSG_START_WATCHFACECOMPONENTS_DOWNLOAD).sendToTarget();
                                }
                            };

                            dbManager.runTask(task);
                        }

                    }


                    break;


                case MSG_START_USERIAMGES_DOWNLOAD:

                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, ".FangcunWatchServiceProvider, RECEIVED MSG = START_USERIAMGES_DOWNLOAD");


                    // Past the end the user-image chain stops with no further message; only an
                    // UPDATE_USERIMAGES_DOWNLOAD_LIST message starts a new pass. An empty list
                    // with cursor 0 downloads nothing.
                    if (userImagesIndex < userImagesToDownload.size()) {

                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, ".FangcunWatchServiceProvider, START_USERIAMGES_DOWNLOAD, UserImages index=" + userImagesIndex);
                            Log.d(TAG, ".FangcunWatchServiceProvider, START_USERIAMGES_DOWNLOAD, UserImages fileName=" + userImagesToDownload.get(userImagesIndex).getFileName());
                        }
                        // The next START for this queue comes from the finish message of this
                        // file.
                        fileDownloader = new FileDownloader(userImagesToDownload.get(userImagesIndex));
                        fileDownloader.start();

                    } else {

                        return;

                    }
                    break;


                case MSG_START_WATCHFACECOMPONENTS_DOWNLOAD:

                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, ".FangcunWatchServiceProvider, RECEIVED MSG = START_WATCHFACECOMPONENTS_DOWNLOAD");

                    // Same bound check for components; reaching the end is what triggers the watch
                    // face updates below.
                    if (componentsIndex < componentsToDownload.size()) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, ".FangcunWatchServiceProvider, START_WATCHFACECOMPONENTS_DOWNLOAD, index=" + componentsIndex);
                            Log.d(TAG, ".FangcunWatchServiceProvider, START_WATCHFACECOMPONENTS_DOWNLOAD, fileName=" + componentsToDownload.get(componentsIndex).getFileName());
                        }

                        fileDownloader = new FileDownloader(componentsToDownload.get(componentsIndex));
                        fileDownloader.start();


                    } else {

                        // The component pass is finished; this ID is read only for the log.
                        int watchfaceID = settingsPrefs.getInt(KEY_WATCHFACEID, -1);

                        if (Log.isLoggable(TAG, Log.DEBUG))
                            Log.d(TAG, ".FangcunWatchServiceProvider, WATCHFACECOMPONENTS_DOWNLOAD Finished, watchfaceID = " + watchfaceID);


                        int watchMode = settingsPrefs.getInt(KEY_WATCHMODE, -1);
                        int amWatchMode = settingsPrefs.getInt(KEY_AMWATCHMODE, -1);


                        // Modes 1, 2 and 3 post analog, digital and text updates; any other value,
                        // including the -1 default, posts nothing. Equal modes post one update,
                        // different ones one per mode: watchMode 2 with amWatchMode 3 posts a
                        // digital then a text update.
                        if (watchMode == amWatchMode) {
                            switch (watchMode) {
                                case 1:
                                    messageHandler.obtainMessage(MSG_UPDATE_ANALOGWATCHFACE_IMAGES).sendToTarget();
                                    break;
                                case 2:
                                    messageHandler.obtainMessage(MSG_UPDATE_DIGITALWATCH_IMAGES).sendToTarget();
                                    break;

                                case 3:
                                    messageHandler.obtainMessage(MSG_UPDATE_TEXTWATCH_DATA).sendToTarget();
                                    break;

                            }
                        } else {

                            // Interactive and ambient modes differ: update both
                            switch (watchMode) {
                                case 1:
                                    messageHandler.obtainMessage(MSG_UPDATE_ANALOGWATCHFACE_IMAGES).sendToTarget();
                                    break;
                                case 2:
                                    messageHandler.obtainMessage(MSG_UPDATE_DIGITALWATCH_IMAGES).sendToTarget();
                                    break;

                                case 3:
                                    messageHandler.obtainMessage(MSG_UPDATE_TEXTWATCH_DATA).sendToTarget();
                                    break;


                            }

                            switch (amWatchMode) {
                                case 1:
                                    messageHandler.obtainMessage(MSG_UPDATE_ANALOGWATCHFACE_IMAGES).sendToTarget();
                                    break;
                                case 2:
                                    messageHandler.obtainMessage(MSG_UPDATE_DIGITALWATCH_IMAGES).sendToTarget();
                                    break;

                                case 3:
                                    messageHandler.obtainMessage(MSG_UPDATE_TEXTWATCH_DATA).sendToTarget();
                                    break;


                            }
                        }

                        return;


                    }
                    break;

                // Code 1014 passes 0 and code 1015 passes 1 to updateWatchfaceSettingComplications.
                case MSG_UPDATE_COMPLICATIONS:

                    updateWatchfaceSettingComplications(0);
                    break;

                case 1015:

                    updateWatchfaceSettingComplications(1);
                    break;

                case MSG_UPDATE_USERIMAGES_DOWNLOAD_LIST:

                    int size = userImagesToDownload.size();

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, RECEIVED MSG = UPDATE_USERIMAGES_DOWNLOAD_LIST");
                        Log.d(TAG, ".FangcunWatchServiceProvider, userImage_Downloading_list.size=" + size+", userImage_Downloading_index= "+userImagesIndex);
                    }

                    // An idle queue (empty, or cursor at the end, and no reload running) reloads
                    // now and starts a new pass; a busy one only sets userImagesRefreshPending so the
                    // next successful finish reloads.
                    // Size 4 with cursor 4 reloads; size 4 with cursor 1 only sets the flag.
                    if (!userImagesReloading && (size == 0 || size <= userImagesIndex)) {

                        userImagesRefreshPending = false;
                        userImagesReloading = true;


                        dbManager = DbManager.getInstance();

                        task = new DbTask() {
                            @Override
                            public void execute(SQLiteDatabase database) {

                                // The reload replaces the list, resets the cursor, and starts the
                                // pass from index 0.
                                userImagesToDownload = new WatchfaceDao(database, getApplicationContext()).listUserImagesToDownload();

                                if (Log.isLoggable(TAG, Log.DEBUG))
                                    Log.d(TAG, ".FangcunWatchServiceProvider, new userImage_Downloading_list = " + userImagesToDownload.toString());


                                userImagesIndex = 0;
                                userImagesReloading = false;
                                messageHandler.obtainMessage(MSG_START_USERIAMGES_DOWNLOAD).sendToTarget();
                            }
                        };

                        dbManager.runTask(task);

                    } else {

                        userImagesRefreshPending = true;

                        return;
                    }
                    break;


                case MSG_UPDATE_WATCHFACEIMAGES_DOWNLOAD_LIST:


                    int my_size = componentsToDownload.size();

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, RECEIVED MSG = UPDATE_WATCHFACEIMAGES_DOWNLOAD_LIST");
                        Log.d(TAG, ".FangcunWatchServiceProvider, watchfaceComponent_Downloading_list.size=" + my_size+", watchfaceComponentImage_Downloading_index= "+componentsIndex);
                    }

                    // Same rule for the component queue, with componentsRefreshPending as the flag.
                    if (!componentsReloading && (my_size == 0 || my_size <= componentsIndex)) {
                        componentsRefreshPending = false;
                        componentsReloading = true;


                        dbManager = DbManager.getInstance();

                        task = new DbTask() {
                            @Override
                            public void execute(SQLiteDatabase database) {

                                // Replaces the component list and restarts its pass at index 0.
                                componentsToDownload = new WatchfaceDao(database, getApplicationContext()).listWatchfaceComponentsToDownload();

                                if (Log.isLoggable(TAG, Log.DEBUG))
                                    Log.d(TAG, ".FangcunWatchServiceProvider, new watchfaceComponent_Downloading_list = " + componentsToDownload.toString());


                                componentsIndex = 0;
                                componentsReloading = false;
                                messageHandler.obtainMessage(MSG_START_WATCHFACECOMPONENTS_DOWNLOAD).sendToTarget();
                            }
                        };

                        dbManager.runTask(task);

                    } else {

                        componentsRefreshPending = true;

                        return;
                    }
                    break;

                case MSG_UPDATE_ANALOGWATCHFACE_IMAGES:
                    updateAnalogWatchfaceSetting();
                    break;

                case MSG_UPDATE_DIGITALWATCH_IMAGES:

                    updateDigitalWatchfaceSetting();
                    break;

                case MSG_UPDATE_TEXTWATCH_DATA:

                    updateTextWatchSetting();
                    break;


                // Each code here forwards to the request its posters name: 103 device user,
                // 104 watch settings (and the health collection settings), 105 my photos,
                // 106/107/108 analog/digital/text face, 109 registration, 110 fc-space photos,
                // 111/112/113 the ambient analog/digital/text face.
                case 103:
                    fangcunHttpPostRequest(502);
                    break;

                case 104:
                    fangcunHttpPostRequest(506);
                    fangcunHttpPostRequest(505);
                    break;

                case 105:
                    fangcunHttpPostRequest(503);
                    break;

                case 106:
                    fangcunHttpPostRequest(507);
                    break;

                case 107:
                    fangcunHttpPostRequest(511);
                    break;

                case 108:
                    fangcunHttpPostRequest(513);
                    break;

                case 109:
                    fangcunHttpPostRequest(501);
                    break;

                case 110:
                    fangcunHttpPostRequest(504);
                    break;

                case 111:
                    doRequestAmAnalogWatch();
                    break;

                case 112:
                    doRequestAmDigitalWatch();
                    break;

                case 113:
                    doRequestAmTextWatch();
                    break;

                // For this code msg.obj must be a String; the response is only logged.
                case 1002:
                    String response = (String) msg.obj;
                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST RESPONSE  =" + response);
                    break;


            }
        }
    };


    /**
     * Posts the stored device ID to the heart-rate endpoint, and does nothing when the ID is
     * missing or empty. The request is sent when task.start() is called; a success hands the body
     * to parseSendHeartratesResponse, while an error is only logged.
     */
    private void sendHeartRates() {

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doSendHearRates");

        String deviceID = devicePrefs.getString("deviceid", null);

        if (deviceID != null && !deviceID.isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {

                Log.d(TAG, ".FangcunWatchServiceProvider, deviceID =" + deviceID);

                // This copy exists only inside the debug block, so the URL is built again for the
                // request.
                String reqUrl = deviceRegistration_RequestUrl + "heartrate.do";
                Log.d(TAG, ".FangcunWatchServiceProvider, reqUrl =" + reqUrl);

            }
            String reqUrl = deviceRegistration_RequestUrl + "heartrate.do";

            // The body is one name=value pair with the ID appended as it is.
            StringBuffer params = new StringBuffer();
            params.append("deviceID")
                    .append("=")
                    .append(deviceID);


            // HttpPostRequest 클래스 생성, 실행
            HttpPostRequest task = new HttpPostRequest(reqUrl, params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST Request Succeeded, RESPONSE  =" + response);

                    }


                    parseSendHeartratesResponse(response);


                }

                @Override
                public void onError(Exception e) {

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST Request failed, Error is " + e.getMessage());
                    }
                }
            });
            task.start();

        }
    }


    /**
     * Same flow as sendHeartRates, sent to the pedometer endpoint, with the reply going to
     * parseSendPedometersResponse.
     */
    private void sendPedometers(){

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doSendPedometers");

        String deviceID = devicePrefs.getString("deviceid", null);

        if (deviceID != null && !deviceID.isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {

                Log.d(TAG, ".FangcunWatchServiceProvider, deviceID =" + deviceID);

                String reqUrl = deviceRegistration_RequestUrl + "pedometer.do";
                Log.d(TAG, ".FangcunWatchServiceProvider, reqUrl =" + reqUrl);

            }
            String reqUrl = deviceRegistration_RequestUrl + "pedometer.do";

            // Same one-pair body as the heart-rate request.
            StringBuffer params = new StringBuffer();
            params.append("deviceID")
                    .append("=")
                    .append(deviceID);


            // HttpPostRequest 클래스 생성, 실행
            HttpPostRequest task = new HttpPostRequest(reqUrl, params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST Request Succeeded, RESPONSE  =" + response);

                    }


                    parseSendPedometersResponse(response);


                }

                @Override
                public void onError(Exception e) {

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST Request failed, Error is " + e.getMessage());
                    }
                }
            });
            task.start();

        }
    }

    /**
     * Same flow again for the location endpoint, with the reply going to
     * parseSendLocationsResponse.
     */
    private void sendLocations() {

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doSendLocations");

        String deviceID = devicePrefs.getString("deviceid", null);

        if (deviceID != null && !deviceID.isEmpty()) {

            if (Log.isLoggable(TAG, Log.DEBUG)) {

                Log.d(TAG, ".FangcunWatchServiceProvider, deviceID =" + deviceID);

                String reqUrl = deviceRegistration_RequestUrl + "location.do";
                Log.d(TAG, ".FangcunWatchServiceProvider, reqUrl =" + reqUrl);

            }
            String reqUrl = deviceRegistration_RequestUrl + "location.do";

            // Same one-pair body as the other senders.
            StringBuffer params = new StringBuffer();
            params.append("deviceID")
                    .append("=")
                    .append(deviceID);


            // HttpPostRequest 클래스 생성, 실행
            HttpPostRequest task = new HttpPostRequest(reqUrl, params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST Request Succeeded, RESPONSE  =" + response);

                    }


                    parseSendLocationsResponse(response);


                }

                @Override
                public void onError(Exception e) {

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST Request failed, Error is " + e.getMessage());
                    }
                }
            });
            task.start();

        }
    }

    /**
     * Same flow as sendHeartRates, sent to the blood-oxygen endpoint; only the status of the
     * reply is read, through parseStatusResponse.
     */
    private void sendBloodOxygen() {

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doSendBloodOxygen");

        String deviceID = devicePrefs.getString("deviceid", null);

        if (deviceID != null && !deviceID.isEmpty()) {
            StringBuffer params = new StringBuffer();
            params.append("deviceID")
                    .append("=")
                    .append(deviceID);

            new HttpPostRequest(deviceRegistration_RequestUrl + "bloodoxygen.do", params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    parseStatusResponse(response);
                }

                @Override
                public void onError(Exception e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST Request failed, Error is " + e.getMessage());
                    }
                }
            }).start();
        }
    }

    /**
     * Same flow as sendHeartRates, sent to the motion-activity endpoint; only the status of the
     * reply is read, through parseStatusResponse.
     */
    private void sendMotionActivities() {

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doSendMotionActivities");

        String deviceID = devicePrefs.getString("deviceid", null);

        if (deviceID != null && !deviceID.isEmpty()) {
            StringBuffer params = new StringBuffer();
            params.append("deviceID")
                    .append("=")
                    .append(deviceID);

            new HttpPostRequest(deviceRegistration_RequestUrl + "motionactivity.do", params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    parseStatusResponse(response);
                }

                @Override
                public void onError(Exception e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST Request failed, Error is " + e.getMessage());
                    }
                }
            }).start();
        }
    }

    private void requestHeartrates() {

    }



    /*
     * Register/unregister the receiver for time, screen, connectivity and push events
     */
    private void registerReceivers() {
        // The flag stops eventReceiver from being registered twice; further calls do nothing until
        // unregisterReceivers clears it.
        if (receiversRegistered)
            return;
        receiversRegistered = true;

        // Actions such as TIME_TICK and SCREEN_ON are delivered only to receivers registered at
        // run time, which is why they are added to this filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        intentFilter.addAction(ACTION_RCV_PUSHMSG);
        intentFilter.addAction(ACTION_RCV_PUSHTOKEN);
        intentFilter.addAction(ACTION_USERTAP);


        // Context.RECEIVER_NOT_EXPORTED exists only from API 33 and keeps other apps from
        // delivering these actions, the custom push and tap ones included; older releases use the
        // two-argument overload.
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            // Registered on the application context, so the matching unregister must use
            // getApplicationContext() too.
            getApplicationContext().registerReceiver(eventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(eventReceiver, intentFilter);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * this flag check must stay in step with registerReceivers.
     */
    private void unregisterReceivers() {
        if (!receiversRegistered)
            return;
        receiversRegistered = false;
        getApplicationContext().unregisterReceiver(eventReceiver);
    }


    /*
     * Copies the selected watchface's settings from a SQLite database into SharedPreferences and then
     * sends a message code to a consumer through a Messenger. Each of the two update routines hands
     * its work to DbManager.runTask and loops over two slots: the main slot reads the plain keys from
     * settingsPrefs, and the second slot reads the "am"-prefixed keys. A slot is skipped if its mode
     * belongs to the other routine or if its mode and id match the stored last values. Otherwise its
     * image names are resolved to file paths through WatchfaceDao and written to that slot's
     * preferences. The preferences are committed before the message is sent, so anything that reacts
     * to the message reads the new values.
     */

    /**
     * Source of the current and last mode and id for both slots. Every read falls back to -1 when
     * a key is absent.
     */
    private static SharedPreferences settingsPrefs;   //记录当前表盘模式和表盘ID

    /**
     * Written only by the analog routine, slot 0 here and slot 1 in amAnalogWatchPrefs. Both get
     * the same five keys: the id and the index, hour, minute and second image paths.
     */
    private static SharedPreferences analogPrefs;   //DB中指针表盘向shareprefs转存
    private static SharedPreferences amAnalogWatchPrefs;    //DB中上午指针表盘向shareprefs转存

    /**
     * Written by the digital routine for slot 0; amDigitalWatchPrefs takes slot 1 with the same
     * key set.
     */
    private static SharedPreferences digitalWatchPrefs;   //DB中数字表盘向shareprefs转存
    private static SharedPreferences amDigitalWatchPrefs;   //DB中上午数字表盘向shareprefs转存

    private static SharedPreferences amTextWatchPrefs;

    /**
     * Republishes the analog configuration of each slot whose mode is 1 and whose mode or id has
     * changed. The work runs inside a DbTask, and the database it receives is used for every
     * lookup.
     */
    private void updateAnalogWatchfaceSetting(){
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, updateWatchfaceSetting_AnalogWatch");

        DbManager.getInstance().runTask(new DbTask(){

            @Override
            public void execute(SQLiteDatabase db) {
                Context context = getApplicationContext();
                // i = 0 is the main slot and i = 1 the am slot. Each continue below abandons only
                // the current slot, so a failure in slot 0 does not stop slot 1.
                for(int i = 0; i < 2; i++) {

                    int watchfaceid;
                    int lastWatchfaceID;
                    int watchMode;
                    int lastWatchMode;

                    // A missing key reads as -1, which never equals mode 1, so an unconfigured
                    // slot is always skipped by the next check.
                    if(0 == i) {
                        watchfaceid = settingsPrefs.getInt("watchfaceID", -1);
                        lastWatchfaceID = settingsPrefs.getInt("lastWatchfaceID", -1);
                        watchMode = settingsPrefs.getInt("watchMode", -1);
                        lastWatchMode = settingsPrefs.getInt("lastWatchMode", -1);
                    } else {
                        watchfaceid = settingsPrefs.getInt("amWatchfaceID", -1);
                        lastWatchfaceID = settingsPrefs.getInt("lastAmWatchfaceID", -1);
                        watchMode = settingsPrefs.getInt("amWatchMode", -1);
                        lastWatchMode = settingsPrefs.getInt("lastAmWatchMode", -1);
                    }

                    // Only mode 1 is handled here, and mode 2 is left to
                    // updateDigitalWatchfaceSetting. For example, watchMode 2 logs and skips the
                    // slot.
                    if(1 != watchMode){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, watchMode : " + i + " isn't AnalogWatch ");
                        continue;
                    }

                    // No change means no writes and no message. Example: watchMode 1,
                    // lastWatchMode 1, id 5, last id 5 gives a skip. This method never writes the
                    // last* keys itself, so whether a slot repeats depends on whoever updates
                    // them.
                    if((watchMode == lastWatchMode) && (watchfaceid == lastWatchfaceID)){
                        continue;
                    }

                    // A null result means no analog row exists for this id. A fresh WatchfaceDao
                    // is built on the same db for each lookup.
                    AnalogWatchface analogWatchface = new WatchfaceDao(db, context)
                            .queryAnalogWatchface(watchfaceid);
                    if(analogWatchface == null) {
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch is not found in DB , Query watchfaceID = " + watchfaceid);
                        continue;
                    }

                    // Each of the four images follows the same pattern: take its name from the
                    // watchface record, then resolve it to a file path. A null name or a null path
                    // abandons the slot before any preference is touched, so analogPrefs never
                    // holds a partial set.
                    String indexFileName = analogWatchface.getIndexImgName();
                    if(indexFileName == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch IndexImgName is NULL");
                        continue;
                    }
                    String indexFilePath = new WatchfaceDao(db, context)
                            .getWatchfaceComponentFile(indexFileName).getFileSrc();
                    if(indexFilePath == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch indexImage file is not ready");
                        continue;
                    }

                    // Hour-hand image, with the same rule of a null name or path abandoning the
                    // slot.
                    String hourHandFileName = analogWatchface.getHourhandImgName();
                    if(hourHandFileName == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch HourHandImgName is NULL");
                        continue;
                    }
                    String hourHandFilePath = new WatchfaceDao(db, context)
                            .getWatchfaceComponentFile(hourHandFileName).getFileSrc();
                    if(hourHandFilePath == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch hourHandImage file is not ready");
                        continue;
                    }

                    // Minute-hand image, same rule.
                    String minuteHandFileName = analogWatchface.getMinutehandImgName();
                    if(minuteHandFileName == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch MinuteHandImgName is NULL");
                        continue;
                    }
                    String minuteHandFilePath = new WatchfaceDao(db, context)
                            .getWatchfaceComponentFile(minuteHandFileName).getFileSrc();
                    if(minuteHandFilePath == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch minuteHandImage file is not ready");
                        continue;
                    }

                    // Second-hand image, the last of the four. Once it resolves, all paths are
                    // known and writing can begin.
                    String secondHandFileName = analogWatchface.getSecondhandImgName();
                    if(secondHandFileName == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch secondHandImgName is NULL");
                        continue;
                    }
                    String secondHandFilePath = new WatchfaceDao(db, context)
                            .getWatchfaceComponentFile(secondHandFileName).getFileSrc();
                    if(secondHandFilePath == null){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, analogwatch secondHandImage file is not ready");
                        continue;
                    }

                    // Only sendMessage throws RemoteException here. If a send fails, the
                    // preference commit has already happened, so the new values stay stored even
                    // though no notification went out.
                    try {
                        if(0 == i){
                            // commit writes synchronously, so the values are on disk before the
                            // message below is sent.
                            SharedPreferences.Editor editor = analogPrefs.edit();
                            editor.putInt("watchfaceID", watchfaceid);
                            editor.putString("indexImageFilepath", indexFilePath);
                            editor.putString("hourHandImageFilepath", hourHandFilePath);
                            editor.putString("minuteHandImageFilepath", minuteHandFilePath);
                            editor.putString("secondHandImageFilepath", secondHandFilePath);
                            editor.commit();

                            // If the slot was already in mode 1, only the id changed. Given the
                            // skip above, reaching here with lastWatchMode 1 means the ids differ,
                            // e.g. id 3 to 7 sends 202. Otherwise the mode itself changed, e.g.
                            // last mode 2 now 1, and 201 is sent instead.
                            if(1 == lastWatchMode){
                                // watchfaceID同このlastWatchfaceIDが一致しない場合、消息をconsumerサービスに送信
                                if(lastWatchfaceID != watchfaceid){
                                    sendMessage(consumerMessenger, 202);
                                    if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_ANALOGWATCH ");
                                }

                            } else { //模式切换
                                sendMessage(consumerMessenger, 201);
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE ");
                            }
                        }else{
                            // Mirror of slot 0 for the am slot: same keys in amAnalogWatchPrefs,
                            // with codes 212 for an id change and 211 for a mode change.
                            SharedPreferences.Editor editor = amAnalogWatchPrefs.edit();
                            editor.putInt("watchfaceID", watchfaceid);
                            editor.putString("indexImageFilepath", indexFilePath);
                            editor.putString("hourHandImageFilepath", hourHandFilePath);
                            editor.putString("minuteHandImageFilepath", minuteHandFilePath);
                            editor.putString("secondHandImageFilepath", secondHandFilePath);
                            editor.commit();

                            if(1 == lastWatchMode){
                                // watchfaceID同このlastWatchfaceIDが一致しない場合、消息をconsumerサービスに送信
                                if(lastWatchfaceID != watchfaceid){
                                    sendMessage(consumerMessenger, 212);
                                    if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_ANALOGWATCH AM");
                                }

                            } else { //模式切换
                                sendMessage(consumerMessenger, 211);
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE AM");
                            }
                        }
                    } catch (RemoteException e) {
                        // The failure is logged and the loop goes on to the next slot.
                        e.printStackTrace();
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService failed, " + e.getMessage());
                    }

                }
            }

        });

    }

    /**
     * Republishes the digital configuration (mode 2) of each changed slot. It follows the analog
     * routine's structure, but needs twelve image paths, a two-value position and the background
     * string instead of four hand images.
     */
    private void updateDigitalWatchfaceSetting(){
        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, updateWatchfaceSetting_DigitalWatch");

        DbManager.getInstance().runTask(new DbTask(){

            @Override
            public void execute(SQLiteDatabase db) {
                final Context context = getApplicationContext();
                for(int i = 0; i < 2; i++){

                    int watchfaceid;
                    int lastWatchfaceID;
                    int watchMode;
                    int lastWatchMode;

                    if(0 == i){
                        watchfaceid = settingsPrefs.getInt("watchfaceID", -1);
                        lastWatchfaceID = settingsPrefs.getInt("lastWatchfaceID", -1);
                        watchMode = settingsPrefs.getInt("watchMode", -1);
                        lastWatchMode = settingsPrefs.getInt("lastWatchMode", -1);
                    } else {
                        watchfaceid = settingsPrefs.getInt("amWatchfaceID", -1);
                        lastWatchfaceID = settingsPrefs.getInt("lastAmWatchfaceID", -1);
                        watchMode = settingsPrefs.getInt("amWatchMode", -1);
                        lastWatchMode = settingsPrefs.getInt("lastAmWatchMode", -1);
                    }

                    // Mode 2 is the only mode handled here. Slots in mode 1 or -1 are skipped.
                    if(2 != watchMode){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, watchMode : " + i + " isn't digital Watch ");
                        continue;
                    }

                    // Same unchanged test as the analog routine: equal mode and id means no writes
                    // and no message.
                    if((watchMode == lastWatchMode) && (watchfaceid == lastWatchfaceID)){
                        continue;
                    }

                    // A null result means no digital row exists for this id.
                    DigitalWatchfaceConfig digitalWatchface = new WatchfaceDao(db, context)
                            .queryDigitalWatchface(watchfaceid);
                    if(digitalWatchface == null) {
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch is not found in DB , Query watchfaceID = " + watchfaceid);
                        continue;
                    }

                    boolean fileExist = true;

                    // Names are resolved in array order, and the list keeps that order. The writes
                    // below depend on it: index 0 to 9 go to the digit keys, 10 to the colon and
                    // 11 to the blank. The first name whose path is null stops the loop and marks
                    // the slot not ready.
                    String[] digitalWatchImgNames = digitalWatchface.getDigitImgNames();
                    FileInfo fileInfo;

                    // A local list built fresh for each slot, so slot 1 never sees slot 0's
                    // entries.
                    ArrayList<FileInfo> fileInfos = new ArrayList<>();

                    for(String filename : digitalWatchImgNames){
                        fileInfo = new WatchfaceDao(db, context)
                                .getWatchfaceComponentFile(filename);
                        if(fileInfo.getFileSrc() != null) {
                            fileInfos.add(fileInfo);
                            if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch Img FileInfo = " + fileInfo.toString());
                        }else{
                            fileExist = false;
                            if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch Img does not Exist, filename = " + filename);
                            break;
                        }
                    }

                    // Any unresolved image abandons the slot before any write, so the preferences
                    // never hold a mix of old and new digit paths.
                    if(!fileExist){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch image files are not ready");
                        continue;
                    }

                    // Positions must be exactly [x, y], because index 0 and index 1 are written
                    // below.
                    if(digitalWatchface.getPositions().length != 2){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch position qty is wrong");
                        continue;
                    }

                    // Exactly twelve names are required. Since every name resolved, the list then
                    // has twelve entries and get(0) to get(11) stay in range. Example: eleven
                    // names would make get(11) throw, so the slot is skipped instead. The DB
                    // lookups above still run before this count is checked.
                    if(digitalWatchface.getDigitImgNames().length != 12){
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, digitalwatch image qty is wrong");
                        continue;
                    }


                    try {
                        if (0 == i) {
                            // Writes the complete slot 0 set: id, x and y position, the value of
                            // getBackground under the timeformat key, and the twelve image paths.
                            SharedPreferences.Editor editor = digitalWatchPrefs.edit();

                            editor.putInt("watchfaceID", watchfaceid);
                            editor.putInt("position_x", digitalWatchface.getPositions()[0]);
                            editor.putInt("position_y", digitalWatchface.getPositions()[1]);
                            editor.putString("timeformat", digitalWatchface.getBackground());

                            editor.putString("digit_0_imgfilepath", fileInfos.get(0).getFileSrc());
                            editor.putString("digit_1_imgfilepath", fileInfos.get(1).getFileSrc());
                            editor.putString("digit_2_imgfilepath", fileInfos.get(2).getFileSrc());
                            editor.putString("digit_3_imgfilepath", fileInfos.get(3).getFileSrc());
                            editor.putString("digit_4_imgfilepath", fileInfos.get(4).getFileSrc());

                            editor.putString("digit_5_imgfilepath", fileInfos.get(5).getFileSrc());
                            editor.putString("digit_6_imgfilepath", fileInfos.get(6).getFileSrc());
                            editor.putString("digit_7_imgfilepath", fileInfos.get(7).getFileSrc());
                            editor.putString("digit_8_imgfilepath", fileInfos.get(8).getFileSrc());
                            editor.putString("digit_9_imgfilepath", fileInfos.get(9).getFileSrc());

                            editor.putString("digit_colon_imgfilepath", fileInfos.get(10).getFileSrc());
                            editor.putString("digit_blank_imgfilepath", fileInfos.get(11).getFileSrc());

                            // Committed before sendMessage so a reader prompted by the message
                            // sees the new values.
                            editor.commit();

                            // Debug-only dump of every entry in the fc_digitalwatch preferences
                            // file. It reads state and changes nothing, and it is skipped entirely
                            // when debug logging is off.
                            if(Log.isLoggable("FangcunWatchface", Log.DEBUG)){
                                SharedPreferences sp = getSharedPreferences("fc_digitalwatch", MODE_PRIVATE);
                                StringBuffer sb = new StringBuffer();
                                Map<String, ?> preferencesMap = sp.getAll();
                                sb.append("SharedPreference DigitalWatch:\n");
                                for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
                                    sb.append(entry.getKey() + " = " + entry.getValue() + "\n");
                                }
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", sb.toString());
                            }

                            // Same decision as the analog routine: mode already 2 means the id
                            // changed, so 203 is sent. Any other last mode is a mode switch and
                            // sends 201.
                            if (2 == lastWatchMode) {
                                if (lastWatchfaceID != watchfaceid) {
                                    sendMessage(consumerMessenger, 203);
                                    if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_DIGITALWATCH");
                                }

                            } else { //模式切换
                                sendMessage(consumerMessenger, 201);
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE");
                            }

                        } else {
                            // Mirror of slot 0 for the am slot, using amDigitalWatchPrefs and the
                            // same keys.
                            SharedPreferences.Editor editor = amDigitalWatchPrefs.edit();

                            editor.putInt("watchfaceID", watchfaceid);
                            editor.putInt("position_x", digitalWatchface.getPositions()[0]);
                            editor.putInt("position_y", digitalWatchface.getPositions()[1]);
                            editor.putString("timeformat", digitalWatchface.getBackground());

                            editor.putString("digit_0_imgfilepath", fileInfos.get(0).getFileSrc());
                            editor.putString("digit_1_imgfilepath", fileInfos.get(1).getFileSrc());
                            editor.putString("digit_2_imgfilepath", fileInfos.get(2).getFileSrc());
                            editor.putString("digit_3_imgfilepath", fileInfos.get(3).getFileSrc());
                            editor.putString("digit_4_imgfilepath", fileInfos.get(4).getFileSrc());

                            editor.putString("digit_5_imgfilepath", fileInfos.get(5).getFileSrc());
                            editor.putString("digit_6_imgfilepath", fileInfos.get(6).getFileSrc());
                            editor.putString("digit_7_imgfilepath", fileInfos.get(7).getFileSrc());
                            editor.putString("digit_8_imgfilepath", fileInfos.get(8).getFileSrc());
                            editor.putString("digit_9_imgfilepath", fileInfos.get(9).getFileSrc());

                            editor.putString("digit_colon_imgfilepath", fileInfos.get(10).getFileSrc());
                            editor.putString("digit_blank_imgfilepath", fileInfos.get(11).getFileSrc());

                            editor.commit();

                            // Debug-only dump of the fc_am_digitalwatch preferences file.
                            if(Log.isLoggable("FangcunWatchface", Log.DEBUG)){
                                SharedPreferences sp = getSharedPreferences("fc_am_digitalwatch", MODE_PRIVATE);
                                StringBuffer sb = new StringBuffer();
                                Map<String, ?> preferencesMap = sp.getAll();
                                sb.append("SharedPreference AM DigitalWatch:\n");
                                for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
                                    sb.append(entry.getKey() + " = " + entry.getValue() + "\n");
                                }
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", sb.toString());
                            }

                            // Am-slot codes: 213 when only the id changed, 211 on a mode switch.
                            if (2 == lastWatchMode) {
                                if (lastWatchfaceID != watchfaceid) {
                                    sendMessage(consumerMessenger, 213);
                                    if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_DIGITALWATCH_AM");
                                }

                            } else { //模式切换
                                sendMessage(consumerMessenger, 211);
                                if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE_AM");
                            }
                        }
                    }catch (RemoteException e){
                        // A failed send is only logged. The committed preferences remain, and the
                        // loop ends after this second slot.
                        e.printStackTrace();
                        if(Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService failed, " + e.getMessage());
                    }

                }
            }

        });

    }


    /*
     * Runs a background Android service that keeps the watch face's preference files in step with a
     * remote service, a local database and a consumer that is told about changes through
     * consumerMessenger. Push notifications become handler messages, and HTTP replies arrive through
     * ResponseCallback and are parsed into preference writes. Database reads run inside DbManager
     * tasks and are copied into the per-watch preference files. The static SharedPreferences fields
     * are shared by every method and must be assigned before any of them runs. After each preference
     * commit the consumer is sent a numeric update code so it re-reads the changed file.
     */

    // Result of an HTTP POST request
    public interface ResponseCallback {
        /**
         * Called instead of onSuccess when the request fails; requestDeviceSN only logs the error
         * and leaves stored state untouched.
         */
        void onError(Exception e);

        /**
         * Receives the raw response body as text, and the implementation parses it itself, as
         * requestDeviceSN does by passing it to parseDeviceSnResponse.
         */
        void onSuccess(String response);
    }

    /**
     * Copies the text-watch layout for the current watch face from the database into the normal or
     * ambient text-watch preferences, then tells the consumer what changed. The body runs as a
     * DbTask, so the writable database comes from DbManager and is not opened here.
     */
    private void updateTextWatchSetting() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, updateWatchfaceSetting_TextWatch"); }

        DbManager.getInstance().runTask(new DbTask() {
            @Override
            public void execute(SQLiteDatabase writableDatabase) {
                Context context = getApplicationContext();
                int currentWatchId = 0;
                int currentWatchMode = -1;
                int lastWatchId = 0;
                int lastWatchMode = -1;

                // Two passes: 0 reads the normal-display keys and fills textWatchPrefs, and 1
                // reads the am keys and fills amTextWatchPrefs. Every branch below increments
                // watchType before it continues or falls through, which limits the loop to exactly
                // two passes.
                int watchType = 0;  //0: Normal Watch; 1 : ambient Watch

                while (watchType < 2) {


                    if( watchType == 0) {
                        // The -1 defaults mean a missing key never equals mode 3, so a display
                        // whose settings are unset is skipped.
                        currentWatchId = settingsPrefs.getInt("watchfaceID", -1);
                        lastWatchId = settingsPrefs.getInt("lastWatchfaceID", -1);
                        currentWatchMode = settingsPrefs.getInt("watchMode", -1);
                        lastWatchMode = settingsPrefs.getInt("lastWatchMode", -1);
                    }else {
                        currentWatchId = settingsPrefs.getInt("amWatchfaceID", -1);
                        lastWatchId = settingsPrefs.getInt("lastAmWatchfaceID", -1);
                        currentWatchMode = settingsPrefs.getInt("amWatchMode", -1);
                        lastWatchMode = settingsPrefs.getInt("lastAmWatchMode", -1);
                    }

                    // 3: text watch mode
                    if ( ! (3 == currentWatchMode) ) {
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, watchMode : "+watchType+" isn't TextWatch "); }
                        watchType ++;

                        continue;
                    }


                    // Only a change of ID or mode triggers a database read. Example: current ID 7
                    // in mode 3 against last ID 7 in mode 1 differs in mode, so the row for 7 is
                    // loaded. Current and last both 7 and 3 falls to the else branch and nothing
                    // happens.
                    if (currentWatchId != lastWatchId || currentWatchMode != lastWatchMode) {

                        // Get setting from DB based on current watch Id
                        WatchfaceDao mWatchfaceDao = new WatchfaceDao(writableDatabase, context);
                        TextWatchface mTextWatchface = mWatchfaceDao.queryTextWatchface(currentWatchId);
                        // Update preferences and send message
                        if (mTextWatchface == null) {
                            // No row for this ID: the preferences keep their old values, no
                            // message is sent, and the ambient pass still runs.
                            watchType ++;
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, textwatch is not found in DB , Query watchfaceID = " + currentWatchId); }
                            continue;
                        }
                        try {
                            if( watchType == 0) {
                                // The layout is committed before the consumer is messaged, so the
                                // new values are already stored when the consumer handles the
                                // code.
                                SharedPreferences.Editor editor = textWatchPrefs.edit();
                                editor.putInt("watchfaceID", mTextWatchface.getWatchfaceId());
                                editor.putInt("position", mTextWatchface.getPosition());
                                editor.putInt("line_1", mTextWatchface.getLine1());
                                editor.putInt("line_2", mTextWatchface.getLine2());
                                editor.putInt("line_3", mTextWatchface.getLine3());
                                editor.commit();

                                // The message depends on the previous mode. If it was already text
                                // mode (3) with a different ID, the code logged as
                                // MSG_UPDATE_TEXTWATCH (204) is sent. From any other mode,
                                // MSG_UPDATE_WATCHMODE (201) is sent. Example: last mode 1 and
                                // current mode 3 gives 201.
                                if (3 == lastWatchMode) {
                                    if (lastWatchId == currentWatchId) {
                                        // Nothing changed
                                        watchType ++;
                                        continue;
                                    }
                                    sendMessage(consumerMessenger, 204);

                                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_TEXTWATCH ");
                                    }
                                } else {
                                    sendMessage(consumerMessenger, 201);
                                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE");
                                    }
                                }
                            }else{
                                // The ambient pass mirrors the normal one, with its own preference
                                // file and codes 214 and 211.
                                SharedPreferences.Editor editor_am = amTextWatchPrefs.edit();
                                editor_am.putInt("watchfaceID", mTextWatchface.getWatchfaceId());
                                editor_am.putInt("position", mTextWatchface.getPosition());
                                editor_am.putInt("line_1", mTextWatchface.getLine1());
                                editor_am.putInt("line_2", mTextWatchface.getLine2());
                                editor_am.putInt("line_3", mTextWatchface.getLine3());
                                editor_am.commit();

                                if (3 == lastWatchMode) {
                                    if (lastWatchId == currentWatchId) {
                                        // Nothing changed
                                        watchType ++;
                                        continue;
                                    }
                                    sendMessage(consumerMessenger, 214);

                                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_TEXTWATCH AM");
                                    }
                                } else {
                                    sendMessage(consumerMessenger, 211);
                                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE AM");
                                    }
                                }
                            }

                            watchType ++;
                        } catch (RemoteException e) {
                            // A failed send is logged and the loop moves on. An unreachable
                            // consumer on the normal pass does not block the ambient pass, and the
                            // preferences written above stay committed.
                            e.printStackTrace();
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService failed, " + e.getMessage());
                            }
                            watchType ++;
                        }
                    } else {
                        // Nothing changed
                        watchType ++;
                    }



                }

            }
        });

    }

    /**
     * Starts a background POST for the device serial number and returns without waiting for the
     * reply; the result is handled only through the callbacks.
     */
    private void requestDeviceSN() {

        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface",".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestGetFangcunDeviceSN");
        }

        HttpPostRequest hpt;
        hpt = new HttpPostRequest("https://api.watchservice.example/device/getdevicesn.do", "UTF-8", new ResponseCallback() {

            @Override
            public void onError(Exception e) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, doRequestGetangcunDeviceSN HTTP POST Request failed, Error is " + e.getMessage()); }
                DebugLog.debug( "FangcunWatchface",".FangcunWatchServiceProvider, doRequestGetangcunDeviceSN HTTP POST Request failed, Error is " + e.getMessage());
            }

            @Override
            public void onSuccess(String response) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, doRequestGetangcunDeviceSN HTTP POST Request Succeeded, RESPONSE  =" + response); }
                DebugLog.debug( "FangcunWatchface",".FangcunWatchServiceProvider, doRequestGetangcunDeviceSN HTTP POST Request Succeeded, RESPONSE  =" + response);
                // A successful body goes to parseDeviceSnResponse, while the error path above only
                // logs and stores nothing.
                parseDeviceSnResponse(response);
            }
        });

        // Nothing is sent until start is called; from here on the request runs on its own thread.
        hpt.start();
    }

    /**
     * Clears all locally stored user and watch state before the device user is requested again.
     */
    private void clearUserInfo() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, doFangcunUserInfoClear"); }
        resetSettings();
        requestDeviceUserWithReply();

    }

    /**
     * Returns each preference file to its starting values, commits it, and tells the consumer to
     * reload. Putting null through an editor removes the key, so userID, fcID and fcdevicesn read
     * back as whatever default their readers pass.
     */
    private void resetSettings() {
        SharedPreferences deviceInfoPref = this.getSharedPreferences("fc_deviceinfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = deviceInfoPref.edit();
        editor.putString("userID",null);
        editor.putString("fcID",null);
        editor.putString("fcdevicesn", null);
        editor.putLong("userIDUpdateTime",0);
        editor.commit();

        SharedPreferences watchfacelistPref = this.getSharedPreferences("fc_settings", MODE_PRIVATE);
        SharedPreferences.Editor watchfaceEditor = watchfacelistPref.edit();
        // IDs become 0 and modes -1 for both displays. With mode -1, updateTextWatchSetting finds
        // no text watch to load on its next run.
        watchfaceEditor.putInt("lastWatchfaceID",0);
        watchfaceEditor.putInt("watchfaceID",0);
        watchfaceEditor.putLong("imageShowUpdateTime",0);
        watchfaceEditor.putInt("backgroundImageShowMode",0);

        watchfaceEditor.putLong("watchModeUpdateTime",0);
        watchfaceEditor.putInt("lastWatchMode", -1);
        watchfaceEditor.putInt("watchMode", -1);
        watchfaceEditor.putInt("complication", 1);

        // Zeroed update times make any positive push timestamp count as newer in
        // parsePushNotification, as long as settingsPrefs refers to this same fc_settings file.
        watchfaceEditor.putLong("imagelistUpdateTime",0);
        watchfaceEditor.putInt("backgroundImageShowList_index",-1);

        //AM
        watchfaceEditor.putInt("lastAmWatchMode", -1);
        watchfaceEditor.putInt("amWatchMode", -1);
        watchfaceEditor.putInt("lastAmWatchfaceID",0);
        watchfaceEditor.putInt("amWatchfaceID",0);
        watchfaceEditor.putInt("amComplication", 1);
        watchfaceEditor.putLong("fcImagelistUpdateTime",0);
        watchfaceEditor.putInt("fcBackgroundImageShowList_index", -1);
        watchfaceEditor.putInt("presetBackgroundImageShowList_index",-1);
        watchfaceEditor.putString("backgroundImageFileSrc", null);
        watchfaceEditor.putBoolean("showTime", false);



        watchfaceEditor.commit();


        SharedPreferences healthsettingPref = this.getSharedPreferences("fc_healthsettings", MODE_PRIVATE);
        SharedPreferences.Editor healthsettingPrefEditor = healthsettingPref.edit();
        // The health monitor flags go to -1 and their update time to 0, in the same commit.
        healthsettingPrefEditor.putLong("settingUpdateTime", 0);
        healthsettingPrefEditor.putInt("pedometer_monitor", -1);
        healthsettingPrefEditor.putInt("heartrate_monitor", -1);
        healthsettingPrefEditor.putInt("location_monitor", -1);
        healthsettingPrefEditor.putInt("sleep_monitor", -1);
        healthsettingPrefEditor.commit();


        SharedPreferences imagelistPref = this.getSharedPreferences("fc_imageshowlist", MODE_PRIVATE);
        SharedPreferences.Editor imagelistEditor = imagelistPref.edit();
        // clear() empties the whole file instead of writing defaults, so getStringListFromPrefs on
        // this file afterwards returns an empty list.
        imagelistEditor.clear();
        imagelistEditor.commit();

        SharedPreferences analogWatchPref = this.getSharedPreferences("fc_analogwatch", MODE_PRIVATE);
        SharedPreferences.Editor analogWatchEditor = analogWatchPref.edit();
        analogWatchEditor.clear();
        analogWatchEditor.commit();

        SharedPreferences digitalWatchPref = this.getSharedPreferences("fc_digitalwatch", MODE_PRIVATE);
        SharedPreferences.Editor digitalWatchEditor = digitalWatchPref.edit();
        digitalWatchEditor.clear();
        digitalWatchEditor.commit();

        SharedPreferences textWatchPref = this.getSharedPreferences("fc_textwatch", MODE_PRIVATE);
        SharedPreferences.Editor textWatchEditor = textWatchPref.edit();
        textWatchEditor.clear();
        textWatchEditor.commit();

        //send mesage to update consumer activity

        try {
            // These are sent only after every file above is reset, so the consumer reloads the
            // reset values. All four sends share one try, so if one throws the rest are skipped.
            sendMessage(consumerMessenger,205);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, resetFCWatchfaceSetting sendMessageToConsumerService : MSG_UPDATE_BACKGROUNDIMAGE "); }

            sendMessage(consumerMessenger,206);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_IMAGESHOWMODE "); }

            sendMessage(consumerMessenger,201);  // Send message to update Normal/Ambient watchMode

            sendMessage(consumerMessenger,211);  // Send message to update Normal/Ambient watchMode  AM

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_WATCHMODE Normal/Ambient "); }

        } catch (RemoteException e) {
            e.printStackTrace();
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, , send Message to Consumer Service Error = " + e.getMessage()); }
        }


    }


    /**
     * Returns the JSON array stored as a string under keyName as a list of strings, which is the
     * format saveImageList writes. Every String entry of the file is first copied into a Bundle
     * and the key is read from there. A key that is absent or holds a non-String value therefore
     * yields an empty list. Example: a stored value ["a.jpg","b.jpg"] returns the two-element list
     * a.jpg, b.jpg.
     */
    private ArrayList<String> getStringListFromPrefs(SharedPreferences sharedPreferences, String keyName) {
        Bundle bundle = new Bundle();
        Map<String, ?> keys = sharedPreferences.getAll();
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getArrayListFromPref is " + keys.toString());
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, keyName is " + keyName);
        }
        for (String key : keys.keySet()) {
            Object value = keys.get(key);
            if (value instanceof String) {
                String newVal = (String) value;
                bundle.putString(key, newVal);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider,  value Object is String, Key=" + key + " , value=" + newVal);
                }
            } else if (value.getClass().isArray()) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider,  value Object is String[]");
                }
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider,  value Object is Unknown");
                }
            }

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Key= " + key + ", value=" + value.toString());
            }
        }
        String temp = bundle.getString(keyName);
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, bundle.String = " + temp);
        }
        ArrayList<String> list = new ArrayList<>();
        if (temp == null) return list;

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(temp);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, JSONArray  = " + jsonArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int len = jsonArray.length();

        for(int i=0; i<len; i++){
            // optString turns each element into text, so numbers inside the array come back in
            // their string form.
            list.add(jsonArray.optString(i));
        }

        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, list  = " + list.toString());
        }

        return list;
    }

    /**
     * Turns a push notification into a handler message. The bundle must carry notificationID and
     * updateTime as decimal text. ID 100 always posts 103. IDs 200 and 210 post 105 and 104 only
     * when updateTime is strictly newer than the stored imagelistUpdateTime or
     * watchModeUpdateTime. Any other ID is ignored.
     */
    private void parsePushNotification(Bundle pushNotificationBundle) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, parsePushNotificationMessage : " + pushNotificationBundle.toString()); }
        String notificationID = pushNotificationBundle.getString("notificationID", "");
        String updateTime = pushNotificationBundle.getString("updateTime", "");

        int inotificationId = Integer.parseInt(notificationID);
        long timeStamp = Long.parseLong(updateTime);
        switch(inotificationId){
            case 100 :
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, BroadcastReceiver, FANGCUN_PUSH_NOTIFICATION_BINDUSER"); }
                messageHandler.obtainMessage(103).sendToTarget();
                break;
            case 200 :
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, BroadcastReceiver, FANGCUN_PUSH_NOTIFICATION_IMAGESHOWLIST"); }

                long LastUpdateTimeStamp = settingsPrefs.getLong("imagelistUpdateTime",0);

                // Equal timestamps are dropped as well. Example: with 1500 stored, a push carrying
                // 1500 returns here and one carrying 1501 posts 105. The stored time is not
                // advanced by this method.
                if( timeStamp <= LastUpdateTimeStamp ) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, BroadcastReceiver, FANGCUN_PUSH_NOTIFICATION_IMAGESHOWLIST, older than/ equal to current one"); }
                    return;
                }else{
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, BroadcastReceiver, FANGCUN_PUSH_NOTIFICATION_IMAGESHOWLIST, Newer than current one"); }
                }

                messageHandler.obtainMessage(105).sendToTarget();
                break;
            case 210 :
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, BroadcastReceiver, FANGCUN_PUSH_NOTIFICATION_WATCHFACESETTINGS"); }

                long LastUpdateTimeStamp2 = settingsPrefs.getLong("watchModeUpdateTime",0);

                // Same strict-newer rule, checked against the watch-mode timestamp instead of the
                // image-list one.
                if( timeStamp <= LastUpdateTimeStamp2 ) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, BroadcastReceiver, FANGCUN_PUSH_NOTIFICATION_WATCHFACESETTINGS, older than/ equal to current one"); }
                    return;
                }else{
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, BroadcastReceiver, FANGCUN_PUSH_NOTIFICATION_WATCHFACESETTINGS, Newer than current one"); }
                }

                messageHandler.obtainMessage(104).sendToTarget();
                break;
            default :
                break;

        }
    }

    /**
     * Reads status from the registration reply. Both 0 and 1006 count as registered, and any other
     * value is only logged. A body that is not JSON or has no status ends in the catch and changes
     * nothing.
     */
    private void parseRegistrationResponse(String response) {
        try {
            JSONObject rspObj = new JSONObject(response);
            int status = rspObj.getInt("status");
            logResponseStatus(status);
            if ((status == 0)||(status == 1006)) {
                //registered
                SharedPreferences.Editor prefEditor = devicePrefs.edit();
                // The device is marked registered and the local software version is committed
                // before 103 is posted, so handling of that message sees isregistered as true.
                prefEditor.putBoolean("isregistered", true);
                String localVersion = "3.5.0";
                prefEditor.putString("swVersion", localVersion);
                prefEditor.commit();

                messageHandler.obtainMessage(103).sendToTarget();

                //update watchfaceSetting if necessary.
                SharedPreferences.Editor prefEditor2 = settingsPrefs.edit();
                prefEditor2.putInt("presetBackgroundImageShowList_index", 0);  //set local imageShowList to default image if the terminal is registered.
                prefEditor2.putBoolean("showTime", false);
                prefEditor2.commit();
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, parseHttpPostRsp_deviceIDRegistration --》updateWatchfaceSetting_BackgroundImage"); }
                // This runs after the preset index and showTime are committed, so both are already
                // stored when the background update starts.
                updateWatchfaceSettingBackgroundImage(0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the list under keyName as one JSON array string, keeping the list order, and commits
     * it. An empty list is stored as []. getStringListFromPrefs reads this format back.
     */
    private void saveImageList( String keyName, ArrayList< String> BackgroundImageShowListlist) {

        SharedPreferences.Editor imagelistEditor = imageListPrefs.edit();

        JSONArray jsonArray = new JSONArray();
        for (int i=0;  i< BackgroundImageShowListlist.size(); i++) {
            try {
                // The explicit index fills slot i. Indexes run upward from 0, so the array has no
                // gaps and its length equals the list size.
                jsonArray.put(i, BackgroundImageShowListlist.get(i));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, BackgroundImageShowList[" + i + "]=" + BackgroundImageShowListlist.get(i)); }

        }

        imagelistEditor.putString(keyName, jsonArray.toString());
        imagelistEditor.commit();

    }


    /*
     * Keeps the watch face's settings preferences in step with JSON payloads from the server, and
     * picks the next downloaded background image to show. handleWatchSettings checks the server's
     * userID against the one bound in devicePrefs. For each setting group it then compares a server
     * update time with the stored one, and either writes new values or posts a handler message to
     * refetch or refresh a list. handleImageList stores a newer image list and inserts its FileInfo
     * rows through a DbManager task, then asks this service, through serviceMessenger, for the next
     * background image. showNextBackgroundImage walks the stored user list to the next downloaded file
     * and notifies consumerMessenger.
     */

    /**
     * Applies a settings payload only when the server's userID matches the locally bound one.
     * Otherwise it clears local user data or does nothing. For a matching user it handles four
     * groups in turn, each gated by a strictly newer server update time: image show mode, watch
     * style (active and ambient), the user image list and the fc image list. Example: stored
     * imageShowUpdateTime 100, server value 120 and mode 0 to 1 means the time and mode are
     * written, then 206 is sent.
     */
    private void handleWatchSettings(JSONObject jsonObj) {
        try {
            // A null userID means no user is bound on this device yet.
            String userID = devicePrefs.getString("userID", null);

            // A missing "data" object or "userID" key throws JSONException here. That ends the
            // method through the handler at the bottom.
            JSONObject jDataObj = jsonObj.getJSONObject("data");
            String interfaceUserID = jDataObj.getString("userID");
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", parseMessage_data_WatchSettingsV2, " +
                        "interface userID = " + interfaceUserID + ", current userID = " + userID);

            if ("null".equals(interfaceUserID)) {
                //User has been unbound by User outside,clear local User Info.
                if (userID == null) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" +
                                ", parseMessage_data_WatchSettingsV2, " + "User has not been bond!!!");
                } else {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" +
                                ", parseMessage_data_WatchSettingsV2, " + "User has been unbound, CLear local User Data!!!");

                    // A local user exists while the server reports none, so local user data is
                    // dropped and no server settings are applied.
                    clearUserInfo();
                }
                return;
            } else {
                //If user has not been bound locally yet, clear local user data.
                if (userID == null) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" +
                                ", parseMessage_data_WatchSettingsV2, " + "User has been bound, done QueryUser");

                    // With no local user, nothing from the payload is stored. The method returns
                    // before any preference is touched.
                    clearUserInfo();
                    return;
                } else if (userID.equals(interfaceUserID) == true) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" +
                                ", parseMessage_data_WatchSettingsV2, " + "Interface UserID is same as Current one");

                    //User Images List and Fangcun Images List
                    long imagelistUpdateTimeFromService = jDataObj.getLong("imageShowList_UpdateTime");
                    // Every server value is read before the first preference write. A missing key
                    // therefore throws JSONException here and leaves settingsPrefs and the message
                    // queue untouched.
                    long fcimagelistUpdateTimeFromService = jDataObj.getLong("fcImageShowList_UpdateTime");

                    //Img showTime
                    long imageshowUpdateTimeFromService = jDataObj.getLong("imageShow_UpdateTime");
                    int imageshowModeFromService = jDataObj.getInt("imageShow_mode");

                    long watchStyleUpdateTimeFromService = jDataObj.getLong("watchStyle_UpdateTime");

                    //Watch style
                    int watchStyleTypeFromService = jDataObj.getInt("watchStyleType");
                    int watchStyleIDFromService = jDataObj.getInt("watchStyleID");
                    int complicationFromService = jDataObj.getInt("complication");

                    int ambientWatchStyleTypeFromService = jDataObj.getInt("ambientWatchStyleType");
                    int ambientWatchStyleIDFromService = jDataObj.getInt("ambientWatchStyleID");
                    int ambientComplicationFromService = jDataObj.getInt("ambientComplication");

                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", parseHttpPostRsp_WatchSettingsV2, imageshow_UpdateTime = "
                                + imageshowUpdateTimeFromService + ", imageShowMode = " + imageshowModeFromService +
                                ", watchStyle_UpdateTime = " + watchStyleUpdateTimeFromService + ", watchStyleType = " +
                                watchStyleTypeFromService + ", watchStyleID = " + watchStyleIDFromService +
                                ", ambientWatchStyleType = " + ambientWatchStyleTypeFromService + ", ambientWatchStyleID = " +
                                ambientWatchStyleIDFromService);

                    // Maps the server style type to the stored watchMode. 2 and 3 pass through,
                    // and any other value, including 0, 1 or an unknown code, becomes 1. Example:
                    // watchStyleType 7 is stored as watchMode 1.
                    int watchStyleTypeToService = 1;
                    switch (watchStyleTypeFromService) {
                        case 2: {
                            watchStyleTypeToService = 2;
                            break;
                        }
                        case 3: {
                            watchStyleTypeToService = 3;
                            break;
                        }
                    }

                    // Same mapping for the ambient style: only 2 and 3 survive, and everything
                    // else is stored as 1.
                    int ambientWatchStyleTypeToService = 1;
                    switch (ambientWatchStyleTypeFromService) {
                        case 2: {
                            ambientWatchStyleTypeToService = 2;
                            break;
                        }
                        case 3: {
                            ambientWatchStyleTypeToService = 3;
                            break;
                        }
                    }

                    // One editor serves both update blocks below. Each commit writes whatever was
                    // put since the previous commit.
                    SharedPreferences.Editor editor = settingsPrefs.edit();
                    // The default of 0 means any positive server time counts as newer on a fresh
                    // install.
                    long imageshowUpdateTime = settingsPrefs.getLong("imageShowUpdateTime", 0);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", dB settings , imageShowUpdateTime = " + imageshowUpdateTime
                        );
                    // The comparison is strict, so equal times skip the block. Example: stored 500
                    // and server 500 means no write and no notice.
                    if (imageshowUpdateTimeFromService > imageshowUpdateTime) {
                        // The old mode is read before the put, so the comparison below sees the
                        // previous value, not the one just staged.
                        int imageshowModeOlder = settingsPrefs.getInt("backgroundImageShowMode", 0);

                        editor.putLong("imageShowUpdateTime", imageshowUpdateTimeFromService);
                        editor.putInt("backgroundImageShowMode", imageshowModeFromService);
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", Update dB settings , imageShowUpdateTime = " + imageshowUpdateTimeFromService +
                                    ", backgroundImageShowMode = " + imageshowModeFromService);
                        editor.commit();  // Need to commit a Shared Preferences Editor, otherwise changes will not be saved to disk.

                        // The consumer is notified only on a real mode change. A newer time
                        // carrying the same mode is saved silently.
                        if (imageshowModeFromService != imageshowModeOlder)  // if ImagesshowMode has been changed, notify the consumer service
                        {
                            // The boolean from sendMessage is ignored here. A null
                            // consumerMessenger just means no notice is sent.
                            sendMessage(consumerMessenger, 206); // MSG_UPDATE_IMAGESHOWMODE
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", sendMessageToConsumerService : MSG_UPDATE_IMAGESHOWMODE ");
                        }

                    }

                    // The watch style group is gated on its own timestamp, independent of the
                    // image show mode above.
                    long watchModeUpdataTime = settingsPrefs.getLong("watchModeUpdateTime", 0);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", " + ", sever watchStyle_UpdateTime=" + watchStyleUpdateTimeFromService
                                + ", dB settings  watchModeUpdateTime = " + watchModeUpdataTime
                        );

                    // When the server style time is newer, the current values are copied into the
                    // last* keys and then replaced with the server's. Otherwise only the watch
                    // face image download list is refreshed, via 1004.
                    if (watchStyleUpdateTimeFromService > watchModeUpdataTime) {
                        //Get Local data, ready for comparison
                        int oldWatchStyleType = settingsPrefs.getInt("watchMode", -1);
                        int oldWatchStyleID = settingsPrefs.getInt("watchfaceID", -1);
                        int oldComplication = settingsPrefs.getInt("complication", -1);
                        int oldAmWatchStyleType = settingsPrefs.getInt("amWatchMode", -1);
                        int oldAmWatchStyleID = settingsPrefs.getInt("amWatchfaceID", -1);
                        int oldamComplication = settingsPrefs.getInt("amComplication", -1);

                        //Store new configuration into table
                        editor.putLong("watchModeUpdateTime", watchStyleUpdateTimeFromService);
                        // lastWatchMode and lastWatchfaceID keep the values that were active
                        // before this update, so the previous style remains readable after the
                        // overwrite.
                        editor.putInt("lastWatchMode", oldWatchStyleType);
                        editor.putInt("watchMode", watchStyleTypeToService);
                        editor.putInt("watchfaceID", watchStyleIDFromService);
                        editor.putInt("lastWatchfaceID", oldWatchStyleID);

                        editor.putInt("complication", complicationFromService);
                        //Ambient mode
                        editor.putInt("lastAmWatchMode", oldAmWatchStyleType);
                        editor.putInt("amWatchMode", ambientWatchStyleTypeToService);
                        editor.putInt("lastAmWatchfaceID", oldAmWatchStyleID);
                        editor.putInt("amWatchfaceID", ambientWatchStyleIDFromService);
                        editor.putInt("amComplication", ambientComplicationFromService);

                        // The commit comes before the dispatches below, so the new style values
                        // are already in settingsPrefs when those updates are handled.
                        editor.commit();

                        dispatchWatchPartsUpdate();

                        //If complication has changed, dispatch the update
                        if (oldComplication != complicationFromService) {
                            // obtainMessage(...).sendToTarget only queues the message. The
                            // complication update is handled later on the handler, not inline.
                            messageHandler.obtainMessage(MSG_UPDATE_COMPLICATIONS).sendToTarget();
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" +
                                        ", send Msg UPDATE_COMPLICATION_SETTINGS ");
                        }
                        // Ambient mode
                        if (oldamComplication != ambientComplicationFromService) {
                            messageHandler.obtainMessage(1015).sendToTarget(); // UPDATE_AM_COMPLICATION_SETTINGS
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" +
                                        ", send Msg UPDATE_AM_COMPLICATION_SETTINGS ");
                        }

                    } else {
                        messageHandler.obtainMessage(MSG_UPDATE_WATCHFACEIMAGES_DOWNLOAD_LIST).sendToTarget();
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" +
                                    ", send Msg UPDATE_WATCHFACEIMAGES_DOWNLOAD_LIST ");
                    }


                    //User Images List
                    long imagelistUpdateTime = settingsPrefs.getLong("imagelistUpdateTime", 0);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", dB settings , imagelistUpdateTime = "
                                + imagelistUpdateTime + ", latest imageShowList_UpdateTime =" +
                                imagelistUpdateTimeFromService);

                    // A newer user list time posts 105 to fetch the list again. Otherwise 1003
                    // refreshes downloads for the list already stored.
                    if (imagelistUpdateTimeFromService > imagelistUpdateTime) {

                        messageHandler.obtainMessage(105).sendToTarget();  // MSG_GET_MYPHOTOS
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" +
                                    ", send Msg MSG_GET_MYPHOTOS ");

                    } else {
                        messageHandler.obtainMessage(MSG_UPDATE_USERIMAGES_DOWNLOAD_LIST).sendToTarget();
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" +
                                    ", send Msg UPDATE_USERIMAGES_DOWNLOAD_LIST ");

                    }


                    //Fangcun Images List
                    long fcimagelistUpdateTime = settingsPrefs.getLong("fcImagelistUpdateTime", 0);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", dB settings , dBfcImagelistUpdateTime = "
                                + fcimagelistUpdateTime + ", latest fcImageShowList_UpdateTime =" +
                                fcimagelistUpdateTimeFromService);

                    // Same gate for the fc list. Both else branches post 1003, so when neither
                    // list changed, 1003 is queued twice.
                    if (fcimagelistUpdateTimeFromService > fcimagelistUpdateTime) {
                        messageHandler.obtainMessage(110).sendToTarget(); // MSG_GET_FCPHOTOS
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", send Msg MSG_GET_FCPHOTOS ");
                    } else {
                        messageHandler.obtainMessage(MSG_UPDATE_USERIMAGES_DOWNLOAD_LIST).sendToTarget();
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", send Msg UPDATE_USERIMAGES_DOWNLOAD_LIST ");
                    }
                } else {
                    // Both IDs are present but differ. The device now belongs to another user, so
                    // local user data is cleared and nothing is applied.
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, " +
                                "parseMessage_data_WatchSettingsV2, " + "User has been rebound, " +
                                "CLear local User Data!!!");
                    clearUserInfo();
                }
                return;
            }
        } catch (JSONException je) {
            // Every JSON read happens before the first write, so reaching this handler means
            // nothing was stored or sent for this payload.
            je.printStackTrace();
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, " +
                        ", parseMessage_data_WatchSettings Error = " + je.getMessage());
        } catch (RemoteException e) {
            e.printStackTrace();
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, " +
                        ", send Message to Consumer Service Error = " + e.getMessage());
        }
    }

    /**
     * Stores a newer image list for listType "user", or for the fc list when given any other
     * string. It then records file entries and triggers a download refresh and a next-image
     * request. Example: stored imagelistUpdateTime 100 and server updateTime 150 means the time
     * becomes 150, the index resets to -1, and the list is saved under the key "150".
     */
    private void handleImageList(JSONObject jsonObj, String listType) {
        try {
            JSONObject jDataObj = jsonObj.getJSONObject("data");
            //Get Last updateTime which has been stored in
            long currentUpdateTime = 0;

            // listType must not be null, because equals is called on it and the
            // NullPointerException it would cause is not caught.
            if (listType.equals("user")) {
                currentUpdateTime = settingsPrefs.getLong("imagelistUpdateTime", 0);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", imagelistUpdateTime = "
                            + currentUpdateTime);
            } else {
                currentUpdateTime = settingsPrefs.getLong("fcImagelistUpdateTime", 0);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", fcImagelistUpdateTime = "
                            + currentUpdateTime);
            }

            //Get Latest updateTime which get from server
            long latestUpdateTime = jDataObj.getLong("updateTime");
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider"
                        + ", From Server updateTime = " + latestUpdateTime
                );
            // When imageList has been changed
            if (latestUpdateTime > currentUpdateTime) {
                //Get imgQty and IMG name List, before the new updateTime is stored

                int imgQty = jDataObj.getInt("imageQty");

                JSONArray jArrayURL = jDataObj.getJSONArray("imageURLs");

                //Save updateTime into DB
                SharedPreferences.Editor editor = settingsPrefs.edit();
                // Resetting the index to -1 makes the next forward step in showNextBackgroundImage
                // start at entry 0 of the new list.
                if (listType.equals("user")) {
                    editor.putLong("imagelistUpdateTime", latestUpdateTime);
                    editor.putInt("backgroundImageShowList_index", -1);

                } else {
                    editor.putLong("fcImagelistUpdateTime", latestUpdateTime);
                    editor.putInt("fcBackgroundImageShowList_index", -1);

                }
                editor.commit();


                if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, "
                            + ", updateTime = " + latestUpdateTime + ", imageQty = " + imgQty
                            + ", imageURLs = " + jArrayURL.toString()
                    );

                // Get imgShowList, and store to database
                ArrayList<String> imgShowList = new ArrayList<>();
                ArrayList<FileInfo> imgFileInfoList = new ArrayList<>();

                // 360 is both the fallback size when screen dimensions are absent and the size at
                // which URLs are used unchanged.
                final int SCREEN_BASE = 360;

                int screenWidth = devicePrefs.getInt("screenWidth", SCREEN_BASE);
                int screenHeight = devicePrefs.getInt("screenHeight", SCREEN_BASE);
                // Images are requested at the screen's larger side. Example: 390x450 gives 450, so
                // "…thumb360…" becomes "…watch450…". A 360x360 screen keeps the URL as is.
                int img_resolution = (screenWidth >= screenHeight) ? screenWidth : screenHeight;

                for (int idx = 0; idx < jArrayURL.length(); idx++) {
                    String imgURL = jArrayURL.getString(idx);
                    // The extracted file name is both the show-list entry and the key that
                    // getUserImageFile later uses to find the downloaded file.
                    String imgFileName = getFileNameFromUrl(imgURL);

                    imgShowList.add(imgFileName);

                    FileInfo imgFileInfo = new FileInfo();
                    // Every entry from either list type is given usage 1.
                    imgFileInfo.setUsage(1);
                    imgFileInfo.setFileName(imgFileName);

                    // Request the image in the screen's resolution instead of the 360px thumbnail
                    String imgUrl = imgURL;
                    if (img_resolution != SCREEN_BASE) {
                        // replace changes every occurrence of "thumb360". A URL without it passes
                        // through unchanged.
                        imgUrl = imgURL.replace("thumb360", "watch" + img_resolution);
                    }
                    imgFileInfo.setUrl(imgUrl);
                    imgFileInfoList.add(imgFileInfo);
                }

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", parseHttpPostRsp_RequestMyPhotos, imgShowList = "
                            + imgShowList.toString());
                // Store the show list under its update time
                saveImageList(Long.toString(latestUpdateTime), imgShowList);

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", parseHttpPostRsp_RequestMyPhotos, imgFileInfoList = "
                            + imgFileInfoList.toString());

                // The download refresh (1003) and the next-image request (102) are sent only after
                // the batch insert, inside the same task, so their handlers can find the new rows.
                DbManager.getInstance().runTask(new DbTask(){
                    @Override
                    public void execute(SQLiteDatabase db){
                        WatchfaceDao watchfaceDao = new WatchfaceDao(db, getApplicationContext());
                        watchfaceDao.batchInsertUserImages(imgFileInfoList);
                        messageHandler.obtainMessage(MSG_UPDATE_USERIMAGES_DOWNLOAD_LIST).sendToTarget();

                        Message msg = Message.obtain();
                        msg.what = MSG_REQUEST_NEXTBACKGROUNDIMAGE;
                        try {
                            // 102 goes through serviceMessenger back to this service rather than
                            // to the consumer. A failure is only logged.
                            serviceMessenger.send(msg);
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", " +
                                        ", send msg from Provider to Provider (MSG_REQUEST_NEXTBACKGROUNDIMAGE)= "
                                        + msg.what);

                        } catch (RemoteException e) {
                            e.printStackTrace();
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", " +
                                        ", Failed to send msg from Provider to Provider (MSG_REQUEST_NEXTBACKGROUNDIMAGE) , "
                                        + e.getMessage());
                        }
                    }
                });
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", No update on ImageShowList, updateTime = "
                            + latestUpdateTime + " is same as Current one");
            }
        } catch (JSONException je) {
            je.printStackTrace();

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", " +
                        ", Failed to parse JSONobject, " + je.getMessage());
        }
    }

    /**
     * Moves through the user image list stored under imagelistUpdateTime. A positive direction
     * steps forward, a negative one steps backward, and 0 only clamps the current index into
     * range. The result is true when a non-empty list exists and the search task was queued, not
     * when an image was found. The fc list is never consulted here.
     */
    private boolean showNextBackgroundImage(final int direction) {
        long imageListUpdateTime = settingsPrefs.getLong("imagelistUpdateTime", 0);
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", getNextBackgroundImageFromUser, imagelistUpdateTime=" + imageListUpdateTime);

        // A time of 0 means no user list has been stored yet, so false is returned and nothing is
        // queued.
        if (imageListUpdateTime > 0) {

            ArrayList<String> imageList = getBackgroundImageShowList(Long.toString(imageListUpdateTime));
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", getNextBackgroundImageFromUser, backgroundImageShowList.size=" + imageList.size());

            // An empty list resets the index to -1 synchronously and returns false.
            if (imageList.size() > 0) {
                DbManager.getInstance().runTask(new DbTask(){
                    @Override
                    public void execute(SQLiteDatabase db){
                        // The index is read inside the task, so it reflects whatever was committed
                        // when the task actually runs.
                        int currentListIndex = settingsPrefs.getInt("backgroundImageShowList_index", -1);

                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", getNextBackgroundImageFromUser, " + "size=" + imageList.size() + ", backgroundImageShowList_index = " + currentListIndex);

                        FileInfo fi = null;
                        String fn = null, fileSrc = null;
                        int indx = currentListIndex;
                        boolean getNextUrlEnsure = false;
                        // At most size steps are taken. Each step moves one position and stops at
                        // the first entry whose file has a non-null source. Example: size 3, index
                        // 2, forward: 2 wraps to 0, and if 0 is not downloaded, 1 is tried next.
                        for (int i = 0; i < imageList.size(); i++) {
                            if (direction > 0) {
                                if (indx == -1 || indx >= (imageList.size() - 1))
                                    indx = 0;
                                else
                                    indx++;
                            } else if (direction < 0) {
                                // Backward wraps to the last entry from both 0 and -1. Example:
                                // size 4 and index 0 gives 3.
                                if (indx <= 0)
                                    indx = imageList.size() - 1;
                                else
                                    indx--;
                            } else {
                                // With direction 0 the index is never advanced, only reset to 0
                                // when it is -1 or past the end, so every pass checks the same
                                // entry.
                                if ((indx == -1) || (indx > imageList.size() - 1)) indx = 0;
                            }
                            fn = imageList.get(indx);
                            fi = new WatchfaceDao(db, getApplicationContext()).getUserImageFile(fn);
                            if (fi != null && ((fileSrc = fi.getFileSrc()) != null)) {// exists such Image in database and the Image File has been downloaded
                                getNextUrlEnsure = true;
                                break;
                            }
                        }
                        if (getNextUrlEnsure) {
                            SharedPreferences.Editor editor = settingsPrefs.edit();
                            // The found position is saved, so the next step moves on from it.
                            editor.putInt("backgroundImageShowList_index", indx);
                            editor.putString("backgroundImageFileSrc", fileSrc);
                            // The file source and showTime are saved together in one commit,
                            // before the consumer is told.
                            editor.putBoolean("showTime", true);
                            editor.commit();
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", getNextBackgroundImageFromUser " +
                                        "direction=" + direction + ", backgroundImageShowList_index=" + currentListIndex + ", backgroundImageFileSrc=" + fileSrc);
                            try {
                                // Notice 205 tells the consumer that a new background file is
                                // stored. It is sent only after the commit above.
                                sendMessage(consumerMessenger, 205); // Let's Send a message to consumer service
                            }catch(RemoteException e){
                                e.printStackTrace();
                            }
                        } else {
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", Did NOT Find the next background image");
                        }

                    }
                });
                // Returned before the task's result is known, so callers cannot tell from this
                // value whether an image was found.
                return true;
            } else {
                SharedPreferences.Editor editor = settingsPrefs.edit();
                editor.putInt("backgroundImageShowList_index", -1);
                editor.commit();
            }
        }
        return false;
    }

    /**
     * Returns true only when networkConnected is set and strictly more than timeInterval
     * milliseconds have passed since cloudCalendar's time. Example: last check at 10:00:00, now
     * 10:05:00 and timeInterval 300000 gives an interval equal to the limit, so the result is
     * false. cloudCalendar is not updated here.
     */
    private boolean shouldCheckCloud(long timeInterval) {
        boolean isCheckFangcunCloud = false;
        if (networkConnected) {
            long nowTimeInMillis = System.currentTimeMillis();
            long lastTimeInMillis = cloudCalendar.getTimeInMillis();
            long interval = nowTimeInMillis - lastTimeInMillis;

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", nowTimeInMillis = " + nowTimeInMillis);
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", lastTimeInMillis = " + lastTimeInMillis);
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ",  nowTimeInMillis - lastTimeInMillis = diffTimeInMillis =  " + interval);
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", timeInterval = " + timeInterval);
            }

            if (interval > timeInterval) {
                isCheckFangcunCloud = true;
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", isCheckFangcunCloud = true");
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", isCheckFangcunCloud = false, due to interval is shorter than specified timeInterval");
            }
        } else {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", isCheckFangcunCloud = false, due to data connection is not available now");
        }
        return isCheckFangcunCloud;
    }

    /**
     * Sends a bare message with code msgWhat and replyTo set to the same messenger. Returns true
     * once send succeeds, and false when the messenger is null or send throws RemoteException,
     * which is caught and printed here.
     */
    private boolean sendMessage(Messenger sendMsger, int msgWhat) throws RemoteException {
        if(sendMsger != null) {
            try{
                // Message.obtain reuses a pooled Message. Once it has been sent, it must not be
                // changed or reused.
                Message msg = Message.obtain();
                msg.what = msgWhat;
                msg.replyTo = sendMsger;
                sendMsger.send(msg);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", " +
                            ", send msg from Consumer to Provider = "
                            + msg.what);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*
     * Runs as an Android Service that keeps watch-face state in SharedPreferences and reacts to JSON
     * replies from a server. fangcunHttpPostRequest routes numeric request IDs to per-request senders,
     * and each parse method reads the reply's status, logs it through logResponseStatus, and then
     * applies the data: it binds or clears the user, or passes image lists and watch settings to their
     * handlers. Background selection first tries the user's own images, then a stored show list
     * resolved through DbManager, and finally built-in preset files. Each successful pick writes
     * backgroundImageFileSrc and showTime to settingsPrefs before sending message 205 to
     * consumerMessenger, so the receiver reads committed values.
     */

    /**
     * Acts only on status 0 or 1006 (logged as RegisteredDevice). Any other status is logged and
     * ignored. A missing data field or key makes getString/getLong throw, so the catch block is
     * reached before anything is written.
     */
    private void parseRequestDeviceUserResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            logResponseStatus(status);
            if (status == 0 || status == 1006) {
                // Read before any write, so this is the previously stored user. It lets the code
                // tell a device that was never bound apart from one that has just been unbound.
                String nowUserID = devicePrefs.getString("userID", null);
                JSONObject dataObject = jsonObject.getJSONObject("data");
                String userID = dataObject.getString("userID");
                String fcID = dataObject.getString("fcid");
                long updateTime = dataObject.getLong("updateTime");
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_RequestDeviceUser, data.userID = " + userID + "userID == '0' " + "0".equals(userID));
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_RequestDeviceUser, data.fcID = " + fcID + " fcID == 'null' " + "null".equals(fcID));
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_RequestDeviceUser, data.updateTime = " + updateTime);
                }
                // The server's unbound markers are compared as the literal text "null", not as
                // JSON null. A real userID and fcID are both needed to count as bound.
                if (!"null".equals(userID) && !"null".equals(fcID)) {
                    final SharedPreferences.Editor editor = devicePrefs.edit();
                    editor.putLong("userIDUpdateTime", updateTime);
                    editor.putString("userID", userID);
                    editor.putString("fcID", fcID);
                    // commit() is synchronous, and it must finish before the refresh below,
                    // because updateWatchfaceSettingBackgroundImage reads userID from devicePrefs to
                    // choose the user path over the preset path.
                    editor.commit();
                    onUserBound();
                    messageHandler.obtainMessage(104).sendToTarget();
                    final SharedPreferences.Editor watchfaceEditor = settingsPrefs.edit();
                    // Index 2 is written here, but with a user now bound,
                    // getNextBackgroundImageFromAppPreset clamps any index outside 4–6 to 4. For
                    // example, a direction-0 preset fallback turns this stored 2 into
                    // fc_presetImg0.gif with showTime true.
                    watchfaceEditor.putInt("presetBackgroundImageShowList_index", 2);
                    watchfaceEditor.putBoolean("showTime", true);
                    watchfaceEditor.commit();
                    // Direction 0 asks for a refresh without stepping through the list, so the
                    // newly bound user's images get a first chance before the other sources.
                    updateWatchfaceSettingBackgroundImage(0);
                } else if (nowUserID == null) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_RequestDeviceUser, user has not been bound ");
                } else {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_RequestDeviceUser, user has been unbound ");
                    clearUserInfo();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_RequestDeviceUser jsonObject " + e.getMessage());
        }
    }

    /**
     * Hook run once a newly bound user's userID and fcID are committed, before 104 is posted and
     * the background is refreshed; nothing else needs to happen at that point yet.
     */
    private void onUserBound() {
    }

    /**
     * Returns true as soon as a non-empty show list exists, whatever the DbTask later finds. It
     * returns false when no list was ever recorded (update time 0) or when the list is empty, and
     * the caller then falls back to the presets.
     */
    private boolean getNextBackgroundImageFromFangcunspace(final int direction) {

        long fcImagelistUpdateTime = settingsPrefs.getLong("fcImagelistUpdateTime", 0);
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getNextBackgroundImageFromFangcunspace, fcImagelistUpdateTime=" + fcImagelistUpdateTime);

        if(fcImagelistUpdateTime > 0){
            // The update time doubles as the key name in imageListPrefs, so the list that is
            // read always matches the last recorded list version.
            final ArrayList<String> backgroundImageShowList = getBackgroundImageShowList(Long.toString(fcImagelistUpdateTime));
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getNextBackgroundImageFromFangcunspace, backgroundImageShowList.seize=" + backgroundImageShowList.size());

            if(backgroundImageShowList.size()>0){
                DbManager.getInstance().runTask(new DbTask() {
                    @Override
                    public void execute(SQLiteDatabase db) {

                        // -1 means no entry has been chosen yet. It is read inside the task so the
                        // index used is the one stored when the task runs.
                        int savedIndex = settingsPrefs.getInt("fcBackgroundImageShowList_index", -1);
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getNextBackgroundImageFromFangcunspace, size=" + backgroundImageShowList.size() + ", backgroundImageShowList_index = " + savedIndex);

                        boolean changeIndex = false;
                        int backgroundImageShowList_index = savedIndex;
                        // Makes at most size attempts, stepping the index each time, and stops at
                        // the first entry whose WatchfaceDao record exists and has a non-null file
                        // path. Entries without such a record are skipped. For example, with size
                        // 3, saved index 2 and direction +1, the order tried is 0, 1, 2.
                        for (int i = 0; i < backgroundImageShowList.size(); i++) {
                            if (direction > 0) {
                                // Forward movement wraps from the last entry, or from the unset
                                // -1, to 0.
                                if (backgroundImageShowList_index == -1 || backgroundImageShowList_index >= (backgroundImageShowList.size() - 1)) {
                                    backgroundImageShowList_index = 0;
                                } else {
                                    backgroundImageShowList_index++;
                                }
                            } else if(direction < 0){
                                // Backward movement wraps from 0, or from -1, to size-1. For
                                // example, with size 4 and saved index -1, the first entry tried
                                // is 3.
                                if (backgroundImageShowList_index <= 0) {
                                    backgroundImageShowList_index = backgroundImageShowList.size() - 1;
                                } else {
                                    backgroundImageShowList_index--;
                                }
                            }else{
                                // Direction 0 keeps the current index and only resets it to 0 when
                                // it is unset or past the end, which happens after the list has
                                // shrunk.
                                if (backgroundImageShowList_index == -1 || backgroundImageShowList_index > (backgroundImageShowList.size() - 1)) {
                                    backgroundImageShowList_index = 0;
                                }
                            }

                            String fileNameStr= backgroundImageShowList.get(backgroundImageShowList_index);
                            FileInfo fileInfo = new WatchfaceDao(db, getApplicationContext()).getUserImageFile(fileNameStr);
                            if(fileInfo != null) {
                                String backgroundImageFilePath = fileInfo.getFileSrc();
                                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Find the next background image =" + fileInfo.toString());

                                if(backgroundImageFilePath != null) {
                                    final SharedPreferences.Editor editor = settingsPrefs.edit();
                                    // The shown entry's index is stored, so the next step moves on
                                    // from it.
                                    editor.putInt("fcBackgroundImageShowList_index", backgroundImageShowList_index);
                                    editor.putString("backgroundImageFileSrc", backgroundImageFilePath);
                                    editor.putBoolean("showTime", true);
                                    editor.commit();

                                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getNextBackgroundImageFromFangcunspace direction=" + direction + ", backgroundImageShowList_index=" + savedIndex  + ", backgroundImageFileSrc=" + backgroundImageFilePath);
                                    try {
                                        // Sent only after commit(), so the receiver reads the new
                                        // file path. A RemoteException is printed and does not
                                        // undo the stored choice.
                                        sendMessage(consumerMessenger, 205);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    changeIndex = true;
                                    break;
                                }
                            }
                        }

                        if(!changeIndex){
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Did NOT Find the next background image");
                        }
                    }
                });
                return true;
            }
            // A recorded but empty list resets the index, so a later non-empty list starts again
            // from its first entry.
            final SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putInt("fcBackgroundImageShowList_index", -1);
            editor.commit();
        }

        return false;
    }

    /**
     * Steps through fixed image files in the app's files directory. It always writes a path and a
     * showTime flag and always notifies consumerMessenger, so it is the last fallback and cannot
     * fail to pick something.
     */
    private void getNextBackgroundImageFromAppPreset(int direction) {

        int presetBackgroundImageShowList_index = settingsPrefs.getInt("presetBackgroundImageShowList_index", -1);

        // An unset (-1) index is treated as 0 before stepping. For example, a first call with
        // direction +1 yields index 1.
        if (presetBackgroundImageShowList_index < 0) presetBackgroundImageShowList_index = 0;
        if (direction > 0) {
            presetBackgroundImageShowList_index++;
        } else if(direction < 0){
            presetBackgroundImageShowList_index--;
        }

        String backgroundImageFilePath = null;
        boolean showTime = false;
        File myDirectory = getApplicationContext().getFilesDir();
        String nowUserID = devicePrefs.getString("userID", null);
        // A bound user cycles through presets 4-6, otherwise through the welcome images 0-6
        if(nowUserID != null){
            // For example, index 6 stepped forward gives 7, which resets to 4. An index of 2 left
            // over from binding also becomes 4.
            if(presetBackgroundImageShowList_index < 4 || presetBackgroundImageShowList_index > 6) presetBackgroundImageShowList_index = 4;
        }else{
            // Only the top end wraps here. Stepping back from 0 gives -1, which the default branch
            // of the switch maps back to 0.
            if(presetBackgroundImageShowList_index > 6) presetBackgroundImageShowList_index = 0;
        }

        switch (presetBackgroundImageShowList_index)
        {
            case 0:	backgroundImageFilePath = myDirectory.getPath() + File.separator + "fc_weixinWelcomeP0Img.jpg";	break;
            case 1: backgroundImageFilePath = myDirectory.getPath() + File.separator + "fc_weixinWelcomeP1Img.jpg";	break;
            case 3:	backgroundImageFilePath = myDirectory.getPath() + File.separator + "fc_weixinWelcomeP3Img.jpg";	break;
            // Only the presets 4–6 set showTime true. The welcome and binding images keep it
            // false.
            case 4:	backgroundImageFilePath = myDirectory.getPath() + File.separator + "fc_presetImg0.gif";	showTime = true;	break;
            case 5:	backgroundImageFilePath = myDirectory.getPath() + File.separator + "fc_presetImg2.gif";	showTime = true;	break;
            case 6:	backgroundImageFilePath = myDirectory.getPath() + File.separator + "fc_presetImg1.gif";	showTime = true;	break;
            // Shows the binding QR image only when that file is already present in the files
            // directory. Otherwise a fixed substitute image is used instead.
            case 2:
                File file = new File(myDirectory.getPath(), "fc_BindingQRImg.jpg");
                if(file.exists()){
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Found fc_BindingQRImg.jpg");
                    backgroundImageFilePath = myDirectory.getPath() + File.separator + "fc_BindingQRImg.jpg";
                }else{
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Didn't Find fc_BindingQRImg.jpg");
                    backgroundImageFilePath = myDirectory.getPath() + File.separator + "fc_NoFCdeviceIdP2Img.jpg";
                }
                break;
            // Catches any index the clamps above did not bring into range, such as -1 from
            // stepping backward with no user, and it also rewrites the stored index to 0.
            default:
                presetBackgroundImageShowList_index = 0;
                backgroundImageFilePath = myDirectory.getPath() + File.separator + "fc_weixinWelcomeP0Img.jpg";
                break;
        }

        // The clamped index is written back, so the next call steps from the value actually shown
        // and not from the out-of-range value.
        final SharedPreferences.Editor editor = settingsPrefs.edit();
        editor.putInt("presetBackgroundImageShowList_index", presetBackgroundImageShowList_index);
        editor.putString("backgroundImageFileSrc", backgroundImageFilePath);
        editor.putBoolean("showTime", showTime);
        editor.commit();
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getNextBackgroundImageFromAppPreset direction=" + direction + ", backgroundImageShowList_index=" + presetBackgroundImageShowList_index + ", backgroundImageFileSrc=" + backgroundImageFilePath);
        try {
            sendMessage(consumerMessenger, 205);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for replies where only the status matters. It logs the status and has no other effect.
     * A body that is not JSON, or has no status, is only printed.
     */
    private void parseStatusResponse(String response) {
        try {
            logResponseStatus(new JSONObject(response).getInt("status"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a background source in priority order. With no user bound, only the presets are used.
     * With a user bound, the order is showNextBackgroundImage, then the stored show list, then the
     * presets. The same direction is passed to each source, and the first one that reports success
     * ends the chain.
     */
    private void updateWatchfaceSettingBackgroundImage(int direction) {

        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, updateWatchfaceSetting_BackgroundImage, direction=" + direction);

        String nowUserID = devicePrefs.getString("userID", null);

        if(nowUserID == null){
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, updateWatchfaceSetting_BackgroundImage, nowUserID is null, use the default list");
            getNextBackgroundImageFromAppPreset(direction);
        }else{
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, updateWatchfaceSetting_BackgroundImage, nowUserID already exists, use user imgae list");
            boolean isGotImage = showNextBackgroundImage(direction);
            if(!isGotImage){
                isGotImage = getNextBackgroundImageFromFangcunspace(direction);
                if(!isGotImage){
                    getNextBackgroundImageFromAppPreset(direction);
                }
            }
        }

    }

    /**
     * Passes the whole reply object to handleImageList tagged "user", and only when the status is
     * 0. Other statuses are only logged.
     */
    private void parseUserImageListResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            logResponseStatus(status);
            if (status == 0) {
                handleImageList(jsonObject, "user");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a request ID to the method that sends it. 506 and 512 share requestWatchSettings, and
     * any unlisted ID, such as 510, does nothing.
     */
    private void fangcunHttpPostRequest(int postReqID) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,postReqID =" + postReqID);
        switch (postReqID) {
            case 501:
                requestDeviceRegistration();
                break;
            case 502:
                requestDeviceUser();
                break;
            case 503:
                requestMyPhotos();
                break;
            case 504:
                requestFcPhotos();
                break;
            case 505:
                doRequestCollectSettings();
                break;
            case 506:
            case 512:
                requestWatchSettings();
                break;
            case 507:
                doRequestAnalogWatch();
                break;
            case 508:
                requestPushRegistration();
                break;
            case 509:
                requestDeviceSN();
                break;
            case 511:
                doRequestDigitalWatch();
                break;
            case 513:
                doRequestTextWatch();
                break;
            case 601:
                sendHeartRates();
                break;
            case 602:
                sendPedometers();
                break;
            case 603:
                sendLocations();
                break;
            case 604:
                sendBloodOxygen();
                break;
            case 605:
                sendMotionActivities();
                break;
            default:
                break;
        }
    }

    /**
     * Same flow as parseUserImageListResponse, but tagged "fangcunspace", so handleImageList
     * receives the server-side list and not the user's own images.
     */
    private void parseFangcunspaceImageListResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            logResponseStatus(status);
            if (status == 0) {
                handleImageList(jsonObject, "fangcunspace");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * keyName is the string form of fcImagelistUpdateTime, as passed by
     * getNextBackgroundImageFromFangcunspace. The list is read through getStringListFromPrefs from
     * imageListPrefs.
     */
    private ArrayList<String> getBackgroundImageShowList(String keyName) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getBackgroundImageShowList  KeyName = " + keyName);
        return getStringListFromPrefs(imageListPrefs, keyName);
    }

    /**
     * Mainly logging, but status 1007 (logged as NotFoundDevice) also posts message 109 to
     * messageHandler. That message is posted whether or not debug logging is enabled, so every
     * parse method that calls this can trigger it.
     */
    private void logResponseStatus(int status) {
        if (status == 0) {
            if (Log.isLoggable("FangcunWatchface",Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Status = " + status + ", Fangcun Server Response is Success ");
        } else if (status == 1001) {
            if (Log.isLoggable("FangcunWatchface",Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Status = " + status + ", Fangcun Server Response is Undefined (1001)");
        } else if (status == 1002) {
            if (Log.isLoggable("FangcunWatchface",Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Status = " + status + ", Fangcun Server Response is NoPermission");
        } else if (status == 1003) {
            if (Log.isLoggable("FangcunWatchface",Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Status = " + status + ", Fangcun Server Response is UploadError");
        } else if (status == 1004) {
            if (Log.isLoggable("FangcunWatchface",Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Status = " + status + ", Fangcun Server Response is EmptyParameters");
        } else if (status == 1005) {
            if (Log.isLoggable("FangcunWatchface",Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Status = " + status + ", Fangcun Server Response is SizeOverParameters");
        } else if (status == 1006) {
            if (Log.isLoggable("FangcunWatchface",Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Status = " + status + ", Fangcun Server Response is RegisteredDevice");
        } else if (status == 1007) {
            if (Log.isLoggable("FangcunWatchface",Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Status = " + status + ", Fangcun Server Response is NotFoundDevice");
            messageHandler.obtainMessage(109).sendToTarget();
        } else if (status == 1008) {
            if (Log.isLoggable("FangcunWatchface",Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Status = " + status + ", Fangcun Server Response is UnBoundDevice");
        } else {
            if (Log.isLoggable("FangcunWatchface",Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Status = " + status + ", Fangcun Server Response is UNdefinedStatusCode");
        }
    }

    /**
     * watchType 0 sends message 207, and any other value sends 215. A failed send is printed and
     * logged, and no retry is made.
     */
    private void updateWatchfaceSettingComplications(int watchType) {
        try {
            if (watchType == 0) {
                sendMessage(consumerMessenger, 207);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_COMPLICATION ");
            } else {
                sendMessage(consumerMessenger, 215);
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, sendMessageToConsumerService : MSG_UPDATE_COMPLICATION_AM ");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, updateWatchfaceSetting_Complications sendMessageToConsumerService failed, " + e.getMessage());
        }
    }

    /**
     * Status 0 passes the reply to handleWatchSettings. Status 1008 (logged as UnBoundDevice)
     * clears the local user data, but only if a user had been stored. A device that was never
     * bound returns early and nothing changes.
     */
    private void parseWatchSettingsV2Response(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            logResponseStatus(status);
            if (status == 0) {
                handleWatchSettings(jsonObject);
            } else if (status == 1008) {
                if (devicePrefs.getString("userID", null) == null) {
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_WatchSettingsV2, User has not been bond!!!");
                    return;
                }
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_WatchSettingsV2, User is unbound, CLear local User Data!!!");
                clearUserInfo();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , parseHttpPostRsp_WatchSettings Error = " + e.getMessage());
        }
    }

    /*
     * An Android Service that registers the watch with a cloud HTTP endpoint and turns JSON responses
     * into local watch-face and health-setting data. Each parser reads an integer "status", goes on
     * only when it is 0, and reads the "data" object. Analog and digital faces reduce every image URL
     * to a file name, build FileInfo rows, and queue one DbManager task that writes through
     * WatchfaceDao and then posts messages to messageHandler. Static SharedPreferences hold device
     * identity, registration flags and collection settings for every instance. checkRegistration picks
     * the next step from those preferences, and checkNetworkConnection records reachability in
     * networkConnected and networkType.
     */

    /**
     * Device identity store, read for "fcdevicesn", "deviceid", "isregistered", "userID",
     * "swVersion", "manufacturer", "model" and "buildversion"; it must be assigned before
     * checkRegistration or requestDeviceRegistration runs, or they throw NullPointerException.
     */
    private static SharedPreferences devicePrefs;
    /**
     * Set by checkNetworkConnection: true only when an active network exists and its state is
     * CONNECTED, false in every other case.
     */
    private boolean networkConnected = false;
    /**
     * Starts true, so the first checkRegistration call on a new instance always takes the
     * registration path and clears it; later calls skip registration only while it stays false.
     */
    private boolean forceRegistration = true;


    /**
     * Expects data to hold "analogwatch_id" and four image URLs (index, hour, minute, second).
     * Every key is read before anything is written, so a missing key throws JSONException here and
     * nothing reaches the database.
     */
    private void parseAnalogWatch(String response) {
        JSONObject jsonObject = null;
        try {
            // Malformed text throws JSONException, which the catch at the end only prints, so a
            // bad response is dropped without notification.
            jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            logResponseStatus(status);
            // Any non-zero status stops here after logging, with no database write and no message.
            if (status == 0) {
                JSONObject object = jsonObject.getJSONObject("data");
                // getInt also accepts numeric strings, but a value that cannot become an int
                // throws JSONException.
                int analogWatchID = object.getInt("analogwatch_id");
                String index_img_url = object.getString("index_img_url");
                String hour_img_url = object.getString("hour_img_url");
                String minute_img_url = object.getString("minute_img_url");
                String second_img_url = object.getString("second_img_url");

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface",
                            ".FangcunWatchServiceProvider, parseHttpPostRsp_AnalogWatch, analogWatchID = " + analogWatchID
                                    + ", index_img_url = " + index_img_url + ", hour_img_url = " + hour_img_url
                                    + ", minute_img_url = " + minute_img_url + ", second_img_url = " + second_img_url);
                }

                // The face stores only file names; the matching URLs travel separately in
                // imgFileInfoList so each name stays paired with where it is fetched from.
                AnalogWatchface analogWatchface = new AnalogWatchface();
                analogWatchface.setWatchfaceid(analogWatchID);

                // Four entries in fixed order: index, hour, minute, second. Each one carries the
                // same file name that was set on the face, which keeps the two records in step.
                final ArrayList<FileInfo> imgFileInfoList = new ArrayList<>();

                //For index_img
                FileInfo fileInfo1 = new FileInfo();
                String index_img_file_name = getFileNameFromUrl(index_img_url);
                analogWatchface.setIndexImgName(index_img_file_name);
                // Every component row in this class is given usage 0.
                fileInfo1.setUsage(0);
                fileInfo1.setFileName(index_img_file_name);
                fileInfo1.setUrl(index_img_url);
                imgFileInfoList.add(fileInfo1);

                //For hour_img
                FileInfo fileInfo2 = new FileInfo();
                String hour_img_file_name = getFileNameFromUrl(hour_img_url);
                analogWatchface.setHourhandImgName(hour_img_file_name);
                fileInfo2.setUsage(0);
                fileInfo2.setFileName(hour_img_file_name);
                fileInfo2.setUrl(hour_img_url);
                imgFileInfoList.add(fileInfo2);

                //For minute_img
                FileInfo fileInfo3 = new FileInfo();
                String minute_img_file_name = getFileNameFromUrl(minute_img_url);
                analogWatchface.setMinutehandImgName(minute_img_file_name);
                fileInfo3.setUsage(0);
                fileInfo3.setFileName(minute_img_file_name);
                fileInfo3.setUrl(minute_img_url);
                imgFileInfoList.add(fileInfo3);

                //For second_img
                FileInfo fileInfo4 = new FileInfo();
                String second_img_file_name = getFileNameFromUrl(second_img_url);
                analogWatchface.setSecondhandImgName(second_img_file_name);
                fileInfo4.setUsage(0);
                fileInfo4.setFileName(second_img_file_name);
                fileInfo4.setUrl(second_img_url);
                imgFileInfoList.add(fileInfo4);

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_AnalogWatch, AnalogWatchface  = " + analogWatchface.toString());
                }

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_AnalogWatch, imgFileInfoList = " + imgFileInfoList.toString());
                }

                DbManager manager = DbManager.getInstance();
                // Both inserts and both messages run inside one task, so the messages are posted
                // only after the inserts have returned.
                manager.runTask(new DbTask() {
                    @Override
                    public void execute(SQLiteDatabase sqLiteDatabase) {
                        // Image rows are written before the face row that names them; each
                        // statement opens its own WatchfaceDao over the same SQLiteDatabase.
                        new WatchfaceDao(sqLiteDatabase, getApplicationContext()).batchInsertWatchfaceComponents(imgFileInfoList);


                        new WatchfaceDao(sqLiteDatabase, getApplicationContext()).insertAnalogWatchface(analogWatchface);

                        // 1004 is posted after the component rows, and 1007 after it; the digital
                        // parser posts 1004 then 1008, so 1004 is common to both image-based
                        // faces.
                        messageHandler.obtainMessage(MSG_UPDATE_WATCHFACEIMAGES_DOWNLOAD_LIST).sendToTarget();

                        messageHandler.obtainMessage(MSG_UPDATE_ANALOGWATCHFACE_IMAGES).sendToTarget();
                    }
                });

            }
        } catch (JSONException e) {
            // Exceptions stop at the stack trace, so the caller gets no signal that parsing
            // failed.
            e.printStackTrace();
        }
    }

    // Returns the last path segment of the URL.
    private String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/")).replace("/", "");
    }

    /**
     * Decides among three outcomes: ask for a serial number when none is stored, post 103 or 104
     * when already registered and no re-registration is forced, or send request 501.
     */
    private void checkRegistration() {

        // The serial number is read from "fcdevicesn" here, while requestDeviceRegistration reads
        // "deviceid"; the two keys are separate preference entries.
        String fcDeviceSN = devicePrefs.getString("fcdevicesn", null);
        if (fcDeviceSN == null) {
            // Nothing else runs on this path; no registration request is sent until a serial
            // number is stored.
            requestDeviceSN();
        } else {
            // Both flags default to false or null, so a device without saved values behaves as
            // unregistered with no user.
            boolean isReg = devicePrefs.getBoolean("isregistered", false);
            String uID = devicePrefs.getString("userID", null);

            String swVersion = devicePrefs.getString("swVersion", null);
            // A missing or different stored version, for example null or "3.4.0" against "3.5.0",
            // forces forceRegistration back to true so the device registers again.
            if (swVersion == null || !swVersion.equals("3.5.0")) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Current swVersion changed. Redo device registration. ");
                }
                forceRegistration = true;
            }

            // When forceRegistration is true, it is cleared and control falls through to request 501
            // even if "isregistered" is true; the flag is thus used once per forced pass.
            if (forceRegistration) {
                forceRegistration = false;
            } else {
                // Only when forceRegistration was already false and the device is registered does the
                // method post a message and return without any request.
                if (isReg) {
                    // A registered device with no stored "userID" gets 103; one with a user ID
                    // gets 104.
                    if (uID == null) {
                        messageHandler.obtainMessage(103).sendToTarget();

                    } else {
                        messageHandler.obtainMessage(104).sendToTarget();
                    }
                    return;
                }
            }

            // Reached on a forced pass (forceRegistration was true) or whenever "isregistered" is
            // false.
            fangcunHttpPostRequest(501);
        }
    }

    /**
     * Updates networkConnected and networkType from the active network; everything else in the
     * method is logging.
     */
    private void checkNetworkConnection() {

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

        // Returns null when no network is active, which leads to the else branch that clears
        // networkConnected and sets networkType to -1.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (null != networkInfo) {
            // CONNECTING or DISCONNECTED states leave networkConnected false even though a network
            // object exists.
            networkConnected = networkInfo.getState() == NetworkInfo.State.CONNECTED;
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: " + networkInfo.getTypeName() + ", Type =" + networkInfo.getType());
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: " + networkInfo.getSubtypeName() + ", SubType = " + networkInfo.getSubtype());
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: State = " + networkInfo.getState() + ", detailedState = " + networkInfo.getDetailedState());
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: reason = " + networkInfo.getReason());
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: info = " + networkInfo.getExtraInfo());
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: isNetworkConnected = " + networkConnected);

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: isNetworkConnected = " + networkConnected);
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: " + networkInfo.getTypeName() + ", Type =" + networkInfo.getType());
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: " + networkInfo.getSubtypeName() + ", SubType = " + networkInfo.getSubtype());
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: State = " + networkInfo.getState() + ", detailedState = " + networkInfo.getDetailedState());
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: reason = " + networkInfo.getReason());
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: info = " + networkInfo.getExtraInfo());
            }
            // Holds the ConnectivityManager type constant, or -1 when no network is active, so
            // callers can tell "no network" apart from any real type.
            networkType = networkInfo.getType();

            // The branches differ only in log text; no state changes by network type.
            switch (networkType) {
                case ConnectivityManager.TYPE_MOBILE:
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: " + networkInfo.getTypeName() + " (mobile) data Connection is available now");
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: " + networkInfo.getTypeName() + " Network (WIFI) data Connection is available now");
                    }
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: " + networkInfo.getTypeName() + " Network (Buletooth) data Connection is available now");
                    }
                    break;
                default:
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: " + networkInfo.getTypeName());
                    }
                    break;
            }
        } else {
            // The same defaults as a missing network, so callers read networkConnected false and
            // networkType -1 together.
            networkConnected = false;
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: No data Connection is available now");
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: isNetworkConnected = " + networkConnected);
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: No data Connection is available now");
            }
            networkType = -1;
        }

    }

    /**
     * Expects "digitalWatchID", "position_x", "position_y", "timeformat", twelve image URLs
     * "digit_0" to "digit_9", "digit_colon" and "digit_empty". All are read before any write, so
     * one missing key drops the whole face.
     */
    private void parseDigitalWatch(String response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            logResponseStatus(status);
            if (status == 0) {
                JSONObject object = jsonObject.getJSONObject("data");

                // This key is camel case, unlike the snake-case keys read by parseAnalogWatch; the
                // name must match the response exactly.
                int digitalWatchID = object.getInt("digitalWatchID");
                int position_X = object.getInt("position_x");
                int position_Y = object.getInt("position_y");
                // Kept as the raw string from the response and passed unchanged to setBackground.
                String timeformat = object.getString("timeformat");

                String digit_URL_0 = object.getString("digit_0");
                String digit_img_file_name_0 = getFileNameFromUrl(digit_URL_0);

                String digit_URL_1 = object.getString("digit_1");
                String digit_img_file_name_1 = getFileNameFromUrl(digit_URL_1);

                String digit_URL_2 = object.getString("digit_2");
                String digit_img_file_name_2 = getFileNameFromUrl(digit_URL_2);

                String digit_URL_3 = object.getString("digit_3");
                String digit_img_file_name_3 = getFileNameFromUrl(digit_URL_3);

                String digit_URL_4 = object.getString("digit_4");
                String digit_img_file_name_4 = getFileNameFromUrl(digit_URL_4);

                String digit_URL_5 = object.getString("digit_5");
                String digit_img_file_name_5 = getFileNameFromUrl(digit_URL_5);

                String digit_URL_6 = object.getString("digit_6");
                String digit_img_file_name_6 = getFileNameFromUrl(digit_URL_6);

                String digit_URL_7 = object.getString("digit_7");
                String digit_img_file_name_7 = getFileNameFromUrl(digit_URL_7);

                String digit_URL_8 = object.getString("digit_8");
                String digit_img_file_name_8 = getFileNameFromUrl(digit_URL_8);

                String digit_URL_9 = object.getString("digit_9");
                String digit_img_file_name_9 = getFileNameFromUrl(digit_URL_9);

                String colon_img_url = object.getString("digit_colon");
                String colon_img_file_name = getFileNameFromUrl(colon_img_url);
                String empty_img_url = object.getString("digit_empty");
                String empty_img_file_name = getFileNameFromUrl(empty_img_url);

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_DigitalWatch, digitalWatchID = " + digitalWatchID
                            + ", position_X = " + position_X + ", position_Y = " + position_Y + ", timeformat = " + timeformat
                            + ", digit_0 = " + digit_URL_0 + ", digit_1 = " + digit_URL_1 + ", digit_2 = " + digit_URL_2
                            + ", digit_3 = " + digit_URL_3 + ", digit_4 = " + digit_URL_4 + ", digit_5 = " + digit_URL_5
                            + ", digit_6 = " + digit_URL_6 + ", digit_7 = " + digit_URL_7 + ", digit_8 = " + digit_URL_8
                            + ", digit_9 = " + digit_URL_9 + ", digit_colon = " + colon_img_url + ", digit_empty = " + empty_img_url);
                }

                final DigitalWatchfaceConfig digitalWatchface = new DigitalWatchfaceConfig();
                digitalWatchface.setStyle(digitalWatchID);
                // Stored as a two-element array, x at index 0 and y at index 1.
                digitalWatchface.setPositions(new int[]{position_X, position_Y});
                digitalWatchface.setBackground(timeformat);
                // Twelve names in fixed order: indexes 0 to 9 are the digit images, index 10 the
                // colon, index 11 the empty image. The position in the array is the only thing
                // tying a name to what it shows.
                digitalWatchface.setDigitImgNames(new String[]{digit_img_file_name_0, digit_img_file_name_1, digit_img_file_name_2,
                        digit_img_file_name_3, digit_img_file_name_4, digit_img_file_name_5, digit_img_file_name_6,
                        digit_img_file_name_7, digit_img_file_name_8, digit_img_file_name_9, colon_img_file_name, empty_img_file_name});
                // Built in the same twelve-entry order as the name array, each entry pairing a
                // name with the URL it came from.
                final ArrayList<FileInfo> imgFileInfoList = new ArrayList<>();
                //for digit_URL_0
                FileInfo fileInfo0 = new FileInfo();
                // Same usage value 0 as the analog components.
                fileInfo0.setUsage(0);
                fileInfo0.setFileName(digit_img_file_name_0);
                fileInfo0.setUrl(digit_URL_0);
                imgFileInfoList.add(fileInfo0);

                //for digit_URL_1
                FileInfo fileInfo1 = new FileInfo();
                fileInfo1.setUsage(0);
                fileInfo1.setFileName(digit_img_file_name_1);
                fileInfo1.setUrl(digit_URL_1);
                imgFileInfoList.add(fileInfo1);

                //for digit_URL_2
                FileInfo fileInfo2 = new FileInfo();
                fileInfo2.setUsage(0);
                fileInfo2.setFileName(digit_img_file_name_2);
                fileInfo2.setUrl(digit_URL_2);
                imgFileInfoList.add(fileInfo2);

                //for digit_URL_3
                FileInfo fileInfo3 = new FileInfo();
                fileInfo3.setUsage(0);
                fileInfo3.setFileName(digit_img_file_name_3);
                fileInfo3.setUrl(digit_URL_3);
                imgFileInfoList.add(fileInfo3);

                //for digit_URL_4
                FileInfo fileInfo4 = new FileInfo();
                fileInfo4.setUsage(0);
                fileInfo4.setFileName(digit_img_file_name_4);
                fileInfo4.setUrl(digit_URL_4);
                imgFileInfoList.add(fileInfo4);

                //for digit_URL_5
                FileInfo fileInfo5 = new FileInfo();
                fileInfo5.setUsage(0);
                fileInfo5.setFileName(digit_img_file_name_5);
                fileInfo5.setUrl(digit_URL_5);
                imgFileInfoList.add(fileInfo5);

                //for digit_URL_6
                FileInfo fileInfo6 = new FileInfo();
                fileInfo6.setUsage(0);
                fileInfo6.setFileName(digit_img_file_name_6);
                fileInfo6.setUrl(digit_URL_6);
                imgFileInfoList.add(fileInfo6);

                //for digit_URL_7
                FileInfo fileInfo7 = new FileInfo();
                fileInfo7.setUsage(0);
                fileInfo7.setFileName(digit_img_file_name_7);
                fileInfo7.setUrl(digit_URL_7);
                imgFileInfoList.add(fileInfo7);

                //for digit_URL_8
                FileInfo fileInfo8 = new FileInfo();
                fileInfo8.setUsage(0);
                fileInfo8.setFileName(digit_img_file_name_8);
                fileInfo8.setUrl(digit_URL_8);
                imgFileInfoList.add(fileInfo8);

                //for digit_URL_9
                FileInfo fileInfo9 = new FileInfo();
                fileInfo9.setUsage(0);
                fileInfo9.setFileName(digit_img_file_name_9);
                fileInfo9.setUrl(digit_URL_9);
                imgFileInfoList.add(fileInfo9);

                //for colon
                FileInfo fileInfo10 = new FileInfo();
                fileInfo10.setUsage(0);
                fileInfo10.setFileName(colon_img_file_name);
                fileInfo10.setUrl(colon_img_url);
                imgFileInfoList.add(fileInfo10);

                //for empty
                FileInfo fileInfo11 = new FileInfo();
                fileInfo11.setUsage(0);
                fileInfo11.setFileName(empty_img_file_name);
                fileInfo11.setUrl(empty_img_url);
                imgFileInfoList.add(fileInfo11);

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_DigitalWatch, DigitalWatchface  = " + digitalWatchface.toString());
                }

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_DigitalWatch, DigitalimgFileInfoList = " + imgFileInfoList.toString());
                }

                // The face object and list are both final, so the anonymous task can capture them.
                DbManager manager = DbManager.getInstance();
                manager.runTask(new DbTask() {
                    @Override
                    public void execute(SQLiteDatabase sqLiteDatabase) {
                        // Component rows go in before the digital face row, mirroring the analog
                        // path.
                        new WatchfaceDao(sqLiteDatabase, getApplicationContext()).batchInsertWatchfaceComponents(imgFileInfoList);


                        new WatchfaceDao(sqLiteDatabase, getApplicationContext()).insertDigitalWatchface(digitalWatchface);

                        // 1004 is sent before 1008, and both only after the two inserts return.
                        messageHandler.obtainMessage(MSG_UPDATE_WATCHFACEIMAGES_DOWNLOAD_LIST).sendToTarget();
                        messageHandler.obtainMessage(MSG_UPDATE_DIGITALWATCH_IMAGES).sendToTarget();
                    }
                });
            }
        } catch (JSONException e) {
            // As in the other parsers, the failure is only printed and no message is posted.
            e.printStackTrace();
        }
    }

    /**
     * Logs the stored time, moves the calendar to the current moment, then logs again, so the two
     * log lines show the previous and new values.
     */
    private void refreshCloudCalendar() {

        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, &&& &&& sCloundConnectionCalenar=" + cloudCalendar.getTime().toString());
        }

        // Any earlier value is overwritten; no history of cloud contacts is kept.
        cloudCalendar.setTimeInMillis(System.currentTimeMillis());

        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface",
                    ".FangcunWatchServiceProvider, &&& &&& sCloundConnectionCalenar=" + cloudCalendar.getTime().toString());
        }

    }

    /**
     * Text faces carry only integers and no images, so no FileInfo rows are built and no component
     * insert is queued.
     */
    private void parseTextWatch(String response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            logResponseStatus(status);
            if (status == 0) {
                JSONObject object = jsonObject.getJSONObject("data");
                int textWatchID = object.getInt("textWatchID");
                // Unlike the digital face, position here is a single int taken as is from the
                // response.
                int position = object.getInt("position");
                int line_1 = object.getInt("line_1");
                int line_2 = object.getInt("line_2");
                int line_3 = object.getInt("line_3");

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_TextWatch, textWatchID = " + textWatchID
                            + ", position = " + position + ", line_1 = " + line_1 + ", line_2 = " + line_2
                            + ", line_3 = " + line_3);
                }

                // Final so the DbTask below can capture it.
                final TextWatchface textWatchface = new TextWatchface();
                textWatchface.setWatchfaceId(textWatchID);
                textWatchface.setPosition(position);
                textWatchface.setLine1(line_1);
                textWatchface.setLine2(line_2);
                textWatchface.setLine3(line_3);

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, parseHttpPostRsp_TextWatch, TextWatchface  = " + textWatchface.toString());
                }
                DbManager manager = DbManager.getInstance();
                // One insert, then message 1009; 1004 is not posted for text faces.
                manager.runTask(new DbTask() {
                    @Override
                    public void execute(SQLiteDatabase sqLiteDatabase) {
                        // Runs inside the DbManager task with the database handed in by the
                        // manager.
                        new WatchfaceDao(sqLiteDatabase, getApplicationContext()).insertTextWatchface(textWatchface);

                        messageHandler.obtainMessage(MSG_UPDATE_TEXTWATCH_DATA).sendToTarget();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the device description to the registration endpoint and returns at once; the outcome
     * arrives later through the callback.
     */
    private void requestDeviceRegistration() {

        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestDeviceIDRegistration");
        }

        // Reads "deviceid", not the "fcdevicesn" key that checkRegistration tests.
        String fcDeviceSN = devicePrefs.getString("deviceid", null);

        // An empty string counts as missing, and the method returns without any request or
        // notification.
        if (fcDeviceSN == null || fcDeviceSN.isEmpty()) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, fangcunHttpPostRequest doRequestDeviceIDRegistration Failed due to DeviceID (fcDeviceSN) is NULL");
            }
            return;
        }

        // These three may be null; they are put in the map as they are, without checks.
        String manufacturer = devicePrefs.getString("manufacturer", null);
        String model = devicePrefs.getString("model", null);
        String buildV = devicePrefs.getString("buildversion", null);

        String reqUrl = "https://m.watchservice.example/device/register.do";

        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, deviceID =" + fcDeviceSN + ", model =" + model + ", manufacturer = " + manufacturer + ", buildversion = " + buildV);
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, reqUrl =" + reqUrl);
        }

        // LinkedHashMap keeps insertion order, so parameters are handed to HttpPostRequest in the
        // order written below.
        Map<String, String> rMap = new LinkedHashMap<>();
        rMap.put("deviceID", fcDeviceSN);
        rMap.put("manufacturer", manufacturer);
        rMap.put("model", model);
        rMap.put("buildVersion", buildV);
        rMap.put("swVersion", "3.5.0");
        rMap.put("swChannel", "Ticwear");
        rMap.put("swMarket", "China");
        // "UTF-8" is passed as the charset for the request parameters.
        HttpPostRequest fhr = new HttpPostRequest(reqUrl, rMap, "UTF-8", new ResponseCallback() {

            @Override
            public void onError(Exception e) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, HTTP POST Request failed, Error is " + e.getMessage());
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDeviceIDRegistration HTTP POST Request failed, Error is " + e.getMessage());
            }

            @Override
            public void onSuccess(String response) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, HTTP POST Request Succeeded, RESPONSE  =" + response);
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDeviceIDRegistration HTTP POST Request Succeeded, RESPONSE  =" + response);

                // All handling of the server's answer is delegated here.
                parseRegistrationResponse(response);
            }
        });

        // Nothing is sent until start is called; the callback fires only after this point.
        fhr.start();
    }

    /**
     * Updates the health-collection settings only when the server's "update_time" is newer than
     * the one stored.
     */
    private void parseCollectSettings(String response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            logResponseStatus(status);
            if (status == 0) {
                JSONObject object = jsonObject.getJSONObject("data");
                // Read as an int and written as a long, so stored values stay within int range.
                int update_time = object.getInt("update_time");
                int pedometer_monitor = object.getInt("pedometer_monitor");
                int heartrate_monitor = object.getInt("heartrate_monitor");
                int location_monitor = object.getInt("location_monitor");
                int sleep_monitor = object.getInt("sleep_monitor");

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface",
                            ".FangcunWatchServiceProvider, parseHttpPostRsp_CollectSettings, update_time = " + update_time
                                    + ", pedometer_monitor = " + pedometer_monitor + ", heartrate_monitor = " + heartrate_monitor
                                    + ", location_monitor = " + location_monitor + ", sleep_monitor = " + sleep_monitor);
                }

                // The editor is created on both paths, but nothing is written when the time check
                // fails, because commit is called only in the first branch.
                SharedPreferences.Editor editor = healthSettingsPrefs.edit();

                // The update time is stored as a long below, so it is read back as one.
                long cloudSettingUpdateTime = healthSettingsPrefs.getLong("settingUpdateTime", 0);

                // With nothing stored the default is 0, so any positive update_time is saved.
                // Example: stored 100, response 120 writes all five values; a response of 100 or
                // 90 changes nothing.
                if (update_time > cloudSettingUpdateTime) {
                    editor.putLong("settingUpdateTime", update_time);
                    editor.putInt("pedometer_monitor", pedometer_monitor);
                    editor.putInt("heartrate_monitor", heartrate_monitor);
                    editor.putInt("location_monitor", location_monitor);
                    editor.putInt("sleep_monitor", sleep_monitor);
                    // commit writes synchronously and returns a boolean, which is ignored here;
                    // all five values and the new time land in a single commit.
                    editor.commit();
                } else {
                    // Covers both equal and older update times, since the check is strictly
                    // greater-than.
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, healthSetting UpdateTime is same as current one");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Registers the device with a remote device service over HTTP POST, asks it for users, photos and
     * watch settings, and reads its JSON replies into SharedPreferences. Each request method reads the
     * stored deviceid from devicePrefs and does nothing if it is null or empty. Otherwise it builds an
     * ordered parameter map and passes it, with a ResponseCallback, to HttpPostRequest, and the
     * callback logs the outcome and hands the body to a parse method. The parse methods shown here
     * read an integer status, act only when it is 0, and print any JSONException instead of rethrowing
     * it. Some requests also send a numeric outcome to replyMessenger, and dispatchWatchPartsUpdate
     * compares the current and last watch settings before posting messages to messageHandler.
     */

    private static final String SERVICE_BASE_URL =
            "https://m.dialhub.example/device/";
    private static final String REGITER_PATH = "register.do";
    private static final String USER_PATH = "deviceuser.do";
    private static final String WATCHSETTINGS_REQUEST = "getwatchsettings.do";
    private static final String MYPHOTOS_REQUEST = "getmyphotos.do";
    private static final String FCPHOTOS_REQUEST = "fcphotos.do";
    private static final String PUSHSERVICE_REQUEST = "pushservice.do";



    // HTTP POST requests to the device service
    private void requestDeviceRegistrationWithReply() {
        String deviceID;
        String model;
        String manufacturer;
        String buildversion;

        // Every Log.d call sits behind Log.isLoggable, so the long message strings are built only
        // when DEBUG logging is enabled for TAG. DebugLog.debug calls run without that guard.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestDeviceIDRegistration");
        }
        // Registration depends on the deviceid that parseDeviceSnResponse may have stored. With a
        // null or empty value, no request is made and only a debug line is logged.
        deviceID = devicePrefs.getString("deviceid", null);
        if ((deviceID != null) && !deviceID.isEmpty()) {

            // model, manufacturer and buildversion are read without checks. They may be null if
            // they were never stored, and they then go into the map as null values, which
            // LinkedHashMap accepts.
            model = devicePrefs.getString("model", null);
            manufacturer = devicePrefs.getString("manufacturer", null);
            buildversion = devicePrefs.getString("buildversion", null);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ".FangcunWatchServiceProvider, deviceID =" + deviceID + ", model =" + model + ", manufacturer = " + manufacturer + ", buildversion = " + buildversion);
                Log.d(TAG, ".FangcunWatchServiceProvider, reqUrl =" + SERVICE_BASE_URL + REGITER_PATH);
            }

            // LinkedHashMap iterates in insertion order, so the parameters come out as deviceID,
            // manufacturer, model, buildVersion, in the order they are put.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("deviceID", deviceID);
            params.put("manufacturer", manufacturer);
            params.put("model", model);
            params.put("buildVersion", buildversion);

            // The outcome is handled only inside the callback. This method returns nothing, so
            // callers learn the result through replyMessenger.
            new HttpPostRequest(SERVICE_BASE_URL + REGITER_PATH, params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST Request Succeeded, RESPONSE  =" + response);
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestDeviceIDRegistration HTTP POST Request Succeeded, RESPONSE  =" + response);
                    // Parsing happens before the success code is sent, so whatever
                    // parseRegistrationResponse stores is already in place when the receiver of
                    // code 1 acts on it.
                    parseRegistrationResponse(response);
                    // Report success to the reply messenger
                    try {
                        // A RemoteException from the send is printed and then ignored, so a failed
                        // reply never undoes the registration that was parsed.
                        sendMessage(replyMessenger, 1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, HTTP POST Request failed, Error is " + e.getMessage());
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestDeviceIDRegistration HTTP POST Request failed, Error is " + e.getMessage());

                    // Report failure to the reply messenger
                    try {
                        // The failure path sends code 2 and parses nothing, so no stored
                        // preference is touched when the POST fails.
                        sendMessage(replyMessenger, 2);
                    } catch (RemoteException e2) {
                        e2.printStackTrace();
                    }
                }
            }).start();
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ".FangcunWatchServiceProvider, fangcunHttpPostRequest doRequestDeviceIDRegistration Failed due to DeviceID is NULL");
            }
        }
        return;
    }

    /**
     * Parses a reply whose data object carries a timeID. The timeID is only logged here: nothing
     * is stored or returned.
     */
    private void parseSendHeartratesResponse(String response) {
        JSONObject jsonObject;
        int status;

        try {
            jsonObject = new JSONObject(response);
            // getInt throws JSONException if status is missing or cannot be read as an int. The
            // catch below then skips the rest of the method.
            status = jsonObject.getInt("status");

            // The status is passed to logResponseStatus before the success check, so non-zero
            // statuses reach it too.
            logResponseStatus(status);

            if (status == 0) { //success
                // Reached only when status is 0. If data or timeID is missing, the JSONException
                // is caught, so a reply like {"status":0} logs nothing further.
                int timeID = jsonObject.getJSONObject("data").getInt("timeID");
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, ".FangcunWatchServiceProvider, parseHttpPostRsp_sendHearrates, timeID = " + timeID);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the device user without telling replyMessenger. Compare requestDeviceUserWithReply,
     * which sends the same request but also reports 1 or 2.
     */
    private void requestDeviceUser() {
        String deviceID;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestDeviceUser");
        }

        deviceID = devicePrefs.getString("deviceid", null);
        if ((deviceID != null) && !deviceID.isEmpty()) {

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ".FangcunWatchServiceProvider, deviceID =" + deviceID);
                Log.d(TAG, ".FangcunWatchServiceProvider, reqUrl =" + SERVICE_BASE_URL + USER_PATH);
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("deviceID", deviceID);

            new HttpPostRequest(SERVICE_BASE_URL + USER_PATH, params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, doRequestDeviceUser HTTP POST Request Succeeded, RESPONSE  =" + response);
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestDeviceUser HTTP POST Request Succeeded, RESPONSE  =" + response);
                    // The body goes to parseRequestDeviceUserResponse. A failed POST is only logged, with
                    // no retry and no notice to any caller.
                    parseRequestDeviceUserResponse(response);
                }

                @Override
                public void onError(Exception e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, doRequestDeviceUser HTTP POST Request failed, Error is " + e.getMessage());
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestDeviceUser HTTP POST Request failed, Error is " + e.getMessage());
                }
            }).start();
        }
    }


    /**
     * Parses a reply with the same shape as the heartrate reply: a status, then data.timeID on
     * success. The timeID is logged only.
     */
    private void parseSendPedometersResponse(String response) {
        JSONObject jsonObject;
        int status;

        try {
            jsonObject = new JSONObject(response);
            status = jsonObject.getInt("status");

            logResponseStatus(status);
            // Any non-zero status ends the method after logResponseStatus, without reading data.
            if (status == 0) { //success
                int timeID = jsonObject.getJSONObject("data").getInt("timeID");
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, ".FangcunWatchServiceProvider, parseHttpPostRsp_sendPedometers, timeID = " + timeID);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same USER_PATH request as requestDeviceUser, but also reports the outcome to
     * replyMessenger. With no usable deviceid, neither code is sent, so the receiver gets no reply
     * at all.
     */
    private void requestDeviceUserWithReply() {
        String deviceID;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestDeviceUser");
        }
        deviceID = devicePrefs.getString("deviceid", null);
        if ((deviceID != null) && !deviceID.isEmpty()) {

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ".FangcunWatchServiceProvider, deviceID =" + deviceID);
                Log.d(TAG, ".FangcunWatchServiceProvider, reqUrl =" + SERVICE_BASE_URL + USER_PATH);
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("deviceID", deviceID);

            new HttpPostRequest(SERVICE_BASE_URL + USER_PATH, params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, doRequestDeviceUser HTTP POST Request Succeeded, RESPONSE  =" + response);
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestDeviceUser HTTP POST Request Succeeded, RESPONSE  =" + response);
                    parseRequestDeviceUserResponse(response);
                    // Report success to the reply messenger
                    try {
                        // Sent after parseRequestDeviceUserResponse returns, so the parsed user data is
                        // handled before the success notice.
                        sendMessage(replyMessenger, 1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, doRequestDeviceUser HTTP POST Request failed, Error is " + e.getMessage());
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestDeviceUser HTTP POST Request failed, Error is " + e.getMessage());

                    // Report failure to the reply messenger
                    try {
                        sendMessage(replyMessenger, 2);
                    } catch (RemoteException e2) {
                        e2.printStackTrace();
                    }
                }
            }).start();
        }
    }

 /**
  * Parses a reply with the same shape as the heartrate and pedometer replies. On status 0 it logs
  * data.timeID, and on any other status it only passes the status to logResponseStatus.
  */
 private void parseSendLocationsResponse(String response) {
        JSONObject jsonObject;
        int status;

        try {
            jsonObject = new JSONObject(response);
            status = jsonObject.getInt("status");

            logResponseStatus(status);
            if (status == 0) { //success
                int timeID = jsonObject.getJSONObject("data").getInt("timeID");
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, ".FangcunWatchServiceProvider, parseHttpPostRsp_sendLocations, timeID = " + timeID);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the push token and push server with the service. Three stored values are needed:
     * deviceid, push_token and push_server.
     */
    private void requestPushRegistration() {

        String deviceID;
        String pushID;
        String pushServer;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestPushIDRegistration");
        }
        deviceID = devicePrefs.getString("deviceid", null);
        if ((deviceID != null) && !deviceID.isEmpty()) {

            pushID = devicePrefs.getString("push_token", null);
            pushServer = devicePrefs.getString("push_server", null);
            // Only null is rejected here. An empty push_token or push_server still passes this
            // check and is sent, unlike deviceid, where an empty string stops the request.
            if ((pushID != null) && (pushServer != null)) {

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, ".FangcunWatchServiceProvider, deviceID =" + deviceID + ", pushID =" + pushID + ", pushServer = " + pushServer);
                    Log.d(TAG, ".FangcunWatchServiceProvider, reqUrl =" + SERVICE_BASE_URL + PUSHSERVICE_REQUEST);
                }

                Map<String, String> params = new LinkedHashMap<>();
                params.put("deviceID", deviceID);
                params.put("pushToken", pushID);
                params.put("pushServer", pushServer);

                // The parameters go out in the order deviceID, pushToken, pushServer, and the
                // reply is passed only to parseStatusResponse, with nothing sent to
                // replyMessenger.
                new HttpPostRequest(SERVICE_BASE_URL + PUSHSERVICE_REQUEST, params, "UTF-8", new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, ".FangcunWatchServiceProvider, doRequestPushIDRegistration HTTP POST Request Succeeded, RESPONSE  =" + response);
                        }
                        DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestPushIDRegistration HTTP POST Request Succeeded, RESPONSE  =" + response);
                        parseStatusResponse(response);
                    }

                    @Override
                    public void onError(Exception e) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, ".FangcunWatchServiceProvider, doRequestPushIDRegistration HTTP POST Request failed, Error is " + e.getMessage());
                        }
                        DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestPushIDRegistration HTTP POST Request failed, Error is " + e.getMessage());
                    }
                }).start();
            } else {
                // This log covers only a missing token or server. A missing deviceid leaves the
                // method without any log line.
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, ".FangcunWatchServiceProvider, fangcunHttpPostRequest doRequestPushIDRegistration Failed due to PushID or PushServerType is NULL");
                }
            }
        }
    }

    /**
     * Handles the device serial number reply. On status 0 it stores fcdevicesn, uses it as the
     * deviceid if none exists yet, and then calls checkRegistration.
     */
    private void parseDeviceSnResponse(String response) {
        JSONObject jsonObject;
        int status;
        String FcDeviceSN;

        try {
            jsonObject = new JSONObject(response);
            status = jsonObject.getInt("status");

            logResponseStatus(status);

            if (status == 0) { //success
                // getJSONObject and getString throw if data or fcdevicesn is absent. The catch
                // then skips storing and skips checkRegistration.
                FcDeviceSN = jsonObject.getJSONObject("data").getString("fcdevicesn");

                SharedPreferences.Editor editor = devicePrefs.edit();
                editor.putString("fcdevicesn", FcDeviceSN);
                // commit writes synchronously, so the serial is saved before deviceid is read just
                // below. Its boolean result is ignored.
                editor.commit();

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, ".FangcunWatchServiceProvider, parseHttpPostRsp_getFangcunDeviceSN, data.fcdeviceSN = " + FcDeviceSN);
                }

                // Without a stored device ID, store this device's build info and use the serial number as its ID
                String deviceID = devicePrefs.getString("deviceid", null);
                // Runs only when no deviceid is stored yet. An existing deviceid, and the model,
                // manufacturer and buildversion stored with it, are kept as they are.
                if ((deviceID == null) || deviceID.isEmpty()) {
                    String model = Build.MODEL;
                    String manufacturer = Build.MANUFACTURER;
                    String buildversion = Build.VERSION.RELEASE;

                    SharedPreferences.Editor editor2 = devicePrefs.edit();
                    editor2.putString("model", model);
                    editor2.putString("manufacturer", manufacturer);
                    editor2.putString("buildversion", buildversion);
                    // The serial becomes the deviceid that every request method checks. For
                    // example, with no stored id and a reply whose fcdevicesn is "A1", later
                    // requests send deviceID "A1".
                    editor2.putString("deviceid", FcDeviceSN);
                    editor2.commit();
                }

                // Called after both commits, so anything it reads from devicePrefs already sees
                // fcdevicesn and any deviceid that was just written.
                checkRegistration();
            }
        } catch (JSONException e) {
            // On a parse failure nothing is written and checkRegistration is not called.
            e.printStackTrace();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ".FangcunWatchServiceProvider, parseHttpPostRsp_RequestDeviceUser jsonObject " + e.getMessage());
            }
        }
    }

    /**
     * Requests the device's own photos with only deviceID as a parameter. The reply is handed to
     * parseUserImageListResponse.
     */
    private void requestMyPhotos() {
        String deviceID;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestMyPhotos");
        }

        deviceID = devicePrefs.getString("deviceid", null);
        if ((deviceID != null) && !deviceID.isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ".FangcunWatchServiceProvider, deviceID =" + deviceID);
                Log.d(TAG, ".FangcunWatchServiceProvider, reqUrl =" + SERVICE_BASE_URL + MYPHOTOS_REQUEST);
            }

            Map<String, String> params = new LinkedHashMap<>();
            params.put("deviceID", deviceID);

            new HttpPostRequest(SERVICE_BASE_URL + MYPHOTOS_REQUEST, params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, doRequestMyPhotos HTTP POST Request Succeeded, RESPONSE  =" + response);
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestMyPhotos HTTP POST Request Succeeded, RESPONSE  =" + response);
                    // Failures in the callback below are only logged, so a caller has no way to
                    // tell that the photo list was not refreshed.
                    parseUserImageListResponse(response);
                }

                @Override
                public void onError(Exception e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, doRequestMyPhotos HTTP POST Request failed, Error is " + e.getMessage());
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestMyPhotos HTTP POST Request failed, Error is " + e.getMessage());
                }
            }).start();
        }
    }

    /**
     * Requests the FC photo list with only deviceID, and routes the reply to
     * parseFangcunspaceImageListResponse.
     */
    private void requestFcPhotos() {
        String deviceID;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestFCPhotos");
        }

        deviceID = devicePrefs.getString("deviceid", null);
        if ((deviceID != null) && !deviceID.isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ".FangcunWatchServiceProvider, deviceID =" + deviceID);
                Log.d(TAG, ".FangcunWatchServiceProvider, reqUrl =" + SERVICE_BASE_URL + FCPHOTOS_REQUEST);
            }

            Map<String, String> params = new LinkedHashMap<>();
            params.put("deviceID", deviceID);

            new HttpPostRequest(SERVICE_BASE_URL + FCPHOTOS_REQUEST, params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, doRequestFCPhotos HTTP POST Request Succeeded, RESPONSE  =" + response);
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestFCPhotos HTTP POST Request Succeeded, RESPONSE  =" + response);
                    // Parsing runs inside the callback. Anything it updates changes only after the
                    // POST has succeeded.
                    parseFangcunspaceImageListResponse(response);
                }

                @Override
                public void onError(Exception e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, doRequestFCPhotos HTTP POST Request failed, Error is " + e.getMessage());
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestFCPhotos HTTP POST Request failed, Error is " + e.getMessage());
                }
            }).start();
        }
    }

    /**
     * Fetches the watch settings for the stored deviceid and hands the reply to
     * parseWatchSettingsV2Response.
     */
    private void requestWatchSettings() {
        String deviceID;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestWatchSettingsV2");
        }

        deviceID = devicePrefs.getString("deviceid", null);
        if ((deviceID != null) && !deviceID.isEmpty()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, ".FangcunWatchServiceProvider, deviceID =" + deviceID);
                Log.d(TAG, ".FangcunWatchServiceProvider, reqUrl =" + SERVICE_BASE_URL + WATCHSETTINGS_REQUEST);
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("deviceID", deviceID);

            new HttpPostRequest(SERVICE_BASE_URL + WATCHSETTINGS_REQUEST, params, "UTF-8", new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, doRequestWatchSettings HTTP POST Request Succeeded, RESPONSE  =" + response);
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestWatchSettings HTTP POST Request Succeeded, RESPONSE  =" + response);
                    // Any settings that parseWatchSettingsV2Response writes to preferences are what
                    // dispatchWatchPartsUpdate later compares against the last-used values.
                    parseWatchSettingsV2Response(response);
                }

                @Override
                public void onError(Exception e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, doRequestWatchSettings HTTP POST Request failed, Error is " + e.getMessage());
                    }
                    DebugLog.debug(TAG, ".FangcunWatchServiceProvider, doRequestWatchSettings HTTP POST Request failed, Error is " + e.getMessage());
                }
            }).start();
        }
    }

    /**
     * Makes no HTTP call. It needs a non-empty deviceid, then reads the current and last watch
     * face and mode for two groups of settings and posts one message for each group whose values
     * changed.
     */
    private void dispatchWatchPartsUpdate() {
        String deviceID;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestWatchParts");
        }

        deviceID = devicePrefs.getString("deviceid", null);
        if ((deviceID != null) && !deviceID.isEmpty()) {
            // All four reads default to -1. If none of the keys is stored, current and last are
            // equal and nothing is posted. If watchMode is 1 but lastWatchMode is missing, they
            // differ and a message is posted.
            int watchfaceID = settingsPrefs.getInt("watchfaceID", -1);
            int watchMode = settingsPrefs.getInt("watchMode", -1);
            int lastWatchfaceID = settingsPrefs.getInt("lastWatchfaceID", -1);
            int lastWatchMode = settingsPrefs.getInt("lastWatchMode", -1);

            // Notify the handler only when the watch face or mode changed
            if ((watchMode != lastWatchMode) || (watchfaceID != lastWatchfaceID)) {
                // Only modes 1, 2 and 3 post anything. For example, with watchMode 2 and the face
                // changed from 4 to 5, message 107 is posted, while a changed mode of 0 or -1
                // posts nothing.
                switch (watchMode) {
                    case 1:
                        messageHandler.obtainMessage(106).sendToTarget();
                        break;
                    case 2:
                        messageHandler.obtainMessage(107).sendToTarget();
                        break;
                    case 3:
                        messageHandler.obtainMessage(108).sendToTarget();
                        break;
                }
            }

            // The am group is checked independently of the first group, so a single call can post
            // two messages, one from each switch.
            int amwatchfaceID = settingsPrefs.getInt("amWatchfaceID", -1);
            int amWatchMode = settingsPrefs.getInt("amWatchMode", -1);
            int lastamWatchfaceID = settingsPrefs.getInt("lastAmWatchfaceID", -1);
            int lastamWatchMode = settingsPrefs.getInt("lastAmWatchMode", -1);

            // This method never writes the last* keys, so while current and last differ, every
            // call posts the same message again.
            if ((amWatchMode != lastamWatchMode) || (amwatchfaceID != lastamWatchfaceID)) {
                switch (amWatchMode) {
                    case 1:
                        messageHandler.obtainMessage(111).sendToTarget();
                        break;
                    case 2:
                        messageHandler.obtainMessage(112).sendToTarget();
                        break;
                    case 3:
                        messageHandler.obtainMessage(113).sendToTarget();
                        break;
                }
            }
        }
    }


    /*
     * Runs as a bound Android service that looks up a device's watch-face settings on a server and
     * downloads files for it. onCreate opens several private SharedPreferences files into static
     * fields and initialises DbManager, and onBind returns the binder of serviceMessenger. Each
     * doRequest* method reads the device id from devicePrefs and a watch-face id and mode from
     * settingsPrefs, returns early unless the mode matches, then posts a form body and passes a
     * successful response to a parse method. FileDownloader threads fetch a FileInfo's URL into
     * app-private storage and always report back through messageHandler with message 1000. The request
     * methods depend on onCreate having run, because the static preference fields are only assigned
     * there.
     */
    /**
     * Posts only the device id and does not check a watch mode, so it sends whenever a device id
     * is stored.
     */
    private void doRequestCollectSettings() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestCollectSettings");
        }
        // A missing key gives null and a stored empty string gives "". In both cases the method
        // returns silently and sends no request.
        String deviceId = devicePrefs.getString("deviceid", null);

        if(deviceId == null || deviceId.isEmpty()) {
            return;
        }
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, deviceID ="+deviceId);
        }

        String reqUrl = "https://m.watchcloud.example/device/collectsettings.do";
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, reqUrl ="+reqUrl);
        }


        StringBuffer bf = new StringBuffer();
        // The body is a single form field. For a device id "d1" it is "deviceID=d1".
        bf.append("deviceID=").append(deviceId);
        // The body buffer, the charset name "UTF-8" and the callback are all handed to
        // HttpPostRequest, which performs the post.
        HttpPostRequest httpPostRequest = new HttpPostRequest(reqUrl, bf, "UTF-8", new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                 if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                     Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, HTTP POST Request Succeeded, RESPONSE  =" + response);
                }
                // The raw response string goes straight to parseCollectSettings with no check on
                // its content.
                parseCollectSettings(response);
            }
            @Override
            public void onError(Exception exception) {
                 if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                     Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, HTTP POST Request failed, Error is " + exception.getMessage());
                }
            }
        });
        httpPostRequest.start();

    }
    /**
     * Sends the current watch-face id for analog mode. Compare doRequestAmAnalogWatch, which reads
     * the "am" keys instead.
     */
    private void doRequestAnalogWatch() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestAnalogWatch");
        }
        String deviceId = devicePrefs.getString("deviceid", null);

        if(deviceId == null || deviceId.isEmpty()) {
            return;
        }
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, deviceID ="+deviceId);
        }

        String reqUrl = "https://m.watchcloud.example/device/getanalogwatch.do";
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, reqUrl ="+reqUrl);
        }

        // Both keys default to -1 when absent. A missing mode fails the check below, so nothing is
        // sent. A stored mode of 1 with no face id would post analogWatchID=-1.
        int analogWatchID = settingsPrefs.getInt("watchfaceID", -1);
        int watchMode = settingsPrefs.getInt("watchMode", -1);

        // 1 = analog watch mode
        if(1 != watchMode) {
            return;
        }
        StringBuffer bf = new StringBuffer();
        // Two fields joined by "&". With device id "d1" and face id 5 the body is
        // "deviceID=d1&analogWatchID=5".
        bf.append("deviceID=").append(deviceId).append("&");
        bf.append("analogWatchID=").append(analogWatchID);
        HttpPostRequest httpPostRequest = new HttpPostRequest(reqUrl, bf, "UTF-8", new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAnalogWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                }
                // Log.d only writes when the tag is loggable at DEBUG, but this DebugLog.debug
                // call runs on every successful response.
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAnalogWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                parseAnalogWatch(response);
            }
            @Override
            public void onError(Exception exception) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAnalogWatch HTTP POST Request failed, Error is " + exception.getMessage());
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAnalogWatch HTTP POST Request failed, Error is " + exception.getMessage());
            }
        });
        httpPostRequest.start();

    }

    /**
     * Uses the same endpoint, the same analogWatchID field name and the same parseAnalogWatch
     * handler as doRequestAnalogWatch. The only difference is that the id and mode come from the
     * amWatchfaceID and amWatchMode keys.
     */
    private void doRequestAmAnalogWatch() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestAmAnalogWatch");
        }
        String deviceId = devicePrefs.getString("deviceid", null);

        if(deviceId == null || deviceId.isEmpty()) {
            return;
        }
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, deviceID ="+deviceId);
        }

        String reqUrl = "https://m.watchcloud.example/device/getanalogwatch.do";
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, reqUrl ="+reqUrl);
        }

        // The defaults of -1 behave as in the non-am methods. An absent amWatchMode fails the mode
        // check, so no request is sent.
        int amAnalogWatchID = settingsPrefs.getInt("amWatchfaceID", -1);
        int amWatchMode = settingsPrefs.getInt("amWatchMode", -1);

        // Mode 1 means analog here as well, matching the value doRequestAnalogWatch checks against
        // watchMode.
        if(1 != amWatchMode) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDigitalWatch failed due to wrong watchmode, " + amWatchMode);
            }
            return;
        }
        StringBuffer bf = new StringBuffer();
        bf.append("deviceID=").append(deviceId).append("&");
        bf.append("analogWatchID=").append(amAnalogWatchID);
        HttpPostRequest httpPostRequest = new HttpPostRequest(reqUrl, bf, "UTF-8", new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAnalogWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAnalogWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                parseAnalogWatch(response);
            }
            @Override
            public void onError(Exception exception) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAnalogWatch HTTP POST Request failed, Error is " + exception.getMessage());
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAnalogWatch HTTP POST Request failed, Error is " + exception.getMessage());
            }
        });
        httpPostRequest.start();

    }

    /**
     * Posts the face id for digital mode to a separate endpoint, under the field name
     * digitalWatchID, and hands the reply to parseDigitalWatch.
     */
    private void doRequestDigitalWatch() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestDigitalWatch");
        }
        String deviceId = devicePrefs.getString("deviceid", null);

        if(deviceId == null || deviceId.isEmpty()) {
            return;
        }
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, deviceID ="+deviceId);
        }

        String reqUrl = "https://m.watchcloud.example/device/digitalwatch.do";
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, reqUrl ="+reqUrl);
        }

        // The watchfaceID key is shared with the analog and text requests. Its meaning depends on
        // watchMode, and each of the three methods accepts a different mode (1, 2 or 3), so at
        // most one of them sends for any stored mode.
        int digitalWatchId = settingsPrefs.getInt("watchfaceID", -1);
        int watchMode = settingsPrefs.getInt("watchMode", -1);

        // 2 = digital watch mode
        if(2 != watchMode) {

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDigitalWatch failed due to wrong watchmode ID, " + digitalWatchId);
            }
            return;
        }
        StringBuffer bf = new StringBuffer();
        bf.append("deviceID=").append(deviceId).append("&");
        // With device id "d1" and face id 12 the body is "deviceID=d1&digitalWatchID=12".
        bf.append("digitalWatchID=").append(digitalWatchId);
        HttpPostRequest httpPostRequest = new HttpPostRequest(reqUrl, bf, "UTF-8", new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDigitalWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDigitalWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                parseDigitalWatch(response);
            }
            @Override
            public void onError(Exception exception) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDigitalWatch HTTP POST Request failed, Error is " + exception.getMessage());
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDigitalWatch HTTP POST Request failed, Error is " + exception.getMessage());
            }
        });
        httpPostRequest.start();

    }

    /**
     * The am counterpart of doRequestDigitalWatch, written like doRequestAmAnalogWatch: it sends
     * when amWatchMode is 2, with the id from amWatchfaceID, and shares parseDigitalWatch.
     */
    private void doRequestAmDigitalWatch() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestAmDigitalWatch");
        }
        String deviceId = devicePrefs.getString("deviceid", null);

        if(deviceId == null || deviceId.isEmpty()) {
            return;
        }
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, deviceID ="+deviceId);
        }

        String reqUrl = "https://m.watchcloud.example/device/digitalwatch.do";
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, reqUrl ="+reqUrl);
        }

        int digitalWatchId = settingsPrefs.getInt("amWatchfaceID", -1);
        int amWatchMode = settingsPrefs.getInt("amWatchMode", -1);

        // 2 = digital watch mode
        if(2 != amWatchMode) {

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAmDigitalWatch failed due to wrong watchmode ID, " + digitalWatchId);
            }
            return;
        }
        StringBuffer bf = new StringBuffer();
        bf.append("deviceID=").append(deviceId).append("&");
        bf.append("digitalWatchID=").append(digitalWatchId);
        HttpPostRequest httpPostRequest = new HttpPostRequest(reqUrl, bf, "UTF-8", new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAmDigitalWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAmDigitalWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                parseDigitalWatch(response);
            }
            @Override
            public void onError(Exception exception) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAmDigitalWatch HTTP POST Request failed, Error is " + exception.getMessage());
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestAmDigitalWatch HTTP POST Request failed, Error is " + exception.getMessage());
            }
        });
        httpPostRequest.start();

    }

    /**
     * The am counterpart of doRequestTextWatch. It sends when amWatchMode is 3, uses the id from
     * amWatchfaceID under the textWatchID field, and shares the endpoint and parseTextWatch with
     * the non-am method.
     */
    private void doRequestAmTextWatch() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestTextWatch");
        }
        String deviceId = devicePrefs.getString("deviceid", null);

        if(deviceId == null || deviceId.isEmpty()) {
            return;
        }
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, deviceID ="+deviceId);
        }

        String reqUrl = "https://m.watchcloud.example/device/textwatch.do";
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, reqUrl ="+reqUrl);
        }

        int amTextWatchID = settingsPrefs.getInt("amWatchfaceID", -1);
        int amWatchMode = settingsPrefs.getInt("amWatchMode", -1);

        // Any value other than 3, including the -1 default, ends the method after an optional
        // debug log.
        if(3 != amWatchMode) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDigitalWatch failed due to wrong watchmode, " + amWatchMode);
            }
            return;
        }
        StringBuffer bf = new StringBuffer();
        bf.append("deviceID=").append(deviceId).append("&");
        bf.append("textWatchID=").append(amTextWatchID);
        HttpPostRequest httpPostRequest = new HttpPostRequest(reqUrl, bf, "UTF-8", new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestTextWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestTextWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                parseTextWatch(response);
            }
            @Override
            public void onError(Exception exception) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestTextWatch HTTP POST Request failed, Error is " + exception.getMessage());
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestTextWatch HTTP POST Request failed, Error is " + exception.getMessage());
            }
        });
        httpPostRequest.start();

    }

    /**
     * Posts the face id for text mode, when watchMode is 3, and passes the reply to
     * parseTextWatch.
     */
    private void doRequestTextWatch() {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , fangcunHttpPostRequest ,doRequestTextWatch");
        }
        String deviceId = devicePrefs.getString("deviceid", null);

        if(deviceId == null || deviceId.isEmpty()) {
            return;
        }
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, deviceID ="+deviceId);
        }

        String reqUrl = "https://m.watchcloud.example/device/textwatch.do";
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, reqUrl ="+reqUrl);
        }

        // The value comes from the same watchfaceID key the analog and digital requests read. It
        // is only used when the mode check below passes.
        int textWatchId = settingsPrefs.getInt("watchfaceID", -1);
        int watchMode = settingsPrefs.getInt("watchMode", -1);

        // 3 = text watch mode
        if(3 != watchMode) {

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestTextWatch failed due to wrong watchmode ID, " + textWatchId);
            }
            return;
        }
        StringBuffer bf = new StringBuffer();
        bf.append("deviceID=").append(deviceId).append("&");
        // With device id "d1" and face id 7 the body is "deviceID=d1&textWatchID=7".
        bf.append("textWatchID=").append(textWatchId);
        HttpPostRequest httpPostRequest = new HttpPostRequest(reqUrl, bf, "UTF-8", new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestTextWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestTextWatch HTTP POST Request Succeeded, RESPONSE  =" + response);
                parseTextWatch(response);
            }
            @Override
            public void onError(Exception exception) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestTextWatch HTTP POST Request failed, Error is " + exception.getMessage());
                }
                DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestTextWatch HTTP POST Request failed, Error is " + exception.getMessage());
            }
        });
        httpPostRequest.start();

    }


    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , onBind");
        }
        return serviceMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, , onCreate");
        }
        settingsPrefs = getSharedPreferences("fc_settings", MODE_PRIVATE);
        devicePrefs = getSharedPreferences("fc_deviceinfo", MODE_PRIVATE);
        healthSettingsPrefs = getSharedPreferences("fc_healthsettings", MODE_PRIVATE);
        imageListPrefs = getSharedPreferences("fc_imageshowlist", MODE_PRIVATE);
        analogPrefs = getSharedPreferences("fc_analogwatch", MODE_PRIVATE);
        digitalWatchPrefs = getSharedPreferences("fc_digitalwatch", MODE_PRIVATE);
        textWatchPrefs = getSharedPreferences("fc_textwatch", MODE_PRIVATE);

        amAnalogWatchPrefs = getSharedPreferences("fc_am_analogwatch", MODE_PRIVATE);
        amDigitalWatchPrefs = getSharedPreferences("fc_am_digitalwatch", MODE_PRIVATE);
        amTextWatchPrefs = getSharedPreferences("fc_am_textwatch", MODE_PRIVATE);

        // 初始化DbManager
        // DbManager receives a DbHelper built on the application context, not the
        // service instance itself.
        DbManager.initializeInstance(new DbHelper(getApplicationContext()));
    }

    @Override
    public void onDestroy() {
        // Calls super.onDestroy first, then unregisterReceivers.
        super.onDestroy();
        unregisterReceivers();
    }


    /**
     * Runs one HTTP GET per FileInfo on its own thread. It writes the body to the app's files
     * directory under fileInfo.getFileName(), records the length and path on the same FileInfo
     * object, and finally posts that object to messageHandler.
     */
    class FileDownloader extends Thread {

        /**
         * This object is mutated during run() and then sent as the message payload, so the
         * receiver reads the results from the FileInfo itself.
         */
        private FileInfo fileInfo;

        public FileDownloader(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }

        @Override
        public void run() {

            HttpURLConnection httpURLConnection = null;
            FileOutputStream os = null;
            InputStream inputStream = null;
            try {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, start to download"+fileInfo.getUrl());
                }
                // A malformed URL string throws MalformedURLException here, and the catch below
                // sets the length to 0.
                URL url = new URL(fileInfo.getUrl());
                // 连接
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // Only the connect phase is bounded, at 15 * 1000 = 15000 ms.
                httpURLConnection.setConnectTimeout(15 * 1000);
                httpURLConnection.setRequestMethod("GET"); // 设置请求方法

                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    // getResponseCode sends the request and caches the status, so the second call
                    // in the if below reuses the same code.
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getResponseCode="+httpURLConnection.getResponseCode());
                }
                // 判断请求是否成功
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    // getContentLength returns -1 when the server sends no length. That -1 is
                    // stored on fileInfo and the body is still written; only an empty body (0)
                    // writes no file and leaves fileSrc unset.
                    int length = httpURLConnection.getContentLength();// 获取文件大小
                    fileInfo.setLength(length);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Length="+length);
                    }
                    if (length != 0) {
                        // openFileOutput in MODE_PRIVATE replaces any existing file of the same
                        // name in the app's files directory.
                        os = openFileOutput(fileInfo.getFileName(), MODE_PRIVATE);
                        inputStream = httpURLConnection.getInputStream();
                        int hasRead = 0;
                        // The loop copies in 4096-byte chunks until read returns -1, writing only
                        // hasRead bytes each time because the last chunk can be short. A
                        // 10000-byte body is written as 4096, 4096 and 1808.
                        byte[] buf = new byte[1024 * 4];
                        while (-1 !=(hasRead = inputStream.read(buf))) {
                            os.write(buf, 0, hasRead);
                        }

                        File appDir = getApplicationContext().getFilesDir();
                        // The path is rebuilt from getFilesDir because that is where
                        // openFileOutput places the file. fileSrc is set only on this success
                        // path.
                        File img = new File(appDir, fileInfo.getFileName());

                        fileInfo.setFileSrc(img.getAbsolutePath());
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                            Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, downloadFileInfo AbsolutePath =" + img.getAbsolutePath());
                        }

                    }
                }

            } catch (MalformedURLException e) {
                // A failure is marked by setting the length to 0, which differs from the -1 stored
                // when the server gives no length.
                e.printStackTrace();
                fileInfo.setLength(0L);
            } catch (IOException e) {
                e.printStackTrace();
                fileInfo.setLength(0L);
            } finally {
                // The finally block runs on success, on a non-OK status and after an exception, so
                // cleanup and the completion message happen on every path.
                if (httpURLConnection != null) {
                    try {
                        httpURLConnection.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    httpURLConnection.disconnect();
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Exactly one message with what = 1000 and the FileInfo as obj is sent per
                // downloader, whatever the outcome. The handler must inspect length and fileSrc to
                // tell success from failure.
                messageHandler.obtainMessage(MSG_IMG_DOWNLOAD_FIN, fileInfo).sendToTarget();
            }
        }

    }

}
