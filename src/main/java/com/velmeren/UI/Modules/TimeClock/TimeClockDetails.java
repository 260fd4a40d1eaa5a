/*
 * Shows the selected employee's header above three tabbed sub-pages: clock in/out, schedule and
 * clock-in history. The header holds the name, clock-in status, phone and avatar. setEmployee
 * pushes the employee to both the header and every sub-page, while change broadcasts for employees
 * or time clock entries only refresh the header. The sub-pages are built in onCreateView and paged
 * by a FragmentStatePagerAdapter on the child FragmentManager, with tab selection driving the
 * pager. When the clock in/out page reports it finished, the event is passed on to this fragment's
 * own listener.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Listeners.SimpleTabSelectedListener;
import com.velmeren.UI.Shared.Controls.ICViewPager;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class TimeClockDetails extends ICFragment implements TimeClockInOutFragment.EventListener {
    private ICViewPager mViewPager;
    private TabLayout mTabLayout;
    private View mMenuButton;

    private ImageTextPlaceholderView mEmployeeIconImageView;
    private TextView mCurrentStatusTextView;
    private TextView mEmployeeNameTextView;
    private TextView mEmployeePhoneTextView;
    private TextView mWelcomeTextView;

    /**
     * Kept in tab order: index 0 is clock in/out, 1 is schedule and 2 is history. The adapter
     * reads pages by position from this list, so its order must match the tabs added in initTabs.
     */
    private List<TimeClockSubPage> mSubPages = new ArrayList<>();

    private DBEmployee mEmployee;

    public List<TimeClockSubPage> getSubPages() {
        return mSubPages;
    }

    /**
     * Narrows the inherited listener to this fragment's EventListener, so whoever sets the
     * listener must implement it.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    /**
     * setEmployee refreshes the header views directly, so it expects onCreateView to have run
     * already. The same employee is then handed to each existing sub-page.
     */
    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;

        invalidateView();

        for (TimeClockSubPage subPage : getSubPages()) {
            subPage.setEmployee(employee);
        }
    }

    public void reloadData() {
        for (TimeClockSubPage subPage : getSubPages()) {
            subPage.reloadData();
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // One receiver handles both the DBEmployee and DBTimeClock change events, and it only
        // refreshes the header. Sub-pages are not reloaded here.
        BroadcastManager.observeBroadcasts(observe, mModuleDataChanged,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBTimeClock.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_time_clock_details, container, false);

        mTabLayout = (TabLayout) result.findViewById(R.id.tab_layout);
        mViewPager = (ICViewPager) result.findViewById(R.id.view_pager);
        mMenuButton = result.findViewById(R.id.time_clock_menu);
        mEmployeeIconImageView = (ImageTextPlaceholderView) result.findViewById(R.id.employee_icon);
        mCurrentStatusTextView = (TextView) result.findViewById(R.id.clock_in_status);
        mEmployeeNameTextView = (TextView) result.findViewById(R.id.employee_name_text_view);
        mEmployeePhoneTextView = (TextView) result.findViewById(R.id.employee_phone);
        mWelcomeTextView = (TextView) result.findViewById(R.id.welcome_text);

        // The menu does nothing while no employee is selected. A y offset of minus the button
        // height moves the drop-down up so its top lines up with the button's top instead of
        // opening below it.
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getEmployee() == null) return;
                EmployeeMenuPopUpWindow popUpWindow = new EmployeeMenuPopUpWindow(getActivity(), getEmployee(), getChildFragmentManager());
                popUpWindow.showAsDropDown(mMenuButton, 0, -mMenuButton.getHeight());
            }
        });

        // The header is filled before the sub-pages exist, from whatever employee was set earlier.
        // A null employee shows the welcome text.
        invalidateView();

        setUpSupPages();
        initTabs();

        return result;
    }

    private void setUpSupPages() {
        // Clearing first means a recreated view gets fresh sub-page instances instead of new ones
        // appended after the old ones.
        getSubPages().clear();
        DBEmployee employee = getEmployee();
        TimeClockInOutFragment historyFragment = new TimeClockInOutFragment();
        historyFragment.setEmployee(employee);
        // Only the clock in/out page reports back, so only it gets this fragment as its listener.
        historyFragment.setListener(this);
        getSubPages().add(historyFragment);

        TimeClockScheduleFragment scheduleFragment = new TimeClockScheduleFragment();
        scheduleFragment.setEmployee(employee);
        getSubPages().add(scheduleFragment);

        TimeClockHistoryFragment clockInHistoryFragment = new TimeClockHistoryFragment();
        clockInHistoryFragment.setEmployee(employee);
        getSubPages().add(clockInHistoryFragment);
    }

    private void initTabs() {
        setupTab(R.string.ic_timer, R.string.clock_in_out);
        setupTab(R.string.ic_today, R.string.schedule);
        setupTab(R.string.ic_history, R.string.clock_in_history);

        // The tab position is used directly as the pager index. This holds because the tabs are
        // added in the same order as the sub-pages.
        mTabLayout.addOnTabSelectedListener(new SimpleTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }
        });

        mViewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return getSubPages().get(position).getFragment();
            }

            @Override
            public int getCount() {
                return getSubPages().size();
            }
        });
    }

    private void setupTab(int iconResId, int labelResId) {
        TabLayout.Tab tab = mTabLayout.newTab();
        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.tab_customer_details, null);
        tab.setCustomView(tabView);

        MaterialGlyphView iconTextView = (MaterialGlyphView) tabView.findViewById(R.id.tab_icon);
        TextView nameTextView = (TextView) tabView.findViewById(R.id.tab_name);

        // The icon string resource is set as text on the glyph view, while the label is resolved
        // through LocalizationManager.
        iconTextView.setText(iconResId);
        nameTextView.setText(LocalizationManager.getString(labelResId));

        mTabLayout.addTab(tab);
    }

    private BroadcastReceiver mModuleDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    private void invalidateView() {
        DBEmployee employee = getEmployee();
        boolean hasEmployee = employee != null;
        // With no employee, the name and status are set to null and the status color falls back to
        // the accent color. A clocked-in employee gets the complete color.
        boolean isClockedIn = hasEmployee && employee.isClockedIn();

        String currentEmployeeName = hasEmployee ? employee.fullName : null;
        String statusText = hasEmployee ? employee.getTimeClockStatus().getTitle() : null;
        int statusColor = isClockedIn ? R.color.order_status_complete : R.color.ic_theme_accent_color;

        mEmployeeNameTextView.setText(currentEmployeeName);
        mCurrentStatusTextView.setText(statusText);
        mCurrentStatusTextView.setTextColor(getResources().getColor(statusColor));

        // The phone view is only touched when there is an employee, so with none it keeps its last
        // text and visibility. A cell phone is preferred: an empty cellPhone falls back to phone,
        // and if both are empty the view is hidden.
        if(hasEmployee) {
            String phoneNumber = TextUtils.isEmpty(employee.cellPhone) ? employee.phone : employee.cellPhone;
            boolean hasPhone = !TextUtils.isEmpty(phoneNumber);
            if(hasPhone) mEmployeePhoneTextView.setText(LocalizationManager.formatPhoneNumber(phoneNumber));
            mEmployeePhoneTextView.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        }

        mWelcomeTextView.setVisibility(hasEmployee ? View.GONE : View.VISIBLE);

        loadEmployeeAvatar(employee);
    }

    private void loadEmployeeAvatar(DBEmployee employee)
    {
        // The image is cleared first so a previous employee's avatar never stays shown when the
        // new employee is null or has no imageUrl. For a non-null employee, the initials are set
        // as placeholder text.
        mEmployeeIconImageView.getImageView().setImageUrl(null, null);

        if(employee == null) return;

        if (employee.imageUrl != null) {
            mEmployeeIconImageView.getImageView().setImageUrl(employee.imageUrl, ImageLoadingManager.getImageLoader());
        }

        mEmployeeIconImageView.setPlaceholderText(employee.getInitials());
    }

    public interface EventListener extends ICFragment.EventListener {
        void onClockInOutFinished();
    }

    @Override
    public void onClockInOutFinished() {
        // Forwarded only when a listener is set, otherwise dropped.
        if(getListener() == null) return;
        getListener().onClockInOutFinished();
    }
}
