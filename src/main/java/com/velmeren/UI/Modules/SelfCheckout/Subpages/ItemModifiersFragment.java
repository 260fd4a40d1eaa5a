/*
 * A form fragment that shows an ExpandableProductAttributesFormItem for one product service and
 * returns the attributes selected in it. setProductService must be called before onCreateView,
 * because the service is handed to the form item only while the view is built.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ExpandableProductAttributesFormItem;

import java.util.List;
import java.util.Map;

public class ItemModifiersFragment extends FormFragment {
    private DBProductService mProductService;
    private ExpandableProductAttributesFormItem mModifiersItem;

    public ItemModifiersFragment() {
        super();
    }

    public void setProductService(DBProductService productService) {
        mProductService = productService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_self_checkout_item_modifiers, container, false);
        // Keeps the form item so getValue can read from it; getValue needs the view to have been
        // created.
        mModifiersItem = (ExpandableProductAttributesFormItem) view.findViewById(R.id.product_modifiers_item);
        mModifiersItem.setProductService(mProductService);

        return view;
    }

    /**
     * Returns the form item's selection, keyed by attribute, each with a list of attribute-map
     * entries.
     */
    public Map<DBProductAttributes, List<DBProductAttributesMap>> getValue() {
        return mModifiersItem.getValue();
    }
}
