/*
 * Runs a paywall screen that offers month, year and lifetime RevenueCat packages. onCreateView
 * picks one of two layouts by screen aspect ratio and binds the views. onViewCreated caches string
 * resources, requests offerings, and wires the three plan cards and the subscribe button. Tapping
 * a card goes through selectPackage, which stores the package in selectedPackage, highlights that
 * card and fills the trial or one-time text; onSubscribeClicked then buys selectedPackage. After a
 * purchase, showPurchaseSuccess sends a local broadcast, shows a success dialog and routes by the
 * entry source, which lives in static fields that the newInstance factories set, so the latest
 * factory call applies to every instance.
 */
package com.midavia.weatherapps.ui.onboarding.subscription;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import shared.helpers.window.util.WindowStyler;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import common.ErrorLogger;
import com.midavia.weatherapps.screens.widget.WidgetFragment;
import com.midavia.weatherapps.screens.source.EntrySource;
import com.midavia.weatherapps.utils.ApiArrayUtils;
import com.midavia.weatherapps.utils.AppSettings;
import com.midavia.weatherkitty.R;

import java.util.Locale;

public class SubscriptionFragment extends Fragment {

    FirebaseAnalytics analytics;
    @BindView(value = R.id.toolbar_close) ImageView toolBarClose;
    @BindView(value = R.id.month_container) RelativeLayout monthContainer;
    @BindView(value = R.id.year_container) RelativeLayout yearContainer;
    @BindView(value = R.id.lifetime_container) RelativeLayout lifetimeContainer;
    @BindView(value = R.id.month_bottom) RelativeLayout monthBottom;
    @BindView(value = R.id.year_bottom) RelativeLayout yearBottom;
    @BindView(value = R.id.lifetime_bottom) RelativeLayout lifetimeBottom;
    @BindView(value = R.id.month_price) AppCompatTextView monthPriceTv;
    @BindView(value = R.id.year_price) AppCompatTextView yearPriceTv;
    @BindView(value = R.id.lifetime_price) AppCompatTextView lifetimePriceTv;
    @BindView(value = R.id.trial_time) AppCompatTextView trialTimeTv;
    @BindView(value = R.id.title_textview) AppCompatTextView titleTextview;
    @BindView(value = R.id.desc_textview) AppCompatTextView descriptionTextview;
    @BindView(value = R.id.subscribe_button) CardView subscribeButton;
    @BindView(value = R.id.icon_shuffle) AppCompatImageView shuffleIcon;
    @BindView(value = R.id.trial_container) LinearLayout trialLayout;
    @BindView(value = R.id.chose_subscription_tv) AppCompatTextView choseSubscriptionTv;
    @BindView(value = R.id.best_value_tv) AppCompatTextView bestValueTv;
    @BindView(value = R.id.most_popular_tv) AppCompatTextView mostPopularTv;
    @BindView(value = R.id.third) RelativeLayout thirdLayout;

    ProgressDialog progressDialog;

    /**
     * These stay null until something assigns them, and a tap on a card whose package is still
     * null shows the error dialog instead of selecting it.
     */
    Package yearPackage = null;
    Package lifetimePackage = null;
    Package monthPackage = null;
    private Package selectedPackage = null;
    /**
     * Read only by applySelectedPackage, which checks month first, then year, and falls back to
     * lifetime when none is true.
     */
    boolean monthSelected, yearSelected, lifetimeSelected;

    // Where the screen was opened from, used to decide where to go after a purchase
    private static EntrySource source = EntrySource.HOME;
    /**
     * Both default to -1 and are passed to WidgetFragment.newInstance when the source is WIDGET;
     * newInstance leaves secondaryId at whatever an earlier newInstanceWithExtra call stored.
     */
    private static int sourceId = -1;
    private static int secondaryId = -1;

