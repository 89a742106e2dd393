/*
 * Adapts the Android GPS LocationManager to ILocationProvider. attachGps registers two Android
 * listeners; they turn raw callbacks into LocationData values and updates of one shared
 * LocationProviderStatus, then notify every registered ILocationListener. The manager is only
 * obtained in attachGps, so attachGps must run before getLocation, and detachGps unregisters both
 * listeners. Both Android callbacks mutate the same status instance, so listeners always receive
 * that one object and see whichever callback wrote to it last.
 */
package ru.eltetix.taxa.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class GpsLocationProvider implements ILocationProvider {
    private Context context = null;
    private LocationManager locationManager;
    private LocationProviderStatus locationProviderStatus = new LocationProviderStatus();
    /**
     * Notified in registration order; a listener added twice is called twice, and removeListener
     * drops only its first occurrence.
     */
    private List<ILocationListener> listeners = new ArrayList<ILocationListener>();

    public GpsLocationProvider(Context context) {
        this.context = context;
    }

    public void attachGps() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Minimum time 0 and minimum distance 0 mean every GPS fix the system delivers reaches
        // locationListener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        locationManager.addGpsStatusListener(gpsStatusListener);
    }

    public void detachGps() {
        // Does nothing if attachGps never ran, since the manager is only assigned there.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }

    public LocationData getLocation()
    {
        // Returns the last fix cached by the system, not a fresh one, or null when none exists;
        // fireLocationChanged() then passes that null on to listeners.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            return LocationData.createFromAndroidLocation(location);
        } else {
            return null;
        }
    }

    public ILocationProviderStatus getStatus()
    {
        return locationProviderStatus;
    }

    public void addListener(ILocationListener listener) { listeners.add(listener);}
    public void removeListener(ILocationListener listener) { listeners.remove(listener);}

    protected void fireStatusChanged()
    {
        // Every listener gets the same live status instance, not a snapshot.
        ILocationProviderStatus status = getStatus();
        for (ILocationListener listener : listeners) {
            listener.onStatusChanged(status);
        }
    }

    protected void fireLocationChanged() {
        fireLocationChanged(getLocation());
    }
    protected void fireLocationChanged(LocationData location)
    {
        for (ILocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * Monotonic time of the latest fix from SystemClock.elapsedRealtime; 0 means no fix has
     * arrived yet, which keeps the provider inactive in gpsStatusListener.
     */
    private long lastLocationChangedMillis = 0;
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Records the arrival time before converting, so the freshness check in
            // gpsStatusListener compares against this fix.
            lastLocationChangedMillis = SystemClock.elapsedRealtime();
            final LocationData locationData = LocationData.createFromAndroidLocation(location);
            fireLocationChanged(locationData);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Callbacks for other providers are ignored. Status codes other than the three listed
            // leave the active flag unchanged but still update the satellite count and notify
            // listeners.
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        locationProviderStatus.setIsActive(false);
                        break;
                    case LocationProvider.AVAILABLE:
                        locationProviderStatus.setIsActive(true);
                        break;
                    default:
                        break;
                }
                // Reads the satellite count from the extras key, defaulting to 0 when it is
                // absent; the next satellite event in gpsStatusListener overwrites it with its own
                // count.
                int sateliteCount = extras.getInt("satellites", 0);
                locationProviderStatus.setSateliteCount(sateliteCount);
                fireStatusChanged();
            }
        }

        // Enabling the provider changes no state; only onStatusChanged or a satellite event with a
        // recent fix sets the flag back to active.
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                locationProviderStatus.setIsActive(false);
                fireStatusChanged();
            }
        }
    };

    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // Counts only the satellites used in the current fix, not every visible one.
                    final GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    int usedInFix = 0;
                    for (GpsSatellite sat : gpsStatus.getSatellites()) {
                        if (sat.usedInFix())
                            usedInFix++;
                    }
                    locationProviderStatus.setSateliteCount(usedInFix);
                    // Active only if a fix arrived within the last 3 seconds
                    final long millis = SystemClock.elapsedRealtime();
                    // Example: a fix at elapsed time 10000 and this event at 12500 give 2500, so
                    // the provider is active; at 13000 the difference is 3000, which is not below
                    // the limit, so it is inactive.
                    locationProviderStatus.setIsActive(lastLocationChangedMillis != 0 && (millis - lastLocationChangedMillis) < 3000);
                    fireStatusChanged();
                    break;
            }
        }
    };

}
