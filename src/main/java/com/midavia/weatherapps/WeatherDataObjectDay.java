/*
 * Holds one day of a forecast as strings: a day label, condition text and icon, average humidity
 * and a Pop value. It also keeps the high, low, average wind, snowfall, all-day precipitation and
 * a text forecast, each stored once for US and once for Metric units. Unit-paired accessors take a
 * UNITS flag and choose the Metric field only when it equals UnitSystem.METRIC, otherwise the US
 * field.
 */
package com.midavia.weatherapps;

import java.util.UUID;

public class WeatherDataObjectDay {


	private 	static final String TAG = "WeatherDataObjectDay";
	/**
	 * A fresh random identifier is generated for every instance.
	 */
	private 	UUID		mId = UUID.randomUUID();
	/**
	 * All seventeen fields start null. A getter returns null for any value whose setter has not
	 * run, including the other unit's field when only one system was set.
	 */
	private 	String			
				mLowUS, 
				mHighUS, 
				mDay, 
				mCurrentCondition, 
				mConditionIcon,
				mAvWindUS,
				mAvgHumidity,
				mPop,
				mLowMetric, 
				mHighMetric, 
				mAvWindMetric, 
				mSnowFallUS, 
				mTextForecastUS, 
				mSnowFallMetric, 
				mPrecipAllDayUS, 
				mTextForecastMetric, 
				mPrecipAllDayMetric;

	public String getAvgHumidity() {
		return mAvgHumidity;
	}
	public String getAvWind(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mAvWindMetric;
		} else {
			return mAvWindUS;
		}
	}
	public String getConditionIcon() {
		return mConditionIcon;
	}
	public String getCurrentCondition() {
		return mCurrentCondition;
	}
	public String getDay() {
		return mDay;
	}
	public String getHigh(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mHighMetric;
		} else {
			return mHighUS;
		}
	}
	
	public String getLow(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mLowMetric;
		} else {
			return mLowUS;
		}
	}
	public String getPop() {
		return mPop;
	}
	public String getPrecipAllDay(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mPrecipAllDayMetric;
		} else {
			return mPrecipAllDayUS;
		}
	}
	public String getSnowFall(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mSnowFallMetric;
		} else {
			return mSnowFallUS;
		}
	}
	/**
	 * Each unit system keeps its own forecast string, so the text returned can differ by UNITS,
	 * not just the numbers in it.
	 */
	public String getTextForecast(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mTextForecastMetric;
		} else {
			return mTextForecastUS;
		}
	}
	public void setAvgHumidity(String avgHumidity) {
		this.mAvgHumidity = avgHumidity;
	}
	public void setAvWind(String avWind, int UNITS) { 
		if (UNITS == UnitSystem.METRIC) {
			this.mAvWindMetric = avWind;
		} else {
			this.mAvWindUS = avWind;
		}
	}
	public void setConditionIcon(String mConditionIcon) {
		this.mConditionIcon = mConditionIcon;
	}
	public void setCurrentCondition(String mCurrentCondition) {
		this.mCurrentCondition = mCurrentCondition;
	}
	public void setDay(String day) {
		this.mDay = day;
	}
	/**
	 * Any UNITS value other than UnitSystem.METRIC writes the US field, so an unrecognised code
	 * overwrites the US data.
	 */
	public void setHigh(String high, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mHighMetric = high;
		} else {
			this.mHighUS = high;
		}
	}
	
	public void setLow(String low, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mLowMetric = low;
		} else {
			this.mLowUS = low;
		}
	}
	public void setPop(String pop) {
		this.mPop = pop;
	}	
	public void setPrecipAllDay(String precipAllDay, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mPrecipAllDayMetric = precipAllDay;
		} else {
			this.mPrecipAllDayUS = precipAllDay;
		}
	}
	public void setSnowFall(String snowFall, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mSnowFallMetric = snowFall;
		} else {
			this.mSnowFallUS = snowFall;
		}
	}
	public void setTextForecast(String textForecast, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mTextForecastMetric = textForecast;
		} else {
			this.mTextForecastUS = textForecast;
		}		
	}		
}
