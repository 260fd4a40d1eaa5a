/*
 * Drives the app under Robolectric against a local back-office server. The constructor starts the
 * server and points the web service at it. It opens a session and picks a company over HTTP,
 * mirrors that session in UserSession, creates RootActivity and runs a full sync. Tests then call
 * open to show a module and read the texts a user would see, sync to run more scenarios, and post
 * to change server data in the same session. The static helpers walk the view tree: collect
 * gathers texts, row lays out adapter rows, onScreen decides visibility, and labelled finds a view
 * by its text.
 */
package com.velmeren.UI.Modules;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Synchronization.SyncManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import backoffice.BackOfficeServer;

/**
 * The module tests' app: a user (the owner unless named) signed in to a location of the back-office replacement,
 * RootActivity started on that session and its full sync (with the module's data) finished.
 * The tests run at the app's tablet size (w1280dp-h800dp-land-mdpi), and count only what shows there with a size.
 */
public final class SignedInApp {
    final BackOfficeServer server;
    final RootActivity activity;
    /**
     * Issued by session/open and sent as the SessionKey header on every later post made through
     * the two-argument post.
     */
    final String sessionKey;

    public SignedInApp(int companyId, ICSyncScenario... moduleData) throws Exception {
        this("owner@velmeren.test", "owner123", companyId, moduleData);
    }

    SignedInApp(String login, String password, int companyId, ICSyncScenario... moduleData) throws Exception {
        server = new BackOfficeServer(new File(BackOfficeServer.DEFAULT_DATA_FILE));
        // Must run before getBaseUrl and the posts below, which all go to this server.
        server.start(0);
        // The web service reads its domain from this setting, so the activity and the syncs
        // created later talk to this server.
        Settings.putString(Webservice.END_POINT_DOMAIN_KEY, server.getBaseUrl());
        // No key yet, so the private post sends no SessionKey header. The reply's data object
        // carries sessionKey and userId.
        JSONObject session = post("session/open", "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}", null);
        sessionKey = session.getString("sessionKey");
        post("session/company", "{\"companyId\":" + companyId + "}", sessionKey);
        // The module list reads the company while RootActivity is created: its database is open.
        UserSession.getInstance().setCurrentCompanyIdAndSwitchDatabase(companyId);
        UserSession.getInstance().setCurrentUserId(session.getInt("userId"));
        // The local session takes the key the server issued, so the app and these posts share one
        // server session.
        UserSession.getInstance().forceOpen(sessionKey);
        // setup runs the activity through create, start and resume. visible attaches its window,
        // so views are laid out and get sizes.
        activity = Robolectric.buildActivity(RootActivity.class).setup().visible().get();
        // A display app config (the build's) starts on the system database: back to the location's.
        UserSession.getInstance().setCurrentCompanyIdAndSwitchDatabase(companyId);
        settle();
        // The full sync runs first and each module scenario is appended to it, so a module's data
        // arrives in the same run. With no moduleData, only the full sync runs.
        ICSyncScenario scenario = ICSyncScenario.fullSyncScenario();
        for (ICSyncScenario data : moduleData) {
            scenario.appendScenario(data);
        }
        sync(scenario);
    }

    /** Runs a sync scenario to its end. */
    void sync(ICSyncScenario scenario) throws InterruptedException {
        SyncManager.getInstance().addSyncScenario(scenario);
        // The wait is limited to 60 seconds of wall time. The loop ends on STOPPED or at the limit
        // and returns either way, leaving the test's assertions to notice an unfinished sync.
        long deadline = System.currentTimeMillis() + 60000;
        do {
            // do-while settles at least once, so the manager can leave STOPPED after
            // addSyncScenario before its state is checked.
            settle();
        } while (SyncManager.getInstance().getState() != SyncManager.State.STOPPED && System.currentTimeMillis() < deadline);
    }

    /** Opens the module the way the module list does and returns the texts that its page shows. */
    String open(Module module) throws Exception {
        // The activity is settled afterwards so the module's fragment is created and laid out
        // before its texts are read.
        activity.activateModule(module, null);
        settle();
        return shown(module);
    }

    /** The texts that the open module's page shows now. */
    String shown(Module module) {
        StringBuilder texts = new StringBuilder();
        // Reads the module's page fragment view, so this only works after open has created that
        // fragment.
        collect(module.getModulePageFragment().getView(), texts);
        return texts.toString();
    }

    /** Changes the back office's data as its users would: a POST in the signed-in session. */
    JSONObject post(String path, String body) throws Exception {
        return post(path, body, sessionKey);
    }

