/*
 * Lists the web tasks of the sync manager's current scenario, one row per task with its method and
 * resource, a state label and a spinner for the running task. Rows read task data from the
 * SyncManager singleton on every bind instead of keeping a copy, so refreshing means invalidating
 * the list's views. That happens on resume and whenever a task start, finish, fail or sync-stop
 * broadcast arrives. The receiver also scrolls to the row of the task carried in the intent when
 * that task is found in the list.
 */
package com.velmeren.UI.RootPage.Sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.List;

public class SyncScenarioFragment extends ICFragment {

    private ListView mListView;
    /**
     * Set by the host before display; SyncDialog passes itself. The nested EventListener adds
     * nothing to the base interface.
     */
    private EventListener mListener;

    @Override
    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public SyncScenarioFragment() {

    }

    private SyncScenario getSyncScenario() {
        return getSyncManager().getCurrentScenario();
    }

    private SyncManager getSyncManager() {
        return SyncManager.getInstance();
    }

    private List<WebTask> getTasks() {
        return getSyncScenario().getTasks();
    }

    /**
     * Returns null for any index outside 0..size-1, e.g. index 5 with 5 tasks, instead of
     * throwing.
     */
    private WebTask getTaskByIndex(int index) {
        List<WebTask> tasks = getTasks();
        if (index >= 0 && index < tasks.size()) {
            return tasks.get(index);
        }
        return null;
    }

    /**
     * Returns -1 for a null task, a task not in the list (indexOf matches by equals), or an
     * exception while reading the list, so callers only need to test index >= 0.
     */
    private int getIndexOfTask(WebTask task) {
        if (task == null) {
            return -1;
        }
        try {
            return getTasks().indexOf(task);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        mListView = rootView.findViewById(R.id.listView);

        mListView.setAdapter(new TaskAdapter());

        return rootView;
    }

    /**
     * Registers the receiver for the four sync actions when enabled is true and unregisters it
     * when false.
     */
    @Override
    protected void observeBroadcasts(boolean enabled) {
        BroadcastManager.observeBroadcasts(enabled, mSyncTaskDidChangeReceiver,
                SyncManager.SYNC_TASK_DID_START,
                SyncManager.SYNC_TASK_DID_FINISH,
                SyncManager.SYNC_TASK_DID_FAIL,
                SyncManager.SYNC_DID_STOP);
    }

    public interface EventListener extends ICFragment.EventListener {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row from current task states, since the rows hold no copy of them.
        invalidateView();
    }

    private void invalidateView() {
        mListView.invalidateViews();
    }

    private class TaskAdapter extends BaseAdapter {

        public TaskAdapter() {

        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return getSyncScenario().getTasks().size();
        }

        @Override
        public WebTask getItem(int i) {
            return getTaskByIndex(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are plain row positions, so they stay tied to a task only while the scenario's
            // task list keeps its order.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            if (view == null) {
                view = inflateViews(viewGroup);
            }
            // getItem gives null if the task list shrank after getCount was read; the row is then
            // returned without binding.
            WebTask task = getItem(position);
            if (task != null) {
                viewHolder = (ViewHolder) view.getTag();
                // Row title is method and resource joined by a space, e.g. "GET customers".
                String taskTitle = String.format("%s %s", task.getMethodName(), task.getResource());
                viewHolder.nameTextView.setText(taskTitle);
                viewHolder.stateTextView.setText(getStateDescriptionForTask(task));
                // The spinner shows only when this exact object (== identity) is the task the sync
                // manager last launched and it is still IN_PROGRESS; a finished or failed last
                // task hides it.
                boolean isInProgress = getSyncManager().getLastLaunchedTask() == task &&
                        task.getState() == WebTask.TaskState.IN_PROGRESS;
                viewHolder.roundProgressBar.setVisibility(isInProgress ? View.VISIBLE : View.INVISIBLE);
            }

            return view;
        }

        /**
         * DEFAULT and any state not listed map to the empty string resource.
         */
        private int getStateDescriptionForTask(WebTask task) {
            switch (task.getState()) {
                case DEFAULT:
                    return R.string.empty;
                case IN_PROGRESS:
                    return R.string.sync_task_executing;
                case FINISHED:
                    return R.string.sync_task_finished;
                case FAILED:
                    return R.string.sync_task_failed;
                default:
                    return R.string.empty;
            }
        }

        private View inflateViews(ViewGroup parent) {
            Context context = parent.getContext();

            View view = LayoutInflater.from(context).inflate(R.layout.item_web_task, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            // The holder is kept as the view's tag so recycled rows reuse their looked-up
            // children.
            view.setTag(viewHolder);

            return view;
        }

        private class ViewHolder {
            public final TextView nameTextView;
            public final TextView stateTextView;
            public final ProgressBar roundProgressBar;
            public final ProgressBar progressBar;

            private ViewHolder(View view) {
                nameTextView = view.findViewById(R.id.nameTextView);
                stateTextView = view.findViewById(R.id.stateTextView);
                roundProgressBar = view.findViewById(R.id.roundProgressBar);
                progressBar = view.findViewById(R.id.progressBar);
            }
        }
    }

    private BroadcastReceiver mSyncTaskDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Invalidates first so every row shows the new states, then tries to scroll. An intent
            // with no task extra yields null and index -1, so only the redraw happens.
            invalidateView();
            WebTask task = (WebTask) intent.getSerializableExtra(SyncManager.SYNC_TASK_KEY);
            int index = getIndexOfTask(task);
            if (index >= 0) {
                mListView.setSelection(index);
            }
        }
    };
}
