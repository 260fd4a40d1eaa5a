/*
 * Builds a snapshot of an order for the customer-facing display and carries it across as JSON. The
 * order constructor reads a DBOrder once: it turns items, totals, discounts and the customer into
 * display objects, folds any CDP total into tax, and collects current ads and related products
 * that the order does not already hold. toJson writes every field into a JSONObject, storing
 * nested structures as Gson-produced JSON text. The JSONObject constructor reads that text back
 * with the same Gson instance, so the tip adapters act in both directions. Setters let the
 * register change payment, tip, message, state and waiver data between sends.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to display order info on a 2nd monitor
 */
public class OrderInfo implements Serializable {

    public static final String CUSTOMER_DISPLAY_ORDER_INFO_KEY = "CUSTOMER_DISPLAY_ORDER_INFO_KEY";
    public static final String CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE = "CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE";

    /**
     * Private keys of the object written by toJson and read by the JSONObject constructor;
     * renaming one breaks the round trip unless both sides change together.
     */
    private static final String ORDER_ID_KEY = "ORDER_ID_KEY";
    private static final String CUSTOMER_INFO_KEY = "CUSTOMER_INFO_KEY";
    private static final String ITEMS_KEY = "ITEMS_KEY";
    private static final String TOTALS_KEY = "TOTALS_KEY";
    private static final String DISCOUNTS_KEY = "DISCOUNTS_KEY";
    private static final String APPLIED_LOYALTY_DISCOUNTS_KEY = "APPLIED_LOYALTY_DISCOUNTS_KEY";
    private static final String TIPS_INFO_KEY = "TIPS_INFO_KEY";
    private static final String STATE_KEY = "STATE_KEY";
    private static final String TOTAL_KEY = "TOTAL_KEY";
    private static final String TIPS_AMOUNT_KEY = "TIPS_AMOUNT_KEY";
    private static final String ORDER_TIPS_AMOUNT_KEY = "ORDER_TIPS_AMOUNT_KEY";
    private static final String CUSTOMER_TOTAL_KEY = "CUSTOMER_TOTAL_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static final String PAYMENT_METHOD_KEY = "PAYMENT_METHOD_KEY";
    private static final String BALANCE_DUE_KEY = "BALANCE_DUE_KEY";
    private static final String AUTO_PRINT_RECEIPT_KEY = "AUTO_PRINT_RECEIPT_KEY";
    private static final String SKIP_RECEIPT_KEY = "SKIP_RECEIPT_KEY";
    private static final String FINALIZED_KEY = "FINALIZED_KEY";
    private static final String ITEMS_COUNT_KEY = "ITEMS_COUNT_KEY";
    private static final String DISCOUNTED_PAYMENT_METHODS_KEY = "DISCOUNTED_PAYMENT_METHODS_KEY";
    private static final String RELATED_PRODUCTS_INFO_KEY = "RELATED_PRODUCTS_INFO_KEY";
    private static final String ADS_INFO_KEY = "ADS_INFO_KEY";
    private static final String WAIVER_INFO_KEY = "WAIVER_INFO_KEY";

    private String mOrderId;
    private CustomerInfo mCustomerInfo;
    private List<ItemInfo> mItemsInfo;
    private List<TotalInfo> mTotalsInfo;
    private List<DiscountInfo> mDiscountsInfo;
    private List<Integer> mAppliedLoyaltyDiscounts;
    private List<PaymentMethodInfo> mDiscountedPaymentMethods;
    private CustomerDisplayServer.State mRegisterState;
    private TipsInfo mTipsInfo;
    /**
     * Set from the order as its total plus the CDP value, so the display total already includes
     * the fee.
     */
    private double mTotal;
    /**
     * Tip entered at payment, set only through the setter or the JSON; the order constructor
     * leaves it 0.
     */
    private double mPaymentTipAmount;
    private double mOrderTipAmount;
    private double mCustomerTotal;
    private double mBalanceDue;
    private String mMessage;
    private String mPaymentMethod;
    private boolean mAutoPrintReceipt;
    private boolean mSkipReceipt;
    private boolean mIsFinalized;
    private int mItemsCount;
    private List<RelatedProductInfo> mRelatedProductsInfo;
    private List<AdInfo> mAdsInfo;
    private WaiverInfo mWaiverInfo;

