/*
 * Integer codes for ad type and ad position, the kind of values that AdViewManager's type and
 * position lookups compare against AdBean fields.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

public class GlobalConst {
	
	//广告类型
	static int dummyType = 1;
	public static final int AD_TYPE_91LAUNCHER = 1;
	public static final int AD_TYPE_OTHERLAUNCHER = 2;
	
	//广告位置
	static int dummyPosition = 1;
	//导航条广告
	public static final int AD_POSITION_NAVIGATION = 1;
	//导航下方广告
	public static final int AD_POSITION_NAVIGATION_BANNER = 2;
	//其他位置广告
	public static final int AD_POSITION_OTHER = 3;
}
