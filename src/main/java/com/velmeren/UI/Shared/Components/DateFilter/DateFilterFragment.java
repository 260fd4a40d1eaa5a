/*
 * Shows a form that lets the user pick a date filter, either a predefined relative range or a
 * custom start and end date, and keeps that choice in a DateFilter model. Each change from a form
 * item goes through onFormItemValueChanged into the model, and invalidateView then copies the
 * model back into the items. DateFilter works out the concrete range from the current day on each
 * getDateRange call. It can also be turned into JSON and stored or read through Settings under a
 * caller-given key.
 */
package com.velmeren.UI.Shared.Components.DateFilter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DateFilterFragment extends FormFragment implements FormItem.EventListener {
    private OptionFormItem mQuickDatesItem;
    private DateFormItem mStartDateItem;
    private DateFormItem mEndDateItem;

    /**
     * Options offered by the quick-dates item, all enum values in declaration order by default;
     * they are handed to the item only in onCreateView.
     */
    private List<DateFilterType> mDateFilterTypes = new ArrayList<>(Arrays.asList(DateFilterType.values()));
    /**
     * The constructor already works out this month's range, so the custom dates start as the first
     * and last day of the current month.
     */
    private DateFilter mDateFilter = new DateFilter(DateFilterType.ThisMonth);

    public DateFilter getDateFilter() {
        return mDateFilter;
    }

    /**
     * The fragment keeps and edits this very object, so the caller's instance sees the user's
     * edits. Before the view exists invalidateView returns early and onViewCreated applies the
     * filter later.
     */
    public void setDateFilter(DateFilter dateFilter) {
        mDateFilter = dateFilter;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_list_settings_form, container, false);
        mQuickDatesItem = v.findViewById(R.id.quick_dates_item);
        mStartDateItem = v.findViewById(R.id.start_date_item);
        mEndDateItem = v.findViewById(R.id.end_date_item);

        mStartDateItem.setListener(this);
        mEndDateItem.setListener(this);
        mQuickDatesItem.setListener(this);
        mQuickDatesItem.setOptionsModels(mDateFilterTypes);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /**
     * Copies the model into the three items and shows the date pickers only for Custom. Listeners
     * are detached first so that any change events raised by the setValue calls do not loop back
     * into onFormItemValueChanged and call this method again.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // Remove event observers.
        mQuickDatesItem.setListener(null);
        mStartDateItem.setListener(null);
        mEndDateItem.setListener(null);

        mQuickDatesItem.setValue(mDateFilter.getDateType());

        // For a predefined type this call also overwrites the stored custom dates, so choosing
        // Custom afterwards starts from the range last shown.
        Pair<Date, Date> range = mDateFilter.getDateRange();
        mStartDateItem.setValue(range.first);
        mEndDateItem.setValue(range.second);

        boolean hideDateItems = mDateFilter.getDateType() != DateFilterType.Custom;
        mStartDateItem.setHidden(hideDateItems);
        mEndDateItem.setHidden(hideDateItems);

        // Add event observers.
        mQuickDatesItem.setListener(this);
        mStartDateItem.setListener(this);
        mEndDateItem.setListener(this);
    }

    @Override
    public boolean validateItemValues(boolean showErrors) {
        //verify the start date cannot be later than end date
        boolean isValid = mStartDateItem.getValue().compareTo(mEndDateItem.getValue()) <= 0;

        if (!isValid && showErrors) {
            mStartDateItem.showFailedValidationState();
            mEndDateItem.showFailedValidationState();
        }

        return isValid;
    }

    //region FormItem.EventListener
    @Override
    public void onFormItemEndEditing(FormItem formItem) { }

    @Override
    public void onFormItemVisibilityChanged(FormItem formItem, boolean hidden) { }

    @Override
    public void onFormItemStartEditing(FormItem formItem) { }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        if (formItem == mQuickDatesItem) {
            mDateFilter.setDateType((DateFilterType) newValue);
        }
        if (formItem == mStartDateItem) {
            mDateFilter.setStartDate((Date) newValue);
        }
        if (formItem == mEndDateItem) {
            mDateFilter.setEndDate((Date) newValue);
        }

        invalidateView();
    }
    //endregion

    public void setDateFilterTypes(List<DateFilterType> dateFilterTypes) {
        mDateFilterTypes = dateFilterTypes;
    }

    //region Nested classes

    /**
     * Represents predefined date types
     */
    public enum DateFilterType {
        /**
         * The ids are what toJson stores and fromJson looks up, so changing an id changes which
         * type a saved filter loads as.
         */
        Yesterday  (0, R.string.quick_date_yesterday),
        Today      (1, R.string.quick_date_today),
        Tomorrow   (2, R.string.quick_date_tomorrow),
        ThisWeek   (3, R.string.quick_date_this_week),
        Next7days  (4, R.string.quick_date_next_7_days),
        ThisMonth  (5, R.string.quick_date_this_month),
        Next30days (6, R.string.quick_date_next_30_days),
        Custom     (7, R.string.quick_date_custom),
        Last7days  (8, R.string.quick_date_last_7_days),
        Last30days (9, R.string.quick_date_last_30_days);

        public int id;
        public int titleId;

        DateFilterType(int id, int titleId) {
            this.id = id;
            this.titleId = titleId;
        }

        /**
         * Linear search over all values, returning null when no constant has the id.
         */
        public static DateFilterType fromId(int id) {
            for (DateFilterType filterType : DateFilterType.values()) {
                if (id == filterType.id) {
                    return filterType;
                }
            }

            return null;
        }

        /**
         * Gives the localized title for the type instead of the constant name.
         */
        @Override
        public String toString() {
            return LocalizationManager.getString(titleId);
        }
    }

    /**
     * Represents selected date filter model.
     */
    public static class DateFilter {
        private DateFilterType mDateType;
        /**
         * Hold the user's dates for Custom, and for other types the range from the last
         * getDateRange call.
         */
        private Date mCustomStartDate;
        private Date mCustomEndDate;

        /**
         * Creates date filter of the given type
         */
        public DateFilter(DateFilterType dateType) {
            mDateType = dateType;
            getDateRange();
        }

        /**
         * DateFilter can be of predefined values, or a custom range.
         * Method is used to select predefined value
         */
        public void setDateType(DateFilterType type) {
            // Leaves the custom dates as they are, so they keep the last computed range.
            if (mDateType == type) {
                return;
            }

            mDateType = type;
        }

        public DateFilterType getDateType() {
            return mDateType;
        }

        /**
         * Method is used to choose custom range start date.
         * @param date - selected start date
         */
        public void setStartDate(Date date) {
            // Picking a date always turns the filter into a custom range, whatever type was set.
            mCustomStartDate = date;
            mDateType = DateFilterType.Custom;
        }

        /**
         * Method is used to choose custom range end date.
         * @param date - selected end date
         */
        public void setEndDate(Date date) {
            mCustomEndDate = date;
            mDateType = DateFilterType.Custom;
        }

        /**
         * In case if predefined value was selected,
         * method returns range (startDate, endDate) relative to the current date
         * @return date range
         */
        public Pair<Date, Date> getDateRange() {
            if (mDateType == DateFilterType.Custom) {
                return new Pair<>(mCustomStartDate, mCustomEndDate);
            }

            // Every predefined range starts from today's beginning and today's end, then each case
            // shifts one or both ends.
            Date today = DateUtil.beginningOfDay(new Date());
            Date startDate = today, endDate = DateUtil.endOfDay(today);

            switch (mDateType) {
                case Tomorrow:
                    startDate = DateUtil.addDaysToDate(startDate, 1);
                    endDate = DateUtil.addDaysToDate(endDate, 1);
                    break;
                case Yesterday:
                    startDate = DateUtil.addDaysToDate(startDate, -1);
                    endDate = DateUtil.addDaysToDate(endDate, -1);
                    break;
                case ThisWeek:
                    startDate = DateUtil.beginningOfWeek(startDate);
                    endDate = DateUtil.endOfWeek(endDate);
                    break;
                case Next7days:
                    // Adding 6 days to today's end gives 7 calendar days counting today; Last7days
                    // mirrors this backwards.
                    endDate = DateUtil.addDaysToDate(endDate, 6);
                    break;
                case Last7days:
                    startDate = DateUtil.addDaysToDate(startDate, -6);
                    break;
                case ThisMonth:
                    startDate = DateUtil.beginningOfMonth(startDate);
                    endDate = DateUtil.endOfMonth(endDate);
                    break;
                case Next30days:
                    // Adding 30 days to today's end gives 31 calendar days counting today;
                    // Last30days does the same backwards.
                    endDate = DateUtil.addDaysToDate(endDate, 30);
                    break;
                case Last30days:
                    startDate = DateUtil.addDaysToDate(startDate, -30);
                    break;
                case Today:
                default:
                    break;
            }

            // Stores the computed range so that a later switch to Custom begins from it.
            mCustomStartDate = startDate;
            mCustomEndDate = endDate;

            return new Pair<>(startDate, endDate);
        }

        private static final String DATE_FILTER_TYPE_KEY = "DateFilterTypeKey";
        private static final String START_DATE_KEY = "StartDateKey";
        private static final String END_DATE_KEY = "EndDateKey";

        public String toJson() {
            try {
                JSONObject json = new JSONObject();

                DateFilterFragment.DateFilterType filterType = this.getDateType();
                // Stores the numeric id, not the enum name.
                json.putOpt(DATE_FILTER_TYPE_KEY, filterType.id);

                // Dates are written only for Custom, as milliseconds since the epoch; predefined
                // types are worked out again from the current day when read.
                if (filterType == DateFilterFragment.DateFilterType.Custom) {
                    Pair<Date, Date> dateRange = this.getDateRange();
                    json.putOpt(START_DATE_KEY, dateRange.first.getTime());
                    json.putOpt(END_DATE_KEY, dateRange.second.getTime());
                }

                return json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        public static DateFilter fromJson(String data) {
            if (data == null) {
                return null;
            }

            try {
                JSONObject json = new JSONObject(data);
                // optInt yields 0 when the key is absent, which maps to Yesterday; only an id
                // matching no constant gives null.
                DateFilterType filterType = DateFilterType.fromId(json.optInt(DATE_FILTER_TYPE_KEY));
                if (filterType == null) {
                    return null;
                }

                DateFilter filter = new DateFilter(filterType);

                if (filterType == DateFilterType.Custom) {
                    // optLong yields 0 for a missing key, giving the epoch start as the date.
                    long startTime = json.optLong(START_DATE_KEY);
                    long endTime = json.optLong(END_DATE_KEY);
                    // These setters also set the type to Custom, which it already is here.
                    filter.setStartDate(new Date(startTime));
                    filter.setEndDate(new Date(endTime));
                }

                return filter;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        public static void save(String settingsKey, DateFilter filter) {
            if (settingsKey == null) {
                return;
            }

            // A null filter stores a null string, which load then turns back into a null filter.
            Settings.putString(settingsKey, filter == null ? null : filter.toJson());
        }

        public static DateFilter load(String settingsKey) {
            if (settingsKey == null) {
                return null;
            }

            return fromJson(Settings.getString(settingsKey));
        }
    }
    //endregion
}
