/*
 * Reports an order's unprocessed prepaid-package items and stored discounts to the server, then
 * tells the listener that the step is finished. The owner sets the items, discounts and order
 * before the view is created. onCreateView schedules processPrepaidPackageItems, which filters
 * both lists and runs ProcessPrepaidPackageItemsTask only if something is left to send. On success
 * the callback flags each sent item and discount as processed and calls
 * onAllPrepaidPackageItemsProcessed. On failure it only writes the server message into the status
 * text, so the fragment stays on screen.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Specific.PrepaidPackages.ProcessPrepaidPackageItemsTask;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.List;
import java.util.Map;

public class PrepaidPackageProcessingFragment extends ICFragment {

    //region Listener
    public interface EventListener extends ICFragment.EventListener {
        /**
         * Called once there is nothing left to send, either because the filters found nothing or
         * because the server task succeeded.
         */
        void onAllPrepaidPackageItemsProcessed();
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }
    //endregion

    //region Fields
    private TextView mStatusTextView;
    /**
     * The item and discount lists must be non-null by the time processing runs, because their
     * sizes are read without a null check.
     */
    private List<DBOrderItem> mItems;
    private List<DBOrderDiscount> mDiscounts;
    private DBOrder mOrder;
    //endregion

    //region Properties

    public List<DBOrderItem> getItems() {
        return mItems;
    }

    public List<DBOrderDiscount> getDiscounts() {
        return mDiscounts;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setItems(List<DBOrderItem> items) {
        mItems = items;
    }

    public void setDiscounts(List<DBOrderDiscount> discounts) {
        mDiscounts = discounts;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    //endregion

    //region Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_prepaid_packages_processing, container, false);

        mStatusTextView = (TextView)contentView.findViewById(R.id.statusTextView);

        // Runs processing 100 ms later on the main looper, so it starts after onCreateView has
        // returned and mStatusTextView is assigned; the error path writes to that view.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                processPrepaidPackageItems();
            }
        }, 100);

        return contentView;
    }

    /**
     * Returns false unconditionally, so this step always reports that it cannot be discarded.
     */
    public boolean isAbleToDiscard() {
        return false;
    }

    //endregion

    //region Processing
    private void processPrepaidPackageItems() {
        // When both lists are empty, filtering is skipped and the listener is notified at once.
        if (getItems().size() > 0 || getDiscounts().size() > 0) {
            List<DBOrderItem> itemsToProcess = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    // Only package purchases and redemptions that are not yet flagged as processed
                    // are sent; items flagged in an earlier successful run are left out.
                    return (item.isPrepaidPackage() || item.isPrepaidPackageRedemption()) && !item.isOrderPackageItemProcessed();
                }
            });

            // Only discounts whose discountId is a key in the order's Store decisions map qualify;
            // a null id is rejected before the map is consulted.
            final Map<?, ?> discountApplyDecisions =
                    getOrder().getDiscountApplyDecisions(DBOrder.DiscountApplyDecision.Store);

            List<DBOrderDiscount> discountsToProcess = ListHelper.filter(getDiscounts(), new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBOrderDiscount discount) {
                    return discount.discountId != null && discountApplyDecisions.containsKey(discount.discountId) && !discount.isOrderPackageItemProcessed();
                }
            });

            // If both filters come back empty, for example because every item was already
            // processed, control falls through and the listener is notified without a server call.
            if (itemsToProcess.size() > 0 || discountsToProcess.size() > 0) {
                processViaWeb(itemsToProcess, discountsToProcess);
                return;
            }
        }
        if (getListener() != null) {
            getListener().onAllPrepaidPackageItemsProcessed();
        }
    }

    //region Server processing
    private void processViaWeb(final List<DBOrderItem> itemsToProcess, final List<DBOrderDiscount> discounts) {
        new ProcessPrepaidPackageItemsTask(getOrder(), itemsToProcess, discounts, new TaskCompletionListener() {
            @Override
            public void onCompleted(ICJsonTask task, boolean status, String message) {
                // Processed flags are set only after the server reports success; on failure every
                // item and discount stays unprocessed.
                if (status) {
                    for (DBOrderItem orderItem : itemsToProcess) {
                        orderItem.setOrderPackageItemProcessed(true);
                    }

                    List<DBOrderItem> orderItems = getOrder().getItems();
                    // Each sent discount is matched to its order item by comparing mobileId with
                    // discount.orderItemMobileId.
                    for (final DBOrderDiscount discount : discounts) {
                        DBOrderItem discountOrderItem = ListHelper.firstOrDefault(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                            @Override
                            public Boolean getItem(DBOrderItem item) {
                                return item.mobileId.equals(discount.orderItemMobileId);
                            }
                        });

                        // If no order item matches, no item is marked, but the discount itself is
                        // still flagged as processed.
                        if (discountOrderItem != null) {
                            discountOrderItem.setIsStoredDiscount(true);
                        }

                        discount.setOrderPackageItemProcessed(true);
                    }

                    if (getListener() != null) {
                        getListener().onAllPrepaidPackageItemsProcessed();
                    }
                } else {
                    // The server message is inserted into the localized error format, and the
                    // listener is not called.
                    mStatusTextView.setText(String.format(LocalizationManager.getString(R.string.prepaid_package_processing_error), message));
                }
            }
        }).execute();
    }

    //endregion

    //endregion
}
