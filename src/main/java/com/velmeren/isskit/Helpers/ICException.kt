/*
 * Wraps an error message and an optional cause in one exception whose message joins both, then
 * classifies that text as a timeout or a connection failure by searching it for a substring. Both
 * checks read the composed message, so changing how it is built changes what they report.
 */
package com.velmeren.isskit.Helpers

import android.text.TextUtils
import java.util.Locale

/**
 * General-purpose exception, with shortcuts to provide more readable error messages.
 */
class ICException : Exception {
    constructor(message: String?) : super(message)

    /**
     * Looks the text up by id through LocalizationManager.getString and passes it on as the
     * message.
     */
    constructor(messageId: Int) : this(LocalizationManager.getString(messageId))

    constructor(message: String?, throwable: Throwable?) : super(message, throwable)

    constructor(throwable: Throwable?) : super(throwable)

    override val message: String
        get() {
            val parentMessage = super.message
            // With message "Load failed" and a cause whose message is "read timeout", the result
            // is "Load failed: read timeout". If the cause's message equals the parent's, only the
            // parent text is kept.
            return if (!TextUtils.isEmpty(parentMessage)) {
                super.cause?.let {
                    val errorMessage = when {
                        // A cause without a message is named by its class's simple name instead.
                        TextUtils.isEmpty(it.message) -> it.javaClass.simpleName
                        else -> it.message
                    }
                    "$parentMessage${if (parentMessage != errorMessage) ": $errorMessage" else ""}"
                } ?: parentMessage.orEmpty()
            } else {
                // A null or empty own message yields the simple class name and ignores any cause.
                this.javaClass.simpleName
            }
        }

    /**
     * Returns true if the error message indicates timeout
     */
    fun isTimeoutError(): Boolean = message.let {
        if (TextUtils.isEmpty(it)) {
            return false
        }
        // Lowercasing with Locale.US makes the match case-insensitive, so "Read Timeout" also
        // counts.
        return it.lowercase(Locale.US).contains("timeout")
    }

    /**
     * Returns true if the error message indicates connection failure
     */
    fun isConnectionError(): Boolean = message.let {
        if (TextUtils.isEmpty(it)) {
            return false
        }
        return it.lowercase(Locale.US).contains("connection to the server failed")
    }


}
