/*
 * Contract for the mobile object that TripActivity works with: its state, parking registration,
 * order offers and current trip. TripActivity drives the trip through pauseTrip, resumeTrip and
 * completeTrip and polls getState. setState differs from setStateWithoutNotify only in notifying
 * the service.
 */
package ru.eltetix.taxa.domain;

import java.util.List;

public interface MobileObject {
	boolean getOnParking();

	int getOnParkingNumber();

	void registerOnParking(Parking parking);

	void unregisterOnParking();

	MobileObjectState getState();

	void setState(MobileObjectState state);

	/**
	 * Задает состояние без оповещения сервиса о смене состояния
	 */
	void setStateWithoutNotify(MobileObjectState state);

	Trip getCurrentTrip();

	boolean hasUrgentOffers();

	List<Order> getOffers();

	boolean acceptOffer(Order order, OrderAcceptance orderAccaptance);

	void cancelOffer(Order order);

	void startTrip();

	void cancelWaiting();

	void cancelOffers();

	void resumeTrip();

	void pauseTrip();

	void cantFindPassenger();

	int getStateTextId();

	Order getAccepetedOffer();

	Trip completeTrip();

	Parking getCurrentParking();

	boolean hasTrip();

	short getLoginId();

	String getPassword();
}
