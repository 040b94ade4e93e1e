/*
 * Holds one location's weather snapshot as plain strings: place names, current conditions,
 * astronomy data, a list of daily forecasts and a list of hourly forecasts. Most measured values
 * are stored twice, once per unit system. Each paired getter or setter takes a UNITS flag that
 * picks the Metric field when it equals UnitSystem.METRIC and the US field for any other value.
 * The object does no parsing or conversion itself except in refreshTimeElapsed, which reads the
 * stored refresh time as milliseconds and compares its age with a threshold the caller supplies.
 */
package com.midavia.weatherapps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

public class WeatherDataObject {
	private static final String TAG = "WeatherDataObject";
	
	/**
	 * A random identifier is made once per instance; setId can overwrite it, and nothing else here
	 * changes it.
	 */
	private 	UUID		mId = UUID.randomUUID();
	//
	//local dayArray is an array of objects - WeatherDataObjectDay
	public ArrayList<WeatherDataObjectDay> mDaysArray = new ArrayList<WeatherDataObjectDay>(10);
	/**
	 * Both lists start empty, and the 10 and 24 are only initial capacities, not limits. They are
	 * public and the getters return these same list objects, so a caller that adds to a returned
	 * list changes this object directly. The setters replace the list references outright.
	 */
	public ArrayList<WeatherDataObjectHour> mHoursArrays = new ArrayList<WeatherDataObjectHour>(24);
	//string items
	private 	String		mCity;
	private 	String		mState;
	private 	String		mCountry;
	private 	String		mObservationLocation;
	private 	String		mObservationTime;
	private 	String		mCurrentCondition;
	private 	String		mConditionIcon;
	/**
	 * Kept as a single string with no US/Metric pair, unlike the temperature fields below; only
	 * setCelsius and getCelsius touch it.
	 */
	private 	String		mCelsius;
	private 	String		mTimeZone;
	private 	String		mZMW;
	private 	String		mSunset;
	private 	String		mSunrise;
	private 	String		mUVIndex;
	/**
	 * Defaults to false until setNight is called.
	 */
	private 	boolean		mIsNight;
	// US System based
	private 	String		mTemperatureUS;
	private 	String		mFeelsLikeUS;
	private 	String		mPressureUS;
	private 	String		mHeatIndexUS;
	private 	String		mWindUS;
	private 	String		mWindGustUS;
	private 	String		mVisibilityUS;
	private 	String		mDewPointUS;
	private 	String		mWindChillUS;
	private 	String		mPrecipUS;
	private 	String		mPrecipNextHourUS;
	// Metric
	private 	String		mTemperatureMetric;
	private 	String		mFeelsLikeMetric;
	private 	String		mPressureMetric;
	private 	String		mHeatIndexMetric;
	private 	String		mWindMetric;
	private 	String		mWindGustMetric;
	private 	String		mVisibilityMetric;
	private 	String		mDewPointMetric;
	private 	String		mWindChillMetric;
	private 	String		mPrecipMetric;
	private 	String		mPrecipNextHourMetric;
	// Universal
	private 	String		mHumidity;
	private 	String		mWindDir;
	private 	String		mLocalTime;
	// Time of the last refresh, parsed as milliseconds
	private 	String  	mLastRefeshedTime = "1401728618";
	/**
	 * Latitude and longitude stay 0.0 until setLat and setLng are called.
	 */
	private 	float 		mLat;
	private 	float 		mLng;
	// astronomy
	private 	String 		mMoonPhase;
	private 	String 		mMoonIllumination;
	/**
	 * Starts at -99 and keeps that value until setWallpaperIndex stores another; getWallpaperIndex
	 * returns it unchanged, so callers see -99 when nothing was set.
	 */
	private int 			mWallpaperIndex = -99;
	
