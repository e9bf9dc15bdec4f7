/*
 * Runs as a bound Android service that looks up a device's watch-face settings on a server and
 * downloads files for it. onCreate opens several private SharedPreferences files into static
 * fields and initialises ConfigManager, and onBind returns the binder of serviceMessenger. Each
 * doRequest* method reads the device id from devicePrefs and a watch-face id and mode from
 * settingsPrefs, returns early unless the mode matches, then posts a form body and passes a
 * successful response to a parse method. FileDownloader threads fetch a FileInfo's URL into
 * app-private storage and always report back through messageHandler with message 1000. The request
 * methods depend on onCreate having run, because the static preference fields are only assigned
 * there.
 */
package cn.beldenor.android.fangcunwatchface;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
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

public class FangcunWatchServiceProvider extends Service {
    /**
     * Read once when the class loads, from the platform's Build.VERSION.SDK_INT.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    private Messenger replyMessenger;
    private boolean active2 = true;
    private Calendar currentTime = Calendar.getInstance();
    private Calendar cloudCalendar = Calendar.getInstance();
    /**
     * These static preference handles are shared by every instance of the service and stay null
     * until onCreate assigns them.
     */
    private static SharedPreferences settingsPrefs;
    private static SharedPreferences devicePrefs;
    private static SharedPreferences settingsPrefs2;
    private static SharedPreferences imageListPrefs;

    private static SharedPreferences analogPrefs;
    private static SharedPreferences alarmPrefs;
    private static SharedPreferences textWatchPrefs;

    private static SharedPreferences amAnalogWatchPrefs;
    private static SharedPreferences amDigitalWatchPrefs;
    private static SharedPreferences amTextWatchPrefs;
    private static boolean initialized;
    private boolean backgroundChanged = false;
    ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
    Boolean registered = false;

    // Result callback of an HTTP POST request
    public interface ResponseCallback {
        /**
         * The callbacks in this class log the response text and pass it to one of the parse
         * methods. onError only logs, so a failed request never reaches a parse method.
         */
        public void onSuccess(String response);
        public void onError(Exception exception);
    }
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
        int model = settingsPrefs.getInt("watchMode", -1);

        // 1 = analog watch mode
        if(1 != model) {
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
        int model = settingsPrefs.getInt("amWatchMode", -1);

        // Mode 1 means analog here as well, matching the value doRequestAnalogWatch checks against
        // watchMode.
        if(1 != model) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDigitalWatch failed due to wrong watchmode, " + model);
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
        int model = settingsPrefs.getInt("watchMode", -1);

        // 2 = digital watch mode
        if(2 != model) {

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
        int model = settingsPrefs.getInt("amWatchMode", -1);

        // Any value other than 3, including the -1 default, ends the method after an optional
        // debug log.
        if(3 != model) {
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, doRequestDigitalWatch failed due to wrong watchmode, " + model);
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
        int model = settingsPrefs.getInt("watchMode", -1);

        // 3 = text watch mode
        if(3 != model) {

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
        settingsPrefs2 = getSharedPreferences("fc_healthsettings", MODE_PRIVATE);
        imageListPrefs = getSharedPreferences("fc_imageshowlist", MODE_PRIVATE);
        analogPrefs = getSharedPreferences("fc_analogwatch", MODE_PRIVATE);
        alarmPrefs = getSharedPreferences("fc_digitalwatch", MODE_PRIVATE);
        textWatchPrefs = getSharedPreferences("fc_textwatch", MODE_PRIVATE);

        amAnalogWatchPrefs = getSharedPreferences("fc_am_analogwatch", MODE_PRIVATE);
        amDigitalWatchPrefs = getSharedPreferences("fc_am_digitalwatch", MODE_PRIVATE);
        amTextWatchPrefs = getSharedPreferences("fc_am_textwatch", MODE_PRIVATE);

        // 初始化Config Manager
        Context context = getApplicationContext();
        // ConfigManager receives the application context wrapped in an AppContextRef, not the
        // service instance itself.
        ConfigManager.init(new AppContextRef(context));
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
                    // stored on fileInfo, the length > 0 check fails, no file is written and
                    // fileSrc is not set.
                    int length = httpURLConnection.getContentLength();// 获取文件大小
                    fileInfo.setLength(length);
                    if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                        Log.d("FangcunWatchface", ".FangcunWatchServiceProvider, Length="+length);
                    }
                    if (length > 0) {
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

                        Context context2 = getApplicationContext();
                        File appDir = context2.getFilesDir();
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
                messageHandler.obtainMessage(1000, fileInfo).sendToTarget();
            }
        }

    }

}
