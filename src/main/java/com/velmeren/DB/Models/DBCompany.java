/*
 * ActiveAndroid model of a store location row. It holds the raw ids, texts and flags synced from
 * the back office and turns them into typed settings. Each lookup enum maps a stored Integer to a
 * constant through fromId, with a fixed default for null or unknown ids, and the instance getters
 * delegate to those enums. A static cache keeps the row of the session's current company; the
 * static helpers read through it and give defaults when no row exists. The embedded JSON columns
 * are parsed with Gson on every call into CdpSettings and AstroConfiguration.
 */
package com.velmeren.DB.Models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The location (store) that the device works for, with its business type and the features the
 * back office enables for it.
 */
@Table(name = "DBCompany", id = "_id")
public class DBCompany extends VersionedSyncableEntity {
    public static final int DEFAULT_TIME_SLOT_TIME = 60;
    public static final int DEFAULT_TIME_SLOT_DIVIDERS = 4;
    /**
     * Used by syncFrequencyMilliseconds when the column is null or not positive.
     */
    private static final int DEFAULT_SYNC_FREQUENCY_MINUTES = 5;

    /**
     * Shared by all threads; read and written only inside the synchronized static methods.
     */
    private static DBCompany sCurrentCompany;

    public enum BusinessType {
        Retail(1),
        Service(2),
        Food(3),
        QuickServiceRestaurant(4),
        FullServiceRestaurant(5),
        Timeshare(6);

        private final int mId;

        BusinessType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Only the two restaurant types count here; Food is covered by isLegacyFoodBusiness.
         */
        public boolean isRestaurant() {
            return this == QuickServiceRestaurant || this == FullServiceRestaurant;
        }

        public boolean isLegacyFoodBusiness() {
            return this == Food;
        }

        public boolean isFoodBusiness() {
            // True for Food, QuickServiceRestaurant and FullServiceRestaurant.
            return isRestaurant() || isLegacyFoodBusiness();
        }

        public static BusinessType fromId(Integer id) {
            for (BusinessType type : values()) {
                // The null check sits inside the loop, so a null id finds nothing and the Retail
                // default applies; example: 5 gives FullServiceRestaurant and 9 gives Retail.
                if (id != null && type.mId == id) {
                    return type;
                }
            }
            return Retail;
        }
    }

    public enum Chain {
        None(0),
        ELS(1),
        MENCHIES(2),
        MUDBAY(3),
        PETPLANET(4),
        RUNZA(5);

        private final int mId;

        Chain(int id) {
            mId = id;
        }

        public static Chain fromId(Integer id) {
            for (Chain chain : values()) {
                // Null or unknown ids give None, as in the other lookups.
                if (id != null && chain.mId == id) {
                    return chain;
                }
            }
            return None;
        }

        /** Locations that take part in a case study; none is known to this build. */
        public enum CaseStudyLocation {
            /**
             * There are no constants, so values() is empty, ALL is an empty list and fromId always
             * returns null.
             */
            ;

            public static final List<CaseStudyLocation> ALL = Arrays.asList(values());

            private int mCompanyId;

            public static CaseStudyLocation fromId(Integer companyId) {
                for (CaseStudyLocation location : values()) {
                    if (companyId != null && location.mCompanyId == companyId) {
                        return location;
                    }
                }
                return null;
            }
        }
    }

    public enum ChargeButtonAction {
        Charge(0),
        PutOnHold(1);

        private final int mId;

        ChargeButtonAction(int id) {
            mId = id;
        }

        public static ChargeButtonAction fromId(Integer id) {
            // Only id 1 gives PutOnHold; null, 0 and every other id give Charge.
            return id != null && id == PutOnHold.mId ? PutOnHold : Charge;
        }
    }

    public enum GiftCardProvider {
        None(0),
        BuiltIn(1),
        External(2),
        Valutec(3),
        SVS(4);

        private final int mId;

        GiftCardProvider(int id) {
            mId = id;
        }

        /** Valutec and SVS cards are read and charged on the payment terminal. */
        public boolean isTerminalBased() {
            return this == Valutec || this == SVS;
        }

