/*
 * Runs a two-pane messages screen: a list navigation stack and a detail navigation stack, each
 * seeded once with one fragment, with the list reporting selected conversations back here so the
 * detail pane can load them. On phones, selecting a conversation reveals the detail container and
 * installs a back button on the root activity that hides it again; on tablets that step is
 * skipped. Creating the view also starts a store number request whose non-empty result is
 * broadcast, and a result arriving while not resumed marks the request as dropped so onResume asks
 * again. Pausing clears both panes' selection, and page info carrying a customer opens that
 * customer's conversation.
 */
package com.velmeren.UI.Modules.Messages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.SmsStoreNumberGetTask;
import com.velmeren.UI.Modules.Customers.Detail.Messages.MessagesDetailFragment;
import com.velmeren.UI.Modules.Customers.Detail.Messages.MessagesListFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.Map;

import com.velmeren.UI.RootPage.ModuleListFragment;
public class MessagesFragment extends ModuleDetailFragment implements MessagesListFragment.EventListener, ICFragment.EventListener {
    /**
     * Broadcast action and extra key that requestSmsStoreNumber uses to publish a non-empty store
     * number.
     */
    public static final String SMS_STORE_NUMBER_RECEIVED = "SMS_STORE_NUMBER_RECEIVED";
    public static final String SMS_STORE_NUMBER_KEY = "SMS_STORE_NUMBER_KEY";

    private final NavigationFragment messagesListNavigation = new NavigationFragment();
    private final NavigationFragment messagesDetailNavigation = new NavigationFragment();

    private MessagesListFragment mMessagesListFragment;
    private MessagesDetailFragment mMessagesDetailFragment;

    private View messagesDetailContainer;

    private SmsStoreNumberGetTask mSmsStoreNumberGetTask = null;
    /**
     * Set by a task result that arrived while the view was gone or the fragment not resumed;
     * onResume clears it and starts a new request.
     */
    private boolean mSmsStoreNumberDropped = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Once the view field is set it is returned as is, so the child fragments, the transaction
        // and the store number request are created only on the first call.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_messages, container, false);
        messagesDetailContainer = view.findViewById(R.id.messages_detail_container);

        mMessagesListFragment = new MessagesListFragment();
        mMessagesListFragment.setListener(this);
        mMessagesListFragment.getNavigationItem().setTitle(R.string.conversations);

        mMessagesDetailFragment = new MessagesDetailFragment();
        // The detail fragment's navigation item is hidden, so only the list pane shows a title
        // bar.
        mMessagesDetailFragment.getNavigationItem().setVisible(false);
        mMessagesDetailFragment.setListener(this);

        messagesListNavigation.pushFragmentAnimated(mMessagesListFragment, false);
        messagesDetailNavigation.pushFragmentAnimated(mMessagesDetailFragment, false);

        getFragmentManager().beginTransaction()
                .replace(R.id.messages_list_container, messagesListNavigation)
                .replace(R.id.messages_detail_container, messagesDetailNavigation)
                .commit();

        requestSmsStoreNumber();

        return view;
    }

    private void showDetailFragment() {
        messagesDetailContainer.setVisibility(View.VISIBLE);

        final RootActivity rootActivity = (RootActivity) getActivity();
        final com.velmeren.Configuration.Module.Type customersModuleType = com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.CUSTOMERS);

        // The click handler removes itself by resetting the back button with a null listener
        // before hiding the detail container.
        rootActivity.setUpBackButton(customersModuleType, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootActivity.setUpBackButton(customersModuleType, null);
                messagesDetailContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onConversationListConversationSelected(MessagesListFragment controller, Integer conversationId) {
        // On phones a null id is ignored and the list's own selection is cleared before the detail
        // pane is shown.
        if (!ICDevice.isTablet()) {
            if (conversationId == null)
                return;
            if (controller != null) {
                controller.selectConversation(null);
            }
            showDetailFragment();
        }

        // Popping to root makes setConversation reach the root detail fragment rather than
        // anything pushed above it; on tablets a null id gets here and is passed through.
        messagesDetailNavigation.popToRootFragmentAnimated(false);

        // Null only if a selection arrives before onCreateView has built the fragments.
        if (mMessagesDetailFragment == null)
            return;

        mMessagesDetailFragment.setConversation(conversationId, true);
    }

    @Override
    public void onActivated() {
        super.onActivated();

        // A count of 0 with IS_INCREMENTAL false reports the messages badge as zero whenever this
        // page is activated.
        IntentBuilder.moduleBadgeCountDidChange(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.MESSAGES), 0L)
                .putExtra(ModuleListFragment.IS_INCREMENTAL, false)
                .broadcast();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSmsStoreNumberDropped) {
            mSmsStoreNumberDropped = false;
            requestSmsStoreNumber();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both fragments exist only after onCreateView, so a pause before the view is built skips
        // the reset.
        if (mMessagesListFragment != null && mMessagesDetailFragment != null) {
            mMessagesListFragment.selectConversation(null);
            mMessagesDetailFragment.setConversation(null, false);
        }
    }

    @Override
    public void processInfoForPage(Map<String, Object> info) {
        final Map<String, Object> infoForPage = info;

        // Posting to a Handler on the calling thread's looper defers the work until after the
        // current call returns.
        final Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                if (infoForPage.containsKey("customer")) {
                    DBCustomer customer = (DBCustomer)infoForPage.get("customer");
                    if (customer == null) return;
                    messagesDetailNavigation.popToRootFragmentAnimated(false);
                    // After popping to root, the first element is the MessagesDetailFragment
                    // pushed in onCreateView, which the cast relies on.
                    MessagesDetailFragment detailFragment = (MessagesDetailFragment)messagesDetailNavigation.getFragments().firstElement();
                    detailFragment.setConversation(customer.id, false);
                }
            }
        });
    }

    /***
     * Requests the SMS store number and broadcasts it when received.
     */
    private void requestSmsStoreNumber() {
        // A running request is stopped before a new one starts, so repeated calls from
        // onCreateView and onResume don't stack tasks.
        if (mSmsStoreNumberGetTask != null) {
            mSmsStoreNumberGetTask.stop();
            mSmsStoreNumberGetTask = null;
        }

        mSmsStoreNumberGetTask = new SmsStoreNumberGetTask(new TaskWithResultCompletionListener<String>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String error, String storeNumber) {
                // A result arriving after the view is gone or the fragment is paused is dropped
                // and requested again on the next resume, and the field is left set rather than cleared.
                if(getView() == null || !isResumed()){
                    mSmsStoreNumberDropped = true;
                    return;
                }
                // The field is cleared only once a result is actually handled.
                mSmsStoreNumberGetTask = null;

                if (!success) {
                    // A failure with no message falls back to the generic error text.
                    ICAlertDialog.error(error == null ? LocaleHelper.ERROR : error);
                    return;
                }
                // A null or empty number on success sends no broadcast and shows no error.
                if (!TextUtils.isEmpty(storeNumber)) {
                    Intent intent = new Intent(SMS_STORE_NUMBER_RECEIVED);
                    intent.putExtra(SMS_STORE_NUMBER_KEY, storeNumber);
                    BroadcastManager.sendBroadcast(intent);
                }
            }
        });
        mSmsStoreNumberGetTask.execute();
    }
}