    /**
     * One Gson with the tip adapters, used by both toJson and the JSON constructor; every
     * constructor must run this() first so it is not null.
     */
    private Gson mGson;

    public OrderInfo() {
        final GsonBuilder builder = new GsonBuilder();
        // Required for correct serialization of DBTipSettings and DBTip.Level models
        builder.registerTypeAdapter(DBTipSettings.class, new TipsInfo.TipsSettingsAdapter());
        builder.registerTypeAdapter(new TypeToken<ArrayList<DBTip.Level>>(){}.getType(), new TipsInfo.TipsLevelsAdapter());

        mGson = builder.create();
    }

    /**
     * Reads the order once; the result is not refreshed when the order changes later.
     */
    public OrderInfo(DBOrder order, CustomerDisplayServer.State state) {
        this();

        DBCustomer customer = order.getCustomer();
        CustomerInfo customerInfo = null;
        List<ItemInfo> itemsInfo = new ArrayList<>();
        List<TotalInfo> totalsInfo = new ArrayList<>();
        List<DiscountInfo> discountsInfo = new ArrayList<>();
        List<Integer> appliedLoyaltyDiscounts = new ArrayList<>();

        mOrderId = order.mobileId.toString();
        // These two lists are created before the item loop because addItemRelatedProducts and
        // addItemCategoryAds append to them.
        mRelatedProductsInfo = new ArrayList<>();
        mAdsInfo = new ArrayList<>();

        // One preview-mode settings object is shared by every ItemInfo.
        ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PREVIEW);
        for(DBOrderItem orderItem : order.getItems()) {
            itemsInfo.add(new ItemInfo(orderItem, receiptSettings));
            addItemRelatedProducts(orderItem);
            addItemCategoryAds(orderItem);
        }

        // Current uncategorized ads are appended after the per-item category ads, without the
        // duplicate check those get.
        List<DBAdvertisements> ads = getCurrentAdvertisements(DBCategory.getUncategorizedAds());

        mAdsInfo.addAll(ListHelper.select(ads, new ListHelper.ItemDelegate<DBAdvertisements, AdInfo>() {
            @Override
            public AdInfo getItem(DBAdvertisements item) {
                return new AdInfo(item);
            }
        }));

        // tax sums every TAX and CDP value, while cdp keeps only the last CDP value, which is
        // later added to the totals.
        double tax = 0;
        double cdp = 0;
        TotalInfo taxInfo = null;

        // TOTAL rows are skipped and CDP rows never get their own row. For example, TAX 1.20 and
        // CDP 0.30 give one tax row showing the formatted 1.50.
        for(DBOrder.OrderTotal totalObject : order.getOrderTotals()) {
            DBOrder.OrderTotal.Type totalType = totalObject.getType();
            if (totalType == DBOrder.OrderTotal.Type.TOTAL) {
                continue;
            } else if (totalType == DBOrder.OrderTotal.Type.CDP) {
                cdp = totalObject.getValue();
                // Tax and CDP should be displayed as one total on the 2nd screen
                tax = Money.add(tax, cdp);
                continue;
            }

            TotalInfo totalInfo = new TotalInfo(totalObject);
            if (totalType == DBOrder.OrderTotal.Type.TAX) {
                tax = Money.add(tax, totalObject.getValue());
                // With several TAX rows, only the last one shows the combined sum; the earlier
                // ones keep their own values.
                taxInfo = totalInfo;
            }
            totalsInfo.add(totalInfo);
        }

        // If tax is found, append the tax value with fee (if found)
        if (taxInfo != null) {
            // With no TAX row, the CDP amount appears in no row, but it still reaches mTotal and
            // mCustomerTotal.
            taxInfo.setValue(Money.formatCurrency(tax));
        }

        DBOrder.OrderCustomerInfo orderCustomerInfo = order.getCustomerInfo();

        // A valid customer record wins. Otherwise the order's own customer info is used only if it
        // has a cell phone. With neither, mCustomerInfo stays null.
        if (DBCustomer.isValidCustomer(customer)) {
            customerInfo = new CustomerInfo(customer, orderCustomerInfo);
        } else if (orderCustomerInfo != null && !TextUtils.isEmpty(orderCustomerInfo.cellPhone)) {
            customerInfo = new CustomerInfo(orderCustomerInfo);
        }

