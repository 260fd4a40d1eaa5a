package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Messages.MessagesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The messages module lists the synced conversations by their customer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class MessagesModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp("stylist@velmeren.test", "stylist123", 103,
                ICSyncScenario.customerSyncScenario(), ICSyncScenario.conversationSyncScenario());
    }

    @Test
    public void listsTheSyncedConversation() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new ReplaceModule(Module.Type.MESSAGES, MessagesFragment.class, R.string.app_name_messages, R.string.ic_message));
        assertTrue(texts, texts.contains("Elena Brooks"));
        assertTrue(texts, texts.contains("2026-12-13 15:20:00"));
    }
}
