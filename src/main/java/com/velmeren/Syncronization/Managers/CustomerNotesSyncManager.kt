/*
 * Runs one alerts request per customer through a single shared sync manager. syncCustomerAlerts
 * stops whatever the manager was running, puts the new callback in place and queues a scenario
 * with one GET of the customer's alert notes, stored as DBCustomerNote entities. The finish and
 * fail hooks report to whichever callback was set last.
 */
package com.velmeren.Syncronization.Managers

import com.velmeren.DB.Models.DBCustomer
import com.velmeren.DB.Models.DBCustomerNote
import com.velmeren.Syncronization.ICSyncScenario
import com.velmeren.Syncronization.Specific.SpecialGetTask
import com.velmeren.isskit.Helpers.Callback

/**
 * Downloads the alerts (alert notes) of one customer; one shared manager, so a new request or a
 * closed screen stops the previous download.
 */
class CustomerNotesSyncManager : ICSyncManager() {
    private var mCallback: Callback<Unit>? = null

    override fun onSyncFinished() {
        super.onSyncFinished()
        mCallback?.onSuccess(Unit)
    }

    override fun onSyncFailed() {
        super.onSyncFailed()
        // The message is fixed, so the callback never receives the underlying cause of the
        // failure.
        mCallback?.onError(Exception("Customer alerts sync failed"))
    }

    companion object {
        val customerNotesSyncManager = CustomerNotesSyncManager()

        /**
         * A customer that is not on the server yet has only the alerts of the device.
         */
        fun syncCustomerAlerts(customer: DBCustomer?, callback: Callback<Unit>) {
            val customerId = customer?.id
            // With no id, the callback succeeds at once and nothing is fetched. The shared
            // manager's current download is left running because this returns before stop.
            if (customerId == null) {
                callback.onSuccess(Unit)
                return
            }

            val params = HashMap<String, Any?>()
            params["customerId"] = customerId
            params["isAlert"] = true

            val scenario = ICSyncScenario()
            scenario.addTask(SpecialGetTask(1, "customer/alerts", params, DBCustomerNote::class.java))

            customerNotesSyncManager.stop()
            customerNotesSyncManager.mCallback = callback
            customerNotesSyncManager.addSyncScenario(scenario)
        }
    }
}
