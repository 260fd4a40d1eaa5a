/*
 * HTTP client contract: initClient builds the client, then postSync sends a JSON body and returns
 * the response.
 */
package com.pax.poslink.network;

import okhttp3.Response;

public interface IOkHttpConnection {
    int initClient(int timeout);
    Response postSync(String urlData);
    Response postSync(String urlData, int timeout);
}
