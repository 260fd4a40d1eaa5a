/*
 * Lets the user pick an employee for a table from the union of scheduled service providers and
 * clocked-in employees, merged through a HashSet so an employee in both lists appears once, as
 * DBEmployee equality decides. The list is built once in onCreateView and shows an empty message
 * when it has no entries. The table's name can be set before or after the view exists.
 * Close-button taps and row taps go to the registered EventListener, if there is one.
 */
package com.velmeren.UI.Modules.HostView.SelectServer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServersListFragment extends ICFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onClose();
        void onServerSelected(DBEmployee server);
    }

    /**
     * May be null, in which case the name label is cleared.
     */
    private DBRestaurantObject mTable;

    private TextView mTableNameTextView;
    private View mCloseButton;
    private View mEmptyMessageView;
    private ListView mServersListView;

    /**
     * Safe to call before the view exists: invalidateView then returns early, and onViewCreated
     * applies the stored table later.
     */
    public void setTable(DBRestaurantObject table) {
        mTable = table;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_servers_list, container, false);

        mTableNameTextView = view.findViewById(R.id.table_name);
        mCloseButton = view.findViewById(R.id.close_button);
        mServersListView = view.findViewById(R.id.servers_list);
        mEmptyMessageView = view.findViewById(R.id.empty_message_view);

        // The list order follows HashSet iteration, not the order of either source list.
        Set<DBEmployee> employeeSet = new HashSet<>();
        employeeSet.addAll(DBEmployee.getScheduledServiceProviders());
        employeeSet.addAll(DBEmployee.getClockedInEmployees());
        // This is the same list the adapter shows, so a clicked row position indexes it directly.
        final List<DBEmployee> employees = new ArrayList<>(employeeSet);

        // Computed once here and not refreshed when employees clock in or out later.
        mEmptyMessageView.setVisibility(employees.isEmpty() ? View.VISIBLE : View.GONE);

        ArrayAdapter<DBEmployee> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_table_server, employees);
        mServersListView.setAdapter(adapter);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onClose();
                }
            }
        });

        mServersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getListener() != null) {
                    getListener().onServerSelected(employees.get(position));
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies a table that was set before the view existed.
        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        mTableNameTextView.setText(mTable == null ? null : mTable.name);
    }

    /**
     * The cast fails with ClassCastException if the registered listener is non-null but does not
     * implement this EventListener.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ServersListFragment.EventListener getListener() {
        return (EventListener) super.getListener();
    }
}
