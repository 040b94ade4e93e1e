/*
 * Holds the view binding that ButterKnife.bind finds by its _ViewBinding name and builds for
 * SubscriptionFragment. Its constructor looks up each view by id in the inflated root, casts it to
 * the declared type and assigns it to the fragment's fields. findRequiredView fails if an id is
 * absent, so both the standard and the large layout must contain every id used here, including
 * trial_icon, lifetime_icon and first, which are only held in locals. castView fails when a view's
 * class does not match. unbind releases nothing, so the fragment's fields keep pointing at the
 * views after unbinding.
 */
package com.midavia.weatherapps.ui.onboarding.subscription;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.midavia.weatherkitty.R;

/**
 * Holds no state of its own, since every result is written straight into the fragment passed to
 * the constructor.
 */
public class SubscriptionFragment_ViewBinding implements Unbinder {
    /**
     * Must run on the UI thread against the view returned by inflate, before any fragment code
     * touches the bound fields.
     */
    @UiThread
    public SubscriptionFragment_ViewBinding(SubscriptionFragment subscriptionFragment, View view) {
        // The string argument names the field, and it appears in the exception raised when the id
        // is missing or the view has another type.
        subscriptionFragment.monthContainer = Utils.castView(Utils.findRequiredView(view, R.id.month_container, "field 'monthContainer'"), R.id.month_container, "field 'monthContainer'", RelativeLayout.class);
        subscriptionFragment.yearContainer = Utils.castView(Utils.findRequiredView(view, R.id.year_container, "field 'yearContainer'"), R.id.year_container, "field 'yearContainer'", RelativeLayout.class);
        subscriptionFragment.lifetimeContainer = Utils.castView(Utils.findRequiredView(view, R.id.lifetime_container, "field 'lifetimeContainer'"), R.id.lifetime_container, "field 'lifetimeContainer'", RelativeLayout.class);
        subscriptionFragment.monthBottom = Utils.castView(Utils.findRequiredView(view, R.id.month_bottom, "field 'monthBottom'"), R.id.month_bottom, "field 'monthBottom'", RelativeLayout.class);
        subscriptionFragment.yearBottom = Utils.castView(Utils.findRequiredView(view, R.id.year_bottom, "field 'yearBottom'"), R.id.year_bottom, "field 'yearBottom'", RelativeLayout.class);
        subscriptionFragment.lifetimeBottom = Utils.castView(Utils.findRequiredView(view, R.id.lifetime_bottom, "field 'lifetimeBottom'"), R.id.lifetime_bottom, "field 'lifetimeBottom'", RelativeLayout.class);
        subscriptionFragment.monthPriceTv = Utils.castView(Utils.findRequiredView(view, R.id.month_price, "field 'monthPriceTv'"), R.id.month_price, "field 'monthPriceTv'", AppCompatTextView.class);
        subscriptionFragment.yearPriceTv = Utils.castView(Utils.findRequiredView(view, R.id.year_price, "field 'yearPriceTv'"), R.id.year_price, "field 'yearPriceTv'", AppCompatTextView.class);
        subscriptionFragment.lifetimePriceTv = Utils.castView(Utils.findRequiredView(view, R.id.lifetime_price, "field 'lifetimePriceTv'"), R.id.lifetime_price, "field 'lifetimePriceTv'", AppCompatTextView.class);
        subscriptionFragment.trialTimeTv = Utils.castView(Utils.findRequiredView(view, R.id.trial_time, "field 'trialTimeTv'"), R.id.trial_time, "field 'trialTimeTv'", AppCompatTextView.class);
        subscriptionFragment.titleTextview = Utils.castView(Utils.findRequiredView(view, R.id.title_textview, "field 'titleTextview'"), R.id.title_textview, "field 'titleTextview'", AppCompatTextView.class);
        subscriptionFragment.descriptionTextview = Utils.castView(Utils.findRequiredView(view, R.id.desc_textview, "field 'descriptionTextview'"), R.id.desc_textview, "field 'descriptionTextview'", AppCompatTextView.class);
        // These two views are checked for presence and type, but they are not stored on the
        // fragment.
        View trialIconView = Utils.findRequiredView(view, R.id.trial_icon, "field 'trialIconTv'");
        AppCompatTextView trialIconTv = Utils.castView(trialIconView, R.id.trial_icon, "field 'trialIconTv'", AppCompatTextView.class);
        View lifetimeIconView = Utils.findRequiredView(view, R.id.lifetime_icon, "field 'lifetimeIconTv'");
        AppCompatTextView lifetimeIconTv = Utils.castView(lifetimeIconView, R.id.lifetime_icon, "field 'lifetimeIconTv'", AppCompatTextView.class);
        subscriptionFragment.toolBarClose = Utils.castView(Utils.findRequiredView(view, R.id.toolbar_close, "field 'toolBarClose'"), R.id.toolbar_close, "field 'toolBarClose'", ImageView.class);
        subscriptionFragment.shuffleIcon = Utils.castView(Utils.findRequiredView(view, R.id.icon_shuffle, "field 'shuffleIcon'"), R.id.icon_shuffle, "field 'shuffleIcon'", AppCompatImageView.class);
        subscriptionFragment.subscribeButton = Utils.castView(Utils.findRequiredView(view, R.id.subscribe_button, "field 'subscribeButton'"), R.id.subscribe_button, "field 'subscribeButton'", CardView.class);
        subscriptionFragment.trialLayout = Utils.castView(Utils.findRequiredView(view, R.id.trial_container, "field 'trialLayout'"), R.id.trial_container, "field 'trialLayout'", LinearLayout.class);
        // Lookup of first still requires the id in both layouts, even though only thirdLayout is
        // assigned to the fragment.
        RelativeLayout firstLayout = Utils.castView(Utils.findRequiredView(view, R.id.first, "field 'firstLayout'"), R.id.first, "field 'firstLayout'", RelativeLayout.class);
        subscriptionFragment.thirdLayout = Utils.castView(Utils.findRequiredView(view, R.id.third, "field 'thirdLayout'"), R.id.third, "field 'thirdLayout'", RelativeLayout.class);
        // The lookup is split into two steps here, but it behaves the same as the one-line lookups
        // above.
        View choseSubscriptionView = Utils.findRequiredView(view, R.id.chose_subscription_tv, "field 'choseSubscriptionTv'");
        subscriptionFragment.choseSubscriptionTv = Utils.castView(choseSubscriptionView, R.id.chose_subscription_tv, "field 'choseSubscriptionTv'", AppCompatTextView.class);
        subscriptionFragment.bestValueTv = Utils.castView(Utils.findRequiredView(view, R.id.best_value_tv, "field 'bestValueTv'"), R.id.best_value_tv, "field 'bestValueTv'", AppCompatTextView.class);
        subscriptionFragment.mostPopularTv = Utils.castView(Utils.findRequiredView(view, R.id.most_popular_tv, "field 'mostPopularTv'"), R.id.most_popular_tv, "field 'mostPopularTv'", AppCompatTextView.class);
    }

    /**
     * Leaves every field set, so the views stay referenced until the fragment itself is released.
     */
    @Override
    public void unbind() {
        // nothing to release
    }
}
