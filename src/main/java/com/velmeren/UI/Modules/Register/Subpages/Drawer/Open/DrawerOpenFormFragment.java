/*
 * Form page for opening the drawer, showing the opening cash total in a number input. The base
 * class holds the total; setTotalInDrawer writes it to both the base class and the input, and
 * onFormItemValueChanged copies user edits back into the base class. Pressing the open button
 * forwards to the listener's onOpenDrawer, where the actual opening is done.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Open;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerFormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DrawerOpenFormFragment extends DrawerFormFragment {
    /**
     * A listener attached to this fragment must implement this interface, because getListener
     * casts to it.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOpenDrawer();
    }

    @Override
    public DrawerOpenFormFragment.EventListener getListener() {
        // A listener of another type makes this cast throw ClassCastException.
        return (DrawerOpenFormFragment.EventListener) super.getListener();
    }

    private NumberInputFormItem mDrawerTotalItem;
    private Button mOpenDrawerButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawer_open_form, container, false);
        mDrawerTotalItem = (NumberInputFormItem) rootView.findViewById(R.id.drawerTotal);
        mOpenDrawerButton = (Button) rootView.findViewById(R.id.openDrawerButton);

        mDrawerTotalItem.setFragmentManager(getFragmentManager());

        mOpenDrawerButton.setOnClickListener(onOpenDrawerButtonClickListener);

        return rootView;
    }

    @Override
    public void reloadData() {
        // NOOP
    }

    @Override
    public void setTotalInDrawer(Double value) {
        // If setting the input triggers onFormItemValueChanged, the equality check there ends the
        // round trip.
        super.setTotalInDrawer(value);
        mDrawerTotalItem.setValue(value);
    }

    // region Event Handlers

    private View.OnClickListener onOpenDrawerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a listener the button does nothing.
            if (getListener() != null) {
                getListener().onOpenDrawer();
            }
        }
    };

    // endregion

    // region Interface Implementations

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object currentValue) {
        if (formItem == mDrawerTotalItem) {
            Double amount = mDrawerTotalItem.getValue().doubleValue();
            // An exact comparison, so a value equal to the stored total (for example 100.0 against
            // 100.0) is not written back again.
            if (Double.compare(amount, getTotalInDrawer()) == 0) {
                return;
            }

            setTotalInDrawer(amount);
        }
    }

    // endregion
}
