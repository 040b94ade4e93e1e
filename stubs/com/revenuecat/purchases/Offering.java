package com.revenuecat.purchases;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for RevenueCat's offering: the packages on sale, by package type. */
public final class Offering {
    static final String MONTHLY = "MONTHLY";
    static final String ANNUAL = "ANNUAL";
    static final String LIFETIME = "LIFETIME";

    /**
     * Unlike RevenueCat's Offering, this keeps no identifier or availablePackages list.
     */
    final Map<String, Package> packages = new HashMap<>();

    public Package getMonthly() {
        return packages.get(MONTHLY);
    }

    public Package getAnnual() {
        return packages.get(ANNUAL);
    }

    public Package getLifetime() {
        return packages.get(LIFETIME);
    }
}
