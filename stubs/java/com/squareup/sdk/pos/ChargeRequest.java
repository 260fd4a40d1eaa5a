// Stand-in for the Square Point of Sale SDK (com.squareup.sdk.pos), which the registry does not
// serve: it hands a charge to the Point of Sale app and reads the app's answer. The app is the
// boundary: without it installed, createChargeIntent() fails as the SDK does. A charge to make.
package com.squareup.sdk.pos;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class ChargeRequest {
    public enum TenderType { CARD, CARD_ON_FILE, CASH, OTHER }

    public enum ErrorCode {
        CUSTOMER_MANAGEMENT_NOT_SUPPORTED, DISABLED, ILLEGAL_LOCATION_ID, INVALID_CUSTOMER_ID,
        INVALID_REQUEST, NO_EMPLOYEE_LOGGED_IN, NO_NETWORK, NO_RESULT, TRANSACTION_ALREADY_IN_PROGRESS,
        TRANSACTION_CANCELED, UNAUTHORIZED_CLIENT_ID, UNEXPECTED, UNSUPPORTED_API_VERSION,
        USER_NOT_ACTIVATED, USER_NOT_LOGGED_IN
    }

    public static final class Success {
        public final String clientTransactionId;
        public final String serverTransactionId;
        public final String requestMetadata;

        public Success(String clientTransactionId, String serverTransactionId, String requestMetadata) {
            this.clientTransactionId = clientTransactionId;
            this.serverTransactionId = serverTransactionId;
            this.requestMetadata = requestMetadata;
        }
    }

    public static final class Error {
        public final ErrorCode code;
        public final String debugDescription;

        public Error(ErrorCode code, String debugDescription) {
            this.code = code;
            this.debugDescription = debugDescription;
        }
    }

    public final int totalAmount;
    public final CurrencyCode currencyCode;
    public final Set<TenderType> tenderTypes;
    public final long autoReturnMillis;
    public final String locationId;
    public final String note;
    public final String requestMetadata;

    private ChargeRequest(Builder builder) {
        totalAmount = builder.totalAmount;
        currencyCode = builder.currencyCode;
        tenderTypes = builder.tenderTypes;
        autoReturnMillis = builder.autoReturnMillis;
        locationId = builder.locationId;
        note = builder.note;
        requestMetadata = builder.requestMetadata;
    }

    public static final class Builder {
        private final int totalAmount;
        private final CurrencyCode currencyCode;
        private Set<TenderType> tenderTypes = EnumSet.allOf(TenderType.class);
        private long autoReturnMillis;
        private String locationId;
        private String note;
        private String requestMetadata;

        public Builder(int totalAmount, CurrencyCode currencyCode) {
            if (totalAmount < 0) {
                throw new IllegalArgumentException("totalAmount must be non-negative");
            }
            this.totalAmount = totalAmount;
            this.currencyCode = currencyCode;
        }

        public Builder autoReturn(long timeout, TimeUnit unit) {
            autoReturnMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder restrictTendersTo(TenderType... types) {
            tenderTypes = EnumSet.copyOf(Arrays.asList(types));
            return this;
        }

        public Builder enforceBusinessLocation(String locationId) {
            this.locationId = locationId;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder requestMetadata(String requestMetadata) {
            this.requestMetadata = requestMetadata;
            return this;
        }

        public ChargeRequest build() {
            return new ChargeRequest(this);
        }
    }
}
