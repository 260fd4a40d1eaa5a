/*
 * Hosts LoginFragment in a bare Activity, does the static wiring it needs by hand, and drives its
 * email, password and submit views against a BackOfficeServer. The helpers act as a user would.
 * type() and click() first assert through assertShown() that the view shows with a size. tapRow()
 * lays out adapter rows at the list's width to find the one showing a text. waitFor() pumps the
 * main looper until a condition holds or 20 s pass. The Listener records the company ID that the
 * fragment reports as activated, and the good-password test reads it.
 */
package com.velmeren.UI.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.DBManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Webservice.NetworkingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

import backoffice.BackOfficeServer;

/**
 * The login page signing in against the back office replacement, typed and submitted as a user
 * would: a good password opens the session of its employee, a wrong one shows the server's error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1280dp-h800dp-land-mdpi")
public class LoginFragmentTest {
    private BackOfficeServer mServer;
    private LoginFragment mFragment;
    private final Listener mListener = new Listener();

    /**
     * Only onCompanyActivated records anything; the other callbacks do nothing.
     */
    private static class Listener implements LoginFragment.EventListener {
        Integer activatedCompanyId;

        @Override
        public void onCompanySelected(Integer selectedCompanyID) {
        }

        @Override
        public void onCompanyActivated(Integer companyID) {
            activatedCompanyId = companyID;
        }

        @Override
        public void onCompanyListCancel() {
        }

        @Override
        public void onSignUpButtonPressed() {
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new BackOfficeServer(new File(BackOfficeServer.DEFAULT_DATA_FILE));
        mServer.start(0);

        // The wiring that ICApplication does at start.
        Application application = RuntimeEnvironment.getApplication();
        ActivityManagerBase.setup(application);
        BroadcastManager.setup(application);
        Settings.putString(Webservice.END_POINT_DOMAIN_KEY, mServer.getBaseUrl());
        // Both overrides read the current values on every call, so the session key opened by the
        // login is the one returned afterwards.
        NetworkingManager.setup(application, new NetworkingManager() {
            @Override
            public String getSessionKey() {
                return UserSession.getInstance().getSessionKey();
            }

            @Override
            public String getBaseUrl() {
                return Webservice.getInstance().getEndPointUrl();
            }
        });
        // The login screen works on the system database, as RootActivity leaves it.
        DBManager.connectToCompanyDB(0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the fragment is added, so the fragment's views inflate with it.
        activity.setTheme(R.style.AppTheme);
        // Done again with the activity once it exists; the application was passed before.
        ActivityManagerBase.setup(activity);

        mFragment = new LoginFragment();
        mFragment.setListener(mListener);
        // commitNow() attaches the fragment synchronously, so getView() is non-null right after.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
        // The page is laid out at the tablet's size before the user types.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * The session opens for the employee, the employee's two locations are listed, and picking one
     * switches to that company and hands the session on.
     */
    @Test
    public void goodPasswordOpensTheSessionAndHandsItOnForThePickedLocation() {
        submit("owner@velmeren.test", "owner123");

        waitFor(() -> UserSession.getInstance().isOpened());
        assertTrue(UserSession.getInstance().isOpened());
        // User 1, and company 102 below, come from the back office's data file.
        assertEquals(1, UserSession.getInstance().getCurrentUserId());

        // companyList() is read again on each check, since the list fills after the sign-in answer
        // arrives.
        waitFor(() -> companyList() != null && companyList().getCount() == 2);
        assertEquals(2, companyList().getCount());

        // The locations show as rows of the list, which has a height: the user taps Velmeren Kitchen's.
        tapRow(companyList(), "Velmeren Kitchen");
        waitFor(() -> mListener.activatedCompanyId != null);
        assertEquals(Integer.valueOf(102), mListener.activatedCompanyId);
        assertEquals(102, UserSession.getInstance().getCurrentCompanyId());
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAndOpensNoSession() {
        submit("owner@velmeren.test", "wrong-password");

        // The progress dialog that shows while signing in is an AlertDialog too.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("an error is shown", dialog);
        assertEquals("Wrong login or password", shadowOf(dialog).getMessage().toString());
        // The refused sign-in must leave the session closed.
        assertFalse(UserSession.getInstance().isOpened());
    }

    private void submit(String login, String password) {
        type(mFragment.getView().findViewById(R.id.emailEditText), login);
        type(mFragment.getView().findViewById(R.id.passwordEditText), password);
        click(mFragment.getView().findViewById(R.id.submitButton));
    }

    /** Types into a field that shows, as a user would. */
    private static void type(EditText field, String text) {
        assertShown(field);
        field.setText(text);
    }

    /** Clicks a view that shows with a size in its window. */
    private static void click(View view) {
        assertShown(view);
        view.performClick();
    }

    private static void assertShown(View view) {
        // Every view passed here has an id, whose name goes into the failure message.
        String name = view.getResources().getResourceEntryName(view.getId());
        // getGlobalVisibleRect() is false when no part of the view lies inside its window.
        assertTrue("Not shown: " + name + " (" + view.getWidth() + "x" + view.getHeight() + ")",
                view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(new Rect()));
    }

    /** Taps the list's row that shows the text; the list itself must show, and the row is laid out at its width. */
    private static void tapRow(ListView list, String text) {
        assertShown(list);
        for (int position = 0; position < list.getCount(); position++) {
            // Each row is built fresh without a recycled view, measured at the list's exact width
            // and an unbounded height, then laid out. Without layout its views would have zero
            // size and shows() would reject them.
            View row = list.getAdapter().getView(position, null, list);
            row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            if (shows(row, text)) {
                // Fires the list's item-click listener with the row's position and ID, as a tap
                // would.
                list.performItemClick(row, position, list.getAdapter().getItemId(position));
                return;
            }
        }
        // Reached only when no row, once laid out, shows the text.
        throw new AssertionError("No row shows \"" + text + "\"");
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        // contentEquals compares the TextView's CharSequence content with the text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private ListView companyList() {
        return (ListView) mFragment.getView().findViewById(R.id.listView);
    }

    private static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            // The condition is checked before each idle. Any exception, including one thrown by
            // the condition or an interrupted sleep, becomes an AssertionError.
            while (!condition.call() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // waitFor() returns silently on timeout, which is why each caller asserts the condition
        // again after the last idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
