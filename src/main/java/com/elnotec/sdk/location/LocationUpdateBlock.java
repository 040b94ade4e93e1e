package com.elnotec.sdk.location;

import android.location.Location;

/** A receiver of location fixes that LocationManager runs until it reports finished. */
public interface LocationUpdateBlock {
    String getName();

    void run(Location location);

    boolean isFinished();
}
