/*
 * Fetches a customer's Astro rewards and links each reward to local store products the order
 * screen can use. performHttpRequest resolves a server customer id, falling back to a local lookup
 * by mobileId, and adds it to the params before the base request runs. onReceivedValidJson parses
 * the "data" node, collects the SKUs of valid rewards' eligible items, and looks up matching local
 * products through the company's Astro matching field. It then drops products that carry
 * frequent-feeder discounts and attaches the rest to each reward before notifying the listener.
 * The nested reward types later validate the customer and pick the cheapest free item in an order.
 */
package com.velmeren.Syncronization.Specific.Astro;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompany.AstroConfiguration;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBProductService.SearchItem;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.ListHelper.ItemDelegate;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class GetAstroRewardsTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "astro/rewards";

    private final DBCustomer mCustomer;
    /**
     * Not final because stop() clears it; once cleared, every later result or error is dropped
     * silently.
     */
    private TaskWithResultCompletionListener<List<AstroReward>> mListener;

    public GetAstroRewardsTask(DBCustomer customer, TaskWithResultCompletionListener<List<AstroReward>> listener) {
        super(1, mResourceUrl, new HashMap<String, Object>());

        mCustomer = customer;
        mListener = listener;
    }

    @Override
    protected void performHttpRequest() {
        // A customer that has not synced yet has no valid server id, so the local copy found by
        // mobileId may already hold one.
        Integer customerId = mCustomer.id;
        if (!SyncableEntity.isValidEntityId(customerId)) {
            // Try to find the customer in local db by mobileId
            DBCustomer customer = SyncableEntity.findByMobileId(DBCustomer.class, mCustomer.mobileId);
            if (customer != null && SyncableEntity.isValidEntityId(customer.id)) {
                customerId = customer.id;
            } else {
                // No request is sent without a valid id; the listener gets a failure with the
                // localized warning instead.
                onError(new Exception(LocalizationManager.getString(R.string.customer_id_missing_warning)));
                return;
            }
        }

        // The customer id must be put into the params before the base request runs, because the
        // base task sends whatever params it holds at that point.
        getParams().put("customerId", customerId);
        super.performHttpRequest();
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onError(Exception error) {
        notifyCompletionListener(false, error.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        DBCompany company = DBCompany.currentCompany();
        // Data sent while the company has Astro integration off or missing is treated as no data,
        // so no rewards reach the order flow.
        if (data == null || company == null || !company.enableAstroIntegration) {
            notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data), null);
            return;
        }

        List<AstroReward> rewards = new ArrayList<>();
        AstroRewards astroRewards = JsonParser.fromJson(data.toString(), AstroRewards.class);
        // A response with no rewards is a success carrying an empty list, not an error.
        if (astroRewards.rewards == null || astroRewards.rewards.isEmpty()) {
            notifyCompletionListener(true, null, rewards);
            return;
        }

        // Build list of possible items from Astro rewards, their IDs can be matched to one of the product fields
        Set<String> mappingIds = new HashSet<>();
        for (AstroReward reward : astroRewards.rewards) {
            // Items of invalid rewards are kept out of the product query, but the rewards are
            // still returned below; they can only receive store products already found for valid
            // rewards.
            if (!reward.isValid) {
                continue;
            }

            List<String> itemIds = ListHelper.select(reward.eligibleProducts, new ItemDelegate<AstroItem, String>() {
                @Override
                public String getItem(AstroItem item) {
                    return item.sku;
                }
            });
            mappingIds.addAll(itemIds);
        }
        // The set removes duplicate SKUs shared by several rewards, so each value is bound once in
        // the query.
        List<String> astroItemsMappingList = Lists.newArrayList(mappingIds);

        // One placeholder per distinct SKU; three SKUs give an IN clause with three "?" marks,
        // bound to the SKU array so the values are never inlined into the SQL.
        List<String> queryParams = new ArrayList<>();
        for (int i=0; i<astroItemsMappingList.size(); i++) {
            queryParams.add("?");
        }

        // Find possible products from astro using astro mapping field
        List<SearchItem> searchItems = new ArrayList<>();
        AstroConfiguration astroConfiguration = company.getAstroConfiguration();
        // With no SKUs the query is skipped and searchItems stays empty, which also avoids an IN
        // clause with nothing inside it.
        if (!queryParams.isEmpty()) {
            String whereClause = String.format("%s IN (%s)", astroConfiguration.getMatchingField().getFieldName(), ListHelper.join(queryParams));
            searchItems = DBProductService.searchProducts(whereClause, astroItemsMappingList.toArray(new String[0]));

            // Products with any frequent-feeder discount are removed; this runs one discount
            // lookup per found product.
            searchItems = ListHelper.filter(searchItems, new ListHelper.ItemDelegate<SearchItem, Boolean>() {
                @Override
                public Boolean getItem(SearchItem item) {
                    List<DBDiscount> discounts = DBDiscount.getFrequentFeederDiscountsForProduct(item.id);
                    return discounts.isEmpty();
                }
            });
        }

        // Attach to each reward the store products (without FF discount) that match its Astro items
        for (final AstroReward reward : astroRewards.rewards) {
            // A store product belongs to a reward when any of the reward's Astro items matches it
            // under the configuration's matchProduct rule. One product can therefore appear under
            // several rewards.
            reward.eligibleStoreProducts = ListHelper.filter(searchItems, new ListHelper.ItemDelegate<SearchItem, Boolean>() {
                @Override
                public Boolean getItem(final SearchItem storeItem) {
                    return ListHelper.contains(reward.eligibleProducts, new ListHelper.ItemDelegate<AstroItem, Boolean>() {
                        @Override
                        public Boolean getItem(AstroItem astroItem) {
                            return astroConfiguration.matchProduct(astroItem, storeItem);
                        }
                    });
                }
            });
            rewards.add(reward);
        }

        notifyCompletionListener(true, null, rewards);
    }

    /**
     * The listener may already be null after stop().
     */
    private void notifyCompletionListener(boolean success, String message, List<AstroReward> rewards) {
        if (mListener != null) {
            mListener.onCompleted(this, success, message, rewards);
        }
    }

    public static class AstroRewards {
        public Integer customerId;
        public List<AstroReward> rewards = new ArrayList<>();
    }

    public static class AstroItem {
        public String id;
        public String sku;
        public Double quantity;
    }

    public static class AstroReward {
        public String rewardId;
        public String programName;
        public int targetQuantity;
        public int currentQuantity;
        public int freeQuantity;
        public boolean emailRequired;
        public boolean addressRequired;
        public boolean isValid;
        public List<AstroItem> eligibleProducts = new ArrayList<>();
        public List<SearchItem> eligibleStoreProducts = new ArrayList<>();

        /**
         * Checks are made in order, email before address; the first unmet requirement shows an
         * error dialog and returns false, so only one message is shown.
         */
        public boolean validateCustomer(DBCustomer customer) {
            if (emailRequired && TextUtils.isEmpty(customer.email)) {
                ICAlertDialog.error(R.string.astro_email_required);
                return false;
            }

            if (addressRequired && !customer.isAddressValid()) {
                ICAlertDialog.error(R.string.astro_addres_required);
                return false;
            }

            return true;
        }

        /**
         * Returns null when the reward is invalid, has no linked store products, no order item
         * matches one of them by SKU, or no Astro item matches the chosen product.
         */
        public AstroRewardInfo getApplicableFreeItem(final AstroConfiguration astroConfiguration, final List<DBOrderItem> itemsInOrder) {
            if (!isValid || eligibleStoreProducts.isEmpty()) {
                return null;
            }

            List<SearchItem> possibleStoreItems = new ArrayList<>();
            for (final DBOrderItem item : itemsInOrder) {
                SearchItem searchItem = ListHelper.firstOrDefault(eligibleStoreProducts, new ItemDelegate<SearchItem, Boolean>() {
                    @Override
                    public Boolean getItem(SearchItem localItem) {
                        // Matching is by exact SKU equality between the order item and the linked
                        // store product.
                        return Objects.equals(localItem.getSku(), item.sku);
                    }
                });

                // An order item with two order lines adds the same product twice, which does not
                // change the cheapest pick.
                if (searchItem != null) {
                    possibleStoreItems.add(searchItem);
                }
            }

            if (possibleStoreItems.isEmpty()) {
                return null;
            }

            // Try to select the item that is less in price from available
            ListHelper.orderBy(possibleStoreItems, new ListHelper.ItemCompareDelegate<SearchItem>() {
                @Override
                public Integer compare(SearchItem o1, SearchItem o2) {
                    return Double.compare(o1.price, o2.price);
                }
            });

            final SearchItem storeItem = possibleStoreItems.get(0);
            // The Astro item is found again with the same matchProduct rule used when linking, so
            // the redemption can name the reward's own item id.
            AstroItem astroItem = ListHelper.firstOrDefault(eligibleProducts, new ItemDelegate<AstroItem, Boolean>() {
                @Override
                public Boolean getItem(AstroItem item) {
                    return astroConfiguration.matchProduct(item, storeItem);
                }
            });

            if (astroItem == null) {
                return null;
            }

            AstroRewardInfo info = new AstroRewardInfo();
            info.astroReward = this;
            info.astroItem = astroItem;
            info.localItem = storeItem;

            return info;
        }
    }

    /**
     * Bundles the reward, its matched Astro item and the local product chosen as the free item.
     */
    public static class AstroRewardInfo {
        public AstroReward astroReward;
        public AstroItem astroItem;
        public SearchItem localItem;
    }
}
