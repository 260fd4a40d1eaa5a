/*
 * Help page shown after sign-up; its button reports completion to the listener, which
 * LoginDialogFragment uses to go back to login.
 */
package com.velmeren.UI.Login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SignUpHelpFragment extends ICFragment {
    /**
     * Adds the completion callback to the base listener.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onSignUpCompleted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_help, container, false);

        Button gotItButton = (Button) view.findViewById(R.id.gotItButton);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens if no listener is set.
                if (getListener() != null) {
                    getListener().onSignUpCompleted();
                }
            }
        });

        return view;
    }

    @Override
    public EventListener getListener() {
        // Casts the base listener. A listener that does not implement this interface throws
        // ClassCastException on click.
        return (EventListener) super.getListener();
    }
}
