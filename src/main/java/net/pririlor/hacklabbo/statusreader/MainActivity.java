/*
 * Shows whether the monitored server is open, its last refresh time, last status change and server
 * name, all read back from the "states" preferences that StatusUpdate saves. onResume optionally
 * starts CheckUpdate and restarts StatusUpdate in repeating mode. The refresh menu item replaces
 * it with a one-shot run. StatusUpdate reports through the "filter-updated" local broadcast, which
 * redraws the screen. After a one-shot run, the receiver stops that service and, if periodic
 * refresh is enabled, starts the repeating one again. The views and preferences are static fields
 * set in onCreate, and the static active flag tells StatusUpdate whether this screen is in the
 * foreground.
 */
package net.pririlor.hacklabbo.statusreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends ActionBarActivity {
	
	private static final String LOG_TAG = "MainActivity";
	private static TextView tvStatusValue;
	private static TextView tvLastRefreshValue;
	private static ImageButton ibStatusBtn;
	private static TextView tvLastStatusValue;
	private static TextView tvServerValue;
	public static final int MENU_SETTINGS_ID= 10;
	public static final int MENU_REFRESH_ID = 11;
	private static SharedPreferences prefs;
	private Intent statusIntent;
	/**
	 * StatusUpdate reads this to choose between a system notification and a broadcast to this
	 * screen.
	 */
	public static boolean active = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ibStatusBtn = (ImageButton) findViewById(R.id.status_btn);
		tvStatusValue = (TextView) findViewById(R.id.status_value);
		tvServerValue = (TextView) findViewById(R.id.server_value);
        tvLastRefreshValue = (TextView) findViewById(R.id.last_refresh_value);
        tvLastStatusValue = (TextView) findViewById(R.id.last_status_change_value);
        statusIntent = new Intent(this, StatusUpdate.class);
		// Registered in onCreate and removed in onDestroy, so broadcasts still arrive while the
		// activity is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("filter-updated"));
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		LoadPreferences();
	}
	
	private void LoadPreferences(){
		Boolean refresh_service =  prefs.getBoolean(getString(R.string.key_refresh_service), false);
		Boolean update_service =  prefs.getBoolean("update", false );
		// Passing all nulls makes setDisplay take every value from the stored states.
		setDisplay(null, null, null);
		if(update_service)
			startService(new Intent(this, CheckUpdate.class));
		if(refresh_service) {
			// Stopping first makes the service get created again with the extras built just below.
			stopService(statusIntent);
			startService(setUpdateStatusIntent(statusIntent, true));
		}
	}
	
	/**
	 * Fills the given intent in place and returns it: server name, last stored status and the mode
	 * flag. The refresh interval is added only in repeating mode.
	 */
	public Intent setUpdateStatusIntent(Intent intent,Boolean isCicleService){
		String serverName = prefs.getString(getString(R.string.key_server_name),StatusUpdate.DEF_SITE);
		// Stored as a string, in seconds, defaulting to 600. A non-numeric value makes parseInt
		// throw.
		int refresh_time = Integer.parseInt(prefs.getString(getString(R.string.key_refresh_status_time),"600"));
		intent.putExtra("serverName",serverName);
        SharedPreferences states = getApplicationContext().getSharedPreferences(getString(R.string.key_states), Context.MODE_PRIVATE);
        // Seeds the service's comparison, so it reports only a change against the last saved
        // state.
        Boolean oldStatus = states.getBoolean(getString(R.string.key_status), false);
		intent.putExtra("oldStatus",oldStatus);
		intent.putExtra("isCicleService", isCicleService);
		if(isCicleService==true){
			intent.putExtra("refreshTime", refresh_time);
		}
		return intent;
	}
	
	/**
	 * Any null argument is read from the stored states. Missing strings fall back to the
	 * key_status_changed resource text. True selects the green image and "open"; false selects red
	 * and "close".
	 */
	public void setDisplay(Boolean status, String last_refresh, String status_changed){
		String serverName = prefs.getString(getString(R.string.key_server_name),StatusUpdate.DEF_SITE);
        SharedPreferences states = getApplicationContext().getSharedPreferences(getString(R.string.key_states), Context.MODE_PRIVATE);
		String miss = getString(R.string.key_status_changed);
		if(status==null)
			status = states.getBoolean(getString(R.string.key_status), false);
		if(last_refresh==null)
			last_refresh = states.getString(getString(R.string.key_last_refresh), miss);
		if(status_changed==null)
			status_changed = states.getString(getString(R.string.key_status_changed), miss);
		int statusImg = R.drawable.red_btn;
		int statusValue = R.string.close;
		if(status==true){
			statusImg = R.drawable.green_btn;
			statusValue = R.string.open;
		}
		Log.d(LOG_TAG,"status_value: " + statusValue + " last_refresh: " + last_refresh + " status_changed: " + status_changed + " server_name: " + serverName);
		ibStatusBtn.setImageResource(statusImg);
		tvStatusValue.setText(statusValue);
		tvLastRefreshValue.setText(last_refresh);
		tvLastStatusValue.setText(status_changed);
		tvServerValue.setText(serverName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// StatusUpdate sends an empty string on success and text when there is no connection,
			// so a toast appears only in that case.
			String message = intent.getStringExtra("msg");
			Boolean isCicleService = intent.getBooleanExtra("isCicleService",false);
			if (!message.equalsIgnoreCase(""))
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
			setDisplay(null, null, null);
			Boolean refresh_service =  prefs.getBoolean(getString(R.string.key_refresh_service), false);
			Log.d(LOG_TAG, "refresh:" + refresh_service + " cicle:" + isCicleService);
			// A one-shot run has finished. Stop it, and restart the repeating service if it is
			// enabled, since the refresh item replaced that service.
			if(!isCicleService){
				Log.d(LOG_TAG,"stop service");
				stopService(statusIntent);
				if(refresh_service) {
					Log.d(LOG_TAG,"restart service");
					startService(setUpdateStatusIntent(statusIntent, true));
				}
			}
			
		}
	};
	
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         int id = item.getItemId();

         if (id == R.id.action_settings) {
        	 startActivity(new Intent(this, PrefScreen.class));
         }else if(id== R.id.action_refresh){
        	 // Whatever run is active, repeating or one-shot, is stopped before the one-shot run
        	 // starts.
        	 stopService(statusIntent);
        	 startService(setUpdateStatusIntent(statusIntent, false));
         }
         return super.onOptionsItemSelected(item);
     }
     
     @Override
     protected void onPause() {
    	 // Cleared before super.onPause, so a change found from now on goes to a notification
    	 // instead of this screen.
    	 active = false;
    	 super.onPause();
     }
     
     @Override
     protected void onDestroy() {
         LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
         super.onDestroy();
     }
}
