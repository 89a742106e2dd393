/*
 * Callback that SocketServerClient raises when nothing has been sent within the polling timeout.
 */
package ru.eltetix.taxa.transport;

import java.util.EventListener;

public interface OnPollMessageNeededEventListener extends EventListener {
    void pollMessageNeeded();
}
