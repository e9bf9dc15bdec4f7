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
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bound Android Service. Per-instance state lives in the instance fields, while the preference
 * handles are static and so are shared by every instance.
 */
public class FangcunWatchServiceProvider extends Service {
    private static boolean initialized;
    /**
     * Read with no null checks by every method below, so these must be assigned before any of them
     * runs. settingsPrefs holds the update times, display modes and list indexes.
     */
    private static SharedPreferences settingsPrefs;
    /**
     * Supplies the locally bound userID and the screen width and height used to pick image
     * resolution.
     */
    private static SharedPreferences devicePrefs;
    private static SharedPreferences amTextWatchPrefs;
    public static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Receiver for notices 205 and 206 sent through sendMessage. While it is null those notices
     * are dropped and sendMessage returns false.
     */
    private Messenger consumerMessenger;
    /**
     * Time reference for shouldCheckCloud. It starts at the moment the instance is created, so the
     * first intervals are measured from then.
     */
    private Calendar cloudCalendar = Calendar.getInstance();
    /**
     * Starts false, so shouldCheckCloud answers false until this flag is set true.
     */
    private boolean networkAvailable = false;

    ArrayList<FileInfo> fileInfos = new ArrayList<>();
    ArrayList<FileInfo> amFileInfos = new ArrayList<>();
    Boolean registered = false;
    int errorCount = 0;

    public interface ResultCallback {
        void onError(Exception exception);

        void onResult(String result);
    }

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
            if (false) {
                // Keeps the RemoteException handler below legal for the compiler.
                throw (RemoteException) null;
            }
            // A null userID means no user is bound on this device yet.
            String userID = devicePrefs.getString("userID", null);

            // A missing "data" object or "userID" key throws JSONException here. That ends the
            // method through the handler at the bottom.
            JSONObject jDataObj = jsonObj.getJSONObject("data");
            String interfaceUserID = jDataObj.getString("userID");
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", parseMessage_data_WatchSettingsV2, " +
                        "interface userID = " + interfaceUserID + ", current userID = " + userID);

            if (interfaceUserID == "null") {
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
                            messageHandler.obtainMessage(1014).sendToTarget(); // UPDATE_COMPLICATION_SETTINGS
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
                        messageHandler.obtainMessage(1004).sendToTarget(); // UPDATE_WATCHFACEIMAGES_DOWNLOAD_LIST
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
                        messageHandler.obtainMessage(1003).sendToTarget(); // UPDATE_USERIMAGES_DOWNLOAD_LIST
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
                        messageHandler.obtainMessage(1003).sendToTarget(); // UPDATE_USERIMAGES_DOWNLOAD_LIST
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


                //Get imgQty and IMG name List

                int imgQty = jDataObj.getInt("imageQty");

                JSONArray jArrayURL = jDataObj.getJSONArray("imageURLs");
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
                    // queryUserImage later uses to find the downloaded file.
                    String imgFileName = extractFileName(imgURL);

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
                        messageHandler.obtainMessage(1003).sendToTarget(); // UPDATE_USERIMAGES_DOWNLOAD_LIST

                        Message msg = Message.obtain();
                        msg.what = 102; // MSG_REQUEST_NEXTBACKGROUNDIMAGE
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
                            fi = new WatchfaceDao(db, getApplicationContext()).queryUserImage(fn);
                            if (fi != null && ((fileSrc = fi.getFileSrc()) != null)) {// exists such Image in database and the Image File has been downloaded
                                getNextUrlEnsure = true;
                                break;
                            }
                        }
                        if (getNextUrlEnsure) {
                            SharedPreferences.Editor editor = settingsPrefs.edit();
                            // From a stored index the found position is saved. Starting from -1,
                            // only a hit at entry 0 is saved. Example: start at -1, entry 0
                            // missing, entry 1 found: entry 1's file is stored but the index stays
                            // -1.
                            if (currentListIndex >= 0) {
                                editor.putInt("backgroundImageShowList_index", indx);
                            } else if (indx == 0) {
                                editor.putInt("backgroundImageShowList_index", 0);
                            } else {
                                editor.putInt("backgroundImageShowList_index", -1);
                            }
                            editor.putString("backgroundImageFileSrc", fileSrc);
                            // The file source and showTime are saved together in one commit,
                            // before the consumer is told.
                            editor.putBoolean("showTime", true);
                            editor.commit();
                            if (Log.isLoggable("FangcunWatchface", Log.DEBUG))
                                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider" + ", getNextBackgroundImageFromUser " +
                                        "direction=" + direction + ", backgroundImageShowList_index=" + currentListIndex + ", backgroundImageFileSrc=" + fileSrc);
                            try {
                                if (false) {
                                    // Keeps the RemoteException handler below legal for the compiler.
                                    throw (RemoteException) null;
                                }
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
     * Returns true only when networkAvailable is set and strictly more than timeInterval
     * milliseconds have passed since cloudCalendar's time. Example: last check at 10:00:00, now
     * 10:05:00 and timeInterval 300000 gives an interval equal to the limit, so the result is
     * false. cloudCalendar is not updated here.
     */
    private boolean shouldCheckCloud(long timeInterval) {
        boolean isCheckFangcunCloud = false;
        if (networkAvailable) {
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
    private boolean sendMessage(Messenger sendMsger, int msgWhat){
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
}
