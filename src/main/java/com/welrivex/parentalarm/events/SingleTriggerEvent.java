/*
 * Field-less event; MainActivity turns each one into an onJSBridgeAlarmTriggered call to the page.
 */
package com.welrivex.parentalarm.events;

public class SingleTriggerEvent {

    public SingleTriggerEvent() {
    }
}
