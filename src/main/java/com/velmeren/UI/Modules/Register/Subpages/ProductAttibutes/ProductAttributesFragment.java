/*
 * Edits one order item on the register. modelToForm fills the form from the item, its product,
 * gift card, membership activation and refund details. updateItemsVisibility shows or hides fields
 * by product kind, refund state and company settings. formToModel writes the edited values back
 * into the item, its gift card, membership activation, refund details and the order's shipping
 * option. Gift card codes and membership ids are checked by background tasks; only the latest
 * task's callbacks count, and their results go into shared flags that invalidateView turns into
 * progress bars and labels. The host listener receives save, delete and search requests.
 */
package com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRefundDetails;
import com.velmeren.DB.Models.DBReturnDisposition;
import com.velmeren.DB.Models.DBReturnReason;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.Syncronization.Specific.Membership.CheckMembershipIdTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.Register.BaseAttributesFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.EditAppointmentPopup;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.FinancialNumpadFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.ICButton;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ExpandableProductAttributesFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.UI.Shared.Waivers.WaiverPopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own EventListener, the fragment listens to the embedded numpad, the appointment edit
 * popup, the split commission dialog and the waiver popup. It also sets itself as the form's
 * listener at the end of modelToForm, which routes every field change through
 * onFormItemValueChanged.
 */
