/*
 * Checks where a landscape tablet shows the signed-in user and the location info. The module
 * list's texts must not hold the user's name. The header's info button must open a pop-up with the
 * location's name, its number and the app version. After frames are drawn so the drawer can slide
 * in, the drawer must hold the name. Every step reads texts through SignedInApp.collect and taps
 * through UserTaps.click, working on the mApp field that setUp fills for each test.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.RootPage.ModuleListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The user profile module has no page. On a phone its row in the module list names the signed-in
 * user and opens the info pop-up of the signed-in location; a tablet lists no such row
 * (ModuleListFragment.getModulesInList): its header's Info opens that pop-up, and its menu's
 * drawer names the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class UserProfileModuleTest extends ModuleTest {
    /**
     * Runs before each test, so every test starts from its own app signed in to location 101; that
     * number is the one the info pop-up later shows after "CID:".
     */
    @Before
    public void setUp() throws Exception {
        // The walk-in build's full sync leaves the employees out: the register's sync brings them.
        mApp = new SignedInApp(101, ICSyncScenario.customerSyncScenario());
    }

    @Test
    public void namesTheSignedInUserAndOpensTheLocationInfo() throws InterruptedException {
        // The list is found by its fragment id, and the cast holds only while module_list is a
        // ModuleListFragment.
        ModuleListFragment list = (ModuleListFragment) mApp.activity.getFragmentManager().findFragmentById(R.id.module_list);
        StringBuilder modules = new StringBuilder();
        SignedInApp.collect(list.getListView(), modules);
        // Each assert's message is the collected text, so a failure prints what the screen held;
        // the name must be absent because on this screen size the list has no profile row.
        assertFalse(modules.toString(), modules.toString().contains("Olivia Marsh"));

        // UserTaps.click fails the test unless the button shows with a size, and it lets the app
        // settle before the pop-up is read.
        UserTaps.click(mApp.activity.findViewById(R.id.info_button));
        StringBuilder info = new StringBuilder();
        // The pop-up is the most recent PopupWindow that Robolectric's shadow of the application
        // recorded, and its content view holds the location texts.
        SignedInApp.collect(Shadows.shadowOf(mApp.activity.getApplication()).getLatestPopupWindow().getContentView(), info);
        assertTrue(info.toString(), info.toString().contains("Velmeren Goods"));
        assertTrue(info.toString(), info.toString().contains("CID: 101"));
        // The app's version, from the manifest
        assertTrue(info.toString(), info.toString().contains("v1.0"));

        UserTaps.click(mApp.activity.findViewById(R.id.navigation_drawer_button));
        drawFrames();
        StringBuilder drawer = new StringBuilder();
        SignedInApp.collect(mApp.activity.findViewById(R.id.drawer_view), drawer);
        assertTrue(drawer.toString(), drawer.toString().contains("Olivia Marsh"));
    }

    /** Draws the screen's frames for half a second: the drawer slides in as they are drawn. */
    private void drawFrames() {
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out when this runs.
        View screen = mApp.activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Thirty rounds of 17 ms advance the main looper by 510 ms, close to 60 frames a second.
        // Each round draws the screen into the same reused bitmap and then lets the looper run the
        // animation callbacks due in that time.
        for (int i = 0; i < 30; i++) {
            screen.draw(new Canvas(frame));
            ShadowLooper.idleMainLooper(17, TimeUnit.MILLISECONDS);
        }
    }
}
