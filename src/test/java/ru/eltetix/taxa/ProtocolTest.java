/*
 * Pins the byte layout of the frames that TaxaSocketServerProtocol writes and parses, building
 * server frames with DispatchStub.frame so the parser and the stub share one framing. frame turns
 * int literals into the body of a frame addressed to login 101. ints widens bytes to unsigned
 * ints, concat joins int arrays, and text makes a '$'-typed cp1251 field. Each parse test pairs a
 * well-formed body with truncated, padded or unknown ones that must give null.
 */
package ru.eltetix.taxa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.domain.OrderState;
import ru.eltetix.taxa.domain.Parking;
import ru.eltetix.taxa.domain.Price;
import ru.eltetix.taxa.transport.Message;
import ru.eltetix.taxa.transport.OrderResponse;
import ru.eltetix.taxa.transport.TaxaInputMessageType;
import ru.eltetix.taxa.transport.TaxaSocketMessage;
import ru.eltetix.taxa.transport.TaxaSocketServerProtocol;
import stubs.DispatchStub;

/** The frame rules and the parsing of the server's frames that the link rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	private final TaxaSocketServerProtocol protocol = new TaxaSocketServerProtocol();

	/** A frame from the stand-in server to login 101. */
	static TaxaSocketMessage frame(int command, int... body) {
		// Only the low 8 bits of each int are kept, so 0xFF and 0xFE can be written as plain
		// literals.
		byte[] bytes = new byte[body.length];
		for (int i = 0; i < body.length; i++)
			bytes[i] = (byte) body[i];
		TaxaSocketMessage m = new TaxaSocketMessage();
		m.setBytes(DispatchStub.frame((short) 101, command, bytes));
		return m;
	}

	static int[] ints(byte[] b) {
		int[] r = new int[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = b[i] & 0xFF;
		return r;
	}

	static int[] concat(int[]... parts) {
		int[] r = new int[0];
		for (int[] p : parts) {
			int n = r.length;
			r = Arrays.copyOf(r, n + p.length);
			System.arraycopy(p, 0, r, n, p.length);
		}
		return r;
	}

	@Test
	public void framesCarryTheLoginAndAModbusCrcAndBadFramesAreDropped() {
		// App frames put zero in bytes 1–2 and the login in bytes 3–4, the reverse of
		// DispatchStub.frame. Command 8 with an empty body gives only the 8-byte header and the
		// CRC.
		protocol.setLoginId((short) 101);
		byte[] request = protocol.createParkingDistributionRequest().getBytes();
		// CRC-16/MODBUS of the 8 header bytes, low byte first
		assertArrayEquals(new byte[] { '#', 0, 0, 0, 101, 8, 0, 0, (byte) 0x9D, 0x08 }, request);

		byte[] registration = protocol.createRegistrationRequest("1234").getBytes();
		assertEquals(8 + 20 + 2, registration.length);
		Message twoFrames = new Message();
		byte[] both = Arrays.copyOf(registration, registration.length * 2);
		System.arraycopy(registration, 0, both, registration.length, registration.length);
		// Offset length + 10 is byte 2 of the second frame's body, so only that frame fails its
		// CRC and only the first is kept.
		both[registration.length + 10] ^= 1;
		twoFrames.setBytes(both);
		assertEquals(1, protocol.getTypedMessages(twoFrames).length);
		TaxaSocketMessage valid = protocol.getTypedMessages(twoFrames)[0];
		assertTrue(protocol.isValid(valid));
		valid.getBytes()[0] = '!';
		assertFalse(protocol.isValid(valid));
	}

	@Test
	public void aBodyInSeveralReadsAndAnEmptyBodyMakeWholeFrames() throws IOException {
		byte[] bytes = frame(21, concat(new int[] { 0, 0, 0, 9 }, ints("Привет".getBytes("cp1251")))).getBytes();
		// Both streams begin past the '#' at index 0, and the split comes after 10 bytes. The
		// frame is 8 header bytes, 10 body bytes (a 4-byte id and 6 cp1251 bytes) and 2 CRC bytes,
		// so the split falls inside the body. Yet read must return the whole frame, marker
		// included.
		DataInputStream chunks = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(bytes, 1, 10),
				new ByteArrayInputStream(bytes, 11, bytes.length - 11)));
		assertArrayEquals(bytes, TaxaSocketMessage.read(chunks).getBytes());

		Message empty = new Message(); // no stands
		// A frame with no body still counts as one message.
		empty.setBytes(frame(7).getBytes());
		assertEquals(1, protocol.getTypedMessages(empty).length);
	}

	@Test
	public void commandsMapToTheirKinds() {
		// Commands 14 and 16 both carry order data; only 16 is read as a new offer below.
		assertEquals(TaxaInputMessageType.OrderData, protocol.parseMessage(frame(14, 0)));
		assertEquals(TaxaInputMessageType.OrderData, protocol.parseMessage(frame(16, 0)));
		assertEquals(TaxaInputMessageType.MobileObjectState, protocol.parseMessage(frame(19, 0)));
		assertNull(protocol.parseMessage(frame(99, 0)));
	}

	@Test
	public void parkingsAndDistribution() throws IOException {
		// Each stand record is 12 bytes: two id bytes, then the name padded with NULs to 10, as
		// DispatchStub writes it.
		int[] name = ints(Arrays.copyOf("Центр".getBytes("cp1251"), 10));
		List<Parking> parkings = protocol.parseParkingsResponse(frame(7, concat(new int[] { 0, 3 }, name)));
		assertEquals(1, parkings.size());
		assertEquals(3, parkings.get(0).getId());
		assertEquals("Центр", parkings.get(0).getName().replace("\0", ""));
		// Two trailing bytes make 14, not a multiple of 12, so the whole response is rejected.
		assertNull(protocol.parseParkingsResponse(frame(7, concat(new int[] { 0, 3 }, name, new int[] { 1, 1 }))));

		// own stand 3: 2 cars (101, 102), 1 client; stand 4: 5 cars, 0 clients
		List<Parking> d = protocol.parseParkingDistributionResponse(frame(4, 0xFF, 0xFF, 3, 2, 1, 0, 101, 0, 102, 0xFE, 0xFF, 4, 5, 0));
		// Each record is a marker (0xFF for the own stand, 0xFE otherwise), 0xFF, id, car count
		// and client count. The own stand is followed by one 2-byte login per car.
		assertTrue(d.get(0).isCurrent());
		assertEquals(2, d.get(0).getCarCount());
		assertEquals(1, d.get(0).getClientCount());
		assertArrayEquals(new short[] { 101, 102 }, d.get(0).getCarIds());
		assertFalse(d.get(1).isCurrent());
		assertEquals(5, d.get(1).getCarCount());

		// A lone byte, a marker that is neither 0xFF nor 0xFE, and an own stand promising two
		// logins but holding one byte are all rejected.
		assertNull(protocol.parseParkingDistributionResponse(frame(4, 0xFF)));
		assertNull(protocol.parseParkingDistributionResponse(frame(4, 0xFD, 0xFF, 3, 0, 0)));
		assertNull(protocol.parseParkingDistributionResponse(frame(4, 0xFF, 0xFF, 3, 2, 1, 0, 101)));
	}

	static int[] text(int type, String s) throws IOException {
		byte[] b = s.getBytes("cp1251");
		return concat(new int[] { '$', type, b.length }, ints(b));
	}

	@Test
	public void orders() throws IOException {
		// Field 6 holds the id bytes 0,0,1,2 = 1×256 + 2 = 258. In field 3, the second character
		// '2' is what DispatchStub names ORDER_APPROVED. In field 4, the top two bits give
		// acceptance code 2 (0x80), and the low bits with the next byte give the count 1×255 + 45.
		int[] body = concat(new int[] { '$', 6, 0, 0, 1, 2 }, text(1, "Мира, 7"), text(2, "Пётр"), text(5, "с собакой"),
				new int[] { '$', 3, '1', '2', '$', 4, 0x80 | 1, 45 });
		OrderResponse offer = protocol.parseOrderResponse(frame(16, body));
		Order order = offer.getOrder();
		assertTrue(offer.isNew());
		assertEquals(258, order.getId());
		assertEquals("Мира, 7", order.getAddress());
		assertEquals("Пётр", order.getCustomer());
		assertEquals("с собакой", order.getComments());
		assertEquals(OrderState.Approved, order.getState());
		assertEquals(OrderAcceptance.Accept10Min, offer.getOrderAcceptance());
		// assigned (255 + 45) / 60 = 5 minutes ago, accepted for 10: 5 minutes left
		assertEquals(order.getArrivalTime() + 5 * 60000, order.getSendingTime());

		// The same body under command 14 is the driver's current order, not a new offer.
		assertFalse(protocol.parseOrderResponse(frame(14, body)).isNew());
		// A body without the id field is rejected, as is one that does not start with '$'.
		assertNull(protocol.parseOrderResponse(frame(16, '$', 3, '1', '9')));
		assertNull(protocol.parseOrderResponse(frame(16, 'x')));
	}

	@Test
	public void tariffStateAndTextMessages() throws IOException {
		// The layout DispatchStub.load writes: a 4-byte tariff id, a flag byte, 45 four-byte
		// values, a 2-byte circle count and 12 bytes per circle (latitude, longitude, radius),
		// here 199 bytes.
		int[] values = new int[4 + 1 + 45 * 4 + 2 + 12];
		values[3] = 1;
		values[4] = 2;
		values[4 + 45 * 4 + 2] = 1; // one circle
		values[values.length - 12] = 0x03; // latitude 0x0352A8C0 / 1e6 = 55.7488
		values[values.length - 11] = 0x52;
		values[values.length - 10] = 0xA8;
		values[values.length - 9] = 0xC0;
		Price price = protocol.parseTariffResponse(frame(23, values)).getPrice();
		// Flag byte 2 is read as a preliminary price.
		assertTrue(price.getIsPreliminary());
		assertEquals(55.7488, price.getCityDefinition().getItems().iterator().next().getLatitude(), 1e-9);
		// One byte more or fewer than the circle count implies gives null.
		assertNull(protocol.parseTariffResponse(frame(23, Arrays.copyOf(values, values.length + 1))));
		assertNull(protocol.parseTariffResponse(frame(23, Arrays.copyOf(values, values.length - 1))));

		// The state body must be a single known code; a second byte or an unknown code gives null.
		assertEquals(MobileObjectState.OrderWaitingPassenger, protocol.parseRealStateResponse(frame(19, 7)));
		assertNull(protocol.parseRealStateResponse(frame(19, 7, 0)));
		assertNull(protocol.parseRealStateResponse(frame(19, 42)));

		assertEquals("Привет", protocol.parseMessageResponse(frame(21, concat(new int[] { 0, 0, 0, 9 }, ints("Привет".getBytes("cp1251"))))).getMessage());
		// A message body is a 4-byte id followed by text; with no text it is rejected.
		assertNull(protocol.parseMessageResponse(frame(21, 0, 0, 0, 9)));
	}

	@Test
	public void finishedStateCarriesTheFare() {
		byte[] b = protocol.createChangeStateRequest(MobileObjectState.OrderFinished, null, false, false, 250.5).getBytes();
		// The 13-byte status body is state 5, eight zero position bytes, the whole part in 3 bytes
		// (0,0,0xFA = 250) and hundredths in 1 byte (50). DispatchStub reads these back as 250 +
		// 50/100.0.
		assertArrayEquals(new byte[] { 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFA, 50 }, Arrays.copyOfRange(b, 8, 21));
	}
}
