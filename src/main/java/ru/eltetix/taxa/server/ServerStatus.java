/*
 * Connection states; ERROR is set when the transport drops on an error.
 */
package ru.eltetix.taxa.server;

public enum ServerStatus {
	DISCONNECTED,
	CONNECTED,
	ERROR
}
