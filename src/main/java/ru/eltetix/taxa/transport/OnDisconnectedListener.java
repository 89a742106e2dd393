/*
 * Disconnect callback; SocketServerClient passes true on read timeout and false on disconnect().
 */
package ru.eltetix.taxa.transport;

import java.util.EventListener;

public interface OnDisconnectedListener extends EventListener {
    void onDisconnected(boolean onError);
}
