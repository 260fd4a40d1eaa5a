/*
 * Drives the app's start under Robolectric against an in-process BackOfficeServer, saving screens
 * as PNGs and printing the texts they show. start() sets the endpoint, and in a display config
 * with a user it plays the register through startRegister(). It then builds RootActivity and
 * either signs in through the login views or waits for the check-in page. settle(), shown(),
 * dialogShowing() and top() share the main looper and ShadowDialog's latest dialog; show() renders
 * the window and its dialog, and collect() walks the view tree for texts. Both servers are stopped
 * in the finally block on every path.
 */
package com.velmeren;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.AccessPermissionMapsGetTask;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.Sockets.SocketServer;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.Synchronization.SyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backoffice.BackOfficeServer;

/**
 * The program's start under Robolectric (README: "Start"): the back-office replacement on
 * 127.0.0.1, ICApplication from the manifest, RootActivity launched. Writes target/start-1.png and
 * prints the texts that show; with -Dstart.user and -Dstart.password it signs in where the app
 * config shows the login, waits for the first sync, and writes target/start-2.png. A display config
 * shows no login: there the location's register (its LocalSyncServer, in this process) signs in
 * before RootActivity starts, the display connects to it, and start-2.png shows what its
 * SettingsMessage brings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartProgram {

    @Test
    public void start() throws Throwable {
        BackOfficeServer server = new BackOfficeServer(new File(BackOfficeServer.DEFAULT_DATA_FILE));
        // The port comes from the backoffice.port property; Integer.getInteger gives 0 when it is
        // unset or not an integer.
        server.start(Integer.getInteger("backoffice.port", 0));
        try {
            // Android creates the manifest's content providers when the process starts; Robolectric
            // leaves that to the test.
            Robolectric.setupContentProvider(com.activeandroid.content.ContentProvider.class, "com.velmeren");
            // The endpoint is stored before RootActivity or any request runs. post() builds its
            // request URLs from the same base.
            Settings.putString(Webservice.END_POINT_DOMAIN_KEY, server.getBaseUrl());
            String user = System.getProperty("start.user");
            // An empty start.user counts as no user, the same as an unset one.
            boolean login = user != null && !user.isEmpty();
            if (login && Settings.isDisplayAppConfig()) {
                // A display config (Settings.appConfigName()) never shows the login: the location's
                // register signs in and hands its session and walk-in settings over local sync.
                System.out.println("== no login in app config \"" + Settings.appConfigName() + "\": the location's register signs in and hands its session over");
                // login takes startRegister's answer, so a refused sign-in or a user with no
                // walk-in location ends the run after the first screenshot.
                login = startRegister(server, user, System.getProperty("start.password", ""));
            }
            // visible() attaches the window, so views get real sizes for shown() and the
            // screenshot.
            RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().visible().get();
            settle(20);
            // start-1.png is written on every path, before any sign-in.
            show(activity, "target/start-1.png");

            if (!login) {
                return;
            }
            if (Settings.isDisplayAppConfig()) {
                // The display connects to the register and takes its SettingsMessage: the check-in page shows.
                for (int i = 0; i < 300 && !shown(activity, R.id.startButton); i++) {
                    settle(1);
                }
                settle(20);
                show(activity, "target/start-2.png");
                return;
            }
            // top() gives the dialog's window while a dialog shows, so the login fields are found
            // there as well as in the activity.
            View root = top(activity);
            ((EditText) root.findViewById(R.id.emailEditText)).setText(user);
            ((EditText) root.findViewById(R.id.passwordEditText)).setText(System.getProperty("start.password", ""));
            root.findViewById(R.id.submitButton).performClick();
            // Waits while any dialog shows, such as the sign-in's progress, for up to 600 rounds
            // of about 100 ms each.
            for (int i = 0; i < 600 && dialogShowing(); i++) {
                settle(1);
            }
            settle(20);
            show(activity, "target/start-2.png");
        } finally {
            // Runs on every path, including when no register was started.
            LocalSyncServer.getInstance().stop();
            server.stop();
        }
    }

    /**
     * The location's register, played in this process by the project's own code: it signs in at
     * the back office, picks the location, syncs what its local sync settings message hands on
     * (the location, its walk-in settings, the employees), and starts its LocalSyncServer on a free
     * port; the display's local sync settings then name it, as the display saves them after a search.
     * Unless start.location names it, the location is the first of the user's that has walk-in
     * settings. False, and the start goes on as without a user, when the back office refuses the
     * sign-in or none of the user's locations has walk-in settings.
     */
    private static boolean startRegister(BackOfficeServer server, String user, String password) throws Throwable {
        JSONObject session;
        try {
            // The sign-in is sent without a session key; a status of 400 or above arrives as a
            // Refusal.
            session = post(server.getBaseUrl() + "session/open", new JSONObject().put("login", user).put("password", password), null);
        } catch (Refusal e) {
            System.out.println("== the back office refused the sign-in of " + user + ": " + e.getMessage() + "; the start goes on without a user");
            return false;
        }
        String sessionKey = session.getString("sessionKey");
        // A nonzero start.location skips the search, because the loop runs only while location is
        // 0.
        int location = Integer.getInteger("start.location", 0);
        JSONArray locations = session.getJSONArray("companies");
        for (int i = 0; location == 0 && i < locations.length(); i++) {
            int id = locations.getJSONObject(i).getInt("id");
            // Each candidate company is selected on the session first, so the walk-in query that
            // follows answers for that company.
            post(server.getBaseUrl() + "session/company", new JSONObject().put("companyId", id), sessionKey);
            // With a null body, post() sends a GET. A non-empty inserted array in the answer marks
            // the first location that has walk-in settings.
            if (post(server.getBaseUrl() + "location/walkin?version=0", null, sessionKey).getJSONArray("inserted").length() > 0) {
                location = id;
            }
        }
        if (location == 0) {
            System.out.println("== no location of " + user + " has walk-in settings; the start goes on without a user");
            return false;
        }
        // Needed when start.location named the company, because the search loop then never
        // selected one on the session.
        post(server.getBaseUrl() + "session/company", new JSONObject().put("companyId", location), sessionKey);
        // One process holds one database: the one that RootActivity connects in a display config.
        DBManager.connectToCompanyDB(0);
        // The register's session, company and user are set from the back office's answer before
        // any sync scenario is built.
        UserSession.getInstance().open(sessionKey);
        UserSession.getInstance().setCurrentCompanyId(location);
        UserSession.getInstance().setCurrentUserId(session.getInt("userId"));
        ICSyncScenario registerData = ICSyncScenario.locationsGetScenario();
        registerData.addTask(new StandardGetTask("location/walkin", ICSyncScenario.getStandardParams(), DBWalkIn.class));
        registerData.addTask(new StandardGetTask("employees", ICSyncScenario.getStandardParams(), DBEmployee.class));
        registerData.addTask(new AccessPermissionMapsGetTask());
        SyncManager.getInstance().addSyncScenario(registerData);
        // Waits up to 600 rounds (about 60 s) for the sync manager to reach STOPPED, and goes on
        // even if it has not.
        for (int i = 0; i < 600 && SyncManager.getInstance().getState() != SyncManager.State.STOPPED; i++) {
            settle(1);
        }
        int port;
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so that port
        // can be reused below.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The port is saved before the socket server starts.
        Settings.putInt(LocalSyncServer.PORT_KEY, port);
        // LocalSyncServer.start() declines outside a register config: its socket server is started
        // as a register's. The register's watch on data changes stays off: in this one process it
        // would hear the display's own change broadcasts and echo them back as new SettingsMessages.
        MethodHandles.privateLookupIn(LocalSyncServer.class, MethodHandles.lookup())
                .findSpecial(SocketServer.class, "start", MethodType.methodType(void.class), LocalSyncServer.class)
                .invoke(LocalSyncServer.getInstance());
        // The loopback address is saved only after the server has started.
        Settings.putString(LocalSyncServer.IP_ADDRESS_KEY, "127.0.0.1");
        return true;
    }

    /** The back office's answer to a POST of the body (a GET without one); a refusal throws its message. */
    private static JSONObject post(String url, JSONObject body, String sessionKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (sessionKey != null) {
            connection.setRequestProperty("SessionKey", sessionKey);
        }
        // Without a body the connection keeps its default GET method.
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection's getInputStream() throws for such statuses, so a refusal's body is
        // read from the error stream.
        boolean refused = connection.getResponseCode() >= 400;
        try (InputStream in = refused ? connection.getErrorStream() : connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // makes next() throw.
            JSONObject answer = new JSONObject(scanner.useDelimiter("\\A").next());
            if (refused) {
                // A refusal without a message field reads, for example, "HTTP 401".
                throw new Refusal(answer.optString("message", "HTTP " + connection.getResponseCode()));
            }
            // Successful answers wrap their payload in data, and only that object is returned.
            return answer.getJSONObject("data");
        }
    }

    /** The back office's refusal of a request, with its message. */
    private static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    /** Runs the main looper while the background work (web tasks, sync) goes on. */
    private static void settle(int rounds) throws InterruptedException {
        // For example, settle(20) takes about 2 s. The idle after the loop runs work posted during
        // the last sleep.
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    private static boolean shown(RootActivity activity, int id) {
        View view = top(activity).findViewById(id);
        // The size check rejects views that are visible but laid out at zero.
        return view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so isShowing() decides.
        return dialog != null && dialog.isShowing();
    }

    /** The window on top: the latest dialog while it shows, else the activity's. */
    private static View top(RootActivity activity) {
        return dialogShowing() ? ShadowDialog.getLatestDialog().getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** Writes a PNG of the activity with the dialog that shows over it, and prints the texts that show. */
    private static void show(RootActivity activity, String png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1, because createBitmap throws for a zero size
        // before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill gives the transparent parts of the window a background in the PNG.
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        List<String> texts = new ArrayList<>();
        View dialog = dialogShowing() ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : null;
        // A dialog as large as the window covers it: then only the dialog's texts show.
        if (dialog == null || dialog.getWidth() < decor.getWidth() || dialog.getHeight() < decor.getHeight()) {
            collect(decor, texts);
        }
        if (dialog != null) {
            canvas.save();
            // Centres the dialog: a 600×400 dialog in 1280×800 is drawn at (340, 200).
            canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
            collect(dialog, texts);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + png + " (" + decor.getWidth() + "x" + decor.getHeight() + "), texts that show:");
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    /** Collects the texts that show with a size, inside the window (or a list or scroll view that brings them in). */
    private static void collect(View view, List<String> texts) {
        // An invisible or zero-size view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // Children of a ScrollView or AdapterView skip the on-screen check, since scrolling may
        // bring them in. Any other view needs part of itself inside the window.
        if (!(view.getParent() instanceof android.widget.ScrollView || view.getParent() instanceof android.widget.AdapterView)
                && !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Texts are trimmed and their line breaks become spaces, so each prints on one
                // line.
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