    Context context;
    private String startTrialText;
    private String yearLabel;
    private String monthLabel;
    private String weekLabel;
    private String dayLabel;
    private String freeTrialText;
    private String freeTrialIncludedText;
    private String oneTimePurchaseText;
    private String subscribeText;
    private String loadErrorMessage;
    private String checkConnectionMessage;
    private String okText;
    private String retryText;
    int primaryColor;
    private String successTitle;
    private String unlockedMessage;

    /**
     * Writes the static fields rather than an arguments Bundle, so the values belong to the class
     * and the last call before a purchase decides the routing.
     */
    public static Fragment newInstance(EntrySource entrySource, int id) {
        source = entrySource;
        sourceId = id;
        return new SubscriptionFragment();
    }

    public static Fragment newInstanceWithExtra(EntrySource entrySource, int id, int id2) {

        source = entrySource;
        sourceId = id;
        secondaryId = id2;

        return new SubscriptionFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The context is kept for the whole lifetime of the fragment and is cast to
        // AppCompatActivity in several places, so the host must be one or a ClassCastException
        // follows.
        this.context = context;
        super.onAttach(context);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Display display = ((AppCompatActivity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Converts pixels to dp; for example, 1080x2340 px at density 2.75 gives about 392.7x850.9
        // dp, a ratio of 0.46, so the large layout is used, while 1080x1920 px at density 3.0
        // gives 360x640 dp, a ratio of 0.5625, so the standard layout is used.
        float dpWidth = size.x / context.getResources().getDisplayMetrics().density;
        float dpHeight = size.y / context.getResources().getDisplayMetrics().density;
        int ratio = ApiArrayUtils.ratio;

        float cmpRatio = dpWidth / dpHeight;

        // Taller screens (width/height below 0.55) get the large layout
        View view;
        if (cmpRatio>=0.55) {
            view = inflater.inflate(R.layout.activity_subscription, container, false);
        } else {
            view = inflater.inflate(R.layout.activity_subscription_large, container, false);
        }
        // Fills every @BindView field from the inflated view, and it must run here because
        // onViewCreated uses those fields right away.
        ButterKnife.bind(this,view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(context);

        // Caches each string once, so that selectPackage and the dialogs can format text without
        // looking the resources up again.
        startTrialText = requireContext().getString(R.string.start_free_trial);
        yearLabel = requireContext().getString(R.string.year);
        monthLabel = requireContext().getString(R.string.month);
        weekLabel = requireContext().getString(R.string.week);
        dayLabel = requireContext().getString(R.string.dayString);
        freeTrialText = requireContext().getString(R.string.free_trial_text);
        freeTrialIncludedText = requireContext().getString(R.string.free_trial_included);
        oneTimePurchaseText = requireContext().getString(R.string.one_time_purchase);
        subscribeText = requireContext().getString(R.string.subscribe);
        loadErrorMessage = getString(R.string.unable_load_purchase);
        checkConnectionMessage = requireContext().getString(R.string.check_internet_connection);
        okText = requireContext().getString(R.string.ok);
        retryText = requireContext().getString(R.string.retry);
        successTitle = requireContext().getString(R.string.success);
        unlockedMessage = requireContext().getString(R.string.evrything_unlocked);
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);

        toolBarClose.setOnClickListener(new CloseClickListener(this));

        monthContainer.setVisibility(View.VISIBLE);
        yearContainer.setVisibility(View.VISIBLE);
        lifetimeContainer.setVisibility(View.VISIBLE);


        // The request is asynchronous, so until its listener supplies the packages, a tap on any
        // card leads to the error dialog.
        Purchases.getSharedInstance().getOfferings(new OfferingsLoadedListener(this));

        monthContainer.setOnClickListener(view1 -> {
            selectPackage(monthBottom, monthPackage);
        });
        yearContainer.setOnClickListener(view12 -> {
            selectPackage(yearBottom, yearPackage);
        });
        lifetimeContainer.setOnClickListener(view13 -> {
            selectPackage(lifetimeBottom, lifetimePackage);
        });
        subscribeButton.setOnClickListener((this::onSubscribeClicked));

        // Set on every view creation, whether or not a purchase happens.
        AppSettings.setSubscriptionShown(true);
    }

    /**
     * The confirm button only dismisses the dialog, while the cancel button, labelled with the
     * retry text, is handed to a listener that holds this fragment. The buttons are looked up
     * after show() because the dialog builds its views when it is first shown, so an earlier
     * lookup would find nothing.
     */
    final void showErrorDialog() {
        Button confirmButton;
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE);
        dialog.setTitleText(loadErrorMessage);
        dialog.setContentText(checkConnectionMessage);
        dialog.setConfirmText(okText);
        dialog.setCancelText(retryText);

        dialog.setConfirmClickListener(sweetAlertDialog -> sweetAlertDialog.dismiss());

        dialog.setCancelClickListener(new ErrorDialogListener(this));

        dialog.show();

        GradientDrawable grad = new GradientDrawable();
        grad.setColor(primaryColor);
        grad.setCornerRadius(15);

        // Each button gets its own drawable, and confirm is dimmed to half opacity, which makes
        // retry the more prominent action.
        dialog.findViewById(R.id.cancel_button).setBackground(grad);


        GradientDrawable buttonGrad = new GradientDrawable();
        buttonGrad.setColor(primaryColor);
        buttonGrad.setCornerRadius(15);

        confirmButton = (Button) dialog.findViewById(R.id.confirm_button);
        confirmButton.setBackground(buttonGrad);
        confirmButton.setAlpha(0.5F);
    }

    /**
     * Resets all three bottoms to grey before highlighting the chosen one, so only one card ever
     * looks selected. An empty string from a() takes the one-time purchase branch and hides the
     * description; any other value is parsed as a trial length.
     */
    final void selectPackage(RelativeLayout bottomLayout, Package packageObj) {
        if (packageObj == null) {
            showErrorDialog();
            return;
        }
        selectedPackage = packageObj;
        monthBottom.setBackgroundResource(com.midavia.weatherkitty.R.drawable.dark_grey_bottom_round);
        yearBottom.setBackgroundResource(com.midavia.weatherkitty.R.drawable.dark_grey_bottom_round);
        lifetimeBottom.setBackgroundResource(com.midavia.weatherkitty.R.drawable.dark_grey_bottom_round);

        bottomLayout.setBackgroundResource(com.midavia.weatherkitty.R.drawable.subs_selected_bg);

        SkuDetails productDetailsHoldersYear = packageObj.getProduct();
        if (productDetailsHoldersYear.a().isEmpty()) {
            trialTimeTv.setText(oneTimePurchaseText);
            trialLayout.setVisibility(View.VISIBLE);
            titleTextview.setText(subscribeText);
            descriptionTextview.setVisibility(View.GONE);
        } else {
            // The price line is d(), a slash, and then the period from h() rendered with the year,
            // month and week labels.
            String price = productDetailsHoldersYear.d()
                    + "/"
                    + ApiArrayUtils.formatPeriod(productDetailsHoldersYear.h(), yearLabel, monthLabel, weekLabel);

            // Trial period such as "P3D", "P14D" or "P1W": the count between P and the unit letter
            int days = 0;
            // "P3D" gives 3 days, "P14D" 14 and "P1W" 7. The count must be a number or parseInt
            // throws. Any unit other than W counts as days.
            String trialPeriod = productDetailsHoldersYear.a();
            int count = Integer.parseInt(trialPeriod.substring(1, trialPeriod.length() - 1));
            String weekorday = trialPeriod.substring(trialPeriod.length() - 1);
            if (weekorday.equalsIgnoreCase("W")) {
                days = count * 7;
            } else {
                days = count;
            }
            // The day count is formatted with the default locale, and freeTrialText must take the
            // title first and the price second, so for "P14D" the title becomes 14 followed by
            // dayLabel.
            String title = String.format(Locale.getDefault(), "%d %s", days, dayLabel);
            String description = String.format(freeTrialText, title, price);
            titleTextview.setText(startTrialText);
            descriptionTextview.setText(description);
            trialTimeTv.setText(String.format(freeTrialIncludedText, title));
            trialLayout.setVisibility(View.VISIBLE);
            descriptionTextview.setVisibility(View.VISIBLE);
        }

    }

    /**
     * With no selection this shows the error dialog instead of starting a purchase.
     */
    public void onSubscribeClicked(View view) {
        if (selectedPackage != null) {
            // Indeterminate and not cancelable, so the user cannot dismiss it by back press or by
            // touching outside while the purchase runs.
            progressDialog = ProgressDialog.show(context, null, null, true, false);
            progressDialog.setContentView(com.midavia.weatherkitty.R.layout.progress);
            if (progressDialog.getWindow() != null) {
                WindowStyler.applyBackground(0, progressDialog.getWindow());
            }
            progressDialog.setContentView(com.midavia.weatherkitty.R.layout.progress);
            progressDialog.setCanceledOnTouchOutside(false);
            // The purchase result goes to a listener that holds this fragment.
            Purchases.getSharedInstance().purchasePackage((AppCompatActivity) context, selectedPackage, new PurchaseCompletedListener(this));
        } else {
            showErrorDialog();
        }
    }

    /**
     * Reapplies a choice with the priority month, then year, then lifetime; if the chosen package
     * is null, selectPackage shows the error dialog.
     */
    static void applySelectedPackage(SubscriptionFragment subscriptionFragment) {
        if (subscriptionFragment.monthSelected) {
            subscriptionFragment.selectPackage(subscriptionFragment.monthBottom, subscriptionFragment.monthPackage);
        } else if (subscriptionFragment.yearSelected) {
            subscriptionFragment.selectPackage(subscriptionFragment.yearBottom, subscriptionFragment.yearPackage);
        } else {
            subscriptionFragment.selectPackage(subscriptionFragment.lifetimeBottom, subscriptionFragment.lifetimePackage);
        }
    }

    /**
     * Runs PurchaseTask on AsyncTask's background executor, then tells local receivers to remove
     * the banner ad; a failure there is logged and does not stop the dialog. The dialog appears
     * only while the host activity is not finishing.
     */
    static void showPurchaseSuccess(SubscriptionFragment subscriptionFragment, com.android.billingclient.api.j purchaseInfo) {
        AsyncTask.execute(new PurchaseTask(subscriptionFragment, purchaseInfo));
        try {
            Intent intent = new Intent("remove-banner-ad");
            LocalBroadcastManager.getInstance(subscriptionFragment.context).sendBroadcast(intent);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        if (!((AppCompatActivity) subscriptionFragment.context).isFinishing()) {
            SweetAlertDialog successDialog = new SweetAlertDialog(subscriptionFragment.context, SweetAlertDialog.SUCCESS_TYPE);
            successDialog.setTitleText(subscriptionFragment.successTitle);
            successDialog.setContentText(subscriptionFragment.unlockedMessage);
            successDialog.setConfirmClickListener(sweetAlertDialog -> {
                sweetAlertDialog.dismiss();
                // Only these three sources record the purchase in AppSettings here and pop the
                // back stack; any exception from the pop is swallowed.
                if (source == EntrySource.HOME || source == EntrySource.THEME || source == EntrySource.ADDLOCATION) {
                    AppSettings.setPurchased(true);
                    try {
                        ((AppCompatActivity) subscriptionFragment.context).getSupportFragmentManager().popBackStack();
                    } catch (Exception ignored) {

                    }
                }
                // WIDGET swaps this fragment for a WidgetFragment built from the static ids, using
                // commitNow so the swap happens before the listener returns; any other source only
                // dismisses.
                if (source == EntrySource.WIDGET) {
                    if (!((AppCompatActivity) subscriptionFragment.context).isFinishing()) {
                        subscriptionFragment.getParentFragmentManager().beginTransaction().replace(R.id.container, WidgetFragment.newInstance(sourceId, secondaryId)).commitNow();
                    }
                }
            });
            successDialog.show();
        }
    }
}
