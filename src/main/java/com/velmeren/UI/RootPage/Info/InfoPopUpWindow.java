/*
 * Builds a dimmed popup menu of app actions, headed by the company ID, app version and company
 * name. Which buttons show depends on the partner's white-label flag, the app config and whether a
 * self-ordering module exists. Most buttons dismiss the popup and then call the matching
 * EventListener method. Screen share instead starts a remote session with the popup left open.
 * While the popup is up, a black overlay covers a root view, and the dismiss listener removes it.
 * Subclasses can supply their own layout and call showConnectionInfo to add a status line.
 */
package com.velmeren.UI.RootPage.Info;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.Devices.TeamViewerClient;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class InfoPopUpWindow extends PopupWindow {

    /**
     * Each callback runs after the popup has dismissed itself; with no listener set, a click only
     * dismisses.
     */
    public interface EventListener {
        void onSupportButtonPressed();
        void onUpdateButtonPressed();
        void onServiceButtonPressed();
        void onReferButtonPressed();
        void onExitButtonPressed();
        void onRestartButtonPressed();
        void onAboutButtonPressed();
        void onSelfOrderingSelected();
        void onReleaseNotesButtonPressed();
    }

    /**
     * Read at click time, so setListener may be called after construction; null is allowed.
     */
    private EventListener mListener;

    /**
     * Held weakly so the popup does not keep the view alive; null with the one-argument
     * constructor, in which case the activity's decor view is dimmed instead.
     */
    private WeakReference<View> mRootView;

    public InfoPopUpWindow(Context context) {
        instanceInitialize(context);
    }

    public InfoPopUpWindow(Context context, View rootView) {
        // Must be set before instanceInitialize, because applyDim runs inside it and reads this
        // field.
        mRootView = new WeakReference<>(rootView);

        instanceInitialize(context);
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * dismiss comes first, which also fires the dismiss listener and clears the dim before the
     * callback runs.
     */
    private View.OnClickListener mSupportButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onSupportButtonPressed();
            }
        }
    };

    private View.OnClickListener mUpdateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onUpdateButtonPressed();
            }
        }
    };

    private View.OnClickListener mReleaseNotesButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onReleaseNotesButtonPressed();
            }
        }
    };

    private View.OnClickListener mServiceButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onServiceButtonPressed();
            }
        }
    };

    private View.OnClickListener mReferButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onReferButtonPressed();
            }
        }
    };

    /**
     * Logging and the analytics event happen even when no listener is set.
     */
    private View.OnClickListener mExitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            LogManager.log("+++++++++++ APP QUIT BY USER +++++++++++");
            DeviceManager.recordAnalyticsEvent("user_app_quit");

            if (mListener != null) {
                mListener.onExitButtonPressed();
            }
        }
    };

    private View.OnClickListener mRestartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            LogManager.log("+++++++++++ APP RESTARTED BY USER +++++++++++");
            DeviceManager.recordAnalyticsEvent("user_app_restart");

            if (mListener != null) {
                mListener.onRestartButtonPressed();
            }
        }
    };

    private View.OnClickListener mAboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onAboutButtonPressed();
            }
        }
    };

    /**
     * The popup is not dismissed here, and a second session is refused with an error while one is
     * running. The listener is passed on as the Activity that hosts the session, so it must be an
     * Activity for this button to work.
     */
    private View.OnClickListener mScreenShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (TeamViewerClient.getInstance().isSessionRunning()) {
                ICAlertDialog.error(R.string.share_screen_in_progress_error);
                return;
            }
            TeamViewerClient.getInstance().startTeamViewerSession((Activity) mListener);
        }
    };

    private View.OnClickListener mSelfOrderingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            dismiss();
            if (mListener != null) {
                mListener.onSelfOrderingSelected();
            }
        }
    };

    /**
     * Returns with no content view if no inflater is available. setContentView must come before
     * adjustSize and applyDim, since both read getContentView.
     */
    protected void instanceInitialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {
            return;
        }

        View contentView = inflater.inflate(getLayoutResourceId(), null, false);
        TextView cidTextView = (TextView) contentView.findViewById(R.id.cid_text_view);
        TextView versionTextView = (TextView) contentView.findViewById(R.id.version_text_view);
        TextView companyNameTextView = (TextView) contentView.findViewById(R.id.company_name_text_view);
        Button supportButton = (Button) contentView.findViewById(R.id.support_button);
        Button screenShareButton = (Button) contentView.findViewById(R.id.screen_share_button);
        Button serviceButton = (Button) contentView.findViewById(R.id.service_button);
        Button updateButton = (Button) contentView.findViewById(R.id.update_button);
        Button releaseNotesButton = (Button) contentView.findViewById(R.id.release_notes_button);
        Button referButton = (Button) contentView.findViewById(R.id.refer_button);
        Button exitButton = (Button) contentView.findViewById(R.id.exit_button);
        Button restartButton = (Button) contentView.findViewById(R.id.restart_button);
        Button aboutButton = (Button) contentView.findViewById(R.id.about_button);
        Button selfOrderingButton = (Button) contentView.findViewById(R.id.self_ordering_button);

        DBCompany company = DBCompany.currentCompany();
        // With no current company, the name field is left empty.
        String companyName = company == null ? "" : company.name;

        // Locale.US keeps the ID and version digits in ASCII whatever the device language.
        cidTextView.setText(String.format(Locale.US, "CID: %d", UserSession.getInstance().getCurrentCompanyId()));
        versionTextView.setText(String.format(Locale.US, "| v%s", LocalizationManager.getAppVersion()));
        companyNameTextView.setText(companyName);

        supportButton.setOnClickListener(mSupportButtonClickListener);
        screenShareButton.setOnClickListener(mScreenShareClickListener);
        serviceButton.setOnClickListener(mServiceButtonClickListener);
        updateButton.setOnClickListener(mUpdateButtonClickListener);
        releaseNotesButton.setOnClickListener(mReleaseNotesButtonClickListener);
        referButton.setOnClickListener(mReferButtonClickListener);
        exitButton.setOnClickListener(mExitClickListener);
        restartButton.setOnClickListener(mRestartClickListener);
        aboutButton.setOnClickListener(mAboutClickListener);
        selfOrderingButton.setOnClickListener(mSelfOrderingClickListener);

        DBPartner currentPartner = DBPartner.currentPartner();

        Module selfOrderingModule = Module.getModuleByType(Module.Type.SELF_ORDERING);

        // A partner with isWhiteLabel set hides support, refer and about; with no partner, nothing
        // is hidden on this account.
        boolean isWhiteLabelApp = currentPartner != null &&
                currentPartner.isWhiteLabel;

        // Walk-in display and customer display configs count as limited. They hide support, refer,
        // about, release notes and exit, so a customer display keeps only update, restart and the
        // other unconditional buttons.
        boolean isLimitedApp = Settings.isAppConfig(Settings.APP_CONFIG_WALKIN_DISPLAY) ||
                Settings.isCustomerDisplayAppConfig();
        boolean isSelfCheckoutApp = Settings.isAppConfig(Settings.APP_CONFIG_SELFCHECKOUT);

        // Self-ordering needs both a self-ordering module and the register app config; either
        // missing hides it.
        selfOrderingButton.setVisibility(selfOrderingModule != null && Settings.isRegisterAppConfig() ? View.VISIBLE : View.GONE);
        supportButton.setVisibility(isWhiteLabelApp || isLimitedApp ? View.GONE : View.VISIBLE);
        screenShareButton.setVisibility(TeamViewerClient.isAvailable() ? View.VISIBLE : View.GONE);
        referButton.setVisibility(isWhiteLabelApp || isLimitedApp ? View.GONE : View.VISIBLE);
        aboutButton.setVisibility(isWhiteLabelApp || isLimitedApp ? View.GONE : View.VISIBLE);
        // The self-checkout config hides update and release notes but keeps exit.
        updateButton.setVisibility(isSelfCheckoutApp ? View.GONE : View.VISIBLE);
        releaseNotesButton.setVisibility(isSelfCheckoutApp || isLimitedApp ? View.GONE : View.VISIBLE);
        exitButton.setVisibility(isLimitedApp ? View.GONE : View.VISIBLE);

        setContentView(contentView);
        adjustSize();
        setFocusable(true);
        setOutsideTouchable(true);
        // An empty BitmapDrawable gives the window a background, which PopupWindow needs on older
        // Android releases for outside touches to dismiss it.
        setBackgroundDrawable(new BitmapDrawable());

        // Alpha is 255 × 0.7 truncated to an int, so 178 out of 255.
        applyDim(0.7f);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismiss shadow
                clearDim();
            }
        });
    }

    /**
     * Sizes the window to the content's natural size, measured with no constraints. It is called
     * again whenever the content changes, such as after showConnectionInfo.
     */
    protected void adjustSize() {
        View view = getContentView();
        if (view == null) {
            return;
        }

        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        setWidth(view.getMeasuredWidth());
        setHeight(view.getMeasuredHeight());
    }

    /**
     * The dim drawable takes the parent's size at this moment, so a parent not yet laid out gets a
     * zero-sized dim. The fallback requires the content view's context to be an Activity.
     */
    private void applyDim(float dimAmount) {
        View parent = null;
        if (mRootView != null) {
            parent = mRootView.get();
        }

        if (parent == null) {
            parent = ((Activity) getContentView().getContext()).getWindow().getDecorView().getRootView();
        }

        Drawable dim = new ColorDrawable(Color.BLACK);
        dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        dim.setAlpha((int) (255 * dimAmount));

        parent.getOverlay().add(dim);
    }

    /**
     * Resolves the parent the same way as applyDim, so it reaches the view that was dimmed while
     * the weak reference still holds. It clears the whole overlay, not just the dim drawable.
     */
    private void clearDim() {
        View parent = null;
        if (mRootView != null) {
            parent = mRootView.get();
        }

        if (parent == null) {
            parent = ((Activity) getContentView().getContext()).getWindow().getDecorView().getRootView();
        }

        parent.getOverlay().clear();
    }

    /**
     * Shows a server status line and resizes the popup. With a non-empty address, the text is
     * "<connected or not connected>: <address>  <tap to rescan>" and tapping offers a rescan. With
     * a null or empty address, the text is only the not-connected string, even when isConnected is
     * true, and tapping does nothing.
     */
    protected void showConnectionInfo(TextView statusTextView, boolean isConnected, String ipAddress) {
        boolean hasIPAddress = !TextUtils.isEmpty(ipAddress);
        String statusText;

        if (isConnected) {
            statusText = String.format("%s: %s  ", LocalizationManager.getString(R.string.server_status_connected), ipAddress);
        } else {
            statusText = String.format("%s: %s  ", LocalizationManager.getString(R.string.server_status_not_connected), ipAddress);
        }

        if (hasIPAddress) {
            statusText += LocalizationManager.getString(R.string.server_status_tap_to_rescan);
        } else {
            statusText = LocalizationManager.getString(R.string.server_status_not_connected);
        }

        // Drops any earlier tap handler, so a repeat call with an empty address leaves the line
        // inert.
        statusTextView.setOnClickListener(null);

        if (hasIPAddress) {
            statusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The popup closes first; confirming then clears the saved server address and
                    // retests the connection, and cancel does nothing.
                    ICAlertDialog.confirm(R.string.app_general_please_confirm,
                            R.string.customer_display_restart_server_search,
                            R.string.customer_display_reconnect, R.string.app_general_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DBCustomerDisplay.setServerIPAddress(null);
                                    CustomerDisplayClient.getInstance().testConnectionToServer();
                                }
                            }, null);
                }
            });
        }

        statusTextView.setText(statusText);

        statusTextView.setVisibility(View.VISIBLE);
        // The status line was made visible and its text changed, so the popup is measured again to
        // fit it.
        adjustSize();
    }

    /**
     * Subclasses may swap the layout, but it must still contain every view ID looked up in
     * instanceInitialize.
     */
    protected int getLayoutResourceId() {
        return R.layout.popup_info;
    }
}
