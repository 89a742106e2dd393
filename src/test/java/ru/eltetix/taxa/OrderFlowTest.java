/*
 * Checks the order offer, its acceptance, cancellation and the passenger wait as the app shows
 * them, with the DispatchStub in host.stub acting as the base. The static helpers build on each
 * other: queued logs in and takes first place on stand 1, offer makes the stub send an order
 * there, and accepted chains both and presses the 10-minute button. Later tests and TripTest
 * therefore start from the waiting screen in one call. Replies from the stub arrive on its own
 * threads, so every step that needs one goes through host.await before asserting.
 */
package ru.eltetix.taxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.ui.SelectOrderItem;
import stubs.DispatchStub;

/** The offer, its acceptance and the wait for the passenger. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
	/**
	 * A fresh Host per test, closed in tearDown so no stub or screen carries over.
	 */
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** Logged in and queued first on stand 1. */
	static SelectParking queued(Host host) throws Exception {
		host.withStub(Host.LOGIN, Host.PASSWORD);
		SelectParking stands = host.loggedIn();
		// Position 0 is the Вокзал tile, the stand with id 1 that offer uses. The stub offers a
		// new order only to a free driver queued there with no order and a live connection, so
		// offers reach the app only because of this registration.
		StandsTest.contextItem(stands, R.id.parkingMenuRegister, 0);
		host.await("the queue place", () -> StandsTest.status(stands).equals("Вокзал: 1-й"));
		return stands;
	}

	static int offer(Host host, String address) {
		int id = host.stub.newOrder((byte) 1, address, "Анна", "у аптеки");
		// The screen type alone is not enough, since the offers screen may already be open; the
		// address proves this offer has landed.
		host.await("the offer screen", () -> host.top() instanceof SelectOrder && shown(host).contains(address));
		return id;
	}

	/** The addresses of the offers on the shown page. */
	static String shown(Host host) {
		// Only SelectOrderItem children count, each followed by ';'. A page without offers gives
		// an empty string.
		StringBuilder out = new StringBuilder();
		LinearLayout list = host.top().findViewById(R.id.orderList);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof SelectOrderItem)
				out.append(Host.text(list.getChildAt(i), R.id.textOrderDetails)).append(';');
		return out.toString();
	}

	static View item(Host host, int index) {
		// Unlike shown, this takes the raw child index.
		return ((LinearLayout) host.top().findViewById(R.id.orderList)).getChildAt(index);
	}

	/** Accepts the first offer for 10 minutes and waits for the waiting screen. */
	static int accepted(Host host) throws Exception {
		queued(host);
		int id = offer(host, "Садовая, 3");
		// This button sends acceptance code 2. The stub approves only an order that is still
		// ready, offered to this driver or to none, while the driver holds no order, and then
		// sends the order back as approved.
		item(host, 0).findViewById(R.id.select_order_button_10).performClick();
		host.await("the waiting screen", () -> host.top() instanceof OrderWaiting);
		return id;
	}

	@Test
	public void offerShowsAddressCustomerCommentAndCountdownAndPages() throws Exception {
		queued(host);
		offer(host, "Садовая, 3");
		View first = item(host, 0);
		assertEquals("Садовая, 3, Анна", Host.text(first, R.id.textOrderDetails));
		assertEquals("у аптеки", Host.text(first, R.id.textServiceName));
		ProgressBar countdown = first.findViewById(R.id.orderProgress);
		// Requiring at least 13 leaves room for the countdown to move two steps before this check.
		assertEquals(15, countdown.getMax());
		assertTrue(countdown.getProgress() >= 13);

		// The driver still holds no accepted order, so the stub offers each of these to it too,
		// four offers in all.
		for (String address : new String[] { "Мира, 1", "Мира, 2", "Мира, 3" })
			host.stub.newOrder((byte) 1, address, "Анна", "");
		host.await("four offers in pages", () -> shown(host).equals("Садовая, 3, Анна;Мира, 1, Анна;Мира, 2, Анна;"));
		host.click(R.id.selectOrderNavForward);
		assertEquals("Мира, 3, Анна;", shown(host));

		host.click(R.id.selectOrderNavMiddle);
		assertTrue(host.top() instanceof SelectParking);
		assertTrue(host.service().getMobileObject().getOffers().isEmpty());
	}

	@Test
	public void expiredOffersAreDroppedAndTheScreenCloses() throws Exception {
		queued(host);
		int id = offer(host, "Садовая, 3");
		host.await("the offer expired", () -> host.top() instanceof SelectParking);
		assertTrue(host.service().getMobileObject().getOffers().isEmpty());
		// With no accepted order, the stub clears an order's driver only on an order response with
		// code 0. This proves that the app refused the expired offer.
		host.await("the order back at its stand", () -> host.stub.orders.get(id).driver == null);
	}

	@Test
	public void acceptanceSendsTheCodeAndApprovalOpensTheWaitingScreen() throws Exception {
		int id = accepted(host);
		DispatchStub.Order order = host.stub.orders.get(id);
		// Code 2 is what the 10-minute button sends; ProtocolTest reads the same bits as
		// Accept10Min.
		assertEquals(2, order.acceptCode);
		assertEquals(Host.LOGIN, order.driver.login);
		assertEquals("Садовая, 3\nАнна", Host.text(host.top(), R.id.textOrderDetails));
		assertEquals("10", Host.text(host.top(), R.id.textWaitTime));
	}

	@Test
	public void cancelAfterAcceptanceShowsTheNoticeAndReturnsToTheStands() throws Exception {
		int id = accepted(host);
		host.stub.cancelOrder(id);
		host.await("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("Заказ отменён"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.await("the stands", () -> host.top() instanceof SelectParking);
		nextOrderIsOffered(host);
	}

	/** The base sets the driver free after OrderCanceled, so the next order at the stand is offered. */
	static void nextOrderIsOffered(Host host) {
		// The stub offers only to a driver whose state, taken from the app's status reports, is
		// free. Offering earlier could leave the order waiting at the stand, and the offer would
		// never show.
		host.await("the driver free", () -> host.service().getMobileObject().getState() == MobileObjectState.Free);
		offer(host, "Мира, 9");
	}

	@Test
	public void noApprovalWithinTenSecondsShowsTheNotice() throws Exception {
		queued(host);
		offer(host, "Садовая, 3");
		// handle and newOrder on the stub are synchronized, so holding its monitor stalls every
		// frame from the app. The acceptance gets no reply, and the app's own timeout must fire
		// inside this block.
		synchronized (host.stub) { // the dispatch server is busy and answers nothing
			item(host, 0).findViewById(R.id.select_order_button_5).performClick();
			host.settle();
			assertEquals("Ожидание подтверждения заказа…",
					shadowOf((android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());
			host.await("the notice", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("Заказ отменён"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			host.settle();
			assertTrue(host.top() instanceof SelectParking);
		}
	}

	@Test
	public void seatOpensTheTrip() throws Exception {
		accepted(host);
		host.click(R.id.seat);
		assertTrue(host.top() instanceof TripActivity);
	}

	@Test
	public void declineConfirmedReportsOrderCanceledAndReturnsToTheStands() throws Exception {
		int id = accepted(host);
		host.click(R.id.decline);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.top() instanceof SelectParking);
		assertEquals("Ожидание клиента отменено", ShadowToast.getTextOfLatestToast());
		// For a cancelled status while the driver holds an order, the stub makes the order ready
		// with code 0 and returns it to its stand, clearing its driver. It then replies with the
		// free state.
		host.await("OrderCanceled reported", () -> host.stub.orders.get(id).driver == null);
		nextOrderIsOffered(host);
	}

	@Test
	public void noClientReportsWaitingForThePassenger() throws Exception {
		accepted(host);
		host.click(R.id.noClient);
		// The stub keeps the first byte of each status report as the driver's state; ProtocolTest
		// parses 7 as OrderWaitingPassenger.
		host.await("OrderWaitingPassenger reported", () -> host.stub.driver(Host.LOGIN).state == 7);
		assertFalse(host.top().isFinishing());
	}
}
