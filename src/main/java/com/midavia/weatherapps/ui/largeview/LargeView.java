package com.midavia.weatherapps.ui.largeview;

import android.net.Uri;

import java.io.File;

/** What LargeViewPresenter asks of the large view screen. */
public interface LargeView {
    void saveAndFinish(String wallpaperFileName, int wallpaperViewId, File originalFile, File watermark);

    void updateWeather(int r, int g, int b);

    void loadImage(Uri pickedUri);
}
