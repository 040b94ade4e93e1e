/*
 * Lets VerveExtras travel as a Parcelable inside a Google custom-event Bundle under LABEL. The
 * same label is where AppSettings.createVerveExtras looks in MoPub's local extras.
 */
package com.garrotor.advert.mediation;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.Category;

/**
 * VerveExtras for Google's custom events: they travel in the custom-event Bundle under
 * "Verve Ad Network".
 */
public class DFPExtras extends VerveExtras implements Parcelable {
	public static final String LABEL = "Verve Ad Network";

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(LABEL, this);
		return bundle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the keyword and then the category name, so both sides must keep
		// this order.
		dest.writeString(partnerKeyword);
		dest.writeString(category != null ? category.name() : null);
	}

	public static final Creator<DFPExtras> CREATOR = new Creator<DFPExtras>() {
		@Override
		public DFPExtras createFromParcel(Parcel source) {
			DFPExtras extras = new DFPExtras();
			extras.partnerKeyword = source.readString();
			String category = source.readString();
			// A null name round-trips to a null category; a name that Category does not define
			// makes valueOf throw.
			extras.category = category != null ? Category.valueOf(category) : null;
			return extras;
		}

		@Override
		public DFPExtras[] newArray(int size) {
			return new DFPExtras[size];
		}
	};
}
