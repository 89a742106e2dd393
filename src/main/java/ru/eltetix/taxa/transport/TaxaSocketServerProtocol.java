/*
 * Builds and parses the binary packets exchanged with the taxi dispatch server. Every outgoing
 * request passes through compileMessage, which frames a body as: the '#' marker, a zero short, the
 * current login id, the command byte, a big-endian body length, the body, and a CRC-16 stored low
 * byte first. Incoming data goes the other way: getTypedMessages splits and validates raw bytes,
 * parseMessage maps a command byte to a TaxaInputMessageType, and the caller then picks the
 * matching parse* method to decode the body. The only mutable state is loginId, which is stamped
 * into every header compiled after setLoginId is called.
 */
package ru.eltetix.taxa.transport;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ru.eltetix.taxa.domain.IncomingMessage;
import ru.eltetix.taxa.domain.IncomingMessageImpl;
import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.domain.OrderImpl;
import ru.eltetix.taxa.domain.OrderState;
import ru.eltetix.taxa.domain.Parking;
import ru.eltetix.taxa.domain.ParkingImpl;
import ru.eltetix.taxa.domain.PayType;
import ru.eltetix.taxa.domain.Price;
import ru.eltetix.taxa.domain.PriceImpl;
import ru.eltetix.taxa.location.LocationData;

/**
 * Stateless except for loginId, so one instance can be reused for every packet of a session once
 * the login id is known.
 */
public class TaxaSocketServerProtocol implements ITaxaServerProtocol<TaxaSocketMessage> {
	/**
	 * Starts every frame; getTypedMessages also scans raw input for this byte to find where each
	 * frame begins.
	 */
	public static final byte MsgBeginMarker = '#';
	/**
	 * Comes before each field inside an order body, and parseOrderResponse rejects a body where
	 * any other byte stands in this position.
	 */
	private static final byte MsgOrderFieldsMarker = '$';

	// command types 
	
	private static final byte REGISTER_AT_PARKING =					0;
	/**
	 * Command bytes shared by outgoing requests and incoming replies; parseMessage maps only the
	 * incoming ones and yields null for the rest.
	 */
	private static final byte UNREGISTER_AT_PARKING =				1;
	private static final byte STATUS =								2;
	private static final byte PARKING_DISTRIBUTION =				4;
	private static final byte PARKINGS =							7;
	private static final byte PARKING_DISTRIBUTION_REQUEST =		8;
	private static final byte CONFIRM_ORDER = 						9;
	private static final byte GET_LAST_ORDER = 						13;
	private static final byte LAST_ORDER_INFO = 					14;
	private static final byte ORDER_INFO = 							16;
	private static final byte ORDER_RESPONSE = 						17;
	private static final byte REGISTRATION =						18;
	private static final byte REAL_STATE =							19;
	private static final byte MESSAGE_CONFIRM =						20;
	private static final byte INCOME_MESSAGE =						21;
	private static final byte HANG_ORDERS =							22;
	private static final byte TARIFF =								23;

	/**
	 * Wire codes for the driver's state, used both by createChangeStateRequest and
	 * parseRealStateResponse; Alarm has no constant here and is sent as 0x80 directly.
	 */
	private static final byte MOBILE_OBJECT_STATE_FREE =							0;
	private static final byte MOBILE_OBJECT_STATE_PAUSED =							1;
	private static final byte MOBILE_OBJECT_STATE_FIVE_MIN_OUT =					2;
	private static final byte MOBILE_OBJECT_STATE_ACCIDENTAL_PASSENGER =			3;
	private static final byte MOBILE_OBJECT_STATE_ORDER =							4;
	private static final byte MOBILE_OBJECT_STATE_ORDER_FINISHED =					5;
	private static final byte MOBILE_OBJECT_STATE_ORDER_CANCELED =					6;
	private static final byte MOBILE_OBJECT_STATE_ORDER_WAITING_PASSENGER =			7;
	private static final byte MOBILE_OBJECT_STATE_CALL_ME =							8;
	
	
	/**
	 * Type byte that follows each '$' marker in an order body and selects how its payload is read.
	 */
	private static final byte OrderFieldTypeAddress =				1;
	private static final byte OrderFieldTypeCustomer = 				2;
	private static final byte OrderFieldTypeState =					3;
	private static final byte OrderFieldTypeTime =					4;
	private static final byte OrderFieldTypeComment =				5;
	private static final byte OrderFieldTypeId =					6;
	
	/**
	 * The pay type and order state in an order body are ASCII digit characters, not raw numbers,
	 * so they are compared with char constants.
	 */
	private static final char OrderPayTypeCash =					'0';
	private static final char OrderPayTypeAgreement =				'1';
	
	/**
	 * Second character of the state field in an order body.
	 */
	private static final char OrderStateReady =						'0';
	private static final char OrderStateCancelled =					'1';
	private static final char OrderStateApproved =					'2';

