/*
 * Edits how an order is fulfilled: the order type or shipping option, customer contact, delivery
 * address, date and time, and delivery fee, read from and written back to a DBOrder. setOrder,
 * setOrderType and view creation call modelToForm, which fills the form items once the view exists
 * and the fragment is resumed; formToModel copies the items back into the order. Touching or
 * changing items starts asynchronous requests for a route estimate, available dates and a delivery
 * fee, and each in-flight task field blocks validation until its callback clears it. The
 * mFormLoaded flag mutes change handling while the form is filled in code, and the
 * should...BeHidden checks derive every block's visibility from the shipping type of the selected
 * order type.
 */
package com.velmeren.UI.Modules.Register.Subpages.OrderType;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.ProgressCallback;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.DistanceMatrixTask;
import com.velmeren.Syncronization.Specific.Shipping.GetAvailableDeliveryDatesTask;
import com.velmeren.Syncronization.Specific.Shipping.GetDeliveryFeeTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.ZipCodeValidator;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Form fragment that also receives place results and editable-state changes from the first address
 * line item, which it registers itself with in setupForm.
 */
public class OrderTypeFragment extends FormFragment implements AddressAutocompleteFormItem.EventListener,
                                                               AddressAutocompleteFormItem.EditableStateChangeListener {

    /**
     * Renders mile distances with one decimal place, e.g. 3.456 becomes "3.5".
     */
    private final DecimalFormat mDistanceFormat = new DecimalFormat("0.0");

    /**
     * Countries the current company ships to, each mapped to its states; filled by
     * updateAddressBlock and read by refillStates, which needs it filled first.
     */
    Map<DBCountry, List<DBStateProvince>> mStatesAndCountryMap;
    private DBOrder mOrder;

    /**
     * Order type set from outside; when non-null it overrides the type that modelToForm would
     * derive from the order.
     */
    private DBOrderType mOrderType;

    /**
     * Last fee returned by the fee request; null until a request succeeds and again after a reset.
     * Handed to the order by applyDeliveryFee.
     */
    private DBOrder.DeliveryFeeInfo mDeliveryFee;
    /**
     * Set when a fee request starts or the fee is reset, so formToModel applies the fee;
     * modelToForm clears it along with mDeliveryFee.
     */
    private boolean mDeliveryFeeChanged = false;

    private OptionFormItem mOrderTypesItem;

    private OptionFormItem mDeliveryTypeOptionItem;
    private TextInputFormItem mBusinessNameItem;

    private TextInputFormItem mFirstNameItem;
    private TextInputFormItem mLastNameItem;
    private TextInputFormItem mCellPhoneItem;
    private TextInputFormItem mEmailItem;

    private AddressAutocompleteFormItem mAddress1Item;
    private TextInputFormItem mAddress2Item;
    private TextInputFormItem mCityItem;
    private TextInputFormItem mZipItem;
    private OptionFormItem mCountryItem;
    private OptionFormItem mStateItem;
    private Button mGetEtaButton;
    private View mEtaContainer;
    private View mEtaIcon;
    private View mEtaRequestProgressBar;
    private TextView mEtaInfoTextView;

    private OptionFormItem mDateFormItem;
    private OptionFormItem mTimeFormItem;
    private TextViewFormItem mFeeFormItem;

    /**
     * Route estimate for the entered address; both null means no estimate, which is one condition
     * for enabling the ETA button. Any address edit clears them.
     */
    private Integer mEstimatedDistanceMeters;
    private Integer mEstimatedTimeSeconds;

    /**
     * Each task field is non-null only while its request runs. validateItemValues refuses to pass
     * while any is set, and the date and time touch handlers refuse while the dates task is set.
     */
    private DistanceMatrixTask mEtaRequest;
    private GetDeliveryFeeTask mDeliveryFeeTask;
    private GetAvailableDeliveryDatesTask mDeliveryDatesTask;

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Replaces the order and refreshes the form; modelToForm does nothing until the view exists
     * and the fragment is resumed, so an earlier call leaves the form as it is.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;

        modelToForm();
    }

    /**
     * Restaurants choose from the available order types; other businesses get order types built
     * from the company's shipping types.
     */
    public List<DBOrderType> getOrderTypes() {
        return DBCompany.getCurrentBusinessType().isRestaurant() ? DBOrderType.getAvailableOrderTypes() : DBOrderType.fromShippingTypes(Shipping.Type.getForCompany());
    }

    /**
     * Overrides the derived order type and refreshes the form under the same view and resumed
     * conditions as setOrder.
     */
    public void setOrderType(DBOrderType orderType) {
        mOrderType = orderType;
        modelToForm();
    }

    public DBOrderType getOrderType() {
        return mOrderType;
    }

    /**
     * False while the update...Block methods write values, so onFormItemValueChanged ignores the
     * changes they cause.
     */
    private boolean mFormLoaded = true;
    /**
     * Passed to setShippingOption in formToModel for non-restaurant businesses only.
     */
    private boolean mShouldUpdateItems = true;

    public void setShouldUpdateItems(boolean value) {
        mShouldUpdateItems = value;
    }

    /**
     * Shared by the address line, city and zip inputs: every keystroke drops the route estimate,
     * so the ETA button enables again when the first line is not empty.
     */
    private final TextWatcher mAddressFormItemTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            resetShippingInfoEstimations();
        }
    };

    /**
     * The whole form is hidden without an order, when the order doesn't support shipping info, or
     * when the selected order type maps to a shipping type that isn't preparable. Reads
     * mOrderTypesItem, so it needs onCreateView to have run.
     */
    private boolean shouldFormBeHidden() {
        if (getOrder() == null || !getOrder().isShippingInfoSupported()) {
            return true;
        }

        return !Shipping.Type.fromOrderType((DBOrderType)mOrderTypesItem.getValue()).isPreparable();
    }

    private boolean shouldCustomerInfoBlockBeHidden() {
        return shouldFormBeHidden();
    }

    /**
     * Address fields also need a shippable type, so a preparable but non-shippable type shows
     * contact and date fields without an address.
     */
    private boolean shouldAddressBlockBeHidden() {
        return shouldFormBeHidden() || !Shipping.Type.fromOrderType((DBOrderType)mOrderTypesItem.getValue()).isShippable();
    }

    private boolean shouldDateFieldBeHidden() {
        return shouldFormBeHidden();
    }
    /**
     * The business block shows only for non-restaurant businesses with a visible address block and
     * a shipping type other than Deliver.
     */
    private boolean shouldBusinessBlockBeHidden() {
        return isRestaurantBusinessType() || shouldAddressBlockBeHidden() || Shipping.Type.fromOrderType((DBOrderType)mOrderTypesItem.getValue()) == Shipping.Type.Deliver;
    }

    /**
     * Time selection exists only for restaurants, so for other businesses the time picker stays
     * hidden and getShippingInfo takes the first time of the chosen date.
     */
    private boolean shouldTimeFieldBeHidden() {
        return shouldDateFieldBeHidden() || !isTimeSelectionSupported();
    }

    private boolean isTimeSelectionSupported() {
        return isRestaurantBusinessType();
    }

    private boolean isRestaurantBusinessType() {
        return DBCompany.getCurrentBusinessType().isRestaurant();
    }

    /**
     * Binds every form item, then wires the ETA button: an empty destination does nothing,
     * otherwise a route request starts and the redraw disables the button and shows the
     * in-progress text. setupForm runs before modelToForm so listeners and validators are attached
     * before values are filled.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_type, container, false);

        mOrderTypesItem = view.findViewById(R.id.order_type_item);
        mDeliveryTypeOptionItem = view.findViewById(R.id.delivery_type_item);
        mBusinessNameItem = view.findViewById(R.id.business_name);
        mFirstNameItem = view.findViewById(R.id.first_name);
        mLastNameItem = view.findViewById(R.id.last_name);
        mCellPhoneItem = view.findViewById(R.id.cell_phone);
        mEmailItem = view.findViewById(R.id.email);
        mAddress1Item = view.findViewById(R.id.address1_item);
        mAddress2Item = view.findViewById(R.id.address2_item);
        mCityItem = view.findViewById(R.id.city_item);
        mZipItem = view.findViewById(R.id.zip_item);
        mCountryItem = view.findViewById(R.id.country_item);
        mStateItem = view.findViewById(R.id.state_item);
        mDateFormItem = view.findViewById(R.id.shipping_date_item);
        mTimeFormItem = view.findViewById(R.id.shipping_time_item);
        mFeeFormItem = view.findViewById(R.id.shipping_fee);
        mGetEtaButton = mAddress1Item.findViewById(R.id.get_eta_button);
        mEtaContainer = view.findViewById(R.id.eta_container);
        mEtaRequestProgressBar = view.findViewById(R.id.eta_progress_bar);
        mEtaInfoTextView = view.findViewById(R.id.eta_info_text_view);

        mEtaIcon = view.findViewById(R.id.eta_message_icon);

        mGetEtaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address = getDestinationAddress();
                if (TextUtils.isEmpty(address)) return;
                requestEta(address);
                invalidateView();
            }
        });

        setupForm();
        modelToForm();

        invalidateView();
        return view;
    }

    /**
     * Stops and drops a running route request; clearing the field lets the ETA button enable on
     * the next redraw and lets validation pass.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mEtaRequest != null) {
            mEtaRequest.stop();
            mEtaRequest = null;
        }
    }

    /**
     * Redraws the ETA button and info text from the estimate fields and request state; each
     * control is skipped until onCreateView has bound it.
     */
    void invalidateView() {
        if (mGetEtaButton != null) {
            // The button is enabled only with no estimate, no running request and some text in the
            // first address line; the non-short-circuit & evaluates all three operands.
            boolean enabled = (mEstimatedDistanceMeters == null && mEstimatedTimeSeconds == null) &
                                (mEtaRequest == null) &
                                (!TextUtils.isEmpty(mAddress1Item.getEditText().getText()));
            mGetEtaButton.setEnabled(enabled);
        }
        if (mEtaInfoTextView != null) {
            StringBuilder etaDetails = new StringBuilder();
            if (mEstimatedTimeSeconds != null) {
                // Estimates are stored in seconds while formatDuration is given milliseconds, e.g.
                // 900 s is passed as 900000.
                int timeMillis = mEstimatedTimeSeconds * 1000;
                etaDetails.append(LocalizationManager.getString(R.string.shipping_duration_format, LocalizationManager.formatDuration(timeMillis)));
            }
            if (mEstimatedDistanceMeters != null) {
                // Duration and distance are joined with " | " only when both are present; either
                // one alone is shown without a separator.
                if (etaDetails.length() != 0) {
                    etaDetails.append(" | ");
                }
                double distanceMiles = LocalizationManager.convertMetersToMiles(mEstimatedDistanceMeters);
                etaDetails.append(LocalizationManager.getString(R.string.shipping_distance_miles_format, mDistanceFormat.format(distanceMiles)));
            }

            // While a request runs the in-progress message replaces the estimate; an empty result
            // hides the text view.
            String text = mEtaRequest == null ? etaDetails.toString() : LocalizationManager.getString(R.string.eta_request_in_progress);

            mEtaInfoTextView.setText(text);
            mEtaInfoTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            // Resets the warning colour and icon that showEtaError may have left.
            mEtaInfoTextView.setTextColor(getResources().getColor(R.color.ic_theme_secondary_attention_color));
            mEtaIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Refills the form when an order was already set; modelToForm still checks for a view and
     * resumed state before doing anything.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getOrder() != null) {
            modelToForm();
        }
    }

    private void setupForm() {
        // Restaurants see an order-type title, other businesses a shipping-option title.
        int optionsTitleId = isRestaurantBusinessType() ? R.string.restaurant_order_type : R.string.shipping_option;
        mOrderTypesItem.setTitle(LocalizationManager.getString(optionsTitleId));

        mAddress1Item.setAddressAutocompleteListener(this);
        mAddress1Item.setEditableStateChangeListener(this);

        // Every delivery type is offered; the fixed-size list from Arrays.asList is copied into an
        // ArrayList.
        List<Shipping.DeliveryType> deliveryTypes = new ArrayList<>(Arrays.asList(Shipping.DeliveryType.values()));
        mDeliveryTypeOptionItem.setOptionsModels(deliveryTypes);

        mOrderTypesItem.addValidator(new NonEmptyObjectValidator());
        mFirstNameItem.addValidator(new NonEmptyStringValidator());
        mLastNameItem.addValidator(new NonEmptyStringValidator());
        mCellPhoneItem.addValidator(new NonEmptyStringValidator());
        mEmailItem.addValidator(new EmailValidator());

        mAddress1Item.addValidator(new NonEmptyStringValidator());
        mCityItem.addValidator(new NonEmptyStringValidator());
        mZipItem.addValidator(new ZipCodeValidator());
        mCountryItem.addValidator(new NonEmptyObjectValidator());
        mStateItem.addValidator(new NonEmptyObjectValidator());

        mDateFormItem.addValidator(new NonEmptyObjectValidator());
        mTimeFormItem.addValidator(new NonEmptyObjectValidator());

        // Address2, country and state get no watcher; their changes reset the estimate through
        // onFormItemValueChanged instead.
        mAddress1Item.getEditText().addTextChangedListener(mAddressFormItemTextWatcher);
        mCityItem.getEditText().addTextChangedListener(mAddressFormItemTextWatcher);
        mZipItem.getEditText().addTextChangedListener(mAddressFormItemTextWatcher);

        // While dates load, any touch is consumed with an error toast. Otherwise a finger lift
        // refetches the dates without auto-selecting, so the picker opens once they arrive; every
        // other touch action is consumed.
        mDateFormItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mDeliveryDatesTask != null) {
                    ICAlertDialog.toastError(R.string.delivery_date_still_loading);
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    requestDeliveryDates(false);
                    return v.performClick();
                }
                return true;
            }
        });

        // Same loading guard as the date item; a finger lift fills the time options from the
        // selected date and opens the picker without choosing one.
        mTimeFormItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mDeliveryDatesTask != null) {
                    ICAlertDialog.toastError(R.string.delivery_date_still_loading);
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    bindDeliveryTimes(false);
                    return v.performClick();
                }
                return true;
            }
        });
    }

    /**
     * Fills the form from the order. Order type: mOrderType if set, otherwise restaurants use the
     * order's own type and other businesses map the order's shipping option to a type. Without an
     * order it stops after loading the type options, leaving fee state and dates untouched.
     */
    private void modelToForm() {
        if (getView() != null && isResumed()) {
            if (mOrderTypesItem != null) {
                mOrderTypesItem.setOptionsModels(getOrderTypes());

                DBOrder order = getOrder();
                if (order == null) {
                    return;
                }

                DBOrderType orderType = mOrderType;
                Shipping.Type shippingType = order.getShippingOption();
                if (orderType == null) {
                    if (DBCompany.getCurrentBusinessType().isRestaurant()) {
                        orderType = order == null ? DBOrderType.getDefaultOrderType() : order.getOrderType();
                    } else {
                        orderType = DBOrderType.fromShippingType(shippingType);
                    }
                }

                mOrderTypesItem.setValue(orderType);

                // Blocks are filled before invalidateVisibility because the state and
                // business-name visibility read the options and values set here.
                Shipping.Info info = order.getShippingInfo();
                updateBusinessBlock(info);
                updateCustomerInfoBlock(info, shippingType);
                updateAddressBlock(info, shippingType);
                updateDatesBlock(info);

                invalidateVisibility();
            }

            // Loading from the model discards any fee chosen in the form, so formToModel won't
            // reapply one until a new fee request or reset happens.
            mDeliveryFeeChanged = false;
            mDeliveryFee = null;
            invalidateView();
            // With a visible date field and no saved date, dates are fetched and the first date
            // (and for restaurants its first time) is chosen, which in turn requests the fee.
            if (!shouldDateFieldBeHidden() && mDateFormItem.getValue() == null) {
                requestDeliveryDates(true);
            }
        }
    }

    /**
     * Writes the form back into the order. Restaurants change only the order type, and only when
     * it differs; other businesses set the shipping option with mShouldUpdateItems. Both get the
     * shipping info and the confirmed shipping method id.
     */
    public void formToModel() {
        DBOrder order = getOrder();
        if (order == null) {
            ICAlertDialog.toastError("Cannot save order type: no order");
            return;
        }

        DBOrderType orderType = (DBOrderType)mOrderTypesItem.getValue();
        Shipping.Type shippingType = Shipping.Type.fromOrderType(orderType);

        if (DBCompany.getCurrentBusinessType().isRestaurant()) {
            if (order.getOrderType() != orderType) {
                order.setOrderType(orderType);
            }
        } else {
            order.setShippingOption(shippingType, mShouldUpdateItems);
        }

        order.setShippingInfo(getShippingInfo());

        order.getCustomAttributes().confirmedShippingMethodId = shippingType.id;

        // Compared after the setters above, so the fee is applied when it changed in the form or
        // when the order's shipping option id still differs from the selected type.
        applyDeliveryFee(order.getShippingOption().id != shippingType.id);
    }

    /**
     * Builds shipping info from the form by capability of the selected type: preparable types
     * carry the date window and contact, shippable types the address and estimate, and business
     * details only when the business block is visible. A type that is neither gives an empty Info.
     */
    private Shipping.Info getShippingInfo() {
        Shipping.Type shippingType = Shipping.Type.fromOrderType((DBOrderType)mOrderTypesItem.getValue());

        Shipping.Info result = new Shipping.Info();

        if (shippingType.isPreparable()) {
            // Restaurants take the window from the chosen time; others take the first time of the
            // chosen date, e.g. a date with times [9:00, 12:00] yields the 9:00 entry. A date with
            // no times leaves the window null.
            if (isTimeSelectionSupported()) {
                GetAvailableDeliveryDatesTask.DeliveryTime deliveryTime = (GetAvailableDeliveryDatesTask.DeliveryTime) mTimeFormItem.getValue();
                if (deliveryTime != null) {
                    result.processingStartDate = deliveryTime.processingStartTime;
                    result.processingEndDate = deliveryTime.processingEndTime;
                    result.date = deliveryTime.pickupTime;
                }
            } else {
                GetAvailableDeliveryDatesTask.DeliveryDate deliveryDate = (GetAvailableDeliveryDatesTask.DeliveryDate) mDateFormItem.getValue();
                if (deliveryDate != null && !deliveryDate.times.isEmpty()) {
                    GetAvailableDeliveryDatesTask.DeliveryTime deliveryTime = deliveryDate.times.get(0);
                    result.processingStartDate = deliveryTime.processingStartTime;
                    result.processingEndDate = deliveryTime.processingEndTime;
                    result.date = deliveryTime.pickupTime;
                }
            }

            result.firstName = mFirstNameItem.getValue();
            result.lastName = mLastNameItem.getValue();
            result.phone = mCellPhoneItem.getValue();
            result.email = mEmailItem.getValue();
        }

        if (shippingType.isShippable()) {
            result.address = mAddress1Item.getValue();
            result.address2 = mAddress2Item.getValue();
            result.city = mCityItem.getValue();
            result.zip = mZipItem.getValue();
            result.country =  (DBCountry)mCountryItem.getValue();
            result.state =  (DBStateProvince)mStateItem.getValue();

            result.estimatedTimeSeconds = mEstimatedTimeSeconds;
            result.estimatedDistanceMeters = mEstimatedDistanceMeters;
        }

        if (!shouldBusinessBlockBeHidden()) {
            result.deliveryType = (Shipping.DeliveryType) mDeliveryTypeOptionItem.getValue();
            result.businessName = mBusinessNameItem.getValue();
        }

        return result;
    }

    /**
     * Skips when neither the fee nor the shipping type changed; a null mDeliveryFee is passed on
     * as is. Failures are logged and swallowed, so formToModel still completes.
     */
    private void applyDeliveryFee(boolean shippingTypeChanged) {
        if (!mDeliveryFeeChanged && !shippingTypeChanged) return;

        DBOrder order = getOrder();
        if (order == null) return;

        try {
            order.applyDeliveryFee(mDeliveryFee);
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    /**
     * Checks run in this order: running route request, loading dates, calculating fee, base
     * validators, then the fee product. An unchanged fee or one with amount 0 skips the SKU
     * lookup; a changed non-zero fee fails unless a product with its SKU exists.
     */
    @Override
    public boolean validateItemValues(boolean showErrors) {
        if (mEtaRequest != null) {
            ICAlertDialog.toastMessage(R.string.eta_request_in_progress);
            return false;
        }

        if (mDeliveryDatesTask != null) {
            mDateFormItem.showFailedValidationState();
            ICAlertDialog.toastError(R.string.delivery_date_still_loading);
            return false;
        }

        if (mDeliveryFeeTask != null) {
            mFeeFormItem.showFailedValidationState();
            ICAlertDialog.toastError(R.string.delivery_fee_still_calculating);
            return false;
        }

        if (!super.validateItemValues(showErrors)) {
            return false;
        }

        if (mDeliveryFeeChanged && mDeliveryFee != null && mDeliveryFee.amount != 0) {
            if (DBProductService.findBySku(mDeliveryFee.sku, null) == null) {
                ICAlertDialog.toastError(String.format(
                        LocalizationManager.getString(R.string.delivery_fee_product_not_found_format),
                        mDeliveryFee.sku));
                return false;
            }
        }

        return true;
    }

    /**
     * Normalizes the business fields: a hidden block or missing type becomes Residential, and
     * Residential clears the name, e.g. Business with a name under a Deliver order type ends as
     * Residential with no name.
     */
    private void updateBusinessBlock(Shipping.Info info) {
        mFormLoaded = false;
        Shipping.DeliveryType deliveryType = info.deliveryType;
        String businessName = info.businessName;

        if (shouldBusinessBlockBeHidden()) {
            deliveryType = null;
        }

        if (deliveryType == null) {
            deliveryType = Shipping.DeliveryType.Residential;
        }

        if (deliveryType == Shipping.DeliveryType.Residential) {
            businessName = null;
        }

        mDeliveryTypeOptionItem.setValue(deliveryType);
        mBusinessNameItem.setValue(businessName);

        mFormLoaded = true;
    }

    /**
     * Falls back to the order's customer when a preparable type has no saved first name, keeping
     * the saved date and processing window.
     */
    private void updateCustomerInfoBlock(Shipping.Info info, Shipping.Type shippingType) {
        mFormLoaded = false;

        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (shippingType.isPreparable() && TextUtils.isEmpty(info.firstName)) {
            info = new Shipping.Info(order.getCustomer(), info.date, info.processingStartDate, info.processingEndDate);
        }

        mFirstNameItem.setValue(info.firstName);
        mLastNameItem.setValue(info.lastName);
        mCellPhoneItem.setValue(info.phone);
        mEmailItem.setValue(info.email);

        mFormLoaded = true;
    }

    /**
     * Same customer fallback, keyed on an empty address for shippable types. Needs a current
     * company for its ship-to countries.
     */
    private void updateAddressBlock(Shipping.Info info, Shipping.Type shippingType) {
        mFormLoaded = false;
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();
        if (order == null || company == null) {
            return;
        }

        if (shippingType.isShippable() && TextUtils.isEmpty(info.address)) {
            info = new Shipping.Info(order.getCustomer(), info.date, info.processingStartDate, info.processingEndDate);
        }

        mAddress1Item.setValue(info.address);
        mAddress2Item.setValue(info.address2);
        mCityItem.setValue(info.city);
        mZipItem.setValue(info.zip);

        mStatesAndCountryMap = company.getCountriesToShip();
        List<DBCountry> countries = new ArrayList<>(mStatesAndCountryMap.keySet());
        mCountryItem.setOptionsModels(countries);
        // Country is set before refillStates, which clears the state and loads that country's
        // states; the state is set last because refillStates would clear it.
        mCountryItem.setValue(info.country);
        refillStates();
        mStateItem.setValue(info.state);

        mFormLoaded = true;
    }

    /**
     * Rebuilds a saved date as single-entry option lists, one date at the start of its day holding
     * one time, so the stored choice shows without a dates request. The fee text comes from the
     * order's delivery fee item if any, and the route estimate is restored from the info.
     */
    private void updateDatesBlock(Shipping.Info info) {
        mFormLoaded = false;
        DBOrder order = getOrder();
        if (order == null) return;

        if (info.date != null) {
            GetAvailableDeliveryDatesTask.DeliveryDate deliveryDate = new GetAvailableDeliveryDatesTask.DeliveryDate();
            GetAvailableDeliveryDatesTask.DeliveryTime deliveryTime = new GetAvailableDeliveryDatesTask.DeliveryTime();

            deliveryDate.date = DateUtil.beginningOfDay(info.date);

            deliveryTime.processingStartTime = info.processingStartDate;
            deliveryTime.processingEndTime = info.processingEndDate;
            deliveryTime.pickupTime = info.date;

            deliveryDate.times.add(deliveryTime);

            List<GetAvailableDeliveryDatesTask.DeliveryDate> deliveryDates = new ArrayList<>();
            deliveryDates.add(deliveryDate);

            mDateFormItem.setOptionsModels(deliveryDates);
            mDateFormItem.setValue(deliveryDate);

            mTimeFormItem.setOptionsModels(deliveryDate.times);
            mTimeFormItem.setValue(deliveryDate.times.get(0));
        }

        DBOrderItem deliveryFeeItem = order.getDeliveryFeeItem();
        if (deliveryFeeItem != null) {
            mFeeFormItem.setValue(Money.formatCurrency(deliveryFeeItem.price));
        } else {
            mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_not_calculated));
        }

        mEstimatedTimeSeconds = info.estimatedTimeSeconds;
        mEstimatedDistanceMeters = info.estimatedDistanceMeters;

        mFormLoaded = true;
    }


    /**
     * Applies every should...BeHidden result and the picker titles; the business name also needs
     * the Business delivery type, and the fee shows only for Deliver.
     */
    private void invalidateVisibility() {
        DBOrderType oderType = (DBOrderType)mOrderTypesItem.getValue();

        boolean shouldFormBeHidden = shouldFormBeHidden();
        boolean shouldCustomerInfoBlockBeHidden = shouldCustomerInfoBlockBeHidden();
        boolean shouldAddressBlockBeHidden = shouldAddressBlockBeHidden();
        boolean shouldDateFieldBeHidden = shouldDateFieldBeHidden();
        boolean shouldTimeFieldBeHidden = shouldTimeFieldBeHidden();
        boolean shouldBusinessBlockBeHidden = shouldBusinessBlockBeHidden();
        boolean shouldBusinessNameBeHidden = shouldBusinessBlockBeHidden || mDeliveryTypeOptionItem.getValue() != Shipping.DeliveryType.Business;

        Shipping.Type shippingType = Shipping.Type.fromOrderType(oderType);
        boolean shipOption = shippingType == Shipping.Type.Ship;
        boolean deliverOption = shippingType == Shipping.Type.Deliver;

        // Ship and Deliver get their own titles; any other shipping type is titled as pickup.
        String optionsTitle = LocalizationManager.getString(shipOption ? R.string.shipping_date : (deliverOption ? R.string.delivery_date : R.string.pickup_date));
        String optionsTimeTitle = LocalizationManager.getString(shipOption ? R.string.shipping_time : (deliverOption ? R.string.delivery_time : R.string.pickup_time));

        mDateFormItem.setTitle(optionsTitle);
        mTimeFormItem.setTitle(optionsTimeTitle);
        mDateFormItem.setHidden(shouldDateFieldBeHidden);
        mTimeFormItem.setHidden(shouldTimeFieldBeHidden);

        mFeeFormItem.setHidden(shouldFormBeHidden || !deliverOption);

        mDeliveryTypeOptionItem.setHidden(shouldBusinessBlockBeHidden);
        mBusinessNameItem.setHidden(shouldBusinessNameBeHidden);

        mFirstNameItem.setHidden(shouldCustomerInfoBlockBeHidden);
        mLastNameItem.setHidden(shouldCustomerInfoBlockBeHidden);
        mCellPhoneItem.setHidden(shouldCustomerInfoBlockBeHidden);
        mEmailItem.setHidden(shouldCustomerInfoBlockBeHidden);

        mAddress1Item.setHidden(shouldAddressBlockBeHidden);
        mAddress2Item.setHidden(shouldAddressBlockBeHidden);
        mCityItem.setHidden(shouldAddressBlockBeHidden);
        mZipItem.setHidden(shouldAddressBlockBeHidden);
        mCountryItem.setHidden(shouldAddressBlockBeHidden);
        mStateItem.setHidden(shouldAddressBlockBeHidden);

        // Within a visible address block, the state item shows only when the selected country has
        // states.
        if (!shouldAddressBlockBeHidden) {
            mStateItem.setHidden(mStateItem.getOptionModels().size() == 0);
        }

        // The ETA container follows the first address line's visibility.
        mEtaContainer.setVisibility(mAddress1Item.isHidden() ? View.GONE : View.VISIBLE);
    }

    /**
     * Clears the state, then loads the selected country's states and hides the item when there are
     * none or the address block is hidden.
     */
    private void refillStates() {
        DBCountry currentCountry = (DBCountry)mCountryItem.getValue();
        mStateItem.setValue(null);
        mStateItem.setOptionsModels(mStatesAndCountryMap.get(currentCountry));
        mStateItem.setHidden(mStateItem.getOptionModels().size() == 0 || shouldAddressBlockBeHidden());
    }

    //EVENTS
    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        // Base handling runs first, even during programmatic fills; everything after it is skipped
        // while mFormLoaded is false.
        super.onFormItemValueChanged(item, value);

        if (!mFormLoaded) return;

        if (item == mDeliveryTypeOptionItem) {
            invalidateVisibility();
        }

        if (item == mCountryItem) {
            refillStates();
        }

        // A new order type drops the estimate and dates, then refills the blocks from the form
        // read under the new type: fields the type doesn't carry come back empty, and empty
        // contact or address fields are refilled from the customer.
        if (item == mOrderTypesItem) {
            resetShippingInfoEstimations();
            resetDeliveryDates();

            Shipping.Info info = getShippingInfo();
            Shipping.Type shippingType = Shipping.Type.fromOrderType((DBOrderType)mOrderTypesItem.getValue());

            updateBusinessBlock(info);
            updateCustomerInfoBlock(info, shippingType);
            updateAddressBlock(info, shippingType);

            invalidateVisibility();
            invalidateView();
        }

        // Any address change invalidates the estimate and the fetched dates, since the dates
        // request sends the form's shipping info.
        if (isAddressFormItem(item)) {
            resetShippingInfoEstimations();
            resetDeliveryDates();
        }

        // The fee follows the final selection: the time for restaurants, the date otherwise.
        // Clearing that selection resets the fee.
        if (item == mTimeFormItem || (!isTimeSelectionSupported() && item == mDateFormItem)) {
            if (value != null) {
                requestDeliveryFee();
            } else {
                resetDeliveryFee();
            }
        }
    }

    private boolean isAddressFormItem(FormItem item) {
        return item == mAddress1Item || item == mAddress2Item || item == mCityItem
                || item == mZipItem || item == mStateItem || item == mCountryItem;
    }

    private void resetShippingInfoEstimations() {
        mEstimatedDistanceMeters = null;
        mEstimatedTimeSeconds = null;
        invalidateView();
    }

    /**
     * Commits pending autocomplete editing before reading; returns null for an empty first line,
     * otherwise the formatted form address with a missing state or country passed as null.
     */
    private String getDestinationAddress() {
        mAddress1Item.endEditing();
        String address = mAddress1Item.getValue();
        if (TextUtils.isEmpty(address)) {
            return null;
        }

        Object stateValue = mStateItem.getValue();
        String state = stateValue == null ? null : stateValue.toString();

        Object countryObj = mCountryItem.getValue();
        String country = countryObj == null ? null : countryObj.toString();

        return LocalizationManager.formatAddress(
                address,
                mCityItem.getValue(),
                state,
                mZipItem.getValue(),
                country
        );
    }

    /**
     * Replaces any running request. The origin is the company address; without a company or
     * address no request starts. Each callback clears mEtaRequest before updating, which frees the
     * button and validation.
     */
    private void requestEta(String destinationAddress) {
        if (mEtaRequest != null) {
            mEtaRequest.stop();
            mEtaRequest = null;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null || TextUtils.isEmpty(company.address)) {
            return;
        }

        DBCountry companyCountry = company.getCountry();
        DBStateProvince companyState = company.getState();

        String companyCountryText = companyCountry == null ? null : companyCountry.name;
        String companyStateText = companyState == null ? null : companyState.name;

        String companyAddress = LocalizationManager.formatAddress(
                company.address,
                company.city,
                companyStateText,
                company.zip,
                companyCountryText
        );

        Callback<DistanceMatrixTask.Response> callback = new ProgressCallback<DistanceMatrixTask.Response>(null, mEtaRequestProgressBar) {
            @Override
            public void onSuccess(DistanceMatrixTask.Response data) {
                super.onSuccess(data);
                mEtaRequest = null;
                mEstimatedDistanceMeters = data == null ? null : data.getDistanceMeters();
                mEstimatedTimeSeconds = data == null ? null : data.getDurationSeconds();

                // A response with no distance, or no response, is shown as no route found.
                if (mEstimatedDistanceMeters == null) {
                    showEtaError(R.string.no_route_found);
                } else {
                    invalidateView();
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                mEtaRequest = null;
                invalidateView();

                showEtaError(R.string.request_eta_error);
            }
        };

        mEtaRequest = new DistanceMatrixTask(companyAddress, destinationAddress, callback);
        mEtaRequest.execute();

    }

    /**
     * Warning colour and icon stay until the next invalidateView resets them.
     */
    private void showEtaError(int messageId) {
        mEtaInfoTextView.setText(messageId);
        mEtaInfoTextView.setTextColor(getResources().getColor(R.color.ic_theme_default_warning_color));
        mEtaInfoTextView.setVisibility(View.VISIBLE);
        mEtaIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Fills address fields from the chosen place; refillStates runs between country and state
     * because it clears the state.
     */
    @Override
    public void onPlaceReceived(AddressAutocompleteFormItem.Place place) {
        if (place == null) return;

        mAddress1Item.setValue(place.address);
        mCityItem.setValue(place.city);
        mZipItem.setValue(place.zip);
        mCountryItem.setValue(place.country);
        refillStates();
        mStateItem.setValue(place.state);
    }

    /**
     * INVISIBLE keeps the button's space in the layout while editing is off.
     */
    @Override
    public void onEditableStateChanged(boolean isEditable) {
        if (mGetEtaButton != null) {
            mGetEtaButton.setVisibility(isEditable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Clears both pickers' values and options; the empty text then shows whichever placeholder was
     * set last.
     */
    private void resetDeliveryDates() {
        mDateFormItem.setValue(null);
        mTimeFormItem.setValue(null);

        mDateFormItem.setOptionsModels(new ArrayList<GetAvailableDeliveryDatesTask.DeliveryDate>());
        mTimeFormItem.setOptionsModels(new ArrayList<GetAvailableDeliveryDatesTask.DeliveryTime>());
    }

    /**
     * Only one dates request at a time, and only with a view and a preparable type. Focus is
     * cleared before the form is read for the request.
     */
    private void requestDeliveryDates(final boolean selectFirstAvailable) {
        if (mDeliveryDatesTask != null) return;

        if (getView() == null) return;

        getView().clearFocus();

        final Shipping.Type shippingType = Shipping.Type.fromOrderType((DBOrderType)mOrderTypesItem.getValue());
        if (!shippingType.isPreparable()) {
            return;
        }
        // Loading placeholders show while both pickers are emptied.
        mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_loading));
        mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_loading));
        resetDeliveryDates();

        // Results are handled on the UI thread through the activity; the task field is cleared
        // before the view check so a later request isn't blocked.
        mDeliveryDatesTask = new GetAvailableDeliveryDatesTask(getOrderMap(), new Callback<List<GetAvailableDeliveryDatesTask.DeliveryDate>>() {
            @Override
            public void onSuccess(final List<GetAvailableDeliveryDatesTask.DeliveryDate> data) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeliveryDatesTask = null;
                        if (getView() == null) return;
                        if (data != null && !data.isEmpty()) {
                            mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_please_select));
                            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_please_select));

                            mDateFormItem.setOptionsModels(data);
                            mTimeFormItem.setOptionsModels(new ArrayList<GetAvailableDeliveryDatesTask.DeliveryTime>());

                            // Auto-select picks the first date and its first time; otherwise the
                            // date picker opens after 200 ms.
                            if (selectFirstAvailable) {
                                mDateFormItem.setValue(data.get(0));
                                bindDeliveryTimes(true);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDateFormItem.open();
                                    }
                                }, 200);
                            }
                        } else {
                            // A null or empty list shows not-available placeholders.
                            mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_not_available));
                            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_not_available));
                            resetDeliveryDates();
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeliveryDatesTask = null;
                        if (getView() == null) return;
                        if (e != null) {
                            ICAlertDialog.error(e.getMessage());
                        }
                        mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_not_available));
                        mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_not_available));
                        resetDeliveryDates();
                    }
                });
            }
        });

        mDeliveryDatesTask.execute();
    }

    /**
     * Marks the fee changed with no fee, so formToModel applies a null fee.
     */
    private void resetDeliveryFee() {
        mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_not_calculated));
        mDeliveryFeeChanged = true;
        mDeliveryFee = null;
    }

    /**
     * Only one fee request at a time; a selection changed while one runs doesn't start another.
     * Only shippable types get a fee, and the fee is marked changed as soon as a request starts.
     */
    private void requestDeliveryFee() {
        if (mDeliveryFeeTask != null) return;

        Shipping.Type shippingType = Shipping.Type.fromOrderType((DBOrderType)mOrderTypesItem.getValue());
        if (!shippingType.isShippable()) {
            return;
        }
        mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_calculating));
        mDeliveryFeeChanged = true;

        mDeliveryFeeTask = new GetDeliveryFeeTask(getOrderMap(), new Callback<DBOrder.DeliveryFeeInfo>() {
            @Override
            public void onSuccess(final DBOrder.DeliveryFeeInfo data) {
                // Like the date request, mDeliveryFeeTask is cleared before the view check. A null
                // fee response is shown as 0.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeliveryFeeTask = null;
                        if (getView() == null) return;
                        double fee = data == null ? 0 : data.amount;
                        mFeeFormItem.setValue(Money.formatCurrency(fee));
                        mDeliveryFee = data;
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeliveryFeeTask = null;
                        if (getView() == null) return;
                        if (e != null) {
                            ICAlertDialog.error(e.getMessage());
                        }
                        // A failed fee request also empties the date and time pickers and resets
                        // the fee.
                        resetDeliveryDates();
                        resetDeliveryFee();
                        mDeliveryFee = null;
                    }
                });
            }
        });

        mDeliveryFeeTask.execute();
    }

    /**
     * Serializes the order as it would be with the form's current type and shipping info: four
     * fields are overwritten, toMapRepresentation is taken, then the old values are put back.
     * Needs a non-null order.
     */
    private Map<String, Object> getOrderMap() {
        DBOrder order = getOrder();

        Integer oldOrderTypeId = order.orderTypeId;
        Integer oldShippingOptionId = order.shippingOptionId;
        Date oldShippingDate = order.shippingDate;
        String oldShippingDetails = order.shippingDetailsData;

        DBOrderType orderType = (DBOrderType)mOrderTypesItem.getValue();
        Shipping.Info shippingInfo = getShippingInfo();

        order.orderTypeId = orderType == null ? null : orderType.id;
        order.shippingOptionId = orderType == null ? null : orderType.shippingOptionId;
        order.shippingDetailsData = shippingInfo == null ? null : shippingInfo.toString();
        // The shipping date is the info's date converted to a java.sql.Date, or null when no date
        // is chosen.
        order.shippingDate = shippingInfo == null || shippingInfo.date == null ? null : DateUtil.toSqlDate(shippingInfo.date);

        Map<String, Object> result = order.toMapRepresentation();

        order.orderTypeId = oldOrderTypeId;
        order.shippingOptionId = oldShippingOptionId;
        order.shippingDetailsData = oldShippingDetails;
        order.shippingDate = oldShippingDate;

        return result;
    }

    /**
     * Restaurants only. Fills times from the selected date, or a not-available placeholder when it
     * has none; selectFirst picks the first time, otherwise the picker opens after 300 ms.
     */
    private void bindDeliveryTimes(final boolean selectFirst) {
        if (!isTimeSelectionSupported()) {
            return;
        }
        GetAvailableDeliveryDatesTask.DeliveryDate deliveryDate = (GetAvailableDeliveryDatesTask.DeliveryDate)mDateFormItem.getValue();
        if (deliveryDate == null || deliveryDate.times == null || deliveryDate.times.isEmpty()) {
            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_not_available));
            mTimeFormItem.setOptionsModels(new ArrayList<GetAvailableDeliveryDatesTask.DeliveryTime>());
        } else {
            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_please_select));
            mTimeFormItem.setOptionsModels(deliveryDate.times);

            if (selectFirst) {
                mTimeFormItem.setValue(deliveryDate.times.get(0));
            }
            else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTimeFormItem.open();
                    }
                }, 300);
            }
        }
    }

    /**
     * Has an empty body, so calling it leaves the form and any running requests as they are.
     */
    protected void resetToInitialState() {
    }
}