        public boolean isRefundSupported() {
            // Every provider except None allows refunds.
            return this != None;
        }

        /** Cards of an outside processor may be taken on the payment terminal if the user turns it on. */
        public boolean isTerminalProcessingConfigurable() {
            return this == External;
        }

        /** Only the location's own gift cards have codes that the back office validates. */
        public boolean isCodeValidationSupported() {
            return this == BuiltIn;
        }

        public static GiftCardProvider fromId(Integer id) {
            for (GiftCardProvider provider : values()) {
                if (id != null && provider.mId == id) {
                    return provider;
                }
            }
            // Null or an id outside 0 to 4 gives None, which turns gift card processing off.
            return None;
        }
    }

    public enum MerchantType {
        Unknown(0, ""),
        PAX(1, "PAX"),
        Square(2, "Square"),
        PayPal(3, "PayPal"),
        PayPalHere(4, "PayPal Here"),
        Telium(5, "Telium"),
        Emoney(6, "eMoney"),
        Tsys(7, "TSYS");

        /**
         * The id that is stored in providerId and tokenProviderId.
         */
        private final int mProviderId;
        /**
         * Display text; Unknown has an empty name.
         */
        private final String mProviderName;

        MerchantType(int providerId, String providerName) {
            mProviderId = providerId;
            mProviderName = providerName;
        }

        public int getProviderId() {
            return mProviderId;
        }

        public String getProviderName() {
            return mProviderName;
        }

        /** Gateways the back office reaches without a card reader: hosted card pages and refunds by reference. */
        public boolean isWebFormPaymentSupported() {
            return this == PayPal || this == Tsys;
        }

        public boolean isLinkedRefundSupported() {
            // Same two gateways as isWebFormPaymentSupported.
            return this == PayPal || this == Tsys;
        }

        public static MerchantType fromId(Integer providerId) {
            for (MerchantType type : values()) {
                if (providerId != null && type.mProviderId == providerId) {
                    return type;
                }
            }
            // Null or an unlisted id gives Unknown, whose provider id is 0.
            return Unknown;
        }
    }

    public enum PayLaterBehavior {
        CreateNewTicket(0),
        AddToOriginalTicket(1);

        private final int mId;

        PayLaterBehavior(int id) {
            mId = id;
        }

        public static PayLaterBehavior fromId(Integer id) {
            // Only id 1 adds to the original ticket; any other value creates a new ticket.
            return id != null && id == AddToOriginalTicket.mId ? AddToOriginalTicket : CreateNewTicket;
        }
    }

    public enum RefundOptionsType {
        Legacy(0),
        ReturnDisposition(1);

        private final int mId;

        RefundOptionsType(int id) {
            mId = id;
        }

        public static RefundOptionsType fromId(Integer id) {
            // Only id 1 selects ReturnDisposition; null and other ids give Legacy.
            return id != null && id == ReturnDisposition.mId ? ReturnDisposition : Legacy;
        }
    }

    public enum TeeSheetType {
        None(0),
        EZTeeProDesktop(1),
        WebTeeSheet(2);

        private final int mId;

        TeeSheetType(int id) {
            mId = id;
        }

        public static TeeSheetType fromId(Integer id) {
            for (TeeSheetType type : values()) {
                if (id != null && type.mId == id) {
                    return type;
                }
            }
            // Null or unknown ids give None.
            return None;
        }
    }

    public enum BookingColorSource {
        Status(0),
        RetentionType(1);

        private final int mId;

        BookingColorSource(int id) {
            mId = id;
        }

        public static BookingColorSource fromId(Integer id) {
            // Only id 1 gives RetentionType; any other value gives Status.
            return id != null && id == RetentionType.mId ? RetentionType : Status;
        }
    }

    /** Customer-paid service fee (cash discount program) settings, from cdpSettingsJson. */
    public static class CdpSettings {
        /**
         * Gson leaves fields that are missing from the JSON at false and 0.
         */
        public boolean isTaxPercentage;
        public double tax;
    }

    /** How store products are matched to Astro loyalty items, from the astroConfiguration JSON. */
    public static class AstroConfiguration {
        public enum MatchingField {
            Sku("sku"),
            ProductCode("productCode");

