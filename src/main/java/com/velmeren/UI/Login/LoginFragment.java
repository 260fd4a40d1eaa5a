/*
 * Handles sign-in with two views of one layout: the login form, and a container that hosts a
 * CompanyListFragment. The submit button checks the fields and posts them to SIGN_IN_RESOURCE. A
 * complete answer opens UserSession with the returned key and employee id and queues the locations
 * sync, whose success swaps the form for the list. Picking a company posts it to
 * SELECT_COMPANY_RESOURCE and, on success, switches the session's database before telling the
 * listener. setInitialState takes effect only if it is called before the view is created.
 */
package com.velmeren.UI.Login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Shared.Components.CompanyListFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Login page: signs in against the back office with the login and password, opens the session for
 * the signed-in employee, loads the locations that the employee may use and shows them; picking
 * one switches to that company's database and hands the session on. A dialog opened for a
 * location switch starts at the location list.
 */
public class LoginFragment extends ICFragment implements CompanyListFragment.EventListener {
    /**
     * POST {"login", "password"}; the answer's "data" holds "sessionKey" and "userId".
     */
    static final String SIGN_IN_RESOURCE = "session/open";
    /**
     * POST {"companyId"}: the session works in that company from then on.
     */
    static final String SELECT_COMPANY_RESOURCE = "session/company";

    /**
     * Read only in onCreateView, so it decides which view shows each time the view is built.
     */
    public enum State {
        DEFAULT,
        COMPANY_LIST
    }

    /**
     * onCompanySelected fires as soon as a company is picked, before the back office confirms it.
     * onCompanyActivated fires only after the database switch succeeds.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCompanySelected(Integer selectedCompanyID);
        void onCompanyActivated(Integer companyID);
        void onCompanyListCancel();
        void onSignUpButtonPressed();
    }

    private State mInitialState = State.DEFAULT;

    private View mFormContainer;
    private EditText mLoginEditText;
    private EditText mPasswordEditText;
    private View mCompanyListContainer;

    public void setInitialState(State initialState) {
        mInitialState = initialState;
    }

    @Override
    public EventListener getListener() {
        // Throws ClassCastException if the listener set does not implement this EventListener.
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mFormContainer = view.findViewById(R.id.formContainer);
        mLoginEditText = (EditText) view.findViewById(R.id.emailEditText);
        mPasswordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        mCompanyListContainer = view.findViewById(R.id.container);

        Button loginButton = (Button) view.findViewById(R.id.submitButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The login is trimmed, but the password is sent exactly as typed, spaces
                // included.
                signIn(mLoginEditText.getText().toString().trim(), mPasswordEditText.getText().toString());
            }
        });

        Button signUpButton = (Button) view.findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onSignUpButtonPressed();
                }
            }
        });

        // The navigation bar, shown only for a location switch, cancels the switch.
        MaterialGlyphButton cancelButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onCompanyListCancel();
                }
            }
        });
        getNavigationItem().setLeftButton(cancelButton);

        // Applied on every view creation, so a recreated view comes back in the initial state, not
        // the one it last showed.
        if (mInitialState == State.COMPANY_LIST) {
            showCompanyList();
        } else {
            mFormContainer.setVisibility(View.VISIBLE);
            mCompanyListContainer.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * A wrong login or password is answered with an error whose message is the server's, shown as
     * it is; the form stays for another try.
     */
    private void signIn(String login, String password) {
        // Empty fields are rejected before any request. A login of only spaces counts as empty
        // because it was trimmed.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            ICAlertDialog.error(R.string.validation_failed_please_check_required_fields);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("login", login);
        params.put("password", password);

        ICProgressDialog.show(R.string.loading, R.string.please_wait);
        new ICJsonTask(1, SIGN_IN_RESOURCE, params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                // The null fallback makes a missing sessionKey null, which isEmpty catches. optInt
                // gives 0 for a missing or non-numeric userId, so 0 marks no employee.
                String sessionKey = data == null ? null : data.optString("sessionKey", null);
                int employeeId = data == null ? 0 : data.optInt("userId");
                if (TextUtils.isEmpty(sessionKey) || employeeId == 0) {
                    // An incomplete answer takes the same path as a server error: the progress
                    // dialog is dismissed and the message shown, and the base handler is skipped.
                    onError(new Exception("No session in the sign-in response"));
                    return;
                }

                super.onReceivedValidJson(json);
                onSignedIn(sessionKey, employeeId);
            }

            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                ICProgressDialog.dismiss();
                ICAlertDialog.error(exception.getMessage());
            }
        }.execute();
    }

    private void onSignedIn(String sessionKey, int employeeId) {
        LogManager.log("Signed in as employee %s", employeeId);

        // A session left from an earlier run is replaced by the new one.
        UserSession.getInstance().forceOpen(sessionKey);
        UserSession.getInstance().setCurrentUserId(employeeId);

        // The employee's locations are loaded into the current database before they are listed.
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.locationsGetScenario(new Callback<WebTask>() {
            @Override
            public void onSuccess(WebTask task) {
                ICProgressDialog.dismiss();
                // The fragment may have been removed during the sync, so the list is shown only
                // while it is still attached.
                if (isAdded()) {
                    showCompanyList();
                }
            }

            @Override
            public void onError(Exception e) {
                ICProgressDialog.dismiss();
                ICAlertDialog.error(e != null ? e.getMessage() : null);
                // A failed locations sync closes the session just opened, leaving the user signed
                // out on the form.
                UserSession.getInstance().close();
            }
        }));
    }

    private void showCompanyList() {
        // Reached both from onCreateView and after a successful sign-in.
        mFormContainer.setVisibility(View.GONE);
        mCompanyListContainer.setVisibility(View.VISIBLE);

        CompanyListFragment companyListFragment = new CompanyListFragment();
        // The list reports the choice back to this fragment through onCompanySelected.
        companyListFragment.setListener(this);
        getChildFragmentManager()
                .beginTransaction()
                .replace(mCompanyListContainer.getId(), companyListFragment)
                .commitAllowingStateLoss();
    }

    /**
     * The back office is told the company first; only then is its database opened and the session
     * handed on.
     */
    @Override
    public void onCompanySelected(final DBCompany company) {
        if (getListener() != null) {
            // The listener hears of the choice before the request. If the request fails, no
            // activation call follows.
            getListener().onCompanySelected(company.id);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("companyId", company.id);

        ICProgressDialog.show(R.string.loading, R.string.please_wait);
        new AuthenticatedJsonTask(1, SELECT_COMPANY_RESOURCE, params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                super.onReceivedValidJson(json);
                ICProgressDialog.dismiss();
                activateCompany(company.id);
            }

            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                ICProgressDialog.dismiss();
                // On failure the database stays as it was and the list remains for another choice.
                ICAlertDialog.error(exception.getMessage());
            }
        }.execute();
    }

    private void activateCompany(int companyId) {
        try {
            UserSession.getInstance().setCurrentCompanyIdAndSwitchDatabase(companyId);
        } catch (UserSession.FailedToConnectToCompanyDBException e) {
            // A database that can't be opened shows no_current_company, and the listener never
            // hears of an activation.
            ICAlertDialog.error(R.string.no_current_company);
            return;
        }

        if (getListener() != null) {
            getListener().onCompanyActivated(companyId);
        }
    }
}