	public String getCelsius() {
		return mCelsius;
	}
	public String 	getCity() {
		return mCity;
	}
	public String getConditionIcon() {
		return mConditionIcon;
	}
	public String getCountry() {
		return mCountry;
	}
	public String getCurrentCondition() {
		return mCurrentCondition;
	}
	public ArrayList<WeatherDataObjectDay> getDaysArray() {
		return mDaysArray;
	}
	/**
	 * Same pattern as every unit-paired getter: only an exact match with UnitSystem.METRIC returns
	 * the Metric value, so an unknown unit code falls back to the US field instead of failing.
	 */
	public String getDewPoint(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mDewPointMetric;
		} else {
			return mDewPointUS;
		}
	}
	public String getFeelsLike(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mFeelsLikeMetric;
		} else {
			return mFeelsLikeUS;
		}
	}
	public String getHeatIndex(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mHeatIndexMetric;
		} else {
			return mHeatIndexUS;
		}
	}
	public ArrayList<WeatherDataObjectHour> getHoursArrays() {
		return mHoursArrays;
	}
	public String getHumidity() {
		return mHumidity;
	}
	public UUID getId() {
		return mId;
	}
	/**
	 * Returns the raw stored string, which refreshTimeElapsed expects to be a decimal count of
	 * milliseconds.
	 */
	public String getLastRefeshed() {
		return mLastRefeshedTime;
	}
	public float getLat() {
		return mLat;
	}
	public float getLng() {
		return mLng;
	}
	public String getLocalTime() {
		return mLocalTime;
	}
	public String getMoonIllumination() {
		return mMoonIllumination;
	}
	public String getMoonPhase() {
		return mMoonPhase;
	}
	public String getObservationLocation() {
		return mObservationLocation;
	}
	public String getObservationTime() {
		return mObservationTime;
	}	
	public String getPrecip(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mPrecipMetric;
		} else {
			return mPrecipUS;
		}
	}
	
	public String getPrecipNextHour(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mPrecipNextHourMetric;
		} else {
			return mPrecipNextHourUS;
		}
	}
	
	public String getPressure(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mPressureMetric;
		} else {
			return mPressureUS;
		}
	}
	
	// true when more than the given number of milliseconds has passed since the last refresh
	boolean refreshTimeElapsed(long LAST_REFRESH_CHECK_MILLIS) {
		// Long.parseLong throws NumberFormatException if the stored refresh time is null or not a
		// whole decimal number, so setLastRefeshed must only receive such strings.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(Long.parseLong(mLastRefeshedTime));
		/* Calculate difference in milliseconds */
        long diff = Calendar.getInstance().getTimeInMillis() - gc.getTimeInMillis();
		
		// The comparison is strict. With a refresh stamp of 1000 ms and a current time of 5000 ms,
		// diff is 4000, so a threshold of 3000 gives true and a threshold of 4000 gives false. A
		// stamp later than the current time gives a negative diff, and so false for any
		// non-negative threshold.
		return (diff > LAST_REFRESH_CHECK_MILLIS);
	}
	public int getWallpaperIndex() {
		return mWallpaperIndex;
	}
	public String getTemperature(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mTemperatureMetric;
		} else {
			return mTemperatureUS;
		}
	}
	public String getTimeZone() {
		return mTimeZone;
	}
	public String getUVIndex() {
		return mUVIndex;
	}
	public String getVisibility(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mVisibilityMetric;
		} else {
			return mVisibilityUS;
		}
	}
	public String getWind(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mWindMetric;
		} else {
			return mWindUS;
		}
	}
	public String getWindChill(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mWindChillMetric;
		} else {
			return mWindChillUS;
		}
	}
	public String getWindDir() {
		return mWindDir;
	}
	public String getWindGust(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mWindGustMetric;
		} else {
			return mWindGustUS;
		}
	}
	public String getZMW() {
		return mZMW;
	}
	
	public boolean isNight() {
		return mIsNight;
	}
	
	
	public void setCelsius(String celsius) {
		this.mCelsius = celsius;
	}
	
	public void setCity(String city) {
		this.mCity = city;
	}	
	
	public void setConditionIcon(String conditionIcon) {
		this.mConditionIcon = conditionIcon;
	}
	
	public void setCountry(String country) {
		this.mCountry = country;
	}
	
	public void setCurrentCondition(String currentCondition) {
		this.mCurrentCondition = currentCondition;
	}
	
	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through
	 * getDaysArray; passing null leaves the field null.
	 */
	public void setDaysArray(ArrayList<WeatherDataObjectDay> mDaysArray) {
		this.mDaysArray = mDaysArray;
	}
	
	/**
	 * Writes only one field of the pair and leaves the other unit's field with its previous value,
	 * so callers must set both systems separately to keep them in step.
	 */
	public void setDewPoint(String dewPoint, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mDewPointMetric = dewPoint;
		} else {
			this.mDewPointUS = dewPoint;
		}
	}
	
	public void setFeelsLike(String feelsLike, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mFeelsLikeMetric = feelsLike;
		} else {
			this.mFeelsLikeUS = feelsLike;
		}
	}
	
	public void setHeatIndex(String heatIndex, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mHeatIndexMetric = heatIndex;
		} else {
			this.mHeatIndexUS = heatIndex;
		}
	}
	
	/**
	 * Like setDaysArray, keeps the given list reference instead of copying it.
	 */
	public void setHoursArrays(ArrayList<WeatherDataObjectHour> hoursArray) {
		this.mHoursArrays = hoursArray;
		
	}
	public void setHumidity(String humidity) {
		this.mHumidity = humidity;
	}
	
	public void setId(UUID mId) {
		this.mId = mId;
	}

	/**
	 * The string is not checked here; a malformed value is accepted and only fails later, inside
	 * refreshTimeElapsed.
	 */
	public void setLastRefeshed(String lastRefeshed) {
		this.mLastRefeshedTime = lastRefeshed;
	}
	public void setLat(float lat) {
		mLat = lat;
	}
	public void setLng(float lng) {
		mLng = lng;
	}
	public void setLocalTime(String localTime) {
		this.mLocalTime = localTime;
	}
	public void setMoonIllumination(String moonIllumination) {
		this.mMoonIllumination = moonIllumination;
	}
	
	public void setMoonPhase(String moonPhase) {
		this.mMoonPhase = moonPhase;
	}
	public void setNight(boolean isNight) {
		this.mIsNight = isNight;
	}
	
	public void setObservationLocation(String observationLocation) {
		this.mObservationLocation = observationLocation;
	}
	
	public void setObservationTime(String observationTime) {
		this.mObservationTime = observationTime;
	}
	
	public void setPrecip(String precip, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mPrecipMetric = precip;
		} else {
			this.mPrecipUS = precip;
		}
	}
	
	public void setPrecipNextHour(String precipNextHour, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mPrecipNextHourMetric = precipNextHour;
		} else {
			this.mPrecipNextHourUS = precipNextHour;
		}
	}
	
	public void setPressure(String pressure, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mPressureMetric =pressure;
		} else {
			this.mPressureUS =pressure;
		}
	}	
	
	public void setState(String state) {
		this.mState = state;
	}
	
	public void setSunrise(String sunrise) {
		this.mSunrise = sunrise;
	}
	
	public void setSunset(String sunset) {
		this.mSunset = sunset;
	}
	
	public void setTemperature(String temperature, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mTemperatureMetric =temperature;
		} else {
			this.mTemperatureUS =temperature;
		}
	}
	
	public void setTimeZone(String timeZone) {
		this.mTimeZone = timeZone;
	}
	public void setUVIndex(String UVIndex) {
		this.mUVIndex = UVIndex;
	}
	
	public void setVisibility(String visibility, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mVisibilityMetric =visibility;
		} else {
			this.mVisibilityUS =visibility;
		}
	}
	
	public void setWallpaperIndex(int mWallpaperIndex) {
		this.mWallpaperIndex = mWallpaperIndex;
	}
	
	public void setWind(String wind, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mWindMetric = wind;
		} else {
			this.mWindUS = wind;
		}
	}
	
	public void setWindChill(String windChill, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mWindChillMetric = windChill;
		} else {
			this.mWindChillUS = windChill;
		}
	}
	
	public void setWindDir(String windDir) {
		this.mWindDir = windDir;
	}
	
	public void setWindGust(String windGust, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mWindGustMetric = windGust;
		} else {
			this.mWindGustUS = windGust;
		}
	}
	
	public void setZMW(String zMW) {
		this.mZMW = zMW;
	}
	


}
