/*
 * Lists the sub-contacts of a main customer with checkboxes, shows the main customer as a header
 * row, and keeps a list of the checked customers. The cursor request selects the main customer's
 * children by server or mobile parent id. bindView loads each row's model and shares bindCustomer
 * with the header. Checkbox changes edit the selected list and rebind the header. Add, edit and
 * cancel actions go to the listener, and customer data-change broadcasts reload the rows.
 * setMainCustomer must be called before the cursor is requested or any row is bound, because both
 * read the main customer's fields.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.Subcontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialCheckBox;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class SubContactListFragment extends CursorFragment {
    private ListView mListView;
    private DBCustomer mMainCustomer;

    private View mMainCustomerHeaderView;
    /**
     * Holds the checked customers. contains and remove decide membership through
     * DBCustomer.equals.
     */
    private List<DBCustomer> mSelectedCustomers = new ArrayList<>();

    public DBCustomer getMainCustomer() {
        return mMainCustomer;
    }

    /**
     * Rebinds the header at once if the view already exists; otherwise onViewCreated does it.
     */
    public void setMainCustomer(DBCustomer mainCustomer) {
        mMainCustomer = mainCustomer;
        invalidateHeaderView();
    }

    public List<DBCustomer> getSelectedCustomers() {
        return mSelectedCustomers;
    }

    public void setSelectedCustomers(List<DBCustomer> selectedCustomers) {
        // Stores the given list itself, so later checks change the caller's list.
        mSelectedCustomers = selectedCustomers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sub_customer_list, container, false);

        mListView = rootView.findViewById(R.id.listView);

        getNavigationItem().setTitle(R.string.walk_in_sub_contacts_list_title);

        // The navigation bar buttons are built in code each time the view is created: cancel on
        // the left and add sub-contact on the right.
        FontRobotoMediumGlyphButton finishButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListener listener = getListener();
                if (listener != null) {
                    listener.onCancelButtonPressed();
                }
            }
        });
        getNavigationItem().setLeftButton(finishButton);
        getNavigationItem().setLeftPaddingDimenRes(R.dimen.small_content_padding);

        Button addUserButton = new Button(getActivity(), null, R.attr.ic_theme_textactionbutton_style);
        addUserButton.setText(DBFormFieldSettings.getSubContactsTitle());
        // Caps the add button at 150 dp, converted to pixels for this screen.
        addUserButton.setMaxWidth(GraphicsHelper.dpToPx(getActivity(), 150.0f));
        addUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListener listener = getListener();
                if (listener != null) {
                    listener.onAddSubContact();
                }
            }
        });

        getNavigationItem().setRightButton(addUserButton);
        getNavigationItem().setRightPaddingDimenRes(R.dimen.page_content_padding);

        // The header reuses the row layout so bindCustomer can fill it like any other row.
        mMainCustomerHeaderView = inflater.inflate(R.layout.item_sub_customer_list, null, false);
        // As a header, it sits above the cursor rows and scrolls with them.
        mListView.addHeaderView(mMainCustomerHeaderView);

        return rootView;
    }

    @Override
    protected void observeBroadcasts(boolean subscribe) {
        super.observeBroadcasts(subscribe);

        BroadcastManager.observeBroadcast(subscribe, SyncableEntity.getDataDidChangeEventName(DBCustomer.class), mCustomersChanged);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateHeaderView();
    }

    @Override
    protected CursorRequest getCursorRequest() {
        final DBCustomer mainCustomer = getMainCustomer();

        String[] projection = new String[]{"_id"};
        // The main customer is matched by either id, so children linked only by server id or only
        // by mobile id both appear.
        String[] selectionArgs = new String[]{String.valueOf(mainCustomer.id), String.valueOf(mainCustomer.mobileId)};

        // Only _id is fetched, and rows are sorted by fullName without regard to case.
        return new CursorRequest(
            DBCustomer.class,
            projection,
            "isDeleted == 0 AND (parentCustomerId = ? OR parentCustomerMobileId = ?)",
            selectionArgs,
            "fullName COLLATE NOCASE"
        );
    }

    @Override
    protected AdapterView getAdapterView() {
        return mListView;
    }

    private void invalidateHeaderView() {
        // Both the view and the header must exist. Earlier calls do nothing, and onViewCreated
        // binds the header later.
        if (getView() != null && mMainCustomerHeaderView != null) {
            bindCustomer(mMainCustomerHeaderView, mMainCustomer);
        }
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_sub_customer_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        final long rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        final DBCustomer customer = Model.load(DBCustomer.class, rowId);

        bindCustomer(view, customer);
    }

    private void bindCustomer(View view, final DBCustomer customer) {
        // Binding the header before a main customer is set does nothing.
        if (customer == null) return;

        String customerName = NameFormatter.formatMaskedFullName(customer.firstName, customer.lastName);

        DBCustomer mainCustomer = getMainCustomer();
        // Marks the main customer's own entry, which is the header row.
        if (mainCustomer.equals(customer)) {
            customerName += " (main)";
        }

        final TextView titleTextView = view.findViewById(R.id.customer_title);
        final MaterialGlyphButton editButton = view.findViewById(R.id.edit_sub_contact_item);
        final MaterialCheckBox customerCheckBox = view.findViewById(R.id.customer_check_box);
        final ImageTextPlaceholderView customerIconView = view.findViewById(R.id.customer_icon);

        // Clears any image left from a recycled view before loading this customer's, so a customer
        // without an image does not keep the previous one.
        customerIconView.getImageView().setImageUrl(null, null);
        if (customer.imageUrl != null) {
            customerIconView.getImageView().setImageUrl(customer.imageUrl, ImageLoadingManager.getImageLoader());
        }
        customerIconView.setPlaceholderTextSize(21);
        customerIconView.setPlaceholderText(customer.getInitials());

        titleTextView.setText(customerName);

        // Detaching the listener before setChecked stops the rebinding of a recycled row from
        // adding or removing a customer.
        customerCheckBox.setOnCheckedChangeListener(null);
        customerCheckBox.setChecked(getSelectedCustomers().contains(customer));
        customerCheckBox.setOnCheckedChangeListener(new MaterialCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MaterialCheckBox view, boolean isChecked) {
                toggleCustomers(isChecked, customer);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onEditSubContact(customer);
                }
            }
        });
    }

    /**
     * Checking appends the customer and unchecking removes one matching entry. The header is
     * rebound afterwards so its checkbox matches the list.
     */
    private void toggleCustomers(boolean isChecked, DBCustomer customer) {
        if (isChecked) {
            getSelectedCustomers().add(customer);
        } else {
            getSelectedCustomers().remove(customer);
        }
        invalidateHeaderView();
    }

    /*Event listener*/

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {

        void onEditSubContact(DBCustomer customer);
        void onCancelButtonPressed();
        void onAddSubContact();
    }

    /**
     * Any change to stored customers reloads the rows, so added or edited sub-contacts appear.
     */
    private BroadcastReceiver mCustomersChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };
}
