/*
 * Callback fired once per parsed order response, with its event.
 */
package ru.eltetix.taxa.server;

import java.util.EventListener;

public interface OrdersReceivedEventListener extends EventListener {
	public void OrdersReceived(OrdersReceivedEvent evt);
}
