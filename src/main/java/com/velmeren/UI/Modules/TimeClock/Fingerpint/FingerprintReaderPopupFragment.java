/*
 * Base popup that finds the first attached fingerprint reader when it starts, registers a receiver
 * for the USB permission broadcast, and calls the subclass's initReader once permission is held,
 * either at once or when the broadcast reports it granted. On stop it unregisters that receiver,
 * then cancels and closes the reader, which also clears mShouldCapture so a capture loop in a
 * subclass can end. loadEmployeesFmds fills two parallel arrays, mMobileIds and mFmds, from the
 * employee table for subclasses to match against. showFingerprintState and invalidateView change
 * the icon color and subtitle, and mHandler posts to the main looper so background code can reach
 * them.
 */
package com.velmeren.UI.Modules.TimeClock.Fingerpint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

public abstract class FingerprintReaderPopupFragment extends PopupFragment {
    protected static final String TAG_LOG = "Fingerprint reader:";
    public static final String FINGERPRINT_DATA_COLUMN = "fingerprintData";

    private static final String ACTION_USB_PERMISSION = "com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION";

    /**
     * Public and not final, so a change here applies to every later capture that reads it.
     */
    public static Reader.ImageProcessing DefaultImageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;
    /**
     * Passed to Engine.Identify as the threshold score by the identifying subclass.
     */
    public static final int MATCH_THRESHOLD = 100000;

    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected Reader mReader;
    /**
     * Loop flag for a subclass's capture thread; releaseReader sets it false to end the loop.
     */
    protected boolean mShouldCapture = false;
    protected TextView mTitleTextView;
    protected TextView mSubTitleTextView;
    protected MaterialGlyphView mFingerprintIcon;

    /**
     * Parallel to mMobileIds: the template at index i belongs to the employee whose mobile id is
     * at index i.
     */
    protected Fmd[] mFmds;
    protected Long[] mMobileIds;

    /**
     * Written by subclasses and shown only when invalidateView runs.
     */
    protected String mSubtitleText = LocalizationManager.getString(R.string.place_finger_on_fingerprint_reader);

    private int mErrorFingerprintColor;
    private int mSuccessFingerprintColor;
    private int mDefaultFingerprintColor;

    private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    protected boolean setSpecificSize(Window window) {
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.popup_fingerprint_enrollment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The application context is used so that onStop unregisters the receiver from the same
        // context it was registered on.
        Context context = getActivity().getApplicationContext();
        try {
            Log.v(TAG_LOG, "Start searching for readers.");
            ReaderCollection readers = FingerprintManager.getReaders(context);
            if (readers == null || readers.isEmpty()) {
                ICAlertDialog.toastError(R.string.error_no_fingerprint_readers_found);
                dismiss();
                return;
            }

            // Only the first reader found is used, even when several are attached.
            mReader = readers.get(0);
            Log.v(TAG_LOG, String.format("Reader found - %s", mReader.GetDescription().name));

            // Ask for USB permission
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // Registered on every start and unregistered on stop; the receiver ignores any action
            // other than the permission one.
            context.registerReceiver(mUsbReceiver, filter);
            Log.v(TAG_LOG, "Checking usb permission");
            // When permission is already held this returns true and initReader runs here;
            // otherwise a request is shown and initReader runs later from mUsbReceiver if the user
            // grants it.
            boolean hasPermission = DPFPDDUsbHost.DPFPDDUsbCheckAndRequestPermissions(context, mPermissionIntent, mReader.GetDescription().name);
            if (hasPermission) {
                Log.v(TAG_LOG, "Has usb permission");
                initReader();
            }
        } catch (UareUException e) {
            Log.w(TAG_LOG, "error during init of reader");
            e.printStackTrace();
        } catch (DPFPDDUsbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            getActivity().getApplicationContext().unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered when start ended before asking for permission.
        }
        releaseReader();
    }

    private void releaseReader() {
        if (mReader == null) {
            return;
        }

        try {
            // The flag is cleared before cancelling, so the capture loop exits instead of starting
            // another capture after CancelCapture returns.
            mShouldCapture = false;
            mReader.CancelCapture();
            mReader.Close();
        } catch (Exception e) {
            Log.w(TAG_LOG, "error during reader shutdown");
        }
    }

