/*
 * Decides where the app starts by reading "data_agreement_date" from the "user_settings"
 * preferences. On first run it also stores the display's width-to-height ratio in AppSettings. The
 * preferences field is filled in onCreate and read again in onBackPressed, so leaving the
 * agreement flow with Back still opens MainActivity once a date has been stored.
 */
package com.midavia.weatherapps.ui.onboarding;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import common.ErrorLogger;
import com.midavia.weatherapps.MainActivity;
import com.midavia.weatherapps.ui.onboarding.dataAgreement.DataAgreementFragment;
import com.midavia.weatherapps.utils.AppSettings;
import com.midavia.weatherkitty.R;

/**
 * Entry screen. A stored agreement timestamp sends the user straight to MainActivity. Otherwise
 * DataAgreementFragment is shown.
 */
public class OnBoardActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate, so onBackPressed depends on onCreate having run first.
     */
    SharedPreferences preferences;

    @Override
    public void onBackPressed() {
        // super runs first, so the activity may already be finishing. MainActivity is then started
        // only if an agreement date was stored, for example by
        // DataAgreementFragment.onAgreeClicked.
        super.onBackPressed();

        String userAgreement = preferences.getString("data_agreement_date", "");
        if (!userAgreement.isEmpty()) {
            finish();
            startActivity(new Intent(OnBoardActivity.this, MainActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("user_settings", MODE_PRIVATE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.on_board_activity);
        // A value of zero or less counts as not yet stored. For example, 1080x1920 stores 1080 /
        // 1920f = 0.5625. Without the float cast the division would give 0.
        if (AppSettings.getFloat("aspect_ratio") <= 0) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            AppSettings.putFloat(size.x / (float) size.y, "aspect_ratio");
        }

        try {
            String userAgreement = preferences.getString("data_agreement_date", "");
            if (!userAgreement.isEmpty()) {
                // data agreement already accepted
                startActivity(new Intent(OnBoardActivity.this, MainActivity.class));
                finish();
            } else {

                // The four animations are enter, exit, popEnter and popExit.
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                R.anim.popup_enter,
                                R.anim.popup_exit,
                                R.anim.popup_enter,
                                R.anim.popup_exit
                        )
                        .replace(R.id.container, DataAgreementFragment.newDefaultInstance())
                        .commit();

            }
        } catch (Exception exc) {
            // Any failure still opens MainActivity, so onboarding never blocks startup.
            ErrorLogger.logException(exc);
            startActivity(new Intent(OnBoardActivity.this, MainActivity.class));
            finish();
        }
    }
}
