/*
 * Tests of the stands screen's options menu over the DispatchStub: balance requests to the balance
 * port, state commands, statistics, settings, exit, the message screen, and incoming messages
 * shown one popup at a time. popup() waits for a showing dialog that holds the message text view,
 * and closePopup() resets the recorded dialogs before clicking close, so the next popup() only
 * sees a newer dialog.
 */
package ru.eltetix.taxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.eltetix.taxa.services.TaxaService;

/** The options menu, the message to the base and the incoming messages. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** The text of the message popup on top, once one shows. */
	static String popup(Host host) {
		// The text-view check tells the message popup apart from progress and alert dialogs.
		host.await("a message popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.popupMessageText) != null);
		return Host.text(ShadowDialog.getLatestDialog().findViewById(R.id.popupMessageText), R.id.popupMessageText);
	}

	static void closePopup(Host host) {
		Dialog shown = ShadowDialog.getLatestDialog();
		// Reset before the click, so the next popup() waits for a dialog shown after this one.
		ShadowDialog.reset();
		shown.findViewById(R.id.message_popup_close).performClick();
		host.settle();
	}

	private SelectParking menu() throws Exception {
		host.withStub(Host.LOGIN, Host.PASSWORD);
		return host.loggedIn();
	}

	@Test
	public void balanceShowsTheEndpointsAnswerOrAnError() throws Exception {
		SelectParking stands = menu();
		shadowOf(stands).clickMenuItem(R.id.menuBalance);
		assertEquals("Баланс: 350.00 руб.", popup(host));
		closePopup(host);

		// A second account, 102 with the password "56+78", gets -20.00 back.
		host.service().getSettings().edit().putInt("user_name", 102).putString("password", "56+78").commit();
		shadowOf(stands).clickMenuItem(R.id.menuBalance);
		assertEquals("Баланс: -20.00 руб.", popup(host));
		closePopup(host);

		host.service().getSettings().edit().putString("password", "wrong").commit();
		shadowOf(stands).clickMenuItem(R.id.menuBalance);
		assertEquals("Неверный позывной или пароль", popup(host));
		closePopup(host);

		// Pointing the balance port at 1 makes the request fail, so the generic error shows.
		host.service().getSettings().edit().putInt("port", 1).commit();
		shadowOf(stands).clickMenuItem(R.id.menuBalance);
		assertEquals("Ошибка при получении баланса.", popup(host));
	}

	/** Sends a state from the menu and waits until the base has it and its answer is read. */
	private void command(SelectParking stands, int item, int state) {
		// The read count is taken before the click, so the wait also needs the base's answer to be
		// read after the state is sent.
		long read = host.service().getServer().getReadBytesCount();
		shadowOf(stands).clickMenuItem(item);
		host.await("state " + state + " at the base, answered", () -> host.stub.driver(Host.LOGIN).state == state
				&& host.service().getServer().getReadBytesCount() > read);
	}

	@Test
	public void commandsStatisticsAndSettings() throws Exception {
		SelectParking stands = menu();
		// The call-me item must set state 8 at the base, and the alarm item state 0x80.
		command(stands, R.id.menuCommandCallMe, 8);
		assertEquals("Сообщение отправлено на базу", ShadowToast.getTextOfLatestToast());
		command(stands, R.id.menuAlarm, 0x80);

		shadowOf(stands).clickMenuItem(R.id.menuStatistics);
		String stats = popup(host);
		// The statistics popup shows the received and sent byte counts, tab-aligned, matching the
		// server's counters at that moment.
		assertEquals(String.format("Принято байт:\t\t\t%d\nОтправлено байт:\t\t%d", host.service().getServer().getReadBytesCount(),
				host.service().getServer().getSendBytesCount()), stats);
		assertTrue(host.service().getServer().getReadBytesCount() > 0);
		closePopup(host);

		shadowOf(stands).clickMenuItem(R.id.menuSettings);
		host.settle();
		assertTrue(host.top() instanceof TaxaSettings);
	}

	@Test
	public void exitConfirmedStopsTheServiceAndCloses() throws Exception {
		SelectParking stands = menu();
		shadowOf(stands).clickMenuItem(R.id.menuExit);
		// Confirming the exit dialog stops TaxaService and finishes every screen, so settle
		// empties the stack.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(TaxaService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(host.screens.isEmpty());
	}

	@Test
	public void messageToTheBase() throws Exception {
		SelectParking stands = menu();
		shadowOf(stands).clickMenuItem(R.id.menuMessage);
		host.settle();
		SendMessage screen = (SendMessage) host.top();
		screen.<EditText>findViewById(R.id.editMessageText).setText("Колесо спустило");
		host.click(R.id.sendMessageBtn);
		assertEquals("Сообщение отправлено на базу", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof SelectParking);
		// The base records a driver's text as the login, a colon and the text.
		host.await("the text at the base", () -> host.stub.driverTexts.contains("101: Колесо спустило"));
	}

	@Test
	public void incomingMessagesShowOneAtATimeAndAreConfirmed() throws Exception {
		menu();
		// Two messages are sent back to back; only the first shows while both are confirmed to the
		// base, and the second shows once the first popup is closed.
		int first = host.stub.message(Host.LOGIN, "Первое");
		int second = host.stub.message(Host.LOGIN, "Второе");
		assertEquals("Первое", popup(host));
		host.await("both confirmed", () -> host.stub.messages.get(first) && host.stub.messages.get(second));
		// A single shown dialog means the second message waits its turn instead of stacking on
		// top.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		closePopup(host);
		assertEquals("Второе", popup(host));
		closePopup(host);
		// Nothing is left waiting once both popups are closed.
		assertNull(host.service().getMessageToShow());
	}
}
