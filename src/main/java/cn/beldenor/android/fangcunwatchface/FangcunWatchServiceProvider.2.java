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
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import java.util.ArrayList;

public class FangcunWatchServiceProvider extends Service {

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

    private static boolean initialized;

    /**
     * Static, so shared by every instance, and null until assigned; the handler reads
     * settingsPrefs and the senders read devicePrefs without a null check, so these must be set
     * before those paths run.
     */
    private static SharedPreferences settingsPrefs = null;
    private static SharedPreferences devicePrefs = null;
    private static SharedPreferences settingsPrefs2 = null;
    private static SharedPreferences imageListPrefs = null;
    private static SharedPreferences alarmPrefs = null;
    private static SharedPreferences timerPrefs = null;

    private int networkType;
    /**
     * Tracks whether eventReceiver is currently registered; registerReceivers sets it and
     * unregisterReceivers clears it.
     */
    private boolean contentChanged = false;
    private boolean backgroundChanged = false;
    private boolean enabled = true;
    private boolean firstRun = true;

    /**
     * Passed to HttpPostRequest by the senders below, which parse the body in onSuccess and only
     * log in onError.
     */
    public interface ResponseCallback {
        void onSuccess(String response);

        void onError(Exception e);
    }


    /**
     * User-image queue: errorCount is the cursor into it and registered marks a reload asked for
     * while a pass was under way.
     */
    ArrayList<FileInfo> fileInfos = new ArrayList<>();
    /**
     * Component queue, paired with failureCount as cursor and isBusy as its reload flag.
     */
    ArrayList<FileInfo> amFileInfos = new ArrayList<FileInfo>();
    /**
     * Set when a list refresh arrives mid-pass; the next successful user-image finish reloads from
     * index 0 and clears it.
     */
    Boolean registered = false;
    Boolean isBusy = false;

    /**
     * Cursor into fileInfos, advanced after each finished or zero-length download and reset to 0
     * on reload. For a list of 3, values 0 to 2 start downloads and 3 ends the pass.
     */
    int errorCount = 0;
    /**
     * Cursor into amFileInfos with the same rules as errorCount.
     */
    int failureCount = 0;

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

