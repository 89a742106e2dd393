/*
 * Drives the settings screen of a freshly launched app. fill types an address list, login and
 * password, and each test then saves or cancels. It checks the stored SharedPreferences, the
 * server object held by the service and the screen left on top. Invalid addresses and a lost
 * service must leave the preferences untouched.
 */
package ru.eltetix.taxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.eltetix.taxa.server.IServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/**
	 * The cast holds because launch leaves the settings screen on top in these tests.
	 */
	private TaxaSettings fill(String address, String login, String password) {
		host.launch();
		TaxaSettings settings = (TaxaSettings) host.top();
		settings.<EditText>findViewById(R.id.settingServerText).setText(address);
		settings.<EditText>findViewById(R.id.settingUserText).setText(login);
		settings.<EditText>findViewById(R.id.settingPasswordText).setText(password);
		return settings;
	}

	@Test
	public void saveStoresTheSettingsAndReconnects() {
		// Entries are separated by ';' and may omit the port.
		fill("127.0.0.1:1;localhost", "101", "secret");
		IServer before = host.service().getServer();
		host.click(R.id.settingSaveButton);

		SharedPreferences prefs = host.service().getSettings();
		assertEquals("127.0.0.1:1;localhost", prefs.getString(TaxaSettings.SERVER_ADDRESS, null));
		// The login typed as text is stored as an int.
		assertEquals(101, prefs.getInt(TaxaSettings.USER_NAME, 0));
		assertEquals("secret", prefs.getString(TaxaSettings.PASSWORD, null));
		assertNotNull(host.service().getServer());
		// Saving builds a new server object rather than keeping the old one, which is how the
		// reconnect shows.
		assertNotSame(before, host.service().getServer());
		assertTrue(host.top() instanceof SelectParking);
	}

	@Test
	public void badAddressesShowTheAlertAndStoreNothing() {
		TaxaSettings settings = fill("", "101", "secret");
		// A missing host, a non-numeric port and an empty field must each raise an alert, keep the
		// screen open and store nothing.
		for (String bad : new String[] { ":4130", "127.0.0.1:port", "" }) {
			settings.<EditText>findViewById(R.id.settingServerText).setText(bad);
			// Reset so each pass sees only its own alert.
			ShadowAlertDialog.reset();
			host.click(R.id.settingSaveButton);
			assertNotNull(bad, ShadowAlertDialog.getLatestAlertDialog());
			assertFalse(bad, settings.isFinishing());
			assertFalse(host.service().getSettings().contains(TaxaSettings.SERVER_ADDRESS));
		}
	}

	@Test
	public void saveWhileTheServiceIsLostDoesNothing() throws Exception {
		TaxaSettings settings = fill("127.0.0.1:1", "101", "secret");
		// With the service gone, the save is ignored: the screen stays open and no login is
		// written.
		Host.serviceLost(settings);
		host.click(R.id.settingSaveButton);
		assertFalse(settings.isFinishing());
		assertFalse(host.service().getSettings().contains(TaxaSettings.USER_NAME));
	}

	@Test
	public void cancelClosesAndStoresNothing() {
		fill("127.0.0.1:4130", "7", "x");
		host.click(R.id.settingCancelButton);
		assertFalse(host.service().getSettings().contains(TaxaSettings.USER_NAME));
		assertTrue(host.top() instanceof SelectParking);
	}

	@Test
	public void editsSurviveRecreation() {
		fill("127.0.0.1:4130", "55", "pw");
		// Recreating the top screen must bring back the typed address and login.
		host.screens.get(host.screens.size() - 1).recreate();
		host.settle();
		assertEquals("127.0.0.1:4130", Host.text(host.top(), R.id.settingServerText));
		assertEquals("55", Host.text(host.top(), R.id.settingUserText));
	}

	@Test
	public void savedFontSizeSetsTheTextSizeOfTheScreens() {
		fill("127.0.0.1:1", "101", "secret");
		// Position 2 of the font size spinner gives the 24sp text size asserted below.
		host.top().<Spinner>findViewById(R.id.settingsFontSizeSpinner).setSelection(2);
		host.click(R.id.settingSaveButton);
		TextView status = host.top().findViewById(R.id.statusText1);
		float big = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, host.app.getResources().getDisplayMetrics());
		assertEquals(big, status.getTextSize(), 0.01);
		assertNotEquals(Color.BLACK, status.getCurrentTextColor());
	}
}
