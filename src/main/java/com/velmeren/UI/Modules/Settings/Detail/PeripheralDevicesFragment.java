/*
 * A settings page that lists the available peripheral-device sub-pages and, when one is tapped,
 * asks the listener to open its fragment. The adapter and the click handler each call
 * getAvailableSubPages separately, so a tapped position maps to the right sub-page only if both
 * calls return the same order. mSelectedItemPosition makes a second tap on the same row do
 * nothing, and onResume redraws the rows.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;

import java.util.List;

public class PeripheralDevicesFragment extends SettingsSubPageFragment {
    private ListView mListView;
    /**
     * The value -1 means no row is chosen yet. Once set, it is not cleared anywhere in this class.
     */
    private int mSelectedItemPosition = -1;

    @Override
    public SettingsSubPageFragment.EventListener getListener() {
        // Narrows the base listener to the EventListener type that onSettingsSubPageSelected is
        // called on.
        return (SettingsSubPageFragment.EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_peripheral_devices, container, false);

        mListView = (ListView) v.findViewById(R.id.listView);
        mListView.setOnItemClickListener(mOnItemClickListener);

        List<PeripheralDevicesSettingsSubPage> subPages = PeripheralDevicesSettingsSubPage.getAvailableSubPages();
        PeripheralDevicesSettingsListAdapter listAdapter = new PeripheralDevicesSettingsListAdapter(
                getActivity(),
                R.layout.item_settings_master,
                subPages
        );
        mListView.setAdapter(listAdapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards the case where onResume runs while the list has not been created.
        if (mListView != null) {
            ((ArrayAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (getListener() == null || mSelectedItemPosition == position) {
                return;
            }
            mSelectedItemPosition = position;

            // The position is used as an index into a fresh list, not into the adapter's copy.
            PeripheralDevicesSettingsSubPage subPage = PeripheralDevicesSettingsSubPage.getAvailableSubPages().get(position);
            // The sub-page's fragment class and title are passed on, with null as the final
            // argument.
            getListener().onSettingsSubPageSelected(
                    SettingsSubPageType.PeripheralDevices,
                    subPage.getFragmentClass(),
                    subPage.title,
                    null);
        }
    };

    private class PeripheralDevicesSettingsListAdapter extends ArrayAdapter<PeripheralDevicesSettingsSubPage> {
        PeripheralDevicesSettingsListAdapter(Context context, int resource, List<PeripheralDevicesSettingsSubPage> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view passed back for reuse is filled in again instead of being inflated.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.item_settings_master, parent, false);
            }

            PeripheralDevicesSettingsSubPage subPage = getItem(position);
            // A null item returns the row unchanged, so a reused view keeps its earlier icon and
            // title.
            if (subPage == null) {
                return convertView;
            }

            TextView iconView = (TextView) convertView.findViewById(R.id.iconGlyphView);
            TextView titleView = (TextView) convertView.findViewById(R.id.titleTextView);

            // The icon is set as text in a TextView, so it is a glyph, not an image.
            iconView.setText(subPage.icon);
            titleView.setText(subPage.title);

            return convertView;
        }

    }
}
