/*
 * Shows one or more waivers as HTML pages in a swipeable pager and collects a signature before
 * reporting agreement to the host. setWaiverInfo must be called before the view is created,
 * because onCreateView loads the waiver list into the pager through modelToForm and then sets the
 * arrow, title and counter state through updateItemsVisibility. Arrow taps and swipes both end in
 * updateItemsVisibility, which reads the pager's current index. The Agree button requires a
 * non-empty signature, but the signature view's own submit event skips that check and reports
 * agreement directly.
 */
package com.velmeren.UI.Shared.Waivers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velmeren.Helpers.FranposEntityType;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class WaiverFragment extends FormFragment implements SignatureView.EventListener {

    // View controls
    private TextView mTitleTextView;
    private TextView mCountTextView;
    private Button mCancelButton;
    private Button mDeclineButton;
    private Button mAgreeButton;
    private ViewPager mViewPager;
    private MaterialGlyphView mLeftButton;
    private MaterialGlyphView mRightButton;
    private SignatureView mSignatureView;

    // Other
    private WaiverInfo mWaiverInfo;
    /**
     * The list the pager shows. It stays null when no WaiverInfo was set, and then
     * updateItemsVisibility does nothing.
     */
    private List<WaiverInfo.WaiversData> mWaiversData;
    /**
     * Must be called before onCreateView. Setting it later does not refresh the form.
     */
    public void setWaiverInfo(WaiverInfo val) { mWaiverInfo = val; }

    /**
     * Decline and agree hand back the same WaiverInfo instance that was set; on agree its
     * signature has already been filled in.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onAgreeButtonClick(WaiverInfo waiverInfo);
        void onDeclineButtonClick(WaiverInfo waiverInfo);
        void onCancelButtonClick();
    }

    @Override
    public EventListener getListener() {
        // Casts whatever listener the base class holds, so a listener that does not implement this
        // interface throws ClassCastException here.
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_display_waivers, container, false);
        mTitleTextView = (TextView) v.findViewById(R.id.title_text_view);
        mCountTextView = (TextView) v.findViewById(R.id.count_text_view);
        mCancelButton = (Button) v.findViewById(R.id.cancel_Button);
        mDeclineButton = (Button) v.findViewById(R.id.decline_Button);
        mAgreeButton = (Button) v.findViewById(R.id.agree_Button);
        v.findViewById(R.id.signature_container);
        mSignatureView = (SignatureView) v.findViewById(R.id.signature_view);

        mViewPager = (ViewPager) v.findViewById(R.id.viewPager);
        mLeftButton = v.findViewById(R.id.accessoryViewLeft);
        mRightButton = v.findViewById(R.id.accessoryViewRight);

        // The signature view reports its own submit through onSignatureSubmitted on this fragment.
        mSignatureView.setListener(this);

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onCancelButtonClick();
                }
            }
        });

        mDeclineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onDeclineButtonClick(mWaiverInfo);
                }
            }
        });

        mAgreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mSignatureView == null) {
                    return;
                }

                // An empty signature only shows an error toast, and no listener is told.
                if (mSignatureView.isEmpty()) {
                    ICAlertDialog.toastError(R.string.tips_signature_empty_warning);
                } else {
                    // The signature is stored on the shared WaiverInfo before the listener
                    // receives it.
                    mWaiverInfo.setSignature(mSignatureView.getSignature());
                    if (getListener() != null) {
                        getListener().onAgreeButtonClick(mWaiverInfo);
                    }
                }
            }
        });

        mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int current = mViewPager.getCurrentItem();
                // Already on the first page, so there is nothing to move back to.
                if (current == 0) {
                    return;
                }
                mViewPager.setCurrentItem(current - 1);
                updateItemsVisibility();
            }
        });

        mRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int current = mViewPager.getCurrentItem();
                // With three waivers, index 2 is the last page, so the right arrow stops there.
                if (current == mWaiversData.size() - 1) {
                    return;
                }
                mViewPager.setCurrentItem(current + 1);
                updateItemsVisibility();
            }
        });

        // Swipes reach updateItemsVisibility through onPageSelected, so the arrows and counter
        // stay in step whether the user swipes or taps.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                updateItemsVisibility();
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // The order matters: the adapter and list must be set before updateItemsVisibility reads
        // the current item and the list size.
        modelToForm();
        updateItemsVisibility();

        return v;
    }

    private void modelToForm() {

        if (mWaiverInfo == null) {
            return;
        }

        mWaiversData = mWaiverInfo.getWaiversData();

        // For order items only the first waiver's title is shown, and it does not change while
        // paging. This assumes the list has at least one entry.
        if (mWaiverInfo.getEntityType() == FranposEntityType.OrderItems) {
            mTitleTextView.setText(mWaiversData.get(0).getTitle());
        }

        mViewPager.setAdapter(new termsViewPagerAdapter(getActivity(), mWaiversData));
    }

    /**
     * The left arrow shows past the first page and the right arrow before the last. For bookings
     * the title follows the current waiver and the counter is one-based, so index 1 of 3 shows
     * "2/3".
     */
    private void updateItemsVisibility () {
        if (mWaiverInfo == null || mWaiversData == null) {
            return;
        }
        int currentIndex = mViewPager.getCurrentItem();
        mLeftButton.setVisibility(currentIndex > 0 ? View.VISIBLE : View.GONE);
        mRightButton.setVisibility(currentIndex < mWaiversData.size()-1 ? View.VISIBLE : View.GONE);

        mCountTextView.setVisibility(mWaiverInfo.getEntityType() == FranposEntityType.Bookings ? View.VISIBLE : View.GONE);

        if (mWaiverInfo.getEntityType() == FranposEntityType.Bookings) {
            mTitleTextView.setText(mWaiversData.get(currentIndex).getTitle());
            mCountTextView.setText(String.format("%s/%s", currentIndex + 1, mWaiversData.size()));
        }
    }

    /**
     * Reports agreement with the signature passed in, without the empty check that the Agree
     * button applies.
     */
    @Override
    public void onSignatureSubmitted(String signatureBase64) {
        mWaiverInfo.setSignature(signatureBase64);

        if (getListener() != null) {
            getListener().onAgreeButtonClick(mWaiverInfo);
        }
    }

    /**
     * Builds one page per waiver by inflating a layout whose WebView renders that waiver's terms
     * as HTML.
     */
    public static class termsViewPagerAdapter extends PagerAdapter {

        private final LayoutInflater mLayoutInflater;
        private final List<WaiverInfo.WaiversData> mTerms;

        public termsViewPagerAdapter(Context context, List<WaiverInfo.WaiversData> terms) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTerms = terms;
        }

        @Override
        public int getCount() {
            return mTerms.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is identified by its own root view, which is the object instantiateItem
            // returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mLayoutInflater.inflate(R.layout.terms_layout, container, false);
            WebView webView = (WebView) view.findViewById(R.id.waiver_terms_web_view);
            // A position past the end of the list still gets a page added, but its WebView is left
            // blank.
            if (mTerms.size() > position) {
                webView.loadDataWithBaseURL(null, mTerms.get(position).getTerms(), "text/html", "utf-8", null);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added for this position.
            container.removeView((View) object);
        }
    }
}
