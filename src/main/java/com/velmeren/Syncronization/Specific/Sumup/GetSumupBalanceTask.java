/*
 * Looks up a customer's loyalty point balance and rewards, by customer id or cellphone, and
 * converts the reply into CustomerInfo.LoyaltyInfo for a callback. The request parameters are
 * fixed at construction, including errorIfNotFound, which is sent to the server. On a valid reply
 * the "data" object is parsed into Response, and the points plus the merged rewards and promos are
 * copied over together with the cellphone given to the constructor. Failures become an Exception
 * that carries only the message. stop() clears the callback, so nothing is delivered afterwards.
 */
package com.velmeren.Syncronization.Specific.Sumup;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GetSumupBalanceTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "pos/loyalty/sumup/balance";

    private static Map<String, Object> prepareParams(Integer customerId,
                                                     String cellphone,
                                                     boolean errorIfNotFound) {
        Map<String, Object> paramsMap = new HashMap<>();

        paramsMap.put("customerId", customerId);
        paramsMap.put("cellphone", cellphone);
        paramsMap.put("errorIfNotFound", errorIfNotFound);

        return paramsMap;
    }

    public static class Response {
        public int points;
        public List<Reward> rewards = new ArrayList<>();
        public List<Reward> promos;
    }

    public static class Reward {
        public String uid;
        public String redemptionUid;
    }

    private Callback<CustomerInfo.LoyaltyInfo> mCallback;
    private final String mCellphone;

    public GetSumupBalanceTask(Integer customerId,
                               String cellphone,
                               boolean errorIfNotFound,
                               Callback<CustomerInfo.LoyaltyInfo> callback) {
        super(1, mResourceUrl, prepareParams(customerId, cellphone, errorIfNotFound));

        mCallback = callback;
        mCellphone = cellphone;
    }

    @Override
    public void stop() {
        mCallback = null;
        super.stop();
    }

    @Override
    protected void onError(final Exception e) {
        // A NotFound response status is reported as success with a null LoyaltyInfo, so callers
        // get onSuccess(null) instead of onError when nothing was found.
        if (getResponseStatus() == ICJsonTask.ResponseStatus.NotFound) {
            notifyCompletionListener(true, null, null);
        } else {
            notifyCompletionListener(false, e.getMessage(), null);
        }
    }

    @Override
    protected void onReceivedValidJson(JSONObject jsonResponse) {
        JSONObject data = jsonResponse.optJSONObject("data");
        if (data == null) {
            notifyCompletionListener(false, "No data node in response", null);
        } else {
            Response response = JsonParser.fromJson(data.toString(), Response.class);
            if (response == null) {
                notifyCompletionListener(false, "Empty response received", null);
            } else {
                // The response has no phone number, so the cellphone kept from the constructor is
                // used. The points are widened from int to double.
                CustomerInfo.LoyaltyInfo loyaltyInfo = new CustomerInfo.LoyaltyInfo(mCellphone, (double) response.points, null);
                List<Reward> rewardList = new ArrayList<>();
                // When rewards is non-empty, rewardList becomes that same list, so adding promos
                // below appends them to response.rewards itself. This affects only the local
                // response object.
                if (response.rewards != null && !response.rewards.isEmpty()) {
                    rewardList = response.rewards;
                }
                if (response.promos != null && !response.promos.isEmpty()) {
                    rewardList.addAll(response.promos);
                }
                // Rewards come first and promos follow, each mapped in order. For example, two
                // rewards and one promo give three RewardInfo entries. With none,
                // loyaltyInfo.rewards is left as the constructor set it.
                if (!rewardList.isEmpty()) {
                    loyaltyInfo.rewards = ListHelper.select(rewardList, new ListHelper.ItemDelegate<Reward, CustomerInfo.RewardInfo>() {
                        @Override
                        public CustomerInfo.RewardInfo getItem(Reward reward) {
                            CustomerInfo.RewardInfo rewardInfo = new CustomerInfo.RewardInfo();
                            rewardInfo.uid = reward.uid;
                            rewardInfo.redemptionUid = reward.redemptionUid;
                            return rewardInfo;
                        }
                    });
                }
                notifyCompletionListener(true, null, loyaltyInfo);
            }
        }
    }

    private void notifyCompletionListener(boolean success, String errorMessage, CustomerInfo.LoyaltyInfo response) {
        Callback<CustomerInfo.LoyaltyInfo> callback = mCallback;
        // The callback is copied locally so that a concurrent stop() cannot null it between the
        // check and its use.
        if (callback == null) {
            return;
        }

        if (success) {
            callback.onSuccess(response);
        } else {
            // Only the message is kept; the original exception's type and stack trace are not
            // passed on, and the message may be null.
            callback.onError(new Exception(errorMessage));
        }
    }
}
