/*
 * Carries a UUID across Android parcels as its string form, and CREATOR rebuilds an instance by
 * reading that string back and parsing it with UUID.fromString.
 */
package com.elnotec.sdk.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnotec.system.log.Logger;

import java.util.UUID;

public class MessageParcel implements Parcelable {
    private UUID uuid = null;

    /**
     * Reads back the one string that writeToParcel writes and parses it as a UUID.
     */
    private MessageParcel(Parcel in) {
        uuid = UUID.fromString(in.readString());
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Logger.debug("Writing Action Parcel");
        if (uuid != null) {
            out.writeString(uuid.toString());
        }
    }

    public static final Parcelable.Creator<MessageParcel> CREATOR = new Parcelable.Creator<MessageParcel>() {
        @Override
        public final MessageParcel createFromParcel(Parcel in) {
            return new MessageParcel(in);
        }

        @Override
        public final MessageParcel[] newArray(int size) {
            return new MessageParcel[size];
        }
    };
}
