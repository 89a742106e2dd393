/*
 * Tests of the server link over the DispatchStub: login and the link icon, the periodic status
 * poll, a new link after the base drops the socket, a rejected password, and the dialogs after the
 * server is lost. Timers are advanced by pushing private clock fields back with Host.age instead
 * of waiting, and progress is observed through the link's byte counters.
 */
package ru.eltetix.taxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ImageView;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.eltetix.taxa.server.IServer;
import ru.eltetix.taxa.server.ServerStatus;
import ru.eltetix.taxa.transport.SocketServerClient;
import ru.eltetix.taxa.transport.TaxaSocketServerProtocol;

/** Connect and log in, link state, lost link. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	static int linkIcon(Activity a) {
		// The resource id the drawable was created from tells which link icon the screen shows.
		return shadowOf(((ImageView) a.findViewById(R.id.connectionStateBackground)).getDrawable()).getCreatedFromResId();
	}

	static boolean waitingDialogShown() {
		// Any ProgressDialog that is still showing counts as the waiting dialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	private SelectParking linkedUp() throws Exception {
		host.withStub(Host.LOGIN, Host.PASSWORD);
		SelectParking stands = host.loggedIn();
		host.await("the link on", () -> linkIcon(stands) == R.drawable.status_gps_active);
		return stands;
	}

	@Test
	public void logsInShowsTheLinkOnAndPollsTheStatus() throws Exception {
		linkedUp();
		IServer server = host.service().getServer();
		assertEquals(ServerStatus.CONNECTED, server.getServerStatus());

		long sent = server.getSendBytesCount(), read;
		synchronized (host.stub) { // the base answers only after the poll has gone out
			// Pushing lastTimeSend 21 s back lets the transport send its poll now.
			Host.age(Host.field(server, "mTransport"), "lastTimeSend", 21000);
			host.await("the status poll", () -> server.getSendBytesCount() > sent);
			// The read count is taken inside the lock, so the answer can't be counted before it;
			// the await after the block then needs a larger count.
			read = server.getReadBytesCount();
		}
		host.await("the answer to the poll", () -> server.getReadBytesCount() > read);
	}

	@Test
	public void linkClosedByTheBaseIsOpenedAgain() throws Exception {
		linkedUp();
		SocketServerClient transport = (SocketServerClient) Host.field(host.service().getServer(), "mTransport");
		// Compared by identity: a new link must bring a different, non-null socket.
		Socket before = transport.getSocket();
		// the same driver logs in on another terminal, so the base closes this one's link
		TaxaSocketServerProtocol protocol = new TaxaSocketServerProtocol();
		protocol.setLoginId(Host.LOGIN);
		try (Socket other = new Socket("127.0.0.1", host.stub.getPort())) {
			// A registration for the same login and password goes out on a second socket, which
			// stays open while the app links up again.
			other.getOutputStream().write(protocol.createRegistrationRequest(Host.PASSWORD).getBytes());
			host.await("a new link", () -> transport.getSocket() != before && transport.getSocket() != null);
		}
	}

	@Test
	public void wrongPasswordNeverConnects() throws Exception {
		host.withStub(Host.LOGIN, "wrong");
		host.launch();
		host.click(R.id.settingSaveButton);
		// There is no state to await here; the test only checks that CONNECTED has not been
		// reached after 1.5 s.
		Thread.sleep(1500);
		host.settle();
		assertNotEquals(ServerStatus.CONNECTED, host.service().getServer().getServerStatus());
		assertEquals(R.drawable.status_gps_inactive, linkIcon(host.top()));
	}

	@Test
	public void lostServerBringsTheDialogsOnceTheGraceTimeHasPassed() throws Exception {
		SelectParking stands = linkedUp();
		IServer server = host.service().getServer();

		host.stub.close();
		// With the stub closed and the last read made to look 121 s old, the transport must reach
		// ERROR, but no waiting dialog shows yet.
		Host.age(Host.field(server, "mTransport"), "lastTimeRead", 121000);
		host.await("the read timeout", () -> server.getServerStatus() == ServerStatus.ERROR);
		host.settle();
		assertFalse(waitingDialogShown());

		// The dialogs come only once TaxaUIActivity's static disconnectBeginTime is also 121 s in
		// the past.
		Host.age(TaxaUIActivity.class, "disconnectBeginTime", 121000);
		host.await("the waiting dialog", LinkTest::waitingDialogShown);
		assertEquals("Ошибка соединения с сервером. Изменить настройки?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(R.drawable.status_gps_inactive, linkIcon(stands));
	}
}
