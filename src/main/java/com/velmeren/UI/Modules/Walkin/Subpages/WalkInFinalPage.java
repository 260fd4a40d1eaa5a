/*
 * Shows the closing walk-in page with a thank-you image, a message and a finish button. The button
 * gets a rounded shape, tinted with the walk-in's button color when a walk-in exists. The message
 * falls back to a localized default when none is set. The page uses a fixed 5 second screen
 * timeout instead of the walk-in's setting.
 */
package com.velmeren.UI.Modules.Walkin.Subpages;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.R;
import com.velmeren.UI.Modules.Walkin.WalkInBasePageFragment;
import com.velmeren.UI.Shared.Components.OnSingleClickListener;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class WalkInFinalPage extends WalkInBasePageFragment {
    /**
     * Corner radius in pixels for the finish button's rounded background.
     */
    public static final int radius = 50;

    private NetworkImageView mThankYouImageView;
    private TextView mThankYouTextView;
    private Button mFinishButton;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walk_in_final_page, container, false);
        mThankYouImageView = (NetworkImageView) view.findViewById(R.id.thankYouImageView);
        mThankYouTextView = (TextView) view.findViewById(R.id.thankYouTextView);
        mFinishButton = (Button) view.findViewById(R.id.finishButton);

        // OnSingleClickListener wraps the finish action, so presses go through onSingleClick.
        mFinishButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (getListener() != null) {
                    getListener().onFinishButtonPressed(WalkInFinalPage.this);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.invalidateView();
    }

    // region UI methods
    private void invalidateView() {
        // Nothing can be drawn until the view exists.
        if (this.getView() == null) {
            return;
        }

        // RoundRectShape takes eight values, an x and y radius for each of the four corners, so
        // all corners use radius 50.
        float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(rr);
        // The rounded background is set before the walk-in check, so the button keeps its shape
        // even without a walk-in; only the color depends on it.
        mFinishButton.setBackground(shapeDrawable);

        DBWalkIn walkIn = getWalkIn();
        if (walkIn == null) {
            return;
        }

        shapeDrawable.getPaint().setColor(walkIn.getSafeButtonColor());

        if (walkIn.thankYouImageUrl != null) {
            mThankYouImageView.setImageUrl(walkIn.thankYouImageUrl, ImageLoadingManager.getImageLoader());
        }

        String thankYouPageContent = walkIn.getThankYouPageContent();
        String noContentSpecified = LocalizationManager.getString(R.string.walkin_no_final_page_content_specified);
        // Stored content counts as missing when it is empty or equals the localized no-content
        // text; both cases show the default message.
        if (TextUtils.isEmpty(walkIn.getThankYouPageContent()) ||
                thankYouPageContent.equals(noContentSpecified)) {
            thankYouPageContent = LocalizationManager.getString(R.string.walkin_final_page_default_content);
        }
        mThankYouTextView.setText(thankYouPageContent);
    }
    // endregion

    // region Getters/Setters
    @Override
    protected Long getScreenTimeOut() {
        // 5000 ms, whatever timeout the walk-in sets.
        return 5000L;
    }

    @Override
    public WalkInFinalPage.EventListener getListener() {
        return (WalkInFinalPage.EventListener) super.getListener();
    }

    public interface EventListener extends WalkInBasePageFragment.EventListener {
        void onFinishButtonPressed(WalkInFinalPage fragment);
    }

    // endregion


}
