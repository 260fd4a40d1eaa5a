/*
 * Shows the printers that DeviceManager reports as connected in a list, and lets the user start
 * printer discovery, add a printer by address or delete a manually added one. A tap on a row asks
 * the listener to open PrinterSettingsFragment for that printer. The refresh button sits in the
 * navigation bar, and both it and the swipe gesture start discovery through the same click
 * handler. Discovery callbacks, printer connection broadcasts and lifecycle steps all end in
 * invalidateView. That method reloads the list and sets the button, spinner and empty-list message
 * from whether discovery is in progress.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velmeren.Devices.Printer;
import com.velmeren.Devices.PrinterDiscoveryHandler;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PrinterSettingsFragment;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class PrintersFragment extends SettingsSubPageFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Position last opened by a tap; it starts at -1 so the first tap on any row opens it, and a
     * later tap on the same position is ignored.
     */
    private int mSelectedItemPosition = -1;
    /**
     * Replaced, not mutated, by reloadPrintersList; the click handlers index into it by list
     * position, so it must match the adapter currently set on the list.
     */
    private ArrayList<Printer> mConnectedPrinters = new ArrayList<>();
    private ListView mListView;
    private TextView mMessageTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MaterialGlyphButton mRefreshButton;

    @Override
    public EventListener getListener() {
        // The cast assumes the attached listener implements this class's EventListener; any other
        // non-null listener throws ClassCastException.
        return (EventListener) super.getListener();
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
            // Needs a listener; tapping the recorded position again does nothing, so tapping row 2
            // twice opens that printer's page once.
            if (getListener() != null && mSelectedItemPosition != position) {
                mSelectedItemPosition = position;

                final Printer printer = mConnectedPrinters.get(position);
                getListener().onSettingsSubPageSelected(SettingsSubPageType.PeripheralDevices,
                        PrinterSettingsFragment.class,
                        R.string.printer_properties,
                        printer);
            }
        }
    };

    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
            final Printer selectedPrinter = mConnectedPrinters.get(position);
            String settingKey = DeviceManager.getManuallyAddedPrinterKey(selectedPrinter);
            // Only printers that have a stored manually-added setting can be deleted; returning
            // false leaves the long press unconsumed.
            if (!Settings.hasKey(settingKey)) {
                return false;
            }

            ICAlertDialog.confirm(R.string.app_general_please_confirm, R.string.printer_delete,
                    R.string.app_general_cancel, R.string.app_general_delete,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DeviceManager.removeManuallyAddedPrinter(selectedPrinter);
                            // Reloads the list so the removed printer disappears.
                            invalidateView();
                        }
                    }
            );
            return true;
        }
    };

    private PrinterDiscoveryHandler.DiscoveryListener mPrinterDiscoveryHandler = new PrinterDiscoveryHandler.DiscoveryListener() {
        @Override
        public void onPrintersFound(List<Printer> printers) {
            // Each batch of found printers triggers a full reload from DeviceManager; the given
            // list itself is not used.
            reloadPrintersList();
        }

        @Override
        public void onDiscoveryFinished(PrinterDiscoveryHandler handler) {
            // With discovery over, invalidateView re-enables the refresh button, stops the spinner
            // and switches the message to the empty-list text.
            invalidateView();
        }
    };

    private BroadcastReceiver mPrinterBroadcastReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            PrintersFragment.this.invalidateView();
        }
    };

    protected void observeBroadcasts(boolean enabled) {
        // Registers or unregisters the receiver for printer connection status changes, so each
        // change reloads the list and the progress state.
        BroadcastManager.observeBroadcast(enabled, Printer.PRINTER_CONNECTION_STATUS_CHANGED, mPrinterBroadcastReceiver);
    }

    private void reloadPrintersList() {
        // The list is reassigned even while detached, but the adapter is rebuilt only while there
        // is an activity to give it as context.
        mConnectedPrinters = DeviceManager.getConnectedPrinters();
        if (getActivity() != null) {
            PrintersListAdapter adapter = new PrintersListAdapter(getActivity(), R.layout.item_settings_printer, mConnectedPrinters);
            mListView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_peripheral_devices_printers, container, false);

        mMessageTextView = view.findViewById(R.id.message_view);

        mListView = view.findViewById(R.id.listView);
        // The message view doubles as the empty view, so its text (searching or no printers) shows
        // only while the list has no rows.
        mListView.setEmptyView(mMessageTextView);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The refresh button is built in code and placed in the navigation bar below, not taken
        // from the layout.
        mRefreshButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_refreshbutton_style);

        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeviceManager.startPrintersDiscovery(mPrinterDiscoveryHandler);
                // Runs after discovery starts so invalidateView sees it in progress, disables this
                // button and shows the spinner.
                invalidateView();
            }
        });

        mRefreshButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press prompts for an address, prefilled with this device's IP address,
                // and adds a printer at the entered value; a null value is ignored.
                ICAlertDialog.prompt(LocalizationManager.getString(R.string.enter_franpos_printer_ip_address), ICDevice.getIpAddress(),
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                        new ICAlertDialog.PromptValueEnteredListener() {
                            @Override
                            public void onPromptValueEntered(String value, int inputType) {
                                if (value != null) {
                                    DeviceManager.addFranposPrinter(value);
                                    invalidateView();
                                }
                            }
                        });
                return true;
            }
        });

        getNavigationItem().setRightButton(mRefreshButton);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadPrintersList();

        // If discovery is already running, onRefresh clicks the still-enabled button, which passes
        // this fragment's listener to DeviceManager and shows the progress state.
        if (DeviceManager.isPrinterDiscoveryInProgress()) {
            onRefresh();
        }
    }

    protected void invalidateView() {
        // Skipped when there is no view, since discovery and broadcast callbacks can arrive after
        // the view is destroyed.
        if (getView() == null)
            return;

        reloadPrintersList();

        boolean isInProgress = DeviceManager.isPrinterDiscoveryInProgress();

        mRefreshButton.setEnabled(!isInProgress);
        mSwipeRefreshLayout.setRefreshing(isInProgress);
        mMessageTextView.setText(isInProgress ? R.string.searching_for_printers : R.string.empty_printers);

        // While discovery is running, every refresh passes this listener to startPrintersDiscovery
        // again.
        if (isInProgress) {
            DeviceManager.startPrintersDiscovery(mPrinterDiscoveryHandler);
        }
    }

    @Override
    public void onRefresh() {
        // A swipe goes through the button, so while discovery is in progress and the button is
        // disabled the swipe starts nothing.
        if (mRefreshButton != null && mRefreshButton.isEnabled()) {
            mRefreshButton.performClick();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the spinner animation while paused; resuming recomputes it through invalidateView.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        if (view == null)
            return;

        ViewTreeObserver treeObserver = view.getViewTreeObserver();
        if (!treeObserver.isAlive())
            return;

        // super.onResume already runs invalidateView; this listener runs it again after the next
        // layout pass, removing itself first while the observer is alive so it fires once per
        // resume.
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View layoutView = getView();
                if (layoutView == null)
                    return;

                ViewTreeObserver viewTreeObserver = layoutView.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                }

                invalidateView();
            }
        });
    }

    /**
     * Hides the Done button that SettingsSubPageFragment shows by default.
     */
    public boolean isDoneButtonVisible() { return false; }

    private class PrintersListAdapter extends ArrayAdapter<Printer> {
        PrintersListAdapter(Context context, int id, ArrayList<Printer> list) {
            super(context, id, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reuses the recycled row when one is given and inflates a new row otherwise.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.item_settings_printer, parent, false);
            }

            final Printer item = getItem(position);
            // A null item leaves the row as inflated or recycled, possibly still showing an
            // earlier printer's data.
            if (item == null) {
                return view;
            }

            TextView defaultPrinterIcon = view.findViewById(R.id.defaultPrinterIcon);
            TextView printerTypeIcon = view.findViewById(R.id.printerTypeIcon);
            TextView titleTextView = view.findViewById(R.id.titleTextView);
            TextView locationTextView = view.findViewById(R.id.locationTextView);
            SwitchCompat switchControl = view.findViewById(R.id.switchControl);

            printerTypeIcon.setText(item.getInterfaceType().getIcon());
            titleTextView.setText(item.getNameWithLocation());
            locationTextView.setText(item.getDisplayAddress());
            switchControl.setChecked(item.isEnabled());

            // INVISIBLE rather than GONE keeps the icon's space in the row.
            defaultPrinterIcon.setVisibility(item.isDefaultPrinter() ? View.VISIBLE : View.INVISIBLE);

            return view;
        }
    }
}
