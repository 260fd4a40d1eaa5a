/*
 * Checks a remote JSON description for a newer app build, downloads the APK through the system
 * DownloadManager and installs it, reporting each stage to a single optional EventListener.
 * checkForUpdates runs a JsonTask whose callback fills mApkFileName, mApkUrl and mApkVersion;
 * downloadUpdate needs mApkUrl, so it must follow a successful check unless the four-argument
 * constructor supplied the URL. Starting a download registers a completion receiver and a polling
 * timer that share mUpdateDownloadId; the receiver stops both and hands the listener the file's
 * Uri. installUpdate tries a root shell install first and falls back to the system installer
 * activity.
 */
package com.velmeren.isskit.Helpers;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.velmeren.isskit.Webservice.JsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The class listens to its own JsonTask, so the task's start and failure events reach the
 * EventListener through the WebTaskListener methods below.
 */
public class Updater implements WebTask.WebTaskListener {
    public static final String DOWNLOAD_PERMISSION_GRANTED = "DOWNLOAD_PERMISSION_GRANTED";
    public static final String UPDATE_FILE_NAME_KEY = "fileName";
    public static final String VERSION_NAME_KEY = "versionName";
    public static final String VERSION_CODE_KEY = "versionCode";
    public static final String INCLUDED_COMPANY_IDS_KEY = "includedAccounts";
    public static final String EXCLUDED_COMPANY_IDS_KEY = "excludedAccounts";
    public static final String EXCLUDED_VERSIONS_KEY = "excludedVersions";
    private static final String ANDROID_APP_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * Request code passed to BroadcastManager.requestPermissions; whoever handles the permission
     * result must match this value.
     */
    public static final int PERMISSION_REQUEST_ACCESS_EXTERNAL_STORAGE = 101;
    /**
     * Milliseconds between progress polls, because Timer.schedule takes its period in
     * milliseconds.
     */
    private static final int PROGRESS_TIMER_INTERVAL = 500;
    /**
     * Tried in order by performSilentInstall; the first path that can be executed decides the
     * outcome, and later paths are used only when execution throws.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sbin/su"
    };

    /**
     * Download progress and silent-install errors are posted to the main looper; the other
     * callbacks run on whichever thread raised them.
     */
    public interface EventListener {
        void onStartCheckingForUpdate(Updater updater);

        void onUpdateError(Updater updater, Exception error);

        void onRemoteVersionReceived(Updater updater, int versionCode, String versionName);

        void onUpdateFileDownloadStarted(Updater updater);

        void onUpdateFileDownloadProgress(Updater updater, int progress);

        void onUpdateFileDownloaded(Updater updater, Uri fileUri);
    }

    /**
     * Used for the system download service, receiver registration, permission checks and starting
     * the installer activity.
     */
    private Context mContext;
    private final String mUpdateDescriptionFileUrl;
    private String mApkUrl;
    private final String mApkBaseUrl;
    /**
     * Reset to null when a check starts; while it is empty, getUpdateApkName falls back to a fixed
     * file name.
     */
    private String mApkFileName;
    private String mApkVersion;
    private EventListener mListener;
    /**
     * Id returned by enqueue; both the completion receiver and the progress timer filter on it.
     */
    private long mUpdateDownloadId;
    private String mNotificationTitle;
    /**
     * Tracks registration so the receiver is never registered twice or unregistered while not
     * registered, which would throw.
     */
    private boolean mIsObservingBroadcasts = false;
    /**
     * Set once the runtime request has been made, so a later attempt without the grants reports an
     * error instead of prompting again.
     */
    private boolean mPermissionRequested = false;
    private DownloadManager mDownloadManager;
    private Timer mDownloadProgressTimer;

    /**
     * The APK URL is built later as apkRootUrl + fileName, so the root must end with its
     * separator, e.g. "…/apk/" + "app.apk".
     */
    public Updater(Context context, String updateDescriptionUrl, String apkRootUrl) {
        mContext = context;

        mUpdateDescriptionFileUrl = updateDescriptionUrl;
        mApkBaseUrl = apkRootUrl;
    }

