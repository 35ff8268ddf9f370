/*
 * Static network helpers: a connectivity check on the active network, a GET that reads the whole
 * response body as UTF-8 text, and the buffer copy that GET and Downloader both use.
 */
package net.pririlor.hacklabbo.statusreader;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SNetwork {
	public final static String LOG_TAG = "SNetwork";

	public static boolean isConnected(ConnectivityManager cm) {
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no active network, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/*scarica il contenuto dell'url, stringa vuota se non ci riesce*/
	public static String GET(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.d(LOG_TAG, "GET fallito: " + url + " " + e);
			// Any failure yields the empty string, including an HTTP error status that makes
			// getInputStream throw, so callers cannot tell an error from an empty body.
			return "";
		}
	}

	/*copia in out tutto quello che resta da leggere in in*/
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1. Neither stream is flushed or closed
		// here; the caller owns both.
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
	}
}
