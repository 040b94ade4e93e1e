package com.midavia.weatherapps.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Country lists and store period texts used by the onboarding screens and the paywall. */
public final class ApiArrayUtils {
    /** Countries where the GDPR applies: the EU, the rest of the EEA, and the United Kingdom. */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY",
            "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
            "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");
    /** Besides the GDPR countries, those whose data-protection laws restrict the consent ask. */
    private static final List<String> RESTRICTED_COUNTRIES = Arrays.asList("CH", "BR", "CN");

    /** Screen ratio class, kept for the paywall's layout choice. */
    public static int ratio;

    private ApiArrayUtils() {
    }

    public static boolean isGdprCountry(String countryCode) {
        return GDPR_COUNTRIES.contains(countryCode.toUpperCase(Locale.ROOT));
    }

    public static boolean isRestrictedCountry(String countryCode) {
        return isGdprCountry(countryCode) || RESTRICTED_COUNTRIES.contains(countryCode.toUpperCase(Locale.ROOT));
    }

    /** An ISO 8601 period such as "P1M" or "P3M" as "month" or "3 month"; other units as given. */
    public static String formatPeriod(String isoPeriod, String yearLabel, String monthLabel, String weekLabel) {
        if (isoPeriod.length() < 3) {
            return isoPeriod;
        }
        String label;
        switch (isoPeriod.charAt(isoPeriod.length() - 1)) {
            case 'Y':
                label = yearLabel;
                break;
            case 'M':
                label = monthLabel;
                break;
            case 'W':
                label = weekLabel;
                break;
            default:
                return isoPeriod;
        }
        String count = isoPeriod.substring(1, isoPeriod.length() - 1);
        return count.equals("1") ? label : count + " " + label;
    }
}
