/*
 * Returns the absolute path of the device's primary external storage directory.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import android.os.Environment;

public class CommonGlobal {

	/**
	 * 应用在外部存储上的根目录
	 */
	public static String getBaseDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
