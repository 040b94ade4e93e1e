// Stand-in for AppNexus' SDK (an ad mediation host): the targeting handed to a mediated ad.
package com.appnexus.opensdk;

import android.util.Pair;

import java.util.ArrayList;

public class TargetingParameters {
    private final ArrayList<Pair<String, String>> customKeywords;

    public TargetingParameters(ArrayList<Pair<String, String>> customKeywords) {
        this.customKeywords = customKeywords;
    }

    public ArrayList<Pair<String, String>> getCustomKeywords() {
        return customKeywords;
    }
}
