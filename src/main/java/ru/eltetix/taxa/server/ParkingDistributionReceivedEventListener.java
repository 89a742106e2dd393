/*
 * Callback that receives merged parking occupancy after a changed distribution arrives.
 */
package ru.eltetix.taxa.server;

import java.util.EventListener;

public interface ParkingDistributionReceivedEventListener extends EventListener {
	public void ParkingDistributionReceived(ParkingDistributionRecievedEvent evt);
}
