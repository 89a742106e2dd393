/*
 * Callback that receives a parsed tariff price from the server.
 */
package ru.eltetix.taxa.server;

import java.util.EventListener;

public interface TariffReceivedEventListener extends EventListener {
	public void TariffReceived(TariffReceivedEvent evt);
}
