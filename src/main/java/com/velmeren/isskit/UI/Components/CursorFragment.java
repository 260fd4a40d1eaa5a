/*
 * Runs a query on AsyncTask's serial executor and hands the cursor to a CursorAdapter whose rows
 * the subclass creates and fills. onViewCreated creates the adapter and attaches it to the
 * subclass's adapter view; onActivityCreated starts the first load. Each reload cancels the
 * running task before starting a new one. Only the latest task binds its result: a cancelled task
 * closes its cursor, and a task that finishes after the page has lost its view closes the cursor
 * instead of binding it. The adapter holds the bound cursor, and changeCursor closes the previous
 * one whenever a new one (or null) is set.
 */
package com.velmeren.isskit.UI.Components;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A page that shows the rows of one query in an adapter view: the query (getCursorRequest, or
 * getDataCursor) runs off the main thread, and the cursor is then bound through the cursor
 * adapter, whose rows the page creates (createItemView) and fills (bindView).
 */
public class CursorFragment extends ICFragment {

    /**
     * One query on the table of an entity class.
     */
    public static class CursorRequest {
        private final Class<?> mTableClass;
        private final String[] mProjection;
        private final String mSelection;
        private final String[] mSelectionArgs;
        private final String mOrderBy;

        /**
         * The arguments go straight to SQLiteDatabase.query: a null projection selects every
         * column, and a null orderBy leaves the row order to the database.
         */
        public CursorRequest(Class<?> tableClass, String[] projection, String selection, String[] selectionArgs, String orderBy) {
            mTableClass = tableClass;
            mProjection = projection;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            mOrderBy = orderBy;
        }

        public CursorRequest(Class<?> tableClass, String selection, String[] selectionArgs, String orderBy) {
            this(tableClass, null, selection, selectionArgs, orderBy);
        }

        /**
         * The same request with the extra condition joined by AND.
         */
        private CursorRequest withCondition(String condition) {
            // An empty condition returns this same request, so a null filter makes no copy.
            if (TextUtils.isEmpty(condition)) {
                return this;
            }
            // Both parts are wrapped in parentheses so that an OR inside either cannot reach
            // across the AND. The selection arguments are kept as they are, so any ? in the
            // condition gets no argument of its own.
            String selection = TextUtils.isEmpty(mSelection) ? condition : String.format("(%s) AND (%s)", mSelection, condition);
            return new CursorRequest(mTableClass, mProjection, selection, mSelectionArgs, mOrderBy);
        }

        @SuppressWarnings("unchecked")
        private Cursor query() {
            // The table name comes from ActiveAndroid's table data for the class; the raw Class
            // cast exists only to fit the generic signature.
            String tableName = Cache.getTableInfo((Class) mTableClass).getTableName();
            return ActiveAndroid.getDatabase().query(tableName, mProjection, mSelection, mSelectionArgs, null, null, mOrderBy);
        }
    }

    /**
     * Lets the page create and fill the rows.
     */
    public static class CustomCursorAdapter extends CursorAdapter {
        private final CursorFragment mCursorFragment;

        public CustomCursorAdapter(CursorFragment cursorFragment, Context context, Cursor cursor) {
            // Flags 0 registers no content observer, so the rows change only when a new cursor is
            // bound.
            super(context, cursor, 0);
            mCursorFragment = cursorFragment;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mCursorFragment.createItemView(context, cursor, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            mCursorFragment.bindView(view, context, cursor);
        }
    }

    /**
     * Created in setupAdapter, or in bindCursor if a load finishes before it exists.
     */
    private CursorAdapter mCursorAdapter;
    /**
     * The task whose result may still be bound; cleared when it finishes or when the view is
     * destroyed.
     */
    private LoadCursorTask mLoadTask;

    /**
     * Without a request, getDataCursor gives null and the adapter is bound empty.
     */
    protected CursorRequest getCursorRequest() {
        return null;
    }

    /**
     * Runs off the main thread: the rows of getCursorRequest narrowed by the filter (an SQL
     * condition, none when empty); null without a request.
     */
    protected Cursor getDataCursor(String filter) {
        CursorRequest request = getCursorRequest();
        return request != null ? loadDataWithSelection(request, filter) : null;
    }

