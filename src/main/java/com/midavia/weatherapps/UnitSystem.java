package com.midavia.weatherapps;

/** The unit systems that the UNITS argument of the weather data getters and setters selects. */
public class UnitSystem {
	public static final int US = 0;
	public static final int METRIC = 1;
}
