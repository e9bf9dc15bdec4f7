/*
 * Runs a background Android service that keeps the watch face's preference files in step with a
 * remote service, a local database and a consumer that is told about changes through
 * consumerMessenger. Push notifications become handler messages, and HTTP replies arrive through
 * ResponseCallback and are parsed into preference writes. Database reads run inside DbManager
 * tasks and are copied into the per-watch preference files. The static SharedPreferences fields
 * are shared by every method and must be assigned before any of them runs. After each preference
 * commit the consumer is sent a numeric update code so it re-reads the changed file.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FangcunWatchServiceProvider extends Service {

    /**
     * Preference handles read and written by the parsing and update methods; because they are
     * static, every instance of the service shares them. settingsPrefs holds the current and last
     * watch IDs and modes for normal and ambient display, plus the update timestamps that push
     * notifications are compared against.
     */
    private static SharedPreferences settingsPrefs; //fc_settings
    private static SharedPreferences devicePrefs;
    private static SharedPreferences settingsPrefs2;
    private static SharedPreferences imageListPrefs;
    private static SharedPreferences alarmPrefs;
    private static SharedPreferences textWatchPrefs;
    private static SharedPreferences amDigitalWatchPrefs;
    private static SharedPreferences amTextWatchPrefs;
    private static boolean initialized = false;
    public static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Target of every sendMessage call. Callers catch and log any RemoteException from it, so a
     * missing consumer does not stop the preference writes.
     */
    private Messenger consumerMessenger;
    ArrayList<FileInfo> fileInfoList = new ArrayList<>();
    ArrayList<FileInfo> tempFileInfoList = new ArrayList<>();
    Boolean isBusy = false;
    int counter = 0;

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

        Map<String, String> somemap = new LinkedHashMap<String, String>();
        HttpPostThread hpt;
        hpt = new HttpPostThread("https://api.watchservice.example/device/getdevicesn.do", "UTF-8", new ResponseCallback() {

            @Override
            public void onError(Exception e) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, doRequestGetangcunDeviceSN HTTP POST Request failed, Error is " + e.getMessage()); }
                FileLogger.debug( "FangcunWatchface",".FangcunWatchServiceProvider, doRequestGetangcunDeviceSN HTTP POST Request failed, Error is " + e.getMessage());
            }

            @Override
            public void onSuccess(String response) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) { Log.d("FangcunWatchface",".FangcunWatchServiceProvider, doRequestGetangcunDeviceSN HTTP POST Request Succeeded, RESPONSE  =" + response); }
                FileLogger.debug( "FangcunWatchface",".FangcunWatchServiceProvider, doRequestGetangcunDeviceSN HTTP POST Request Succeeded, RESPONSE  =" + response);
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
        SharedPreferences settingsPref = this.getSharedPreferences("fc_deviceinfo", 0);
        SharedPreferences.Editor editor = settingsPref.edit();
        editor.putString("userID",null);
        editor.putString("fcID",null);
        editor.putString("fcdevicesn", null);
        editor.putLong("userIDUpdateTime",0);
        editor.commit();

        SharedPreferences watchfacelistPref = this.getSharedPreferences("fc_settings", 0);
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


        //send mesage to update consumer activity

        try {
            // These are sent only after fc_settings is committed, so the consumer reloads the
            // reset values. All four sends share one try, so if one throws the rest are skipped.
            // The clearing below still runs because it sits outside the try.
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

        SharedPreferences healthsettingPref = this.getSharedPreferences("fc_healthsettings", 0);
        SharedPreferences.Editor healthsettingPrefEditor = healthsettingPref.edit();
        // The health monitor flags go to -1 and their update time to 0, in the same commit.
        healthsettingPrefEditor.putLong("settingUpdateTime", 0);
        healthsettingPrefEditor.putInt("pedometer_monitor", -1);
        healthsettingPrefEditor.putInt("heartrate_monitor", -1);
        healthsettingPrefEditor.putInt("location_monitor", -1);
        healthsettingPrefEditor.putInt("sleep_monitor", -1);
        healthsettingPrefEditor.commit();


        SharedPreferences imagelistPref = this.getSharedPreferences("fc_imageshowlist", 0);
        SharedPreferences.Editor imagelistEditor = imagelistPref.edit();
        // clear() empties the whole file instead of writing defaults, so getStringListFromPrefs on
        // this file afterwards returns an empty list.
        imagelistEditor.clear();
        imagelistEditor.commit();

        SharedPreferences amLogoWatchPref = this.getSharedPreferences("fc_analogwatch", 0);
        SharedPreferences.Editor amLogoWatchEditor = amLogoWatchPref.edit();
        amLogoWatchEditor.clear();
        amLogoWatchEditor.commit();

        SharedPreferences amDigitalWatchPref = this.getSharedPreferences("fc_digitalwatch", 0);
        SharedPreferences.Editor amDigitalWatchEditor = amDigitalWatchPref.edit();
        amDigitalWatchEditor.clear();
        amDigitalWatchEditor.commit();

        SharedPreferences amTextWatchPref = this.getSharedPreferences("fc_textwatch", 0);
        SharedPreferences.Editor amTextWatchEditor = amTextWatchPref.edit();
        amTextWatchEditor.clear();
        amTextWatchEditor.commit();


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

}
