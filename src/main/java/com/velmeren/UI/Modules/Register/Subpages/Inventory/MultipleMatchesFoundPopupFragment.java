/*
 * Shows a popup listing search results that share one SKU or product code, so the user can pick
 * one. The results list and a message are set before the view is created and handed to a hosted
 * ItemSearchResultsFragment inside a NavigationFragment. Done asks that fragment for its selected
 * product, passes it to the listener and closes the popup. Cancel only closes it.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;

public class MultipleMatchesFoundPopupFragment extends PopupFragment {
    public interface EventListener {
        void onProductServiceSelected(DBProductService selectedProductService);
    }

    private ItemSearchResultsFragment mItemsFragment = new ItemSearchResultsFragment();
    /**
     * Starts as an empty list, so the results fragment receives an empty list rather than null
     * when setItems is never called.
     */
    private List<? extends SearchResultItem> mItems = new ArrayList<>();
    private EventListener mListener;
    private String mMessage;

    /**
     * The list is stored as given, not copied. It is read only in onCreateView, so it must be set
     * before the view is created.
     */
    public void setItems(List<? extends SearchResultItem> items) {
        this.mItems = items;
    }

    /**
     * Read only in onCreateView, where it is forwarded to the results fragment.
     */
    public void setMessage(String message) {
        this.mMessage = message;
    }

    @Override
    protected int getActiveFragmentUiVisibility() {
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.popup_search_results, container, false);
        final NavigationFragment navigationFragment = new NavigationFragment();

        FontRobotoMediumGlyphButton navCancelBtn = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        navCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultipleMatchesFoundPopupFragment.this.dismiss();
            }
        });

        FontRobotoMediumGlyphButton navDoneBtn = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        navDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButtonPressed();
            }
        });

        mItemsFragment.getNavigationItem().setTitle("Multiple items found with same sku or product code");
        mItemsFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        mItemsFragment.getNavigationItem().setLeftButton(navCancelBtn);
        mItemsFragment.getNavigationItem().setRightButton(navDoneBtn);

        navigationFragment.pushFragmentAnimated(mItemsFragment, false);

        // Items and message are handed to the hosted fragment after it is pushed onto the
        // navigation stack but before the transaction is committed.
        mItemsFragment.setSearchResultItems(mItems);

        mItemsFragment.setMessage(mMessage);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, navigationFragment)
                .commit();

        return rootView;
    }

    /**
     * The listener is called only when one is set and the results fragment reports a selection.
     * With nothing selected, Done simply closes the popup like Cancel.
     */
    private void doneButtonPressed() {
        DBProductService selectedProductService = mItemsFragment.getSelectedProduct();

        if (mListener != null && selectedProductService != null) {
            mListener.onProductServiceSelected(selectedProductService);
        }
        this.dismiss();
    }

    /**
     * Stored as given. A null listener makes Done only dismiss the popup.
     */
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Uses 0.6 of the height and 0.5 of the width, smaller than the matrix combinations popup.
     */
    @Override
    protected float getDisplayHeightPercent() {
        return 0.6f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.5f;
    }
}