public class ProductAttributesFragment extends BaseAttributesFragment
        implements NumpadFragment.EventListener,
        EditAppointmentPopup.OnAppointmentChangeListener,
        SplitCommissionDialog.CustomAttributesListener,
        WaiverPopupFragment.EventListener {

    /**
     * Offered in the segmented return type control only when the company's refund options type is
     * Legacy. formToModel maps RETURN_TO_STOCK to orderItem.returnToStock = true and RMA to false;
     * modelToForm maps the other way.
     */
    public enum LegacyReturnType {
        RMA(R.string.rma),
        RETURN_TO_STOCK(R.string.return_to_stock);

        private int mTitleStringRes;

        LegacyReturnType(int titleStringRes) {
            mTitleStringRes = titleStringRes;
        }

        /**
         * The title is resolved through LocalizationManager on every call, so the shown text
         * follows the current localization instead of being fixed when the enum constant is built.
         */
        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleStringRes);
        }
    }

    /**
     * Host callbacks: a save request comes from numpad Enter and after an appointment change, a
     * delete request from the delete button, and a search request from the search button with the
     * item's SKU.
     */
    public interface EventListener extends MenuItemAttributesContainer.ItemControlsListener {
        void onOrderItemSaveRequest(DBOrderItem orderItem);
        void onOrderItemDeleteRequest(DBOrderItem currentItem);
        void onSearchProductInOtherLocations(String query);
    }

    /**
     * WAIT is set while a gift card or membership check runs; invalidateView shows the progress
     * bar for whichever of those product kinds is being edited.
     */
    private enum State {DEFAULT, WAIT}

    private TextInputFormItem mNameItem;
    private NumberInputFormItem mQohItem;
    private TextInputFormItem mGiftCardCode;
    private TextInputFormItem mGiftCardEmail;
    private TextInputFormItem mGiftCardName;
    /**
     * Shown by invalidateView only after a gift card check has finished and reported that the card
     * exists.
     */
    private View mGiftCardExistLabel;
    private OptionFormItem mSalespersonItem;
    private OptionFormItem mShippingOptionItem;
    private SwitchFormItem mSalespersonApplyToAllItem;
    private SwitchFormItem mTaxCategoryApplyToAllItem;
    /**
     * Visible only for returns under legacy refund options; otherwise the disposition and reason
     * fields below are used.
     */
    private SegmentedControlFormItem mLegacyReturnTypeItem;
    private TextInputFormItem mNotesItem;
    private ExpandableProductAttributesFormItem mAttributesItem;
    private SwitchFormItem mApplyAutoDiscountsItem;
    private TextInputFormItem mSerialNumberFormItem;
    private TextViewFormItem mSkuFormItem;
    private TextViewFormItem mTaxFormItem;
    private OptionFormItem mTaxCategoryItem;
    /**
     * The tax category now chosen for this item; it is compared by id with the order's assigned
     * category to set the apply-to-all switch.
     */
    private DBTaxCategory mProductServiceTaxCategory;
    private ProgressBar mProgressBar;
    private TextInputFormItem mMembershipId;
    private TextInputFormItem mMembershipFrequencyType;
    private ProgressBar mMembershipProgressBar;
    /**
     * Shown by invalidateView when the last membership id check failed.
     */
    private View mMembershipIdExistLabel;
    /**
     * Shown only for prepaid package items; for package redemptions, each change is copied into
     * the quantity field by onFormItemValueChanged.
     */
    private QuantityFormItem mRedemptionQuantityItem;

    private ICButton mDiscountButton;
    private Button mDeleteButton;
    private Button mEditAppointmentButton;
    private Button mSearchInOtherLocationsButton;
    /**
     * Holds the embedded financial numpad; updateItemsVisibility shows it only for miscellaneous
     * or zero-price items.
     */
    private View mNumpadContainer;

    // Returns and returns to stock form fields
    private OptionFormItem mReturnDispositionItem;
    /**
     * Limited to the return reasons loaded in modelToForm. The selected reason's flags decide
     * whether the health risk, best-by date and lot code fields appear.
     */
    private OptionFormItem mReturnReasonItem;
    private OptionFormItem mHealthyRiskItem;
    private DateFormItem mBestByDateItem;
    private TextInputFormItem mLotCodeItem;

    /**
     * Lets the user edit the discounts applied to this item; it is filled from the item's applied
     * discounts in modelToForm.
     */
    private DiscountFormItem mDiscountFormItem;
    /**
     * Created anew on each inflation. Its listener is attached in modelToForm, after its value has
     * been reset to 0.
     */
    private NumpadFragment mNumpadFragment;

    /**
     * Kept so onDestroyView can detach this fragment as its listener.
     */
    private EditAppointmentPopup mEditAppointmentPopup;
    /**
     * Only forwards the current item to the host; removing the item from the order is left to the
     * listener.
     */
    private View.OnClickListener mDeleteButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onOrderItemDeleteRequest(getOrderItem());
            }
        }
    };

    private View.OnClickListener mEditAppointmentOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEditAppointmentPopup();
        }
    };

    /**
     * Does nothing when the item has no SKU, because the SKU is the search query passed to the
     * host.
     */
    private View.OnClickListener mSearchInOtherLocationsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null && !TextUtils.isEmpty(getOrderItem().sku)) {
                getListener().onSearchProductInOtherLocations(getOrderItem().sku);
            }
        }
    };

    // Drops focus from a code field when Enter is pressed
    private TextView.OnEditorActionListener mCodeEnterAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only a key-down Enter event is consumed. Returning false for other actions,
            // including calls with a null event, leaves the default editor handling in place.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                v.clearFocus();
                return true;
            }
            return false;
        }
    };

    /**
     * Cached on the first call to onCreateView and returned on later calls, so the bound form
     * items and their values outlive a recreated view.
     */
    private View view;
    private State mState;
    private CheckGiftCardListener mGiftCardCheckListener;
    private CheckMembershipListener mMembershipCheckListener;
    /**
     * Both gift card flags are written together through updateGiftCardValidationStatus and read by
     * invalidateView and by the host through the public getters.
     */
    private boolean mIsGiftCardExist = false;
    private boolean mIsGiftCardValidated = false;
    /**
     * Starts true and is reset to true at the start of every membership check, so validation
     * passes until a check reports failure.
     */
    private boolean mIsMembershipIdValid = true;
    /**
     * The running gift card check, if any. Callbacks compare themselves with this field, so
     * nulling it makes a late response from a replaced task do nothing.
     */
    private GiftCardOperationTask mGiftCardTask;
    private CheckMembershipIdTask mMembershipCheckTask;
    /**
     * Copied from the item's custom attributes splitCommission in modelToForm and written back in
     * formToModel; null means no split is set.
     */
    private HashMap<Integer, Integer> mSplitCommissionMap;
    /**
     * The salesperson last accepted for this item. It is the baseline for detecting a real change,
     * and the value restored when the user cancels a split commission reset.
     */
    private DBEmployee mSalesPerson;

    /**
     * Arrays.asList over values() gives a fixed-size list in declaration order, RMA first, used as
     * the options of the legacy return type control.
     */
    public List<LegacyReturnType> getLegacyReturnTypes() {
        return Arrays.asList(LegacyReturnType.values());
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    /**
     * Only stores the flags; the view changes after the next setState call, which runs
     * invalidateView.
     */
    public void updateGiftCardValidationStatus(boolean wasValidated, boolean isExist) {
        mIsGiftCardValidated = wasValidated;
        mIsGiftCardExist = isExist;
    }

    public boolean isGiftCardExist() {
        return mIsGiftCardExist;
    }

    public boolean isGiftCardValidated() {
        return mIsGiftCardValidated;
    }

    public boolean isMembershipIdValid() {
        return mIsMembershipIdValid;
    }

    public HashMap<Integer, Integer> getSplitCommissionMap() {
        return mSplitCommissionMap;
    }

    public void setSplitCommissionMap(HashMap<Integer, Integer> splitCommissionMap) {
        mSplitCommissionMap = splitCommissionMap;
    }

    public void setMembershipIdValid(boolean membershipIdValid) {
        mIsMembershipIdValid = membershipIdValid;
    }

    public void setGiftCardCheckListener(CheckGiftCardListener giftCardCheckListener) {
        mGiftCardCheckListener = giftCardCheckListener;
    }

    public void setMembershipCheckListener(CheckMembershipListener membershipCheckListener) {
        mMembershipCheckListener = membershipCheckListener;
    }

    /**
     * Only the first booking of the item is edited; an item without bookings opens nothing. The
     * edit button that calls this is hidden in that case anyway.
     */
    private void showEditAppointmentPopup() {
        List<DBBooking> bookings = mOrderItem.getBookings();
        DBBooking booking = bookings.isEmpty() ? null : bookings.get(0);
        if (booking == null) {
            return;
        }

        mEditAppointmentPopup = new EditAppointmentPopup();
        mEditAppointmentPopup.setBooking(booking);
        mEditAppointmentPopup.setListener(this);
        mEditAppointmentPopup.show(getFragmentManager(), EditAppointmentPopup.class.getSimpleName());
    }

    @Override
    protected DiscountFormItem getDiscountItem() {
        return mDiscountFormItem;
    }

    /**
     * Every state change also refreshes the progress bars and the exist labels through
     * invalidateView.
     */
    public void setState(State state) {
        mState = state;
        invalidateView();
    }

    @Override
    protected OptionFormItem getSalespersonItem() {
        return mSalespersonItem;
    }

    /**
     * Reads a form item bound in onCreateView, so it may only be called after the view is created.
     */
    public boolean shouldApplySalespersonToAllItems() {
        return mSalespersonApplyToAllItem.getValue();
    }

    public boolean shouldApplyTaxCategoryToAllItems() {
        return mTaxCategoryApplyToAllItem.getValue();
    }

    /**
     * Stopping the gift card task and nulling the field makes its callbacks fail their identity
     * check, so a reply arriving after the reset cannot change the flags or the item's gift card.
     */
    @Override
    public void resetToInitialState() {
        super.resetToInitialState();

        setState(State.DEFAULT);

        if (mGiftCardTask != null) {
            mGiftCardTask.stop();
            mGiftCardTask = null;
        }
    }

    /**
     * Runs in this order: bind the views, add validators, wire the listeners, embed the numpad,
     * attach the form, fill it with modelToForm when an item is already set, reload employee data
     * and enter DEFAULT state. Because the view is cached, all of this happens only once per
     * fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_product_attributes, container, false);

        mFormContainer = (ScrollView) view.findViewById(R.id.form_container);
        mNameItem = (TextInputFormItem) view.findViewById(R.id.product_name);
        mQuantityFormItem = (QuantityFormItem) view.findViewById(R.id.product_quantity);
        mRedemptionQuantityItem = (QuantityFormItem) view.findViewById(R.id.redemption_quantity);
        mPriceFormItem = (PriceFormItem) view.findViewById(R.id.product_price);
        mDiscountFormItem = (DiscountFormItem) view.findViewById(R.id.discount_item);
        mDiscountButton = (ICButton) view.findViewById(R.id.discount_button);
        mQohItem = (NumberInputFormItem) view.findViewById(R.id.product_qoh);
        mShippingOptionItem = (OptionFormItem) view.findViewById(R.id.shipping_option_item);
        mSalespersonItem = (OptionFormItem) view.findViewById(R.id.salesperson_item);
        mReturnDispositionItem = (OptionFormItem) view.findViewById(R.id.return_disposition_item);
        mReturnReasonItem = (OptionFormItem) view.findViewById(R.id.return_reason_item);
        mHealthyRiskItem = (OptionFormItem) view.findViewById(R.id.healthyRisk_item);
        mBestByDateItem = (DateFormItem) view.findViewById(R.id.best_by_date_item);
        mLotCodeItem = (TextInputFormItem) view.findViewById(R.id.lot_code_item);
        mDeleteButton = (Button) view.findViewById(R.id.delete_button);
        mEditAppointmentButton = (Button) view.findViewById(R.id.edit_appointment_button);
        mGiftCardCode = (TextInputFormItem) view.findViewById(R.id.gift_card_code);
        mGiftCardExistLabel = view.findViewById(R.id.gift_card_exist_label);
        mGiftCardName = (TextInputFormItem) view.findViewById(R.id.gift_card_name);
        mGiftCardEmail = (TextInputFormItem) view.findViewById(R.id.gift_card_email);
        mAttributesItem = (ExpandableProductAttributesFormItem) view.findViewById(R.id.new_product_modifiers_item);
        mNumpadContainer = view.findViewById(R.id.numpadContainer);
        mSalespersonApplyToAllItem = (SwitchFormItem) view.findViewById(R.id.salesperson_switch_item);
        mTaxCategoryApplyToAllItem = (SwitchFormItem) view.findViewById(R.id.tax_switch_item);
        mLegacyReturnTypeItem = (SegmentedControlFormItem) view.findViewById(R.id.return_type_item);
        mSearchInOtherLocationsButton = (Button) view.findViewById(R.id.search_in_other_locations_button);
        mNotesItem = (TextInputFormItem) view.findViewById(R.id.notes_form_item);
        mWaiverItem = (TextViewFormItem) view.findViewById(R.id.waiver_form_item);
        mSerialNumberFormItem = (TextInputFormItem) view.findViewById(R.id.serial_number_form_item);
        mSkuFormItem = (TextViewFormItem) view.findViewById(R.id.sku_form_item);
        mApplyAutoDiscountsItem = (SwitchFormItem) view.findViewById(R.id.apply_auto_discounts_item);
        mTaxCategoryItem = (OptionFormItem) view.findViewById(R.id.tax_category);
        mTaxFormItem = (TextViewFormItem) view.findViewById(R.id.tax_form_item);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mMembershipId = (TextInputFormItem) view.findViewById(R.id.membership_id);
        mMembershipIdExistLabel = view.findViewById(R.id.membership_id_exist_label);
        mMembershipFrequencyType = (TextInputFormItem) view.findViewById(R.id.membership_frequency_type);
        mMembershipProgressBar = (ProgressBar) view.findViewById(R.id.membership_progress_bar);

        mSalespersonApplyToAllItem.setTooltipText(LocalizationManager.getString(R.string.salesperson_apply_to_all_tooltip));

        mNameItem.addValidator(new NonEmptyStringValidator());
        mReturnDispositionItem.addValidator(new NonEmptyObjectValidator());
        mReturnReasonItem.addValidator(new NonEmptyObjectValidator());
        mHealthyRiskItem.addValidator(new NonEmptyObjectValidator());
        mBestByDateItem.addValidator(new NonEmptyObjectValidator());
        mLotCodeItem.addValidator(new NonEmptyObjectValidator());

        // QOH, SKU, tax amount and membership frequency are display-only values taken from the
        // item.
        mQohItem.setInEditableState(false);
        mSkuFormItem.setInEditableState(false);
        mTaxFormItem.setInEditableState(false);
        mMembershipFrequencyType.setInEditableState(false);

        // Length is checked on the numeric form produced by LocalizationManager.getNumericString.
        // That is the same form stored in giftCard.giftCardCode, so display formatting added by
        // formatCardNumber is not counted toward the limit of 20.
        mGiftCardCode.addValidator(new StringLengthValidator(true, 0, 20) {
            @Override
            public boolean validate(String s) {
                return super.validate(LocalizationManager.getNumericString(s));
            }
        });
        mMembershipId.addValidator(new StringLengthValidator(true, 0, 20));
        // Enter in either code field drops focus instead of moving to another field; see
        // mCodeEnterAction.
        mGiftCardCode.getEditText().setOnEditorActionListener(mCodeEnterAction);
        mMembershipId.getEditText().setOnEditorActionListener(mCodeEnterAction);
        mNotesItem.addValidator(new StringLengthValidator(false, 0, 200));

        // These items open their own dialogs, for example the discount popup, so they need the
        // fragment manager before the user touches them.
        mQuantityFormItem.setFragmentManager(getFragmentManager());
        mRedemptionQuantityItem.setFragmentManager(getFragmentManager());
        mPriceFormItem.setFragmentManager(getFragmentManager());
        mDiscountFormItem.setFragmentManager(getFragmentManager());

        mDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDiscountFormItem.showDiscountPopup(getOrder(), getOrderItem());
            }
        });

        mSalespersonItem.setSubtitle(LocalizationManager.getString(R.string.subtitle_sales_person_item));

        // A long press opens the split commission dialog; returning true consumes the press so it
        // does not also act as a click.
        mSalespersonItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSplitCommissionDialog();
                return true;
            }
        });

        mEditAppointmentButton.setOnClickListener(mEditAppointmentOnClickListener);
        mDeleteButton.setOnClickListener(mDeleteButtonOnClickListener);
        mSearchInOtherLocationsButton.setOnClickListener(mSearchInOtherLocationsOnClickListener);

        // The numpad listener is not attached here; modelToForm first resets the value to 0 and
        // only then sets this fragment as the listener.
        mNumpadFragment = new FinancialNumpadFragment();

        // A form already set by an earlier call is kept; the one from the layout is used only when
        // none exists.
        if (getForm() == null) {
            setForm((Form) view.findViewById(R.id.form));
        }

        getChildFragmentManager().beginTransaction().replace(R.id.numpadContainer, mNumpadFragment).commit();

        // Without an item the form stays empty here, because modelToForm reads the order item at
        // once.
        if (getOrderItem() != null) {
            modelToForm();
        }

        reloadEmployeeRelatedData();
        setState(State.DEFAULT);

        return view;
    }

    /**
     * A salesperson must be selected first, since the dialog splits that person's commission among
     * the employees returned by getEmployees for the item and role. The edited map comes back
     * through setCustomAttributes.
     */
    private void showSplitCommissionDialog() {
        DBEmployee salesPerson = (DBEmployee) mSalespersonItem.getValue();
        if (salesPerson == null) {
            ICAlertDialog.warning(LocalizationManager.getString(R.string.no_employee_selected));
            return;
        }
        List<DBEmployee> splitCommEmployees = getEmployees(getOrderItem(), getEmployeeRole());
        SplitCommissionDialog dialog = new SplitCommissionDialog();
        dialog.show(getFragmentManager(), salesPerson, splitCommEmployees, getSplitCommissionMap(), this);
    }

    @Override
    public void setCustomAttributes(HashMap<Integer, Integer> attrs) {
        setSplitCommissionMap(attrs);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mGiftCardTask != null) {
            mGiftCardTask.stop();
            mGiftCardTask = null;
        }

        if (mMembershipCheckTask != null) {
            mMembershipCheckTask.stop();
            mMembershipCheckTask = null;
        }

        if (mEditAppointmentPopup != null) {
            mEditAppointmentPopup.setListener(null);
        }
    }

    @Override
    public boolean validateItemValues(boolean showValidationState) {
        if (!super.validateItemValues(showValidationState)) {
            return false;
        }

        DBProductService aProduct = getOrderItem().getProductService();
        boolean isEditingGiftCard = aProduct != null && aProduct.isGiftCard;
        boolean isEditingMembership = aProduct != null && aProduct.isMembership();

        if (isEditingGiftCard && mPriceFormItem.getValue() == 0) {
            if (showValidationState) {
                mPriceFormItem.showFailedValidationState();
            }
            return false;
        }

        // Fails when the shipping field is visible but empty, or when RequireAtCheckout is
        // selected whether or not the field is visible. The failed state is shown even when
        // showValidationState is false.
        if ((mShippingOptionItem != null &&
                (!mShippingOptionItem.isHidden() && mShippingOptionItem.getValue() == null)) ||
                (mShippingOptionItem.getValue() == Shipping.Type.RequireAtCheckout)) {
            mShippingOptionItem.showFailedValidationState();
            return false;
        }

        // Because the flag stays true while a check is still running, a pending check does not
        // block validation; only a finished failed check does.
        if (isEditingMembership && !isMembershipIdValid()) {
            mMembershipId.showFailedValidationState();
            return false;
        }

        return true;
    }

    @Override
    protected void modelToForm() {
        getForm().setListener(null);
        mShippingOptionItem.resetValidationState();

        DBCompany company = DBCompany.currentCompany();
        DBOrderItem orderItem = getOrderItem();
        DBOrder order = getOrder();
        List<DBDiscount> appliedDiscounts = orderItem.getAppliedDiscounts();
        DBProductService productService = orderItem.getProductService();
        DBGiftCard giftCard = orderItem.getGiftCard();
        DBMembershipActivation membershipActivation = orderItem.getMembershipActivation();

        setSplitCommissionMap(orderItem.getCustomAttributes().splitCommission);

        boolean isService = productService != null && productService.isService;
        boolean isSerialItem = productService != null && productService.enableSerialNumber;
        int salespersonTitleId = isService ? R.string.service_provider : R.string.salesperson;

        boolean isEditingMembership = productService != null && productService.isMembership();
        String itemName = orderItem.name;
        // The suffix only changes the navigation title; mNameItem below still shows the plain item
        // name.
        if (orderItem.isPrepaidPackage()) {
            itemName += " (Prepaid package item)";
        }

        getNavigationItem().setTitle(itemName);

        mQuantityFormItem.invalidateSettings();
        mRedemptionQuantityItem.invalidateSettings();
        mPriceFormItem.invalidateSettings();

        // Price gets a gift card specific label when editing a gift card
        boolean isEditingGiftCard = productService != null && productService.isGiftCard;
        boolean isPrepaidAccount = DBGiftCard.isPrepaidAccount(giftCard);

        // How the price title is chosen: a gift card on a prepaid account gets "amount", any other
        // gift card that is not a refund gets "gift card balance", and a gift card refund or any
        // other product keeps "product price".
        int priceTitleId = R.string.product_price;
        if (isEditingGiftCard) {
            // For a prepaid account, the price is labeled as an amount
            if (isPrepaidAccount) {
                priceTitleId = R.string.amount;
            }
            // Otherwise, unless refunding, price is labeled as the gift card balance
            else if (!orderItem.isRefund()) {
                priceTitleId = R.string.gift_card_balance;
            }
        }

        String priceTitle = LocalizationManager.getString(priceTitleId);

        mPriceFormItem.setValue(orderItem.price);

        // Price is locked for prepaid package items and for items linked to a returned item.
        mPriceFormItem.setInEditableState(!orderItem.isPrepaidPackage() && orderItem.getReturnItem() == null);

        mPriceFormItem.resetValidators();
        // A gift card refund may not exceed the original price. With a price of 50, the validator
        // accepts 0 to 50.
        if (isEditingGiftCard && orderItem.isRefund()) {
            mPriceFormItem.addValidator(new NumberValidator(0, orderItem.price));
        }
        // Price access permissions are checked only for products that cannot be free.
        mPriceFormItem.setShouldValidateAccessPermissions(productService != null && !productService.priceCanBeFree);

        mNameItem.setValue(orderItem.name);

        mQuantityFormItem.setValue(orderItem.quantity, orderItem.getTareWeight(), orderItem.getUnits());
        mQuantityFormItem.setInEditableState(!orderItem.isPrepaidPackage());
        // For memberships, the quantity field holds the membership term in place of a quantity.
        mQuantityFormItem.setTitle(isEditingMembership ? LocalizationManager.getString(R.string.membership_term) : LocalizationManager.getString(R.string.product_quantity_short));

        // A missing redemption quantity is written back into the item as 0.0, not only into the
        // form.
        if (orderItem.redemptionQuantity == null) {
            orderItem.redemptionQuantity = 0.0;
        }
        mRedemptionQuantityItem.setValue(orderItem.redemptionQuantity);
        // The cast truncates, so a quantity of 2.7 allows at most 2 redemptions. The package
        // redemption case below replaces these bounds.
        mRedemptionQuantityItem.setMaxValue((int) orderItem.quantity);
        mRedemptionQuantityItem.setMinValue(0);

        // Limits the redemption quantity to what is left unused in the prepaid package
        if (orderItem.isPrepaidPackageRedemption() && orderItem.getOrderPackageItem() != null) {
            if (order != null) {
                // Remaining count = package total minus quantity already used in the order. With a
                // total of 10 and 3 used, the field allows 1 to 7; intValue drops any fraction.
                double totalQuantity = orderItem.getOrderPackageItem().quantity;
                double usedQuantity
                        = order.getOrderPackageItemsQuantity(orderItem.orderPackageItemId, orderItem.mobileId);
                mRedemptionQuantityItem.setMaxValue(Double.valueOf(totalQuantity - usedQuantity).intValue());
                mRedemptionQuantityItem.setMinValue(1);
            }
        }

        mPriceFormItem.setTitle(priceTitle);

        // The quantity on hand is shown read-only and only refreshed here from the item's stock.
        mQohItem.invalidateValueAndNotify(orderItem.getStock());
        mSkuFormItem.setValue(orderItem.sku);
        mTaxFormItem.setValue(Money.formatCurrency(orderItem.getTaxAmount()));
        // The switch shows the inverse of the item's disable flag; formToModel inverts it back.
        mApplyAutoDiscountsItem.setValue(!orderItem.isDisableAutomatedDiscounts());

        reloadEmployeeRelatedData();
        // Recorded as the baseline that onFormItemValueChanged compares against;
        // setOriginalSalesPerson gives the base class the same starting value.
        mSalesPerson = orderItem.getSalesPerson();

        mSalespersonItem.setValue(mSalesPerson);
        setOriginalSalesPerson(mSalesPerson);
        mSalespersonItem.setTitle(LocalizationManager.getString(salespersonTitleId));

        // The apply-to-all switch starts on only when the item's salesperson equals the order's
        // salesperson.
        mSalespersonApplyToAllItem.setValue(order != null && orderItem.getSalesPerson() != null &&
                orderItem.getSalesPerson().equals(order.getSalesperson()));

        // The listener is detached while the value is reset to 0, so onNumpadValueChanged does not
        // overwrite the price just loaded with 0.
        mNumpadFragment.setListener(null);
        mNumpadFragment.setValue(0);
        mNumpadFragment.setListener(this);

        if (orderItem.hasAttributes()) {
            mAttributesItem.setProductService(productService);
            mAttributesItem.setValue(orderItem.getAttributes());
        }

        if (isSerialItem) {
            mSerialNumberFormItem.setValue(orderItem.getSerialNumber());
        }

        // The code is shown formatted for reading. Focus goes to the form and the keyboard is
        // hidden so the filled gift card does not open the keyboard.
        if (isEditingGiftCard && giftCard != null) {
            mGiftCardCode.setValue(LocalizationManager.formatCardNumber(giftCard.giftCardCode));
            mGiftCardEmail.setValue(giftCard.email);
            mGiftCardName.setValue(giftCard.name);
            getForm().setFocus(getActivity());
            hideKeyboard();
        }

        // The quantity set earlier is replaced with the stored membership term; formToModel later
        // reads the term back from this field.
        if (isEditingMembership && membershipActivation != null) {
            mMembershipId.setValue(membershipActivation.membershipId);
            mMembershipFrequencyType.setValue(membershipActivation.getFrequencyType().getName());
            mQuantityFormItem.setValue(orderItem.getCustomAttributes().membershipTerm);
            getForm().setFocus(getActivity());
            hideKeyboard();
        }

        // The rain check title is used only when rain checks are enabled and a custom payment
        // method is set for them.
        boolean isRaincheckEnabled =
                company != null
                        && company.isRaincheckEnabled
                        && company.raincheckCustomPaymentMethodId != null;

        if (isRaincheckEnabled) {
            mDiscountFormItem.setTitle(LocalizationManager.getString(R.string.discount_custom_discount_rain_check));
        } else {
            mDiscountFormItem.setTitle(LocalizationManager.getString(R.string.discount));
        }

        mDiscountFormItem.invalidateValue(appliedDiscounts);

        // A normal item accepts -9999 to 9999. A return accepts from getMaxReturnQuantity up to
        // -0.0001, so its quantity must stay negative, and NonZeroValidator rejects 0 in both
        // cases.
        double rangeMin = -9999;
        double rangeMax = 9999;
        if (orderItem.isReturn()) {
            // A returned quantity stays negative and within the returnable maximum
            rangeMin = orderItem.getMaxReturnQuantity();
            rangeMax = -0.0001;
        }

        mQuantityFormItem.resetValidators();
        mQuantityFormItem.addValidator(new NumberValidator(rangeMin, rangeMax));
        mQuantityFormItem.addValidator(new NonZeroValidator());

        // With a predefined subtotal, each field is given the other through a weak reference plus
        // that subtotal, without either item holding the other strongly.
        if (orderItem.predefinedSubtotal != null) {
            mQuantityFormItem.setPriceFormItem(new WeakReference<>(mPriceFormItem), orderItem.predefinedSubtotal);
            mPriceFormItem.setQuantityFormItem(new WeakReference<>(mQuantityFormItem), orderItem.predefinedSubtotal);
        }

        mNotesItem.setValue(orderItem.getNotes());

        setShippingOption(orderItem);

        mDiscountFormItem.setDiscountPopupTitle(productService == null ? null :
                LocalizationManager.getString(R.string.apply_discount_to,
                        productService.name));
        // All available tax categories are offered; the selected value comes from
        // getOriginTaxCategory, while the apply-all switch compares the item's assigned category
        // with the order's by id.
        mTaxCategoryItem.setOptionsModels(DBTaxCategory.getAllAvailable(false));
        mTaxCategoryItem.setValue(getOriginTaxCategory());
        mProductServiceTaxCategory = orderItem.getAssignedTaxCategory();
        mTaxCategoryApplyToAllItem.setValue(
                order != null && mProductServiceTaxCategory != null &&
                        mProductServiceTaxCategory.id.equals(order.getAssignedTaxCategoryId()));

        // Legacy refund options only need the two-way return type. Detailed options need the
        // disposition, reason and health risk lists plus any saved refund details.
        boolean useLegacyRefund = (company != null && company.getRefundOptionsType() == DBCompany.RefundOptionsType.Legacy);
        if (useLegacyRefund) {
            mLegacyReturnTypeItem.setOptionsModels(getLegacyReturnTypes());
            mLegacyReturnTypeItem.setValue(orderItem.returnToStock ? LegacyReturnType.RETURN_TO_STOCK : LegacyReturnType.RMA);
        } else {
            mReturnDispositionItem.setOptionsModels(DBReturnDisposition.getDispositions());
            mReturnReasonItem.setOptionsModels(DBReturnReason.getReasons());
            mHealthyRiskItem.setOptionsModels(DBRefundDetails.getHealthyRisks());
            setupRefundDetails(orderItem);
        }

        updateItemsVisibility();
        getForm().setListener(this);
    }

    private void setupRefundDetails(DBOrderItem orderItem) {
        // Saved details that are not deleted fill the refund fields; findById may return null for
        // a disposition or reason that no longer exists, leaving that field empty. Otherwise all
        // five fields are cleared.
        DBRefundDetails refundDetails = orderItem.getRefundDetails();
        if (refundDetails != null && !refundDetails.isDeleted) {
            DBReturnDisposition disposition = SyncableEntity.findById(DBReturnDisposition.class, refundDetails.dispositionId);
            DBReturnReason reason = SyncableEntity.findById(DBReturnReason.class, refundDetails.reasonId);

            mReturnDispositionItem.setValue(disposition);
            mReturnReasonItem.setValue(reason);
            mHealthyRiskItem.setValue(DBRefundDetails.HealthyRisk.fromId(refundDetails.healthRiskId));
            mBestByDateItem.setValue(refundDetails.bestByDate);
            mLotCodeItem.setValue(refundDetails.lotCode);
        } else {
            mReturnDispositionItem.setValue(null);
            mReturnReasonItem.setValue(null);
            mHealthyRiskItem.setValue(null);
            mBestByDateItem.setValue(null);
            mLotCodeItem.setValue(null);
        }
    }

    private void setShippingOption(DBOrderItem orderItem) {
        // The value is cleared first and set again only when the item's option is still
        // applicable. A stale option is never shown, and an empty visible field then fails
        // validateItemValues.
        List<Shipping.Type> availableOptions = orderItem.getApplicableShippingTypes();
        Shipping.Type selectedOption = orderItem.getShippingOption();

        mShippingOptionItem.setOptionsModels(availableOptions);
        mShippingOptionItem.setValue(null);

        if (availableOptions.contains(selectedOption)) {
            mShippingOptionItem.setValue(selectedOption);
        }
    }

    @Override
    protected void showWaiverPopup() {
        WaiverPopupFragment.show(getFragmentManager(), mWaiverInfo, this);
    }

    /**
     * Runs after modelToForm and again on quantity, salesperson and return field changes. Each run
     * also restarts the gift card or membership check for those product kinds.
     */
    private void updateItemsVisibility() {
        DBOrderItem orderItem = getOrderItem();
        DBProductService productService = orderItem.getProductService();
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();
        DBEmployee currentUser = DBEmployee.getCurrentUser();

        // With no current user or no product nothing is changed, and fields keep their earlier
        // visibility.
        if (currentUser == null || productService == null) {
            return;
        }

        // Refund state is read from the quantity field, not the item, so the return fields react
        // to an edit before it is saved.
        boolean isRefundRequested = mQuantityFormItem.getValue() < 0;
        boolean isFreePriceItem = Double.compare(orderItem.price, 0) == 0;
        boolean isServiceProduct = orderItem.isService;
        boolean isPrepaidPackage = orderItem.isPrepaidPackage();
        boolean isPrepaidPackageRedemption = orderItem.isPrepaidPackageRedemption();
        boolean isProductSerialEnabled = productService.enableSerialNumber && orderItem.getReturnItem() == null;
        boolean isAstroRewardItem = orderItem.isAstroReward();
        // The embedded numpad is for entering a price. It appears for miscellaneous or zero-price
        // items unless the item is a package redemption or an Astro reward, and then the price
        // field does not open its own numpad (see below).
        boolean shouldShowNumpad = (productService.isMiscellaneous() || isFreePriceItem)
                && !isPrepaidPackageRedemption
                && !isAstroRewardItem;
        boolean isEditingGiftCard = productService.isGiftCard;
        boolean isEditingMembership = productService.isMembership();
        boolean isPrepaidAccount = DBGiftCard.isPrepaidAccount(orderItem.getGiftCard());

        boolean isEMVPayPointLinked = company != null && company.getGiftCardProvider().isTerminalBased();
        // Code, email and name are hidden for prepaid accounts and when the company's gift card
        // provider is terminal based.
        boolean shouldShowGiftCardFields = isEditingGiftCard && !isPrepaidAccount && !isEMVPayPointLinked;
        boolean shouldShowMembershipId = isEditingMembership &&
                        productService.getMembershipType() == DBProductService.MembershipType.Membership;
        boolean shouldShowSearchButton = !productService.isMiscellaneous() && !isEditingGiftCard;
        // An item is treated as an appointment when its custom attributes carry tee sheet customer
        // info; appointments hide the quantity and the delete button.
        boolean isAppointment = orderItem.getCustomAttributes().teeSheetCustomersInfo != null && orderItem.getCustomAttributes().teeSheetCustomersInfo.size() > 0;

        boolean useLegacyRefund = (company != null && company.getRefundOptionsType() == DBCompany.RefundOptionsType.Legacy);

        mQuantityFormItem.setHidden(isEditingGiftCard || isAppointment || isPrepaidPackageRedemption || isAstroRewardItem);
        mRedemptionQuantityItem.setHidden(!isPrepaidPackage);
        mNameItem.setHidden(!productService.isMiscellaneous());
        mQohItem.setHidden(isServiceProduct || isEditingGiftCard || productService.isMiscellaneous() 
                                || isFreePriceItem || isEditingMembership);
        mPriceFormItem.setHidden(isAstroRewardItem);

        mGiftCardCode.setVisible(shouldShowGiftCardFields);
        mGiftCardEmail.setVisible(shouldShowGiftCardFields);
        mGiftCardName.setVisible(shouldShowGiftCardFields);
        // Each run hides the exist label; invalidateView shows it again once a check confirms the
        // card.
        mGiftCardExistLabel.setVisibility(View.GONE);

        mGiftCardEmail.setInEditableState(!isRefundRequested);
        mGiftCardName.setInEditableState(!isRefundRequested);
        mGiftCardCode.setInEditableState(!isRefundRequested);

        if (isEditingGiftCard) {
            checkGiftCardCode();
        }

        mMembershipId.setVisible(shouldShowMembershipId);
        mMembershipFrequencyType.setVisible(isEditingMembership);
        mMembershipIdExistLabel.setVisibility(View.GONE);
        if (shouldShowMembershipId) {
            processMembershipId();
        }

        mSerialNumberFormItem.setHidden(!isProductSerialEnabled);
        mSalespersonApplyToAllItem.setHidden(getSalesPerson() == null);
        mNumpadContainer.setVisibility(shouldShowNumpad ? View.VISIBLE : View.GONE);
        mAttributesItem.setHidden(!orderItem.hasAttributes());
        mDeleteButton.setVisibility(order != null && !isAppointment ? View.VISIBLE : View.GONE);

        // Return fields need a negative quantity on a non-service, non-gift-card item. With a
        // quantity of -2 on a product, legacy options show the return type control and detailed
        // options show disposition and reason. Health risk, best-by date and lot code also need
        // the selected reason's matching flag.
        boolean shouldShowQuantityFields = isRefundRequested
                && !isServiceProduct
                && !isEditingGiftCard;
        boolean shouldShowLegacyReturnTypeFields = shouldShowQuantityFields && useLegacyRefund;
        boolean shouldShowRefundFields = shouldShowQuantityFields && !useLegacyRefund;

        DBReturnReason returnReason = (DBReturnReason) mReturnReasonItem.getValue();
        boolean shouldShowHealthRiskField = shouldShowQuantityFields && returnReason != null && returnReason.healthRisk;
        boolean shouldShowBestByDate = shouldShowQuantityFields && returnReason != null && returnReason.bestByDate;
        boolean shouldShowLotCode = shouldShowQuantityFields && returnReason != null && returnReason.lotCode;

        mLegacyReturnTypeItem.setVisibility(shouldShowLegacyReturnTypeFields ? View.VISIBLE : View.GONE);
        mReturnDispositionItem.setVisibility(shouldShowRefundFields ? View.VISIBLE : View.GONE);
        mReturnReasonItem.setVisibility(shouldShowRefundFields ? View.VISIBLE : View.GONE);
        mHealthyRiskItem.setVisibility(shouldShowHealthRiskField ? View.VISIBLE : View.GONE);
        mBestByDateItem.setVisibility(shouldShowBestByDate ? View.VISIBLE : View.GONE);
        mLotCodeItem.setVisibility(shouldShowLotCode ? View.VISIBLE : View.GONE);
        // Quantity fields always use their own numpad; the price field does so only when the
        // embedded numpad is hidden.
        mQuantityFormItem.setShouldShowNumpad(true);
        mRedemptionQuantityItem.setShouldShowNumpad(true);
        mPriceFormItem.setShouldShowNumpad(!shouldShowNumpad);

        mSearchInOtherLocationsButton.setVisibility(shouldShowSearchButton ? View.VISIBLE : View.GONE);
        // Shipping is offered only for items that canBeProcessed.
        mShippingOptionItem.setHidden(!orderItem.canBeProcessed());

        DBOrderDiscount automatedDiscount = orderItem.getAutomatedOrderDiscount();
        boolean shouldDisableAutomatedDiscounts = orderItem.isDisableAutomatedDiscounts();
        // The auto-discount switch is hidden for returns and Astro rewards, and when there is
        // nothing to toggle. Example: an item with an automated discount shows it, an item already
        // set to disable automated discounts shows it so they can be turned back on, and any other
        // item hides it.
        boolean isReturnItem = isRefundRequested || isAstroRewardItem;
        boolean isApplyAutoDiscountsHidden =
                isReturnItem || (!shouldDisableAutomatedDiscounts && automatedDiscount == null);

        mApplyAutoDiscountsItem.setHidden(isApplyAutoDiscountsHidden);
        mTaxCategoryItem.setHidden(isRefundRequested);
        mTaxCategoryApplyToAllItem.setHidden(isRefundRequested);
        mEditAppointmentButton.setVisibility(orderItem.getBookings().isEmpty() ? View.GONE : View.VISIBLE);
        mDiscountButton.setVisibility(isReturnItem ? View.GONE : View.VISIBLE);
        mWaiverItem.setVisibility(orderItem.waiverRequired() ? View.VISIBLE : View.GONE);

        setupWaiverItem(orderItem);
    }

    @Override
    public DBOrderItem formToModel() {
        if (getView() != null) {
            getView().clearFocus();
        }

        DBOrderItem orderItem = getOrderItem();
        DBProductService productService = orderItem.getProductService();
        DBGiftCard giftCard = orderItem.getGiftCard();
        DBCompany company = DBCompany.currentCompany();
        boolean isSerialItem = productService != null && productService.enableSerialNumber;
        boolean useLegacyRefund = company != null && company.getRefundOptionsType() == DBCompany.RefundOptionsType.Legacy;

        orderItem.name = mNameItem.getValue();
        orderItem.setTareWeight(mQuantityFormItem.getTareWeight());

        // A manually entered weight gets the manual-weight receipt text, but only when the item
        // has no receipt text yet.
        if (orderItem.getCustomAttributes().receiptText == null && mQuantityFormItem.isManualEntry()) {
            orderItem.getCustomAttributes().receiptText = LocalizationManager.getString(R.string.receipt_manual_weight);
        }

        // The quantity is read with the tare weight stored just above.
        orderItem.quantity = mQuantityFormItem.getValue(orderItem.getTareWeight());
        orderItem.redemptionQuantity = mRedemptionQuantityItem.getValue();

        // A refund clears any waivers signed for the item.
        if (orderItem.isRefund()) {
            orderItem.resetSignedWaivers();
        }

        orderItem.price = mPriceFormItem.getValue();
        orderItem.setNotes(mNotesItem.getValue());
        orderItem.setDisableAutomatedDiscounts(!mApplyAutoDiscountsItem.getValue());

        setCurrentTaxCategory((DBTaxCategory) mTaxCategoryItem.getValue());

        // Shipping is written only while the field is visible. The order adopts the item's type
        // when its id is higher than the order's. With order id 2, choosing 3 sets type 3 on the
        // order, choosing 1 passes null, and an equal id leaves the order as it is.
        if (mShippingOptionItem != null && !mShippingOptionItem.isHidden()) {
            Shipping.Type selectedType = (Shipping.Type) mShippingOptionItem.getValue();

            if (orderItem.getShippingOption() != selectedType) {
                orderItem.setShippingOption(selectedType);
            }

            DBOrder order = getOrder();
            if (order.shippingOptionId != selectedType.id) {
                order.updateShippingOption(
                        order.shippingOptionId < selectedType.id ? selectedType : null);
            }
        }

        // For a sold gift card, the code is stored in numeric form, both amount and remaining
        // amount take the entered price, and the card is marked validated. Refunds leave the card
        // untouched.
        if (!orderItem.isRefund() && productService != null && productService.isGiftCard && giftCard != null) {
            giftCard.giftCardCode = LocalizationManager.getNumericString(mGiftCardCode.getValue());
            giftCard.email = mGiftCardEmail.getValue();
            giftCard.name = mGiftCardName.getValue();
            giftCard.amount = mPriceFormItem.getValue();
            giftCard.remainingAmount = mPriceFormItem.getValue();
            giftCard.isValidated = true;
        }

        // The term is the quantity truncated to an int, for example 12.0 gives 12, and it is also
        // kept in the custom attributes. Unless the product charges in full, the quantity then
        // becomes 1 so the price counts once. The id is saved only for activations flagged
        // isMembership.
        if (productService != null && productService.isMembership()) {
            DBMembershipActivation membershipActivation = orderItem.getMembershipActivation();
            if (membershipActivation != null) {
                membershipActivation.term = (int) orderItem.quantity;
                orderItem.getCustomAttributes().membershipTerm = membershipActivation.term;

                if (!productService.rmptChargeInFull) {
                    orderItem.quantity = 1;
                }

                if (membershipActivation.isMembership) {
                    membershipActivation.membershipId = mMembershipId.getValue();
                    orderItem.getCustomAttributes().membershipId = membershipActivation.membershipId;
                }
            }
        }

        if (orderItem.hasAttributes()) {
            orderItem.setAttributes(mAttributesItem.getValue());
        }

        if (isSerialItem) {
            orderItem.setSerialNumber(mSerialNumberFormItem.getValue());
        }

        DBRefundDetails refundDetails = orderItem.getRefundDetails();

        if (orderItem.isRefund()) {
            DBReturnDisposition disposition = (DBReturnDisposition) mReturnDispositionItem.getValue();
            DBReturnReason reason = (DBReturnReason) mReturnReasonItem.getValue();

            // Legacy mode only stores the return-to-stock choice and leaves any refund details as
            // they are.
            if (useLegacyRefund) {
                orderItem.returnToStock = mLegacyReturnTypeItem.getValue() == LegacyReturnType.RETURN_TO_STOCK;
            } else {
                // Refund details are kept only when both a disposition and a reason are set
                if (disposition != null && reason != null) {
                    orderItem.returnToStock = disposition.returnItemToStock;

                    // Best-by date and lot code are kept only when the reason asks for them.
                    // healthRisk is dereferenced only when reason.healthRisk is set, which relies
                    // on the health risk field's non-empty validator.
                    DBRefundDetails.HealthyRisk healthRisk = (DBRefundDetails.HealthyRisk) mHealthyRiskItem.getValue();
                    Date bestByDateDate = reason.bestByDate ? mBestByDateItem.getValue() : null;
                    java.sql.Date bestByDate = bestByDateDate == null ? null : new java.sql.Date(bestByDateDate.getTime());


                    // Existing details are reused and updated so the same record is kept; a new
                    // one is made only when none exists.
                    if (refundDetails == null) {
                        refundDetails = new DBRefundDetails();
                    }
                    refundDetails.reasonId = reason.id;
                    refundDetails.reasonName = reason.name;
                    refundDetails.dispositionId = disposition.id;
                    refundDetails.dispositionName = disposition.name;
                    refundDetails.healthRiskId = reason.healthRisk ? Integer.valueOf(healthRisk.getId()) : null;
                    refundDetails.bestByDate = bestByDate;
                    // Formatting is removed before the lot code is stored.
                    refundDetails.lotCode = reason.lotCode ? LocalizationManager.removeFormatting(mLotCodeItem.getValue()) : null;
                    refundDetails.isDeleted = false;

                    orderItem.setRefundDetails(refundDetails);
                } else if (refundDetails != null) {
                    // Missing disposition or reason marks earlier details as deleted instead of
                    // removing them.
                    refundDetails.markAsDeleted();
                }
            }
        } else if (refundDetails != null) {
            // An item that is no longer a refund marks its leftover refund details as deleted.
            refundDetails.markAsDeleted();
        }

        // For a prepaid account the card amount follows the item price, whether or not the branch
        // above ran.
        if (DBGiftCard.isPrepaidAccount(giftCard)) {
            giftCard.amount = orderItem.price;
        }

        // The map is stored as is; a null map clears the split on the item.
        orderItem.getCustomAttributes().splitCommission = getSplitCommissionMap();

        // The item is flagged as needing no further action, and both change notifications run so
        // totals and discounts can follow the new values.
        orderItem.actionsRequired = false;
        orderItem.onItemChanged();
        orderItem.onDiscountAmountChanged();

        return orderItem;
    }

    @Override
    public void applySalespersonToItem(DBOrderItem orderItem) {
        orderItem.setSalesPerson(getSalesPerson());
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        // Only the embedded numpad drives the price; events from other numpads are ignored.
        if (numpadFragment == mNumpadFragment) {
            mPriceFormItem.setValue(value);
        }
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        // Enter on the embedded numpad asks the host to save the item, without validating here.
        if (numpadFragment == mNumpadFragment && getListener() != null) {
            getListener().onOrderItemSaveRequest(getOrderItem());
        }
    }

    @Override
    public ProductAttributesFragment.EventListener getListener() {
        return (ProductAttributesFragment.EventListener) super.getListener();
    }

    /**
     * Does nothing when the container already starts at the item's top. It scrolls when the item
     * lies outside the visible rectangle. For example, with visible bounds 0 to 800, an item at
     * 700 with height 150 ends at 850 and triggers a scroll. An item already in view is checked
     * again through the visible numpad container. The scroll is posted so it runs after the
     * pending layout.
     */
    private void scrollToFormItem(final NumberInputFormItem formItem) {
        if (mFormContainer != null && mFormContainer.getScrollY() != formItem.getTop()) {
            final Rect scrollBounds = new Rect();
            mFormContainer.getDrawingRect(scrollBounds);

            float top = formItem.getY();
            float bottom = top + formItem.getHeight();

            boolean shouldScroll = top < scrollBounds.top || bottom > scrollBounds.bottom;

            if (!shouldScroll && formItem.shouldShowNumpad() && mNumpadContainer != null && mNumpadContainer.getVisibility() == View.VISIBLE) {
                top = mNumpadContainer.getY();
                bottom = top + mNumpadContainer.getHeight();
                shouldScroll = top < scrollBounds.top || bottom > scrollBounds.bottom;
            }

            if (shouldScroll) {
                mFormContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mFormContainer.scrollTo(0, formItem.getTop());
                    }
                });
            }
        }
    }

    @Override
    public void onFormItemStartEditing(FormItem formItem) {
        super.onFormItemStartEditing(formItem);

        if (mPriceFormItem == formItem && !mPriceFormItem.shouldShowNumpad()) {
            scrollToFormItem(mPriceFormItem);
        }
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        // The checks are independent ifs, so one change can trigger several reactions, and the
        // salesperson branch returns early without reaching the tax category check.
        super.onFormItemValueChanged(formItem, value);

        if (mPriceFormItem == formItem && !mPriceFormItem.shouldShowNumpad()) {
            scrollToFormItem(mPriceFormItem);
        }

        // Quantity sign and return reason both change which fields are visible, so visibility is
        // recomputed.
        if (formItem == mQuantityFormItem || formItem == mSalespersonItem) {
            updateItemsVisibility();
        }

        if (formItem == mReturnReasonItem) {
            updateItemsVisibility();
        }

        if (formItem == mReturnDispositionItem) {
            updateItemsVisibility();
        }

        // For package redemptions the redemption count is also the item quantity, so the quantity
        // field follows it.
        if (formItem == mRedemptionQuantityItem && getOrderItem().isPrepaidPackageRedemption()) {
            mQuantityFormItem.setValue(((Number)value).doubleValue());
        }

        // The typed code is cleaned, shown formatted again and checked at once; the old exist
        // label is hidden until the new result arrives.
        if (formItem == mGiftCardCode && value instanceof String) {
            String code = DBGiftCard.cleanCode((String) value);
            mGiftCardCode.setValue(LocalizationManager.formatCardNumber(code));
            mGiftCardExistLabel.setVisibility(View.GONE);
            checkGiftCardCode();
        }

        if (formItem == mMembershipId && value instanceof String) {
            mMembershipIdExistLabel.setVisibility(View.GONE);
            processMembershipId();
        }

        // If the selection equals the accepted salesperson nothing else happens. With no split map
        // the new person is accepted at once. Otherwise the user must confirm: Yes clears the map
        // and accepts the new person, Cancel puts the previous person back in the field.
        if (formItem == mSalespersonItem) {
            DBOrder order = getOrder();
            mSalespersonApplyToAllItem.setValue(
                    order != null && mSalesPerson != null && mSalesPerson.equals(order.getSalesperson()));

            if (mSalesPerson != null && mSalesPerson.equals(getSalesPerson())) {
                return;
            }
            if (getSplitCommissionMap() == null) {
                mSalesPerson = getSalesPerson();
            } else {
                ICAlertDialog.confirm(
                        R.string.reset_split_commission,
                        null,
                        R.string.app_general_yes,
                        R.string.app_general_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setSplitCommissionMap(null);
                                mSalesPerson = getSalesPerson();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSalespersonItem.setValue(mSalesPerson);
                            }
                        });
            }
        }

        // Choosing a tax category updates the tracked category and sets the apply-to-all switch to
        // whether it matches the order's category.
        if (formItem == mTaxCategoryItem) {
            DBOrder order = getOrder();
            mProductServiceTaxCategory = (DBTaxCategory) mTaxCategoryItem.getValue();
            mTaxCategoryApplyToAllItem.setValue(
                    order != null && mProductServiceTaxCategory != null &&
                            mProductServiceTaxCategory.id.equals(order.getAssignedTaxCategoryId()));
        }
    }

    private void invalidateView() {
        // Called through setState, possibly from a task callback; without a view or an item there
        // is nothing to refresh.
        if (getView() == null) {
            return;
        }

        DBOrderItem item = getOrderItem();
        if (item == null) {
            return;
        }

        DBProductService productService = item.getProductService();
        boolean isEditingGiftCard = productService != null && productService.isGiftCard;
        mProgressBar.setVisibility(isEditingGiftCard && mState == State.WAIT ? View.VISIBLE : View.GONE);
        // The exist label needs all three: a finished check, a card that exists, and a gift card
        // product.
        mGiftCardExistLabel.setVisibility(isGiftCardValidated() && isGiftCardExist() && isEditingGiftCard ? View.VISIBLE : View.GONE);

        boolean isEditingMembership = productService != null && productService.isMembership();
        mMembershipProgressBar.setVisibility(isEditingMembership && mState == State.WAIT ? View.VISIBLE : View.GONE);
        mMembershipIdExistLabel.setVisibility(!isMembershipIdValid() && isEditingMembership ? View.VISIBLE : View.GONE);

        // Clears any failed-validation mark on the code field each time the state changes.
        mGiftCardCode.resetValidationState();
    }

    /**
     * A card without a validation requirement, a missing card or a refund skips the server. It is
     * treated as validated and not existing, and the listener gets false at once. Otherwise any
     * running check is stopped, the flags reset to not validated, and a new check is sent with the
     * numeric code.
     */
    public void checkGiftCardCode() {
        final DBOrderItem orderItem = getOrderItem();
        DBGiftCard giftCard = orderItem.getGiftCard();

        boolean needsValidation = giftCard != null && giftCard.isValidationRequired();
        boolean isRefundRequested = orderItem.isRefund();

        if (!needsValidation || isRefundRequested) {
            updateGiftCardValidationStatus(true, false);
            if (mGiftCardCheckListener != null) {
                mGiftCardCheckListener.onGiftCardCheckDone(false);
            }
            return;
        }

        if (mGiftCardTask != null) {
            mGiftCardTask.stop();
            mGiftCardTask = null;
        }

        updateGiftCardValidationStatus(false, false);

        final String giftCardCode = LocalizationManager.getNumericString(mGiftCardCode.getValue());
        // An empty code leaves the card marked not validated and the state unchanged, and no
        // listener call is made.
        if (TextUtils.isEmpty(giftCardCode)) {
            LogManager.log("Gift card code is empty, unable to validate.");
            return;
        }

        LogManager.log("Checking gift card code...");
        Map<String, Object> params = new HashMap<>();
        params.put(GiftCardOperationTask.PARAM_CODE, giftCardCode);

        setState(State.WAIT);

        mGiftCardTask = new GiftCardOperationTask(params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                // A reply from a replaced or stopped task is dropped here.
                if (mGiftCardTask != this) {
                    return;
                }

                boolean isExist = true;

                try {
                    DBOrderItem item = getOrderItem();

                    JSONObject node = (JSONObject)json.get(WebPaymentTask.NODE_DATA);

                    // The card counts as existing unless the reply has an amount of exactly 0. An
                    // amount of 25, or no amount at all, gives true.
                    isExist = !(node.has("amount") && node.getDouble("amount") == 0);

                    // Transaction data is handled only when it is a JSON string. A non-zero id in
                    // it replaces the item's gift card with a new card for this code at the item
                    // price, carrying that server id.
                    Object transactionDataObject = node.get(WebPaymentTask.NODE_TRANSACTION_DATA);
                    if (transactionDataObject instanceof String) {
                        JSONObject transactionData = new JSONObject((String) transactionDataObject);
                        int serverId = transactionData.optInt("id");
                        if (serverId != 0) {
                            DBGiftCard newGiftCard = new DBGiftCard(item.price, giftCardCode);
                            newGiftCard.serverId = serverId;
                            item.setGiftCard(newGiftCard);
                        }
                    }
                } catch (JSONException e) {
                    LogManager.log("Failed to check the gift card local record (%s)", e.getMessage());
                }

                updateGiftCardValidationStatus(true, isExist);
                setState(State.DEFAULT);
                mGiftCardTask = null;

                if (mGiftCardCheckListener != null) {
                    mGiftCardCheckListener.onGiftCardCheckDone(isExist);
                }

                // The base handling runs last, after the flags, the state and the listener have
                // been updated.
                super.onReceivedValidJson(json);
            }

            @Override
            protected void onError(Exception e) {
                if (mGiftCardTask != this) {
                    return;
                }

                // Only a not-found response counts as validated, so a new code can be sold as a
                // new card; any other error leaves it not validated. In both cases the item gets a
                // fresh card for this code at its current price.
                updateGiftCardValidationStatus(getResponseCode() == GiftCardOperationTask.STATUS_GIFT_CARD_NOT_FOUND, false);
                orderItem.setGiftCard(new DBGiftCard(orderItem.price, giftCardCode));
                setState(State.DEFAULT);
                mGiftCardTask = null;

                if (mGiftCardCheckListener != null) {
                    mGiftCardCheckListener.onGiftCardCheckDone(false);
                }

                String errorMessage = e.getMessage();

                // The INVALID CARDHOLDER message is replaced with the localized invalid-code text.
                // The error dialog appears only for failures that left the card not validated, so
                // a not-found reply shows none.
                if (errorMessage.contains("INVALID CARDHOLDER")) {
                    errorMessage = LocalizationManager.getString(R.string.invalid_gift_card_code);
                }

                if (!isGiftCardValidated()) {
                    ICAlertDialog.error(errorMessage);
                }
            }
        };

        mGiftCardTask.execute();
    }

    /**
     * The id is assumed valid while the check runs, so validation is not blocked meanwhile. Any
     * earlier check is stopped first, and only the latest task's completion sets the result,
     * leaves WAIT and notifies the listener.
     */
    public void processMembershipId() {
        String membershipId = mMembershipId.getValue();
        setMembershipIdValid(true);
        setState(State.WAIT);

        if (mMembershipCheckTask != null) {
            mMembershipCheckTask.stop();
            mMembershipCheckTask = null;
        }

        mMembershipCheckTask = new CheckMembershipIdTask(membershipId, new TaskCompletionListener() {
            @Override
            public void onCompleted(ICJsonTask task, boolean isSuccess, String message) {
                if (mMembershipCheckTask != task) {
                    return;
                }
                setMembershipIdValid(isSuccess);
                setState(State.DEFAULT);
                mMembershipCheckTask = null;

                if (mMembershipCheckListener != null) {
                    mMembershipCheckListener.onMembershipCheckDone(isSuccess);
                }
            }
        });

        mMembershipCheckTask.execute();
    }

    @Override
    public void onAppointmentChanged(DBBooking booking) {
        if (booking == null) {
            return;
        }

        DBOrderItem currentItem = getOrderItem();
        DBProductService productService = booking.getProductService();
        DBOrder order = getOrder();

        if (currentItem == null || productService == null || order == null) {
            return;
        }

        DBOrderItem item = null;

        // A failure adding the product is reported with a localized message; the null check below
        // then stops the method, leaving the order unchanged.
        try {
            item = order.addProductService(productService, true);
        } catch (Exception e) {
            String msg = LocalizationManager.getString(R.string.error_modify_booking);
            ICAlertDialog.reportException(new Exception(msg));
        }

        if (item == null) {
            return;
        }

        DBCustomer bookingCustomer = booking.getCustomer();
        if (bookingCustomer != null) {
            // The order takes the parent customer when there is one. The new item gets that
            // customer, or null when the booking has none.
            bookingCustomer = bookingCustomer.getParentOrSelf();
            order.setCustomer(bookingCustomer);
        }

        booking.setOrder(order);
        booking.setOrderItem(item);

        item.setCustomer(bookingCustomer);
        item.setSalesPerson(booking.getEmployee());

        order.removeItem(currentItem);

        setOrderItem(item);

        if (getListener() != null) {
            getListener().onOrderItemSaveRequest(item);
        }
    }

    @Override
    public void onSignedWaiver(WaiverInfo waiverInfo) {
        waiverSigned(waiverInfo);
    }

    @Override
    public void onDeclineWaiver(WaiverInfo waiverInfo) {
        waiverDecline(waiverInfo);
    }

    /**
     * Called when a gift card check finishes or is skipped; isExist is false for skipped checks
     * and errors.
     */
    public interface CheckGiftCardListener {
        void onGiftCardCheckDone(boolean isExist);
    }

    /**
     * Called only when the latest membership id check completes; the argument is the task's
     * success flag.
     */
    public interface CheckMembershipListener {
        void onMembershipCheckDone(boolean isValid);
    }
}
