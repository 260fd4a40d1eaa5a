/*
 * Requests Astro rewards for a customer by building a two-task sync scenario and handing it to a
 * new manager instance. The customer upload task is added first and the rewards request after it.
 * A failed upload reports failure through the caller's listener with a null result. The same
 * listener is given to the rewards task, which receives the rewards list.
 */
package com.velmeren.Syncronization.Managers;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.SingleCustomerPutTask;

import java.util.List;

public class AstroRewardsSyncManager extends ICSyncManager {
    private static ICSyncScenario requestAstroRewardsSyncScenario(final DBCustomer customer,
                                                                  final TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> taskCompletionListener) {
        ICSyncScenario scenario = new ICSyncScenario();

        // Anonymous subclass so that an upload error also reaches the caller. The listener is
        // called here without a null check, so callers must pass one.
        SingleCustomerPutTask putCustomer = new SingleCustomerPutTask(customer, null) {
            @Override
            protected void onError(Exception error) {
                super.onError(error);

                taskCompletionListener.onCompleted(this, false, error.getMessage(), null);
            }
        };
        scenario.addTask(putCustomer);

        GetAstroRewardsTask task = new GetAstroRewardsTask(customer, taskCompletionListener);
        scenario.addTask(task);

        return scenario;
    }

    public static void requestAstroRewards(DBCustomer customer,
                                           TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> taskCompletionListener) {
        AstroRewardsSyncManager manager = new AstroRewardsSyncManager();
        manager.addSyncScenario(requestAstroRewardsSyncScenario(customer, taskCompletionListener));
    }
}
