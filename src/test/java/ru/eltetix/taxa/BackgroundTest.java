/*
 * Robolectric tests of background behaviour driven through a Host: the reminder sound for free
 * orders, the sounds played for app broadcasts, the GPS debug screen, and the crash report written
 * by the default uncaught exception handler. A shadow create listener records every MediaPlayer
 * the app makes in a shared list, and playing() searches that list by sound resource. tearDown
 * closes the host's screens, service and stub after each test.
 */
package ru.eltetix.taxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The free-orders reminder, the sounds, the GPS debug screen, the crash report. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final Host host = new Host();
	/**
	 * Copy-on-write, so a player added while playing() or a test loop is iterating the list
	 * doesn't break that iteration.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	public BackgroundTest() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** The player of a sound that has been started, or null. */
	ShadowMediaPlayer playing(int sound) {
		// A player counts as started once it has left IDLE, INITIALIZED and PREPARED, so a player
		// that is later paused, stopped or in END still matches; the first match in creation order
		// is returned.
		for (ShadowMediaPlayer p : players)
			if (p.getSourceResId() == sound && p.getState() != ShadowMediaPlayer.State.INITIALIZED
					&& p.getState() != ShadowMediaPlayer.State.PREPARED && p.getState() != ShadowMediaPlayer.State.IDLE)
				return p;
		return null;
	}

	@Test
	public void reminderPingsWhileFreeWithClientsOnlyWhenSwitchedOn() throws Exception {
		host.withStub(Host.LOGIN, Host.PASSWORD);
		host.stub.newOrder((byte) 2, "Ленина, 1", "Иван", "");
		host.service().getSettings().edit().putBoolean(TaxaSettings.NOTIFY_ON_FREE_ORDER, false).commit();
		host.loggedIn();
		// With the reminder off, 11 seconds with a free order waiting must pass without a ping
		// being started.
		Thread.sleep(11_000);
		host.settle();
		assertEquals(null, playing(R.raw.ping));

		// Switching the setting on later, without a new login, is enough for the ping to start
		// within await's 20 seconds.
		host.service().getSettings().edit().putBoolean(TaxaSettings.NOTIFY_ON_FREE_ORDER, true).commit();
		host.await("the ping", () -> playing(R.raw.ping) != null);
	}

	@Test
	public void soundPlayerPlaysEachActionsSoundAndAnUpdateStopsTheOfferSound() throws Exception {
		host.launch();
		String[] actions = { Actions.MESSAGE_RECEIVED, Actions.ORDER_OFFERED, Actions.NOTIFY_ON_FREE_ORDERS };
		int[] sounds = { R.raw.message, R.raw.order, R.raw.ping };
		for (int i = 0; i < actions.length; i++) {
			int sound = sounds[i];
			host.app.sendBroadcast(new Intent(actions[i]));
			host.await("sound " + actions[i], () -> playing(sound) != null);
		}
		// The offer player is still STARTED at this point, because Host gives every source a
		// 60-second duration.
		ShadowMediaPlayer offer = playing(R.raw.order);
		assertEquals(ShadowMediaPlayer.State.STARTED, offer.getState());
		host.app.sendBroadcast(new Intent(Actions.UPDATE_ORDER_INFO));
		host.await("the update sound", () -> playing(R.raw.update_order) != null);
		assertEquals(ShadowMediaPlayer.State.END, offer.getState()); // stopped and released

		// an offer updated at once: its sound never starts, and each order player is released
		host.app.sendBroadcast(new Intent(Actions.ORDER_OFFERED));
		host.app.sendBroadcast(new Intent(Actions.UPDATE_ORDER_INFO));
		// Settling plus a short sleep gives both order players time to be handled; every order
		// player, the first one included, must then be in END.
		host.settle();
		Thread.sleep(300);
		for (ShadowMediaPlayer p : players)
			if (p.getSourceResId() == R.raw.order)
				assertEquals(ShadowMediaPlayer.State.END, p.getState());
	}

	@Test
	public void debugScreenShowsTheFixAndLogsStatusChanges() {
		host.service();
		DebugLocation screen = (DebugLocation) host.open(new Intent(host.app, DebugLocation.class));
		LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		fix.setSpeed(12.5f);
		shadowOf(manager).simulateLocation(fix);
		host.settle();
		assertEquals("55.75", Host.text(screen, R.id.valueLatitude));
		assertEquals("37.62", Host.text(screen, R.id.valueLongitude));
		assertEquals("12.5", Host.text(screen, R.id.valueSpeed));

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.settle();
		assertTrue(Host.text(screen, R.id.logText).startsWith("active: false, satelite count: 0"));
	}

	@Test
	public void uncaughtExceptionWritesTheReport() throws Exception {
		host.launch();
		// Thrown on a plain thread, so the default handler deals with it; join returns only after
		// the handler has run on that dying thread.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("test crash");
		});
		crash.start();
		crash.join();
		// the handler keeps the external storage folder of the first test of this JVM that loaded it
		File folder = new File((String) Host.field(Thread.getDefaultUncaughtExceptionHandler(), "path"));
		// Only the folder name is compared, because the full path is the one the handler captured
		// when it was created.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "TaxaErrorReports").getName(), folder.getName());
		File[] reports = folder.listFiles();
		assertEquals(1, reports.length);
		assertTrue(reports[0].getName().endsWith(".report"));
		String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
		// The file may hold earlier entries, so only the part from the last "message: test crash"
		// line on is checked for the last activity and the stack trace.
		report = report.substring(report.lastIndexOf("message: test crash\n"));
		assertTrue(report.contains("\nLast activity: ru.eltetix.taxa.TaxaSettings\n"));
		assertTrue(report.contains("stacktrace: java.lang.IllegalStateException: test crash"));
	}
}
