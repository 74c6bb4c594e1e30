/*
 * Tests AdPluginDownloadManager end to end against a local AdServer serving a temporary folder:
 * fetching and saving a schedule, downloading only the requested slot's plugin jar, recording its
 * download state, and choosing the channel's ad list. A slot is a (type, position) pair, and the
 * two int arguments of downloadAdPlugin and getPackageNamebyTypePosition are that pair. setUp
 * gives each test emptied ad folders and a fresh server, and tearDown stops the server and clears
 * the channel property.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdPluginDownloadManagerTest {

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Runs first so that schedule or jar files left by an earlier test don't count here.
		Fixture.clearFolders();
		server = Fixture.serve(served.getRoot());
	}

	@After
	public void tearDown() {
		// A delay of 0 stops at once, without waiting for open exchanges.
		server.stop(0);
		// The property is global to the JVM; left set, a later test would read the SEM or SANWU
		// list instead of DEFAULT.
		System.clearProperty("launcher.channel");
	}

	private File wifiJar(String pkg) {
		return new File(AdPluginDownloadManager.WIFI_DOWNLOAD, pkg + ".jar");
	}

	@Test
	public void downloadsTheSlotsPluginAndSavesTheSchedule() throws Exception {
		byte[] jar = "the plugin jar".getBytes(StandardCharsets.UTF_8);
		Fixture.put(served.getRoot(), "plugins/sample.jar", jar);
		// Both ads are type 1: position 2 names a jar that is never served, and position 1 names
		// the served sample.jar. Only slot (1,1) is requested below.
		String json = Fixture.schedule("DEFAULT",
				Fixture.ad(1, 2, "com.example.other", -1, 1, Fixture.base(server) + "plugins/other.jar"),
				Fixture.ad(1, 1, Fixture.PKG, -1, 1, Fixture.base(server) + "plugins/sample.jar"));
		Fixture.put(served.getRoot(), "commonuse/clientconfig.ashx", json.getBytes(StandardCharsets.UTF_8));
		// A one-element array lets the lambda count; the assertions expect one call per real
		// download.
		int[] calls = {0};
		AdPluginDownloadManager.setCallback(() -> calls[0]++);

		AdPluginDownloadManager.downloadAdPlugin(ctx, Fixture.scheduleUrl(server), 1, 1);

		assertEquals(json, AdPluginDownloadManager.getContentFromFile(AdPluginDownloadManager.AD_PLUGIN_JSON_PATH_FILE, null));
		assertArrayEquals(jar, Files.readAllBytes(wifiJar(Fixture.PKG).toPath()));
		assertTrue(AdPluginDownloadManager.hasPluginDownloadSuccess(ctx, Fixture.PKG));
		// Only the requested slot's plugin is fetched; no jar appears for position 2.
		assertFalse(wifiJar("com.example.other").exists());
		assertEquals(1, calls[0]);

		// the same served file name as last time counts as success without a download
		Files.delete(served.getRoot().toPath().resolve("plugins/sample.jar"));
		// With the jar gone from the server, a new fetch would fail and clear the state, so the
		// unchanged state, file and count show that nothing was fetched.
		AdPluginDownloadManager.downloadAdPlugin(ctx, Fixture.scheduleUrl(server), 1, 1);
		assertTrue(AdPluginDownloadManager.hasPluginDownloadSuccess(ctx, Fixture.PKG));
		assertArrayEquals(jar, Files.readAllBytes(wifiJar(Fixture.PKG).toPath()));
		assertEquals(1, calls[0]);
	}

	@Test
	public void failedAnswersClearTheAdFolderAndMarkThePluginFailed() throws Exception {
		// Seeds a saved schedule and a remembered jar file name, as an earlier successful run
		// would leave them.
		Fixture.saveSchedule("{}");
		DownloadStatePreference.saveFileName(ctx, "/plugins/old.jar");
		// This path is not under the served folder, so AdServer answers 404 and no schedule
		// arrives.
		AdPluginDownloadManager.downloadAdPlugin(ctx, Fixture.base(server) + "nothing-here", 1, 1);
		assertFalse(new File(AdPluginDownloadManager.AD_PLUGIN_JSON_PATH_FILE).exists());
		assertEquals("", DownloadStatePreference.getFileName(ctx));

		// the schedule comes, the plugin's jar does not
		DownloadStatePreference.saveStatus(ctx, Fixture.PKG, "success");
		Fixture.put(served.getRoot(), "commonuse/clientconfig.ashx", Fixture.schedule("DEFAULT",
				Fixture.ad(1, 1, Fixture.PKG, -1, 1, Fixture.base(server) + "plugins/missing.jar"))
				.getBytes(StandardCharsets.UTF_8));
		AdPluginDownloadManager.downloadAdPlugin(ctx, Fixture.scheduleUrl(server), 1, 1);
		assertFalse(AdPluginDownloadManager.hasPluginDownloadSuccess(ctx, Fixture.PKG));
		assertFalse(wifiJar(Fixture.PKG).exists());
	}

	@Test
	public void findsTheSlotsAdInTheSavedSchedule() throws Exception {
		// No schedule file exists after setUp, so the lookup gives null instead of failing.
		assertNull(AdPluginDownloadManager.getPackageNamebyTypePosition(ctx, 1, 1));
		Fixture.saveSchedule(Fixture.schedule("DEFAULT",
				Fixture.ad(1, 1, Fixture.PKG, -1, 1, "u1"), Fixture.ad(2, 1, "com.example.other", -1, 1, "u2")));
		AdBean ad = AdPluginDownloadManager.getPackageNamebyTypePosition(ctx, 2, 1);
		assertEquals("com.example.other", ad.pkgName);
		// adId comes from the ad's AdSourceID, which is 42 in every Fixture ad, not from its id of
		// 7.
		assertEquals(42, ad.adId);
		// Type 1 has no ad at position 3.
		assertNull(AdPluginDownloadManager.getPackageNamebyTypePosition(ctx, 1, 3));
	}

	@Test
	public void readsTheChannelsListOrElseDefault() throws Exception {
		String json = Fixture.schedule("DEFAULT", Fixture.ad(1, 1, "default", -1, 1, "u"));
		// One schedule holding DEFAULT, SEM and SANWU lists, each with a single ad whose package
		// names its list.
		String all = new JSONObject(json)
				.put("SEM", new JSONArray().put(Fixture.ad(1, 1, "sem", -1, 1, "u")))
				.put("SANWU", new JSONArray().put(Fixture.ad(1, 1, "sanwu", -1, 1, "u"))).toString();
		String emptySem = new JSONObject(json).put("SEM", new JSONArray()).toString();

		// With launcher.channel unset, neither SEM nor SANWU is reported, so the DEFAULT list is
		// read.
		assertEquals("default", AdPluginDownloadManager.parseJson(ctx, all).get(0).pkgName);
		System.setProperty("launcher.channel", "SEM");
		assertEquals("sem", AdPluginDownloadManager.parseJson(ctx, all).get(0).pkgName);
		// An empty channel list falls back to DEFAULT rather than giving no ads.
		assertEquals("default", AdPluginDownloadManager.parseJson(ctx, emptySem).get(0).pkgName);
		System.setProperty("launcher.channel", "SANWU");
		assertEquals("sanwu", AdPluginDownloadManager.parseJson(ctx, all).get(0).pkgName);
		assertEquals("default", AdPluginDownloadManager.parseJson(ctx, emptySem).get(0).pkgName);
	}
}
