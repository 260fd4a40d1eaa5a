/*
 * Shows a popup menu of table actions, built once from popup_table_actions when it is constructed.
 * A click on any of its five buttons dismisses the popup and then calls the matching listener
 * method. The change-server button is hidden unless the current user holds the permission to
 * assign a server to a table. The popup is sized to its content's natural measured size.
 */
package com.velmeren.UI.Modules.HostView.Subpages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;

public class TableActionsPopup extends PopupWindow implements View.OnClickListener {
    public interface EventListener {
        void transferOrder();
        void mergeTable();
        void changeServer();
        void cancelOrder();
        void clearTable();
    }

    /**
     * Must not be null, because onClick calls it without a check.
     */
    private final EventListener mListener;

    private View mTransferTableButton;
    private View mChangeServerButton;
    private View mMergeTableButton;
    private View mClearOrderButton;
    private View mClearTableButton;

    public TableActionsPopup(Context context, EventListener listener) {
        super(context);
        mListener = listener;
        instanceInitialize(context);
    }

    private void instanceInitialize(Context context) {

        final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the popup is left with no content and all button fields stay null.
        if (layoutInflater == null) {
            return;
        }
        @SuppressLint("InflateParams") View contentView = layoutInflater.inflate(R.layout.popup_table_actions, null, false);

        mTransferTableButton = contentView.findViewById(R.id.transfer_table_button);
        mChangeServerButton = contentView.findViewById(R.id.change_server_button);
        mMergeTableButton = contentView.findViewById(R.id.merge_table_button);

        mClearOrderButton = contentView.findViewById(R.id.clear_order_button);
        mClearTableButton = contentView.findViewById(R.id.clear_table_button);

        mTransferTableButton.setOnClickListener(this);
        mChangeServerButton.setOnClickListener(this);
        mMergeTableButton.setOnClickListener(this);
        mClearOrderButton.setOnClickListener(this);
        mClearTableButton.setOnClickListener(this);

        // Permission is read only once, at construction; GONE removes the button from the layout,
        // so the measured size leaves it out.
        boolean canChangeServer = DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ALLOW_ASSIGN_SERVER_TO_TABLE);
        mChangeServerButton.setVisibility(canChangeServer ? View.VISIBLE : View.GONE);

        setContentView(contentView);

        // Measuring with UNSPECIFIED specs gives the content's natural size, which then becomes
        // the popup's fixed width and height.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        setWidth(contentView.getMeasuredWidth());
        setHeight(contentView.getMeasuredHeight());

        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable is set together with outside touchability so that touches outside
        // the popup dismiss it.
        setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onClick(View v) {
        // The popup is dismissed before the listener runs; each view matches only one branch, so a
        // click triggers exactly one action, and the clear-order button maps to cancelOrder.
        dismiss();

        if (v == mTransferTableButton) {
            mListener.transferOrder();
        }
        if (v == mChangeServerButton) {
            mListener.changeServer();
        }
        if (v == mMergeTableButton) {
            mListener.mergeTable();
        }
        if (v == mClearOrderButton) {
            mListener.cancelOrder();
        }
        if (v == mClearTableButton) {
            mListener.clearTable();
        }
    }
}
