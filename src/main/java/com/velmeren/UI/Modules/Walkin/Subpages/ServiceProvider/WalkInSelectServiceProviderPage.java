/*
 * Hosts the selection fragment inside a navigation stack and relays its events to the walk-in
 * flow's listener. createView builds a fresh fragment with the current customers and makes this
 * page its listener; cancel is forwarded with the page itself, selection with the check-in list
 * unchanged.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.ServiceProvider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Walkin.WalkInBasePageFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class WalkInSelectServiceProviderPage extends WalkInBasePageFragment implements WalkInSelectServiceProviderFragment.EventListener {
    public interface EventListener extends WalkInBasePageFragment.EventListener {
        void onServiceProvidersSelected(List<DBWalkInCustomer> checkIns);
    }

    private List<DBCustomer> mCustomers;
    public List<DBCustomer> getCustomers() {
        return mCustomers;
    }
    /**
     * Customers reach the child fragment only in createView, so a call after the view is built
     * does not change the shown rows.
     */
    public void setCustomers(List<DBCustomer> customers) {
        mCustomers = customers;
        invalidateView();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_walk_in_service_provider_page, container, false);

        WalkInSelectServiceProviderFragment fragment = new WalkInSelectServiceProviderFragment();
        fragment.setCustomers(getCustomers());
        fragment.setListener(this);

        NavigationFragment navigationFragment = new NavigationFragment();
        navigationFragment.pushFragmentAnimated(fragment, false);

        // Replaces whatever fragment was in the container, so each createView starts a new stack.
        getChildFragmentManager().beginTransaction().replace(R.id.serviceProvidersListLayout, navigationFragment).commit();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    private void invalidateView(){
        if(getView()==null){
            return;
        }
    }

    @Override
    public void onCancelButtonPressed() {
        if(getListener()!=null){
            getListener().onCancelButtonPressed(this);
        }
    }

    @Override
    public void onServiceProvidersSelected(List<DBWalkInCustomer> checkIns) {
        if(getListener()!=null){
            getListener().onServiceProvidersSelected(checkIns);
        }
    }
}
