/*
 * Copies an Android Location and tags it with a random correlation id plus a reference to the
 * source fix, so one reading can be turned into report JSON and passed through Parcels. Parcel
 * writing appends the id and source after the base Location fields, and the private constructor
 * reads them back in that order.
 */
package com.elnotec.sdk.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.elnotec.sdk.config.Config;
import com.elnotec.system.util.TimestampUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RoxLocation extends Location {

    public UUID correlationId;
    public Location baseLocation;

    /**
     * Each construction makes a new UUID, so two wrappers of one fix never share an id.
     */
    public RoxLocation(Location location) {
        super(location);
        this.correlationId = UUID.randomUUID();
        this.baseLocation = location;
    }

    /**
     * The read order must match writeToParcel: base fields, then the UUID, then the source
     * location.
     */
    private RoxLocation(Parcel in) {
        // Consumes the data written by super.writeToParcel
        super(Location.CREATOR.createFromParcel(in));
        this.correlationId = (UUID) in.readSerializable();
        this.baseLocation = in.readParcelable(Location.class.getClassLoader());
        set(baseLocation);
    }

    public static final Parcelable.Creator<RoxLocation> CREATOR = new Parcelable.Creator<RoxLocation>() {
        @Override
        public RoxLocation createFromParcel(Parcel in) {
            return new RoxLocation(in);
        }

        @Override
        public RoxLocation[] newArray(int size) {
            return new RoxLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(this.correlationId);
        dest.writeParcelable(this.baseLocation, 0);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject dataObject = new JSONObject();
        dataObject.putOpt("lat", getLatitude());
        dataObject.putOpt("lon", getLongitude());
        dataObject.putOpt("alt", getAltitude());
        dataObject.putOpt("speed", getSpeed());
        dataObject.putOpt("h_accuracy", getAccuracy());
        // ts is the time of serialization; age is the fix time minus the current time in seconds,
        // so a fix taken 4,000 ms ago gives -4.0.
        dataObject.putOpt("ts", TimestampUtil.now());
        dataObject.putOpt("age", ((float) (this.getTime() - System.currentTimeMillis())) / 1000);
        dataObject.putOpt("bearing", getBearing());

        JSONObject config = new JSONObject();
        // Reflects Config at serialization time; slc_state is always false.
        config.putOpt("auth_state", Config.locationEnabled);
        config.putOpt("slc_state", false);
        dataObject.putOpt("loc_config", config);

        dataObject.putOpt("correlation_id", this.correlationId);

        return dataObject;
    }
}
