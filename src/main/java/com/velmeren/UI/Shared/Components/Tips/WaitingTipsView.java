/*
 * Shows the payment method's picture while a tip is awaited, with two buttons: skip reports a tip
 * of 0.0 through onTipAmountSelected, and back calls onBackButtonClick. The picture is redrawn
 * whenever setPaymentMethod supplies a PaymentMethod.
 */
package com.velmeren.UI.Shared.Components.Tips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;

public class WaitingTipsView extends LinearLayout {
    public interface EventListener {
        void onBackButtonClick();

        void onTipAmountSelected(double tipAmount);
    }

    private EventListener mEventListener;
    private MaterialGlyphView mPaymentIconView;
    private ImageView mPaymentImageView;
    private FrameLayout mImageContainer;

    private PaymentMethod mPaymentMethod;

    public WaitingTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceInitialize(context);
    }

    private void instanceInitialize(Context context) {
        LayoutInflater.from(context).inflate(getLayoutResId(), this, true);

        mPaymentIconView = (MaterialGlyphView) findViewById(R.id.paymentIconView);
        mPaymentImageView = (ImageView) findViewById(R.id.paymentImageView);
        mImageContainer = (FrameLayout) findViewById(R.id.image_container);

        // The skip and back buttons are used without null checks, so the layout from
        // getLayoutResId must contain both.
        Button skipButton = (Button) findViewById(R.id.skipButton);
        skipButton.setOnClickListener(mSkipClickListener);

        MaterialGlyphView backButton = (MaterialGlyphView) findViewById(R.id.back_button);
        backButton.setOnClickListener(mBackClickListener);

        // With no payment method set yet this returns at once, keeping the layout's default
        // visibility.
        invalidateView();
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
        invalidateView();
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    public EventListener getmEventListener() {
        return mEventListener;

    }

    private void invalidateView() {
        if (mPaymentMethod == null) {
            return;
        }

        // An image resource takes priority: the icon is used only when there is no image, and a
        // method with neither hides the whole picture container.
        boolean useImage = mPaymentMethod.imageResourceId != null;
        boolean useIcon = mPaymentMethod.iconResourceId != null && !useImage;

        if (useIcon) {
            mPaymentIconView.setIcon(mPaymentMethod.iconResourceId, mPaymentMethod.getIconFontName());
        }

        if (useImage) {
            mPaymentImageView.setImageResource(mPaymentMethod.imageResourceId);
        }

        mPaymentImageView.setVisibility(useImage ? VISIBLE : GONE);
        mPaymentIconView.setVisibility(useIcon ? VISIBLE : GONE);
        mImageContainer.setVisibility(useImage || useIcon ? VISIBLE : GONE);
    }

    /**
     * Skipping is reported as a chosen tip of zero rather than as its own event.
     */
    private final OnClickListener mSkipClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mEventListener != null) {
                mEventListener.onTipAmountSelected(0.0);
            }
        }
    };

    private final OnClickListener mBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mEventListener != null) {
                mEventListener.onBackButtonClick();
            }
        }
    };

    /**
     * Subclasses can override this to inflate another layout in the constructor.
     */
    protected int getLayoutResId() {
        return R.layout.view_waiting_tips;
    }
}