	/**
	 * The top two bits of the first time byte hold the acceptance code; 64, 0x80 and 0xC0 are the
	 * three codes that map to an OrderAcceptance, while 0 maps to null.
	 */
	private static final byte OrderAcceptanceMask =					-64; // 1100 0000 b
	private static final byte OrderAcceptance5Min =					64; // 0100 0000 b
	private static final byte OrderAcceptance10Min =				(byte)(0x80); // 1000 0000 b
	private static final byte OrderAcceptance15Min =				(byte)(0xC0); // 1100 0000 b
	
	
	/**
	 * Lookup table indexed by one byte, used by calculateCheckSum to process a whole byte per
	 * step.
	 */
	private static final int CRCtbl[] =
		{
		0x0000, 0xC0C1, 0xC181, 0x0140, 0xC301, 0x03C0, 0x0280, 0xC241,
		0xC601, 0x06C0, 0x0780, 0xC741, 0x0500, 0xC5C1, 0xC481, 0x0440,
		0xCC01, 0x0CC0, 0x0D80, 0xCD41, 0x0F00, 0xCFC1, 0xCE81, 0x0E40,
		0x0A00, 0xCAC1, 0xCB81, 0x0B40, 0xC901, 0x09C0, 0x0880, 0xC841,
		0xD801, 0x18C0, 0x1980, 0xD941, 0x1B00, 0xDBC1, 0xDA81, 0x1A40,
		0x1E00, 0xDEC1, 0xDF81, 0x1F40, 0xDD01, 0x1DC0, 0x1C80, 0xDC41,
		0x1400, 0xD4C1, 0xD581, 0x1540, 0xD701, 0x17C0, 0x1680, 0xD641,
		0xD201, 0x12C0, 0x1380, 0xD341, 0x1100, 0xD1C1, 0xD081, 0x1040,
		0xF001, 0x30C0, 0x3180, 0xF141, 0x3300, 0xF3C1, 0xF281, 0x3240,
		0x3600, 0xF6C1, 0xF781, 0x3740, 0xF501, 0x35C0, 0x3480, 0xF441,
		0x3C00, 0xFCC1, 0xFD81, 0x3D40, 0xFF01, 0x3FC0, 0x3E80, 0xFE41,
		0xFA01, 0x3AC0, 0x3B80, 0xFB41, 0x3900, 0xF9C1, 0xF881, 0x3840,
		0x2800, 0xE8C1, 0xE981, 0x2940, 0xEB01, 0x2BC0, 0x2A80, 0xEA41,
		0xEE01, 0x2EC0, 0x2F80, 0xEF41, 0x2D00, 0xEDC1, 0xEC81, 0x2C40,
		0xE401, 0x24C0, 0x2580, 0xE541, 0x2700, 0xE7C1, 0xE681, 0x2640,
		0x2200, 0xE2C1, 0xE381, 0x2340, 0xE101, 0x21C0, 0x2080, 0xE041,
		0xA001, 0x60C0, 0x6180, 0xA141, 0x6300, 0xA3C1, 0xA281, 0x6240,
		0x6600, 0xA6C1, 0xA781, 0x6740, 0xA501, 0x65C0, 0x6480, 0xA441,
		0x6C00, 0xACC1, 0xAD81, 0x6D40, 0xAF01, 0x6FC0, 0x6E80, 0xAE41,
		0xAA01, 0x6AC0, 0x6B80, 0xAB41, 0x6900, 0xA9C1, 0xA881, 0x6840,
		0x7800, 0xB8C1, 0xB981, 0x7940, 0xBB01, 0x7BC0, 0x7A80, 0xBA41,
		0xBE01, 0x7EC0, 0x7F80, 0xBF41, 0x7D00, 0xBDC1, 0xBC81, 0x7C40,
		0xB401, 0x74C0, 0x7580, 0xB541, 0x7700, 0xB7C1, 0xB681, 0x7640,
		0x7200, 0xB2C1, 0xB381, 0x7340, 0xB101, 0x71C0, 0x7080, 0xB041,
		0x5000, 0x90C1, 0x9181, 0x5140, 0x9301, 0x53C0, 0x5280, 0x9241,
		0x9601, 0x56C0, 0x5780, 0x9741, 0x5500, 0x95C1, 0x9481, 0x5440,
		0x9C01, 0x5CC0, 0x5D80, 0x9D41, 0x5F00, 0x9FC1, 0x9E81, 0x5E40,
		0x5A00, 0x9AC1, 0x9B81, 0x5B40, 0x9901, 0x59C0, 0x5880, 0x9841,
		0x8801, 0x48C0, 0x4980, 0x8941, 0x4B00, 0x8BC1, 0x8A81, 0x4A40,
		0x4E00, 0x8EC1, 0x8F81, 0x4F40, 0x8D01, 0x4DC0, 0x4C80, 0x8C41,
		0x4400, 0x84C1, 0x8581, 0x4540, 0x8701, 0x47C0, 0x4680, 0x8641,
		0x8201, 0x42C0, 0x4380, 0x8341, 0x4100, 0x81C1, 0x8081, 0x4040
		};
	
	
	/**
	 * Written into bytes 3 and 4 of each outgoing header; stays 0 until setLoginId runs, so
	 * requests built before then carry 0.
	 */
	private short loginId = 0;
	
