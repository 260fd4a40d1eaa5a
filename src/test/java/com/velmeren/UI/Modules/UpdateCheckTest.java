/*
 * Tests the walk-in module's info menu for the stylist at company 103. The update test presses
 * Info, then Update, and accepts the offered version. It follows the request into Robolectric's
 * download manager, marks the download finished and checks the install intent. It then raises the
 * installed version code and syncs again so the check finds nothing newer. The service test opens
 * the Service dialog from the same menu and drives its view pager with synthetic touches, checking
 * that the selected tab follows the page.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The walk-in page's Info, Update: the back office's newer version is offered and downloaded, the
 * same version is the latest. Its Service: the tabs follow the pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class UpdateCheckTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp("stylist@velmeren.test", "stylist123", 103);
    }

    @Test
    public void offersTheNewerUpdateFromInfoAndSaysLatestOnceInstalled() throws Exception {
        mApp.open(Module.getModuleByType(Module.Type.WALK_IN));
        // The update check after the sign-in's sync found the back office's 1.1.0 (build 2), newer
        // than the installed 1.0 (build 1) that the manifest names
        AlertDialog prompt = pressInfoUpdate();
        // The dialog's texts also serve as the failure message, so a failure shows what the dialog
        // said.
        assertTrue(texts(prompt), texts(prompt).contains("1.1.0"));
        Shadows.shadowOf(mApp.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        UserTaps.click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowDownloadManager downloads = Shadows.shadowOf((DownloadManager) mApp.activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The newest request is taken as the one at count minus one.
        long id = downloads.getRequestCount() - 1;
        String download = Shadows.shadowOf(downloads.getRequest(id)).getUri().toString();
        assertTrue(download, download.endsWith("/updates/app-walkin-1.1.0.apk"));
        // Fetches the URL directly to show the server serves the file at that path.
        assertEquals(200, ((HttpURLConnection) new URL(download).openConnection()).getResponseCode());
        // The system's download finishes: the app stops watching its progress and installs it
        Shadows.shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        mApp.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        SignedInApp.settle();
        // getNextStartedActivity returns the oldest started intent not yet consumed, or null,
        // which the assertion allows for.
        Intent install = Shadows.shadowOf(mApp.activity.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(install), install != null && install.getData().getPath().endsWith("app-walkin-1.1.0.apk"));

        // Build 2 installed: the next sync's check finds nothing newer
        PackageInfo installed = Shadows.shadowOf(mApp.activity.getPackageManager()).getInternalMutablePackageInfo(mApp.activity.getPackageName());
        installed.versionCode = 2;
        mApp.sync(ICSyncScenario.fullSyncScenario());
        SignedInApp.settle();
        String latest = texts(pressInfoUpdate());
        assertTrue(latest, latest.contains("Latest version installed"));
    }

    @Test
    public void serviceTabsFollowASwipeOfTheirPages() throws Exception {
        mApp.open(Module.getModuleByType(Module.Type.WALK_IN));
        UserTaps.click(mApp.activity.findViewById(R.id.info_button));
        UserTaps.click(Shadows.shadowOf(mApp.activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.service_button));
        View service = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View pager = service.findViewById(R.id.view_pager);
        TabLayout tabs = service.findViewById(R.id.tab_layout);
        // The service dialog opens on its first tab.
        assertEquals(0, tabs.getSelectedTabPosition());

        // A swipe from right to left across the database page brings in the data reset page and its tab.
        int y = pager.getHeight() / 2;
        // The gesture runs at mid height from three quarters across. For a 1000 px pager it starts
        // at x 750, moves 50 px left every 10 ms for ten moves to x 250, and lifts there at 110
        // ms.
        int from = pager.getWidth() * 3 / 4;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from - i * pager.getWidth() / 20, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, from - pager.getWidth() / 2, y, 0));
        // Settles so the pager finishes scrolling and the tab layout updates its selection.
        SignedInApp.settle();
        // Reads the selected tab's text, so the check holds whatever index the data reset page
        // has.
        assertEquals("Data reset", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    private AlertDialog pressInfoUpdate() throws InterruptedException {
        // Both taps go through the popup the info button shows, taken as the application's latest
        // popup window.
        UserTaps.click(mApp.activity.findViewById(R.id.info_button));
        UserTaps.click(Shadows.shadowOf(mApp.activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.update_button));
        // Depending on the check, this is either the version prompt or the latest-version message.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String texts(AlertDialog dialog) {
        StringBuilder texts = new StringBuilder();
        // Each view is judged by onScreen within the dialog's decor view.
        SignedInApp.collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }
}
