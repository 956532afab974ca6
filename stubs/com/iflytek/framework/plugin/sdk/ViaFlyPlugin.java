// Stand-in for the host program's plugin SDK. The host is not here: the registered
// PluginCommunication is kept and getCommunication() hands it to whoever plays the host.
package com.iflytek.framework.plugin.sdk;

import android.util.Log;

public class ViaFlyPlugin {
	private static final String TAG = "ViaFlyPlugin";
	private static ViaFlyPlugin sInstance = null;
	private PluginCommunication mCommunication = null;

	public static synchronized ViaFlyPlugin getInstance() {
		if (sInstance == null) {
			sInstance = new ViaFlyPlugin();
		}
		return sInstance;
	}

	public void registCommunication(PluginCommunication communication) {
		Log.d(TAG, "registCommunication " + communication);
		mCommunication = communication;
	}

	/** What the plugin registered, or null. */
	public PluginCommunication getCommunication() {
		return mCommunication;
	}
}
