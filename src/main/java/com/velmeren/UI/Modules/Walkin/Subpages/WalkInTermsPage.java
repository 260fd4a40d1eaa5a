/*
 * Shows the walk-in's terms of service with accept and cancel buttons. The terms are rendered from
 * HTML and can be scrolled; a localized notice takes their place when none are set. Accept and
 * cancel are reported through the page's listener. The accept button's visibility may be set
 * before the view exists; it is stored and applied once the view is created.
 */
package com.velmeren.UI.Modules.Walkin.Subpages;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.R;
import com.velmeren.UI.Modules.Walkin.WalkInBasePageFragment;

public class WalkInTermsPage extends WalkInBasePageFragment {

    private Button mAcceptButton;
    private Button mCancelButton;
    private TextView mTermsTextView;
    /**
     * Defaults to true; it is read again in onViewCreated, so a value set earlier still takes
     * effect.
     */
    boolean mIsAcceptButtonVisible = true;

    public boolean isAcceptButtonVisible() {
        return mIsAcceptButtonVisible;
    }

    public void setAcceptButtonVisible(boolean acceptButtonVisible) {
        this.mIsAcceptButtonVisible = acceptButtonVisible;
        // Before the view exists only the flag is stored, because mAcceptButton has not been found
        // yet.
        if (this.getView() == null) {
            return;
        }

        // INVISIBLE, not GONE, so the button keeps its space and the layout does not shift.
        mAcceptButton.setVisibility(acceptButtonVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private View.OnClickListener mAcceptButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onAcceptTermsOfUseButtonPressed(WalkInTermsPage.this);
            }
        }
    };

    private View.OnClickListener mCancelButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onCancelButtonPressed(WalkInTermsPage.this);
            }
        }
    };

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walk_in_terms_page, container, false);
        mTermsTextView = (TextView) view.findViewById(R.id.termsTextView);
        mAcceptButton = (Button) view.findViewById(R.id.acceptButton);
        mCancelButton = (Button) view.findViewById(R.id.cancelButton);

        mAcceptButton.setOnClickListener(mAcceptButtonOnClickListener);
        mCancelButton.setOnClickListener(mCancelButtonOnClickListener);


        // A scrolling movement method lets long terms scroll inside the TextView.
        mTermsTextView.setMovementMethod(new ScrollingMovementMethod());

        DBWalkIn walkIn = getWalkIn();
        if (walkIn != null && !TextUtils.isEmpty(walkIn.termsOfService)) {
            // termsOfService is treated as HTML, so its markup is shown as styled text.
            Spanned termsSpanned = Html.fromHtml(walkIn.termsOfService);
            mTermsTextView.setText(termsSpanned);
        } else {
            mTermsTextView.setText(R.string.walkin_no_terms_of_use_specified);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies a visibility that was set before the view existed.
        this.setAcceptButtonVisible(mIsAcceptButtonVisible);
    }

    @Override
    public WalkInTermsPage.EventListener getListener() {
        return (WalkInTermsPage.EventListener) super.getListener();
    }

    public interface EventListener extends WalkInBasePageFragment.EventListener {
        void onAcceptTermsOfUseButtonPressed(WalkInTermsPage page);
    }
}
