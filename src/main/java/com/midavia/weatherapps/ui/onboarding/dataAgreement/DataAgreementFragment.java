/*
 * Shows the data agreement text with one button. The wording depends on whether an age check
 * answer is stored and whether the locale country counts as GDPR. Agreeing stores the time in
 * seconds under "data_agreement_date", which OnBoardActivity reads to skip onboarding, and gives
 * consent to OneSignal. It then routes by the static userType and entryPoint. Those values are set
 * by the factory methods and shared by every instance, so the last factory call wins.
 */
package com.midavia.weatherapps.ui.onboarding.dataAgreement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.midavia.weatherkitty.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.midavia.weatherapps.flow.consent.ConsentFlowFragments;
import com.midavia.weatherapps.flow.consent.ConsentFragment;
import com.midavia.weatherapps.flow.survey.SurveyFragmentFactory;
import com.midavia.weatherapps.MainActivity;
import com.midavia.weatherapps.utils.ApiArrayUtils;
import com.midavia.weatherapps.utils.AppSettings;

import java.util.Locale;

public class DataAgreementFragment extends Fragment {

    @BindView(com.midavia.weatherkitty.R.id.data_agreement_text)
    AppCompatTextView dataAgreementTextView;

    /**
     * The values go into static fields, not into the fragment arguments. They are therefore not
     * saved with fragment state, and a later call changes them for instances that already exist.
     */
    public static Fragment newInstance(int entryPointInt, int userTypeInt) {
        entryPoint = entryPointInt;
        userType = userTypeInt;

        return new DataAgreementFragment();
    }

    /**
     * -1 for both sends onAgreeClicked to its last branch, which just opens MainActivity.
     */
    public static DataAgreementFragment newDefaultInstance() {
        entryPoint = -1;
        userType = -1;
        return new DataAgreementFragment();
    }

    /**
     * -1 is also what a fresh process starts with, so a fragment recreated by the system without a
     * factory call takes the plain MainActivity branch.
     */
    private static int entryPoint = -1;
    private static int userType = -1;

    /**
     * Filled in onCreateView. onAgreeClicked relies on it, which holds because the button exists
     * only after the view is created.
     */
    private SharedPreferences preferences;
    @BindView(com.midavia.weatherkitty.R.id.data_agreement_agree_button)
    Button yesButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        //log init
        Bundle bundle = new Bundle();

        // log open
        FirebaseAnalytics.getInstance(requireActivity()).logEvent("an_ob_data_agreement_init", bundle);

        View view = inflater.inflate(com.midavia.weatherkitty.R.layout.screen_data_agreement, container, false);
        ButterKnife.bind(this, view);

        preferences = requireActivity().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
        String ageCheckValue = preferences.getString("age_check_value", "");
        // a stored age check answer marks a user who has seen the agreement before
        boolean hasAccepted = (!ageCheckValue.isEmpty() && !ageCheckValue.equalsIgnoreCase("not set"));
        // The country is the default locale's code, for example "DE". It can be empty when the
        // locale has no country.
        boolean isGDPR = ApiArrayUtils.isGdprCountry(Locale.getDefault().getCountry());

        dataAgreementTextView.setClickable(true);
        dataAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        dataAgreementTextView.setText(com.midavia.weatherkitty.R.string.data_agreement_text);
        // Returning user: the OK label, with update_gdpr or update text. New user: the agree
        // label, with gdpr or plain text. Either way the text set on the line above is replaced.
        if (hasAccepted) {
            yesButton.setText(com.midavia.weatherkitty.R.string.data_agreement_ok_button);
            if (isGDPR) {
                dataAgreementTextView.setText(com.midavia.weatherkitty.R.string.data_agreement_text_update_gdpr);
            } else {
                dataAgreementTextView.setText(com.midavia.weatherkitty.R.string.data_agreement_text_update);
            }
        } else {
            yesButton.setText(com.midavia.weatherkitty.R.string.data_agreement_agree_button);
            if (isGDPR) {
                dataAgreementTextView.setText(com.midavia.weatherkitty.R.string.data_agreement_text_gdpr);
            } else {
                dataAgreementTextView.setText(com.midavia.weatherkitty.R.string.data_agreement_text);
            }
        }

        yesButton.setOnClickListener(this::onAgreeClicked);

        return view;
    }


    public void onAgreeClicked(View view) {
        SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
        // Milliseconds divided by 1000 with integer division, so 1234567 ms is stored as "1234".
        sharedPreferencesEditor.putString("data_agreement_date", String.valueOf(System.currentTimeMillis() / 1000));
        sharedPreferencesEditor.apply();
        OneSignal.provideUserConsent(true);

        // None of these transactions goes on the back stack, because commitNow does not allow
        // that. Back then leaves OnBoardActivity, whose onBackPressed sees the stored date and
        // opens MainActivity.
        if (userType == 1) {
            if (!ApiArrayUtils.isRestrictedCountry(Locale.getDefault().getCountry())
                    && !AppSettings.hasConsent()) {

                // The same container id OnBoardActivity fills. commitNow applies the replacement
                // synchronously.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new ConsentFragment()).commitNow();

            } else {
                // The literal 1 here equals userType in this branch.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, ConsentFlowFragments.create(entryPoint, 1)).commitNow();
            }
        } else if (userType == 2) {
            // A type-2 user who already has consent continues in the consent flow. Otherwise that
            // user gets the survey.
            if (AppSettings.hasConsent()) {
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, ConsentFlowFragments.create(entryPoint, userType)).commitNow();
            } else {
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, SurveyFragmentFactory.create(entryPoint, userType)).commitNow();
            }
        } else {
            // just start the app
            requireActivity().finish();
            //start home activity
            Intent intent = new Intent(requireActivity(), MainActivity.class);
            // Any userType other than 1 or 2, including the default -1, ends up here.
            startActivity(intent);
        }
    }
}
