/*
 * Runs the taxi client's background work: it keeps the GPS provider attached, owns the server
 * connection and the MobileObjectImpl that holds the driver's state, and turns server events into
 * changes to that state. Tariff, parking, order and text-message events arrive through four
 * listeners that attachServer registers on each newly created server and dettachServer removes
 * before the server is replaced. State changes reach bound clients through TaxaServiceListener
 * callbacks and reach the rest of the app as broadcasts. A timer thread reads the shared parking
 * list every ten seconds, which is why that list is a CopyOnWriteArrayList. The server is not
 * created in onCreate; clients call EnsureServerCreated or notifySettingsChanged to create it.
 */
package ru.eltetix.taxa.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ru.eltetix.taxa.Actions;
import ru.eltetix.taxa.TaxaSettings;
import ru.eltetix.taxa.domain.IncomingMessage;
import ru.eltetix.taxa.domain.MobileObject;
import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.domain.OrderState;
import ru.eltetix.taxa.domain.Parking;
import ru.eltetix.taxa.domain.Trip;
import ru.eltetix.taxa.location.GpsLocationProvider;
import ru.eltetix.taxa.location.ILocationProvider;
import ru.eltetix.taxa.server.IServer;
import ru.eltetix.taxa.server.OrdersReceivedEvent;
import ru.eltetix.taxa.server.OrdersReceivedEventListener;
import ru.eltetix.taxa.server.ParkingDistributionReceivedEventListener;
import ru.eltetix.taxa.server.ParkingDistributionRecievedEvent;
import ru.eltetix.taxa.server.TariffReceivedEvent;
import ru.eltetix.taxa.server.TariffReceivedEventListener;
import ru.eltetix.taxa.server.TaxaServer;
import ru.eltetix.taxa.transport.IServerTransport;
import ru.eltetix.taxa.transport.ITaxaServerProtocol;
import ru.eltetix.taxa.transport.IncomingTextMessageEvent;
import ru.eltetix.taxa.transport.IncomingTextMessageEventListener;
import ru.eltetix.taxa.transport.SocketServerClient;
import ru.eltetix.taxa.transport.TaxaSocketServerProtocol;
import ru.eltetix.taxa.utils.ExceptionReporter;

public class TaxaService extends Service implements ITaxaService {

	/**
	 * Local binder: in-process clients that bind get the service object itself through getService
	 * and call it directly.
	 */
	public class TaxaServiceBinder extends Binder {
		public ITaxaService getService() {
			return TaxaService.this;
		}
	}
	public static final String SETTINGS_NAME = "TaxaSetting";
	/**
	 * Created in onCreate and cancelled in onDestroy; its task runs on the Timer's own thread, not
	 * the main thread.
	 */
	private Timer notifyOnFreeOderTimer = null;
	/**
	 * Used as both the first delay and the repeat period, in milliseconds, so the first check
	 * fires 10 s after onCreate.
	 */
	private int notifyOnFreeOderTimerPreiod = 10000;
	/**
	 * Keyed by message id, so a second message with the same id replaces the first rather than
	 * queueing beside it.
	 */
	private final SparseArray<IncomingMessage> unreadedMessages = new SparseArray<IncomingMessage>();
	private final IBinder binder = new TaxaServiceBinder();
	/**
	 * A failed tariff event is ignored and the current price stays as it was.
	 */
	private TariffReceivedEventListener tariffReceivedEventListener = new TariffReceivedEventListener() {

		@Override
		public void TariffReceived(TariffReceivedEvent evt) {
			if(!evt.isSucceeded()) return;
			TaxaService.this.getMobileObjectImplementation().setCurrentPrice(evt.getPrice());
		}
	};
	/**
	 * A successful parking distribution replaces the whole parking list and may change the current
	 * parking.
	 */
	private ParkingDistributionReceivedEventListener parkingDistributionReceivedEventListener = new ParkingDistributionReceivedEventListener() {

		@Override
		public void ParkingDistributionReceived(ParkingDistributionRecievedEvent evt) {
			if(!evt.isSucceeded()) return;
			TaxaService.this.setParkings(evt.getParkings());				
		}
	};

