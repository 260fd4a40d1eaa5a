/*
 * Lists the current customer's memberships from the local DBMembershipInfo table, newest start
 * date first. The base list fragment drives it: it asks getCursorRequest for the query, inflates a
 * row with createItemView, and fills each row from the cursor in bindView.
 * requestRemoteDataIfNeeded starts a membership refresh sync for the customer unless the base
 * class says to skip the refresh. getEmptyViewTextId supplies the empty-list text.
 */
package com.velmeren.UI.Modules.Customers.Memberships;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDataListBaseFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;

import java.sql.Date;

public class CustomerMembershipsFragment extends CustomerDataListBaseFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        String query = DBMembershipInfo.getCustomerMembershipsClause(getCustomer());
        // A null or empty clause yields no request at all instead of an unfiltered query over
        // every membership.
        return TextUtils.isEmpty(query) ? null : new CursorFragment.CursorRequest(DBMembershipInfo.class, null, query, null, "startDate DESC");
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_customer_memberships_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView typeTextView = view.findViewById(R.id.type_text_view);
        TextView nameTextView = view.findViewById(R.id.name_text_view);
        TextView membershipIdTextView = view.findViewById(R.id.membership_id_text_view);
        TextView statusTextView = view.findViewById(R.id.status_text_view);
        TextView finishDateTextView = view.findViewById(R.id.finish_date_text_view);

        // Columns are looked up by name on each bind, so they must exist in the DBMembershipInfo
        // table under exactly these names.
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String membershipId = cursor.getString(cursor.getColumnIndex("membershipId"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        // finishDate is stored as milliseconds. It is wrapped in a java.sql.Date and then copied
        // into a java.util.Date with the same milliseconds for formatting, using format code 20.
        Long finishDate = cursor.getLong(cursor.getColumnIndex("finishDate"));

        Date date = new Date(finishDate);

        String formattedDate = LocalizationManager.formatDate(new java.util.Date(date.getTime()), 20);

        typeTextView.setText(type);
        nameTextView.setText(name);
        membershipIdTextView.setText(membershipId);
        statusTextView.setText(status);
        finishDateTextView.setText(formattedDate);
    }

    @Override
    public void requestRemoteDataIfNeeded() {
        // When the base class signals a skip, no sync starts and the list keeps showing local
        // data.
        if (skipDataRefresh()) return;
        // The sync is keyed by the customer's id, so getCustomer must return a customer here.
        startRemoteDataSync(ICSyncScenario.membershipInfoRefreshSyncScenario(getCustomer().id));
    }

    @Override
    protected int getEmptyViewTextId() {
        return R.string.empty_customer_memberships;
    }
}
