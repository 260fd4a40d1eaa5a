package com.ixnevan.teamviewerlib.gui.dialogs;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressDialog2Test {

    /** An outgoing login's start, as OutgoingLogin.start() makes it, goes on while no progress view is set. */
    @Test
    public void connectingGoesOnWithoutAView() {
        ProgressDialog2 dialog = ProgressDialog2.getInstance();
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
            }
        });
        if (!dialog.isShowing())
            dialog.showConnecting();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
    }
}
