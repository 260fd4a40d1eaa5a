/*
 * Hosts BookingSendNotificationFragment inside a navigation container in a popup, with Close and
 * Send buttons in its navigation bar. Callers set the message, phone list, preferred phone and
 * listener on the popup. onCreate copies the first three into the child form, so they must be set
 * before the popup is created. Send validates the form, reports the selected number and current
 * message to the listener, then dismisses.
 */
package com.velmeren.UI.Modules.Booking.SendNotificationPopup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;

public class BookingSendNotificationPopup extends PopupFragment {

    /**
     * Event listener for the fragment
     */
    public static interface EventListener extends ICFragment.EventListener {
        /**
         * Receives the ten-digit number extracted by the form and the message text as edited by
         * the user.
         */
        public void onSendButtonPressed(String phoneNumber, String message);
    }

    private final NavigationFragment navigationFragment = new NavigationFragment();
    /**
     * One form instance per popup, created eagerly so onCreate can configure it before its view
     * exists.
     */
    private final BookingSendNotificationFragment mNotificationFragment = new BookingSendNotificationFragment();

    private EventListener mEventListener;
    private String mMessage = "";
    private List<String> mPhoneList = new ArrayList<>();
    /**
     * Defaults to an empty string, while the child form's own field starts as null until onCreate
     * copies this value over.
     */
    private String mPreferredPhone = "";

    /**
     * Screen size ratio parameters.
     */
    @Override
    protected float getDisplayWidthPercent() {
        // Width and height are given as fractions, here one half and 0.45.
        return 0.5f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.45f;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public List<String> getPhoneList() {
        return mPhoneList;
    }

    public void setPhoneList(List<String> phoneList) {
        mPhoneList = phoneList;
    }

    public String getPreferredPhone() {
        return mPreferredPhone;
    }

    public void setPreferredPhone(String preferredPhone) {
        mPreferredPhone = preferredPhone;
    }

    public EventListener getEventListener() {
        return mEventListener;
    }
    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A one-time copy: changes made through the popup's setters after onCreate do not reach
        // the form.
        mNotificationFragment.setMessage(getMessage());
        mNotificationFragment.setPhoneList(getPhoneList());
        mNotificationFragment.setPreferredPhone(getPreferredPhone());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_dialog_with_navigation_container, container, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        cancelButton.setText(R.string.action_close);
        doneButton.setText(R.string.action_send);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid form leaves the popup open, so the user can correct the input.
                if (!mNotificationFragment.validateItemValues())
                    return;
                String number = mNotificationFragment.getSelectedPhone();
                EventListener listener = getEventListener();
                // When no ten-digit number is found or no listener is set, nothing is sent, but
                // the popup still closes.
                if (number != null && listener != null) {
                    listener.onSendButtonPressed(number, mNotificationFragment.getMessage());
                }

                dismiss();
            }
        });

        // The title and buttons are configured on the form's navigation item before it is pushed,
        // so the bar shows them from the start.
        mNotificationFragment.getNavigationItem().setTitle(LocalizationManager.getString(R.string.notify_parent));
        mNotificationFragment.getNavigationItem().setLeftButton(cancelButton);
        mNotificationFragment.getNavigationItem().setRightButton(doneButton);
        mNotificationFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        // The form is pushed onto the navigation fragment before that fragment is attached by the
        // transaction below; commit runs asynchronously.
        navigationFragment.pushFragmentAnimated(mNotificationFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.navigation_container, navigationFragment)
                .commit();


        return result;
    }

    /**
     * Dismiss the popup
     */
    @Override
    public void dismiss() {
        // Hides the keyboard first, then calls the base dismissal only while attached to an
        // activity, so a late click after detachment does nothing further.
        hideKeyboard();
        if (getActivity() != null)
            super.dismiss();
    }


}
