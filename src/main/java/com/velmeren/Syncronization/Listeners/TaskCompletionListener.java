/*
 * Callback that receives a finished JSON task, its success flag and any error message.
 */
package com.velmeren.Syncronization.Listeners;

import com.velmeren.isskit.Webservice.ICJsonTask;

public interface TaskCompletionListener {
    void onCompleted(ICJsonTask task, boolean success, String errorMessage);
}
