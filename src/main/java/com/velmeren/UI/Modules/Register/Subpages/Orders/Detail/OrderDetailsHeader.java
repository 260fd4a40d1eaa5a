/*
 * Renders the header block of an order for on-screen detail views and printed receipts: company
 * block, order date, cashier, customer, order reference, order type and status, delivery provider,
 * and shipping, pickup or delivery details. Child views are looked up once in onFinishInflate
 * through setup, so fillWithOrder must run after inflation. fillWithOrder writes the text fields,
 * then calls updateShippingDetails, updateItemsVisibility and updateCompanyInfo, which choose what
 * is visible from the ReceiptSettings render mode and receipt type. mSettings is read throughout
 * that pass, so setReceiptSettings belongs before fillWithOrder; setShowCompanyInfo re-runs only
 * the company block for the last filled order.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

public class OrderDetailsHeader extends LinearLayout {

    /**
     * Last order passed to fillWithOrder, kept so setShowCompanyInfo can refresh the company
     * block; null until the first fill.
     */
    private DBOrder mOrder;
    /**
     * Starts as a default ReceiptSettings until setReceiptSettings replaces it; every update
     * method reads it, but replacing it does not re-render anything already shown.
     */
    private ReceiptSettings mSettings = new ReceiptSettings();
    /**
     * Only takes effect in updateCompanyInfo, where it is combined with the render mode to decide
     * whether the company container shows at all.
     */
    private boolean mShowCompanyInfo = true;

    private LinearLayout mCompanyDetailsContainer;
    private TextView mCanceledOrderTextView;
    private TextView mCompanyNameTextView;
    private TextView mCompanyAddressTextView;
    private TextView mCompanyEmailTextView;
    private TextView mCompanyPhoneTextView;
    private TextView mOrderCreatedDateTextView;

    private TextView mEmployeeTextView;
    private TextView mCustomerNameTextView;
    private TextView mCustomerAddressTextView;
    private TextView mCustomerEmailTextView;
    private TextView mCustomerPhoneTextView;
    /**
     * May be null when the inflated layout has no such view; every use of it is null-checked, as
     * are mOrderMobileIdTextView, mImageView and mCompanyDetailsContainer.
     */
    private TextView mOrderTypeKitchenTextView;
    private TextView mOrderTypeRegularTextView;
    private TextView mOrderStatusTextView;
    private TextView mDeliveryEmployeeTextView;

    private TextView mOrderMobileIdTextView;
    private View mShippingContainer;
    private TextView mShippingSectionTitleTextView;
    private TextView mShippingBusinessNameTextView;
    private TextView mShippingNameTextView;
    private TextView mShippingAddressTextView;
    private TextView mShippingPhoneTextView;
    private TextView mShippingEmailTextView;
    private TextView mShippingDateTextView;
    private TextView mShippingDeliveryTypeTextView;
    private TextView mShippingDistanceTextView;
    private TextView mShippingDurationTextView;
    private TextView mTableNumberTextView;
    private ImageView mImageView;

    public OrderDetailsHeader(Context context) {
        super(context);
    }

    public OrderDetailsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderDetailsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stores the settings; nothing is redrawn until the next fillWithOrder.
     */
    public void setReceiptSettings(ReceiptSettings settings) {
        mSettings = settings;
    }

    /**
     * Re-applies just the company block when an order is already shown; the other sections keep
     * their current state.
     */
    public void setShowCompanyInfo(boolean showCompanyInfo) {
        mShowCompanyInfo = showCompanyInfo;
        if(mOrder != null) {
            updateCompanyInfo(mOrder);
        }
    }

    /**
     * Caches child views by id; findViewById returns null for an id missing from the inflated
     * layout.
     */
    private void setup() {
        mCompanyDetailsContainer = (LinearLayout)findViewById(R.id.companyDetailsContainer);
        mImageView = (ImageView) findViewById(R.id.image_view);
        mCompanyNameTextView = (TextView)findViewById(R.id.companyNameTextView);
        mCompanyAddressTextView = (TextView)findViewById(R.id.companyAddressTextView);
        mCompanyEmailTextView = (TextView)findViewById(R.id.companyEmailTextView);
        mCompanyPhoneTextView = (TextView)findViewById(R.id.companyPhoneTextView);
        mOrderCreatedDateTextView = (TextView)findViewById(R.id.orderCreatedDateTextView);

        mEmployeeTextView = (TextView)findViewById(R.id.employeeNameTextView);
        mCustomerNameTextView = (TextView)findViewById(R.id.customerNameTextView);
        mCustomerAddressTextView = (TextView)findViewById(R.id.customerAddressTextView);
        mCustomerEmailTextView = (TextView)findViewById(R.id.customerEmailTextView);
        mCustomerPhoneTextView = (TextView)findViewById(R.id.customerPhoneTextView);
        mOrderTypeKitchenTextView = (TextView)findViewById(R.id.orderTypeKitchenTextView);
        mOrderTypeRegularTextView = (TextView)findViewById(R.id.orderTypeRegularTextView);
        mOrderStatusTextView = (TextView)findViewById(R.id.orderStatusTextView);
        mDeliveryEmployeeTextView = (TextView)findViewById(R.id.deliveryEmployeeTextView);

        mTableNumberTextView = (TextView)findViewById(R.id.tableNumberTextView);

        mOrderMobileIdTextView = (TextView)findViewById(R.id.orderMobileIdTextView);
        mShippingContainer = findViewById(R.id.shipping_info_container);
        mShippingSectionTitleTextView = (TextView)findViewById(R.id.shipping_section_title);
        mShippingBusinessNameTextView = (TextView)findViewById(R.id.shipping_business_name_text_view);
        mShippingNameTextView = (TextView)findViewById(R.id.shipping_name_text_view);
        mShippingAddressTextView = (TextView)findViewById(R.id.shipping_address_text_view);
        mShippingPhoneTextView = (TextView)findViewById(R.id.shipping_phone_text_view);
        mShippingEmailTextView = (TextView)findViewById(R.id.shipping_email_text_view);
        mShippingDateTextView = (TextView)findViewById(R.id.shipping_date_text_view);
        mShippingDeliveryTypeTextView = (TextView)findViewById(R.id.shipping_delivery_type_text_view);
        mShippingDistanceTextView = (TextView)findViewById(R.id.shipping_distance_text_view);
        mShippingDurationTextView = (TextView)findViewById(R.id.shipping_duration_text_view);

        mCanceledOrderTextView = (TextView)findViewById(R.id.cancelledOrderIndicatorTextView);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every view field is null before this runs, so fillWithOrder must not be called earlier.
        setup();
    }

    /**
     * Fills all text first and computes visibility afterwards, because the visibility passes
     * inspect text that is set here.
     */
    public void fillWithOrder(DBOrder order) {
        mOrder = order;
        final ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        // Kitchen printing changes the date format passed to getFormattedOrderDate and wraps the
        // customer name and order reference in kitchen-specific format strings.
        final boolean isKitchenMode = (renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT);

        DBCustomer customer = order.getCustomer();
        DBEmployee employee = order.getCashier();
        final Shipping.Status shippingStatus = order.getShippingStatus();
        final Shipping.Type shippingOption = order.getShippingOption();
        final Shipping.DeliveryProvider deliveryProvider = order.getDeliveryProvider();
        final DBEmployee deliveryEmployee = order.getDeliveryEmployee();

        String dateString = order.getFormattedOrderDate(!isKitchenMode);
        // An order without a finalized register name falls back to the device's user-defined name.
        String registerName = TextUtils.isEmpty(order.finalizedRegisterName) ?
                ICDevice.getUserDefinedName() : order.finalizedRegisterName;
        String employeeName = employee != null ? employee.getFirstNameWithLastInitial() : "";
        // The register suffix is added only when both parts are non-empty, so "Ana S" with
        // register "Front" becomes "Ana S @ Front"; an empty cashier name stays empty and the
        // cashier row is hidden later.
        employeeName = TextUtils.isEmpty(employeeName) ? employeeName : (employeeName + (TextUtils.isEmpty(registerName) ? "" : " @ " + registerName));
        // Masking applies only outside print modes and only when the current user lacks
        // VIEW_CUSTOMER, so printed output gets the unmasked values.
        boolean maskCustomerInfo = !ReceiptSettings.RenderMode.isPrintMode(renderMode) && !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);
        String customerName = "";
        String customerAddress = "";
        String customerEmail = "";
        String customerPhone = "";
        // A null or invalid customer leaves all four strings empty, and setupFieldVisibility then
        // hides their rows because their text is empty.
        if(DBCustomer.isValidCustomer(customer)) {
            customerName = customer.getFullName(maskCustomerInfo);
            customerEmail = customer.getEmail(maskCustomerInfo);
            customerPhone = customer.getContactPhone(maskCustomerInfo);
            customerAddress = customer.address;
        }
        if(!TextUtils.isEmpty(customerName) && isKitchenMode) {
            customerName = LocalizationManager.getString(R.string.order_call_name_format, customerName);
        }
        String orderReference = order.getOrderReference();
        // A null reference stays null; setText(null) shows nothing, and the table number row is
        // then hidden as empty.
        if(orderReference != null && isKitchenMode) {
            orderReference = LocalizationManager.getString(R.string.order_reference_format, orderReference);
        }

        mOrderCreatedDateTextView.setText(dateString);
        mEmployeeTextView.setText(employeeName);
        mTableNumberTextView.setText(orderReference);
        mCustomerNameTextView.setText(customerName);
        mCustomerAddressTextView.setText(customerAddress);
        mCustomerEmailTextView.setText(customerEmail);
        mCustomerPhoneTextView.setText(customerPhone);

        // For preparable shipping options the shipping date is appended to the kitchen header
        // after a blank line.
        String kitchenReceiptHeaderText = ReceiptBuilder.getKitchenHeaderTextForOrder(order);
        if(shippingOption.isPreparable()) {

            Date shippingDate = order.shippingDate;
            // Normalized to an empty string first, because concatenating onto a null String in
            // Java would produce the literal text "null".
            if(kitchenReceiptHeaderText == null) {
                kitchenReceiptHeaderText = "";
            }
            if (shippingDate != null) {
                kitchenReceiptHeaderText += "\n\nDATE " + LocalizationManager.formatDate(new Date(shippingDate.getTime()),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
            }
        }

        // Only non-empty text is written, so otherwise the view keeps whatever text it already
        // held.
        if(!TextUtils.isEmpty(kitchenReceiptHeaderText) && mOrderTypeKitchenTextView != null) {
            mOrderTypeKitchenTextView.setText(kitchenReceiptHeaderText);
        }
        DBOrderType orderType = order.getOrderType();
        if (orderType != null) {
            mOrderTypeRegularTextView.setText(orderType.orderTypeName);
        }

        // Status text is written only once the status id has moved past NotYetShipped; its label
        // also depends on the shipping option.
        if(shippingStatus != null && shippingStatus.getId() > Shipping.Status.NotYetShipped.getId()) {
            mOrderStatusTextView.setText(shippingStatus.toString(shippingOption));
        }

        // The delivery line starts as the provider name and is replaced by the assigned employee's
        // full name for BuiltIn. An external mapping replaces it again with "name (id)", for
        // example "Courier (A1)".
        if(deliveryProvider != null) {
            String deliveryEmployeeName = deliveryProvider.getName();
            if(deliveryProvider == Shipping.DeliveryProvider.BuiltIn && deliveryEmployee != null) {
                deliveryEmployeeName = deliveryEmployee.fullName;
            }

            Integer connectionType = DBExternalMapping.getConnectionType(deliveryProvider);
            if(connectionType != null) {
                DBExternalMapping mapping = order.getExternalMapping(connectionType);
                if(mapping != null) {
                    String externalId = mapping.externalId != null ? mapping.externalId : "";
                    // The Uber external id is wrapped in its token format before being placed
                    // inside the parentheses.
                    if(deliveryProvider == Shipping.DeliveryProvider.Uber) {
                        externalId = LocalizationManager.getString(R.string.uber_delivery_token_format, externalId);
                    }

                    // The order's own externalDeliveryProvider text takes precedence over the
                    // provider enum's name.
                    deliveryEmployeeName = String.format("%s (%s)", order.externalDeliveryProvider != null ? order.externalDeliveryProvider : deliveryProvider.getName(), externalId);
                }
            }

            mDeliveryEmployeeTextView.setText(LocalizationManager.getString(R.string.order_delivery_employee_format, deliveryEmployeeName));
        }

        // The same kitchen-and-deleted condition controls this view's visibility in
        // updateItemsVisibility.
        if(isKitchenMode && order.isDeleted) {
            String text = LocalizationManager.getString(R.string.kitchen_receipt_cancelled_order_header);
            mCanceledOrderTextView.setText(text);
        }

        if(mOrderMobileIdTextView != null) {
            // Locale.US keeps the digits ASCII whatever the device locale is; a mobileId of 42
            // prints "MID: 42".
            mOrderMobileIdTextView.setText(String.format(Locale.US, "MID: %d", order.mobileId));
        }

        // These calls must follow the setText calls above: updateItemsVisibility reads the cashier
        // text, and setupFieldVisibility hides TextViews whose text is empty.
        updateShippingDetails(order);
        updateItemsVisibility(order);
        updateCompanyInfo(order);
    }

    /**
     * Requested visibility false, or a TextView with empty text, yields GONE. Otherwise the view
     * shows in display modes, when the bypass flag is set, or when the receipt designer enables
     * the field type. Views other than TextView skip the emptiness check. For example, a non-empty
     * email whose field type is disabled in the designer is GONE when printed but VISIBLE in
     * preview. Despite its name, emptyFieldIsVisible bypasses only the designer setting, not the
     * empty-text check.
     */
    private void setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType type, View view, boolean visibility, boolean emptyFieldIsVisible) {
        if(view == null) {
            return;
        }

        boolean shouldBeVisible = visibility;
        if(shouldBeVisible && view instanceof TextView && TextUtils.isEmpty(((TextView) view).getText())) {
            shouldBeVisible = false;
        }

        final boolean previewMode = ReceiptSettings.RenderMode.isDisplayMode(mSettings.getRenderMode());
        boolean makeVisible = shouldBeVisible && (previewMode || emptyFieldIsVisible || mSettings.isReceiptFieldVisible(type));
        view.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as the four-argument version without the designer bypass.
     */
    private void setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType type, View view, boolean visibility) {
        setupFieldVisibility(type, view, visibility, false);
    }

    private void updateCompanyInfo(DBOrder order) {
        if(mCompanyDetailsContainer == null) {
            return;
        }

        DBCompany company = order.getCompany();
        boolean showCompanyDetails = false;
        final boolean isCompanyAvailable = company != null;
        final ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        // printMode means RECEIPT_PRINT only. The company container shows only with
        // mShowCompanyInfo set and a render mode of RECEIPT_PREVIEW, RECEIPT_PRINT or CHECK_PRINT;
        // kitchen and other modes hide it entirely.
        final boolean printMode =
                renderMode == ReceiptSettings.RenderMode.RECEIPT_PRINT;
        final boolean includeReceiptHeaderInPreview =
                printMode ||
                renderMode == ReceiptSettings.RenderMode.CHECK_PRINT;
        if (mShowCompanyInfo) {
            if (renderMode == ReceiptSettings.RenderMode.RECEIPT_PREVIEW ||
                    includeReceiptHeaderInPreview) {
                showCompanyDetails = true;
            }
        }

        final boolean isGiftSlip = mSettings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;
        // The logo requires a printed receipt, a known company and a non-gift-slip receipt; below
        // it is dropped again if the company has no logo bitmap.
        boolean shouldShowImage = isCompanyAvailable && printMode && !isGiftSlip;

        mCompanyDetailsContainer.setVisibility(showCompanyDetails ? View.VISIBLE : View.GONE);
        // When hidden, the child views keep their previous text and visibility.
        if (!showCompanyDetails) {
            return;
        }

        if (!isCompanyAvailable) {
            // Without a company record the name row shows a location id string, and the address,
            // phone and email rows are hidden because isCompanyAvailable is false.
            mCompanyNameTextView.setText(LocalizationManager.getString(R.string.location_id, order.companyId));
        } else {
            final DBStateProvince state = company.getState();

            // City "Springfield" with no state and zip "62701" gives "Springfield, 62701"; an
            // empty street address leaves only that line, otherwise the street goes first,
            // followed by a newline.
            String cityString = company.city != null ? company.city + ", " : "";

            String stateName = (state != null && state.abbreviation != null) ? state.abbreviation : "";
            String zip = company.zip != null ? company.zip : "";

            String addressString = TextUtils.isEmpty(company.address)
                    ? String.format("%s%s%s", cityString, stateName, zip)
                    : String.format("%s\n%s%s%s", company.address, cityString, stateName, zip);

            // A non-empty receiptAddress overrides the assembled address completely.
            String receiptAddress = !TextUtils.isEmpty(company.receiptAddress) ? company.receiptAddress : addressString;

            // The doing-business-as name wins when set; orders from another company get its id
            // appended, for example " (17)".
            String companyName = TextUtils.isEmpty(company.doingBusinessAs) ? company.name : company.doingBusinessAs;
            String locationSuffix = "";
            if(!order.isFromCurrentCompany()) {
                locationSuffix = String.format(Locale.US, " (%d)", order.companyId);
            }

            mCompanyNameTextView.setText(String.format("%s%s", companyName, locationSuffix));

            mCompanyAddressTextView.setText(receiptAddress);
            mCompanyEmailTextView.setText(company.adminEmail);
            mCompanyPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));

            if (mImageView != null && shouldShowImage) {
                final Bitmap bitmap = company.getReceiptLogo();
                mImageView.setImageBitmap(bitmap);
                // A missing logo bitmap counts as no image, so setupFieldVisibility below hides
                // the ImageView.
                shouldShowImage = (bitmap != null);
            }
        }

        // isGiftSlip is passed as the designer bypass, so on gift card slips the name shows
        // whenever its text is non-empty, even if the designer disabled it.
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CompanyName, mCompanyNameTextView, true, isGiftSlip);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CompanyLogo, mImageView, shouldShowImage);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CompanyAddress, mCompanyAddressTextView, isCompanyAvailable && !isGiftSlip);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CompanyPhone, mCompanyPhoneTextView, isCompanyAvailable);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CompanyEmail, mCompanyEmailTextView, isCompanyAvailable && !isGiftSlip);
        // Applied after setupFieldVisibility and overriding it; INVISIBLE keeps the row's layout
        // space, whereas GONE would remove it.
        if(isGiftSlip) {
            mCompanyPhoneTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the shipping views from the order's shipping info whatever the option is; the whole
     * container's visibility is decided separately in updateItemsVisibility. StorePickup and
     * Deliver swap the section title and date label, and any other option keeps the shipping
     * defaults.
     */
    private void updateShippingDetails(DBOrder order) {
        final boolean kitchenMode = mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;

        final Shipping.Info shippingInfo = order.getShippingInfo();
        final Shipping.Type shippingOption = order.getShippingOption();
        // Only Ship counts here; the business name and delivery type rows require it.
        final boolean hasShippingOption = (shippingOption == Shipping.Type.Ship);

        // The business type comes from the current company, not from the order's company.
        final boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();

        final String businessName = shippingInfo.businessName;
        final String name = NameFormatter.formatFullName(shippingInfo.firstName, shippingInfo.lastName);
        final String address = shippingInfo.getFormattedAddress();
        final String phone = LocalizationManager.formatPhoneNumber(shippingInfo.phone);
        final String email = shippingInfo.email;

        final String deliveryType;
        if (shippingInfo.deliveryType != null) {
            deliveryType = LocalizationManager.getString(R.string.shipping_delivery_type, shippingInfo.deliveryType.toString());
        } else {
            deliveryType = null;
        }

        int sectionTitleRes = R.string.receipt_shipping;
        int dateStringRes = R.string.shipping_receipt_date;
        switch (shippingOption) {
            case StorePickup:
                sectionTitleRes = R.string.receipt_pick_up;
                dateStringRes = R.string.shipping_pick_up_date;
                break;
            case Deliver:
                sectionTitleRes = R.string.receipt_delivery;
                dateStringRes = R.string.shipping_delivery_date;
                break;
        }

        // Shipping date; restaurants use a different date format
        String dateString = null;
        if (shippingInfo.date != null) {
            // Restaurants get the time plus date and year; other businesses get date and year
            // only, both with abbreviated months.
            final int dateFormat = isRestaurant
                    ? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                    : DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
            dateString = LocalizationManager.getString(dateStringRes, LocalizationManager.formatDate(shippingInfo.date, dateFormat));
        }

        String distance = null;
        if (shippingInfo.estimatedDistanceMeters != null) {
            // The meters value is truncated to an int before conversion and formatted to one
            // decimal, so 2.36 miles prints as "2.4" and 0.04 as "0.0".
            final double miles = LocalizationManager.convertMetersToMiles(shippingInfo.estimatedDistanceMeters.intValue());
            final String formattedMiles = new DecimalFormat("0.0").format(miles);
            distance = LocalizationManager.getString(R.string.shipping_distance_miles_format, formattedMiles);
        }

        String duration = null;
        if (shippingInfo.estimatedTimeSeconds != null) {
            // formatDuration takes milliseconds, so 90 seconds becomes 90000.
            final int durationMillis = shippingInfo.estimatedTimeSeconds * 1000;
            duration = LocalizationManager.getString(R.string.shipping_duration_format, LocalizationManager.formatDuration(durationMillis));
        }

        // setText(int) resolves the string resource chosen by the switch above.
        mShippingSectionTitleTextView.setText(sectionTitleRes);
        mShippingBusinessNameTextView.setText(businessName);
        mShippingNameTextView.setText(name);
        mShippingAddressTextView.setText(address);
        mShippingPhoneTextView.setText(phone);
        mShippingEmailTextView.setText(email);
        mShippingDateTextView.setText(dateString);
        mShippingDeliveryTypeTextView.setText(deliveryType);
        mShippingDistanceTextView.setText(distance);
        mShippingDurationTextView.setText(duration);

        mShippingBusinessNameTextView.setVisibility((hasShippingOption && !TextUtils.isEmpty(businessName)) ? View.VISIBLE : View.GONE);
        // The section title is tied to the name alone; with no name the title hides even when
        // other shipping fields are shown.
        mShippingSectionTitleTextView.setVisibility(!TextUtils.isEmpty(name) ? View.VISIBLE : View.GONE);
        mShippingNameTextView.setVisibility(!TextUtils.isEmpty(name) ? View.VISIBLE : View.GONE);
        mShippingAddressTextView.setVisibility(!TextUtils.isEmpty(address) ? View.VISIBLE : View.GONE);
        mShippingPhoneTextView.setVisibility(!TextUtils.isEmpty(phone) ? View.VISIBLE : View.GONE);
        mShippingEmailTextView.setVisibility(!TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE);
        mShippingDistanceTextView.setVisibility(!TextUtils.isEmpty(distance) ? View.VISIBLE : View.GONE);
        mShippingDurationTextView.setVisibility(!TextUtils.isEmpty(duration) ? View.VISIBLE : View.GONE);
        mShippingDeliveryTypeTextView.setVisibility((hasShippingOption && !TextUtils.isEmpty(deliveryType)) ? View.VISIBLE : View.GONE);
        // Hidden in kitchen mode; the kitchen header built in fillWithOrder already appends the
        // shipping date for preparable options.
        mShippingDateTextView.setVisibility((kitchenMode || TextUtils.isEmpty(dateString)) ? View.GONE : View.VISIBLE);
    }

    /**
     * Decides visibility for the non-company rows and applies kitchen font sizing; it depends on
     * text already written by fillWithOrder.
     */
    private void updateItemsVisibility(DBOrder order) {
        ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();
        final ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        final boolean isKitchen = (renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT);
        final boolean giftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);
        final boolean previewMode = ReceiptSettings.RenderMode.isDisplayMode(renderMode);
        // getDimension returns pixels scaled by density, so dividing by density and setting the
        // size in DIP restores the dimension's dp value; a 16dp dimension at density 2 reads as
        // 32, becomes 16, and renders as 32px again.
        if (isKitchen) {
            mSettings.getPrintIndex();
            Resources resources = getContext().getResources();
            final float fontScale = resources.getDisplayMetrics().density;

            final float smallFontSize = resources.getDimension(R.dimen.fixed_small_kitchen_receipt_font_size) / fontScale;
            final float mediumFontSize = resources.getDimension(R.dimen.fixed_medium_kitchen_receipt_font_size) / fontScale;
            final float largeFontSize = resources.getDimension(R.dimen.fixed_large_kitchen_receipt_font_size) / fontScale;

            mOrderCreatedDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumFontSize);
            mOrderCreatedDateTextView.setTypeface(null, Typeface.BOLD);
            mTableNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumFontSize);
            mTableNumberTextView.setTypeface(null, Typeface.BOLD);
            mTableNumberTextView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);

            mCustomerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            mEmployeeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            mOrderTypeRegularTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            mOrderStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            mCanceledOrderTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);

            if(mOrderTypeKitchenTextView != null) {
                mOrderTypeKitchenTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, largeFontSize);
            }
        }

        final DBCompany company = DBCompany.currentCompany();
        final DBOrderType orderType = order.getOrderType();

        final boolean isRestaurant = (company != null && company.getBusinessType().isRestaurant());
        // On kitchen output, the customer name and order type rows appear only when the default
        // kitchen header type is CustomerName.
        final boolean supportsCustomerNameOnKitchen = ReceiptBuilder.getDefaultKitchenReceiptHeaderType() == ReceiptBuilder.KitchenReceiptHeaderType.CustomerName;

        final boolean showCustomerName = (!isKitchen || supportsCustomerNameOnKitchen) && !giftReceipt;
        // Reads the cashier text set in fillWithOrder, which is empty when there is no cashier.
        final boolean showCashier = !TextUtils.isEmpty(mEmployeeTextView.getText()) && !giftReceipt;
        final boolean showTableNumber = !giftReceipt;

        final Shipping.Type shippingOption = order.getShippingOption();
        final boolean isShippable = shippingOption.isShippable();
        final boolean isPreparable = shippingOption.isPreparable();
        // Because && binds tighter than ||, kitchen output also needs a non-null order type with
        // showAddressOnReceipt and a shippable option. A preparable-only pickup order on a kitchen
        // ticket therefore hides shipping info, and gift receipts never show it.
        final boolean showShippingInfo = (isShippable || isPreparable) && (!isKitchen || orderType != null && orderType.showAddressOnReceipt && isShippable) && !giftReceipt;

        final boolean showKitchenHeader = isRestaurant && isKitchen;
        final boolean showOrderType = (!isKitchen || supportsCustomerNameOnKitchen) && isRestaurant && !giftReceipt;
        // Uses the same past-NotYetShipped test that decided whether status text was written,
        // limited here to kitchen output or display modes.
        final boolean showOrderStatus = (isKitchen || previewMode) && order.getShippingStatus() != null && order.getShippingStatus().getId() > Shipping.Status.NotYetShipped.getId();

        final Shipping.DeliveryProvider deliveryProvider = order.getDeliveryProvider();
        final DBEmployee deliveryEmployee = order.getDeliveryEmployee();
        // External providers always show; BuiltIn shows only in display modes with an assigned
        // delivery employee.
        final boolean showDeliveryEmployee = deliveryProvider != null && (deliveryProvider != Shipping.DeliveryProvider.BuiltIn || previewMode && deliveryEmployee != null);

        final boolean showOrderNumber = !isKitchen;

        // These rows are set directly, bypassing both the designer settings and the empty-text
        // check.
        mEmployeeTextView.setVisibility(showCashier ? View.VISIBLE : View.GONE);
        mOrderTypeRegularTextView.setVisibility(showOrderType ? View.VISIBLE : View.GONE);
        mOrderStatusTextView.setVisibility(showOrderStatus ? View.VISIBLE : View.GONE);
        mDeliveryEmployeeTextView.setVisibility(showDeliveryEmployee ? View.VISIBLE : View.GONE);
        mCanceledOrderTextView.setVisibility(isKitchen && order.isDeleted ? View.VISIBLE : View.GONE);
        if (mOrderTypeKitchenTextView != null) {
            mOrderTypeKitchenTextView.setVisibility(showKitchenHeader ? View.VISIBLE : View.GONE);
        }

        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.OrderDate, mOrderCreatedDateTextView, true);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.OrderNumber, mOrderMobileIdTextView, showOrderNumber);

        // The table number row is keyed to the OrderNumber field type as well, so the designer's
        // order number setting governs both this row and the mobile id row.
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.OrderNumber, mTableNumberTextView, showTableNumber);

        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CustomerName, mCustomerNameTextView, showCustomerName);
        // Requested unconditionally, so empty customer fields are hidden only by the empty-text
        // rule and the designer setting.
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CustomerAddress, mCustomerAddressTextView, true);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CustomerEmail, mCustomerEmailTextView, true);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CustomerPhone, mCustomerPhoneTextView, true);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.ShippingInfo, mShippingContainer, showShippingInfo);
    }
}
