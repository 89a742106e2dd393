/*
 * Event object carrying one parsed incoming text message. The source is whatever object raised it,
 * and the message is fixed at construction.
 */
package ru.eltetix.taxa.transport;

import java.util.EventObject;

import ru.eltetix.taxa.domain.IncomingMessage;

public class IncomingTextMessageEvent extends EventObject {
    private IncomingMessage message;

    public IncomingTextMessageEvent(Object source, IncomingMessage message) {
        super(source);
        this.message = message;
    }

    public IncomingMessage getMessage() {
        return message;
    }
}