            private final String mFieldName;

            MatchingField(String fieldName) {
                mFieldName = fieldName;
            }

            public String getFieldName() {
                return mFieldName;
            }
        }

        /**
         * Gson fills this from the constant name, "Sku" or "ProductCode"; an unknown or missing
         * name leaves it null.
         */
        public MatchingField matchingField;

        public MatchingField getMatchingField() {
            // Null falls back to Sku, so callers always get a field.
            return matchingField != null ? matchingField : MatchingField.Sku;
        }

        public String getMatchingFieldValue(DBProductService product) {
            // product must be non-null, though the chosen field may be null.
            return getMatchingField() == MatchingField.ProductCode ? product.productCode : product.sku;
        }

        public boolean matchProduct(GetAstroRewardsTask.AstroItem astroItem, DBProductService.SearchItem storeItem) {
            String value = getMatchingField() == MatchingField.ProductCode ? storeItem.productCode : storeItem.sku;
            // Always compares against the Astro item's sku, ignoring case, and a null on either
            // side gives false; example: with ProductCode matching, store code "ab12" matches
            // Astro sku "AB12".
            return astroItem.sku != null && astroItem.sku.equalsIgnoreCase(value);
        }
    }

    // region Columns

    @Column
    public String name;

    @Column
    public String doingBusinessAs;

    @Column
    public String address;

    @Column
    public String receiptAddress;

    @Column
    public String city;

    @Column
    public boolean isLockedOut;

    @Column
    public Integer displayOrder;

    @Column
    public String zip;

    @Column
    public String phone;

    @Column
    public String adminEmail;

    @Column
    public String imageUrl;

    @Column
    public String receiptImageUrl;

    @Column
    public String receiptText;

    @Column
    public String signatureText;

    @Column
    public Integer countryId;

    @Column
    public Integer stateProvinceId;

    @Column
    public Integer currencyId;

    @Column
    public Integer parentCompanyId;

    @Column
    public Integer resellerId;

    /**
     * Raw id read through getBusinessType; null or unknown means Retail.
     */
    @Column
    public Integer businessTypeId;

    /**
     * Raw id read through getChain; null or unknown means None.
     */
    @Column
    public Integer chainId;

    @Column
    public String businessInfo;

    /**
     * MerchantType id of the card gateway; tokenProviderId replaces it for token payments only
     * when it is set.
     */
    @Column
    public Integer providerId;

    @Column
    public Integer tokenProviderId;

    @Column
    public String creditCardMerchantId;

    @Column
    public String creditCardPassword;

    @Column
    public String creditCardPasswordToken;

    @Column
    public String eMoneyTerminalId;

    @Column
    public String sqAccessToken;

    @Column
    public String sqLocationId;

    /**
     * GiftCardProvider id, read through getGiftCardProvider.
     */
    @Column
    public Integer giftCardProvider;

    @Column
    public Integer defaultShippingMethod;

    @Column
    public Integer thirdPartyDeliveryProvider;

    @Column
    public Integer teeSheetType;

    @Column
    public Integer refundOptionsType;

    @Column
    public Integer payLaterBehavior;

    /**
     * Read by getBookingColorSource as a BookingColorSource id; bookingBorderColorId is read the
     * same way by getBookingBorderColorSource.
     */
    @Column
    public Integer bookingBodyColorId;

    @Column
    public Integer bookingBorderColorId;

    /**
     * Module.Type id; getDefaultModuleType reads null as 0.
     */
    @Column
    public Integer defaultModuleType;

    /**
     * ChargeButtonAction id; only 1 means PutOnHold.
     */
    @Column
    public Integer defaultChargeButtonAction;

    @Column
    public Integer dailyOrderStartCount;

    @Column
    public Integer registerLayoutSetting;

    @Column
    public Integer wallpaperId;

    /**
     * Minutes between syncs; null or a value that is not positive means 5.
     */
    @Column
    public Integer syncFrequency;

    @Column
    public Integer timeSlotTime;

    @Column
    public Integer timeSlotDividers;

    /**
     * Comma-separated two-letter country codes; spaces around them are allowed.
     */
    @Column
    public String countriesToShip;

