/*
 * Checks that weather objects keep a separate value for each unit system, and that the refresh
 * check compares the stored time's age with a limit.
 */
package com.midavia.weatherapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeatherDataObjectTest {
	@Test
	public void unitsSelectMetricOnlyForMetric() {
		WeatherDataObject w = new WeatherDataObject();
		w.setTemperature("20", UnitSystem.METRIC);
		w.setTemperature("68", UnitSystem.US);
		assertEquals("20", w.getTemperature(UnitSystem.METRIC));
		assertEquals("68", w.getTemperature(UnitSystem.US));
		// An int argument of 7 rather than METRIC reads back the US value.
		assertEquals("68", w.getTemperature(7));

		WeatherDataObjectDay day = new WeatherDataObjectDay();
		day.setHigh("25", UnitSystem.METRIC);
		day.setHigh("77", UnitSystem.US);
		assertEquals("25", day.getHigh(UnitSystem.METRIC));
		assertEquals("77", day.getHigh(UnitSystem.US));
	}

	@Test
	public void refreshElapsesOnlyPastTheLimit() {
		WeatherDataObject w = new WeatherDataObject();
		// The time is stored as a string of epoch milliseconds from 600 s ago: the 500 s limit has
		// passed and the 3600 s limit has not.
		w.setLastRefeshed(String.valueOf(System.currentTimeMillis() - 600_000));
		assertTrue(w.refreshTimeElapsed(500_000));
		assertFalse(w.refreshTimeElapsed(3_600_000));
	}
}
