/*
 * Runs as an Android Service that keeps watch-face state in SharedPreferences and reacts to JSON
 * replies from a server. fangcunHttpPostRequest routes numeric request IDs to per-request senders,
 * and each parse method reads the reply's status, logs it through logResponseStatus, and then
 * applies the data: it binds or clears the user, or passes image lists and watch settings to their
 * handlers. Background selection first tries the user's own images, then a stored show list
 * resolved through DbManager, and finally built-in preset files. Each successful pick writes
 * backgroundImageFileSrc and showTime to watchfacePrefs before sending message 205 to
 * consumerMessenger, so the receiver reads committed values.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

public class FangcunWatchServiceProvider extends Service{

    /**
     * The preference handles below are static, so every instance of the service shares them. They
     * must be assigned before any parse or background method runs, because those methods
     * dereference them without a null check.
     */
    private static boolean initialized;
    /**
     * Holds the display state written here: backgroundImageFileSrc, showTime, the preset and
     * show-list indices, and fcImagelistUpdateTime.
     */
    private static SharedPreferences watchfacePrefs;
    /**
     * Holds userID, fcID and userIDUpdateTime. A null userID is the test used throughout this
     * class for "no user bound".
     */
    private static SharedPreferences userPrefs;
    private static SharedPreferences userImageListPrefs;
    /**
     * Maps a show-list key, which is the string form of fcImagelistUpdateTime, to a list of image
     * names read through getStringList.
     */
    private static SharedPreferences imageShowListPrefs;
    private static SharedPreferences amWatchfacePrefs;
    private static SharedPreferences amBackgroundImagePrefs;
    private static SharedPreferences amUserImageListPrefs;
    private static SharedPreferences amImageShowListPrefs;

    /**
     * Captured once, when the class loads, and shared by all instances.
     */
    public static int sdkVersion =  Build.VERSION.SDK_INT;

    private int errorCount;
    private Messenger consumerMessenger;
    private Messenger replyMessenger;
    private boolean active = true;

    private Calendar currentTime = Calendar.getInstance();
    private Calendar cloudCalendar = Calendar.getInstance();

    private boolean backgroundChanged = false;

    private boolean busy = false;
    private boolean enabled = true;

    ArrayList<FileInfo> fileInfoList = new ArrayList<>();
    ArrayList<FileInfo> pendingFileInfoList = new ArrayList<>();
    Boolean downloading = false;
    int totalCount = 0;
    int finishedCount = 0;

    /**
     * Reports either a failure or the raw response body. The parse methods below accept that raw
     * body string.
     */
    public interface ResponseCallback {
        void onError(Exception e);

        void onSuccess(String response);
    }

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
                String nowUserID = userPrefs.getString("userID", null);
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
                    final SharedPreferences.Editor editor = userPrefs.edit();
                    editor.putLong("userIDUpdateTime", updateTime);
                    editor.putString("userID", userID);
                    editor.putString("fcID", fcID);
                    // commit() is synchronous, and it must finish before the refresh below,
                    // because updateWatchfaceSettingBackgroundImage reads userID from userPrefs to
                    // choose the user path over the preset path.
                    editor.commit();
                    onUserBound();
                    messageHandler.obtainMessage(104).sendToTarget();
                    final SharedPreferences.Editor watchfaceEditor = watchfacePrefs.edit();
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
     * Returns true as soon as a non-empty show list exists, whatever the DbTask later finds. It
     * returns false when no list was ever recorded (update time 0) or when the list is empty, and
     * the caller then falls back to the presets.
     */
    private boolean getNextBackgroundImageFromFangcunspace(final int direction) {

        long fcImagelistUpdateTime = watchfacePrefs.getLong("fcImagelistUpdateTime", 0);
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getNextBackgroundImageFromFangcunspace, fcImagelistUpdateTime=" + fcImagelistUpdateTime);

        if(fcImagelistUpdateTime > 0){
            // The update time doubles as the key name in imageShowListPrefs, so the list that is
            // read always matches the last recorded list version.
            final ArrayList<String> backgroundImageShowList = getBackgroundImageShowList(Long.toString(fcImagelistUpdateTime));
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getNextBackgroundImageFromFangcunspace, backgroundImageShowList.seize=" + backgroundImageShowList.size());

            if(backgroundImageShowList.size()>0){
                DbManager.getInstance().runTask(new DbTask() {
                    @Override
                    public void execute(SQLiteDatabase db) {

                        // -1 means no entry has been chosen yet. It is read inside the task so the
                        // index used is the one stored when the task runs.
                        int savedIndex = watchfacePrefs.getInt("fcBackgroundImageShowList_index", -1);
                        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getNextBackgroundImageFromFangcunspace, size=" + backgroundImageShowList.size() + ", backgroundImageShowList_index = " + savedIndex);

                        boolean changeIndex = false;
                        int backgroundImageShowList_index = savedIndex;
                        // Makes at most size attempts, stepping the index each time, and stops at
                        // the first entry whose UserImageDao record exists and has a non-null file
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
                            FileInfo fileInfo = new UserImageDao(db, getApplicationContext()).queryUserImage(fileNameStr);
                            if(fileInfo != null) {
                                String backgroundImageFilePath = fileInfo.getFileSrc();
                                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Find the next background image =" + fileInfo.toString());

                                if(backgroundImageFilePath != null) {
                                    final SharedPreferences.Editor editor = watchfacePrefs.edit();
                                    // The new index is stored only if an index had been saved
                                    // before. From the unset state, index 0 is recorded and any
                                    // other result stores -1 again. For example, a saved index of
                                    // -1 with direction -1 on a list of 4 shows entry 3 but leaves
                                    // -1 stored.
                                    if(savedIndex >= 0){
                                        editor.putInt("fcBackgroundImageShowList_index", backgroundImageShowList_index);
                                    }else if(backgroundImageShowList_index == 0){
                                        editor.putInt("fcBackgroundImageShowList_index", 0);
                                    }else{
                                        editor.putInt("fcBackgroundImageShowList_index", -1);
                                    }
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
            final SharedPreferences.Editor editor = watchfacePrefs.edit();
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

        int presetBackgroundImageShowList_index = watchfacePrefs.getInt("presetBackgroundImageShowList_index", -1);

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
        String nowUserID = userPrefs.getString("userID", null);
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
        final SharedPreferences.Editor editor = watchfacePrefs.edit();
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

        String nowUserID = userPrefs.getString("userID", null);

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
     * Maps a request ID to the method that sends it. 506 and 512 share requestWatchSettingsV2, and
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
                requestUserImageList();
                break;
            case 504:
                requestFangcunspaceImageList();
                break;
            case 505:
                requestCollectSettings();
                break;
            case 506:
            case 512:
                requestWatchSettingsV2();
                break;
            case 507:
                requestAnalogWatch();
                break;
            case 508:
                requestPushRegistration();
                break;
            case 509:
                requestDeviceInfo();
                break;
            case 511:
                requestDigitalWatch();
                break;
            case 513:
                requestTextWatch();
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
     * getNextBackgroundImageFromFangcunspace. The list is read through getStringList from
     * imageShowListPrefs.
     */
    private ArrayList<String> getBackgroundImageShowList(String keyName) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, getBackgroundImageShowList  KeyName = " + keyName);
        return getStringList(imageShowListPrefs, keyName);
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
                if (userPrefs.getString("userID", null) == null) {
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
}
