/*
 * Read-only contract pairing a numeric id with message text.
 */
package ru.eltetix.taxa.domain;

public interface IncomingMessage {
	int getId();

	String getMessage();
}
