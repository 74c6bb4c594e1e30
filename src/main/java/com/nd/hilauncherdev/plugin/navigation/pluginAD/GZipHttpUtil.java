/*
 * Performs an HTTP GET that asks for gzip, unwraps the body when the response declares gzip, reads
 * the whole body into memory and decodes it as UTF-8. Any non-200 status or IOException gives
 * null. The finally block closes the stream and disconnects on every path, the early return
 * included.
 */
package com.nd.hilauncherdev.plugin.navigation.pluginAD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class GZipHttpUtil {

	/**
	 * HTTP GET, 接受gzip压缩; 失败或非200时返回null
	 */
	public static String get(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			is = conn.getInputStream();
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				is = new GZIPInputStream(is);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The response's own charset is never consulted.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
