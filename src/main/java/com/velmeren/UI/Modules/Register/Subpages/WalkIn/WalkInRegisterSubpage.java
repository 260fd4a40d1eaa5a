/*
 * Runs the walk-in queue page of the register: it hosts a navigation stack whose root is the
 * check-in list, and from it staff can pick or create a customer to check in. Events from the list
 * (confirm, start service, add to cart, edit) are applied to the walk-in models or passed to the
 * parent listener. The page also shows the connection status to a local sync server and offers a
 * connect button that searches for one. Walk-in data broadcasts raise a badge count, and user
 * actions schedule delayed runnables that subtract those counts again; pending runnables are
 * cancelled on detach.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Intents.IntentExtras;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WalkInCustomersPutTask;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.StartServiceReceipt.WalkInStartServiceReceiptDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener for both the check-in list and the customer list it pushes, and receives the
 * result of the customer edit form.
 */
public class WalkInRegisterSubpage extends RegisterSubPageFragment
        implements CheckInListFragment.EventListener,
        CustomerListFragment.EventListener,
        CustomerEditFormHelper.EditCustomerDoneListener {

    /**
     * Field initializers run in order, so this stack already exists when the edit form helper
     * below is built with it.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final CheckInListFragment mCheckInListFragment = new CheckInListFragment();
    private final CustomerEditFormHelper mEditFormHelper = new CustomerEditFormHelper(mNavigationFragment, this);

    /**
     * Bound in onCreateView; invalidateView dereferences them, so it must not run before the view
     * is created.
     */
    private Button mConnectButton;
    private TextView mServerNameTextView;
    private TextView mConnectionStatusTextView;

    /**
     * Callbacks the parent register uses to receive a selected customer, the service lines of a
     * walk-in, and customer detail requests.
     */
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onCustomerSelected(DBCustomer customer);
        void onProductServiceSelected(DBProductService productService, DBEmployee employee, DBCustomer customer, boolean isGratuity);
        void onCustomerDetailsRequested(DBCustomer customer);
    }

    public WalkInRegisterSubpage() {
        super();

        setTitleResId(R.string.ic_directions_walk);
    }

    @Override
    protected void observeBroadcasts(boolean toggle) {
        // The same toggle is passed to each call, so both receivers are registered or unregistered
        // together with the superclass's own.
        super.observeBroadcasts(toggle);

        BroadcastManager.observeBroadcast(toggle, LocalSyncServer.SETTINGS_DID_CHANGE, mWalkInSettingsDidChangeReceiver);
        BroadcastManager.observeBroadcast(toggle, SyncableEntity.getDataDidChangeEventName(DBWalkInCustomer.class), mWalkInDataChange);
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Reloads on every appearance so the list reflects check-ins changed while the page was
        // hidden.
        mCheckInListFragment.reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_check_ins, container, false);

        mConnectButton = rootView.findViewById(R.id.connectButton);
        mServerNameTextView = rootView.findViewById(R.id.serverNameTextView);
        mConnectionStatusTextView = rootView.findViewById(R.id.connectionStatusTextView);

        mConnectButton.setOnClickListener(onConnectButtonClickListener);

        mCheckInListFragment.getNavigationItem().setTitle(R.string.app_name_walk_in);
        mCheckInListFragment.setListener(this);

        // The root list's add button opens the customer picker, which is the starting point for a
        // new check-in.
        showAddButton(mCheckInListFragment, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomersList();
            }
        });

        // The root fragment is pushed before the navigation fragment is attached to the container,
        // so the stack is not empty when it is first shown.
        mNavigationFragment.pushFragmentAnimated(mCheckInListFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.list_container, mNavigationFragment)
                .commit();

        // Called after the views are bound, because it writes to the status views and the connect
        // button.
        invalidateView();

        return rootView;
    }

    /**
     * Create add button at top right corner based on current fragment.
     * @param fragment Fragment
     * @param listener OnClickListener
     */
    private void showAddButton(ICFragment fragment, View.OnClickListener listener) {
        // The style depends on the fragment type: a CustomerListFragment gets the add-customer
        // style, and any other fragment, such as the check-in list, gets the plain add style.
        MaterialGlyphButton addButton = new MaterialGlyphButton(
                getActivity(),
                null,
                fragment instanceof CustomerListFragment
                        ? R.attr.ic_theme_addcustomerbutton_style // Fragment = CustomerListFragment, Style = ic_theme_addcustomerbutton_style
                        : R.attr.ic_theme_addbutton_style);       // Fragment = CheckInListFragment, Style = ic_theme_addbutton_style

        addButton.setOnClickListener(listener);

        fragment.getNavigationItem().setRightButton(addButton);
    }

    /**
     * Show screen with customer list.
     */
    private void showCustomersList() {
        // A new list is built on each call and pushed above the check-in list; selecting a
        // customer or pressing cancel pops back to the root.
        CustomerListFragment customerListFragment = new CustomerListFragment();

        customerListFragment.setListener(this);
        customerListFragment.getNavigationItem().setTitle(R.string.linear_select_customer);

        showAddButton(customerListFragment, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a customer ends in onCustomerEditDone, which checks the new customer
                // in.
                mEditFormHelper.createNewCustomer(v.getContext());
            }
        });

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationFragment.popToRootFragmentAnimated(false);
            }
        });

        customerListFragment.getNavigationItem().setLeftButton(cancelButton);

        mNavigationFragment.pushFragmentAnimated(customerListFragment, false);
    }

    @Override
    public void onCustomerEditDone(DBCustomer customer) {
        // A newly created customer is checked in at once, then the stack returns to the check-in
        // list.
        createCheckInForCustomer(customer);

        mNavigationFragment.popToRootFragmentAnimated(false);
    }

    private BroadcastReceiver mWalkInSettingsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
            LocalSyncServer.getInstance().isRunning();
        }
    };

    /**
     * Searches only when the local sync server reports it is not running; on success the client
     * reopens the channel for receiving updates, and a failed search is only logged.
     */
    private View.OnClickListener onConnectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!LocalSyncServer.getInstance().isRunning()) {
                LogManager.log(" WalkIn > Searching for local sync server...");

                LocalSyncClient.getInstance().searchForServer(new Callback() {
                    @Override
                    public void onSuccess(Object object) {
                        LogManager.log("WalkIn > Local sync server found");
                        LocalSyncClient.getInstance().reopenGettingUpdatesCommunication();
                    }

                    @Override
                    public void onError(Exception e) {
                        LogManager.log("Searching for local sync server failed: %s", e.getMessage());
                    }
                });
            }
        }
    };

    /**
     * Adds the count carried by the broadcast to the badge, and ignores broadcasts without that
     * extra. The update is posted to the UI thread whichever thread delivered the broadcast. For
     * example, a badge of 2 and a count of 3 give 5.
     */
    private BroadcastReceiver mWalkInDataChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Integer onlineRecordsCount = IntentExtras.getInt(SyncableEntity.INTENT_EXTRA_COUNT_KEY, intent);
            if (onlineRecordsCount != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBadgesCount(getBadgesCount() + onlineRecordsCount);
                    }
                });
            }
        }
    };

    private void invalidateView() {
        // server status indication
        boolean serverRunning = LocalSyncClient.getInstance().isWaitingForUpdatesFromServer();

        // Connected shows green text and hides the connect button; not connected shows red text
        // and shows it again.
        int statusTextRes = serverRunning ? R.string.server_status_connected : R.string.server_status_not_connected;
        int statusTextColor = serverRunning ? Color.GREEN : Color.RED;
        mConnectionStatusTextView.setText(statusTextRes);
        mConnectionStatusTextView.setTextColor(statusTextColor);

        // visibility of connect button
        mConnectButton.setVisibility(serverRunning ? View.GONE : View.VISIBLE);

        // server name
        String ip = Settings.getString(LocalSyncServer.IP_ADDRESS_KEY, "< no address in Settings >");
        // When Settings has no address, the placeholder text is displayed after the prefix.
        String displayName = String.format("Server %s", ip);
        mServerNameTextView.setText(displayName);
    }

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment fragment, DBCustomer customer) {
        // Checks in the picked customer and returns to the check-in list.
        createCheckInForCustomer(customer);

        mNavigationFragment.popToRootFragmentAnimated(false);
    }

    private void checkInCustomer(DBWalkInCustomer walkInCustomer, DBCustomer customer) {
        // Removes the customer's earlier check-ins and returns them; each one is then broadcast
        // over local sync so other devices learn of the change.
        List<DBWalkInCustomer> prevCheckIns = DBWalkInCustomer.deleteCustomerCheckIns(customer, null);

        for (DBWalkInCustomer checkIn: prevCheckIns) {
            LocalSyncManager.getInstance().broadcastEntity(checkIn);
        }

        // Preference is true exactly when an employee has already been assigned to this check-in.
        walkInCustomer.employeePreference = walkInCustomer.getEmployee() != null;
        walkInCustomer.saveAndNotifyChanges();
    }

    private void createCheckInForCustomer(final DBCustomer customer) {
        final DBWalkIn walkIn = DBWalkIn.currentWalkIn();

        // With no current walk-in session there is nothing to attach the check-in to, so the
        // selection is dropped silently.
        if (walkIn == null) {
            return;
        }

        try {
            // The check-in is stamped with the current SQL time; an exception from here on is
            // logged and shown as an error toast.
            final DBWalkInCustomer walkInCustomer = new DBWalkInCustomer(customer, DateUtil.sqlNow());

            // Without service-provider selection the customer is checked in at once; otherwise the
            // dialog runs checkInRunnable only after it is completed.
            if (!walkIn.enableServiceProvider) {
                checkInCustomer(walkInCustomer, customer);
                return;
            }

            Runnable checkInRunnable = new Runnable() {
                @Override
                public void run() {
                    checkInCustomer(walkInCustomer, customer);
                }
            };

            EditCheckInDialog.show(getChildFragmentManager(), walkInCustomer, true, false, false, checkInRunnable);
        } catch (Exception e) {
            LogManager.log(e);
            ICAlertDialog.toastError(e.getLocalizedMessage());
        }
    }

    @Override
    public void onCustomerDetailsRequested(DBCustomer customer) {
        // Forwards the request to the parent only when a listener is set.
        EventListener listener = getListener();
        if (listener != null) {
            listener.onCustomerDetailsRequested(customer);
        }
    }

    @Override
    public void onConfirmCheckIn(DBWalkInCustomer walkInCustomer) {
        // Moves the entry to CheckedIn, flags it as updated and saves, notifying observers.
        walkInCustomer.status = DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId();
        walkInCustomer.markAsUpdated();
        walkInCustomer.saveAndNotifyChanges();
    }

    @Override
    public void onStartCustomerService(final DBWalkInCustomer walkInCustomer) {
        // After the walk-in service is started, a linked appointment, if any, is started as well.
        walkInCustomer.startService(getChildFragmentManager(), new Runnable() {
            @Override
            public void run() {
                DBBooking booking = walkInCustomer.getAppointment();
                if (booking != null) {
                    booking.startService();
                }
            }
        });
    }

    @Override
    public void onAddToCartCustomer(final DBWalkInCustomer walkInCustomer) {
        // Only entries whose service has started may go to the cart.
        if (walkInCustomer.status == DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId()) {
            // Customer is still checked-in and service hasn't been started yet
            return;
        }

        // For a linked booking, the register module is activated with the mobile id of the
        // booking's first part, and the entry is left unchanged. For a plain walk-in, the customer
        // and each service line are sent to the parent with the assigned employee and no gratuity.
        // Then the entry is tied to the current order and marked Done. On an exception it shows an
        // error toast and returns before changing the status.
        Runnable addToOrderRunnable = new Runnable() {
            @Override
            public void run() {
                DBBooking booking = walkInCustomer.getAppointment();
                if (booking != null) {
                    // walkInCustomer is associated with an existing booking
                    DBBooking firstBookingItem = booking.getFirstPart();

                    List<Long> bookingIds = new ArrayList<>();
                    bookingIds.add(firstBookingItem.mobileId);

                    IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                            .putUserInfo("bookingMobileIds", bookingIds)
                            .broadcast();
                    return;
                } else {
                    // walkInCustomer is a walkin
                    try {
                        DBCustomer customer = walkInCustomer.getCustomer();
                        DBEmployee employee = walkInCustomer.getEmployee();

                        EventListener listener = getListener();
                        if (listener != null) {
                            listener.onCustomerSelected(customer);

                            List<DBProductService> services = walkInCustomer.getServices();
                            for (DBProductService service: services) {
                                // Each service keeps a reference back to its check-in before it is
                                // handed to the parent.
                                service.walkInCustomer = walkInCustomer;

                                listener.onProductServiceSelected(service, employee, customer, false);
                            }
                        }
                    } catch (Exception e) {
                        LogManager.log(e);
                        ICAlertDialog.toastError(e.getLocalizedMessage());
                        return;
                    }
                }

                walkInCustomer.setOrder(getOrder());
                walkInCustomer.status = DBWalkInCustomer.CheckInStatus.Done.getStatusId();
                walkInCustomer.markAsUpdated();
                walkInCustomer.saveAndNotifyChanges();
            }
        };

        DBWalkIn walkIn = DBWalkIn.currentWalkIn();

        // A provider is asked for only when none is assigned and the current walk-in enables it.
        // For example, employeeId null and enableServiceProvider true opens the dialog first; with
        // employeeId set the runnable runs at once.
        boolean showServiceProviderPopup = (walkInCustomer.employeeId == null) && walkIn != null && walkIn.enableServiceProvider;

        if (!showServiceProviderPopup) {
            addToOrderRunnable.run();
        } else {
            EditCheckInDialog.show(getChildFragmentManager(), walkInCustomer, false, false, true, addToOrderRunnable);
        }
    }

    @Override
    public void onEditCheckIn(final DBWalkInCustomer walkInCustomer) {
        // Entries backed by a booking are edited through the appointment popup; the permission and
        // order checks below apply only to plain walk-ins.
        DBBooking booking = walkInCustomer.getAppointment();
        if (booking != null) {
            EditAppointmentPopup appointmentFragment = new EditAppointmentPopup();
            appointmentFragment.setBooking(booking);
            appointmentFragment.show(getChildFragmentManager(), EditAppointmentPopup.class.getName());
        } else {
            if (!DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ALLOW_EDIT_WALK_IN_CUSTOMERS_IN_QUEUE)) {
                ICAlertDialog.error(R.string.user_has_no_permissions_to_edit_walk_in_customers);
                return;
            }

            // An entry already tied to an order (a non-null, non-zero orderMId) can't be edited
            // here.
            if (walkInCustomer.orderMId != null && walkInCustomer.orderMId.longValue() != 0L) {
                ICAlertDialog.error(R.string.remove_from_order_to_edit_delete);
                return;
            }

            // After a successful edit the entry is saved, a service receipt is printed for
            // InService or Done entries, and a background upload runs only when the entry already
            // has a server id.
            Runnable successRunnable = new Runnable() {
                @Override
                public void run() {
                    walkInCustomer.markAsUpdated();
                    walkInCustomer.saveAndNotifyChanges();

                    if (walkInCustomer.status == DBWalkInCustomer.CheckInStatus.InService.getStatusId() ||
                            walkInCustomer.status == DBWalkInCustomer.CheckInStatus.Done.getStatusId()) {
                        WalkInStartServiceReceiptDialog.printCheckInServiceReceipt(walkInCustomer, getChildFragmentManager());
                    }

                    if (walkInCustomer.id != null) {
                        WalkInCustomersPutTask.runInBackground(walkInCustomer);
                    }
                }
            };

            // The status field is shown only once the entry is past NotConfirmed and CheckedIn,
            // and a provider is required for every status except CheckedIn.
            boolean isCheckedIn = (walkInCustomer.status == DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId());
            boolean isNotConfirmed = (walkInCustomer.status == DBWalkInCustomer.CheckInStatus.NotConfirmed.getStatusId());

            EditCheckInDialog editCheckInFragment = new EditCheckInDialog();
            editCheckInFragment.setStatusVisible(!isCheckedIn && !isNotConfirmed);
            editCheckInFragment.setProviderMandatory(!isCheckedIn);
            editCheckInFragment.setWalkInCustomer(walkInCustomer);
            editCheckInFragment.setSuccessRunnable(successRunnable);
            editCheckInFragment.show(getChildFragmentManager(), EditCheckInDialog.class.getName());
        }
    }

    @Override
    public WalkInRegisterSubpage.EventListener getListener() {
        // The cast requires the parent to have set a WalkInRegisterSubpage.EventListener; any
        // other listener type throws ClassCastException here.
        return (WalkInRegisterSubpage.EventListener)super.getListener();
    }

    @Override
    public void onUserAction() {
        // Any user action starts the delayed clearing of the new-records badge.
        clearBadgesCountIfNeeded();
    }

    /**
     * Delay in milliseconds before a scheduled badge decrement runs.
     */
    private static final int CLEAR_BADGES_DELAY = 5000;

    /**
     * Holds the runnables that are still pending; the sum of their counts is the part of the badge
     * already scheduled to be cleared.
     */
    private List<ClearBadgesRunnable> mClearBadgesRunnables = new ArrayList<>();
    private Handler mClearBadgesHandler = new Handler();

    /**
     * Subtracts its own count from the badge on the UI thread, then removes itself from the
     * pending list so later sums no longer include it.
     */
    private class ClearBadgesRunnable implements Runnable {
        public int badgesCount = 0;

        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBadgesCount(getBadgesCount() - badgesCount);
                }
            });

            mClearBadgesRunnables.remove(this);
        }
    }

    /**
     * Schedules one runnable for the part of the badge not yet covered by pending ones. For
     * example, with a badge of 5 and one pending runnable of 3, a new one of 2 is queued, and the
     * badge reaches 0 after both run. When the two are equal, repeated actions schedule nothing.
     */
    private void clearBadgesCountIfNeeded() {
        int curBadgesCount = getBadgesCount();
        int clearedBadgesCount = ListHelper.sumInt(mClearBadgesRunnables, new ListHelper.ItemDelegate<ClearBadgesRunnable, Integer>() {
            @Override
            public Integer getItem(ClearBadgesRunnable runnable) {
                return runnable.badgesCount;
            }
        });

        if (curBadgesCount != clearedBadgesCount) {
            // "Clear" new records counter after a delay on user action (tap to screen, go to another section etc)
            ClearBadgesRunnable clearBadgesRunnable = new ClearBadgesRunnable();
            clearBadgesRunnable.badgesCount = curBadgesCount - clearedBadgesCount;

            mClearBadgesHandler.postDelayed(clearBadgesRunnable, CLEAR_BADGES_DELAY);
            mClearBadgesRunnables.add(clearBadgesRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the connection status, which may have changed while the page was paused.
        invalidateView();
    }

    @Override
    public void onDetach() {
        // Pending runnables are dropped so none runs after detach, when getActivity() returns
        // null.
        mClearBadgesHandler.removeCallbacksAndMessages(null);
        mClearBadgesRunnables.clear();

        super.onDetach();
    }
}
