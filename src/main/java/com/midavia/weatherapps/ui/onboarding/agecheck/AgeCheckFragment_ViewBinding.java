/*
 * Butter Knife binding for AgeCheckFragment. The constructor looks up the header and both buttons
 * under source by id and assigns them to the target's fields. findRequiredView throws if an id is
 * missing, and castView throws if the view has another type.
 */
package com.midavia.weatherapps.ui.onboarding.agecheck;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.midavia.weatherkitty.R;

public class AgeCheckFragment_ViewBinding implements Unbinder {
    @UiThread
    public AgeCheckFragment_ViewBinding(AgeCheckFragment target, View source) {
        target.yesButton = Utils.castView(Utils.findRequiredView(source, R.id.age_check_yes_button, "field 'yesButton'"), R.id.age_check_yes_button, "field 'yesButton'", Button.class);
        target.noButton = Utils.castView(Utils.findRequiredView(source, R.id.age_check_no_button, "field 'noButton'"), R.id.age_check_no_button, "field 'noButton'", Button.class);
        target.ageCheckHeaderTextView = Utils.castView(Utils.findRequiredView(source, R.id.age_check_header, "field 'ageCheckHeaderTextView'"), R.id.age_check_header, "field 'ageCheckHeaderTextView'", TextView.class);
    }

    /**
     * The three fields on the target keep their view references after unbind.
     */
    @Override
    public void unbind() {
        // nothing to release
    }
}
