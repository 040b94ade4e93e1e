/*
 * Drives OnBoardActivity through its screens and checks the state each answer leaves in the
 * "user_settings" preferences, AppSettings consent and OneSignal consent. The helpers read those
 * preferences, assert that the activity finished and started the home activity, and place a given
 * fragment in the activity's container. Tests cover a fresh install, a stored agreement date, both
 * age-check answers, the German-locale update text, and agree routing by the fragment's arguments,
 * with consent left by one step deciding the route of the next.
 */
package com.midavia.weatherapps.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.midavia.weatherapps.flow.consent.ConsentFragment;
import com.midavia.weatherapps.flow.survey.SurveyFragmentFactory;
import com.midavia.weatherapps.ui.onboarding.agecheck.AgeCheckFragment;
import com.midavia.weatherapps.ui.onboarding.dataAgreement.DataAgreementFragment;
import com.midavia.weatherapps.utils.AppSettings;
import com.midavia.weatherkitty.R;
import com.onesignal.OneSignal;

import java.util.Locale;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnBoardActivityTest {
    /**
     * Compared with the class name of the started intent's component, not with a Class, so no
     * import of that activity is needed.
     */
    static final String HOME = "com.midavia.weatherapps.MainActivity";
    /**
     * The JVM-wide default locale is captured at construction and restored after each test,
     * because some tests change it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }

    /**
     * getNextStartedActivity consumes intents in start order, so any earlier started activity must
     * already have been read before this check.
     */
    static void assertWentHome(OnBoardActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(HOME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The main looper is idled so the activity's own startup work finishes before the given
     * fragment replaces the container. commitNow applies the change synchronously, so the
     * fragment's views can be found at once. The Supplier creates the fragment only after the
     * activity exists.
     */
    private static OnBoardActivity showing(Supplier<Fragment> fragment) {
        OnBoardActivity activity = Robolectric.buildActivity(OnBoardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment.get()).commitNow();
        return activity;
    }

    @Test
    public void freshInstallShowsTheAgreementAndAgreeGoesHome() {
        ActivityController<OnBoardActivity> controller = Robolectric.buildActivity(OnBoardActivity.class).setup();
        OnBoardActivity activity = controller.get();
        TextView text = activity.findViewById(R.id.data_agreement_text);
        TextView agree = activity.findViewById(R.id.data_agreement_agree_button);
        assertEquals("Agree", agree.getText().toString());
        assertTrue(text.getText().toString().startsWith("This app uses your location"));
        // A positive aspect_ratio is stored by the time setup returns.
        assertTrue(AppSettings.getFloat("aspect_ratio") > 0);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Clicking the second link span starts a VIEW intent; reading it here also clears it from
        // the queue, so the later home check sees the home intent.
        links[1].onClick(text);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        agree.performClick();
        // Agreeing stores a non-empty data_agreement_date.
        assertFalse(settings().getString("data_agreement_date", "").isEmpty());
        assertTrue(OneSignal.userProvidedPrivacyConsent());
        assertWentHome(activity);
        controller.pause().stop().destroy();
    }

    @Test
    public void startedAgainGoesStraightHomeAndBackGoesHomeOnceAgreed() {
        // A stored agreement date sends a new OnBoardActivity straight home.
        settings().edit().putString("data_agreement_date", "1700000000").commit();
        assertWentHome(Robolectric.buildActivity(OnBoardActivity.class).setup().get());

        // With everything cleared, the activity shows the agreement; the date is written only
        // after it starts, so back press must recheck the preference and go home.
        settings().edit().clear().commit();
        OnBoardActivity activity = Robolectric.buildActivity(OnBoardActivity.class).setup().get();
        settings().edit().putString("data_agreement_date", "1700000000").commit();
        activity.onBackPressed();
        assertWentHome(activity);
    }

    @Test
    public void ageCheckYesStoresItsAnswerAndGoesHome() {
        OnBoardActivity activity = showing(AgeCheckFragment::new);
        activity.findViewById(R.id.age_check_yes_button).performClick();
        assertEquals("yes", settings().getString("age_check_value", ""));
        assertWentHome(activity);
    }

    @Test
    public void ageCheckNoStoresItsAnswerWithdrawsConsentAndGoesHome() {
        // Consent is set first so the "no" answer can be seen to withdraw both kinds.
        AppSettings.setConsent(true);
        OneSignal.provideUserConsent(true);
        OnBoardActivity activity = showing(AgeCheckFragment::new);
        activity.findViewById(R.id.age_check_no_button).performClick();
        assertEquals("no", settings().getString("age_check_value", ""));
        assertFalse(AppSettings.hasConsent());
        assertFalse(OneSignal.userProvidedPrivacyConsent());
        assertWentHome(activity);
    }

    @Test
    public void returningGdprUserIsAskedToAcceptTheUpdate() {
        // German locale plus a stored age answer shows the update text with an OK button instead
        // of Agree.
        Locale.setDefault(Locale.GERMANY);
        settings().edit().putString("age_check_value", "yes").commit();
        OnBoardActivity activity = Robolectric.buildActivity(OnBoardActivity.class).setup().get();
        assertEquals("OK", ((TextView) activity.findViewById(R.id.data_agreement_agree_button)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.data_agreement_text)).getText().toString()
                .contains("updated our Terms of Use and Privacy Policy. Under the GDPR"));
    }

    @Test
    public void agreeRoutesByUserTypeAndConsent() {
        Locale.setDefault(Locale.US);
        // Arguments 0 and 1 lead agree to ConsentFragment, and yes there stores consent before
        // going home.
        OnBoardActivity activity = showing(() -> DataAgreementFragment.newInstance(0, 1));
        activity.findViewById(R.id.data_agreement_agree_button).performClick();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(ConsentFragment.class, shown.getClass());
        activity.findViewById(R.id.flow_yes_button).performClick();
        assertTrue(AppSettings.hasConsent());
        assertWentHome(activity);

        // Consent is still true from the yes tap above, so arguments 0 and 2 also show
        // ConsentFragment.
        activity = showing(() -> DataAgreementFragment.newInstance(0, 2));
        activity.findViewById(R.id.data_agreement_agree_button).performClick();
        assertEquals(ConsentFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());

        // With consent cleared, the same arguments route to the survey instead, so the order of
        // these steps matters.
        AppSettings.setConsent(false);
        activity = showing(() -> DataAgreementFragment.newInstance(0, 2));
        activity.findViewById(R.id.data_agreement_agree_button).performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof SurveyFragmentFactory.SurveyFragment);
        activity.findViewById(R.id.flow_no_button).performClick();
        // No on the survey stores "no" as survey_answer before going home.
        assertEquals("no", settings().getString("survey_answer", ""));
        assertWentHome(activity);
    }
}
