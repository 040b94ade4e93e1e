/*
 * Holds one hourly forecast entry: an hour label, condition text and icon, a Pop value, a night
 * flag and a temperature. The temperature is stored separately for US and Metric units and chosen
 * by comparing UNITS with UnitSystem.METRIC.
 */
package com.midavia.weatherapps;

import java.util.UUID;

public class WeatherDataObjectHour {
	
	private 	UUID  		mId = UUID.randomUUID();
	private 	String 		mConditionIcon, 
							mHour, 
							mCurrentCondition,
							mPop,
							mTempUS,
							mTempMetric;
	
	/**
	 * Defaults to false until setNight is called.
	 */
	private 	boolean 	mIsNight;


	public String getConditionIcon() {
		return mConditionIcon;
	}
	public String getCurrentCondition() {
		return mCurrentCondition;
	}
	public String getHour() {
		return mHour;
	}
	public String getPop() {
		return mPop;
	}

	public String getTemp(int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			return mTempMetric;
		} else {
			return mTempUS;
		}
	}

	public boolean isNight() {
		return mIsNight;
	}

	public void setConditionIcon(String mConditionIcon) {
		this.mConditionIcon = mConditionIcon;
	}
	public void setCurrentCondition(String mCurrentCondition) {
		this.mCurrentCondition = mCurrentCondition;
	}
	public void setHour(String mHour) {
		this.mHour = mHour;
	}
	public void setNight(boolean isNight) {
		this.mIsNight = isNight;
	}	
	public void setPop(String pop) {
		this.mPop = pop;
	}	
	/**
	 * Only the chosen unit's temperature is written; the other one stays as it was.
	 */
	public void setTemp(String temp, int UNITS) {
		if (UNITS == UnitSystem.METRIC) {
			this.mTempMetric = temp;
		} else {
			this.mTempUS = temp;
		}	}
}
