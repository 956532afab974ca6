package com.iflytek.xiri.mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.vaf.mobie.MyLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image on its own thread and answers on the main thread: the decoded bitmap, or
 * onLoadImageError for a failed request, a non-2xx answer or a body that does not decode.
 */
public class RequestImgUtils {
    private static final String TAG = "RequestImgUtils";
    private static final int TIMEOUT = 5000;
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void loadImage(final String url, final OnLoadImageListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                mHandler.post(new Runnable() {
                    public void run() {
                        if (bitmap == null) {
                            listener.onLoadImageError();
                        } else {
                            listener.onLoadImage(bitmap, url);
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap getBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            MyLog.d(TAG, url + " -> " + code);
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream is = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception e) {
            MyLog.e(TAG, "loadImage failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public interface OnLoadImageListener {
        public void onLoadImageError();

        public void onLoadImage(Bitmap bm, String imageUrl);
    }
}
