/*
 * Shows the attribute-and-modifier editor for an order item as a full-width popup. The child
 * editor sits inside a navigation fragment that is swapped into the popup's container. The
 * container-interface methods delegate to that editor, while the view setup adds cancel and save
 * buttons to the editor's navigation bar. The editor's control events are relayed to the outer
 * `ItemControlsListener`, with this popup given as the sender. Both child fragments are created in
 * the constructor, so `setOrderItem` can be called before the view exists.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class AttributesPopupFragment extends PopupFragment implements MenuItemAttributesContainer {

    /**
     * Created once per popup and reused each time the view is created.
     */
    private NavigationFragment mNavigationFragment;
    private AttributesWithModifiersFragment mAttributesWithModifiersFragment;
    private ItemControlsListener mItemControlsListener;

    public AttributesPopupFragment() {
        mNavigationFragment = new NavigationFragment();
        mAttributesWithModifiersFragment = new AttributesWithModifiersFragment();
    }

    @Override
    protected float getDisplayWidthPercent() {
        // Asks the base popup for 100% of the display width.
        return 1f;
    }

    @Override
    public void setItemControlsListener(ItemControlsListener listener) {
        mItemControlsListener = listener;
    }

    /**
     * May be null; each forwarding call checks it before use.
     */
    public ItemControlsListener getControlsListener() {
        return mItemControlsListener;
    }

    @Override
    public void setOrderItem(DBOrderItem orderItem) {
        // Goes straight to the child editor, which already exists from construction.
        mAttributesWithModifiersFragment.setOrderItem(orderItem);
    }

    @Override
    public void close() {
        dismiss();
    }

    @Override
    public void resetToInitialState() {
        mAttributesWithModifiersFragment.resetToInitialState();
    }

    @Override
    public RestaurantAttributesFragment getMenuItemAttributesForm() {
        return mAttributesWithModifiersFragment;
    }

    /**
     * The buttons are built each time the view is created and placed on the child's navigation
     * item before the child is shown. The base view must contain `R.id.container` for the
     * transaction at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        FontRobotoMediumGlyphButton saveButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the editor's edits before closing, so cancel leaves nothing applied.
                resetToInitialState();
                dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save does not close the popup; the outer listener decides what happens next.
                if (getControlsListener() != null) {
                    getControlsListener().onSaveButtonClicked(AttributesPopupFragment.this);
                }

            }
        });
        mAttributesWithModifiersFragment.getNavigationItem().setLeftButton(cancelButton);
        mAttributesWithModifiersFragment.getNavigationItem().setRightButton(saveButton);
        // Removes right padding so the save button sits flush with the edge.
        mAttributesWithModifiersFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        // Every callback from the editor is re-sent with this popup as sender instead of the
        // editor, so the outer listener always sees the container it registered with.
        mAttributesWithModifiersFragment.setListener(new ItemControlsListener() {
            @Override
            public void onSaveButtonClicked(MenuItemAttributesContainer sender) {
                if (getControlsListener() != null) {
                    getControlsListener().onSaveButtonClicked(AttributesPopupFragment.this);
                }
            }

            @Override
            public void onDeleteButtonClicked(MenuItemAttributesContainer sender) {
                if (getControlsListener() != null) {
                    getControlsListener().onDeleteButtonClicked(AttributesPopupFragment.this);
                }
            }

            @Override
            public void onViewRecipeButtonClicked(MenuItemAttributesContainer sender, String url) {
                if (getControlsListener() != null) {
                    getControlsListener().onViewRecipeButtonClicked(AttributesPopupFragment.this, url);
                }
            }

            @Override
            public void onDuplicateButtonClicked(MenuItemAttributesContainer sender) {
                if (getControlsListener() != null) {
                    getControlsListener().onDuplicateButtonClicked(AttributesPopupFragment.this);
                }
            }

            @Override
            public void onVoidButtonClicked(MenuItemAttributesContainer sender) {
                if (getControlsListener() != null) {
                    getControlsListener().onVoidButtonClicked(AttributesPopupFragment.this);
                }
            }

            @Override
            public void onDuplicateAndVoidOriginal(MenuItemAttributesContainer sender, DBOrderItem originalItem, DBOrderItem duplicatedItem) {
                if (getControlsListener() != null) {
                    getControlsListener().onDuplicateAndVoidOriginal(AttributesPopupFragment.this, originalItem, duplicatedItem);
                }
            }
        });
        // The editor becomes the navigation root without animation, then the navigation fragment
        // replaces the container's content; `commit()` runs asynchronously.
        mNavigationFragment.pushFragmentAnimated(mAttributesWithModifiersFragment, false);
        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commit();

        return view;
    }
}
