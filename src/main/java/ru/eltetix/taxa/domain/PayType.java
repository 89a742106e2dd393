/*
 * Payment kinds an order can carry.
 */
package ru.eltetix.taxa.domain;

public enum PayType {
    Cash,
    Agreement;

}
