/*
 * Downloads the file named by the "urlpath" extra into a local file from SUtility.getFile, then
 * hands it to the package installer as an APK. Both steps run on a new thread, and the service
 * stops itself afterwards whether or not they worked.
 */
package net.pririlor.hacklabbo.statusreader;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Downloader extends Service {

	private static final String LOG_TAG = "Downloader";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String urlpath = intent.getStringExtra("urlpath");
		// Network I/O on the main thread throws NetworkOnMainThreadException, so the download runs
		// on its own thread.
		new Thread() {
			@Override
			public void run() {
				try {
					File file = SUtility.getFile(urlpath, "download");
					InputStream in = new URL(urlpath).openStream();
					OutputStream out = new FileOutputStream(file);
					SNetwork.copy(in, out);
					out.close();
					in.close();
					/*passa il file all'installer dei pacchetti*/
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (Exception e) {
					Log.d(LOG_TAG, "Download fallito: " + e);
				}
				// Reached after success and after a logged failure alike, so a failed download
				// also ends the service.
				stopSelf();
			}
		}.start();
		return super.onStartCommand(intent, flags, startId);
	}
}
