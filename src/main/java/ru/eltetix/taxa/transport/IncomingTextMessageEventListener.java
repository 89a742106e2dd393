/*
 * Callback invoked when an IncomingTextMessageEvent with a text message arrives.
 */
package ru.eltetix.taxa.transport;

import java.util.EventListener;

public interface IncomingTextMessageEventListener extends EventListener {
    void onTextMessageArrived(IncomingTextMessageEvent evt);
}
