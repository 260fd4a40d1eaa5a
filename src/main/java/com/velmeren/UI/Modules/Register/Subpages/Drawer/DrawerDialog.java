/*
 * Hosts a drawer open or close operation in a popup whose width percent is set to 1.0. On view
 * creation it picks the operation fragment class for the chosen DrawerType, instantiates it and
 * listens to it. It then places the fragment at the root of a NavigationFragment. When the
 * operation reports finishing, the dialog dismisses itself and runs the success action only on
 * success. setType must be called before the view is created, since onCreateView reads mType.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Close.DrawerCloseFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Close.OfflineDrawerCloseFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Open.DrawerOpenFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class DrawerDialog extends PopupFragment implements DrawerOperationFragment.EventListener {

    /**
     * Maps each drawer operation to the fragment class that performs it.
     */
    public enum DrawerType {
        Open(DrawerOpenFragment.class),
        Close(DrawerCloseFragment.class);

        private Class<? extends DrawerOperationFragment> mFragmentClass;

        DrawerType(Class<? extends DrawerOperationFragment> fragmentClass) {
            mFragmentClass = fragmentClass;
        }

        /**
         * For Close, DBCashRegister.shouldCloseOffline() is checked on every call, so the choice
         * follows the register state at the moment the view is built.
         */
        private Class<? extends DrawerOperationFragment> getFragmentClass() {
            // Closing uses a dedicated offline fragment when the register should close offline
            if (this == Close && DBCashRegister.shouldCloseOffline())
                return OfflineDrawerCloseFragment.class;

            return mFragmentClass;
        }
    }

    /**
     * Stays Close unless setType says otherwise.
     */
    private DrawerType mType = DrawerType.Close;
    private Runnable mSuccessAction;

    public void setType(DrawerType type) {
        mType = type;
    }

    public void setSuccessAction(Runnable action) {
        mSuccessAction = action;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 1.0f;
    }

    public DrawerDialog() { }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment_drawer_dialog, container, false);

        NavigationFragment rootContainer = new NavigationFragment();

        DrawerOperationFragment operationFragment;
        try {
            // Reflection needs the class to have an accessible no-argument constructor. On failure
            // the trace is printed and the layout is returned with no operation inside.
            operationFragment = mType.getFragmentClass().newInstance();
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            e.printStackTrace();
            return result;
        }

        operationFragment.setListener(this);
        rootContainer.pushFragmentAnimated(operationFragment, false);
        // Uses the child fragment manager so the navigation stack lives inside this dialog.
        getChildFragmentManager().beginTransaction().replace(R.id.main_container, rootContainer).commit();

        LogManager.log("Drawer Dialog > '%s Drawer' view created", mType.name());

        return result;
    }

    @Override
    public void onDrawerOperationFragmentDidFinish(boolean successful) {
        // Dismisses on both outcomes, and the success action runs only after dismissal.
        dismiss();
        if (successful && mSuccessAction != null) {
            mSuccessAction.run();
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        LogManager.log("Drawer Dialog > '%s Drawer' dismissed", mType.name());
    }
}
