/*
 * Tests AdViewManager with a real plugin jar, target/ad-plugin.jar, which must be built before the
 * tests run. It covers building a slot's view from its jar, showing and hiding that view, and the
 * show-window checks. A view comes only after the jar has moved from WIFI_DOWNLOAD to
 * PLUGIN_DOWNLOAD_PATH; the first getAdView call starts that move, and the test finishes it by
 * idling the main looper. The plugin view records what it was handed in its content description
 * and tag, and the assertions read these back.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdViewManagerTest {

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Fixture.clearFolders();
	}

	@Test
	public void buildsAndPlaysThePluginViewOnceItsJarIsMoved() throws Exception {
		HttpServer server = Fixture.serve(served.getRoot());
		try {
			Fixture.put(served.getRoot(), "plugins/sample.jar", Files.readAllBytes(Paths.get("target/ad-plugin.jar")));
			Fixture.put(served.getRoot(), "commonuse/clientconfig.ashx", Fixture.schedule("DEFAULT",
					Fixture.ad(1, 2, "com.example.other", -1, 1, "u"),
					Fixture.ad(1, 1, Fixture.PKG, -1, 1, Fixture.base(server) + "plugins/sample.jar")).getBytes("UTF-8"));
			AdPluginDownloadManager.downloadAdPlugin(ctx, Fixture.scheduleUrl(server), 1, 1);
		} finally {
			// The server is needed only for the download; the later steps read local files.
			server.stop(0);
		}

		// The first request finds the jar still in WIFI_DOWNLOAD, so it gives no view and sets
		// isCopyPluginJar while the move runs.
		assertNull(AdViewManager.getAdView(ctx, 1, 1));
		assertTrue(AdViewManager.isCopyPluginJar);
		// Up to 500 rounds of 10 ms, running posted main-looper work each time, until the move
		// finishes.
		for (int i = 0; i < 500 && AdViewManager.isCopyPluginJar; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(new File(AdPluginDownloadManager.PLUGIN_DOWNLOAD_PATH, Fixture.PKG + ".jar").exists());
		assertFalse(new File(AdPluginDownloadManager.WIFI_DOWNLOAD, Fixture.PKG + ".jar").exists());

		View view = AdViewManager.getAdView(ctx, 1, 1);
		assertEquals(Fixture.CLASS, view.getClass().getName());
		assertEquals("http://target.example/" + Fixture.PKG, view.getContentDescription());
		// These are CallBack 1, AdSourceID 42 and id 7, as Fixture.ad writes them.
		assertEquals("setAdId(1,42,7)", view.getTag());

		AdViewManager.startShowing(ctx, view, 1, 1);
		assertTrue(view.isActivated());
		AdViewManager.stopShowing(ctx, view, 1, 1);
		assertFalse(view.isActivated());
		// Showing calls only playAnim, not playAnimPre; hiding calls stopAnimPre and then
		// stopAnim.
		assertEquals("setAdId(1,42,7) playAnim stopAnimPre stopAnim", view.getTag());
	}

	@Test
	public void buildsEachSlotsViewFromItsOwnPluginsJar() throws Exception {
		Fixture.saveSchedule(Fixture.schedule("DEFAULT",
				Fixture.ad(1, 1, Fixture.PKG, -1, 1, "u"), Fixture.ad(1, 2, "com.example.other", -1, 1, "u")));
		View[] views = new View[3];
		for (int position = 1; position <= 2; position++) {
			String pkg = position == 1 ? Fixture.PKG : "com.example.other";
			File jar = new File(AdPluginDownloadManager.PLUGIN_DOWNLOAD_PATH, pkg + ".jar");
			// Putting the jar straight into PLUGIN_DOWNLOAD_PATH and marking it successful skips
			// both the download and the move.
			Files.copy(Paths.get("target/ad-plugin.jar"), jar.toPath());
			DownloadStatePreference.saveStatus(ctx, pkg, "success");
			views[position] = AdViewManager.getAdView(ctx, 1, position);
			// Each view's class comes from its own slot's jar, so the two slots don't share one
			// class loader.
			assertEquals(jar.toURI().toURL(), views[position].getClass().getProtectionDomain().getCodeSource().getLocation());
		}
		AdViewManager.startShowing(ctx, views[1], 1, 1);
		assertTrue(views[1].isActivated());
	}

	@Test
	public void givesNoViewOutsideTheWindowOrWithoutADownload() throws Exception {
		// Slot (1,1) starts showing tomorrow; slot (1,2) is inside its window but has no saved
		// download state.
		Fixture.saveSchedule(Fixture.schedule("DEFAULT",
				Fixture.ad(1, 1, Fixture.PKG, 1, 2, "u"), Fixture.ad(1, 2, "com.example.other", -1, 1, "u")));
		DownloadStatePreference.saveStatus(ctx, Fixture.PKG, "success");
		assertNull(AdViewManager.getAdView(ctx, 1, 1));
		assertNull(AdViewManager.getAdView(ctx, 1, 2));
		// Neither slot passes the checks, so no jar move is started.
		assertFalse(AdViewManager.isCopyPluginJar);
	}

	@Test
	public void checksTheShowWindow() throws Exception {
		assertTrue(AdViewManager.isBetween(Fixture.date(-1), Fixture.date(1)));
		assertFalse(AdViewManager.isBetween(Fixture.date(1), Fixture.date(2)));
		assertFalse(AdViewManager.isBetween(Fixture.date(-2), Fixture.date(-1)));
		// A start date in another format than Fixture.date's gives false rather than an error.
		assertFalse(AdViewManager.isBetween("2026/01/01", Fixture.date(1)));

		Fixture.saveSchedule(Fixture.schedule("DEFAULT",
				Fixture.ad(1, 1, Fixture.PKG, -1, 1, "u"), Fixture.ad(1, 2, "com.example.other", 1, 2, "u")));
		assertTrue(AdViewManager.isInShowTime(ctx, Fixture.PKG));
		assertFalse(AdViewManager.isInShowTime(ctx, "com.example.other"));
		assertFalse(AdViewManager.isInShowTime(ctx, "com.example.none"));
		assertTrue(AdViewManager.isInShowTime(ctx, 1, 1));
		assertFalse(AdViewManager.isInShowTime(ctx, 1, 2));
		assertEquals(Arrays.asList(Fixture.date(1), Fixture.date(2)), AdViewManager.getPlayDateDuration(ctx, 1, 2));
		// An unscheduled slot gives an empty list, not null.
		assertTrue(AdViewManager.getPlayDateDuration(ctx, 3, 3).isEmpty());
	}
}
