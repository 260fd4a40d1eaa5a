/*
 * Sends redemptions of the Astro offers applied to an order as a post-payment step. The
 * constructor builds the request once from the order and shows a status fragment titled with the
 * redeeming text. onInit starts execute, which sends the request through RedeemAstroOffersTask and
 * then either shows the error and goes back or reports success. buildRedemptions matches each
 * Astro coupon code to an automated discount and emits one entry per unit assigned to order items.
 * The number of entries is capped by the quantity the order records for that automated discount.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Specific.Astro.RedeemAstroOffersTask;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AstroOffersProcessing extends PostPaymentsProcessing {

    /**
     * Built in the constructor; execute sends whatever is held at call time, so setRedemptions can
     * replace it before then.
     */
    private RedeemAstroOffersTask.AstroOffersRequest mRedemptions;

    public RedeemAstroOffersTask.AstroOffersRequest getRedemptions() {
        return mRedemptions;
    }

    public void setRedemptions(RedeemAstroOffersTask.AstroOffersRequest redemptions) {
        mRedemptions = redemptions;
    }

    public AstroOffersProcessing(DBOrder order) {
        setRedemptions(buildRedemptions(order));

        String title = LocalizationManager.getString(R.string.redeeming_astro_offers);
        setTitle(title);

        SimpleStatusPostProcessingFragment statusFragment = new SimpleStatusPostProcessingFragment();
        statusFragment.setStatusText(title);
        setFragment(statusFragment);
    }

    private RedeemAstroOffersTask.AstroOffersRequest buildRedemptions(DBOrder order) {
        // Sku is the fallback matching field when there is no current company.
        DBCompany.AstroConfiguration.MatchingField astroMatchingField = DBCompany.AstroConfiguration.MatchingField.Sku;
        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            astroMatchingField = company.getAstroConfiguration().getMatchingField();
        }

        RedeemAstroOffersTask.AstroOffersRequest result = new RedeemAstroOffersTask.AstroOffersRequest();

        DBCustomer customer = order.getCustomer();
        // Customer identity and address are filled only for a customer that passes
        // isValidSyncedCustomer; otherwise the request carries no customer fields. A missing state
        // is sent as an empty string rather than null.
        if (DBCustomer.isValidSyncedCustomer(customer)) {
            result.customerId = customer.id;
            DBStateProvince customerState = customer.getState();
            result.email = customer.email;
            result.address = customer.address;
            result.city = customer.city;
            result.state = customerState == null ? "" : customerState.abbreviation;
            result.zip = customer.zipPostal;
        }

        // Groups the order's applied discounts whose source is Astro by coupon code, so each
        // distinct code is visited once below even if several discounts share it.
        Map<String, List<DBDiscount>> astroDiscounts = ListHelper.groupBy(
                ListHelper.filter(order.getAppliedDiscounts(false),
                new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount item) {
                        return item.getDiscountSource() == DBDiscount.DiscountSource.Astro;
                    }
                }),
                new ListHelper.ItemDelegate<DBDiscount, String>() {
                    @Override
                    public String getItem(DBDiscount item) {
                        return item.couponCode;
                    }
                });

        // Automated Astro discounts, quantity.
        Map<Integer, Integer> autoDiscounts = order.getAutoDiscountsQuantity();
        // Automated Astro discounts are loaded once here and then searched for each coupon code in
        // the loop.
        List<DBDiscount> automatedDiscounts = DBDiscount.getAutomatedDiscounts(null, DBDiscount.DiscountSource.Astro);

        for (Map.Entry<String, List<DBDiscount>> discountPair : astroDiscounts.entrySet()) {
            final String discountCode = discountPair.getKey();
            // Separate logic for astro automatic offers
            final DBDiscount autoDiscount =
                    ListHelper.firstOrDefault(automatedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBDiscount input) {
                            // An automated discount matches when its automation settings list this
                            // coupon code among their base discounts; the first match wins.
                            DBDiscount.AutomationSettingsBase aDiscount = new DBDiscount.AutomationSettingsBase(input, input.automationSettings);
                            return aDiscount.baseDiscounts.contains(discountCode);
                        }
                    });

            if (autoDiscount == null) continue; // no such discount, then skip this iteration
            // The order's recorded quantity for this automated discount, keyed by its id; a code
            // with no recorded quantity produces no redemptions.
            Integer quantity = autoDiscounts.get(autoDiscount.id);

            if (quantity == null) continue;

            // Items are scanned in order, and items without a product are skipped. Each remaining
            // item adds one redemption per unit of its automatically assigned order discount for
            // this automated discount, until the quantity runs out. E.g. quantity 3 with two items
            // carrying 2 units each gives 2 entries from the first item and 1 from the second.
            for (DBOrderItem item : order.getItems()) {
                DBProductService productService = item.getProductService();
                if (productService != null) {
                    List<DBOrderDiscount> appliedDiscounts =
                            item.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically);
                    DBOrderDiscount orderDiscount =
                            ListHelper.firstOrDefault(appliedDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderDiscount input) {
                                    return Objects.equals(input.discountId, autoDiscount.id);
                                }
                            });
                    if (orderDiscount != null && orderDiscount.quantity != null) {
                        DBDiscount discount = orderDiscount.getDiscount();
                        if (discount != null) {
                            for (int i=0; i<orderDiscount.quantity; i++) {
                                RedeemAstroOffersTask.AstroOfferItem redemption = new RedeemAstroOffersTask.AstroOfferItem();

                                redemption.offerId = discount.externalId;
                                redemption.offerName = discount.discountName;
                                redemption.orderItemMobileId = item.mobileId;

                                // The ProductCode setting sends the product code; Sku and any
                                // other setting send the SKU.
                                switch (astroMatchingField) {
                                    case ProductCode:
                                        redemption.productCode = productService.productCode;
                                        break;
                                    case Sku:
                                    default:
                                        redemption.productCode = productService.sku;
                                        break;
                                }

                                result.redemptions.add(redemption);

                                // The inner break ends the current item and the outer break stops
                                // scanning further items once the quantity reaches zero.
                                quantity--;
                                if (quantity == 0)
                                    break;
                            }

                            if (quantity == 0)
                                break;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onInit() {
        // Redemption starts as soon as the step is initialised, with no user input.
        execute();
    }

    @Override
    public void execute() {
        new RedeemAstroOffersTask(getRedemptions(), new TaskCompletionListener() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage) {
                // On failure the error is shown and goBack is called instead of onSuccess, so the
                // step does not report completion.
                if (!success) {
                    ICAlertDialog.error(errorMessage);
                    goBack();
                } else {
                    onSuccess();
                }
            }
        }).execute();
    }
}
