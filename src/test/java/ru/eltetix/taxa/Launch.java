/*
 * Runnable entry point in test form: it stores an empty server address, launches the app and
 * prints every visible text of the top screen. When a server is given through system properties,
 * it fills in the settings, saves them, waits for a non-empty stands list and prints again.
 */
package ru.eltetix.taxa;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs Taxa from MainActivity with Robolectric as the Android host and prints the
 * screens it opens. With -Dtaxa.server=host:port -Dtaxa.login=N -Dtaxa.password=P it saves them on
 * the settings screen and follows the app to the stands screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		// The cast of top() to TaxaSettings further down expects the settings screen to be on top
		// after launch with this empty address.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("server_address", "").commit();
		host.launch();
		print(host);
		String server = System.getProperty("taxa.server");
		if (server != null) {
			TaxaSettings settings = (TaxaSettings) host.top();
			settings.<android.widget.EditText>findViewById(R.id.settingServerText).setText(server);
			// When the properties are absent, login and password default to 101 and 1234, the same
			// values Host uses.
			settings.<android.widget.EditText>findViewById(R.id.settingUserText).setText(System.getProperty("taxa.login", "101"));
			settings.<android.widget.EditText>findViewById(R.id.settingPasswordText).setText(System.getProperty("taxa.password", "1234"));
			host.click(R.id.settingSaveButton);
			host.await("the stands", () -> host.top() instanceof SelectParking
					&& ((SelectParking) host.top()).parkings != null && !((SelectParking) host.top()).parkings.isEmpty());
			print(host);
		}
		host.close();
	}

	private static void print(Host host) {
		StringBuilder out = new StringBuilder("=== " + host.top().getClass().getSimpleName() + " ===\n");
		// Starts from the activity window's decor view, so texts in dialogs, which have windows of
		// their own, are not printed.
		Host.texts(host.top().getWindow().getDecorView(), out);
		System.out.println(out);
	}
}
