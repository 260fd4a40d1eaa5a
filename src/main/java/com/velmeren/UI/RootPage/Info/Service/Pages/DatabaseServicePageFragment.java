/*
 * Builds a service page of maintenance actions for a point-of-sale device and shows read-only
 * device facts: IP address, device ID, serial number, system build and the API endpoint host.
 * onCreateView binds each button to one of the listener fields and hides buttons according to the
 * login type, whether a partner record exists and the app configuration. Resetting the database or
 * user settings first passes a PIN permission check and then a confirmation dialog. Actions that
 * leave the page call dismiss, which forwards to the EventListener supplied through getInstance;
 * that listener must implement this class's EventListener because getListener casts it.
 */
package com.velmeren.UI.RootPage.Info.Service.Pages;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ValidateDeviceTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DatabaseServicePageFragment extends ICFragment {

    private Button mSendDbButton;
    private Button mSendLogsButton;
    private Button mResetUserSettingsButton;
    private Button mResetDbButton;
    private Button mPerformDbMaintenanceButton;
    private Button mChangeScreenDensityButton;
    private Button mValidateDeviceButton;
    private Button mRestorePartnerBrandingButton;
    private Button mSendDataAgainButton;
    /**
     * These rows are filled once in onCreateView and are not refreshed while the page stays open.
     */
    private TextViewFormItem mIpAddressFormItem;
    private TextViewFormItem mDeviceIdFormItem;
    private TextViewFormItem mSerialNumberFormItem;
    private TextViewFormItem mSystemInfoFormItem;
    private TextViewFormItem mApiEndpointFormItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_service_database, container, false);

        mSendDbButton = fragmentView.findViewById(R.id.send_database_button);
        mSendLogsButton = fragmentView.findViewById(R.id.send_logs_button);
        mResetUserSettingsButton = fragmentView.findViewById(R.id.reset_user_settings_button);
        mResetDbButton = fragmentView.findViewById(R.id.reset_database_button);
        mSendDataAgainButton = fragmentView.findViewById(R.id.send_data_again);
        mPerformDbMaintenanceButton = fragmentView.findViewById(R.id.perform_database_maintenance);
        mChangeScreenDensityButton = fragmentView.findViewById(R.id.change_screen_density);
        mValidateDeviceButton = fragmentView.findViewById(R.id.validate_device_button);
        mRestorePartnerBrandingButton = fragmentView.findViewById(R.id.restore_partner_branding_button);

        mIpAddressFormItem = fragmentView.findViewById(R.id.ip_address_item);
        mDeviceIdFormItem = fragmentView.findViewById(R.id.device_id_item);
        mSerialNumberFormItem = fragmentView.findViewById(R.id.serial_number_item);
        mSystemInfoFormItem = fragmentView.findViewById(R.id.system_info_item);
        mApiEndpointFormItem = fragmentView.findViewById(R.id.api_endpoint_item);

        // The listener fields are set by field initializers when the instance is constructed, so
        // they are already non-null by the time onCreateView runs.
        mSendDbButton.setOnClickListener(onSendDbClickListener);
        mSendLogsButton.setOnClickListener(onSendLogsClickListener);
        mResetUserSettingsButton.setOnClickListener(onResetSettingsClickListener);
        mResetDbButton.setOnClickListener(onResetDbClickListener);
        mSendDataAgainButton.setOnClickListener(onSendDataAgainClickListener);
        mPerformDbMaintenanceButton.setOnClickListener(onPerformDbMaintenanceClickListener);
        mChangeScreenDensityButton.setOnClickListener(onChangeScreenDensityClickListener);
        mValidateDeviceButton.setOnClickListener(onValidateDeviceClickListener);
        mRestorePartnerBrandingButton.setOnClickListener(onRestorePartnerBrandingClickListener);

        // Device validation is offered only to reseller logins.
        mValidateDeviceButton.setVisibility(UserSession.getInstance().isResellerLogin() ? View.VISIBLE : View.GONE);

        // The restore-branding action appears only when a current partner record exists.
        final boolean partnerAppConfig = DBPartner.currentPartner() != null;
        mRestorePartnerBrandingButton.setVisibility(partnerAppConfig ? View.VISIBLE : View.GONE);

        // Walk-in display configurations hide both reset actions, so neither data-wiping path can
        // be reached from this page in that mode.
        final boolean walkinAppConfig = Settings.isAppConfig(Settings.APP_CONFIG_WALKIN_DISPLAY);
        mResetUserSettingsButton.setVisibility(walkinAppConfig ? View.GONE : View.VISIBLE);
        mResetDbButton.setVisibility(walkinAppConfig ? View.GONE : View.VISIBLE);

        mIpAddressFormItem.setValue(NetworkHelper.getIPAddress(true));
        mDeviceIdFormItem.setValue(ICDevice.getDeviceId());
        mSerialNumberFormItem.setValue(ICDevice.getSerialNumber());
        mSystemInfoFormItem.setValue(ICDevice.getSystemBuildDescription());

        // The endpoint host is built from the domain key saved in settings. Production builds use
        // the production subdomain and all other builds use the dev subdomain, joined to the
        // domain with a dot, so subdomain "sub" and domain "domain" show as "sub.domain".
        Webservice.EndPoint endPoint = Webservice.getInstance().getEndPoint(Settings.getString(Webservice.END_POINT_DOMAIN_KEY));
        String subDomainName = Settings.isProduction() ? endPoint.getEndPointSubDomain() : endPoint.getEndPointSubDomainDev();
        String endpoint = subDomainName + "." + endPoint.getDomain();
        mApiEndpointFormItem.setValue(endpoint);

        // The send-database action is hidden in customer display configurations, while send logs
        // stays visible in every configuration.
        boolean isCustomerDisplayAppConfig = Settings.isCustomerDisplayAppConfig();
        mSendDbButton.setVisibility(isCustomerDisplayAppConfig ? View.GONE : View.VISIBLE);

        return fragmentView;
    }

    // Queues an operation and shows a message to the user
    private void putDeviceOperationInQueue(DBDeviceOperation.OperationType operationType) {
        // Only one pending operation per type is kept. If one is already waiting, nothing new is
        // saved, but the user still sees the same queued message below.
        if (DBDeviceOperation.getPendingOperations(operationType).isEmpty()) {
            DBDeviceOperation operation = new DBDeviceOperation();
            operation.operationType = operationType.getValue();
            if (operationType == DBDeviceOperation.OperationType.SendLogs) {
                // Send-logs operations carry the string "30" as operation data, and send-database
                // operations carry none.
                operation.operationData = String.valueOf(30);
            }

            operation.clearModifiedState();

            operation.saveWithRelations();

            // A data-change broadcast for DBDeviceOperation follows the save so that listeners for
            // that model learn about the new queue entry.
            IntentBuilder.dataDidChange(DBDeviceOperation.class).broadcast();
        }

        ICAlertDialog.notify(
                LocalizationManager.getString(R.string.selfcheckout_thankyou_title),
                LocalizationManager.getString(R.string.file_queued_for_sending));
    }

    /**
     * Queues a SendDatabase operation instead of sending anything from this click.
     */
    View.OnClickListener onSendDbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DatabaseServicePageFragment.this.putDeviceOperationInQueue(DBDeviceOperation.OperationType.SendDatabase);
        }
    };

    View.OnClickListener onSendLogsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DatabaseServicePageFragment.this.putDeviceOperationInQueue(DBDeviceOperation.OperationType.SendLogs);
        }
    };

    View.OnClickListener onResetDbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The reset is refused only when offline drawer closing is enabled and a cash register
            // is active. Both conditions must hold, so with offline closing disabled an active
            // register does not block the reset.
            boolean isActiveCashRegister = DBCompany.enableOfflineDrawerClosing()
                    && DBCashRegister.getActiveCashRegister() != null;
            if (isActiveCashRegister) {
                ICAlertDialog.toastError(R.string.error_db_reset_while_drawer_open);
                return;
            }

            // The current user must pass PincodeDialog's permission check with code 32 before the
            // confirmation dialog appears. The employee handed to onSuccess is not used.
            PincodeDialog.runActionWithPermission(
                    DBEmployee.getCurrentUser(), 32,
                    R.string.enter_pin_to_reset_data,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee result) {
                            DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The page is dismissed first. Then the current company's
                                    // database is flagged for recreation on the next database
                                    // init, and then the session is closed. No new database is
                                    // built at this point.
                                    DatabaseServicePageFragment.this.dismiss();
                                    DBManager.createNewDbOnNextDbInitForCompanyId(UserSession.getInstance().getCurrentCompanyId());
                                    UserSession.getInstance().close();
                                }
                            };

                            // Cancel is given a null listener, so declining leaves the database
                            // untouched.
                            ICAlertDialog.confirm(
                                    R.string.app_general_please_confirm,
                                    R.string.reset_db_confirmation,
                                    R.string.reset_database,
                                    R.string.app_general_cancel,
                                    callback, null);
                        }
                    },
                    getFragmentManager());
        }
    };

    View.OnClickListener onResetSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses the same PIN gate as the database reset but without the open-drawer check.
            PincodeDialog.runActionWithPermission(
                    DBEmployee.getCurrentUser(), 32,
                    R.string.enter_pin_to_reset_data,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee result) {
                            DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The session is closed before Settings.resetAll wipes the
                                    // stored settings.
                                    DatabaseServicePageFragment.this.dismiss();
                                    UserSession.getInstance().close();
                                    Settings.resetAll();
                                }
                            };

                            ICAlertDialog.confirm(
                                    R.string.app_general_please_confirm,
                                    R.string.reset_preferences_confirmation,
                                    R.string.reset_preferences,
                                    R.string.app_general_cancel,
                                    callback, null);
                        }
                    },
                    getFragmentManager());
        }
    };

    View.OnClickListener onSendDataAgainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If sync is in any state other than STOPPED, it is asked to stop and the action
            // aborts with an error. The user must tap again once sync has stopped, so no order
            // data is marked while sync is not stopped.
            if (SyncManager.getInstance().getState() != SyncManager.State.STOPPED) {
                SyncManager.getInstance().stop();
                ICAlertDialog.error(R.string.order_data_resend_sync_in_progress_error);
                return;
            }

            String promptTitle = LocalizationManager.getString(R.string.order_data_resend_prompt_title);

            ICAlertDialog.prompt(promptTitle, null, InputType.TYPE_CLASS_TEXT, new ICAlertDialog.PromptValueEnteredListener() {
                @Override
                public void onPromptValueEntered(String value, int buttonIndex) {
                    // The button index is ignored. Empty input takes the bulk Diagnostics call
                    // with no order ID. Non-empty input must parse as a Long local order ID: for
                    // example, "125" is passed as 125, while "12a" shows an error toast and
                    // returns before any marking or success message.
                    if (TextUtils.isEmpty(value)) {
                        Diagnostics.markPartiallySyncedOrdersWithChildrenAsInserted();
                    } else {
                        Long idLocal;
                        try {
                            idLocal = Long.valueOf(value);
                        } catch (NumberFormatException ex) {
                            ICAlertDialog.toastError(R.string.could_not_recognize_order_number);
                            return;
                        }
                        Diagnostics.markOrderWithChildrenAsInserted(idLocal);
                    }

                    ICAlertDialog.success(LocalizationManager.getString(R.string.order_data_was_marked_for_sync));
                }
            });
        }
    };

    View.OnClickListener onPerformDbMaintenanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The page is dismissed before maintenance is requested on either path.
            DatabaseServicePageFragment.this.dismiss();

            final Runnable dbMaintenanceOnDemandRunnable = new Runnable() {
                @Override
                public void run() {
                    // The request goes out as a sticky broadcast with the on-demand flag set to
                    // true.
                    Intent intent = new Intent(DBManager.DB_SERVICE_REQUIRED);
                    intent.putExtra(DBManager.DB_SERVICE_REQUIRED_ON_DEMAND_KEY, true);
                    BroadcastManager.sendStickyBroadcast(intent);
                }
            };

            // Production builds request on-demand maintenance at once with no prompt. Other builds
            // ask whether to run it now or schedule it.
            if (Settings.isProduction()) {
                dbMaintenanceOnDemandRunnable.run();
            }
            else {
                ICAlertDialog.confirm("Proceed with maintenance on-demand or schedule it to run in 10 seconds?", null, R.string.proceed, R.string.schedule, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dbMaintenanceOnDemandRunnable.run();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The scheduled path waits 10000 ms on a Handler bound to the current
                        // thread's looper. It then sends a sticky DB_SERVICE_REQUIRED intent
                        // without the on-demand extra, so the two choices differ in that flag as
                        // well as in timing.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final Intent intent = new Intent(DBManager.DB_SERVICE_REQUIRED);
                                BroadcastManager.sendStickyBroadcast(intent);
                            }
                        }, 10000);
                    }
                });
            }
        }
    };

    View.OnClickListener onChangeScreenDensityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ICAlertDialog.prompt(LocalizationManager.getString(R.string.enter_screen_density_prompt), InputType.TYPE_CLASS_NUMBER, new ICAlertDialog.PromptValueEnteredListener() {
                @Override
                public void onPromptValueEntered(String value, int buttonIndex) {
                    try {
                        // Empty input or a value below 100 is rejected: "90" shows the error and
                        // stores nothing, while "320" is saved as the screen DPI and an app
                        // restart is requested. Text that does not parse as an int throws
                        // NumberFormatException, which the catch turns into the same error toast
                        // plus a log entry.
                        if (TextUtils.isEmpty(value) || Integer.valueOf(value) < 100) {
                            ICAlertDialog.toastError(R.string.invalid_dpi_value_error);
                            return;
                        }

                        LogManager.log("Changing screen density to: %s", value);
                        Settings.putInt(Settings.SCREEN_DPI, Integer.valueOf(value));

                        BroadcastManager.sendBroadcast(new Intent(Settings.APP_RESTART_REQUEST));
                    } catch (Exception e) {
                        ICAlertDialog.toastError(R.string.invalid_dpi_value_error);
                        LogManager.log(e);
                    }
                }
            });
        }
    };

    View.OnClickListener onValidateDeviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The processing dialog is shown before the task runs. It is dismissed in both the
            // finish and error overrides, each of which calls super first.
            ICProgressDialog.processing();

            new ValidateDeviceTask() {
                @Override
                protected void notifyListenerOfFinish() {
                    super.notifyListenerOfFinish();
                    ICProgressDialog.dismiss();
                    ICAlertDialog.success(R.string.device_has_been_validated_successfully);
                }

                @Override
                protected void onError(Exception ex) {
                    super.onError(ex);
                    ICProgressDialog.dismiss();
                    ICAlertDialog.error(ex.getMessage());
                }
            }.execute();
        }
    };

    View.OnClickListener onRestorePartnerBrandingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both steps run with no PIN check or confirmation dialog.
            Settings.putString(DBPartner.PARTNER_LAST_TITLE_SHORTCUT_CREATED_KEY, "");
            ICAppearanceManager.invalidateLastPartnerBranding(true);
        }
    };

    /**
     * Forwards to the listener's onDismiss, and does nothing when no listener is set.
     */
    private void dismiss() {
        if (this.getListener() != null) {
            this.getListener().onDismiss();
        }
    }

    /**
     * Narrows the base listener by cast. A listener that does not implement this EventListener
     * makes the cast throw ClassCastException when it is called.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * The listener is stored before the fragment is returned, so dismiss can reach it once the
     * page is shown.
     */
    public static Fragment getInstance(ICFragment.EventListener listener) {
        DatabaseServicePageFragment fragment = new DatabaseServicePageFragment();
        fragment.setListener(listener);
        return fragment;
    }

    public interface EventListener extends ICFragment.EventListener {
        void onDismiss();
    }
}
