/*
 * Event that carries one received order, whether it is new or current, and the acceptance that
 * came with it. TaxaServer builds one instance per order response and hands it to every orders
 * listener.
 */
package ru.eltetix.taxa.server;

import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;

public class OrdersReceivedEvent extends DataReceivedEventObject {
	
	private static final long serialVersionUID = 3097903995793371486L;
	private OrderAcceptance acceptance=null;
	private Order mData;
	private boolean isNew;
	
	/**
	 * Leaves order and acceptance null and isNew false, so isCurrent reports true.
	 */
	protected OrdersReceivedEvent(Object source) {
		super(source, null);
	}

	public OrdersReceivedEvent(Object source, Exception error) {
		super(source, error);
	}
	
	public OrdersReceivedEvent(Object source, Order data, boolean isNew, OrderAcceptance orderAcceptance){
		super(source, null);
		setData(data);
		this.isNew = isNew;
		acceptance = orderAcceptance;
	}

	public void setData(Order data) {
		mData = data;
	}

	public Order getData() {
		return mData;
	}
	
	/**
	 * Current and new are exact opposites: an order is current only when it is not new.
	 */
	public boolean isCurrent(){
		return !isNew;
	}
	
	public boolean isNew(){
		return isNew;
	}
	
	public OrderAcceptance getAcceptance(){
		return acceptance;
	}
}
