package com.google.android.gms.ads.doubleclick;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Mobile Ads' PublisherAdRequest (DFP; the ad network can't be had here). It
 * carries the targeting it is built with and the extras for each custom event class, which the
 * host hands to that class when it mediates the request.
 */
public final class PublisherAdRequest implements MediationAdRequest {
	public static final int GENDER_FEMALE = 2;

	final Set<String> keywords;
	final int gender;
	final Date birthday;
	final Location location;
	final Map<Class<? extends CustomEvent>, Bundle> customEventExtras;

	private PublisherAdRequest(Builder builder) {
		keywords = new LinkedHashSet<String>(builder.keywords);
		gender = builder.gender;
		birthday = builder.birthday;
		location = builder.location;
		customEventExtras = new LinkedHashMap<Class<? extends CustomEvent>, Bundle>(builder.customEventExtras);
	}

	public static final class Builder {
		private final Set<String> keywords = new LinkedHashSet<String>();
		private int gender;
		private Date birthday;
		private Location location;
		private final Map<Class<? extends CustomEvent>, Bundle> customEventExtras = new LinkedHashMap<Class<? extends CustomEvent>, Bundle>();

		public Builder setGender(int gender) {
			this.gender = gender;
			return this;
		}

		public Builder addKeyword(String keyword) {
			keywords.add(keyword);
			return this;
		}

		public Builder setBirthday(Date birthday) {
			this.birthday = birthday;
			return this;
		}

		public Builder setLocation(Location location) {
			this.location = location;
			return this;
		}

		public Builder addCustomEventExtrasBundle(Class<? extends CustomEvent> adapterClass, Bundle extras) {
			customEventExtras.put(adapterClass, extras);
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest(this);
		}
	}
}
