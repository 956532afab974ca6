/*
 * Static image loader over HttpRequest: one fresh request per call, with the listener's three
 * outcomes reduced to two. The url is passed back with the bitmap so a caller can match it to the
 * request it made.
 */
package com.iflytek.xiri.mobile.util;

import android.graphics.Bitmap;

import com.iflytek.vaf.mobie.HttpRequest;

/**
 * Fetches an image on its own thread (through HttpRequest) and answers on the main thread: the
 * decoded bitmap, or onLoadImageError for a failed request, a non-2xx answer or a body that is
 * not an image.
 */
public class RequestImgUtils {

    /**
     * The listener is called with no null check, so one must always be given.
     */
    public static void loadImage(final String url, final OnLoadImageListener listener) {
        HttpRequest request = new HttpRequest();
        request.open("GET", url, new HttpRequest.ServerListener() {
            public void onError() {
                listener.onLoadImageError();
            }

            public void onOK(String value) {
                // A 2xx text body is treated as a failed image load.
                listener.onLoadImageError();
            }

            public void onBitmapOK(Bitmap btmp) {
                listener.onLoadImage(btmp, url);
            }
        });
        request.send(null);
    }

    public interface OnLoadImageListener {
        public void onLoadImageError();

        public void onLoadImage(Bitmap bm, String imageUrl);
    }
}
