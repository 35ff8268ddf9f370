/*
 * Each run drains Robolectric's queues of stopped and started service intents. It destroys
 * controllers, or creates and starts one per service class, then lets the app's threads settle and
 * idles the main looper. Rounds repeat while the previous round found any request, up to 10,
 * because a service it started can start or stop others.
 */
package net.pririlor.hacklabbo.statusreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/* La parte di Android che Robolectric non fa: ferma e avvia i servizi che l'app chiede
 * e aspetta (al massimo 10 s) che i loro thread finiscano o dormano. */
class Host {
	/**
	 * Controllers of live services, one per service class name, so a second start reaches the same
	 * instance.
	 */
	static final Map<String, ServiceController<?>> running = new HashMap<>();
	private static Application app;

	static void run() throws Exception {
		// Controllers built for a different Application, from an earlier test, are dropped rather
		// than reused.
		if (app != RuntimeEnvironment.getApplication())
			running.clear();
		app = RuntimeEnvironment.getApplication();
		boolean asked = true;
		for (int round = 0; asked && round < 10; round++) {
			asked = false;
			for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; asked = true) {
				ServiceController<?> c = running.remove(i.getComponent().getClassName());
				if (c != null)
					c.destroy();
			}
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; asked = true)
				start(i);
			settle();
		}
	}

	@SuppressWarnings("unchecked")
	static void start(Intent i) throws Exception {
		String name = i.getComponent().getClassName();
		ServiceController<?> c = running.get(name);
		// A service that called stopSelf is destroyed and rebuilt, so the next start gets a fresh
		// onCreate.
		if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
			c.destroy();
			c = null;
		}
		if (c == null) {
			c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
			running.put(name, c);
		}
		// Every start uses flags 0 and startId 1.
		c.withIntent(i).startCommand(0, 1);
	}

	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (busy() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Runs what the threads posted to the main looper, after they have settled or the 10 s ran
		// out.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean busy() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith("net.pririlor") && t.getState() != Thread.State.TIMED_WAITING)
				return true;
		return false;
	}
}