	/**
	 * New orders become offers, and updates to known orders drive cancellation, confirmation and
	 * assignment; failed events are dropped.
	 */
	private OrdersReceivedEventListener orderReceivedEventListener = new OrdersReceivedEventListener() {

		@Override
		public void OrdersReceived(OrdersReceivedEvent evt) {
			if (!evt.isSucceeded()) return;

			MobileObjectImpl mobileObject = TaxaService.this.getMobileObjectImplementation();
			if (evt.isNew()) {
				
				// An order is offered only if it is Ready and the driver is Free; otherwise a new
				// order is dropped without any broadcast.
				if (evt.getData().getState() == OrderState.Ready && mobileObject.getState() == MobileObjectState.Free) {
					TaxaService.this.getMobileObjectImplementation().addOffer(evt.getData());
					Intent intent = new Intent(Actions.ORDER_OFFERED);
	            	TaxaService.this.sendOrderedBroadcast(intent, null);
	            	ExceptionReporter.setLastAction("OrdersReceived new");
				}
			} else {
				
				Order order = evt.getData();
				// A cancelled order is removed from the offers, and the acceptance is also dropped
				// when it was for this same order id.
				if (order.getState() == OrderState.Cancelled) {
					mobileObject.cancelOffer(order);
					System.out.println("cancelling current order");
					if (isAcceptedOfferOrder(order)) {
						System.out.println("cancelling current acceptance");
						mobileObject.cancelAcceptance();
					}
				} else if (order.getState() == OrderState.Approved) {
					
					// Approved and accepted by this driver: the first approval starts the trip
					// using the promised arrival minutes, and later approvals of the current
					// trip's order only refresh its details.
					if (isAcceptedOfferOrder(order)) {
						if (!isCurrentTripOrder(order)) {
							
							mobileObject.takeOrder(order, mobileObject.getAcceptance().ToMinutes());						
							TaxaService.this.server.requestCurrentOrder();	
						} else {
							mobileObject.updateOrderInfo(order);
						}
					} else {
						// Approved without this driver having accepted it: the server assigned it,
						// so an acceptance is recorded silently (Accept5Min if the event gives
						// none) and the trip starts with 0 minutes.
						OrderAcceptance acceptance = evt.getAcceptance();
						if (acceptance == null) acceptance = OrderAcceptance.Accept5Min;
						mobileObject.acceptOfferWithoutNotify(order, acceptance);
						mobileObject.takeOrder(order, 0);						
						TaxaService.this.server.requestCurrentOrder();	
					}
				}
			}			
		}

		// Compares by id only, so an updated Order object for the same order still matches the
		// stored offer.
		private boolean isAcceptedOfferOrder(Order order) {
			Order accepetedOffer = TaxaService.this.getMobileObject().getAccepetedOffer();
			return accepetedOffer != null && accepetedOffer.getId() == order.getId();
		}

		private boolean isCurrentTripOrder(Order order) {
			Trip currentTrip = TaxaService.this.getMobileObject().getCurrentTrip();
			return currentTrip != null && currentTrip.getOrder() != null && currentTrip.getOrder().getId() == order.getId();
		}
	};
	
	private IncomingTextMessageEventListener textMessageListener = new IncomingTextMessageEventListener() {
		
		@Override
		public void onTextMessageArrived(IncomingTextMessageEvent evt) {
			TaxaService.this.obtainNewTextMessage(evt);
			
		}
	};
	
	private IServer server = null;
	private ILocationProvider locationProvider = null;
	/**
	 * Made once per service instance and kept across server reconnects, so driver state survives a
	 * change of settings.
	 */
	private final MobileObjectImpl mobileObject = new MobileObjectImpl(this);
	protected SharedPreferences mSettings = null;
	/**
	 * Copy-on-write so the timer thread can iterate while setParkings replaces the contents on
	 * another thread.
	 */
	private List<Parking> parkings = new CopyOnWriteArrayList<Parking>();
	private List<TaxaServiceListener> listeners = new ArrayList<TaxaServiceListener>();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();	
		locationProvider = createLocationProvider();
		// GPS is attached for the service's whole lifetime and detached in onDestroy.
		locationProvider.attachGps();
		// Starts with an empty parking list; this triggers dataChanged before any listener has
		// been added.
		fillTestData();
		createNotification();

