/*
 * Checks once whether a newer build of this app is published and, if so, posts a notification
 * whose tap starts Downloader on the package URL. onCreate builds the PendingIntent first, then
 * the notification that wraps it, then starts BgThread. The thread downloads a JSON document,
 * compares its integer "version" with the installed versionCode, posts the notification only when
 * the remote one is higher, and always calls stopSelf afterwards. On API 11 and later the
 * notification is fully built up front. On older releases getNotify makes a bare one whose text is
 * filled in by sendNotification.
 */
package net.pririlor.hacklabbo.statusreader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class CheckUpdate extends Service {

	private static final String LOG_TAG = "CheckUpdate";
	private static final String app_www_current_version="update.json";
	private static final String app_www_current_version_fail="update-fail.json";
	private static final String app_www_current_version_true="update-true.json";
	private static final String app_apk="net.pririlor.hacklabbo.statusreader";
	private static final String app_www_current_apk="latest.apk";
	/**
	 * Base address joined to the file names by plain concatenation, so it must keep its trailing
	 * slash.
	 */
	private static final String app_site="http://updates.example/";
	/**
	 * Serves both as the notification id and as the "checkUpdate" extra handed to Downloader.
	 */
	public static final int NOTIFY_APP_UPDATE = 2;
	private BgThread bgThread;
	private Resources res;
	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pIntent;
	/**
	 * Counts notifications sent on the pre-API-11 path; shown as the notification's number.
	 */
	private int notificationNumber;

	@Override
	public void onCreate() {
		super.onCreate();
		res = getResources();
		bgThread = new CheckUpdate.BgThread();
		Intent i = new Intent(this, Downloader.class);
		// The same URL goes into both the intent data and the "urlpath" extra, so Downloader can
		// read either.
		String app_uri = app_site + app_www_current_apk;
		i.putExtra("checkUpdate", NOTIFY_APP_UPDATE);
		i.setData(Uri.parse(app_uri));
		i.putExtra("urlpath", app_uri);
		// Request code 0 with FLAG_UPDATE_CURRENT makes a later onCreate overwrite the extras of
		// an existing PendingIntent instead of making a second one.
		pIntent = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// pIntent must already exist here, because the builder captures it as the content intent.
		if (Build.VERSION.SDK_INT>=11) {
			notifyBuilder();
		} else {
			getNotify();
		}
		// Assigned before bgThread.start so the thread never sees it unset.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		bgThread.start();
		Log.i(LOG_TAG, "Service Created");
	}
	
	@TargetApi(11)
	public void notifyBuilder(){
		 notification = new Notification.Builder(this)
		.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
		.setContentTitle(getString(R.string.app_update_notify_title))
		.setContentText(getString(R.string.app_update_new_version))
		.setLights(Color.RED, 500, 500)
		.setSmallIcon(R.drawable.software)
		.setContentIntent(pIntent)
		.build();		 
	 }
	  public void getNotify(){
		  notification = new Notification(R.drawable.software, getString(R.string.app_update_notify_title), System.currentTimeMillis());
		  notification.flags |= Notification.FLAG_AUTO_CANCEL;
	  }
	
	/*notifica utilizzando il NotificationManager*/
	public void sendNotification(int newVersion){
		// Pre-increment, so the first notification shows 1, the second 2.
		notification.number = ++notificationNumber;
		notification.setLatestEventInfo(this, 
				res.getString(R.string.app_update_notify_title), 
				res.getString(R.string.app_update_new_version), 
				pIntent);
		notificationManager.notify(NOTIFY_APP_UPDATE, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG_TAG, "Service Started");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(LOG_TAG, "Service Destroyed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    private final class BgThread extends Thread {
        
        @Override
        public void run() {
            try {
                // The response text is parsed as JSON. A missing or non-integer "version" throws
                // and ends in the catch below.
                String json = SNetwork.GET(app_site+app_www_current_version);
                final JSONObject jObject = new JSONObject(json);
                final int newVersion = jObject.getInt("version");
                // Looks up this app's own installed package; a lookup failure throws and is caught
                // below.
                PackageInfo pInfo = getPackageManager().getPackageInfo(app_apk, 0);
                final int curVersion = pInfo.versionCode;
                // Example: remote version 5 against installed 4 posts the notification; 4 against
                // 4 posts nothing.
                if (newVersion > curVersion) {
					if (Build.VERSION.SDK_INT >= 11) {
						notificationManager.notify(NOTIFY_APP_UPDATE, notification);
					} else {
						sendNotification(newVersion);
					}
                }
            }catch (Exception e) {
            	e.printStackTrace();
            }
            // Reached on every path, so the service ends after a single check.
            stopSelf();
        }
    }
	
}
