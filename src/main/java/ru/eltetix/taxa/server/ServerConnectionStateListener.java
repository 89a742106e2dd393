/*
 * Callback given the server status on every set, even an unchanged one.
 */
package ru.eltetix.taxa.server;

public interface ServerConnectionStateListener {
	public void onConnectionStateChanged(ServerStatus status);
}