	public TaxaSocketServerProtocol() {
	}

	@Override
	public IMessage createMessage() {
		return new TaxaSocketMessage();
	}
	
	/**
	 * Returns null for a message that fails isValid and for any command byte not mapped below,
	 * including the command bytes this class only sends.
	 */
	public TaxaInputMessageType parseMessage(TaxaSocketMessage message) {
		TaxaInputMessageType result = null;
		// An invalid message is only logged; the caller sees null, the same as for an unmapped
		// type.
		if (!isValid(message)) {
			System.out.println("Invalid message founded");
		}
		else {
			byte packetType = message.getCommandByte();
			System.out.println("Protocol: recognized message of type " + packetType);
			// LAST_ORDER_INFO and ORDER_INFO share one result type; parseOrderResponse later tells
			// them apart through the command byte.
			switch (packetType) {
			case PARKING_DISTRIBUTION:
				result = TaxaInputMessageType.ParkingDistribution;
				break;
			case LAST_ORDER_INFO:
			case ORDER_INFO:
				result = TaxaInputMessageType.OrderData;
				break;
			case PARKINGS:
				result = TaxaInputMessageType.ParkingsData;
				break;
			case REAL_STATE:
				result = TaxaInputMessageType.MobileObjectState;
				break;
			case INCOME_MESSAGE:
				result = TaxaInputMessageType.TextMessage;
				break;
			case TARIFF:
				result = TaxaInputMessageType.Tariff;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Classifies only the first valid frame found in the input; any further frames in the same
	 * buffer are ignored by this overload.
	 */
	@Override
	public Object parseMessage(IMessage message) {
		// getTypedMessages returns an empty array rather than null when nothing valid is found, so
		// the length check is what catches that case.
		TaxaSocketMessage[] typedMessages = getTypedMessages(message);
		if (typedMessages == null || typedMessages.length == 0)
			return null;
		return parseMessage(typedMessages[0]);
	}

	/**
	 * One-byte body holding the parking id; the id is sent as a raw byte, so ids above 127 travel
	 * as their unsigned byte value.
	 */
	@Override
	public TaxaSocketMessage createParkingRegistrationRequest(byte parkingId) {
		TaxaSocketMessage result = (TaxaSocketMessage)createMessage();
		byte[] data = new byte[1];
		data[0] = parkingId;
		compileMessage(result, REGISTER_AT_PARKING, data);
		return result;
	}
	
	@Override
	public TaxaSocketMessage createCancelRegistrationRequest() {
		return createSingleByteMessage(UNREGISTER_AT_PARKING);
	}

	/**
	 * Body is a state byte, 8 coordinate bytes, and, only for OrderFinished, 4 more bytes with the
	 * fare; an IOException gives null instead of a half-built message.
	 */
	@Override
	public TaxaSocketMessage createChangeStateRequest(MobileObjectState state, LocationData location, boolean gpsIsOn, boolean ignoreCoordinates, double summ) {
		TaxaSocketMessage result = null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		// Stays FREE when state is null or matches none of the branches below.
		byte protState = MOBILE_OBJECT_STATE_FREE;
		if (state == MobileObjectState.Free) protState = MOBILE_OBJECT_STATE_FREE;
		else if (state == MobileObjectState.Paused) protState = MOBILE_OBJECT_STATE_PAUSED;
		else if (state == MobileObjectState.FiveMinOut) protState = MOBILE_OBJECT_STATE_FIVE_MIN_OUT;
		else if (state == MobileObjectState.AccidentalPassenger) protState = MOBILE_OBJECT_STATE_ACCIDENTAL_PASSENGER;
		else if (state == MobileObjectState.OnOrder) protState = MOBILE_OBJECT_STATE_ORDER;
		else if (state == MobileObjectState.OrderFinished) protState = MOBILE_OBJECT_STATE_ORDER_FINISHED;
		else if (state == MobileObjectState.OrderCanceled) protState = MOBILE_OBJECT_STATE_ORDER_CANCELED;
		else if (state == MobileObjectState.OrderWaitingPassenger) protState = MOBILE_OBJECT_STATE_ORDER_WAITING_PASSENGER;
		else if (state == MobileObjectState.CallMe) protState = MOBILE_OBJECT_STATE_CALL_ME;
		else if (state == MobileObjectState.Alarm) protState = (byte)0x80;

		// The coordinate block is always 8 bytes, whether it holds two encoded coordinates or the
		// marker pairs below, so the fare that follows always starts at body offset 9.
		try {
			dos.writeByte(protState);
			
			if (gpsIsOn) {
				if (ignoreCoordinates || location == null) {
					dos.writeInt(1); // если координаты некорректны или отсутствуют, передаем (1,0)
					dos.writeInt(0);
				} else {
					dos.write(convertCoordToSpecialFormat(location.getLatitude()));
					dos.write(convertCoordToSpecialFormat(location.getLongitude()));
				}
			} else {
				dos.writeInt(0); // если выключено обнаружение gps, то передаем (0,0)
				dos.writeInt(0);
			}
			
			// Fare is split into whole units in 3 bytes plus hundredths in 1 byte; for summ 250.5,
			// i = 25050, i1 = 250, i2 = 50, and the bytes written are 0, 0, 250, 50.
			if (state == MobileObjectState.OrderFinished) {
				// The cast truncates instead of rounding, so a summ whose double value lies just
				// under a whole number of hundredths loses that last hundredth.
				int i = (int)(summ * 100.0);
				int i1 = i / 100;
				int i2 = i % 100;
				dos.writeByte((i1 >> 16) & 0xff);
				dos.writeByte((i1 >> 8) & 0xff);
				dos.writeByte(i1 & 0xff);
				dos.writeByte(i2);
			}
		} catch (IOException e) {
			return result;
		}
		
		result = (TaxaSocketMessage) createMessage();
		compileMessage(result, STATUS, bos.toByteArray());
		return result;
	}
	
	/**
	 * Encodes a coordinate as whole degrees, whole minutes, and the leftover in ten-thousandths of
	 * a minute; for 55.755 that is roughly degrees 55, minutes 45 (0.755 × 60 = 45.3), and 3000
	 * (0.3 minute × 10000).
	 */
	private static byte[] convertCoordToSpecialFormat(double coord) {
		int min = 0, grad = 0, sec = 0;
		grad = (int)Math.floor(coord);
		min = (int)Math.floor((coord - grad) * 60.0);
		// The remainder after degrees and minutes is converted back to minutes (× 60) and scaled
		// by 10000 to keep four decimal places as an integer.
		sec = (int)Math.floor((coord - grad - min / 60.0) * 60.0 * 10000.0);
		
		byte[] data = new byte[4];
		data[0] = (byte)grad;
		data[1] = (byte)min;
		// Only the low 16 bits of sec are written, high byte first.
		data[2] = (byte)(sec >> 8);
		data[3] = (byte)(sec);
		
		return data;
	}

	@Override
	public TaxaSocketMessage createNavigationMessage() {
		return null;
	}

	@Override
	public TaxaSocketMessage createParkingDistributionRequest() {
		return createSingleByteMessage(PARKING_DISTRIBUTION_REQUEST);
	}

	@Override
	public TaxaSocketMessage createOrderConfirmationRequest() {
		return createSingleByteMessage(CONFIRM_ORDER);
	}

	@Override
	public TaxaSocketMessage createLastOrderRequest() {
		return createSingleByteMessage(GET_LAST_ORDER);
	}

	/**
	 * Maps the acceptance onto codes 0 to 3 and sends them with the order id; any other
	 * OrderAcceptance value returns null and builds no packet.
	 */
	@Override
	public TaxaSocketMessage createOrderAcceptRequest(int orderId, OrderAcceptance acceptance) {
		TaxaSocketMessage result = null;
		
		byte value = 0;
		switch (acceptance) {
		case Cancel: value = 0; break;
		case Accept5Min: value = 1; break;
		case Accept10Min: value = 2; break;
		case AcceptMore10Min: value = 3; break;
		default: return result;
		}
		
		// Body is 5 bytes: the acceptance code, then the order id as a big-endian int.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeByte(value);
			dos.writeInt(orderId);
		} catch (IOException e) {
			return result;
		}
		
		result = (TaxaSocketMessage) createMessage();
		compileMessage(result, ORDER_RESPONSE, bos.toByteArray());
		
		return result;
	}

	/**
	 * Body is 20 bytes: two fixed 16-bit words, then the passcode in a zero-padded 16-byte slot.
	 */
	@Override
	public TaxaSocketMessage createRegistrationRequest(String passcode) {
		final int PASSCODE_LEN = 10;
		final int DATA_LEN = 16;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		TaxaSocketMessage result = null;
		try {
			// Fixed leading words written as given; writeShort keeps only their low 16 bits,
			// big-endian.
			dos.writeShort(0xc004);
			dos.writeShort(0xc002);
			// The cut to 10 counts characters of the string, but the bytes copied come from the
			// platform's default encoding of it.
			int n = passcode.length();
			byte[] buffer = passcode.getBytes();
			// Longer passcodes are silently cut to their first 10 characters.
			if (n > PASSCODE_LEN) n = PASSCODE_LEN;
			dos.write(buffer, 0, n);
			// Pads with zero bytes from n up to 16, so the slot is always 16 bytes long; for a
			// 6-character passcode that is 10 zeros.
			for (; n < DATA_LEN; n++) {
				dos.write(0);
			}
		} catch (IOException e) {
			return result;
		}
		
		result = (TaxaSocketMessage) createMessage();
		compileMessage(result, REGISTRATION, bos.toByteArray());
		return result;
	}

	@Override
	public TaxaSocketMessage createOtherParkingOrdersRequest(byte parkingId) {
		TaxaSocketMessage result = (TaxaSocketMessage) createMessage();
		byte[] data = new byte[1];
		data[0] = parkingId;
		compileMessage(result, HANG_ORDERS, data);
		return result;
	}

	@Override
	public TaxaSocketMessage createTextMessageRequest(String text) {
		// Same body as an incoming text message: a 4-byte id (0 from the driver), then cp1251 text.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		TaxaSocketMessage result = null;
		try {
			dos.writeInt(0);
			dos.write(text.getBytes("cp1251"));
		} catch (IOException e) {
			return result;
		}

		result = (TaxaSocketMessage) createMessage();
		compileMessage(result, INCOME_MESSAGE, bos.toByteArray());
		return result;
	}

	/**
	 * Acknowledges a received text message by echoing its 4-byte id, as read in
	 * parseMessageResponse.
	 */
	@Override
	public TaxaSocketMessage createMessageConfirmRequest(int messageId) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		TaxaSocketMessage result = null;
		try {
			dos.writeInt(messageId);
		} catch (IOException e) {
			return result;
		}

		result = (TaxaSocketMessage) createMessage();
		compileMessage(result, MESSAGE_CONFIRM, bos.toByteArray());
		return result;
	}
	
	/**
	 * Expects a body of exactly one state byte; an extra byte, an unknown code or a read failure
	 * all give null, and no code here is mapped back to Alarm.
	 */
	@Override
	public MobileObjectState parseRealStateResponse(TaxaSocketMessage message) {
		MobileObjectState result = null;
		
		DataInputStream dis = message.getData();
		try {
			byte protResult = dis.readByte();
			// Reads the byte after the state and closes the stream, so the switch runs only when
			// the state byte was the whole body.
			if (checkEofAndCloseStream(dis)) {
				switch (protResult) {
				case MOBILE_OBJECT_STATE_FREE:
					result = MobileObjectState.Free;
					break;
				case MOBILE_OBJECT_STATE_PAUSED:
					result = MobileObjectState.Paused;
					break;
				case MOBILE_OBJECT_STATE_FIVE_MIN_OUT:
					result = MobileObjectState.FiveMinOut;
					break;
				case MOBILE_OBJECT_STATE_ACCIDENTAL_PASSENGER:
					result = MobileObjectState.AccidentalPassenger;
					break;
				case MOBILE_OBJECT_STATE_ORDER:
					result = MobileObjectState.OnOrder;
					break;
				case MOBILE_OBJECT_STATE_ORDER_FINISHED:
					result = MobileObjectState.OrderFinished;
					break;
				case MOBILE_OBJECT_STATE_ORDER_CANCELED:
					result = MobileObjectState.OrderCanceled;
					break;
				case MOBILE_OBJECT_STATE_ORDER_WAITING_PASSENGER:
					result = MobileObjectState.OrderWaitingPassenger;
					break;
				case MOBILE_OBJECT_STATE_CALL_ME:
					result = MobileObjectState.CallMe;
					break;
				}
			}
		} catch (IOException e) {
		}
		
		return result;
	}
	
	/**
	 * Decodes a sequence of parking records; a malformed or cut-off record makes the whole result
	 * null rather than a partial list.
	 */
	@Override
	public List<Parking> parseParkingDistributionResponse(TaxaSocketMessage message) {
		List<Parking> list = new ArrayList<Parking>();
		DataInputStream data = message.getData();
		try {
			// End of stream exactly at a record boundary is the normal exit; any other place it
			// occurs ends in null.
			for (;;) {
				int n1 = data.read();
				if (n1 == -1)
					break;
				int n2 = data.read();
				if (n2 == -1) {
					data.close();
					return null;
				}
				// Each record opens with a two-byte tag: 0xFF 0xFF marks the driver's own parking,
				// 0xFE 0xFF any other; any other pair is rejected.
				boolean my = false;
				if (n1 == 255 && n2 == 255) {
					my = true;
				} else if (n1 != 254 || n2 != 255) {
					data.close();
					return null;
				}
				// Three unsigned bytes follow the tag; masking with 255 keeps counts like 200 from
				// turning negative.
				int place = data.readByte() & 255;
				int inCount = data.readByte() & 255;
				int outCount = data.readByte() & 255;
				// The driver id list is sent only for the driver's own parking, so for other
				// parkings the array stays sized to inCount but filled with zeros.
				short[] drivers = new short[inCount];
				if (my) {
					for (int i = 0; i < inCount; i++) {
						drivers[i] = data.readShort();
					}
				}
				// Distribution records carry no name, hence the empty string.
				list.add(new ParkingImpl((byte)place, "", outCount, inCount, drivers, my));
			}
			data.close();
		} catch (IOException e) {
			return null;
		}
		return list;
	}
	
	/**
	 * Each entry is a 0 byte, a parking id byte and a 10-byte cp1251 name; the list is returned
	 * only if the stream ends right after the first byte that is not 0.
	 */
	@Override
	public List<Parking> parseParkingsResponse(TaxaSocketMessage message) {
		List<Parking> list = new ArrayList<Parking>();
		DataInputStream data = message.getData();
		byte[] buf = new byte[10];
		try {
			// The loop ends on the first byte that is not 0, including -1 at end of stream, and
			// that byte is consumed here.
			while (data.read() == 0) {
				byte parkingId = data.readByte();
				// The name is read as a fixed 10-byte block, so names are padded or cut by the
				// sender to that width.
				data.read(buf, 0, buf.length);
				String name = loadString1251(buf, 0, buf.length);
				list.add(new ParkingImpl(parkingId, name, -1, -1, null, false));
			}
			// When the loop stopped at a non-zero byte rather than at end of stream, anything
			// after that byte makes the response invalid.
			if (!checkEofAndCloseStream(data))
				return null;
		} catch (IOException e) {
			return null;
		}
		return list;
	}

	/**
	 * Reads '$'-tagged fields until end of stream and builds the order only then; an unexpected
	 * marker or code returns null, while a read failure returns a response whose order is null.
	 */
	@Override
	public OrderResponse parseOrderResponse(TaxaSocketMessage message) {
		
		Order order = null;
		DataInputStream data = message.getData();
		String address = "";
		String customer = "";
		String comment = "";
		int id = -1;
		byte minutesFromOrderAssignedToDriver = 0;
		OrderAcceptance acceptance = null;
		PayType pt = null;
		OrderState os = null;
		// Fields may come in any order and a repeated field overwrites the earlier value; fields
		// never sent keep the defaults above.
		try {
			for (;;) {
				int n = data.read();
				// The order is built only on a clean end of stream, with the current time as its
				// timestamp.
				if (n == -1) {
					data.close();
					order = new OrderImpl(id, address, customer, comment, "", pt, os, System.currentTimeMillis(), minutesFromOrderAssignedToDriver, acceptance);
					break;
				}
				// After a field of unknown type no payload is skipped, so the very next byte must
				// already be the next '$' marker.
				if (n != MsgOrderFieldsMarker)
					return null;
				// Text fields carry a one-byte length then that many cp1251 bytes, the id field a
				// big-endian int.
				byte orderField = data.readByte();
				if (orderField == OrderFieldTypeAddress) {
					address = loadOrderTextField(data);
				} else if (orderField == OrderFieldTypeComment) {
					comment = loadOrderTextField(data);
				} else if (orderField == OrderFieldTypeCustomer) {
					customer = loadOrderTextField(data);
				} else if (orderField == OrderFieldTypeId) {
					id = data.readInt();
				} else if (orderField == OrderFieldTypeState) {
					// State field is two characters: pay type first, then order state; an unknown
					// character in either rejects the whole order.
					byte ch = data.readByte();
					if (ch == OrderPayTypeCash)
						pt = PayType.Cash;
					else if (ch == OrderPayTypeAgreement)
						pt = PayType.Agreement;
					else {
						data.close();
						return null;
					}
					ch = data.readByte();
					if (ch == OrderStateReady)
						os = OrderState.Ready;
					else if (ch == OrderStateCancelled)
						os = OrderState.Cancelled;
					else if (ch == OrderStateApproved)
						os = OrderState.Approved;
					else {
						data.close();
						return null;
					}
				} else if (orderField == OrderFieldTypeTime) {
					// Two time bytes: the top two bits of the first give the acceptance code, and
					// its low 6 bits together with the second byte give a count of seconds.
					byte timeAsByte1 = data.readByte();
					byte timeAsByte2 = data.readByte();
					acceptance = extractAcceptance(timeAsByte1);
					// The 6-bit high part is multiplied by 255 and the sum divided by 60; for
					// bytes 0x41 and 0x2C, acceptance is Accept5Min and minutes are (1 × 255 + 44)
					// / 60 = 4.
					minutesFromOrderAssignedToDriver = (byte)(((timeAsByte1 & 63)*255 + (timeAsByte2 & 255)) / 60);
					Log.d("test", String.format("%02X %02X", timeAsByte1, timeAsByte2));
					Log.d("test", String.format("acceptance: %d, minutestFromOrderAssignedToDriver: %d", acceptance == null ? -1 : acceptance.ToMinutes(), minutesFromOrderAssignedToDriver));
				}
			}
		} catch (IOException e) {
		}
		// The flag is true for ORDER_INFO and false for LAST_ORDER_INFO; acceptance is passed
		// separately as well as inside the order.
		return new OrderResponse(order, message.getCommandByte() == ORDER_INFO, acceptance);
	}

	/**
	 * Keeps only the top two bits before comparing; 0 in those bits means no acceptance code and
	 * yields null.
	 */
	private OrderAcceptance extractAcceptance(byte timeAsByte1) {
		// The mask and all three codes are byte constants, and the & result is cast back to byte,
		// so both sides of each comparison carry the same sign, e.g. 0xC1 & 0xC0 compares equal to
		// OrderAcceptance15Min.
		byte val = (byte)(timeAsByte1 & OrderAcceptanceMask);
		return (val == OrderAcceptance5Min) ? OrderAcceptance.Accept5Min :
			(val == OrderAcceptance10Min) ? OrderAcceptance.Accept10Min :
				(val == OrderAcceptance15Min) ? OrderAcceptance.AcceptMore10Min : null;
	}
	
	/**
	 * Body is a 4-byte message id followed by cp1251 text; bodies shorter than 5 bytes, i.e. with
	 * no text, give null.
	 */
	@Override
	public IncomingMessage parseMessageResponse(TaxaSocketMessage message) {
		IncomingMessageImpl result = null;
		
		final int nId = 4;
		int nTotal = message.getDataLength();
		// At least one text byte is required after the id.
		if (nTotal >= nId + 1) {
			DataInputStream data = message.getData();
			// The text length is whatever remains of the reported body length after the id, e.g. 4
			// + 12 bytes gives 12 text bytes.
			int nText = nTotal - nId;
			byte[] buf = new byte[nText];
			int id;
			String text;
			try {
				id = data.readInt();
				data.read(buf, 0, buf.length);
				text = loadString1251(buf, 0, buf.length);
				if (!checkEofAndCloseStream(data))
					return result;
			} catch (IOException e) {
				return result;
			}
			result = new IncomingMessageImpl(id, text);
		}
		
		return result;
	}

	/**
	 * Reads a fixed sequence of scaled ints, then a counted list of city circles, and accepts the
	 * result only if the stream ends right after the last circle.
	 */
	@Override 
	public TariffResponse parseTariffResponse(TaxaSocketMessage message) {
		DataInputStream data = message.getData();
		int orderId = -1;
		PriceImpl price = new PriceImpl();
		try {
			orderId = data.readInt();
			// A flag byte of 2 marks the price as preliminary; any other value marks it final.
			price.setIsPreliminary((data.read() & 0xff) == 2);
			price.setMinutesConfirmedOrder(readTariffParamAsFloat(data));
			price.setSumMinTrip(readTariffParamAsFloat(data));
			
			// The array sizes below are the fixed counts the sender must follow: 4 boarding
			// triples, then 2 values, then groups of 5, 4, 7, 7 and 2, then 4 single values.
			Price.Boarding[] boardings = new Price.Boarding[4];
			for (int i = 0; i < boardings.length; i++) {
				boardings[i] = new Price.Boarding(
					readTariffParamAsFloat(data),
					readTariffParamAsFloat(data),
					readTariffParamAsFloat(data));
			}
			price.setBoardings(boardings);
			
			price.setLimitTimeHour(readTariffParamAsFloat(data));
			price.setSumHour(readTariffParamAsFloat(data));
			
			float[] sumKm = new float[5];
			for (int i = 0; i < sumKm.length; i++) {
				sumKm[i] = readTariffParamAsFloat(data);
			}
			price.setSumKm(sumKm);
			
			float[] limits = new float[4];
			for (int i = 0; i < limits.length; i++) {
				limits[i] = readTariffParamAsFloat(data);
			}
			price.setLimits(limits);

			float[] sumZone = new float[7];
			for (int i = 0; i < sumZone.length; i++) {
				sumZone[i] = readTariffParamAsFloat(data);
			}
			price.setSumZone(sumZone);
			
			float[] limitZone = new float[7];
			for (int i = 0; i < limitZone.length; i++) {
				limitZone[i] = readTariffParamAsFloat(data);
			}
			price.setLimitZone(limitZone);

			float[] limitSum = new float[2];
			for (int i = 0; i < limitSum.length; i++) {
				limitSum[i] = readTariffParamAsFloat(data);
			}
			price.setLimitSum(limitSum);
			
			price.setMinutesSumKmY1_start(readTariffParamAsFloat(data));
			price.setMinutesSumKmY1_end(readTariffParamAsFloat(data));
			price.setMinutesSumKmY2_start(readTariffParamAsFloat(data));
			price.setMinutesSumKmY2_end(readTariffParamAsFloat(data));
			
			// The circle count is an unsigned 16-bit value, so up to 65535 circles are allowed.
			int circles = data.readShort() & 0xFFFF;
			Price.CityDefinitionItem[] cityDefinition = new Price.CityDefinitionItem[circles];
			for (int i = 0; i < circles; i++) {
				// Latitude and longitude are sent as millionths of a degree and the radius in
				// hundred-thousandths; 55755000 becomes 55.755, and the constructor takes
				// longitude first.
				double latitude = data.readInt() / 1000000.0;
				double longitude = data.readInt() / 1000000.0;
				double radius = data.readInt() / 100000.0;
				cityDefinition[i] = new Price.CityDefinitionItem(longitude, latitude, radius);
			}
			price.setCityDefinition(cityDefinition);
			
			// Trailing bytes after the last circle reject the whole tariff.
			if (!checkEofAndCloseStream(data))
				return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return new TariffResponse(orderId, price);
	}

	/**
	 * Every tariff parameter is a big-endian int in hundredths, so 1550 becomes 15.5.
	 */
	private float readTariffParamAsFloat(DataInputStream data) throws IOException {
		return data.readInt() / 100.0f;
	}

	/**
	 * Requires the '#' marker and a frame of at least 10 bytes, the size of a frame with an empty
	 * body: marker 1, zero short 2, login id 2, command 1, length 2, CRC 2.
	 */
	public boolean isValid(TaxaSocketMessage message) {
		boolean result = false;
		if (message != null) {
			byte[] bytes = message.getBytes();
			// The CRC is recomputed over everything except the last two bytes and compared with
			// the checksum the message reports.
			if (bytes != null && bytes.length >= 10) {
				result = MsgBeginMarker == bytes[0] &&
						calculateCheckSum(bytes, 0, bytes.length - 2) == message.getCheckSum();
			}
		}
		return result;
	}
	
	/**
	 * Builds the full frame into the message; the CRC covers every byte written before it, marker
	 * included.
	 */
	private void compileMessage(IMessage message, byte packetType, byte[] body) 
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(MsgBeginMarker);
			// This header short is always written as 0 by this class.
			dos.writeShort(0);
			dos.writeShort(getLoginId());
			dos.write(packetType);
			// A null body and an empty body both produce a length of 0 and no body bytes.
			if (body != null && body.length != 0) {
				dos.writeShort(body.length);
				dos.write(body);
			} else {
				dos.writeShort(0);
			}
			// The checksum is appended low byte first, unlike the big-endian shorts in the header.
			short checkSum = calculateCheckSum(bos.toByteArray());
			// If writing fails the frame is still set from whatever bytes were written, since the
			// exception is ignored.
			dos.write((byte)(checkSum & 0xFF));
			dos.write((byte)(checkSum >>> 8));
		} catch (IOException ex) {
		}
		message.setBytes(bos.toByteArray());
		System.out.println("Protocol: message of type " + packetType + " compiled");
	}
	
