/*
 * Each pref. property becomes a default shared preference before the launcher activity is built.
 * Each tap is then applied to the current activity, followed by Host.run and a printout. show also
 * opens every started activity of this app and makes it the new controller, so after the settings
 * item is tapped, printouts and later taps go to PrefScreen.
 */
package net.pririlor.hacklabbo.statusreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/* Avvio dell'app: fa la parte di Android (qui Robolectric) e niente di piu'. Applica le impostazioni
 * date come -Dpref.<chiave>=<valore>, lancia l'attivita' launcher del manifest, esegue i tocchi di -Dtap
 * (voci di menu come action_refresh, "notifica" per l'ultima notifica, "home", "attendi" per 10 s)
 * e stampa cio' che mostra lo schermo. Non e' un test: si lancia con -Dtest=Start (vedi README). */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The activity most recently opened; only open replaces it.
	 */
	private ActivityController<? extends Activity> controller;

	@Test
	public void start() throws Exception {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String name : System.getProperties().stringPropertyNames()) {
			String value = System.getProperty(name);
			if (!name.startsWith("pref."))
				continue;
			// Only the exact strings true and false become booleans; any other value, numbers
			// included, is stored as a string. For example, -Dpref.update=true gives the boolean
			// key update, because substring(5) removes the "pref." prefix.
			if (value.equals("true") || value.equals("false"))
				editor.putBoolean(name.substring(5), Boolean.parseBoolean(value));
			else
				editor.putString(name.substring(5), value);
		}
		editor.commit();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The default empty string splits into one empty entry, which is skipped, so no tap runs.
		for (String tap : System.getProperty("tap", "").split(",")) {
			if (tap.isEmpty())
				continue;
			System.out.println("> " + tap);
			if (tap.equals("notifica")) {
				// Cancels all notifications before sending the first one's intent, so the next
				// printout lists only notifications raised afterwards.
				PendingIntent pi = shadowOf(notifications()).getAllNotifications().get(0).contentIntent;
				notifications().cancelAll();
				pi.send();
			} else if (tap.equals("home")) {
				// Leaving the app pauses and stops the activity without destroying it.
				controller.pause().stop();
			} else if (tap.equals("attendi")) {
				Thread.sleep(10000);
			} else {
				// Any other tap is looked up by name as an id resource, such as action_refresh;
				// getIdentifier returns 0 for an unknown name.
				shadowOf(controller.get()).clickMenuItem(app.getResources().getIdentifier(tap, "id", app.getPackageName()));
			}
			Host.run();
			show();
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		Host.run();
		show();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("deprecation")
	private void show() throws Exception {
		Activity activity = controller.get();
		System.out.println("== " + activity.getClass().getSimpleName());
		ImageButton button = (ImageButton) activity.findViewById(R.id.status_btn);
		if (button != null) {
			// The button image is printed by its resource entry name, such as green_btn.
			System.out.println("Stato: " + text(R.id.status_value) + " [" + app.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId()) + "]");
			System.out.println("Ultimo aggiornamento: " + text(R.id.last_refresh_value));
			System.out.println("Ultimo cambio di stato: " + text(R.id.last_status_change_value));
			System.out.println("Server: " + text(R.id.server_value));
		}
		if (activity instanceof PrefScreen) {
			PreferenceScreen screen = ((PrefScreen) activity).getPreferenceScreen();
			for (int i = 0; i < screen.getPreferenceCount(); i++)
				System.out.println(screen.getPreference(i).getTitle() + " (" + screen.getPreference(i).getKey() + "): " + PreferenceManager.getDefaultSharedPreferences(app).getAll().get(screen.getPreference(i).getKey()));
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// Reset so each toast is printed once, not again after every later tap.
		ShadowToast.reset();
		for (Notification n : shadowOf(notifications()).getAllNotifications())
			System.out.println("Notifica: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
		// Drains the activities started so far. Those of this package are opened in turn, which
		// prints them through a nested show; others, such as Downloader's install intent, are only
		// printed.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName()))
				open(i);
			else
				System.out.println("Intent per un'altra app: " + i.getAction() + " " + i.getData() + " " + i.getType());
		}
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}
}
