/*
 * Completion callback like the plain listener, but it also carries the task's typed result data.
 */
package com.velmeren.Syncronization.Listeners;

import com.velmeren.isskit.Webservice.ICJsonTask;

public interface TaskWithResultCompletionListener<TResult> {
    void onCompleted(ICJsonTask task, boolean success, String errorMessage, TResult data);
}
