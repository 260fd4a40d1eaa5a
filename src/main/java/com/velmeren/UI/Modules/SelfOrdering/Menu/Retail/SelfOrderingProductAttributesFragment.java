/*
 * Product details screen for retail self-ordering that adds an attribute picker to the base
 * details form. The order item's attributes are snapshotted in saveItemState and shown in the
 * picker by modelToForm. They are copied back from the picker in invalidateItemState and
 * formToModel, and restored from the snapshot by resetItemState. Products without attributes hide
 * the picker and show the product image instead, and any change in the picker triggers a total
 * recalculation.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Retail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ExpandableProductAttributesFormItem;

import java.util.List;
import java.util.Map;

public class SelfOrderingProductAttributesFragment extends BaseProductDetailsFragment
        implements ExpandableProductAttributesFormItem.EventListener {

    private ExpandableProductAttributesFormItem mAttributesItem;
    /**
     * Snapshot taken by saveItemState. It stays null until that runs, and resetItemState writes it
     * back as it is.
     */
    private Map<DBProductAttributes, List<DBProductAttributesMap>> mOriginalAttributes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mAttributesItem = view.findViewById(R.id.product_attributes_item);
        mAttributesItem.setListener(this);

        return view;
    }

    @Override
    protected boolean modelToForm() {
        if (!super.modelToForm()) {
            return false;
        }

        boolean hasAttributes = mProductService.hasAttributes();
        if (hasAttributes) {
            mAttributesItem.setProductService(mProductService);
            mAttributesItem.setValue(mOriginalAttributes);
        } else {
            showProductImage(mProductService);
        }

        // Hidden after setup, so the picker is visible only for products that have attributes.
        mAttributesItem.setHidden(!hasAttributes);

        return true;
    }

    @Override
    protected void saveItemState() {
        mOriginalAttributes = mOrderItem.getAttributes();
    }

    @Override
    protected void invalidateItemState() {
        super.invalidateItemState();

        // The null check covers calls made before onCreateView has looked up the picker.
        if (mAttributesItem != null && mProductService.hasAttributes()) {
            mOrderItem.setAttributes(mAttributesItem.getValue());
        }
    }

    @Override
    protected void resetItemState() {
        super.resetItemState();
        mOrderItem.setAttributes(mOriginalAttributes);
    }

    @Override
    public DBOrderItem formToModel() {
        DBOrderItem orderItem = super.formToModel();

        // Only a non-null result from the base form receives the picker's selection.
        if (orderItem != null && mAttributesItem != null && mProductService.hasAttributes()) {
            orderItem.setAttributes(mAttributesItem.getValue());
        }

        return orderItem;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_so_product_attributes;
    }

    // ExpandableProductAttributesFormItem.EventListener

    @Override
    public void onSelectionChanged() {
        invalidateTotal();
    }
}