    protected Cursor loadDataWithSelection(CursorRequest request, String selection) {
        return request != null ? request.withCondition(selection).query() : null;
    }

    /**
     * The cursor that loadDataFromCursor binds.
     */
    Cursor queryData() {
        // Package-private so that LoadCursorTask can call it on its background thread; passing no
        // filter queries the request as it stands.
        return getDataCursor(null);
    }

    protected AdapterView getAdapterView() {
        return null;
    }

    protected CursorAdapter createCursorAdapter() {
        // Starts without a cursor; the loaded cursor comes later through changeCursor.
        return new CustomCursorAdapter(this, getActivity(), null);
    }

    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    protected void bindView(View view, Context context, Cursor cursor) {
    }

    /**
     * Called on the main thread after a new cursor is bound.
     */
    protected void onDataDidChange() {
    }

    protected CursorAdapter getCursorAdapter() {
        return mCursorAdapter;
    }

    public Cursor getCursor() {
        return mCursorAdapter != null ? mCursorAdapter.getCursor() : null;
    }

    @SuppressWarnings("unchecked")
    protected void setupAdapter() {
        // Replaces any earlier adapter; the raw AdapterView type is the reason the unchecked
        // warning is suppressed.
        mCursorAdapter = createCursorAdapter();
        AdapterView adapterView = getAdapterView();
        if (adapterView != null) {
            adapterView.setAdapter(mCursorAdapter);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();
    }

    /**
     * The first load runs once the page's views and filters from onViewCreated are set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadData();
    }

    @Override
    public void onDestroyView() {
        if (mLoadTask != null) {
            // cancel(false) lets a query that is already running finish. AsyncTask then calls
            // onCancelled instead of onPostExecute, and onCancelled closes that cursor.
            mLoadTask.cancel(false);
            mLoadTask = null;
        }
        if (mCursorAdapter != null) {
            // changeCursor closes the bound cursor, so it stays open no longer than the view.
            mCursorAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    /**
     * Loads the data again (loadDataFromCursor).
     */
    public void reloadData() {
        loadDataFromCursor();
    }

    /**
     * Queries off the main thread, then binds the new cursor (closing the old one).
     */
    protected void loadDataFromCursor() {
        if (mLoadTask != null) {
            // The older task is not waited for: even if it completes, its result goes to
            // onCancelled and is never bound.
            mLoadTask.cancel(false);
        }
        mLoadTask = new LoadCursorTask(this);
        // The serial executor runs tasks one at a time across the process, so a new query starts
        // only after the previous one returns.
        mLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void bindCursor(Cursor cursor) {
        if (mCursorAdapter == null) {
            setupAdapter();
        }
        // changeCursor closes the previous cursor, and a null cursor leaves the adapter empty.
        // onDataDidChange runs afterwards, so it sees the new rows.
        mCursorAdapter.changeCursor(cursor);
        onDataDidChange();
    }

    private static class LoadCursorTask extends AsyncTask<Void, Void, Cursor> {
        private final CursorFragment mFragment;

        LoadCursorTask(CursorFragment fragment) {
            mFragment = fragment;
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            try {
                Cursor cursor = mFragment.queryData();
                if (cursor != null) {
                    // Moves the rows into the cursor window here, off the main thread.
                    cursor.getCount();
                }
                return cursor;
            } catch (Exception e) {
                LogManager.log(e, String.format("%s failed to load data", mFragment.getClass().getSimpleName()));
                return null;
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // AsyncTask passes in the cursor that doInBackground returned; nothing else closes it.
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // Clears the field only when no newer task has replaced this one, so the newer task
            // can still be cancelled.
            if (mFragment.mLoadTask == this) {
                mFragment.mLoadTask = null;
            }
            // Without a view, the result has nowhere to show, so the cursor is closed instead of
            // bound.
            if (mFragment.getView() == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            mFragment.bindCursor(cursor);
        }
    }
}
