/*
 * Asks the user a yes/no age question. Both buttons go to saveAgeCheck, which passes a "no" to
 * AgeDeclineHandler or logs a Firebase event for "yes". It then stores the answer under
 * "age_check_value" in "user_settings", closes the host activity and opens MainActivity.
 * DataAgreementFragment later reads that stored answer to pick its wording.
 */
package com.midavia.weatherapps.ui.onboarding.agecheck;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.midavia.weatherapps.AgeDeclineHandler;
import com.midavia.weatherapps.MainActivity;
import com.midavia.weatherkitty.R;

public class AgeCheckFragment extends Fragment {

    /**
     * value is the literal "yes" or "no" from the button listeners. The check is case-insensitive.
     */
    private void saveAgeCheck(String value) {
        SharedPreferences preferences = requireActivity().getSharedPreferences("user_settings", Context.MODE_PRIVATE);

        if (value.equalsIgnoreCase("no")) {
            // requireActivity throws IllegalStateException when the fragment is not attached.
            requireActivity();
            AgeDeclineHandler.handleDecline();
        } else {
            // send to firebase analytics that yes was pressed.
            FirebaseAnalytics.getInstance(requireActivity()).logEvent("age_check_screen_yes", null);
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("age_check_value", value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();

        //close the onboarding activity
        requireActivity().finish();
        //start home activity
        Intent intent = new Intent(requireActivity(), MainActivity.class);
        // The fragment is still attached after finish(), so requireActivity works for building and
        // starting the intent.
        startActivity(intent);
    }

    @BindView(R.id.age_check_header)
    TextView ageCheckHeaderTextView;
    @BindView(R.id.age_check_no_button)
    Button noButton;
    @BindView(R.id.age_check_yes_button)
    Button yesButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.age_check_screen, container, false);
        // This fills the annotated fields, so it must run before the listeners are set on them.
        ButterKnife.bind(this, view);

        yesButton.setOnClickListener(v -> {
            saveAgeCheck("yes");
        });

        noButton.setOnClickListener(v -> {
            saveAgeCheck("no");
        });

        // log open
        FirebaseAnalytics.getInstance(requireActivity()).logEvent("age_check_screen", null);

        return view;
    }
}
