/*
 * Field-less EventBus event whose type alone signals closing the trigger screen.
 */
package com.welrivex.parentalarm.events;

public class CloseTriggerActivityEvent {

    public CloseTriggerActivityEvent() {
    }
}
