/*
 * Callback that SocketServerClient runs on its reader thread for each received chunk.
 */
package ru.eltetix.taxa.transport;

import java.util.EventListener;

public interface MessageReceivedEventListener extends EventListener {
    void MessageReceived(MessageReceivedEvent evt);
}
