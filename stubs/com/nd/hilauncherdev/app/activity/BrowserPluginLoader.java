/*
 * Stand-in for the host launcher's class that ChannelUtil loads by name. The launcher is not
 * part of this library; here the channel comes from the system property "launcher.channel"
 * ("SEM" or "SANWU"; unset: neither).
 */
package com.nd.hilauncherdev.app.activity;

public class BrowserPluginLoader {

	public static boolean isSEMChannel() {
		return "SEM".equals(System.getProperty("launcher.channel"));
	}

	public static boolean isSanwuChannel() {
		return "SANWU".equals(System.getProperty("launcher.channel"));
	}
}
