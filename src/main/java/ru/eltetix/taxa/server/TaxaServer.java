/*
 * Client side of the server protocol: it turns requests into protocol messages sent over the
 * transport, and turns incoming transport data into events for registered listeners. Outgoing
 * messages go through sendMessage, which sends on a new thread with retries; order acceptance is
 * the exception and sends on the caller's thread. Incoming data is split into typed messages and
 * filtered by the login id set in connect. Each accepted message marks the server CONNECTED before
 * it is dispatched by type. The parking list from a parkings message is kept and later merged with
 * distribution messages, so distribution updates have no effect until parkings data has arrived.
 */
package ru.eltetix.taxa.server;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.eltetix.taxa.domain.IncomingMessage;
import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.domain.Parking;
import ru.eltetix.taxa.domain.Trip;
import ru.eltetix.taxa.location.ILocationProvider;
import ru.eltetix.taxa.location.ILocationProviderStatus;
import ru.eltetix.taxa.location.LocationData;
import ru.eltetix.taxa.services.ITaxaService;
import ru.eltetix.taxa.transport.IMessage;
import ru.eltetix.taxa.transport.IServerTransport;
import ru.eltetix.taxa.transport.ITaxaServerProtocol;
import ru.eltetix.taxa.transport.IncomingTextMessageEvent;
import ru.eltetix.taxa.transport.IncomingTextMessageEventListener;
import ru.eltetix.taxa.transport.MessageReceivedEvent;
import ru.eltetix.taxa.transport.MessageReceivedEventListener;
import ru.eltetix.taxa.transport.OnConnectListener;
import ru.eltetix.taxa.transport.OnDisconnectedListener;
import ru.eltetix.taxa.transport.OnPollMessageNeededEventListener;
import ru.eltetix.taxa.transport.OrderResponse;
import ru.eltetix.taxa.transport.TariffResponse;
import ru.eltetix.taxa.transport.TaxaInputMessageType;
import ru.eltetix.taxa.transport.TaxaSocketMessage;
import ru.eltetix.taxa.utils.Report;

