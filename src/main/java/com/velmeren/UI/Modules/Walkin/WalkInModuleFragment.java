/*
 * Runs a kiosk-style walk-in check-in flow inside an embedded navigation stack and switches
 * between a status/error scene and the flow scene through a small state machine. Broadcast
 * receivers registered in observeBroadcasts drive the connection to a local sync server (search,
 * retry with a limit, reconnect) and react to company and walk-in data changes by scheduling a
 * rebuild of the flow. The current walk-in record decides the ordered list of sub-page classes;
 * nextPage finds the top page's class in that list and goToPage pushes or reuses the following
 * page, handing it the shared customers, search number and titles. Reaching the last index first
 * starts two chained customer upload tasks, after which check-in records are sent to the local
 * server. Fields such as mSubPages, mCustomersToCheckIn, mCheckIns and mSearchPhoneNumber carry
 * state between the sub-page callbacks.
 */
package com.velmeren.UI.Modules.Walkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncClient;
import com.velmeren.Helpers.UpdateHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomersPutTask;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditDialog;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Walkin.Subpages.CustomersList.WalkInCustomersListPage;
import com.velmeren.UI.Modules.Walkin.Subpages.ServiceProvider.WalkInSelectServiceProviderPage;
import com.velmeren.UI.Modules.Walkin.Subpages.Start.WalkInStartPage;
import com.velmeren.UI.Modules.Walkin.Subpages.Subcontacts.WalkInSubContactsPage;
import com.velmeren.UI.Modules.Walkin.Subpages.WalkInCustomerEditPage;
import com.velmeren.UI.Modules.Walkin.Subpages.WalkInCustomerSearchPage;
import com.velmeren.UI.Modules.Walkin.Subpages.WalkInFinalPage;
import com.velmeren.UI.Modules.Walkin.Subpages.WalkInTermsPage;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.ImageAutoSlider;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velmeren.isskit.Helpers.Updater;
public class WalkInModuleFragment extends ModuleDetailFragment implements
        NavigationFragment.NavigationFragmentListener,
        WalkInStartPage.EventListener,
        WalkInTermsPage.EventListener,
        WalkInBasePageFragment.EventListener,
        WalkInCustomerSearchPage.EventListener,
        WalkInFinalPage.EventListener,
        WalkInCustomersListPage.EventListener,
        WalkInSubContactsPage.EventListener,
        WalkInSelectServiceProviderPage.EventListener {

    /**
     * Limit on consecutive client error broadcasts that each schedule a reconnect 5 s later; the
     * counter is reset to zero when a server search succeeds or walk-in data changes.
     */
    public static final int MAX_RECONNECTION_ATTEMPTS = 10;
    /**
     * Index into mSubPages after Start (0), Search (1) and List (2), so it is the first optional
     * page: SubContacts if enabled, else SelectServiceProvider, else Terms, else Final. With no
     * optional pages the list has 4 entries and index 3 is the last one, so goToPage starts
     * check-in creation.
     */
    public static final int CUSTOMER_SELECTED_PAGE = 3;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment; every
     * delayed runnable below is posted here so removeCallbacks can cancel a pending one before
     * another is scheduled.
     */
    private final Handler mMainHandler = new Handler();

    private ImageAutoSlider mImageSlider;
    private TextView mStatusTextView;
    private FrameLayout mEmbeddedNavigationContainer;
    private NavigationFragment mEmbeddedNavigationFragment;
    private MaterialGlyphButton mInfoButton;

    private UpdateHelper mUpdateHelper;

    /**
     * Passed to the UpdateHelper so that closing one of its dialogs reapplies the fullscreen UI
     * flags to this fragment's view.
     */
    private DialogInterface.OnDismissListener mOnAlertDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            restoreFullscreenMode();
        }
    };

    /**
     * Run directly and also posted 3 s after a failed search; the result arrives as a
     * SEARCH_FOR_SERVER_SUCCEEDED or SEARCH_FOR_SERVER_FAILED broadcast handled by the receivers
     * below.
     */
    private Runnable mSearchForServerRunnable = new Runnable() {
        @Override
        public void run() {
            setStatusText(R.string.walkin_search_for_server);

            LocalSyncClient.getInstance().searchForServer();
        }
    };

    /**
     * Posted 5 s after a client error; startConnectionToLocalServer may itself fall back to a
     * server search when no address is stored.
     */
    private Runnable mReconnectToServerRunnable = new Runnable() {
        @Override
        public void run() {
            setStatusText(R.string.walkin_connecting_to_server);

            startConnectionToLocalServer();
        }
    };

    /**
     * Ordered page classes rebuilt by setUpSubPages; nextPage locates the top page by class
     * equality, so a page pushed outside this list (customer edit, terms from
     * showsTermsPageForCustomer) leaves nextPage with index -1 and it does nothing.
     */
    private List<Class<? extends WalkInBasePageFragment>> mSubPages = new ArrayList<>();

    /**
     * Consecutive reconnect attempts; once it reaches MAX_RECONNECTION_ATTEMPTS it stays there
     * until a reset, so later errors go straight to the error branch.
     */
    private int mReconnectionAttemptsCount = 0;
    /**
     * Customers chosen for check-in; callers often store an immutable singletonList here, which is
     * why createCheckInForCustomers copies it before use.
     */
    private List<DBCustomer> mCustomersToCheckIn;
    /**
     * Check-in records from the service provider page; when non-null, broadcastCheckIns sends
     * these instead of building new ones from the customers, then sets this back to null.
     */
    private List<DBWalkInCustomer> mCheckIns;
    /**
     * Starts as UNKNOWN so the first move to DEFAULT or ERROR always passes the equality guard in
     * setState and applies the scene visibility.
     */
    private State mState = State.UNKNOWN;
    /**
     * Phone number entered on the search page, handed to the customers list page when goToPage
     * shows it.
     */
    private String mSearchPhoneNumber;

    /**
     * Ignores a repeat of the current state, so repeated errors only change the status text.
     * DEFAULT shows the navigation container and hides the status text, ERROR does the reverse,
     * and only entering DEFAULT builds the flow through setUpWalkIn.
     */
    private void setState(final State newState) {
        if (mState == newState) {
            return;
        }

        mState = newState;

        hideKeyboard();

        final int defaultSceneVisibility = (newState == State.DEFAULT) ? View.VISIBLE : View.GONE;
        final int errorSceneVisibility = (newState == State.ERROR) ? View.VISIBLE : View.GONE;

        mEmbeddedNavigationContainer.setVisibility(defaultSceneVisibility);
        mStatusTextView.setVisibility(errorSceneVisibility);

        if (newState == State.DEFAULT) {
            setUpWalkIn();
        }
    }

    // -- Getters and Setters --
    public DBWalkIn getWalkIn() {
        // May return null; each caller in this class checks for it before reading walk-in fields.
        return DBWalkIn.currentWalkIn();
    }

    /**
     * Creates an empty list on first use so callers can iterate or test isEmpty without a null
     * check.
     */
    private List<DBCustomer> getCustomersToCheckIn() { //current customers to check-in
        if (mCustomersToCheckIn == null) {
            mCustomersToCheckIn = new ArrayList<>();
        }
        return mCustomersToCheckIn;
    }

    private void setCustomersToCheckIn(List<DBCustomer> customers) { //current customers to check-in
        mCustomersToCheckIn = customers;
    }

    /**
     * Posted 1 s after a valid company change and cancelled by each newer change, so a burst of
     * broadcasts ends in one setState call; setState does nothing if the state is already DEFAULT.
     */
    private Runnable updateModule = new Runnable() {
        @Override
        public void run() {
            setState(State.DEFAULT);
        }
    };

    /**
     * Cancels any pending reconnect first so only one is queued. Trace: errors 1 to 10 raise the
     * count to 10 and each schedule a retry; the 11th finds 10 < 10 false, shows the failure
     * message and starts a server search at once.
     */
    private BroadcastReceiver mWalkInClientErrorReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            mMainHandler.removeCallbacks(mReconnectToServerRunnable);
            if (mReconnectionAttemptsCount < MAX_RECONNECTION_ATTEMPTS) {
                mReconnectionAttemptsCount++;
                setStatusText(R.string.walkin_connecting_to_server);
                mMainHandler.postDelayed(mReconnectToServerRunnable, 5000);
            } else {
                onError(R.string.walkin_failed_to_connect_to_server);
                mSearchForServerRunnable.run();
            }
        }
    };

    /**
     * A found server clears the retry count and any queued search retry before connecting.
     */
    private BroadcastReceiver mWalkInClientSearchForServerSucceededReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            mReconnectionAttemptsCount = 0;
            mMainHandler.removeCallbacks(mSearchForServerRunnable);

            startConnectionToLocalServer();
        }
    };

    /**
     * Shows the error scene and retries the search every 3 s until a search succeeds or
     * stopConnectionToLocalServer removes the pending runnable.
     */
    private BroadcastReceiver mWalkInClientSearchForServerFailedReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            onError(R.string.walkin_server_search_failed);
            mMainHandler.postDelayed(mSearchForServerRunnable, 3000);
        }
    };

    /**
     * Checks that a current company exists and has walk-in enabled; otherwise shows an error
     * naming the company, or a localized generic label when its name is empty. Only a valid
     * company schedules updateModule.
     */
    private BroadcastReceiver mCompanyDataDidChangeReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            mMainHandler.removeCallbacks(updateModule);

            DBCompany activeCompany = DBCompany.currentCompany();

            if (activeCompany == null) {
                onError(R.string.no_current_company);
                return;
            }

            if (!activeCompany.enableWalkIn) {
                String companyName = TextUtils.isEmpty(activeCompany.name)
                        ? LocalizationManager.getString(R.string.current_company)
                        : activeCompany.name;

                String errorMessage = LocalizationManager.getString(
                        R.string.walkin_module_disabled,
                        companyName);
                onError(errorMessage);
                return;
            }

            mMainHandler.postDelayed(updateModule, 1000);
        }
    };

    private BroadcastReceiver mWalkInDataDidChangeReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // A walk-in data change also counts as proof of a working connection, so the retry
            // counter starts over.
            mReconnectionAttemptsCount = 0;
            mMainHandler.removeCallbacks(updateModule);
            // setState skips the state it is already in, so settings that arrive while the flow
            // shows set it up again here.
            if (mState == State.DEFAULT) {
                setUpWalkIn();
            } else {
                // Outside DEFAULT the update runs at once rather than through the 1 s delay used
                // for company changes.
                updateModule.run();
            }
        }
    };

    /**
     * Null or empty titles are skipped, so the navigation item keeps its previous title.
     */
    private void setTitle(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        getNavigationItem().setTitle(value);
    }

    /**
     * Reapplies the fullscreen UI flags; does nothing before the view exists or after it is gone.
     */
    private void restoreFullscreenMode() {
        if (getView() != null) {
            ICDevice.showDeviceBars(getView(), ICDevice.fullScreenUiFlags(), true, false, null, null);
            getView().invalidate();
        }
    }

