/*
 * Robolectric shadow of ContextImpl whose sendOrderedBroadcast forwards to a plain sendBroadcast
 * with the same receiver permission, so no ordered result is built or passed along.
 */
package ru.eltetix.taxa;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part: Robolectric hands an ordered broadcast's result to the receiver when it is sent, not
 * when it is received, so two offers that arrive together break its shared manifest receiver. The
 * app neither aborts nor reads these results, so they go out as plain broadcasts.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
	@Override
	@Implementation
	protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
		// The intent and the permission pass through unchanged.
		sendBroadcast(intent, receiverPermission);
	}
}
