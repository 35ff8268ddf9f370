/*
 * Holds static helpers. saveState writes the status flag, last refresh text and change text into
 * the private "states" preferences that MainActivity reads back. getFile maps a URL to a file
 * named after its last path segment, inside a StatusReader/<reldir> folder on external storage,
 * creating the folder if needed.
 */
package net.pririlor.hacklabbo.statusreader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class SUtility {
	public final static String LOG_TAG = "SUtility";
	
	@SuppressLint("NewApi")
	public static void saveState(Context ctx, Boolean status, String last_refresh, String status_change){
		Resources res = ctx.getResources();
        SharedPreferences states = ctx.getApplicationContext().getSharedPreferences(res.getString(R.string.key_states), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = states.edit();
		editor.putBoolean(res.getString(R.string.key_status), status);
		editor.putString(res.getString(R.string.key_last_refresh), last_refresh);
		editor.putString(res.getString(R.string.key_status_changed), status_change);
		// Above API 8, apply writes asynchronously; on older releases commit writes synchronously.
		if (Build.VERSION.SDK_INT > 8) {
			editor.apply();
		} else {
			commitShared(editor);
		}
	}
	
	@TargetApi(8)
	private static void commitShared(SharedPreferences.Editor editor) {
		editor.commit();
	}
	
	public static File getFile(String url, String reldir)
	{
		// Example: a URL ending in "/latest.apk" gives the file name "latest.apk".
		String [] fileUrlParts = url.split("/");
		File apath = new File(Environment.getExternalStorageDirectory()+"/StatusReader/"+reldir);
		if (!apath.exists()) apath.mkdirs();
		File file = new File(apath.toString()+"/"+fileUrlParts[fileUrlParts.length-1]);
		Log.d(LOG_TAG, "external storage state:"+Environment.getExternalStorageState());
		return file;
	}

}
