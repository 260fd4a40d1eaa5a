/*
 * Runs a list of WebTask objects one after another as a single sync, holding one shared
 * SyncScenario and a state of STOPPED, IN_PROGRESS, PAUSED or STOPPING. start launches the first
 * task, and each task reports back through the WebTaskListener callbacks. A finish launches the
 * next task or ends the sync, while a failure pauses it until resume, skipToNextTask or stop. stop
 * only asks the running task to stop, then waits in STOPPING for its callback, which ends in
 * finalizeSync. State changes and task events are rebroadcast as Intents posted to the main
 * thread.
 */
package com.velmeren.isskit.Synchronization;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.List;

public class SyncManager implements WebTask.WebTaskListener {
    public static final int DEFAULT_SYNC_INTERVAL = 60 * 15 * 1000;

    public static final String SYNC_DID_START = "SYNC_DID_START";
    public static final String SYNC_WILL_STOP = "SYNC_WILL_STOP";
    public static final String SYNC_DID_STOP = "SYNC_DID_STOP";

    public static final String SYNC_DID_PROGRESS = "SYNC_DID_PROGRESS";

    public static final String SYNC_INTERVAL_KEY = "SYNC_INTERVAL_KEY";
    public static final String SYNC_INTERVAL_DID_CHANGE = "SYNC_INTERVAL_DID_CHANGE";
    public static final String SYNC_PROGRESS_KEY = "SYNC_PROGRESS_KEY";

    public static final String SYNC_DATAPAGE_COUNT_KEY = "SYNC_DATAPAGES_COUNT_KEY";
    public static final String SYNC_TASK_DATAPAGE_DID_CHANGE = "SYNC_TASK_DATAPAGE_DID_CHANGE";

    public static final String SYNC_SCENARIO_DID_APPEND = "SYNC_SCENARIO_DID_APPEND";

    public static final String SYNC_TASK_DID_START = "SYNC_TASK_DID_START";
    public static final String SYNC_TASK_DID_FINISH = "SYNC_TASK_DID_FINISH";
    public static final String SYNC_TASK_KEY = "SYNC_TASK_KEY";

    public static final String SYNC_TASK_DID_FAIL = "SYNC_TASK_DID_FAIL";
    public static final String SYNC_ERROR_KEY = "SYNC_ERROR_KEY";

    public static final String NEW_APP_VER_STATUS_CHANGED = "NEW_APP_VER_STATUS_CHANGED";
    public static final String NEW_APP_VER_INFO_KEY = "NEW_APP_VER_INFO";
    public static final String NEW_APP_NAME_INFO_KEY = "NEW_APP_NAME_INFO_KEY";

    public enum State {
        STOPPED, STOPPING, IN_PROGRESS, PAUSED
    }

    /**
     * Broadcasts are posted here so they go out on the main thread whichever thread raised the
     * event; abort empties this queue.
     */
    private Handler mMainQueueHandler = new Handler(Looper.getMainLooper());

    private SyncScenario mCurrentScenario;
    private WebTask mLastLaunchedTask;

    private float mSyncProgress;

    private State mState = State.STOPPED;
    /**
     * Set by abort and cleared only by start; while set, postIntent drops every broadcast and
     * isIdle reports false.
     */
    private boolean mIsAborted = false;

    private static SyncManager sInstance;

    public static void setup() {
        getInstance();
    }

    public static synchronized SyncManager getInstance() {
        if (sInstance == null) {
            sInstance = new SyncManager();
        }
        return sInstance;
    }

    /**
     * Actions waiting for STOPPED; setState runs and clears them on that transition.
     */
    private ArrayList<Runnable> mSyncStoppedActions = new ArrayList<>();

    /**
     * Runs the action at once when stopped; otherwise queues it, and from IN_PROGRESS or PAUSED
     * also requests a stop, so the action runs on whichever thread later sets STOPPED.
     */
    public synchronized void stopSyncAndRunAction(Runnable runnable) {
        SyncManager.State state = getState();
        if (state == SyncManager.State.STOPPED) {
            runnable.run();
        } else {
            mSyncStoppedActions.add(runnable);
            if (state == SyncManager.State.STOPPING) {
                // Do nothing in this case: already waiting for stop
            } else if (state == SyncManager.State.IN_PROGRESS || state == SyncManager.State.PAUSED) {
                stop();
            }
        }
    }

