/*
 * Runs the idle start page of the customer display: a background image with a logo, and an
 * auto-sliding carousel of display images and current promotion images. invalidateView rebuilds
 * both from the current DBCustomerDisplay and DBAdvertisements records. It runs when the view is
 * created and again whenever a data-changed broadcast for company, display or advertisement
 * records arrives while broadcasts are observed. If any slide has an image URL, the slider is
 * shown and the background hidden; otherwise the background image or placeholder is shown.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.ImageAutoSlider;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DisplayStartFragment extends ICFragment {

    /**
     * Redraws the page whenever one of the observed data-change events arrives.
     */
    private BroadcastReceiver mDataDidChangeReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            invalidateView();
        }
    };

    private View mLogoView;
    private NetworkImageView mBackgroundNetworkImageView;
    private ImageAutoSlider mImageSlider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_start_page, container, false);

        mLogoView = view.findViewById(R.id.logo_image_view);
        mBackgroundNetworkImageView = (NetworkImageView) view.findViewById(R.id.background_image_view);
        mImageSlider = (ImageAutoSlider) view.findViewById(R.id.imageSlider);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    /*
     * Observe broadcasts
     */

    @Override
    protected void observeBroadcasts(boolean active) {
        super.observeBroadcasts(active);

        // Registration follows the base class's active flag; the three event names cover company,
        // display and advertisement records.
        BroadcastManager.observeBroadcasts(active, mDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomerDisplay.class),
                SyncableEntity.getDataDidChangeEventName(DBAdvertisements.class)
        );
    }

    /*
     * Display settings
     */

    private void invalidateView() {
        // The background goes first because setupSlideShow then overrides the background view's
        // visibility and clears its bitmap when slides exist.
        setupBackgroundImage();
        setupSlideShow();
    }

    private void setupBackgroundImage() {
        DBCustomerDisplay display = DBCustomerDisplay.currentDisplay();

        // With no display record the page is left as it is.
        if (display == null) {
            return;
        }

        if (!TextUtils.isEmpty((display.backgroundImageUrl))) {
            ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
            // This extra request only hides the logo once a bitmap arrives, possibly at once from
            // cache; the NetworkImageView itself shows the image. A load error leaves the logo
            // showing.
            imageLoader.get(display.backgroundImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        mLogoView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            mBackgroundNetworkImageView.setImageUrl(display.backgroundImageUrl, imageLoader);
        } else {
            // An empty URL shows the logo over the placeholder background.
            mLogoView.setVisibility(View.VISIBLE);
            mBackgroundNetworkImageView.setDefaultImageResId(R.drawable.customer_display_placeholder_background);
        }
    }

    private void setupSlideShow() {
        DBCustomerDisplay display = DBCustomerDisplay.currentDisplay();

        if (display == null) {
            return;
        }

        List<String> slideImageUrls = new ArrayList<>();
        // The background URL is also the first slide, so a display with only a background URL
        // still gets one slide, and the slider replaces the background view.
        slideImageUrls.add(display.backgroundImageUrl);
        slideImageUrls.add(display.slideImageUrl1);
        slideImageUrls.add(display.slideImageUrl2);
        slideImageUrls.add(display.slideImageUrl3);

        // toSlides may return null; an empty list takes its place so promotion slides can be
        // appended.
        List<ImageAutoSlider.Slide> slides = ImageAutoSlider.toSlides(slideImageUrls.toArray(new String[0]));
        if (slides == null) {
            slides = new ArrayList<>();
        }

        // Each current promotion adds three slides, one per image; empty ones are removed below.
        for (DBAdvertisements promo : DBAdvertisements.currentPromoCampaigns()) {
            slides.add(new PromoCampaignSlide(promo, promo.slideImageUrl1));
            slides.add(new PromoCampaignSlide(promo, promo.slideImageUrl2));
            slides.add(new PromoCampaignSlide(promo, promo.slideImageUrl3));
        }

        // Removes slides with an empty URL. For example, a display with a background and slide 2,
        // plus one promotion with only image 1, leaves 3 slides.
        slides = ListHelper.filter(slides, new ListHelper.ItemDelegate<ImageAutoSlider.Slide, Boolean>() {
            @Override
            public Boolean getItem(ImageAutoSlider.Slide item) {
                return !TextUtils.isEmpty(item.imageUrl);
            }
        });

        mImageSlider.setSlides(slides);
        // Exactly one of the background and the slider is visible.
        mBackgroundNetworkImageView.setVisibility(slides.isEmpty() ? View.VISIBLE : View.GONE);
        mImageSlider.setVisibility(slides.isEmpty() ? View.GONE : View.VISIBLE);

        if (!slides.isEmpty()) {
            // resume starts the cycling, and the hidden background drops its bitmap.
            mImageSlider.resume();
            mBackgroundNetworkImageView.setImageBitmap(null);
        }
    }

    @Override
    public void onDestroyView() {
        // The slides are released when the view goes away.
        if (mImageSlider != null) {
            mImageSlider.clearSlides();
        }

        super.onDestroyView();
    }

    /**
     * A promotion slide counts as active only while its promotion is current, by
     * isActualForThisMoment. Two slides with the same URL from different promotions are not equal.
     */
    private static class PromoCampaignSlide extends ImageAutoSlider.Slide {
        private final DBAdvertisements mPromo;

        private PromoCampaignSlide(DBAdvertisements promo, String imageUrl) {
            super(imageUrl);
            this.mPromo = promo;
        }

        @Override
        public boolean isActive() {
            return mPromo.isActualForThisMoment();
        }

        @Override
        public boolean equals(Object obj) {
            // Equal only if the base slide matches and both slides belong to the same promotion.
            return super.equals(obj)
                    && (obj instanceof PromoCampaignSlide)
                    && Objects.equals(this.mPromo, ((PromoCampaignSlide) obj).mPromo);
        }
    }
}
