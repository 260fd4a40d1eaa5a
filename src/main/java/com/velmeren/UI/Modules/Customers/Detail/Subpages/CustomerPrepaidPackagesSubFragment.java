/*
 * Embeds a prepaid-packages list as a child fragment of a customer sub-page and turns a chosen
 * package item into a broadcast that activates the register module. The child is created with the
 * host and gets the customer whenever the host does. It is attached in onViewCreated, after this
 * host becomes its listener and its navigation item is hidden. Refresh requests triggered by
 * visibility are passed straight to it.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.PrepaidPackages.CustomerPrepaidPackagesFragment;

public class CustomerPrepaidPackagesSubFragment extends CustomerSubPageFragment implements CustomerPrepaidPackagesFragment.EventListener {
    /**
     * Created together with the host rather than in onViewCreated, so setCustomer can forward the
     * customer even before any view exists.
     */
    final CustomerPrepaidPackagesFragment mPrepaidPackagesFragment = new CustomerPrepaidPackagesFragment();

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        mPrepaidPackagesFragment.setCustomer(customer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_sub_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPrepaidPackagesFragment.setListener(this);
        mPrepaidPackagesFragment.getNavigationItem().setVisible(false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mPrepaidPackagesFragment)
                .commit();
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        mPrepaidPackagesFragment.requestRemoteDataIfNeeded();
    }


    // CustomerPrepaidPackagesFragment.EventListener

    @Override
    public void onPrepaidPackageItemSelected(DBOrderPackageItem item) {
        // The item and the current customer travel under the keys "orderPackageItem" and
        // "orderPackageItemCustomer". The receiver of the broadcast reads them by those keys, so
        // renaming either key breaks the handoff.
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("orderPackageItem", item)
                .putUserInfo("orderPackageItemCustomer", getCustomer())
                .broadcast();
    }
}
