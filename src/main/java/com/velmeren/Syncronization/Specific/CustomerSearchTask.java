/*
 * Runs a free-text customer search, optionally narrowed to one field, and reports the start, the
 * number of objects received and any error to an optional callback. SearchFilter pairs each filter
 * with the numeric code sent to the server and with string resources for its title and its search
 * hint.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerSearchTask extends EntitiesSearchTask {

	public static final String PARAM_INCLUDE_SHARED = "includeShared";

	public enum SearchFilter {
		/**
		 * All carries -1 but never reaches the server, because prepareParams leaves filterType out
		 * for it.
		 */
		All(-1, R.string.ic_filter_list, R.string.booking_categories_all),
		Phone(0, R.string.ic_contact_phone, R.string.customer_search_phone),
		Name(1, R.string.ic_font_download, R.string.customer_search_name),
		Email(2, R.string.ic_email, R.string.customer_search_email),
		CustomerCode(3, R.string.ic_closed_caption, R.string.customer_search_customer_code);

		public final int value;
		public final int titleResId;
		public final int searchHint;

		SearchFilter(int value, int titleResId, int searchHint) {
			this.value = value;
			this.titleResId = titleResId;
			this.searchHint = searchHint;
		}

		/**
		 * Only Phone and Email return true.
		 */
		public boolean isAllowedCompanyWide() {
			List<SearchFilter> allowedFilters = Arrays.asList(SearchFilter.Phone, SearchFilter.Email);

			return allowedFilters.contains(this);
		}

		@Override
		public String toString() {
			return LocalizationManager.getString(this.titleResId);
		}
	}

	private static final String mResourceUrl = "v1/customer/search";
	private Callback mCallback;

	public CustomerSearchTask(Map<String, Object> params, Callback callback) {
		super(mResourceUrl, params, DBCustomer.class);

		mCallback = callback;
	}

	/**
	 * Example: query "anna" with filter Email gives query and filterType 2, while filter All gives
	 * query only. A null filter is not All, so reading its value fails.
	 */
	public static Map<String, Object> prepareParams(String query, SearchFilter filter) {
		Map<String, Object> params = new HashMap<>();
		params.put("query", query);

		if (filter != SearchFilter.All) {
			params.put("filterType", filter.value);
		}

		return params;
	}

	@Override
	protected void notifyListenerOfStart() {
		super.notifyListenerOfStart();

		if(mCallback != null) {
			mCallback.onProgress(null);
		}
	}

	@Override
	protected void notifyListenerOfFinish() {
		super.notifyListenerOfFinish();

		if(mCallback != null) {
			// Reports the count of received objects, not the customers themselves, unlike the
			// exact search.
			mCallback.onSuccess(this.getObjectsReceivedCount());
		}
	}

	@Override
	protected void notifyListenerOfError(Exception ex) {
		super.notifyListenerOfError(ex);

		if(mCallback != null) {
			mCallback.onError(ex);
		}
	}
}
