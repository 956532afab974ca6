// Stand-in for the speech recognizer SDK (maker's cloud service): an error the recognizer
// reports through RecognizerListener.onEnd. A run or test builds one and hands it to
// SpeechRecognizer.fail.
package com.iflytek.speech;

public class SpeechError {
	private final int mErrorCode;
	private final String mErrorDesc;

	public SpeechError(int errorCode, String errorDesc) {
		mErrorCode = errorCode;
		mErrorDesc = errorDesc;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorDesc() {
		return mErrorDesc;
	}
}
