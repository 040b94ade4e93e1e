/*
 * Dismisses the dialog, then asks the shared Purchases instance for the offerings again, handing
 * the answer to a new OfferingsLoadedListener for the same fragment, so a further failure shows
 * the error dialog again.
 */
package com.midavia.weatherapps.ui.onboarding.subscription;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.revenuecat.purchases.Purchases;

/** The error dialog's retry button: loads the offerings again. */
final class ErrorDialogListener implements SweetAlertDialog.OnSweetClickListener {
    private final SubscriptionFragment fragment;

    ErrorDialogListener(SubscriptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(SweetAlertDialog dialog) {
        dialog.dismiss();
        Purchases.getSharedInstance().getOfferings(new OfferingsLoadedListener(fragment));
    }
}
