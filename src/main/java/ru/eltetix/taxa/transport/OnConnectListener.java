/*
 * Callback that SocketServerClient runs after each new socket connects successfully.
 */
package ru.eltetix.taxa.transport;

import java.util.EventListener;

public interface OnConnectListener extends EventListener {
    void OnConnect();
}