    /**
     * Gson JSON of CdpSettings, parsed on every getCdpSettings call.
     */
    @Column
    public String cdpSettingsJson;

    /**
     * Gson JSON of AstroConfiguration, parsed on every call.
     */
    @Column
    public String astroConfiguration;

    @Column
    public String numberOfInstallments;

    @Column
    public Double depositPercentage;

    @Column
    public Double hstRebateLimit;

    @Column
    public Integer hstRebateTaxCategory;

    @Column
    public Integer raincheckCustomPaymentMethodId;

    @Column
    public Long raincheckStartingNumber;

    @Column
    public boolean registerEnabled;

    @Column
    public boolean bookingEnabled;

    @Column
    public boolean cashEnabled;

    @Column
    public boolean checkEnabled;

    @Column
    public boolean directPayEnabled;

    @Column
    public boolean outsidePaymentEnabled;

    @Column
    public boolean levelUpEnabled;

    @Column
    public boolean membershipPayEnabled;

    @Column
    public boolean purePrivilegeEnabled;

    @Column
    public boolean ebtEnabled;

    @Column
    public boolean houseAccountEnabled;

    @Column
    public boolean storeCreditEnabled;

    @Column
    public boolean payLaterEnabled;

    @Column
    public boolean tipsEnabled;

    @Column
    public boolean tipAdjustEnabled;

    @Column
    public boolean enableCheckPrint;

    @Column
    public boolean enableScale;

    @Column
    public boolean enableSelfOrdering;

    @Column
    public boolean enableOrderReferencePrompt;

    @Column
    public boolean enableOrderProcessing;

    @Column
    public boolean enablePrintStarterReceipt;

    @Column
    public boolean enableSmsReceipts;

    @Column
    public boolean enableLoyaltyProgram;

    @Column
    public boolean enableSignOut;

    /**
     * Master switch: the manual, swipe and token getters need it as well as their own flags.
     */
    @Column
    public boolean creditCardProcessingEnabled;

    @Column
    public boolean manualCreditCardProcessingEnabled;

    @Column
    public boolean manualCreditCardProcessingForRefundsEnabled;

    @Column
    public boolean swipeCreditCardProcessingEnabled;

    @Column
    public boolean tokenCreditCardProcessingEnabled;

    @Column
    public boolean tokenCreditCardProcessingForRefundsEnabled;

    @Column
    public boolean pinPadServiceSupported;

    @Column
    public boolean chargeToRoomEnabled;

    @Column
    public boolean autoApplyCustomerPreferredPaymentTypes;

    @Column
    public boolean externalIdentificationUsed;

    @Column
    public boolean requireSignature;

    @Column
    public boolean protectDrawerWithPinCode;

    @Column
    public boolean autoGenerateGiftCardCode;

    @Column
    public boolean printGiftCardActivationSlips;

    @Column
    public boolean allowLocationSwitch;

    @Column
    public boolean autoAssignSalesPerson;

    @Column
    public boolean groupDiscounts;

    @Column
    public boolean groupOrderItems;

    @Column
    public boolean lockOutAfterEverySale;

    @Column
    public boolean enablePinCode;

    @Column
    public boolean enableWalkIn;

    @Column
    public boolean enableMembership;

    @Column
    public boolean enableSimpleDiscount;

    @Column
    public boolean addToStockOnRefund;

    @Column
    public boolean enableSelfCheckout;

    @Column
    public boolean useAvalaraTax;

    @Column
    public boolean enableShipping;

    @Column
    public boolean isInstallmentsAllowed;

    @Column
    public boolean cdpEnabled;

    @Column
    public boolean enableCreditCardSignature;

    @Column
    public boolean isRaincheckEnabled;

    @Column
    public boolean isGolfFeaturesEnabled;

    @Column
    public boolean showCategoryAllOnRegister;

    @Column
    public boolean showCategoryAndProductImagesOnRegister;

    @Column
    public boolean showCategoryInSmartShelves;

    @Column
    public boolean showOnlyBusinessHour;

    @Column
    public boolean enableKitPrepaidPackage;

