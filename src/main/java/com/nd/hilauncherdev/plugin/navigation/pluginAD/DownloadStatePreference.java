/*
 * Persists per-package download status strings and a single file name in one private
 * SharedPreferences file, with the file name stored under a fixed key beside the package keys.
 * Every write uses commit, which blocks until the value is saved.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadStatePreference {
	
	private static final String SP_AD_DOWNLOAD = "sp_ad_download";
	
	private static final String SP_AD_DOWNLOAD_FILENAME = "sp_ad_download_filename";
	
	public static void saveStatus(Context context,String packageName, String value){
		SharedPreferences sp = context.getSharedPreferences(SP_AD_DOWNLOAD, Context.MODE_PRIVATE);
		sp.edit().putString(packageName, value).commit();
	}
	
	public static String getPkgStatus(Context context,String packageName){
		SharedPreferences sp = context.getSharedPreferences(SP_AD_DOWNLOAD, Context.MODE_PRIVATE);
		// A package with no saved status reads the same as one saved as "fail".
		return sp.getString(packageName, "fail");
	}
	
	public static String getFileName(Context context){
		SharedPreferences sp = context.getSharedPreferences(SP_AD_DOWNLOAD, Context.MODE_PRIVATE);
		return sp.getString(SP_AD_DOWNLOAD_FILENAME, "");
	}
	
	public static void saveFileName(Context context,String value){
		SharedPreferences sp = context.getSharedPreferences(SP_AD_DOWNLOAD, Context.MODE_PRIVATE);
		sp.edit().putString(SP_AD_DOWNLOAD_FILENAME, value).commit();
	}
	
}
