/*
 * Turns text typed or scanned into the search field into search requests for the host, and
 * restyles the field to match the sale state. An Enter key-down in the field runs searchItems.
 * That method passes non-empty text to the host's EventListener, then clears the field and focuses
 * it again for the next entry. setSaleState changes colors only once the view exists, and onResume
 * puts focus back in the field shortly after the fragment becomes visible.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Modules.SelfCheckout.SelfCheckoutFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class ProductsSearchFragment extends ICFragment {
    /**
     * Callback for the host. searchItems casts getListener() to this type, so whatever listener
     * the fragment is given must implement it.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onSearchTextEntered(String text);
    }

    private EditText mSearchEditText;
    private TextView mLabelText;
    /**
     * Captured when the view is created so that setSaleState can put back the layout's own field
     * background for states other than Started and InProgress.
     */
    private Drawable mOriginalEditTextBackground;
    private SelfCheckoutFragment.SaleState mSaleState = SelfCheckoutFragment.SaleState.Started;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfcheckout_products_search, container, false);

        mSearchEditText = (EditText) view.findViewById(R.id.searchEditText);
        mLabelText = (TextView) view.findViewById(R.id.labelText);

        mOriginalEditTextBackground = mSearchEditText.getBackground();

        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                receivedEditorAction(v, actionId, event);
                // Returning true consumes every editor action. That includes IME actions that
                // arrive with a null key event, which receivedEditorAction then ignores.
                return true;
            }
        });

        return view;
    }

    private void receivedEditorAction(TextView textview, int actionID, KeyEvent keyevent) {
        if (keyevent != null) {
            int keyCode = keyevent.getKeyCode();
            int action = keyevent.getAction();
            // Only the Enter key-down triggers a search, so one Enter press submits the text once
            // and the matching key-up is ignored.
            if( (keyCode == KeyEvent.KEYCODE_ENTER) && (action == KeyEvent.ACTION_DOWN)) {
                String scanResult = textview.getText().toString();
                searchItems(scanResult);
            }
        }
    }

    public void setSaleState(SelfCheckoutFragment.SaleState state) {
        // Styling needs the inflated views. Before the view exists only mSaleState is updated.
        if (getView() != null) {
            Drawable backgroundDrawable = new ColorDrawable(Color.WHITE);
            Drawable editTextDrawable = mOriginalEditTextBackground;
            int editTextColor = getResources().getColor(R.color.ic_theme_colored_text_color);
            int labelTextColor = getResources().getColor(R.color.ic_theme_colored_text_color);

            // Started and InProgress get the rounded shape background, a white field and a white
            // label. Any other state keeps the defaults set above: a white page, the field's
            // original background and themed text colors.
            switch (state) {
                case InProgress:
                case Started:
                    backgroundDrawable = getResources().getDrawable(R.drawable.shape_smartshelves_rect_rounded);
                    editTextDrawable = new ColorDrawable(Color.WHITE);
                    editTextColor = getResources().getColor(R.color.ic_theme_colored_text_color);
                    labelTextColor = Color.WHITE;
                    break;
            }

            mSearchEditText.setBackground(editTextDrawable);
            mSearchEditText.setTextColor(editTextColor);
            mSearchEditText.setHintTextColor(editTextColor);
            mLabelText.setTextColor(labelTextColor);

            getView().setBackground(backgroundDrawable);
        }

        mSaleState = state;
    }

    public void searchItems(String text) {
        // Empty text is not forwarded, but the field is still cleared and refocused either way, so
        // the next scan starts from an empty field.
        if (!TextUtils.isEmpty(text)) {
            ((EventListener) getListener()).onSearchTextEntered(text);
        }
        clearSearch();
        focusOnSearch();
    }

    public void focusOnSearch() {
        // The field is null until onCreateView has run, so early calls do nothing.
        if (mSearchEditText != null) {
            mSearchEditText.requestFocus();
            mSearchEditText.setActivated(true);
        }
    }

    public void clearSearch() {
        if (mSearchEditText != null) {
            mSearchEditText.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Handler is created on the main thread in onResume, so focusOnSearch runs on that
        // thread 300 ms later instead of right away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                focusOnSearch();
            }
        }, 300);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
