// Stand-in for the speech recognizer SDK (maker's cloud service): the callbacks of one listening
// session. SpeechRecognizer delivers them on the main looper.
package com.iflytek.speech;

import java.util.ArrayList;

public interface RecognizerListener {
	void onVolumeChanged(int volume);

	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	/** Ends the session: null after results, or the error that stopped it. */
	void onEnd(SpeechError error);

	void onEvent(int eventType, int param1, int param2, String sessionId);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onCancel();
}
