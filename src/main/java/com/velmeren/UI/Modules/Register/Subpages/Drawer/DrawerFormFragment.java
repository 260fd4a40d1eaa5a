/*
 * Base for the drawer open and close forms, holding the cash total and JSON denomination breakdown
 * pushed in from the denomination list. Subclasses implement reloadData.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import com.velmeren.UI.Shared.Forms.FormFragment;

/**
 * Abstract fragment that used to collect drawer open and close operation data.
 */
public abstract class DrawerFormFragment extends FormFragment {

    /**
     * These start at 0.0 and an empty string until the denomination list reports values.
     */
    private Double mTotalInDrawer = 0.0;
    private String mDrawerDenominations = "";

    public Double getTotalInDrawer() {
        return mTotalInDrawer;
    }

    public void setTotalInDrawer(Double totalInDrawer) {
        mTotalInDrawer = totalInDrawer;
    }

    public String getDrawerDenominations() {
        return mDrawerDenominations;
    }

    public void setDrawerDenominations(String drawerDenominations) {
        mDrawerDenominations = drawerDenominations;
    }

    public abstract void reloadData();
}