        for(DBOrderItem discountItem : order.getDiscountItems()) {
            discountsInfo.add(new DiscountInfo(discountItem));
        }

        // Outside point-based loyalty, the list stays empty rather than null.
        if (DBLoyaltyProgram.isPointBasedDiscount()) {
            List<DBDiscount> appliedDiscounts = order.getAppliedLoyaltyDiscounts();
            appliedLoyaltyDiscounts = ListHelper.select(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
                @Override
                public Integer getItem(DBDiscount item) {
                    return item.id;
                }
            });
        }

        mCustomerInfo = customerInfo;
        mItemsInfo = itemsInfo;
        mTotalsInfo = totalsInfo;
        mDiscountsInfo = discountsInfo;
        mAppliedLoyaltyDiscounts = appliedLoyaltyDiscounts;
        mRegisterState = state;
        // For example, a customer total of 10.00 and a CDP of 0.30 give 10.30; mTotal is built the
        // same way.
        mCustomerTotal = Money.add(order.getCustomerTotal(), cdp);
        mTotal = Money.add(order.getTotal(), cdp);
        mOrderTipAmount = order.getTipAmount();
        // Both receipt flags are read from Settings when the snapshot is built, so the display
        // gets the register's values at that moment.
        mAutoPrintReceipt = Settings.getBool("autoPrintReceipt", false);
        mSkipReceipt = Settings.getBool(Settings.SKIP_RECEIPT_SCREEN, false);
        mIsFinalized = order.isFinalized();
        mItemsCount = order.getItemsAbsCount();
    }

    /**
     * Passes each ad's isActualForThisMoment result to ListHelper.filter as the keep test.
     */
    private List<DBAdvertisements> getCurrentAdvertisements(List<DBAdvertisements> ads) {
        return ListHelper.filter(ads, new ListHelper.ItemDelegate<DBAdvertisements, Boolean>() {
            @Override
            public Boolean getItem(DBAdvertisements item) {
                return item.isActualForThisMoment();
            }
        });
    }

    /**
     * Rebuilds a snapshot from toJson output. A null object leaves only the SALE state set, with
     * the lists and strings null and the numbers 0.
     */
    public OrderInfo(JSONObject jsonObject) {
        this();

        mRegisterState = CustomerDisplayServer.State.SALE;

        if (jsonObject == null) {
            return;
        }

        // Without this check, a missing key would reach Gson as an empty string.
        if (jsonObject.has(CUSTOMER_INFO_KEY)) {
            mCustomerInfo = mGson.fromJson(jsonObject.optString(CUSTOMER_INFO_KEY), CustomerInfo.class);
        }
        Type itemsType = new TypeToken<List<ItemInfo>>() {}.getType();
        Type totalsType = new TypeToken<List<TotalInfo>>() {}.getType();
        Type discountsType = new TypeToken<List<DiscountInfo>>() {}.getType();
        Type appliedLoyaltyDiscountsType = new TypeToken<List<Integer>>() {}.getType();
        Type discountedPaymentMethodsType = new TypeToken<List<PaymentMethodInfo>>() {}.getType();

        // A missing key makes optString return an empty string, and Gson turns that into null; the
        // list getters replace null with an empty list.
        mItemsInfo = mGson.fromJson(jsonObject.optString(ITEMS_KEY), itemsType);
        mTotalsInfo = mGson.fromJson(jsonObject.optString(TOTALS_KEY), totalsType);
        mDiscountsInfo = mGson.fromJson(jsonObject.optString(DISCOUNTS_KEY), discountsType);
        mAppliedLoyaltyDiscounts = mGson.fromJson(jsonObject.optString(APPLIED_LOYALTY_DISCOUNTS_KEY), appliedLoyaltyDiscountsType);
        mDiscountedPaymentMethods = mGson.fromJson(jsonObject.optString(DISCOUNTED_PAYMENT_METHODS_KEY), discountedPaymentMethodsType);
        // A missing state key reads as 0 and goes to stateFromId.
        mRegisterState = CustomerDisplayServer.State.stateFromId(jsonObject.optInt(STATE_KEY));
        mOrderId = jsonObject.optString(ORDER_ID_KEY);
        // org.json's optDouble gives NaN, not 0, for a missing key, so these amounts become NaN if
        // absent.
        mTotal = jsonObject.optDouble(TOTAL_KEY);
        mPaymentTipAmount = jsonObject.optDouble(TIPS_AMOUNT_KEY);
        mOrderTipAmount = jsonObject.optDouble(ORDER_TIPS_AMOUNT_KEY);
        mCustomerTotal = jsonObject.optDouble(CUSTOMER_TOTAL_KEY);
        mMessage = jsonObject.optString(MESSAGE_KEY);
        mPaymentMethod = jsonObject.optString(PAYMENT_METHOD_KEY);
        mBalanceDue = jsonObject.optDouble(BALANCE_DUE_KEY);
        mAutoPrintReceipt = jsonObject.optBoolean(AUTO_PRINT_RECEIPT_KEY);
        mSkipReceipt = jsonObject.optBoolean(SKIP_RECEIPT_KEY);
        mIsFinalized = jsonObject.optBoolean(FINALIZED_KEY);
        mItemsCount = jsonObject.optInt(ITEMS_COUNT_KEY);

        // Tips info has no presence check, so a missing key leaves it null.
        mTipsInfo = mGson.fromJson(jsonObject.optString(TIPS_INFO_KEY), TipsInfo.class);

        // When the key is absent, this list and the ads list stay null; their getters do not
        // replace null.
        if (jsonObject.has(RELATED_PRODUCTS_INFO_KEY)) {
            Type relatedProductsType = new TypeToken<List<RelatedProductInfo>>() {}.getType();
            mRelatedProductsInfo = mGson.fromJson(jsonObject.optString(RELATED_PRODUCTS_INFO_KEY), relatedProductsType);
        }

        if (jsonObject.has(ADS_INFO_KEY)) {
            Type adsType = new TypeToken<List<AdInfo>>() {}.getType();
            mAdsInfo = mGson.fromJson(jsonObject.optString(ADS_INFO_KEY), adsType);
        }

        if (jsonObject.has(WAIVER_INFO_KEY)) {
            mWaiverInfo = mGson.fromJson(jsonObject.optString(WAIVER_INFO_KEY), WaiverInfo.class);
        }
    }

    public void setCustomerInfo(CustomerInfo customerInfo) {
        mCustomerInfo = customerInfo;
    }

    /**
     * Adds the item's ads that are current and whose SKU is not already in the item's order. An
     * item with no order adds no ads.
     */
    private void addItemCategoryAds(DBOrderItem item) {
        List<DBAdvertisements> ads = item.getAds();
        if (ads == null) {
            return;
        }

        for(DBAdvertisements ad : ads) {
            if (!ad.isActualForThisMoment()) {
                continue;
            }
            if (item.getOrder() != null && !orderContainsProductSku(item.getOrder(), ad.sku)) {
                AdInfo adInfo = new AdInfo(ad);
                // Duplicates are judged by AdInfo.equals, so the same ad reached through several
                // items is listed once.
                if (!mAdsInfo.contains(adInfo)) {
                    mAdsInfo.add(adInfo);
                }
            }
        }
    }

    /**
     * Finds non-deleted related-product rows whose productId1 is this item's product, and offers
     * each productId2 that the order does not yet contain.
     */
    private void addItemRelatedProducts(DBOrderItem item) {
        DBProductService productService = item.getProductService();
        if (productService == null) {
            return;
        }

        List<DBRelatedProduct> relatedProducts = new Select()
                .from(DBRelatedProduct.class)
                .where("isDeleted = 0")
                .and("productId1 = ?", productService.id)
                .execute();

        for (DBRelatedProduct relatedProduct : relatedProducts) {
            // If the item's order is null, every related product is skipped.
            if (item.getOrder() != null && !orderContainsProduct(item.getOrder(), relatedProduct.productId2)) {
                DBProductService relatedProductService = SyncableEntity.findById(DBProductService.class, relatedProduct.productId2);
                // A related product that does not resolve to a local product is dropped.
                if (relatedProductService == null) {
                    continue;
                }

                // Fills in a missing image from the product, preferring the e-commerce image over
                // the regular one and converting it to the large URL form. This only changes the
                // in-memory row.
                if (TextUtils.isEmpty(relatedProduct.imageUrl)) {
                    String imageUrl = TextUtils.isEmpty(relatedProductService.ecommerceImageUrl) ? relatedProductService.imageUrl : relatedProductService.ecommerceImageUrl;
                    relatedProduct.imageUrl = LocalizationManager.convertToLargeImageUrl(imageUrl);
                }

                // A missing price falls back to the product's own price before RelatedProductInfo
                // formats it.
                if (relatedProduct.price == null) {
                    relatedProduct.price = relatedProductService.price;
                }
                RelatedProductInfo relatedProductInfo = new RelatedProductInfo(relatedProduct);
                relatedProductInfo.setProductTitle(relatedProductService.name);

                // Deduplicated by product id through RelatedProductInfo.equals, so a product
                // related to two items appears once.
                if (!mRelatedProductsInfo.contains(relatedProductInfo)) {
                    mRelatedProductsInfo.add(relatedProductInfo);
                }
            }
        }
    }

    /**
     * Compares the boxed productId by value; items with a null productId never match.
     */
    private boolean orderContainsProduct(DBOrder order, int newProductId) {
        for(DBOrderItem orderItem : order.getItems()) {
            if (orderItem.productId != null && orderItem.productId.equals(newProductId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by SKU; items with a null SKU never match, and a null ad SKU matches nothing.
     */
    private boolean orderContainsProductSku(DBOrder order, String newProductSku) {
        for(DBOrderItem orderItem : order.getItems()) {
            if (orderItem.sku != null && orderItem.sku.equals(newProductSku)) {
                return true;
            }
        }
        return false;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public double getBalanceDue() {
        return mBalanceDue;
    }

    public void setBalanceDue(double balanceDue) {
        mBalanceDue = balanceDue;
    }

    public List<RelatedProductInfo> getRelatedProductsInfo() {
        return mRelatedProductsInfo;
    }

    public List<AdInfo> getAdsInfo() {
        return mAdsInfo;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public CustomerDisplayServer.State getRegisterState() {
        return mRegisterState;
    }

    public void setRegisterState(CustomerDisplayServer.State registerState) {
        mRegisterState = registerState;
    }

    public TipsInfo getTipsInfo() {
        return mTipsInfo;
    }

    public void setTipsInfo(TipsInfo tipsInfo) {
        mTipsInfo = tipsInfo;
    }

    public WaiverInfo getWaiverInfo() {
        return mWaiverInfo;
    }

    public void setWaiverInfo(WaiverInfo waiverInfo) {
        mWaiverInfo = waiverInfo;
    }

    public double getOrderTipAmount() {
        return mOrderTipAmount;
    }

    public double getPaymentTipAmount() {
        return mPaymentTipAmount;
    }

    public void setPaymentTipAmount(double tipsAmount) {
        mPaymentTipAmount = tipsAmount;
    }

    public double getCustomerTotal() {
        return mCustomerTotal;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public CustomerInfo getCustomerInfo() {
        return mCustomerInfo;
    }

    /**
     * This and the next three getters create an empty list on first access, so toJson writes "[]"
     * instead of null for them.
     */
    public List<ItemInfo> getItemsInfo() {
        if (mItemsInfo == null) {
            mItemsInfo = new ArrayList<>();
        }
        return mItemsInfo;
    }

    public List<TotalInfo> getTotalsInfo() {
        if (mTotalsInfo == null) {
            mTotalsInfo = new ArrayList<>();
        }
        return mTotalsInfo;
    }

    public List<DiscountInfo> getDiscountsInfo() {
        if (mDiscountsInfo == null) {
            mDiscountsInfo = new ArrayList<>();
        }
        return mDiscountsInfo;
    }

    public List<Integer> getAppliedLoyaltyDiscounts() {
        if (mAppliedLoyaltyDiscounts == null) {
            mAppliedLoyaltyDiscounts = new ArrayList<>();
        }
        return mAppliedLoyaltyDiscounts;
    }

    /**
     * An empty list is stored as null, so the getter returns either null or a non-empty list.
     */
    public void setDiscountedPaymentMethods(List<PaymentMethodInfo> paymentMethods) {
        if (paymentMethods == null || paymentMethods.isEmpty()) {
            mDiscountedPaymentMethods = null;
        } else {
            mDiscountedPaymentMethods = paymentMethods;
        }
    }

    public List<PaymentMethodInfo> getDiscountedPaymentMethods() {
        return mDiscountedPaymentMethods;
    }

    public double getTotal() {
        return mTotal;
    }

    public void setTotal(double total) {
        mTotal = total;
    }

    public boolean isAutoPrintReceiptEnabled() {
        return mAutoPrintReceipt;
    }

    public boolean isSkipReceiptEnabled() {
        return mSkipReceipt;
    }

    public boolean isIsFinalized() {
        return mIsFinalized;
    }

    public int getItemsCount() {
        return mItemsCount;
    }

    /**
     * Nested objects are written as JSON strings inside the object, which is what the JSON
     * constructor's optString-then-Gson reading expects.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Gson writes a null value as the text "null", so the key is still present, and the reader
        // turns it back into null.
        String customerInfoJson = mGson.toJson(getCustomerInfo());
        String tipInfoJson = mGson.toJson(getTipsInfo());
        JsonElement itemsInfoJson = mGson.toJsonTree(getItemsInfo());
        JsonElement totalsInfoJson = mGson.toJsonTree(getTotalsInfo());
        JsonElement discountsInfoJson = mGson.toJsonTree(getDiscountsInfo());
        JsonElement loyaltyDiscountsInfoJson = mGson.toJsonTree(getAppliedLoyaltyDiscounts());
        JsonElement relatedProductsJson = mGson.toJsonTree(getRelatedProductsInfo());
        JsonElement adsJson = mGson.toJsonTree(getAdsInfo());
        JsonElement discountedPaymentMethodsJson = mGson.toJsonTree(getDiscountedPaymentMethods());
        JsonElement waiverInfoJson = mGson.toJsonTree(getWaiverInfo());

        try {
            json.putOpt(ORDER_ID_KEY, mOrderId);
            json.putOpt(CUSTOMER_INFO_KEY, customerInfoJson);
            json.putOpt(ITEMS_KEY, itemsInfoJson.toString());
            json.putOpt(TOTALS_KEY, totalsInfoJson.toString());
            json.put(DISCOUNTS_KEY, discountsInfoJson.toString());
            json.put(APPLIED_LOYALTY_DISCOUNTS_KEY, loyaltyDiscountsInfoJson.toString());
            json.putOpt(TIPS_INFO_KEY, tipInfoJson);
            // Uses the numeric state id, which the reader maps back through stateFromId.
            json.put(STATE_KEY, getRegisterState().getId());
            // org.json rejects NaN or infinite doubles here by throwing JSONException. The catch
            // then returns an object with only the keys added before the failure.
            json.put(TOTAL_KEY, mTotal);
            json.put(TIPS_AMOUNT_KEY, mPaymentTipAmount);
            json.put(ORDER_TIPS_AMOUNT_KEY, mOrderTipAmount);
            json.put(CUSTOMER_TOTAL_KEY, mCustomerTotal);
            json.putOpt(MESSAGE_KEY, mMessage);
            json.putOpt(PAYMENT_METHOD_KEY, mPaymentMethod);
            json.putOpt(BALANCE_DUE_KEY, mBalanceDue);
            json.put(AUTO_PRINT_RECEIPT_KEY, mAutoPrintReceipt);
            json.put(SKIP_RECEIPT_KEY, mSkipReceipt);
            json.put(FINALIZED_KEY, mIsFinalized);
            json.put(ITEMS_COUNT_KEY, mItemsCount);
            // Stored as the Gson element itself, not a string; the reader's optString gets its
            // JSON text through toString.
            json.put(DISCOUNTED_PAYMENT_METHODS_KEY, discountedPaymentMethodsJson);
            json.put(RELATED_PRODUCTS_INFO_KEY, relatedProductsJson.toString());
            json.put(ADS_INFO_KEY, adsJson.toString());
            json.putOpt(WAIVER_INFO_KEY, waiverInfoJson.toString());
        } catch (JSONException e) {
            Log.w(getClass().getSimpleName(), "Failed to create json representation");
        }
        return json;
    }
}
