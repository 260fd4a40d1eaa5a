/*
 * Runs one file upload behind a critical-operation dialog and listens to its own upload task.
 * execute creates and starts the task. The task's callbacks then put status text and rounded
 * progress into the dialog and tell the operation's listener about start and completion. Whether
 * the upload finishes or fails, the local file is deleted and the dialog dismissed, and a failure
 * also shows the error. Subclasses change only the two message texts.
 */
package com.velmeren.UI.RootPage.Info.Service.Operations;

import android.app.AlertDialog;

import com.velmeren.R;
import com.velmeren.Syncronization.Specific.FileUploadTask;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.io.File;

public class FileUploadingCriticalOperation extends CriticalOperationDialog.CriticalOperation implements WebTask.WebTaskListener {

    private String mFilePath, mUrl;
    private FileUploadTask mFileUploadTask;

    public FileUploadingCriticalOperation(String filePath, String url) {
        mFilePath = filePath;
        mUrl = url;
    }

    /**
     * Builds a new task from the path and URL given to the constructor and always returns true
     * once it is started; upload errors come back later through onTaskFailed, not through this
     * result.
     */
    @Override
    public boolean execute(CriticalOperationDialog dialog) {
        mFileUploadTask = new FileUploadTask(mFilePath, mUrl);
        mFileUploadTask.setListener(this);
        mFileUploadTask.execute();
        return true;
    }

    /**
     * Stops the base operation first and then the running task; this expects execute to have
     * created the task already.
     */
    @Override
    public void stop() {
        super.stop();
        mFileUploadTask.stop();
    }

    @Override
    public void onTaskStarted(WebTask task) {
        CriticalOperationDialog.CriticalOperation.Listener listener = getListener();
        if (listener != null) {
            listener.onStart(this);
        }
        CriticalOperationDialog dialog = getCriticalOperationDialog();
        if (dialog != null) {
            dialog.setStatusText(getStatusMessage());
        }
    }

    @Override
    public void onTaskProgressChanged(WebTask task, float progress) {
        CriticalOperationDialog dialog = getCriticalOperationDialog();
        if (dialog != null) {
            // Progress is rounded to the nearest int, so 42.5 becomes 43 and 42.4 becomes 42.
            dialog.setProgressValue(Math.round(progress));
        }
    }

    @Override
    public void onTaskDataPageChanged(WebTask task, int prevPageCount, int newPageCount) {

    }

    @Override
    public void onTaskFinished(WebTask task) {
        // The source file is deleted by path here, so it is also removed when the upload fails,
        // because onTaskFailed runs this method; the result of delete is ignored.
        File uploadedFile = new File(mFilePath);
        LogManager.log("File upload finished: %s", uploadedFile.getName());
        uploadedFile.delete();

        CriticalOperationDialog dialog = getCriticalOperationDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        CriticalOperationDialog.CriticalOperation.Listener listener = getListener();
        if (listener != null) {
            listener.onComplete(this);
        }
    }

    @Override
    public void onTaskFailed(WebTask task, Exception exception) {
        // The whole finish path runs first, so the file is deleted, the dialog dismissed and
        // onComplete fired before any error is shown.
        this.onTaskFinished(task);

        CriticalOperationDialog dialog = getCriticalOperationDialog();
        // The error goes into an alert on the dialog's activity when that activity is still
        // reachable; otherwise it goes into an error toast that joins the error comment and the
        // exception message.
        if (dialog != null && dialog.getActivity() != null) {
            new AlertDialog.Builder(dialog.getActivity())
                    .setTitle(getErrorComment())
                    .setMessage(exception.getMessage())
                    .setNeutralButton(R.string.app_general_ok, null)
                    .show();
        } else {
            ICAlertDialog.toastError(String.format("%s: %s", getErrorComment(), exception.getMessage()));
        }
    }

    /**
     * English defaults; subclasses override both texts with localized strings.
     */
    public String getErrorComment() {
        return "Failed to upload the file";
    }

    public String getStatusMessage() {
        return "Sending the file...";
    }
}