    public void close() {
        server.stop();
    }

    static void settle() throws InterruptedException {
        // Twenty-five rounds of running due main-looper tasks, each followed by a 40 ms sleep
        // (about one second in all), give background threads time to post results. The final idle
        // runs whatever the last sleep let them post.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
        ShadowLooper.idleMainLooper();
    }

    static void collect(View view, StringBuilder texts) {
        collect(view, texts, false);
    }

    /** Collects the texts that show with a size; a detached list row counts where it has a size once laid out. */
    static void collect(View view, StringBuilder texts, boolean row) {
        // A web view shows the page that it loaded last where its place shows: Robolectric gives it no frame
        // (WebView.setFrame goes to the web engine, which it leaves out).
        if (view instanceof WebView) {
            // The parent's place on screen is checked instead of the web view's own, since the web
            // view has no frame. The text recorded is the last URL loaded.
            if (view.getVisibility() == View.VISIBLE && view.getParent() instanceof View && onScreen((View) view.getParent())) {
                texts.append(Shadows.shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
            }
            return;
        }
        // Inside a detached row the views have no parent chain to the window, so a nonzero width
        // and height is the only test there. Elsewhere onScreen decides.
        if (view == null || view.getVisibility() != View.VISIBLE || !(row ? view.getWidth() > 0 && view.getHeight() > 0 : onScreen(view))) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        // A list shows its adapter's rows (a row that its height does not bring in is scrolled to).
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                collect(row((AdapterView<?>) view, i), texts, true);
            }
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, row);
            }
        }
    }

    /** The list's row at the position, made by its adapter and laid out at the list's (or grid column's) width. */
    static View row(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // A view that already has a parent is one the list holds, so it is returned as it is
        // already laid out.
        if (row.getParent() != null) {
            // a header or footer that the list holds: laid out where it stands
            return row;
        }
        // A grid with a positive column width lays rows out at that width, for example 300 px in a
        // 1200 px grid. Otherwise the list's full width is used.
        int width = list instanceof GridView && ((GridView) list).getColumnWidth() > 0 ? ((GridView) list).getColumnWidth() : list.getWidth();
        // An exact width and an unspecified height let the row take the height its content needs.
        // The layout at 0,0 then gives it the size that collect checks.
        row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        return row;
    }

    /**
     * Whether a user sees the view: it has a width and a height, inside its window, or inside a list or
     * scroll view (itself shown) that brings it in, and no later-drawn sibling of it or of an ancestor covers it
     * (shown, opaque, its bounds holding the other's).
     */
    static boolean onScreen(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        // Walks up from the view. At each level only children after it in the parent's order are
        // checked, since those draw over it.
        for (View c = view; c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
            ViewGroup p = (ViewGroup) c.getParent();
            for (int i = p.indexOfChild(c) + 1; i < p.getChildCount(); i++) {
                View s = p.getChildAt(i);
                // A sibling hides the view only if it is visible, has an opaque background and
                // fully contains the bounds in the parent's coordinates. A partly overlapping or
                // translucent sibling does not hide it.
                if (s.getVisibility() == View.VISIBLE && s.getBackground() != null && s.getBackground().getOpacity() == PixelFormat.OPAQUE
                        && s.getLeft() <= c.getLeft() && s.getTop() <= c.getTop() && s.getRight() >= c.getRight() && s.getBottom() >= c.getBottom()) {
                    return false;
                }
            }
        }
        // At the first scrolling or list ancestor, the answer becomes whether that ancestor shows,
        // since it can bring content beyond its bounds into view. Without one, the window's clip
        // decides.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            View v = (View) p;
            if (v instanceof ScrollView || v instanceof HorizontalScrollView || v instanceof AdapterView || v instanceof RecyclerView
                    || v instanceof NestedScrollView) {
                return onScreen(v);
            }
        }
        return view.getGlobalVisibleRect(new Rect());
    }

    /** The first view under the root that shows the label, as a user finds a key. */
    static View labelled(View view, String label) {
        // Hidden subtrees are pruned, so a label counts only where it and every ancestor on the
        // path are on screen. The search is depth first, and the first match in child order wins.
        if (view == null || view.getVisibility() != View.VISIBLE || !onScreen(view)) {
            return null;
        }
        // contentEquals compares by characters, so a styled CharSequence matches the plain label.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JSONObject post(String path, String body, String sessionKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (sessionKey != null) {
            connection.setRequestProperty("SessionKey", sessionKey);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next return the whole body as one token, and only the reply's
            // data member is returned. A 4xx or 5xx status throws from getInputStream.
            return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("data");
        }
    }
}
