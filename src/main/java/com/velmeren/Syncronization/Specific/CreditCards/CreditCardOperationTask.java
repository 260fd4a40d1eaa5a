/*
 * Defines a task that posts a named credit card operation to the server, and the operations it
 * accepts. The second constructor builds the request path by appending the operation's name to the
 * shared credit card resource, and it sends an empty parameter map.
 */
package com.velmeren.Syncronization.Specific.CreditCards;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

public class CreditCardOperationTask extends AuthenticatedJsonTask {
    private static final String mResource = "pos/payment/creditcard";

    public CreditCardOperationTask(int method, String url, Map<String, Object> params) {
        super(1, url, params);
    }

    public CreditCardOperationTask(CreditCardOperation operation) {
        // The path is the resource, a slash and the operation name, so CloseBatch gives
        // "pos/payment/creditcard/capture".
        super(1, mResource + "/" + operation.getOperationName(), new HashMap<String, Object>(){});
    }
    /**
     * Each operation pairs the path segment sent to the server with an integer id, which getId
     * exposes.
     */
    public enum CreditCardOperation {
        Void("undo", 0),
        CloseBatch("capture", 1);

        private int id;

        private String operationName;

        public String getOperationName() {
            return operationName;
        }

        public int getId() {
            return id;
        }

        CreditCardOperation(String operationName, int id) {
            this.operationName = operationName;
            this.id = id;
        }
    }
}
