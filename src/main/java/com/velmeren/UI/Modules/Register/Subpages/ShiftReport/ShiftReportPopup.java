/*
 * Builds the shift report for one employee in two steps: a date-range picker, then this popup,
 * which hosts a ShiftReportFragment for display and printing. syncAndGenerateReportData checks
 * whether local orders, tips or time-clock entries for the employee are unsynced. If they are, it
 * queues a sync first; otherwise it goes straight on. onReportDataPrepared then starts
 * ShiftReportInfoTask, onTaskFinished stores the result, and onReportReady pushes the filter and
 * model into the fragment. A tip-off in the fragment calls back onTipOff, which reruns the whole
 * pipeline.
 */
package com.velmeren.UI.Modules.Register.Subpages.ShiftReport;

import android.app.FragmentManager;
import android.view.View;

import androidx.core.util.Pair;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.ShiftReportInfoTask;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintableWebReportPopup;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.Navigation.NavigationItem;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ShiftReportPopup extends PrintableWebReportPopup implements WebTask.WebTaskListener,
        ShiftReportFragment.EventListener {
    private DBEmployee mEmployee;
    private DateFilterFragment.DateFilter mDateFilter;
    private ShiftReportInfoTask mShiftReportInfoTask;
    private ShiftReportInfoTask.ShiftReportInfo mShiftReportInfo;
    /**
     * One fragment instance per popup, reused across reloads so its listener and views persist.
     */
    private final ShiftReportFragment mShiftReportFragment = new ShiftReportFragment();


    /**
     * Opens the date picker preset to Today; only when the user picks a range is a new
     * ShiftReportPopup created with that filter and the employee.
     */
    public static void showPrintableReport(final DBEmployee employee, final FragmentManager fragmentManager) {
        DateFilterPopup datePopup = new DateFilterPopup();
        datePopup.setDateFilterTypes(getDateFilterTypes());

        datePopup.setListener(new DateFilterPopup.EventListener() {
            @Override
            public void onOrdersDateFilterSelected(DateFilterFragment.DateFilter dateFilter) {
                ShiftReportPopup shiftReportPopup = new ShiftReportPopup();
                shiftReportPopup.setDateFilter(dateFilter);
                shiftReportPopup.setEmployee(employee);

                shiftReportPopup.show(fragmentManager, "shiftReportPopup");
            }
        });

        DateFilterFragment.DateFilter dateFilter = new DateFilterFragment.DateFilter(DateFilterFragment.DateFilterType.Today);
        datePopup.setDateFilter(dateFilter);

        datePopup.show(fragmentManager, DateFilterPopup.class.getSimpleName());
    }

    /**
     * Offers every filter type except the three forward-looking ones: Tomorrow, Next 7 days and
     * Next 30 days.
     */
    private static List<DateFilterFragment.DateFilterType> getDateFilterTypes() {
        List<DateFilterFragment.DateFilterType> filterTypes = new ArrayList<>(Arrays.asList(DateFilterFragment.DateFilterType.values()));
        filterTypes.remove(DateFilterFragment.DateFilterType.Tomorrow);
        filterTypes.remove(DateFilterFragment.DateFilterType.Next7days);
        filterTypes.remove(DateFilterFragment.DateFilterType.Next30days);

        return filterTypes;
    }

    public ShiftReportPopup() {
        super();

        // Defaults to Today so the filter is never null, because requestShiftReportInfo reads it
        // without a check.
        mDateFilter = new DateFilterFragment.DateFilter(DateFilterFragment.DateFilterType.Today);
    }

    @Override
    protected int getTitleResId() {
        return R.string.shift_report;
    }

    /**
     * Provides the date filter for the report
     */
    public void setDateFilter(DateFilterFragment.DateFilter mDateFilter) {
        this.mDateFilter = mDateFilter;
    }

    /**
     * Returns the shift report model
     */
    private ShiftReportInfoTask.ShiftReportInfo getShiftReportInfo() {
        return mShiftReportInfo;
    }

    /**
     * Assigns the shift report model to be displayed
     */
    private void setShiftReportInfo(ShiftReportInfoTask.ShiftReportInfo shiftReportInfo) {
        this.mShiftReportInfo = shiftReportInfo;
    }

    /**
     * Returns the employee that will be used to filter the shift report info.
     */
    private DBEmployee getEmployee() {
        return mEmployee;
    }

    /**
     * Assigns the employee that will be used to filter the shift report info.
     */
    private void setEmployee(DBEmployee mEmployee) {
        this.mEmployee = mEmployee;
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mShiftReportFragment;
    }

    /**
     * Decides whether local changes for this employee must be synced before the server is asked
     * for totals. It dereferences the employee, so setEmployee must have been called.
     */
    @Override
    protected void syncAndGenerateReportData() {
        DBEmployee employee = getEmployee();

        String employeeIdColumn;
        boolean isUpdatesExist = false;
        for (Class modelClass : Arrays.asList(DBOrderItem.class, DBTip.class)) {
            // Order items store the employee in the stylistId column, and tips store it in
            // employeeId.
            employeeIdColumn = modelClass.equals(DBOrderItem.class)? "stylistId" : "employeeId";

            // Matches rows joined to an order that is not on hold, where either the order is newly
            // inserted, or the row itself is inserted and already has a server orderId.
            isUpdatesExist = new Select().from(modelClass).as("OC")
                    .innerJoin(DBOrder.class).as("O").on("OC.orderMobileId = O.mobileId")
                    .where("O.isOnHold = 0")
                    .and("O.isInserted = 1 OR (OC.orderId is not null AND OC.isInserted = 1)")
                    .and("OC." + employeeIdColumn + " = ?", employee.id)
                    .exists();

            // Stops at the first model class that has pending rows.
            if (isUpdatesExist) {
                break;
            }
        }

        // Short-circuit evaluation skips the time-clock query once pending rows have already been
        // found.
        isUpdatesExist = isUpdatesExist || new Select().from(DBTimeClock.class)
                .where("isInserted = 1 OR isUpdated = 1")
                .and("employeeId = ?", employee.id)
                .exists();

        // Change loading message
        setLoadingMessage(isUpdatesExist? R.string.cash_register_syncing_sales : R.string.cash_register_calculating_totals );

        // Nothing is pending, so the report is fetched at once.
        if (!isUpdatesExist) {
            onReportDataPrepared();
        } else {
            // Add sync scenarios
            SyncScenario syncScenario = ICSyncScenario.timeClockSyncScenario();
            syncScenario.appendScenario(ICSyncScenario.orderSyncScenario(new Runnable() {
                @Override
                public void run() {
                    // The popup may have been dismissed during the sync, in which case getView()
                    // is null and no request is made.
                    if (getView() != null) {
                        onReportDataPrepared();
                    }
                }
            }));

            SyncManager.getInstance().addSyncScenario(syncScenario);
        }
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return mShiftReportFragment.getNavigationItem();
    }

    @Override
    protected View.OnClickListener getOnPrintAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShiftReportFragment.printReceipts();
            }
        };
    }

    @Override
    protected void onReportDataPrepared() {
        super.onReportDataPrepared();

        requestShiftReportInfo(getEmployee());
    }

    private void requestShiftReportInfo(final DBEmployee employee) {
        // Stops any earlier in-flight request so its result can't arrive after and overwrite a
        // newer one, for example on a reload after a tip-off.
        if (mShiftReportInfoTask != null) {
            mShiftReportInfoTask.stop();
        }

        Pair<Date, Date> dateRange = mDateFilter.getDateRange();
        Date dateFrom = dateRange.first;
        Date dateUntil = dateRange.second;

        Map<String, Object> params = ShiftReportInfoTask.prepareParams(employee.id, dateUntil, dateFrom);

        mShiftReportInfoTask = new ShiftReportInfoTask(params);
        mShiftReportInfoTask.setEmployee(employee);
        // Results arrive in this popup's WebTaskListener methods below.
        mShiftReportInfoTask.setListener(this);
        mShiftReportInfoTask.execute();
    }

    @Override
    protected void performAdditionalSetup(View rootView) {
        // Lets a tip-off in the fragment reach onTipOff here.
        mShiftReportFragment.setListener(this);

        super.performAdditionalSetup(rootView);
    }

    @Override
    protected void onReportReady() {
        // The filter must be set before the model, because setShiftReportInfo triggers
        // modelToForm, which reads the filter.
        mShiftReportFragment.setDateFilter(mDateFilter);
        mShiftReportFragment.setShiftReportInfo(getShiftReportInfo());

        super.onReportReady();
    }

    @Override
    public void onTipOff() {
        // Reruns the sync check and fetch so the new tip-off amount is reflected.
        prepareReportData();
    }

    @Override
    public void onTaskStarted(WebTask task) {
        setLoadingMessage(R.string.cash_register_calculating_totals);
    }

    @Override
    public void onTaskDataPageChanged(WebTask task, int pageNo, int count) {

    }

    @Override
    public void onTaskFinished(WebTask task) {
        // In the shown code only ShiftReportInfoTask instances get this listener, so the cast
        // holds.
        setShiftReportInfo(((ShiftReportInfoTask)task).getShiftReportInfo());

        onReportReady();
    }

    @Override
    public void onTaskFailed(WebTask task, Exception e) {
        // A failed fetch closes the popup entirely and shows the error message.
        dismiss();
        ICAlertDialog.error(e.getMessage());
    }

    @Override
    public void onTaskProgressChanged(WebTask task, float progress) {

    }
}
