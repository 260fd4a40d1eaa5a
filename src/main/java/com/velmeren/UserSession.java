/*
 * Keeps the signed-in state in Settings behind one singleton: the session key, the current user
 * and company ids, the user id last pushed to the server, and a reseller flag. Opening stores the
 * key and login date; closing clears the key, points the database back at company 0 and resets the
 * user to 0. Restore reconnects the stored company's database only when a key, a company and a
 * user are all present. Changes are announced through BroadcastManager intents, and server-side
 * user switches are queued in SessionSwitchSyncManager, which runs only the newest requested
 * switch.
 */
package com.velmeren;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.Syncronization.Specific.SwitchUserSessionTask;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.Date;

public class UserSession {
    /**
     * Settings key for the device-side user id; it also serves as the intent extra that carries a
     * user id in the server-switch broadcasts.
     */
    public static final String CURRENT_USER_ID_KEY = "currentUserIdKey";
    private static final String CURRENT_COMPANY_ID_KEY = "currentCompanyIdKey";
    public static final String SESSION_KEY = "sessionKey";
    private static final String CURRENT_USER_ON_SERVER_KEY = "CURRENT_USER_ON_SERVER_KEY";
    public static final String IS_RESELLER_LOGGED = "IS_RESELLER_LOGGED";

    public static final String USER_DID_SWITCH_ON_DEVICE_EVENT = "USER_DID_SWITCH_ON_DEVICE_EVENT";
    public static final String USER_DID_SWITCH_ON_SERVER_EVENT = "USER_DID_SWITCH_ON_SERVER_EVENT";
    public static final String USER_SWITCH_ON_SERVER_FAILED_EVENT = "USER_SWITCH_ON_SERVER_FAILED_EVENT";

    public static final String COMPANY_WILL_SWITCH_EVENT = "COMPANY_WILL_SWITCH_EVENT";
    public static final String COMPANY_DID_SWITCH_EVENT = "COMPANY_DID_SWITCH_EVENT";

    public static final String SESSION_OPEN_EVENT = "SESSION_OPEN_EVENT";
    public static final String SESSION_CLOSE_EVENT = "SESSION_CLOSE_EVENT";
    public static final String SESSION_RESTORED_EVENT = "SESSION_RESTORED_EVENT";

    public static final String LOG_OUT_REQUEST = "LOG_OUT_REQUEST";
    public static final String SIGN_OUT_REQUEST = "SIGN_OUT_REQUEST";
    public static final String FORCE_LOGOUT_REQUESTED = "FORCE_LOGOUT_REQUESTED";
    public static final String EXTRA_FORCE_LOGOUT_NOTIFY_USER = "EXTRA_FORCE_LOGOUT_NOTIFY_USER";

    private static UserSession sInstance = null;

    /**
     * Cache of the decrypted key; setSessionKey resets it to null so that the next
     * getClearSessionKey call decrypts the newly stored value.
     */
    private String mDecryptedSessionKey = null;

    static class SessionSwitchSyncManager extends ICSyncManager {

        /**
         * Id of the most recently requested server switch; each addSwitchTask overwrites it, so it
         * decides which queued switch wins.
         */
        int mUserId;

        int getUserId() {
            return mUserId;
        }

        void setUserId(int userId) {
            mUserId = userId;
        }

        void addSwitchTask(SwitchUserSessionTask task) {
            setUserId(task.getUserId());

            if (SyncManager.State.PAUSED == getState()) {
                this.stop();
            }

            // Each request gets its own one-task scenario, added after a PAUSED manager has been
            // stopped.
            ICSyncScenario scenario = new ICSyncScenario();
            scenario.addTask(task);
            addSyncScenario(scenario);
        }

        @Override
        protected void continueAfterTask(WebTask task) {
            SwitchUserSessionTask nextTask = (SwitchUserSessionTask) task;
            int lastUserId = getUserId();
            // When the finished task's user matches the newest request, the sync is finalized and
            // success is broadcast with that id; a task for an older user falls through to the
            // search below.
            if (nextTask.getUserId() == lastUserId) {
                finalizeSync();

                Intent intent = new Intent(USER_DID_SWITCH_ON_SERVER_EVENT);
                intent.putExtra(CURRENT_USER_ID_KEY, lastUserId);
                BroadcastManager.sendBroadcast(intent);
                return;
            }

            // Skip queued switches that are superseded by the latest requested user
            do {
                // Example: with switches to users 5, 7 and 9 queued in the current scenario and 5
                // just finished, lastUserId is 9, so 7 is skipped and the loop stops on 9; if no
                // later task in this scenario asks for 9, nextTask ends null.
                nextTask = (SwitchUserSessionTask)getCurrentScenario().getNextRequestAfter(nextTask);
                if (nextTask == null) {
                    break;
                }
            } while (nextTask.getUserId() != lastUserId);

            // With no match, this method neither continues nor finalizes the sync and sends no
            // broadcast.
            if (nextTask != null) {
                super.continueFromTask(nextTask);
            }
        }

