/*
 * Meters a trip on the TripActivity from GPS fixes fed through Host.fix, using the tariff the stub
 * sends at registration. It checks the fare reported to the stub when the trip stops. The first
 * two tests start from OrderFlowTest.accepted and press seat. The last sets states on the app's
 * MobileObject directly and counts the bytes its server sends while the stub is blocked.
 */
package ru.eltetix.taxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.eltetix.taxa.domain.MobileObject;
import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.Trip;
import ru.eltetix.taxa.server.IServer;
import stubs.DispatchStub;

/** The trip metered from GPS fixes and the stand-in's tariff. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** A GPS fix north of the city centre, moving at 20 m/s. */
	static void fix(Host host, double northKm) throws InterruptedException {
		Host.fix(host.app, northKm, 20, 10);
		host.settle();
	}

	static boolean shown(Host host, int id) {
		return host.top().findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void fixesMoveTheTripAndStopSendsTheFareShown() throws Exception {
		int id = OrderFlowTest.accepted(host);
		host.click(R.id.seat);
		TripActivity screen = (TripActivity) host.top();
		Trip trip = host.service().getMobileObject().getCurrentTrip();
		assertTrue(Host.text(screen, R.id.trip_info_short).startsWith("Тариф: Город\nОжидание: 200.00 р/час\nДвижение: 12.00 р/км"));
		// Before any movement the fare is the 50 minimum plus the 30 boarding listed in the full
		// info.
		assertEquals("80", Host.text(screen, R.id.label_total_cost_value));

		fix(host, 0);
		fix(host, 1.5);
		fix(host, 3);
		// Refreshes the labels from the trip so they reflect the fixes just given.
		screen.updateControls();
		assertEquals("3.0", Host.text(screen, R.id.label_total_length_value));
		assertEquals("104", Host.text(screen, R.id.label_total_cost_value)); // 50 + 30 + (3 - 1) * 12
		assertTrue(trip.getTotalTime() > 0);

		host.click(R.id.button_pause);
		assertTrue(shown(host, R.id.button_resume));
		// The fix at 5 comes during the pause, and only the stretch from 6 to 7 after resuming
		// counts, so the length grows from 3.0 to 4.0.
		fix(host, 5);
		host.click(R.id.button_resume);
		fix(host, 6);
		fix(host, 7);
		screen.updateControls();
		assertEquals("4.0", Host.text(screen, R.id.label_total_length_value));

		host.click(R.id.trip_show_full_info);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("Мин. стоимость:  50.00 руб\nПосадка:  30.00 руб\n"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		DispatchStub.Order order = host.stub.orders.get(id);
		host.click(R.id.button_stop);
		String cost = Host.text(screen, R.id.label_total_cost_value);
		host.await("the fare at the base", () -> order.fare != null);
		// The shown cost, rounded to whole units, must match the fare the stub parsed from the
		// finished status.
		assertEquals(cost, String.format("%.0f", order.fare));
		// Back appears only once the app is Free again, which follows the stub's free-state reply
		// to the finished report.
		host.await("Back once the base sets the driver free", () -> {
			screen.updateControls();
			return shown(host, R.id.button_back) && host.service().getMobileObject().getState() == ru.eltetix.taxa.domain.MobileObjectState.Free;
		});
		host.click(R.id.button_back);
		host.await("the stands", () -> host.top() instanceof SelectParking);
	}

	@Test
	public void backWhileTheServiceIsLostClosesTheScreen() throws Exception {
		OrderFlowTest.accepted(host);
		host.click(R.id.seat);
		TripActivity screen = (TripActivity) host.top();
		Host.serviceLost(screen);
		// Back must close the screen even with the service gone.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.await("the trip screen closed", () -> !(host.top() instanceof TripActivity));
	}

	/** The finished state is repeated by the latest finish only, and no more once the next order is taken. */
	@Test
	public void finishedStateRepeatsUntilTheNextOrder() throws Exception {
		host.withStub(Host.LOGIN, Host.PASSWORD);
		host.loggedIn();
		MobileObject driver = host.service().getMobileObject();
		IServer server = host.service().getServer();
		// One status frame: 8 header bytes, the 13-byte body checked in ProtocolTest and 2 CRC
		// bytes.
		int report = 8 + 13 + 2;
		// Holding the stub's monitor keeps handle from running, so no free state comes back and
		// the finish stays unanswered.
		synchronized (host.stub) { // the base is busy and sets the driver free only later
			driver.setState(MobileObjectState.OrderFinished);
			driver.setState(MobileObjectState.OnOrder);
			driver.setState(MobileObjectState.OrderFinished);
			// Lets the sends caused by the state changes pass before counting starts.
			Thread.sleep(1000);
			long sent = server.getSendBytesCount();
			Thread.sleep(2000);
			// Two frames in two seconds means that only the latest finish repeats, not both
			// finishes.
			assertEquals(2 * report, server.getSendBytesCount() - sent);

			driver.setState(MobileObjectState.OnOrder);
			Thread.sleep(500);
			sent = server.getSendBytesCount();
			Thread.sleep(2000);
			// Once OnOrder is set, nothing at all is sent.
			assertEquals(0, server.getSendBytesCount() - sent);
		}
	}
}
