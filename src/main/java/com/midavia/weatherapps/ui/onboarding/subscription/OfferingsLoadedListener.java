/*
 * Answers a request for offerings. On success it stores the current offering's monthly, annual and
 * lifetime packages in the fragment, writes each tile's text and selects the year before
 * applySelectedPackage applies that choice. On failure it opens the fragment's error dialog. Both
 * paths first check that the fragment still has a view.
 */
package com.midavia.weatherapps.ui.onboarding.subscription;

import android.widget.TextView;

import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;

/**
 * Fills the paywall's three tiles from the current offering and selects the year, or shows the
 * error dialog when the offerings can't be loaded.
 */
final class OfferingsLoadedListener implements ReceiveOfferingsListener {
    private final SubscriptionFragment fragment;

    OfferingsLoadedListener(SubscriptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceived(Offerings offerings) {
        // Without a view the tile TextViews can't be written.
        if (fragment.getView() == null) {
            return; // closed before the offerings came
        }
        Offering offering = offerings.getCurrent();
        fragment.monthPackage = offering.getMonthly();
        fragment.yearPackage = offering.getAnnual();
        fragment.lifetimePackage = offering.getLifetime();
        showPrice(fragment.monthPriceTv, fragment.monthPackage);
        showPrice(fragment.yearPriceTv, fragment.yearPackage);
        showPrice(fragment.lifetimePriceTv, fragment.lifetimePackage);
        // The year is marked before applySelectedPackage runs, so it applies that choice.
        fragment.yearSelected = true;
        SubscriptionFragment.applySelectedPackage(fragment);
    }

    private static void showPrice(TextView priceView, Package offered) {
        // A package missing from the offering leaves its tile's text unchanged.
        if (offered != null) {
            priceView.setText(offered.getProduct().d());
        }
    }

    @Override
    public void onError(PurchasesError error) {
        // The same view check keeps the dialog off a paywall that has closed.
        if (fragment.getView() != null) {
            fragment.showErrorDialog();
        }
    }
}
