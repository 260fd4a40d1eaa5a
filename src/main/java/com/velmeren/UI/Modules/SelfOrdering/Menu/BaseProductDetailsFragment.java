/*
 * Lets the user set the quantity of one order item and see its running total, then either add it
 * or close without adding, with subclasses supplying the layout and saveItemState. setOrderItem
 * takes the order and product from the item and calls modelToForm, which fills the form only once
 * the view exists, and onViewCreated calls it again, so the setter may run before or after the
 * view is created. Each form change runs invalidateTotal, which writes the form quantity into the
 * shared item right away and shows its total plus any meal sides. Closing puts back the quantity
 * captured in modelToForm, while add-to-cart passes the fragment to the listener.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseProductDetailsFragment extends FormFragment implements View.OnClickListener {

    protected DBOrder mOrder;
    protected DBOrderItem mOrderItem;
    protected DBProductService mProductService;

    /**
     * Quantity the item had when the form was filled. resetItemState restores it when the screen
     * is closed without adding.
     */
    private double mOriginalQuantity;
    /**
     * When true, the quantity and total views are hidden, the button reads "add to meal", the
     * navigation title has no price and no navigation close button is placed; onCreateView reads
     * it, so it must be set before the view is created.
     */
    private boolean mIsMealSideSelection;

    private Button mAddToCartButton;

    private NetworkImageView mProductImageView;
    private View mProductImageContainer;
    private TextView mImageOverlay;
    private Button mCloseButton;
    private TextView mProductNameTextView;

    protected TextView mTotalTextView;
    protected QuantityFormItem mProductQuantityItem;

    public interface EventListener extends ICFragment.EventListener {
        void onCloseButtonClick();
        void onAddToCart(BaseProductDetailsFragment fragment);
    }

    abstract protected int getLayoutId();
    /**
     * Called by modelToForm just before the original quantity is captured, so subclasses can keep
     * their own state to restore.
     */
    abstract protected void saveItemState();

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;
        // A null item also clears the order and product, which makes modelToForm return false.
        mOrder = mOrderItem != null ? mOrderItem.getOrder() : null;
        mProductService = mOrderItem != null ? mOrderItem.getProductService() : null;
        // Does nothing until the view exists; onViewCreated repeats the call, so whichever of the
        // two runs last fills the form.
        modelToForm();
    }

    public void setIsMealSideSelection(boolean isMealSideSelection) {
        mIsMealSideSelection = isMealSideSelection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        mCloseButton = view.findViewById(R.id.close_button);
        mProductNameTextView = view.findViewById(R.id.product_name);
        mProductQuantityItem = view.findViewById(R.id.product_quantity);
        mTotalTextView = view.findViewById(R.id.product_total);
        mAddToCartButton = view.findViewById(R.id.add_to_cart_button);
        mProductImageContainer = view.findViewById(R.id.product_image_container);
        mProductImageView = view.findViewById(R.id.product_image_view);
        mImageOverlay = view.findViewById(R.id.image_text_overlay);

        // The title item should not be shown now
        mCloseButton.setVisibility(View.GONE);
        mProductNameTextView.setVisibility(View.GONE);

        View line = view.findViewById(R.id.dividerLine);
        if (line != null) {
            line.setVisibility(View.GONE);
        }

        mAddToCartButton.setOnClickListener(this);

        // The quantity control's lower bound is 1.
        mProductQuantityItem.setMinValue(1);

        // Built in code and placed in the navigation bar's left slot; its click notifies the
        // listener and then restores the opening quantity, and with no listener it does nothing,
        // so nothing is reset either.
        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListener listener = getListener();
                if(listener == null) { return; }

                listener.onCloseButtonClick();
                resetItemState();
            }
        });

        if (!mIsMealSideSelection) {
            getNavigationItem().setLeftButton(closeButton);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        modelToForm();
    }

    protected boolean modelToForm() {
        // Returns false and changes nothing until the view, order, item and product are all
        // present.
        if(getView() == null || mOrder == null || mOrderItem == null || mProductService == null) { return false; }

        saveItemState();
        // invalidateItemState writes each form change straight into the item, so this value is the
        // only record of the quantity before editing.
        mOriginalQuantity = mOrderItem.quantity;

        // An item already in the order's items is being edited and gets "apply"; a new one gets
        // "add to cart".
        String defaultTitle = LocalizationManager.getString(mOrder.getItems().contains(mOrderItem) ? R.string.app_general_apply : R.string.check_in_add_to_cart);
        String title = mIsMealSideSelection ? LocalizationManager.getString(R.string.self_ordering_add_to_meal) : defaultTitle ;

        mAddToCartButton.setText(title);
        mProductQuantityItem.setValue(mOrderItem.quantity);

        mProductQuantityItem.setVisibility(mIsMealSideSelection ? View.INVISIBLE : View.VISIBLE);
        mTotalTextView.setVisibility(mIsMealSideSelection ? View.INVISIBLE : View.VISIBLE);

        if (mIsMealSideSelection) {
            getNavigationItem().setTitle(mOrderItem.getDisplayName());
        } else {
            // Gives, for example, "Burger @ " followed by the item's price formatted by
            // Money.formatCurrency.
            getNavigationItem().setTitle(String.format("%s @ %s", mOrderItem.getDisplayName(), Money.formatCurrency(mOrderItem.price)));
        }

        invalidateTotal();

        return true;
    }

    protected void showProductImage(final DBProductService s) {
        mProductImageContainer.setVisibility(View.VISIBLE);
        // Resets the image before a new source is chosen.
        mProductImageView.setImageUrl(null, null);

        // Prefer the e-commerce image, fall back to the regular image
        String ecommerceImage = s.ecommerceImageUrl != null ? s.ecommerceImageUrl : s.imageUrl;

        // With neither URL set, the image view is hidden and the product name is shown as overlay
        // text.
        if (ecommerceImage != null) {
            ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
            mProductImageView.setImageUrl(ecommerceImage, imageLoader);
            mProductImageView.setVisibility(View.VISIBLE);
            mImageOverlay.setText(null);
        } else {
            mProductImageView.setVisibility(View.GONE);
            mImageOverlay.setText(s.name);
        }
    }

    public void invalidateTotal() {
        if (mOrderItem == null) {
            return;
        }

        // Copies the form quantity into the item first, so the recalculated total matches what is
        // on screen.
        invalidateItemState();

        mOrderItem.recalculateTotal(true);

        // Sides are found in the order by the meal's group number; a non-meal gets an empty list,
        // so its sides total is 0.
        List<DBOrderItem> mealSides = mOrderItem.isMeal ? mOrder.getMealSidesItems(mOrderItem.mealGroupNumber) : new ArrayList<DBOrderItem>();

        double mealSidesTotal = ListHelper.sumDouble(mealSides, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem item) {
                // A side whose total is 0 is recalculated before summing.
                if (item.total == 0) {
                    item.recalculateTotal(true);
                }

                return item.total;
            }
        });

        // For example, a meal with visible total 8.50 and sides of 2.00 and 1.50 shows 12.00.
        double total = mOrderItem.getVisibleTotal() + mealSidesTotal;

        mTotalTextView.setText(String.format("%s %s", LocalizationManager.getString(R.string.self_ordering_order_total), Money.formatCurrency(total)));
    }

    /**
     * Called on every total refresh; mOriginalQuantity keeps the quantity the screen opened with.
     */
    protected void invalidateItemState() {
        // The item changes before the user confirms; only resetItemState undoes it.
        mOrderItem.quantity = mProductQuantityItem.getValue();
    }

    protected void resetItemState() {
        // Restores the quantity captured when the form was filled and recalculates the item's
        // total.
        mOrderItem.quantity = mOriginalQuantity;
        mOrderItem.recalculateTotal();
    }

    public DBOrderItem formToModel() {
        // Returns the same item instance it edited, with the form's quantity written into it.
        mOrderItem.quantity = mProductQuantityItem.getValue();
        return mOrderItem;
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object oldValue) {
        invalidateTotal();
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    @Override
    public void onClick(View v) {
        EventListener listener = getListener();
        // Without a listener, clicks are ignored and no quantity is restored.
        if(listener == null) { return; }

        // The listener is notified before the quantity is restored.
        if(v == mCloseButton) {
            listener.onCloseButtonClick();
            resetItemState();
        }

        if(v == mAddToCartButton) {
            listener.onAddToCart(this);
        }
    }
}
