/*
 * Inflates the build-your-own layout with two buttons. The pick button hands the activity to
 * ImageUtils to open the gallery picker. The camera button opens the camera through ImageUtils
 * when CAMERA is granted, and otherwise requests it with code 2011. The request is made on the
 * activity, so its permission callback gets the answer; nothing here opens the camera after a
 * grant.
 */
package com.midavia.weatherapps.ui.buildOwnFragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.midavia.weatherkitty.R;

import lib.image.ImageUtils;

/** Build your own: start with an image from the gallery or the camera (permission code 2011). */
public class BuildYourOwnFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.byo_build_your_own, container, false);
        view.findViewById(R.id.byo_pick_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.openImagePicker(requireActivity());
            }
        });
        view.findViewById(R.id.byo_camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission is checked on each tap, as the user can revoke it between taps.
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    ImageUtils.openCamera(requireActivity());
                } else {
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.CAMERA}, 2011);
                }
            }
        });
        return view;
    }
}
