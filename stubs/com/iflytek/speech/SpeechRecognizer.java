// Stand-in for the speech recognizer SDK (maker's cloud service). There is no microphone or
// cloud service here: a run or test hands it the words spoken with speak(words), or an error
// with fail(error). Words handed in are reported by the next stopListening through onResults
// (an empty list when nothing was said), then onEnd(null). An error handed in ends the session
// listening now with onEnd(error), or the next one when it stops. startListening calls onEvent
// with a new session id and onBeginOfSpeech; cancel drops the session and calls onCancel.
// Every callback arrives on the main looper.
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class SpeechRecognizer {
	private static final String TAG = "SpeechRecognizer";

	/** What the user said and the error met, kept until a session reports them. */
	private static String sWords = null;
	private static SpeechError sError = null;
	/** The recognizer listening now, or null. */
	private static SpeechRecognizer sListening = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mInitParams;
	private SpeechConfig.RATE mRate = SpeechConfig.RATE.rate16k;
	private RecognizerListener mListener = null;

	private SpeechRecognizer(String initParams) {
		mInitParams = initParams;
	}

	public static SpeechRecognizer createRecognizer(Context context, String initParams) {
		return new SpeechRecognizer(initParams);
	}

	/** Hands the recognizer the words the user says. */
	public static synchronized void speak(String words) {
		sWords = words;
	}

	/** Hands the recognizer an error; a session listening now ends with it at once. */
	public static synchronized void fail(SpeechError error) {
		sError = error;
		if (sListening != null) {
			sListening.finish();
		}
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
		mRate = rate;
	}

	public void startListening(final RecognizerListener listener, String grammar, String params, String states) {
		Log.d(TAG, "startListening " + mRate + " init: " + mInitParams + " params: " + params);
		synchronized (SpeechRecognizer.class) {
			mListener = listener;
			sListening = this;
		}
		final String sessionId = UUID.randomUUID().toString();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onEvent(0, 0, 0, sessionId);
				listener.onBeginOfSpeech();
			}
		});
	}

	public void stopListening() {
		synchronized (SpeechRecognizer.class) {
			if (sListening == this) {
				finish();
			}
		}
	}

	public void cancel() {
		synchronized (SpeechRecognizer.class) {
			if (sListening != this) {
				return;
			}
			sListening = null;
			sWords = null;
			sError = null;
		}
		final RecognizerListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCancel();
			}
		});
	}

	/** Ends the session listening now with the error or the words handed in. */
	private void finish() {
		final RecognizerListener listener = mListener;
		final SpeechError error = sError;
		final String words = sWords;
		sListening = null;
		sWords = null;
		sError = null;
		Log.d(TAG, "finish words: " + words + " error: " + (error == null ? null : error.getErrorCode()));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					listener.onEnd(error);
					return;
				}
				ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
				if (!TextUtils.isEmpty(words)) {
					results.add(new RecognizerResult(words));
				}
				listener.onResults(results, true);
				listener.onEnd(null);
			}
		});
	}
}
