/*
 * Fetches a URL's body through GZipHttpUtil.get, returning null for an empty or null response and
 * otherwise returning the body as is.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import android.text.TextUtils;

public class NetOpi {
	
	public static String loadAdfromServer(String url) {
		String serverData = GZipHttpUtil.get(url);
		if (TextUtils.isEmpty(serverData)) {
			return null;
		}
		return serverData;
	}

}
