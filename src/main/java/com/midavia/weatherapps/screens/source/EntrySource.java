package com.midavia.weatherapps.screens.source;

/** Where the paywall was opened from. */
public enum EntrySource {
    HOME,
    THEME,
    ADDLOCATION,
    WIDGET
}
