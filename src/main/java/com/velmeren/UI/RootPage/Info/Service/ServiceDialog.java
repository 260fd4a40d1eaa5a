/*
 * Hosts the service screen as a popup that cannot be cancelled. It builds a navigation stack whose
 * root is one ServiceFragment with a title and a Cancel button. It closes itself either from that
 * button or when the fragment reports onDismiss. Its window is sized to wrap its content.
 */
package com.velmeren.UI.RootPage.Info.Service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class ServiceDialog extends PopupFragment implements ServiceFragment.EventListener {

    public ServiceDialog(){
        super();
        // With cancelling turned off, back presses and taps outside the popup do not close it;
        // only the Cancel button or the fragment's onDismiss do.
        this.setCancelable(false);
    }

    @Override
    protected boolean setSpecificSize(Window dialog) {
        dialog.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support_dialog, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();
        ServiceFragment serviceFragment = new ServiceFragment();
        // The dialog listens to the fragment, so a dismiss requested from inside any service page
        // reaches onDismiss below.
        serviceFragment.setListener(this);

        FontRobotoMediumGlyphButton btnCancel = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        serviceFragment.getNavigationItem().setTitle(R.string.info_service);
        serviceFragment.getNavigationItem().setLeftButton(btnCancel);
        // The ServiceFragment is pushed without animation as the root of a new navigation stack,
        // and the child fragment manager then places that stack into the layout's container.
        navigationFragment.pushFragmentAnimated(serviceFragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.support_container, navigationFragment)
                .commit();

        return view;
    }

    @Override
    public void onDismiss() {
        dismiss();
    }
}
