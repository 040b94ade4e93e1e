package com.garrotor.advert;

import android.net.Uri;

public interface AdClickedListener {
    /** Returns true when the click was handled; otherwise the SDK opens the uri. */
    boolean onAdClicked(Ad ad, Uri uri);
}
