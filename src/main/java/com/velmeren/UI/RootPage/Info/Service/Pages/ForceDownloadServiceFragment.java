/*
 * Shows a page of buttons, each forcing a reset of one group of synced data or of all of it,
 * followed by an app restart. Every button follows the same chain: a PIN permission check, a
 * confirmation dialog whose button is titled for the chosen ResetType, and then resetSettings.
 * resetSettings shows a loading dialog, dismisses the page, stops sync and runs the matching
 * ResetDataSyncManager scenario. Whether that scenario succeeds or fails, restartApp closes the
 * loading dialog and broadcasts a restart request; the dialog is kept in a field so the
 * asynchronous callback can reach it.
 */
package com.velmeren.UI.RootPage.Info.Service.Pages;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ResetDataSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class ForceDownloadServiceFragment extends ICFragment {

    private Button mResetCompanySettings;
    private Button mResetDiscount;
    private Button mResetAccessPermission;
    private Button mCustomDisplayAds;
    private Button mResetFutureBooking;
    private Button mResetAll;
    /**
     * Set in resetSettings and read by restartApp. It is null until a reset starts.
     */
    private AlertDialog mWaitingAlert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_service_force_download, container, false);

        mResetCompanySettings = fragmentView.findViewById(R.id.reset_company_settings_button);
        mResetDiscount = fragmentView.findViewById(R.id.reset_discounts_button);
        mResetAccessPermission = fragmentView.findViewById(R.id.reset_access_permission_button);
        mCustomDisplayAds = fragmentView.findViewById(R.id.reset_display_ads_button);
        mResetFutureBooking = fragmentView.findViewById(R.id.reset_future_booking_button);
        mResetAll = fragmentView.findViewById(R.id.reset_all_button);

        // Each button gets its own listener bound to a ResetType, so all six buttons share one
        // code path and differ only in scenario and button title.
        mResetCompanySettings.setOnClickListener(createClickListener(ResetType.CompanySettings));
        mResetDiscount.setOnClickListener(createClickListener(ResetType.Discounts));
        mResetAccessPermission.setOnClickListener(createClickListener(ResetType.AccessPermission));
        mCustomDisplayAds.setOnClickListener(createClickListener(ResetType.CustomDisplayAds));
        mResetFutureBooking.setOnClickListener(createClickListener(ResetType.FutureBooking));
        mResetAll.setOnClickListener(createClickListener(ResetType.All));

        return fragmentView;
    }

    /**
     * The type is captured as final so the anonymous listener and the PIN callback can carry it
     * through to the confirmation dialog.
     */
    private View.OnClickListener createClickListener(final ResetType type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PincodeDialog.runActionWithPermission(
                        DBEmployee.getCurrentUser(), 32,
                        R.string.enter_pin_to_reset_data,
                        new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee result) {
                                // Runs only after the PIN permission check with code 32 succeeds.
                                // The employee passed in is not used.
                                showConfirmationAlert(type);
                            }
                        },
                        getFragmentManager());
            }
        };
    }

    /**
     * The message is the same for every type; only the confirm button text comes from the
     * ResetType. Cancel has a null listener, so declining does nothing.
     */
    private void showConfirmationAlert(final ResetType type) {
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetSettings(type);
            }
        };

        ICAlertDialog.confirm(
                R.string.app_general_please_confirm,
                R.string.reset_all_settings_confirmation,
                type.getTitleId(),
                R.string.app_general_cancel,
                callback, null);
    }

    private void resetSettings(ResetType type) {
        // The loading dialog is shown first and kept in mWaitingAlert so restartApp can close it
        // later.
        mWaitingAlert = ICProgressDialog.loading();

        dismiss();

        // Sync is stopped before the reset scenario is chosen and run.
        SyncManager.getInstance().stop();

        ICSyncScenario scenario;
        switch (type) {
            case CompanySettings: scenario = ResetDataSyncManager.resetCompanySettingsScenario(); break;
            case Discounts: scenario = ResetDataSyncManager.resetDiscountsScenario(); break;
            case AccessPermission: scenario = ResetDataSyncManager.resetAccessPermissionScenario(); break;
            case CustomDisplayAds: scenario = ResetDataSyncManager.resetCustomerDisplayAdsScenario(); break;
            case FutureBooking: scenario = ResetDataSyncManager.resetFeatureBookingScenario(); break;
            // The default branch handles All. Any ResetType value without its own case would also
            // fall here and reset everything.
            default: scenario = ResetDataSyncManager.resetAllSettingsScenario(); break;
        }
        ResetDataSyncManager.resetData(scenario, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                restartApp();
            }

            // An error restarts the app just as success does, and the exception is neither shown
            // nor logged here.
            @Override
            public void onError(Exception ex) {
                restartApp();
            }
        });
    }

    private void restartApp() {
        // Guarded because mWaitingAlert is null until resetSettings has run.
        if(mWaitingAlert != null)
            mWaitingAlert.dismiss();
        BroadcastManager.sendBroadcast(new Intent(Settings.APP_RESTART_REQUEST));
    }

    private void dismiss() {
        if (this.getListener() != null) {
            this.getListener().onDismiss();
        }
    }

    /**
     * Narrows the base listener by cast, so the listener given to getInstance must implement this
     * class's EventListener or the cast throws when dismiss runs.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public static Fragment getInstance(ICFragment.EventListener listener) {
        ForceDownloadServiceFragment fragment = new ForceDownloadServiceFragment();
        fragment.setListener(listener);
        return fragment;
    }

    public interface EventListener extends ICFragment.EventListener {
        void onDismiss();
    }

    /**
     * Each constant carries the string resource used as the confirm button title in
     * showConfirmationAlert.
     */
    enum ResetType {
        CompanySettings(R.string.reset_company_settings),
        Discounts(R.string.reset_discounts),
        AccessPermission(R.string.reset_access_permission),
        CustomDisplayAds(R.string.reset_custom_display_ads),
        FutureBooking(R.string.reset_future_bookings),
        All(R.string.reset_all);

        private final int titleId;

        ResetType(int titleId) {
            this.titleId = titleId;
        }

        public int getTitleId() {
            return titleId;
        }
    }
}
