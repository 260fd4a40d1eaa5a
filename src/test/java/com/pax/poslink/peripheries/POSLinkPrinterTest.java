package com.pax.poslink.peripheries;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class POSLinkPrinterTest {

    /** A centered bitmap on a model missing from the width table ("robolectric") is printed and answered through the listener. */
    @Test
    public void centeredBitmapOnAnUnlistedModelIsAnswered() throws Exception {
        final CountDownLatch answered = new CountDownLatch(1);
        POSLinkPrinter.getInstance(RuntimeEnvironment.getApplication()).print(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888), new POSLinkPrinter.PrintListener() {
            @Override
            public void onSuccess() {
                answered.countDown();
            }

            @Override
            public void onError(ProcessResult result) {
                answered.countDown();
            }
        }, 1);
        assertTrue(answered.await(20, TimeUnit.SECONDS));
    }
}
