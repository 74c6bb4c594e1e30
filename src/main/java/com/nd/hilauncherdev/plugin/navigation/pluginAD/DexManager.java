/*
 * Gives each plugin package its own folders under the app's private plugin directory, creating
 * them on first request, and wraps DexClassLoader construction. For example, getPluginLibPath(ctx,
 * "p") returns the absolute path of p/lib inside ctx.getDir("plugin"). hasAlradyCache only tests
 * that a file exists at dexPath.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;

public class DexManager {

	/**
	 * 插件的dexopt输出目录
	 */
	public static String getPluginDexOptPath(Context ctx, String packageName) {
		return getPluginDir(ctx, packageName, "dexopt");
	}

	/**
	 * 插件的lib库目录
	 */
	public static String getPluginLibPath(Context ctx, String packageName) {
		return getPluginDir(ctx, packageName, "lib");
	}

	private static String getPluginDir(Context ctx, String packageName, String name) {
		File dir = new File(ctx.getDir("plugin", Context.MODE_PRIVATE), packageName + "/" + name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static DexClassLoader getApkClassLoader(String dexPath, String dexOptPath,
			String libPath, ClassLoader parent) {
		return new DexClassLoader(dexPath, dexOptPath, libPath, parent);
	}

	/**
	 * 插件jar是否已在dexPath
	 */
	public static boolean hasAlradyCache(String dexPath) {
		return new File(dexPath).exists();
	}
}