public class TaxaServer implements IServer, MessageReceivedEventListener,
		OnConnectListener, OnDisconnectedListener,
		OnPollMessageNeededEventListener {
	private static final String LOG_TAG = "TaxaServer";

	/**
	 * Copy-on-write lists, so a listener may come or go while an event is fired. Events are
	 * fired on whichever thread calls in.
	 */
	private List<OrdersReceivedEventListener> ordersListeners = new CopyOnWriteArrayList<OrdersReceivedEventListener>();
	private List<ParkingDistributionReceivedEventListener> distributionListeners = new CopyOnWriteArrayList<ParkingDistributionReceivedEventListener>();
	private List<TariffReceivedEventListener> tariffListeners = new CopyOnWriteArrayList<TariffReceivedEventListener>();
	private List<IncomingTextMessageEventListener> textMessageListeners = new CopyOnWriteArrayList<IncomingTextMessageEventListener>();
	private List<ServerConnectionStateListener> connectionStateListeners = new CopyOnWriteArrayList<ServerConnectionStateListener>();

	private IServerTransport mTransport;
	private ITaxaServerProtocol<TaxaSocketMessage> mProtocol;
	private ServerStatus state;
	private ITaxaService mService;
	/**
	 * Parkings from the latest parkings message. It is null until one arrives, and distribution
	 * messages are ignored while it is null or empty.
	 */
	private List<Parking> mParkings;
	/**
	 * Checksum of the last distribution applied. A distribution with the same checksum is skipped
	 * unless none has been applied yet.
	 */
	private short lastParkingDistrCheckSum;
	private boolean isFirstParkingDistrRead = true;
	private boolean needLog = false;
	/**
	 * Guards writes of state; listeners are notified after the lock is released.
	 */
	private Object StateLock = new Object();
	/**
	 * Stored by connect and sent in the registration request when the transport reports a
	 * connection.
	 */
	private String password = null;
	/**
	 * Zero until connect is called; incoming messages whose recipient differs from it are dropped.
	 */
	private short loginId = 0;
	/**
	 * With the check in sendMessageSync, this allows up to seven attempts per message.
	 */
	private static final int SEND_MESSAGE_RETRIES = 5;

	/**
	 * The transport must be non-null. The status is set to DISCONNECTED while no state listener is
	 * registered yet, so nobody hears it. Then the server subscribes itself to the transport's
	 * message, connect, poll and disconnect callbacks.
	 */
	public TaxaServer(IServerTransport transport,
			ITaxaServerProtocol protocol, ITaxaService service) {
		super();
		mTransport = transport;
		mProtocol = protocol;
		mService = service;
		setServerStatus(ServerStatus.DISCONNECTED);
		mTransport.RegisterListener(this);
		mTransport.addConnectHandler(this);
		mTransport.addPollMessageNeededEventListener(this);
		mTransport.addDisconnectedListener(this);

		// The IO report exists only when needLog is set; otherwise both Log helpers do nothing.
		if (needLog) {
			report = Report.create("IO");
		}
	}

	/**
	 * Adds the object to every list whose interface it implements, so one object can get several
	 * kinds of event. The lists accept duplicates, so an object registered twice is notified
	 * twice; null is ignored.
	 */
	public void RegisterListener(Object listener) {
		if (listener != null) {
			if (listener instanceof OrdersReceivedEventListener)
				ordersListeners.add((OrdersReceivedEventListener) listener);
			if (listener instanceof ParkingDistributionReceivedEventListener)
				distributionListeners
						.add((ParkingDistributionReceivedEventListener) listener);
			if (listener instanceof TariffReceivedEventListener)
				tariffListeners.add((TariffReceivedEventListener) listener);
			if (listener instanceof IncomingTextMessageEventListener)
				textMessageListeners
						.add((IncomingTextMessageEventListener) listener);
			if (listener instanceof ServerConnectionStateListener)
				connectionStateListeners
						.add((ServerConnectionStateListener) listener);

		}
	}

	/**
	 * Removes one occurrence from each matching list; an object that was never registered is left
	 * alone by the remove calls.
	 */
	public void UnregisterListener(Object listener) {
		if (listener != null) {
			if (listener instanceof OrdersReceivedEventListener)
				ordersListeners.remove(listener);
			if (listener instanceof ParkingDistributionReceivedEventListener)
				distributionListeners.remove(listener);
			if (listener instanceof TariffReceivedEventListener)
				tariffListeners.remove(listener);
			if (listener instanceof IncomingTextMessageEventListener)
				textMessageListeners.remove(listener);
			if (listener instanceof ServerConnectionStateListener)
				connectionStateListeners.remove(listener);
		}
	}

	public ServerStatus getServerStatus() {
		return state;
	}

	/**
	 * Listeners are told on every call, even when the status does not change. MessageReceived
	 * calls this with CONNECTED for each accepted message.
	 */
	private void setServerStatus(ServerStatus s) {
		synchronized (StateLock) {
			state = s;
		}

		fireStateChangedEvent();
	}

	/**
	 * Returns true as soon as the thread starts, so the result does not reflect the transport's
	 * answer. Messages sent in quick succession run on separate threads and may leave in any
	 * order.
	 */
	private boolean sendMessage(final IMessage message) {
		new Thread(new Runnable() {

			public void run() {
				sendMessageSync(message);
			}
		}).start();
		return true;
	}

	/**
	 * Blocks the calling thread until the transport accepts the message or the attempts run out.
	 * Trace: failures at i = 0 through 5 each increment i; the seventh failure sees i = 6 > 5 and
	 * returns false. That gives up to seven attempts, with no pause between them.
	 */
	private boolean sendMessageSync(IMessage message) {
		int i = 0;
		while (!mTransport.sendMessage(message)) {
			if (i > SEND_MESSAGE_RETRIES) {
				Log("send message", message, false);
				return false;
			}
			i++;
		}
		Log("send message", message, true);
		return true;
	}

	public boolean RequestParkingDistribution() {
		IMessage msg = mProtocol.createParkingDistributionRequest();
		Log("request parking distribution list", "");
		return sendMessage(msg);
	}

	public boolean RequestOrders(byte parkingID) {
		IMessage msg = mProtocol.createOtherParkingOrdersRequest(parkingID);
		Log("request orders as text", Byte.toString(parkingID));
		return sendMessage(msg);
	}

	public boolean RequestTariffs() {
		return false;
	}

	/**
	 * Also called from MessageReceived when the reported state implies an order that the mobile
	 * object has not accepted.
	 */
	public boolean requestCurrentOrder() {
		IMessage msg = mProtocol.createLastOrderRequest();
		Log("request current order", "");
		return sendMessage(msg);
	}

	public boolean SendTextMessage(String text) {
		IMessage msg = mProtocol.createTextMessageRequest(text);
		Log("send text message", text);
		return sendMessage(msg);
	}

	/**
	 * Called by the transport with raw data. The protocol splits the data into typed messages, and
	 * a null result or an empty array ends processing.
	 */
	public void MessageReceived(MessageReceivedEvent evt) {
		Log("recieved data", evt.getMessage(), true);
		TaxaSocketMessage[] messages = mProtocol
				.getTypedMessages(evt.getMessage());

		if (messages == null)
			return;

		if (messages.length != 0) {
			for (int i = 0; i < messages.length; i++) {
				TaxaSocketMessage msg = messages[i];

				Object parseResult = mProtocol.parseMessage(msg);
				// Skip an unparsed message or one addressed to someone else
				if (parseResult == null
						|| msg.getTo() != getLoginId())
					continue;
				// Reached only by a parsed message addressed to this login, so each such message
				// fires CONNECTED to the state listeners before dispatch.
				setServerStatus(ServerStatus.CONNECTED);

				// The cast assumes parseMessage returns a TaxaInputMessageType for any non-null
				// result.
				TaxaInputMessageType messageType = (TaxaInputMessageType) parseResult;
				if (messageType == TaxaInputMessageType.MobileObjectState) {
					MobileObjectState state = mProtocol
							.parseRealStateResponse(msg);
					Log("received new state", state == null ? "null" : state.toString());

					if (state!=null) {
						// When the state implies an active order but no accepted offer is stored,
						// the current order is requested before the state is stored.
						if ((state == MobileObjectState.OnOrder || state==MobileObjectState.OrderWaitingPassenger)
								&& mService.getMobileObject().getAccepetedOffer() == null)
							requestCurrentOrder();
	
						mService.getMobileObject().setStateWithoutNotify(
								state);
	
					}
				} else if (messageType == TaxaInputMessageType.OrderData) {
					OrderResponse orderInfo = mProtocol
							.parseOrderResponse(msg);
					Log("order received", orderInfo == null || orderInfo.getOrder() == null ? "null" : orderInfo.getOrder().getAddress());
					
					// One event instance is shared by all orders listeners. A response with a null
					// order still fires, carrying null data.
					if (orderInfo != null) {
						// Fire Orders Received event
						Iterator<OrdersReceivedEventListener> iterator = ordersListeners
								.iterator();
						OrdersReceivedEvent ordersEvt = new OrdersReceivedEvent(
								this, orderInfo.getOrder(), orderInfo.isNew(), orderInfo.getOrderAcceptance());
						while (iterator.hasNext()) {
							OrdersReceivedEventListener listener = iterator
									.next();
							listener.OrdersReceived(ordersEvt);
						}
					}
					
				} else if (messageType == TaxaInputMessageType.ParkingDistribution) {
					// Applied only on the first distribution or when the checksum changed, and
					// only once a parkings list is known. A distribution that arrives before any
					// parkings message is dropped without updating the checksum or the flag, so a
					// later repeat of it is still applied.
					if ((isFirstParkingDistrRead || msg.getCheckSum() != lastParkingDistrCheckSum) && mParkings!=null && mParkings.size()>0) {

						List<Parking> parkings = mProtocol
								.parseParkingDistributionResponse(msg);
						lastParkingDistrCheckSum = msg.getCheckSum();
						isFirstParkingDistrRead = false;

						// Merges by id into the kept parkings: each known parking copies counts,
						// the current flag and car ids from the update entry with the same id.
						// Parkings missing from the update keep their old values, and ids found
						// only in the update are ignored. Example: with kept ids 1 and 2 and
						// update ids 2 and 3, only parking 2 changes.
						for (int ii = 0; ii < mParkings.size(); ii++) {
							Parking parking = mParkings.get(ii);
							Parking actual = null;
							for (int ij = 0; ij < parkings.size(); ij++) {
								if (parkings.get(ij).getId() == parking.getId()) {
									actual = parkings.get(ij);
									break;
								}
							}

							if (actual != null) {
								parking.setCarCount(actual.getCarCount());
								parking.setClientCount(actual
										.getClientCount());
								parking.setCurrent(actual.isCurrent());
								parking.setCarIds(actual.getCarIds());
							}
						}

						// Listeners get a new list, so changing it leaves mParkings alone, but its
						// elements are the same Parking objects the server keeps and updates
						// later.
						List<Parking> resultParkings = new ArrayList<Parking>();
						for (Parking impl : mParkings)
							resultParkings.add(impl);
						ParkingDistributionRecievedEvent pevt = new ParkingDistributionRecievedEvent(
								this, resultParkings);
						for (ParkingDistributionReceivedEventListener listener : distributionListeners) {
							listener.ParkingDistributionReceived(pevt);
						}
					}
				} else if (messageType == TaxaInputMessageType.ParkingsData) {
					// Replaces the kept parkings entirely. The checksum and first-read flag are
					// not reset, so an unchanged distribution that follows is still skipped.
					mParkings = mProtocol.parseParkingsResponse(msg);
				} else if (messageType == TaxaInputMessageType.Tariff) {
					TariffResponse resp = mProtocol.parseTariffResponse(msg);
					// A failed parse is only logged; no tariff event is fired.
					if (resp==null) {
						Log("tariff parsing", "failed");
					}
					else {
						TariffReceivedEvent tariffEvent = new TariffReceivedEvent(
								this, resp.getPrice());
						for (TariffReceivedEventListener listener : tariffListeners)
							listener.TariffReceived(tariffEvent);
					}
					
				} else if (messageType == TaxaInputMessageType.TextMessage) {
					IncomingMessage message = mProtocol
							.parseMessageResponse(msg);
					// The confirmation is sent asynchronously before listeners are notified, so
					// listeners run whatever happens to the confirmation.
					if (message != null) {
						// Acknowledge message
						IMessage confirm = mProtocol
								.createMessageConfirmRequest(message
										.getId());
						sendMessage(confirm);

						IncomingTextMessageEvent textEvent = new IncomingTextMessageEvent(
								this, message);
						Iterator<IncomingTextMessageEventListener> iterator = textMessageListeners
								.iterator();
						while (iterator.hasNext()) {
							iterator.next().onTextMessageArrived(textEvent);
						}
					}
				}
			}
		}
	}

	/**
	 * Transport callback on connection. It registers with the password stored by connect, so
	 * connect must come first; otherwise the password is null.
	 */
	public void OnConnect() {
		IMessage msg = mProtocol.createRegistrationRequest(getPassword());
		Log("send login", "");
		sendMessage(msg);
	}

	/**
	 * The status stays DISCONNECTED until a message addressed to this login arrives and
	 * MessageReceived sets CONNECTED.
	 */
	public void connect(short loginId, String password) {
		mProtocol.setLoginId(loginId);
		this.loginId = loginId;
		this.password = password;
		mTransport.resetConnection();
		setServerStatus(ServerStatus.DISCONNECTED);
	}

	/**
	 * Marks the server DISCONNECTED right after asking the transport to disconnect, without
	 * waiting for its callback.
	 */
	public void disconnect() {
		mTransport.disconnect();
		setServerStatus(ServerStatus.DISCONNECTED);
	}

	protected String getPassword() {
		return password;
	}

	public short getLoginId() {
		return loginId;
	}

	/**
	 * The parking must be non-null, since its byte id goes into the request.
	 */
	public boolean RegisterOnParking(Parking parking) {
		IMessage msg = mProtocol.createParkingRegistrationRequest(parking
				.getId());
		Log("send parking registration request", Byte.toString(parking.getId()));
		return sendMessage(msg);
	}

	/**
	 * Transport callback that asks for a poll message; it is answered with the mobile object's
	 * current state.
	 */
	public void pollMessageNeeded() {
		RequestUpdateMobileObjectState();
	}

	/**
	 * Sends the state with the current location and GPS activity. Only OrderFinished carries a
	 * cost, taken from the current trip; any other state, or a finish with no trip, sends 0. The
	 * state must be non-null, since its toString is logged.
	 */
	public void RequestUpdateMobileObjectState(MobileObjectState state) {
		ILocationProvider locProvider = mService.getLocationProvider();
		ILocationProviderStatus gpsState = locProvider.getStatus();

		double summ = 0;
		if (state == MobileObjectState.OrderFinished) {
			System.out.println("order finished state prepare to send");
			Trip trip = mService.getMobileObject().getCurrentTrip();
			if (trip != null) {
				summ = trip.calculateCost();
				System.out.println(String.format("finished order cost: %f", summ));
			}
		}
		IMessage msg = mProtocol.createChangeStateRequest(state, locProvider
				.getLocation(), gpsState.getIsActive(), false, summ);

		// The location is read again for the debug log, so the logged value can differ from the
		// one sent.
		LocationData locData = locProvider.getLocation();
		Log.d(LOG_TAG, String.format("Sending mobile object status: %s location: %s gps: %s", state,
				locData == null ? "no" : locData
						.toString(), gpsState.getIsActive() ? "active"
						: "not active"));
		Log("send MO state", state.toString());
		sendMessage(msg);
	}

	public void RequestUpdateMobileObjectState() {
		RequestUpdateMobileObjectState(mService.getMobileObject().getState());
	}

	public void onDisconnected(boolean onError) {
		setServerStatus(onError ? ServerStatus.ERROR
				: ServerStatus.DISCONNECTED);
	}

	/**
	 * Each listener gets the status as read at its own call, on the thread that set it.
	 */
	private void fireStateChangedEvent() {
		for (ServerConnectionStateListener l : connectionStateListeners) {
			l.onConnectionStateChanged(getServerStatus());
		}
	}

	public boolean UnregisterOnParking() {
		IMessage msg = mProtocol.createCancelRegistrationRequest();
		Log("send unregister on parking request", "");
		return sendMessage(msg);
	}

	/**
	 * Unlike the other requests, this sends on the caller's thread and returns the transport's
	 * result after up to seven attempts. A null order sends id 0.
	 */
	public boolean AcceptOrder(Order order, OrderAcceptance acceptance) {
		IMessage msg = mProtocol.createOrderAcceptRequest(order == null ? 0 : order.getId(),
				acceptance);
		if (needLog)
			Log("accept order", String.format("%s %s", order == null ? 0 : order.getId(), acceptance));
		return sendMessageSync(msg);
	}

	public long getReadBytesCount() {
		return mTransport.getReadBytesCount();
	}

	public long getSendBytesCount() {
		return mTransport.getSendBytesCount();
	}


	/**
	 * Created in the constructor only when needLog is set; the send threads share it, hence the
	 * synchronized Log methods.
	 */
	private Report report;

	private synchronized void Log(String action, String data) {
		if (report != null) {
			report.Log(action, data);
		}
	}

	/**
	 * Formats the bytes as signed decimals with a trailing comma. For example, bytes 1 and -2 with
	 * success give "[1,-2,] success"; a null message gives only the outcome word with its leading
	 * space.
	 */
	private synchronized void Log(String action, IMessage message,
			boolean success) {
		if (report != null) {
			String msg = "";
			if (message != null) {
				msg = "[";
				for (byte b : message.getBytes())
					msg += String.format("%s,", b);
				msg += "]";
			}
			msg += success ? " success" : " failed";
			System.out.println(action + msg);
			Log(action, msg);
		}
	}

}
