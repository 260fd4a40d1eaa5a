/*
 * Builds a fixed catalog of payment methods once, in the static initializer, and sorts them into
 * four ordered groups: register, self-checkout, customer-preferred and suggested. Each entry is a
 * PaymentMethod or an anonymous subclass that overrides availability, naming, refund, installment
 * and amount rules against the current company, customer and order. The static getters run a group
 * through isAvailable for one order and return the entries that pass. The register getter also
 * appends custom methods, which are rebuilt from the database on every call. Entries are shared
 * static instances, and isAvailable writes state on them (the description, a cached token or
 * payment) that later calls to getDescription, getName or maxPaymentAmountForOrder read, so
 * isAvailable must run for the same order first.
 */
package com.velmeren.Configuration;

import android.os.Build;
import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethods.AccountPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.BuiltInRewardsPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.IntegratedGiftCardPaymentMethod;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.ChequePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.CreditLoanPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.CustomMethodPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.EMoneyPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.EbtPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.GiftCardPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.HouseAccountPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.LevelUpPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.LinkedCreditCardRefundFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.ManualEntryPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.MembershipPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.OutsidePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PreselectedTokenPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.RezExpertPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SquarePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.StoreCreditPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SwipePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SynergyPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.TippablePaymentMethodFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.TokenPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.WebFormPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingGiftCardPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingHouseAccountPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingPinPadFragment;
import com.velmeren.UI.Shared.FontCache;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PaymentMethod {
    /**
     * Method ids identify entries in the static lists and are a separate numbering from Type ids.
     * For example, STORECREDIT_ID is 12 while Type.StoreCredit is 3, and OUTSIDEPAYMENT_ID is 3
     * while Type.OutsidePayment is 4, so the two must not be mixed.
     */
    public final static int CASH_ID = 1;
    public final static int CHECKMONEYORDER_ID = 2;
    public final static int OUTSIDEPAYMENT_ID = 3;
    public final static int CREDITCARD_ID = 4;
    public final static int CREDITCARD_SQUARE_ID = 5;
    public final static int CREDITCARD_MANUAL_ENTRY_ID = 6;
    public final static int GIFTCARD_ID = 7;
    public final static int GIFTCARD_TERMINAL_ID = 8;
    public final static int GIFTCARD_ACCOUNT_ID = 9;
    public final static int CREDITCARD_TOKEN_ID = 10;
    public final static int PAYLATER_ID = 11;
    public final static int STORECREDIT_ID = 12;
    public final static int REWARDPOINTS_ID = 13;
    public final static int REWARDPOINTS_SYNERGY_ID = 14;
    public final static int MEMBERSHIP_ID = 15;
    public final static int DIRECTPAY_ID = 16;
    public final static int PURE_PRIVILEGE_ID = 17;
    public final static int CHARGE_TO_ROOM_ID = 18;
    public final static int EBT_ID = 19;
    public final static int CREDIT_LOAN_ID = 20;
    public final static int REWARDPOINTS_LEVELUP_ID = 21;
    public final static int GIFTCARD_EXTERNAL_ID = 22;
    public final static int WEB_FORM_PAYMENT_ID = 23;

    /**
     * Ids from 100 up are given to entries in the self-checkout group, which is separate from the
     * register group.
     */
    public final static int SELFCHECKOUT_CREDITCARD_ID = 100;
    public final static int SELFCHECKOUT_GIFTCARD_ACCOUNT_ID = 101;
    public final static int SELFCHECKOUT_GIFTCARD_ID = 102;
    public final static int SELFCHECKOUT_GIFTCARD_TERMINAL_ID = 103;

    /**
     * Ids from 200 up are given to entries in the customer-preferred group, which
     * getCustomerPreferredMethods filters.
     */
    public final static int CUSTOMER_PREFERRED_REWARDPOINTS_ID = 200;
    public final static int CUSTOMER_PREFERRED_CREDITCARD_TOKEN_ID = 201;

    /**
     * Id given to the linked credit card refund entry in the suggested group.
     */
    public final static int SUGGESTED_CREDITCARD_LINKED = 300;

    /**
     * Every custom method built in appendCustomMethodsToList gets this same id, so custom methods
     * are told apart only by customId.
     */
    public final static int CUSTOM_METHOD_ID = 1000;

    /**
     * Supported payment method types
     */
    public enum Type {
        /**
         * These ids, not the method ids above, are what getPaymentSettings matches against the
         * paymentMethodId column of the payment settings table.
         */
        Cash(1),
        CheckMoneyOrder(2),
        StoreCredit(3),
        OutsidePayment(4),
        CreditCard(5),
        PayLater(6),
        DirectPay(7),
        GiftCard(8),
        PurePrivilege(9),
        Membership(10),
        PinPadSwipe(11),
        PinPadManual(12),
        RewardPoints(13),
        ChargeToRoom(14),
        Custom(15),
        ECommerce(16),
        Ebt(17),
        CreditLoan(18);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Scans the values linearly and returns null for an id that no constant holds; 11 gives
         * PinPadSwipe, while 0 or 19 give null.
         */
        public static Type getById(int id) {
            for (Type typeItem : Type.values()) {
                if (typeItem.id == id) {
                    return typeItem;
                }
            }
            return null;
        }

        /**
         * Only PinPadSwipe, PinPadManual and CreditCard count as signature based.
         */
        public boolean isSignatureBased() {
            return (this == PinPadSwipe || this == PinPadManual) || this == CreditCard;
        }

        /**
         * A new fixed-size list is built on each call, so callers cannot add to the result.
         */
        public static List<Type> integratedCardTypes() {
            return Arrays.asList(CreditCard, Ebt);
        }

        public static List<Type> tipAdjustableTypes() {
            // The copy into an ArrayList is needed because the list from Arrays.asList is
            // fixed-size, and add on it would throw UnsupportedOperationException. The result is
            // CreditCard, Ebt and PayLater.
            List<Type> types = new ArrayList<>(integratedCardTypes());
            types.add(PayLater);
            return types;
        }

        public boolean isTipAdjustable() {
            // Rebuilds the tip-adjustable list on every call, so only CreditCard, Ebt and PayLater
            // return true.
            return tipAdjustableTypes().contains(this);
        }

        public boolean isIntegratedCard() {
            return integratedCardTypes().contains(this);
        }

        public boolean isCard() {
            // Ebt counts as a card through the integrated-card list, so isCard is true for
            // CreditCard, Ebt and OutsidePayment.
            return isIntegratedCard() || this == OutsidePayment;
        }
    }

    /**
     * Each list is filled only in the static initializer below, and its insertion order is kept by
     * every getter that filters it.
     */
    private final static List<PaymentMethod> REGISTER_METHODS = new ArrayList<>();
    private final static List<PaymentMethod> SELFCHECKOUT_METHODS = new ArrayList<>();
    private final static List<PaymentMethod> CUSTOMER_PREFERRED_METHODS = new ArrayList<>();
    private final static List<PaymentMethod> SUGGESTED_METHODS = new ArrayList<>();
    /**
     * Holds the four groups in order: register, self-checkout, customer-preferred, suggested.
     * getPaymentMethodWithId searches it, so the first entry with a matching id wins.
     */
    private final static List<PaymentMethod> ALL_METHODS = new ArrayList<>();

    /**
     * Appends to the end of the list, so the order of addItem calls becomes the order in which
     * methods are listed and matched by type.
     */
    private static void addItem(List<PaymentMethod> items, PaymentMethod item) {
        //order is important!
        items.add(item);
    }

    static {
        // Cash has no fragment class, so getFragmentClass falls back to the tip-page logic, and
        // whether a page appears depends on the company tip setting and the payment settings for
        // Type.Cash.
        addItem(REGISTER_METHODS, new PaymentMethod(CASH_ID, Type.Cash, null, R.string.payment_method_Cash, R.string.ic_monetization_on, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                // super.isAvailable runs first so the shared description is refreshed for this
                // order before the company flag is checked.
                return super.isAvailable(order) && company != null && company.cashEnabled;
            }
        });

        // Check or money order uses the extended icon font because its icon resource is not in the
        // base material set.
        addItem(REGISTER_METHODS, new PaymentMethod(CHECKMONEYORDER_ID, Type.CheckMoneyOrder, ChequePaymentFragment.class, R.string.payment_method_CheckMoneyOrder, R.string.ic_checkbook, true) {
            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.checkEnabled;
            }
        });

        // Outside payment is gated only by the company flag on top of the base checks.
        addItem(REGISTER_METHODS, new PaymentMethod(OUTSIDEPAYMENT_ID, Type.OutsidePayment, OutsidePaymentFragment.class,
                R.string.payment_method_OutsidePayment, R.string.ic_launch, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.outsidePaymentEnabled;
            }
        });

        //attention - the order of payment methods is important!
        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_ID, Type.CreditCard, SwipePaymentFragment.class,
                R.string.payment_method_CreditCard, R.string.ic_credit_card, true) {
            // Chooses the payment page by company setup: a supported pin pad service takes
            // priority, then an Emoney merchant, and otherwise the swipe page passed to the
            // constructor.
            @Override
            public Class<? extends PaymentMethodPageFragment> getFragmentClass() {
                DBCompany company = DBCompany.currentCompany();

                // With no current company there is no setup to inspect, so the swipe page from the
                // constructor is used.
                if (company == null) return super.getFragmentClass();

                if (company.isPinPadServiceSupported()) {
                    return PinPadPaymentFragment.class;
                } else if (company.getMerchantType() == DBCompany.MerchantType.Emoney) {
                    return EMoneyPaymentFragment.class;
                } else {
                    return super.getFragmentClass();
                }
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                if (company == null) {
                    return false;
                }
                // Credit card processing must be enabled, and at least one of swipe processing or
                // a pin pad service must be available to take the card.
                return super.isAvailable(order) &&
                        company.isCreditCardProcessingEnabled() &&
                        (company.isSwipeCreditCardProcessingEnabled() || company.isPinPadServiceSupported());
            }

            // Installments, meaning split payments checked in the base isAvailable, are allowed
            // here only when the company credit card provider is PayPal.
            @Override
            public boolean isAvailableForInstallments() {
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.getCreditCardProvider() == DBCompany.MerchantType.PayPal;
            }

            @Override
            public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.isTokenCreditCardProcessingEnabled();
            }
        });

        // Square is a second credit card entry, placed after the main one so that
        // getPaymentMethodWithType(Type.CreditCard) returns the main entry.
        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_SQUARE_ID, Type.CreditCard, SquarePaymentFragment.class, R.string.payment_method_CreditCard, R.string.ic_square_inc, true) {
            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            // When general card processing is also enabled, this entry shows the Square label, so
            // the two card entries do not share one name. Otherwise it shows the generic credit
            // card name.
            @Override
            public String getDisplayName() {
                DBCompany company = DBCompany.currentCompany();

                if (company != null && company.isCreditCardProcessingEnabled()) {
                    return LocalizationManager.getString(R.string.payment_method_Square);
                } else {
                    return super.getDisplayName();
                }
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.isSquarePaymentEnabled();
            }

            // Always reports the Square provider id, so getSelectionByProvider looks up Square
            // payment settings even when the company merchant type is different.
            @Override
            public Integer getMerchantProviderId() {
                return DBCompany.MerchantType.Square.getProviderId();
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_MANUAL_ENTRY_ID, Type.CreditCard, ManualEntryPaymentFragment.class, R.string.payment_method_CreditCardManual, R.string.ic_credit_card, true) {
            // Returns the manual-entry label straight from the resource, ignoring any change to
            // getNameResId.
            @Override
            public String getName() {
                return LocalizationManager.getString(R.string.payment_method_CreditCardManual);
            }

            // Refund support ignores the true passed to the constructor and depends only on the
            // company manual-refund setting.
            @Override
            public boolean isRefundSupported() {
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.isManualCreditCardProcessingForRefundsEnabled();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.isManualCreditCardProcessingEnabled();
            }

            // Manual entry checks the company merchant type for PayPal.
            @Override
            public boolean isAvailableForInstallments() {
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.getMerchantType() == DBCompany.MerchantType.PayPal;
            }
        });

        // The web form entry reuses the manual-entry label and credit card icon, so it looks like
        // manual entry in the list.
        addItem(REGISTER_METHODS, new PaymentMethod(WEB_FORM_PAYMENT_ID, Type.CreditCard, WebFormPaymentFragment.class,
                R.string.payment_method_CreditCardManual, R.string.ic_credit_card, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                // Short-circuits on devices below API 23 (Android M), so the company and provider
                // checks run only on newer devices.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && super.isAvailable(order)
                        && company != null
                        && company.getCreditCardProvider().isWebFormPaymentSupported();
            }
        });

        // External gift cards have no payment page, so setup depends on the tip-page fallback in
        // getFragmentClass.
        addItem(REGISTER_METHODS, new PaymentMethod(GIFTCARD_EXTERNAL_ID, Type.GiftCard, null, R.string.payment_method_GiftCard, R.string.ic_card_giftcard, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) &&
                        company != null &&
                        company.getGiftCardProvider() == DBCompany.GiftCardProvider.External;
            }

            @Override
            public String createDefaultTransactionData() {
                DBPayment.GiftCardPaymentInfo paymentInfo = new DBPayment.GiftCardPaymentInfo();
                paymentInfo.type = "external";
                return JsonParser.toJson(paymentInfo);
            }
        });

        // The last argument false disables refunds for this integrated gift card entry.
        addItem(REGISTER_METHODS, new IntegratedGiftCardPaymentMethod(GIFTCARD_ID, GiftCardPaymentFragment.class, R.string.payment_method_GiftCard, R.string.ic_card_giftcard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                // This entry and the terminal entry below are mutually exclusive on
                // isTerminalDriven, so at most one integrated gift card entry is offered.
                return super.isAvailable(order) && company != null && company.isIntegratedGiftCardProcessingEnabled() && !isTerminalDriven();
            }
        });

        // Terminal-driven gift cards reuse the pin pad page instead of the gift card page.
        addItem(REGISTER_METHODS, new IntegratedGiftCardPaymentMethod(GIFTCARD_TERMINAL_ID, PinPadPaymentFragment.class, R.string.payment_method_GiftCard, R.string.ic_card_giftcard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order) && isTerminalDriven();
            }
        });

        addItem(REGISTER_METHODS, new AccountPaymentMethod());

        // Token payments charge a card on file, so they need a customer that has been synced.
        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_TOKEN_ID, Type.CreditCard, TokenPaymentFragment.class, R.string.payment_method_CreditCardToken, R.string.ic_credit_card_clock_outline, true) {
            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            @Override
            public boolean isRefundSupported() {
                // Refunds by token depend on the company token-refund setting rather than the
                // constructor flag.
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.isTokenCreditCardProcessingForRefundsEnabled();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                DBCustomer customer = order.getCustomer();
                return super.isAvailable(order) &&
                        DBCustomer.isValidSyncedCustomer(customer) &&
                        company != null &&
                        company.isTokenCreditCardProcessingEnabled();
            }

            @Override
            public boolean isAvailableForInstallments() {
                return true;
            }
        });

        // Pay later has no page of its own, and refunds are disabled by the constructor flag.
        addItem(REGISTER_METHODS, new PaymentMethod(PAYLATER_ID, Type.PayLater, null, R.string.payment_method_PayLater, R.string.ic_event, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                DBCustomer customer = order.getCustomer();
                // The order of these checks matters: isValidCustomer is checked before
                // customer.isPayLaterEnabled is read, and company is checked before its flags are
                // read. Split orders and orders with house account items are excluded.
                return  company != null &&
                        DBCustomer.isValidCustomer(customer) &&
                        super.isAvailable(order) &&
                        company.payLaterEnabled &&
                        customer.isPayLaterEnabled &&
                        !order.isSplit &&
                        !order.hasHouseAccountItems();
            }

            @Override
            public boolean isCancelable(DBOrder order) {
                return !order.isReturn;
            }

            @Override
            public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                if (company == null) {
                    return false;
                }
                // Renewing memberships may be paid later only if the order has no membership items
                // or the company allows selling memberships this way.
                return !order.anyMembershipItems() || (company.allowSellMembershipsUsingPayLater);
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(STORECREDIT_ID, Type.StoreCredit, StoreCreditPaymentFragment.class, R.string.payment_method_StoreCredit, R.string.ic_store, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                DBCustomer customer = order.getCustomer();
                // Store credit needs the company flag and a synced customer in addition to the
                // base checks.
                if (super.isAvailable(order) && company != null && company.storeCreditEnabled && DBCustomer.isValidSyncedCustomer(customer)) {
                    Double storeCreditAmount = order.getAvailableStoreCreditAmount();
                    // When the balance is unknown, the description set by super.isAvailable is
                    // kept instead of showing a balance.
                    if (storeCreditAmount != null) {
                        // Shows the display name followed by the formatted store credit balance,
                        // and getDescription then returns this text.
                        mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(storeCreditAmount.doubleValue()));
                    }

                    return true;
                }

                return false;
            }
        });

        // The built-in rewards entry is placed before the Synergy and LevelUp reward entries, so
        // getPaymentMethodWithType(Type.RewardPoints) returns it.
        addItem(REGISTER_METHODS, new BuiltInRewardsPaymentMethod(REWARDPOINTS_ID));

        addItem(REGISTER_METHODS, new PaymentMethod(REWARDPOINTS_SYNERGY_ID, Type.RewardPoints, SynergyPaymentFragment.class, R.string.payment_method_RewardPoints, R.string.ic_stars, false) {
            @Override
            public String getName() {
                // The name comes from the current loyalty program rather than the string resource.
                return DBLoyaltyProgram.getCurrentProgramName();
            }

            @Override
            public boolean isAvailable(DBOrder order) {

                if (!DBLoyaltyProgram.isSynergy()) {
                    return false;
                }

                // Only one reward points payment is allowed per order, so the entry is hidden once
                // one exists.
                if (order.hasRewardPointsPayments()) {
                    return false;
                }

                // Additional payments cannot use Synergy rewards.
                boolean isAvailable = !order.isAdditionalPayment && super.isAvailable(order);

                DBOrder.OrderCustomerInfo orderCustomerInfo = order.getCustomerInfo();

                // The description shows the reward amount only when the entry is available and the
                // customer info has a valid reward. Otherwise it is cleared to null, so
                // getDescription falls back to the display name.
                mDescription = (isAvailable && orderCustomerInfo != null && orderCustomerInfo.hasValidReward())
                        ? String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(orderCustomerInfo.rewardAmount.doubleValue()))
                        : null;

                return isAvailable;
            }

            @Override
            public boolean shouldApplyAsDiscount(DBPayment payment) {
                // A Synergy payment counts as a discount only when the current program redeems as
                // Discount, and through affectsOrderTotal it then changes the order total.
                DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
                return loyaltyProgram != null && loyaltyProgram.getRedemptionType() == DBLoyaltyProgram.RedemptionType.Discount;
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(MEMBERSHIP_ID, Type.Membership, MembershipPaymentFragment.class, R.string.payment_method_Membership, R.string.ic_card_membership, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order)
                        && company != null
                        && company.membershipPayEnabled
                        && DBCustomer.isValidSyncedCustomer(order.getCustomer())
                        && maxPaymentAmountForOrder(order) > 0
                        && !DBMembershipInfo.getActiveForCustomer(order.getCustomer(), DBMembershipInfo.ProductType.Membership).isEmpty();
            }

            @Override
            public double maxPaymentAmountForOrder(DBOrder order) {
                // Caps membership payment by the items that allow membership pay. For example,
                // items of 30 (allowed) and 20 (not allowed) with order total 50 give a cap of 30.
                // With an earlier membership payment of 10, the result is 20.
                List<DBOrderItem> orderItems = order.getItems();

                double membershipPrice = 0;
                int membershipItemsCount = 0;
                for (DBOrderItem item : orderItems) {
                    DBProductService product = item.getProductService();

                    if (product != null && product.enablePayingByMembership) {
                        membershipItemsCount++;
                        membershipPrice = Money.add(membershipPrice, item.getTotal());
                    }
                }

                // No eligible items, or eligible items that total zero or less, give 0 and make
                // the method unavailable.
                if (membershipPrice <= 0) {
                    return 0;
                }

                double orderTotal = order.getTotal(false);
                // The order total is used when eligible items exceed it or when every item is
                // eligible, so the cap also covers total-level amounts beyond item totals.
                // Otherwise only the eligible items' sum is used.
                double maxAmount = (membershipPrice > orderTotal || membershipItemsCount == orderItems.size())
                        ? orderTotal
                        : membershipPrice;

                // Only earlier payments of Type.Membership count toward what has already been
                // paid.
                double paidAmount = ListHelper.sumDouble(order.getPayments(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                    @Override
                    public Double getItem(DBPayment dbPayment) {
                        return dbPayment.getPaymentType() == Type.Membership ? dbPayment.paymentAmount : 0.0;
                    }
                });

                // Clamped at 0 so an overpaid membership portion never yields a negative cap.
                return Math.max(Money.subtract(maxAmount, paidAmount), 0.0);
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(DIRECTPAY_ID, Type.DirectPay, null, R.string.payment_method_DirectPay, R.string.ic_card_travel, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.directPayEnabled;
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(PURE_PRIVILEGE_ID, Type.PurePrivilege, null, R.string.payment_method_PurePrivilege, R.string.ic_favorite, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.purePrivilegeEnabled;
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(CHARGE_TO_ROOM_ID, Type.ChargeToRoom, RezExpertPaymentFragment.class, R.string.payment_method_charge_to_room, R.string.ic_room_service, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.isChargeToRoomEnabled();
            }
        });

        addItem(REGISTER_METHODS, new PaymentMethod(EBT_ID, Type.Ebt, EbtPaymentFragment.class, R.string.payment_method_ebt, R.string.ic_credit_card, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                // EBT runs only through a PAX pin pad with EBT enabled for the company.
                boolean isAvailable = super.isAvailable(order)
                        && company != null
                        && company.isPinPadServiceSupported()
                        && company.getMerchantType() == DBCompany.MerchantType.PAX
                        && company.ebtEnabled;

                double applicableTotal = 0;

                if (isAvailable) {
                    // Order-level EBT restrictions are checked before the amount, and the amount
                    // is computed only when both checks pass.
                    isAvailable = order.validateEbtRestrictions();
                    if (isAvailable) {
                        applicableTotal = getApplicableAmount(order);
                        // Unavailable when nothing is EBT-applicable, which includes the case
                        // where getApplicableAmount returns 0 because too little is still due.
                        isAvailable = (applicableTotal != 0);
                    }
                }

                // The description is set even when EBT is unavailable, and then shows an amount of
                // 0.
                mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(applicableTotal));

                return isAvailable;
            }

            @Override
            public boolean affectsOrderTotal(DBPayment payment) {
                return true;
            }

            @Override
            public double maxPaymentAmountForOrder(DBOrder order) {
                return getApplicableAmount(order);
            }

            // The EBT-eligible amount is the sum of the absolute totals of EBT-qualified items,
            // minus the EBT payments already made. If the amount still due is less than that
            // remaining qualified amount, this returns 0, which also makes the method unavailable.
            // For example, 40 qualified with 15 already paid by EBT gives 25, provided at least 25
            // is still due.
            @Override
            public double getApplicableAmount(DBOrder order) {
                // Absolute values are used so that returns, which may carry negative totals,
                // compare by magnitude in the same way as sales.
                double totalToPay = Math.abs(order.getTotalToPay());
                double qualifiedTotal = 0;
                for (DBOrderItem item : order.getItems()) {
                    DBProductService product = item.getProductService();
                    if (product == null || !product.ebtQualified) {
                        continue;
                    }

                    qualifiedTotal = Money.add(qualifiedTotal, Math.abs(item.total));
                }

                double paymentsSum = 0;
                for (DBPayment payment : order.getPayments()) {
                    if (payment.getPaymentType() == Type.Ebt) {
                        paymentsSum = Money.add(paymentsSum, Math.abs(payment.paymentAmount));
                    }
                }

                double remainingQualified = Money.subtract(qualifiedTotal, paymentsSum);
                if (totalToPay < remainingQualified) {
                    return 0;
                }

                return remainingQualified;
            }
        });

        // Refunds are disabled by the constructor flag for credit loan.
        addItem(REGISTER_METHODS, new PaymentMethod(CREDIT_LOAN_ID, Type.CreditLoan, CreditLoanPaymentFragment.class, R.string.payment_method_credit_loan, R.string.ic_account_balance, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCreditLoanProgram creditLoanProgram = DBCreditLoanProgram.currentCreditLoanProgram();
                // Needs a current loan program that is not deleted and has a real provider.
                return super.isAvailable(order) && creditLoanProgram != null && !creditLoanProgram.isDeleted && creditLoanProgram.getProvider() != DBCreditLoanProgram.Provider.None;
            }

            @Override
            public boolean isCancelable(DBOrder order) {
                return false;
            }
        });

        // Uses the seven-argument constructor, which makes this the only entry shown here with an
        // image resource (the LevelUp logo) besides an icon.
        addItem(REGISTER_METHODS, new PaymentMethod(REWARDPOINTS_LEVELUP_ID, Type.RewardPoints, LevelUpPaymentFragment.class,
                R.string.level_up, R.string.ic_account_balance, R.drawable.levelup_logo, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.levelUpEnabled;
            }

            @Override
            public boolean shouldApplyAsDiscount(DBPayment payment) {
                // Treats a payment as a discount when its paymentMethodId equals the
                // Type.RewardPoints id, which is 13. Objects.equals returns false rather than
                // throwing when paymentMethodId is null.
                return Objects.equals(payment.paymentMethodId, Type.RewardPoints.getId());
            }

            @Override
            public boolean isCancelable(DBOrder order) {
                // Cancellation is blocked for LevelUp returns.
                return !order.isLevelUpReturn();
            }
        });

        addItem(SELFCHECKOUT_METHODS, new PaymentMethod(SELFCHECKOUT_CREDITCARD_ID, Type.CreditCard, SelfOrderingPinPadFragment.class, R.string.payment_method_CreditCard, R.string.ic_credit_card, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
                DBCompany company = DBCompany.currentCompany();

                // Self-checkout card payment skips super.isAvailable, so the return, split and
                // membership checks and the description refresh do not apply here.
                return company != null && company.isPinPadServiceSupported() &&
                        selfCheckout != null && selfCheckout.enableCreditCard;
            }
        });

        addItem(SELFCHECKOUT_METHODS, new PaymentMethod(SELFCHECKOUT_GIFTCARD_ACCOUNT_ID, Type.GiftCard, SelfOrderingHouseAccountPaymentFragment.class, R.string.payment_method_GiftCard_HouseAccount, R.string.icon_gift, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
                // Availability depends only on the self-checkout gift card flag.
                return selfCheckout != null && selfCheckout.enableGiftCard;
            }
        });

        addItem(SELFCHECKOUT_METHODS, new IntegratedGiftCardPaymentMethod(SELFCHECKOUT_GIFTCARD_ID, SelfOrderingGiftCardPaymentFragment.class, R.string.payment_method_GiftCard, R.string.ic_card_giftcard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                // Mirrors the register integrated gift card rule, including its mutual exclusion
                // with the terminal entry.
                return super.isAvailable(order) && company != null && company.isIntegratedGiftCardProcessingEnabled() && !isTerminalDriven();
            }
        });

        addItem(SELFCHECKOUT_METHODS, new IntegratedGiftCardPaymentMethod(SELFCHECKOUT_GIFTCARD_TERMINAL_ID, SelfOrderingPinPadFragment.class, R.string.payment_method_GiftCard, R.string.ic_card_giftcard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                // Depends only on isTerminalDriven, without the base checks.
                return isTerminalDriven();
            }
        });

        addItem(CUSTOMER_PREFERRED_METHODS, new BuiltInRewardsPaymentMethod(CUSTOMER_PREFERRED_REWARDPOINTS_ID) {
            @Override
            public boolean isAvailable(DBOrder order) {
                // Customer-preferred rewards also need a scanned QR code and the order's
                // use-rewards choice.
                return super.isAvailable(order) && order.isQrCodeScanned() && order.useRewards();
            }
        });

        addItem(CUSTOMER_PREFERRED_METHODS, new PaymentMethod(CUSTOMER_PREFERRED_CREDITCARD_TOKEN_ID, Type.CreditCard, PreselectedTokenPaymentFragment.class, R.string.payment_method_CreditCardToken, R.string.ic_credit_card_clock_outline, true) {
            // Caches the token found by the last isAvailable call, and getName reads it from
            // there.
            private DBCreditCardToken mCreditCardToken;

            @Override
            public String getName() {
                if (mCreditCardToken == null) {
                    return super.getName();
                } else {
                    // Shows the card type and masked number of the cached token, for example a
                    // type of VISA and a mask ending 1234 give "VISA" and the mask joined by a
                    // space.
                    return mCreditCardToken.cardType + " " + mCreditCardToken.maskedCard;
                }
            }

            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            @Override
            public boolean isRefundSupported() {
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.isTokenCreditCardProcessingForRefundsEnabled();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                // The token is stored before the other checks run, so getName reflects this order
                // even when the entry turns out unavailable.
                mCreditCardToken = order.getCreditCardToken();
                return super.isAvailable(order) && order.isQrCodeScanned() && mCreditCardToken != null;
            }

            @Override
            public boolean isAvailableForInstallments() {
                return true;
            }
        });

        addItem(SUGGESTED_METHODS, new PaymentMethod(SUGGESTED_CREDITCARD_LINKED, Type.CreditCard, LinkedCreditCardRefundFragment.class, R.string.payment_method_CreditCard, R.string.ic_credit_card, true) {
            // Set by isAvailable and read by getName and maxPaymentAmountForOrder, so isAvailable
            // must run for the same order first.
            private DBPayment mPreviousPayment = null;

            @Override
            public String getName() {
                if (mPreviousPayment == null || TextUtils.isEmpty(mPreviousPayment.maskedCardNumber)) {
                    return super.getName();
                }

                // The masked card number is split on colons, and the first two parts are joined
                // with a space, for example "VISA:1234" gives "VISA 1234". Fewer than two parts
                // falls back to the default name.
                String[] parts = TextUtils.split(mPreviousPayment.maskedCardNumber, ":");
                if (parts.length < 2) {
                    return super.getName();
                }

                return parts[0] + " " + parts[1];
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                // Linked refunds apply only to returns.
                if (!order.isReturn) {
                    return false;
                }

                DBCompany company = DBCompany.currentCompany();
                if (company == null) {
                    return false;
                }

                // Looks up the paid credit card payment with the largest amount on the original
                // order. The null filter argument is passed unchanged.
                mPreviousPayment = order.getPreviousOrderPaymentWithMaxAmount(Type.CreditCard, null, DBPayment.PaymentStatus.PAID);
                if (mPreviousPayment == null) {
                    return false;
                }

                DBCompany.MerchantType merchantType = DBCompany.MerchantType.fromId(mPreviousPayment.creditCardProviderId);
                // Refunds go back to the original card only when that payment's merchant type
                // supports linked refunds.
                if (!merchantType.isLinkedRefundSupported()) {
                    return false;
                }

                boolean isAvailable = super.isAvailable(order) && mPreviousPayment != null;

                if (isAvailable) {
                    // The description puts the display name and the refundable amount on separate
                    // lines.
                    mDescription = String.format("%s\n%s", super.getDisplayName(), Money.formatCurrency(maxPaymentAmountForOrder(order)));
                }

                return isAvailable;
            }

            @Override
            public double maxPaymentAmountForOrder(DBOrder order) {
                if (mPreviousPayment == null) {
                    return 0;
                }

                // Refunds at most the original payment and at most what is still due. A previous
                // payment of 80 with -50 to pay gives 50.
                return Math.min(Math.abs(mPreviousPayment.paymentAmount), Math.abs(order.getTotalToPay()));
            }
        });

        // A deposit variant of the account method, offered in the suggested group.
        addItem(SUGGESTED_METHODS, new AccountPaymentMethod() {
            @Override
            public boolean isAvailable(DBOrder order) {
                // Offered only when the order has no deposit payment yet and there is a positive
                // deposit amount.
                return super.isAvailable(order) && !anyDepositPayments(order) && getAvailableAmount(order) > 0;
            }

            @Override
            protected boolean isAccountPaymentEnabled(DBCompany company) {
                // Deposits are gated by the company deposit flag rather than the flag used by the
                // base account method.
                return company.enableDeposit;
            }

            private boolean anyDepositPayments(DBOrder order) {
                return ListHelper.firstOrDefault(order.getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment payment) {
                        // Deleted payments are skipped, and a payment counts as a deposit when its
                        // device payment method id is GIFTCARD_ACCOUNT_ID.
                        return !payment.isDeleted && payment.getCustomAttributes().devicePaymentMethodId == GIFTCARD_ACCOUNT_ID;
                    }
                }) != null;
            }

            @Override
            protected double getAvailableAmount(DBOrder order) {
                double availableAmount = 0;
                for (DBOrderItem item : order.getItems()) {
                    // A booking deposit charge item adds its price directly, and its bookings are
                    // not inspected.
                    if (item.getItemSource() == DBOrderItem.ItemSource.BookingDepositCharge) {
                        availableAmount = Money.add(availableAmount, item.price);
                        continue;
                    }

                    // Only the first booking with a deposit counts for each item. For example, a
                    // deposit charge item priced 25 plus an item whose booking holds a deposit of
                    // 10 gives 35.
                    DBBooking booking = ListHelper.firstOrDefault(item.getBookings(), new ListHelper.ItemDelegate<DBBooking, Boolean>() {
                        @Override
                        public Boolean getItem(DBBooking booking) {
                            return booking.hasDeposit();
                        }
                    });
                    if (booking != null && booking.depositAmount != null) {
                        availableAmount = Money.add(availableAmount, booking.depositAmount.doubleValue());
                    }
                }

                return availableAmount;
            }

            @Override
            public double maxPaymentAmountForOrder(DBOrder order) {
                // The deposit cap equals the deposit amount computed for the order.
                return getAvailableAmount(order);
            }
        });

        // Filled only after the four groups are complete, keeping group order for lookups by id.
        ALL_METHODS.addAll(REGISTER_METHODS);
        ALL_METHODS.addAll(SELFCHECKOUT_METHODS);
        ALL_METHODS.addAll(CUSTOMER_PREFERRED_METHODS);
        ALL_METHODS.addAll(SUGGESTED_METHODS);
    }

    /**
     * Payment method ID
     *
     * @return Method ID
     */
    public int getId() {
        return mId;
    }

    private int mId;

    /**
     * Payment method type
     */
    public Type type;

    /**
     * Localized payment method name resource ID
     */
    private final int mNameResId;

    /**
     * Mapped material icon resource ID
     */
    public Integer iconResourceId;

    /**
     * Stays null unless the seven-argument constructor is given an image.
     */
    public final Integer imageResourceId;

    /**
     * Default refund support, which some entries replace by overriding isRefundSupported.
     */
    private final boolean mIsRefundSupported;

    /**
     * Class of the payment page fragment associated with the payment method
     */
    private Class<? extends PaymentMethodPageFragment> fragmentClass;

    // Holds the custom payment method ID if the current payment method is custom.
    private Integer customId;

    /**
     * Written by isAvailable as a side effect and read by getDescription. Because entries are
     * shared, it holds the text from the last isAvailable call.
     */
    protected String mDescription;

    /**
     * Payment method constructor
     *
     * @param id           Payment method ID
     * @param type         Payment method type
     * @param nameResId    Resource ID for the payment method name
     *                     <p>
     *                     Default refund support is set to TRUE
     */
    public PaymentMethod(int id, Type type, int nameResId) {
        // Chains with no fragment, no icon and refunds enabled.
        this(id, type, null, nameResId, null, true);
    }

    /**
     * Payment method constructor
     * <p>
     * id   payment method ID
     * type payment method type
     *
     * @param nameResId         Resource ID for the payment method name
     * @param iconResId         Resource ID for the payment method material icon
     * @param isRefundSupported Is refund supported
     */
    public PaymentMethod(int id, Type type, Class<? extends PaymentMethodPageFragment> fragmentClass, int nameResId, Integer iconResId, boolean isRefundSupported) {
        // Passes a null image, so only the seven-argument constructor sets imageResourceId.
        this(id, type, fragmentClass, nameResId, iconResId, null, isRefundSupported);
    }

    public PaymentMethod(int id, Type type, Class<? extends PaymentMethodPageFragment> fragmentClass, int nameResId, Integer iconResId, Integer imageResId, boolean isRefundSupported) {
        this.type = type;
        this.fragmentClass = fragmentClass;
        this.mNameResId = nameResId;
        this.iconResourceId = iconResId;
        this.imageResourceId = imageResId;
        this.mIsRefundSupported = isRefundSupported;
        mId = id;
    }

    public int getNameResId() {
        return mNameResId;
    }

    /**
     * Entries with extended icons override this to pick the other font.
     */
    public FontCache.TypeFaceName getIconFontName() {
        return FontCache.TypeFaceName.FONT_MATERIAL;
    }

    public String getDescription() {
        // Falls back to the display name when isAvailable left no description, whether null or
        // empty.
        return TextUtils.isEmpty(mDescription) ? getDisplayName() : mDescription;
    }

    public String getName() {
        return LocalizationManager.getString(getNameResId());
    }

    public String getDisplayName() {
        // The default display name is the name, and entries such as Square override it separately
        // from getName.
        return getName();
    }

    public boolean isRefundSupported() {
        return mIsRefundSupported;
    }

    /**
     * Checks whether additional payment setup is needed
     *
     * @param order Current order
     * @return true if additional payment setup is needed, false otherwise
     */
    public boolean isAdditionalSetupNeeded(DBOrder order) {
        Class<? extends PaymentMethodPageFragment> fragmentClass = getFragmentClass();

        // Setup is needed whenever a page exists, except when that page is the tip page and the
        // order is not eligible for tips. A null order also skips the tip page.
        return fragmentClass != null && (!fragmentClass.equals(TippablePaymentMethodFragment.class) || (order != null && order.isEligibleForTips()));
    }

    public Class<? extends PaymentMethodPageFragment> getFragmentClass() {
        // A fragment given at construction always wins, so the tip-page fallback applies only to
        // entries built with a null fragment.
        if (fragmentClass != null) {
            return fragmentClass;
        }

        final DBCompany company = DBCompany.currentCompany();
        // Tips page is used only if tips are enabled for the company
        boolean tipsEnabled = company != null && company.tipsEnabled;
        // and only if the payment settings require a tip prompt
        DBPaymentSettings paymentSettings = getPaymentSettings();
        boolean tipAdjustmentEnabled = paymentSettings != null && paymentSettings.isTipPromptNeeded();

        // The tip page is returned only when the company has tips on and the settings ask for a
        // tip prompt. Otherwise null means no extra page.
        if (tipsEnabled && tipAdjustmentEnabled) {
            return TippablePaymentMethodFragment.class;
        }

        return null;
    }

    public DBPaymentSettings getPaymentSettings() {
        // Finds settings for this type's id, limited by provider. Because SQLite sorts nulls
        // lowest, ordering by providerId DESC puts a provider-specific row ahead of the generic
        // null-provider row, and executeSingle takes that first row.
        return new Select().from(DBPaymentSettings.class)
                .where("paymentMethodId = ?", type.getId())
                .and(getSelectionByProvider())
                .orderBy("providerId DESC")
                .executeSingle();
    }

    private String getSelectionByProvider() {
        final DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            // Without a company, only generic settings rows are matched.
            return "providerId is null";
        }

        switch (type) {
            case GiftCard: {
                // For gift cards the provider id is the gift card type ordinal, so a matching
                // specific row or the generic row qualifies.
                return String.format("(providerId = %s OR %s)", getGiftCardTypeId(), "providerId is null");
            }

            case CreditCard: {
                // If getMerchantProviderId returns null, the text becomes "providerId = null",
                // which SQL never treats as true, so only the generic null-provider rows match.
                return String.format("(providerId = %s OR %s)", getMerchantProviderId(), "providerId is null");
            }

            default: {
                return "providerId is null";
            }
        }
    }

    private int getGiftCardTypeId() {
        // Reads the constructor's fragment field, not getFragmentClass(), so only entries built
        // with the house account page count as HouseAccount.
        if (fragmentClass == HouseAccountPaymentFragment.class) {
            return DBGiftCard.Type.HouseAccount.ordinal();
        }

        return DBGiftCard.Type.GiftCard.ordinal();
    }

    public Integer getMerchantProviderId() {
        // Only integrated card types (CreditCard and Ebt) report a provider here, and all other
        // types get null.
        if (type.isIntegratedCard()) {
            final DBCompany company = DBCompany.currentCompany();
            if (company == null) return null;

            final Integer typeId = company.getMerchantType().getProviderId();

            // An unknown merchant type falls back to Square when Square is enabled, and to null
            // otherwise.
            if (DBCompany.MerchantType.fromId(typeId) == DBCompany.MerchantType.Unknown) {
                return company.isSquarePaymentEnabled() ? DBCompany.MerchantType.Square.getProviderId() : null;
            }

            return typeId;
        }

        return null;
    }

    @Override public String toString() {
        // Combines name and id, so a method named Cash with id 1 prints "Cash@1".
        return String.format("%s@%s", getName(), getId());
    }

    public Integer getCustomId() {
        return customId;
    }

    /**
     * Private, so customId is set only for the custom methods built inside this class.
     */
    private void setCustomId(Integer customId) {
        this.customId = customId;
    }

    /**
     * Checks whether the payment method is available for the specified order
     *
     * @param order Current order
     * @return true if the payment method is available for the current order
     */
    public boolean isAvailable(DBOrder order) {
        // When the order's CDP applies to this method, the description shows the amount to pay
        // plus the estimated service fee for it. Otherwise it is cleared.
        if (order.isCdpEnabled(this)) {
            mDescription = String.format("%s: %s", getDisplayName(), Money.add(order.getTotalToPay(),
                    order.getEstimatedServiceFee(this)));
        } else {
            mDescription = null;
        }

        // Returns need refund support, rain check refunds are excluded, split payments need
        // installment support, and renewing memberships need the method to allow them.
        return (!order.isReturn || isRefundSupported()) &&
                !order.isRainCheckRefund() &&
                (!order.isPaymentsSplitted || isAvailableForInstallments()) &&
                (!order.anyMembershipWithRenewItems() || isAvailableForMembershipWithRenewal(order));
    }

    public boolean affectsOrderTotal(DBPayment payment) {
        // By default only discount-type payments change the order total.
        return shouldApplyAsDiscount(payment);
    }

    public boolean isAvailableForInstallments() {
        // Overridden by the card and token entries that allow split payments.
        return false;
    }

    public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
        return false;
    }

    public boolean isCancelable(DBOrder order) {
        // Payments can be cancelled unless an entry overrides this.
        return true;
    }

    public boolean shouldApplyAsDiscount(DBPayment payment) {
        return false;
    }

    public double getApplicableAmount(DBOrder order) {
        // The default applicable amount is everything still due on the order.
        return order.getTotalToPay();
    }

    public double maxPaymentAmountForOrder(DBOrder order) {
        // Infinity means no per-method cap, and overrides return a finite amount.
        return Double.POSITIVE_INFINITY;
    }

    public String createDefaultTransactionData() {
        // Null means no default transaction data, and only the external gift card entry overrides
        // it.
        return null;
    }

    /**
     * Returns the list of default register payment methods which are available for the specified order
     *
     * @param order Current order
     * @return List of default payment methods which are available for the specified order
     */
    public static List<PaymentMethod> getMethodsAvailableForRegister(DBOrder order) {
        if (order == null) {
            // A null order yields an empty, modifiable list rather than null.
            return new ArrayList<>();
        }

        List<PaymentMethod> methods = getPaymentMethods(order, REGISTER_METHODS);
        // Custom methods are appended after the built-in ones, so they always come last in the
        // register list.
        appendCustomMethodsToList(methods, order);
        return methods;
    }

    /**
     * Returns the list of default self-checkout payment methods which are available for the specified order
     *
     * @param order Current order
     * @return List of default payment methods which are available for the specified order
     */
    public static List<PaymentMethod> getMethodsAvailableForSelfCheckout(DBOrder order) {
        if (order == null) {
            return new ArrayList<>();
        }

        return getPaymentMethods(order, SELFCHECKOUT_METHODS);
    }

    /**
     * Returns the list of customer preferred payment methods which are available for the specified order
     *
     * @param order Current order
     * @return List of customer preferred payment methods which are available for the specified order
     */
    public static List<PaymentMethod> getCustomerPreferredMethods(DBOrder order) {
        if (order == null) {
            return new ArrayList<>();
        }

        return getPaymentMethods(order, CUSTOMER_PREFERRED_METHODS);
    }

    /**
     * Returns the list of suggested payment methods which are available for the specified order
     *
     * @param order Current order
     * @return List of suggested payment methods
     */
    public static List<PaymentMethod> getSuggestedMethods(DBOrder order) {
        if (order == null) {
            return new ArrayList<>();
        }

        return getPaymentMethods(order, SUGGESTED_METHODS);
    }

    /**
     * Returns the list of payment methods which trigger CDP and are available for the specified order
     *
     * @param order Current order
     * @return List of payment methods which trigger CDP and are available for the specified order
     */
    public static List<PaymentMethod> getDiscountedPaymentMethods(DBOrder order) {
        // Without CDP on the order, no method is treated as discounted.
        if (order == null || !order.isCdpEnabled()) {
            return new ArrayList<>();
        }

        // Only cash and check are discounted methods, and they must also pass their register
        // availability checks.
        final List<Integer> discountedPaymentMethodIds = Arrays.asList(CASH_ID, CHECKMONEYORDER_ID);
        return ListHelper.filter(getPaymentMethods(order, REGISTER_METHODS), new ListHelper.ItemDelegate<PaymentMethod, Boolean>() {
            @Override
            public Boolean getItem(PaymentMethod method) {
                return discountedPaymentMethodIds.contains(method.getId());
            }
        });
    }

    /**
     * Returns the list of payment methods which are available for the specified order
     *
     * @param order Current order
     * @return List of payment methods which are available for the specified order
     */
    private static List<PaymentMethod> getPaymentMethods(DBOrder order, List<PaymentMethod> sourceMethods) {
        List<PaymentMethod> paymentMethods = new ArrayList<>();

        for (PaymentMethod m : sourceMethods) {
            // Each isAvailable call also refreshes that entry's description and any cached state
            // for this order.
            if (m.isAvailable(order)) {
                paymentMethods.add(m);
            }
        }

        return paymentMethods;
    }

    /**
     * Add custom payment methods to list
     */
    private static void appendCustomMethodsToList(List<PaymentMethod> methods, final DBOrder order) {
        // Builds a new subclass per custom record on every call, so these objects are not shared
        // like the static entries.
        for (final DBCustomPaymentMethod item : DBCustomPaymentMethod.getCurrentList()) {

            PaymentMethod method = new PaymentMethod(
                    CUSTOM_METHOD_ID,
                    Type.Custom,
                    CustomMethodPaymentFragment.class,
                    R.string.payment_method_Custom,
                    R.string.ic_account_balance_wallet,
                    item.allowRefund)
            {
                @Override
                public String getName() {
                    return item.name;
                }

                @Override
                public boolean isAvailable(DBOrder order) {
                    // Skips super.isAvailable, so the base refund, split and description rules do
                    // not apply to custom methods.
                    boolean isActive = (item.isActive);
                    if (order.isRainCheckRefund()) {
                        DBCompany company = DBCompany.currentCompany();
                        // On a rain check refund, only the custom method configured for rain
                        // checks stays active.
                        isActive &= (company != null && item.id.equals(company.raincheckCustomPaymentMethodId));
                    }
                    // Returns need allowRefund and sales need allowSale. A return with allowRefund
                    // false hides the method.
                    isActive &= ((order.isReturn && item.allowRefund) || (!order.isReturn && item.allowSale));
                    return isActive && !order.anyMembershipWithRenewItems();
                }

                @Override
                public boolean isAdditionalSetupNeeded(DBOrder order) {
                    // Setup depends only on the record's signature, gift-card and auth-code flags,
                    // not on the fragment class.
                    return item.requireSignature || item.isGiftCardBased || item.requireAuthCode;
                }
            };

            // customId must be set before the method is used, because getCustomPaymentMethodWithId
            // matches on it.
            method.setCustomId(item.id);
            if (method.isAvailable(order)) {
                methods.add(method);
            }
        }
    }

    /**
     * Finds the first default register payment method with the specified type
     *
     * @param methodType Method type
     * @return The first payment method with the specified type
     */
    public static PaymentMethod getPaymentMethodWithType(final Type methodType) {
        if (methodType == null) {
            return null;
        }

        // Only the register group is searched and the first match wins, so Type.CreditCard gives
        // the CREDITCARD_ID entry, not Square or manual entry, and Type.GiftCard gives the
        // external gift card entry.
        return ListHelper.firstOrDefault(REGISTER_METHODS, new ListHelper.ItemDelegate<PaymentMethod, Boolean>() {
            @Override
            public Boolean getItem(PaymentMethod method) {
                return method.type == methodType;
            }
        });
    }

    /**
     * Finds the first default payment method with the specified ID
     *
     * @param methodId Method ID
     * @return The first payment method with the specified ID
     */
    public static PaymentMethod getPaymentMethodWithId(final int methodId) {
        // Searches all groups in order. Custom methods are absent, so CUSTOM_METHOD_ID finds
        // nothing here.
        return ListHelper.firstOrDefault(ALL_METHODS, new ListHelper.ItemDelegate<PaymentMethod, Boolean>() {
            @Override
            public Boolean getItem(PaymentMethod method) {
                return method.getId() == methodId;
            }
        });
    }

    /**
     * Finds the first custom payment method with the specified ID
     *
     * @param methodId Method ID
     * @return The first payment method with the specified ID
     */
    public static PaymentMethod getCustomPaymentMethodWithId(final int methodId, final DBOrder order) {
        List<PaymentMethod> customMethods = new ArrayList<>();
        // Rebuilds custom methods for the order, so only methods available for that order can be
        // found.
        appendCustomMethodsToList(customMethods, order);
        return ListHelper.firstOrDefault(customMethods, new ListHelper.ItemDelegate<PaymentMethod, Boolean>() {
            @Override
            public Boolean getItem(PaymentMethod method) {
                // customId is unboxed for the comparison, and every method from
                // appendCustomMethodsToList has it set to its record id.
                return method.customId == methodId;
            }
        });
    }
}
