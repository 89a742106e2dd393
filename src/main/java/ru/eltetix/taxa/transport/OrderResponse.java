/*
 * Holder for an order parsed from a server response, with a flag marking it as new and the
 * acceptance value. It has no setters, and ITaxaServerProtocol.parseOrderResponse returns it.
 */
package ru.eltetix.taxa.transport;

import ru.eltetix.taxa.domain.Order;
import ru.eltetix.taxa.domain.OrderAcceptance;

public class OrderResponse {
    private Order mOrder;
    private boolean mIsNew;
    private OrderAcceptance acceptance;
    public OrderResponse(Order order, boolean isNew, OrderAcceptance acceptance) {
        mOrder = order;
        mIsNew = isNew;
        this.acceptance = acceptance;
    }

    public Order getOrder() {
        return mOrder;
    }
    public boolean isNew() {
        return mIsNew;
    }

    public OrderAcceptance getOrderAcceptance() {
        return acceptance;
    }
}
