/*
 * Sends a set of Astro rewards to the "astro/rewards/validate" resource and returns the server's
 * list of rewards. The body is the JSON form of the AstroRewards given at construction. The
 * response "data" node is parsed back into AstroRewards and its reward list goes to the listener;
 * a missing node or list is reported as no data. stop() clears the listener so later results are
 * dropped.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.List;

import org.json.JSONObject;

public class ValidateAstroRewardsTask extends AuthenticatedJsonTask {
    private static final String mResourceUrl = "astro/rewards/validate";

    private final GetAstroRewardsTask.AstroRewards mRewards;
    private TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> mListener;

    public ValidateAstroRewardsTask(GetAstroRewardsTask.AstroRewards rewards,
                                    TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> listener) {
        super(1, mResourceUrl, null);

        mRewards = rewards;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRewards);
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
        if (data == null) {
            notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data), null);
            return;
        }

        // The returned rewards are new objects parsed from the response, not the ones sent, so
        // local product links made by GetAstroRewardsTask are not carried over.
        GetAstroRewardsTask.AstroRewards rewards = JsonParser.fromJson(data.toString(), GetAstroRewardsTask.AstroRewards.class);
        // A null list is a failure, but an empty list is passed on as a success with no rewards.
        if (rewards == null || rewards.rewards == null) {
            notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data), null);
            return;
        }

        notifyCompletionListener(true, null, rewards.rewards);
    }

    private void notifyCompletionListener(boolean success, String message, List<GetAstroRewardsTask.AstroReward> validRewards) {
        if (mListener != null) {
            mListener.onCompleted(this, success, message, validRewards);
        }
    }
}
