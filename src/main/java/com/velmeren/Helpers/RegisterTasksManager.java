/*
 * Runs register tasks stored in the database on a background looper thread, repeating a cycle
 * every ten seconds while the manager is started. Each cycle loads Ready tasks that have no
 * scheduled date or one that has passed, oldest first, and dispatches them by type: printing an
 * order to the kitchen, refreshing the online-order badge with a sound, or downloading an order
 * from the server and then syncing its details. The cycle deletes tasks that finish during the
 * call, while download tasks handle their own status: they delete themselves on success and
 * reschedule with growing delays on failure. The static started flag is shared by start, stop, the
 * cycle runnable and the task loop, so stop takes effect between tasks.
 */
package com.velmeren.Helpers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.Syncronization.Specific.EntitiesSearchTask;
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.RootPage.ModuleListFragment;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only static members are used; the manager is driven through start, stop and executeNow.
 */
public class RegisterTasksManager extends ActivityManagerBase {

    /**
     * Delay in milliseconds before the first cycle after start and between later cycles, as passed
     * to Handler.postDelayed.
     */
    private static final int START_DELAY = 10 * 1000;
    private static final int CHECK_INTERVAL = 10 * 1000;
    /**
     * Upper bound that downloadOrderFailed compares against attemptNumber + 1.
     */
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * The cycle runnable and the task loop both check this flag, so once stop clears it no further
     * task runs.
     */
    private static final AtomicBoolean sIsStarted = new AtomicBoolean(false);
    /**
     * Reset to true by stop, so the first cycle after each start refreshes the online-order badge
     * without playing a sound.
     */
    private static final AtomicBoolean sIsFirstRun = new AtomicBoolean(true);

    /**
     * Main-looper handler used to start the order search and its detail sync on the UI thread.
     */
    private static final android.os.Handler sMainQueueHandler = new android.os.Handler(Looper.getMainLooper());
    private static android.os.Handler sExecuteRegisterTaskHandler;

    static {
        // One dedicated looper thread, so cycles posted to it run one after another and never
        // overlap each other.
        HandlerThread executeRegisterTaskThread = new HandlerThread("RegisterTasksManagerThread");
        executeRegisterTaskThread.start();
        sExecuteRegisterTaskHandler = new Handler(executeRegisterTaskThread.getLooper());
    }

    /**
     * One cycle returns at once when stopped; otherwise it refreshes the badge on its first run,
     * processes due tasks, then posts itself again, so cycles repeat until stop.
     */
    private static final Runnable sExecuteRegisterTaskTimerRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            if (!sIsStarted.get()) {
                return;
            }

            if (sIsFirstRun.get()) {
                processOnlineOrderNotification(false, false);
                sIsFirstRun.set(false);
            }