// *********************************** M O D U L E   S T A T E , V I E W S   &   B A C K G R O U N D ************************************//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, hides the host navigation bar, embeds a fresh NavigationFragment
        // and creates the UpdateHelper; observeBroadcasts reads mUpdateHelper's receiver, so it
        // relies on this having run first.
        View result = inflater.inflate(R.layout.fragment_walk_in, container, false);

        setUpNavigationBar(result);

        mImageSlider = (ImageAutoSlider) result.findViewById(R.id.imageSlider);
        mStatusTextView = (TextView) result.findViewById(R.id.statusTextView);
        mEmbeddedNavigationContainer = (FrameLayout) result.findViewById(R.id.embeddedNavigationContainer);
        mInfoButton = (MaterialGlyphButton) result.findViewById(R.id.info_button);
        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoPopUp();
            }
        });

        mEmbeddedNavigationFragment = new NavigationFragment();
        // The embedded stack shows no bar of its own and reports show events back to this
        // fragment.
        mEmbeddedNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mEmbeddedNavigationFragment.setListener(this);

        // commitAllowingStateLoss lets the transaction commit even if the fragment's state has
        // already been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.embeddedNavigationContainer, mEmbeddedNavigationFragment).commitAllowingStateLoss();

        UpdateHelper.checkForUpdatesSilently();

        mUpdateHelper = new UpdateHelper(getActivity(), mOnAlertDialogDismissListener);

        return result;
    }

    /**
     * Collects the background URL and three slide URLs, drops null or empty ones and passes the
     * rest to the slider. Example: background set and slide 2 empty gives 3 slides; no walk-in
     * gives an empty slide set.
     */
    private void setupBackgroundImages() {
        if (getView() == null) {
            return;
        }

        ArrayList<String> imageUrls = new ArrayList<>();
        ArrayList<String> slideshowImageUrls = new ArrayList<>();

        DBWalkIn walkIn = getWalkIn();
        if (walkIn != null) {
            imageUrls.add(walkIn.backgroundImageUrl);
            imageUrls.add(walkIn.slideImageUrl1);
            imageUrls.add(walkIn.slideImageUrl2);
            imageUrls.add(walkIn.slideImageUrl3);
        }

        // Removing absent urls
        for (String url : imageUrls) {
            if (!TextUtils.isEmpty(url)) {
                slideshowImageUrls.add(url);
            }
        }

        String[] urls = slideshowImageUrls.toArray(new String[]{});
        mImageSlider.setSlides(ImageAutoSlider.toSlides(urls));
    }

    private void showInfoPopUp() {
        InfoPopUpWindow popUpWindow = new WalkInInfoPopUpWindow(getActivity(), getView());
        //noinspection ConstantConditions
        popUpWindow.setListener((InfoPopUpWindow.EventListener) getActivity());
        popUpWindow.showAsDropDown(mInfoButton);
    }

