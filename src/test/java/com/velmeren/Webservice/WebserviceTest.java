/*
 * Checks how Webservice builds its URLs. From an endpoint name alone, the API URL and the
 * back-office URL get different host prefixes. Once the END_POINT_DOMAIN_KEY setting is set, both
 * URLs use that domain with a trailing slash, and getDomain drops the scheme.
 */
package com.velmeren.Webservice;

import static org.junit.Assert.assertEquals;

import com.velmeren.Helpers.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebserviceTest {

    @Test
    public void endPointSettingWinsOverTheCompanysEndPoint() {
        Webservice webservice = Webservice.getInstance();
        webservice.setEndPointName("example.com");
        assertEquals("https://api.example.com/", webservice.getEndPointUrl());
        assertEquals("https://my.example.com/", webservice.getBackOfficeUrl());

        // The setting is written after setEndPointName and still decides both URLs.
        Settings.putString(Webservice.END_POINT_DOMAIN_KEY, "http://127.0.0.1:8765");
        assertEquals("http://127.0.0.1:8765/", webservice.getEndPointUrl());
        assertEquals("http://127.0.0.1:8765/", webservice.getBackOfficeUrl());
        assertEquals("127.0.0.1:8765", webservice.getDomain());
    }
}