    public WebTask getLastLaunchedTask() {
        return mLastLaunchedTask;
    }

    protected boolean isAborted() {
        return mIsAborted;
    }

    public boolean isIdle() {
        return !isAborted() && getState() == State.STOPPED;
    }

    private boolean canRetryLastTask() {
        if (mState == State.PAUSED && mLastLaunchedTask != null) {
            return mLastLaunchedTask.getRetriesCount() < 5;
        } else {
            return false;
        }
    }

    public State getState() {
        return mState;
    }

    /**
     * Every call with STOPPED, even a repeated one, drains the queued stop actions on the calling
     * thread and skips null entries.
     */
    public void setState(State state) {
        mState = state;
        LogManager.log("SyncManager setState: %s %s", this, state);

        if (mState == State.STOPPED) {
            for (Runnable runnable : mSyncStoppedActions) {
                if (runnable != null) {
                    runnable.run();
                }
            }
            mSyncStoppedActions.clear();
        }
    }

    public SyncScenario getCurrentScenario() {
        // Created lazily because finalizeSync clears the scenario, so after a finished sync this
        // returns a new, empty one.
        if (mCurrentScenario == null) {
            mCurrentScenario = new SyncScenario();
        }

        return mCurrentScenario;
    }

    private void setCurrentScenario(SyncScenario currentScenario) {
        mCurrentScenario = currentScenario;
    }

    /**
     * While STOPPING the append is deferred; the queued call runs once STOPPED, so it then appends
     * and starts a new sync.
     */
    public void addSyncScenario(final SyncScenario scenario) {
        if (mState == State.STOPPING) {
            mSyncStoppedActions.add(new Runnable() {
                @Override
                public void run() {
                    addSyncScenario(scenario);
                }
            });
            return;
        }

        SyncScenario currentScenario = getCurrentScenario();
        currentScenario.appendScenario(scenario);
        postIntent(new Intent(SYNC_SCENARIO_DID_APPEND));

        // For a running or paused sync only the progress fraction is recomputed, without a
        // broadcast: the last task at index 2 of 4, after 4 more are appended, gives 2/8 = 0.25.
        if (mState == State.STOPPED) {
            start();
        } else {
            WebTask currentTask = mLastLaunchedTask;
            updateSyncProgressWithCurrentTaskIndex(getCurrentScenario().getTasks().indexOf(currentTask));
        }
    }

    public void start() {
        if (mState != State.STOPPED) {
            return;
        }

        mIsAborted = false;
        List<WebTask> tasks = getCurrentScenario().getTasks();
        if (tasks.isEmpty()) {
            return;
        }

        LogManager.log("SyncManager start: %s", this);

        WebTask firstTask = tasks.get(0);

        setState(State.IN_PROGRESS);
        postIntent(new Intent(SYNC_DID_START));

        launchTask(firstTask);
    }

    public void stop () {
        if (mState == State.STOPPED || mState == State.STOPPING) {
            return;
        }

        LogManager.log("SyncManager stop: %s", this);

        // A paused sync has no running task to wait for, so it is finalized at once.
        if (mState == State.PAUSED) {
            finalizeSync();
        } else {
            // STOPPING is set before stopping the task so that its callback, failure or finish,
            // leads to finalizeSync instead of pausing or launching the next task.
            setState(State.STOPPING);
            mLastLaunchedTask.stop();
            postIntent(new Intent(SYNC_WILL_STOP));
        }
    }

    public void abort() {
        // Set first so broadcasts from stop and finalizeSync are dropped; pending posts are then
        // removed and STOPPED is forced, which runs queued stop actions without waiting for the
        // task's callback.
        mIsAborted = true;
        stop();
        mMainQueueHandler.removeCallbacksAndMessages(null);
        setState(State.STOPPED);
    }

    public void pause() {
        if (mState == State.STOPPED || mState == State.PAUSED) {
            return;
        }

        setState(State.PAUSED);
        // The listener is detached before stopping so the stopped task cannot report a failure or
        // finish back into the manager.
        mLastLaunchedTask.setListener(null);
        mLastLaunchedTask.stop();
    }

    public void skipToNextTask() {
        if (mState != State.PAUSED) {
            return;
        }

        // State must leave PAUSED first, because continueFromTask launches nothing while paused;
        // resume relies on the same order.
        setState(State.IN_PROGRESS);
        continueAfterTask(mLastLaunchedTask);
    }

