/*
 * Exercises MainActivity against files served by the local HTTP server. It covers what the screen
 * shows from saved state and preferences, the settings menu, refresh with bad data, good data and
 * no connection, and the update check with its download and install.
 */
package net.pririlor.hacklabbo.statusreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.EditTextPreference;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends WithStub {

	/**
	 * A fresh app shows the red closed button, "sconosciuto" for both times and the default
	 * server. saveState(app, true, "ieri", "oggi") then sets open, last refresh and last change,
	 * and a pause and resume must show them along with the new server preference.
	 */
	@Test
	public void mainScreenShowsSavedStateAndServer() throws Exception {
		launch();
		assertScreen(R.drawable.red_btn, R.string.close, "sconosciuto", "sconosciuto");
		assertEquals("http://status.example/state.json", text(R.id.server_value));
		SUtility.saveState(app, true, "ieri", "oggi");
		prefs.edit().putString(app.getString(R.string.key_server_name), "http://lab/state.json").commit();
		main.pause().resume();
		assertScreen(R.drawable.green_btn, R.string.open, "ieri", "oggi");
		assertEquals("http://lab/state.json", text(R.id.server_value));
	}

	/**
	 * The settings item must start PrefScreen with the three keys present. A server typed into its
	 * EditTextPreference is stored in shared preferences and must reach the main screen on resume.
	 */
	@Test
	public void settingsMenuEditsWhatMainScreenReads() throws Exception {
		launch();
		shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(app).getNextStartedActivity();
		PrefScreen settings = Robolectric.buildActivity(PrefScreen.class, intent).setup().get();
		for (String key : new String[] { app.getString(R.string.key_refresh_service), app.getString(R.string.key_refresh_status_time), "update" })
			assertNotNull(settings.findPreference(key));
		((EditTextPreference) settings.findPreference(app.getString(R.string.key_server_name))).setText("http://lab/state.json");
		main.pause().resume();
		assertEquals("http://lab/state.json", text(R.id.server_value));
	}

	/**
	 * Invalid JSON with background refresh off must leave StatusUpdate inactive. After a valid
	 * state is served and the preference is on, a refresh shows open with the served date, fills
	 * in the last refresh time, and runs StatusUpdate with the isCicleService extra set.
	 */
	@Test
	public void refreshShowsServedStateAndRestartsBackgroundRefresh() throws Exception {
		serve("state.json", "non json");
		prefs.edit().putString(app.getString(R.string.key_server_name), stateUrl).commit();
		launch();
		shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
		Host.run();
		assertFalse(StatusUpdate.active);
		serve("state.json", "{\"open\": true, \"date\": \"2026-12-17T18:00\"}");
		prefs.edit().putBoolean(app.getString(R.string.key_refresh_service), true).commit();
		shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
		Host.run();
		assertScreen(R.drawable.green_btn, R.string.open, null, "2026-12-17T18:00");
		assertNotEquals("sconosciuto", text(R.id.last_refresh_value));
		assertTrue(Host.running.get(StatusUpdate.class.getName()).getIntent().getBooleanExtra("isCicleService", false));
	}

	/**
	 * With no active network the refresh must only raise a toast, and the screen keeps its
	 * defaults even though a valid state is served.
	 */
	@Test
	public void refreshWithoutConnectionShowsToastAndKeepsState() throws Exception {
		serve("state.json", "{\"open\": true, \"date\": \"2026-12-17T18:00\"}");
		prefs.edit().putString(app.getString(R.string.key_server_name), stateUrl).commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		shadowOf(main.get()).clickMenuItem(R.id.action_refresh);
		Host.run();
		assertEquals("Manca connessione", ShadowToast.getTextOfLatestToast());
		assertScreen(R.drawable.red_btn, R.string.close, "sconosciuto", "sconosciuto");
	}

	/**
	 * Served version 1 raises no notification, while version 2 does once the screen is resumed.
	 * Its intent starts Downloader with the fixed update URL.
	 */
	@Test
	public void updateCheckNotifiesOnlyNewerVersion() throws Exception {
		prefs.edit().putBoolean("update", true).commit();
		serve("update.json", "{\"version\": 1}");
		launch();
		assertEquals(0, shadowOf(notifications()).size());
		serve("update.json", "{\"version\": 2}");
		main.pause().resume();
		Host.run();
		Intent download = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Downloader.class.getName(), download.getComponent().getClassName());
		// That host is reached through the JVM proxy that WithStub points at the local server,
		// which serves latest.apk from its folder.
		assertEquals("http://updates.example/latest.apk", download.getStringExtra("urlpath"));
	}

	/**
	 * Sending the notification's intent starts Downloader, which Host.run executes. The downloaded
	 * file must hold the served bytes, and an install intent for it must be started.
	 */
	@Test
	public void updateNotificationDownloadsAndInstalls() throws Exception {
		prefs.edit().putBoolean("update", true).commit();
		serve("update.json", "{\"version\": 2}");
		serve("latest.apk", "apk servito");
		launch();
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		notification.contentIntent.send();
		Host.run();
		// Relies on getFile giving the same path for the same URL and folder name as inside
		// Downloader.
		File file = SUtility.getFile("http://updates.example/latest.apk", "download");
		assertEquals("apk servito", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
