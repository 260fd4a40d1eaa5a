/*
 * Shows a searchable list of local customers in which child customers are grouped under their
 * parent, and reports taps to an EventListener as customer selections. A long press opens a
 * confirmation to delete a customer and its children. Typed text goes through onSearchQueryChanged
 * to the base class. searchSelectionFromSearchString builds an SQL condition from the text, and
 * getDataCursor embeds its argument as a WHERE condition in a grouped, ordered raw query. bindView
 * then renders each row from that cursor. A default customer, once set, replaces the typed text
 * with its full name and narrows the condition to its ids until the field is cleared or focused.
 * The server-search button runs CustomerSearchSyncManager and reports through
 * mCustomersSearchCallback.
 */
package com.velmeren.UI.Modules.Customers.List;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.CustomerAttributes;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchFooter;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CustomerListFragment extends RemoteSearchCursorFragment {
    /**
     * Current selection, or null for none. Item clicks toggle it, and bindView checks every row
     * whose mobileId equals its mobileId.
     */
    protected DBCustomer mSelectedCustomer;
    private ClearableEditText mSearchEditText;
    private CustomersWebSearchListener mWebSearchListener;
    /**
     * When false, bindView leaves the subtitle view untouched.
     */
    private boolean mShowCustomersPhone = true;

    private Button mInfoButton;

    private static final String CUSTOMER_SEARCH_FILTER = "CUSTOMER_SEARCH_FILTER";
    private static final String CUSTOMER_SEARCH_FILTER_CHANGED = "CUSTOMER_SEARCH_FILTER_CHANGED";

    /**
     * While non-null, getSearchText returns this customer's full name, the search condition
     * matches only its id or mobileId, and the server-search button is disabled. Clearing or
     * focusing the search field resets it to null.
     */
    private DBCustomer mDefaultCustomer;

    /**
     * Both validators are consulted by getSelectedSearchFilter to classify the search text.
     */
    private PhoneNumberValidator mPhoneNumberValidator = new PhoneNumberValidator();
    private EmailValidator mEmailValidator = new EmailValidator();

    public void selectCustomer(DBCustomer customer) {
        // A customer rejected by DBCustomer.isValidCustomer is stored as null before the list's
        // checked state is reset.
        mSelectedCustomer = DBCustomer.isValidCustomer(customer) ? customer : null;
        resetCustomerSelection();
    }

    public void setWebSearchListener(CustomersWebSearchListener listener) {
        mWebSearchListener = listener;
    }

    public interface EventListener extends ICFragment.EventListener {
        void onCustomerListCustomerSelected(final CustomerListFragment sender, DBCustomer customer);
    }

    public interface CustomersWebSearchListener {
        void onWebSearchFinished(Object result);
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    public void setShowCustomersPhone(boolean showCustomersPhone) {
        mShowCustomersPhone = showCustomersPhone;
    }

    /**
     * Resolves the tapped row to a DBCustomer through its _id column and reports it. It returns
     * silently if there is no listener, no cursor, no such position, no _id column or no stored
     * customer.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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

            int customerId = cursor.getColumnIndex(BaseColumns._ID);
            if (customerId < 0) {
                return;
            }

            DBCustomer customer = DBCustomer.load(DBCustomer.class, cursor.getLong(customerId));
            if (customer == null) {
                return;
            }

            // Tapping the row whose loaded instance is the current selection clears it and
            // unchecks the row, so the listener then receives null.
            if (customer == mSelectedCustomer) {
                mSelectedCustomer = null;
                listView.setItemChecked(position, false);
            } else {
                mSelectedCustomer = customer;
            }
            hideKeyboard();
            getListener().onCustomerListCustomerSelected(CustomerListFragment.this, mSelectedCustomer);
        }
    };

    /**
     * Returns true on every path, so the long press is always consumed even when nothing is
     * deleted.
     */
    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = getCursor();
            if (!DBManager.isValidCursor(cursor)) {
                return true;
            }

            if (!cursor.moveToPosition(position)) {
                return true;
            }

            DBCustomer customer = SyncableEntity.load(
                    DBCustomer.class,
                    cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));

            deleteCustomer(customer);
            return true;
        }
    };

    /**
     * Completion of the server search. Both outcomes leave the Loading state and forward the
     * result or exception to mWebSearchListener.
     */
    private final Callback<Object> mCustomersSearchCallback = new Callback<Object>() {
        @Override
        public void onSuccess(Object data) {
            setState(State.Default);
            String searchString = getSearchText();
            // Re-applies the current search text to the local list after the server search.
            onSearchQueryChanged(searchString);
            // An Integer result is read as a match count. For example, 0 with text "ann" shows the
            // localized "no result for ann", and any other count clears the message. Non-Integer
            // results leave the message as it was.
            if (data instanceof Integer) {
                setEmptyScreenMessage(((Integer)data == 0) ? LocalizationManager.getString(R.string.no_result_for, searchString) : "");
            }
            if (mWebSearchListener != null) {
                mWebSearchListener.onWebSearchFinished(data);
            }
        }

        @Override
        public void onError(Exception e) {
            setState(State.Default);

            // A null exception leaves the error message unchanged, but the listener is still
            // called with it.
            if (e != null) {
                setErrorMessage(e.getMessage());
            }

            if (mWebSearchListener != null) {
                mWebSearchListener.onWebSearchFinished(e);
            }
        }
    };

    /**
     * Registered through observeBroadcasts for the DBCustomer data-did-change event, which
     * deleteCustomer also posts.
     */
    private BroadcastReceiver mCustomerDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadSearchResults();
        }
    };

    /**
     * Before onCreateView has assigned the search field there is no text to apply, so the plain
     * data reload is used instead.
     */
    private void reloadSearchResults() {
        if (mSearchEditText == null) {
            reloadData();
        } else {
            onSearchQueryChanged(getSearchText());
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCustomer.class), mCustomerDataChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is requested only without a default customer, because the focus listener would
        // otherwise discard the default customer and its displayed name.
        if (mDefaultCustomer == null) {
            mSearchEditText.requestFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_customer_list, container, false);

        listView = (AbsListView)fragment.findViewById(R.id.listView);
        listView.setOnItemClickListener(mOnItemClickListener);
        listView.setOnItemLongClickListener(mOnItemLongClickListener);

        mSearchEditText = (ClearableEditText)fragment.findViewById(R.id.searchEditText);
        // The hint is computed once here, from the filter that the text at creation time selects.
        mSearchEditText.setHint(getSearchHint());
        mSearchEditText.setSingleLine();
        mSearchEditText.setShowClearIconWhenNotInFocus(true);

        mInfoButton = (Button) fragment.findViewById(R.id.info_button);
        mSearchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                // Dropping the default customer first makes getSearchText return the field's real
                // (now empty) text for the reload.
                mDefaultCustomer = null;
                reloadSearchResults();
            }
        });
        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Focusing the field while it shows a default customer's name empties it and
                    // reloads, so the user starts a fresh search.
                    if (mDefaultCustomer != null) {
                        mDefaultCustomer = null;

                        setSearchText("");
                        reloadSearchResults();
                    }
                } else {
                    hideKeyboard();
                }
            }
        });

        // Pushes getSearchText into the field, which puts the default customer's full name there
        // when one is set, with the cursor at the end.
        setSearchText(getSearchText());

        if (mInfoButton != null) {
            mInfoButton.setVisibility(View.VISIBLE);
            mInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Newlines in the localized tip are turned into <br/> line breaks for the
                    // tooltip.
                    String tooltipMessage = LocalizationManager.getString(R.string.customer_search_tip).replace("\n", "<br/>");

                    ICAlertDialog.showTooltip(mInfoButton, tooltipMessage, R.style.ICToolTipLightStyle);
                }
            });
        }

        return fragment;
    }

    /**
     * The Phone and Email filters produce the filter-specific hint built from the filter's
     * searchHint resource, and All gives the generic search hint.
     */
    protected String getSearchHint() {
        CustomerSearchTask.SearchFilter searchFilter = getSelectedSearchFilter();
        if (searchFilter == CustomerSearchTask.SearchFilter.All) {
            return LocalizationManager.getString(R.string.search_customers);
        }

        return LocalizationManager.getString(R.string.customer_search_filter_hint, LocalizationManager.getString(searchFilter.searchHint));
    }

    /**
     * Acts only when the view exists and the cursor is valid. It scrolls to the top and clears all
     * checked rows, and bindView restores checks from mSelectedCustomer when rows are bound.
     */
    public void resetCustomerSelection() {
        if (listView == null) {
            return;
        }
        if (DBManager.isValidCursor(getCursor())) {
            listView.setSelection(0);
            listView.clearChoices();
            listView.requestLayout();
        }
    }

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();
        // The server-button title depends on whether the cursor is empty, so it is rebuilt after
        // every data change.
        invalidateRemoteSearchView();
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected void onSearchQueryChanged(String text) {
        if (text == null) {
            return;
        }
        // Text recognised as a customer QR code is consumed. The field is emptied, and no local
        // search runs for that text.
        if (ScannerSearchView.parseCustomerQrCode(text)) {
            getSearchTextView().setText("");
            return;
        }
        // The text is trimmed before it reaches the base class, and the empty-screen message and
        // server button are reset for the new query.
        text = text.trim();
        setEmptyScreenMessage("");
        invalidateRemoteSearchView();
        super.onSearchQueryChanged(text);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateRemoteSearchView();
    }

    private void deleteCustomer(final DBCustomer customer) {
        // Children are read before the dialog opens. The same list is used in the confirm handler,
        // so the message and the deletion cover the same children.
        final List<DBCustomer> children = customer.getChildren();

        // With no children the message is "<delete> <full name>?". Otherwise the localized
        // children warning is formatted with the same two arguments.
        String deleteMessage = String.format(
                children.isEmpty() ? "%s %s?" : LocalizationManager.getString(R.string.delete_customer_and_all_children),
                LocalizationManager.getString(R.string.app_general_delete),
                customer.getFullName());

        new AlertDialog.Builder(getActivity())
                .setMessage(deleteMessage)
                .setPositiveButton(R.string.app_general_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Permission is checked when the user confirms, not when the dialog opens.
                        // Without it only an error toast appears and nothing is marked.
                        if (DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.DELETE_CUSTOMER)) {
                            customer.markAsDeleted();
                            // The parent is saved with its relations. Each child is then marked
                            // and saved on its own without relations.
                            customer.saveWithRelations();

                            for (DBCustomer child : children) {
                                child.markAsDeleted();
                                child.saveWithoutRelations();
                            }

                            // Requeries the list so the deleted rows drop out (the filter excludes
                            // isDeleted rows), then selects the first remaining row.
                            reloadData();
                            selectInitialCustomer();

                            // The change broadcast goes out 400 ms later on the main thread. It
                            // also reaches this fragment's own receiver, which reloads the search
                            // results again.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    IntentBuilder.dataDidChange(DBCustomer.class).broadcast();
                                }
                            }, 400L);
                        } else {
                            ICAlertDialog.toastError(R.string.check_access_delete_customer);
                        }
                    }
                })
                .setNegativeButton(R.string.app_general_cancel, null)
                .show();
    }

    /**
     * Clearing the selection first ensures the simulated click on row 0 selects that row rather
     * than toggling it off.
     */
    public void selectInitialCustomer() {
        mSelectedCustomer = null;
        selectItem(0);
    }

    /**
     * Waits 300 ms so a list just reloaded has its rows. It then checks the row and calls the
     * item-click listener directly with null parent and view and the position as id, so it follows
     * the same path as a tap.
     */
    public void selectItem(final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    int count = listView.getCount();
                    if (count > 0 && position <= count) {
                        listView.setItemChecked(position, true);
                        // Because the click handler toggles, running this for the row that is
                        // already selected deselects it.
                        listView.getOnItemClickListener().onItemClick(null, null, position, position);
                    }
                }
            }
        }, 300);
    }

    @Override
    protected Cursor getDataCursor(String originalSearchString) {
        // Prefix that qualifies columns with the outer query's alias C. The inner subquery uses an
        // empty prefix instead.
        final String c = "C.";

        // Hides admins, service providers, guests and deleted customers from every result.
        String filterClause = String.format("(%1$sisAdmin == 0 AND %1$sisServiceProvider == 0 AND %1$sisDeleted == 0 AND %1$sisGuest == 0)", c);

        String whereClause = filterClause;

        // A row is kept when its groupKey equals the group of any customer matching the search.
        // For example, parent P with id 10 and child X with parentCustomerId 10 both have groupKey
        // 10, so a match on X alone also shows P and X's siblings.
        if (!TextUtils.isEmpty(originalSearchString)) {
            whereClause = String.format(
                    "%s AND groupKey IN (SELECT %s FROM DBCustomer WHERE %s AND (%s) )",
                    filterClause,
                    String.format("COALESCE ( %1$sparentCustomerId, %1$sparentCustomerMobileId, %1$sid, %1$smobileId)", ""),
                    String.format("(%1$sisAdmin == 0 AND %1$sisServiceProvider == 0 AND %1$sisDeleted == 0 AND %1$sisGuest == 0)", ""),
                    originalSearchString);
        }

        // groupKey is the parent's server id, else the parent's mobile id, else the row's own id
        // or mobileId. orderColumn prefixes a child with its parent's fullName||mobileId, which is
        // exactly the parent's own orderColumn, so children sort directly after their parent.
        // parentDeleted is null when no parent row joins.
        String sql = String.format(
                "SELECT C.fullName, C.firstName, C.lastName, C.imageUrl, C.email, C.cellPhone, C.phone, C.companyId, C._id, C.id, C.mobileId, C.parentCustomerMobileId, C.parentCustomerId, loc.name as companyName, \n" +
                        "(%s) AS groupKey, \n" +
                        "(IFNULL(P.fullName || P.mobileId, '') || C.fullName || C.mobileId) AS orderColumn, \n" +
                        "P.isDeleted AS parentDeleted \n" +
                        "FROM DBCustomer C LEFT JOIN DBCustomer P ON C.parentCustomerMobileId = P.mobileId OR C.parentCustomerId = P.id \n" +
                        "LEFT JOIN DBCompany loc ON C.companyId = loc.id \n" +
                        "WHERE %s \n" +
                        "ORDER BY orderColumn COLLATE NOCASE",
                String.format("COALESCE ( %1$sparentCustomerId, %1$sparentCustomerMobileId, %1$sid, %1$smobileId)", c),
                whereClause);

        // The condition text is inlined into the SQL, so no selection arguments are passed.
        return ActiveAndroid.getDatabase().rawQuery(sql, null);
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    protected AdapterView getAdapterView() {
        return listView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        // The arguments can replace the row layout through ITEM_LAYOUT_ID_KEY. Otherwise
        // item_customer_list is used.
        Bundle arguments = getArguments();
        int layoutId = R.layout.item_customer_list;
        if (arguments != null) {
            layoutId = arguments.getInt("ITEM_LAYOUT_ID_KEY", R.layout.item_customer_list);
        }

        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    @Override
    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    /**
     * Phone is tested before Email, so text valid for both counts as Phone. This method never
     * returns Name or CustomerCode.
     */
    private CustomerSearchTask.SearchFilter getSelectedSearchFilter() {
        String text = getSearchText();
        if (mPhoneNumberValidator.validate(text)) {
            return CustomerSearchTask.SearchFilter.Phone;
        }
        if (mEmailValidator.validate(text)) {
            return CustomerSearchTask.SearchFilter.Email;
        }

        return CustomerSearchTask.SearchFilter.All;
    }

    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        // Empty text yields a null condition, which leaves only the fixed filter in getDataCursor.
        if (TextUtils.isEmpty(searchString)) {
            return null;
        }

        // A default customer overrides the typed text, and the condition matches only its id or
        // mobileId.
        if (mDefaultCustomer != null) {
            return String.format("id = %s OR mobileId = %s", mDefaultCustomer.id, mDefaultCustomer.mobileId);
        }

        // Escape single quotes so the text stays inside the SQL string literals
        searchString = searchString.replace("'", "''");

        String where = null;
        // Only the Phone case uses the numeric form. The other cases use the quote-escaped text.
        String numericSearchString = LocalizationManager.getNumericString(searchString);
        switch (getSelectedSearchFilter()) {
            // Phone matches rows whose stripped cellPhone or phone starts with the numeric text.
            case Phone:
                where = String.format("%s LIKE '%s%%' OR %s LIKE '%s%%'",
                        DBCustomer.stripPhoneFormatting("cellPhone"), numericSearchString, DBCustomer.stripPhoneFormatting("phone"), numericSearchString);
                break;
            case Name:
                where = String.format("firstName LIKE '%s%%' OR lastName LIKE '%s%%' OR fullName LIKE '%s%%'",
                        searchString, searchString, searchString);
                break;
            // Email matches the text anywhere in the address, while the other fields match only as
            // prefixes.
            case Email:
                where = String.format("email LIKE '%%%s%%'", searchString);
                break;
            case CustomerCode:
                where = String.format("customerCode LIKE '%s%%'", searchString);
                break;
            case All:
                where = getUniversalFilterClause(searchString);
                break;
            default:
                break;
        }

        return where;
    }

    /**
     * Splits on whitespace and joins one group per word with AND, so every word must match. Words
     * with an empty numeric form are tested as name, customer-code and email prefixes or
     * substrings. Other words are tested against both raw and stripped phone columns. For example,
     * "ann 555" becomes (…'ann%'…) AND (…'%555%'…).
     */
    private String getUniversalFilterClause(String searchString) {
        if (searchString == null) {
            return null;
        }

        String[] words = searchString.split("\\s+");
        StringBuilder clause = new StringBuilder();
        for (String word : words) {
            if (clause.length() > 0) {
                clause.append(" AND ");
            }

            String numericWord = LocalizationManager.getNumericString(word);
            if (TextUtils.isEmpty(numericWord)) {
                clause.append(String.format("(" +
                        "firstName LIKE '%s%%' OR lastName LIKE '%s%%' OR fullName LIKE '%s%%' OR " +
                        "customerCode LIKE '%s%%' OR email LIKE '%%%s%%'" +
                        ")", word, word, word, word, word));
            } else {
                clause.append(String.format("(" +
                                "cellPhone LIKE '%%%s%%' OR phone LIKE '%%%s%%' OR " +
                                DBCustomer.stripPhoneFormatting("cellPhone") + " LIKE '%%%s%%' OR " +
                                DBCustomer.stripPhoneFormatting("phone") + " LIKE '%%%s%%'" +
                                ")",
                        word, word, numericWord, numericWord));
            }
        }

        return clause.toString();
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        ImageTextPlaceholderView customerIconView = (ImageTextPlaceholderView)view.findViewById(R.id.customer_icon);
        TextView titleTextView = (TextView)view.findViewById(R.id.customer_title);
        TextView subtitleTextView = (TextView)view.findViewById(R.id.customer_subtitle);
        View nextSiblingView = view.findViewById(R.id.child_customer_indicator_view);
        TextView companyNameView = (TextView)view.findViewById(R.id.shared_company_name);

        // Clear any image left over from a reused view before loading the new one.
        //noinspection ConstantConditions
        customerIconView.getImageView().setImageUrl(null, null);

        // With no URL the view stays cleared, so the placeholder initials show.
        String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
        if (imageUrl != null) {
            //noinspection ConstantConditions
            customerIconView.getImageView().setImageUrl(
                    imageUrl, ImageLoadingManager.getImageLoader());
        }

        // Without VIEW_CUSTOMER permission, phone numbers and emails are formatted masked.
        boolean personalDataIsMasked = !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);

        String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        String lastName = cursor.getString(cursor.getColumnIndex("lastName"));

        int companyId = cursor.getInt(cursor.getColumnIndex("companyId"));
        int companyNameColumnIndex = cursor.getColumnIndex("companyName");
        // The companyName column is optional, and its absence gives an empty name.
        String companyName = companyNameColumnIndex >= 0 ? cursor.getString(companyNameColumnIndex) : "";
        String displayName = NameFormatter.formatMaskedFullName(firstName, lastName);

        long customerMobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));
        // Check state is recomputed on every bind because row views are reused for different
        // positions.
        boolean isSelectedCustomer = mSelectedCustomer != null && mSelectedCustomer.mobileId.equals(customerMobileId);
        //noinspection ConstantConditions
        listView.setItemChecked(cursor.getPosition(), isSelectedCustomer);

        titleTextView.setText(LocalizationManager.getSafeString(displayName));

        int parentDeletedColumn = cursor.getColumnIndex("parentDeleted");

        // True when no parent row joined, which includes top-level customers, or when the parent
        // is deleted. Such rows use the phone/email description, and the rest load the full
        // customer to use its custom fields.
        boolean isOrphan = cursor.isNull(parentDeletedColumn) || cursor.getInt(parentDeletedColumn) == 1;

        if (subtitleTextView != null && mShowCustomersPhone) {
            String subTitle = "";
            if (isOrphan) {
                subTitle = getDefaultDescription(cursor, personalDataIsMasked);
            } else {
                long customerId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                DBCustomer dbCustomer = Model.load(DBCustomer.class, customerId);
                // If the customer cannot be loaded, the subtitle stays empty.
                if (dbCustomer != null) {
                    Map<String, String> customFields = dbCustomer.getCustomFieldsForDescription();
                    if (customFields != null && !customFields.isEmpty()) {
                        CustomerAttributes customerAttributes = new CustomerAttributes(customFields);
                        subTitle = customerAttributes.getDescription();
                    } else {
                        subTitle = getDefaultDescription(cursor, personalDataIsMasked);
                    }
                }
            }
            subtitleTextView.setText(LocalizationManager.getSafeString(subTitle));
        }
        customerIconView.setPlaceholderText(NameFormatter.formatInitials(firstName, lastName));

        showChildIndicator(cursor, nextSiblingView);

        if (companyNameView != null) {
            companyNameView.setText(LocalizationManager.getString(R.string.customer_shared_from_name, companyName));
            // The "shared from" label shows only for customers of a company other than the current
            // one.
            companyNameView.setVisibility(companyId == UserSession.getInstance().getCurrentCompanyId() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Falls back in order from cellPhone to phone to email, moving on whenever the formatted value
     * is empty.
     */
    private String getDefaultDescription(Cursor cursor, boolean personalDataIsMasked) {
        String description = LocalizationManager.formatPhoneNumber(
                cursor.getString(cursor.getColumnIndex("cellPhone")), personalDataIsMasked);

        if (TextUtils.isEmpty(description)) {
            description = LocalizationManager.formatPhoneNumber(
                    cursor.getString(cursor.getColumnIndex("phone")), personalDataIsMasked);

        }

        if (TextUtils.isEmpty(description)) {
            description = LocalizationManager.formatEmail(
                    cursor.getString(cursor.getColumnIndex("email")), personalDataIsMasked);
        }

        return description;
    }

    /**
     * Scans the cursor from the first row and selects the first row whose id or mobileId matches
     * the customer. The cursor is left at the matched row, or past the end when nothing matches.
     */
    public void onNavigateToCustomer(DBCustomer customer) {
        Cursor cursor = getCursor();
        if ((cursor == null) || cursor.isClosed()) {
            return;
        }

        if (!cursor.moveToFirst()) {
            return;
        }

        do {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            long mobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));
            if (Objects.equals(id, customer.id) || (mobileId == customer.mobileId)) {
                selectItem(cursor.getPosition());
                break;
            }
        } while (cursor.moveToNext());
    }

    /**
     * Hidden for rows without a live parent. For a child it shows the next-sibling line when the
     * following row has the same groupKey. For example, with parent 10, child A and child B, A
     * shows the line and B does not.
     */
    protected void showChildIndicator(Cursor cursor, View indicatorView) {
        if (indicatorView == null) {
            return;
        }
        int groupKeyIndex = cursor.getColumnIndex("groupKey");
        int parentDeletedIndex = cursor.getColumnIndex("parentDeleted");
        if ((groupKeyIndex == -1) || (parentDeletedIndex == -1)) {
            indicatorView.setVisibility(View.GONE);
            return;
        }

        boolean isHidden = cursor.isNull(parentDeletedIndex) || cursor.getInt(parentDeletedIndex) == 1;
        indicatorView.setVisibility(isHidden ? View.GONE : View.VISIBLE);

        if (isHidden) {
            return;
        }

        View nextSiblingView = indicatorView.findViewById(R.id.next_sibling_view);
        int groupKey = cursor.getInt(groupKeyIndex);
        int position = cursor.getPosition();
        // Peeking at the next row moves the shared cursor, so it is moved back because bindView
        // keeps reading from it.
        boolean groupHasMoreItems = cursor.moveToNext() && cursor.getInt(groupKeyIndex) == groupKey;
        cursor.moveToPosition(position);

        nextSiblingView.setVisibility(groupHasMoreItems ? View.VISIBLE : View.GONE);
    }

    /**
     * A default customer disables the button with an empty title. Otherwise the button enables at
     * 3 or more characters, so "ab" gives the disabled min-char title. When the cursor is valid
     * but empty and some text is present, "no records found" is prefixed.
     */
    protected void invalidateRemoteSearchView() {
        String buttonTitle;
        boolean buttonEnabled;
        if (mDefaultCustomer != null) {
            buttonTitle = "";
            buttonEnabled = false;
            setSearchButtonEnabled(buttonEnabled);
            setSearchButtonTitle(buttonTitle);
            return;
        }

        String searchText = getSearchText();
        int len = searchText == null ? 0 : searchText.length();
        buttonEnabled = len >= 3;
        buttonTitle = buttonEnabled ? LocaleHelper.SEARCH_ON_SERVER : LocaleHelper.SEARCH_ON_SERVER_MIN_CHAR;

        Cursor cursor = getCursor();
        if (DBManager.isCursorInvalidOrEmpty(cursor)) {
            buttonTitle = String.format("%s%s",
                    DBManager.isValidCursor(cursor) && len > 0 && !buttonEnabled ? LocaleHelper.NO_RECORDS_FOUND : "",
                    buttonTitle);
        }

        setSearchButtonEnabled(buttonEnabled);
        // The title always starts with a newline.
        setSearchButtonTitle("\n" + buttonTitle);
    }

    @Override
    public void onSearchButtonPressed() {
        String searchString = getSearchText();
        if (TextUtils.isEmpty(searchString)) {
            return;
        }

        CustomerSearchTask.SearchFilter filter = getSelectedSearchFilter();
        searchString = searchString.trim();
        String numericSearchString = LocalizationManager.getNumericString(searchString);

        if (filter == CustomerSearchTask.SearchFilter.Phone) {
            searchString = numericSearchString;
        }

        setState(State.Loading);
        Map<String, Object> params = CustomerSearchTask.prepareParams(searchString, filter);
        params.put("includeShared", filter.isAllowedCompanyWide());

        CustomerSearchSyncManager.performCustomerSearch(params, mCustomersSearchCallback);
    }

    public void setDefaultCustomer(DBCustomer defaultCustomer) {
        mDefaultCustomer = defaultCustomer;
    }

    @Override
    protected String getSearchText() {
        // With a default customer, its full name is reported instead of the field's text.
        return mDefaultCustomer == null ? super.getSearchText() : mDefaultCustomer.getFullName();
    }

    private void setSearchText(String text) {
        mSearchEditText.setText(text);
        // Places the cursor at the end of the new text, or at 0 for null.
        mSearchEditText.setSelection((text == null) ? 0 : mSearchEditText.getText().length());
    }

    /**
     * Counts the list as empty when no visible child view other than the remote-search footer
     * exists. getChildAt covers only the views currently laid out, so later indices give null and
     * are skipped.
     */
    public boolean isEmpty() {
        if (listView == null) {
            return true;
        }
        int count = listView.getCount();
        for (int i = 0; i < count; i++) {
            View view = listView.getChildAt(i);
            if ((view != null) && (view.getVisibility() == View.VISIBLE) && !(view instanceof RemoteSearchFooter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the numeric form of the search text only when the list shows nothing and the text is
     * classified as a phone number. Otherwise it returns null.
     */
    public String getCellPhone() {
        if (!isEmpty()) {
            return null;
        }
        CustomerSearchTask.SearchFilter filter = getSelectedSearchFilter();
        if (filter != CustomerSearchTask.SearchFilter.Phone) {
            return null;
        }
        return LocalizationManager.getNumericString(getSearchText());
    }
}
