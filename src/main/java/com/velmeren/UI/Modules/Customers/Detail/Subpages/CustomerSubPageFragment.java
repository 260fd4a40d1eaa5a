/*
 * Holds the customer for one customer detail sub-page and calls requestRemoteDataIfNeeded each
 * time setUserVisibleHint reports the page as visible. Subclasses override that hook, which does
 * nothing here.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class CustomerSubPageFragment extends ICFragment {
    private DBCustomer mCustomer;

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    public void setCustomer(DBCustomer customer) {
        this.mCustomer = customer;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            requestRemoteDataIfNeeded();
        }
    }

    protected void requestRemoteDataIfNeeded() {}
}