    /**
     * Supplies the download URL, file name and version directly, so downloadUpdate can run without
     * a check; both the description and base URLs are left empty.
     */
    public Updater(Context context, String downloadUrl, String apkFileName, String remoteVersion) {
        mContext = context;

        mUpdateDescriptionFileUrl = "";
        mApkBaseUrl = "";

        mApkUrl = downloadUrl;
        mApkFileName = apkFileName;
        mApkVersion = remoteVersion;
    }

    /**
     * Fetched lazily; the completion receiver sets it back to null, so the next call fetches the
     * service again.
     */
    public DownloadManager getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        return mDownloadManager;
    }

    public void setNotificationTitle(String notificationTitle) {
        mNotificationTitle = notificationTitle;
    }

    /**
     * Does nothing when the requested state is already current.
     */
    public void setObservingBroadcasts(boolean observe) {
        if (observe == mIsObservingBroadcasts) {
            return;
        }

        mIsObservingBroadcasts = observe;
        if (observe) {
            mContext.registerReceiver(this.mDownloadCompletedReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } else {
            mContext.unregisterReceiver(mDownloadCompletedReceiver);
        }
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    /**
     * A non-empty buildFlavor selects the nested object under that key, e.g. {"prod":
     * {"versionCode": 5, …}}; an empty flavor reads the keys from the root object.
     */
    public void checkForUpdates(final String buildFlavor) {
        // Cleared first so that a failed check leaves getUpdateApkName using its default name.
        mApkFileName = null;

        JsonTask task = new JsonTask(0, null) {
            @Override
            public String getUrl() {
                return mUpdateDescriptionFileUrl;
            }

            @Override
            protected boolean isReceivedResponseValid(JSONObject response) {
                // An empty object is rejected before the base class validates the response.
                return (response != null && response.length() != 0) && super.isReceivedResponseValid(response);
            }

            @Override
            protected void onReceivedValidJson(JSONObject object) {
                try {
                    JSONObject versionInfo = object;
                    if (!TextUtils.isEmpty(buildFlavor)) {
                        // A missing key throws JSONException and a non-object value throws
                        // ClassCastException; the catch below reports either one as onUpdateError.
                        versionInfo = (JSONObject)object.get(buildFlavor);
                    }
                    // versionCode defaults to 0 when absent and is not checked; only the file name
                    // and version name are required.
                    int versionCode = versionInfo.optInt(VERSION_CODE_KEY, 0);
                    String fileName = versionInfo.optString(UPDATE_FILE_NAME_KEY);
                    String versionName = versionInfo.optString(VERSION_NAME_KEY);

                    if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(versionName)) {
                        notifyListenerWithError(new Exception("Failed to parse update info"));
                        return;
                    }

                    mApkFileName = fileName;
                    mApkUrl = mApkBaseUrl + fileName;
                    mApkVersion = versionName;

                    notifyListenerWithVersion(versionCode, versionName);
                } catch (Exception e) {
                    notifyListenerWithError(e);
                }
            }
        };
        task.setListener(this);
        task.execute();
    }

    public void downloadUpdate() {
        if (TextUtils.isEmpty(mApkUrl)) {
            notifyListenerWithError(new Exception("Cannot download update file: URL is empty"));
            return;
        }

        // Both read and write storage must be granted before the download is queued.
        int permissionResultWriteStorage = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionResultReadStorage = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionResultWriteStorage == PackageManager.PERMISSION_GRANTED &&
                permissionResultReadStorage == PackageManager.PERMISSION_GRANTED) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mApkUrl));
            request.setMimeType(ANDROID_APP_MIME_TYPE);
            request.setTitle(String.format("%s update %s", mNotificationTitle, mApkVersion));
            request.setDescription(mApkUrl);
            // Saves the file to the public Downloads directory under getUpdateApkName;
            // getUpdateUri and performSilentInstall rebuild the same path from the external
            // storage root plus "/download/".
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getUpdateApkName());
            request.allowScanningByMediaScanner();

            // The receiver is registered before enqueue so that a fast completion broadcast cannot
            // arrive before anything is listening for it.
            setObservingBroadcasts(true);
            mUpdateDownloadId = getDownloadManager().enqueue(request);

            notifyListenerWithDownloadStarted();

            setupDownloadProgressTimer();
        } else {
            if (mPermissionRequested) {
                notifyListenerWithError(new Exception("Application doesn't have permission to access external storage. Please go to Settings to grant permission."));
            } else {
                requestPermissions();
            }
        }
    }

    private void requestPermissions() {
        mPermissionRequested = true;

        BroadcastManager.requestPermissions(PERMISSION_REQUEST_ACCESS_EXTERNAL_STORAGE, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        });
    }

    /**
     * Only the failure callback is implemented; on success the shell command relaunches the app
     * itself, so nothing else is notified.
     */
    public void installUpdate(final Uri updateUri) {
        performSilentInstall(updateUri, new Callback<Void>() {
            @Override
            public void onError(Exception error) {
                LogManager.log("Failed to perform silent update, trying regular one");
                try {
                    performRegularInstall(updateUri);
                } catch (ActivityNotFoundException e) {
                    LogManager.log("Failed to perform regular update, aborting");
                    notifyListenerWithError(new Exception("Failed to install the update"));
                }
            }
        });
    }

    private void performSilentInstall(final Uri updateUri, final Callback<Void> callback) {
        // A file Uri gives its path directly; any other scheme, such as a FileProvider content
        // Uri, is rebuilt as a filesystem path, because pm needs a path.
        final String updatePath = "file".equals(updateUri.getScheme()) ? updateUri.getPath() : new File(Environment.getExternalStorageDirectory() + "/download/" + getUpdateApkName()).getAbsolutePath();
        // -r replaces the installed app, and && starts the activity only if pm install exits
        // successfully; both arguments are single-quoted to protect spaces and quotes.
        final String updateCommand = String.format("pm install -r %s && am start -n %s/com.velmeren.UI.RootPage.RootActivity", quoteShellArgument(updatePath), quoteShellArgument(mContext.getPackageName()));
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Results are posted to the main looper because the callback may start an activity
                // or reach the listener.
                final Handler handler = new Handler(Looper.getMainLooper());
                LogManager.log("Performing silent app update...");
                for (int i = 0; i < SU_PATHS.length; i++) {
                    try {
                        // A missing su binary throws here and moves the loop to the next path; a
                        // binary that runs but exits non-zero ends the loop with an error.
                        Process root = Runtime.getRuntime().exec(new String[] { SU_PATHS[i], "-c", updateCommand });
                        if (root.waitFor() != 0) {
                            LogManager.log("Failed to perform silent install, device is rooted, but access was denied.");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(new Exception("Failed to perform silent install, device is rooted, but access was denied."));
                                }
                            });
                            return;
                        } else {
                            LogManager.log("Silent update success.");
                            return;
                        }
                    } catch (final Exception e) {
                        LogManager.log(e);
                        // Only the last path's exception is reported; earlier ones are only
                        // logged.
                        if (i == SU_PATHS.length - 1) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    }
                }
            }
        }))
        .start();
    }

    /**
     * Wraps in single quotes and rewrites each inner quote as '\'' so that it closes, escapes and
     * reopens the quote, e.g. a'b becomes 'a'\''b'.
     */
    private static String quoteShellArgument(String argument) {
        return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
    }

    private String getUpdateApkName() {
        return TextUtils.isEmpty(mApkFileName) ? "icr-update.apk" : mApkFileName;
    }

    private Uri getUpdateUri() {
        Uri updateUri;
        File updateApk = new File(Environment.getExternalStorageDirectory() + "/download/" + getUpdateApkName());
        // From Android N, file Uris passed to other apps throw FileUriExposedException, so a
        // FileProvider Uri under the authority packageName + ".provider" is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", updateApk);
        } else {
            updateUri = Uri.fromFile(updateApk);
        }
        return updateUri;
    }

    private void performRegularInstall(Uri updateUri) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(updateUri, ANDROID_APP_MIME_TYPE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read a content Uri it has no other access to.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        mContext.startActivity(intent);
    }

    private BroadcastReceiver mDownloadCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // Ignores completions of other downloads and broadcasts that lack the id extra (-1).
            if (mUpdateDownloadId != downloadId || downloadId == -1) {
                return;
            }

            try {
                mDownloadProgressTimer.cancel();
                mDownloadManager = null;
                // Unregistering here means any later completion broadcast cannot run this handler
                // again.
                setObservingBroadcasts(false);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(mUpdateDownloadId);

                //noinspection ConstantConditions
                Cursor cursor = getDownloadManager().query(query);
                // Filtering by one id yields at most one row; the first row holds the status.
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);

                cursor.close();

                // Any status other than successful, including failed or paused, is reported as a
                // download error.
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    notifyListenerWithError(new Exception("Failed to download the update file"));
                    return;
                }
            } catch (Exception e) {
                notifyListenerWithError(e);
                return;
            }

            // Reached only after a successful status, with the same path the download was saved
            // to.
            notifyListenerUpdateDownloaded(getUpdateUri());
        }
    };

    /**
     * Polls on the Timer's own thread, first at once and then every PROGRESS_TIMER_INTERVAL, until
     * the completion receiver cancels the timer.
     */
    private void setupDownloadProgressTimer() {
        mDownloadProgressTimer = new Timer();
        mDownloadProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(mUpdateDownloadId);

                Cursor cursor = getDownloadManager().query(query);
                if (cursor == null) {
                    return;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }

                int column = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int totalSize = cursor.getInt(column);

                column = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                // Multiplying as a float keeps large byte counts from overflowing an int, e.g.
                // 2,500,000 of 10,000,000 bytes gives 25.
                int progress = (int) ((((float) cursor.getInt(column)) * 100.0f) / totalSize);

                cursor.close();

                // Progress is delivered on the main thread, because this runs on the Timer thread.
                Handler handler = new Handler(Looper.getMainLooper());
                final int finalProgress = progress;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListenerWithProgress(finalProgress);
                    }
                });
            }
        }, 0, PROGRESS_TIMER_INTERVAL);
    }

    // WebTask.WebTaskListener implementation

    @Override
    public void onTaskStarted(WebTask task) {
        // Starting the JsonTask means an update check has begun.
        notifyListenerStartCheckingForUpdate();
    }

    @Override
    public void onTaskProgressChanged(WebTask task, float progress) {

    }

    @Override
    public void onTaskDataPageChanged(WebTask task, int pageIndex, int totalPages) {

    }

    @Override
    public void onTaskFailed(WebTask task, Exception exception) {
        // Network or validation failures of the check reach the listener as ordinary update
        // errors.
        notifyListenerWithError(exception);
    }

    @Override
    public void onTaskFinished(WebTask task) {

    }

    // Notify listener

    private void notifyListenerStartCheckingForUpdate() {
        if (getListener() != null) {
            getListener().onStartCheckingForUpdate(this);
        }
    }

    /**
     * Each notifier skips the call when no listener is set, so the updater works without one.
     */
    private void notifyListenerWithError(Exception error) {
        if (getListener() != null) {
            getListener().onUpdateError(this, error);
        }
    }

    private void notifyListenerWithVersion(int versionCode, String versionName) {
        if (getListener() != null) {
            getListener().onRemoteVersionReceived(this, versionCode, versionName);
        }
    }

    private void notifyListenerWithDownloadStarted() {
        if (getListener() != null) {
            getListener().onUpdateFileDownloadStarted(this);
        }
    }

    private void notifyListenerWithProgress(int progress) {
        if (getListener() != null) {
            getListener().onUpdateFileDownloadProgress(this, progress);
        }
    }

    private void notifyListenerUpdateDownloaded(Uri fileUri) {
        if (getListener() != null) {
            getListener().onUpdateFileDownloaded(this, fileUri);
        }
    }
}
