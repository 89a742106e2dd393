/*
 * Event that carries a tariff price from the server, or an error with a null price.
 */
package ru.eltetix.taxa.server;

import ru.eltetix.taxa.domain.Price;

public class TariffReceivedEvent extends DataReceivedEventObject {
	
	private Price price;

	public TariffReceivedEvent(Object source, Price price) {
		// super(source) leaves the error null, so this event counts as succeeded.
		super(source);
		this.price = price;
	}
	
	public TariffReceivedEvent(Object source, Exception error) {
		super(source, error);
	}

	public Price getPrice() {
		return price;
	}
	

}
