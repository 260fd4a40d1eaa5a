/*
 * Opens a cash register session from the drawer open form. The base class creates the form from
 * getOperationFormFragmentClass; initialSetup makes this fragment the form's listener, so the
 * form's button reaches onOpenDrawer and then processCashDrawerOperation. That method validates
 * the form, asks for confirmation when the start-up cash is zero, and then openDrawer saves a new
 * DBCashRegister with the cash amount and denominations before reporting that the operation
 * finished.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Open;

import android.content.DialogInterface;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerFormFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerOperationFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LogManager;

public class DrawerOpenFragment extends DrawerOperationFragment implements DrawerOpenFormFragment.EventListener {
    @Override
    protected Class<? extends DrawerFormFragment> getOperationFormFragmentClass() {
        return DrawerOpenFormFragment.class;
    }

    @Override
    protected int getTitleId() {
        return R.string.drawer_open;
    }

    @Override
    public DrawerOpenFormFragment getOperationFormFragment() {
        return (DrawerOpenFormFragment) super.getOperationFormFragment();
    }

    @Override
    protected void initialSetup() {
        // Needed so the form's open button reaches onOpenDrawer; without it the click is ignored.
        getOperationFormFragment().setListener(this);

        setState(State.Default);
    }

    @Override
    protected void processCashDrawerOperation() {
        if (!getOperationFormFragment().validateItemValues()) {
            LogManager.log("Drawer Close > Validation failed");
            // input validation failed
            return;
        }
        // Declared final so the confirmation listener below can capture it.
        final double startUpCash = getOperationFormFragment().getTotalInDrawer();

        // The comparison is done on the value rounded to cents, so 0.004 rounds to 0.00 and still
        // asks for confirmation.
        if (Money.roundToCents(startUpCash) == 0) {
            ICAlertDialog.confirm(
                    R.string.app_general_confirm,
                    R.string.open_cash_drawer_zero_amount,
                    R.string.app_general_continue,
                    R.string.app_general_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only Continue opens the drawer; Cancel has a null listener, so
                            // nothing is saved.
                            openDrawer(startUpCash);
                        }
                    },
                    null);
            return;
        }
        openDrawer(startUpCash);

    }

    private void openDrawer(double startUpCash) {
        DBCashRegister cashRegister = new DBCashRegister();
        LogManager.log("Drawer Open > Processing cash drawer operation");
        cashRegister.startUpCash = startUpCash;

        // The denominations come from the same form, so the saved register holds both the total
        // and its breakdown.
        cashRegister.startUpCashDenominations = getOperationFormFragment().getDrawerDenominations();

        cashRegister.saveWithoutRelations();

        // Reports success to the listener after the register row is written.
        notifyListenerAboutFinish(true);
    }

    @Override
    public void onOpenDrawer() {
        processCashDrawerOperation();
    }
}
