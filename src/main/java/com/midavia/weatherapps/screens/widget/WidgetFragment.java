/*
 * Holds the widget id in its arguments under "source_id". The view's Done button reads that id
 * back, puts it as EXTRA_APPWIDGET_ID on a RESULT_OK result and finishes the activity, the way a
 * widget setup activity reports that setup is complete.
 */
package com.midavia.weatherapps.screens.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.midavia.weatherkitty.R;

/**
 * Shown after a purchase made from a widget's setup: the widget is unlocked, and Done hands the
 * widget id back to the launcher as the setup's result.
 */
public class WidgetFragment extends Fragment {

    /**
     * Only sourceId is stored; secondaryId is not kept.
     */
    public static Fragment newInstance(int sourceId, int secondaryId) {
        Bundle arguments = new Bundle();
        arguments.putInt("source_id", sourceId);
        WidgetFragment fragment = new WidgetFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.widget_unlocked, container, false);
        view.findViewById(R.id.widget_done_button).setOnClickListener(v -> {
            Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    requireArguments().getInt("source_id"));
            // The result must be set before finish to be delivered.
            requireActivity().setResult(Activity.RESULT_OK, result);
            requireActivity().finish();
        });
        return view;
    }
}
