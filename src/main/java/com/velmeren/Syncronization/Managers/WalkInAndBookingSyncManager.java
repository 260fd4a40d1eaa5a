/*
 * Queues synchronization scenarios for walk-in customers and bookings, each on a new manager
 * instance, and reports the result to an optional callback. Each public entry point builds an
 * ICSyncScenario from ordered tasks and passes it to addSyncScenario. In the bookings download,
 * the booking task fills in the ids that the later answers task needs, so the two tasks share one
 * object. The onSyncFinished and onSyncFailed overrides run the base handling first and then
 * notify the callback.
 */
package com.velmeren.Syncronization.Managers;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.BookingAddonsSpecialGetTask;
import com.velmeren.Syncronization.Specific.BookingSpecialGetTask;
import com.velmeren.Syncronization.Specific.CustomerAnswersDownloadTask;
import com.velmeren.Syncronization.Specific.CustomersPutTask;
import com.velmeren.Syncronization.Specific.MissingCustomersTask;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalkInAndBookingSyncManager extends ICSyncManager {

    /**
     * Callback for this manager's single scenario; when null, completion and failure are not
     * reported to anyone.
     */
    private Callback<Void> mCallback;

    public void setCallback(Callback<Void> callback) {
        mCallback = callback;
    }

    @Override
    protected void onSyncFinished() {
        super.onSyncFinished();
        if (mCallback != null) {
            // Success carries no payload, so callers learn only that the whole scenario finished.
            mCallback.onSuccess(null);
        }
    }

    @Override
    protected void onSyncFailed() {
        super.onSyncFailed();
        if (mCallback != null) {
            // Failure is reported without an exception or message, so the callback cannot tell
            // which task failed.
            mCallback.onError(null);
        }
    }

    /**
     * A new manager is created for every request, so the callback of one call is never replaced by
     * another caller's callback.
     */
    private static WalkInAndBookingSyncManager getSyncManager(Callback<Void> callback) {
        WalkInAndBookingSyncManager syncManager = new WalkInAndBookingSyncManager();
        syncManager.setCallback(callback);
        return syncManager;
    }

    /**
     * Puts customers before walk-in records, so customer uploads are queued ahead of the walk-in
     * data.
     */
    private static ICSyncScenario updateWalkInSyncScenario() {
        ICSyncScenario syncScenario = new ICSyncScenario();
        {
            syncScenario.addTask(new CustomersPutTask());
            syncScenario.addTask(new StandardPutTask("location/walkin/customers", DBWalkInCustomer.class));
        }
        return syncScenario;
    }

    /**
     * Queues the walk-ins fetched by id, then their questionnaire answers for the Walkin group,
     * keyed by the same ids as strings. For example, ids [5, 12] are sent as "customers": [5, 12],
     * and the answers task receives ["5", "12"].
     */
    private static ICSyncScenario downloadWalkInsSyncScenario(List<Integer> walkInIds) {
        final ICSyncScenario syncScenario = new ICSyncScenario();
        {
            Map<String, Object> params = new HashMap<>();
            params.put("customers", walkInIds);

            syncScenario.addTask(new SpecialGetTask(1, "location/walkin/customers/get", params, DBWalkInCustomer.class));

            List<String> walkInIdsStringList = new ArrayList<>();
            for (Integer id : walkInIds) {
                walkInIdsStringList.add(String.valueOf(id));
            }
            syncScenario.addTask(new CustomerAnswersDownloadTask(DBQuestionnaireQuestion.Group.Walkin, walkInIdsStringList));
        }
        return syncScenario;
    }

    /**
     * Puts customers before bookings, in the same order as the walk-in upload scenario.
     */
    private static ICSyncScenario updateBookingSyncScenario() {
        ICSyncScenario syncScenario = new ICSyncScenario();
        syncScenario.addTask(new CustomersPutTask());
        syncScenario.addTask(new StandardPutTask("bookings", DBBooking.class));
        return syncScenario;
    }

    /**
     * Runs without a callback, so the caller gets no report when the upload ends.
     */
    public static void uploadBookingChanges() {
        WalkInAndBookingSyncManager.getSyncManager(null).addSyncScenario(ICSyncScenario.appointmentsRefreshUploadSyncScenario());
    }

    private static ICSyncScenario downloadBookingsSyncScenario(List<Integer> bookingIds) {
        final ICSyncScenario syncScenario = new ICSyncScenario();
        {
            // Created with null group ids and queued later, because its ids are only known after
            // the bookings have been imported.
            final CustomerAnswersDownloadTask answersTask = new CustomerAnswersDownloadTask(DBQuestionnaireQuestion.Group.Booking, null);

            // Get specific bookings
            syncScenario.addTask(new BookingSpecialGetTask(bookingIds) {
                // Collects oneServiceUId from every imported DBBooking and skips other entity
                // types, so answers are requested by booking service id, not by booking id.
                @Override
                protected void onImportedObtainedEntities(List<? extends SyncableEntity> entities) {
                    super.onImportedObtainedEntities(entities);

                    List<String> bookingServiceIdsStringList = new ArrayList<>();
                    for (SyncableEntity entity : entities) {
                        if (!(entity instanceof DBBooking)) {
                            continue;
                        }

                        DBBooking booking = (DBBooking)entity;
                        bookingServiceIdsStringList.add(booking.oneServiceUId);
                    }
                    // Replaces the answers task's ids; if no booking was imported, the list is
                    // empty.
                    answersTask.setGroupIds(bookingServiceIdsStringList);
                }
            });

            // Get missing customers
            syncScenario.addTask(new MissingCustomersTask(null));

            // Queued after the booking fetch whose import hook sets its ids.
            syncScenario.addTask(answersTask);
            syncScenario.addTask(new BookingAddonsSpecialGetTask(bookingIds));
        }
        return syncScenario;
    }

    // Public methods
    public static void downloadWalkIns(List<Integer> walkInIds, Callback<Void> callback) {
        WalkInAndBookingSyncManager.getSyncManager(callback).addSyncScenario(downloadWalkInsSyncScenario(walkInIds));
    }

    public static void downloadBookings(List<Integer> bookingIds, Callback<Void> callback) {
        WalkInAndBookingSyncManager.getSyncManager(callback).addSyncScenario(downloadBookingsSyncScenario(bookingIds));
    }

    /**
     * Pending appointment uploads come first, then the download of the given bookings, all in one
     * combined scenario, so the single callback covers both parts.
     */
    public static void refreshBookings(List<Integer> bookingIds, Callback<Void> callback) {
        final ICSyncScenario syncScenario = new ICSyncScenario();
        syncScenario.appendScenario(ICSyncScenario.appointmentsUploadSyncScenario());
        syncScenario.appendScenario(downloadBookingsSyncScenario(bookingIds));
        WalkInAndBookingSyncManager.getSyncManager(callback).addSyncScenario(syncScenario);
    }

}
