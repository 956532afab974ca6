// Stand-in for the speech recognizer SDK (maker's cloud service): the account the recognizer
// signs in with. There is no cloud service here, so login only logs its parameters.
package com.iflytek.speech;

import android.content.Context;
import android.util.Log;

public class SpeechUser {
	private static final String TAG = "SpeechUser";
	private static SpeechUser sUser = null;

	public static synchronized SpeechUser getUser() {
		if (sUser == null) {
			sUser = new SpeechUser();
		}
		return sUser;
	}

	/** The listener (fifth argument) is not called: this login finishes at once. */
	public void login(Context context, String user, String password, String params, Object listener) {
		Log.d(TAG, "login " + params);
	}
}
