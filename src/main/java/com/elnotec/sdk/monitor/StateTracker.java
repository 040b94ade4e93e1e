package com.elnotec.sdk.monitor;

/** One per engine run; reset drops it with the rest of the SDK's state. */
public class StateTracker {
    private static StateTracker instance;

    public static StateTracker getInstance() {
        if (instance == null) instance = new StateTracker();
        return instance;
    }

    public static void reset() {
        instance = null;
    }
}
