/*
 * Full-screen image screen with a weather overlay fragment. Its presenter is built with this
 * activity as its LargeView, and the loadImage, updateWeather and saveAndFinish methods are how
 * the presenter drives it. onCreate sets up the binding and the fragment before it hands the
 * intent extras to the presenter.
 */
package com.midavia.weatherapps.ui.largeview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.midavia.weatherapps.base.activity.BaseActivity;
import com.midavia.weatherapps.databinding.LargeActivityBinding;
import com.midavia.weatherapps.presenter.LargeViewPresenter;
import com.midavia.weatherapps.ui.weather.WeatherDataFragment;
import com.midavia.weatherapps.utils.ImageSaver;
import com.midavia.weatherkitty.R;

import java.io.File;

public class LargeActivity extends BaseActivity implements LargeView {
    LargeViewPresenter presenter;
    LargeActivityBinding binding;
    WeatherDataFragment weatherData;

    @Override
    public void saveAndFinish(String wallpaperFileName, int wallpaperViewId, File originalFile, File watermark) {
        try {
            // The image is written from the view with this id. The temp files are removed only
            // after the save has returned.
            ImageSaver.saveImage(this, wallpaperFileName, wallpaperViewId);

            // The watermark file is deleted only when the original file still exists.
            if (originalFile != null && originalFile.exists()) {
                originalFile.delete();
                watermark.delete();
            }
            finish();
        } catch (Exception e) {
            // On any failure the activity stays open and the save button is enabled again, so the
            // user can retry.
            binding.saveButton.setEnabled(true);
        }
    }

    @Override
    public void updateWeather(int r, int g, int b) {
        weatherData.applyRgbColor(r, g, b);
    }

    @Override
    public void loadImage(Uri pickedUri) {
        RequestBuilder<Bitmap> request = Glide
                .with(this)
                .asBitmap();
        request.load(pickedUri);
        request.into(binding.imageView);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before the presenter is created and the extras are handled,
        // because loadImage and saveAndFinish reach views through it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_large);
        presenter = new LargeViewPresenter(this, this);
        binding.setPresenter(presenter);

        currentActivity = this;
        // The fragment is looked up before the extras are handled, so it is in place if the
        // presenter calls updateWeather from there.
        weatherData = (WeatherDataFragment) getSupportFragmentManager().findFragmentById(R.id.weather);

        try {
            // getExtras() can be null when the intent carries no extras. Any exception here is
            // swallowed, and the screen then stays open with no image.
            presenter.handleExtras(getIntent().getExtras());
        } catch (Exception e) {
            // ignored
        }
    }

}
