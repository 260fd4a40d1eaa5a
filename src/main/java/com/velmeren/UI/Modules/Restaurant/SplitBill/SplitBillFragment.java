/*
 * Lets a user split one order into several bills, then print or pay each bill. One
 * OrderBillFragment per bill is kept in mBillFragments, in the same order as the child views of
 * mBillsLayout, so a list index is also a view index and, once onDeleteBill renumbers items, a
 * bill number. Each item records its bill in splitBillNumber, and tapped items gather in
 * mSeletedItems until a bill's drop button moves them with onDropItemsToBill. invalidateView
 * rebuilds every bill from the order, while invalidateBills only refreshes the bills that exist
 * and tells the listener whether Save may be shown.
 */
package com.velmeren.UI.Modules.Restaurant.SplitBill;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Restaurant.SplitBill.BillDetails.OrderBillFragment;
import com.velmeren.UI.Modules.Restaurant.SplitBill.BillDetails.SplitBillDetailsDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class SplitBillFragment extends ICFragment implements View.OnClickListener, OrderBillFragment.EventListener, PaymentsFragmentDialog.EventListener {
    /**
     * Entry i belongs to the i-th child of mBillsLayout; addBill and onDeleteBill change the list
     * and the views together so the two stay aligned.
     */
    private List<OrderBillFragment> mBillFragments = new ArrayList<>();
    /**
     * Items picked across bills that wait to be dropped onto one bill; onItemSelected toggles
     * membership, so a second tap removes an item.
     */
    private List<DBOrderItem> mSeletedItems = new ArrayList<>();
    private NumpadDialog mNumpadDialog;

    /**
     * Fragment manager tag for the numpad dialog that asks how many equal parts to create.
     */
    public static final String SELECT_SPLIT_BILL_PARTS_TAG = "Select split bill parts";
    private View mView, mSeletedItemsLayout, mSelectionCancelView, mSplitControlsLayout, mAddNewManualBillLayout;
    private TextView mSelectedItemsText;
    private ViewGroup mBillsLayout;

    private View mSplitEqualButton, mSplitCoversButton, mSplitManuallyButton, mPrintAllButton, mResetButton;

    private DBOrder mOrder;

    /**
     * The order may arrive before onCreateView; invalidateView then returns at once, and
     * onCreateView builds the bills later.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        invalidateView();
    }

    public void saveSplit() {
        // onDeleteBill shifts later bills down, so i steps back after a delete and the bill that
        // slides into slot i is checked. If bill 1 is deleted out of 0..3, the old bill 2 becomes 1
        // and is checked next. Deleting down to one bill also resets the whole split from inside this loop.
        for  (int i = 0; i < mBillFragments.size(); i++) {
            OrderBillFragment f = mBillFragments.get(i);
            if (f.getItems().isEmpty()) {
                onDeleteBill(i);
                i--;
            }
        }
        // Saves only if two or more bills remain after empty ones are removed; if deletions left
        // one bill, onDeleteBill has already undone the split.
        if (mBillFragments.size() > 1) {
            // With isSplit set, invalidateView rebuilds from the saved split and shows Print all
            // instead of the split controls.
            mOrder.isSplit = true;
            mOrder.saveAsOnHoldAndNotify();
            invalidateView();
            if (getListener() != null) {
                getListener().onBillSplit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_split_bill, container, false);

        mSeletedItemsLayout = mView.findViewById(R.id.selected_items_layout);
        mSelectedItemsText = (TextView) mView.findViewById(R.id.selected_items_text_view);
        mSelectionCancelView = mView.findViewById(R.id.select_cancel_view);
        mBillsLayout = (ViewGroup) mView.findViewById(R.id.bills_layout);
        mSplitControlsLayout = mView.findViewById(R.id.split_controls_layout);
        mSplitEqualButton = mView.findViewById(R.id.split_equal_button);
        mSplitCoversButton = mView.findViewById(R.id.split_by_covers_button);
        mSplitManuallyButton = mView.findViewById(R.id.split_manually_button);
        mAddNewManualBillLayout = mView.findViewById(R.id.add_bill_layout);
        mPrintAllButton = mView.findViewById(R.id.print_all_button);
        mResetButton = mView.findViewById(R.id.reset_split_button);

        mSelectionCancelView.setOnClickListener(this);
        mSplitEqualButton.setOnClickListener(this);
        mSplitCoversButton.setOnClickListener(this);
        mSplitManuallyButton.setOnClickListener(this);
        mAddNewManualBillLayout.setOnClickListener(this);
        mSelectedItemsText.setOnClickListener(this);
        mPrintAllButton.setOnClickListener(this);
        mResetButton.setOnClickListener(this);

        // Builds the bills here if setOrder ran before the view existed.
        invalidateView();

        return mView;
    }

    private void invalidateBills() {
        // Reset is offered only with more than one bill and no payments on the order, since a
        // reset clears every item's bill number.
        mResetButton.setVisibility((mBillFragments.size() > 1 && mOrder.getPayments().isEmpty()) ? View.VISIBLE : View.GONE);

        // Counts numbered bills that hold items. The single unsplit bill has no number and never
        // counts. For example, bills 0, 1 and 2 with items only in 0 and 2 give 2, so Save is
        // shown.
        int validBills = 0;
        for (OrderBillFragment f : mBillFragments) {
            Integer billNumber = f.getBillNumber();
            if (billNumber != null) {
                // Bill info is recreated from the order on each refresh so its totals include
                // items that were just moved.
                f.setBillInfo(mOrder.createBillInfo(billNumber));
                if (!f.getItems().isEmpty()) {
                    validBills++;
                }
            }
            // Every bill shows its drop button while any item is selected.
            f.setShowDropButton(!mSeletedItems.isEmpty());
            f.invalidateView();
        }

        if (getListener() != null) {
            getListener().onShowSaveButton(validBills > 1);
        }
    }

    private void invalidateView() {
        if (mView == null) {
            return;
        }

        // Save starts hidden after a rebuild; it stays hidden until invalidateBills runs, because
        // the rebuild below does not call it.
        if (getListener() != null) {
            getListener().onShowSaveButton(false);
        }

        // Clears the list and the views together so their indices stay aligned.
        mBillFragments.clear();
        mBillsLayout.removeAllViews();

        if (mOrder == null) {
            return;
        }

        // A saved split with a check split count above 1 is shown as that many part bills by
        // index; any other saved split is shown per item bill number. An unsplit order gets one
        // bill with null info.
        if (mOrder.isSplit) {
            if (mOrder.getCheckSplitCount() > 1) {
                showBillParts();
            } else {
                showBillNumbers();
            }
        } else {
            addBill(null);
        }

        // Manual splitting needs at least two items, and splitting by covers needs a party size
        // above 1.
        boolean hasMultipleItems = mOrder.getItems().size() > 1;

        mAddNewManualBillLayout.setVisibility(View.GONE);
        mSplitManuallyButton.setVisibility(hasMultipleItems ? View.VISIBLE : View.GONE);
        mSplitCoversButton.setVisibility(mOrder.partySize > 1 ? View.VISIBLE : View.GONE);
        mSplitControlsLayout.setVisibility(!mOrder.isSplit ? View.VISIBLE : View.GONE);
        mPrintAllButton.setVisibility(mOrder.isSplit ? View.VISIBLE : View.GONE);
        mResetButton.setVisibility((mBillFragments.size() > 1 && mOrder.getPayments().isEmpty()) ? View.VISIBLE : View.GONE);
    }

    private void showBillParts() {
        for (int i = 0; i < mOrder.getCheckSplitCount(); i++) {
            addBill(mOrder.createBillInfo(i));
        }
    }

    private void showBillNumbers() {
        // Adds one bill per distinct splitBillNumber, in the order each number first appears among
        // the items; items with a null number are skipped. Items numbered 0, 2, 0, 1 give bills 0,
        // 2, 1.
        for (DBOrderItem item : mOrder.getItems()) {
            if (item.splitBillNumber != null) {
                OrderBillFragment billFragment = ListHelper.firstOrDefault(mBillFragments, new ListHelper.ItemDelegate<OrderBillFragment, Boolean>() {
                    @Override
                    public Boolean getItem(OrderBillFragment f) {
                        return Objects.equals(f.getBillNumber(), item.splitBillNumber);
                    }
                });
                if (billFragment == null) {
                    addBill(mOrder.createBillInfo(item.splitBillNumber));
                }
            }
        }

        // Put the rounding remainder on the last bill so the bills add up to the order total
        double totalCharge = mOrder.getChargeTotal();
        // The remainder goes to the last bill in list order, not to the highest bill number. For
        // an order total of 10.00 with bills of 3.33 and 6.66, the sum is 9.99, so the last bill
        // becomes 6.67.
        DBOrder.BillInfo lastBill = null;
        double splitTotalCharge = 0.0;
        for (OrderBillFragment f: mBillFragments) {
            DBOrder.BillInfo billInfo = f.getBillInfo();
            // Bills without info are left out of the sum.
            if (billInfo == null) {
                continue;
            }
            splitTotalCharge += billInfo.chargeTotal;
            lastBill = billInfo;
        }

        if (lastBill != null) {
            lastBill.chargeTotal += (totalCharge - splitTotalCharge);
        }
    }

    @Override
    public void onClick(View v) {
        // Separate ifs rather than else-ifs; a clicked view matches at most one of these fields.
        if (v == mSelectionCancelView) {
            cancelItemsSelection();
            invalidateBills();
        }
        if (v == mAddNewManualBillLayout) {
            // A new manual bill is numbered by the current count, so with bills 0 and 1 it becomes
            // bill 2.
            OrderBillFragment billFragment = addBill(mOrder.createBillInfo(mBillFragments.size()));
            billFragment.setShowDropButton(!mSeletedItems.isEmpty());
            billFragment.setInManualSplitMode(true);
        }
        if (v == mSplitCoversButton) {
            splitBillOnParts(mOrder.partySize);
        }
        if (v == mSplitEqualButton) {
            splitOnEqualParts();
        }
        if (v == mSplitManuallyButton) {
            splitManually();
        }
        if (v == mPrintAllButton) {
            // Prints are spaced 100 ms apart, starting at 0, so three bills print at 0, 100 and
            // 200 ms. Each runnable reads the bill info only when it runs.
            int printDelay = 0;
            for (final OrderBillFragment billFragment : mBillFragments) {
                mPrintAllButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onPrintBill(billFragment.getBillInfo());
                    }
                }, printDelay);
                printDelay += 100;
            }
        }
        if(v == mResetButton){
            resetSplit();
        }
    }

    private void resetSplit() {
        // Undoes the whole split: it clears every item's bill number and the part count, saves the
        // order with its relations, then rebuilds to one bill with the split controls.
        mOrder.isSplit = false;
        for (DBOrderItem i : mOrder.getItems()) {
            i.splitBillNumber = null;
        }
        mOrder.setCheckSplitCount(0);
        mOrder.saveWithRelations();
        invalidateView();
        if(getListener() != null) {
            // The popup uses this to switch its right button back to Save.
            getListener().onSplitReset();;
        }
    }

    private void cancelItemsSelection() {
        // Clearing the selection also hides every bill's drop button through invalidateBills.
        mSeletedItems.clear();
        mSeletedItemsLayout.setVisibility(View.GONE);
        invalidateBills();
    }

    private void splitOnEqualParts() {
        mNumpadDialog = new NumpadDialog(R.layout.fragment_numpad_split_bill_parts);
        mNumpadDialog.getNumpadFragment().setTitle(LocalizationManager.getString(R.string.restaurant_party_size_custom_amount));
        mNumpadDialog.getNumpadFragment().setShowPlusMinusButton(false);
        mNumpadDialog.getNumpadFragment().setStyle(NumpadFragment.Style.QUANTITY);
        mNumpadDialog.getNumpadFragment().setListener(new NumpadFragment.EventListener() {
            @Override
            public void onNumpadValueChanged(NumpadFragment fragment, Number value) {

            }

            @Override
            public void onNumpadDidPressEnter(NumpadFragment fragment) {
                // The entry is truncated to an int. Values below 1 are rejected and the dialog
                // stays open; 1 is accepted and leaves a single part.
                int value = fragment.getValue().intValue();
                if (value < 1) {
                    ICAlertDialog.toastError("Should be more than 1");
                } else {
                    splitBillOnParts(value);
                    mNumpadDialog.dismiss();
                }
            }
        });
        mNumpadDialog.show(getChildFragmentManager(), SELECT_SPLIT_BILL_PARTS_TAG);
    }

    /**
     * Expects the single unsplit bill at index 0 that invalidateView created for an unsplit order.
     */
    private void splitManually() {
        mAddNewManualBillLayout.setVisibility(View.VISIBLE);
        mSplitControlsLayout.setVisibility(View.GONE);

        OrderBillFragment billFragment = mBillFragments.get(0);
        billFragment.setInManualSplitMode(true);
        billFragment.setBillInfo(mOrder.createBillInfo(0));
        // Every item starts on bill 0, so bill 1 starts empty and is filled by selecting items and
        // dropping them on it.
        for (DBOrderItem item : mOrder.getItems()) {
            item.splitBillNumber = 0;
        }

        OrderBillFragment newBillFragment = addBill(mOrder.createBillInfo(1));
        newBillFragment.setInManualSplitMode(true);

        invalidateBills();
    }

    /**
     * Expects only the unsplit bill to exist. It becomes part 0 and parts − 1 bills are added, so
     * a party size of 4 gives bills 0 to 3. The part count is set on the order before any bill
     * info is created from it.
     */
    private void splitBillOnParts(int parts) {
        mSplitControlsLayout.setVisibility(View.GONE);

        mOrder.setCheckSplitCount(parts);
        mOrder.onOrderChanged();
        mBillFragments.get(0).setBillInfo(mOrder.createBillInfo(0));

        for (int i = 1; i < parts; i++) {
            addBill(mOrder.createBillInfo(i));
        }

        invalidateBills();
    }

    /**
     * Each bill gets its own 400 dp wide FrameLayout with a generated id and a right margin,
     * tagged with the order and appended to mBillsLayout, and the bill fragment is committed into
     * that container.
     */
    private OrderBillFragment addBill(DBOrder.BillInfo billInfo) {
        DBOrder billOrder = mOrder;
        int pageId = View.generateViewId();
        FrameLayout billLayout = new FrameLayout(getActivity());
        int billWidth = GraphicsHelper.dpToPx(getActivity(), 400.0f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(billWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.page_content_padding), 0);
        billLayout.setLayoutParams(layoutParams);
        billLayout.setTag(billOrder);
        billLayout.setId(pageId);

        OrderBillFragment fragment = new OrderBillFragment();
        fragment.setOrder(billOrder);
        fragment.setBillInfo(billInfo);

        mBillsLayout.addView(billLayout);
        mBillFragments.add(fragment);
        // Commit only schedules the transaction, so settings made on the returned fragment apply
        // before its view exists.
        getChildFragmentManager().beginTransaction().replace(pageId, fragment).commit();
        fragment.setListener(this);
        return fragment;
    }

    //region OrderBillFragment.EventListener

    @Override
    public void onItemSelected(DBOrderItem item) {
        if (mSeletedItems.contains(item)) {
            mSeletedItems.remove(item);
        } else {
            mSeletedItems.add(item);
        }
        mSeletedItemsLayout.setVisibility(mSeletedItems.isEmpty() ? View.GONE : View.VISIBLE);
        // The hint shows the selected count with the matching plural of "items".
        mSelectedItemsText.setText(LocalizationManager.getString(R.string.split_bill_items_selected_hint, mSeletedItems.size(), LocalizationManager.getQuantityString(R.plurals.items, mSeletedItems.size())));

        invalidateBills();
    }

    @Override
    public boolean isItemSelected(DBOrderItem item) {
        return mSeletedItems.contains(item);
    }

    @Override
    public void onDeleteBill(int billIndex) {
        // Items on the deleted bill fall back to bill 0 and leave the selection.
        for (DBOrderItem i : mOrder.getItems()) {
            if (billIndex == i.splitBillNumber) {
                i.splitBillNumber = 0;
                mSeletedItems.remove(i);
            }
        }
        // Later bills move down one place, and their items and info are renumbered to i − 1 so
        // bill numbers keep matching list indices. Deleting bill 1 from bills 0 to 3 turns bill 2
        // into 1 and bill 3 into 2.
        for (int i = billIndex + 1; i < mBillFragments.size(); i++) {
            OrderBillFragment billFragment = mBillFragments.get(i);
            for (DBOrderItem item : billFragment.getItems()) {
                item.splitBillNumber = i - 1;
            }

            billFragment.setBillInfo(mOrder.createBillInfo(i - 1));
        }

        mSeletedItemsLayout.setVisibility(mSeletedItems.isEmpty() ? View.GONE : View.VISIBLE);

        // Removes the view and the list entry at the same index, which keeps them aligned.
        mBillsLayout.removeViewAt(billIndex);
        mBillFragments.remove(billIndex);

        // With one bill left the split is undone completely rather than kept as a single numbered
        // bill.
        if (mBillFragments.size() == 1) {
            resetSplit();
        } else {
            invalidateBills();
        }
    }

    @Override
    public void onDropItemsToBill(int billIndex) {
        // Moves every selected item to the target bill; invalidateBills then recounts which bills
        // are valid.
        for (DBOrderItem item : mSeletedItems) {
            item.splitBillNumber = billIndex;
        }
        cancelItemsSelection();
        invalidateBills();
    }

    @Override
    public void onPrintBill(final DBOrder.BillInfo billInfo) {
        // Prints a merchant copy of the bill's temporary order in check-print mode, with a
        // SplitBillDetailsDialog that carries the bill info as the receipt dialog.
        ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.CHECK_PRINT, ReceiptSettings.ReceiptType.MERCHANT_COPY);
        OrderDetailsDialog.printReceiptForOrder(billInfo.billTempOrder, settings, getFragmentManager(), new OrderDetailsDialog.OrderReceiptDialogBuilder() {
            @Override
            public OrderDetailsDialog createReceiptDialogFragment() {
                SplitBillDetailsDialog billDetailsDialog = new SplitBillDetailsDialog();
                billDetailsDialog.setBillInfo(billInfo);
                return billDetailsDialog;
            }
        });

        // Related tables are marked as bill printed once the print has been requested.
        mOrder.updateRelatedTablesStatus(DBRestaurantObject.Status.BillPrinted);
    }

    //endregion

    //region PaymentsFragmentDialog.EventListener

    @Override
    public void onPayBill(DBOrder.BillInfo billInfo) {
        // Opens a full-screen payments dialog for the order, limited to this bill's info, and
        // sends its callbacks to this fragment.
        PaymentsFragmentDialog paymentsFragmentDialog = PaymentsFragmentDialog.create(mOrder, this);
        paymentsFragmentDialog.setFullScreen(true);
        paymentsFragmentDialog.setBillInfo(billInfo);
        paymentsFragmentDialog.show(getFragmentManager().beginTransaction(), "PAYMENTS_DIALOG_TAG");
    }

    @Override
    public void onPaymentsCancelled() {

    }

    @Override
    public void onPaymentsPreparingComplete(PaymentsFragmentDialog paymentsDialog, double amount) {
        DBOrder dialogOrder = paymentsDialog.getOrder();
        if (dialogOrder == null) {
            return;
        }

        // Payments and items are reloaded and each item's total is recalculated before the totals
        // are prepared, so the amount still due includes the payment just made.
        dialogOrder.reloadPayments();
        dialogOrder.reloadItems();

        for (DBOrderItem item : dialogOrder.getItems()) {
            item.recalculateTotal(true);
        }

        dialogOrder.prepareTotals();

        // Nothing left to pay leads to the finalize page; otherwise the dialog closes, an order
        // change is broadcast and the bills refresh to show what remains.
        if (dialogOrder.getTotalToPay() <= 0.0) {
            paymentsDialog.showOrderFinalizePage(amount);
        } else {
            paymentsDialog.dismiss();

            IntentBuilder.dataDidChange(DBOrder.class).broadcast();
            invalidateBills();
        }
    }

    @Override
    public void onOrderComplete(DBOrder order) {
        // Rebuilds the bills, broadcasts the change locally and to local sync peers, then tells
        // the listener that all bills are paid.
        invalidateView();
        IntentBuilder.dataDidChange(DBOrder.class).broadcast();

        LocalSyncManager.getInstance().broadcastEntity(order);

        if(getListener() != null) {
            getListener().onAllBillsPaid();
        }
    }

    //endregion

    public interface EventListener extends ICFragment.EventListener {
        /**
         * Called after saveSplit has stored a split of two or more bills.
         */
        void onBillSplit();
        /**
         * True when at least two numbered bills hold items.
         */
        void onShowSaveButton(boolean show);
        void onAllBillsPaid();
        /**
         * Called after resetSplit has saved the unsplit order.
         */
        void onSplitReset();
    }

    @Override
    public EventListener getListener() {
        // The listener set on this fragment must implement this EventListener, or the cast throws
        // ClassCastException.
        return (EventListener) super.getListener();
    }
}
