package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.RootPage.ModuleListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

/**
 * The user profile module has no page: its row in the module list names the signed-in user, and
 * choosing it opens the info pop-up of the signed-in location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class UserProfileModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        // The walk-in build's full sync leaves the employees out: the register's sync brings them.
        mApp = new SignedInApp(101, ICSyncScenario.customerSyncScenario());
    }

    @Test
    public void namesTheSignedInUserAndOpensTheLocationInfo() {
        ModuleListFragment list = (ModuleListFragment) mApp.activity.getFragmentManager().findFragmentById(R.id.module_list);
        ListView rows = list.getListView();
        int position = list.getModulesInList().indexOf(Module.getModuleByType(Module.Type.USER_PROFILE));
        View row = rows.getAdapter().getView(position, null, rows);
        StringBuilder texts = new StringBuilder();
        SignedInApp.collect(row, texts);
        assertTrue(texts.toString(), texts.toString().contains("Olivia Marsh"));

        rows.performItemClick(row, position, position);
        StringBuilder info = new StringBuilder();
        SignedInApp.collect(Shadows.shadowOf(mApp.activity.getApplication()).getLatestPopupWindow().getContentView(), info);
        assertTrue(info.toString(), info.toString().contains("Velmeren Goods"));
        assertTrue(info.toString(), info.toString().contains("CID: 101"));
        // The app's version, from the manifest
        assertTrue(info.toString(), info.toString().contains("v1.0"));
    }
}
