package com.midavia.weatherapps.model;

/** A place the user saved. Each has a weather page after the one for the device's location. */
public class SavedLocation {
	public String city;
	public String country;
	public float lat;
	public float lng;

	public SavedLocation(String city, String country, float lat, float lng) {
		this.city = city;
		this.country = country;
		this.lat = lat;
		this.lng = lng;
	}
}
