/*
 * Shows a form to set the quantity and price of one add-on product or service, then hands the
 * result to a listener. A caller first runs prepare, which sets the navigation buttons and title
 * and stores the service, employee, listener and picker item. onCreateView reads those fields to
 * seed the form, so prepare must come first. When the save button's handler calls
 * onAddonEditionDone, the current field values are packed into an ItemSelectionInfo and passed to
 * the AddonListener.
 */
package com.velmeren.UI.Modules.Booking;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.Specific.AddOnPickerItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class AddonAttributesFragment extends FormFragment {
    private AddonListener mAddonListener;
    private DBProductService mProductService;
    private DBEmployee mEmployee;
    private AddOnPickerItem mAddOnPickerItem;
    /**
     * Root view kept after the first inflation, so later onCreateView calls return it with the
     * values it already holds instead of rebuilding it and resetting them.
     */
    private View view;
    /**
     * Inclusive bounds for the quantity validator set in onCreateView.
     */
    private static final double MAX_PRODUCT_QUANTITY_TO_SELL = 9999;
    private static final double MIN_PRODUCT_QUANTITY_TO_SELL = 1;

    private QuantityFormItem mQuantityFormItem;
    private PriceFormItem mPriceFormItem;

    public AddonListener getAddonListener() {
        return mAddonListener;
    }

    public void setAddonListener(AddonListener addonListener) {
        this.mAddonListener = addonListener;
    }

    public AddOnPickerItem getAddOnPickerItem() {
        return mAddOnPickerItem;
    }

    public void setAddOnPickerItem(AddOnPickerItem addonTag) {
        this.mAddOnPickerItem = addonTag;
    }

    public QuantityFormItem getQuantityFormItem() { return mQuantityFormItem; }

    public PriceFormItem getPriceFormItem() { return mPriceFormItem; }

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    public void setEmployee(DBEmployee employee) {
        this.mEmployee = employee;
    }


    public DBProductService getProductService() {
        return mProductService;
    }

    public void setProductService(DBProductService mProductService) {
        this.mProductService = mProductService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view skips all the setup below, so values entered earlier are not
        // reset to the defaults.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_addon_attributes, container, false);

        mQuantityFormItem = view.findViewById(R.id.product_quantity);
        mPriceFormItem = view.findViewById(R.id.product_price);

        mQuantityFormItem.setFragmentManager(getFragmentManager());
        mPriceFormItem.setFragmentManager(getFragmentManager());

        // The form is looked up only when none is set yet.
        if (getForm() == null)
            setForm((Form)view.findViewById(R.id.form));

        // Setup runs with no form listener attached, and this fragment is attached again at the
        // end of the method.
        getForm().setListener(null);

        mQuantityFormItem.invalidateSettings();
        mPriceFormItem.invalidateSettings();

        String priceTitle = LocalizationManager.getString(R.string.product_price);

        // A missing price counts as 0. For a service, the employee's own price replaces it when a
        // DBEmployeeService record exists: a service priced 30 whose employee record has 35 starts
        // at 35.
        double price = mProductService.price == null ? 0.0 : mProductService.price;
        if (mProductService.isService) {
            DBEmployeeService mEmployeeService = DBEmployeeService.findBy(mProductService, mEmployee);
            if (mEmployeeService != null) {
                price = mEmployeeService.price;
            }
        }

        mPriceFormItem.setValue(price);
        mPriceFormItem.resetValidators();
        // Access permission checks on the price apply only when the service price may not be free.
        mPriceFormItem.setShouldValidateAccessPermissions(mProductService != null && !mProductService.priceCanBeFree);

        // Quantity starts at 1, the lowest allowed value.
        mQuantityFormItem.setValue(1);

        mQuantityFormItem.setTitle(LocalizationManager.getString(R.string.product_quantity_short));
        mPriceFormItem.setTitle(priceTitle);

        mQuantityFormItem.resetValidators();

        // Quantity must lie between 1 and 9999 and must also be nonzero.
        mQuantityFormItem.addValidator(new NumberValidator(
                MIN_PRODUCT_QUANTITY_TO_SELL,
                MAX_PRODUCT_QUANTITY_TO_SELL));

        mQuantityFormItem.addValidator(new NonZeroValidator());

        getForm().setListener(this);

        return this.view;
    }

    /**
     * Must run before the fragment's view is created, since onCreateView dereferences the stored
     * service. The caller supplies the save and close listeners, and the tag may be null.
     */
    public static void prepare(final AddonAttributesFragment addonAtibutesFragment,
                               final Context context,
                               final DBProductService service,
                               final DBEmployee employee,
                               final AddonListener listener,
                               final AddOnPickerItem tag,
                               final View.OnClickListener saveListener,
                               final View.OnClickListener closeListener) {

        FontRobotoMediumGlyphButton nextButton = new FontRobotoMediumGlyphButton(context, null, R.attr.ic_theme_navigationdonebutton_style);
        nextButton.setText(R.string.save);
        nextButton.setOnClickListener(saveListener);

        MaterialGlyphButton closeButton = new MaterialGlyphButton(context, null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(closeListener);

        addonAtibutesFragment.getNavigationItem().setLeftButton(closeButton);
        addonAtibutesFragment.getNavigationItem().setRightButton(nextButton);
        addonAtibutesFragment.getNavigationItem().setTitle(service.name);
        addonAtibutesFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        addonAtibutesFragment.setProductService(service);
        addonAtibutesFragment.setEmployee(employee);
        addonAtibutesFragment.setAddonListener(listener);
        addonAtibutesFragment.setAddOnPickerItem(tag);
    }


    /**
     * Does nothing without a listener. Quantity and price are read straight from the form items,
     * so this must be called after onCreateView has created them.
     */
    public void onAddonEditionDone(){
        if( mAddonListener == null ){
            return;
        }

        DBProductService service = getProductService();
        double quantity = getQuantityFormItem().getValue();
        double price = getPriceFormItem().getValue();

        ItemSelectionInfo selectionInfo = new ItemSelectionInfo(
                service,
                price,
                quantity);

        selectionInfo.setAddOnPickerItem( mAddOnPickerItem );

        mAddonListener.onAddonEditDone(selectionInfo);

    }

    /**
     * Receives the chosen service, price, quantity and picker item once editing is saved.
     */
    public interface AddonListener {
        void onAddonEditDone(ItemSelectionInfo addonItem);
    }

}
