/*
 * Hosts the time clock module as a master/detail pair: the employee list sits in one navigation
 * stack and the employee details in another, each in its own container. Picking an employee in the
 * list hands it to the details. On non-tablet devices, picking also shows the detail container and
 * installs a back button that hides it again. Other pages can preselect an employee through
 * processInfoForPage. Clock in/out completion and module activation reload the list or details.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Map;

public class TimeClockFragment extends ModuleDetailFragment implements CustomerListFragment.EventListener, TimeClockDetails.EventListener {
    /**
     * The value stored under this key in the info map is cast to DBEmployee.
     */
    public static final String EMPLOYEE_TO_SELECT_KEY = "EMPLOYEE_TO_SELECT_KEY";

    private final NavigationFragment mMasterNavigation = new NavigationFragment();
    private final NavigationFragment mDetailNavigation = new NavigationFragment();

    private final TimeClockDetails mClockDetails = new TimeClockDetails();

    private final TimeClockEmployeesFragment mEmployeesFragment = new TimeClockEmployeesFragment();

    private View mDetailContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An already inflated view is returned as is, so the navigation stacks and fragment
        // transactions below run only once per instance.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_time_clock, container, false);

        mDetailContainer = view.findViewById(R.id.time_clock_detail_container);

        mEmployeesFragment.setListener(this);
        mEmployeesFragment.getNavigationItem().setTitle(R.string.employees);
        Bundle args = new Bundle();
        // The arguments tell the list to inflate its rows with the time clock employee layout.
        args.putInt("ITEM_LAYOUT_ID_KEY", R.layout.item_time_clock_employee);
        mEmployeesFragment.setArguments(args);

        mClockDetails.setListener(this);
        mClockDetails.getNavigationItem().setVisible(false);

        mMasterNavigation.pushFragmentAnimated(mEmployeesFragment, false);
        mDetailNavigation.pushFragmentAnimated(mClockDetails, false);

        getFragmentManager().beginTransaction().replace(R.id.time_clock_master_container, mMasterNavigation).commit();
        getFragmentManager().beginTransaction().replace(R.id.time_clock_detail_container, mDetailNavigation).commit();

        return view;
    }

    @Override
    public void processInfoForPage(Map<String, Object> info) {
        // Ignored when the key is absent or before the view exists.
        if (!info.containsKey(EMPLOYEE_TO_SELECT_KEY) ||
                (getView() == null)) {
            return;
        }

        DBEmployee employeeToSelect = (DBEmployee) info.get(EMPLOYEE_TO_SELECT_KEY);
        mEmployeesFragment.selectCustomer(employeeToSelect);
        mClockDetails.setEmployee(employeeToSelect);
    }

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment sender, DBCustomer selectedCustomer) {
        // On phones, the detail container is shown over the list and the list's selection is
        // cleared, but the details still receive the employee below. A null selection on a phone
        // returns early and leaves the details unchanged. On a tablet, null clears the details.
        if (!ICDevice.isTablet()) {
            if (selectedCustomer == null) return;

            mDetailContainer.setVisibility(View.VISIBLE);

            final RootActivity rootActivity = (RootActivity) getActivity();
            final Module.Type timeClockModuleType =
                    Module.getTypeForCompany(Module.Type.TIME_CLOCK);

            rootActivity.setUpBackButton(timeClockModuleType, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back handler removes itself and hides the details again.
                    rootActivity.setUpBackButton(timeClockModuleType, null);
                    mDetailContainer.setVisibility(View.GONE);
                }
            });

            sender.selectCustomer(null);
        }

        mClockDetails.setEmployee((DBEmployee) selectedCustomer);
    }

    @Override
    public void onClockInOutFinished() {
        View view = getView();
        if(view == null) return;
        // Posting defers the work until the current clock in/out callback has returned. Then the
        // search text is cleared and the details are reloaded.
        view.post(new Runnable() {
            @Override
            public void run() {
                mEmployeesFragment.getSearchTextView().setText(null);
                mClockDetails.reloadData();
            }
        });
    }

    @Override
    public void onActivated() {
        super.onActivated();

        // Skipped while the list fragment is not attached to an activity, for example before the
        // first onCreateView.
        if(mEmployeesFragment.getActivity() != null) {
            mEmployeesFragment.reloadData();
            mClockDetails.reloadData();
        }
    }
}
