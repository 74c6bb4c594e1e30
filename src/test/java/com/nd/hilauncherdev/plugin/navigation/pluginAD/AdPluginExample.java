/*
 * Runs the launcher's side of the ad flow once against a live ad server and prints each step
 * instead of asserting, so the output is read by hand. It downloads the schedule and plugin for
 * the navigation slot, looks up the slot's ad, then builds, shows and hides its view. It returns
 * early, without failing, when no ad or no view comes back.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's part, against a running server (see README):
 * mvn -q test -Dtest=AdPluginExample -Dad.server=http://127.0.0.1:8090/
 */
@RunWith(RobolectricTestRunner.class)
public class AdPluginExample {

	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		int type = GlobalConst.AD_TYPE_91LAUNCHER;
		int position = GlobalConst.AD_POSITION_NAVIGATION;
		// The -Dad.server value replaces the built-in base URL. Without it the replacement is null
		// and String.replace throws a NullPointerException.
		String url = String.format(AdPluginDownloadManager.URL_DOCK_RECOMMEND_APP.replace(
				AdPluginDownloadManager.PANDAHOME_BASE_URL, System.getProperty("ad.server")), 1);

		System.out.println("schedule: " + url);
		AdPluginDownloadManager.downloadAdPlugin(ctx, url, type, position);
		AdBean ad = AdPluginDownloadManager.getPackageNamebyTypePosition(ctx, type, position);
		System.out.println("slot's ad: " + ad);
		if (ad == null) {
			return;
		}
		System.out.println("download state of " + ad.pkgName + ": " + DownloadStatePreference.getPkgStatus(ctx, ad.pkgName));
		System.out.println("play window: " + AdViewManager.getPlayDateDuration(ctx, type, position)
				+ ", showing now: " + AdViewManager.isInShowTime(ctx, type, position));

		View view = AdViewManager.getAdView(ctx, type, position);
		System.out.println("getAdView: " + view + (AdViewManager.isCopyPluginJar ? " (moving the jar)" : ""));
		// While the jar is being moved, getAdView gives null. This loop waits up to 500 rounds of
		// 10 ms, idling the main looper so the move's posted work runs, and asks again once the
		// flag clears.
		for (int i = 0; view == null && AdViewManager.isCopyPluginJar && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			if (!AdViewManager.isCopyPluginJar) {
				view = AdViewManager.getAdView(ctx, type, position);
				System.out.println("getAdView: " + view);
			}
		}
		if (view == null) {
			return;
		}
		System.out.println("view: " + view.getClass().getName() + ", handed " + view.getContentDescription()
				+ " and " + view.getTag());
		AdViewManager.startShowing(ctx, view, type, position);
		System.out.println("startShowing: playing " + view.isActivated() + ", calls " + view.getTag());
		AdViewManager.stopShowing(ctx, view, type, position);
		System.out.println("stopShowing: playing " + view.isActivated() + ", calls " + view.getTag());
	}
}
