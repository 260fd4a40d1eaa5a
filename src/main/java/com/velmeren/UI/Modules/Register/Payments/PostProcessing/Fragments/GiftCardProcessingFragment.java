/*
 * Sends each gift card attached to an order's items to its provider, one card at a time, and shows
 * progress in a list. Once the view exists, processRestOfCards picks the first item whose card is
 * not yet processed and sends it either to the default payment terminal or through web tasks,
 * depending on the current company's gift card provider. Each successful completion marks the card
 * processed, saves the item and calls processRestOfCards again. The chain ends when no unprocessed
 * card remains, and the listener is then told, or when an error returns the screen to its default
 * state and shows the message. The per-item isProcessing flag drives the spinner in each row.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardProcessingFragment extends ICFragment {
    /**
     * WAIT while a card chain is running, DEFAULT when idle or stopped by an error; only setState
     * changes it, and it updates the views at the same time.
     */
    enum State {
        DEFAULT,
        WAIT
    }

    private TextView mStatusTextView;
    private Button mProcessAllButton;
    private ListView mListView;
    private DBOrder mOrder;

    /**
     * Items shown in the list and walked in order by the processing chain; they must be set before
     * the view is created, since the adapter and every lookup iterate this list directly.
     */
    private List<DBOrderItem> mItems;

    private State state;

    public List<DBOrderItem> getItems() {
        return mItems;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public State getState() {
        return state;
    }

    public void setItems(List<DBOrderItem> items) {
        this.mItems = items;
    }

    public void setOrder(DBOrder order) {
        this.mOrder = order;
    }

    /**
     * The views must already exist, so this is only valid after onCreateView has run. WAIT hides
     * the process-all button but keeps its layout space (INVISIBLE) and shows the wait text;
     * DEFAULT restores the button and the prompt text, which callers may then overwrite with an
     * error.
     */
    public void setState(State state) {
        this.state = state;

        boolean wait = state == State.WAIT;
        mProcessAllButton.setVisibility(wait ? View.INVISIBLE : View.VISIBLE);
        mStatusTextView.setText(wait ? R.string.please_wait_cards_to_be_activated : R.string.these_cards_in_order_need_to_be_activated);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gift_card_processing, container, false);

        mListView = rootView.findViewById(R.id.listView);
        mProcessAllButton = rootView.findViewById(R.id.processAllButton);
        mStatusTextView = rootView.findViewById(R.id.statusTextView);

        mListView.setAdapter(new GiftCardsAdapter());

        // The button restarts the chain after an error; since processRestOfCards always picks the
        // first unprocessed card, cards already done are skipped.
        mProcessAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRestOfCards();
            }
        });

        // Processing starts on its own about 100 ms after the view is built, posted to the main
        // looper so it runs after onCreateView has returned rather than during view creation.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                processRestOfCards();
            }
        }, 100);

        return rootView;
    }

    /**
     * Discarding is allowed only while no item's card has been processed; a single processed card
     * makes this false, even if other cards are still unprocessed.
     */
    public boolean isAbleToDiscard() {
        return getNextItemWithProcessedGiftCard() == null;
    }

    /**
     * True while any item is mid-operation, meaning a request for it has started and neither its
     * success path nor its error path has run yet.
     */
    public boolean isActivationInProgress() {
        for (DBOrderItem item : getItems()) {
            if (item.isProcessing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point of the chain, called at startup, from the button and after each successful card.
     * It re-enters WAIT on every call and notifies the listener once nothing is left; with an
     * empty item list that happens on the first call.
     */
    private void processRestOfCards() {
        setState(State.WAIT);

        DBOrderItem nextItem = getNextItemWithUnprocessedGiftCard();

        if (nextItem != null) {
            processGiftcardOfOrderItem(nextItem);
        } else {
            if (getListener() != null) {
                getListener().onAllGiftCardsProcessed();
            }
        }
    }

    /**
     * Returns the first item in list order whose card exists and is not processed; items without a
     * card are skipped, so they never block completion.
     */
    private DBOrderItem getNextItemWithUnprocessedGiftCard() {
        for (DBOrderItem item : getItems()) {
            DBGiftCard giftCard = item.getGiftCard();

            if (giftCard != null && !giftCard.isProcessed()) {
                return item;
            }
        }

        return null;
    }

    private DBOrderItem getNextItemWithProcessedGiftCard() {
        for (DBOrderItem item : getItems()) {
            DBGiftCard giftCard = item.getGiftCard();

            if (giftCard != null && giftCard.isProcessed()) {
                return item;
            }
        }

        return null;
    }

    /**
     * The flag is set and the list redrawn first, so the row shows its spinner before any request
     * starts.
     */
    private void processGiftcardOfOrderItem(final DBOrderItem orderItem) {
        orderItem.isProcessing = true;
        invalidateView();

        final DBGiftCard giftCard = orderItem.getGiftCard();

        if (giftCard == null) {
            stopProcessingOrderItemWithError(orderItem, R.string.no_gifcard_in_order_item);
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        // A company with a terminal-based provider uses the payment device; when there is no
        // current company, or it has any other provider, the card goes through the web tasks.
        if (company != null && company.getGiftCardProvider().isTerminalBased()) {
            processViaTerminal(orderItem, giftCard);
        } else {
            processViaWeb(orderItem, giftCard);
        }
    }

    private void processViaTerminal(final DBOrderItem orderItem, final DBGiftCard giftCard) {
        final PaymentDevice device = DeviceManager.getDefaultPaymentDevice();

        // Without a default device the chain stops on this item with an error.
        if (device == null) {
            stopProcessingOrderItemWithError(orderItem, R.string.no_default_payment_device);
            return;
        }

        // The listener is installed on the device before the operation starts, so this card's
        // completion is handled here; on success it also drives the next card via
        // processRestOfCards.
        device.setOperationListener(new PaymentDevice.PinPadOperationListener() {
            @Override
            public void onPinPadOperationCompleted(boolean success, String message, Object data) {
                // On failure the card stays unprocessed, so the button can retry it; the device's
                // message is shown if there is one, otherwise a generic one.
                if (!success) {
                    String errorMessage = message != null ? message : LocalizationManager.getString(R.string.failed_to_process_giftcard);
                    stopProcessingOrderItemWithError(orderItem, errorMessage);
                    return;
                }

                giftCard.setProcessed(true);

                // Data returned by the terminal is kept raw as the item's transaction data, and
                // its JSON account-number field becomes the card code; data that is not JSON, or
                // lacks that field, gets the placeholder code instead.
                if (data != null) {
                    // Use this code as a gift card number
                    String dataString = data.toString();

                    try {
                        JSONObject json = new JSONObject(dataString);
                        giftCard.giftCardCode = json.getString("BogusAccountNum");
                    } catch (JSONException e) {
                        giftCard.giftCardCode = "???";
                    }

                    orderItem.setExternalTransactionData(dataString);
                }

                // Only the order item is saved here, without its relations.
                orderItem.saveWithoutRelations();

                orderItem.isProcessing = false;
                invalidateView();
                processRestOfCards();
            }
        });

        // Refund items deactivate the card and all others activate it, in both cases for the
        // card's amount.
        device.performOperation(orderItem.isRefund() ? PaymentDeviceController.DeviceOperation.GIFT_CARD_DEACTIVATE : PaymentDeviceController.DeviceOperation.GIFT_CARD_ACTIVATE, giftCard.amount);
    }

    private void processViaWeb(final DBOrderItem orderItem, final DBGiftCard giftCard) {
        boolean isPrepaidAccount = DBGiftCard.isPrepaidAccount(giftCard);
        DBCompany company = DBCompany.currentCompany();

        // Links the card to its order item by mobile id before any request is sent.
        giftCard.orderItemMobileId = orderItem.mobileId;

        // Shared handling for every web route below: an error stops the chain on this item, and a
        // success records the result and moves on to the next card.
        class ActivationCallback extends Callback {
            @Override
            public void onSuccess(Object data) {
                JSONObject json = (JSONObject) data;
                try {
                    // Expects the response JSON to carry a data node holding a transaction-data
                    // entry; a missing node throws JSONException, which stops the chain with its
                    // message.
                    JSONObject dataNode = (JSONObject)json.get(WebPaymentTask.NODE_DATA);

                    Object transactionDataNode = dataNode.get(WebPaymentTask.NODE_TRANSACTION_DATA);

                    giftCard.setProcessed(true);

                    if (transactionDataNode instanceof String) {
                        String transactionDataNodeString = (String) transactionDataNode;
                        JSONObject jsonNode =  new JSONObject(transactionDataNodeString);

                        // When the transaction data is a JSON string, its id becomes the card's
                        // server id; optInt gives 0 for a missing or non-numeric id, and 0 is
                        // ignored so an id set earlier is kept.
                        int serverId = jsonNode.optInt("id");
                        if (serverId != 0) {
                            orderItem.giftCardId = serverId;
                            giftCard.serverId = serverId;
                        }
                    }

                    // The whole data node is stored pretty-printed with a 4-space indent.
                    orderItem.setExternalTransactionData(dataNode.toString(4));
                    orderItem.saveWithoutRelations();
                } catch (JSONException e) {
                    stopProcessingOrderItemWithError(orderItem, e.getMessage());
                    return;
                }

                // The row's spinner is cleared before moving on, so the redraw shows this card as
                // done.
                onFinish();

                processRestOfCards();
            }

            @Override
            public void onError(Exception e) {
                stopProcessingOrderItemWithError(orderItem, e.getMessage());
            }

            void onFinish() {
                orderItem.isProcessing = false;
                invalidateView();
            }
        }

        // Prepaid accounts get a balance change instead of a card operation.
        if (isPrepaidAccount) {
            double amount = giftCard.amount;

            if (orderItem.isRefund()) {
                // Refunds always subtract: an amount of 25.00 and an amount of -25.00 both become
                // -25.00.
                amount = -Math.abs(amount);
            }

            // Adapts the house-account response to the shape ActivationCallback expects: non-empty
            // transaction data is parsed, wrapped under the data node and passed to the shared
            // onSuccess. Without transaction data the card is still marked processed and the chain
            // continues, but no transaction data or server id is stored.
            giftCard.performAccountOperation(HouseAccountTask.AccountOperation.AddBalance, amount, new ActivationCallback() {
                @Override
                public void onSuccess(Object data) {
                    if (data instanceof HouseAccountTask.HouseAccountResponse) {
                        HouseAccountTask.HouseAccountResponse response = (HouseAccountTask.HouseAccountResponse)data;

                        if (!TextUtils.isEmpty(response.transactionData)) {

                            try {
                                JSONObject json = new JSONObject();
                                json.put(WebPaymentTask.NODE_DATA, new JSONObject(response.transactionData));
                                super.onSuccess(json);
                            } catch (JSONException e) {
                                LogManager.log(e);
                                stopProcessingOrderItemWithError(orderItem, e.getMessage());
                            }

                            return;
                        }
                    }

                    giftCard.setProcessed(true);

                    onFinish();

                    processRestOfCards();
                }
            });

            return;
        }

        ActivationCallback callback = new ActivationCallback();
        // Refunds with any provider other than the built-in one deactivate the card, and SVS
        // activates it. Everything else, including built-in refunds and the case with no company,
        // checks the balance first, then adds value if the check succeeds or activates the card if
        // it fails.
        if (orderItem.isRefund() && company != null && company.getGiftCardProvider() != DBCompany.GiftCardProvider.BuiltIn) {
            giftCard.performOperation(GiftCardOperationTask.GiftCardOperation.DeactivateCard, callback);
        } else if (company != null && company.getGiftCardProvider() == DBCompany.GiftCardProvider.SVS) {
            giftCard.performOperation(GiftCardOperationTask.GiftCardOperation.Activation, callback);
        } else {
            giftCard.performOperation(GiftCardOperationTask.GiftCardOperation.BalanceCheck, new Callback() {
                @Override
                public void onSuccess(Object data) {
                    giftCard.performOperation(GiftCardOperationTask.GiftCardOperation.AddValue, callback);
                }

                @Override
                public void onError(Exception e) {
                    giftCard.performOperation(GiftCardOperationTask.GiftCardOperation.Activation, callback);
                }
            });
        }
    }

    private void stopProcessingOrderItemWithError(DBOrderItem orderItem, int stringResourceId) {
        stopProcessingOrderItemWithError(orderItem, LocalizationManager.getString(stringResourceId));
    }

    /**
     * Order matters: setState(DEFAULT) writes the prompt text, so the message must be set after it
     * to stay visible. The card stays unprocessed, so the chain halts here until the button
     * restarts it.
     */
    private void stopProcessingOrderItemWithError(DBOrderItem orderItem, String message) {
        orderItem.isProcessing = false;
        invalidateView();
        setState(State.DEFAULT);

        mStatusTextView.setText(message);
    }

    /**
     * invalidateViews makes the list call getView again for visible rows, refreshing each spinner
     * and status.
     */
    private void invalidateView() {
        mListView.invalidateViews();
    }

    /**
     * Rows take their ids from each item's mobile id, and the ids are declared stable.
     */
    private class GiftCardsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getItems().size();
        }

        @Override
        public DBOrderItem getItem(int position) {
            return getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).mobileId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; a new row is inflated with its ViewHolder stored as the view's
            // tag.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            DBOrderItem item = getItem(position);

            final DBGiftCard giftCard = item.getGiftCard();

            if (giftCard == null) {
                viewHolder.descrTextView.setText(LocalizationManager.getString(R.string.no_gifcard_in_order_item));
                return convertView;
            }

            // Two lines: the item name, then its description.
            String description = String.format("%s\n%s", item.name, item.getOrderItemDescription());
            viewHolder.descrTextView.setText(description);

            double amount = giftCard.amount;
            viewHolder.amountTextView.setText(Money.formatCurrency(amount));
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            int isProcessedTextResourceId = giftCard.isProcessed() ? R.string.giftcard_processed : R.string.giftcard_not_processed;

            viewHolder.isProcessedTextView.setText(isProcessedTextResourceId);
            viewHolder.deleteButton.setVisibility(View.GONE);

            // The spinner and the processed label are mutually exclusive, switched by
            // isProcessing.
            viewHolder.progressBar.setVisibility(item.isProcessing ? View.VISIBLE : View.GONE);
            viewHolder.isProcessedTextView.setVisibility(!item.isProcessing ? View.VISIBLE : View.GONE);

            DBCompany company = DBCompany.currentCompany();
            // A balance lookup is done only for non-terminal providers and only for cards of the
            // plain gift-card type.
            boolean isGiftCardTerminalBased = company != null && company.getGiftCardProvider().isTerminalBased();

            if (!isGiftCardTerminalBased) {
                boolean needToRequestBalance = giftCard.type == DBGiftCard.Type.GiftCard.ordinal();

                // The requested flag lives on the recycled row's holder, not on the item, so each
                // row view requests a balance at most once.
                if (!viewHolder.isBalanceRequested && needToRequestBalance) {
                    viewHolder.isBalanceRequested = true;
                    giftCard.performOperation(GiftCardOperationTask.GiftCardOperation.BalanceCheck, new Callback() {
                        @Override
                        public void onSuccess(Object data) {
                            try {
                                JSONObject json = (JSONObject) data;
                                json = json.getJSONObject("data");
                                // The balance from data.amount replaces the amount text with a
                                // remaining-balance label; a malformed response leaves the amount
                                // as it was.
                                double balanceAmount = json.getDouble("amount");

                                String description = String.format("%s %s", LocalizationManager.getString(R.string.payment_remaining), Money.formatCurrency(balanceAmount));
                                viewHolder.amountTextView.setText(description);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_giftcard, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.descrTextView = convertView.findViewById(R.id.cardDecriptionTextView);
            viewHolder.amountTextView = convertView.findViewById(R.id.amountTextView);
            viewHolder.isProcessedTextView = convertView.findViewById(R.id.isProcessedTextView);
            viewHolder.deleteButton = convertView.findViewById(R.id.deleteButton);
            viewHolder.progressBar = convertView.findViewById(R.id.operationProgressBar);

            convertView.setTag(viewHolder);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        class ViewHolder {
            TextView descrTextView;
            TextView amountTextView;
            TextView isProcessedTextView;
            Button deleteButton;
            ProgressBar progressBar;
            boolean isBalanceRequested = false;
        }
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        /**
         * Fired when the chain finds no unprocessed card left.
         */
        void onAllGiftCardsProcessed();
    }

}
