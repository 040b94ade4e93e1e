package com.amazonaws.regions;

/** Stand-in for the AWS Mobile SDK's Region: the region a client talks to. */
public final class Region {
	public final Regions name;

	private Region(Regions name) {
		this.name = name;
	}

	public static Region getRegion(Regions name) {
		return new Region(name);
	}
}
