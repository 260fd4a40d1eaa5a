/*
 * Shows a searchable, cursor-backed list of the companies the signed-in user may access, and
 * reports the tapped company to its listener. The overrides supply SearchableCursorFragment with
 * the query, the search filter, the list view, the search field and the row views. A tap reloads
 * the full company record by its _id before handing it on.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.SearchableCursorFragment;

import java.util.Locale;

public class CompanyListFragment extends SearchableCursorFragment {
    private ListView mListView;
    private EditText mSearchEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_company_list_inverse, container, false);

        mListView = (ListView) rootView.findViewById(R.id.listView);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops the parent from taking over the touch so the list can scroll inside a
                // scrolling parent; returning false leaves normal list handling in place.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mSearchEditText = (EditText) rootView.findViewById(R.id.searchEditText);
        mSearchEditText.setSingleLine();
        // Single line with a Done action, so the keyboard offers Done instead of inserting
        // newlines.
        mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                // Only _id is read from the row, and the company is then loaded as a full
                // DBCompany. If that load gives null, an error toast is shown and the listener is
                // not called.
                DBCompany company = SyncableEntity.load(DBCompany.class, cursor.getLong(cursor.getColumnIndex("_id")));
                if (company != null) {
                    if (getListener() != null) {
                        getListener().onCompanySelected(company);
                    }
                } else {
                    ICAlertDialog.toastError(R.string.no_current_company);
                }
            }
        });

        return rootView;
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        // The same user id fills both placeholders. User 42 sees only stores mapped to employee 42
        // with allowAccess = 1. A current user id of 0 passes the second test and sees every
        // company that is neither deleted nor locked out. Rows are ordered by displayOrder.
        String currentUserId = String.valueOf(UserSession.getInstance().getCurrentUserId());
        return new CursorFragment.CursorRequest(DBCompany.class,
                new String[] {"_id", "id", "name", "address", "city"},
                "isDeleted = 0 and isLockedOut = 0 and (" +
                        "id in (select storeId from DBEmployeeLocationsMap where employeeId = ? and allowAccess = 1)" +
                        " or ? = \"0\"" +
                ")",
                new String[]{
                        currentUserId, currentUserId
                },
                "displayOrder"
        );
    }

    @Override
    protected AdapterView getAdapterView() {
        return mListView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_company_inverse, parent, false);
    }

    @Override
    protected void bindView(View convertedView, Context context, Cursor cursor) {
        TextView nameTextView = (TextView) convertedView.findViewById(R.id.nameTextView);
        TextView addressTextView = (TextView) convertedView.findViewById(R.id.addressTextView);
        TextView idTextView = (TextView) convertedView.findViewById(R.id.idTextView);

        String idText = cursor.getString(cursor.getColumnIndex("id"));
        String nameText = cursor.getString(cursor.getColumnIndex("name"));
        // The address line is address and city joined by a comma, e.g. "12 Oak St, Riverton".
        String addressText = String.format("%s, %s",
                cursor.getString(cursor.getColumnIndex("address")),
                cursor.getString(cursor.getColumnIndex("city"))
        );

        nameTextView.setText(nameText);
        addressTextView.setText(addressText);
        idTextView.setText(idText);
    }

    @Override
    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        // Null or empty search text returns null.
        if (TextUtils.isEmpty(searchString)) {
            return null;
        }

        // Quotes are doubled so the search text stays inside the SQL string literals
        String escapedSearchString = searchString.replace("'", "''");

        // Each %% becomes a literal SQL % wildcard. "Oak" matches an id, name or address
        // containing Oak, or a city starting with Oak, because the city pattern has no leading
        // wildcard.
        return String.format(Locale.US, "id LIKE '%%%s%%' OR name LIKE '%%%s%%' OR address LIKE '%%%s%%' OR city LIKE '%s%%'",
                escapedSearchString, escapedSearchString, escapedSearchString, escapedSearchString);
    }

    /**
     * Implemented by hosts that want the chosen company; getListener casts the base listener to
     * this type.
     */
    public interface EventListener extends ICFragment.EventListener {
        public void onCompanySelected(DBCompany company);
    }
}
