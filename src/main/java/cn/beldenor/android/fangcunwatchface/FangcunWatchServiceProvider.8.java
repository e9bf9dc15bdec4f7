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
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class FangcunWatchServiceProvider extends Service {
    private static final String TAG = "FangcunWatchface";
    /**
     * Static, so one value is shared by every instance of the service in the process and starts
     * out false.
     */
    private static boolean initialized = false;

    private static final String SERVICE_BASE_URL =
            "https://m.dialhub.example/device/";
    private static final String REGITER_PATH = "register.do";
    private static final String USER_PATH = "deviceuser.do";
    private static final String WATCHSETTINGS_REQUEST = "getwatchsettings.do";
    private static final String MYPHOTOS_REQUEST = "getmyphotos.do";
    private static final String FCPHOTOS_REQUEST = "fcphotos.do";
    private static final String PUSHSERVICE_REQUEST = "pushservice.do";

    /**
     * These preference handles are static and shared across instances. Every request method calls
     * devicePrefs directly, so devicePrefs must be assigned before any of them runs, or the first
     * getString throws a NullPointerException.
     */
    private static SharedPreferences settingsPrefs;
    private static SharedPreferences devicePrefs;
    private static SharedPreferences settingsPrefs2;
    private static SharedPreferences imageListPrefs;
    private static SharedPreferences alarmPrefs;
    private static SharedPreferences textWatchPrefs;
    private static SharedPreferences amAnalogWatchPrefs;
    private static SharedPreferences amDigitalWatchPrefs;
    private static SharedPreferences amTextWatchPrefs;
    /**
     * Read once when the class is initialized, so it holds the running platform's API level for
     * the life of the process.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * replyMessenger is the target of the outcome codes sent after registration and the
     * device-user request that replies: 1 after a success, 2 after a failure.
     */
    private Messenger serviceMessenger;
    private Messenger replyMessenger;
    /**
     * Two separate lists, one for the plain settings and one for the am settings, following the
     * same split that dispatchWatchPartsUpdate uses.
     */
    ArrayList<FileInfo> fileInfos = new ArrayList<>();
    ArrayList<FileInfo> amFileInfos = new ArrayList<>();
    Boolean registered = false;
    int errorCount = 0;
    int failureCount = 0;

    // Callback for HTTP POST request results
    public interface ResponseCallback {
        /**
         * Receives the response body as a string once the POST has completed.
         */
        void onSuccess(String response);
        /**
         * Receives the exception from a failed POST. The callers here log e.getMessage() and never
         * rethrow it.
         */
        void onError(Exception e);
    }

    // HTTP POST requests to the device service
    private void requestDeviceRegistration2() {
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
                    // The body goes to parseDeviceUserResponse. A failed POST is only logged, with
                    // no retry and no notice to any caller.
                    parseDeviceUserResponse(response);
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
                    parseDeviceUserResponse(response);
                    // Report success to the reply messenger
                    try {
                        // Sent after parseDeviceUserResponse returns, so the parsed user data is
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
     * parseUserResponse, not to a photo-specific parser.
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
                    parseUserResponse(response);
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
     * parseFcPhotosResponse.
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
                    parseFcPhotosResponse(response);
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
     * parseWatchSettingsResponse.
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
                    // Any settings that parseWatchSettingsResponse writes to preferences are what
                    // dispatchWatchPartsUpdate later compares against the last-used values.
                    parseWatchSettingsResponse(response);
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

}
