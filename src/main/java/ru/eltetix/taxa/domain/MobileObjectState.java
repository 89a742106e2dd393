/*
 * States of the mobile object; TripActivity's exit waits while the state is OnOrder or
 * OrderFinished.
 */
package ru.eltetix.taxa.domain;

public enum MobileObjectState {
    Free,
    Paused,
    FiveMinOut,
    AccidentalPassenger,
    OnOrder,
    OrderFinished,
    OrderCanceled,
    OrderWaitingPassenger,
    CallMe,
    Alarm;
}
