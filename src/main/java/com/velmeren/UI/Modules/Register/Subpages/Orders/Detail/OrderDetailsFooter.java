/*
 * Builds the footer of an order receipt or check view from a DBOrder: totals, taxes, payments,
 * tips, reward points, notes, signature, barcode and tee-sheet details, all inflated into this
 * LinearLayout from a layout resource. A caller builds an OrderFooterInfo, may set receipt
 * settings, a visible-field bit mask and a row layout, then calls fillWithOrderFooterInfo. That
 * method writes the values, then updateItemsVisibility decides which rows show from the render
 * mode, receipt type and mask. Three BaseAdapter subclasses fill the tax, payment and tip lists,
 * and updateBottomInfo assembles the HTML receipt text, signature image and barcode. Some values
 * pass between these steps through view tags and view text, so the call order inside
 * fillWithOrderFooterInfo matters.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.Devices.ReceiptPrinting;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Settings, field mask and row layout are only read while filling, so set them before
 * fillWithOrderFooterInfo; setup runs from every constructor, so the footer layout itself is fixed
 * at construction.
 */
public class OrderDetailsFooter extends LinearLayout {

    /**
     * Integer.MAX_VALUE sets bits 0 through 30, so every flag below passes isFieldVisible and no
     * row is hidden by the mask.
     */
    public static final int ALL_FIELDS = Integer.MAX_VALUE;

    // There bitwise field flags used to configure which component
    // will be rendered inside view for a corresponding field
    public static int SUB_TOTAL                 = 1;
    /**
     * Each flag is a distinct single bit (DISCOUNT 2, TIP 4, SERVICE_FEE 8, TAXES 512, PAYMENTS
     * 1024), so masks are built with |; the fields are not final, so reassigning one changes what
     * any mask built afterwards means.
     */
    public static int DISCOUNT                  = 1 << 1;
    public static int TAXES                     = 1 << 9;
    public static int SERVICE_FEE               = 1 << 3;
    public static int TIP                       = 1 << 2;
    public static int SERVICE_DISCOUNT          = 1 << 4;
    public static int TOTAL                     = 1 << 5;
    public static int EARNED_REWARDS            = 1 << 6;
    public static int REDEEMED_REWARDS          = 1 << 7;
    public static int PAID_BALANCE              = 1 << 8;
    public static int PAYMENTS                  = 1 << 10;

    protected View mBottomLayout;
    protected View mDividerView;
    protected TextView mNotesText;
    protected TextViewFormItem mSubtotalItem;
    protected TextViewFormItem mDiscountItem;
    protected TextViewFormItem mServiceFeeItem;
    protected TextViewFormItem mTipsItem;
    protected TextViewFormItem mTotalItem;
    protected TextView mTotalItemsCount;
    protected TextViewFormItem mEarnedRewardPointsItem;
    protected TextViewFormItem mRedeemedRewardPointsItem;
    protected TextViewFormItem mPaidBalanceItem;
    protected TextView mPaymentDescriptionTextView;
    private ListView mPaymentsListView;
    protected ListView mTaxesListView;
    protected TextView mTipsTitleTextView;
    protected ListView mTipsListView;
    protected TextView mReceiptTextTextView;

    protected TextView mTeeSheetCourseInfoTextView;
    protected TextView mTeeSheetTeeTimeTextView;
    protected TextView mTeeSheetPlayersInfoTextView;
    protected TextView mTeeSheetCaptainNameTextView;
    protected View mTeeSheetDetailsContainer;

    protected ImageView mBarcodeImageView;
    protected TextView mOrderNumberTextView;
    protected TextView mReceiptTypeTextView;
    protected TextView mBigReferenceNumberItem;

    protected ImageView mSignatureImageView;
    protected TextView mSignatureText;

    /**
     * Only the two-argument constructor replaces this default, and it does so before setup
     * inflates.
     */
    private int mLayoutResId = R.layout.view_order_detail_footer;
    /**
     * Row layout shared by the tax, payment and tip adapters; each row must contain views with ids
     * titleTextView and textViewItemValue, which the adapters look up.
     */
    private int mPaymentInfoItemResId = R.layout.order_detail_text_view_form_item;

    /**
     * Bit mask read by isFieldVisible; defaults to showing every field.
     */
    private int mVisibleTotalFields = ALL_FIELDS;
    /**
     * Default settings stay in use until setReceiptSettings is called; every visibility and HTML
     * decision below reads this object.
     */
    private ReceiptSettings mSettings = new ReceiptSettings();

    /**
     * Field initializers run after super() and before the rest of this body, so assigning
     * mLayoutResId here makes setup inflate the custom layout.
     */
    public OrderDetailsFooter(Context context, int layoutResId) {
        super(context);
        mLayoutResId = layoutResId;

        setup();
    }

    public OrderDetailsFooter(Context context) {
        super(context);

        setup();
    }

