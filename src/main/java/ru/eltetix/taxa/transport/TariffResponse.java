/*
 * Holder for an order id and its price, returned by ITaxaServerProtocol.parseTariffResponse; it
 * has no setters.
 */
package ru.eltetix.taxa.transport;

import ru.eltetix.taxa.domain.Price;

public class TariffResponse {
    private int orderId;
    private Price price;

    public TariffResponse(int orderId, Price price) {
        this.orderId = orderId;
        this.price = price;
    }

    public int getOrderId() {
        return orderId;
    }

    public Price getPrice() {
        return price;
    }
}
