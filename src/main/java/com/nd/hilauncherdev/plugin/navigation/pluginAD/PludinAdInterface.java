/*
 * Holds the method names AdViewManager looks up exactly by getDeclaredMethod and calls on plugin
 * views, and declares a hook for a small animated ad.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

public interface PludinAdInterface {
	static final String METHOD_PLAY = "playAnim";
	static final String METHOD_STOP = "stopAnim";
	
	static final String METHOD_PRE_PLAY = "playAnimPre";
	static final String METHOD_PRE_STOP = "stopAnimPre";
	/**
	 * 显示小动画广告
	 */
	public void showingSmallAnim();
}
