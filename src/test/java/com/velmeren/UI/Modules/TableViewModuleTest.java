package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.HostView.HostViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The table view of a full service restaurant shows the synced rooms with their tables.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class TableViewModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(102, ICSyncScenario.restaurantSyncScenario());
    }

    @Test
    public void showsTheSyncedRoomAndTable() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new ReplaceModule(Module.Type.TABLE_VIEW, HostViewFragment.class, R.string.app_name_table_view, R.string.ic_restaurant));
        assertTrue(texts, texts.contains("Main Room"));
        assertTrue(texts, texts.contains("T1"));
    }
}