    @Column
    public boolean requireOtherContact;

    @Column
    public boolean enableHstRebate;

    @Column
    public boolean autoBalancePayLaterTransactions;

    @Column
    public boolean allowSellMembershipsUsingPayLater;

    @Column
    public boolean isEZTeeProCustomerSyncEnabled;

    @Column
    public boolean enableOnlineOrdering;

    @Column
    public boolean enableDelivery;

    @Column
    public boolean enableSelfDelivery;

    @Column
    public boolean allowDiscountStacking;

    @Column
    public boolean hasDeliveryZones;

    @Column
    public boolean enableStorePickup;

    @Column
    public boolean enableAstroIntegration;

    @Column
    public boolean calculateTaxForFreeItems;

    @Column
    public boolean enableMarketing;

    @Column
    public boolean isCompleteStepForAppointmentEnabled;

    @Column
    public boolean enableDeposit;

    @Column
    public boolean isDepositPercentage;

    @Column
    public boolean allowIdleTimeout;

    @Column
    public boolean allowCrossStoreRefund;

    @Column
    public boolean isCustomerRequired;

    @Column
    public boolean isSalesPersonRequired;

    // endregion

    // region Current company

    /** The company of the signed-in session, read once and kept until clearCurrentCompanyCache. */
    public static synchronized DBCompany currentCompany() {
        // The id is fetched on every call, so a session switch to another company is noticed.
        int companyId = UserSession.getInstance().getCurrentCompanyId();
        // Reloads when nothing is cached or the cached row belongs to another id; otherwise the
        // cached row is returned with no query.
        if (sCurrentCompany == null || !Objects.equals(sCurrentCompany.id, companyId)) {
            // executeSingle gives null when no row has this id, so the cache stays empty and every
            // later call queries again until a row exists.
            sCurrentCompany = new Select().from(DBCompany.class).where("id = ?", companyId).executeSingle();
        }
        return sCurrentCompany;
    }

    public static synchronized void clearCurrentCompanyCache() {
        // The next currentCompany call reads the row again, picking up saved changes.
        sCurrentCompany = null;
    }

    public static void customerDisplayRegisteredHandler() {
        // Drops the cache, so the next read reloads the row.
        clearCurrentCompanyCache();
    }

    public static BusinessType getCurrentBusinessType() {
        DBCompany company = currentCompany();
        // Without a current row every static helper falls back: Retail here, and None, Charge,
        // false or "" in the helpers below.
        return company != null ? company.getBusinessType() : BusinessType.Retail;
    }

    public static Chain getCurrentChain() {
        DBCompany company = currentCompany();
        return company != null ? company.getChain() : Chain.None;
    }

    public static ChargeButtonAction getChargeButtonAction() {
        DBCompany company = currentCompany();
        return company != null ? company.getDefaultChargeButtonAction() : ChargeButtonAction.Charge;
    }

    public static boolean canReceiveOnlineOrders() {
        DBCompany company = currentCompany();
        return company != null && company.enableOnlineOrdering;
    }

    public static boolean automaticallyPrintGiftCardActivationSlips() {
        DBCompany company = currentCompany();
        return company != null && company.printGiftCardActivationSlips;
    }

    public static boolean enableOfflineDrawerClosing() {
        // Reads a device setting rather than a company column, with false as the default.
        return Settings.getBool(Settings.OFFLINE_DRAWER_CLOSE_ENABLED, false);
    }

    public static String getSignatureLineText() {
        DBCompany company = currentCompany();
        return company != null && company.signatureText != null ? company.signatureText : "";
    }

    public static boolean idleTimeout() {
        DBCompany company = currentCompany();
        return company != null && company.allowIdleTimeout;
    }

    public static boolean isDiscountStackingAllowed() {
        DBCompany company = currentCompany();
        return company != null && company.allowDiscountStacking;
    }

    public static boolean isLocationSwitchAllowed() {
        DBCompany company = currentCompany();
        return company != null && company.allowLocationSwitch;
    }

    public static boolean protectDrawerWithPinCode() {
        DBCompany company = currentCompany();
        return company != null && company.protectDrawerWithPinCode;
    }

