/*
 * Immutable pair of an incoming message's numeric id and its text, exposed through the
 * IncomingMessage getters.
 */
package ru.eltetix.taxa.domain;

public class IncomingMessageImpl implements IncomingMessage {
	private final int id;
	private final String message;

	public IncomingMessageImpl(int id, String message) {
		this.id = id;
		this.message = message;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
