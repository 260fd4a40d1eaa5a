/*
 * Posts prepaid package usage for an order to "pos/packages" through the authenticated task base.
 * prepareParams builds one "packages" list from the given order items and discounts. The result
 * goes to an optional listener: success on any valid JSON response, or failure with the exception
 * message.
 */
package com.velmeren.Syncronization.Specific.PrepaidPackages;

import com.android.volley.Request;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProcessPrepaidPackageItemsTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/packages";

    private TaskCompletionListener mListener;

    public ProcessPrepaidPackageItemsTask(DBOrder order, List<DBOrderItem> orderItems, List<DBOrderDiscount> orderDiscounts, TaskCompletionListener listener) {
        super(Request.Method.POST, mResourceUrl, prepareParams(order, orderItems, orderDiscounts));
        mListener = listener;
    }

    private static Map<String, Object> prepareParams(DBOrder order, List<DBOrderItem> orderItems, List<DBOrderDiscount> orderDiscounts) {
        // Each entry is a map. Order item entries carry quantity, redemption quantity and package
        // item ID, while discount entries carry a computed quantity and the discount ID.
        List<Map<String, Object>> packages = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();

        // All items of the order are loaded once, so each discount can be matched to its item by
        // mobile ID.
        List<DBOrderItem> allOrderItems = order.getItems();

        // Entries keep input order: all given order items come first, then all discounts.
        for (DBOrderItem orderItem: orderItems) {
            Map<String, Object> savedOrderItem = new HashMap<>();
            savedOrderItem.put("orderItemId", orderItem.id);
            savedOrderItem.put("orderItemMId", orderItem.mobileId);
            savedOrderItem.put("quantity", orderItem.quantity);
            savedOrderItem.put("redemptionQuantity", orderItem.redemptionQuantity);
            savedOrderItem.put("orderPackageItemId", orderItem.orderPackageItemId);
            packages.add(savedOrderItem);
        }

        for (DBOrderDiscount orderDiscount: orderDiscounts) {
            // Finds the first order item whose mobileId equals the discount's orderItemMobileId;
            // the null check below covers the case where none is found.
            DBOrderItem orderItem = ListHelper.firstOrDefault(
                allOrderItems,
                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem orderItem) {
                        return orderItem.mobileId.equals(orderDiscount.orderItemMobileId);
                    }
                }
            );

            // When no item matches, the discount counts as applied once.
            int discountApplicationQuantity = 1;
            if (orderItem != null) {
                // The reserved amount divided by the item's full price gives how many units the
                // discount covers, rounded up; a quotient of 2.5 becomes 3.
                double quantity = Math.ceil(orderDiscount.reservedAmount / orderItem.getFullPrice());
                discountApplicationQuantity = (int)quantity;
            }

            Map<String, Object> savedOrderItem = new HashMap<>();
            // Discount entries take their order item IDs from the discount itself, not from the
            // matched item.
            savedOrderItem.put("orderItemId", orderDiscount.orderItemId);
            savedOrderItem.put("orderItemMId", orderDiscount.orderItemMobileId);
            savedOrderItem.put("quantity", discountApplicationQuantity);
            savedOrderItem.put("discountId", orderDiscount.discountId);
            packages.add(savedOrderItem);
        }

        // With one item and one discount the payload is {"packages": [{orderItemId, orderItemMId,
        // quantity, redemptionQuantity, orderPackageItemId}, {orderItemId, orderItemMId, quantity,
        // discountId}]}.
        params.put("packages", packages);

        return params;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListeners(false, e.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // The response body is not read; valid JSON alone counts as success.
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onCompleted(this, success, errorMessage);
        }
    }
}
