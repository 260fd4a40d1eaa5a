/*
 * Lists the kitchen display devices connected to the server and controls the server itself. The
 * page shows the server IP, its running status, a start/stop button and two shared toggles that
 * are stored the moment they change. The device list is backed by mConnectedDevices, which is
 * taken from the server when the fragment is built and refreshed by reloadData, triggered by the
 * navigation refresh button or after stopping the server. Tapping a row opens
 * KitchenDeviceSettingsFragment for that device. The server's start and stop broadcasts refresh
 * the button and status text.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.util.List;

public class KitchenDevicesFragment extends BaseDeviceSettingsSubPage {

    private ListView mListView;
    private TextViewFormItem mServerIpAddressItem;
    private SwitchFormItem mItemsGroupingItem;
    private SwitchFormItem mLiveUpdatesEnabledItem;
    private Button mControlServerButton;
    private TextViewFormItem mServerStatusItem;
    private TextView mConnectedDevicesTitle;

    /**
     * A snapshot taken when the fragment instance is built. Row positions in the click listener
     * index into this list, so it must stay in the adapter's order.
     */
    private List<DBKitchenDisplayDevice> mConnectedDevices =
            KitchenDisplayServer.getInstance().getConnectedDevices();

    /**
     * Narrows the base listener type. This throws ClassCastException if the listener attached is
     * of another type.
     */
    @Override
    public SettingsSubPageFragment.EventListener getListener() {
        return (SettingsSubPageFragment.EventListener) super.getListener();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            hideKeyboard();

            // The tapped position maps directly to mConnectedDevices.
            DBKitchenDisplayDevice device = mConnectedDevices.get(position);
            // The page title depends on the business type: food businesses get
            // kitchen_device_settings, and all others get the retail string. The device is passed
            // along as the new page's payload.
            getListener().onSettingsSubPageSelected(
                    SettingsSubPageType.PeripheralDevices,
                    KitchenDeviceSettingsFragment.class,
                    DBCompany.getCurrentBusinessType().isFoodBusiness() ? R.string.kitchen_device_settings : R.string.kitchen_device_settings_retail,
                    device);
        }
    };

    /**
     * Only refreshes the button and status text; the device list stays as it was.
     */
    private BroadcastReceiver mKitchenDisplayServerDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    private BroadcastReceiver mKitchenDisplayServerDidStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // The same flag registers or removes both receivers, alongside whatever the base class
        // observes.
        BroadcastManager.observeBroadcast(observe, KitchenDisplayServer.KITCHEN_DISPLAY_SERVER_DID_START, mKitchenDisplayServerDidStartReceiver);
        BroadcastManager.observeBroadcast(observe, KitchenDisplayServer.KITCHEN_DISPLAY_SERVER_DID_STOP, mKitchenDisplayServerDidStopReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_kitchen_devices, container, false);
        mListView = view.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mServerIpAddressItem = view.findViewById(R.id.server_ip_address);
        mItemsGroupingItem = view.findViewById(R.id.items_grouping_form_item);
        mLiveUpdatesEnabledItem = view.findViewById(R.id.enable_live_updates_form_item);
        mControlServerButton = view.findViewById(R.id.control_server_button);
        mServerStatusItem = view.findViewById(R.id.server_status);
        mConnectedDevicesTitle = view.findViewById(R.id.connected_devices_text_view);

        // The IP address is read once, when the view is created, and is not updated afterwards.
        mServerIpAddressItem.setValue(NetworkHelper.getIPAddress(true));
        // Both toggles show shared DBKitchenDisplay settings. Changes are written in
        // onFormItemValueChanged, not on save.
        mItemsGroupingItem.setValue(DBKitchenDisplay.isItemGroupingEnabled());
        mLiveUpdatesEnabledItem.setValue(DBKitchenDisplay.isLiveStreamingEnabled());

        mControlServerButton.setOnClickListener(onControlServerButtonClickListener);

        // The adapter starts from the snapshot taken at construction. reloadData refills it later.
        DevicesListAdapter adapter = new DevicesListAdapter(getActivity(), R.layout.item_settings_kitchen_device, mConnectedDevices);
        mListView.setAdapter(adapter);

        // A refresh button in the navigation bar reloads the connected devices on demand.
        MaterialGlyphButton refreshButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_refreshbutton_style);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadData();
            }
        });
        getNavigationItem().setRightButton(refreshButton);

        return view;
    }

    @Override
    protected void invalidateView() {
        // Base refresh first; then the button title, status text and list title follow the
        // server's current state.
        super.invalidateView();

        boolean isServerRunning = KitchenDisplayServer.getInstance().isRunning();
        int buttonTitleResId = isServerRunning ?
                R.string.customer_display_stop_server : R.string.customer_display_start_server;
        int statusResId = isServerRunning ?
                R.string.customer_display_server_running : R.string.customer_display_server_stopped;

        mControlServerButton.setText(buttonTitleResId);
        mServerStatusItem.setValue(LocalizationManager.getString(statusResId));
        // The "connected devices" title is hidden while the list is empty.
        mConnectedDevicesTitle.setVisibility(mConnectedDevices.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void reloadData() {
        // Duplicates are removed, so a device the server reports twice shows as one row.
        mConnectedDevices = ListHelper.distinct(KitchenDisplayServer.getInstance().getConnectedDevices());
        // Relies on the adapter set in onCreateView; the list is cleared and refilled in place.
        ArrayAdapter<DBKitchenDisplayDevice> adapter = (ArrayAdapter<DBKitchenDisplayDevice>) mListView.getAdapter();
        adapter.clear();
        adapter.addAll(mConnectedDevices);
        adapter.notifyDataSetChanged();
        invalidateView();
    }

    private View.OnClickListener onControlServerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KitchenDisplayServer server = KitchenDisplayServer.getInstance();
            // Stopping reloads the list at once. Starting only triggers the start broadcast, which
            // refreshes the status, and the list waits for the refresh button.
            if (server.isRunning()) {
                server.stop();
                reloadData();
            } else {
                server.start();
            }
        }
    };

    @Override
    public void onFormItemValueChanged(FormItem sender, Object value) {
        super.onFormItemValueChanged(sender, value);

        if (sender == mItemsGroupingItem) {
            // The value is cast to Boolean and stored immediately, without any save step.
            DBKitchenDisplay.setItemGroupingEnabled((Boolean) value);
        }

        if (sender == mLiveUpdatesEnabledItem) {
            DBKitchenDisplay.setLiveStreamingEnabled((Boolean) value);
        }
    }

    @Override
    public boolean isDoneButtonVisible() {
        // The page has no done button; its two toggles are stored as soon as they change.
        return false;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    /**
     * Draws each connected device as a title and a switch showing its enabled state.
     */
    private class DevicesListAdapter extends ArrayAdapter<DBKitchenDisplayDevice> {

        DevicesListAdapter(Context context, int resource, List<DBKitchenDisplayDevice> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one and inflates a new row otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_settings_kitchen_device, parent, false);
            }

            DBKitchenDisplayDevice device = getItem(position);
            // A null item returns the row as it is, without setting its title or switch.
            if (device == null) {
                return convertView;
            }

            TextView title = convertView.findViewById(R.id.title_text_view);
            SwitchCompat switchControl = convertView.findViewById(R.id.switch_control);

            // The switch only displays the enabled flag. No change listener is attached to it
            // here.
            title.setText(device.getExtendedName());
            switchControl.setChecked(device.enabled);

            return convertView;
        }
    }
}
