/*
 * Inflates a shared question layout, sets its text from question() and wires the yes and no
 * buttons to answer. answer stores the choice through record, closes the hosting activity and
 * starts MainActivity. question and record are the hooks a subclass overrides to ask something
 * else through the same screen and sequence.
 */
package com.midavia.weatherapps.flow.consent;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.midavia.weatherapps.MainActivity;
import com.midavia.weatherapps.utils.AppSettings;
import com.midavia.weatherkitty.R;

/**
 * A yes/no question of the onboarding flow, here the consent. The answer is stored, then the
 * onboarding closes and the home screen opens.
 */
public class ConsentFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flow_question, container, false);
        ((TextView) view.findViewById(R.id.flow_question_text)).setText(question());
        // Both buttons go through answer; only the boolean differs.
        view.findViewById(R.id.flow_yes_button).setOnClickListener(v -> answer(true));
        view.findViewById(R.id.flow_no_button).setOnClickListener(v -> answer(false));
        return view;
    }

    protected int question() {
        return R.string.consent_question;
    }

    protected void record(boolean yes) {
        AppSettings.setConsent(yes);
    }

    private void answer(boolean yes) {
        // The answer is stored before the screen is left, so MainActivity starts with it in place.
        record(yes);
        // finish only schedules the close, so the fragment is still attached and the startActivity
        // call below can still run.
        requireActivity().finish();
        startActivity(new Intent(requireActivity(), MainActivity.class));
    }
}
