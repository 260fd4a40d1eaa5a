/*
 * Contract for time clock sub-pages: they receive the selected employee, reload its data and
 * expose their fragment.
 */
package com.velmeren.UI.Modules.TimeClock;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public interface TimeClockSubPage {
    void setEmployee(DBEmployee employee);

    void reloadData();

    ICFragment getFragment();
}
