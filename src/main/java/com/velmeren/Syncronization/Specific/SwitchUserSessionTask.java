/*
 * Tells the server to switch the authenticated session to another employee and logs the start,
 * finish and failure of each switch with the task's hash code. Only on finish is the local
 * UserSession told which user is now active on the server. That update happens before the base
 * listeners are notified, so they already see the new user.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

public class SwitchUserSessionTask extends AuthenticatedJsonTask {
    public final static String EMPLOYEE_ID_KEY = "employeeId";

    private final static String RESOURCE = "session/switch";

    private int mUserId;

    @Override
    protected void notifyListenerOfFinish() {
        LogManager.log("Switching the session for user %s finished (task %s)", getUserId(), hashCode());

        UserSession.getInstance().setCurrentUserOnServer(getUserId());
        super.notifyListenerOfFinish();
    }

    @Override
    public int getTimeout() {
        return 15000;
    }

    public int getUserId() {
        return mUserId;
    }

    public SwitchUserSessionTask(int employeeId) {
        super(1, RESOURCE, null);

        mUserId = employeeId;

        Map<String, Object> params = new HashMap<>();
        params.put(EMPLOYEE_ID_KEY, employeeId);
        setParams(params);
    }

    @Override
    public void execute() {
        LogManager.log("Switching the session for user %s started (task %s)", getUserId(), hashCode());
        super.execute();
    }

    @Override
    protected void notifyListenerOfError(Exception exception) {
        LogManager.log("Switching the session for user %s failed (task %s)", getUserId(), hashCode());
        // A failed switch leaves the local record of the server-side user unchanged.
        super.notifyListenerOfError(exception);
    }
}
