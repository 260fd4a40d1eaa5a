/*
 * Looks up a product by SKU through the catalog web service and lists its stock, store, phone and
 * price for each store. runSearch validates the SKU field, stops any earlier task and starts a
 * SearchTask. The task's started, finished and failed callbacks drive a three-value State, and
 * each state change notifies the listener and recomputes which views are visible. On finish,
 * results are split into stores the current employee may access and all other stores, each group
 * under a header row, and are handed to a read-only adapter with two row layouts. A query given
 * before the view exists is held and searched once onCreateView runs.
 */
package com.velmeren.UI.Modules.Register.Subpages.SearchInventory;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeLocationsMap;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchInventoryFragment extends FormFragment implements WebTask.WebTaskListener {
    /**
     * DEFAULT shows only the editable SKU form, LOADING shows the progress bar and locks the form,
     * and RESULTS shows the list, or the no-products text when it is empty.
     */
    public enum State {
        DEFAULT,
        LOADING,
        RESULTS
    }

    private ListView mListView;
    private TextInputFormItem mSkuFormItem;
    private TextView mProductNameTextView;
    private FrameLayout mProgressBarWrapper;
    private TextView mNoProductsTextView;
    private View mListHeader;
    private View mHeaderSeparator;

    private State mState;

    private State getState() {
        return mState;
    }

    /**
     * The listener is told before the views are recomputed; invalidateView reads the bound view
     * fields, so this may only run after onCreateView has set them.
     */
    private void setState(State newState) {
        mState = newState;
        if (getListener() != null) {
            getListener().onStateChanged(newState);
        }
        invalidateView();
    }

    /**
     * Holds a query only until there is a view to run it in; it is cleared once the search has
     * started.
     */
    private String mSearchQuery;

    public String getSearchQuery() { return mSearchQuery; }

    /**
     * With a view and a non-empty query, the search starts at once and the field is cleared;
     * otherwise the value is only stored. A null or empty query never starts a search.
     */
    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        if ((getView() != null) && !TextUtils.isEmpty(searchQuery)) {
            searchFor(getSearchQuery());
            mSearchQuery = null;
        }
    }

    @Override
    public SearchInventoryFragment.EventListener getListener() {
        return (SearchInventoryFragment.EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_inventory, container, false);

        mListView = (ListView) view.findViewById(R.id.list_view);
        mSkuFormItem = (TextInputFormItem) view.findViewById(R.id.sku_input_form_item);
        mProductNameTextView = (TextView) view.findViewById(R.id.product_name_text_view);
        mProgressBarWrapper = (FrameLayout) view.findViewById(R.id.progress_bar_wrapper);
        mNoProductsTextView = (TextView) view.findViewById(R.id.no_products_text_view);
        mListHeader = view.findViewById(R.id.list_header);
        mHeaderSeparator = view.findViewById(R.id.list_separator);
        // With this validator, runSearch returns without a request when the SKU is empty.
        mSkuFormItem.addValidator(new NonEmptyStringValidator());

        // The DEFAULT state hides the progress bar, list, headers and empty text before any
        // search.
        setState(State.DEFAULT);
        if (!TextUtils.isEmpty(getSearchQuery())) {
            searchFor(getSearchQuery());
            // Passing null here only clears the field, because TextUtils.isEmpty(null) is true and
            // no second search starts.
            setSearchQuery(null);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops any in-flight request before the views it would update are destroyed.
        finishSearchIfNeeded();
        super.onDestroyView();
    }

    /**
     * The order matters: stop the task, clear the SKU and the adapter, then set DEFAULT so
     * invalidateView sees an empty list. It needs the bound views, so it runs only after
     * onCreateView.
     */
    protected void resetToInitialState()
    {
        finishSearchIfNeeded();
        mSkuFormItem.setValue(null);
        mListView.setAdapter(null);
        setState(State.DEFAULT);
    }

    protected void finishSearchIfNeeded() {
        if (mSearchTask != null) {
            mSearchTask.stop();
            // Nulling the field also makes onTaskFinished ignore a late finish from the stopped
            // task.
            mSearchTask = null;
        }
    }

    private void invalidateView() {
        boolean isLoading = (getState() == State.LOADING);
        boolean isDefaultState = (getState() == State.DEFAULT);
        boolean isInResultsState = (getState() == State.RESULTS);
        // With no adapter the count is 0. For example, RESULTS with 0 rows shows the no-products
        // text and hides the header, while RESULTS with 3 rows shows the list, header, separator
        // and product name.
        boolean noResults = (mListView.getCount() == 0);

        mProgressBarWrapper.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mNoProductsTextView.setVisibility(isInResultsState && noResults ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isInResultsState ? View.VISIBLE : View.GONE);
        int headerVisibility = isInResultsState && !noResults ? View.VISIBLE : View.GONE;
        mListHeader.setVisibility(headerVisibility);
        mHeaderSeparator.setVisibility(headerVisibility);
        mProductNameTextView.setVisibility(headerVisibility);

        // The form is locked only while LOADING.
        mSkuFormItem.setInEditableState(isDefaultState || isInResultsState);
    }

    /**
     * The product name above the list comes from the first result; a null or empty list leaves the
     * earlier text in place.
     */
    private void setProductName(List<ResponseModel> models) {
        if (models == null || models.isEmpty()) {
            return;
        }

        final ResponseModel model = models.get(0);
        if (model == null) {
            return;
        }

        mProductNameTextView.setText(model.name);
    }

    private SearchTask mSearchTask;

    private void searchFor(String sku) {
        mSkuFormItem.setValue(sku);
        runSearch();
    }

    public void runSearch() {
        // Form validation failing, for example on an empty SKU, ends the search here without a
        // request or state change.
        if (!validateItemValues()) {
            return;
        }

        final String sku = mSkuFormItem.getValue();

        Map<String, Object> params = new HashMap<>();
        params.put("sku", sku);
        // The task is kept in a field so that callbacks and cancel can tell whether a search is
        // still current; a new search stops the previous one before replacing it.
        finishSearchIfNeeded();
        // A GET request with the SKU as its only parameter; the state becomes LOADING through
        // onTaskStarted, not here.
        mSearchTask = new SearchTask(Request.Method.GET, "catalog/products/scan", params);
        mSearchTask.setListener(this);
        mSearchTask.execute();
    }

    @Override
    public void onTaskStarted(WebTask task) {
        // LOADING also disables the container's search button through the listener.
        setState(State.LOADING);
    }


    @Override
    public void onTaskDataPageChanged(WebTask task, int pageNumber, int totalCount) { }

    @Override
    public void onTaskProgressChanged(WebTask task, float progressValue) { }

    @Override
    public void onTaskFinished(WebTask task) {
        // A null or replaced task means the search was stopped or reset, so a late finish is ignored.
        if (mSearchTask == null || task != mSearchTask) {
            return;
        }

        // Without a current employee no list is built; the state returns to DEFAULT and the task
        // is dropped.
        final DBEmployee thisEmployee = DBEmployee.getCurrentUser();
        if (thisEmployee == null) {
            setState(State.DEFAULT);
            mSearchTask = null;
            return;
        }

        // The list is never null, because SearchTask creates it in its constructor; it may be
        // empty.
        List<ResponseModel> models = mSearchTask.getResponseModels();
        setProductName(models);
        // The header rows are added here, so the adapter's count includes them.
        List<ResponseModel> resultModels = getModelsWithHeaders(models, thisEmployee.id);

        SearchResultsAdapter adapter = new SearchResultsAdapter(resultModels);
        mListView.setAdapter(adapter);

        setState(State.RESULTS);
        mSearchTask = null;
    }

    // Groups results into stores the employee may access and all others, each group preceded by a header row.
    private List<ResponseModel> getModelsWithHeaders(List<ResponseModel> models, int thisEmployeeId) {
        // Access is decided from the employee's stored location mappings, not from the response.
        List<DBEmployeeLocationsMap> userLocations = DBEmployeeLocationsMap.getForEmployee(thisEmployeeId);
        List<ResponseModel> yourModels = new ArrayList<>();
        List<ResponseModel> otherModels = new ArrayList<>();
        for (final ResponseModel model : models) {
            // A mapping matches when its storeId is set, equals the row's store and allowAccess is
            // true; a non-null result from firstOrDefault means the row goes to the employee's
            // group. The storeId null check comes first because comparing it with the int store id
            // unboxes it.
            boolean isForLocation = ListHelper.firstOrDefault(userLocations,
                    new ListHelper.ItemDelegate<DBEmployeeLocationsMap, Boolean>() {
                        @Override
                        public Boolean getItem(DBEmployeeLocationsMap item) {
                            if (item == null) {
                                return false;
                            }

                            return (item.storeId != null)
                                    && (item.storeId == model.storeId)
                                    && item.allowAccess;
                        }
                    }) != null;

            if (isForLocation) {
                yourModels.add(model);
            } else {
                otherModels.add(model);
            }
        }

        // For example, rows for stores 1, 2 and 3 with access only to store 2 give [your header,
        // store 2, other header, store 1, store 3]; each group keeps the response order, and an
        // empty group gets no header.
        List<ResponseModel> result = new ArrayList<>();

        if (!yourModels.isEmpty()) {
            ResponseModel yourLocationsHeader = new ResponseModel();
            // The plural form is chosen by the group's size, for example one form for 1 store and
            // another for 3.
            String yourLocationsMsg = getResources().getQuantityString(R.plurals.type_your_location, yourModels.size());
            yourLocationsHeader.isHeader = true;
            yourLocationsHeader.name = yourLocationsMsg;
            result.add(yourLocationsHeader);
            result.addAll(yourModels);
        }

        if (!otherModels.isEmpty()) {
            ResponseModel otherLocationsHeader = new ResponseModel();
            String otherLocationsMsg = getResources().getQuantityString(R.plurals.type_other_location, otherModels.size());
            otherLocationsHeader.isHeader = true;
            otherLocationsHeader.name = otherLocationsMsg;
            result.add(otherLocationsHeader);
            result.addAll(otherModels);
        }

        return result;
    }

    @Override
    public void onTaskFailed(WebTask task, Exception exception) {
        // Failure drops the task and returns to DEFAULT, unlocking the form and search button,
        // then shows the exception message in an error dialog.
        mSearchTask = null;
        setState(State.DEFAULT);
        ICAlertDialog.error(exception.getMessage());
    }

    /**
     * Turns the JSON reply into ResponseModel rows and then tells the fragment it has finished.
     */
    private class SearchTask extends AuthenticatedJsonTask {
        private final List<ResponseModel> mModels;

        public SearchTask(int method, String relativeUrl, Map<String, Object> parameters) {
            super(method, relativeUrl, parameters);

            mModels = new ArrayList<>();
        }

        public List<ResponseModel> getResponseModels() {
            return mModels;
        }

        @Override
        protected void onReceivedValidJson(JSONObject jsonResponse) {
            // A reply without a "data" array still finishes with no models, which the fragment
            // shows as RESULTS with the no-products text.
            JSONArray dataArray = jsonResponse.optJSONArray("data");
            if (dataArray == null) {
                notifyListenerOfFinish();
                return;
            }

            for (int i = 0; i < dataArray.length(); i++) {
                // Entries that are not objects are skipped. Missing fields fall back to org.json
                // defaults: 0 for the ints, an empty string for text and NaN for price.
                JSONObject dataObject = dataArray.optJSONObject(i);
                if (dataObject != null) {
                    ResponseModel model = new ResponseModel();
                    model.storeId = dataObject.optInt("storeId");
                    model.stock = dataObject.optInt("stock");
                    model.storeName = dataObject.optString("storeName");
                    model.name = dataObject.optString("productName");
                    model.phone = dataObject.optString("phone");
                    model.price = dataObject.optDouble("price");
                    mModels.add(model);
                }
            }

            notifyListenerOfFinish();
        }
    }

    /**
     * One list row: a store's stock line, or, when isHeader is set, a group header that uses only
     * name.
     */
    public class ResponseModel {
        private int storeId;
        private String storeName;
        private String name;
        private int stock;
        private Double price;
        private String phone;

        /**
         * Header rows are built in getModelsWithHeaders, never parsed from the reply.
         */
        private boolean isHeader;
    }

    private class SearchResultsAdapter extends BaseAdapter {
        private final List<ResponseModel> mModels;

        public SearchResultsAdapter(List<ResponseModel> models) {
            mModels = models;
        }

        @Override
        public int getCount() {
            return mModels.size();
        }

        @Override
        public ResponseModel getItem(int position) {
            return mModels.get(position);
        }

        /**
         * Rows have no stable ids, so every position reports 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Every row, header or data, is disabled, so the list is display-only.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Headers and data use different layouts; a recycled view is reused only when its tag
         * holds the matching holder type, otherwise a new one is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResponseModel model = getItem(position);
            if (model == null) {
                return convertView;
            }

            if (model.isHeader) {
                convertView = getUpdatedHeaderView(convertView, parent, model);
            }

            if (!model.isHeader) {
                convertView = getUpdatedDataView(convertView, parent, model);
            }

            return convertView;
        }

        private View getUpdatedHeaderView(View convertView, ViewGroup parent, ResponseModel model) {
            if (isInvalidViewHolder(convertView, HeaderViewHolder.class)) {
                convertView = inflateHeaderViews(parent);
            }

            HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();
            holder.titleTextView.setText(model.name);

            return convertView;
        }

        private View getUpdatedDataView(View convertView, ViewGroup parent, ResponseModel model) {
            if (isInvalidViewHolder(convertView, DataViewHolder.class)) {
                convertView = inflateDataViews(parent);
            }

            DataViewHolder holder = (DataViewHolder) convertView.getTag();
            holder.stockTextView.setText(String.valueOf(model.stock));
            holder.storeNameTextView.setText(model.storeName);
            holder.phoneTextView.setText(model.phone);
            holder.priceTextView.setText(Money.formatCurrency(model.price));

            return convertView;
        }

        /**
         * Holder types are compared by simple class name; a null view or a null tag also counts as
         * a mismatch and forces inflation.
         */
        private <T> boolean isInvalidViewHolder(View convertView, Class<T> classType) {
            return convertView == null
                    || convertView.getTag() == null
                    || !convertView.getTag().getClass().getSimpleName().equals(classType.getSimpleName());
        }

        private View inflateHeaderViews(ViewGroup parent) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View convertView = inflater.inflate(R.layout.item_of_inventory_search_header, parent, false);

            // The holder is stored as the view's tag so later rows can reuse the view without
            // looking up its children again.
            HeaderViewHolder holder = new HeaderViewHolder();
            holder.titleTextView = (TextView) convertView.findViewById(R.id.header_title_text_view);
            convertView.setTag(holder);

            return convertView;
        }

        private View inflateDataViews(ViewGroup parent) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View convertView = inflater.inflate(R.layout.item_of_inventory_search, parent, false);

            DataViewHolder holder = new DataViewHolder();
            holder.stockTextView = (TextView) convertView.findViewById(R.id.stock_text_view);
            holder.storeNameTextView = (TextView) convertView.findViewById(R.id.store_name_text_view);
            holder.phoneTextView = (TextView) convertView.findViewById(R.id.phone_text_view);
            holder.priceTextView = (TextView) convertView.findViewById(R.id.price_text_view);
            convertView.setTag(holder);

            return convertView;
        }

        protected class DataViewHolder {
            public TextView stockTextView;
            public TextView storeNameTextView;
            public TextView phoneTextView;
            public TextView priceTextView;
        }

        protected class HeaderViewHolder {
            public TextView titleTextView;
        }
    }

    /**
     * The container implements this to enable or disable its search button on each state change.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onStateChanged(State newState);
    }
}
