/*
 * Transport channel states. SocketServerClient.getState yields only Connected or Disconnected;
 * connect can also return Error.
 */
package ru.eltetix.taxa.transport;

public enum TransportState {
    Connected,
    Disconnected,
    Error
}
