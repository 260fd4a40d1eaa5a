/*
 * Specializes the generic file upload for sending data that has not been synced yet. It supplies
 * localized status and error texts and ignores data-page changes, while the base class handles the
 * upload, file deletion, dialog updates and error reporting.
 */
package com.velmeren.UI.RootPage.Info.Service.Operations;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.WebTask;

public class UnsyncedDataUploadingCriticalOperation extends FileUploadingCriticalOperation {

    public UnsyncedDataUploadingCriticalOperation(String filePath, String url) {
        super(filePath, url);
    }

    @Override
    public String getStatusMessage() {
        return LocalizationManager.getString(R.string.sending_unsynced_data);
    }

    @Override
    public String getErrorComment() {
        return LocalizationManager.getString(R.string.db_unsynced_data_uploading_error);
    }

    @Override
    public void onTaskDataPageChanged(WebTask task, int prevPageCount, int newPageCount) {

    }
}
