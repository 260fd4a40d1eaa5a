/*
 * Hosts login, sign-up and sign-up help pages in a full-screen, non-cancellable dialog, switching
 * among them through a single NavigationFragment. setState picks the page, rebuilds the navigation
 * stack around it, and shows the back button on every state except LOGIN. The child pages report
 * presses through the listener interfaces this class implements, which move the state LOGIN →
 * SIGNUP → HELP → LOGIN. Company events from the login page go to an outer EventListener. A
 * sync-failure broadcast stops the SyncManager.
 */
package com.velmeren.UI.Login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class LoginDialogFragment extends ICDialogFragment
        implements LoginFragment.EventListener, SignUpFragment.EventListener,
        SignUpHelpFragment.EventListener {

    /**
     * Order matters: the back button moves to the previous ordinal, so HELP goes to SIGNUP and
     * SIGNUP goes to LOGIN. In LOGIN the button is invisible, so index -1 is not reached by a
     * click.
     */
    enum State {
        LOGIN, SIGNUP, HELP
    }

    private final BroadcastReceiver mSyncDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncManager.getInstance().stop();
        }
    };

    public static final String TAG = "LOGIN_DIALOG_TAG";

    private LoginFragment mLoginFragment;
    private SignUpFragment mSignUpFragment;
    private SignUpHelpFragment mHelpFragment;

    public State state = State.LOGIN;
    private Button mBackButton;

    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    /**
     * Builds a new LoginFragment on every call, unlike the cached sign-up and help pages, so each
     * return to LOGIN starts from the configured initial state. The navigation bar is shown only
     * for COMPANY_LIST.
     */
    public LoginFragment getLoginFragment() {
        mLoginFragment = new LoginFragment();

        LoginFragment.State state = getLoginFragmentInitialState();
        mLoginFragment.setListener(this);
        mLoginFragment.setInitialState(state);
        mLoginFragment.setNavigationBarVisible(state == LoginFragment.State.COMPANY_LIST);

        return mLoginFragment;
    }

    /**
     * Read only when a login page is built, so a change takes effect at the next setState(LOGIN).
     */
    private LoginFragment.State mLoginFragmentInitialState = LoginFragment.State.DEFAULT;

    private LoginFragment.State getLoginFragmentInitialState() {
        return mLoginFragmentInitialState;
    }

    public void setLoginFragmentInitialState(LoginFragment.State initialState) {
        mLoginFragmentInitialState = initialState;
    }

    /**
     * Created once and reused; the listener is set again on every call.
     */
    public SignUpFragment getSignUpFragment() {
        if (mSignUpFragment == null) {
            mSignUpFragment = new SignUpFragment();
        }

        mSignUpFragment.setListener(this);

        return mSignUpFragment;
    }

    public SignUpHelpFragment getHelpFragment() {
        if (mHelpFragment == null) {
            mHelpFragment = new SignUpHelpFragment();
        }

        mHelpFragment.setListener(this);

        return mHelpFragment;
    }

    public LoginDialogFragment() {
        super();

        setCancelable(false);
    }

    /**
     * Needs mBackButton, so it must run after onCreateView has inflated the view. The state is
     * stored before the page is chosen.
     */
    public void setState(State state) {
        this.state = state;

        if (state == State.LOGIN) {
            goToPage(getLoginFragment());
        }

        if (state == State.SIGNUP) {
            goToPage(getSignUpFragment());
        }

        if (state == State.HELP) {
            goToPage(getHelpFragment());
        }

        int visibility = state == State.LOGIN ? View.INVISIBLE : View.VISIBLE;
        mBackButton.setVisibility(visibility);
    }

    /**
     * Pops back to the root and pushes the page, both without animation. The same navigation
     * fragment instance is then put into rootContainer again with replace. The commit is
     * asynchronous.
     */
    private void goToPage(ICFragment fragment) {
        mNavigationFragment.popToRootFragmentAnimated(false);
        mNavigationFragment.pushFragmentAnimated(fragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.rootContainer, mNavigationFragment)
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_dialog, container, false);

        mBackButton = (Button) view.findViewById(R.id.backButton);
        // Captured so the click handler can read the current state and call setState.
        final LoginDialogFragment dialog = this;
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = dialog.state.ordinal() - 1;
                dialog.setState(LoginDialogFragment.State.values()[index]);
            }
        });

        // Opens on the login page, which also hides the back button.
        setState(State.LOGIN);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stretches the window to fill the screen once the dialog exists; getDialog is null when
        // the fragment is not shown as a dialog.
        final Dialog window = getDialog();
        if (window != null) {
            window.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // While observing, a failed sync task stops the SyncManager.
        BroadcastManager.observeBroadcast(observe, SyncManager.SYNC_TASK_DID_FAIL, mSyncDidFailReceiver);
    }

    public interface EventListener {
        void onCompanySelected(LoginDialogFragment dialog);
        void onLoginSuccess(LoginDialogFragment dialog);
        void onCompanyListCancel(LoginDialogFragment dialog);
    }

    private EventListener mListener;

    /**
     * The listener may be null; each forwarding callback below checks for it.
     */
    public void setListener(EventListener eventListener) {
        try {
            mListener = eventListener;
        } catch (ClassCastException e) {
            throw new ClassCastException(eventListener.toString()
                    + " must implement EventListener");
        }
    }

    /**
     * The selected company id is not passed on; the outer listener receives only this dialog.
     */
    @Override
    public void onCompanySelected(Integer selectedCompanyID) {
        if (mListener != null) {
            mListener.onCompanySelected(this);
        }
    }

    @Override
    public void onCompanyActivated(Integer companyID) {
        if (mListener != null) {
            mListener.onLoginSuccess(this);
        }
    }

    @Override
    public void onCompanyListCancel() {
        if (mListener != null) {
            mListener.onCompanyListCancel(this);
        }
    }

    /**
     * The sign-up button on the login page opens the sign-up page.
     */
    @Override
    public void onSignUpButtonPressed() {
        setState(State.SIGNUP);
    }

    @Override
    public void onSubmitButtonPressed() {
        // Submitting sign-up moves on to the help page.
        setState(State.HELP);
    }

    @Override
    public void onSignUpCompleted() {
        // Finishing the help page returns to login with a freshly built login page.
        setState(State.LOGIN);
    }
}
