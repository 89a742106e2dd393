package ru.eltetix.taxa.transport;

import java.util.EventObject;

/**
 * Carries the bytes of one socket read, which need not be one whole protocol frame.
 */
public class MessageReceivedEvent extends EventObject {
    private IMessage message;
    /**
     * Constructs a prototypical Event.
     *
     * @param source    The object on which the Event initially occurred.
     * @throws IllegalArgumentException if source is null.
     */
    public MessageReceivedEvent(Object source, IMessage message) {
        super(source);
        this.message = message;
    }

    public IMessage getMessage() {
        return message;
    }
}
