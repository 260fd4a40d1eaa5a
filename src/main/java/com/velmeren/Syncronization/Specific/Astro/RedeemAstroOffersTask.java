/*
 * Sends a redemption of Astro offers to the "astro/offers/redeem" resource and reports only
 * success or failure. The request body is the JSON form of the AstroOffersRequest given at
 * construction, so the params map is null. A valid JSON response counts as success whatever it
 * contains; errors pass their message to the listener. stop() clears the listener so later results
 * are dropped.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RedeemAstroOffersTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "astro/offers/redeem";

    private final AstroOffersRequest mRedemptions;
    private TaskCompletionListener mListener;

    public RedeemAstroOffersTask(AstroOffersRequest redemptions, TaskCompletionListener listener) {
        super(1, mResourceUrl, null);

        mRedemptions = redemptions;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        // Serialized when the request body is needed, so changes made to the request object before
        // that point are included.
        return JsonParser.toJson(mRedemptions);
    }

    @Override
    public void stop() {
        mListener = null;
        super.stop();
    }

    @Override
    protected void onError(Exception error) {
        notifyCompletionListener(false, error.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject response) {
        notifyCompletionListener(true, null);
    }

    private void notifyCompletionListener(boolean success, String message) {
        if (mListener != null) {
            mListener.onCompleted(this, success, message);
        }
    }

    /**
     * Customer id and contact details sent with the list of offers to redeem.
     */
    public static class AstroOffersRequest {
        public Integer customerId;
        public String email;
        public String address;
        public String city;
        public String state;
        public String zip;
        public List<AstroOfferItem> redemptions = new ArrayList<>();
    }

    public static class AstroOfferItem {
        public String productCode;
        public String offerId;
        public String offerName;
        /**
         * Ties the redeemed offer to an order item by its mobile id.
         */
        public Long orderItemMobileId;
    }
}
