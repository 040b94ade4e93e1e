package com.amazonaws.regions;

/** Stand-in for the AWS Mobile SDK's region names (see Region). */
public enum Regions {
	US_WEST_2
}