    protected void invalidateView() {
        // Touches a view, so it must run on the main thread and only after onViewCreated has set
        // mSubTitleTextView.
        mSubTitleTextView.setText(mSubtitleText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleTextView = (TextView) view.findViewById(R.id.title_text_view);
        mSubTitleTextView = (TextView) view.findViewById(R.id.subtitle_text_view);
        mFingerprintIcon = (MaterialGlyphView) view.findViewById(R.id.fingerprintIcon);
        // The three colors are cached here for showFingerprintState.
        mErrorFingerprintColor = getResources().getColor(R.color.ic_theme_default_warning_color);
        mSuccessFingerprintColor = getResources().getColor(R.color.ic_theme_selected_color);
        mDefaultFingerprintColor = getResources().getColor(R.color.ic_theme_default_text_color);

        view.findViewById(R.id.cancel_button).setOnClickListener(mCloseClickListener);

        invalidateView();
    }


    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!ACTION_USB_PERMISSION.equals(action)) {
                return;
            }

            // Locks the receiver instance itself.
            synchronized (this) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.v(TAG_LOG, "Permission acquired");
                    try {
                        initReader();
                    } catch (UareUException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    protected void showFingerprintState(boolean success) {
        // Sets the success or error color, then resets to the default color 1000 ms later; each
        // call posts its own reset.
        mFingerprintIcon.setTextColor(success ? mSuccessFingerprintColor : mErrorFingerprintColor); {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFingerprintIcon.setTextColor(mDefaultFingerprintColor);
                }
            }, 1000);
        }
    }

    /**
     * Called on the main thread, either from onStart or from the permission receiver, with mReader
     * already set.
     */
    protected abstract void initReader() throws UareUException;

    protected void loadEmployeesFmds() {
        // With the defaults this builds "SELECT mobileId, fingerprintData FROM DBEmployee WHERE
        // isDeleted = 0 AND fingerprintData IS NOT NULL"; subclasses change it through
        // getTableName and getEmployeesSelection.
        String sql = String.format("SELECT %s, %s FROM %s WHERE %s", "mobileId", FINGERPRINT_DATA_COLUMN, getTableName(), getEmployeesSelection());
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, null);
        // Returning here leaves both arrays as they were before the call.
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        // Both arrays are sized to the row count; with no rows they have length 0, which callers
        // treat as nothing enrolled.
        mMobileIds = new Long[cursor.getCount()];
        mFmds = new Fmd[cursor.getCount()];

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        int counter = 0;
        do {
            // The stored value is Base64 text that is decoded, passed through
            // CryptographyManager.aes256Decrypt, and imported as an ANSI 378-2004 template.
            int columnIndex = cursor.getColumnIndex(FINGERPRINT_DATA_COLUMN);
            Long mobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));
            String encodedFmd = cursor.getString(columnIndex);
            byte[] fmdData;
            try {
                // Flag 0 is Base64.DEFAULT.
                fmdData = CryptographyManager.aes256Decrypt(CryptographyManager.IV_BYTES, "FMD_AES_KEY_PLACEHOLDER".getBytes("UTF-8"), Base64.decode(encodedFmd, 0));
                Fmd employeeFmd = UareUGlobal.GetImporter().ImportFmd(
                                fmdData,
                                Fmd.Format.ANSI_378_2004,
                                Fmd.Format.ANSI_378_2004);
                // The id and template are stored only when decoding and import both succeed; a
                // failed row is skipped without advancing counter, so with 3 rows where the second
                // fails, slots 0 and 1 are filled and slot 2 stays null.
                mMobileIds[counter] = mobileId;
                mFmds[counter++] = employeeFmd;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } while (cursor.moveToNext());

        cursor.close();
    }

    /**
     * Overridable filter that is pasted unescaped into the WHERE clause.
     */
    protected String getEmployeesSelection() {
        return "isDeleted = 0 AND fingerprintData IS NOT NULL";
    }

    protected String getTableName() {
        return "DBEmployee";
    }
}
