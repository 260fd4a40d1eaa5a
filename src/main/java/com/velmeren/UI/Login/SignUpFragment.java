/*
 * Sign-up page that hides the keyboard on submit and reports the press to its listener.
 * LoginDialogFragment uses this report to move to the help page.
 */
package com.velmeren.UI.Login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SignUpFragment extends ICFragment {

    /**
     * Adds the submit callback to the base listener.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onSubmitButtonPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        Button submitButton = (Button) view.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before notifying, so it does not stay open over the next
                // page.
                hideKeyboard();

                if (getListener() != null) {
                    getListener().onSubmitButtonPressed();
                }
            }
        });

        return view;
    }

    @Override
    public EventListener getListener() {
        // Casts the base listener. A listener that does not implement this interface throws
        // ClassCastException when the button is clicked.
        return (EventListener) super.getListener();
    }
}
