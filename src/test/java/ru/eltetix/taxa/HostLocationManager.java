/*
 * Robolectric shadow of LocationManager that accepts every GpsStatus listener and ignores its
 * removal, leaving all other location behaviour to ShadowLocationManager.
 */
package ru.eltetix.taxa;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host part: Robolectric refuses the GpsStatus listener above API 30 whatever the app targets, while
 * a device lets an app that targets API 10 add it. The listener is taken and never called.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	/**
	 * No listener was stored on add, so there is nothing to remove.
	 */
	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
