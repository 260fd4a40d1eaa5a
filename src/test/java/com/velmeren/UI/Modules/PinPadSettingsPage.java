/*
 * Drives the settings module's PIN pad page the way a user does. Constructing a PinPadSettingsPage
 * opens the settings module and taps through to the page, so every other method assumes that
 * navigation has already happened. Text fields are filled key by key through an input connection.
 * Number items are filled on a pop-up pad found in the newest showing dialog. Button taps can wait
 * for an alert and return its message. A static helper writes the payment device held in a private
 * static field of DeviceManager; that state outlives the page and is shared with every later test
 * in the same process.
 */
package com.velmeren.UI.Modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.velmeren.Configuration.Module;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The settings module's PIN pad page as a user fills it in (the page of the location's merchant type), and
 * the location's payment device, which DeviceManager.initializeDevices makes the default in a register
 * config (the build's walk-in config, a display, initializes no devices).
 */
final class PinPadSettingsPage {
    /**
     * The app gives the page its activity; every lookup starts from that activity's window.
     */
    private final SignedInApp mApp;

    /**
     * The two taps must happen in this order, because the PIN pad entry only exists inside the
     * peripheral devices page.
     */
    PinPadSettingsPage(SignedInApp app) throws Exception {
        mApp = app;
        app.open(Module.getModuleByType(Module.Type.SETTINGS));
        UserTaps.tap(root(), "Settings peripheral devices");
        UserTaps.tap(root(), "Settings PIN pad");
    }

    /** Taps the field, types the text as the keyboard commits it, one key at a time, and presses Done. */
    void type(int itemId, String text) throws InterruptedException {
        // The item id names a TextInputFormItem; a different view type fails this cast.
        EditText field = ((TextInputFormItem) root().findViewById(itemId)).getEditText();
        UserTaps.click(field);
        field.requestFocus();
        // The field is cleared first, so the typed text replaces any earlier value instead of
        // appending to it.
        field.setText("");
        for (char key : text.toCharArray()) {
            // Each character goes through its own input connection as a separate commit, as a soft
            // keyboard sends it, so per-key text watchers fire once per character.
            field.onCreateInputConnection(new EditorInfo()).commitText(String.valueOf(key), 1);
        }
        // Done is what makes the page take the value, as a user's keyboard action would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        SignedInApp.settle();
    }

    /** Taps the number item's value and keys the number on its pad. */
    void enter(int itemId, int number) throws InterruptedException {
        // Tapping the value opens the pad dialog; erase then clears any earlier number before the
        // digits go in.
        UserTaps.click(root().findViewById(itemId).findViewById(R.id.valueTextView));
        UserTaps.click(dialogView(R.id.eraseButton));
        // Each digit maps to a key id "button" plus the digit. For 250, the keys button2, button5
        // and button0 are tapped. A negative number yields "button-", which resolves to no id, and
        // dialogView then throws.
        for (char digit : String.valueOf(number).toCharArray()) {
            UserTaps.click(dialogView(mApp.activity.getResources().getIdentifier("button" + digit, "id", mApp.activity.getPackageName())));
        }
        UserTaps.click(dialogView(R.id.enterButton));
    }

    /** Taps the button that shows the text and returns the message of the alert that it opens. */
    String tapForAlert(String button) throws InterruptedException {
        UserTaps.tap(root(), button);
        // The loop waits up to 15 seconds of wall-clock time, settling on each pass, so an alert
        // posted by background work can still appear.
        for (long end = System.currentTimeMillis() + 15000; ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end; ) {
            SignedInApp.settle();
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // When no alert appeared this returns null, and an alert without a message comes back as
        // the string "null".
        return alert == null ? null : String.valueOf(Shadows.shadowOf(alert).getMessage());
    }

    /** Saves the page with its Done button. */
    void save() throws InterruptedException {
        UserTaps.tap(root(), "Done");
    }

    /**
     * The field is static, so the device set here stays in place for later code in the same
     * process until it is set again.
     */
    static void setDefaultPaymentDevice(PaymentDevice device) throws ReflectiveOperationException {
        Field field = DeviceManager.class.getDeclaredField("sDefaultPaymentDevice");
        field.setAccessible(true);
        field.set(null, device);
    }

    private View root() {
        return mApp.activity.getWindow().getDecorView();
    }

    /**
     * Dialogs are searched newest first, and hidden dialogs or views are skipped, so a pad opened
     * over an older dialog is the one that answers.
     */
    private static View dialogView(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            View view = dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no dialog shows view " + id);
    }
}
