/*
 * Contract for a location source: start and stop GPS, query the latest fix and status, and
 * register listeners.
 */
package ru.eltetix.taxa.location;

public interface ILocationProvider {
    void attachGps();

    void detachGps();

    LocationData getLocation();

    ILocationProviderStatus getStatus();

    void addListener(ILocationListener listener);

    void removeListener(ILocationListener listener);
}
