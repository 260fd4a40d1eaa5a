package com.velmeren.UI.Modules.Customers.Detail.Messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessagesListFragment extends RemoteSearchCursorFragment {

    private static final String CONVERSATIONS_FILTER = "CONVERSATIONS_FILTER";
    public static final String NEW_CONVERSATION = "NEW_CONVERSATION";

    private boolean isInSearchMode = false;

    private String filter;

    private OptionFormItem conversationsFilterItem;
    private ClearableEditText searchEditText;

    protected DBConversation selectedConversation;
    protected DBCustomer customer;

    private final TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            CustomerSearchTask.SearchFilter searchFilter = getSelectedSearchFilter();

            if (searchFilter != CustomerSearchTask.SearchFilter.Phone) {
                return;
            }

            setSearchText(LocalizationManager.formatPhoneNumber(s.toString()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

    public void selectConversation(DBConversation conversation) {
        selectedConversation = conversation;

        resetConversationSelection();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onConversationListConversationSelected(MessagesListFragment fragment, Integer objectId);
    }

    private void selectItemAtPosition(final int position) {
        if (getActivity() == null
                || listView == null
                || position >= listView.getCount()) {
            return;
        }

        listView.post(new Runnable() {
            @Override
            public void run() {
                if (DBManager.isCursorInvalidOrEmpty(getCursor())) {
                    return;
                }

                listView.setSelection(position);
                listView.setItemChecked(position, true);

            }
        });
    }

    private void reloadSearchResults() {
        if (searchEditText == null || TextUtils.isEmpty(getSearchText())) {
            reloadData();
        } else {
            onSearchQueryChanged(getSearchText());
        }
    }

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        BroadcastManager.observeBroadcasts(
                shouldObserve,
                conversationReceiver,
                NEW_CONVERSATION,
                DBConversation.CONVERSATION_DID_SYNC);

        BroadcastManager.observeBroadcasts(
                shouldObserve,
                customerDataChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBConversation.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomer.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        searchEditText.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();

        CursorAdapter cursorAdapter = getCursorAdapter();
        cursorAdapter.changeCursor(null);
    }

    public enum ConversationsFilter {
        All(-1, R.string.icon_filter, R.string.booking_categories_all, ""),
        Unread(0, R.string.icon_eye_slash, R.string.unread_only, "O.unreadMessages > 0");

        public final int value;
        public final int titleResId;
        public final int hint;
        public final String filter;

        ConversationsFilter(int value, int titleResId, int hint, String filter) {
            this.value = value;
            this.titleResId = titleResId;
            this.hint = hint;
            this.filter = filter;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversations_list, container, false);

        listView = (AbsListView) view.findViewById(R.id.listView);
        searchEditText = (ClearableEditText) view.findViewById(R.id.searchEditText);
        conversationsFilterItem = (OptionFormItem) view.findViewById(R.id.conversationsFilterOptionItem);

        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(onItemClickListener);

        searchEditText.setHint(getSearchHint());
        searchEditText.setSingleLine();
        searchEditText.setShowClearIconWhenNotInFocus(true);
        searchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                reloadSearchResults();
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    hideKeyboard();
                }
            }
        });

        setSearchText(getSearchText());

        invalidateConversationsFilter();

        return view;
    }

    protected String getSearchHint() {
        CustomerSearchTask.SearchFilter searchFilter = getSelectedSearchFilter();

        return searchFilter == CustomerSearchTask.SearchFilter.All
                ? LocalizationManager.getString(R.string.search_customers)
                : LocalizationManager.getString(R.string.customer_search_filter_hint, LocalizationManager.getString(searchFilter.searchHint));
    }

    public void resetConversationSelection() {
        if (listView != null) {
            Cursor cursor = getCursor();

            if (DBManager.isValidCursor(cursor)) {
                listView.setSelection(0);
                listView.clearChoices();
                listView.requestLayout();
            }
        }
    }

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();

        invalidateRemoteSearchView();
    }

    @Override
    protected void onSearchQueryChanged(String searchText) {
        invalidateRemoteSearchView();

        if (TextUtils.isEmpty(searchText)) {
            reloadData();
        } else {
            super.onSearchQueryChanged(searchText);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateRemoteSearchView();
    }

    @Override
    protected Cursor getDataCursor(String customFilter) {
        isInSearchMode = false;

        String query = String.format("SELECT O.sharedCompanyName, O.lastActivityDt, O._id, O.id, O.mobileId, O.unreadMessages, C.firstName, C.lastName, C.fullName, C.imageUrl, C.email, C.cellPhone, C.phone, C.companyId \n" +
                "FROM DBConversation O LEFT JOIN DBCustomer C ON O.id = C.id \n" +
                "WHERE %s \n" +
                "ORDER BY O.version DESC", TextUtils.isEmpty(customFilter) ? "(C.isDeleted == 0 AND C.isGuest == 0)"
                : String.format("%s AND (%s) ", "(C.isDeleted == 0 AND C.isGuest == 0)", customFilter));

        return ActiveAndroid.getDatabase().rawQuery(query, null);
    }

    @Override
    protected void loadDataFromCursor() {
        CursorAdapter cursorAdapter = getCursorAdapter();

        if (cursorAdapter == null) {
            return;
        }

        String searchText = getSearchText();
        Cursor newCursor;

        if (TextUtils.isEmpty(searchText)) {
            newCursor = getDataCursor(filter);
        } else {
            newCursor = searchCursorFromRequest(null, searchText);
        }

        cursorAdapter.changeCursor(null);

        if (newCursor != null) {
            cursorAdapter.changeCursor(newCursor);
        }
    }

    @Override
    protected Cursor searchCursorFromRequest(CursorFragment.CursorRequest request, String searchString) {
        isInSearchMode = true;

        String safeSearchString = getSafeSearchString(searchString);
        boolean isSearchStringSafe = !TextUtils.isEmpty(safeSearchString);

        String additionalQueryParams = isSearchStringSafe ? String.format("%s AND (%s) ", "(C.isAdmin == 0 AND C.isServiceProvider == 0 AND C.isDeleted == 0 AND C.isGuest == 0 AND C.parentCustomerId IS NULL)",
                getSearchSelectionFromSearchString(safeSearchString)) : null;

        String query = String.format("SELECT O.sharedCompanyName, O.lastActivityDt, O.unreadMessages, C.firstName, C.lastName, C.fullName, C.imageUrl, C.email, C.cellPhone, C.phone, C.companyId, C._id, C.id, C.mobileId \n" +
                "FROM DBCustomer C LEFT JOIN DBConversation O ON O.id = C.id \n" +
                "WHERE %s \n" +
                "ORDER BY C.fullName COLLATE NOCASE", !TextUtils.isEmpty(filter) ? String.format("%s AND (%s) ", isSearchStringSafe ? additionalQueryParams : "(C.isAdmin == 0 AND C.isServiceProvider == 0 AND C.isDeleted == 0 AND C.isGuest == 0 AND C.parentCustomerId IS NULL)", filter)
                : isSearchStringSafe ? additionalQueryParams
                : "(C.isAdmin == 0 AND C.isServiceProvider == 0 AND C.isDeleted == 0 AND C.isGuest == 0 AND C.parentCustomerId IS NULL)");

        return ActiveAndroid.getDatabase().rawQuery(query, null);
    }

    /**
     * Listens for changes in the customer and conversation data
     */
    private final BroadcastReceiver customerDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadSearchResults();
        }
    };

    private final BroadcastReceiver conversationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();

            selectItemAtPosition(0);
        }
    };

    @Override
    protected AdapterView getAdapterView() {
        return listView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        int itemLayoutId = R.layout.item_conversation_list;

        Bundle arguments = getArguments();
        if (arguments != null) {
            itemLayoutId = arguments.getInt("ITEM_LAYOUT_ID_KEY", R.layout.item_conversation_list);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(itemLayoutId, parent, false);
    }

    @Override
    public TextView getSearchTextView() {
        return searchEditText;
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
            if (getListener() == null) {
                return;
            }

            Cursor cursor = getCursor();

            if (cursor == null) {
                return;
            }

            if (!cursor.moveToPosition(position)) {
                return;
            }

            Integer objectId;

            if (isInSearchMode) {
                int columnIndex = cursor.getColumnIndex("_id");
                if (columnIndex < 0) {
                    return;
                }

                DBCustomer customer = DBCustomer.load(DBCustomer.class, cursor.getLong(columnIndex));
                if (customer == null) {
                    return;
                }

                selectedConversation = null;

                setSearchText("");

                objectId = customer.id;
            } else {
                int columnIndex = cursor.getColumnIndex("_id");
                if (columnIndex < 0) {
                    return;
                }

                DBConversation conversation = DBConversation.load(DBConversation.class, cursor.getLong(columnIndex));
                if (conversation == null) {
                    return;
                }

                if (conversation == selectedConversation) {
                    selectedConversation = null;
                    listView.setItemChecked(position, false);
                } else {
                    selectedConversation = conversation;
                }

                objectId = conversation.id;
            }

            hideKeyboard();

            if (getListener() != null) {
                getListener().onConversationListConversationSelected(MessagesListFragment.this, objectId);
            }
        }
    };

    private final Callback customersSearchCallback = new Callback() {
        @Override
        public void onSuccess(Object response) {
            setState(State.Default);
            onSearchQueryChanged(getSearchText());
        }

        @Override
        public void onError(Exception e) {
            setState(State.Default);
            if (e != null) {
                setErrorMessage(e.getMessage());
            }
        }
    };

    @Override
    protected String getSearchText() {
        return super.getSearchText();
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        return null;
    }

    protected String getSearchSelectionFromSearchString(String searchString) {
        String numericSearchString = LocalizationManager.getNumericString(searchString);
        String searchSelection = null;

        switch (getSelectedSearchFilter()) {
            case All: {
                searchSelection = String.format("firstName LIKE '%s%%' OR lastName LIKE '%s%%' OR fullName LIKE '%s%%' OR customerCode LIKE '%s%%' OR email LIKE '%%%s%%'",
                        searchString, searchString, searchString, searchString, searchString);

                if (!TextUtils.isEmpty(numericSearchString)) {
                    searchSelection += String.format(" OR cellPhone LIKE '%s%%' OR phone LIKE '%s%%' OR " + DBCustomer.stripPhoneFormatting("cellPhone") + " LIKE '%s%%' OR " + DBCustomer.stripPhoneFormatting("phone") + " LIKE '%s%%'",
                            searchString, searchString, numericSearchString, numericSearchString);
                }
                break;
            }
            case Name: {
                searchSelection = String.format("firstName LIKE '%s%%' OR lastName LIKE '%s%%' OR fullName LIKE '%s%%'",
                        searchString, searchString, searchString);
                break;
            }
            case CustomerCode: {
                searchSelection = String.format("customerCode LIKE '%s%%'", searchString);
                break;
            }
            case Email: {
                searchSelection = String.format("email LIKE '%%%s%%'", searchString);
                break;
            }
            case Phone: {
                searchSelection = String.format(DBCustomer.stripPhoneFormatting("cellPhone") + " LIKE '%s%%' OR " + DBCustomer.stripPhoneFormatting("phone") + " LIKE '%s%%'",
                        numericSearchString, numericSearchString);
            }
        }
        return searchSelection;
    }

    private void setSearchText(String phoneText) {
        searchEditText.removeTextChangedListener(phoneTextWatcher);
        searchEditText.setText(phoneText);

        if (searchEditText.getText() != null) searchEditText.setSelection(phoneText == null ? 0 : searchEditText.getText().length());

        searchEditText.addTextChangedListener(phoneTextWatcher);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        ImageTextPlaceholderView imageTextPlaceholderView = (ImageTextPlaceholderView) view.findViewById(R.id.customer_icon);
        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        TextView contactPhone = (TextView) view.findViewById(R.id.contact_phone);
        TextView sharedCompanyName = (TextView) view.findViewById(R.id.shared_company_name);
        TextView lastSendDate = (TextView) view.findViewById(R.id.last_send_data);
        TextView unreadMessages = (TextView) view.findViewById(R.id.message_badge);

        // to guarantee image will be reloaded
        imageTextPlaceholderView.getImageView().setImageUrl(null, null);

        String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
        if (imageUrl != null) {
            imageTextPlaceholderView.getImageView().setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
        }

        String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
        String fullName = NameFormatter.formatMaskedFullName(firstName, lastName);
        String cellPhoneNumber = cursor.getString(cursor.getColumnIndex("cellPhone"));
        String lastActivityDate = cursor.getString(cursor.getColumnIndex("lastActivityDt"));
        String fromCompany = cursor.getString(cursor.getColumnIndex("sharedCompanyName"));
        Integer unreadCount = cursor.getInt(cursor.getColumnIndex("unreadMessages"));

        if (!TextUtils.isEmpty(fromCompany)) {
            sharedCompanyName.setVisibility(View.VISIBLE);
            sharedCompanyName.setText(LocalizationManager.getSafeString(String.format("Shared from: %s [%s]", fromCompany, cursor.getString(cursor.getColumnIndex("companyId")))));
        } else {
            sharedCompanyName.setVisibility(View.GONE);
        }

        contactName.setText(LocalizationManager.getSafeString(fullName));
        contactPhone.setText(LocalizationManager.getSafeString(cellPhoneNumber));
        lastSendDate.setText(LocalizationManager.getSafeString(lastActivityDate));
        unreadMessages.setVisibility(unreadCount == 0 ? View.GONE : View.VISIBLE);
        if (unreadCount > 0) {
            unreadMessages.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            unreadMessages.setText(String.valueOf(unreadCount));
        }

        imageTextPlaceholderView.setPlaceholderText(NameFormatter.formatInitials(firstName, lastName));
    }

    private CustomerSearchTask.SearchFilter getSelectedSearchFilter() {
        return CustomerSearchTask.SearchFilter.All;
    }

    protected void invalidateRemoteSearchView() {
        String searchText = getSearchText();
        int searchTextLength = TextUtils.isEmpty(searchText) ? 0 : searchText.length();

        boolean canSearchOnServer = searchTextLength >= 3;

        String messageStatus = canSearchOnServer ? LocaleHelper.SEARCH_ON_SERVER :
                LocaleHelper.SEARCH_ON_SERVER_MIN_CHAR;

        Cursor cursor = getCursor();
        String defaultMessage = DBManager.isCursorInvalidOrEmpty(cursor) ?
                String.format("%s%s", DBManager.isValidCursor(cursor) && searchTextLength > 0
                        && !canSearchOnServer ? LocaleHelper.NO_RECORDS_FOUND : "", messageStatus) :
                messageStatus;

        setSearchButtonEnabled(canSearchOnServer);
        setSearchButtonTitle("\n" + defaultMessage);
    }

    @Override
    public void onSearchButtonPressed() {
        String searchText = getSearchText();
        if (TextUtils.isEmpty(searchText) || searchText == null) {
            return;
        }

        CustomerSearchTask.SearchFilter searchFilter = getSelectedSearchFilter();

        if (searchFilter == CustomerSearchTask.SearchFilter.Phone) {
            searchText = LocalizationManager.getNumericString(searchText);
        }

        setState(State.Loading);
        CustomerSearchSyncManager.performCustomerSearch(
                CustomerSearchTask.prepareParams(searchText, searchFilter),
                customersSearchCallback);
    }

    private final FormItem.EventListener conversationsFilterItemListener = new FormItem.EventListener() {
        @Override
        public void onFormItemValueChanged(FormItem formItem, Object value) {
            ConversationsFilter conversationsFilter = (ConversationsFilter) value;

            filter = conversationsFilter.filter;

            reloadData();

            Settings.putInt(CONVERSATIONS_FILTER, conversationsFilter.value);
        }

        @Override
        public void onFormItemStartEditing(FormItem formItem) {
        }

        @Override
        public void onFormItemEndEditing(FormItem formItem) {
        }

        @Override
        public void onFormItemVisibilityChanged(FormItem formItem, boolean isVisible) {
        }
    };

    private void invalidateConversationsFilter() {
        if (conversationsFilterItem == null) {
            return;
        }

        final List<ConversationsFilter> conversationsFilters = new ArrayList<>(Arrays.asList(ConversationsFilter.values()));

        conversationsFilterItem.setDropDownItemDrawListener(new OptionFormItem.DropDownItemDrawListener() {
            @Override
            public void onDropDownItemDraw(View dropDownView, int position) {
                TextView titleTextView = (TextView) dropDownView.findViewById(R.id.title_text_view);
                if (titleTextView == null) {
                    return;
                }

                ConversationsFilter conversationsFilter = conversationsFilters.get(position - 1);
                titleTextView.setText(LocalizationManager.getString(conversationsFilter.hint));
            }
        });
        conversationsFilterItem.setOptionsModels(conversationsFilters);
        conversationsFilterItem.setAccessoryViewHidden(true);
        conversationsFilterItem.setListener(conversationsFilterItemListener);

        int conversationsFilterValue = Settings.getInt(CONVERSATIONS_FILTER, ConversationsFilter.All.value);

        for (ConversationsFilter conversationsFilter : conversationsFilters) {
            if (conversationsFilter.value == conversationsFilterValue) {
                conversationsFilterItem.setValue(conversationsFilter);
            }
        }
    }
}
