/*
 * Shows a dialog for choosing which items and tips of an order to refund, wrapping a
 * RefundFragment in a navigation stack whose bar holds cancel and refund buttons, alongside a
 * refund-all button from the layout. The order must be set, through show(manager, order) or
 * setOrder, before the view is created, because onCreateView hands it to the fragment and onRefund
 * reads its id. A refund with at least one item broadcasts a request to activate the register
 * module carrying the order id, items and tips; with no items it shows a warning instead, and the
 * dialog is dismissed either way.
 */
package com.velmeren.UI.Modules.Orders.Subpages;

import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class RefundDialog extends ICDialogFragment implements ICFragment.EventListener {
    private DBOrder mOrder;
    /**
     * One refund fragment per dialog, created with it and read by both refund button listeners.
     */
    private final RefundFragment mRefundFragment = new RefundFragment();

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        this.mOrder = order;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here, right after the base dialog is created and before any
        // content is set, which requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Height becomes 80% of the screen height, e.g. 1920 px gives 1536 px; the width is left
        // as the dialog already has it.
        params.height = (int) ((double) metrics.heightPixels * 0.8d);

        getDialog().getWindow().setAttributes(params);
    }

    public void show(FragmentManager manager, DBOrder order) {
        setOrder(order);
        // Passes the fragment's current tag, which is null until a tag has been assigned.
        show(manager, getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refund_dialog, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();

        // The bar buttons are built in code, styled through theme attributes rather than inflated
        // from the layout.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        FontRobotoMediumGlyphButton refundButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        refundButton.setText(R.string.register_refund);
        refundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refunds only the items checked and tips chosen in the fragment; dismiss runs
                // even when onRefund only warned.
                onRefund(mRefundFragment.getCheckedOrderItems(), mRefundFragment.getTipsForRefund());
                dismiss();
            }
        });

        Button refundAllButton = (Button)view.findViewById(R.id.refund_all_button);
        refundAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refunds every item and tip the fragment offers, regardless of what is checked.
                onRefund(mRefundFragment.getAllItemsForRefund(), mRefundFragment.getAllTipsForRefund());
                dismiss();
            }
        });

        mRefundFragment.getNavigationItem().setLeftButton(cancelButton);
        mRefundFragment.getNavigationItem().setRightButton(refundButton);
        mRefundFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mRefundFragment.getNavigationItem().setTitle(R.string.order_refund_return);

        // Hands the order to the fragment, so it must already be set when the view is created.
        mRefundFragment.setOrder(getOrder());
        mRefundFragment.setListener(this);

        getChildFragmentManager().beginTransaction().replace(R.id.refund_container, navigationFragment).commit();
        navigationFragment.pushFragmentAnimated(mRefundFragment, false);

        return view;
    }

    public void onRefund(List<DBOrderItem> itemsForRefund, List<DBTip> tipsForRefund) {
        // Only the item list is checked, so tips chosen without any item still produce the warning
        // and no refund.
        if (itemsForRefund.isEmpty()) {
            ICAlertDialog.warning(LocalizationManager.getString(R.string.no_items_were_included_to_refund));
            return;
        }

        // The register module type is resolved for the current company, and the order travels by
        // id under refundOrderMobileId.
        IntentBuilder.activateModule(com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.REGISTER))
                .putUserInfo("refundOrderMobileId", getOrder().getId())
                .putUserInfo("orderItemsForRefund", itemsForRefund)
                .putUserInfo("orderTipsForRefund", tipsForRefund)
                .broadcast();
    }
}
