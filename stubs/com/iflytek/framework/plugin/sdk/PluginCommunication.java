// Stand-in for the host program's plugin SDK: the callbacks a plugin app registers with the host
// through ViaFlyPlugin.registCommunication.
package com.iflytek.framework.plugin.sdk;

import android.content.Intent;

public interface PluginCommunication {
	/** The host tells whether this plugin's version is accepted. */
	void onPluginVersionCheck(boolean result);

	/** The intent the host starts to enter the plugin. */
	Intent getEnterPluginIntent();
}
