/*
 * Shows a full-screen PIN entry dialog and wraps it in static helpers that gate actions behind an
 * employee permission or confirm an employee's identity. The helpers build a PincodeDialog, attach
 * a PincodeDialogResponseCallback and show it. Entered PINs come from the child PincodeFragment,
 * and fingerprint matches from the identify popup; both are forwarded to the callback and the
 * EventListener. Closing the dialog in any way reports onDialogClosed, so a helper clears the
 * callback before dismissing on success. The password path uses a plain AlertDialog and checks the
 * password with the "employee/validate" request. Paths that have no FragmentManager need setup()
 * to have been called first.
 */
package com.velmeren.UI.Shared.Components.PincodeAuth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.FingerprintManager;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.IdentifyFingerprintPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PincodeDialog extends ICDialogFragment implements PincodeFragment.EventListener {
    public static final String TAG = "PIN_CODE_DIALOG_TAG";

    /**
     * Held weakly so this static field does not keep a finished Activity alive; it is read by the
     * password and PIN helpers and by show() when no FragmentManager is given.
     */
    private static WeakReference<Activity> sActivityRef;
    private static final String STATIC_KEY = "YOUR_AES_KEY_HERE";
    /**
     * Returns null both before setup() has run and after the referenced Activity has been
     * collected; callers treat null as "do nothing".
     */
    private static Activity getRootActivity() {
        if (sActivityRef != null) {
            return sActivityRef.get();
        }
        return null;
    }

    /**
     * Must run before authorizeAsEmployee or show(title, callback), otherwise those return
     * silently without showing anything or calling any callback.
     */
    public static void setup(Activity activity) {
        sActivityRef = new WeakReference<>(activity);
    }

    public static void runActionWithPermission(DBEmployee employee, final int permission, int pinCodeDialogTitle, final Callback<DBEmployee> action, FragmentManager fragmentManager) {
        runActionWithPermission(employee, permission, pinCodeDialogTitle, null, action, fragmentManager);
    }

    /**
     * Resolves in one of three ways: at once with onSuccess when the given employee already holds
     * the permission, with onError plus an alert when PIN codes are disabled for the current
     * company, or later through the PIN dialog. A null fragmentManager fails immediately through
     * onError, before any permission check.
     */
    public static void runActionWithPermission(DBEmployee employee, final int permission, int pinCodeDialogTitle, Integer permissionDeniedMessageId, final Callback<DBEmployee> action, FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            action.onError(new Exception(LocalizationManager.getString(R.string.no_fragment_manager_specified)));
            return;
        }

        if (employee != null && employee.hasPermission(permission)) {
            action.onSuccess(employee);
        } else {
            DBCompany company = DBCompany.currentCompany();
            if (company != null && company.enablePinCode) {
                requestPermission(permission, pinCodeDialogTitle, permissionDeniedMessageId, action, fragmentManager);
            } else {
                String error = LocalizationManager.getString(R.string.pincode_verification_failed_feature_not_enabled);
                action.onError(new Exception(error));
                ICAlertDialog.error(error);
            }
        }
    }

    /**
     * The dialog stays open until someone with the permission identifies. A wrong or unauthorised
     * PIN only clears the entry, so onError is reached only when the dialog is closed without
     * success.
     */
    public static void requestPermission(final int permission, int pinCodeDialogTitle, final Integer permissionDeniedMessageId, final Callback<DBEmployee> action, FragmentManager fragmentManager) {
        final PincodeDialog pinCodeDialog = new PincodeDialog();

        PincodeDialogResponseCallback callback = new PincodeDialogResponseCallback() {
            @Override
            public void onPincodeEntered(String pincode, DBEmployee employee) {
                // The permission is checked on the employee the PIN or fingerprint resolved to,
                // not on the employee who started the action, so a manager can approve on someone
                // else's behalf.
                if (employee != null && employee.hasPermission(permission)) {
                    // Cleared before dismiss because onDismiss calls onDialogClosed on the current
                    // callback; leaving it set would report onError right after onSuccess.
                    pinCodeDialog.setPincodeDialogResponseCallback(null);
                    pinCodeDialog.dismiss();
                    action.onSuccess(employee);
                } else {
                    pinCodeDialog.resetPincode();
                }
            }

            @Override
            public void onDialogClosed() {
                String error = LocalizationManager.getString(R.string.user_has_no_permissions);
                action.onError(new Exception(error));

                if(permissionDeniedMessageId != null) {
                    ICAlertDialog.toastError(permissionDeniedMessageId.intValue());
                }
            }
        };
        pinCodeDialog.show(fragmentManager, LocalizationManager.getString(pinCodeDialogTitle), callback);
    }

    public static void authorizeAsEmployee(final DBEmployee employee, int titleId, final Runnable onSuccess) {
        authorizeAsEmployee(employee, LocalizationManager.getString(titleId), onSuccess, null, null);
    }

    public static void authorizeAsEmployee(final DBEmployee employee, int titleId, final Runnable onSuccess, final Runnable onFailure, final Runnable onCancel) {
        authorizeAsEmployee(employee, LocalizationManager.getString(titleId), onSuccess, onFailure, onCancel);
    }

    /**
     * Example: the company enables PIN codes but employee.pinCode is "", so the password dialog is
     * used. The PIN dialog is chosen only when the company setting is on and the employee has a
     * non-empty PIN.
     */
    private static void authorizeAsEmployee(final DBEmployee employee, final String title, final Runnable onSuccess, final Runnable onFailure, final Runnable onCancel) {
        if (employee == null) {
            ICAlertDialog.toastError(R.string.authorization_failed_invalid_employee);

            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }

        boolean shouldAuthorizeWithPincode = false;

        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.enablePinCode && !TextUtils.isEmpty(employee.pinCode)) {
            shouldAuthorizeWithPincode = true;
        }

        if (shouldAuthorizeWithPincode) {
            authorizeAsEmployeeByPincode(employee, title, onSuccess, onFailure, onCancel);
        } else {
            authorizeAsEmployeeByPassword(employee, title, onSuccess, onFailure, onCancel);
        }
    }

    private static void authorizeAsEmployeeByPincode(final DBEmployee employee, final String title, final Runnable onSuccess, final Runnable onFailure, final Runnable onCancel) {
        Activity activity = PincodeDialog.getRootActivity();
        if (activity == null) {
            return;
        }

        final PincodeDialog pinCodeDialog = new PincodeDialog();

        PincodeDialogResponseCallback callback = new PincodeDialogResponseCallback() {
            @Override
            public void onPincodeEntered(String pincode, DBEmployee incomingEmployee) {
                // Success requires the identified employee to equal the one being authorised, as
                // decided by DBEmployee.equals; a valid PIN of another employee counts as a
                // failure.
                if (incomingEmployee != null && incomingEmployee.equals(employee)) {
                    pinCodeDialog.setPincodeDialogResponseCallback(null);
                    pinCodeDialog.dismiss();

                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else {
                    // onFailure may run many times, once per wrong attempt, because the dialog
                    // stays open and only the entry is reset; onCancel runs only when the dialog
                    // is closed.
                    if (onFailure != null) {
                        onFailure.run();
                    }

                    pinCodeDialog.resetPincode();
                }
            }

            @Override
            public void onDialogClosed() {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        };
        pinCodeDialog.show(activity.getFragmentManager(), title, callback);
    }

    private static void authorizeAsEmployeeByPassword(final DBEmployee employee, String title, final Runnable onSuccess, final Runnable onFailure, final Runnable onCancel)
    {
        Activity activity = PincodeDialog.getRootActivity();
        if (activity == null) {
            return;
        }

        final EditText editText = new EditText(activity);
        editText.setRawInputType(Configuration.KEYBOARD_12KEY);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setHint(LocalizationManager.getString(R.string.enter_your_password));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(R.string.app_general_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read only when Done is pressed; the AlertDialog closes on
                        // either button, so a failed check does not reopen it.
                        PincodeDialog.onPasswordEntered(employee, editText.getText().toString(), onSuccess, onFailure);
                    }
                })
                .setNegativeButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                }).show();

        // getWindow can be null for a dialog that has no window, hence the guard before restoring
        // the device bars over the dialog.
        if (dialog.getWindow() != null) {
            View decorView = dialog.getWindow().getDecorView();
            ICDevice.showDeviceBars(decorView);
        }
    }

    private static void onPasswordEntered(DBEmployee employee, String password, Runnable onSuccess, Runnable onFailure) {
        if (employee == null) {
            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }

        // Passwords are checked locally first: "12345" (5 chars) is rejected with an alert and
        // onFailure, while "123456" goes on to encryption and the server check.
        if (password.length() < 6) {
            ICAlertDialog.error(R.string.password_input_is_too_short);

            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }

        // A null result means encryption failed; the request is then never sent and the user sees
        // the verification-failed message.
        String encryptedPassword = CryptographyManager.aes256EncryptToBase64(password, STATIC_KEY);
        if (encryptedPassword == null) {
            ICAlertDialog.error(R.string.pincode_verification_failed);

            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("email", employee.email);
        params.put("password", encryptedPassword);

        // The finish and error hooks are overridden so each path both closes the progress dialog
        // shown below and runs the matching Runnable after the base class notifies its own
        // listener.
        ICJsonTask task = new ICJsonTask(Request.Method.POST, "employee/validate", params) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                ICProgressDialog.dismiss();

                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            protected void notifyListenerOfError(Exception error) {
                super.notifyListenerOfError(error);

                ICProgressDialog.dismiss();

                ICAlertDialog.error(error.getMessage());

                if (onFailure != null) {
                    onFailure.run();
                }
            }
        };

        // Shown before execute so the progress dialog is already on screen if the task finishes
        // quickly; both task hooks dismiss it.
        ICProgressDialog.show(R.string.loading, R.string.verifying_password);
        task.execute();
    }

    /**
     * Receives every PIN or fingerprint result together with the dialog that produced it,
     * alongside the response callback.
     */
    public interface EventListener {
        void onPincodeEntered(PincodeDialog sender, String pincode, DBEmployee employee);
    }

    /**
     * A class with empty defaults rather than an interface, so callers override only the events
     * they need.
     */
    public static class PincodeDialogResponseCallback
    {
        public void onPincodeEntered(String pincode, DBEmployee employee) {}
        public void onDialogClosed() {}
    }

    private String mTitle;
    private EventListener mListener;
    private PincodeDialogResponseCallback mPincodeDialogResponseCallback;

    private PincodeFragment mPincodeFragment;

    private TextView mLastLoginTextView;
    private LinearLayout mCloseButtonContainer;
    private Button mCloseButton;
    private LinearLayout mLogoutButtonContainer;
    private Button mLogOutButton;
    private ViewGroup mFingerprintButtonContainer;
    private Button mFingerPrintButton;
    /**
     * Set before showing; invalidateView still hides the logout button unless the current user
     * also holds the logout permission.
     */
    private boolean mIsLogoutButtonVisible = false;

    public String getTitle() {
        return mTitle;
    }

    /**
     * Before the view exists there is no PincodeFragment yet, so only the field is stored;
     * invalidateView copies it to the fragment on resume.
     */
    public void setTitle(String title) {
        mTitle = title;
        if (getView() == null)
            return;

        mPincodeFragment.setTitle(title);
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public PincodeDialogResponseCallback getPincodeDialogResponseCallback() {
        return mPincodeDialogResponseCallback;
    }

    public void setPincodeDialogResponseCallback(PincodeDialogResponseCallback pincodeDialogResponseCallback) {
        mPincodeDialogResponseCallback = pincodeDialogResponseCallback;
    }

    /**
     * Dismissing on session close also fires onDialogClosed on the callback through onDismiss.
     */
    private BroadcastReceiver mSessionCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    /**
     * The same register flag is passed to both calls, so the session-close receiver is registered
     * and unregistered in step with the base class's own broadcasts.
     */
    @Override
    protected void observeBroadcasts(boolean register) {
        super.observeBroadcasts(register);
        BroadcastManager.observeBroadcast(register, UserSession.SESSION_CLOSE_EVENT, mSessionCloseReceiver);
    }

    public void setLogoutButtonVisible(boolean visible) {
        mIsLogoutButtonVisible = visible;
    }

    /**
     * A null fragmentManager falls back to the root Activity's; if there is none, nothing is shown
     * and the callback is never called. The title and callback are stored before show so they are
     * in place when the view is built.
     */
    public void show(FragmentManager fragmentManager, String title, PincodeDialogResponseCallback callback) {
        if (fragmentManager == null) {
            Activity activity = PincodeDialog.getRootActivity();
            if (activity == null) {
                return;
            }
            fragmentManager = activity.getFragmentManager();
        }

        setTitle(title);
        setPincodeDialogResponseCallback(callback);

        show(fragmentManager, getClass().getSimpleName());
    }

    public void show(String title, PincodeDialogResponseCallback callback) {
        show(null, title, callback);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stretched to fill the screen here because the dialog window is sized at start, after its
        // view has been created.
        final Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume so the last-login text and button visibility follow the
        // current user and session.
        invalidateView();

        // A dialog resumed after the session has closed dismisses itself, which again reports
        // onDialogClosed.
        if (!UserSession.getInstance().isOpened()) {
            dismiss();
        }
    }

    /**
     * Runs for every way the dialog closes (close button, session close, resume without a session,
     * or a helper's dismiss), unless the callback was cleared first.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getPincodeDialogResponseCallback() != null) {
            getPincodeDialogResponseCallback().onDialogClosed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL with the app theme, so the dialog looks like a regular screen instead of a
        // floating window.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        if (window != null) {
            // Requested here, before DialogFragment sets the dialog's content, since window
            // features must be requested before content is added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pincode_dialog, container, false);

        mLastLoginTextView = view.findViewById(R.id.lastLoginTextView);
        mCloseButtonContainer = view.findViewById(R.id.closeButtonContainer);
        mCloseButton = view.findViewById(R.id.closeButton);
        mLogoutButtonContainer = view.findViewById(R.id.logoutButtonContainer);
        mLogOutButton = view.findViewById(R.id.logOutButton);
        mFingerprintButtonContainer = view.findViewById(R.id.fingerprintButtonContainer);
        mFingerPrintButton = view.findViewById(R.id.fingerprintButton);

        mLogOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is only requested by broadcast; the resulting session close then
                // dismisses this dialog through mSessionCloseReceiver.
                Intent intent = new Intent(UserSession.LOG_OUT_REQUEST);
                BroadcastManager.sendBroadcast(intent);
            }
        });
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mFingerPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFMDIdentifyPopup();
            }
        });

        // The fingerprint button is shown only when the device works with the reader and
        // fingerprint scanning is enabled; otherwise identification is by PIN alone.
        boolean isFingerprintScanEnabled = FingerprintManager.isDeviceCompatibleWithReader()
                && FingerprintManager.isFingerprintScanEnabled();

        mFingerprintButtonContainer.setVisibility(isFingerprintScanEnabled ? View.VISIBLE : View.GONE);
        // A new PincodeFragment is created each time the view is built, and its results come back
        // through onPincodeEntered below because this dialog is its listener.
        mPincodeFragment = new PincodeFragment();
        mPincodeFragment.setListener(this);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mPincodeFragment)
                .commit();

        return view;
    }

    /**
     * Needs the views from onCreateView; called from onResume, after the view exists. With no
     * current user the last-login text is empty.
     */
    public void invalidateView() {
        DBEmployee currentEmployee = DBEmployee.getCurrentUser();

        String lastLoginText = "";
        if (currentEmployee != null) {
            lastLoginText = LocalizationManager.getString(R.string.last_login, currentEmployee.fullName);
        }

        boolean logoutButtonVisible = mIsLogoutButtonVisible && DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ALLOW_TO_LOGOUT_ON_REGISTER);

        mLastLoginTextView.setText(lastLoginText);
        mPincodeFragment.setTitle(getTitle());
        // The close button appears only for a cancelable dialog, so a non-cancelable one can be
        // left only by identifying or by logging out.
        mCloseButtonContainer.setVisibility(isCancelable() ? View.VISIBLE : View.GONE);
        mLogoutButtonContainer.setVisibility(logoutButtonVisible ? View.VISIBLE : View.GONE);
    }

    public void resetPincode() {
        // Without a view the PincodeFragment does not exist yet, so the call is ignored.
        if (getView() == null) return;

        mPincodeFragment.resetPincode();
    }

    public String encryptPincode(String pinCode) {
        // Returns null when encryption fails. Otherwise any newline characters in the Base64 text
        // are removed so the result is one line.
        String encrypted = CryptographyManager.aes256EncryptToBase64(pinCode, STATIC_KEY);
        if (encrypted != null) {
            encrypted = encrypted.replace("\n", "");
        }
        return encrypted;
    }

    private void showFMDIdentifyPopup() {
        IdentifyFingerprintPopupFragment.EventListener eventListener = new IdentifyFingerprintPopupFragment.EventListener() {
            @Override
            public void onEmployeeMatched(DBEmployee employee) {
                PincodeDialogResponseCallback callback = PincodeDialog.this.getPincodeDialogResponseCallback();
                if (callback != null) {
                    callback.onPincodeEntered(null, employee);
                }
                EventListener dialogListener = PincodeDialog.this.getListener();
                if (dialogListener != null) {
                    dialogListener.onPincodeEntered(PincodeDialog.this, null, employee);
                }
            }
        };
        FingerprintManager.showIdentifyPopup(getChildFragmentManager(), eventListener);
    }

    @Override
    public void onPincodeEntered(PincodeFragment sender, String pincode, DBEmployee employee) {
        EventListener listener = getListener();

        if(listener != null) {
            listener.onPincodeEntered(this, pincode, employee);
        }

        if(getPincodeDialogResponseCallback() != null) {
            getPincodeDialogResponseCallback().onPincodeEntered(pincode, employee);
        }
    }
}
