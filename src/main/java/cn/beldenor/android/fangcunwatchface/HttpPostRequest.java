/*
 * Sends one form-encoded HTTP POST on its own thread and reports the outcome through a
 * ResponseCallback. A constructor prepares the body in one of three ways: encoding a parameter map
 * with buildPostData(), taking a prebuilt buffer, or leaving it empty. start() then runs run(),
 * which opens the connection, writes the body and reads the reply. The callback receives onSuccess
 * with the reply text, or onError with the failure.
 */
package cn.beldenor.android.fangcunwatchface;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpPostRequest extends Thread {
    String url;
    /**
     * The request body. Every constructor sets it, and run() converts it to bytes in the chosen
     * encoding.
     */
    StringBuffer postData;
    String encoding;
    JSONObject jsonParams;
    FangcunWatchServiceProvider.ResponseCallback callback;
    Map<String, String> paramMap;

    /**
     * Encodes the map at construction, so later changes to params do not affect the body.
     */
    public HttpPostRequest(String url, Map<String, String> params, String encoding, FangcunWatchServiceProvider.ResponseCallback callback) {
        jsonParams = new JSONObject();
        postData = new StringBuffer();
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".HttpPostThread, HttpPostThread  postUrl=" + url + ", encode= " + encoding + ", params =" + params.toString());
        }
        this.paramMap = params;
        this.encoding = encoding;
        this.url = url;
        this.callback = callback;

        this.postData = this.buildPostData(this.paramMap, this.encoding);
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".HttpPostThread, HTTP POST getRequestData  =" + this.postData);
        }
    }

    /**
     * Uses the caller's buffer as the body exactly as given, with no URL-encoding applied.
     */
    public HttpPostRequest(String url, StringBuffer paramString, String encoding, FangcunWatchServiceProvider.ResponseCallback callback) {
        jsonParams = new JSONObject();
        postData = new StringBuffer();
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".HttpPostThread, HttpPostThread  postUrl=" + url + ", encode= " + encoding + ", params =" + paramString.toString());
        }
        this.encoding = encoding;
        this.url = url;
        this.callback = callback;

        this.postData = paramString;
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".HttpPostThread, HTTP POST getRequestData  =" + this.postData);
        }
    }

    /**
     * No parameters: the body is empty, so Content-Length is 0.
     */
    public HttpPostRequest(String url, String encoding, FangcunWatchServiceProvider.ResponseCallback callback) {
        this.jsonParams = new JSONObject();
        this.postData = new StringBuffer();
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".HttpPostThread, HttpPostThread  postUrl=" + url + ", encode= " + encoding);
        }
        this.encoding = encoding;
        this.url = url;
        this.callback = callback;

        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".HttpPostThread, HTTP POST getRequestData  =" + this.postData);
        }
    }

    /**
     * Builds key=value pairs joined by '&'. Only the values are URL-encoded; keys go in as given.
     * Example: {city: "new york"} with UTF-8 gives city=new+york.
     */
    public StringBuffer buildPostData(Map<String, String> params, String encoding) {
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".HttpPostThread, run HttpPostThread -> getRequestData,  encode= " + encoding + ", params =" + params.toString());
        }
        StringBuffer sb = new StringBuffer();
        try {
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), encoding));
                sb.append("&");
            }
            // drop the trailing '&'
            sb.deleteCharAt(sb.length() - 1);
        } catch (UnsupportedEncodingException e) {
            // On an unsupported encoding, the stack trace is printed and the text built so far is
            // returned.
            e.printStackTrace();
        }
        if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
            Log.d("FangcunWatchface", ".HttpPostThread, HTTP POST getRequestData  =" + sb.toString());
        }
        return sb;
    }

    @Override
    public void run() {
        Exception error;
        try {
            URL uri = new URL(this.url);
            // The setting fangcun.server (e.g. http://127.0.0.1:8080) replaces the scheme and host.
            String server = System.getProperty("fangcun.server");
            if (server != null) {
                // getFile() keeps the path and query, so only the scheme, host and port change.
                uri = new URL(server + uri.getFile());
            }
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".HttpPostThread, run HttpPostThread  postUrl=" + this.url + ", encode= " + this.encoding);
            }
            HttpURLConnection connection;

            // Converts the body to bytes in the request's encoding, so Content-Length below counts
            // bytes, not characters; a non-ASCII character takes more than one byte in UTF-8. An
            // unknown encoding throws UnsupportedEncodingException, an IOException, which is
            // handled below.
            final byte[] data = this.postData.toString().getBytes(this.encoding);
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".HttpPostThread, run HttpPostThread  postData =" + this.postData.toString());
                Log.d("FangcunWatchface", ".HttpPostThread, run HttpPostThread  postData.len=" + data.length);
            }
            // The URL and body also go to DebugLog, which records them only when its flags are on.
            DebugLog.debug("FangcunWatchface", ".HttpPostThread, run HttpPostThread  postUrl=" + this.url + ", encode= " + this.encoding + "  postData =" + this.postData.toString());
            connection = (HttpURLConnection) uri.openConnection();

            if (connection instanceof HttpsURLConnection) {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".HttpPostThread, Establish HTTPS Connection ");
                }
            } else {
                if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                    Log.d("FangcunWatchface", ".HttpPostThread, Establish HTTP Connection ");
                }
            }

            connection.setRequestMethod("POST");
            // Waits up to 15 s to connect and 8 s for each read. A timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(8000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            connection.setRequestProperty("Charset", this.encoding);
            // The body is written and the stream closed before getResponseCode(), which waits for
            // the server's reply.
            final OutputStream outputStream = connection.getOutputStream();
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
            final int responseCode = connection.getResponseCode();
            if (Log.isLoggable("FangcunWatchface", Log.DEBUG)) {
                Log.d("FangcunWatchface", ".HttpPostThread, HTTP POST responseCode  =" + responseCode);
            }
            DebugLog.debug("FangcunWatchface", ".HttpPostThread, HTTP POST responseCode  =" + responseCode);
            // Only 200 calls onSuccess. Any other status calls onError.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                final InputStream inputStream = connection.getInputStream();
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                inputStream.close();
                // The reply is decoded with the platform default charset, not with encoding.
                final String text = new String(baos.toByteArray());
                this.callback.onSuccess(text);
            } else {
                this.callback.onError(new IOException("HTTP POST responseCode " + responseCode));
            }
            // Returning here means the onError call below runs only for the caught exceptions.
            return;
        } catch (MalformedURLException e) {
            error = e;
            e.printStackTrace();
        } catch (ProtocolException e) {
            error = e;
            e.printStackTrace();
        } catch (IOException e) {
            error = e;
            e.printStackTrace();
        }
        // This line is reached only from a catch block, so error is always set here.
        this.callback.onError(error);
    }

}
