/*
 * Robolectric tests of the subscription paywall as the onboarding activity shows it, checking
 * prices, tile selection, purchase results, load errors and navigation. Most tests go through
 * open, which starts the onboarding activity, counts "remove-banner-ad" broadcasts in
 * bannerRemovals and pushes the paywall over the container's screen on the back stack. Some tests
 * arm Purchases.getSharedInstance() with setPurchase or failNextOfferings before the step that
 * reads it. Because the main looper only runs queued work when idle is called, each step that
 * commits a fragment or clicks is followed by idle before its results are checked. Stored flags
 * are read through OnBoardActivityTest.settings().
 */
package com.midavia.weatherapps.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.midavia.weatherapps.screens.source.EntrySource;
import com.midavia.weatherapps.screens.widget.WidgetFragment;
import com.midavia.weatherapps.ui.onboarding.dataAgreement.DataAgreementFragment;
import com.midavia.weatherapps.ui.onboarding.subscription.SubscriptionFragment;
import com.midavia.weatherkitty.R;
import com.revenuecat.purchases.Purchases;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionFragmentTest {
    /**
     * JUnit makes a new test instance for each test method, so host and bannerRemovals start empty
     * in every test.
     */
    private OnBoardActivity host;
    private int bannerRemovals;

    /** The paywall over the onboarding's agreement, as a screen of the flow opens it. */
    private SubscriptionFragment open(EntrySource source) {
        host = Robolectric.buildActivity(OnBoardActivity.class).setup().get();
        // Runs what the activity posted during setup so its first screen is in the container
        // before the paywall replaces it; closeGoesBackToTheScreenBelow relies on that screen
        // being a DataAgreementFragment.
        idle();
        // The receiver is registered before the paywall is added, so a banner-removal broadcast
        // sent at any point after opening is counted.
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bannerRemovals++;
            }
        }, new IntentFilter("remove-banner-ad"));
        // The 7 is the widget id that aPurchaseFromAWidgetOpensTheWidgetScreen expects back as
        // EXTRA_APPWIDGET_ID in the activity's result.
        SubscriptionFragment paywall = (SubscriptionFragment) SubscriptionFragment.newInstance(source, 7);
        // Adding to the back stack is what lets the close button return to the screen below.
        // commit only queues the transaction, which is why idle follows.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, paywall).addToBackStack(null).commit();
        idle();
        return paywall;
    }

    private static void idle() {
        // Runs every task on the main looper that is due now; without it, queued commits, clicks
        // and callbacks would not have taken effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private int tileColor(int id) {
        // Assumes the view's background is a GradientDrawable with a solid color, and reads that
        // color's default state.
        return ((GradientDrawable) host.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    private boolean setting(String key) {
        // A key that was never written reads as false.
        return OnBoardActivityTest.settings().getBoolean(key, false);
    }

    private static SweetAlertDialog alert() {
        // Fails with a ClassCastException if the latest dialog shown is not a SweetAlertDialog.
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithTheOfferingsAndTheYearSelected() {
        open(EntrySource.HOME);
        assertEquals("$1.99", text(R.id.month_price));
        assertEquals("$14.99", text(R.id.year_price));
        assertEquals("$29.99", text(R.id.lifetime_price));
        // 0xFFE65100 marks the selected tile and 0xFF424242 an unselected one, here and in
        // aTileShowsItsTexts.
        assertEquals(0xFFE65100, tileColor(R.id.year_bottom));
        assertEquals(0xFF424242, tileColor(R.id.month_bottom));
        assertEquals("14 days free, then $14.99/year", text(R.id.desc_textview));
        assertTrue(setting("subscription_shown"));
    }

    @Test
    public void aTileShowsItsTexts() {
        open(EntrySource.HOME);
        host.findViewById(R.id.month_container).performClick();
        assertEquals(0xFFE65100, tileColor(R.id.month_bottom));
        assertEquals(0xFF424242, tileColor(R.id.year_bottom));
        assertEquals("Start free trial", text(R.id.title_textview));
        assertEquals("3 days free, then $1.99/month", text(R.id.desc_textview));
        assertEquals("3 days free trial included", text(R.id.trial_time));

        host.findViewById(R.id.lifetime_container).performClick();
        assertEquals("Subscribe", text(R.id.title_textview));
        assertEquals("One-time purchase", text(R.id.trial_time));
        // A lifetime tile has no trial, so its description is hidden entirely.
        assertEquals(View.GONE, host.findViewById(R.id.desc_textview).getVisibility());
    }

    @Test
    public void subscribingUnpaidUnlocksNothing() {
        open(EntrySource.HOME);
        host.findViewById(R.id.subscribe_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog cannot be dismissed by the user while the purchase runs.
        assertFalse(shadowOf(progress).isCancelable());
        idle();
        assertFalse(progress.isShowing());
        // No newer dialog was shown, so an unpaid purchase brings up neither a success alert nor
        // an error.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, bannerRemovals);
        assertFalse(setting("purchased"));
    }

    @Test
    public void aPurchaseSetByTheTestUnlocksAndReports() throws Exception {
        open(EntrySource.HOME);
        Purchases.getSharedInstance().setPurchase("kitty_year");
        host.findViewById(R.id.subscribe_button).performClick();
        idle();
        FutureTask<Void> after = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so get() returns only after all
        // AsyncTask work queued before this task has finished, including the purchase reporting.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.matches("Logging event: name=purchase, .*item_id=kitty_year.*")));
        assertEquals(1, bannerRemovals);
        assertEquals("Success", alert().getTitleText());
        // The purchase is stored only once the success alert is confirmed, as the next steps show.
        assertFalse(setting("purchased"));
        alert().findViewById(R.id.confirm_button).performClick();
        idle();
        assertTrue(setting("purchased"));
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DataAgreementFragment);
    }

    @Test
    public void aPurchaseFromAWidgetOpensTheWidgetScreen() throws Exception {
        open(EntrySource.WIDGET);
        Purchases.getSharedInstance().setPurchase("kitty_month");
        host.findViewById(R.id.month_container).performClick();
        host.findViewById(R.id.subscribe_button).performClick();
        idle();
        alert().findViewById(R.id.confirm_button).performClick();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WidgetFragment);
        // When the paywall was opened from a widget, confirming the alert goes to the widget
        // screen instead, and no purchased flag is stored along the way.
        assertFalse(setting("purchased"));
        host.findViewById(R.id.widget_done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals(7, shadowOf(host).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void aFailedLoadOffersRetry() {
        // Armed before open, so the first offerings load fails.
        Purchases.getSharedInstance().failNextOfferings();
        open(EntrySource.HOME);
        assertEquals("Unable to load purchases", alert().getTitleText());
        assertEquals("", text(R.id.year_price));
        // The alert's cancel button is the retry action here.
        View retry = alert().findViewById(R.id.cancel_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        idle();
        assertEquals("$14.99", text(R.id.year_price));
    }

    @Test
    public void aTileTappedBeforeTheOfferingsCameShowsTheError() {
        host = Robolectric.buildActivity(OnBoardActivity.class).setup().get();
        idle();
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SubscriptionFragment.newInstance(EntrySource.THEME, 0)).commitNow();
        host.findViewById(R.id.month_container).performClick();
        assertEquals("Unable to load purchases", alert().getTitleText());
    }

    @Test
    public void closeGoesBackToTheScreenBelow() {
        open(EntrySource.HOME);
        host.findViewById(R.id.toolbar_close).performClick();
        idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DataAgreementFragment);
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void aTallScreenGetsTheLargeLayout() {
        assertTrue(open(EntrySource.HOME).getView() instanceof FrameLayout);
    }
}
