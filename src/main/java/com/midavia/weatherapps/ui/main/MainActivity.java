/*
 * Host activity that goes full-screen, stores screen sizes in the static ScreenMetrics fields and
 * shows BuildYourOwnFragment in frame_layout. When an image pick returns under code 200, it opens
 * ImageCropFragment for the picked uri right away if storage permission is already held. Otherwise
 * it keeps the uri in a field and requests permissions under code 201, and
 * onRequestPermissionsResult opens the crop screen from that field. Both paths set
 * ScreenMetrics.mode to 4 before building the crop fragment.
 */
package com.midavia.weatherapps.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import lib.image.ImageUtils;
import lib.permission.listener.PermissionListener;

import com.midavia.weatherapps.base.activity.BaseActivity;
import com.midavia.weatherapps.base.fragment.ImageCropFragment;
import com.midavia.weatherapps.ui.buildOwnFragment.BuildYourOwnFragment;
import com.midavia.weatherapps.utils.ScreenMetrics;
import com.midavia.weatherkitty.R;

public class MainActivity extends BaseActivity implements PermissionListener {

    /**
     * Pending picked uri, set only while permissions are requested. If it is null when the code
     * 201 result arrives, the cancel message is shown.
     */
    private Uri imageUri;

    static {
        // This runs once, when the class is loaded, before any layout of this activity is
        // inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Marked API 23 because Activity.requestPermissions only exists from that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code is ignored.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // This local shadows the field. The field is written only in the permission branch.
            Uri imageUri = ImageUtils.getPickedUri(this, data);
            boolean requirePermissions = !ImageUtils.hasStoragePermission(this, imageUri);
            // The crop screen opens at once only when this is false. Otherwise the uri is kept and
            // permissions are requested under code 201, whose grant opens the crop screen with it.
            if (!requirePermissions) {
                ScreenMetrics.mode = 4;
                ImageCropFragment fragment = ImageCropFragment.newInstance(imageUri);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.frame_layout, fragment);
                // On the back stack, so Back returns to the previous screen.
                ft.addToBackStack(null);
                ft.commit();
            } else {
                this.imageUri = imageUri;
                String[] permissions = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };
                // The reply comes back to onRequestPermissionsResult under this same code.
                requestPermissions(permissions, 201);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, which is called below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main_byo);

        currentActivity = this;

        Display display = getWindowManager().getDefaultDisplay();
        ScreenMetrics.screenWidth = display.getWidth();
        ScreenMetrics.screenHeight = display.getHeight();
        // Four items with three 40 px gaps, in integer math. For example, a width of 1080 gives
        // (1080 - 120) / 4 = 240.
        ScreenMetrics.itemWidth = (display.getWidth() - 40 * 3) / 4;
        // The float cast keeps the aspect ratio from integer division (1920 / 1080 would give 1).
        // For 240 wide on 1080x1920 this gives 426.67, truncated to 426.
        ScreenMetrics.itemHeight = (int) (ScreenMetrics.itemWidth * ((float) ScreenMetrics.screenHeight / ScreenMetrics.screenWidth));

        setupScreen();

        // THIS IS WHERE IT ALL STARTS
        BuildYourOwnFragment byo = new BuildYourOwnFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.frame_layout, byo);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a grant of the first permission the camera opens. Otherwise a message is shown.
        if (requestCode == 2011) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImageUtils.openCamera(this);
            } else {
                showMessage("Cancelling, required permissions are not granted");
            }
        }
        // The codes differ, so at most one of these two blocks runs for a result.
        if (requestCode == 201) {
            // A cancelled request gives an empty results array. Only the first entry,
            // READ_EXTERNAL_STORAGE, is checked.
            if (imageUri == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showMessage("Cancelling, required permissions are not granted");
            } else {
                // Same steps as the immediate path in onActivityResult, but using the stored uri.
                ScreenMetrics.mode = 4;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_layout, ImageCropFragment.newInstance(imageUri));
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }


}
