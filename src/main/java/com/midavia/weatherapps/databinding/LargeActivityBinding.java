package com.midavia.weatherapps.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.midavia.weatherapps.presenter.LargeViewPresenter;
import com.midavia.weatherkitty.R;

/**
 * Binding for layout activity_large in the form data binding generates (written by hand: the
 * data-binding compiler does not run here). Variable: presenter. The save button's onClick is
 * the layout expression {@code @{(v) -> presenter.onSaveClicked(v)}}.
 */
public class LargeActivityBinding extends ViewDataBinding {
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final Button saveButton;
    @Nullable
    protected LargeViewPresenter mPresenter;

    protected LargeActivityBinding(View root, ImageView imageView, Button saveButton) {
        super(root);
        this.imageView = imageView;
        this.saveButton = saveButton;
    }

    public void setPresenter(@Nullable final LargeViewPresenter presenter) {
        mPresenter = presenter;
        saveButton.setOnClickListener(presenter == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSaveClicked(v);
            }
        });
    }

    @NonNull
    public static LargeActivityBinding bind(@NonNull View view) {
        return new LargeActivityBinding(view, (ImageView) view.findViewById(R.id.image_view),
                (Button) view.findViewById(R.id.save_button));
    }
}
