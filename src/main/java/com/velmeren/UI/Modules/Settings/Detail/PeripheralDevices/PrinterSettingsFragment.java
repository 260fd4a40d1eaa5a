/*
 * Edits one Printer passed in as user data. onCreateView binds the form items, and modelToForm
 * fills them from the printer and sets which items are visible or editable. formToModel writes the
 * items back, either onto the printer itself in onSave or onto a clone for the sample print
 * button. A receiver for printer connection changes makes the form read-only while the printer is
 * disconnected and refreshes the port when it reconnects. onFormItemValueChanged re-applies
 * modelToForm's visibility rules when a mode switch or the receipt layout changes, so the two sets
 * of rules have to be changed together.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class PrinterSettingsFragment extends BaseDeviceSettingsSubPage {
    private TextInputFormItem mPrinterNameItem;
    private TextInputFormItem mPrinterPortItem;
    private TextInputFormItem mPrinterLocationItem;
    private NumberInputFormItem mPrintingWidthItem;
    private SwitchFormItem mPrinterEnabledItem;
    private SwitchFormItem mPosModeItem;
    private OptionFormItem mCashDrawerOptionItem;
    private TextView mKitchenSectionTitleTextView;
    private SwitchFormItem mKitchenModeItem;
    private OptionFormItem mCategoriesItem;
    private SwitchFormItem mItemGroupingEnabledItem;
    private SwitchFormItem mCompactModifiersItem;
    private OptionFormItem mKitchenReceiptLayoutOptionItem;
    private SwitchFormItem mSetAsDefaultItem;
    private Button mPrintReceiptButton;
    private NumberInputFormItem mLabelFontSizeItem;

    /**
     * The printer being edited. It stays null when the user data is not a Printer; then
     * modelToForm returns early and the sample print button never gets a listener.
     */
    private Printer mPrinter;
    /**
     * Top-level categories, loaded on first use by getCategories and kept for the life of this
     * fragment. They serve both as the selectable options and as the count that means "all
     * selected".
     */
    private List<DBCategory> mCategories;

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        BroadcastManager.observeBroadcast(shouldObserve, Printer.PRINTER_CONNECTION_STATUS_CHANGED, this.mPrinterBroadcastReceiver);
    }

    /**
     * The null checks skip broadcasts that arrive before onCreateView has bound the items, or when
     * no printer was given.
     */
    private BroadcastReceiver mPrinterBroadcastReceiver = new ICFragment.UiThreadBroadcastReceiver() {

        @Override
        public void handleIntent(Context context, Intent intent) {
            if (mPrinterPortItem != null && mPrinter != null) {
                Form form = getForm();
                if (!mPrinter.isConnected()) {
                    form.setReadOnly(true);
                    form.setReadOnlyMessage(R.string.printer_properties_disconnected);
                } else {
                    form.setReadOnly(false);
                    mPrinterPortItem.setValue(mPrinter.getDisplayAddress());
                }
            }
        }
    };

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mUserData instanceof Printer) {
            mPrinter = (Printer) mUserData;
        }

        View fragmentView = inflater.inflate(R.layout.fragment_settings_peripheral_devices_printer_settings, container, false);

        mPrinterNameItem = (TextInputFormItem) fragmentView.findViewById(R.id.printer_name_form_item);
        mPrinterPortItem = (TextInputFormItem) fragmentView.findViewById(R.id.printer_port_name_form_item);
        mPrinterLocationItem = (TextInputFormItem) fragmentView.findViewById(R.id.printer_location_form_item);
        mPrinterEnabledItem = (SwitchFormItem) fragmentView.findViewById(R.id.enable_printer_form_item);
        mPrintingWidthItem = (NumberInputFormItem) fragmentView.findViewById(R.id.printing_width_form_item);

        mPosModeItem = (SwitchFormItem) fragmentView.findViewById(R.id.enable_pos_mode_form_item);
        mCashDrawerOptionItem = (OptionFormItem) fragmentView.findViewById(R.id.cash_drawer_option_item);

        mKitchenSectionTitleTextView = (TextView) fragmentView.findViewById(R.id.kitchen_mode_section_title);
        mKitchenModeItem = (SwitchFormItem) fragmentView.findViewById(R.id.enable_kitchen_mode_form_item);
        mCategoriesItem = (OptionFormItem) fragmentView.findViewById(R.id.categories_item);
        mItemGroupingEnabledItem = (SwitchFormItem) fragmentView.findViewById(R.id.items_grouping_form_item);
        mCompactModifiersItem = (SwitchFormItem) fragmentView.findViewById(R.id.enable_compact_modifiers);
        mKitchenReceiptLayoutOptionItem = (OptionFormItem) fragmentView.findViewById(R.id.kitchen_receipt_layout_option_item);
        mSetAsDefaultItem = (SwitchFormItem) fragmentView.findViewById(R.id.set_as_default_form_item);
        mPrintReceiptButton = (Button) fragmentView.findViewById(R.id.print_sample_receipt_button);
        mLabelFontSizeItem = (NumberInputFormItem) fragmentView.findViewById(R.id.label_font_size_item);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the form once the view exists; modelToForm returns early while getForm() is still
        // null.
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        modelToForm(mPrinter);
    }

    private void modelToForm(Printer printer) {
        Form form = getForm();
        if (printer == null || form == null) {
            return;
        }

        // The listener is detached while values are filled in, so these setValue calls do not
        // reach onFormItemValueChanged; it is attached again at the end of this method.
        form.setListener(null);

        boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();

        boolean isKitchenPrinter = mPrinter.isKitchenPrinter();
        boolean isPosPrinter = mPrinter.isPosPrinter();
        boolean isImpactPrinter = mPrinter.isImpactPrinter();

        mPrinterNameItem.setValue(mPrinter.getName());
        mPrinterPortItem.setValue(mPrinter.getDisplayAddress());
        mPrinterLocationItem.setValue(mPrinter.getLocation());
        mPrinterEnabledItem.setValue(mPrinter.isEnabled());
        // The stored printable width is eight times the number shown, and formToModel multiplies
        // by 8 again. A stored 384 shows as 48 and saves back as 384, while 390 also shows as 48
        // because integer division drops the remainder, and it saves back as 384.
        mPrintingWidthItem.setValue(mPrinter.getPrintableWidth().intValue() / 8);

        mPosModeItem.setValue(isPosPrinter);
        mKitchenModeItem.setValue(isKitchenPrinter);
        // For a business that is not a food business this switch is forced off, so saving from
        // such a business writes compact modifiers as disabled.
        mCompactModifiersItem.setValue(isFoodBusiness && mPrinter.isCompactModifiersModeEnabled());
        mItemGroupingEnabledItem.setValue(mPrinter.isItemGroupingEnabled());
        mSetAsDefaultItem.setValue(mPrinter.isDefaultPrinter());
        mLabelFontSizeItem.setValue(mPrinter.getLabelFontSize());

        mCashDrawerOptionItem.setOptionsModels(new ArrayList<>(mPrinter.getAvailableCashDrawerOptions()));
        mCashDrawerOptionItem.setValue(mPrinter.getCashDrawerOption());

        mKitchenReceiptLayoutOptionItem.setOptionsModels(new ArrayList<>(mPrinter.getAvailableKitchenReceiptLayoutOptions()));
        mKitchenReceiptLayoutOptionItem.setValue(mPrinter.getKitchenReceiptLayoutOption());

        mCategoriesItem.setOptionsModels(getCategories());
        mCategoriesItem.setValue(getSavedPrinterCategories());
        // Kitchen-only items are hidden unless kitchen mode is on, and the POS-only items follow
        // POS mode.
        mCategoriesItem.setHidden(!isKitchenPrinter);

        mCompactModifiersItem.setHidden(!isKitchenPrinter || !isFoodBusiness);
        mSetAsDefaultItem.setHidden(!isPosPrinter);

        mCashDrawerOptionItem.setHidden(!isPosPrinter);

        mKitchenReceiptLayoutOptionItem.setHidden(!isKitchenPrinter || isImpactPrinter);

        // Any layout other than Default swaps item grouping for the label font size. Grouping is
        // shown only with the Default layout, and the font size only with another layout.
        boolean hasReceiptLayout = mKitchenReceiptLayoutOptionItem.getValue() != Printer.KitchenReceiptLayoutOption.Default;
        mItemGroupingEnabledItem.setHidden(!isKitchenPrinter || hasReceiptLayout);
        mLabelFontSizeItem.setHidden(!isKitchenPrinter || !hasReceiptLayout);

        // Name and port are shown but cannot be edited, and formToModel never writes them back.
        mPrinterNameItem.setInEditableState(false);
        mPrinterPortItem.setInEditableState(false);

        // Impact printers keep their POS and kitchen modes fixed.
        mPosModeItem.setInEditableState(!isImpactPrinter);
        mKitchenModeItem.setInEditableState(!isImpactPrinter);

        mKitchenSectionTitleTextView.setText(isFoodBusiness ? R.string.printer_properties_kitchen_printer_section : R.string.printer_properties_kitchen_printer_section_retail);
        mKitchenModeItem.setTitle(LocalizationManager.getString(isFoodBusiness ? R.string.printer_properties_kitchen_mode_food : R.string.printer_properties_kitchen_mode_retail));

        mPrintingWidthItem.setFragmentManager(getFragmentManager());
        mPrintingWidthItem.setNumpadStyle(NumpadFragment.Style.QUANTITY);

        mLabelFontSizeItem.setFragmentManager(getFragmentManager());
        mLabelFontSizeItem.setNumpadStyle(NumpadFragment.Style.QUANTITY);

        // The listener is set again on every call and replaces the previous one.
        mPrintReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPrinter != null) {
                    // The sample runs on a clone that carries the unsaved form values, so a test
                    // print does not change the edited printer. If validation fails, nothing is
                    // printed.
                    Printer printer = mPrinter.clone();
                    if (!formToModel(printer)) {
                        return;
                    }

                    // Disables the button for one second so repeated taps do not queue several
                    // sample prints.
                    mPrintReceiptButton.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPrintReceiptButton.setEnabled(true);
                        }
                    }, 1000);

                    // The cash drawer is opened on every sample print, before either receipt is
                    // printed.
                    printer.openCashDrawer();

                    DBOrder order = ReceiptBuilder.createSampleOrder();

                    // Both branches can run, so a printer in both POS and kitchen mode prints a
                    // customer copy and then a kitchen ticket.
                    if (printer.isPosPrinter()) {
                        ReceiptSettings forCustomer = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.CUSTOMER_COPY);
                        forCustomer.setPrinter(printer);
                        OrderDetailsDialog.printReceiptForOrder(order, forCustomer, getFragmentManager());
                    }

                    if (printer.isKitchenPrinter()) {
                        ReceiptSettings forKitchen = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT);
                        forKitchen.setPrinter(printer);
                        forKitchen.setForcePrint(true);

                        // A printer that supports line mode gets the receipt builder directly; any
                        // other printer goes through the same dialog print path as the customer
                        // copy.
                        if (printer.isLineModeSupported()) {
                            printer.printReceipt(new ReceiptBuilder(order, forKitchen));
                        } else {
                            OrderDetailsDialog.printReceiptForOrder(order, forKitchen, getFragmentManager());
                        }
                    }
                }
            }
        });

        form.setListener(this);
    }

    private boolean formToModel(Printer printer) {
        // Returns false and leaves the printer untouched if validation fails or the printer is
        // null. Otherwise it copies every editable item except name and port.
        if (!validateItemValues() || printer == null) {
            return false;
        }

        Object selectedItems = mCategoriesItem.getValue();
        // A null selection leaves the printer's category filter as it was.
        if (selectedItems != null) {
            // All categories selected means no category filter
            if (((List) selectedItems).size() == getCategories().size()) {
                printer.setCategories(null);
            } else {
                // A partial selection is stored as id strings; choosing 2 of 5 categories stores
                // those 2 ids.
                List<String> itemIds = new ArrayList<>();
                for (DBCategory item : (List<DBCategory>) selectedItems) {
                    itemIds.add(item.id.toString());
                }
                printer.setCategories(itemIds);
            }
        }

        printer.setLocation(mPrinterLocationItem.getValue());
        printer.setEnabled(mPrinterEnabledItem.getValue());
        printer.setPosPrinter(mPosModeItem.getValue());
        // These casts rely on the option items holding the enum values given to them in
        // modelToForm.
        printer.setCashDrawerOption((Printer.CashDrawerOption) mCashDrawerOptionItem.getValue());
        printer.setKitchenPrinter(mKitchenModeItem.getValue());
        printer.setItemGroupingEnabled(mItemGroupingEnabledItem.getValue());
        printer.setCompactModifiersModeEnabled(mCompactModifiersItem.getValue());
        printer.setPrintableWidth(mPrintingWidthItem.getValue().intValue() * 8);
        printer.setLabelFontSize(mLabelFontSizeItem.getValue().intValue());
        printer.setKitchenReceiptLayoutOption((Printer.KitchenReceiptLayoutOption) mKitchenReceiptLayoutOptionItem.getValue());

        return true;
    }

    private List<DBCategory> getCategories() {
        if (mCategories == null) {
            mCategories = DBCategory.getTopLevelCategories();
        }
        return mCategories;
    }

    /**
     * Maps the stored id strings back to cached category objects, in the order of getCategories.
     * Ids that match no top-level category are dropped, and an id stored twice adds its category
     * twice. Null means no filter is stored.
     */
    private List<DBCategory> getSavedPrinterCategories() {
        if (mPrinter.getCategories() == null) {
            return null;
        }

        List<DBCategory> categories = new ArrayList<>();
        for (DBCategory category : getCategories()) {
            for (String categoryId : mPrinter.getCategories()) {
                if (category.id.toString().equals(categoryId)) {
                    categories.add(category);
                }
            }
        }
        return categories;
    }

    @Override
    protected boolean onSave() {
        if (!formToModel(mPrinter)) {
            return false;
        }

        boolean wasDefault = mPrinter.isDefaultPrinter();
        boolean makeDefault = mPrinter.isPosPrinter() && mSetAsDefaultItem.getValue();

        if (wasDefault != makeDefault) {
            Printer.updateDefaultPrinter(makeDefault, mPrinter);
        }

        // The properties are saved after any change to the default printer.
        mPrinter.saveDeviceProperties();

        return true;
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object oldValue) {
        // Changes that arrive while the fragment is not resumed leave visibility as it is.
        if (!isResumed()) {
            return;
        }

        if (formItem == mPosModeItem) {
            boolean posMode = mPosModeItem.getValue();
            mSetAsDefaultItem.setHidden(!posMode);
            mCashDrawerOptionItem.setHidden(!posMode);
        }

        if (formItem == mKitchenModeItem) {
            boolean kitchenMode = mKitchenModeItem.getValue();
            mCategoriesItem.setHidden(!kitchenMode);
            mKitchenReceiptLayoutOptionItem.setHidden(!kitchenMode);
            mCompactModifiersItem.setHidden(!kitchenMode || !DBCompany.getCurrentBusinessType().isFoodBusiness());
        }

        // Runs for both kitchen mode and layout changes, because either one decides between item
        // grouping and label font size.
        if (formItem == mKitchenModeItem || formItem == mKitchenReceiptLayoutOptionItem) {
            boolean kitchenMode = mKitchenModeItem.getValue();
            boolean hasReceiptLayout = mKitchenReceiptLayoutOptionItem.getValue() != Printer.KitchenReceiptLayoutOption.Default;

            mItemGroupingEnabledItem.setHidden(!kitchenMode || hasReceiptLayout);
            mLabelFontSizeItem.setHidden(!kitchenMode || !hasReceiptLayout);
        }
    }
}
