/*
 * Settings screen whose entries come from the preferences XML resource and are stored in the
 * default shared preferences.
 */
package net.pririlor.hacklabbo.statusreader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefScreen extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
