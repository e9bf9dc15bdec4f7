/*
 * An Android Service that registers the watch with a cloud HTTP endpoint and turns JSON responses
 * into local watch-face and health-setting data. Each parser reads an integer "status", goes on
 * only when it is 0, and reads the "data" object. Analog and digital faces reduce every image URL
 * to a file name, build FileInfo rows, and queue one DbManager task that writes through
 * WatchfaceDao and then posts messages to messageHandler. Static SharedPreferences hold device
 * identity, registration flags and collection settings for every instance. checkRegistration picks
 * the next step from those preferences, and checkNetworkConnection records reachability in busy
 * and networkType.
 */
package cn.beldenor.android.fangcunwatchface;


import android.app.Service;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold per-service state, while the static preference handles are shared by every
 * instance of the class.
 */
public class FangcunWatchServiceProvider extends Service {

    /**
     * Device identity store, read for "fcdevicesn", "deviceid", "isregistered", "userID",
     * "swVersion", "manufacturer", "model" and "buildversion"; it must be assigned before
     * checkRegistration or requestDeviceRegistration runs, or they throw NullPointerException.
     */
    private static SharedPreferences devicePrefs;
    /**
     * Read once when the class loads, so it reflects the platform the process runs on.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    private static boolean initialized;
    private static SharedPreferences settingsPrefs;
    private static SharedPreferences settingsPrefs2;
    private static SharedPreferences amDigitalWatchPrefs;
    private static SharedPreferences amTextWatchPrefs;
    private int networkType;
    /**
     * Starts at the construction time and changes only when refreshCloudCalendar moves it to the
     * current moment.
     */
    private Calendar cloudCalendar = Calendar.getInstance();
    private boolean backgroundChanged = false;
    /**
     * Set by checkNetworkConnection: true only when an active network exists and its state is
     * CONNECTED, false in every other case.
     */
    private boolean busy = false;
    /**
     * Starts true, so the first checkRegistration call on a new instance always takes the
     * registration path and clears it; later calls skip registration only while it stays false.
     */
    private boolean enabled = true;

    ArrayList<FileInfo> fileInfos = new ArrayList<>();
    ArrayList<FileInfo> amFileInfos = new ArrayList<>();
    Boolean registered = false;
    int errorCount = 0;

    /**
     * requestDeviceRegistration passes an implementation to HttpPostRequest: onError only logs,
     * while onSuccess hands the body text to parseRegistrationResponse.
     */
    public interface ResponseCallback {
        /**
         * Receives the exception that ended the request; the implementation shown logs its message
         * and does not retry.
         */
        public void onError(Exception e);

        /**
         * Receives the response body as a string, which the shown callers parse as JSON.
         */
        public void onSuccess(String response);
    }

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
                // A final copy for the anonymous DbTask to capture, since captured locals must be
                // final or effectively final.
                final AnalogWatchface finalAnalogWatchface = analogWatchface;
                // Both inserts and both messages run inside one task, so the messages are posted
                // only after the inserts have returned.
                manager.runTask(new DbTask() {
                    @Override
                    public void execute(SQLiteDatabase sqLiteDatabase) {
                        // Image rows are written before the face row that names them; each
                        // statement opens its own WatchfaceDao over the same SQLiteDatabase.
                        new WatchfaceDao(sqLiteDatabase, getApplicationContext()).batchInsertWatchfaceComponents(imgFileInfoList);


                        new WatchfaceDao(sqLiteDatabase, getApplicationContext()).insertAnalogWatchface(finalAnalogWatchface);

                        // 1004 is posted after the component rows, and 1007 after it; the digital
                        // parser posts 1004 then 1008, so 1004 is common to both image-based
                        // faces.
                        messageHandler.obtainMessage(1004).sendToTarget();

                        messageHandler.obtainMessage(1007).sendToTarget();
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
            // forces enabled back to true so the device registers again.
            if (swVersion == null || !swVersion.equals("3.5.0")) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Current swVersion changed. Redo device registration. ");
                }
                enabled = true;
            }

            // When enabled is true, it is cleared and control falls through to request 501 even if
            // "isregistered" is true; the flag is thus used once per forced pass.
            if (enabled) {
                enabled = false;
            } else {
                // Only when enabled was already false and the device is registered does the method
                // post a message and return without any request.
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

            // Reached on a forced pass (enabled was true) or whenever "isregistered" is false.
            dispatchHttpPostRequest(501);
        }
    }

    /**
     * Updates busy and networkType from the active network; everything else in the method is
     * logging.
     */
    private void checkNetworkConnection() {

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

        // Returns null when no network is active, which leads to the else branch that clears busy
        // and sets networkType to -1.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (null != networkInfo) {
            // CONNECTING or DISCONNECTED states leave busy false even though a network object
            // exists.
            busy = networkInfo.getState() == NetworkInfo.State.CONNECTED;
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: " + networkInfo.getTypeName() + ", Type =" + networkInfo.getType());
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: " + networkInfo.getSubtypeName() + ", SubType = " + networkInfo.getSubtype());
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: State = " + networkInfo.getState() + ", detailedState = " + networkInfo.getDetailedState());
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: reason = " + networkInfo.getReason());
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: info = " + networkInfo.getExtraInfo());
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: isNetworkConnected = " + busy);

            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: isNetworkConnected = " + busy);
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
                // The literal 7 is the case the log text labels Bluetooth.
                case 7:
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
            // The same defaults as a missing network, so callers read busy false and networkType
            // -1 together.
            busy = false;
            DebugLog.debug("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: No data Connection is available now");
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, check_network_data_connection: isNetworkConnected = " + busy);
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
                // Kept as the raw string from the response and passed unchanged to setTimeFormat.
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
                digitalWatchface.setWatchfaceId(digitalWatchID);
                // Stored as a two-element array, x at index 0 and y at index 1.
                digitalWatchface.setPosition(new int[]{position_X, position_Y});
                digitalWatchface.setTimeFormat(timeformat);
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
                        messageHandler.obtainMessage(1004).sendToTarget();
                        messageHandler.obtainMessage(1008).sendToTarget();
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

                        messageHandler.obtainMessage(1009).sendToTarget();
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
                SharedPreferences.Editor editor = settingsPrefs2.edit();

                // The update time is stored as a long below, so it is read back as one.
                long cloudSettingUpdateTime = settingsPrefs2.getLong("settingUpdateTime", 0);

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
}
