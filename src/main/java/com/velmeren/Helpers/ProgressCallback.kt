/*
 * Wraps a callback to show a progress dialog or view until a result arrives, then forwards that
 * result.
 */
package com.velmeren.Helpers

import android.app.ProgressDialog
import android.os.Handler
import android.os.Looper
import android.view.View

import com.velmeren.isskit.Helpers.Callback

/**
 * The primary constructor is private, so each instance comes from a secondary constructor that
 * supplies either a dialog or a view.
 */
open class ProgressCallback<T> private constructor(private val nextCallback: Callback<T>? = null) : Callback<T>() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var progressDialog: ProgressDialog? = null
    private var progressView: View? = null

    init {
        // The init block runs before the secondary constructor assigns progressDialog or
        // progressView. Posting to the main looper delays the show until after those fields are
        // set.
        mainHandler.post {
            progressView?.visibility = View.VISIBLE
            progressDialog?.let {
                if (!it.isShowing) {
                    it.show()
                }
            }
        }
    }

    constructor(nextCallback: Callback<T>?, progressDialog: ProgressDialog) : this(nextCallback) {
        this.progressDialog = progressDialog
    }

    constructor(nextCallback: Callback<T>?, progressView: View) : this(nextCallback) {
        this.progressView = progressView
    }

    private fun hideProgress() {
        mainHandler.post {
            progressDialog?.dismiss()
            progressView?.visibility = View.GONE
        }
    }

    override fun onSuccess(data: T?) {
        // Hiding is only queued on the main thread. nextCallback then runs at once on the calling
        // thread, possibly before the progress UI disappears.
        hideProgress()
        nextCallback?.onSuccess(data)
    }

    override fun onError(e: Exception?) {
        hideProgress()
        nextCallback?.onError(e)
    }
}
