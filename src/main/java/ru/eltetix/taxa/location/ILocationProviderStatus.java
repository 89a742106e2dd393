/*
 * Read-only view of provider state: whether it is active and its satellite count.
 */
package ru.eltetix.taxa.location;

public interface ILocationProviderStatus {
    boolean getIsActive();

    int getSateliteCount();
}
