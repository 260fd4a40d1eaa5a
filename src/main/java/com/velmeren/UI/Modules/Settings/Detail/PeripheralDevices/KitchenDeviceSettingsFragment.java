/*
 * Edits the settings of one kitchen display device through a form. onCreateView takes the device
 * from mUserData, binds the form items, fills their option lists, limits and validators, and then
 * asks the kitchen display server for the client's settings. invalidateView copies the device's
 * fields into the items and hides items that a switch or the layout mode makes irrelevant;
 * onFormItemValueChanged applies the same hiding rules while the user edits. A data-change
 * broadcast for a device with the same IP address swaps in the stored row and refreshes the form.
 * onSave validates the items, writes them back onto the device, stores it and notifies the server.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KitchenDeviceSettingsFragment extends BaseDeviceSettingsSubPage {

    private TextInputFormItem mDeviceNameItem;
    private TextInputFormItem mDeviceLocationItem;
    private TextViewFormItem mDeviceIPAddress;
    private SwitchFormItem mDeviceEnabledItem;
    private SwitchFormItem mBumpBarEnabledItem;
    private SwitchFormItem mAutoBumpVoidedOrdersItem;
    private SwitchFormItem mBumpOrdersOnSelection;
    private SwitchFormItem mBreakLongOrder;
    private SwitchFormItem mColorCodingEnabled;
    private SwitchFormItem mShowSummaryView;
    private SwitchFormItem mUseProductionItemsForSummaryItem;
    private NumberInputFormItem mCompletionThresholdItem;
    private NumberInputFormItem mItemsFontSizeItem;
    private NumberInputFormItem mModifiersFontSizeItem;
    private NumberInputFormItem mSummaryCountFontSizeItem;
    private OptionFormItem mCategoriesItem;
    private OptionFormItem mThemeItem;
    private OptionFormItem mSortItem;
    private OptionFormItem mLayoutModeItem;
    private OptionFormItem mQueuePositionItem;
    private StepperNumberInputFromItem mGridColumns;
    private StepperNumberInputFromItem mGridRows;
    /**
     * The device being edited. It stays null when the page payload is not a
     * DBKitchenDisplayDevice, and then invalidateView does nothing and onSave returns false.
     */
    private DBKitchenDisplayDevice mDevice;
    /**
     * Top-level categories, loaded once by getCategories. The same list fills the category options
     * and is the size that onSave compares a selection against.
     */
    private List<DBCategory> mCategories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only a DBKitchenDisplayDevice payload is taken; any other payload leaves mDevice at its
        // previous value.
        if (mUserData instanceof DBKitchenDisplayDevice) {
            mDevice = (DBKitchenDisplayDevice) mUserData;
        }

        View view = inflater.inflate(R.layout.fragment_settings_peripheral_devices_kitchen_device_settings, container, false);
        mDeviceNameItem = view.findViewById(R.id.device_name_form_item);
        mDeviceLocationItem = view.findViewById(R.id.device_location_form_item);
        mDeviceIPAddress = view.findViewById(R.id.device_ip_address);
        mDeviceEnabledItem = view.findViewById(R.id.enable_device_form_item);
        mBumpBarEnabledItem = view.findViewById(R.id.bumpbar_form_item);
        mAutoBumpVoidedOrdersItem = view.findViewById(R.id.auto_bump_voided_orders_item);
        mBumpOrdersOnSelection = view.findViewById(R.id.bump_on_selection_item);
        mBreakLongOrder = view.findViewById(R.id.break_long_orders_item);
        mColorCodingEnabled = view.findViewById(R.id.color_coding_item);
        mShowSummaryView = view.findViewById(R.id.show_summary_item);
        mUseProductionItemsForSummaryItem = view.findViewById(R.id.use_production_items_for_summary_item);
        mCompletionThresholdItem = view.findViewById(R.id.completion_threshold_item);
        mItemsFontSizeItem = view.findViewById(R.id.items_font_size_item);
        mModifiersFontSizeItem = view.findViewById(R.id.modifiers_font_size_item);
        mSummaryCountFontSizeItem = view.findViewById(R.id.summary_count_font_size_item);
        mCategoriesItem = view.findViewById(R.id.categories_item);
        mThemeItem = view.findViewById(R.id.theme_item);
        mSortItem = view.findViewById(R.id.sort_options_item);
        mLayoutModeItem = view.findViewById(R.id.layout_mode_item);
        mQueuePositionItem = view.findViewById(R.id.queue_position_item);
        mGridColumns = view.findViewById(R.id.grid_columns);
        mGridRows = view.findViewById(R.id.grid_rows);

        // Both grid steppers are limited to 1 through 10. With the numpad hidden, they change only
        // by stepping.
        mGridColumns.setMinValue(1);
        mGridColumns.setMaxValue(10);
        mGridRows.setMinValue(1);
        mGridRows.setMaxValue(10);
        mGridColumns.setShouldShowNumpad(false);
        mGridRows.setShouldShowNumpad(false);

        // The options come from the cached list, so onSave's "all selected" size check is made
        // against the same categories the user saw.
        mCategoriesItem.setOptionsModels(getCategories());
        mThemeItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplayDevice.Theme.values())));
        mSortItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplayDevice.SortOption.values())));
        mLayoutModeItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplayDevice.LayoutMode.values())));
        // The queue position options belong to DBKitchenDisplay, not to the device, so this item
        // edits a setting shared by every device.
        mQueuePositionItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplay.DisplayQueue.values())));

        // Each number input item is handed the fragment manager before any value is edited.
        mCompletionThresholdItem.setFragmentManager(getFragmentManager());
        mItemsFontSizeItem.setFragmentManager(getFragmentManager());
        mModifiersFontSizeItem.setFragmentManager(getFragmentManager());
        mSummaryCountFontSizeItem.setFragmentManager(getFragmentManager());

        // The name must be non-empty. Item and modifier font sizes must be 8 to 64, and the
        // summary count font size 32 to 128. The completion threshold gets no validator here.
        // onSave checks all of them through validateItemValues.
        mDeviceNameItem.addValidator(new NonEmptyStringValidator());
        mItemsFontSizeItem.addValidator(new NumberValidator(8.0, 64.0));
        mModifiersFontSizeItem.addValidator(new NumberValidator(8.0, 64.0));
        mSummaryCountFontSizeItem.addValidator(new NumberValidator(32.0, 128.0));

        // Sends the server a request for this device's client-side settings as soon as the view
        // exists, before any values are shown.
        KitchenDisplayServer.getInstance().requestClientDeviceSettings(mDevice);

        return view;
    }

    @Override
    protected void invalidateView() {
        if (mDevice == null) {
            return;
        }

        // The layout mode is read once, so the shown value and the visibility rules below use the
        // same mode.
        DBKitchenDisplayDevice.LayoutMode layoutMode = mDevice.getLayoutMode();

        mDeviceNameItem.setValue(mDevice.getName());
        mDeviceLocationItem.setValue(mDevice.location);
        mDeviceIPAddress.setValue(mDevice.ipAddress);
        mDeviceEnabledItem.setValue(mDevice.enabled);
        mBumpBarEnabledItem.setValue(mDevice.bumpBarEnabled);
        mAutoBumpVoidedOrdersItem.setValue(mDevice.autoBumpVoidedOrders);
        mBumpOrdersOnSelection.setValue(mDevice.bumpOrdersOnSelection);
        mBreakLongOrder.setValue(mDevice.breakLongOrder);
        mColorCodingEnabled.setValue(mDevice.colorCodingEnabled);
        mShowSummaryView.setValue(mDevice.showSummaryView);
        // The switch shows the inverse of useSkuCountForSummary: on means production items, off
        // means SKU count. onSave inverts it back.
        mUseProductionItemsForSummaryItem.setValue(!mDevice.useSkuCountForSummary);
        mCompletionThresholdItem.setValue(mDevice.completionThreshold);
        mItemsFontSizeItem.setValue(mDevice.itemsFontSize);
        mModifiersFontSizeItem.setValue(mDevice.modifiersFontSize);
        mSummaryCountFontSizeItem.setValue(mDevice.summaryCountFontSize);
        mCategoriesItem.setValue(mDevice.getCategories());
        mThemeItem.setValue(mDevice.getTheme());
        mSortItem.setValue(mDevice.getSortOption());
        mLayoutModeItem.setValue(layoutMode);
        // The queue position is read from a static DBKitchenDisplay setting, so it is the same for
        // whichever device is open.
        mQueuePositionItem.setValue(DBKitchenDisplay.getDisplayQueue());
        mGridColumns.setValue(mDevice.getNumberOfColumns());
        mGridRows.setValue(mDevice.getNumberOfRows());

        // Visibility is derived from the values just set, using the same rules as
        // onFormItemValueChanged. For example, SplitScreen shows the queue position and hides the
        // rows stepper, and any other mode does the reverse.
        mBumpOrdersOnSelection.setHidden(!mBumpBarEnabledItem.getValue());
        mUseProductionItemsForSummaryItem.setHidden(!mShowSummaryView.getValue());
        mSummaryCountFontSizeItem.setHidden(!mShowSummaryView.getValue());
        mQueuePositionItem.setHidden(layoutMode != DBKitchenDisplayDevice.LayoutMode.SplitScreen);
        mGridRows.setHidden(layoutMode == DBKitchenDisplayDevice.LayoutMode.SplitScreen);

        // The base refresh runs after all values and visibilities are in place.
        super.invalidateView();
    }

    @Override
    public void onFormItemValueChanged(FormItem sender, Object value) {
        // The base handling runs first. After that, only the visibility rule tied to the item that
        // changed is reapplied.
        super.onFormItemValueChanged(sender, value);

        if (sender == mLayoutModeItem) {
            DBKitchenDisplayDevice.LayoutMode layoutMode = (DBKitchenDisplayDevice.LayoutMode) mLayoutModeItem.getValue();
            mQueuePositionItem.setHidden(layoutMode != DBKitchenDisplayDevice.LayoutMode.SplitScreen);
            mGridRows.setHidden(layoutMode == DBKitchenDisplayDevice.LayoutMode.SplitScreen);
        }

        if (sender == mBumpBarEnabledItem) {
            mBumpOrdersOnSelection.setHidden(!mBumpBarEnabledItem.getValue());
        }

        if (sender == mShowSummaryView) {
            mUseProductionItemsForSummaryItem.setHidden(!mShowSummaryView.getValue());
            mSummaryCountFontSizeItem.setHidden(!mShowSummaryView.getValue());
        }
    }

    /**
     * The categories are loaded on the first call only. Later calls return the cached list even if
     * categories change while the page is open.
     */
    private List<DBCategory> getCategories() {
        if (mCategories == null) {
            mCategories = DBCategory.getTopLevelCategories();
        }

        return mCategories;
    }

    /**
     * Any kitchen device change is looked up by the ipAddress extra. The page switches to that
     * device's stored row. A change to a different device is ignored.
     */
    private BroadcastReceiver mKitchenDisplayClientDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBKitchenDisplayDevice device = DBKitchenDisplayDevice.getDeviceWithAddress(intent.getStringExtra("ipAddress"));
            // Devices are matched by IP address, not by object identity. The update applies only
            // when both devices exist and the stored row has an address.
            if (device != null && mDevice != null && device.ipAddress != null && device.ipAddress.equals(mDevice.ipAddress)) {
                // Replacing the device and refreshing overwrites every form value, so edits that
                // have not been saved are replaced by the stored row.
                mDevice = device;
                invalidateView();
            }
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // Subscribes to the data-change event for the whole DBKitchenDisplayDevice class. The
        // receiver then filters the event down to the device being edited.
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBKitchenDisplayDevice.class), mKitchenDisplayClientDataDidChangeReceiver);
    }

    @Override
    protected boolean onSave() {
        // Nothing is written unless every validator passes and a device is loaded. A false return
        // reports the failed save to the caller.
        if (!validateItemValues() || mDevice == null) {
            return false;
        }

        List<DBCategory> selectedCategories = (List<DBCategory>) mCategoriesItem.getValue();
        // A null selection leaves the device's categories untouched. For example, with 5 top-level
        // categories, picking all 5 clears the filter, while picking 3 stores those 3.
        if (selectedCategories != null) {
            // Selecting every category is stored as no filter
            if (selectedCategories.size() == getCategories().size()) {
                mDevice.setCategories(null);
            } else {
                mDevice.setCategories(selectedCategories);
            }
        }

        mDevice.name = mDeviceNameItem.getValue();
        mDevice.location = mDeviceLocationItem.getValue();
        mDevice.enabled = mDeviceEnabledItem.getValue();
        mDevice.bumpBarEnabled = mBumpBarEnabledItem.getValue();
        mDevice.autoBumpVoidedOrders = mAutoBumpVoidedOrdersItem.getValue();
        mDevice.bumpOrdersOnSelection = mBumpOrdersOnSelection.getValue();
        mDevice.breakLongOrder = mBreakLongOrder.getValue();
        mDevice.colorCodingEnabled = mColorCodingEnabled.getValue();
        mDevice.showSummaryView = mShowSummaryView.getValue();
        // Inverted again, matching how invalidateView displays this flag.
        mDevice.useSkuCountForSummary = !mUseProductionItemsForSummaryItem.getValue();
        // Number values are truncated to int, so an entry of 12.7 is stored as 12.
        mDevice.completionThreshold = mCompletionThresholdItem.getValue().intValue();
        mDevice.itemsFontSize = mItemsFontSizeItem.getValue().intValue();
        mDevice.modifiersFontSize = mModifiersFontSizeItem.getValue().intValue();
        mDevice.summaryCountFontSize = mSummaryCountFontSizeItem.getValue().intValue();
        mDevice.numberOfColumns = mGridColumns.getValue().intValue();
        mDevice.numberOfRows = mGridRows.getValue().intValue();
        // The modified date is stamped on every save, even when no value changed.
        mDevice.modifiedDate = DateUtil.sqlNow();

        mDevice.setLayoutMode((DBKitchenDisplayDevice.LayoutMode) mLayoutModeItem.getValue());
        mDevice.setTheme((DBKitchenDisplayDevice.Theme) mThemeItem.getValue());
        mDevice.setSortOption((DBKitchenDisplayDevice.SortOption) mSortItem.getValue());
        // The queue position is written through a static setter before the device row is stored,
        // and it applies to all devices.
        DBKitchenDisplay.setDisplayQueue((DBKitchenDisplay.DisplayQueue) mQueuePositionItem.getValue());

        // The device is stored before the server is notified, so the notification follows the
        // saved values.
        mDevice.saveWithoutRelations();

        KitchenDisplayServer.getInstance().notifyClientDeviceSettingsDidChange(mDevice);

        return true;
    }

    /**
     * Returning false keeps the form from taking focus when the page opens.
     */
    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }
}