                            errorCount++;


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
                                    if (registered) {
                                        ArrayList<FileInfo> fileinfos_res = new ArrayList<FileInfo>();
                                        fileInfos = new WatchfaceDao(database, getApplicationContext()).listUserImagesToDownload();

                                        errorCount = 0;
                                        registered = false;
                                    } else {

                                        errorCount++;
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

                        // Same scheme for components, with failureCount as the cursor and isBusy
                        // as the reload flag.
                        if (fileInfo.getLength() == 0) {

                            messageHandler.obtainMessage(MSG_START_WATCHFACECOMPONENTS_DOWNLOAD).sendToTarget();

                            failureCount++;


                        } else {

                            dbManager = DbManager.getInstance();

                            task = new DbTask() {
                                @Override
                                public void execute(SQLiteDatabase database) {

                                    WatchfaceDao watchfaceDao = new WatchfaceDao(database, getApplicationContext());
                                    watchfaceDao.updateWatchfaceComponent(fileInfo);


                                    // A pending component refresh reloads the list and restarts at
                                    // 0; otherwise the cursor steps to the next item.
                                    if (isBusy) {
                                        ArrayList<FileInfo> fileinfos_res = new ArrayList<FileInfo>();
                                        amFileInfos = new WatchfaceDao(database, getApplicationContext()).listWatchfaceComponentsToDownload();

                                        failureCount = 0;
                                        isBusy = false;
                                    } else {

                                        failureCount++;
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
                    if (errorCount < fileInfos.size()) {

                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, ".FangcunWatchServiceProvider, START_USERIAMGES_DOWNLOAD, UserImages index=" + errorCount);
                            Log.d(TAG, ".FangcunWatchServiceProvider, START_USERIAMGES_DOWNLOAD, UserImages fileName=" + fileInfos.get(errorCount).getFileName());
                        }
                        // The next START for this queue comes from the finish message of this
                        // file.
                        fileDownloader = new FileDownloader(fileInfos.get(errorCount));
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
                    if (failureCount < amFileInfos.size()) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, ".FangcunWatchServiceProvider, START_WATCHFACECOMPONENTS_DOWNLOAD, index=" + failureCount);
                            Log.d(TAG, ".FangcunWatchServiceProvider, START_WATCHFACECOMPONENTS_DOWNLOAD, fileName=" + amFileInfos.get(failureCount).getFileName());
                        }

                        fileDownloader = new FileDownloader(amFileInfos.get(failureCount));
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

                // Code 1014 passes 0 and code 1015 passes 1 to updateComplicationsMessage.
                case MSG_UPDATE_COMPLICATIONS:

                    updateComplicationsMessage(0);
                    break;

                case 1015:

                    updateComplicationsMessage(1);
                    break;

                case MSG_UPDATE_USERIMAGES_DOWNLOAD_LIST:

                    int size = fileInfos.size();

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, RECEIVED MSG = UPDATE_USERIMAGES_DOWNLOAD_LIST");
                        Log.d(TAG, ".FangcunWatchServiceProvider, userImage_Downloading_list.size=" + size+", userImage_Downloading_index= "+errorCount);
                    }

                    // An idle queue (empty, or cursor at the end) reloads now and starts a new
                    // pass; a busy one only sets registered so the next successful finish reloads.
                    // Size 4 with cursor 4 reloads; size 4 with cursor 1 only sets the flag.
                    if (size == 0 || size <= errorCount) {

                        registered = false;


                        dbManager = DbManager.getInstance();

                        task = new DbTask() {
                            @Override
                            public void execute(SQLiteDatabase database) {

                                // The reload replaces the list, resets the cursor, and starts the
                                // pass from index 0.
                                fileInfos = new WatchfaceDao(database, getApplicationContext()).listUserImagesToDownload();

                                if (Log.isLoggable(TAG, Log.DEBUG))
                                    Log.d(TAG, ".FangcunWatchServiceProvider, new userImage_Downloading_list = " + fileInfos.toString());


                                errorCount = 0;
                                messageHandler.obtainMessage(MSG_START_USERIAMGES_DOWNLOAD).sendToTarget();
                            }
                        };

                        dbManager.runTask(task);

                    } else {

                        registered = true;

                        return;
                    }
                    break;


                case MSG_UPDATE_WATCHFACEIMAGES_DOWNLOAD_LIST:


                    int my_size = amFileInfos.size();

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, ".FangcunWatchServiceProvider, RECEIVED MSG = UPDATE_WATCHFACEIMAGES_DOWNLOAD_LIST");
                        Log.d(TAG, ".FangcunWatchServiceProvider, watchfaceComponent_Downloading_list.size=" + my_size+", watchfaceComponentImage_Downloading_index= "+failureCount);
                    }

                    // Same rule for the component queue, with isBusy as the flag.
                    if (my_size == 0 || my_size <= failureCount) {
                        isBusy = false;


                        dbManager = DbManager.getInstance();

                        task = new DbTask() {
                            @Override
                            public void execute(SQLiteDatabase database) {

                                // Replaces the component list and restarts its pass at index 0.
                                amFileInfos = new WatchfaceDao(database, getApplicationContext()).listWatchfaceComponentsToDownload();

                                if (Log.isLoggable(TAG, Log.DEBUG))
                                    Log.d(TAG, ".FangcunWatchServiceProvider, new watchfaceComponent_Downloading_list = " + amFileInfos.toString());


                                failureCount = 0;
                                messageHandler.obtainMessage(MSG_START_WATCHFACECOMPONENTS_DOWNLOAD).sendToTarget();
                            }
                        };

                        dbManager.runTask(task);

                    } else {

                        isBusy = true;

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


                // Each code here forwards a fixed value to processRequestCode. The pairs do not
                // run in step (103 gives 508, 109 gives 501), so look up this table rather than
                // deriving one number from the other.
                case 103:
                    processRequestCode(508);
                    break;

                case 104:
                    processRequestCode(504);
                    break;

                case 105:
                    processRequestCode(503);
                    break;

                case 106:
                    processRequestCode(505);
                    break;

                case 107:
                    processRequestCode(506);
                    break;

                case 108:
                    processRequestCode(507);
                    break;

                case 109:
                    processRequestCode(501);
                    break;

                case 110:
                    processRequestCode(509);
                    break;

                case 111:
                    processRequestCode(511);
                    break;

                case 112:
                    processRequestCode(512);
                    break;

                case 113:
                    processRequestCode(513);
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
     * to parseDeviceRegistrationResponse, while an error is only logged.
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


                    parseDeviceRegistrationResponse(response);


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

    private void requestHeartrates() {

    }



    /*
     * Register/unregister the receiver for time, screen, connectivity and push events
     */
    private void registerReceivers() {
        // The flag stops eventReceiver from being registered twice; further calls do nothing until
        // unregisterReceivers clears it.
        if (contentChanged)
            return;
        contentChanged = true;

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
        if (!contentChanged)
            return;
        contentChanged = false;
        getApplicationContext().unregisterReceiver(eventReceiver);
    }

}