    public static boolean requireSignature() {
        DBCompany company = currentCompany();
        return company != null && company.requireSignature;
    }

    public static boolean shouldAutoGenerateGCCode() {
        DBCompany company = currentCompany();
        return company != null && company.autoGenerateGiftCardCode;
    }

    public static int syncFrequencyMilliseconds() {
        DBCompany company = currentCompany();
        // Null, zero or negative columns use 5 minutes; example: 10 gives 10 * 60 * 1000 = 600000
        // ms, and the default gives 300000. The product is an int, so values above 35791 minutes
        // exceed its range.
        int minutes = company != null && company.syncFrequency != null && company.syncFrequency > 0
                ? company.syncFrequency : DEFAULT_SYNC_FREQUENCY_MINUTES;
        return minutes * 60 * 1000;
    }

    // endregion

    // region Typed settings

    public BusinessType getBusinessType() {
        return BusinessType.fromId(businessTypeId);
    }

    public Chain getChain() {
        return Chain.fromId(chainId);
    }

    public MerchantType getMerchantType() {
        return MerchantType.fromId(providerId);
    }

    public MerchantType getCreditCardProvider() {
        return getMerchantType();
    }

    public MerchantType getCreditCardTokenProvider() {
        // Falls back to the main provider only when tokenProviderId is null; an unknown token id
        // gives Unknown, not the fallback.
        return tokenProviderId != null ? MerchantType.fromId(tokenProviderId) : getMerchantType();
    }

    public String getCreditCardMerchantId() {
        return creditCardMerchantId;
    }

    public String getCreditCardPasswordToken() {
        return creditCardPasswordToken;
    }

    public String getEMoneyTerminalId() {
        return eMoneyTerminalId;
    }

    public void setEMoneyTerminalId(String terminalId) {
        eMoneyTerminalId = terminalId;
    }

    public GiftCardProvider getGiftCardProvider() {
        return GiftCardProvider.fromId(giftCardProvider);
    }

    public WebPaymentTask.WebPaymentType getGiftCardWebPaymentType() {
        // Only BuiltIn and Valutec have web payment types; SVS, External and None give null, so
        // callers must check the result.
        switch (getGiftCardProvider()) {
            case BuiltIn:
                return WebPaymentTask.WebPaymentType.GiftCard;
            case Valutec:
                return WebPaymentTask.WebPaymentType.Valutec;
            default:
                return null;
        }
    }

    public RefundOptionsType getRefundOptionsType() {
        return RefundOptionsType.fromId(refundOptionsType);
    }

    public TeeSheetType getTeeSheetType() {
        return TeeSheetType.fromId(teeSheetType);
    }

    public BookingColorSource getBookingColorSource() {
        // The body color source comes from bookingBodyColorId; the border source comes from
        // bookingBorderColorId.
        return BookingColorSource.fromId(bookingBodyColorId);
    }

    public BookingColorSource getBookingBorderColorSource() {
        return BookingColorSource.fromId(bookingBorderColorId);
    }

    public Shipping.Type getDefaultShippingMethod() {
        return Shipping.Type.withId(defaultShippingMethod);
    }

    public Shipping.DeliveryProvider getThirdPartyDeliveryProvider() {
        return Shipping.DeliveryProvider.withId(thirdPartyDeliveryProvider);
    }

    /**
     * Never null: an unset or unknown id is the register, as Module.Type.fromId gives it.
     */
    public Module.Type getDefaultModuleType() {
        return Module.Type.fromId(defaultModuleType != null ? defaultModuleType : 0);
    }

    public void setDefaultModuleType(Module.Type type) {
        // Null stores null, which reads back as id 0.
        defaultModuleType = type != null ? type.id : null;
    }

    public ChargeButtonAction getDefaultChargeButtonAction() {
        return ChargeButtonAction.fromId(defaultChargeButtonAction);
    }

    public void setDefaultChargeButtonAction(ChargeButtonAction action) {
        // Stores the enum's id, which getDefaultChargeButtonAction maps back.
        defaultChargeButtonAction = action != null ? action.mId : null;
    }

