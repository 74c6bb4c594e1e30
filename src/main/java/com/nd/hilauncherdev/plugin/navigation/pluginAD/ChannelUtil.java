/*
 * Asks the host app whether it is in particular channels by loading a host class through the
 * application context's class loader and reflectively calling its static no-arg methods. The
 * receiver passed to invoke is ignored for a static method, and any failure, such as a missing
 * class or method or a null result failing to unbox, yields false.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import android.content.Context;

import java.lang.reflect.Method;

public class ChannelUtil {
	
	public static boolean isSEMChannel(Context context){
		Class<?> clazz = null;
		try {
			clazz = context.getApplicationContext().getClassLoader().loadClass( "com.nd.hilauncherdev.app.activity.BrowserPluginLoader" );
			Method method = clazz.getDeclaredMethod( "isSEMChannel" );
			return (Boolean)method.invoke( clazz );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean isSanwuChannel(Context context){
		Class<?> clazz = null;
		try {
			clazz = context.getApplicationContext().getClassLoader().loadClass( "com.nd.hilauncherdev.app.activity.BrowserPluginLoader" );
			Method method = clazz.getDeclaredMethod( "isSanwuChannel" );
			return (Boolean)method.invoke( clazz );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
