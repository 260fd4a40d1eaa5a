/*
 * Asks the user for a void reason in a dialog that Back cannot dismiss, then voids either one
 * order item or the whole order. The dialog hosts a VoidReasonFragment inside a
 * NavigationFragment. Whether an item was set decides the title, message and button wording. When
 * the fragment reports a reason, the dialog runs voidAction, notifies its own listener and
 * dismisses. Voided items go to the kitchen printer when a setting allows it. The item must be set
 * before the view is created, and the order before a reason is confirmed.
 */
package com.velmeren.UI.Modules.Restaurant.ReasonPicker.Base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class VoidReasonDialog extends FullscreenDialogModule.DialogFragment {
    public static final String VOID_REASON_DIALOG_TAG = "voidReasonDialogTag";

    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    /**
     * When non-null, only this item is voided; when null, the whole order is. It also selects the
     * item or order wording.
     */
    private DBOrderItem mOrderItem;
    private DBOrder mOrder;
    /**
     * Passed unchanged as the approver to voidItem or voidOrder.
     */
    private DBEmployee mApprovedBy;

    private VoidReasonFragment mVoidReasonFragment;

    public DBOrderItem getOrderItem() {
        return mOrderItem;
    }

    public void setOrderItem(DBOrderItem item) {
        mOrderItem = item;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public DBEmployee getApprovedBy() {
        return mApprovedBy;
    }

    public void setApprovedBy(DBEmployee approvedBy) {
        mApprovedBy = approvedBy;
    }

    /**
     * Read only once, in onCreateView, so setting the item after the view exists does not change
     * the shown title.
     */
    protected String getTitle() {
        return LocalizationManager.getString(getOrderItem() != null ? R.string.void_item : R.string.void_order);
    }

    protected int getMessageText() {
        return getOrderItem() != null ? R.string.message_void_item_reason : R.string.message_void_order_reason;
    }

    protected int getVoidButtonText() {
        return getOrderItem() != null ? R.string.void_item : R.string.void_order;
    }

    public interface EventListener {
        void onVoided();
    }
    
    private EventListener mEventListener;

    public EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before the dialog's content is set, so it is done here and not
        // in onCreateView or onStart.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Back presses and outside touches cannot close it, so only the fragment's cancel or void
        // path dismisses it.
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_void_reason_dialog, container, false);

        mVoidReasonFragment = new VoidReasonFragment();

        mVoidReasonFragment.setListener(new VoidReasonFragment.EventListener() {
            @Override
            public void onVoid(DBVoidReason reason) {
                // The void runs before the listener is told, so onVoided sees the order already
                // changed; dismiss comes last.
                voidAction(reason);
                if(mEventListener != null) {
                    mEventListener.onVoided();
                }
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        });
        mVoidReasonFragment.getNavigationItem().setTitle(getTitle());
        mVoidReasonFragment.setMessageText(getMessageText());
        mVoidReasonFragment.setVoidButtonText(getVoidButtonText());

        // Pushed without animation so the reason list is already in place when the dialog first
        // appears.
        mNavigationFragment.pushFragmentAnimated(mVoidReasonFragment, false);

        // Uses the child fragment manager, so the navigation stack lives inside containerView and
        // is torn down with this dialog.
        getChildFragmentManager().beginTransaction().replace(R.id.containerView, mNavigationFragment).commit();

        return view;
    }

    protected void voidAction(DBVoidReason reason) {
        DBOrderItem item = getOrderItem();
        DBOrder order = getOrder();
        // Both branches return the items the void affected, and only those are handed on to the
        // kitchen print.
        List<DBOrderItem> voidedItems = item != null ?
            order.voidItem(item, reason, getApprovedBy()) :
            order.voidOrder(reason, getApprovedBy());
        sendVoidedItemsToKitchen(voidedItems);
    }

    protected void sendVoidedItemsToKitchen(List<DBOrderItem> voidedItems) {
        DBCompany company = DBCompany.currentCompany();
        // Prints only when the sendVoid setting reads true. The value passed with it is true only
        // when a current company exists and its business type is a restaurant.
        if (Settings.getBool("sendVoid", company != null && company.getBusinessType().isRestaurant())) {
            // Kitchen-print mode limited to the voided items, not the full order.
            ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT, voidedItems);
            OrderDetailsDialog.printReceiptForOrder(getOrder(), receiptSettings, getFragmentManager());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            if(windowManager != null) {
                windowManager.getDefaultDisplay().getSize(size);
            }
            if (window != null) {
                // Sizes the window to its content each time the dialog starts.
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
