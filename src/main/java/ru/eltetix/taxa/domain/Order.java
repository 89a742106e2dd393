/*
 * Serializable order-offer contract; SECONDS_TO_WAIT_DECISION, 15, is the window
 * OrderImpl.isOfferExpired allows before an offer counts as expired.
 */
package ru.eltetix.taxa.domain;

import java.io.Serializable;

public interface Order extends Serializable{

    static final int SECONDS_TO_WAIT_DECISION = 15;

    int getId();

    int getWaitTime();

    String getAddress();

    String getCustomer();

    String getComments();

    PayType getPayType();

    OrderState getState();

    long getArrivalTime();

    boolean isOfferExpired();

    public long getSendingTime();

}
