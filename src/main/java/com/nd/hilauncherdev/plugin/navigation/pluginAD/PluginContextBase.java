/*
 * A themed context whose getClassLoader returns the class loader passed in, so code that loads
 * classes through this context finds the plugin's classes.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * 构造广告插件View所用的Context, 类加载器为插件的ClassLoader
 */
public class PluginContextBase extends ContextThemeWrapper {

	private final ClassLoader classLoader;

	public PluginContextBase(Context base, int theme, String dexPath, String packageName,
			ClassLoader classLoader) {
		super(base, theme);
		this.classLoader = classLoader;
	}

	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