        @Override
        public void onTaskFailed(WebTask task, Exception error) {
            super.onTaskFailed(task, error);

            // The failure broadcast carries the failed task's own user id, which may differ from
            // the newest requested id held in mUserId.
            int lastUserId = ((SwitchUserSessionTask) task).getUserId();
            Intent intent = new Intent(USER_SWITCH_ON_SERVER_FAILED_EVENT);
            intent.putExtra(CURRENT_USER_ID_KEY, lastUserId);
            BroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * One manager per session instance, so all switchUserOnServer calls share its queue and
     * mUserId.
     */
    private SessionSwitchSyncManager mSessionSwitchSyncManager = new SessionSwitchSyncManager();

    public static class FailedToConnectToCompanyDBException extends Exception {
    }

    private UserSession() {
    }

    public String getSessionKey() {
        return Settings.getString(SESSION_KEY, null);
    }

    /**
     * Returns the cached clear key if present; a null or empty stored key is returned unchanged
     * and not cached.
     */
    public String getClearSessionKey() {
        if (!TextUtils.isEmpty(mDecryptedSessionKey)) {
            return mDecryptedSessionKey;
        }

        String sessionKey = this.getSessionKey();
        if (TextUtils.isEmpty(sessionKey)) {
            return sessionKey;
        }

        // The cache is primed with the stored value before decrypting, so if decryption throws,
        // the error is logged and the stored value itself is returned and cached until the key
        // changes.
        mDecryptedSessionKey = sessionKey;
        try {
            mDecryptedSessionKey = CryptographyManager.aes256DecryptFromBase64(sessionKey, "SESSION_KEY_SECRET_PLACEHOLDER");
        } catch (Exception e) {
           LogManager.log(e);
        }

        return mDecryptedSessionKey;
    }

    private void setSessionKey(String key) {
        Settings.putString(SESSION_KEY, key);
        mDecryptedSessionKey = null;
    }

    public boolean isResellerLogin() {
        return Settings.getBool(IS_RESELLER_LOGGED);
    }

    public void setIsResellerLogin(boolean isReseller) {
        Settings.putBool(IS_RESELLER_LOGGED, isReseller);
    }

    public int getCurrentUserId() {
        return Settings.getInt(CURRENT_USER_ID_KEY);
    }

    public void setCurrentUserId(Integer userId) {
        // userId is unboxed for this comparison, so it must not be null; an unchanged id returns
        // early with no broadcast.
        if (userId == getCurrentUserId()) {
            return;
        }

        // The server user is reset to 0 so getCurrentUserOnServer no longer reports the previous
        // user; the device-switch event that follows carries no extras.
        setCurrentUserOnServer(0);
        Settings.putInt(CURRENT_USER_ID_KEY, userId);
        BroadcastManager.sendBroadcast(new Intent(USER_DID_SWITCH_ON_DEVICE_EVENT));

        LogManager.log("Current user id switched to %s", userId);
    }

    public int getCurrentCompanyId() {
        return Settings.getInt(CURRENT_COMPANY_ID_KEY);
    }

    public void setCurrentCompanyId(Integer companyId) {
        if (companyId == getCurrentCompanyId()) {
            return;
        }

        // Company and partner caches are cleared before the new id is stored; unlike
        // setCurrentUserId, no broadcast is sent.
        DBCompany.clearCurrentCompanyCache();
        DBPartner.clearCurrentPartnerCache();

        Settings.putInt(CURRENT_COMPANY_ID_KEY, companyId);

        LogManager.log("Current company id switched to %d", companyId);
    }

    public void setCurrentCompanyIdAndSwitchDatabase(Integer companyId) throws FailedToConnectToCompanyDBException {
        setCurrentCompanyId(companyId);

        // The id is already stored when the database switch runs, so a migration failure leaves
        // the new id in Settings while being rethrown as FailedToConnectToCompanyDBException
        // without its cause.
        try {
            switchToCompany(companyId);
        } catch (DBManager.MigrationFailedException e) {
            throw new FailedToConnectToCompanyDBException();
        }
    }

    /**
     * Get singleton instance of UserSession class.
     *
     * @return Instance of UserSession
     */
    public static synchronized UserSession getInstance() {
        // Lazy creation under the class lock, so concurrent first calls all get the same instance.
        if (sInstance == null) {
            sInstance = new UserSession();
        }
        return sInstance;
    }

    /**
     * Open an user session with session key
     *
     * @param sessionKey session key obtained from the server for an authenticated user
     * @throws IllegalStateException Session is already opened
     */
    public void open(String sessionKey) throws IllegalStateException {
        // Opened means a non-null stored key; forceOpen skips this check and overwrites any
        // existing key.
        if (this.isOpened()) {
            throw new IllegalStateException(LocalizationManager.getString(R.string.session_is_already_opened));
        }

        forceOpen(sessionKey);
    }

    public void forceOpen(String sessionKey) {
        setSessionKey(sessionKey);
        ICDevice.setLastLoginDate(new Date());

        BroadcastManager.sendBroadcast(new Intent(SESSION_OPEN_EVENT));
    }

    public void close() {
        if (!this.isOpened()) {
            throw new IllegalStateException(LocalizationManager.getString(R.string.session_is_already_closed));
        }

        // The key is cleared first, so isOpened is already false while the database switch and
        // user reset below run and send their broadcasts.
        setIsResellerLogin(false);
        setSessionKey(null);

        try {
            // Company 0 goes through setCurrentCompanyId and switchToCompany; a failed connection
            // is only logged and close continues.
            setCurrentCompanyIdAndSwitchDatabase(0);
        } catch (FailedToConnectToCompanyDBException e) {
            LogManager.log("Failed to switch to system DB: %s", e.getMessage());
        }

        // Resetting to 0 also zeroes the server user and sends USER_DID_SWITCH_ON_DEVICE_EVENT,
        // unless the stored user id was already 0.
        setCurrentUserId(0);

        // SESSION_CLOSE_EVENT is posted to the main looper, so it is sent from the main thread
        // after the broadcasts above, which go out synchronously.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BroadcastManager.sendBroadcast(new Intent(SESSION_CLOSE_EVENT));
            }
        });
    }

    /**
     * Return true if the user session is opened and false if not
     */
    public boolean isOpened() {
        return getSessionKey() != null;
    }

    public boolean restore() {
        if (!isOpened()) {
            return false;
        }

        int currentCompanyId = getCurrentCompanyId();
        int currentUserId = getCurrentUserId();

        // A session with a key but a company or user id of 0 is not restored, and no database
        // switch is attempted.
        if (currentCompanyId == 0 || currentUserId == 0) {
            return false;
        }

        LogManager.log("Restoring current user session for CID: %s", currentCompanyId);

        try {
            switchToCompany(currentCompanyId);
        } catch (DBManager.MigrationFailedException e) {
            return false;
        }

        return true;
    }

    /**
     * Switch to company with connection in DB
     *
     * @param companyId Company ID to use.
     */
    private void switchToCompany(Integer companyId) throws DBManager.MigrationFailedException {
        // When DBManager reports no switch is needed, only SESSION_RESTORED_EVENT is sent, so
        // restore and close on an already connected company still notify listeners.
        if (!DBManager.shouldSwitchCompanyDB(companyId)) {
            BroadcastManager.sendBroadcast(new Intent(SESSION_RESTORED_EVENT));
            return;
        }

        BroadcastManager.sendBroadcast(new Intent(COMPANY_WILL_SWITCH_EVENT));

        // If connecting throws, COMPANY_WILL_SWITCH_EVENT has already gone out but
        // COMPANY_DID_SWITCH_EVENT is never sent.
        DBManager.connectToCompanyDB(companyId);

        BroadcastManager.sendBroadcast(new Intent(COMPANY_DID_SWITCH_EVENT));

        LogManager.log("Current company id switched to %s", companyId);
    }

    /**
     * Store current user id in settings for server
     *
     * @param userId Current user id on server
     */
    public void setCurrentUserOnServer(int userId) {
        Settings.putInt(CURRENT_USER_ON_SERVER_KEY, userId);
    }

    /**
     * Return the current user id that is pushed on server
     *
     * @return user id
     */
    public int getCurrentUserOnServer() {
        // Defaults to 0 when nothing was stored, the same value setCurrentUserId writes whenever
        // the device user changes.
        return Settings.getInt(CURRENT_USER_ON_SERVER_KEY, 0);
    }

    /**
     * Switch the user for the server
     *
     * @param userId user id to switch
     */
    public void switchUserOnServer(int userId) {
        // Only queues the request; the outcome is reported later through
        // USER_DID_SWITCH_ON_SERVER_EVENT or USER_SWITCH_ON_SERVER_FAILED_EVENT.
        SwitchUserSessionTask task = new SwitchUserSessionTask(userId);
        mSessionSwitchSyncManager.addSwitchTask(task);
    }

}
