/*
 * Checks the stands grid after login against the stands and orders held in the DispatchStub. It
 * covers paging of the tiles, registering at a stand and leaving it, listing a stand's waiting
 * orders, and picking up an order the driver took before the app connected. tile renders one
 * adapter view and joins name, client count and car count. contextItem fakes a context-menu choice
 * that carries only a grid position and its item id. OrderFlowTest reuses these helpers.
 */
package ru.eltetix.taxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.domain.Parking;
import ru.eltetix.taxa.transport.TaxaSocketServerProtocol;

/** The stands screen, its context menu, and the restore of a running order. */
@RunWith(RobolectricTestRunner.class)
public class StandsTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** The stand tile at a position of the shown page: name, clients, cars. */
	static String tile(SelectParking s, int position) {
		GridView grid = s.findViewById(R.id.selectParkingList);
		View item = grid.getAdapter().getView(position, null, grid);
		// Stand names arrive padded with NULs to 10 bytes, so the NULs are stripped before
		// comparing.
		return Host.text(item, R.id.parkingItemText).replace("\0", "").trim() + " " + Host.text(item, R.id.parkingItemClientCount)
				+ " " + Host.text(item, R.id.parkingItemCarCount);
	}

	static boolean contextItem(SelectParking s, int itemId, int position) {
		ListAdapter adapter = s.<GridView>findViewById(R.id.selectParkingList).getAdapter();
		return s.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// No target view is given, so the screen's handler can rely only on the position
				// and the id.
				return new AdapterView.AdapterContextMenuInfo(null, position, adapter.getItemId(position));
			}
		});
	}

	static String status(SelectParking s) {
		return Host.text(s, R.id.statusText1).replace("\0", "");
	}

	@Test
	public void showsStandsWithCarsAndClientsInPages() throws Exception {
		host.withStub(Host.LOGIN, Host.PASSWORD);
		// No driver is queued at stand 2, so the stub keeps this order waiting there, and it shows
		// as one client on the Аэропорт tile.
		host.stub.newOrder((byte) 2, "Ленина, 1", "Иван", "");
		SelectParking stands = host.loggedIn();
		GridView grid = stands.findViewById(R.id.selectParkingList);

		assertEquals("Свободен", status(stands));
		// The first page holds 18 tiles and the second the remaining 2.
		assertEquals(18, grid.getAdapter().getCount());
		assertEquals("Вокзал 0 0", tile(stands, 0));
		assertEquals("Аэропорт 1 0", tile(stands, 1));
		assertFalse(stands.findViewById(R.id.selectOrderNavBack).isEnabled());

		host.click(R.id.selectOrderNavForward);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Стоянка20 0 0", tile(stands, 1));
		assertFalse(stands.findViewById(R.id.selectOrderNavForward).isEnabled());
		host.click(R.id.selectOrderNavBack);
		assertEquals("Вокзал 0 0", tile(stands, 0));
	}

	@Test
	public void registersSeesOrdersAndUnregisters() throws Exception {
		host.withStub(Host.LOGIN, Host.PASSWORD);
		host.stub.newOrder((byte) 3, "Мира, 7", "Пётр", "");
		SelectParking stands = host.loggedIn();
		// the free-orders reminder walks the stands while the new distribution replaces them
		Iterator<Parking> walk = host.service().getParkings().iterator();
		walk.next();

		assertTrue(contextItem(stands, R.id.parkingMenuRegister, 0));
		host.await("the queue place", () -> status(stands).equals("Вокзал: 1-й"));
		walk.next();
		// After registering, the driver is the one car on the stand.
		assertEquals("Вокзал 0 1", tile(stands, 0));

		ShadowDialog.reset(); // the link's waiting dialog from the login is not the stand's orders
		// Position 2 is the stand holding Мира, 7. The stub answers with a text message built from
		// the stand name, ': ' and one line per waiting address, and the app shows it in a popup.
		contextItem(stands, R.id.parkingMenuSeeOrders, 2);
		host.await("the stand's orders", () -> ShadowDialog.getLatestDialog() != null);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("Центр: \nМира, 7", Host.text(popup.findViewById(R.id.popupMessageText), R.id.popupMessageText));

		// The stub drops the driver from the queue and sends every driver a new distribution, so
		// the car count falls back to 0.
		shadowOf(stands).clickMenuItem(R.id.menuCommandUnregister);
		host.await("the unregistration", () -> tile(stands, 0).equals("Вокзал 0 0"));
		assertEquals("Свободен", status(stands));
	}

	@Test
	public void runningOrderIsFetchedAndItsWaitingScreenReopened() throws Exception {
		host.withStub(Host.LOGIN, Host.PASSWORD);
		int id = host.stub.newOrder((byte) 1, "Садовая, 3", "Анна", "у аптеки");
		// the driver took the order on another terminal before this one starts
		TaxaSocketServerProtocol protocol = new TaxaSocketServerProtocol();
		protocol.setLoginId(Host.LOGIN);
		// A second socket registers under the same login and accepts with the 10-minute code. The
		// stub allows this because the order has no driver and waits at its stand.
		try (Socket other = new Socket("127.0.0.1", host.stub.getPort())) {
			OutputStream out = other.getOutputStream();
			out.write(protocol.createRegistrationRequest(Host.PASSWORD).getBytes());
			out.write(protocol.createOrderAcceptRequest(id, OrderAcceptance.Accept10Min).getBytes());
			// Closing this socket clears the driver's connection at the stub but leaves the order
			// on the driver.
			host.await("the order taken", () -> host.stub.driver(Host.LOGIN).order != null);
		}

		host.launch();
		// On registration, the stub sends only the state, stands, distribution and tariff. The
		// waiting screen can open only if the app asks for the last order and gets it back.
		host.click(R.id.settingSaveButton);
		host.await("the waiting screen", () -> host.top() instanceof OrderWaiting);
		assertEquals("Садовая, 3\nАнна", Host.text(host.top(), R.id.textOrderDetails));
		assertEquals("у аптеки", Host.text(host.top(), R.id.textServiceName));
	}
}
