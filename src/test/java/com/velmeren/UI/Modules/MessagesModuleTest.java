package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MessagesModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp("stylist@velmeren.test", "stylist123", 103,
                ICSyncScenario.customerSyncScenario(), ICSyncScenario.conversationSyncScenario());
    }

    private Module messages() {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        return new ReplaceModule(Module.Type.MESSAGES, MessagesFragment.class, R.string.app_name_messages, R.string.ic_message);
    }

    @Test
    public void listsTheSyncedConversation() throws Exception {
        String texts = mApp.open(messages());
        assertTrue(texts, texts.contains("Elena Brooks"));
        assertTrue(texts, texts.contains("2026-12-13 15:20:00"));
    }

    @Test
    public void opensTheConversationAndSendsAMessage() throws Exception {
        Module messages = messages();
        String texts = openConversation(messages);
        assertTrue(texts, texts.contains("I would like a color and cut."));

        EditText input = mApp.activity.findViewById(R.id.message_Input_Text);
        UserTaps.click(input);
        input.setText("See you Monday at noon");
        UserTaps.click(mApp.activity.findViewById(R.id.materialGlyphSendButton));

        // The next conversation sync brings the open conversation's new messages: the one that the back office kept
        mApp.sync(ICSyncScenario.conversationSyncScenario());
        SignedInApp.settle();
        texts = mApp.shown(messages);
        assertTrue(texts, texts.contains("See you Monday at noon\nSent"));
    }

    @Test
    public void dropsTheCharactersThatATextCannotCarry() throws Exception {
        openConversation(messages());

        EditText input = mApp.activity.findViewById(R.id.message_Input_Text);
        UserTaps.click(input);
        input.setText("We\u2019ll see you Monday");
        assertEquals("Well see you Monday", input.getText().toString());
    }

    private String openConversation(Module messages) throws Exception {
        mApp.open(messages);
        // The tablet shows the conversation beside the list.
        UserTaps.tap(mApp.activity.findViewById(R.id.messages_list_container), "Elena Brooks");
        return mApp.shown(messages);
    }
}
