/*
 * Builds schedule JSON, saves it where the launcher keeps it, runs AdServer on a free port over a
 * test folder, and empties the ad folders. Each test can then set up its state in a few calls.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.AdServer;

/** Schedules and the server stand-in for the tests. */
class Fixture {

	static final String PKG = "com.example.adplugin";
	static final String CLASS = "adplugin.SampleAdView";

	/** now plus days, as the schedule writes dates */
	static String date(int days) {
		// The L makes the product a long; as an int, days * 86400000 overflows from 25 days on.
		// For example, date(-1) is this same time yesterday.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	static JSONObject ad(int type, int position, String pkg, int fromDay, int toDay, String downloadUrl) throws JSONException {
		// Every ad has id 7, AdSourceID 42, CallBack 1 and class CLASS, so tests tell ads apart by
		// type, position, package and dates. A fromDay of -1 and a toDay of 1 give a window from
		// yesterday to tomorrow.
		return new JSONObject().put("id", 7).put("type", type).put("position", position).put("pkg", pkg)
				.put("className", CLASS).put("start", date(fromDay)).put("end", date(toDay))
				.put("downloadUrl", downloadUrl).put("targetUrl", "http://target.example/" + pkg)
				.put("AdSourceID", 42).put("CallBack", 1);
	}

	static String schedule(String list, JSONObject... ads) throws JSONException {
		// For example, schedule("DEFAULT", a, b) gives {"DEFAULT":[a,b]}.
		return new JSONObject().put(list, new JSONArray(java.util.Arrays.asList(ads))).toString();
	}

	static void saveSchedule(String json) throws IOException {
		// Writes the schedule file directly, as a download would have saved it, with no server
		// involved.
		AdPluginDownloadManager.jsonObjectToFile(json, AdPluginDownloadManager.AD_PLUGIN_JSON_PATH_FILE, null);
	}

	/** A file under the server's folder. */
	static void put(File folder, String path, byte[] content) throws IOException {
		Path file = folder.toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content);
	}

	static HttpServer serve(File folder) throws IOException {
		// Port 0 lets the system pick a free port; base reads the chosen port back.
		return AdServer.start(0, folder.toPath());
	}

	static String base(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The schedule URL that the launcher builds, on the given server. */
	static String scheduleUrl(HttpServer server) {
		// Swaps the launcher's base URL for this server's and fills the format's single argument
		// with 1.
		return String.format(AdPluginDownloadManager.URL_DOCK_RECOMMEND_APP.replace(
				AdPluginDownloadManager.PANDAHOME_BASE_URL, base(server)), 1);
	}

	static void clearFolders() {
		AdPluginDownloadManager.deleteFileUnderFolder(AdPluginDownloadManager.AD_PLUGIN_FOLDER);
		AdPluginDownloadManager.deleteFileUnderFolder(AdPluginDownloadManager.WIFI_DOWNLOAD);
	}
}
