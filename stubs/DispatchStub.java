/*
 * Stand-in for the taxi dispatch server and its balance HTTP endpoint. It is not the real
 * dispatch server: it keeps drivers, stands, orders and messages in memory, speaks the binary
 * frames of the app's transport/ package over TCP, answers the balance request over HTTP, and
 * takes operator commands on stdin (or through the same methods from tests).
 *
 * Run: java stubs/DispatchStub.java [tcpPort] [balancePort] [dataFile], on 127.0.0.1.
 * Operator commands:
 *   order <standId> <address>; <customer>; <comment>
 *   cancel <orderId>
 *   message <login> <text>
 *   state <login> <stateCode>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchStub {
	static final int REGISTER_AT_PARKING = 0, UNREGISTER_AT_PARKING = 1, STATUS = 2, PARKING_DISTRIBUTION = 4,
			PARKINGS = 7, PARKING_DISTRIBUTION_REQUEST = 8, GET_LAST_ORDER = 13, LAST_ORDER_INFO = 14,
			ORDER_INFO = 16, ORDER_RESPONSE = 17, REGISTRATION = 18, REAL_STATE = 19, MESSAGE_CONFIRM = 20,
			INCOME_MESSAGE = 21, HANG_ORDERS = 22, TARIFF = 23;
	public static final int STATE_FREE = 0, STATE_ON_ORDER = 4, STATE_ORDER_FINISHED = 5, STATE_ORDER_CANCELED = 6;
	public static final char ORDER_READY = '0', ORDER_CANCELLED = '1', ORDER_APPROVED = '2';
	static final Charset CP1251 = Charset.forName("windows-1251");

	public static class Driver {
		public final short login;
		final String password;
		final String balance;
		public volatile int state = STATE_FREE;
		public volatile byte[] position = new byte[8];
		Connection connection;
		public Order order;
		Stand stand;

		Driver(short login, String password, String balance) {
			this.login = login;
			this.password = password;
			this.balance = balance;
		}
	}

	public static class Stand {
		final byte id;
		final String name;
		final List<Driver> queue = new ArrayList<>();
		final List<Order> waiting = new ArrayList<>();

		Stand(byte id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class Order {
		public final int id;
		final Stand stand;
		final String address, customer, comment;
		public char state = ORDER_READY;
		public Driver driver;
		public int acceptCode;
		long assignedAt;
		public volatile Double fare;

		Order(int id, Stand stand, String address, String customer, String comment) {
			this.id = id;
			this.stand = stand;
			this.address = address;
			this.customer = customer;
			this.comment = comment;
		}
	}

	final Map<Short, Driver> drivers = new LinkedHashMap<>();
	final Map<Byte, Stand> stands = new LinkedHashMap<>();
	public final Map<Integer, Order> orders = new HashMap<>();
	/** Message id to "delivered" flag. */
	public final Map<Integer, Boolean> messages = new HashMap<>();
	/** Texts the drivers sent to the base, as "login: text". */
	public final List<String> driverTexts = new ArrayList<>();
	private byte[] tariff;
	private int nextOrderId = 1, nextMessageId = 1;
	private final ServerSocket serverSocket;
	private final HttpServer balanceServer;

	public DispatchStub(int port, int balancePort, Path data) throws IOException {
		load(data);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		serverSocket = new ServerSocket(port, 50, local);
		balanceServer = HttpServer.create(new InetSocketAddress(local, balancePort), 0);
		balanceServer.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			byte[] body = balanceText(query.get("login"), query.get("pass")).getBytes(CP1251);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=windows-1251");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		balanceServer.start();
		Thread acceptor = new Thread(this::acceptLoop, "dispatch-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public int getBalancePort() {
		return balanceServer.getAddress().getPort();
	}

	public void close() throws IOException {
		balanceServer.stop(0);
		serverSocket.close();
		synchronized (this) {
			for (Driver d : drivers.values())
				if (d.connection != null)
					d.connection.close();
		}
	}

	/**
	 * Data lines: "driver login password balance text", "stand id name", "tariff id flag v1 .. v45",
	 * "circle latitude longitude radiusKm"; '#' starts a comment.
	 */
	private void load(Path data) throws IOException {
		ByteArrayOutputStream tariffBytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(tariffBytes);
		List<double[]> circles = new ArrayList<>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 4);
			if (f[0].isEmpty() || f[0].startsWith("#"))
				continue;
			switch (f[0]) {
			case "driver":
				drivers.put(Short.parseShort(f[1]), new Driver(Short.parseShort(f[1]), f[2], f[3]));
				break;
			case "stand":
				String name = line.trim().split("\\s+", 3)[2];
				stands.put(Byte.parseByte(f[1]), new Stand(Byte.parseByte(f[1]), name));
				break;
			case "tariff":
				String[] v = line.trim().split("\\s+");
				out.writeInt(Integer.parseInt(v[1]));
				out.writeByte(Integer.parseInt(v[2]));
				for (int i = 3; i < v.length; i++)
					out.writeInt((int) Math.round(Double.parseDouble(v[i]) * 100));
				break;
			case "circle":
				String[] c = line.trim().split("\\s+");
				circles.add(new double[] { Double.parseDouble(c[1]), Double.parseDouble(c[2]), Double.parseDouble(c[3]) });
				break;
			default:
				throw new IOException("unknown data line: " + line);
			}
		}
		out.writeShort(circles.size());
		for (double[] c : circles) {
			out.writeInt((int) Math.round(c[0] * 1000000));
			out.writeInt((int) Math.round(c[1] * 1000000));
			out.writeInt((int) Math.round(c[2] * 100000));
		}
		tariff = tariffBytes.toByteArray();
	}

	synchronized String balanceText(String login, String pass) {
		Driver d = null;
		try {
			d = drivers.get(Short.parseShort(login));
		} catch (NumberFormatException e) {
			// unknown login
		}
		return d != null && d.password.equals(pass) ? d.balance : "Неверный позывной или пароль";
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Connection c = new Connection(socket);
				Thread t = new Thread(c::readLoop, "dispatch-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** CRC-16/MODBUS: init 0xFFFF, reflected polynomial 0xA001. */
	static int crc16(byte[] b, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}

	public static byte[] frame(short to, int command, byte[] body) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.write('#');
			out.writeShort(to);
			out.writeShort(0);
			out.write(command);
			out.writeShort(body.length);
			out.write(body);
			int crc = crc16(bos.toByteArray(), bos.size());
			out.write(crc & 0xFF);
			out.write(crc >>> 8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	class Connection {
		final Socket socket;
		Driver driver;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void readLoop() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				for (int b = in.read(); b != -1; b = in.read()) {
					if (b != '#')
						continue;
					byte[] head = new byte[7];
					in.readFully(head);
					int len = ((head[5] & 0xFF) << 8) | (head[6] & 0xFF);
					byte[] whole = new byte[8 + len + 2];
					whole[0] = '#';
					System.arraycopy(head, 0, whole, 1, 7);
					in.readFully(whole, 8, len + 2);
					int crc = (whole[8 + len] & 0xFF) | ((whole[9 + len] & 0xFF) << 8);
					if (crc != crc16(whole, 8 + len))
						continue;
					short from = (short) (((head[2] & 0xFF) << 8) | (head[3] & 0xFF));
					byte[] body = new byte[len];
					System.arraycopy(whole, 8, body, 0, len);
					handle(this, from, head[4], body);
				}
			} catch (IOException e) {
				// connection gone
			}
			close();
		}

		synchronized void send(int command, byte[] body) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(frame(driver.login, command, body));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			synchronized (DispatchStub.this) {
				if (driver != null && driver.connection == this)
					driver.connection = null;
			}
		}
	}

	synchronized void handle(Connection c, short from, int command, byte[] body) {
		if (command == REGISTRATION) {
			Driver d = drivers.get(from);
			int n = 4;
			while (n < body.length && body[n] != 0)
				n++;
			String password = new String(body, 4, Math.max(0, n - 4), StandardCharsets.UTF_8);
			if (d == null || !d.password.equals(password)) {
				c.close();
				return;
			}
			if (d.connection != null && d.connection != c)
				d.connection.close();
			d.connection = c;
			c.driver = d;
			c.send(REAL_STATE, new byte[] { (byte) d.state });
			c.send(PARKINGS, parkingsBody());
			c.send(PARKING_DISTRIBUTION, distributionBody(d));
			c.send(TARIFF, tariff);
			return;
		}
		Driver d = c.driver;
		if (d == null)
			return;
		switch (command) {
		case STATUS:
			d.state = body[0] & 0xFF;
			System.arraycopy(body, 1, d.position, 0, Math.min(8, body.length - 1));
			if (d.state == STATE_ORDER_FINISHED && body.length >= 13 || d.state == STATE_ORDER_CANCELED) {
				if (d.order != null) {
					if (d.state == STATE_ORDER_FINISHED) {
						int whole = ((body[9] & 0xFF) << 16) | ((body[10] & 0xFF) << 8) | (body[11] & 0xFF);
						d.order.fare = whole + (body[12] & 0xFF) / 100.0;
						orders.remove(d.order.id);
					} else { // the wait was declined: the order waits at its stand again
						d.order.state = ORDER_READY;
						d.order.acceptCode = 0;
						d.order.assignedAt = 0;
						returnToStand(d.order);
					}
				}
				d.order = null;
				d.state = STATE_FREE;
				c.send(REAL_STATE, new byte[] { STATE_FREE });
			}
			// every status report is answered, so the app's link stays up while it polls
			c.send(PARKING_DISTRIBUTION, distributionBody(d));
			break;
		case REGISTER_AT_PARKING:
			Stand stand = stands.get(body[0]);
			if (stand != null) {
				leaveStand(d);
				d.stand = stand;
				stand.queue.add(d);
				sendDistributionToAll();
			}
			break;
		case UNREGISTER_AT_PARKING:
			leaveStand(d);
			sendDistributionToAll();
			break;
		case PARKING_DISTRIBUTION_REQUEST:
			c.send(PARKING_DISTRIBUTION, distributionBody(d));
			break;
		case HANG_ORDERS:
			Stand s = stands.get(body[0]);
			if (s != null) {
				StringBuilder text = new StringBuilder(s.name).append(": ");
				if (s.waiting.isEmpty())
					text.append("заказов нет");
				for (Order o : s.waiting)
					text.append("\n").append(o.address);
				sendText(d, text.toString());
			}
			break;
		case ORDER_RESPONSE:
			int code = body[0];
			int id = ((body[1] & 0xFF) << 24) | ((body[2] & 0xFF) << 16) | ((body[3] & 0xFF) << 8) | (body[4] & 0xFF);
			if (code == 0) {
				for (Order o : new ArrayList<>(orders.values()))
					if (o.driver == d && o.state == ORDER_READY && (id == 0 || o.id == id))
						returnToStand(o);
			} else {
				Order o = orders.get(id);
				if (o != null && o.state == ORDER_READY && (o.driver == null || o.driver == d) && d.order == null) {
					o.stand.waiting.remove(o);
					o.driver = d;
					o.state = ORDER_APPROVED;
					o.acceptCode = code;
					o.assignedAt = System.currentTimeMillis();
					d.order = o;
					d.state = STATE_ON_ORDER;
					c.send(LAST_ORDER_INFO, orderBody(o));
				}
			}
			break;
		case GET_LAST_ORDER:
			if (d.order != null)
				c.send(LAST_ORDER_INFO, orderBody(d.order));
			break;
		case MESSAGE_CONFIRM:
			int msgId = ((body[0] & 0xFF) << 24) | ((body[1] & 0xFF) << 16) | ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
			messages.put(msgId, true);
			break;
		case INCOME_MESSAGE:
			String text = new String(body, 4, body.length - 4, CP1251);
			driverTexts.add(d.login + ": " + text);
			System.out.println("message from " + d.login + ": " + text);
			break;
		default:
			break;
		}
		notifyAll();
	}

	private void leaveStand(Driver d) {
		if (d.stand != null)
			d.stand.queue.remove(d);
		d.stand = null;
	}

	private void returnToStand(Order o) {
		o.driver = null;
		if (!o.stand.waiting.contains(o))
			o.stand.waiting.add(o);
		sendDistributionToAll();
	}

	private byte[] parkingsBody() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (Stand s : stands.values()) {
			bos.write(0);
			bos.write(s.id);
			byte[] name = new byte[10];
			byte[] raw = s.name.getBytes(CP1251);
			System.arraycopy(raw, 0, name, 0, Math.min(10, raw.length));
			bos.write(name, 0, 10);
		}
		return bos.toByteArray();
	}

	private byte[] distributionBody(Driver d) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			for (Stand s : stands.values()) {
				boolean own = d.stand == s;
				out.write(own ? 0xFF : 0xFE);
				out.write(0xFF);
				out.write(s.id);
				out.write(s.queue.size());
				out.write(s.waiting.size());
				if (own)
					for (Driver q : s.queue)
						out.writeShort(q.login);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	private void sendDistributionToAll() {
		for (Driver d : drivers.values())
			if (d.connection != null)
				d.connection.send(PARKING_DISTRIBUTION, distributionBody(d));
	}

	private static void textField(DataOutputStream out, int type, String text) throws IOException {
		byte[] b = text.getBytes(CP1251);
		out.write('$');
		out.write(type);
		out.write(Math.min(255, b.length));
		out.write(b, 0, Math.min(255, b.length));
	}

	private byte[] orderBody(Order o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.write('$');
			out.write(6);
			out.writeInt(o.id);
			textField(out, 1, o.address);
			textField(out, 2, o.customer);
			textField(out, 5, o.comment);
			out.write('$');
			out.write(3);
			out.write('0');
			out.write(o.state);
			// acceptance code in the top two bits, then the time since assignment in the count
			// that the client divides by 60
			int count = o.assignedAt == 0 ? 0 : (int) Math.min(63 * 255 + 254, (System.currentTimeMillis() - o.assignedAt) / 1000);
			out.write('$');
			out.write(4);
			out.write((o.acceptCode << 6) | (count / 255));
			out.write(count % 255);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	private int sendText(Driver d, String text) {
		int id = nextMessageId++;
		messages.put(id, false);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(id);
			out.write(text.getBytes(CP1251));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (d.connection != null)
			d.connection.send(INCOME_MESSAGE, bos.toByteArray());
		return id;
	}

	// ---- operator commands ----

	/** A new order at a stand: offered to the first free driver queued there, else waiting as a client. */
	public synchronized int newOrder(byte standId, String address, String customer, String comment) {
		Stand s = stands.get(standId);
		Order o = new Order(nextOrderId++, s, address, customer, comment);
		orders.put(o.id, o);
		for (Driver d : s.queue) {
			if (d.state == STATE_FREE && d.order == null && d.connection != null) {
				o.driver = d;
				d.connection.send(ORDER_INFO, orderBody(o));
				return o.id;
			}
		}
		returnToStand(o);
		return o.id;
	}

	public synchronized void cancelOrder(int orderId) {
		Order o = orders.remove(orderId);
		if (o == null)
			return;
		o.state = ORDER_CANCELLED;
		o.stand.waiting.remove(o);
		if (o.driver != null) {
			if (o.driver.order == o) {
				o.driver.order = null;
				o.driver.state = STATE_FREE;
			}
			if (o.driver.connection != null)
				o.driver.connection.send(LAST_ORDER_INFO, orderBody(o));
		}
		sendDistributionToAll();
	}

	public synchronized int message(short login, String text) {
		return sendText(drivers.get(login), text);
	}

	public synchronized void setState(short login, int state) {
		Driver d = drivers.get(login);
		d.state = state;
		if (d.connection != null)
			d.connection.send(REAL_STATE, new byte[] { (byte) state });
	}

	public synchronized Driver driver(short login) {
		return drivers.get(login);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4130;
		int balancePort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		Path data = Paths.get(args.length > 2 ? args[2] : "stubs/dispatch.txt");
		DispatchStub stub = new DispatchStub(port, balancePort, data);
		System.out.println("dispatch stand-in on 127.0.0.1:" + stub.getPort() + ", balance on port " + stub.getBalancePort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] f = line.trim().split("\\s+", 3);
			try {
				switch (f[0]) {
				case "order":
					String[] parts = (f.length > 2 ? f[2] : "").split(";", 3);
					int id = stub.newOrder(Byte.parseByte(f[1]), parts[0].trim(), parts.length > 1 ? parts[1].trim() : "",
							parts.length > 2 ? parts[2].trim() : "");
					System.out.println("order " + id);
					break;
				case "cancel":
					stub.cancelOrder(Integer.parseInt(f[1]));
					break;
				case "message":
					System.out.println("message " + stub.message(Short.parseShort(f[1]), f[2]));
					break;
				case "state":
					stub.setState(Short.parseShort(f[1]), Integer.parseInt(f[2]));
					break;
				default:
					System.out.println("commands: order <stand> <address>; <customer>; <comment> | cancel <id> | message <login> <text> | state <login> <code>");
				}
			} catch (RuntimeException e) {
				System.out.println("bad command: " + e);
			}
		}
	}
}
