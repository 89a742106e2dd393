/*
 * Event that carries parkings with updated car and client counts, or an error. The single-source
 * constructor and the error constructor both leave the list null.
 */
package ru.eltetix.taxa.server;

import java.util.List;

import ru.eltetix.taxa.domain.Parking;

public class ParkingDistributionRecievedEvent extends DataReceivedEventObject {
	private List<Parking> parkings=null;

	public ParkingDistributionRecievedEvent(Object source) {
		super(source, null);
	}

	public ParkingDistributionRecievedEvent(Object source, Exception error) {
		super(source, error);
	}
	
	public ParkingDistributionRecievedEvent(Object source, List<Parking> parkings){
		super(source, null);
		this.parkings=parkings;
	}

	public List<Parking> getParkings() {
		return parkings;
	}
	
}
