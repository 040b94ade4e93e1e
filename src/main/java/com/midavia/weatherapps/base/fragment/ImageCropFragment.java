/*
 * Keeps the picked image's URI in the fragment's arguments and, when the view is made, has Glide
 * load it centre-cropped at the item size that ScreenMetrics holds.
 */
package com.midavia.weatherapps.base.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.midavia.weatherapps.utils.ScreenMetrics;
import com.midavia.weatherkitty.R;

/** Shows the picked image cropped about its centre to the size of one item. */
public class ImageCropFragment extends Fragment {
    private static final String ARG_URI = "uri";

    public static ImageCropFragment newInstance(Uri uri) {
        ImageCropFragment fragment = new ImageCropFragment();
        Bundle args = new Bundle();
        // The URI is held in the arguments so it survives the fragment being recreated.
        args.putParcelable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.byo_image_crop, container, false);
        ImageView image = view.findViewById(R.id.byo_crop_image);
        // The item size is read when the view is made, so ScreenMetrics must be filled before this
        // fragment is shown.
        Glide.with(image).load((Uri) getArguments().getParcelable(ARG_URI)).centerCrop()
                .override(ScreenMetrics.itemWidth, ScreenMetrics.itemHeight).into(image);
        return view;
    }
}
