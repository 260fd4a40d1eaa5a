/*
 * Makes the signed-in location's database fail its migration, reopens it so that the app shows the
 * error, accepts the upload that the error offers, and checks what mApp.server received. Each
 * settle() drains the app's pending work, so every step finishes before the next one begins.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.DBManager;
import com.velmeren.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * A location's database whose migration fails is uploaded to the back office from the error that
 * the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DatabaseUploadTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101);
    }

    @Test
    public void uploadsTheDatabaseWhoseMigrationFailed() throws Exception {
        // An older build's database (version 426) that names the payments' log column in other
        // letter case: the migration to 427 adds the column again and fails. It holds only the
        // location and its payments, so that the app's throttled upload is short.
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // The server keeps the upload under the database file's name plus "_backup". The name is
        // read here, while db is still location 101's database.
        String backup = new File(db.getPath()).getName() + "_backup";
        db.execSQL("ALTER TABLE DBPayment RENAME COLUMN transactionLogId TO TransactionLogId");
        // Sorting type DESC lists views before tables, so each view is dropped before any table it
        // reads from.
        try (Cursor others = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN ('view', 'table') AND name NOT IN ('DBCompany', 'DBPayment', 'android_metadata', 'sqlite_sequence') ORDER BY type DESC", null)) {
            while (others.moveToNext()) {
                db.execSQL("DROP " + others.getString(0) + " " + others.getString(1));
            }
        }
        // VACUUM rewrites the file without the free pages that the dropped tables left, so the
        // file shrinks.
        db.execSQL("VACUUM");
        // The private setter is static, since it is invoked with no receiver. It records version
        // 426 for location 101's database.
        Method version = DBManager.class.getDeclaredMethod("setCompanyDBCurrentVersion", int.class, int.class);
        version.setAccessible(true);
        version.invoke(null, 101, 426);
        // Switching away first makes the switch back reopen 101's database and run its migration.
        UserSession.getInstance().setCurrentCompanyIdAndSwitchDatabase(102);
        SignedInApp.settle();
        try {
            UserSession.getInstance().setCurrentCompanyIdAndSwitchDatabase(101);
        } catch (UserSession.FailedToConnectToCompanyDBException e) {
            // the app's error offers the upload
        }
        SignedInApp.settle();
        UserTaps.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The throttled upload may take many settles, so up to 120 are allowed. One more settle
        // afterwards lets the dialog show its result.
        for (int i = 0; i < 120 && mApp.server.getUploadedFile(101, backup) == null; i++) {
            SignedInApp.settle();
        }
        SignedInApp.settle();

        byte[] uploaded = mApp.server.getUploadedFile(101, backup);
        // Every SQLite file begins with this 15-byte ASCII header, so this checks that a database
        // file arrived.
        assertEquals("SQLite format 3", new String(uploaded, 0, 15, StandardCharsets.US_ASCII));
        StringBuilder texts = new StringBuilder();
        SignedInApp.collect(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().contains("Upload finished"));
    }
}
