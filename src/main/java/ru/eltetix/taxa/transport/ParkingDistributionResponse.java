/*
 * Empty type that declares no fields, constructors or methods.
 */
package ru.eltetix.taxa.transport;

public class ParkingDistributionResponse {
}
