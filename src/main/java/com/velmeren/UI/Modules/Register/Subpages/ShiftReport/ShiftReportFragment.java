/*
 * Shows one employee's shift totals for a date range as a printable form and lets the user pay out
 * tips still owed. The host pushes a date filter and a report model in through setters.
 * modelToForm copies them into the views, and it runs from both setShiftReportInfo and
 * onCreateView, so the form fills in whichever of the two happens last. Tips owed are the tips
 * minus the amount already tipped off. When that amount is positive and a filter is set, a button
 * sends it through TipOffTask for the filter's range, and on success the listener's onTipOff lets
 * the host reload the report.
 */
package com.velmeren.UI.Modules.Register.Subpages.ShiftReport;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ShiftReportInfoTask;
import com.velmeren.Syncronization.Specific.TipOffTask;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ShiftReportFragment extends PrintableFormFragment {
    /**
     * One format is used for both the "printed on" stamp and the two ends of the report range: a
     * numeric date with the year, plus the time.
     */
    private static final int DATE_FORMATTING_FLAGS = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
            | DateUtils.FORMAT_NUMERIC_DATE;

    private TextView mReportDateRangeTextView;
    private TextView mPrintedOnTextView;

    private TextView mCompanyNameTextView;
    private TextView mCompanyAddress1TextView;
    private TextView mCompanyAddress2TextView;
    private TextView mCompanyPhoneTextView;
    private TextView mCompanyEmailTextView;

    private TextViewFormItem mEmployeeNameItem;
    private TextViewFormItem mTransactionNumberItem;
    private TextViewFormItem mProductSalesItem;
    private TextViewFormItem mServicesSalesItem;
    private TextViewFormItem mCommissionsItem;
    private TextViewFormItem mTipsItem;
    private TextViewFormItem mTipsDebtItem;
    private TextViewFormItem mTotalTimeItem;
    private TextViewFormItem mTotalWageItem;
    private TextViewFormItem mPayoutItem;

    /**
     * Supplied by the host; while it is null, modelToForm leaves the form untouched.
     */
    private ShiftReportInfoTask.ShiftReportInfo mShiftReportInfo;
    /**
     * Used for the range header and for the tip-off request; when it is null the header text is
     * not set and the tip-off button stays hidden.
     */
    private DateFilterFragment.DateFilter mDateFilter;

    private Button mTipOffButton;

    /**
     * Provides the date filter for the report
     */
    public void setDateFilter(DateFilterFragment.DateFilter dateFilter) {
        this.mDateFilter = dateFilter;
    }

    /**
     * Returns the shift report model
     */
    public ShiftReportInfoTask.ShiftReportInfo getShiftReportInfo() {
        return mShiftReportInfo;
    }

    /**
     * Assigns the shift report model to be displayed
     */
    public void setShiftReportInfo(ShiftReportInfoTask.ShiftReportInfo shiftReportInfo) {
        this.mShiftReportInfo = shiftReportInfo;
        // If the view is not created yet, getForm() is null and modelToForm returns at once;
        // onCreateView fills the form later.
        modelToForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_x_report, container, false);

        setForm((Form) rootView.findViewById(R.id.form));
        mCompanyNameTextView = (TextView) rootView.findViewById(R.id.company_name_text_view);
        mCompanyAddress1TextView = (TextView) rootView.findViewById(R.id.company_address1_text_view);
        mCompanyAddress2TextView = (TextView) rootView.findViewById(R.id.company_address2_text_view);
        mCompanyEmailTextView = (TextView) rootView.findViewById(R.id.company_email_text_view);
        mCompanyPhoneTextView = (TextView) rootView.findViewById(R.id.company_phone_text_view);

        mEmployeeNameItem = (TextViewFormItem)rootView.findViewById(R.id.employee_name_text_item);
        mTransactionNumberItem = (TextViewFormItem)rootView.findViewById(R.id.transaction_number_item);
        mProductSalesItem = (TextViewFormItem)rootView.findViewById(R.id.products_sales_item);
        mServicesSalesItem = (TextViewFormItem)rootView.findViewById(R.id.services_sales_item);
        mCommissionsItem = (TextViewFormItem)rootView.findViewById(R.id.commissions_item);
        mTipsItem = (TextViewFormItem)rootView.findViewById(R.id.tips_item);
        mTipsDebtItem = (TextViewFormItem)rootView.findViewById(R.id.tips_debt_item);
        mTotalTimeItem = (TextViewFormItem)rootView.findViewById(R.id.total_time_item);
        mTotalWageItem = (TextViewFormItem)rootView.findViewById(R.id.total_wage_item);
        mPayoutItem = (TextViewFormItem)rootView.findViewById(R.id.payout_item);
        mPrintedOnTextView = (TextView) rootView.findViewById(R.id.printed_on_text_view);
        mReportDateRangeTextView = (TextView) rootView.findViewById(R.id.report_date_range_text_view);
        mTipOffButton = (Button) rootView.findViewById(R.id.tip_off_button);

        // The employee name value is made large and bold so it heads the report.
        if (mEmployeeNameItem.getTitleTextView() != null) {
            mEmployeeNameItem.getValueTextView().setTextAppearance(getActivity(), R.style.ICTheme_Default_TextAppearance_Large);
            mEmployeeNameItem.getValueTextView().setTypeface(Typeface.DEFAULT_BOLD);
        }

        // The payout row styles both its title and its value large and bold, because it is the
        // report's bottom-line figure.
        if (mPayoutItem.getValueTextView() != null) {
            mPayoutItem.getValueTextView().setTextAppearance(getActivity(), R.style.ICTheme_Default_TextAppearance_Large);
            mPayoutItem.getValueTextView().setTypeface(Typeface.DEFAULT_BOLD);
            mPayoutItem.getTitleTextView().setTextAppearance(getActivity(), R.style.ICTheme_Default_TextAppearance_Large);
            mPayoutItem.getTitleTextView().setTypeface(Typeface.DEFAULT_BOLD);
        }

        // No dividers between form items
        getForm().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

        // Covers the case where the model was assigned before the view existed.
        modelToForm();

        return rootView;
    }

    /**
     * Sends the given owed amount for the model's employee over the filter's date range; does
     * nothing if either the model or the filter is missing.
     */
    private void tipOff(double tipsDebt) {
        ShiftReportInfoTask.ShiftReportInfo mShiftReportInfo = getShiftReportInfo();

        if (mShiftReportInfo != null && mDateFilter != null) {
            int employeeId = mShiftReportInfo.employee.id;
            Pair<Date, Date> dateRange = mDateFilter.getDateRange();
            Map<String, Object> params = TipOffTask.prepareParams(employeeId, tipsDebt, dateRange.first, dateRange.second);

            // Hidden while the request runs so it can't be pressed twice; onTaskFailed shows it
            // again, and on success it stays hidden until the host reloads the report.
            mTipOffButton.setVisibility(View.GONE);

            final ProgressDialog loadingDialog = ICProgressDialog.loading();

            TipOffTask tipOffTask = new TipOffTask(params);
            tipOffTask.setListener(new WebTask.WebTaskListener() {
                @Override
                public void onTaskStarted(WebTask task) {}

                @Override
                public void onTaskDataPageChanged(WebTask task, int pageNo, int count) {}

                @Override
                public void onTaskFinished(WebTask task) {
                    loadingDialog.dismiss();

                    // The host (ShiftReportPopup registers itself) reloads the report, which
                    // recomputes the amount owed.
                    if (getListener() != null) {
                        getListener().onTipOff();
                    }
                }

                @Override
                public void onTaskFailed(WebTask task, Exception e) {
                    mTipOffButton.setVisibility(View.VISIBLE);

                    loadingDialog.dismiss();
                    LogManager.log(e.getMessage());

                    // The error is both logged and shown, and the button is available again so the
                    // user can retry.
                    ICAlertDialog.error(e.getMessage());
                }

                @Override
                public void onTaskProgressChanged(WebTask task, float progress) {}
            });

            tipOffTask.execute();
        }
    }

    /**
     * Printing captures the whole form, including the company header.
     */
    @Override
    protected View getPrintableView() {
        return getForm();
    }

    /**
     * Needs both the form and the model, and reads the current company again on every rebuild.
     */
    private void modelToForm() {
        if (getForm() != null && getShiftReportInfo() != null) {
            DBCompany company = DBCompany.currentCompany();
            ShiftReportInfoTask.ShiftReportInfo shiftReportInfo = getShiftReportInfo();

            DBEmployee employee = shiftReportInfo.employee;
            // The printed-on stamp is the time of this rebuild, not part of the report range.
            Date currentDate = new Date();
            String currentDateString = LocalizationManager.formatDate(currentDate, DATE_FORMATTING_FLAGS);

            int transactionNumber = shiftReportInfo.transactionsNumber;
            double productSales = shiftReportInfo.productsTotal;
            double servicesSales = shiftReportInfo.servicesTotal;
            double commissions = shiftReportInfo.commissions;
            double tips = shiftReportInfo.tips;
            int totalTimeMinutes = shiftReportInfo.workingMinutes;
            double totalWage = shiftReportInfo.workingPay;

            // Example: 135 minutes gives "2 h 15 m", and 45 minutes gives "45 m". Locale.US keeps
            // the digits ASCII whatever the device locale is.
            int hours = totalTimeMinutes / 60;
            int minutes = totalTimeMinutes % 60;
            String totalTime;
            if (hours > 0) {
                totalTime = String.format(Locale.US, "%d h %d m", hours, minutes);
            } else {
                totalTime = String.format(Locale.US, "%d m", minutes);
            }

            // Tips still owed are the tips minus the amount already tipped off; for example, tips
            // of 50.00 with 20.00 tipped off gives 30.00 owed.
            final double tipsDebt = Money.subtract(tips, shiftReportInfo.tipOffAmount);
            final String tipsDebtFormatted = Money.formatCurrency(tipsDebt);
            // Payout is plain double addition of commissions, owed tips and wage, for example 40 +
            // 30 + 120 = 190. Product and service sales don't enter it.
            double payout = commissions + tipsDebt + totalWage;

            mEmployeeNameItem.setValue(employee.fullName);
            mTransactionNumberItem.setValue(String.valueOf(transactionNumber));

            // Permission to see product and service sales
            if (DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.SHOW_PRODUCT_AND_SERVICE_SALES_IN_EMPLOYEE_SHIFT_REPORT)) {
                mProductSalesItem.setValue(Money.formatCurrency(productSales));
                mServicesSalesItem.setValue(Money.formatCurrency(servicesSales));

                mProductSalesItem.setVisibility(View.VISIBLE);
                mServicesSalesItem.setVisibility(View.VISIBLE);
            } else {
                mProductSalesItem.setVisibility(View.GONE);
                mServicesSalesItem.setVisibility(View.GONE);
            }

            mCommissionsItem.setValue(Money.formatCurrency(commissions));
            mTipsItem.setValue(Money.formatCurrency(tips));
            mTipsDebtItem.setValue(tipsDebtFormatted);
            mTotalTimeItem.setValue(totalTime);
            mTotalWageItem.setValue(Money.formatCurrency(totalWage));
            mPayoutItem.setValue(Money.formatCurrency(payout));
            mPrintedOnTextView.setText(LocalizationManager.getString(R.string.printed_on, currentDateString));

            // With no filter, the range header keeps whatever text it already had.
            if (mDateFilter != null) {
                Pair<Date, Date> dateRange = mDateFilter.getDateRange();
                String fromString = LocalizationManager.formatDate(dateRange.first, DATE_FORMATTING_FLAGS);
                String untilString = LocalizationManager.formatDate(dateRange.second, DATE_FORMATTING_FLAGS);
                mReportDateRangeTextView.setText(LocalizationManager.getString(R.string.shift_report_date_range, fromString, untilString));
            }

            // Without a current company the method returns here, so the company header and the
            // tip-off button (visibility, label and click handler) are left as they were.
            if (company == null)
                return;

            DBStateProvince state = company.getState();

            // Missing parts become empty strings; for example, city "Austin", state "TX" and zip
            // "78701" give "Austin, TX78701".
            String citySeparator = company.city != null? company.city + ", " : "";
            String stateAbbr = state != null && state.abbreviation != null ? state.abbreviation : "";
            String zipCode = company.zip != null? company.zip : "";

            mCompanyNameTextView.setText(company.name);
            mCompanyAddress1TextView.setText(company.address);
            mCompanyAddress2TextView.setText(String.format("%s%s%s", citySeparator, stateAbbr, zipCode));
            mCompanyEmailTextView.setText(company.adminEmail);
            mCompanyPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));

            // The button requires a filter because tipOff sends the filter's range, and it is
            // shown only when something is owed.
            mTipOffButton.setVisibility(mDateFilter != null && tipsDebt > 0? View.VISIBLE : View.GONE);
            mTipOffButton.setText(LocalizationManager.getString(R.string.shift_report_tip_off, tipsDebtFormatted));
            // Each rebuild replaces the handler, so a click sends the amount owed as computed by
            // the latest rebuild.
            mTipOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipOff(tipsDebt);
                }
            });
        }
    }

    ///region Listener

    @SuppressWarnings("WeakerAccess")
    public interface EventListener extends ICFragment.EventListener {
        /**
         * Called after a tip-off request succeeds.
         */
        void onTipOff();
    }

    /**
     * Casts the base listener, so whoever registers must implement this interface or a
     * ClassCastException follows.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    ///endregion
}
