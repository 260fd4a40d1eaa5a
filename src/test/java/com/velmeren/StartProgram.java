package com.velmeren;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.Helpers.Settings;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Synchronization.SyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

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
 * config shows the login (in a display config, as the location's register that hands its session
 * on), waits for the first sync, and writes target/start-2.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        BackOfficeServer server = new BackOfficeServer(new File(BackOfficeServer.DEFAULT_DATA_FILE));
        server.start(Integer.getInteger("backoffice.port", 0));
        try {
            // Android creates the manifest's content providers when the process starts; Robolectric
            // leaves that to the test.
            Robolectric.setupContentProvider(com.activeandroid.content.ContentProvider.class, "com.velmeren");
            Settings.putString(Webservice.END_POINT_DOMAIN_KEY, server.getBaseUrl());
            RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().visible().get();
            settle(20);
            show(activity, "target/start-1.png");

            String user = System.getProperty("start.user");
            if (user == null || user.isEmpty()) {
                return;
            }
            View root = top(activity);
            if (root.findViewById(R.id.emailEditText) == null) {
                // A display config (Settings.appConfigName()) never shows the login: a register of
                // the location signs in and hands its session over the local network.
                System.out.println("== no login in app config \"" + Settings.appConfigName() + "\": a register signs in and hands its session over");
                handOverRegisterSession(server, user, System.getProperty("start.password", ""));
                for (int i = 0; i < 600 && SyncManager.getInstance().getState() != SyncManager.State.STOPPED; i++) {
                    settle(1);
                }
                settle(20);
                show(activity, "target/start-2.png");
                return;
            }
            ((EditText) root.findViewById(R.id.emailEditText)).setText(user);
            ((EditText) root.findViewById(R.id.passwordEditText)).setText(System.getProperty("start.password", ""));
            root.findViewById(R.id.submitButton).performClick();
            for (int i = 0; i < 600 && dialogShowing(); i++) {
                settle(1);
            }
            settle(20);
            show(activity, "target/start-2.png");
        } finally {
            server.stop();
        }
    }

    /**
     * What the register does for this display: signs in at the back office, picks the location,
     * and hands the session and location on as its local sync settings message does.
     */
    private static void handOverRegisterSession(BackOfficeServer server, String user, String password) throws Exception {
        JSONObject session = post(server.getBaseUrl() + "session/open", new JSONObject().put("login", user).put("password", password), null);
        String sessionKey = session.getString("sessionKey");
        int location = Integer.getInteger("start.location", session.getInt("companyId"));
        post(server.getBaseUrl() + "session/company", new JSONObject().put("companyId", location), sessionKey);
        UserSession.getInstance().open(sessionKey);
        UserSession.getInstance().setCurrentCompanyId(location);
        UserSession.getInstance().setCurrentUserId(session.getInt("userId"));
    }

    private static JSONObject post(String url, JSONObject body, String sessionKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (sessionKey != null) {
            connection.setRequestProperty("SessionKey", sessionKey);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("data");
        }
    }

    /** Runs the main looper while the background work (web tasks, sync) goes on. */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The window on top: the latest dialog while it shows, else the activity's. */
    private static View top(RootActivity activity) {
        return dialogShowing() ? ShadowDialog.getLatestDialog().getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** Writes a PNG of the activity with the dialog that shows over it, and prints their texts. */
    private static void show(RootActivity activity, String png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        if (dialogShowing()) {
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            canvas.save();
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

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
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
