/*
 * Sends an authenticated request to the house account resource, with every field of a
 * HouseAccountInfo as a parameter, and turns the reply into a HouseAccountResponse. On a valid
 * reply, the returned account replaces any local gift-card row with the same id. The returned
 * customer is stored and linked to that account, and the transaction data string is copied.
 * Success and failure both reach the single optional listener through notifyCompletionListeners,
 * which passes the task itself so the caller can read back the info it sent.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Delete;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HouseAccountTask extends AuthenticatedJsonTask {
    /**
     * The request sends HouseAccountInfo.operation, which is an Integer, so callers store
     * getValue() there rather than the constant.
     */
    public enum AccountOperation {
        Get(1),
        Create(2),
        UpdatePin(3),
        ResetPin(4),
        SetPin(5),
        Update(6),
        AddBalance(7);

        int mValue;

        AccountOperation(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private static final String mResourceUrl = "v2/pos/account";
    private HouseAccountInfo mAccountInfo;
    private HouseAccountCompletionListener mListener;

    public HouseAccountTask(HouseAccountInfo accountInfo, HouseAccountCompletionListener listener) {
        // prepareParams reads accountInfo before the fields are set, so a null accountInfo throws
        // NullPointerException here.
        super(1, mResourceUrl, prepareParams(accountInfo));
        mAccountInfo = accountInfo;
        mListener = listener;
    }

    public HouseAccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    /**
     * Every key is put even when its value is null. Because amount is a primitive double, it goes
     * out as 0.0 when unset. The server's customerCode takes marketCardNumber.
     */
    private static Map<String, Object> prepareParams(HouseAccountInfo accountInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("operation", accountInfo.operation);
        params.put("firstName", accountInfo.firstName);
        params.put("lastName", accountInfo.lastName);
        params.put("customerCode", accountInfo.marketCardNumber);
        params.put("cellPhone", accountInfo.cellPhone);
        params.put("email", accountInfo.email);
        params.put("pin", accountInfo.pin);
        params.put("resetHint", accountInfo.resetHint);
        params.put("newPin", accountInfo.newPin);
        params.put("accountCellPhone", accountInfo.accountCellPhone);
        params.put("accountPin", accountInfo.accountPin);
        params.put("accountId", accountInfo.accountId);
        params.put("amount", accountInfo.amount);
        params.put("fingerprintData", accountInfo.fingerprintData);
        return params;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        // The listener gets a null response, and the message may be null if the exception carries
        // none.
        notifyCompletionListeners(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject root) {
        HouseAccountResponse response = new HouseAccountResponse();
        try {
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                JSONObject accountNode = data.optJSONObject("houseAccount");
                if (accountNode != null) {
                    // getInt throws JSONException when id is missing or not a number; the catch
                    // below then reports failure before anything is deleted.
                    Integer accountId = accountNode.getInt("id");
                    // Removes any local row that matches the account id, either as its local id or
                    // as its server id, before the account is rebuilt from the node.
                    new Delete()
                            .from(DBGiftCard.class)
                            .where("id = ? OR serverId = ?", accountId, accountId)
                            .execute();
                    response.houseAccount = SyncableEntity.replaceFromJSON(DBGiftCard.class, accountNode, false);
                }
                JSONObject customerNode = data.optJSONObject("customer");
                if (customerNode != null) {
                    // If the reply had no houseAccount node, response.houseAccount is still null
                    // here, so the customer is linked to null.
                    response.customer = DBCustomer.replaceFromJSON(DBCustomer.class, customerNode);
                    response.customer.setHouseAccount(response.houseAccount);
                }
                // optString yields an empty string when the node is absent.
                response.transactionData = data.optString(WebPaymentTask.NODE_TRANSACTION_DATA);
            }
        } catch (Exception e) {
            notifyCompletionListeners(false, e.getMessage(), null);
            return;
        }
        // Success is also reported when there is no data node, with all three response fields left
        // null.
        notifyCompletionListeners(true, null, response);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage, HouseAccountResponse response) {
        if (mListener != null) {
            mListener.onHouseAccountRequestCompleted(this, success, errorMessage, response);
        }
    }

    public interface HouseAccountCompletionListener {
        void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String errorMessage, HouseAccountResponse response);
    }

    /**
     * A non-static inner class, so instances are created from a task, as onReceivedValidJson does.
     */
    public class HouseAccountResponse {
        public DBCustomer customer;
        public DBGiftCard houseAccount;
        public String transactionData;

        @Override
        public String toString() {
            return String.format("Customer: %s, Account: %s, Transaction data: %s",
                    customer, houseAccount, transactionData);
        }
    }

    public static class HouseAccountInfo {
        public Integer operation;
        public String firstName;
        public String lastName;
        public String marketCardNumber;
        public String cellPhone;
        public String email;
        public String pin;
        public String resetHint;
        public String newPin;
        public String accountCellPhone;
        public String accountPin;
        public Integer accountId;
        public double amount;
        public String fingerprintData;

        @Override
        public String toString() {
            // operation.intValue() throws NullPointerException when operation is unset; the pin
            // fields and fingerprint data are left out of the text.
            return String.format("Operation: %s, Details: %s",
                    String.valueOf(operation.intValue()),
                    firstName + "|" + lastName + "|" + marketCardNumber + "|" + cellPhone + "|" + email + "|" +
                            String.valueOf(amount) + "|" + accountCellPhone);
        }
    }
}
