/*
 * Each test gets the application, its default preferences and, once launched, a controller for
 * MainActivity. serve writes a file into the served folder, launch builds the activity and runs
 * Host, and assertScreen compares the status button image and texts. The HTTP server starts once,
 * and the JVM http proxy properties send http requests for other hosts, such as the fixed update
 * site, to it.
 */
package net.pririlor.hacklabbo.statusreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/* Base dei test: lo stand-in dei server (stubs/) su una cartella temporanea, raggiunto
 * dal server di stato nelle impostazioni e, come proxy, dal sito degli aggiornamenti. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStub {
	/**
	 * Static with a null check, so the folder and server are created on first use and reused by
	 * later tests in the same class loader. Files served by one test stay until they are
	 * overwritten.
	 */
	static File www;
	static String stateUrl;
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ActivityController<MainActivity> main;

	@Before
	public void startStub() throws Exception {
		if (www != null)
			return;
		www = Files.createTempDirectory("www").toFile();
		// Port 0 lets the system choose a free port, which is read back from the bound address.
		int port = StubServer.start(www, 0).getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		// The state URL names the server directly by address and port.
		stateUrl = "http://127.0.0.1:" + port + "/state.json";
	}

	@After
	public void closeMain() {
		// Destroys the activity built by launch after each test; tests that never launch leave
		// main null.
		if (main != null)
			main.destroy();
	}

	void serve(String name, String body) throws Exception {
		Files.write(new File(www, name).toPath(), body.getBytes("UTF-8"));
	}

	MainActivity launch() throws Exception {
		// setup takes the activity through create, start and resume. Host.run then handles the
		// services it asked for.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.run();
		return main.get();
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * lastRefresh may be null to skip the last refresh text, which holds a current time after a
	 * real refresh. The image is checked by the resource id its drawable was created from.
	 */
	void assertScreen(int image, int status, String lastRefresh, String lastChange) {
		ImageButton button = (ImageButton) main.get().findViewById(R.id.status_btn);
		assertEquals(image, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(status), text(R.id.status_value));
		if (lastRefresh != null)
			assertEquals(lastRefresh, text(R.id.last_refresh_value));
		assertEquals(lastChange, text(R.id.last_status_change_value));
	}

	String text(int id) {
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}
}
