/*
 * Runs one HTTP request off the main thread and reports a single outcome back on the main thread.
 * open() stores the method, address and listener in fields, and send() starts a worker thread that
 * calls request(). request() opens the connection, writes an optional UTF-8 body, reads the
 * status, and then either decodes an image or collects text. Every path ends in one post to
 * mHandler: onBitmapOK, onOK, or onError through postError. The fields are set before the thread
 * starts, so open() must come before send().
 */
package com.iflytek.vaf.mobie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request: open() names the method, address and listener, send() runs it on a new
 * thread. The listener is answered on the main thread: a 2xx image body (Content-Type image/*)
 * through onBitmapOK, any other 2xx body through onOK, and any failure through onError.
 */
public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * Milliseconds, used for both the connect timeout and the read timeout; a slower server ends
     * in onError through the catch below.
     */
    private static final int TIMEOUT = 5000;

    private String mMethod = "GET";
    private String mUrl;
    private ServerListener mListener;
    /**
     * Bound to the main looper, so listener calls run on the main thread whichever thread built
     * this object.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public void open(String method, String url, ServerListener listener) {
        mMethod = method;
        mUrl = url;
        mListener = listener;
    }

    /**
     * Starts the request. A non-null data is written as the request body.
     */
    public void send(final String data) {
        // A fresh thread for each send(); two calls run two requests over the same fields and
        // listener.
        new Thread(new Runnable() {
            public void run() {
                request(data);
            }
        }).start();
    }

    private void request(String data) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod(mMethod);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Only a non-null data turns on output, so a GET sent with null writes nothing.
            if (data != null) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                os.close();
            }
            // Reading the status sends the request and waits for the answer, so the body has to be
            // written and closed before this line.
            int code = conn.getResponseCode();
            MyLog.d(TAG, mMethod + " " + mUrl + " -> " + code);
            // Example: 304 or 500 end in onError without reading the body, while a 204 with no
            // body reaches onOK with an empty string.
            if (code < 200 || code >= 300) {
                postError();
                return;
            }
            String type = conn.getContentType();
            InputStream is = conn.getInputStream();
            // Case and parameters don't matter here, so "Image/PNG" and "image/jpeg; q=1" are both
            // decoded as images.
            if (type != null && type.toLowerCase().startsWith("image/")) {
                final Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                // decodeStream gives null for bytes it cannot decode, and that is reported as an
                // error, not as an image.
                if (bitmap == null) {
                    postError();
                    return;
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        mListener.onBitmapOK(bitmap);
                    }
                });
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                is.close();
                // An unknown charset name makes toString throw, and the catch turns that into
                // onError.
                final String body = bos.toString(getCharset(type));
                mHandler.post(new Runnable() {
                    public void run() {
                        mListener.onOK(body);
                    }
                });
            }
        } catch (Exception e) {
            MyLog.e(TAG, "request failed: " + e.getMessage());
            postError();
        } finally {
            // Runs on every path, the early returns included, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The charset named in a Content-Type such as "text/html; charset=gbk", else UTF-8.
     */
    private static String getCharset(String type) {
        // Example: "text/html; CHARSET=\"GBK\"" splits into two parts; the second matches without
        // regard to case and yields GBK with its quotes dropped. The first charset part found
        // wins.
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }

    private void postError() {
        mHandler.post(new Runnable() {
            public void run() {
                mListener.onError();
            }
        });
    }

    /**
     * One of these is called for each send(), on the main thread.
     */
    public static interface ServerListener {
        public void onError();

        public void onOK(String value);

        public void onBitmapOK(Bitmap btmp);
    }
}
