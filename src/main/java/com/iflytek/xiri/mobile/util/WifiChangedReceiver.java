/*
 * Receiver that turns Wi-Fi state-change broadcasts into a true or false callback on a single
 * registered listener.
 */
package com.iflytek.xiri.mobile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiChangedReceiver extends BroadcastReceiver{
	private static final String TAG="WifiChangedReceiver";
	private WifiListener wifiListener = null;
	public interface WifiListener{
		public void onWifiChange(boolean isOnWifi);
	}

	/**
	 * A null argument is ignored, so the previous listener stays and cannot be cleared.
	 */
	public void setListener(WifiListener pwifiListener){
		if (pwifiListener!=null){
			wifiListener = pwifiListener;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
			// A missing extra defaults to DISABLING, which matches no case, so nothing is
			// reported.
			int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);
			// Transitional and unknown states are ignored; only fully disabled or fully enabled
			// reach the listener.
			switch(wifi_state){
				case WifiManager.WIFI_STATE_DISABLED:
					Log.d(TAG, "WIFI_STATE_DISABLED");
					if (wifiListener!=null){
						wifiListener.onWifiChange(false);
					}
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					Log.d(TAG, "WIFI_STATE_ENABLED");
					if (wifiListener!=null){
						wifiListener.onWifiChange(true);
					}
					break;
			}
		}
	}
}
