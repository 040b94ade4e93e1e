package com.elnotec.sdk.regions.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.regions.RegionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Watches region state and the clock for the actions waiting on them: the regions the device is
 * in, the triggers (action id by region), and the actions pending (by the time they are due) and
 * fired. An action pending on a region becomes due when the device enters it.
 */
public class TriggerMonitor {
    public final Set<String> regions = new HashSet<>();
    public final Map<String, String> triggers = new HashMap<>();
    public final Map<String, Long> pendingActions = new HashMap<>();
    public final Set<String> firedActions = new HashSet<>();

    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String region = intent.getStringExtra(RegionManager.EXTRA_REGION);
            if (intent.getBooleanExtra(RegionManager.EXTRA_INSIDE, false)) {
                regions.add(region);
                String action = triggers.get(region);
                if (action != null && !firedActions.contains(action)) pendingActions.put(action, System.currentTimeMillis());
            } else {
                regions.remove(region);
            }
            fireDue();
        }
    };

    public final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fireDue();
        }
    };

    public TriggerMonitor() {
        Context context = ELNOTECService.appContext;
        context.registerReceiver(stateReceiver, new IntentFilter(RegionManager.ACTION_REGION_STATE));
        context.registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private void fireDue() {
        Iterator<Map.Entry<String, Long>> iterator = pendingActions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> pending = iterator.next();
            if (pending.getValue() <= System.currentTimeMillis()) {
                firedActions.add(pending.getKey());
                iterator.remove();
            }
        }
    }
}
