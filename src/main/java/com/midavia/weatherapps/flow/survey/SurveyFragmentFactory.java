/*
 * Makes the survey step: SurveyFragment reuses ConsentFragment's layout, buttons and
 * close-then-open-home sequence, and overrides only the question text and where the answer is
 * written.
 */
package com.midavia.weatherapps.flow.survey;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.midavia.weatherapps.flow.consent.ConsentFragment;
import com.midavia.weatherkitty.R;

/** The survey of the onboarding flow: one yes/no question, its answer stored as "survey_answer". */
public final class SurveyFragmentFactory {
    private SurveyFragmentFactory() {
    }

    /**
     * The arguments don't change the result; every call returns a new SurveyFragment.
     */
    public static Fragment create(int entryPoint, int userType) {
        return new SurveyFragment();
    }

    public static class SurveyFragment extends ConsentFragment {
        @Override
        protected int question() {
            return R.string.survey_question;
        }

        @Override
        protected void record(boolean yes) {
            // Writes "yes" or "no" into the private "user_settings" preferences; apply changes
            // memory at once and writes to disk in the background.
            requireActivity().getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit()
                    .putString("survey_answer", yes ? "yes" : "no").apply();
        }
    }
}
