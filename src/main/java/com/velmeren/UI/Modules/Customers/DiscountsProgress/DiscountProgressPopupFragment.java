/*
 * Shows a popup, 60% of the display wide and 80% tall, that hosts a navigation fragment containing
 * a DiscountProgressFragment for one discount. setDiscount and setCustomerSales must be called
 * before the view is created. onCreateView titles the page with the discount name and adds a
 * cancel button that dismisses the popup. It then collects SKUs from the discount's applied
 * products and from the keys of the sales map, loads the matching products, and hands products and
 * sales to the inner fragment.
 */
package com.velmeren.UI.Modules.Customers.DiscountsProgress;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscountProgressPopupFragment extends PopupFragment {
    private DiscountProgressFragment mDiscountProgressFragment = new DiscountProgressFragment();
    private DBDiscount mDiscount;
    /**
     * setCustomerSales can store null here, so reads go through getCustomerSales, which replaces
     * null with an empty map.
     */
    private Map<String, Double> mCustomerSales = new HashMap<>();

    @Override
    protected int getActiveFragmentUiVisibility() {
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    public void setDiscount(DBDiscount discount) {
        mDiscount = discount;
    }

    public void setCustomerSales(Map<String, Double> customerSales) {
        mCustomerSales = customerSales;
    }

    private  Map<String, Double> getCustomerSales() {
        if (mCustomerSales == null) {
            mCustomerSales = new HashMap<>();
        }

        return mCustomerSales;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_discount_progress_popup, container, false);
        NavigationFragment navigationFragment = new NavigationFragment();

        // The button is built in code with the cancel-button theme attribute and becomes the inner
        // page's left navigation button.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // mDiscount is not kept across recreation, so a popup recreated without it is closed.
        if (mDiscount == null) {
            dismiss();
            return view;
        }
        // The localized discount_product_sales string serves as a format pattern, with the
        // discount name as its argument.
        mDiscountProgressFragment.getNavigationItem().setTitle(String.format(LocalizationManager.getString(R.string.discount_product_sales), mDiscount.getName()));
        mDiscountProgressFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mDiscountProgressFragment.getNavigationItem().setLeftButton(cancelButton);

        navigationFragment.pushFragmentAnimated(mDiscountProgressFragment, false);

        // Maps each applied product of the discount to its SKU.
        List<String> skuList = ListHelper.select(mDiscount.getAppliedProducts(), new ListHelper.ItemDelegate<DBDiscountAppliedToProductService, String>() {
            @Override
            public String getItem(DBDiscountAppliedToProductService item) {
                return item.productSku;
            }
        });

        // Appending the sales keys lets products the customer bought show up even when the
        // discount's applied products don't list them. A SKU found in both sources appears twice
        // in the array passed to findBySkuList.
        skuList.addAll(Arrays.asList(getCustomerSales().keySet().toArray(new String[0])));

        List<DBProductService> products = DBProductService.findBySkuList(skuList.toArray(new String[0]), "");

        mDiscountProgressFragment.setDiscountProducts(products);
        mDiscountProgressFragment.setCustomerSales(getCustomerSales());

        // The navigation fragment goes into navigation_container through the child fragment
        // manager, so it lives and dies with this popup.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.navigation_container, navigationFragment)
                .commit();

        return view;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.8f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.6f;
    }
}
