/*
 * Adds a "buy now" button at the bottom center of the image slider and shows the first ad of the
 * list given to setAds. The button appears only when that ad has a SKU. Tapping it broadcasts an
 * AD_SLIDER_USER_DID_SELECT_AD intent that carries the ad. The button is hidden again whenever a
 * slide animation starts.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.AdInfo;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

public class AdAutoSlider extends ImageAutoSlider {

    /**
     * Action of the broadcast sent on a buy tap; receivers read the ad from the
     * AD_SLIDER_AD_INFO_KEY extra.
     */
    public static final String AD_SLIDER_USER_DID_SELECT_AD = "AD_SLIDER_USER_DID_SELECT_AD";
    public static final String AD_SLIDER_AD_INFO_KEY = "AD_SLIDER_AD_INFO_KEY";
    List<AdInfo> mAds;
    Button mBuyButton;


    public AdAutoSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBuyButton = new Button(new ContextThemeWrapper(context, R.style.WhiteBoldButtonText), attrs, 0);
        mBuyButton.setBackgroundResource(R.drawable.button_orange_gradient_selector);
        mBuyButton.setText(LocalizationManager.getString(R.string.customer_display_ads_buy_now));
        mBuyButton.setVisibility(GONE);

        // Converts the dp sizes to pixels: at density 2.0 the minimum height is 80 px, the minimum
        // width 400 px and the top margin 40 px.
        float scale = getContext().getResources().getDisplayMetrics().density;
        int buttonHeight = (int)(40 * scale);
        int buttonWidth =  (int)(200 * scale);
        mBuyButton.setMinHeight(buttonHeight);
        mBuyButton.setMinWidth(buttonWidth);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The bottom margin reuses the button height, which lifts the button one button-height
        // above the slider's bottom edge.
        params.bottomMargin = buttonHeight;
        params.topMargin = (int)(20 * scale);
        mBuyButton.setLayoutParams(params);
        mBuyButton.setClickable(true);
        addView(mBuyButton);
    }

    public void setAds(List<AdInfo> ads) {
        mAds = ads;
        // An empty list hides the button but leaves the current slides as they are, since
        // setSlides is not called.
        if (ads.isEmpty()) {
            mBuyButton.setVisibility(GONE);
        } else {
            final AdInfo ad = ads.get(0);
            String adSku = ad.getAdSku();

            // With no ad URL the array stays null and is passed on unchanged to toSlides.
            String[] imgUrls = null;
            String adUrl = ad.getAdUrl();
            if (!TextUtils.isEmpty(adUrl)) {
                imgUrls = new String[]{adUrl};
            }

            setSlides(toSlides(imgUrls));

            // The button is shown only when the ad has a SKU; otherwise it is hidden.
            if (!TextUtils.isEmpty(adSku)) {
                mBuyButton.setVisibility(VISIBLE);
                mBuyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling the button for 2000 ms ignores repeat taps, so one tap sends
                        // one broadcast; the Handler posts to the looper of the thread handling
                        // the click.
                        mBuyButton.setEnabled(false);
                        Intent intent = new Intent(AD_SLIDER_USER_DID_SELECT_AD);
                        intent.putExtra(AD_SLIDER_AD_INFO_KEY, ad);
                        BroadcastManager.sendBroadcast(intent);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBuyButton.setEnabled(true);
                            }
                        }, 2000);
                    }
                });
                // Raised in z-order so slide views added after the button do not draw over it.
                mBuyButton.bringToFront();
                mBuyButton.invalidate();
            } else {
                mBuyButton.setVisibility(GONE);
            }
        }
    }

    /**
     * Hides the button as soon as slides start moving; only a later setAds call with a SKU shows
     * it again.
     */
    @Override
    protected void onSlideAnimationStart() {
        mBuyButton.setVisibility(GONE);
    }
}
