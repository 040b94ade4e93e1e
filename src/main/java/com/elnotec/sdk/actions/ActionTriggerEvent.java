package com.elnotec.sdk.actions;

/** The signal transition that fires an action. */
public enum ActionTriggerEvent {
    PROXIMITY, ENTRY, EXIT, NONE
}
