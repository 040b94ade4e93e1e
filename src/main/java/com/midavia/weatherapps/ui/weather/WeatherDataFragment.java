package com.midavia.weatherapps.ui.weather;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.midavia.weatherkitty.R;

/** The weather overlay shown over an image; its text takes a colour that suits the image. */
public class WeatherDataFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.large_weather_data, container, false);
    }

    public void applyRgbColor(int r, int g, int b) {
        ((TextView) getView().findViewById(R.id.weather_text)).setTextColor(Color.rgb(r, g, b));
    }
}
