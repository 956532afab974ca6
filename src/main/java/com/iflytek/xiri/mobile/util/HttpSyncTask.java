package com.iflytek.xiri.mobile.util;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.vaf.mobie.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request run on its own thread. The body (UTF-8), or null on any failure or a non-2xx
 * answer, goes to the callback on the main thread. The callback may be null when the answer is
 * not wanted.
 */
public class HttpSyncTask {
    private static final String TAG = "HttpSyncTask";
    private static final int TIMEOUT = 5000;

    private String mUrl;
    private MyHttpCallBack mCallBack;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public HttpSyncTask(String url, MyHttpCallBack cb) {
        mUrl = url;
        mCallBack = cb;
    }

    public void execute() {
        new Thread(new Runnable() {
            public void run() {
                final String result = get();
                if (mCallBack != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            mCallBack.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    private String get() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            MyLog.d(TAG, mUrl + " -> " + code);
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            MyLog.e(TAG, "get failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public interface MyHttpCallBack {
        public void onResult(String result);
    }
}