    public int getDailyOrderStartCount() {
        // Null reads as 0; the setter always stores a value.
        return dailyOrderStartCount != null ? dailyOrderStartCount : 0;
    }

    public void setDailyOrderStartCount(int count) {
        dailyOrderStartCount = count;
    }

    public int getRegisterLayoutSetting() {
        return registerLayoutSetting != null ? registerLayoutSetting : 0;
    }

    public void setRegisterLayoutSetting(int setting) {
        registerLayoutSetting = setting;
    }

    public int getWallpaperId() {
        return wallpaperId != null ? wallpaperId : 0;
    }

    public CdpSettings getCdpSettings() {
        // Empty text gives defaults, and the text "null" makes Gson return null, which also gives
        // defaults; malformed JSON throws from Gson and is not caught here.
        CdpSettings settings = TextUtils.isEmpty(cdpSettingsJson) ? null : new Gson().fromJson(cdpSettingsJson, CdpSettings.class);
        return settings != null ? settings : new CdpSettings();
    }

    public AstroConfiguration getAstroConfiguration() {
        AstroConfiguration configuration = TextUtils.isEmpty(astroConfiguration) ? null : new Gson().fromJson(astroConfiguration, AstroConfiguration.class);
        // Same fallbacks as getCdpSettings, so the result is never null.
        return configuration != null ? configuration : new AstroConfiguration();
    }

    public DBCountry getCountry() {
        // Only ids that isValidEntityId accepts are looked up; any other id gives null.
        return isValidEntityId(countryId) ? findById(DBCountry.class, countryId) : null;
    }

    public DBStateProvince getState() {
        return isValidEntityId(stateProvinceId) ? findById(DBStateProvince.class, stateProvinceId) : null;
    }

    public DBCurrency getCurrency() {
        return isValidEntityId(currencyId) ? findById(DBCurrency.class, currencyId) : null;
    }

