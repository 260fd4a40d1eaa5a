/*
 * Sends an order's tax request as a JSON body to an authenticated endpoint and hands the parsed
 * reply to a single optional listener. Callers build the request with AvalaraOrderInfo.fromOrder,
 * which copies the order id, the order discount, a shipping address and one item record per order
 * line. The same class parses the response's "data" object, where the server supplies per-item tax
 * values that are read back through the ItemTaxProvider interface. Both success and failure end in
 * one listener callback.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetAvalaraTaxTask extends AuthenticatedJsonTask {

    /**
     * Returned by getTimeout below, overriding the base task's value for this request only.
     */
    private static final int AVALARA_TAX_TASK_TIMEOUT = 30000;

    public interface GetAvalaraTaxCompletionListener {
        void onGetAvalaraTaxCompleted(boolean success, String errorMessage, AvalaraOrderInfo result);
    }

    private static final String RESOURCE_URL = "pos/tax/avalara/get";

    private GetAvalaraTaxCompletionListener mListener;
    /**
     * Serialised with JsonParser on every getRequestBody call, including the extra call made for
     * logging before the request.
     */
    private AvalaraOrderInfo mRequest;

    public GetAvalaraTaxTask(AvalaraOrderInfo request,
                             GetAvalaraTaxCompletionListener listener)
    {
        super(1, RESOURCE_URL, null);

        mRequest = request;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRequest);
    }

    @Override
    protected void performHttpRequest() {
        LogManager.log("Avalara request: %s", getRequestBody());
        super.performHttpRequest();
    }

    /**
     * Base error handling runs first. The listener then receives false, the exception message and
     * no result.
     */
    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListeners(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        // The listener gets the parsed "data" object rather than the whole reply; the full JSON is
        // logged after parsing.
        JSONObject avalaraResponse = json.optJSONObject("data");
        AvalaraOrderInfo avalaraOrderInfo = JsonParser.fromJson(avalaraResponse, AvalaraOrderInfo.class);
        LogManager.log("Avalara response received: %s", json);
        notifyCompletionListeners(true, null, avalaraOrderInfo);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, AvalaraOrderInfo result) {
        if(mListener != null) {
            mListener.onGetAvalaraTaxCompleted(success, errorMessage, result);
        }
    }

    /**
     * One shape serves both the request and the reply, so fields left unset on the request are
     * filled from the parsed response where the server supplies them.
     */
    public static class AvalaraOrderInfo {
        public String id;
        public Double discount;
        public Double staticTaxRate;
        public AvalaraOrderShippingAddress shippingAddress;
        public ArrayList<AvalaraOrderItem> items;

        public static class AvalaraOrderItem implements DBOrderItem.ItemTaxProvider {
            public long id;
            public Integer shippingOption;
            public Double quantity;
            public Double price;
            public String sku;
            public Double discount;
            public Double tax;
            public Double individualDiscount;

            /**
             * tax stays null here and is set only when an item is parsed from the server reply.
             * price comes from getFullPrice and discount from getDiscountAmount, while
             * individualDiscount is copied as stored.
             */
            public static AvalaraOrderItem fromOrderItem(DBOrderItem orderItem) {
                AvalaraOrderItem avalaraItem = new AvalaraOrderItem();
                avalaraItem.id = orderItem.mobileId;
                avalaraItem.shippingOption = orderItem.shippingOptionId;
                avalaraItem.sku = orderItem.sku;
                avalaraItem.price = orderItem.getFullPrice();
                avalaraItem.quantity = orderItem.quantity;
                avalaraItem.discount = orderItem.getDiscountAmount();
                avalaraItem.individualDiscount = orderItem.individualDiscount;
                return avalaraItem;
            }

            /**
             * Exposes the source order item's mobile id, boxed from the primitive field, as the
             * ItemTaxProvider id.
             */
            @Override
            public Long getId() {
                return id;
            }

            @Override
            public Double getTax() {
                return tax;
            }
        }

        public static class AvalaraOrderShippingAddress {
            public String address1;
            public String address2;
            public String city;
            public String state;
            public String country;
            public String zip;

            /**
             * Only orders whose shipping option is Ship get an address; otherwise every field
             * stays null. A missing state or country becomes an empty string, and the other fields
             * are copied as they are.
             */
            public static AvalaraOrderShippingAddress fromOrder(DBOrder order) {
                AvalaraOrderShippingAddress address = new AvalaraOrderShippingAddress();
                if(order.getShippingOption() == Shipping.Type.Ship) {
                    Shipping.Info shippingInfo = order.getShippingInfo();
                    address.address1 = shippingInfo.address;
                    address.address2 = shippingInfo.address2;
                    address.city = shippingInfo.city;
                    address.state = shippingInfo.state == null ? "" : shippingInfo.state.name;
                    address.country =  shippingInfo.country != null ? shippingInfo.country.name : "";
                    address.zip = shippingInfo.zip;
                }
                return address;
            }
        }

        /**
         * The items list is never null; an order with no items yields an empty list.
         */
        public static AvalaraOrderInfo fromOrder(DBOrder order) {
            AvalaraOrderInfo request = new AvalaraOrderInfo();

            request.items = new ArrayList<>();
            request.shippingAddress = AvalaraOrderShippingAddress.fromOrder(order);
            request.id = order.temporaryOrderId;
            request.discount = order.discount;

            for (DBOrderItem orderItem : order.getItems()) {
                request.items.add(AvalaraOrderItem.fromOrderItem(orderItem));
            }

            return request;
        }
    }

    @Override
    public int getTimeout() {
        return AVALARA_TAX_TASK_TIMEOUT;
    }
}
