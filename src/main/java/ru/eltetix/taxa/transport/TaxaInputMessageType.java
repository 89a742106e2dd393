/*
 * The six kinds of incoming server message: parking data, orders, vehicle state, text and tariffs.
 */
package ru.eltetix.taxa.transport;

public enum TaxaInputMessageType {
    ParkingDistribution,
    ParkingsData,
    OrderData,
    MobileObjectState,
    TextMessage,
    Tariff
}
