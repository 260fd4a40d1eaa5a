/*
 * A web task whose received JSON is processed by an overridable hook on one background thread
 * shared by every SyncTask, after which the task reports finish or error to its listener. Enabler
 * objects can veto execution, in which case the task reports start and finish without running.
 * stop marks the task interrupted and cancels its pending background operation. If that operation
 * ends while the task is marked resumed, the whole task runs again.
 */
package com.velmeren.isskit.Synchronization;

import android.os.AsyncTask;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTask extends AuthenticatedJsonTask {

    public interface Enabler {
        boolean isEnabled();
    }

    public interface TaskRunnable {
        void run() throws Exception;
    }

    public static final String NODE_VERSION = "version";
    public static final String NODE_INSERTED = "inserted";
    public static final String NODE_UPDATED = "updated";
    public static final String NODE_NUMBER_OF_PAGES = "numberOfPages";
    public static final String NODE_PAGE = "page";

    /**
     * Static, so background operations from all SyncTask instances run one at a time in submission
     * order.
     */
    private static final ExecutorService sSerialExecutor = Executors.newSingleThreadExecutor();

    protected static final boolean sIsDebugBuild = Arrays.asList(new String[]{"debug", "beta"}
                                                       ).contains("release");

    private HashSet<Enabler> mEnablers = new HashSet<>();
    private boolean mIsInterrupted = false;
    private boolean mIsResumed = false;
    /**
     * At most one operation is expected here; the operation itself clears it when it ends.
     */
    private BackgroundOperation mActiveBackgroundTask = null;
    private Class<? extends SyncableEntity> mEntityClass;

    public SyncTask(String url, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        this(0, url, params, entityClass);
    }

    public SyncTask(int method, String url, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(method, url, params);
        mEntityClass = entityClass;
    }

    public Class<? extends SyncableEntity> getEntityClass() { return mEntityClass; }

    protected BackgroundOperation getActiveBackgroundTask() { return mActiveBackgroundTask; }
    protected void setActiveBackgroundTask(BackgroundOperation backgroundTask) { mActiveBackgroundTask = backgroundTask; }

    protected void startBackgroundTask(BackgroundOperation backgroundTask) {
        // An overlapping start throws when sIsDebugBuild is set; otherwise it logs and replaces
        // the tracked operation with the new one.
        if (mActiveBackgroundTask != null) {
            if (sIsDebugBuild) {
                throw new AssertionError("New background task started while previous one is still in progress!");
            } else {
                LogManager.log("WARNING! New background task started while previous one is still in progress!");
            }
        }
        mActiveBackgroundTask = backgroundTask;
        mActiveBackgroundTask.executeOnExecutor(sSerialExecutor);
    }

    protected boolean isInterrupted() {
        return mIsInterrupted;
    }

    protected boolean isResumed() {
        return mIsResumed;
    }

    /**
     * Only marks the task; the restart happens when a cancelled background operation ends and
     * finds this flag set.
     */
    protected void resume() {
        mIsResumed = true;
    }

    protected void reset() {
        mIsInterrupted = false;
        mIsResumed = false;
    }

    public boolean isEnabled() {
        // Starts true, so a task with no enablers is enabled; &= still calls every enabler after
        // one returns false.
        boolean result = true;
        for (Enabler enabler : mEnablers) {
            result &= enabler.isEnabled();
        }
        return result;
    }

    protected void finalizeTask() {
        notifyListenerOfFinish();
    }

    @Override
    public void execute() {
        if (isEnabled()) {
            super.execute();
        } else {
            // A disabled task still reports start and finish, so a listener such as SyncManager
            // moves on to the next task.
            notifyListenerOfStart();
            notifyListenerOfFinish();
        }
    }

    @Override
    public void stop() {
        // Resumed is cleared so a stop alone never restarts the task; cancel(false) does not
        // interrupt running work, it only makes the operation end through onCancelled instead of
        // onPostExecute.
        mIsInterrupted = true;
        mIsResumed = false;
        BackgroundOperation activeTask = getActiveBackgroundTask();
        if (activeTask != null) {
            activeTask.cancel(false);
        }
        super.stop();
    }

    public void addEnabler(Enabler enabler) {
        mEnablers.add(enabler);
    }

    public void removeEnabler(Enabler enabler) {
        mEnablers.remove(enabler);
    }

    @Override
    protected void onReceivedValidJson(final JSONObject json) {
        // Exceptions thrown by processing reach notifyListenerOfError; success goes through
        // onReceivedJsonDidProcess.
        startBackgroundTask(new BackgroundOperation(this, "DBUpdateOperation", new TaskRunnable() {
            @Override
            public void run() throws Exception {
                SyncTask.this.processJsonInBackgroundDbTransaction(json);
            }
        }, new Callback() {
            @Override
            public void onError(Exception e) {
                notifyListenerOfError(e);
            }

            @Override
            public void onSuccess(Object response) {
                onReceivedJsonDidProcess(json);
            }
        }));
    }

    /**
     * Override point that runs after processing succeeds; the default reports the task finished.
     */
    protected void onReceivedJsonDidProcess(JSONObject json) {
        notifyListenerOfFinish();
    }

    /**
     * Default does nothing; it runs on the executor thread, and anything it throws is reported
     * through the error callback.
     */
    protected void processJsonInBackgroundDbTransaction(JSONObject json) throws ParseException, InstantiationException, JSONException, IllegalAccessException {

    }

    /**
     * Uses the entity class given to the constructor.
     */
    protected List<? extends SyncableEntity> replaceEntitiesFromArray(JSONArray jsonArray) throws JSONException, IllegalAccessException, ParseException, InstantiationException {
        return replaceEntitiesFromArray(getEntityClass(), jsonArray);
    }

    protected List<? extends SyncableEntity> replaceEntitiesFromArray(Class<? extends SyncableEntity> entityClass, JSONArray jsonArray) throws JSONException, IllegalAccessException, ParseException, InstantiationException {
        return SyncableEntity.replaceFromArray(entityClass, jsonArray);
    }

    /**
     * When the listener is a SyncManager, it rebroadcasts this as SYNC_TASK_DATAPAGE_DID_CHANGE.
     */
    protected void notifyListenerOfPageDidChanged(int pageNumber, int totalPages) {
        if (getListener() != null) {
            getListener().onTaskDataPageChanged(this, pageNumber, totalPages);
        }
    }

    protected static class BackgroundOperation extends AsyncTask<Object, Void, Exception> {
        /**
         * Weak, so a pending operation does not keep its task reachable; a collected task counts
         * as cancelled.
         */
        private WeakReference<SyncTask> mParentTaskRef;
        private Callback mCompletion;
        private String mOperationName;
        private TaskRunnable mTaskRunnable;
        /**
         * Captured at construction so log lines can name the entity after the task is collected.
         */
        private String mParentTaskEntityClass;

        BackgroundOperation(SyncTask parentTask, String operationName, TaskRunnable taskRunnable, Callback completion) {
            mParentTaskRef = new WeakReference<>(parentTask);
            mParentTaskEntityClass = parentTask.getEntityClass().getSimpleName();
            mOperationName = operationName;
            mTaskRunnable = taskRunnable;
            mCompletion = completion;
        }

        private SyncTask getParentTask() {
            return mParentTaskRef != null ? mParentTaskRef.get() : null;
        }

        private boolean isTaskCancelled() {
            SyncTask parent = getParentTask();
            return isCancelled() || parent == null || parent.isInterrupted();
        }

        @Override
        protected Exception doInBackground(Object... params) {
            // Exceptions are returned rather than thrown so they reach onPostExecute or
            // onCancelled on the main thread.
            try {
                if (mTaskRunnable != null) {
                    mTaskRunnable.run();
                }
                return null;
            } catch (Exception exception) {
                return exception;
            }
        }

        /**
         * @return Flag indicating whether the parent task is still active and the completion should be called
         */
        private boolean onTaskFinished(Exception exception) {
            SyncTask parent = getParentTask();
            if (parent == null) {
                LogManager.log("Parent task of background operation %s for %s sync is null, error: %s",
                        mOperationName, mParentTaskEntityClass, exception);
                return false;
            }
            // Cleared first so a restart or a later operation does not see this one as still
            // active.
            parent.setActiveBackgroundTask(null);

            if (isTaskCancelled()) {
                // A cancelled operation on a resumed task restarts the task from execute with
                // cleared flags; otherwise the result, including any exception, is only logged.
                if (parent.isResumed()) {
                    parent.reset();
                    parent.execute();
                } else {
                    LogManager.log("Background operation %s for %s sync was aborted, error: %s",
                            mOperationName, mParentTaskEntityClass, exception);
                }
                return false;
            } else {
                return true;
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so the completion is never
         * called on this path.
         */
        @Override
        protected void onCancelled(Exception exception) {
            onTaskFinished(exception);
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // The parent may have been interrupted or collected while the operation ran, even if
            // this operation was not cancelled.
            boolean parentTaskIsActive = onTaskFinished(exception);
            if (!parentTaskIsActive) {
                return;
            }
            if (exception != null) {
                LogManager.log("Background operation %s for %s sync failed, error: %s",
                        mOperationName, mParentTaskEntityClass, exception);
                if (mCompletion != null) {
                    mCompletion.onError(exception);
                }
            } else if (mCompletion != null) {
                mCompletion.onSuccess(null);
            }
        }
    }
}
