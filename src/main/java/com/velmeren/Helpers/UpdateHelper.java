/*
 * Checks a remote release manifest for a newer app build, publishes the result through stored
 * settings and a broadcast, and drives the interactive check, download and install flow. The
 * silent path shows no UI: checkForUpdatesSilently probes the update info URL with a HEAD request
 * and falls back to the default URL only on a 404. It then fetches the JSON manifest and decides,
 * by flavor, version and company lists, whether an update applies, and probes the APK URL before
 * notifying. The interactive path starts in showUpdateDialog, which lazily creates one Updater
 * with this instance as its listener; the listener callbacks reuse one progress dialog through
 * checking, downloading and installing. Installing first tries to prune older downloaded APKs,
 * keeping the three newest.
 */
package com.velmeren.Helpers;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.Devices.Square.SquarePaymentDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.FractionalProgressCallback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Updater;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.JsonTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class for checking and installing application updates.
 */
public class UpdateHelper implements Updater.EventListener {

    /**
     * Request code sent along with the storage permission request made by deleteOldInstallFiles.
     */
    public static final int PERMISSION_DELETE_OLD_INSTALL_FILES = 1221;

    /**
     * Matches downloaded APK names for the current config, such as app-<config>-<something>.apk;
     * the .+ needs at least one character between the dash and the escaped .apk suffix.
     */
    private final static String INSTALL_FILES_NAME_PATTERN = "app-" + Settings.appConfigName() + "-.+\\.apk";
    /**
     * How many of the newest matching APKs deleteOldInstallFiles keeps; older files beyond this
     * count are deleted.
     */
    private static final int COUNT_FILES_FOR_DOWNGRADE = 3;

    private final Context mContext;
    private final DialogInterface.OnDismissListener mOnAlertDialogDismissListener;
    /**
     * Created on the first confirmed check in showUpdateDialog and reused afterwards; it stays
     * null until then, which the receiver below checks.
     */
    private Updater mUpdater;
    /**
     * One progress dialog shared by the checking and downloading phases, built on first use by
     * getUpdateProgressDialog.
     */
    private ProgressDialog mUpdateProgressDialog;
    /**
     * Static, so the permission request is made only once while the class stays loaded; later
     * calls without access only log.
     */
    private static boolean sIsPermissionRequested = false;

    public UpdateHelper(Context context, DialogInterface.OnDismissListener onAlertDialogDismissListener) {
        mContext = context;
        mOnAlertDialogDismissListener = onAlertDialogDismissListener;
    }

    /**
     * Deletes older APKs from the public Downloads folder, keeping the newest
     * COUNT_FILES_FOR_DOWNGRADE. Every exit calls onSuccess when a callback is given, even when
     * nothing was deleted for lack of permission, so onSuccess means the routine finished, not
     * that files were removed.
     */
    public static void deleteOldInstallFiles(final FractionalProgressCallback callback) {
        final String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        // Without both storage permissions nothing is deleted; the first such call asks for them,
        // later ones only log, and the caller is still told of success.
        if (ActivityManagerBase.checkApplicationPermissions(permissions) == false) {
            if (sIsPermissionRequested) {
                LogManager.log("Still no external storage access after permissions requested");
            } else {
                LogManager.log("Requesting external storage access...");
                BroadcastManager.requestPermissions(PERMISSION_DELETE_OLD_INSTALL_FILES, permissions);

                sIsPermissionRequested = true;
            }

            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        List<File> installFiles = AssetManager.fileListInDir(downloadDir.getPath(), INSTALL_FILES_NAME_PATTERN, false);

        // Newest first by modification time (f2 before f1 reverses the natural order), so the
        // files to keep sit at the head of the list.
        Collections.sort(installFiles, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        int filesCount = installFiles.size();

        //the newest files are kept, so there is nothing to delete if there are no more files than that
        if (filesCount <= COUNT_FILES_FOR_DOWNGRADE) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        // Everything from index COUNT_FILES_FOR_DOWNGRADE onward is older than the kept files;
        // with 5 files, indexes 3 and 4 are deleted.
        List<File> filesToDelete = installFiles.subList(COUNT_FILES_FOR_DOWNGRADE, filesCount);
        int filesToDeleteCount = filesToDelete.size();
        for (int i = 0; i < filesToDeleteCount; i++) {
            File file = filesToDelete.get(i);
            if (file.delete()) {
                if (callback != null) {
                    // Progress is the share of deletions before this one: with 4 files to delete
                    // it reports 0, 25, 50 and 75, and nothing for a file whose delete failed;
                    // completion is signalled only by onSuccess below.
                    float progress = ((float)i) / filesToDeleteCount;
                    callback.onProgress((int) (progress * 100));
                }
                LogManager.log(String.format("File %s was deleted", file.getName()));
            }
        }

        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Resumes the download on any broadcast it receives, but does nothing if showUpdateDialog has
     * not yet created the Updater.
     */
    public BroadcastReceiver mDownloadPermissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mUpdater != null) {
                mUpdater.downloadUpdate();
            }
        }
    };

