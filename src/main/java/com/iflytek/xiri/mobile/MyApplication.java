/*
 * Registers a plugin callback with the ViaFlyPlugin singleton when the process starts. The version
 * check result is only logged, and the entry intent opens the "com.iflytek.cmcc.tv" action.
 */
package com.iflytek.xiri.mobile;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.iflytek.framework.plugin.sdk.PluginCommunication;
import com.iflytek.framework.plugin.sdk.ViaFlyPlugin;

public class MyApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		initService();
	}
	
	private void initService(){
		PluginCommunication pluginCommunication = new PluginCommunication(){
			@Override
			public void onPluginVersionCheck(boolean result) {
				Log.d("WW_TEST", "onPluginVersionCheck result = " + result);
			}
			@Override
			public Intent getEnterPluginIntent() {
				Log.d("WW_TEST", "getEnterPluginIntent");
				Intent intent = new Intent("com.iflytek.cmcc.tv");
				// NEW_TASK lets the intent start from a non-activity context; SINGLE_TOP with
				// CLEAR_TOP reuses a running instance and clears activities above it.
				intent.addFlags(	Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_SINGLE_TOP |
									Intent.FLAG_ACTIVITY_CLEAR_TOP
									);
				return intent;
			}
		};
		ViaFlyPlugin.getInstance().registCommunication(pluginCommunication);//注册通信插件
	}
}
