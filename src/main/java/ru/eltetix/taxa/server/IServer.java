/*
 * Contract for a client of the server: connect with a numeric login and password, send requests
 * and state updates, and receive the results through registered listeners.
 */
package ru.eltetix.taxa.server;

import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.domain.Parking;

public interface IServer {
	
	void connect(short loginId, String password);
	void disconnect();
	/**
	 * The listener is typed Object, so the events it gets depend on the listener interfaces the
	 * object implements.
	 */
	void RegisterListener(Object listener);
	void UnregisterListener(Object listener);
	ServerStatus getServerStatus();
	boolean RequestParkingDistribution();
	boolean RequestOrders(byte parkingID);
	boolean RequestTariffs();
	boolean RegisterOnParking(Parking parking);
	boolean UnregisterOnParking();
	void RequestUpdateMobileObjectState(MobileObjectState state);
	void RequestUpdateMobileObjectState();
	boolean AcceptOrder(Order order, OrderAcceptance acceptance);
	short getLoginId();
	boolean requestCurrentOrder();
	boolean SendTextMessage(String text);
	long getReadBytesCount();
	long getSendBytesCount();
}