    public OrderDetailsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public OrderDetailsFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup();
    }

    // region Configuration

    public void setPaymentInfoItemResId(int paymentInfoItemResId) {
        // Only adapters created afterwards use the new row layout; lists already filled keep their
        // rows until the next fill.
        mPaymentInfoItemResId = paymentInfoItemResId;
    }

    /**
     * Call before fillWithOrderFooterInfo; there is no null check, so passing null fails at the
     * first read of the settings.
     */
    public void setReceiptSettings(ReceiptSettings settings) {
        mSettings = settings;
    }

    /**
     * Called from setup during construction, so an override in a subclass runs before that
     * subclass's own fields are initialized.
     */
    public int getLayoutResId() {
        return mLayoutResId;
    }

    /**
     * For example, SUB_TOTAL | TOTAL gives 33, which shows only the subtotal and total rows among
     * the masked fields.
     */
    public void setVisibleTotalFields(int visibleTotalFields){
        mVisibleTotalFields = visibleTotalFields;
    }

    // endregion

    // region Setup

    private void setup() {
        // Passing this as root attaches the inflated children directly to this LinearLayout; views
        // used later without a null check (subtotal, discount, taxes, tips, service fee, total,
        // reward and balance rows, payments list, tips title and list) must exist in any layout
        // used, while the divider, notes, item count, reference number, payment description and
        // bottom area may be absent.
        inflate(getContext(), getLayoutResId(), this);

        mDividerView = findViewById(R.id.dividerLine);
        mNotesText = findViewById(R.id.notesText);
        mSubtotalItem = findViewById(R.id.subtotalItem);
        mDiscountItem = findViewById(R.id.discountItem);
        mTaxesListView = findViewById(R.id.taxesListView);
        mTipsItem = findViewById(R.id.tipsItem);
        mServiceFeeItem = findViewById(R.id.serviceFeeItem);
        mTotalItem = findViewById(R.id.totalItem);

        mEarnedRewardPointsItem = findViewById(R.id.earnedRewardPointsItem);
        mRedeemedRewardPointsItem = findViewById(R.id.redeemedRewardPointsItem);
        mPaidBalanceItem = findViewById(R.id.paidBalanceItem);
        mPaymentDescriptionTextView = findViewById(R.id.paymentDescription);
        mPaymentsListView = findViewById(R.id.paymentsListView);
        mTipsTitleTextView = findViewById(R.id.tipsTitleTextView);
        mTipsListView = findViewById(R.id.tipsListView);
        mBottomLayout = findViewById(R.id.bottom_layout);
        mReceiptTextTextView = findViewById(R.id.receiptText);

        mTeeSheetDetailsContainer = findViewById(R.id.teeSheetDetails);
        mTeeSheetCourseInfoTextView = findViewById(R.id.courseInfoTextView);
        mTeeSheetTeeTimeTextView = findViewById(R.id.teeTimeTextView);
        mTeeSheetPlayersInfoTextView = findViewById(R.id.playersInfoTextView);
        mTeeSheetCaptainNameTextView = findViewById(R.id.captainNameTextView);

        mBarcodeImageView = findViewById(R.id.barcodeImageView);
        mOrderNumberTextView = findViewById(R.id.orderNumber);
        mReceiptTypeTextView = findViewById(R.id.receiptType);
        mSignatureImageView = findViewById(R.id.signatureImageView);
        mSignatureText = findViewById(R.id.signatureText);
        mTotalItemsCount = findViewById(R.id.totalItemsCount);
        mBigReferenceNumberItem = findViewById(R.id.referenceNumber);

        // Dereferenced directly, so any layout must provide totalItem.
        mTotalItem.getTitleTextView().setTypeface(null, Typeface.BOLD);
        mTotalItem.getValueTextView().setTypeface(null, Typeface.BOLD);
    }

    // endregion

    // region Order configuration

    public void fillWithOrderFooterInfo(OrderFooterInfo order) {
        // With no current company nothing is written and the views keep whatever they held before.
        if (DBCompany.currentCompany() == null) {
            return;
        }

        DBOrder dbOrder = order.order;

        // The service fee row shows when the order has CDP enabled or a positive service fee; the
        // negation is stored in the row's tag and read back by updateItemsVisibility as part of
        // its hide condition.
        boolean isCdpOrderOrService = dbOrder.isCdpEnabled() || order.serviceFee > 0;

        mDiscountItem.setValue(Money.formatCurrency(order.discount));
        // Stores the combined tax and fee as a boxed Double that setupTaxesList reads back, so
        // this must run before that call; OrderFooterInfo.create leaves both at 0.
        mTaxesListView.setTag(order.tax + order.fee);
        mServiceFeeItem.setValue(Money.formatCurrency(order.serviceFee));
        mServiceFeeItem.setTag(!isCdpOrderOrService);
        mServiceFeeItem.setTitle(order.serviceFeeName);

        // Protected hooks, so subclasses can change how the tip and total rows are filled.
        showTipsInfo(order);
        showTotalInfo(order);

        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        // Without a loyalty program the title uses the estimated rewards string.
        boolean showPointsOnReceipts = loyaltyProgram != null && loyaltyProgram.showPointsOnCustomerReceipts;
        mEarnedRewardPointsItem.setTitle(LocalizationManager.getString(
                showPointsOnReceipts ? R.string.receipt_estimated_reward_points : R.string.receipt_estimated_rewards));
        mEarnedRewardPointsItem.setValue(DBLoyaltyProgram.formatReward(dbOrder.earnedRewardPoints, false));
        mRedeemedRewardPointsItem.setValue(DBLoyaltyProgram.formatReward(dbOrder.rewardPoints, true));
        mPaidBalanceItem.setValue(Money.formatCurrency(dbOrder.frwdBalance));

        String paymentDescription = "";

        // Only credit card slips put the description in this view; for check prints
        // updateBottomInfo places the same HTML in the receipt text instead.
        if (mSettings.getReceiptType() == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            paymentDescription += getPaymentDescriptionHtmlForOrder(dbOrder);
        }

        // Set before updateItemsVisibility, which hides this view when its text is empty.
        if (mPaymentDescriptionTextView != null) {
            mPaymentDescriptionTextView.setText(Html.fromHtml(paymentDescription));
        }

        // Visibility must come after the tags and description text set above, and before the list
        // and bottom setup, which read the same settings.
        updateItemsVisibility(dbOrder);
        setupTaxesList(dbOrder);
        setupPaymentList(dbOrder);
        setupTipsList(dbOrder);

        updateBottomInfo(dbOrder);
    }

    protected void showTipsInfo(OrderFooterInfo order) {
        mTipsItem.setValue(Money.formatCurrency(order.tips));
    }

    protected void showTotalInfo(OrderFooterInfo order) {

        // For the Canadian French locale the total title gets a French prefix and both titles are
        // uppercased, working on whatever titles the views currently hold.
        if (Locale.getDefault().equals(Locale.CANADA_FRENCH)) {
            String inFrench = "chèque " + mTotalItem.getTitle().toUpperCase();
            mTotalItem.setTitle(inFrench);
            mSubtotalItem.setTitle(mSubtotalItem.getTitle().toUpperCase());
        }

        mSubtotalItem.setValue(Money.formatCurrency(order.subTotal));
        mTotalItem.setValue(Money.formatCurrency(order.total));

        if (mTotalItemsCount != null) {
            // Kitchen prints use the localized plural resource; other modes use a fixed English
            // string, so a printable count of 3 gives "Items sold: 3".
            boolean isForKitchen = mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;

            int receiptItemsCount = mSettings.getPrintableItemsCount();

            String defaultItemsText = LocalizationManager.getQuantityString(R.plurals.items_format, receiptItemsCount, receiptItemsCount);
            String totalText = String.format("Items sold: %s", receiptItemsCount);

            mTotalItemsCount.setText(isForKitchen ? defaultItemsText : totalText);
        }
    }

    private boolean isFieldVisible(int fieldFlags) {
        // True when any bit of the flag is set in the mask, e.g. mask 33 with TIP (4) gives 33 & 4
        // = 0, so the tip row is hidden.
        return (fieldFlags & mVisibleTotalFields) != 0;
    }

    private void updateItemsVisibility(DBOrder dbOrder) {
        ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();
        DBCompany company = DBCompany.currentCompany();

        boolean isRestaurant = company != null && company.getBusinessType().isRestaurant();
        boolean isPrintMode = ReceiptSettings.RenderMode.isPrintMode(renderMode);
        boolean isDisplayMode = ReceiptSettings.RenderMode.isDisplayMode(renderMode);
        boolean isForKitchen = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        boolean isStarterCopy = receiptType == ReceiptSettings.ReceiptType.STARTER_COPY;
        boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);
        boolean isGiftCardReceipt = receiptType == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;

        // For kitchen or gift receipts every money row below is hidden, whatever the mask says.
        final boolean kitchenOrGiftReceipt = isForKitchen || isGiftReceipt;
        // Despite its name, this is true for every print mode except kitchen print; it gates the
        // barcode and the receipt type label.
        final boolean isKitchenPrintMode = isPrintMode && !isForKitchen;
        boolean shouldShowBarcode = isKitchenPrintMode
                && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.OrderBarcode);
        // Credit card slips never show the divider; other receipt types show it only when the
        // order has items.
        final boolean hasItems = receiptType != ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP
                && !dbOrder.getItems().isEmpty();

        // Kitchen prints use the kitchen notes, every other mode the order notes.
        String orderNotes = dbOrder.getFormattedNotes(isForKitchen ? dbOrder.getKitchenNotes() : dbOrder.getOrderNotes());
        boolean hasNotes = !TextUtils.isEmpty(orderNotes);
        // Notes need text and a print mode, plus display mode, kitchen print, or the OrderNotes
        // field turned on in the receipt designer.
        boolean shouldShowNotes = hasNotes
                && isPrintMode && (isDisplayMode || isForKitchen || mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.OrderNotes));

        // Footer text is left out of kitchen prints, starter copies and gift card slips, and
        // otherwise follows the FooterText designer field.
        boolean showFooterText = !isForKitchen
                && !isStarterCopy
                && !isGiftCardReceipt
                && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.FooterText);
        // The tip list shows only in display mode when the order has at least one tip; a null tip
        // list counts as empty here.
        boolean noTips = !(dbOrder.getTips() != null && !dbOrder.getTips().isEmpty() && isDisplayMode);

        if (mDividerView != null) mDividerView.setVisibility(hasItems ? VISIBLE : GONE);
        if (mNotesText != null) {
            mNotesText.setText(orderNotes);
            mNotesText.setVisibility(shouldShowNotes ? VISIBLE : GONE);
        }

        // Each row is hidden for kitchen or gift receipts or when its mask bit is off; discount,
        // tips, rewards and paid balance are also hidden when the amount is exactly 0.
        mSubtotalItem.setHidden(kitchenOrGiftReceipt || !isFieldVisible(SUB_TOTAL));
        mDiscountItem.setHidden(kitchenOrGiftReceipt || dbOrder.discount == 0 || !isFieldVisible(DISCOUNT));
        mTaxesListView.setVisibility(kitchenOrGiftReceipt || !isFieldVisible(TAXES) ? GONE : VISIBLE);
        // Unboxes the Boolean tag set by fillWithOrderFooterInfo, so this method must run after
        // that tag is set.
        mServiceFeeItem.setHidden(kitchenOrGiftReceipt || (Boolean) mServiceFeeItem.getTag() || !isFieldVisible(SERVICE_FEE));
        mTipsItem.setHidden(kitchenOrGiftReceipt || dbOrder.tips == 0 || !isFieldVisible(TIP));
        mTotalItem.setHidden(kitchenOrGiftReceipt || !isFieldVisible(TOTAL));

        if (mTotalItemsCount != null) {
            mTotalItemsCount.setVisibility(isPrintMode && !isGiftCardReceipt ? VISIBLE : GONE);
        }

        if (mBigReferenceNumberItem != null) {
            String orderReference = dbOrder.getOrderReference();
            // The large reference number appears only for restaurant companies, in a print mode
            // other than kitchen, on non-gift receipts, and when the order has a reference.
            boolean showBigReferenceNumber = !TextUtils.isEmpty(orderReference) && isRestaurant && isPrintMode && !isGiftReceipt && !isForKitchen;
            mBigReferenceNumberItem.setVisibility(showBigReferenceNumber ? VISIBLE : GONE);
            mBigReferenceNumberItem.setText(orderReference);
        }

        mEarnedRewardPointsItem.setHidden(kitchenOrGiftReceipt || dbOrder.earnedRewardPoints == 0 || !isFieldVisible(EARNED_REWARDS));
        mRedeemedRewardPointsItem.setHidden(kitchenOrGiftReceipt || dbOrder.rewardPoints == 0 || !isFieldVisible(REDEEMED_REWARDS));
        mPaidBalanceItem.setHidden(kitchenOrGiftReceipt || dbOrder.frwdBalance == 0 || !isFieldVisible(PAID_BALANCE));

        if (mPaymentDescriptionTextView != null) {
            // Reads the description set just before in fillWithOrderFooterInfo; an empty
            // description hides the view.
            boolean canShowPaymentDescription = !TextUtils.isEmpty(mPaymentDescriptionTextView.getText());
            mPaymentDescriptionTextView.setVisibility(kitchenOrGiftReceipt || !canShowPaymentDescription ? GONE : VISIBLE);
        }

        mPaymentsListView.setVisibility(kitchenOrGiftReceipt || !isFieldVisible(PAYMENTS) ? GONE : VISIBLE);

        mTipsTitleTextView.setVisibility(noTips ? GONE : VISIBLE);
        mTipsListView.setVisibility(noTips ? GONE : VISIBLE);

        // The views inside the bottom area are used only when that area exists in the layout.
        if (mBottomLayout != null) {
            mReceiptTextTextView.setVisibility(showFooterText ? VISIBLE : GONE);
            mTeeSheetDetailsContainer.setVisibility(isStarterCopy ? VISIBLE : GONE);

            mOrderNumberTextView.setVisibility(isPrintMode && !isGiftCardReceipt ? VISIBLE : GONE);
            mBarcodeImageView.setVisibility(shouldShowBarcode ? VISIBLE : GONE);
            mReceiptTypeTextView.setVisibility(isKitchenPrintMode ? VISIBLE : GONE);
        }

        // getDimension returns pixels, and dividing by density gives the dp value that
        // COMPLEX_UNIT_DIP expects, e.g. 24 px at density 2.0 becomes 12 dp, so the text ends up
        // at the dimension's declared size.
        Resources resources = getContext().getResources();
        float density = resources.getDisplayMetrics().density;
        float smallKitchenFontSize = resources.getDimension(R.dimen.fixed_small_kitchen_receipt_font_size ) / density;
        float largeFontSize = resources.getDimension(R.dimen.fixed_large_font_size) / density;

        if (mOrderNumberTextView != null) {
            mOrderNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isForKitchen ? smallKitchenFontSize : largeFontSize);
            // In kitchen mode a line break is prepended to the text the view holds at this moment;
            // other modes rewrite the same text unchanged.
            mOrderNumberTextView.setText(String.format("%s%s",  isForKitchen ? "\n" : "", mOrderNumberTextView.getText()));
        }

        if (isForKitchen) {
            if (mNotesText != null) {
                mNotesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallKitchenFontSize);
            }

            if (mTotalItemsCount != null) {
                mTotalItemsCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallKitchenFontSize);
            }
        }
    }

    /**
     * Protected so subclasses can choose the tax rows; this version drops taxes marked deleted.
     */
    protected List<DBOrderTax> getTaxes(DBOrder dbOrder) {
        return ListHelper.filter(dbOrder.getOrderTaxes(), new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
            @Override
            public Boolean getItem(DBOrderTax item) {
                return !item.isDeleted;
            }
        });
    }

    private void setupTaxesList(DBOrder dbOrder) {
        // Reads the Double stored by fillWithOrderFooterInfo; a missing tag would fail when
        // unboxed in the comparison below.
        Double singleTaxAmount = (Double) mTaxesListView.getTag();
        List<DBOrderTax> taxes = getTaxes(dbOrder);

        // The first comparator orders by descending type value (types 1 and 3 give -(1 - 3) = 2,
        // so type 3 comes first), the second by name.
        ListHelper.orderBy(taxes, new ListHelper.ItemCompareDelegate<DBOrderTax>() {
            @Override
            public Integer compare(DBOrderTax firstItem, DBOrderTax secondItem) {
                return -(firstItem.getType().getValue() - secondItem.getType().getValue());
            }
        }, new ListHelper.ItemCompareDelegate<DBOrderTax>() {
            @Override
            public Integer compare(DBOrderTax firstItem, DBOrderTax secondItem) {
                // A null first name compares equal to anything; a null second name is compared as
                // an empty string.
                if (firstItem.name != null) {
                    return firstItem.name.compareTo(secondItem.name != null ? secondItem.name : "");
                }
                return 0;
            }
        });

        // A single generic tax row is appended when a combined tax amount was supplied or no
        // non-deleted taxes remain, so the tax list is never empty.
        if (singleTaxAmount != 0 || taxes.size() == 0) {
            DBOrderTax orderTax = new DBOrderTax();
            orderTax.name = LocalizationManager.getString(R.string.receipt_tax);
            orderTax.rate = 0;
            // Picks the supplied amount, else the order's taxes if nonzero, else its tax field;
            // e.g. supplied 0, no taxes, taxes 1.25 gives one row of 1.25.
            orderTax.amount = singleTaxAmount != 0 ? singleTaxAmount : dbOrder.taxes != 0 ? dbOrder.taxes : dbOrder.tax;
            taxes.add(orderTax);
        }

        mTaxesListView.setAdapter(new TaxesAdapter(taxes));
    }

    private void setupPaymentList(DBOrder dbOrder) {
        mPaymentsListView.setAdapter(new PaymentsAdapter(getVisiblePaymentsForOrder(dbOrder)));
    }

    private void setupTipsList(DBOrder dbOrder) {
        mTipsListView.setAdapter(new TipsAdapter(dbOrder.getTips()));
    }

    /**
     * Protected so subclasses can change which payments appear; this version lists all payments,
     * or for a credit card slip just the one being printed.
     */
    protected List<DBPayment> getVisiblePaymentsForOrder(DBOrder dbOrder) {
        List<DBPayment> result = new ArrayList<>();

        if (mSettings.getReceiptType() != ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            result.addAll(dbOrder.getPayments());
        } else {
            List<DBPayment> paymentsWithSlips = dbOrder.getPaymentsWithCreditCardSlips();
            // A print index past the end falls back to the first slip payment, e.g. index 3 with 2
            // slips uses index 0.
            int paymentIndex = mSettings.getPrintIndex() < paymentsWithSlips.size() ? mSettings.getPrintIndex() : 0;
            if (!paymentsWithSlips.isEmpty()) {
                result.add(paymentsWithSlips.get(paymentIndex));
            }
        }

        // Payments with a zero amount are kept only if they have details text or are LevelUp
        // payments.
        return ListHelper.filter(result, new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.paymentAmount != 0 || !TextUtils.isEmpty(item.getPaymentDetails()) || item.isLevelUp();
            }
        });
    }

    private String getCreditCardSlipsHtmlForOrder(DBOrder dbOrder) {
        // Slip HTML is produced only for receipt prints.
        if (mSettings.getRenderMode() != ReceiptSettings.RenderMode.RECEIPT_PRINT) {
            return "";
        }

        List<DBPayment> paymentsWithSlips = dbOrder.getPaymentsWithCreditCardSlips();
        if (paymentsWithSlips.isEmpty()) {
            return "";
        }

        final ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();

        String creditCardReceiptHtml = "";
        // A credit card slip prints one payment's slip HTML, chosen with the same fallback to
        // index 0; other receipt types concatenate every slip in order.
        if (receiptType == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            final int paymentIndex = mSettings.getPrintIndex() < paymentsWithSlips.size() ? mSettings.getPrintIndex() : 0;
            creditCardReceiptHtml += paymentsWithSlips.get(paymentIndex).getCreditCardReceiptHtml(receiptType);
        } else {
            for (DBPayment payment : paymentsWithSlips) {
                creditCardReceiptHtml += payment.getCreditCardReceiptHtml(receiptType);
            }
        }

        return creditCardReceiptHtml;
    }

    private Bitmap getSignature(DBOrder dbOrder) {
        // A signature is looked up only for receipt prints whose receipt type requires a signature
        // line.
        if (mSettings.getRenderMode() == ReceiptSettings.RenderMode.RECEIPT_PRINT
                && mSettings.getReceiptType().isSignatureLineRequired()) {
            DBPayment paymentWithSignature = dbOrder.getPaymentWithSignature();
            if (paymentWithSignature != null) {
                try {
                    // The stored signature is Base64 text; BitmapFactory returns null for bytes it
                    // cannot decode, and that null is returned as is.
                    byte[] bytes = Base64.decode(paymentWithSignature.signature, Base64.DEFAULT);
                    Bitmap signatureBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // For the PAX merchant provider the bitmap is passed through
                    // ReceiptPrinting.eraseColor with white.
                    if (paymentWithSignature.creditCardProviderId != null
                            && paymentWithSignature.creditCardProviderId.equals(DBCompany.MerchantType.PAX.getProviderId())) {
                        signatureBitmap = ReceiptPrinting.eraseColor(signatureBitmap, Color.WHITE);
                    }

                    return signatureBitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    private String getPaymentDescriptionHtmlForOrder(DBOrder dbOrder) {
        ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();

        // Description HTML is built only for check prints or credit card slips, and only for
        // orders with a non-negative total; otherwise an empty string is returned.
        if ((renderMode == ReceiptSettings.RenderMode.CHECK_PRINT || receiptType == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) && dbOrder.total >= 0) {
            boolean isSlip = receiptType == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP;
            DBCompany company = DBCompany.currentCompany();
            boolean supportsTips = company != null && company.tipsEnabled;
            int splitCheckNumber = dbOrder.getCheckSplitCount();
            List<Double> splitTotals = dbOrder.getSplitTotals(splitCheckNumber);
            // Same fallback as elsewhere: a print index past the split totals uses the first
            // check.
            int printIndex = mSettings.getPrintIndex() < splitTotals.size()? mSettings.getPrintIndex() : 0;

            String paymentDescription = "";

            // Headers appear only when the check is split or a slip belongs to an order with
            // several slip payments.
            if (splitCheckNumber > 1 || (isSlip && dbOrder.getPaymentsWithCreditCardSlips().size() > 1)) {
                if (splitCheckNumber > 1) {
                    paymentDescription += String.format("<b> Split by %s </b><br/><br/>", splitCheckNumber);
                }
                if (isSlip) {
                    int paymentsWithSlipsCount = dbOrder.getPaymentsWithCreditCardSlips().size();
                    paymentDescription += String.format("<b> Payment %s of %s </b><br/>", mSettings.getPrintIndex() + 1, paymentsWithSlipsCount);
                } else {
                    paymentDescription += String.format("<b> Check %s of %s </b><br/><br/><br/>", printIndex + 1, splitCheckNumber);
                    // The balance due is the split total of the selected check, rounded to cents
                    // before formatting.
                    paymentDescription += String.format(" BALANCE DUE: &nbsp; %s<br/><br/>", Money.formatCurrency(Money.roundToCents(splitTotals.get(printIndex))));
                }
            }

            // Slips return just the header lines, without the html wrapper or tip lines.
            if (isSlip) {
                return paymentDescription;
            }

            // Blank tip and grand total lines and the tip guide are added only when the current
            // company has tips enabled.
            if (supportsTips) {
                paymentDescription += "&nbsp;&nbsp;&nbsp; TIP AMOUNT: &nbsp; ________________ <br/><br/>";
                paymentDescription += "&nbsp;&nbsp; GRAND TOTAL: &nbsp; ________________ <br/><br/>";

                // The guide is based on one check's share of the pre-tax subtotal, e.g. 60.00
                // split by 2 gives 30.00, so 15% = 4.50, 18% = 5.40, 20% = 6.00; %% in the format
                // yields a literal percent sign.
                double subtotal = dbOrder.subtotalExclTax / splitCheckNumber;
                String tipGuide = String.format("<br/> Tip Guide <br/> 15%% = %s &nbsp;&nbsp; 18%% = %s &nbsp;&nbsp; 20%% = %s <br/><br/>",
                    Money.formatCurrency(Money.roundToCents(subtotal * 0.15)),
                    Money.formatCurrency(Money.roundToCents(subtotal * 0.18)),
                    Money.formatCurrency(Money.roundToCents(subtotal * 0.2)));
                paymentDescription += tipGuide;
            }

            return "<html><body>" + paymentDescription + "</html></body>";
        }

        return "";
    }

    /**
     * getItem and getItemId return placeholders; display relies only on getCount and getView.
     */
    protected class TaxesAdapter extends BaseAdapter {

        private List<DBOrderTax> mItems;

        public TaxesAdapter(List<DBOrderTax> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;

            // Recycled rows keep their ViewHolder in the tag, so only fresh rows are inflated and
            // looked up.
            if (convertView == null) {
                v = inflateViews(parent);
            } else {
                v = convertView;
            }

            holder = (ViewHolder) v.getTag();

            final DBOrderTax tax = mItems.get(position);
            String title = tax.name;
            // Rows with an id get the rate in the title: a percentage rate rounded to three places
            // by Money.round followed by %, or a fixed rate formatted as currency; rows without an
            // id show only the name.
            if (tax.getId() != null) {
                title = tax.isTaxPercentage ?  String.format("%s @ %s%%", tax.name, Money.round(tax.rate, 3)) :
                        String.format("%s @ %s", tax.name, Money.formatCurrency(tax.rate));
            }

            holder.titleTextView.setText(title);
            holder.valueTextView.setText(Money.formatCurrency(tax.amount));

            return v;
        }

        private class ViewHolder {
            public TextView titleTextView;
            public TextView valueTextView;
        }

        private View inflateViews(ViewGroup parent) {
            Context context = parent.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(mPaymentInfoItemResId, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.titleTextView = v.findViewById(R.id.titleTextView);
            holder.valueTextView = v.findViewById(R.id.textViewItemValue);
            v.setTag(holder);

            return v;
        }
    }

    /**
     * Lists each visible payment with a caption, method name, optional details and the amount
     * actually taken.
     */
    private class PaymentsAdapter extends BaseAdapter {

        private List<DBPayment> mItems;

        public PaymentsAdapter(List<DBPayment> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;

            if (convertView == null) {
                v = inflateViews(parent);
            } else {
                v = convertView;
            }

            holder = (ViewHolder) v.getTag();

            final DBPayment item = mItems.get(position);
            // The shown amount includes any overpayment, e.g. 18.50 paid plus 1.50 over gives
            // 20.00.
            double paymentAmount = Money.roundToCents(item.paymentAmount + item.overPaymentAmount);

            // Refunded payments get the refunded caption; every other status uses the paid
            // caption.
            String caption = LocalizationManager.getString(item.paymentStatusId.intValue() == DBPayment.PaymentStatus.REFUNDED.id ?
                    R.string.receipt_amount_refunded_via : R.string.receipt_amount_paid_via);

            // Detail lines become <br/> tags because the title is rendered with Html.fromHtml.
            String paymentDetails = item.getPaymentDetails().replace("\n", "<br/>");
            String paymentMethodName = item.paymentDescription;
            // The stored payment description wins over the method name when it is not empty.
            String paymentInfo = String.format("%s %s", caption, TextUtils.isEmpty(paymentMethodName) ? item.getMethodName() : paymentMethodName);

            if (!TextUtils.isEmpty(paymentDetails)) {
                paymentInfo = String.format("%s<br/><small>%s</small>", paymentInfo, paymentDetails);
            }

            holder.titleTextView.setText(Html.fromHtml(paymentInfo));
            holder.valueTextView.setText(Money.formatCurrency(paymentAmount));

            // Credit card provider 30 combined with the outside payment method
            boolean isOutsidePayment = Objects.equals(item.creditCardProviderId, 30)
                    && Objects.equals(item.paymentMethodId, PaymentMethod.Type.OutsidePayment.getId());

            // INVISIBLE rather than GONE keeps the value column's space, so a zero amount is
            // blanked without shifting the title.
            holder.valueTextView.setVisibility(paymentAmount != 0 || isOutsidePayment ? VISIBLE : INVISIBLE);

            return v;
        }

        private class ViewHolder {
            public TextView titleTextView;
            public TextView valueTextView;
        }

        private View inflateViews(ViewGroup parent) {
            Context context = parent.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(mPaymentInfoItemResId, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.titleTextView = v.findViewById(R.id.titleTextView);
            holder.valueTextView = v.findViewById(R.id.textViewItemValue);
            v.setTag(holder);

            return v;
        }
    }

    /**
     * Lists each tip with the employee's full name and the tip amount.
     */
    protected class TipsAdapter extends BaseAdapter {

        private List<DBTip> mItems;

        public TipsAdapter(List<DBTip> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;

            if (convertView == null) {
                v = inflateViews(parent);
            } else {
                v = convertView;
            }

            holder = (ViewHolder) v.getTag();

            double tipAmount = 0;
            String name = "";
            DBTip item = mItems.get(position);

            // A null tip, or one with no employee, shows an empty name; a null tip also shows an
            // amount of 0.
            if (item != null) {
                tipAmount = item.amount;
                DBEmployee employee = item.getEmployee();
                if (employee != null) {
                    name = employee.fullName;
                }
            }

            holder.titleTextView.setText(name);
            holder.valueTextView.setText(Money.formatCurrency(tipAmount));

            return v;
        }

        private class ViewHolder {
            public TextView titleTextView;
            public TextView valueTextView;
        }

        private View inflateViews(ViewGroup parent) {
            Context context = parent.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(mPaymentInfoItemResId, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.titleTextView = v.findViewById(R.id.titleTextView);
            holder.valueTextView = v.findViewById(R.id.textViewItemValue);
            v.setTag(holder);

            return v;
        }
    }

    /**
     * Builds the lower area: order number, receipt text with payment description and slips,
     * company footer text, signature, barcode, receipt type and tee-sheet details.
     */
    private void updateBottomInfo(DBOrder dbOrder) {
        final DBCompany company = DBCompany.currentCompany();
        // Layouts without a bottom area skip all of this; the company is needed for footer text,
        // signature rules and the gift card provider.
        if (company == null || dbOrder == null || mBottomLayout == null) {
            return;
        }

        ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();
        boolean isPrintMode = ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());

        String orderCode = String.valueOf(dbOrder.getOrderId());

        // Replaces any text in the order number view with the order id between asterisks, e.g.
        // order 1042 gives "* 1042 *".
        mOrderNumberTextView.setText(String.format("* %s *", orderCode));

        String receiptText = "";

        // Check prints carry the payment description HTML at the start of the receipt text.
        if (mSettings.getRenderMode() == ReceiptSettings.RenderMode.CHECK_PRINT) {
            receiptText += getPaymentDescriptionHtmlForOrder(dbOrder);
        }

        receiptText += getCreditCardSlipsHtmlForOrder(dbOrder);

        // The company's receipt text is appended only in print modes, wrapped in line breaks.
        if (company.receiptText != null && isPrintMode) {
            receiptText += "<br/>" + company.receiptText + "<br/>";
        }

        final Bitmap signatureBitmap = getSignature(dbOrder);
        // Receipt text that already holds the signature placeholder gets the image inline from the
        // ImageGetter below, so the separate signature view is not used.
        final boolean isSignatureCaptured = receiptText.contains(TransactionReceiptData.SIGNATURE_PLACEHOLDER);
        final boolean isSignatureLineInText = receiptText.contains(TransactionReceiptData.SIGNATURE_LINE_SYMBOLS);
        final boolean isSignatureLineRequired = company.enableCreditCardSignature
                && mSettings.getRenderMode() == ReceiptSettings.RenderMode.RECEIPT_PRINT && receiptType.isSignatureLineRequired();

        // The signature view and line show when a bitmap was decoded, or when a line is required,
        // the order has signature-based payments and the text lacks its own line; this method only
        // ever makes these views visible and never hides them.
        if ((signatureBitmap != null || (!isSignatureLineInText && isSignatureLineRequired && dbOrder.hasSignatureBasedPayments()))
                && !isSignatureCaptured) {
            mSignatureImageView.setVisibility(VISIBLE);
            if (signatureBitmap != null) {
                mSignatureImageView.setImageBitmap(signatureBitmap);
            }
            mSignatureText.setVisibility(VISIBLE);
            mSignatureText.setText(String.format(".......................................\n%s", DBCompany.getSignatureLineText()));
        }

        // Image tags whose source starts with the signature placeholder are drawn with the decoded
        // signature at its intrinsic size; any other image source gets null.
        Spanned receiptTextSpannedObj = Html.fromHtml(receiptText, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                if (signatureBitmap != null && source.startsWith(TransactionReceiptData.SIGNATURE_PLACEHOLDER)) {
                    Drawable d = new BitmapDrawable(getResources(), signatureBitmap);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    return d;
                }

                return null;
            }
        }, null);

        // toString keeps only the plain text, and literal backslash-n sequences in it are turned
        // into real line breaks.
        String convertedText = receiptTextSpannedObj.toString().replace("\\n", "\n");
        mReceiptTextTextView.setText(convertedText);

        if (isPrintMode) {
            // Gift card slips with the built-in provider encode the gift card code; all other
            // cases, and a null code, fall back to the order id.
            String barcodeKey = receiptType == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP
                    && company.getGiftCardProvider() == DBCompany.GiftCardProvider.BuiltIn
                    ? mSettings.getGiftCardCode() : null;

            final Bitmap barcode = ReceiptPrinting.createBarcodeBitmap(barcodeKey != null ? barcodeKey : orderCode,
                    mSettings.getBarcodeState());
            // When no barcode bitmap is produced the image view keeps whatever it showed before.
            if (barcode != null) {
                mBarcodeImageView.setImageBitmap(barcode);
            }
        }

        // The receipt type name is always written; updateItemsVisibility decides whether it shows.
        mReceiptTypeTextView.setText(receiptType.toString());

        final TeeSheetCheckIn teeSheetInfo = dbOrder.getCustomAttributes().teeSheetCheckinInfo;

        // Tee-sheet text is filled only when the order carries check-in info; visibility of the
        // container depends on the starter copy type.
        if (teeSheetInfo != null) {
            final int playersCount = teeSheetInfo.customers.size();
            final String teeTime = LocalizationManager.formatDate(teeSheetInfo.teeTime, DateUtils.FORMAT_SHOW_TIME);
            final String startingTee = teeSheetInfo.startingTee != null ? teeSheetInfo.startingTee : "";
            mTeeSheetCourseInfoTextView.setText(String.format("%s - Tee #%s", teeSheetInfo.courseName, startingTee));
            mTeeSheetTeeTimeTextView.setText(teeTime);
            // The plural suffix is added only above one player, e.g. 1 gives "1 player" and 3
            // gives "3 players".
            mTeeSheetPlayersInfoTextView.setText(String.format("%s player%s", playersCount, playersCount > 1 ? "s" : ""));

            if (playersCount > 0) {
                // The captain is the first non-null customer with a positive customer id; when
                // none matches, the captain text is left unchanged.
                final TeeSheetCustomer teeSheetCaptain = ListHelper.firstOrDefault(teeSheetInfo.customers, new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
                    @Override
                    public Boolean getItem(TeeSheetCustomer item) {
                        return item != null && item.customerId > 0;
                    }
                });

                if (teeSheetCaptain != null) {
                    final String captainName = String.format("%s %s", teeSheetCaptain.firstName, teeSheetCaptain.lastName);
                    mTeeSheetCaptainNameTextView.setText(captainName);
                }
            }
        }
    }

    // endregion

    public static class OrderFooterInfo {

        /**
         * Holds the amounts the footer shows, so callers can change them after create and before
         * fillWithOrderFooterInfo.
         */
        public final DBOrder order;

        // Edit these fields to customize orders
        public double subTotal;
        public double discount;
        public double serviceFee;
        public String serviceFeeName;
        public double serviceDiscount;
        public String serviceDiscountName;
        public double tips;
        public double total;
        public double tax;
        public double fee;

        // region Initialization

        private OrderFooterInfo(DBOrder order) {
            this.order = order;
        }

        /**
         * The only way to build one, since the constructor is private; the fields start from the
         * order's own values.
         */
        public static OrderFooterInfo create(DBOrder order) {
            OrderFooterInfo info = new OrderFooterInfo(order);
            info.fillWithOrder(order);

            return info;
        }

        // endregion

        // region Configuration

        protected void fillWithOrder(DBOrder order) {
            // Tax and fee start at 0, so the tax list gets its generic row only when the order has
            // no non-deleted taxes unless a caller sets them; the service fee is labeled "SVC".
            this.serviceFee = order.getServiceFee();
            this.serviceFeeName = "SVC";
            this.subTotal = order.subtotalExclTax;
            this.discount = order.discount;
            this.fee = 0.0;
            this.tax = 0.0;
            this.tips = order.tips;
            // The total adds the service fee to the order's charge total through Money.add.
            this.total = Money.add(order.getChargeTotal(), this.serviceFee);
        }

        // endregion
    }
}
