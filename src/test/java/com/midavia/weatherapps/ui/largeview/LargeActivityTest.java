/*
 * Starts LargeActivity with an image URI, an overlay colour and paths to the original and
 * watermark files, then waits for the image to appear. It checks that the weather text takes the
 * overlay colour and that saving writes the wallpaper, finishes, and deletes both input files.
 * When the wallpaper cannot be written, the save button must be enabled again and the activity
 * must stay open.
 */
package com.midavia.weatherapps.ui.largeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavia.weatherapps.presenter.LargeViewPresenter;
import com.midavia.weatherkitty.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LargeActivityTest {
    /**
     * Each test builds its files in this application's cache and files directories.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes a blank 40 by 20 PNG to image before launch, so the URI points at a decodable file;
     * the watermark is passed only as a path and is created, or not, by the caller.
     */
    private LargeActivity start(File image, File watermark) throws Exception {
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, LargeActivity.class)
                .putExtra(LargeViewPresenter.EXTRA_IMAGE_URI, Uri.fromFile(image))
                .putExtra(LargeViewPresenter.EXTRA_OVERLAY_COLOR, Color.rgb(200, 40, 10))
                .putExtra(LargeViewPresenter.EXTRA_ORIGINAL_FILE, image.getPath())
                .putExtra(LargeViewPresenter.EXTRA_WATERMARK_FILE, watermark.getPath());
        return Robolectric.buildActivity(LargeActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheImageUnderTheTintedOverlayAndSavesIt() throws Exception {
        File image = new File(app.getCacheDir(), "original.png");
        File watermark = new File(app.getCacheDir(), "watermark.png");
        // createNewFile returns false when the file already exists, so this also asserts that the
        // watermark starts absent.
        assertTrue(watermark.createNewFile());
        LargeActivity activity = start(image, watermark);
        ImageView imageView = activity.findViewById(R.id.image_view);
        // Polls up to 200 times, each time sleeping 10 ms and running posted main-thread work,
        // about 2 s at most before the assertion below.
        for (int i = 0; i < 200 && imageView.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(imageView.getDrawable());
        assertEquals(Color.rgb(200, 40, 10), ((TextView) activity.findViewById(R.id.weather_text)).getCurrentTextColor());

        activity.findViewById(R.id.save_button).performClick();
        assertTrue(activity.isFinishing());
        // A non-empty wallpaper file in filesDir shows the save wrote something before finishing.
        assertTrue(new File(activity.getFilesDir(), LargeViewPresenter.WALLPAPER_FILE).length() > 0);
        assertFalse(image.exists());
        assertFalse(watermark.exists());
    }

    @Test
    public void aFailedSaveEnablesTheButtonAgain() throws Exception {
        // A directory at the wallpaper's path blocks writing a file there, which makes the save
        // fail.
        assertTrue(new File(app.getFilesDir(), LargeViewPresenter.WALLPAPER_FILE).mkdirs());
        // The watermark file w.png is never created here.
        LargeActivity activity = start(new File(app.getCacheDir(), "original.png"), new File(app.getCacheDir(), "w.png"));
        Button save = activity.findViewById(R.id.save_button);
        save.performClick();
        assertTrue(save.isEnabled());
        assertFalse(activity.isFinishing());
    }
}
