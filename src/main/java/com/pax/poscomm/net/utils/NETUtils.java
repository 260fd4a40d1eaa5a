/*
 * Turns network exceptions into numeric error codes offset from a caller's base code, and reads an
 * OkHttp response body into bytes, closing the body in every case.
 */
package com.pax.poscomm.net.utils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Error codes and HTTP bodies of the network channels.
 */
public class NETUtils {

    /**
     * The operation's base code, less 1 when the peer refused, 2 on a timeout, 3 for an unknown
     * host.
     */
    public static int getFriendlyErrorCode(Exception e, int baseCode) {
        // None of the three exception classes extends another, so the order of the tests does not
        // change the result; with a base of -10, a timeout gives -12.
        if (e instanceof ConnectException) {
            return baseCode - 1;
        } else if (e instanceof SocketTimeoutException) {
            return baseCode - 2;
        } else if (e instanceof UnknownHostException) {
            return baseCode - 3;
        }
        // Any other exception, or null, keeps the base unchanged.
        return baseCode;
    }

    /**
     * The body of a successful answer; an HTTP error status is an IOException.
     */
    public static byte[] getBufferFromOkHttpResponse(Response response) throws IOException {
        // try-with-resources closes the body even when the status check throws.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // A missing body gives an empty array, and try-with-resources skips closing a null
            // resource.
            return body == null ? new byte[0] : body.bytes();
        }
    }
}