	private short getLoginId() {
		return loginId;
	}

	/**
	 * Affects only messages compiled after this call; frames already built keep the old id.
	 */
	@Override
	public void setLoginId(short loginId) {
		this.loginId = loginId;
	}

	private short calculateCheckSum(byte[] bytes) {
		return calculateCheckSum(bytes, 0, bytes.length);
	}
	
	/**
	 * Starts from 0xFFFF and, for each byte, looks up the table with the low byte of the running
	 * value XORed with the data byte, then XORs that entry into the value shifted right by 8.
	 */
	private short calculateCheckSum(byte[] bytes, int offset, int len) {
		// табличный CRC-16 (MODBUS)
		int CRC = 0xFFFF;
		// Covers bytes offset to offset + len - 1; an empty range returns the seed, cast to short
		// as -1.
		for (int i = offset; i < offset + len; i++)
			CRC = ((CRC)>>8) ^ CRCtbl[((CRC)&0xFF) ^ (bytes[i] & 0xFF)];
		return (short)CRC;
	}
	
	public static String loadString1251(byte buf[], int offs, int length) throws UnsupportedEncodingException {
		return new String(buf, offs, length, "cp1251");
	}
	
	/**
	 * Never returns null; invalid frames are dropped and an empty array means nothing usable was
	 * found.
	 */
	@Override
	public TaxaSocketMessage[] getTypedMessages(IMessage message) {
		List<TaxaSocketMessage> msgList = new ArrayList<TaxaSocketMessage>();
		// An already typed message is only validated, not re-split.
		if (message instanceof TaxaSocketMessage) {
			TaxaSocketMessage typed = (TaxaSocketMessage) message;
			if (isValid(typed))
				msgList.add(typed);
		} else {
			// Raw input may hold several frames or noise between them, so each '#' byte starts an
			// attempt to read a frame from the following bytes.
			byte[] data = message.getBytes();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			try {
				// Bytes before the first '#' and between frames are skipped one by one.
				for (int r = dis.read(); r != -1; r = dis.read()) {
					if (r == MsgBeginMarker) {
						TaxaSocketMessage msg = TaxaSocketMessage.read(dis);
						if (msg != null && isValid(msg)) {
							msgList.add(msg);
						}
					}
				}
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Copies into an array in the order the frames were found.
		TaxaSocketMessage[] messages = new TaxaSocketMessage[msgList.size()];
		for (int i = 0; i < msgList.size(); i++) {
			messages[i] = msgList.get(i);
		}
		return messages;
	}
	
	/**
	 * Consumes one byte and always closes the stream; true only when that byte was end of stream.
	 */
	private static boolean checkEofAndCloseStream(InputStream data) {
		boolean result = false;
		try {
			int n = data.read();
			data.close();
			if (n == -1)
				result = true;
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Length is one unsigned byte, so a text field holds at most 255 bytes.
	 */
	private static String loadOrderTextField(DataInputStream data)
			throws IOException {
		int len = data.readByte() & 255;
		byte[] buf = new byte[len];
		data.read(buf, 0, buf.length);
		return loadString1251(buf, 0, buf.length);
	}
	
	/**
	 * Builds a frame with a zero-length body, used for requests that carry only a command byte.
	 */
	private TaxaSocketMessage createSingleByteMessage(byte packetType) {
		TaxaSocketMessage result = (TaxaSocketMessage)createMessage();
		compileMessage(result, packetType, null);
		return result;
	}
}
