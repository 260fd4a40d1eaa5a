/*
 * Reports a walk-in estimated wait, converted from milliseconds to whole minutes, as a URL
 * parameter, and sends optional per-check-in wait times as a JSON array body.
 */
package com.velmeren.Syncronization.Specific

import com.velmeren.isskit.Helpers.LogManager
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask

import org.json.JSONObject

class WaitTimeUpdateTask(
        waitTime: Long,
        private val checkInsWaitTime: Map<Int, Long>?
) : AuthenticatedJsonTask(1, "v1/location/walkin/updateEstimatedTime", mapOf(
        ESTIMATED_TIME to timeToMinutes(waitTime)
)) {

    companion object {
        private const val ESTIMATED_TIME = "estimatedTimeMinutes"

        /**
         * Integer division truncates: 150000 ms gives 2 minutes, and anything under 60000 ms gives
         * 0.
         */
        private fun timeToMinutes(time: Long) = time / (60 * 1000)
    }

    override fun getRequestBody(): String? {
        if (checkInsWaitTime == null) return null

        // Each entry becomes an object string; joining them with the default ", " separator inside
        // brackets forms a JSON array text.
        return checkInsWaitTime.entries.map { entry ->
            JSONObject().apply {
                put("id", entry.key)
                put("waitTime", timeToMinutes(entry.value))
            }.toString()
        }.joinToString(prefix = "[", postfix = "]")
    }

    override fun notifyListenerOfFinish() {
        super.notifyListenerOfFinish()
        LogManager.log("Wait update success. Queue end at ${params[ESTIMATED_TIME]}")
    }

    override fun shouldAppendParamsInUrl() = true
}