    /**
     * Prunes old APKs synchronously on the calling thread before the Updater installs the given
     * file; if storage permission is missing, pruning is skipped and the install still goes ahead.
     */
    public static void installUpdate(Updater updater, Uri self_uri) {
        deleteOldInstallFiles(null);
        updater.installUpdate(self_uri);
    }

    /**
     * Only the positive button starts a check; its progress and result then arrive through this
     * class's listener methods.
     */
    public void showUpdateDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(LocalizationManager.getAppVersion())
                .setMessage(R.string.check_for_updates)
                .setNeutralButton(R.string.app_general_cancel, null)
                .setPositiveButton(R.string.check_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Built once with the default info and base URLs, not the company-specific
                        // ones the silent check tries first, and reused on later taps.
                        if (mUpdater == null) {
                            mUpdater = new Updater(mContext,
                                    Webservice.getInstance().getDefaultUpdateInfoUrl(),
                                    Webservice.getInstance().getDefaultUpdateBaseUrl());

                            mUpdater.setListener(UpdateHelper.this);

                            mUpdater.setNotificationTitle(Settings.appBuildFlavor().getName());
                        }

                        mUpdater.checkForUpdates(Settings.appConfigName());
                    }
                })
                .create();

        // The caller's dismiss listener is attached to each AlertDialog built here, so it learns
        // when each step's alert closes.
        alertDialog.setOnDismissListener(mOnAlertDialogDismissListener);
        alertDialog.show();
    }

    /**
     * Background HEAD request that classifies a URL: 200 yields null, 404 yields
     * RemoteFileNotFoundException, any other code a generic exception, and a thrown exception is
     * returned as is; onPostExecute passes the result to the callback on the main thread.
     */
    private static class RemoteFileCheckTask extends AsyncTask<Void, Void, Exception> {

        /**
         * A distinct type so a definite 404 can be told apart from other failures, as
         * checkForUpdatesSilently does to choose the fallback URL.
         */
        private static class RemoteFileNotFoundException extends Exception {
            RemoteFileNotFoundException() {
                super("Remote file not found.");
            }
        }

        private Callback mCallback;
        private String mFileUrl;

        RemoteFileCheckTask(Callback callback, String fileUrl) {
            mCallback = callback;
            mFileUrl = fileUrl;
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                URL url = new URL(mFileUrl);
                HttpURLConnection huc =  (HttpURLConnection) url.openConnection();
                // Redirects aren't followed, so a 301 or 302 response counts as a failure rather
                // than reaching HTTP_OK.
                huc.setInstanceFollowRedirects(false);
                // HEAD returns only status and headers, so the manifest or APK body is not
                // downloaded.
                huc.setRequestMethod("HEAD");
                huc.connect();
                int responseCode = huc.getResponseCode();
                LogManager.log("Remote file check response: %s", responseCode);
                huc.disconnect();

                return (responseCode == HttpURLConnection.HTTP_OK)
                        ? null
                        : (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                                ? new RemoteFileNotFoundException()
                                : new Exception("Failed to check if file exists.");
            } catch (Exception e) {
                // Malformed URLs and network errors are returned, not thrown, so they reach the
                // callback's onError.
                LogManager.log(e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            // With a null callback the check still runs but its result goes unused.
            if (mCallback != null) {
                if (e == null) {
                    mCallback.onSuccess(null);
                } else {
                    mCallback.onError(e);
                }
            }
        }
    }

    /**
     * Returns before the check finishes; the result arrives later through the callback.
     */
    public static void checkRemoteFileExists(Callback callback, String fileUrl) {
        new RemoteFileCheckTask(callback, fileUrl).execute();
    }

    /**
     * Runs without UI; its only effects are the stored remote version settings and the status
     * broadcast.
     */
    public static void checkForUpdatesSilently() {

        if (ICDevice.isPaxSmartPosTerminal()) {
            return;
        }

        // Requires a selected company and available partner info; otherwise nothing is checked and
        // the stored status stays as it was.
        if (UserSession.getInstance().getCurrentCompanyId() != 0 && DBPartner.isInfoAvailable()) {

            String updateInfoUrl = Webservice.getInstance().getUpdateInfoUrl();

            checkRemoteFileExists(
                    new Callback() {
                        @Override
                        public void onSuccess(Object o) {
                            getUpdateTask(updateInfoUrl).execute();
                        }

                        @Override
                        public void onError(Exception e) {
                            // Only a 404 on the company-specific URL falls back to the default
                            // URL; any other failure, such as a timeout or a server error, ends
                            // the check with no status change.
                            if (e instanceof RemoteFileCheckTask.RemoteFileNotFoundException) {
                                //retry with default URL
                                getUpdateTask(Webservice.getInstance().getDefaultUpdateInfoUrl()).execute();
                            }
                        }
                    },
                    updateInfoUrl
            );
        }
    }

    /**
     * Builds a JsonTask that reports the given URL and a fixed manifest resource name; the update
     * decision lives in onReceivedValidJson.
     */
    private static JsonTask getUpdateTask(final String updateInfoUrl) {
        return new JsonTask(0, null) {
            @Override
            public String getUrl() {
                return updateInfoUrl;
            }

            @Override
            public String getResource() {
                return "app-release-v1.json";
            }

            @Override
            protected void onReceivedValidJson(JSONObject response) {
                // Any exception here, such as the flavor key missing from the manifest or not
                // being a JSON object, is logged and leaves the stored update status unchanged.
                try {
                    DBCompany currentCompany = DBCompany.currentCompany();

                    String flavor = Settings.appConfigName();

                    LogManager.log("Current build flavor: %s", flavor);

                    // Zero means no current company, which skips the include and exclude lists
                    // further down.
                    int companyId = currentCompany != null ? currentCompany.id : 0;

                    int parentCompanyId =
                            (currentCompany != null && currentCompany.parentCompanyId != null)
                                    ? currentCompany.parentCompanyId
                                    : 0;

                    //do not use parent company for partners with custom updates
                    DBPartner currentPartner = DBPartner.currentPartner();
                    if (currentPartner != null && currentPartner.usesCustomUpdates()) {
                        parentCompanyId = 0;
                    }

                    // A build already set up as the Square register config, or a register build
                    // whose company has Square payment enabled, reads the manifest entry for
                    // APP_CONFIG_REGISTER_SQUARE21 instead of its own; both cases need Reader SDK
                    // support.
                    boolean isReaderSDKSupported = SquarePaymentDevice.isReaderSdkSupported();
                    boolean isSquareRegisterFlavor = isReaderSDKSupported && Settings.isSquareRegisterAppConfig();
                    boolean isSquareRegisterEnabled = isReaderSDKSupported && Settings.isRegisterAppConfig()
                            && currentCompany != null && currentCompany.isSquarePaymentEnabled();

                    if (isSquareRegisterFlavor || isSquareRegisterEnabled) {
                        flavor = Settings.APP_CONFIG_REGISTER_SQUARE21;
                    }

                    JSONObject flavorInfo = (JSONObject) response.get(flavor);

                    int currentVersion = LocalizationManager.getAppBuild();
                    final int remoteVersion = flavorInfo.optInt("versionCode");
                    final String currentVersionName = LocalizationManager.getAppVersion();
                    final String remoteVersionName = flavorInfo.optString("versionName");
                    final String updateFileName = flavorInfo.optString("fileName");

                    // Each of the three lists comes from the flavor entry whenever that key exists
                    // there, otherwise from the manifest's top level; a flavor with
                    // includedAccounts [] therefore overrides a top-level list and, being empty,
                    // applies no inclusion filter.
                    JSONArray whitelist = flavorInfo.has("includedAccounts")
                            ? flavorInfo.optJSONArray("includedAccounts")
                            : response.optJSONArray("includedAccounts");

                    JSONArray blacklist = flavorInfo.has("excludedAccounts")
                            ? flavorInfo.optJSONArray("excludedAccounts")
                            : response.optJSONArray("excludedAccounts");

                    JSONArray versionBlacklist = flavorInfo.has("excludedVersions")
                            ? flavorInfo.optJSONArray("excludedVersions")
                            : response.optJSONArray("excludedVersions");

                    LogManager.log("Update status for flavor %s: %s", flavor, flavorInfo);

                    // A register build with Square enabled that is not already on the Square
                    // config is offered the update once its build is at least 325, whatever the
                    // version codes; the version and account lists below only affect
                    // needAppUpdate, so they cannot cancel this case.
                    boolean needSquareReaderSDKUpdate = !isSquareRegisterFlavor && isSquareRegisterEnabled && currentVersion >= 325;
                    boolean needAppUpdate = remoteVersion > currentVersion;

                    // Each entry is tried as an exact version name and as a regex found anywhere
                    // in it; an invalid regex is logged and only the exact match applies. Entry
                    // 2.1 also matches version 2.1.5, since find is unanchored and the dot matches
                    // any character.
                    if (versionBlacklist != null && versionBlacklist.length() > 0) {
                        for (int i = 0; i < versionBlacklist.length(); i++) {
                            String regexp = versionBlacklist.optString(i);
                            Pattern regexpPattern = null;
                            try {
                                regexpPattern = Pattern.compile(regexp);
                            } catch (Exception e) {
                                LogManager.log(e);
                            }

                            if (currentVersionName.equals(regexp) ||
                                (regexpPattern != null && regexpPattern.matcher(currentVersionName).find())) {
                                needAppUpdate = false;
                                break;
                            }
                        }
                    }

                    // Account lists only narrow a pending app update for a known company. A
                    // non-empty include list takes precedence and the exclude list is then
                    // ignored: the update stays only if the company or, when set, its parent is
                    // listed. Otherwise a match in the exclude list cancels it. optInt gives 0 for
                    // non-numeric entries, which never matches a positive id.
                    if (needAppUpdate && companyId > 0) {
                        if (whitelist != null && whitelist.length() > 0) {
                            needAppUpdate = false;
                            for (int i = 0; i < whitelist.length(); i++) {
                                int value = whitelist.optInt(i);
                                if (companyId == value ||
                                        (parentCompanyId > 0 && parentCompanyId == value)) {
                                    needAppUpdate = true;
                                    break;
                                }
                            }
                        } else if (blacklist != null && blacklist.length() > 0) {
                            for (int i = 0; i < blacklist.length(); i++) {
                                int value = blacklist.optInt(i);
                                if (companyId == value ||
                                        (parentCompanyId > 0 && parentCompanyId == value)) {
                                    needAppUpdate = false;
                                    break;
                                }
                            }
                        }
                    }

                    boolean needUpdate = needSquareReaderSDKUpdate || needAppUpdate;

                    //clear last remote version info
                    if (!needUpdate) {
                        // Passing -1 and nulls broadcasts the change without extras and clears the
                        // stored remote version info.
                        notifyAboutNewVersionStatus(-1, null, null);
                    } else {
                        // The file URL is built from the company-specific base URL, whichever info
                        // URL supplied the manifest.
                        final String updateFileUrl = Webservice.getInstance().getUpdateBaseUrl() + updateFileName;
                        // A remote name of 3.2 becomes "3.2 + Square Reader" in the Square case;
                        // only the label changes, and the file name is still the manifest's.
                        final String updateVersionName = needSquareReaderSDKUpdate
                                                         ? String.format("%s + Square Reader", remoteVersionName)
                                                         : remoteVersionName;

                        LogManager.log("Update is needed, checking if file exists...");

                        // The notification goes out only after the APK itself answers HTTP 200; a
                        // manifest pointing at a missing file clears the status instead.
                        checkRemoteFileExists(
                                new Callback() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        LogManager.log("Update file exists, posting notification to request update to %s", updateVersionName);
                                        notifyAboutNewVersionStatus(remoteVersion, updateVersionName, updateFileName);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        LogManager.log("Update file not found or check failed!");
                                        notifyAboutNewVersionStatus(-1, null, null);
                                    }
                                },
                                updateFileUrl
                        );
                    }
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }
        };
    }

    /**
     * Settings are always overwritten, nulls included, but the extras are added only when both
     * name and file are non-empty, so a broadcast without them goes with cleared settings.
     */
    private static void notifyAboutNewVersionStatus(int remoteVersion, String remoteVersionName, String remoteFileName) {
        Intent intent = new Intent(SyncManager.NEW_APP_VER_STATUS_CHANGED);

        if (!TextUtils.isEmpty(remoteVersionName) && !TextUtils.isEmpty(remoteFileName)) {
            intent.putExtra(SyncManager.NEW_APP_VER_INFO_KEY, remoteVersionName);
            intent.putExtra(SyncManager.NEW_APP_NAME_INFO_KEY, remoteFileName);
        }

        Settings.setRemoteAppVersion(remoteVersion);
        Settings.setRemoteAppVersionName(remoteVersionName);
        Settings.setRemoteAppFileName(remoteFileName);

        BroadcastManager.sendBroadcast(intent);
    }

    /**
     * Clears the same three settings as a no-update notification but sends no broadcast.
     */
    public static void resetUpdateStatus() {
        Settings.setRemoteAppVersion(-1);
        Settings.setRemoteAppVersionName(null);
        Settings.setRemoteAppFileName(null);
    }

    // Updater.EventListener implementation

    @Override
    public void onStartCheckingForUpdate(Updater updater) {
        // Indeterminate mode, because the check reports no measurable progress.
        getUpdateProgressDialog().setTitle(R.string.checking_for_update);
        getUpdateProgressDialog().setIndeterminate(true);
        getUpdateProgressDialog().show();
    }

    /**
     * Created once and reused, so every phase updates the same dialog instead of stacking new
     * ones.
     */
    private ProgressDialog getUpdateProgressDialog() {
        if (mUpdateProgressDialog == null) {
            mUpdateProgressDialog = ICProgressDialog.createDialog(
                    LocalizationManager.getString(R.string.checking_for_update),
                    null,
                    100);
        }
        return mUpdateProgressDialog;
    }

    @Override
    public void onUpdateError(Updater updater, Exception e) {
        // Closes whichever phase was showing before presenting the Updater's error message.
        getUpdateProgressDialog().dismiss();

        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.app_general_error)
                .setMessage(e.getMessage())
                .setNeutralButton(R.string.app_general_dismiss, null)
                .create();

        alertDialog.setOnDismissListener(mOnAlertDialogDismissListener);
        alertDialog.show();
    }

    @Override
    public void onRemoteVersionReceived(Updater updater, final int remoteVersion, final String remoteVersionName) {
        // Stored before the comparison, so Settings reflects the last interactive check even when
        // no update is offered; the file name setting is left untouched here.
        Settings.setRemoteAppVersion(remoteVersion);
        Settings.setRemoteAppVersionName(remoteVersionName);

        getUpdateProgressDialog().dismiss();

        // An equal or lower remote build counts as up to date: installed build 120 with remote 120
        // shows the success alert.
        if (LocalizationManager.getAppBuild() >= remoteVersion) {
            ICAlertDialog.success(R.string.latest_version_installed).
                    setOnDismissListener(mOnAlertDialogDismissListener);
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.new_version_available)
                .setMessage(LocalizationManager.getString(R.string.download_update, remoteVersionName))
                .setNeutralButton(R.string.app_general_cancel, null)
                .setPositiveButton(R.string.download_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the Updater passed to this callback, which for checks started by
                        // this helper is mUpdater.
                        updater.downloadUpdate();
                    }
                })
                .create();

        alertDialog.setOnDismissListener(mOnAlertDialogDismissListener);
        alertDialog.show();
    }

    @Override
    public void onUpdateFileDownloadStarted(Updater updater) {
        String titleDownloading = LocalizationManager.getString(R.string.downloading_update);
        getUpdateProgressDialog().setTitle(titleDownloading);

        // Switches the shared dialog from the indeterminate check mode to a determinate bar for
        // the download.
        getUpdateProgressDialog().setIndeterminate(false);
        getUpdateProgressDialog().show();
    }

    @Override
    public void onUpdateFileDownloadProgress(Updater updater, int progress) {
        getUpdateProgressDialog().setProgress(progress);
    }

    @Override
    public void onUpdateFileDownloaded(Updater updater, Uri apkUri) {
        // The dialog closes before installUpdate, which first prunes old APKs and then hands
        // apkUri to the Updater.
        getUpdateProgressDialog().dismiss();

        installUpdate(updater, apkUri);
    }
}
