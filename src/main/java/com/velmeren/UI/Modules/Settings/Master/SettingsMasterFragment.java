/*
 * Master pane of the settings screen: a company card above a list with one row per
 * SettingsSubPageType value, in enum order. A row tap reports the chosen sub-page to the
 * EventListener. On tablets the tapped row stays checked and its position is remembered so
 * re-tapping it is ignored, and the Features page is selected as soon as the view is created; on
 * phones the check is cleared so any row can be tapped again. A broadcast on company data changes
 * refills the card.
 */
package com.velmeren.UI.Modules.Settings.Master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Arrays;
import java.util.List;

public class SettingsMasterFragment extends ICFragment {

    private ListView mListView;
    private CompanyInfoView mCompanyInfoView;

    /**
     * Position of the sub-page last reported on a tablet; INVALID_POSITION means none, and on
     * phones it never changes.
     */
    private int mSelectedItemPosition = ListView.INVALID_POSITION;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_master, container, false);

        mListView = (ListView) view.findViewById(R.id.listView);
        mCompanyInfoView = (CompanyInfoView) view.findViewById(R.id.company_info_view);
        mCompanyInfoView.setCompany(DBCompany.currentCompany());

        mListView.setOnItemClickListener(mOnItemClickListener);
        // Rows come straight from values(), so a list position equals the enum ordinal; the click
        // listener relies on this to map a position back to a type.
        List<SettingsSubPageType> data = Arrays.asList(SettingsSubPageType.values());
        SettingsListAdapter adapter = new SettingsListAdapter(getActivity(), R.layout.item_settings_master, data);
        mListView.setAdapter(adapter);

        if(ICDevice.isTablet()) {
            selectInitialSubpage();
        }

        return view;
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);

        // Subscribes or unsubscribes the company-change receiver together with the base class
        // broadcasts, using the data-changed event name derived from DBCompany.
        BroadcastManager.observeBroadcast(enable, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
    }

    public BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCompanyInfoView.setCompany(DBCompany.currentCompany());
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Ignores the tap when no listener is attached, or when the row is already the
            // remembered selection.
            if(getListener() != null && mSelectedItemPosition != position) {
                SettingsSubPageType subPageType = SettingsSubPageType.values()[position];
                getListener().onSettingsSelected(subPageType);

                // On a phone the position is not stored, so mSelectedItemPosition stays
                // INVALID_POSITION and the same row can open its page again.
                if(!ICDevice.isTablet()) {
                    mListView.setItemChecked(position, false);
                } else {
                    mSelectedItemPosition = position;
                }
            }
        }
    };

    /**
     * Checks the Features row and then simulates a tap on it with null views, which the listener
     * never reads. Because the listener is called directly, the position is stored only if
     * getListener() is non-null at this point.
     */
    private void selectInitialSubpage() {
        SettingsSubPageType subPageType = SettingsSubPageType.Features;
        int position = Arrays.asList(SettingsSubPageType.values()).indexOf(subPageType);

        mListView.setItemChecked(position, true);
        mOnItemClickListener.onItemClick(null, null, position, 0);
    }

    private class SettingsListAdapter extends ArrayAdapter<SettingsSubPageType> {
        public SettingsListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public SettingsListAdapter(Context context, int resourceId, List<SettingsSubPageType> objects) {
            super(context, resourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Assign the view we are converting to a local variable
            View view = convertView;

            // Check if an existing view is being reused, otherwise inflate the view
            if (view == null) {
                // Inflates with the fragment's activity rather than the adapter context, using the
                // parent only for layout parameters.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_settings_master, parent, false);
            }

            SettingsSubPageType subPage = getItem(position);
            TextView iconView = (TextView) view.findViewById(R.id.iconGlyphView);
            TextView titleView = (TextView) view.findViewById(R.id.titleTextView);

            iconView.setText(subPage.icon);
            titleView.setText(subPage.title);

            return view;
        }
    }

    public interface EventListener extends ICFragment.EventListener {
        void onSettingsSelected(SettingsSubPageType settingsSubPageType);
    }
}
