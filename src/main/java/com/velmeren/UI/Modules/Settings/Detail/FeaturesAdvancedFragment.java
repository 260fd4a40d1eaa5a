/*
 * Shows the advanced features settings page and keeps its form items in step with the current
 * company, device-level preferences and the database service time. invalidateView loads every
 * item's value with the form listener detached and then reattaches it. onFormItemValueChanged
 * writes the edited item back to its store, saves the company, and broadcasts a company data
 * change. While observing, changes to company, order type or tax category data, permission changes
 * and company switches all lead back to invalidateView. Because of that, this fragment's own save
 * broadcast also causes a reload.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SeekBarFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Date;

import com.velmeren.UserSession;
public class FeaturesAdvancedFragment extends SettingsSubPageFragment {
    /**
     * View references are assigned in onCreateView and read afterwards by invalidateView and the
     * form callbacks.
     */
    private OptionFormItem mDefaultTaxCategoryItem;
    private SeekBarFormItem mRegisterLayoutItem;
    private SwitchFormItem mSyncOrdersImmediatelyItem;
    private SwitchFormItem mEnableTipAdjustItem;
    private NumberInputFormItem mDeviceRebootItem;
    private DateFormItem mDbCleaningTimeItem;
    private ScrollView mScrollView;

    @Override
    protected int getReadOnlyMessageId() {
        return R.string.features_readonly;
    }

    @Override
    protected int getEditingAccessPermissionId() {
        return DBAccessPermissionRules.ACCESS_COMPANY_SETTINGS;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // The permission group is added first, then the three entity change events and the company
        // switch event, so the receiver covers all of them.
        IntentActionsGroup actions = new IntentActionsGroup();
        actions.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        actions.addActions(SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBOrderType.class),
                SyncableEntity.getDataDidChangeEventName(DBTaxCategory.class), UserSession.COMPANY_DID_SWITCH_EVENT);
        BroadcastManager.observeBroadcasts(observe, mInvalidateViewReceiver, actions.toArray());
    }

    /**
     * The receiver ignores broadcasts that arrive while the fragment has no view, because the form
     * items would have nothing to reload into.
     */
    private BroadcastReceiver mInvalidateViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() != null) {
                invalidateView();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advanced_settings_features, container, false);

        mScrollView = (ScrollView) rootView.findViewById(R.id.scroll_container);

        mDefaultTaxCategoryItem = (OptionFormItem) rootView.findViewById(R.id.default_tax_category);
        mSyncOrdersImmediatelyItem = (SwitchFormItem) rootView.findViewById(R.id.sync_orders_form_item);
        mDbCleaningTimeItem = (DateFormItem) rootView.findViewById(R.id.db_cleaning_time_item);
        mDeviceRebootItem = (NumberInputFormItem) rootView.findViewById(R.id.device_reboot_frequency_item);
        mEnableTipAdjustItem = (SwitchFormItem) rootView.findViewById(R.id.enable_tip_adjust_item);

        mRegisterLayoutItem = (SeekBarFormItem) rootView.findViewById(R.id.register_layout_item);
        // Sets a slider maximum of 100, with its left and right limits at 35 and 65 inside that
        // range.
        mRegisterLayoutItem.setMaxValue(100);
        mRegisterLayoutItem.setLeftLimit(35);
        mRegisterLayoutItem.setRightLimit(65);

        mSyncOrdersImmediatelyItem.setTooltipText(LocalizationManager.getString(R.string.sync_orders_tooltip));

        // The reboot frequency input hides plus/minus on its numpad. The clamp in
        // onFormItemValueChanged still checks the range.
        mDeviceRebootItem.setFragmentManager(getFragmentManager());
        mDeviceRebootItem.setNumpadShowPlusMinus(false);

        return rootView;
    }

    /**
     * Reloads the tax category option list from DBTaxCategory.getAllAvailable(true).
     * invalidateView calls it before setting the selected category, so that selection is taken
     * from fresh options.
     */
    private void udpateOptionItemModels() {
        mDefaultTaxCategoryItem.setOptionsModels(DBTaxCategory.getAllAvailable(true));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is the first fill of the items once the view exists. Later fills come from
        // broadcasts.
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        DBCompany company = DBCompany.currentCompany();
        Form form = getForm();

        // With no current company or no form, the items keep whatever they showed before.
        if (company == null || form == null) {
            return;
        }

        // Detaching the listener stops the setValue calls below from reaching
        // onFormItemValueChanged and being written straight back. It is reattached at the end of
        // this method.
        form.setListener(null);

        NavigationFragment navigation = getNavigationFragment();
        if (navigation != null) {
            navigation.setNavigationBarHiddenAnimated(true, false);
        }

        udpateOptionItemModels();

        mDefaultTaxCategoryItem.setValue(DBTaxCategory.getDeviceTaxCategory());
        mRegisterLayoutItem.setValue(company.getRegisterLayoutSetting());
        mSyncOrdersImmediatelyItem.setValue(Settings.getBool("syncOrdersImmediately"));
        // Falls back to 3 when no reboot frequency has been stored yet.
        mDeviceRebootItem.setValue(Settings.getInt("DEVICE_REBOOT_FREQUENCY", 3));
        mDbCleaningTimeItem.setValue(DBManager.getDbServiceTime());
        mEnableTipAdjustItem.setValue(company.isTipAdjustEnabled());
        // The tip adjust value is still loaded, but the item is kept hidden on every refresh.
        mEnableTipAdjustItem.setHidden(true);
        form.setListener(this);
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        // Changes that arrive while the fragment is not resumed are dropped before the base
        // handler runs.
        if (!isResumed()) {
            return; // Prevent this method from being called in background
        }
        super.onFormItemValueChanged(item, newValue);

        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        // The item checks are independent ifs. Whichever item changed, the company is still marked
        // updated, saved and broadcast below, even for tax category, sync, service time and reboot
        // settings that are stored outside the company.
        if (item == mDefaultTaxCategoryItem) {
            DBTaxCategory.setDeviceTaxCategory((DBTaxCategory)newValue);
        }

        if (item == mRegisterLayoutItem) {
            company.setRegisterLayoutSetting(((Number) newValue).intValue());
        }

        if (item == mSyncOrdersImmediatelyItem) {
            Settings.putBool("syncOrdersImmediately", (boolean) newValue);
        }

        if (item == mDbCleaningTimeItem) {
            DBManager.setDbServiceTime((Date) newValue);
        }

        if (item == mDeviceRebootItem) {
            int deviceRebootFrequency = ((Number) newValue).intValue();
            final int MAX_REBOOT_FREQUENCY = 30;
            // Out-of-range values are clamped into 0–30 and a toast is shown. For example, 45
            // becomes min(max(45,0),30) = 30, and -2 becomes 0.
            if (deviceRebootFrequency < 0 || deviceRebootFrequency > MAX_REBOOT_FREQUENCY) {
                int newIntValue = Math.min(Math.max(deviceRebootFrequency, 0), MAX_REBOOT_FREQUENCY);
                if (deviceRebootFrequency != newIntValue) {
                    ICAlertDialog.toastError(R.string.device_reboot_frequency_value_error);
                }
                deviceRebootFrequency = newIntValue;
            }

            Settings.putInt("DEVICE_REBOOT_FREQUENCY", deviceRebootFrequency);
        }

        if (item == mEnableTipAdjustItem) {
            company.setTipAdjustEnabled((boolean)newValue);
        }

        // The company is marked updated before the save, and only the company row is saved,
        // without its relations.
        company.markAsUpdated();
        company.saveWithoutRelations();

        // This broadcast also reaches mInvalidateViewReceiver, so the form reloads. The listener
        // detach in invalidateView keeps that reload from firing another change.
        IntentBuilder.dataDidChange(DBCompany.class).broadcast();
    }

    @Override
    public void onFormItemStartEditing(FormItem item) {
        super.onFormItemStartEditing(item);
        if (!isResumed()) {
            return; // Prevent this method from being called in background
        }

        // The scroll runs 200 ms later on the current thread's looper. It uses the item's bottom
        // edge within its parent as the vertical scroll offset.
        if (item == mDbCleaningTimeItem) {
            // Scroll to the item when editing starts
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mScrollView.scrollTo(0, mDbCleaningTimeItem.getBottom());
                }
            }, 200);
        }
    }
}
