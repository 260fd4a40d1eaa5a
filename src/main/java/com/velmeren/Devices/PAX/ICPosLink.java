/*
 * Extends the POSLink client with the string codes this package uses for results, errors and
 * transaction types, and with checks that classify the request now pending on the inherited
 * ManageRequest, PaymentRequest and BatchRequest fields. Each check compares the request's
 * TransType with ==, against the value that request's ParseTransType returns for one of the type
 * names declared here. It also keeps a cancel-sent flag, which only its setter changes.
 */
package com.velmeren.Devices.PAX;

import android.content.Context;

import com.pax.poslink.PosLink;

class ICPosLink extends PosLink {

    static final String SUCCESS_RESULT_CODE = "000000";
    static final String AIDL_SUCCESS_RESULT_CODE = "100000";
    static final String CONNECT_ERROR = "CONNECT ERROR";
    static final String INIT_ACK_ERROR = "RECV ACK ERROR";
    static final String UNSUPPORT_COMMAND_ERROR = "UNSUPPORT COMMAND";
    static final String DUP_TRANSACTION_CODE = "100011";
    static final String TRANSACTIONS_NOT_FOUND_CODE = "100023";

    static final String TYPE_UNKNOWN = "UNKNOWN";
    static final String TYPE_ALL = "ALL";

    /**
     * Transaction type names; they are used through ParseTransType rather than compared as
     * strings.
     */
    static final String SALE = "SALE";
    static final String VOID = "VOID";
    static final String RETURN = "RETURN";
    static final String FORCEAUTH = "FORCEAUTH";
    static final String TOKENIZE = "TOKENIZE";
    static final String BATCHCLOSE = "BATCHCLOSE";
    static final String INIT = "INIT";
    static final String ADJUST = "ADJUST";
    static final String LOCALDETAILREPORT = "LOCALDETAILREPORT";
    static final String GETSIGNATURE = "GETSIGNATURE";
    static final String SETVAR = "SETVAR";
    static final String INQUIRY = "INQUIRY";
    static final String RESET = "RESET";
    static final String SHOWDIALOG = "SHOWDIALOG";
    static final String INPUTTEXT = "INPUTTEXT";
    static final String SHOWTEXTBOX = "SHOWTEXTBOX";
    static final String ACTIVATE = "ACTIVATE";
    static final String DEACTIVATE = "DEACTIVATE";

    /**
     * Starts false and is changed only through setCancelRequestSent; CancelTrans leaves it
     * untouched.
     */
    private boolean isCancelRequestSent = false;

    @Override
    public void CancelTrans() {
        super.CancelTrans();
    }

    boolean isMessageRequest() {
        // The null check comes first, so with no manage request pending this returns false instead
        // of throwing.
        return ManageRequest != null && ManageRequest.TransType == ManageRequest.ParseTransType(SHOWTEXTBOX);
    }

    boolean isResetRequest() {
        return ManageRequest != null && ManageRequest.TransType == ManageRequest.ParseTransType(RESET);
    }

    boolean isInitRequest() {
        return ManageRequest != null && ManageRequest.TransType == ManageRequest.ParseTransType(INIT);
    }

    /**
     * Returns whether the pending request is an operation request (payment, manage or batch).
     *
     * @return true, it is an operation request
     */
    boolean isOperationRequest() {
        // Only these four payment types count; SALE, VOID, RETURN and the other payment names do
        // not make this true.
        boolean isPaymentOp = PaymentRequest != null &&
                (
                        PaymentRequest.TransType == PaymentRequest.ParseTransType(FORCEAUTH) ||
                                PaymentRequest.TransType == PaymentRequest.ParseTransType(ACTIVATE) ||
                                PaymentRequest.TransType == PaymentRequest.ParseTransType(DEACTIVATE) ||
                                PaymentRequest.TransType == PaymentRequest.ParseTransType(INQUIRY)
                );

        // Only INIT, INPUTTEXT and SHOWDIALOG count here; RESET and SHOWTEXTBOX have their own
        // checks above.
        boolean isMgrOp = ManageRequest != null &&
                (
                        ManageRequest.TransType == ManageRequest.ParseTransType(INIT) ||
                                ManageRequest.TransType == ManageRequest.ParseTransType(INPUTTEXT) ||
                                ManageRequest.TransType == ManageRequest.ParseTransType(SHOWDIALOG)
                );

        boolean isBatchOp = BatchRequest != null && BatchRequest.TransType == BatchRequest.ParseTransType(BATCHCLOSE);

        // More than one request field may be set at once; a match on any of them is enough.
        return isPaymentOp || isMgrOp || isBatchOp;
    }

    public boolean isCancelRequestSent() {
        return isCancelRequestSent;
    }

    public void setCancelRequestSent(boolean cancelRequestSent) {
        isCancelRequestSent = cancelRequestSent;
    }

    /**
     * Package-private; the context is passed straight to PosLink.
     */
    ICPosLink(Context context) {
        super(context);
    }
}
