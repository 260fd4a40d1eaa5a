/*
 * Runs check-balance, load-money and create-account requests against a customer's prepaid house
 * account. performAccountOperation stops if the account customer has no cell phone. If the
 * customer has a PIN, it looks the account up with phone and PIN; without a PIN, it goes straight
 * to account creation. Two callbacks continue the flow. A failed lookup falls through to creation.
 * A customer with local changes is uploaded with SingleCustomerPutTask before creation. After a
 * successful creation, the mode the caller first asked for is completed. Results reach the caller
 * through EventListener or alert dialogs.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.Syncronization.Specific.SingleCustomerPutTask;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountFragment.FormMode;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class PrepaidAccountHelper implements HouseAccountTask.HouseAccountCompletionListener, SingleCustomerPutTask.OnFinishListener {
    public interface EventListener {
        void onCustomerPhoneMissing(DBCustomer customer);

        void onAccountOrderItemCreated(DBCustomer customer, DBOrderItem orderItem);
    }

    private final EventListener eventListener;

    private final DBCustomer customer;

    /**
     * The request currently in flight, read by onHouseAccountRequestCompleted to choose the
     * follow-up. performAccountOperation sets it before a lookup, and createAccount sets it to
     * CreateAccount.
     */
    private FormMode operation;

    /**
     * The mode the caller asked for, kept across the create-account detour so that it can be
     * finished afterwards. It is reset to null at the start of each call and after every
     * successful response.
     */
    private FormMode originalOperation;

    /**
     * Every account request uses the customer returned by getParentOrSelf, never the customer
     * passed to the constructor directly.
     */
    private DBCustomer getCustomer() {
        return customer.getParentOrSelf();
    }

    public PrepaidAccountHelper(DBCustomer customer, EventListener eventListener) {
        this.customer = customer;
        this.eventListener = eventListener;
    }

    public void performAccountOperation(FormMode mode) {
        this.originalOperation = null;
        DBCustomer sharedCustomer = this.getCustomer();
        if (TextUtils.isEmpty(sharedCustomer.cellPhone)) {
            if (this.eventListener != null) {
                this.eventListener.onCustomerPhoneMissing(sharedCustomer);
            }
            return;
        }
        // With no PIN on file, the lookup is skipped and creation starts at once. operation is set
        // later by createAccount.
        if (TextUtils.isEmpty(sharedCustomer.pinCode)) {
            // sync customer and create account
            this.originalOperation = mode;
            this.syncCustomerAndCreateAccount(sharedCustomer);
            return;
        }
        this.originalOperation = mode;
        this.operation = mode;
        HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();
        info.operation = HouseAccountTask.AccountOperation.Get.getValue();
        info.cellPhone = sharedCustomer.cellPhone;
        info.pin = sharedCustomer.pinCode;
        new HouseAccountTask(info, this).execute();
        // The progress dialog stays up until onHouseAccountRequestCompleted dismisses it.
        ICProgressDialog.processing();
    }

    @Override
    public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String errorDescription, HouseAccountTask.HouseAccountResponse response) {
        ICProgressDialog.dismiss();
        DBCustomer sharedCustomer = this.getCustomer();
        if (success) {
            // operation completed, passing to output listener
            switch (this.operation) {
                case CheckBalance:
                    // display balance to the user
                    ICAlertDialog.success(
                            String.format(
                                    LocalizationManager.getString(R.string.available_account_balance),
                                    Money.formatCurrency(response.houseAccount.remainingAmount)));
                    break;
                case LoadMoney:
                    DBOrderItem orderItem = HouseAccountFragment.createHouseAccountItem(0, response);
                    if (this.eventListener != null) {
                        this.eventListener.onAccountOrderItemCreated(sharedCustomer, orderItem);
                    }
                    break;
                // Reached after a successful create. The original mode decides what follows:
                // check-balance shows the new account's balance, while load-money or create hands
                // an order item to the listener. If originalOperation is null, nothing more
                // happens.
                case CreateAccount:
                    if (this.originalOperation != null) {
                        switch (this.originalOperation) {
                            case CheckBalance:
                                // display balance to the user
                                ICAlertDialog.success(
                                        String.format(
                                                LocalizationManager.getString(R.string.available_account_balance),
                                                Money.formatCurrency(response.houseAccount.remainingAmount)));
                                break;
                            case LoadMoney:
                            case CreateAccount:
                                DBOrderItem houseAccountOrderItem = HouseAccountFragment.createHouseAccountItem(0, response);
                                if (this.eventListener != null) {
                                    this.eventListener.onAccountOrderItemCreated(sharedCustomer, houseAccountOrderItem);
                                }
                                break;
                        }
                    }
                    break;
            }
            this.originalOperation = null;
        } else {
            // A failed lookup sends the customer to account creation. A failed create is shown as
            // a toast and not retried, which keeps the flow from looping.
            switch (this.operation) {
                case CheckBalance:
                case LoadMoney:
                    this.syncCustomerAndCreateAccount(sharedCustomer);
                    break;
                default:
                    ICAlertDialog.toastError(errorDescription);
                    break;
            }
        }
    }

    /**
     * When the customer has local changes, it is uploaded first and creation waits for
     * onCustomerSyncFinish. Because the progress dialog is shown here, that path later calls
     * createAccount without showing a second one.
     */
    private void syncCustomerAndCreateAccount(DBCustomer customer) {
        if (customer.isInModifiedState()) {
            new SingleCustomerPutTask(customer, this).execute();
            ICProgressDialog.processing();
        } else {
            this.createAccount(customer, true);
        }
    }

    @Override
    public void onCustomerSyncFinish(boolean success, String message, DBCustomer customer) {
        // The dialog opened before the upload stays open through the create request and is closed
        // by onHouseAccountRequestCompleted. Only a failed upload closes it here.
        if (success) {
            this.createAccount(customer, false);
        } else {
            ICProgressDialog.dismiss();
            ICAlertDialog.toastError(message);
        }
    }

    /**
     * Sends a Create request with the customer's name, phone, email and encoded PIN. The response
     * returns to onHouseAccountRequestCompleted with operation already set to CreateAccount.
     */
    private void createAccount(DBCustomer customer, boolean showProgress) {
        this.operation = FormMode.CreateAccount;
        HouseAccountTask.HouseAccountInfo accountInfo = new HouseAccountTask.HouseAccountInfo();
        String pin = this.getEncodedPin("4444");
        accountInfo.operation = HouseAccountTask.AccountOperation.Create.getValue();
        accountInfo.firstName = customer.firstName;
        accountInfo.lastName = customer.lastName;
        accountInfo.cellPhone = customer.cellPhone;
        accountInfo.email = customer.email;
        accountInfo.pin = pin;
        new HouseAccountTask(accountInfo, this).execute();

        if (showProgress) {
            ICProgressDialog.processing();
        }
    }

    /**
     * A non-empty PIN is AES-256 encrypted by CryptographyManager into Base64 and then trimmed. An
     * empty PIN is returned unchanged, and null stays null.
     */
    private String getEncodedPin(String pin) {
        if (!TextUtils.isEmpty(pin))
            pin = CryptographyManager.aes256EncryptToBase64(pin, "PIN_ENCRYPTION_KEY_PLACEHOLDER");

        return pin != null ? pin.trim() : null;
    }
}