		notifyOnFreeOderTimer = new Timer();
		notifyOnFreeOderTimer.schedule(	new TimerTask() {
			@Override
			public void run() {

				// Sums waiting clients over all parkings; for example counts 0, 2 and 1 give 3,
				// and that is enough to notify.
				int orderCount = 0;

				for (Parking p: TaxaService.this.getParkings()) {
					orderCount+=p.getClientCount();
				}
				// The setting defaults to on when it has never been stored.
				boolean isNotifyEnabled = TaxaService.this.getSettings().getBoolean(TaxaSettings.NOTIFY_ON_FREE_ORDER, true);
				
				if (isNotifyEnabled && TaxaService.this.mobileObject.getState() == MobileObjectState.Free && orderCount>0) {
					Intent intent = new Intent(Actions.NOTIFY_ON_FREE_ORDERS);					
					TaxaService.this.sendOrderedBroadcast(intent, null);
				}

			}
		},notifyOnFreeOderTimerPreiod,notifyOnFreeOderTimerPreiod);

	}
	/**
	 * Listeners are removed before disconnecting, so late events from the old server cannot change
	 * the state built from the new one.
	 */
	private void connectToServer() {
		if (server != null) {
			dettachServer(server);
			server.disconnect();
		}
		server = createServer();
		// Null when no address is configured; server then stays null and a later
		// EnsureServerCreated tries again.
		if (server != null) {
			attachServer(server);
		}
	};

	@Override
	public void onDestroy() {
		destroyNotification();
		if (server != null) {
			dettachServer(server);
			server.disconnect();
			server = null;
		}
		// The timer is cancelled after the server is gone, so its task cannot fire during the rest
		// of teardown.
		notifyOnFreeOderTimer.cancel();
		locationProvider.detachGps();
		super.onDestroy();
	}

	private void createNotification() {
	}

	private void destroyNotification() {
	}
	private String[] addreses;
	private int[] ports;
	/**
	 * Re-reads the address setting each time, so a reconnect picks up edited addresses.
	 */
	protected IServer createServer() {
		IServer server = null;
		parseAddreses();

		if (!hasAddresses()) return null;

		
		IServerTransport client = new SocketServerClient(addreses, ports,
				120000L, 20000L);
		
		ITaxaServerProtocol<?> protocol = new TaxaSocketServerProtocol();
			
		server = new TaxaServer(client, protocol, this);		

		return server;
	}

	/**
	 * Splits the setting into parallel host and port arrays; "hostA:5000;hostB" gives hosts
	 * [hostA, hostB] and ports [5000, 4130], and an empty setting leaves both arrays null.
	 */
	private void parseAddreses() {
		String serverAddress = getSettings().getString(TaxaSettings.SERVER_ADDRESS, "").trim();
		if (serverAddress.length() == 0) {
				addreses = null;
				ports = null;
			} else {
				
				String[] addrs = serverAddress.split(";");
				addreses = new String[addrs.length];
				ports = new int[addrs.length];
				for (int i = 0; i < addrs.length; i++) {
					String[] parts = addrs[i].split(":");
					addreses[i] = parts[0];
					try {
						// A missing or non-numeric port falls back to 4130, so "hostA:x" still
						// yields one entry on port 4130.
						ports[i] = parts.length > 1 ? Integer.parseInt(parts[1]) : 4130;
					} catch (Exception e) {
						ports[i] = 4130;
					}

				}
			}
	}



	@Override
	public void EnsureServerCreated() {
		if (server == null) {
			connectToServer();
		}
	}
	/**
	 * Listeners are registered before connect, so events that arrive straight after login are not
	 * missed.
	 */
	protected void attachServer(IServer server) {
		server.RegisterListener(tariffReceivedEventListener);
		server.RegisterListener(parkingDistributionReceivedEventListener);
		server.RegisterListener(orderReceivedEventListener);
		server.RegisterListener(textMessageListener);
		server.connect(getMobileObject().getLoginId(), getMobileObject()
				.getPassword());
	}

	protected void dettachServer(IServer server) {
		server.UnregisterListener(tariffReceivedEventListener);
		server.UnregisterListener(parkingDistributionReceivedEventListener);
		server.UnregisterListener(orderReceivedEventListener);
		server.UnregisterListener(textMessageListener);
	}
	protected ILocationProvider createLocationProvider() {
		return new GpsLocationProvider(getApplicationContext());
	}
	
	
	protected void obtainNewTextMessage(IncomingTextMessageEvent evt) {
		IncomingMessage msg = evt.getMessage();
        if (msg != null) {
        	// A message without content is ignored; otherwise it is stored unread and
        	// MESSAGE_RECEIVED tells the UI.
        	unreadedMessages.put(msg.getId(), msg);
        	sendNewTextMessageBroadcast();
        }
	}

	private void sendNewTextMessageBroadcast() {
		Intent sendMessageIntent = new Intent(Actions.MESSAGE_RECEIVED);
		this.sendBroadcast(sendMessageIntent);
	}
	
	protected void fillTestData() {
		List<Parking> parkingList = new ArrayList<Parking>();

		setParkings(parkingList);

	}

	@Override
	public SharedPreferences getSettings() {
		if (mSettings == null) {
			mSettings = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		}
		return mSettings;
	}

	@Override
	public IServer getServer() {
		return server;
	}

	@Override
	public ILocationProvider getLocationProvider() {
		return locationProvider;
	}

	@Override
	public List<Parking> getParkings() {
		return parkings;
	}

	/**
	 * The list is cleared and refilled in place instead of replaced, so references that
	 * getParkings already returned stay current.
	 */
	protected void setParkings(List<Parking> parkings) {
		this.parkings.clear();
		this.parkings.addAll(parkings);

		// The first parking flagged as current becomes the driver's current parking; if none is
		// flagged, the previous current parking is kept.
		for (Parking p : parkings) {
			if (p.isCurrent()) {
				getMobileObjectImplementation().setCurrentParking(p);
				break;
			}
		}

		dataChanged();

	}

	/**
	 * Linear scan by id; returns null when no parking has that id, including while the list is
	 * empty.
	 */
	@Override
	public Parking getParking(byte id) {
		for (Parking p : getParkings()) {
			if (p.getId() == id) {
				return p;
			}
		}
		return null;
	}
	
	@Override
	public MobileObject getMobileObject() {
		return mobileObject;
	}

	protected MobileObjectImpl getMobileObjectImplementation() {
		return mobileObject;
	}
    
	
	
	
	@Override
	public void addListener(TaxaServiceListener listener) {
		listeners.add(listener);

	}

	@Override
	public void removeListener(TaxaServiceListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void requestParkingOrdersInfo(Parking parking) {
		if (server != null) server.RequestOrders(parking.getId());
	}
	
	/**
	 * Listeners are told first, then the state text for ExceptionReporter is rebuilt from the
	 * updated data.
	 */
	void dataChanged() {
		fireOnDataChanged();
		ExceptionReporter.setState(formatServiceState());
	}

	/**
	 * Builds one key=value line per field, e.g. "MobileObjectState=Free\nOnParking=false\n…";
	 * sections whose object is null are left out.
	 */
	private String formatServiceState() {
		Writer state = new StringWriter();
		try {
			if (getMobileObject() != null) {
				state.append("MobileObjectState=").append(getMobileObject().getState().name()).append("\n");
				state.append("OnParking=").append(Boolean.toString(getMobileObject().getOnParking())).append("\n");
				state.append("OnParkingNumber=").append(Integer.toString(getMobileObject().getOnParkingNumber())).append("\n");
				if (getMobileObject().getCurrentParking() != null) {
					Parking parking = getMobileObject().getCurrentParking();
					state.append("ParkingName=").append(parking.getName()).append("\n");
					state.append("ParkingCarCount=").append(Integer.toString(parking.getCarCount())).append("\n");
				}
				state.append("OfferCount=").append(Integer.toString(getMobileObject().getOffers().size())).append("\n");
				if (getMobileObject().getAccepetedOffer() != null) {
					Order order = getMobileObject().getAccepetedOffer();
					state.append("AcceptedOffer: {")
					.append(" id=").append(Integer.toString(order.getId()))
					.append(" state=").append(order.getState().name())
					.append(" waitTime=").append(Integer.toString(order.getWaitTime()))
					.append(" address=").append(order.getAddress())
					.append("}\n");
				}
				if (getMobileObject().getCurrentTrip() != null) {
					Trip trip = getMobileObject().getCurrentTrip();
					state.append("CurrentTrip: {")
					.append(" state=").append(trip.getState().name())
					
					.append(" startTime=").append(trip.getStartTime() == null ? "<not set>" : trip.getStartTime().toString())
					.append(" getEndWaitingTime=").append(trip.getEstimatedEndWaitingTime() == null ?
							"<not set>" : trip.getEstimatedEndWaitingTime().toString())
					.append(" totalPath=").append(Double.toString(trip.getTotalPath()))
					.append(" totalTime=").append(Double.toString(trip.getTotalTime()))
					.append(" hasPrice=").append(Boolean.toString(trip.getPrice() != null))
					.append("}\n");
				}
			}
			if (getLocationProvider() != null) {
				state.append("LocationIsActive=").append(Boolean.toString(getLocationProvider().getStatus().getIsActive()))
				.append("\n");
				state.append("LocationSteliteCount=").append(Integer.toString(getLocationProvider().getStatus().getSateliteCount()))
				.append("\n");
			}
			if (getServer() != null) {
				state.append("ServerStatus=").append(getServer().getServerStatus().name()).append("\n");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return state.toString();
	}

	protected void fireOnDataChanged() {
		for (TaxaServiceListener listener : listeners) {
			listener.onDataChanged();
		}
	}

	@Override
	public void notifySettingsChanged() {
		// Parkings are cleared without dataChanged, then the server is rebuilt with the new
		// address and credentials.
		parkings.clear();
		connectToServer();		
	}

	/**
	 * Asks each configured host over HTTP for the balance and stores the reply as a message; it
	 * blocks the calling thread for up to about 5 s per host.
	 */
	@Override
	public void requestBalance() {
		String getBalanceResult = "";
		boolean successed = false;
		// Parses addresses here too, so the balance can be requested before any server was
		// created.
		if (!hasAddresses()) parseAddreses();
		// try each configured host until one answers
		if (hasAddresses()) for (String host: addreses) {
			// Uses the separate BALANCE_PORT setting, not the parsed socket ports, and reads the
			// login as an int; only the password is URL-encoded.
			String requestStr =  String.format("http://%s:%d/?login=%s&pass=%s", host , 
					getSettings().getInt(TaxaSettings.BALANCE_PORT, 0), getSettings().getInt(TaxaSettings.USER_NAME, 0),
					Uri.encode(getSettings().getString(TaxaSettings.PASSWORD, "")));	        
			
	        HttpParams httpParameters = new BasicHttpParams();
	        int timeoutConnection = 2000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        int timeoutSocket = 3000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	        
	        HttpClient hc = new DefaultHttpClient(httpParameters);
	        HttpGet request = new HttpGet(requestStr);   
	        try {
		        HttpResponse response = hc.execute(request);
		        getBalanceResult = HttpHelper.request(response);
		        successed = true;
		        // The first host that answers ends the loop; the finally block still shuts that
		        // client down.
		        break;
	        } catch(Exception ignored) {
	        } finally {
		        hc.getConnectionManager().shutdown();
	        }
		}
		// When every host fails, or none is configured, a fixed error text is stored instead.
		if (!successed) {
			getBalanceResult = "Ошибка при получении баланса.";
		}
		addMessage(getBalanceResult);
        Intent sendMessageIntent = new Intent(Actions.MESSAGE_RECEIVED);
		this.sendBroadcast(sendMessageIntent);

	}

	private boolean hasAddresses() {
		return addreses != null && ports != null
				&& addreses.length>= 1 && ports.length >= 1;
	}

	@Override
	public IncomingMessage getMessageToShow() {
		// SparseArray keeps keys in ascending order, so the message with the smallest id is shown
		// first.
		return unreadedMessages.size() > 0 ? unreadedMessages.valueAt(0) : null;
	}

	@Override
	public void markMessageAsRead(int msgId) {
		unreadedMessages.remove(msgId);		
	}
	/**
	 * Every message added here has id 0, so a new balance result replaces any earlier unread one.
	 */
	public void addMessage(final String msg) {
		IncomingMessage message = new IncomingMessage() {
			private final String text = msg;
			@Override
			public int getId() {
				return 0;
			}

			@Override
			public String getMessage() {
				return text;
			}
		};
		unreadedMessages.put(message.getId(), message);
	}
}
