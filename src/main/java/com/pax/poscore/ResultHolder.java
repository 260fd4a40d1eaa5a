/*
 * Carries an immutable operation result: a code of caller-chosen type D, a response body T and a
 * message, all taken from a ResultBuilder at construction. Subclasses decide through isSuccessful
 * what counts as success.
 */
package com.pax.poscore;

import com.pax.posmodel.BaseResponse;

public abstract class ResultHolder<T extends BaseResponse, D> {

    private final D resultCode;
    private final T resultBody;
    private final String resultMessage;

    /**
     * Builder fields left unset arrive as null; later changes to the builder do not affect this
     * holder.
     */
    public ResultHolder(ResultBuilder<T, D> builder) {
        resultCode = builder.code;
        resultMessage = builder.message;
        resultBody = builder.response;
    }

    public D code() {
        return resultCode;
    }

    public abstract boolean isSuccessful();

    public T response() {
        return resultBody;
    }

    public String message() {
        return resultMessage;
    }

    public static class ResultBuilder<T extends BaseResponse, D> {

        public D code;
        public T response;
        public String message;

        public ResultBuilder<T, D> code(D code) {
            this.code = code;
            return this;
        }

        public ResultBuilder<T, D> response(T response) {
            this.response = response;
            return this;
        }

        public ResultBuilder<T, D> message(String message) {
            this.message = message;
            return this;
        }
    }
}
