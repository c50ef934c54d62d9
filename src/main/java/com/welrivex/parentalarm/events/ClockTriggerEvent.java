/*
 * Event object carrying one numeric id for its subscribers.
 */
package com.welrivex.parentalarm.events;

/**
 * The id is package-private, so only classes in this package can read it.
 */
public class ClockTriggerEvent {
    long id;

    public ClockTriggerEvent(long id) {
        this.id = id;
    }
}