            findAndExecuteRegisterTasks();
            scheduleNextCycle(START_DELAY);
        }
    };

    public static void start() {
        // Requires a register app configuration and an opened user session; a repeated call while
        // started does nothing, so only one chain of cycles is posted.
        if (!sIsStarted.get() && Settings.isRegisterAppConfig() && UserSession.getInstance().isOpened()) {
            sIsStarted.set(true);
            scheduleNextCycle(START_DELAY);
        }
    }

    public static void stop() {
        if (!sIsStarted.get()) {
            return;
        }

        sIsStarted.set(false);
        sIsFirstRun.set(true);
        // Drops any pending cycle; a cycle already running stops at its next sIsStarted check, and
        // the cycle it posts afterwards returns without posting another.
        sExecuteRegisterTaskHandler.removeCallbacksAndMessages(null);
    }

    private static void scheduleNextCycle(int delayInterval) {
        android.os.Handler handler = sExecuteRegisterTaskHandler;
        if (handler == null) return;

        handler.postDelayed(sExecuteRegisterTaskTimerRunnable, delayInterval);
    }

    private static void findAndExecuteRegisterTasks() {
        List<DBRegisterTask> registerTasks = findRegisterTasks(true, null);
        for (DBRegisterTask task : registerTasks) {
            if (!sIsStarted.get()) {
                return;
            }

            // Only tasks that report completion are deleted here; a DownloadOrder task returns
            // false, and its own callbacks either delete it or set it back to Ready.
            if (executeRegisterTask(task)) {
                task.deleteWithRelations();
            }
        }

        // After the loop, an OnlineOrderNotification task is recreated whenever the previous one
        // has been run and deleted, so a later cycle plays the sound again.
        scheduleOnlineOrderNotificationIfNeeded();
    }

    /**
     * Selects Ready tasks, optionally only those due now, optionally of one type, ordered by
     * creation date so that older tasks run first.
     */
    private static List<DBRegisterTask> findRegisterTasks(boolean onlyScheduledReady, DBRegisterTask.Type type) {
        From query = new Select().from(DBRegisterTask.class)
            .where("status = ?", DBRegisterTask.Status.Ready.getId());

        if (onlyScheduledReady) {
            long referenceDate = DateUtil.sqlNow().getTime();
            query.where("(scheduledDate IS NULL OR scheduledDate < ?)", referenceDate);
        }

        if (type != null) {
            query.and("type = ?", type.getId());
        }

        return query.orderBy("createdDate").execute();
    }

    /**
     * Pending cycles are cleared first so the immediate run does not overlap with one already
     * scheduled; the run happens on the caller's thread after any cycle in progress, and the
     * runnable then schedules the next cycle.
     */
    public static void executeNow() {
        synchronized (sExecuteRegisterTaskTimerRunnable) {
            sExecuteRegisterTaskHandler.removeCallbacksAndMessages(null);
            sExecuteRegisterTaskTimerRunnable.run();
        }
    }

    /**
     * Returns true only for SendToKitchen and OnlineOrderNotification; DownloadOrder and any other
     * type return false, so the task stays in the table.
     */
    private static boolean executeRegisterTask(DBRegisterTask registerTask) {
        DBRegisterTask.Type type = DBRegisterTask.Type.withId(registerTask.type);

        boolean executed = false;
        switch (type) {
            case SendToKitchen:
                sendToKitchen(registerTask.params);
                executed = true;
                break;
            case OnlineOrderNotification:
                processOnlineOrderNotification(true, true);
                executed = true;
                break;
            case DownloadOrder:
                downloadOrder(registerTask);
                break;
            default:
                break;
        }

        return executed;
    }

    private static void sendToKitchen(String param) {
        // The params hold the order's mobile id as decimal text; Long.parseLong throws
        // NumberFormatException on any other text, and nothing here catches it.
        long orderId = Long.parseLong(param);
        if (!SyncableEntity.isValidEntityId(orderId)) {
            return;
        }

        final DBOrder order = DBOrder.findByMobileId(DBOrder.class, orderId);
        if (order == null) {
            return;
        }

        // The printing work needs the current activity and its fragment manager, so it goes
        // through ThreadsHelper.runOnUiThread; if either is missing, nothing is printed.
        ThreadsHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityManagerBase.getActivity();
                if (activity == null) {
                    return;
                }

                FragmentManager fragmentManager = activity.getFragmentManager();
                if (fragmentManager == null) {
                    return;
                }

                // The status advances only when the next status for this order's shipping option
                // is Preparing; the server update is sent, the same change is applied and saved
                // locally, and listeners are told the shipping info changed.
                Shipping.Status newShippingStatus = order.getShippingStatus().getNext(order.getShippingOption());
                if (newShippingStatus == Shipping.Status.Preparing) {
                    UpdateShippingDetailsTask.RequestData requestData = new UpdateShippingDetailsTask.RequestData(order);
                    requestData.setShippingStatusId(newShippingStatus.getId());

                    new UpdateShippingDetailsTask(requestData, null).execute();

                    order.updateOrderShippingDetails(requestData);
                    order.saveWithRelations();

                    IntentBuilder.dataDidChange(DBOrder.SHIPPING_INFO_CHANGED, order.mobileId).broadcast();
                }

                // Kitchen render mode with forced printing.
                ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT);
                receiptSettings.setForcePrint(true);
                OrderDetailsDialog.printReceiptForOrder(order, receiptSettings, fragmentManager);

                // Records a sent-to-kitchen entry for each item that qualifies for kitchen
                // printing, then broadcasts that orders changed.
                for (DBOrderItem orderItem : order.getItems()) {
                    if (orderItem.isPrintableToKitchen(true)) {
                        DBSentToKitchen.createForOrderItem(orderItem);
                    }
                }

                BroadcastManager.broadcastEntityChanges(DBOrder.class);
            }
        });

        // When the order already has a processing start date, all SendToKitchen tasks found for it
        // are deleted as well.
        if (order.processingStartDate == null) {
            return;
        }

        List<DBRegisterTask> registerTasks = DBRegisterTask.findForOrder(order.mobileId, DBRegisterTask.Type.SendToKitchen);
        for (DBRegisterTask task : registerTasks) {
            task.deleteWithRelations();
        }
    }

    /**
     * True only when the company can receive online orders and both the audible sound setting and
     * its repeat setting are on.
     */
    private static boolean canRepeatAudibleSound() {
        if (!DBCompany.canReceiveOnlineOrders()) {
            return false;
        }

        boolean audibleSoundEnabled = Settings.getBool(Settings.ONLINE_ORDER_AUDIBLE_SOUND);
        boolean audibleSoundRepeatEnabled = Settings.getBool(Settings.ONLINE_ORDER_AUDIBLE_SOUND_REPEAT);
        return audibleSoundEnabled && audibleSoundRepeatEnabled;
    }

    private static void scheduleOnlineOrderNotificationIfNeeded() {
        if (!canRepeatAudibleSound()) {
            return;
        }

        // Searches Ready tasks of this type whatever their scheduled date, so a task that exists
        // but is not yet due prevents a duplicate.
        List<DBRegisterTask> findTasks = findRegisterTasks(false, DBRegisterTask.Type.OnlineOrderNotification);

        if (!findTasks.isEmpty()) {
            return;
        }

        DBRegisterTask.createOnlineOrderNotificationTask();
    }

    /**
     * The first cycle passes false for both flags and updates only the badge; a task run passes
     * true for both, so it returns early when repeat sound is off.
     */
    private static void processOnlineOrderNotification(boolean needCheckRepeatOption, boolean playSound) {
        if (needCheckRepeatOption) {
            if (!canRepeatAudibleSound()) {
                return;
            }
        }

        long notEmittedOrdersCount = DBOrder.getNotProcessedOnlineOrdersCount();
        // IS_INCREMENTAL is false, so the Orders badge is set to this count rather than added to.
        IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.Type.ORDERS, notEmittedOrdersCount)
            .putExtra(ModuleListFragment.IS_INCREMENTAL, false).broadcastOnMainThread();

        // Example: with 3 unprocessed online orders and playSound true the ringtone plays; with 0
        // it stays silent.
        if (notEmittedOrdersCount > 0 && playSound) {
            AudioManager.notificationRingtone();
        }
    }

    private static void downloadOrder(DBRegisterTask task) {
        // The task is marked Executing and saved before the request, so later cycles, which load
        // only Ready tasks, skip it while the download runs.
        task.setStatus(DBRegisterTask.Status.Executing);
        task.saveWithoutRelations();

        Map<String, Object> parameters = JsonParser.toMap(task.params);

        // The parsed JSON number arrives as a Double and is truncated to int; the params must also
        // hold orderType and completionEventName, the action broadcast on success.
        final Integer orderId = ((Double) parameters.get("orderId")).intValue();
        final String orderType = (String) parameters.get("orderType");
        final String completionEventName = (String) parameters.get("completionEventName");

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("id", orderId);
        requestParams.put("customer", null);

        LogManager.log("Downloading %s object #%d...", orderType, orderId);
        final EntitiesSearchTask orderSearchTask = new EntitiesSearchTask("order/get", requestParams, DBOrder.class) {
            @Override
            protected void onImportedObtainedEntities(List<? extends SyncableEntity> entities) {
                super.onImportedObtainedEntities(entities);

                // Once the search has imported the order, its detail sync starts on the main
                // thread through a new ICSyncManager that routes task failures to
                // downloadOrderFailed.
                sMainQueueHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SyncManager syncManager = new ICSyncManager() {
                            @Override
                            public void onTaskFailed(WebTask webTask, Exception error) {
                                super.onTaskFailed(webTask, error);
                                downloadOrderFailed(orderId, orderType, task);
                            }
                        };

                        // Ids of the imported entities; they go to the sync scenario and into the
                        // completion broadcast.
                        final ArrayList<Integer> ids = getObtainedEntitiesIds();
                        syncManager.addSyncScenario(ICSyncScenario.orderDetailsSyncScenario(ids, new Callback() {
                            @Override
                            public void onSuccess(Object returnValue) {
                                // On success the task is deleted, the order and its relations are
                                // removed from the cache, and the completion event is broadcast
                                // with the ids.
                                task.deleteWithRelations();

                                DBOrder order = SyncableEntity.findById(DBOrder.class, orderId);
                                if (order != null) {
                                    order.removeFromCacheWithRelations();
                                }

                                BroadcastManager.sendBroadcastOnMainThread(new Intent(completionEventName).putIntegerArrayListExtra(EntitiesSearchTask.ENTITIES_IDS, ids));
                            }
                        }));
                    }
                });
            }

            @Override
            protected void onError(Exception exception) {
                // A failed search request counts as a failed attempt, just like a failed sync
                // task.
                super.onError(exception);
                LogManager.log(String.format(Locale.US, "Downloading %s #%d failed: %s", orderType, orderId, exception.getMessage()));
                downloadOrderFailed(orderId, orderType, task);
            }
        };

        // The search starts from the main thread, not from the register task thread.
        sMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                orderSearchTask.execute();
            }
        });
    }

    private static void downloadOrderFailed(Integer orderId, String orderType, DBRegisterTask task) {
        // Each failure increments attemptNumber; with 4, 4 + 1 reaches MAX_RETRY_COUNT of 5, so
        // the task is marked Failed and no cycle loads it again.
        if (task.attemptNumber + 1 >= MAX_RETRY_COUNT) {
            LogManager.log(String.format(Locale.US, "Download %s #%d task failed", orderType, orderId));
            task.setStatus(DBRegisterTask.Status.Failed);
            task.saveWithoutRelations();
            return;
        }

        task.attemptNumber++;
        LogManager.log(String.format(Locale.US, "Scheduling download %s #%d task (attempt #%d)", orderType, orderId, task.attemptNumber));
        // The delay grows by 30 seconds per attempt: when attemptNumber becomes 2, the task is due
        // 60 seconds from now, and setting it back to Ready lets findRegisterTasks pick it up
        // after that.
        task.scheduledDate = DateUtil.toSqlDate(DateUtil.addSecondsToDate(DateUtil.now(), task.attemptNumber * 30));
        task.setStatus(DBRegisterTask.Status.Ready);
        task.saveWithoutRelations();
    }
}
