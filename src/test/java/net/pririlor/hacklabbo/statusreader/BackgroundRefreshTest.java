/*
 * Drives the background refresh end to end. With the refresh service on and an interval of "1", a
 * change in the served state while MainActivity is paused must raise one notification, and that
 * notification opens MainActivity. After it is cancelled, none may come back for the unchanged
 * state. On resuming with invalid data and a longer interval, only one StatusUpdate.BgThread may
 * remain.
 */
package net.pririlor.hacklabbo.statusreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BackgroundRefreshTest extends WithStub {

	@Test
	public void statusChangeInBackgroundNotifiesOnce() throws Exception {
		serve("state.json", "{\"open\": true, \"date\": \"ieri\"}");
		prefs.edit().putString(app.getString(R.string.key_server_name), stateUrl)
				.putBoolean(app.getString(R.string.key_refresh_service), true)
				.putString(app.getString(R.string.key_refresh_status_time), "1").commit();
		launch();
		assertScreen(R.drawable.green_btn, R.string.open, null, "ieri");
		// The first state shown at launch must not raise a notification.
		assertEquals(0, shadowOf(notifications()).size());
		main.pause();
		serve("state.json", "{\"open\": false, \"date\": \"oggi\"}");
		// Polls up to 100 × 100 ms, about 10 s, for the background thread to notice the change.
		for (int i = 0; i < 100 && shadowOf(notifications()).size() == 0; i++)
			Thread.sleep(100);
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Stato cambiato a: Chiuso", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		notifications().cancelAll();
		// The served state stays closed, so further refreshes during these 2.5 s must not notify
		// again.
		Thread.sleep(2500);
		assertEquals(0, shadowOf(notifications()).size());
		/*tornando allo schermo resta un solo thread, che dorme anche se i dati non sono validi*/
		serve("state.json", "non json");
		// With a long interval, the surviving thread is found asleep rather than in the middle of
		// a refresh.
		prefs.edit().putString(app.getString(R.string.key_refresh_status_time), "600").commit();
		main.resume();
		Host.run();
		List<Thread.State> threads = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof StatusUpdate.BgThread)
				threads.add(t.getState());
		// Exactly one background thread, in TIMED_WAITING.
		assertEquals(Arrays.asList(Thread.State.TIMED_WAITING), threads);
	}
}
