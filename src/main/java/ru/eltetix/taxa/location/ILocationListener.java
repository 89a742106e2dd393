/*
 * Callback contract through which a location provider pushes new fixes and status changes.
 */
package ru.eltetix.taxa.location;

import java.util.EventListener;

public interface ILocationListener extends EventListener {
    void onLocationChanged(LocationData location);

    void onStatusChanged(ILocationProviderStatus status);
}
