/*
 * Wraps HttpRequest for text GETs. execute builds a fresh request on every call and folds the
 * three listener outcomes into one string-or-null answer, so callers check only for null.
 */
package com.iflytek.xiri.mobile.util;

import android.graphics.Bitmap;

import com.iflytek.vaf.mobie.HttpRequest;

/**
 * A GET request run on its own thread (through HttpRequest). The text body, or null on any
 * failure, a non-2xx answer or an image body, goes to the callback on the main thread. The
 * callback may be null when the answer is not wanted.
 */
public class HttpSyncTask {
    private String mUrl;
    private MyHttpCallBack mCallBack;

    public HttpSyncTask(String url, MyHttpCallBack cb) {
        mUrl = url;
        mCallBack = cb;
    }

    /**
     * Each call starts a new request, so calling it twice asks twice and answers twice.
     */
    public void execute() {
        HttpRequest request = new HttpRequest();
        request.open("GET", mUrl, new HttpRequest.ServerListener() {
            public void onError() {
                answer(null);
            }

            public void onOK(String value) {
                answer(value);
            }

            public void onBitmapOK(Bitmap btmp) {
                // An image body counts as failure, because the callback carries only text.
                answer(null);
            }
        });
        request.send(null);
    }

    private void answer(String result) {
        // The null check lets a caller pass no callback and ignore the answer.
        if (mCallBack != null) {
            mCallBack.onResult(result);
        }
    }

    public interface MyHttpCallBack {
        public void onResult(String result);
    }
}
