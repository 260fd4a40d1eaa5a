package com.pax.poslink;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A sale through the app's ICPosLink over TCP to the terminal stand-in on 127.0.0.1: approved for
 * the amount sent, and declined above the stand-in's limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TerminalSaleTest {
    private TerminalStandIn terminal;
    private ExecutorService worker;

    @Before
    public void setUp() throws Exception {
        LogSetting.setLogMode(false);
        terminal = new TerminalStandIn(5000);
        worker = Executors.newSingleThreadExecutor();
    }

    @After
    public void tearDown() throws Exception {
        worker.shutdownNow();
        terminal.close();
    }

    private PosLink sale(String amount) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Constructor<?> constructor = Class.forName("com.velmeren.Devices.PAX.ICPosLink").getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        final PosLink posLink = (PosLink) constructor.newInstance(context);
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.TCP);
        setting.setDestIP("127.0.0.1");
        setting.setDestPort(String.valueOf(terminal.getPort()));
        setting.setTimeOut("20000");
        posLink.SetCommSetting(setting);
        PaymentRequest request = new PaymentRequest();
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType("SALE");
        request.Amount = amount;
        request.ECRRefNum = "1";
        posLink.PaymentRequest = request;
        // ProcessTrans refuses the main thread, as on a device.
        ProcessTransResult result = worker.submit(() -> posLink.ProcessTrans()).get(60, TimeUnit.SECONDS);
        assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        return posLink;
    }

    @Test
    public void saleIsApprovedForTheAmountSent() throws Exception {
        PaymentResponse response = sale("1234").PaymentResponse;

        assertEquals("000000", response.ResultCode);
        assertEquals("1234", response.ApprovedAmount);
        assertEquals("APPROVED", response.Message);
        assertEquals("VISA", response.CardType);
    }

    @Test
    public void saleAboveTheLimitIsDeclined() throws Exception {
        PaymentResponse response = sale("9999").PaymentResponse;

        assertEquals("000100", response.ResultCode);
        assertEquals("DECLINE", response.ResultTxt);
        assertEquals("0", response.ApprovedAmount);
    }
}