// *********************************** NAVIGATION BAR SETUP ************************************//
    private void setUpNavigationBar(final View view) {
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment == null) {
            return;
        }

        final View navigationBar = navigationFragment.getNavigationBar();
        if (navigationBar == null) {
            return;
        }

        Button button = getNavigationItem().getRightButton();
        if (button != null) {
            button.setText(R.string.exit);
        }

        navigationBar.setVisibility(View.GONE);

        View hiddenView = view.findViewById(R.id.hiddenView);
        hiddenView.setOnTouchListener(new View.OnTouchListener() {
            Handler handler = new Handler(Looper.getMainLooper());

            final Runnable showButtonRunnable = new Runnable() {
                @Override
                public void run() {
                    navigationBar.setVisibility(View.VISIBLE);

                    handler.postDelayed(hideButtonRunnable, 5000);
                }
            };

            final Runnable hideButtonRunnable = new Runnable() {
                @Override
                public void run() {
                    navigationBar.setVisibility(View.GONE);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.postDelayed(showButtonRunnable, 5000);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.removeCallbacks(showButtonRunnable);
                }
                // Consuming every event keeps the touch stream on this view, so it also receives
                // the ACTION_UP that cancels the pending show.
                return true;
            }
        });
    }

// *********************************** RECEIVERS ************************************//
    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        // The local server connection is started and stopped together with receiver registration,
        // so it lives only while broadcasts are observed.
        super.observeBroadcasts(shouldObserve);

        if (shouldObserve) {
            startConnectionToLocalServer();
        } else {
            stopConnectionToLocalServer();
        }

        // Both a general client error and a failed connection test go through the same retry
        // logic.
        BroadcastManager.observeBroadcasts(shouldObserve, mWalkInClientErrorReceiver,
                LocalSyncClient.LOCAL_SYNC_CLIENT_ERROR,
                LocalSyncClient.LOCAL_SYNC_CLIENT_TEST_CONNECTION_FAILED);

        BroadcastManager.observeBroadcast(shouldObserve,
                LocalSyncClient.LOCAL_SYNC_CLIENT_SEARCH_FOR_SERVER_SUCCEEDED,
                mWalkInClientSearchForServerSucceededReceiver);

        BroadcastManager.observeBroadcast(shouldObserve,
                LocalSyncClient.LOCAL_SYNC_CLIENT_SEARCH_FOR_SERVER_FAILED,
                mWalkInClientSearchForServerFailedReceiver);

        BroadcastManager.observeBroadcast(shouldObserve, SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                mCompanyDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(shouldObserve, SyncableEntity.getDataDidChangeEventName(DBWalkIn.class),
                mWalkInDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(shouldObserve,
                Updater.DOWNLOAD_PERMISSION_GRANTED,
                mUpdateHelper.mDownloadPermissionGrantedReceiver);
    }

    /**
     * With no stored server address it searches for one; if the client is already waiting for
     * server updates it returns so that channel is not reopened twice; otherwise it reopens the
     * update channel.
     */
    public void startConnectionToLocalServer() {
        LocalSyncClient client = LocalSyncClient.getInstance();

        if (TextUtils.isEmpty(client.getServerAddress())) {
            mSearchForServerRunnable.run();
            return;
        }

        if (client.isWaitingForUpdatesFromServer()) {
            return;
        }

        client.reopenGettingUpdatesCommunication();
    }

    /**
     * Stops the client and drops any queued server search.
     */
    public void stopConnectionToLocalServer() {
        LocalSyncClient.getInstance().stop();
        mMainHandler.removeCallbacks(mSearchForServerRunnable);
    }

    /**
     * setState comes first so the status view is visible; if the state is already ERROR only the
     * text changes.
     */
    private void onError(int errorStringId) {
        setState(State.ERROR);
        setStatusText(errorStringId);
    }

    private void onError(String errorString) {
        setState(State.ERROR);
        setStatusText(errorString);
    }

    /**
     * Also used for progress messages such as searching and connecting, not only errors.
     */
    private void setStatusText(int errorStringId) {
        mStatusTextView.setText(errorStringId);
    }

    private void setStatusText(String errorString) {
        mStatusTextView.setText(errorString);
    }

// *********************************** W A L K - I N   L O G I C ************************************//
    private void setUpSubPages() { //screen flow
        mSubPages.clear();

        DBWalkIn walkIn = getWalkIn();
        if (walkIn == null) {
            return;
        }

        mSubPages.add(WalkInStartPage.class);
        mSubPages.add(WalkInCustomerSearchPage.class);
        mSubPages.add(WalkInCustomersListPage.class);

        if (walkIn.enableSubContact) {
            mSubPages.add(WalkInSubContactsPage.class);
        }

        if (walkIn.enableServiceProvider || walkIn.enableService) {
            mSubPages.add(WalkInSelectServiceProviderPage.class);
        }

        if (walkIn.enableTermsOfService) {
            mSubPages.add(WalkInTermsPage.class);
        }

        mSubPages.add(WalkInFinalPage.class);
    }

    /**
     * Needs an attached view and a resumed fragment, otherwise it returns without building. An
     * empty stack gets its first page through nextPage; an existing stack is popped to its root
     * page and the title reset.
     */
    private void setUpWalkIn() {
        View view = getView();
        if (view == null || !isResumed()) {
            return;
        }

        DBWalkIn walkIn = getWalkIn();
        if (walkIn == null) {
            onError(R.string.walkin_no_data);
            return;
        }

        setUpSubPages();

        if (mEmbeddedNavigationFragment.getFragments().isEmpty()) {
            nextPage();
        } else {
            mEmbeddedNavigationFragment.popToRootFragmentAnimated(false);
            setTitle(walkIn.applicationTitle);
        }

        // The slider is filled 100 ms later, posted on the view, instead of inline.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupBackgroundImages();
            }
        }, 100);
    }

    /**
     * Reaching the last index first starts check-in creation, which always returns true, so the
     * final page then appears without waiting for the upload. The top page is reused when it
     * already has the target class, otherwise a new instance is pushed.
     */
    private void goToPage(int pageIndex) {
        if (pageIndex == mSubPages.size() - 1) {
            if (!createCheckInForCustomers()) {
                return;
            }
        }

        // Covers nextPage from the final page (index equal to size) and an empty list, where
        // goToPage(0) stops here.
        if (pageIndex >= mSubPages.size()) {
            return;
        }

        Class<? extends WalkInBasePageFragment> newPageClass = mSubPages.get(pageIndex);

        WalkInBasePageFragment newPage = (WalkInBasePageFragment) mEmbeddedNavigationFragment.getTopFragment();
        if (newPage == null || newPage.getClass() != newPageClass) {
            newPage = showPageOfClass(newPageClass);
        }

        DBWalkIn walkIn = getWalkIn();
        if (walkIn == null) {
            onError(R.string.walkin_no_data);
            return;
        }

        if (newPage == null) {
            onError(R.string.walkin_page_not_found);
            return;
        }

        newPage.setListener(this);

        // Each page kind gets its own setup: titles for start, search and final pages, the search
        // number for the list page, the first customer as the main contact for the sub-contacts
        // page and all customers for the provider page.
        List<DBCustomer> customers = getCustomersToCheckIn();
        if (newPage instanceof WalkInStartPage) {
            setTitle(walkIn.applicationTitle);
        } else if (newPage instanceof WalkInCustomerSearchPage) {
            setTitle(walkIn.searchTitle);
        } else if (newPage instanceof WalkInCustomersListPage) {
            WalkInCustomersListPage subPage = (WalkInCustomersListPage) newPage;
            subPage.setStringToSearch(mSearchPhoneNumber);
        } else if (newPage instanceof WalkInSubContactsPage) {
            if (!customers.isEmpty()) {
                WalkInSubContactsPage subPage = (WalkInSubContactsPage) newPage;
                subPage.setMainCustomer(customers.get(0));
            }
        } else if (newPage instanceof WalkInSelectServiceProviderPage) {
            WalkInSelectServiceProviderPage subPage = (WalkInSelectServiceProviderPage) newPage;
            subPage.setCustomers(customers);
        } else if (newPage instanceof WalkInFinalPage) {
            setTitle(walkIn.thankYouPageTitle);
        }
    }

    /**
     * An empty stack starts at page 0; otherwise the page after the top page's class position is
     * shown, and a top page not in mSubPages leaves the flow where it is.
     */
    private void nextPage() {
        ICFragment currentPage = mEmbeddedNavigationFragment.getTopFragment();

        if (currentPage == null) {
            goToPage(0);
            return;
        }

        int currentIndex = mSubPages.indexOf(currentPage.getClass());
        if (currentIndex == -1) {
            return;
        }

        goToPage(currentIndex + 1);
    }

    /**
     * Creates the page by reflection, which needs an accessible no-argument constructor; any
     * failure is printed and null returned, and callers treat null as page not found.
     */
    public WalkInBasePageFragment showPageOfClass(Class<? extends WalkInBasePageFragment> newPageClass) {
        WalkInBasePageFragment newPage = null;

        try {
            newPage = newPageClass.newInstance();
            mEmbeddedNavigationFragment.pushFragmentAnimated(newPage, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return newPage;
    }

    /**
     * Shows terms outside the page list; the accept button appears only when a customer is given,
     * and onTermsButtonPressed passes null.
     */
    private void showsTermsPageForCustomer(DBCustomer customer) {
        WalkInTermsPage page = (WalkInTermsPage) showPageOfClass(WalkInTermsPage.class);

        if (page == null) {
            return;
        }

        page.setListener(this);
        page.setAcceptButtonVisible(customer != null);
    }

    private void showCustomerEditPage(DBCustomer customer, Callback callback, String hiddenField) {
        showCustomerEditPage(customer, callback, hiddenField, false);
    }

    /**
     * hiddenField is compared with equals, so it must not be null; "newGuest" switches the title
     * to the walk-in's new-guest title. The callback may be null, as from onEditContact.
     */
    private void showCustomerEditPage(DBCustomer customer, Callback callback, String hiddenField, boolean isSibmitIfCustomerValid) {
        DBWalkIn walkIn = getWalkIn();
        if (hiddenField.equals("newGuest") && walkIn != null) {
            setTitle(walkIn.getNewGuestTitle());
        }

        WalkInCustomerEditPage selectedPage = (WalkInCustomerEditPage) showPageOfClass(WalkInCustomerEditPage.class);

        if (selectedPage == null) {
            return;
        }

        selectedPage.setListener(this);
        selectedPage.setCallback(callback);
        selectedPage.setCustomer(customer);
        selectedPage.setSubmitIfCustomerValid(isSibmitIfCustomerValid);
        selectedPage.setFlagForHiddenCustomField(hiddenField);
    }


    /**
     * Copies the customers before the asynchronous work so later changes to the field do not
     * affect this run. A second CustomersPutTask starts only after the first finishes, and each
     * success or error path ends in one broadcastCheckIns call with the copy.
     */
    private boolean createCheckInForCustomers() {
        final List<DBCustomer> checkedInCustomers = new ArrayList<>(getCustomersToCheckIn());
        new CustomersPutTask() {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                new CustomersPutTask() {
                    @Override
                    protected void notifyListenerOfFinish() {
                        super.notifyListenerOfFinish();

                        broadcastCheckIns(checkedInCustomers);
                    }

                    @Override
                    protected void notifyListenerOfError(Exception e) {
                        broadcastCheckIns(checkedInCustomers);
                    }
                }.execute();
            }

            @Override
            protected void notifyListenerOfError(Exception e) {
                broadcastCheckIns(checkedInCustomers);
            }
        }.execute();

        return true;
    }

    /**
     * Takes one of two paths. With mCheckIns set, each record's customer is looked up again by id
     * or mobile id, falling back to the attached one, and the record is sent; without it, a new
     * check-in is built, saved and sent for each non-null customer. Failures show an error dialog
     * with the customer's name and skip that entry.
     */
    private void broadcastCheckIns(List<DBCustomer> checkedInCustomers) {
        // One timestamp is shared by all check-ins created in this call.
        Date checkInTime = DateUtil.sqlNow();
        if (mCheckIns != null) {
            for (DBWalkInCustomer checkIn : mCheckIns) {
                DBCustomer customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, checkIn.customerId, checkIn.mobileId);
                if (customer == null) {
                    customer = checkIn.getCustomer();
                }

                try {
                    checkIn.setCustomer(customer);
                } catch (Exception e) {
                    ICAlertDialog.error(LocalizationManager.getString(
                            R.string.walkin_checkin_failed,
                            customer.fullName));

                    continue;
                }

                // employeePreference is true exactly when an employee is attached to the record.
                checkIn.employeePreference = (checkIn.getEmployee() != null);

                LocalSyncClient.getInstance().sendUpdatesToServer(checkIn);
            }

            // Cleared so the next check-in run builds records from the customer list unless the
            // provider page sets new ones.
            mCheckIns = null;
        } else {
            for (DBCustomer customer : checkedInCustomers) {
                if (customer == null) {
                    continue;
                }

                DBWalkInCustomer checkIn;
                try {
                    DBCustomer dbCustomer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customer.id, customer.mobileId);
                    if (dbCustomer == null) {
                        dbCustomer = customer;
                    }

                    checkIn = new DBWalkInCustomer(dbCustomer, checkInTime);
                    checkIn.saveWithRelations();
                } catch (Exception e) {
                    LogManager.log(e);

                    // Falls back to the localized no-name label when the customer has no full
                    // name.
                    String customerName = LocalizationManager.getString(R.string.no_name);
                    if (!TextUtils.isEmpty(customer.fullName)) {
                        customerName = customer.fullName;
                    }

                    ICAlertDialog.error(LocalizationManager.getString(
                            R.string.walkin_checkin_failed,
                            customerName));

                    continue;
                }

                LocalSyncClient.getInstance().sendUpdatesToServer(checkIn);
            }

            // After the loop, deletes every DBCustomer row whose id column is not null.
            new Delete().from(DBCustomer.class)
                .where(String.format("%s IS NOT NULL", "id")).execute();
        }
    }


