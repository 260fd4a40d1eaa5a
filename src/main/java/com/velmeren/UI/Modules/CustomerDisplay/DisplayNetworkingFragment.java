/*
 * Shows the customer display's connection screen and drives it from the bound
 * DisplayNetworkingService. Binding starts in onViewCreated. onServiceConnected takes the service
 * from the binder, registers this fragment as a listener and redraws. State changes and server
 * lists then come back through onConnectionStateChanged and onServerListReceived, and both end in
 * invalidateView. Each server row's Connect button and the rescan button call back into the
 * service. onDestroyView passes a null name to onServiceDisconnected, which unbinds and drops the
 * listener.
 */
package com.velmeren.UI.Modules.CustomerDisplay;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class DisplayNetworkingFragment extends ICFragment
    implements DisplayNetworkingService.EventListener, ServiceConnection {

    /**
     * Set only between onServiceConnected and onServiceDisconnected, so it is null before the
     * asynchronous bind completes and after teardown; the click handlers and invalidateView check
     * for that.
     */
    private DisplayNetworkingService mNetworkingService;
    /**
     * Non-null only while the delayed reveal of the rescan button is pending; invalidateView tests
     * it so a second timer is not scheduled on every redraw.
     */
    private Handler mRescanButtonVisibilityHandler;

    private TextView mTitleTextView;
    private TextView mDeviceInfoTextView;
    private TextView mServerListInstructionTextView;
    private ListView mServerListView;
    private Button mRescanButton;
    private ProgressBar mProgressBar;
    private TextView mTermsAndPrivacyTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_connection, container, false);

        mTitleTextView = (TextView) view.findViewById(R.id.title_text_view);
        mDeviceInfoTextView = (TextView) view.findViewById(R.id.device_info_text_view);
        mServerListInstructionTextView = (TextView) view.findViewById(R.id.server_list_instruction_text_view);
        mServerListView = (ListView) view.findViewById(R.id.server_list_view);
        mRescanButton = (Button) view.findViewById(R.id.rescan_button);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mTermsAndPrivacyTextView = (TextView) view.findViewById(R.id.terms_and_privacy_text_view);

        mRescanButton.setOnClickListener(mRescanButtonOnClickListener);

        Spannable termAndPrivacySpan = getTermAndPrivacySpan();
        mTermsAndPrivacyTextView.setText(termAndPrivacySpan);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the text
        // renders but the links do nothing.
        mTermsAndPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    /**
     * Builds the terms and privacy label with two tappable ranges, each opening an
     * InfoWebViewDialog of the matching type.
     */
    private Spannable getTermAndPrivacySpan() {
        Spannable spannable;

        String termAndPrivacyText = getString(R.string.customer_display_terms_and_privacy_label);
        spannable = Spannable.Factory.getInstance().newSpannable(termAndPrivacyText);

        ClickableSpan termsOfUseSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                InfoWebViewDialog.Type typeTermsOfUse = InfoWebViewDialog.Type.TermsOfUse;
                InfoWebViewDialog termsOfUseDialog = new InfoWebViewDialog().setType(typeTermsOfUse);
                // Shown through the child fragment manager so the dialog belongs to this fragment,
                // with the type name used as the fragment tag.
                termsOfUseDialog.show(getChildFragmentManager(), typeTermsOfUse.name());
            }
        };

        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                InfoWebViewDialog.Type typePrivacyPolicy = InfoWebViewDialog.Type.PrivacyPolicy;
                InfoWebViewDialog privacyPolicyDialog = new InfoWebViewDialog().setType(typePrivacyPolicy);
                privacyPolicyDialog.show(getChildFragmentManager(), typePrivacyPolicy.name());
            }
        };

        // The ranges are fixed character offsets, 35 to 48 and 52 to the end of the string, so the
        // string resource must keep that layout and be at least 52 characters long, or setSpan
        // throws.
        spannable.setSpan(termsOfUseSpan, 35, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(privacyPolicySpan, 52, termAndPrivacyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogManager.logWithPrefix("CD", "%s service connected, component name: %s", this, name);
        // The cast holds because onBind always returns a DisplayConnectionBinder, which hands back
        // the service instance itself.
        DisplayNetworkingService.DisplayConnectionBinder binder = (DisplayNetworkingService.DisplayConnectionBinder) service;
        mNetworkingService = binder.getConnectionService();
        mNetworkingService.addListener(this);
        // Redraws at once so the screen shows the service's current state instead of waiting for
        // the next state change.
        invalidateView();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogManager.logWithPrefix("CD", "%s service disconnected, component name: %s", this, name);
        // A null name comes only from onDestroyView, so the fragment unbinds itself only on its
        // own teardown; a system disconnect passes a component name and leaves the binding in
        // place.
        if (name == null) {
            DisplayNetworkingService.unbindFromService(getActivity(), this);
        }
        if (mNetworkingService != null) {
            mNetworkingService.removeListener(this);
            mNetworkingService = null;
        }
    }

    /**
     * Maps the service state onto every widget. For example, in single-app config a NO_CONNECTION
     * state shows the "no servers found" title, hides the progress bar and shows the list and the
     * rescan button.
     */
    private void invalidateView() {
        if (mNetworkingService == null) {
            return;
        }

        boolean isSingleApp = Settings.isCustomerDisplayAppConfig();
        int state = mNetworkingService.getState();
        boolean isNoConnection = state == DisplayNetworkingService.STATE_NO_CONNECTION;
        boolean isLookingForServer = state == DisplayNetworkingService.STATE_SEARCHING;
        boolean isReadyToConnect = state == DisplayNetworkingService.STATE_READY_TO_CONNECT;
        boolean isReconnecting = state == DisplayNetworkingService.STATE_RECONNECTING;

        // The last branch covers both RECONNECTING and DEFAULT, so a working connection also shows
        // the reconnecting title.
        mTitleTextView.setText(isLookingForServer
                    ? R.string.customer_display_searching_for_server
                    : isReadyToConnect
                        ? R.string.customer_display_servers_found
                        : isNoConnection
                            ? R.string.customer_display_no_servers_found
                            : R.string.customer_display_reconnecting_to_server);

        mDeviceInfoTextView.setText(ICDevice.getDisplayDeviceInfo());

        // The hint appears only in a search-related state and only when the current adapter has
        // rows, so clearServerList's empty adapter hides it.
        boolean showServerListInstruction =
                (isNoConnection || isLookingForServer || isReadyToConnect)
                && (mServerListView.getAdapter() != null && !mServerListView.getAdapter().isEmpty());
        mServerListInstructionTextView.setVisibility(showServerListInstruction ? View.VISIBLE : View.INVISIBLE);

        mServerListView.setVisibility(isSingleApp ? View.VISIBLE : View.INVISIBLE);

        mProgressBar.setVisibility(isLookingForServer ? View.VISIBLE : View.INVISIBLE);

        // The rescan button only appears in single-app config; in the other config the service
        // collapses every non-default state to RECONNECTING anyway.
        boolean showRescanButton = isSingleApp && (isNoConnection || isReadyToConnect || isReconnecting);

        // While reconnecting, the button is revealed only after 15000 ms. If a timer is already
        // pending or the button is already visible, the method returns before the final
        // setVisibility, leaving the button as it is.
        if (isSingleApp && isReconnecting) {
            if (mRescanButtonVisibilityHandler != null || mRescanButton.getVisibility() == View.VISIBLE) {
                return;
            }

            mRescanButtonVisibilityHandler = new Handler();
            mRescanButtonVisibilityHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timer rechecks the state, so a reconnect that finishes within 15 seconds
                    // never shows the button. Clearing the handler afterwards lets a later
                    // RECONNECTING schedule a new timer.
                    if (mNetworkingService.getState() == DisplayNetworkingService.STATE_RECONNECTING) {
                        mRescanButton.setVisibility(View.VISIBLE);
                    }
                    resetRescanButtonHandler();
                }
            }, 15000);
            // Hidden for now: entering RECONNECTING in single-app config keeps the button
            // invisible until the timer fires.
            showRescanButton = false;
        } else {
            resetRescanButtonHandler();
        }

        mRescanButton.setVisibility(showRescanButton ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Removes every pending callback (the null token matches all of them) and nulls the field, so
     * the guard in invalidateView lets a new timer be posted.
     */
    private void resetRescanButtonHandler() {
        if (mRescanButtonVisibilityHandler != null) {
            mRescanButtonVisibilityHandler.removeCallbacksAndMessages(null);
            mRescanButtonVisibilityHandler = null;
        }
    }

    private void clearServerList() {
        // No view means the fields point at views that are gone or not yet created, so nothing is
        // touched.
        if (getView() == null) {
            return;
        }

        // An empty adapter rather than a null one keeps the ListView valid, and its isEmpty()
        // hides the list hint.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        mServerListView.setAdapter(adapter);
        invalidateView();
    }

    @Override
    public void onConnectionStateChanged() {
        invalidateView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding after the view exists guarantees that the fields used by onServiceConnected's
        // invalidateView are already set.
        DisplayNetworkingService.bindToService(getActivity(), this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reuses the disconnect path with a null name so teardown both unbinds and unregisters the
        // listener.
        onServiceDisconnected(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending button reveal while paused; onResume redraws and reschedules it if
        // the service is still reconnecting.
        resetRescanButtonHandler();
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateView();
    }

    @Override
    public void onServerListReceived(List<String> serverList) {
        // The service sends null when it starts a new search or after a server is chosen, meaning
        // the shown list is stale.
        if (serverList == null) {
            clearServerList();
            return;
        }

        if (getView() == null) {
            return;
        }

        // Rows use a custom layout whose address text view receives each string; the Connect
        // button in the row is wired up in getView.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_customer_display_server_address, R.id.server_ip_address_text_view, serverList) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Button connectButton = (Button) view.findViewById(R.id.connect_button);

                // The listener is set on every getView call because rows are recycled through
                // convertView, so it always captures the row's current position.
                connectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mNetworkingService == null) {
                            return;
                        }

                        String address = getItem(position);
                        // Hands the chosen address to the service, which saves it and tests the
                        // connection; the resulting state change redraws this screen.
                        mNetworkingService.onServerAddressSelected(address);
                    }
                });

                return view;
            }
        };

        mServerListView.setAdapter(adapter);
        invalidateView();
    }

    // Privates

    private View.OnClickListener mRescanButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mNetworkingService != null) {
                mNetworkingService.startSearchingForServers();
            }
        }
    };
}
