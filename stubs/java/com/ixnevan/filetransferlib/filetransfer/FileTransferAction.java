package com.ixnevan.filetransferlib.filetransfer;

import com.ixnevan.teamviewerlib.event.ReferenceValue;

/**
 * Stand-in for the file transfer library's progress actions, because that library belongs to the
 * native core that is not built here. Carried in the file transfer events.
 */
public enum FileTransferAction implements ReferenceValue.Reference {
    UploadStarted,
    DownloadStarted,
    Update,
    Finished,
    Error
}
