/*
 * Wraps the cash machine status form in a popup whose navigation bar carries a title, a cancel
 * button and a refresh button. The inner form fragment is created with the popup, so init and
 * displayConfiguration can be forwarded to it before or after the popup's view exists. Refresh
 * only asks the listener for a configuration; nothing here fetches one, so new values appear only
 * when the host calls displayConfiguration. Commands from the form's buttons come back through
 * onTriggerCommand and are passed on to the popup's own listener.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CashMachine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CashMachineConfigurationPopupFragment extends PopupFragment implements CashMachineConfigurationFragment.EventListener {
    private NavigationFragment mNavigationFragment;
    /**
     * Host callbacks. Every use checks for null, so without a listener the buttons do nothing,
     * except that cancel still dismisses the popup.
     */
    private EventListener mListener;

    /**
     * Created eagerly so forwarded init and displayConfiguration calls have a target before
     * onCreateView; the form keeps those values until its own view is built.
     */
    private CashMachineConfigurationFragment mCashMachineConfigurationFragment = new CashMachineConfigurationFragment();

    /**
     * The host implements this interface, which is separate from the form's EventListener.
     */
    public interface EventListener {
        void onConfigurationRequested();
        void onClose();
        void onTriggerCommand(BillsMachine.MachineCommand command);
    }

    //region Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_settings_peripheral_devices_cash_machine_configuration_popup, container, false);

        // A new NavigationFragment is built on each view creation and holds the form as its root
        // screen.
        mNavigationFragment = new NavigationFragment();

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so onClose runs after the popup has begun closing.
                dismiss();
                if (mListener != null) {
                    mListener.onClose();
                }
            }
        });

        MaterialGlyphButton refreshButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_refreshbutton_style);
        refreshButton.setTextColor(getResources().getColor(R.color.ic_theme_accent_color));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButtonPressed();
            }
        });

        mCashMachineConfigurationFragment.getNavigationItem().setTitle("Cash Machine Configuration");
        mCashMachineConfigurationFragment.getNavigationItem().setLeftButton(cancelButton);
        mCashMachineConfigurationFragment.getNavigationItem().setRightButton(refreshButton);
        // The popup receives the form's command callbacks as
        // CashMachineConfigurationFragment.EventListener and relays them to the host.
        mCashMachineConfigurationFragment.setListener(this);

        // Pushed without animation because it is the first and only screen.
        mNavigationFragment.pushFragmentAnimated(mCashMachineConfigurationFragment, false);

        // Added through the child fragment manager into navigation_container, which ties the
        // navigation fragment's lifetime to this popup.
        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, mNavigationFragment).commit();

        return contentView;
    }
    //endregion

    //region Actions
    private void refreshButtonPressed() {
        if (mListener != null) {
            mListener.onConfigurationRequested();
        }
    }
    //endregion

    //region Public
    public void setListener(EventListener listener) {
        try {
            mListener = listener;

        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }

    public void displayConfiguration(BillsMachine.MachineConfiguration configuration) {
        // Forwarded to the form, which stores the configuration and shows it once its view exists.
        mCashMachineConfigurationFragment.displayConfiguration(configuration);
    }

    /**
     * Forwarded to the form, which applies the cashless visibility rule when its view exists.
     */
    public void init(DBKioskDevice device) {
        mCashMachineConfigurationFragment.init(device);
    }

    @Override
    public void onTriggerCommand(BillsMachine.MachineCommand command) {
        if (mListener != null) {
            mListener.onTriggerCommand(command);
        }
    }
    //endregion
}
