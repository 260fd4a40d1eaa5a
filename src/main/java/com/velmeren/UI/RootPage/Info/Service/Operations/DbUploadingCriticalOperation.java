/*
 * Specializes the generic file upload for sending a database file. It swaps in localized status
 * and error texts and ignores data-page changes, so starting the task, reporting progress,
 * cleaning up and handling the dialog all stay in the base class.
 */
package com.velmeren.UI.RootPage.Info.Service.Operations;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.WebTask;

public class DbUploadingCriticalOperation extends FileUploadingCriticalOperation {

    public DbUploadingCriticalOperation(String filePath, String url) {
        super(filePath, url);
    }

    @Override
    public String getStatusMessage() {
        return LocalizationManager.getString(R.string.sending_database);
    }

    @Override
    public String getErrorComment() {
        return LocalizationManager.getString(R.string.db_file_uploading_error);
    }

    @Override
    public void onTaskDataPageChanged(WebTask task, int prevPageCount, int newPageCount) {

    }
}
