/*
 * Discovers nearby unpaired Bluetooth devices and lists them for selection. startDiscovery checks
 * the default adapter, starts a scan and registers a broadcast receiver whose found and
 * name-change events fill a shared device list, which a list adapter renders as name and address.
 * A small state machine drives the status text and progress bar: idle, searching, or error, where
 * the error case shows a recorded string resource. A tap on a row passes that device to the
 * listener, and onPause or observeBroadcasts(false) unregisters the receiver and cancels the scan.
 */
package com.velmeren.UI.Shared.Components.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for Bluetooth device discovery
 *
 */

public class BluetoothDevicesFragment extends ICFragment {

    /**
     * Implemented by the host to receive the device the user tapped.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    /**
     * Only the receiver adds entries, and it adds only BluetoothDevice objects, so the click
     * handler and adapter can cast entries back. List positions double as item ids.
     */
    private List<Object> mDeviceList = new ArrayList<>();
    private BluetoothAdapter mBtAdapter;
    private BluetoothDevicesFragment.EventListener mListener;
    private State mState = State.DEFAULT;
    private TextView mStatusTextView;

    SwitchFormItem mBluetoothFormItem;

    ProgressBar mProgressBar;

    private ListView mListView;

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        // Repeated states are ignored. A change requested while there is no view is dropped
        // without updating mState.
        if (state == mState)
            return;

        View view = getView();

        if (view == null)
            return;

        mState = state;

        boolean isSwitchOn = mState != State.DEFAULT;
        boolean inProgress = mState == State.SEARCH;
        boolean hasError = mState == State.ERROR;

        // The switch form item is hidden in every state.
        mBluetoothFormItem.setVisibility(View.GONE);
        // In ERROR the text is the last recorded error resource, so callers must call setLastError
        // before setState. In other states it shows the discovery hint.
        mStatusTextView.setText(hasError ? getLastErrorResId() : R.string.bluetooth_discovery_hint);

        mProgressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    public BluetoothDevicesFragment() {
        super();
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Out-of-range positions are logged and ignored rather than used to index the list.
            if (position < 0 || position >= mDeviceList.size()) {

                LogManager.log("Wrong bluetooth device position (%d)", position);

                return;
            }

            BluetoothDevice device = (BluetoothDevice) mDeviceList.get(position);

            BluetoothDevicesFragment.EventListener listener = getListener();
            if (listener != null)
                listener.onDeviceSelected(device);
        }
    };

    private void invalidateView() {
        // The receiver and lifecycle methods can call this before onCreateView has bound the list.
        if (mListView == null)
            return;

        mListView.invalidateViews();
    }

    @Override
    public BluetoothDevicesFragment.EventListener getListener() {
        return mListener;
    }

    public void setListener(BluetoothDevicesFragment.EventListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_devices, container, false);

        // Bind the views
        mBluetoothFormItem = (SwitchFormItem) view.findViewById(R.id.bluetoothFormItem);
        mListView = (ListView) view.findViewById(R.id.listView);
        mStatusTextView = (TextView) view.findViewById(R.id.statusTextView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mListView.setAdapter(new TaskAdapter());
        mListView.setOnItemClickListener(mItemClickListener);

        return view;
    }

    @Override
    protected void observeBroadcasts(boolean toStart) {
        // true starts a fresh discovery; false stops it and unregisters the receiver.
        if (toStart) {
            startDiscovery();
        } else {
            stopDiscovery();
        }
    }

    public void startDiscovery() {
        // Stopping first unregisters any earlier receiver and cancels a running scan, so repeated
        // calls such as refresh never register the receiver twice.
        stopDiscovery();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or switched-off adapter ends in ERROR, with no scan started and no receiver
        // registered.
        if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
            setLastError(R.string.bluetooth_absent_or_disabled);
            setState(State.ERROR);
            return;
        }

        // A scan already in progress is cancelled before a new one starts, and a failed cancel is
        // reported as an error.
        if (mBtAdapter.isDiscovering()) {
            if (!mBtAdapter.cancelDiscovery()) {
                setLastError(R.string.bluetooth_failed_to_cancel_discovery);
                setState(State.ERROR);
                return;
            }
        }

        if (!mBtAdapter.startDiscovery()) {
            setLastError(R.string.bluetooth_failed_to_start_discovery);
            setState(State.ERROR);
            return;
        }

        // The receiver is registered only after the scan has started.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        getActivity().registerReceiver(mBtReceiver, filter);

        // Results from a previous scan are cleared before entering SEARCH and redrawing the empty
        // list.
        mDeviceList.clear();
        setState(State.SEARCH);
        invalidateView();
    }

    private int mLastErrorResId;

    public int getLastErrorResId() {
        return mLastErrorResId;
    }

    private void setLastError(int value) {
        mLastErrorResId = value;
    }

    private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Scan completion returns to DEFAULT, which hides the progress bar and restores
                // the hint.
                setState(State.DEFAULT);
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action) || BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Already-paired devices are left out of the list.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                    return;

                // BluetoothDevice equality compares addresses, so a name-change event for a listed
                // device does not add it twice, and the redraw below shows the new name.
                if (!mDeviceList.contains(device))
                    mDeviceList.add(device);

                invalidateView();
            }
        }
    };

    private void stopDiscovery() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That exception is swallowed, so this method can run at any time,
            // including before the first scan.
            getActivity().unregisterReceiver(mBtReceiver);

        } catch (IllegalArgumentException e) {
        }

        // mBtAdapter stays null until startDiscovery has run, so there is nothing to cancel.
        if (mBtAdapter == null)
            return;

        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        invalidateView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen stops both the scan and the broadcast updates.
        stopDiscovery();
    }

    private class TaskAdapter extends BaseAdapter {
        TaskAdapter() {
        }

        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return (BluetoothDevice) mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // Recycled rows keep the ViewHolder stored in their tag, while new rows are inflated
            // with one attached.
            if (contentView == null) {
                contentView = inflateViews(parent);
            }

            BluetoothDevice device = getItem(position);

            if (device != null) {
                ViewHolder holder = (ViewHolder) contentView.getTag();

                String name = device.getName();
                // A null or empty name falls back to a placeholder label, and the second line
                // shows the hardware address.
                holder.nameTextView.setText(TextUtils.isEmpty(name) ? "<bluetooth device>" : name);
                holder.macTextView.setText(device.getAddress());
            }

            return contentView;
        }

        private View inflateViews(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth_device, parent, false);
            view.setTag(new ViewHolder(view));

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Caches the two row text views so that rebinding a recycled row skips findViewById.
         */
        private class ViewHolder {
            final TextView nameTextView;
            final TextView macTextView;

            private ViewHolder(View view) {
                nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                macTextView = (TextView) view.findViewById(R.id.macTextView);
            }
        }
    }

    /**
     * DEFAULT is idle, and SEARCH means discovery is running. ERROR means the adapter was unusable
     * or a cancel or start failed, and the status then shows mLastErrorResId.
     */
    private enum State {
        DEFAULT,
        SEARCH,
        ERROR,
    }
}