    public boolean resume() {
        if (!canRetryLastTask()) {
            return false;
        }

        setState(State.IN_PROGRESS);
        continueFromTask(mLastLaunchedTask);

        return true;
    }

    protected void finalizeSync() {
        // The next getCurrentScenario starts fresh; STOPPED is set before the hook and broadcast,
        // so queued stop actions have already run.
        setCurrentScenario(null);
        mLastLaunchedTask = null;
        mSyncProgress = 0f;

        setState(State.STOPPED);
        onSyncFinished();
        postIntent(new Intent(SYNC_DID_STOP));
    }

    private void launchTask(WebTask task) {
        // The listener is attached before execute so callbacks fired during execute itself reach
        // the manager.
        task.setListener(this);
        mLastLaunchedTask = task;
        task.execute();
    }

    protected void continueAfterTask(WebTask task) {
        // The next task is found by position; if there is none, or the given task is not in the
        // scenario, the sync ends.
        WebTask nextTask = getCurrentScenario().getNextRequestAfter(task);
        if (nextTask == null) {
            finalizeSync();
        } else {
            continueFromTask(nextTask);
        }
    }

    protected void continueFromTask(WebTask task) {
        if (mState == State.STOPPED || mState == State.STOPPING) {
            finalizeSync();
        } else if (mState != State.PAUSED) {
            launchTask(task);
        }
    }

    private void updateSyncProgressWithCurrentTaskIndex(int currentTaskIndex) {
        // Example: index 3 of 4 tasks gives 0.75. An empty task list gives 0/0, which in float
        // arithmetic is NaN.
        mSyncProgress = (float) currentTaskIndex / getCurrentScenario().getTasks().size();
    }

    protected void postIntent(final Intent intent) {
        if (isAborted()) {
            return;
        }

        mMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    // WebTask.WebTaskListener implementation

    @Override
    public void onTaskStarted(WebTask destination) {
        Intent intent = new Intent(SYNC_TASK_DID_START);
        intent.putExtra(SYNC_TASK_KEY, destination);
        postIntent(intent);
    }

    @Override
    public void onTaskProgressChanged(WebTask destination, float progress) {
    }

    @Override
    public void onTaskDataPageChanged(WebTask destination, int currentDataPage, int totalDataPages) {
        Intent intent = new Intent(SYNC_TASK_DATAPAGE_DID_CHANGE);
        intent.putExtra(SYNC_TASK_KEY, destination);
        intent.putExtra(SYNC_PROGRESS_KEY, currentDataPage);
        intent.putExtra(SYNC_DATAPAGE_COUNT_KEY, totalDataPages);
        postIntent(intent);
    }

    @Override
    public void onTaskFinished(WebTask destination) {
        // Progress counts the finished task: index 2 of 4 becomes min(3, 4) / 4 = 0.75, and a task
        // missing from the list (index -1) gives 0.
        List<WebTask> mScenarioTasks = getCurrentScenario().getTasks();
        updateSyncProgressWithCurrentTaskIndex(Math.min(mScenarioTasks.indexOf(mLastLaunchedTask) + 1, mScenarioTasks.size()));
        Intent intent = new Intent(SYNC_DID_PROGRESS);
        intent.putExtra(SYNC_PROGRESS_KEY, mSyncProgress);
        postIntent(intent);

        intent = new Intent(SYNC_TASK_DID_FINISH);
        intent.putExtra(SYNC_TASK_KEY, destination);
        postIntent(intent);

        continueAfterTask(destination);
    }

    @Override
    public void onTaskFailed(WebTask destination, Exception e) {
        // A failure after the sync has stopped is ignored, and one arriving while STOPPING is
        // taken as the stop's completion.
        if (mState == State.STOPPED) {
            return;
        } else if (mState == State.STOPPING) {
            finalizeSync();
            return;
        }
        setState(State.PAUSED);
        onSyncFailed();

        Intent intent = new Intent(SYNC_TASK_DID_FAIL);
        intent.putExtra(SYNC_ERROR_KEY, e);
        intent.putExtra(SYNC_TASK_KEY, destination);
        postIntent(intent);
    }

    /**
     * Empty hooks for subclasses: onSyncFailed runs when a failure pauses the sync, onSyncFinished
     * from finalizeSync.
     */
    protected void onSyncFailed() { }
    protected void onSyncFinished() { }
}
