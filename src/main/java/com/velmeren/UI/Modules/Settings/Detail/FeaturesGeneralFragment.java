/*
 * Settings screen for general feature options, bound to a form whose items write to the current
 * company record, the shared Settings store or helper classes. onCreateView finds the form items
 * and gives them fixed ranges, input filters and tooltips. onViewCreated then calls
 * invalidateView. invalidateView detaches the form listener, reloads option lists and current
 * values, hides items by business type, device and company flags, and reattaches the listener.
 * Each user edit reaches onFormItemValueChanged, which matches the item by identity, stores the
 * value, saves the company and broadcasts a company data change. A receiver reruns invalidateView
 * when company, order type, tax category or permission data changes, or when the company is
 * switched.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.Scales.Scale;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.FingerprintManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SeekBarFormItem;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.TimeZoneInfo;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import com.velmeren.UserSession;
public class FeaturesGeneralFragment extends SettingsSubPageFragment {
    private OptionFormItem mDefaultOrderTypeItem;
    private OptionFormItem mWeightFormatPrecisionItem;
    private SwitchFormItem mSentToKitchenVoidItem;
    private SwitchFormItem mEnableScaleItem;
    private SwitchFormItem mEnableCheckPrintFormItem;
    /**
     * Number field for the daily order start count; onCreateView gives it the fragment manager it
     * needs to show its numpad.
     */
    private NumberInputFormItem mDailyOrderStartCount;
    private SwitchFormItem mEnableOrderReferencePromptFormItem;
    private SwitchFormItem mAutoPrintReceiptItem;
    private SwitchFormItem mAutoCloseModifiersItem;
    private SwitchFormItem mSkipReceiptScreenItem;
    private SwitchFormItem mSkipWeightConfirmationItem;
    private OptionFormItem mScaleVendorItem;
    private SwitchFormItem mEnableSelfOrderingFormItem;
    private SwitchFormItem mAutoUpdateRewardsFormItem;
    private SwitchFormItem mOnlineBookingAudioSoundItem;
    private SwitchFormItem mShowClockItem;
    private SwitchFormItem mEnableFingerprintScanItem;
    private TextView mKitchenSectionTitle;
    private OptionFormItem mTimeToSendOrderToKitchenItem;
    private OptionFormItem mDefaultKitchenHeaderItem;
    private OptionFormItem mDefaultChargeButtonActionItem;
    private TextInputFormItem mDeviceNameItem;
    /**
     * Row that opens the tip level page; invalidateView shows it only when the company has tips
     * enabled, and disables it in read-only mode.
     */
    private View mCustomizeTipsLayout;
    private OptionFormItem mTimeZoneItem;
    private SeekBarFormItem mRegisterLayoutItem;
    private OptionFormItem mModifiersLayoutItem;
    private OptionFormItem mDefaultModuleItem;
    private OptionFormItem mSmartShelvesItemSizeItem;
    private OptionFormItem mDefaultOrderStatusFilterItem;
    /**
     * Stepper limited to 0..16 with the numpad off; a stored 0 is shown as the "auto" label
     * instead of a number.
     */
    private StepperNumberInputFromItem mSmartShelvesGridColumnsItem;
    private StepperNumberInputFromItem mSelfOrderingMenuColumnsItem;
    private TextInputFormItem mPriceEmbeddedBarcodePatternItem;
    private OptionFormItem mDefaultRegisterPageFormItem;
    private SwitchFormItem mSendToKitchenOnHoldItem;
    private SwitchFormItem mBookingBoardingModeItem;
    private SwitchFormItem mAdjustBookingOnServiceStartItem;
    private ScrollView mScrollView;
    /**
     * Container for the booking-only switches, shown or hidden as a whole through
     * isBookingSettingsVisible.
     */
    private LinearLayout mBookingLayout;

    /**
     * Keeps only characters from the allowed set for the price-embedded barcode pattern. A null
     * source, or one that occurs as a substring of the allowed set, is accepted unchanged by
     * returning null; that covers single allowed characters and empty deletes. A single disallowed
     * character is dropped by returning "". A longer input such as the paste "0x2C" is rebuilt
     * from its allowed characters and becomes "02C".
     */
    InputFilter mPriceEmbeddedBarcodePatternInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // contains checks for a substring, so a multi-character source like "Cc" passes here
            // untouched, while "2C" is not a substring and goes through the loop below.
            if (source == null || "02CcVvPpZz".contains(source)) {
                return null;
            }

            // One typed character that failed the check above is rejected outright.
            if (source.length() == 1) {
                return "";
            }

            // Multi-character input, such as a paste, is filtered character by character instead
            // of being rejected whole.
            StringBuilder filtered = new StringBuilder();
            for (int i = 0; i < source.length(); i++) {
                Character character = source.charAt(i);
                if ("02CcVvPpZz".contains(character.toString())) {
                    filtered.append(character);
                }
            }
            return filtered.toString();
        }
    };

    /**
     * Rebuilds the form when one of the broadcasts registered in observeBroadcasts arrives. The
     * getView check skips the refresh while the fragment has no view, because invalidateView works
     * on the form items found in onCreateView.
     */
    private BroadcastReceiver mInvalidateViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() != null) {
                invalidateView();
            }
        }
    };

    /**
     * Registers the receiver when activate is true and unregisters it otherwise, after the base
     * class handles its own broadcasts. The actions are the user permission group, data changes
     * for company, order type and tax category, and the company switch event. Each of these can
     * change which items are visible or which options they offer.
     */
    @Override
    protected void observeBroadcasts(boolean activate) {
        super.observeBroadcasts(activate);
        IntentActionsGroup intentsGroup = new IntentActionsGroup();

        intentsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        intentsGroup.addActions(
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBOrderType.class),
                SyncableEntity.getDataDidChangeEventName(DBTaxCategory.class),
                UserSession.COMPANY_DID_SWITCH_EVENT);

        BroadcastManager.observeBroadcasts(activate, mInvalidateViewReceiver, intentsGroup.toArray());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the container only provides layout parameters, and the fragment
        // framework adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_general_settings_features, container, false);

        mScrollView = (ScrollView) view.findViewById(R.id.scroll_container);

        mDeviceNameItem = (TextInputFormItem) view.findViewById(R.id.device_name_item);
        mCustomizeTipsLayout = view.findViewById(R.id.customize_tips_layout);
        mDefaultRegisterPageFormItem = (OptionFormItem) view.findViewById(R.id.default_register_page);
        mEnableScaleItem = (SwitchFormItem) view.findViewById(R.id.scale_item);
        mScaleVendorItem = (OptionFormItem) view.findViewById(R.id.scale_vendor_item);
        mSkipWeightConfirmationItem = (SwitchFormItem) view.findViewById(R.id.skip_weight_confirmation);
        mWeightFormatPrecisionItem = (OptionFormItem) view.findViewById(R.id.weight_format_precision);

        mEnableCheckPrintFormItem = (SwitchFormItem) view.findViewById(R.id.enable_check_print_form_item);
        mDailyOrderStartCount = (NumberInputFormItem) view.findViewById(R.id.daily_order_start_count);
        mEnableOrderReferencePromptFormItem = (SwitchFormItem) view.findViewById(R.id.enable_order_reference_prompt_form_item);

        mDefaultOrderTypeItem = (OptionFormItem) view.findViewById(R.id.default_order_type);
        mDefaultModuleItem = (OptionFormItem) view.findViewById(R.id.default_module);
        mDefaultChargeButtonActionItem = (OptionFormItem) view.findViewById(R.id.default_charge_button_action_item);
        mDefaultKitchenHeaderItem = (OptionFormItem) view.findViewById(R.id.default_kitchen_receipt_header_item);
        mTimeToSendOrderToKitchenItem = (OptionFormItem) view.findViewById(R.id.time_to_send_order_to_kitchen);
        mDefaultOrderStatusFilterItem = (OptionFormItem) view.findViewById(R.id.default_order_status_filter_option_item);

        mEnableSelfOrderingFormItem = (SwitchFormItem) view.findViewById(R.id.enable_self_ordering_form_item);
        mAutoUpdateRewardsFormItem = (SwitchFormItem) view.findViewById(R.id.auto_udpate_rewards_form_item);
        mAdjustBookingOnServiceStartItem = (SwitchFormItem) view.findViewById(R.id.adjust_booking_on_service_start);
        mBookingBoardingModeItem = (SwitchFormItem) view.findViewById(R.id.booking_boarding_mode);
        mShowClockItem = (SwitchFormItem) view.findViewById(R.id.show_clock_form_item);
        mSendToKitchenOnHoldItem = (SwitchFormItem) view.findViewById(R.id.send_onhold);
        mTimeZoneItem = (OptionFormItem) view.findViewById(R.id.timezone_item);
        mAutoPrintReceiptItem = (SwitchFormItem) view.findViewById(R.id.auto_print_receipt);
        mSkipReceiptScreenItem = (SwitchFormItem) view.findViewById(R.id.skip_receipt_screen);
        mModifiersLayoutItem = (OptionFormItem) view.findViewById(R.id.modifiers_layout_options);
        mAutoCloseModifiersItem = (SwitchFormItem) view.findViewById(R.id.auto_close_modifiers);
        mSentToKitchenVoidItem = (SwitchFormItem) view.findViewById(R.id.send_void);
        mSmartShelvesItemSizeItem = (OptionFormItem) view.findViewById(R.id.smart_shelves_item_size_options);
        mSmartShelvesGridColumnsItem = (StepperNumberInputFromItem) view.findViewById(R.id.smart_shelves_grid_columns);
        mSelfOrderingMenuColumnsItem = (StepperNumberInputFromItem) view.findViewById(R.id.self_ordering_menu_columns);
        mPriceEmbeddedBarcodePatternItem = (TextInputFormItem) view.findViewById(R.id.price_embedded_barcode_pattern);
        mEnableFingerprintScanItem = (SwitchFormItem) view.findViewById(R.id.fingerprint_scan_item);
        mOnlineBookingAudioSoundItem = (SwitchFormItem) view.findViewById(R.id.online_booking_audible_sound);
        mBookingLayout = (LinearLayout) view.findViewById(R.id.booking_layout);

        mKitchenSectionTitle = (TextView) view.findViewById(R.id.kitchen_section_title);

        // Seek bar scale runs 0..100, with limits at 35 and 65; the value is stored as an int
        // through setRegisterLayoutSetting.
        mRegisterLayoutItem = (SeekBarFormItem) view.findViewById(R.id.register_layout_item);
        mRegisterLayoutItem.setMaxValue(100);
        mRegisterLayoutItem.setLeftLimit(35);
        mRegisterLayoutItem.setRightLimit(65);
        // A minimum of 0 lets the stored value 0 mean automatic column count; invalidateView swaps
        // its text for the auto label.
        mSmartShelvesGridColumnsItem.setMinValue(0);
        mSmartShelvesGridColumnsItem.setMaxValue(16);
        mSmartShelvesGridColumnsItem.setShouldShowNumpad(false);

        // The self-ordering menu needs at least one column, so its range starts at 1 and goes up
        // to 10.
        mSelfOrderingMenuColumnsItem.setMinValue(1);
        mSelfOrderingMenuColumnsItem.setMaxValue(10);
        mSelfOrderingMenuColumnsItem.setShouldShowNumpad(false);

        mEnableScaleItem.setTooltipText(LocalizationManager.getString(R.string.features_scale_tooltip));
        mSkipWeightConfirmationItem.setTooltipText(LocalizationManager.getString(R.string.skip_weight_confirmation_tooltip));
        mAutoUpdateRewardsFormItem.setTooltipText(LocalizationManager.getString(R.string.auto_update_customer_rewards_tooltip));
        mEnableCheckPrintFormItem.setTooltipText(LocalizationManager.getString(R.string.features_split_check_tooltip));
        mEnableOrderReferencePromptFormItem.setTooltipText(LocalizationManager.getString(R.string.ask_for_order_reference_tooltip));
        mAutoPrintReceiptItem.setTooltipText(LocalizationManager.getString(R.string.auto_print_receipts_tooltip));
        mSkipReceiptScreenItem.setTooltipText(LocalizationManager.getString(R.string.skip_receipt_screen_tooltip));
        mAutoCloseModifiersItem.setTooltipText(LocalizationManager.getString(R.string.auto_close_modifiers_tooltip));
        mAdjustBookingOnServiceStartItem.setTooltipText(LocalizationManager.getString(R.string.booking_adjust_on_service_start_tooltip));

        // The daily start count numpad is shown through this fragment manager and has no
        // plus/minus key.
        mDailyOrderStartCount.setFragmentManager(getFragmentManager());
        mDailyOrderStartCount.setNumpadShowPlusMinus(false);

        mCustomizeTipsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipLevelPage();
            }
        });

        // Filters run in array order, each on the output of the previous one. Disallowed
        // characters are removed first, then the text is capped at 13 characters, then
        // upper-cased. Lower-case letters pass the first filter and are stored upper-case.
        InputFilter[] filters = new InputFilter[] {
                mPriceEmbeddedBarcodePatternInputFilter,
                new InputFilter.LengthFilter(13),
                new InputFilter.AllCaps()
        };
        mPriceEmbeddedBarcodePatternItem.getEditText().setFilters(filters);

        // The device name is written on every text change, not only when the form reports a
        // committed value. It is also written again in onFormItemValueChanged.
        mDeviceNameItem.setOnTextChangedListener(new TextInputFormItem.OnTextChangedListener() {
            @Override
            public void onTextChanged(String newValue) {
                ICDevice.setUserDefinedName(newValue);
            }
        });

        return view;
    }

    /**
     * Reloads every option list from current data, such as the available order types, the order
     * statuses for the company and the available scale vendors. invalidateView calls this before
     * it assigns the selected values. Enum values are copied into an ArrayList<Object> because
     * Arrays.asList on an enum array yields a list typed to that enum, not a list of Object.
     */
    private void udpateOptionItemModels() {
        mTimeZoneItem.setOptionsModels(LocalizationManager.getTimeZoneInfosCache());
        mDefaultOrderTypeItem.setOptionsModels(DBOrderType.getAvailableOrderTypes());
        mWeightFormatPrecisionItem.setOptionsModels(new ArrayList<Object>(Arrays.asList(Settings.ScaleDecimalFormatter.values())));

        mDefaultModuleItem.setOptionsModels(new ArrayList<Object>(com.velmeren.Configuration.Module.Type.getDefaultTypes()));
        mDefaultChargeButtonActionItem.setOptionsModels(new ArrayList<Object>(Arrays.asList(DBCompany.ChargeButtonAction.values())));
        mDefaultKitchenHeaderItem.setOptionsModels(new ArrayList<Object>(Arrays.asList(ReceiptBuilder.KitchenReceiptHeaderType.values())));

        mDefaultOrderStatusFilterItem.setOptionsModels(DBOrder.OrderStatus.getForCompany());
        mScaleVendorItem.setOptionsModels(Scale.VendorType.getAllAvailable());
        mModifiersLayoutItem.setOptionsModels(new ArrayList<Object>(Arrays.asList(DBMenuModifier.LayoutMode.values())));
        mSmartShelvesItemSizeItem.setOptionsModels(SmartShelves.GridItemSize.getAllAvailable());

        mDefaultRegisterPageFormItem.setOptionsModels(RegisterSubPageFragment.SubPage.getAllAvailable());

        mTimeToSendOrderToKitchenItem.setOptionsModels(new ArrayList<Object>(Arrays.asList(DBSentToKitchen.TimeToSendAction.values())));
    }

    /**
     * The form items are only assigned in onCreateView, so the first fill has to wait until the
     * view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /**
     * Pushes TipSettingsFragment with custom Cancel and Done buttons; does nothing when no
     * navigation fragment is present. The navigation bar is shown first because invalidateView
     * hides it on this page. Cancel pops without saving. Done pops only when onSave returns true,
     * so a failed save keeps the tip page open. The final locals are captured by the anonymous
     * click listeners.
     */
    private void showTipLevelPage() {
        final NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment != null) {
            navigationFragment.setNavigationBarHiddenAnimated(false, false);

            final TipSettingsFragment tipSettingsFragment = new TipSettingsFragment();

            Button doneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
            Button cancelButton = new Button(getActivity(), null, R.attr.ic_theme_cancelbutton_style);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigationFragment.popFragmentAnimated(false);
                }
            });

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tipSettingsFragment.onSave()) {
                        navigationFragment.popFragmentAnimated(false);
                    }
                }
            });

            tipSettingsFragment.getNavigationItem().setTitle(R.string.tip_levels);
            tipSettingsFragment.getNavigationItem().setLeftButton(cancelButton);
            tipSettingsFragment.getNavigationItem().setRightButton(doneButton);

            navigationFragment.pushFragmentAnimated(tipSettingsFragment, false);
        }
    }

    /**
     * Refills the whole form from current state and reapplies visibility rules; it runs on first
     * view creation and on every observed broadcast. Without a current company or a form it
     * returns before touching anything, so the listener stays as it was.
     */
    @Override
    protected void invalidateView() {
        super.invalidateView();

        DBCompany company = DBCompany.currentCompany();
        Form form = getForm();

        if (company == null || form == null) {
            return;
        }

        // prevent framework from notifying us about changes when we refresh the UI
        form.setListener(null);

        // The bar stays hidden on this page; showTipLevelPage shows it again when it pushes the
        // tip screen.
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment != null) {
            navigationFragment.setNavigationBarHiddenAnimated(true, false);
        }

        boolean isReadOnly = isReadOnly();

        mCustomizeTipsLayout.setEnabled(!isReadOnly);
        mCustomizeTipsLayout.setVisibility(company.tipsEnabled ? View.VISIBLE : View.GONE);

        mDeviceNameItem.setValue(ICDevice.getUserDefinedName());

        // Flags derived once from the company business type and reused by the hide rules below.
        // Quick-service and full-service are exact matches; the other three come from BusinessType
        // helpers.
        DBCompany.BusinessType businessType = company.getBusinessType();
        boolean foodBusiness = businessType.isFoodBusiness();
        boolean legacyRestaurant = businessType.isLegacyFoodBusiness();
        boolean restaurant = businessType.isRestaurant();
        boolean quickServiceRestaurant = company.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant;
        boolean fullServiceRestaurant = company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;

        // The option lists are reloaded before the values are set below.
        udpateOptionItemModels();

        RegisterSubPageFragment.SubPage homePage = RegisterSubPageFragment.SubPage.getAvailableHomePage();
        mDefaultRegisterPageFormItem.setValue(homePage);

        mEnableCheckPrintFormItem.setValue(company.isCheckPrintEnabled());
        mDailyOrderStartCount.setValue(company.getDailyOrderStartCount());
        mEnableOrderReferencePromptFormItem.setValue(company.isOrderReferencePromptEnabled());

        mDefaultOrderTypeItem.setValue(DBOrderType.getDefaultOrderType());
        mWeightFormatPrecisionItem.setValue(Settings.getScaleDecimalFormatter());
        mDefaultChargeButtonActionItem.setValue(company.getDefaultChargeButtonAction());
        mDefaultKitchenHeaderItem.setValue(ReceiptBuilder.getDefaultKitchenReceiptHeaderType());
        mDefaultOrderStatusFilterItem.setValue(DBOrder.OrderStatus.getDefault());
        mScaleVendorItem.setValue(Scale.getVendorType());
        mModifiersLayoutItem.setValue(DBMenuModifier.getLayoutMode());
        mDefaultModuleItem.setValue(company.getDefaultModuleType());
        mEnableScaleItem.setValue(company.isScaleEnabled());

        mEnableSelfOrderingFormItem.setValue(company.isSelfOrderingEnabled());
        mEnableFingerprintScanItem.setValue(FingerprintManager.isFingerprintScanEnabled());
        mTimeZoneItem.setValue(LocalizationManager.getCurrentTimeZoneInfo());
        mRegisterLayoutItem.setValue(company.getRegisterLayoutSetting());
        mShowClockItem.setValue(Settings.getBool("showClock"));
        mAdjustBookingOnServiceStartItem.setValue(Settings.getBool(Settings.ADJUST_BOOKING_ON_SERVICE_START));
        mBookingBoardingModeItem.setValue(Settings.getBool(Settings.BOOKING_BOARDING_MODE));
        // The restaurant flag is passed as the default for both kitchen send switches, so a
        // restaurant with no stored choice starts with them on.
        mSendToKitchenOnHoldItem.setValue(Settings.getBool("sendOnHold", restaurant));
        mSentToKitchenVoidItem.setValue(Settings.getBool("sendVoid", restaurant));
        mAutoUpdateRewardsFormItem.setValue(Settings.getBool(Settings.AUTO_UPDATE_REWARDS));
        mOnlineBookingAudioSoundItem.setValue(Settings.getBool(Settings.ONLINE_BOOKING_AUDIBLE_SOUND));

        mTimeToSendOrderToKitchenItem.setValue(DBSentToKitchen.getTimeToSendAction());

        // The item size is stored as an int id and defaults to Medium's id. It is converted back
        // with fromId and written as the id when changed through SmartShelves.setItemSize.
        mSmartShelvesItemSizeItem.setValue(SmartShelves.GridItemSize.fromId(Settings.getInt(
                Settings.APP_INVENTORY_ITEM_SIZE,
                SmartShelves.GridItemSize.Medium.getId()
        )));

        // Default 0 means automatic. Example: with no stored value, the stepper gets 0 and the
        // next lines replace its number text with the auto label. This must come after setValue,
        // or the number would overwrite the label.
        mSmartShelvesGridColumnsItem.setValue(Settings.getInt(Settings.APP_QSR_MENU_NUMBER_OF_COLUMNS, 0));

        if (mSmartShelvesGridColumnsItem.getValue().intValue() == 0) {
            mSmartShelvesGridColumnsItem.getValueTextView().setText(R.string.smart_shelves_items_grid_columns_auto);
        }

        // With no stored value, the default column count comes from an integer resource instead of
        // a constant.
        mSelfOrderingMenuColumnsItem.setValue(
            Settings.getInt(
                Settings.SELF_ORDERING_MENU_COLUMNS,
                getResources().getInteger(R.integer.self_ordering_default_columns)
            )
        );

        mAutoPrintReceiptItem.setValue(Settings.getBool("autoPrintReceipt"));

        mAutoCloseModifiersItem.setValue(Settings.getBool(Settings.AUTO_CLOSE_MODIFIERS));

        mSkipReceiptScreenItem.setValue(Settings.getBool(Settings.SKIP_RECEIPT_SCREEN));

        mSkipWeightConfirmationItem.setValue(Settings.getBool(Settings.SKIP_WEIGHT_CONFIRMATION));

        mPriceEmbeddedBarcodePatternItem.setValue(Settings.getString(Settings.PRICE_EMBEDDED_BARCODE_PATTERN));

        // For non-food businesses the kitchen section and its send setting are relabelled as
        // expeditor settings.
        mKitchenSectionTitle.setText(foodBusiness ? R.string.kitchen_settings : R.string.expeditor_settings);
        mTimeToSendOrderToKitchenItem.setTitle(foodBusiness ? R.string.send_order_to_kitchen_upon : R.string.print_expeditor_receipt_upon);

        // Scale sub-options follow the scale switch value just set. After a toggle,
        // onFormItemValueChanged broadcasts a DBCompany data change, and the receiver registered
        // for that event reruns this method, so visibility tracks the new value.
        mScaleVendorItem.setHidden(!mEnableScaleItem.getValue());
        mWeightFormatPrecisionItem.setHidden(!mEnableScaleItem.getValue());
        mSkipWeightConfirmationItem.setHidden(!mEnableScaleItem.getValue());
        // Self-ordering needs both the "selfCheckout" app config and the company's
        // enableSelfCheckout flag.
        mEnableSelfOrderingFormItem.setHidden(!Settings.isAppConfig("selfCheckout") || !company.enableSelfCheckout);

        mDefaultOrderTypeItem.setHidden(!restaurant);
        mDefaultModuleItem.setHidden(!restaurant);
        mDefaultChargeButtonActionItem.setHidden(!quickServiceRestaurant);
        mDefaultKitchenHeaderItem.setHidden(!restaurant);
        // The on-hold send option appears for quick-service restaurants and legacy food businesses
        // only.
        mSendToKitchenOnHoldItem.setHidden(!quickServiceRestaurant && !legacyRestaurant);
        mSentToKitchenVoidItem.setHidden(!restaurant);
        // Unlike its neighbours, the send-time option is hidden only for full-service restaurants,
        // and is shown for every other business type, including non-food ones.
        mTimeToSendOrderToKitchenItem.setHidden(fullServiceRestaurant);
        // The modifiers layout choice needs both a restaurant and a tablet.
        mModifiersLayoutItem.setHidden(!restaurant || !ICDevice.isTablet());
        mAutoCloseModifiersItem.setHidden(!restaurant);

        mSkipReceiptScreenItem.setHidden(!Settings.isRegisterAppConfig());

        mAutoUpdateRewardsFormItem.setHidden(!DBLoyaltyProgram.isSynergy());
        mOnlineBookingAudioSoundItem.setHidden(!company.bookingEnabled);
        mDefaultRegisterPageFormItem.setHidden(foodBusiness);

        mEnableCheckPrintFormItem.setHidden(!businessType.isLegacyFoodBusiness());

        mSmartShelvesItemSizeItem.setHidden(!ICDevice.isTablet());
        mSmartShelvesGridColumnsItem.setHidden(!restaurant);
        mSelfOrderingMenuColumnsItem.setHidden(!company.enableSelfCheckout);
        mEnableFingerprintScanItem.setHidden(!FingerprintManager.isDeviceCompatibleWithReader());
        mBookingLayout.setVisibility(isBookingSettingsVisible() ? View.VISIBLE : View.GONE);

        // The listener was cleared above, so all the setValue calls in this method do not come
        // back as user edits. Reattaching it last restores normal change handling.
        form.setListener(this);
    }

    /**
     * True only when a current company exists, has booking enabled, and the current user has the
     * booking settings permission. The leading true is neutral for &. Because & does not
     * short-circuit, the permission check runs even when the company is missing.
     */
    public boolean isBookingSettingsVisible() {
        DBCompany company = DBCompany.currentCompany();
        return true
                & (company != null && company.bookingEnabled)
                & DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_BOOKING_SETTINGS);
    }

    /**
     * Matches the changed item by reference and stores its value in the company, in Settings or
     * through a helper; the fields hold distinct items, so one branch applies per call. Whichever
     * branch ran, the company is then marked updated, saved and announced with a data-change
     * broadcast. Calls made while the fragment is not resumed, or with no current company, store
     * nothing.
     */
    @Override
    public void onFormItemValueChanged(FormItem item, final Object newValue) {
        if (!isResumed()) {
            // avoid updating company details when the form items values are initialized
            return;
        }

        super.onFormItemValueChanged(item, newValue);

        final DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return;
        }

        if (item == mDeviceNameItem) {
            ICDevice.setUserDefinedName((String) newValue);
        }

        if (item == mEnableCheckPrintFormItem) {
            company.setCheckPrintEnabled((Boolean) newValue);
        }

        if (item == mDailyOrderStartCount) {
            company.setDailyOrderStartCount(((Number) newValue).intValue());
        }

        if (item == mEnableOrderReferencePromptFormItem) {
            company.setOrderReferencePromptEnabled((Boolean) newValue);
        }

        // A cleared selection stores the default home page's name, so the stored key always holds
        // a page name.
        if (item == mDefaultRegisterPageFormItem) {
            RegisterSubPageFragment.SubPage subPage = (RegisterSubPageFragment.SubPage) newValue;
            Settings.putString(
                Settings.REGISTER_HOME_PAGE,
                subPage == null
                    ? RegisterSubPageFragment.SubPage.getDefaultHomePage().name()
                    : subPage.name()
            );
        }

        if (item == mDefaultOrderTypeItem) {
            DBOrderType.setDefaultOrderType((DBOrderType) newValue);
        }

        if (item == mDefaultModuleItem) {
            company.setDefaultModuleType((com.velmeren.Configuration.Module.Type) newValue);
        }

        if (item == mDefaultChargeButtonActionItem) {
            company.setDefaultChargeButtonAction((DBCompany.ChargeButtonAction) newValue);
        }

        if (item == mTimeToSendOrderToKitchenItem) {
            DBSentToKitchen.setTimeToSendAction((DBSentToKitchen.TimeToSendAction) newValue);
        }

        if (item == mDefaultKitchenHeaderItem) {
            ReceiptBuilder.setDefaultChargeButtonAction(((ReceiptBuilder.KitchenReceiptHeaderType) newValue));
        }

        // A cleared status filter is stored as -1; otherwise the status id is stored.
        if (item == mDefaultOrderStatusFilterItem) {
            Settings.putInt(Settings.DEFAULT_ORDER_STATUS_FILTER, newValue == null ? -1 : ((DBOrder.OrderStatus) newValue).id);
        }

        // Services are restarted after the flag changes, so scale services pick up the new state.
        if (item == mEnableScaleItem) {
            company.setScaleEnabled((Boolean) newValue);
            DeviceManager.restartServicesIfNeeded();
        }

        // Only a non-null vendor that differs from the stored one asks for confirmation. The
        // vendor is saved and an app restart is requested only when the user confirms. Cancel
        // passes no listener, so the stored vendor stays unchanged. Example: stored vendor A, user
        // picks B and cancels; Settings still holds A while the item shows B until the form is
        // rebuilt.
        if (item == mScaleVendorItem) {
            final Scale.VendorType newVendor = (Scale.VendorType) newValue;
            boolean vendorChanged = newVendor != null && Scale.getVendorType() != newVendor;
            if (vendorChanged) {
                ICAlertDialog.confirm(R.string.app_general_please_confirm,
                        R.string.cc_restart_required,
                        R.string.restart,
                        R.string.app_general_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Scale.setVendorType(newVendor);
                                BroadcastManager.sendBroadcast(new Intent(Settings.APP_RESTART_REQUEST));
                            }
                        },
                        null);
            }
        }

        if (item == mSkipWeightConfirmationItem) {
            Settings.putBool(Settings.SKIP_WEIGHT_CONFIRMATION, (Boolean) newValue);
        }

        if (item == mEnableSelfOrderingFormItem) {
            company.setSelfOrderingEnabled((Boolean) newValue);
        }

        if (item == mAutoUpdateRewardsFormItem) {
            Settings.putBool(Settings.AUTO_UPDATE_REWARDS, (Boolean) newValue);
        }

        if (item == mOnlineBookingAudioSoundItem) {
            Settings.putBool(Settings.ONLINE_BOOKING_AUDIBLE_SOUND, (Boolean) newValue);
        }

        // The time zone change goes through setDeviceTimeZoneWithPermission. On success with a
        // non-null zone, a toast shows the zone ID. On error, the system time settings screen is
        // opened instead.
        if (item == mTimeZoneItem) {
            LocalizationManager.setDeviceTimeZoneWithPermission(
                    ((TimeZoneInfo) newValue).getTimeZone(),
                    new Callback<TimeZone>() {
                        @Override
                        public void onSuccess(TimeZone result) {
                            if (result == null) {
                                return;
                            }
                            ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.time_zone_update_success_format, result.getID()));
                        }

                        @Override
                        public void onError(Exception e) {
                            LocalizationManager.showSystemTimeSettings();
                        }
                    });
        }

        if (item == mRegisterLayoutItem) {
            company.setRegisterLayoutSetting(((Number) newValue).intValue());
        }

        // Besides storing the flag, broadcasts "showClockSettingsDidChange" with the new value as
        // an extra so listeners can update without reading Settings.
        if (item == mShowClockItem) {
            boolean showClock = (Boolean) newValue;
            Settings.putBool("showClock", showClock);

            Intent intent = new Intent("showClockSettingsDidChange");
            intent.putExtra("showClock", showClock);
            BroadcastManager.sendBroadcast(intent);
        }

        if (item == mAdjustBookingOnServiceStartItem) {
            Settings.putBool(Settings.ADJUST_BOOKING_ON_SERVICE_START, (Boolean) newValue);
        }

        if (item == mBookingBoardingModeItem) {
            Settings.putBool(Settings.BOOKING_BOARDING_MODE, (Boolean) newValue);
        }

        if (item == mSendToKitchenOnHoldItem) {
            Settings.putBool("sendOnHold", (Boolean) newValue);
        }

        if (item == mAutoPrintReceiptItem) {
            Settings.putBool("autoPrintReceipt", (Boolean) newValue);
        }

        if (item == mModifiersLayoutItem) {
            DBMenuModifier.setLayoutMode((DBMenuModifier.LayoutMode) newValue);
        }

        if (item == mAutoCloseModifiersItem) {
            Settings.putBool(Settings.AUTO_CLOSE_MODIFIERS, (Boolean) newValue);
        }

        if (item == mSkipReceiptScreenItem) {
            Settings.putBool(Settings.SKIP_RECEIPT_SCREEN, (Boolean) newValue);
        }

        if (item == mSentToKitchenVoidItem) {
            Settings.putBool("sendVoid", (Boolean) newValue);
        }

        // Item size and grid column changes share one APP_ITEMS_LAYOUT_CHANGED intent. It carries
        // only the value that changed, under its settings key, and is broadcast once per change.
        if (item == mSmartShelvesItemSizeItem || item == mSmartShelvesGridColumnsItem) {
            Intent intent = new Intent(Settings.APP_ITEMS_LAYOUT_CHANGED);
            if (item == mSmartShelvesItemSizeItem)
            {
                SmartShelves.GridItemSize itemSize = (SmartShelves.GridItemSize) newValue;
                SmartShelves.setItemSize(itemSize);
                intent.putExtra(Settings.APP_INVENTORY_ITEM_SIZE, itemSize);
            }

            if (item == mSmartShelvesGridColumnsItem)
            {
                // The stepper value arrives as an Integer and is unboxed for storage and for the
                // intent extra.
                int columnCount = (Integer) newValue;
                Settings.putInt(Settings.APP_QSR_MENU_NUMBER_OF_COLUMNS, columnCount);
                intent.putExtra(Settings.APP_QSR_MENU_NUMBER_OF_COLUMNS, columnCount);
            }

            BroadcastManager.sendBroadcast(intent);
        }

        if (item == mSelfOrderingMenuColumnsItem) {
            Settings.putInt(Settings.SELF_ORDERING_MENU_COLUMNS, (Integer) newValue);
        }

        if (item == mPriceEmbeddedBarcodePatternItem) {
            Settings.putString(Settings.PRICE_EMBEDDED_BARCODE_PATTERN, (String) newValue);
        }

        if (item == mEnableFingerprintScanItem) {
            Settings.putBool(Settings.FINGERPRINT_SCAN_ENABLED, (Boolean) newValue);
        }

        // The precision is stored as its formatter id, which Settings.getScaleDecimalFormatter
        // reads back in invalidateView.
        if (item == mWeightFormatPrecisionItem) {
            Settings.putInt(Settings.SCALE_DECIMAL_FORMAT, ((Settings.ScaleDecimalFormatter) newValue).getId());
        }

        // This runs for every matched or unmatched item, including ones stored only in Settings.
        // Marking the company updated comes before saving so the save includes the change mark.
        // The broadcast that follows also reaches this fragment's own receiver and triggers
        // invalidateView.
        company.markAsUpdated();
        company.saveWithoutRelations();

        IntentBuilder.dataDidChange(DBCompany.class).broadcast();
    }

    /**
     * Focus is cleared on pause so the device name field gives up focus and the keyboard is hidden
     * before the screen goes away.
     */
    @Override
    public void onPause() {
        super.onPause();
        clearFocus();
    }

    @Override
    public void clearFocus() {
        mDeviceNameItem.clearFocus();
        hideKeyboard();
    }

    /**
     * Permission id this fragment returns to its base class as the right needed to edit these
     * settings.
     */
    @Override
    protected int getEditingAccessPermissionId() {
        return DBAccessPermissionRules.ACCESS_COMPANY_SETTINGS;
    }

    @Override
    protected int getReadOnlyMessageId() {
        return R.string.features_readonly;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }
}
