/*
 * Covers MainActivity's build-your-own image flow: pickImage taps the pick button, checks that an
 * ACTION_PICK was started for request code 200, and feeds back the URI of a 300 by 200 PNG. With
 * storage permission granted up front, the crop fragment must show the picked image at
 * ScreenMetrics item size. Without it, the test answers the storage request (code 201) and camera
 * request (code 2011) by hand. It checks the denial toast, the capture intent and the crop screen
 * once storage is granted.
 */
package com.midavia.weatherapps.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.midavia.weatherapps.base.fragment.ImageCropFragment;
import com.midavia.weatherapps.utils.ScreenMetrics;
import com.midavia.weatherkitty.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuildYourOwnHostTest {

    private MainActivity pickImage() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.byo_pick_button).performClick();
        // Returns the next activity started for a result, in start order, so the pick intent is
        // read before any later one.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(200, pick.requestCode);
        // Delivers the picked URI to the activity as the result for the same intent and request
        // code.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Runs posted main-thread work such as fragment transactions before the activity is
        // returned.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void aPickedImageOpensTheCropScreenWithIt() throws Exception {
        // The grant is made on the application before pickImage, so the pick result leads straight
        // to the crop screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = pickImage();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ImageCropFragment);
        ImageView crop = activity.findViewById(R.id.byo_crop_image);
        // Polls up to 200 times at 10 ms, about 2 s, for the crop image to be set.
        for (int i = 0; i < 200 && crop.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Drawable shown = crop.getDrawable();
        assertNotNull(shown);
        // The drawable's size equals the item size, not the 300 by 200 source.
        assertEquals(ScreenMetrics.itemWidth, shown.getIntrinsicWidth());
        assertEquals(ScreenMetrics.itemHeight, shown.getIntrinsicHeight());
    }

    @Test
    public void permissionAnswers() throws Exception {
        MainActivity activity = pickImage();
        // With no grant, handling the pick result requested storage permission under code 201.
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(201, storage.requestCode);
        activity.onRequestPermissionsResult(201, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial answer for 201 shows this toast text.
        assertEquals("Cancelling, required permissions are not granted", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.byo_camera_button).performClick();
        ShadowActivity.PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        // The camera button asks for permission under code 2011; granting it starts image capture
        // with the same request code 200 as the pick.
        assertEquals(2011, camera.requestCode);
        activity.onRequestPermissionsResult(2011, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(200, shot.requestCode);

        // Granting 201 afterwards moves on to the crop screen without a new pick.
        activity.onRequestPermissionsResult(201, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ImageCropFragment);
    }
}
