package com.midavia.weatherapps.utils;

/** Screen size and the size of one image item, set by the build-your-own host from the display. */
public class ScreenMetrics {
    public static int mode;
    public static int screenWidth;
    public static int screenHeight;
    public static int itemWidth;
    public static int itemHeight;
}
