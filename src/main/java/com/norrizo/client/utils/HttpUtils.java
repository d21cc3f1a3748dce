/*
 * Posts URL-encoded form parameters on a new thread for each call and hands the outcome to
 * ResponseCallback on the main thread, through one shared Handler. post builds the body with
 * encodeParams, reads whatever body the server sends back, and turns any status outside 2xx, an
 * unreadable body or any exception into an HttpError. In every case exactly one of error and
 * response is non-null when the callback runs.
 */
package com.norrizo.client.utils;

import android.os.Handler;
import android.os.Looper;

import com.norrizo.client.Globals;
import com.norrizo.utils.StringTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP(S) POST of form parameters, for the cloud account service. The request runs on its
 * own thread and the callback runs on the main thread.
 */
public class HttpUtils {

    public interface ResponseCallback {
        /**
         * error is null on success, and response is then the response body.
         */
        void onResponse(HttpError error, String response);
    }

    /**
     * errorCode is the HTTP status of a failed request (with the response body as message), or
     * -1 when no status was received.
     */
    public static class HttpError extends Exception {
        private final int errorCode;

        public HttpError(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public HttpError(int errorCode, Throwable cause) {
            super(cause);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Bound to the main looper, so callbacks reach the main thread whichever thread called post.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post(String url, Map<String, String> params, ResponseCallback callback) {
        new Thread(() -> {
            HttpError error = null;
            String response = null;
            HttpURLConnection connection = null;
            try {
                // Encoding runs inside the try, so any exception it throws reaches the callback as
                // an HttpError with code -1.
                byte[] body = encodeParams(params).getBytes(Globals.FORMAT);
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(Globals.DEFAULT_CONNECTION_TIMEOUT);
                connection.setReadTimeout(Globals.DEFAULT_COMMAND_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();

                int status = connection.getResponseCode();
                // Statuses of 400 and above carry their body on the error stream, which may be
                // null; a 404 with no body then gives HttpError(404, "").
                InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
                String text = in != null ? StringTools.stringFromInputStream(in) : "";
                if (text == null) {
                    error = new HttpError(status, "The response could not be read");
                } else if (status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE) {
                    response = text;
                } else {
                    error = new HttpError(status, text);
                }
            } catch (Exception e) {
                // This also covers exceptions thrown after a status arrived, such as a failure
                // while reading the body.
                error = new HttpError(-1, e);
            } finally {
                if (connection != null) {
                    // Runs on failure too, so no path leaves the connection open.
                    connection.disconnect();
                }
            }

            final HttpError finalError = error;
            final String finalResponse = response;
            mainHandler.post(() -> callback.onResponse(finalError, finalResponse));
        }).start();
    }

    /**
     * For a map iterating a=1 then b="x y", the result is "a=1&b=x+y"; an empty map gives an empty
     * body.
     */
    private static String encodeParams(Map<String, String> params) throws Exception {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(URLEncoder.encode(param.getKey(), Globals.FORMAT));
            encoded.append('=');
            encoded.append(URLEncoder.encode(param.getValue(), Globals.FORMAT));
        }
        return encoded.toString();
    }
}
