/*
 * A Volley HurlStack with no URL rewriter, which opens its HTTPS connections through the given
 * socket factory.
 */
package com.velmeren.isskit.Helpers.Image;

import com.android.volley.toolbox.HurlStack;

import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTP stack for image requests, with the given TLS socket factory.
 */
public class ImageHurlStack extends HurlStack {
    public ImageHurlStack(SSLSocketFactory sslSocketFactory) {
        super(null, sslSocketFactory);
    }
}
