/*
 * Declares what the taxi service offers to its clients: parking lists and their order info, the
 * balance request, location, settings, the server link and its creation, the mobile object,
 * incoming messages and read marks, and registration of listeners.
 */
package ru.eltetix.taxa.services;

import android.content.SharedPreferences;

import java.util.List;

import ru.eltetix.taxa.domain.IncomingMessage;
import ru.eltetix.taxa.domain.MobileObject;
import ru.eltetix.taxa.domain.Parking;
import ru.eltetix.taxa.location.ILocationProvider;
import ru.eltetix.taxa.server.IServer;

public interface ITaxaService {
	public void requestParkingOrdersInfo(Parking parking);
	public void requestBalance();
	public Parking getParking(byte parkingId);
	public List<Parking> getParkings();
	public ILocationProvider getLocationProvider();
	public SharedPreferences getSettings();
	
	public IServer getServer();
	public void EnsureServerCreated(); 
	
	public MobileObject getMobileObject();
	
	public void notifySettingsChanged();
	
	public IncomingMessage getMessageToShow();
	public void markMessageAsRead(int messageId);
	public void addListener(TaxaServiceListener listener);
	public void removeListener(TaxaServiceListener listener);
}
