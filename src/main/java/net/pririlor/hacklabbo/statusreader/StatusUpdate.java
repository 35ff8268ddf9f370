/*
 * Fetches a JSON status with a boolean "open" and a "date" string. It runs once in one-shot mode,
 * or repeatedly in repeating mode with a pause of refreshTime seconds. onStartCommand copies the
 * intent extras into static fields and starts BgThread. Each parsed result is saved through
 * SUtility.saveState. A state change raises a notification only in repeating mode while
 * MainActivity is not active. Results also go to MainActivity through the "filter-updated" local
 * broadcast. onDestroy interrupts the thread, which ends the loop through the InterruptedException
 * from its sleep.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class StatusUpdate extends Service {

	/**
	 * Only MSG_NO_CONN maps to text in sendMessage; any other code sends an empty string.
	 */
	private static final int MSG_DONE = 1;
	private static final int MSG_NO_CONN = 0;
	private static final String LOG_TAG = "StatusUpdate";
	public static final String DEF_SITE = "http://status.example/state.json";
	private static String serverName;
	public static final int NOTIFY_STATUS_UPDATE = 3;
	private static final String NOTIFY_TITLE = "StatusReader: cambio di stato";
	private static final String NOTIFY_TEXT = "Stato cambiato a: ";
	private BgThread bgThread;
	private Resources res;
	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pIntent;
	private int notificationNumber;
	private ConnectivityManager cm;
	/**
	 * Last known state, seeded from the intent and updated on each change, so a repeated equal
	 * result notifies only once.
	 */
	private static Boolean oldStatus;
	/**
	 * Seconds between polls, set only when a repeating run starts.
	 */
	private static int refreshTime;
	public static boolean active = false;
	private static Boolean isCicleService;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		res = getResources();
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		bgThread = new StatusUpdate.BgThread();
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("statusUpdate", NOTIFY_STATUS_UPDATE);
		// Tapping the notification opens MainActivity.
		pIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Log.i(LOG_TAG,"Service Created");
	}
	
	
	
	private void sendMessage(int msg) {
		Log.i(LOG_TAG, "Send msg to UI");
		Intent intent = new Intent("filter-updated");
		String msg_str = "";
	    switch(msg){
	    	case MSG_NO_CONN:
	    		msg_str = "Manca connessione";
	    		break;
	    	default:
	    		break;
	    }
	    intent.putExtra("msg", msg_str);
	    // Tells the receiver which mode ended, so it knows whether to restart the repeating
	    // service.
	    intent.putExtra("isCicleService", isCicleService);
	    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	
	@TargetApi(11)
	public void notifyBuilder(String status){
		notification = new Notification.Builder(this)
		.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
		.setContentTitle(NOTIFY_TITLE)
		.setContentText(NOTIFY_TEXT + status)
		.setLights(Color.RED, 500, 500)
		.setSmallIcon(R.drawable.software)
		.setContentIntent(pIntent)
		.setAutoCancel(true)
		.build();	
	}
	 
	  public void getNotify(){
		  notification = new Notification(R.drawable.software, NOTIFY_TITLE, System.currentTimeMillis());
		  notification.flags |= Notification.FLAG_AUTO_CANCEL;
	  }
	
	/*notifica utilizzando il NotificationManager*/
	public void sendNotification(String status){
		notification.number = ++notificationNumber;
		notification.setLatestEventInfo(this, 
				NOTIFY_TITLE, 
				NOTIFY_TEXT + status, 
				pIntent);
		notificationManager.notify(NOTIFY_STATUS_UPDATE, notification);
	}
	
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 active = true;
		 // Every extra is read again on each start, overwriting the static fields the thread uses.
		 isCicleService = intent.getBooleanExtra("isCicleService", false);
		 if(isCicleService)
			 refreshTime = intent.getIntExtra("refreshTime", 0);
		 serverName = intent.getStringExtra("serverName");
		 oldStatus = intent.getBooleanExtra("oldStatus", false);
		 Log.i(LOG_TAG, "Os Service Start Command");
		 bgThread.start();
		 return super.onStartCommand(intent, flags, startId);
	 }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		active = false;
		bgThread.interrupt();
		Log.i(LOG_TAG,"Service Destroyed");
	}
	

	public final class BgThread extends Thread {
			
			@Override
			public void run() {
				do{
					// When offline, repeating mode just sleeps and retries; one-shot mode reports
					// the failure and stops the service.
					if(SNetwork.isConnected(cm)){
						Log.i(LOG_TAG, "Service Cicle");
						String json = SNetwork.GET(serverName);
						// Creating JSON Parser instance
						try{
							JSONObject jObject = new JSONObject(json);
							boolean newStatus = jObject.getBoolean("open");
							String newChange = jObject.getString("date"); 
							// The last-refresh time is the phone's current time, formatted with
							// its zone offset.
							Calendar c = Calendar.getInstance();
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ITALY); 
							String last_refresh = dateFormat.format(c.getTime());
							// Example: stored false and fetched true counts as a change, and the
							// notification text uses the "open" string.
							if(newStatus != oldStatus){
								oldStatus = newStatus;
								String status = res.getString(R.string.close);
								if(newStatus)
									status = res.getString(R.string.open);
								// In one-shot mode, or while the screen is showing, no
								// notification is posted; the broadcast below updates the screen.
								if(isCicleService && !MainActivity.active){
									if (Build.VERSION.SDK_INT >= 11) {
										notifyBuilder(status);
										notificationManager.notify(NOTIFY_STATUS_UPDATE, notification);
									} else {
										getNotify();
										sendNotification(status);
									}
								}
							}
							// Saved after every successful parse, so the last-refresh time moves
							// even when the state is unchanged.
							SUtility.saveState(getApplicationContext(), newStatus, last_refresh, newChange);
							// One-shot runs always report back; repeating runs report only while
							// the screen is active.
							if(!isCicleService || MainActivity.active) 
								sendMessage(MSG_DONE);
						}catch (JSONException e) {
	            	        e.printStackTrace();
	            	        if(!isCicleService)
	            	        	sendMessage(MSG_DONE);
						}
					}else{
						Log.d(LOG_TAG, "Non c'è connessione");
						if(!isCicleService){
							sendMessage(MSG_NO_CONN);
							stopSelf();
						}
					}
					try { 
	                        Log.d(LOG_TAG, "Dormo per: " + refreshTime + " sec"); 
	                        // Seconds times 1000 gives milliseconds: the default 600 sleeps ten
	                        // minutes.
	                        Thread.sleep(refreshTime*1000); 
	                    } 
	                    catch (InterruptedException ie) { 
	                    	Log.d(LOG_TAG, "Qualcosa è andato storto con il timer.\n"+ie.toString());
	                    	break;
	                    } 
				} while(isCicleService);
			}
	}
}
