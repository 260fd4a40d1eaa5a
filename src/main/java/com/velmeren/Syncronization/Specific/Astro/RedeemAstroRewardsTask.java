/*
 * Sends Astro reward redemptions and cancellations together to the "astro/rewards/redeem" resource
 * and reports only success or failure. The body is the JSON form of the AstroRewardsRequest given
 * at construction, which is why no params map is passed. A valid JSON response is success
 * regardless of content, and an error forwards its message to the listener. stop() clears the
 * listener so a later completion is ignored.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RedeemAstroRewardsTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "astro/rewards/redeem";

    private final AstroRewardsRequest mRedemptions;
    private TaskCompletionListener mListener;

    public RedeemAstroRewardsTask(AstroRewardsRequest redemptions, TaskCompletionListener listener) {
        super(1, mResourceUrl, null);

        mRedemptions = redemptions;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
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
     * Both lists are sent in one request, so a single call can redeem some rewards and cancel
     * others.
     */
    public static class AstroRewardsRequest {
        public Integer customerId;
        public String email;
        public String address;
        public String city;
        public String state;
        public String zip;
        public List<AstroRewardItem> redemptions = new ArrayList<>();
        public List<AstroRewardItem> cancellations = new ArrayList<>();
    }

    /**
     * Names the reward, the Astro item used from it and the local item by mobile id.
     */
    public static class AstroRewardItem {
        public String rewardId;
        public String astroItemId;
        public Long itemMobileId;
    }
}
