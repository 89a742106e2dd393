/*
 * Protocol contract that creates empty messages and parses received ones into objects.
 */
package ru.eltetix.taxa.transport;

public interface IServerProtocol {
    IMessage createMessage();
    Object parseMessage(IMessage message);

}
