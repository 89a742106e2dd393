/*
 * Lifecycle states of an order as returned by getState.
 */
package ru.eltetix.taxa.domain;

public enum OrderState {
    Ready,
    Cancelled,
    Approved;
}