// *********************************** W A L K - I N   E X T E R N A L   E V E N T   L I S T E N E R S ************************************//
    @Override
    protected int getCheckUiVisibilityFlag() {
        return View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    @Override
    public void navigationFragmentWillShowFragmentAnimated(NavigationFragment navigationFragment, ICFragment fragment, boolean animated) {

    }

    @Override
    public void navigationFragmentDidShowFragmentAnimated(NavigationFragment navigationFragment, ICFragment fragment, boolean animated) {

    }

    /**
     * Returns the embedded stack to its root page without animation and restores the application
     * title.
     */
    @Override
    public void onTimeOut() { //external interface implementation
        hideKeyboard();

        mEmbeddedNavigationFragment.popToRootFragmentAnimated(false);

        DBWalkIn walkIn = getWalkIn();
        if (walkIn != null) {
            setTitle(walkIn.applicationTitle);
        }
    }

    @Override
    public void onStartButtonPressed(WalkInStartPage startPage) { //external (sub-page) interface implementation
        nextPage();
    }

    @Override
    public void onSearchByPhoneNumbedStarted(String phoneNumber) { //external (sub-page) interface implementation
        // Stored before advancing so goToPage can hand it to the customers list page.
        mSearchPhoneNumber = phoneNumber;
        nextPage();
    }

    @Override
    protected int getActiveFragmentUiVisibility() {
        return View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    /**
     * Opens the edit page for a new customer; on success that customer becomes the only one to
     * check in and the flow jumps to CUSTOMER_SELECTED_PAGE. When both the walk-in sub-contact
     * flag and the company's other-contact requirement are set, the sub-contact dialog opens for
     * it right away.
     */
    @Override
    public void onNewCustomerButtonPressed() { //external (sub-page) interface implementation
        Callback callback = new Callback() {
            @Override
            public void onSuccess(Object object) {
                DBCustomer customer = (DBCustomer) object;
                setCustomersToCheckIn(Collections.singletonList(customer));
                goToPage(CUSTOMER_SELECTED_PAGE);

                DBWalkIn walkIn = getWalkIn();
                DBCompany activeCompany = DBCompany.currentCompany();

                boolean walkInSubContact = (walkIn != null && walkIn.enableSubContact);
                boolean companyOtherContact = (activeCompany != null && activeCompany.requireOtherContact);

                if (walkInSubContact && companyOtherContact) {
                    onAddSubContact(customer);
                }
            }
        };

        showCustomerEditPage(DBCustomer.createNew(), callback, "newGuest");
    }

    @Override
    public void onTermsButtonPressed() { //external (sub-page) interface implementation
        showsTermsPageForCustomer(null);
    }

    /**
     * An existing customer goes through the edit page with submit-if-valid enabled, then the flow
     * advances from whatever page is on top.
     */
    @Override
    public void onCustomerSelected(DBCustomer customer) { //external (sub-page) interface implementation
        Callback callback = new Callback() {
            @Override
            public void onSuccess(Object object) {
                DBCustomer customer = (DBCustomer) object;
                setCustomersToCheckIn(Collections.singletonList(customer));
                nextPage();
            }
        };

        showCustomerEditPage(customer, callback, "repeatGuest", true);
    }

    @Override
    public void onNewCustomerWithSearchingPhone(String phoneNumber) { //external (sub-page) interface implementation
        // The searched number is prefilled on the new customer so it need not be entered again.
        DBCustomer customer = DBCustomer.createNew();
        customer.cellPhone = phoneNumber;

        Callback callback = new Callback() {
            @Override
            public void onSuccess(Object object) {
                DBCustomer customer = (DBCustomer) object;
                setCustomersToCheckIn(Collections.singletonList(customer));
                goToPage(CUSTOMER_SELECTED_PAGE);
            }
        };

        showCustomerEditPage(customer, callback, "newGuest");
    }

    /**
     * After terms comes the final page, the last index, so accepting also starts check-in
     * creation.
     */
    @Override
    public void onAcceptTermsOfUseButtonPressed(WalkInTermsPage termsPage) { //external (sub-page) interface implementation
        nextPage();
    }

    @Override
    public void onFinishButtonPressed(WalkInFinalPage finalPage) { //external (sub-page) interface implementation
        mEmbeddedNavigationFragment.popToRootFragmentAnimated(false);

        DBWalkIn walkIn = getWalkIn();
        if (walkIn != null) {
            setTitle(walkIn.applicationTitle);
        }
    }

    /**
     * The sub-contact is edited in a dialog linked to its parent, not pushed on the page stack.
     */
    @Override
    public void onAddSubContact(DBCustomer customer) {
        DBCustomer newContact = DBCustomer.createNew();
        newContact.setParentCustomer(customer);

        CustomerEditDialog.show(newContact, getChildFragmentManager());
    }

    @Override
    public void onCustomersSelected(List<DBCustomer> customers) {
        // An empty selection shows a toast and keeps the current page.
        if (customers.size() == 0) {
            ICAlertDialog.toastError(R.string.please_check_customers);
            return;
        }

        setCustomersToCheckIn(customers);
        nextPage();
    }

    @Override
    public void onServiceProvidersSelected(List<DBWalkInCustomer> checkIns) {
        // These records are sent only when the flow reaches the final index, after any pages that
        // follow the provider page.
        mCheckIns = checkIns;
        nextPage();
    }

    @Override
    public void onEditContact(DBCustomer customer) {
        // Child contacts are edited in a dialog; top-level customers open the edit page as a
        // repeat guest with no callback.
        if (customer.hasParent()) {
            CustomerEditDialog.show(customer, getChildFragmentManager());
        } else {
            showCustomerEditPage(customer, null, "repeatGuest");
        }
    }

    @Override
    public void onCancelButtonPressed(WalkInBasePageFragment page) {
        page.hideKeyboard();
        // From the provider page or a new-customer form, cancel returns to the customer search
        // page with animation; if that page is not in the stack, it falls through to a single pop
        // without animation.
        if ((page instanceof WalkInSelectServiceProviderPage) ||
                (page instanceof WalkInCustomerEditPage && ((WalkInCustomerEditPage) page).isNewCustomerForm())) {
            // This call pops current fragment and all the fragments on top of the customer search page:
            for (ICFragment fragment : mEmbeddedNavigationFragment.getFragments()) {
                if (fragment instanceof WalkInCustomerSearchPage) {
                    mEmbeddedNavigationFragment.popToFragmentAnimated(fragment, true);
                    return;
                }
            }
        }

        mEmbeddedNavigationFragment.popFragmentAnimated(false);
    }

    /**
     * UNKNOWN is only the starting value; setState afterwards switches between DEFAULT and ERROR.
     */
    enum State {
        UNKNOWN,
        DEFAULT,
        ERROR
    }
}
