/*
 * Butter Knife binding for DataAgreementFragment. It finds the agree button and the agreement text
 * by id under source and casts each one, throwing if a view is missing or has another type.
 */
package com.midavia.weatherapps.ui.onboarding.dataAgreement;

import android.view.View;
import android.widget.Button;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.midavia.weatherkitty.R;

public class DataAgreementFragment_ViewBinding implements Unbinder {
    @UiThread
    public DataAgreementFragment_ViewBinding(DataAgreementFragment target, View source) {
        target.yesButton = Utils.castView(Utils.findRequiredView(source, R.id.data_agreement_agree_button, "field 'yesButton'"), R.id.data_agreement_agree_button, "field 'yesButton'", Button.class);
        target.dataAgreementTextView = Utils.castView(Utils.findRequiredView(source, R.id.data_agreement_text, "field 'dataAgreementTextView'"), R.id.data_agreement_text, "field 'dataAgreementTextView'", AppCompatTextView.class);
    }

    /**
     * Both target fields keep their views, and onAgreeClicked can still use yesButton's parent
     * state.
     */
    @Override
    public void unbind() {
        // nothing to release
    }
}
