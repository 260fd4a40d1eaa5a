/*
 * Wraps ItemModifiersFragment in a NavigationFragment popup titled with a localised "modifiers
 * for" prefix and the product name, with cancel and done buttons. Done validates the form; only
 * when validation passes does it report the product service and the chosen modifiers to the
 * listener and dismiss, and otherwise the popup stays open. setProductService must be called
 * before the view is created, because onCreateView reads the service's name and passes the service
 * to the child form.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;
import java.util.Map;

public class ItemModifiersPopupFragment extends PopupFragment {
    public interface EventListener {
        void onItemModifiersSelected(DBProductService orderService, Map<DBProductAttributes, List<DBProductAttributesMap>> modifiers);
    }

    private EventListener mListener;
    /**
     * Must be set before onCreateView, which reads its name for the title and hands it to the
     * child form.
     */
    private DBProductService mProductService;
    private NavigationFragment mNavigationFragment;
    private ItemModifiersFragment mItemModifiersFragment = new ItemModifiersFragment();

    public void setProductService(DBProductService productService) {
        this.mProductService = productService;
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
        View fragmentView = inflater.inflate(R.layout.fragment_selfcheckout_item_modifiers_popup, container, false);

        mNavigationFragment = new NavigationFragment();

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyButtonPressed();
            }
        });

        // The title is the localised prefix, a space, then the product name.
        mItemModifiersFragment.getNavigationItem().setTitle(LocalizationManager.getString(R.string.modifiers_for) + " " + mProductService.name);
        mItemModifiersFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mItemModifiersFragment.getNavigationItem().setLeftButton(cancelButton);
        mItemModifiersFragment.getNavigationItem().setRightButton(doneButton);

        mNavigationFragment.pushFragmentAnimated(mItemModifiersFragment, false);

        // Setting this after the push still works, because the child builds its view only when the
        // asynchronous transaction below commits, and it reads the service at that point.
        mItemModifiersFragment.setProductService(mProductService);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, mNavigationFragment)
                .commit();

        return fragmentView;
    }

    /**
     * Cancel only dismisses; this path is the only one that reports a selection.
     */
    private void applyButtonPressed() {
        if (mItemModifiersFragment.validateItemValues()) {
            if (mListener != null) {
                // The selection is read before dismiss, while the child form's view still exists.
                mListener.onItemModifiersSelected(mProductService, mItemModifiersFragment.getValue());
            }
            dismiss();
        }
    }
    public void setListener(EventListener listener) {
        try {
            mListener = listener;
        } catch (ClassCastException e){
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }
}
