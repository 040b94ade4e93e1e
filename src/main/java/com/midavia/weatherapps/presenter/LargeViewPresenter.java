package com.midavia.weatherapps.presenter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.midavia.weatherapps.ui.largeview.LargeView;
import com.midavia.weatherkitty.R;

import java.io.File;

/**
 * Drives the large view from its intent extras: the picked image, the colour of the weather
 * overlay and, when the starter made them, the temporary files to delete once the wallpaper is
 * saved.
 */
public class LargeViewPresenter {
    public static final String EXTRA_IMAGE_URI = "image_uri";
    public static final String EXTRA_OVERLAY_COLOR = "overlay_color";
    public static final String EXTRA_ORIGINAL_FILE = "original_file";
    public static final String EXTRA_WATERMARK_FILE = "watermark_file";
    public static final String WALLPAPER_FILE = "wallpaper.png";

    private final LargeView view;
    private File originalFile;
    private File watermark;

    public LargeViewPresenter(Context context, LargeView view) {
        this.view = view;
    }

    public void handleExtras(Bundle extras) {
        String original = extras.getString(EXTRA_ORIGINAL_FILE);
        String watermarkPath = extras.getString(EXTRA_WATERMARK_FILE);
        originalFile = original == null ? null : new File(original);
        watermark = watermarkPath == null ? null : new File(watermarkPath);
        view.loadImage((Uri) extras.getParcelable(EXTRA_IMAGE_URI));
        int color = extras.getInt(EXTRA_OVERLAY_COLOR, Color.WHITE);
        view.updateWeather(Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The save button: disabled while the wallpaper (the image under its overlay) is saved. */
    public void onSaveClicked(View button) {
        button.setEnabled(false);
        view.saveAndFinish(WALLPAPER_FILE, R.id.wallpaper, originalFile, watermark);
    }
}
