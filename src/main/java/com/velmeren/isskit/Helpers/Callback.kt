package com.velmeren.isskit.Helpers

import java.io.Serializable

/**
 * Callback, used to receive results of asynchronous operations
 */
open class Callback<T> : Serializable {

    /**
     * Called when an operation is successfully completed.
     *
     * @param data Operation result, if applicable
     */
    open fun onSuccess(data: T?) = Unit

    /**
     * Called if there's an operation error.
     *
     * @param e Exception, instance
     */
    open fun onError(e: Exception?) = Unit

    /**
     * Called if there's progress report.
     *
     * @param progressData Progress data instance, if applicable
     */
    open fun onProgress(progressData: Any?) = Unit
}
