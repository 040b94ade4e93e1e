package com.elnotec.sdk.actions;

import com.elnotec.sdk.regions.trigger.TriggerMonitor;

/** Holds the monitor that decides when actions fire. */
public class ActionManager {
    public static ActionManager instance;
    public final TriggerMonitor triggerMonitor = new TriggerMonitor();

    public static ActionManager getInstance() {
        if (instance == null) instance = new ActionManager();
        return instance;
    }
}