    /** Countries (with their states) to ship to, from the comma-separated two-letter codes in countriesToShip. */
    public Map<DBCountry, List<DBStateProvince>> getCountriesToShip() {
        // LinkedHashMap keeps the codes in the order they are listed.
        Map<DBCountry, List<DBStateProvince>> result = new LinkedHashMap<>();
        if (TextUtils.isEmpty(countriesToShip)) {
            return result;
        }
        for (String code : countriesToShip.split(",")) {
            // Codes are trimmed, so "US, CA" reads both; unknown codes are skipped.
            DBCountry country = DBCountry.getCountryWithTwoLetterCode(code.trim());
            if (country != null) {
                // Each country maps to its states, fetched once per country.
                result.put(country, DBStateProvince.getStatesForCountry(country.id));
            }
        }
        return result;
    }

    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            // Splits on any whitespace after trimming and takes the first letter of the first two
            // words: "blue river cafe" gives "BR", and a null or blank name gives "".
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) {
                    initials.append(Character.toUpperCase(word.charAt(0)));
                }
            }
        }
        return initials.toString();
    }

    public String getReceiptLogoUrl() {
        return receiptImageUrl;
    }

    /**
     * The receipt logo from the device's cache; off the main thread a logo not yet cached is
     * downloaded first.
     */
    public Bitmap getReceiptLogo() {
        if (TextUtils.isEmpty(receiptImageUrl)) {
            return null;
        }
        // The cache file name comes from the URL's hashCode, so a changed URL gets a new file and
        // the old file stays.
        File file = new File(ActivityManagerBase.getApplicationContext().getCacheDir(), "receipt_logo_" + receiptImageUrl.hashCode());
        // On the main thread no network call is made; only an already cached file can be returned.
        if (!file.exists() && Looper.myLooper() != Looper.getMainLooper()) {
            try (InputStream in = new URL(receiptImageUrl).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                LogManager.log("Failed to download receipt logo: %s", e.getMessage());
                // A failed download may leave a partial file; deleting it makes the next call on a
                // worker thread try again.
                file.delete();
            }
        }
        // decodeFile gives null when the file does not decode as an image.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    // endregion

    // region Features

    public boolean isTipAdjustEnabled() {
        return tipAdjustEnabled;
    }

    public void setTipAdjustEnabled(boolean enabled) {
        tipAdjustEnabled = enabled;
    }

    public boolean isCheckPrintEnabled() {
        return enableCheckPrint;
    }

    public void setCheckPrintEnabled(boolean enabled) {
        enableCheckPrint = enabled;
    }

    public boolean isScaleEnabled() {
        return enableScale;
    }

    public void setScaleEnabled(boolean enabled) {
        enableScale = enabled;
    }

    public boolean isSelfOrderingEnabled() {
        return enableSelfOrdering;
    }

    public void setSelfOrderingEnabled(boolean enabled) {
        enableSelfOrdering = enabled;
    }

    public boolean isOrderReferencePromptEnabled() {
        return enableOrderReferencePrompt;
    }

    public void setOrderReferencePromptEnabled(boolean enabled) {
        enableOrderReferencePrompt = enabled;
    }

    public boolean isOrderProcessingEnabled() {
        return enableOrderProcessing;
    }

    public boolean isPrintStarterReceiptEnabled() {
        return enablePrintStarterReceipt;
    }

    public boolean isSmsReceiptsEnabled() {
        return enableSmsReceipts;
    }

    public boolean isLoyaltyProgramEnabled() {
        return enableLoyaltyProgram;
    }

    public boolean isSignOutEnabled() {
        return enableSignOut;
    }

    public boolean isCdpEnabled() {
        return cdpEnabled;
    }

    public boolean isGolfEnabled() {
        return isGolfFeaturesEnabled;
    }

    public boolean isHstRebateEnabled() {
        return enableHstRebate;
    }

    public boolean isCrossRefundEnabled() {
        return allowCrossStoreRefund;
    }

    public boolean isExternalIdentificationUsed() {
        return externalIdentificationUsed;
    }

    public boolean isAutoApplyCustomerPreferredPaymentTypesEnabled() {
        return autoApplyCustomerPreferredPaymentTypes;
    }

    public boolean isChargeToRoomEnabled() {
        return chargeToRoomEnabled;
    }

    public boolean isGiftCardProcessingEnabled() {
        // Any provider other than None counts, External included.
        return getGiftCardProvider() != GiftCardProvider.None;
    }

    public boolean isIntegratedGiftCardProcessingEnabled() {
        GiftCardProvider provider = getGiftCardProvider();
        // Same two providers as GiftCardProvider.isTerminalBased.
        return provider == GiftCardProvider.Valutec || provider == GiftCardProvider.SVS;
    }

    public boolean isCreditCardProcessingEnabled() {
        return creditCardProcessingEnabled;
    }

    public boolean isManualCreditCardProcessingEnabled() {
        // Each card option needs the master creditCardProcessingEnabled flag as well as its own
        // flag.
        return creditCardProcessingEnabled && manualCreditCardProcessingEnabled;
    }

    public boolean isManualCreditCardProcessingForRefundsEnabled() {
        return creditCardProcessingEnabled && manualCreditCardProcessingForRefundsEnabled;
    }

    public boolean isSwipeCreditCardProcessingEnabled() {
        return creditCardProcessingEnabled && swipeCreditCardProcessingEnabled;
    }

    public boolean isTokenCreditCardProcessingEnabled() {
        return creditCardProcessingEnabled && tokenCreditCardProcessingEnabled;
    }

    public boolean isTokenCreditCardProcessingForRefundsEnabled() {
        return creditCardProcessingEnabled && tokenCreditCardProcessingForRefundsEnabled;
    }

    public boolean isPinPadServiceSupported() {
        return pinPadServiceSupported;
    }

    public boolean isSquarePaymentEnabled() {
        // Both the access token and the location id must be non-empty.
        return !TextUtils.isEmpty(sqAccessToken) && !TextUtils.isEmpty(sqLocationId);
    }

    public boolean shouldAutoAssignSalesPerson() {
        return autoAssignSalesPerson;
    }

    public boolean shouldGroupDiscounts() {
        return groupDiscounts;
    }

    public boolean shouldGroupOrderItems() {
        return groupOrderItems;
    }

    public boolean shouldLockOutAfterEverySale() {
        return lockOutAfterEverySale;
    }

    // endregion
}
