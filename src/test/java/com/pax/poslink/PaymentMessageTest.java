package com.pax.poslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poslink.usb.RecvHandler;
import com.pax.poslink.usb.RecvHandlerExecutor;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Packing a sale request into its frame, and parsing a payment answer.
 */
public class PaymentMessageTest {

    @BeforeClass
    public static void quietLog() {
        LogSetting.setLogMode(false);
    }

    @Test
    public void saleRequestIsFramedWithItsCodesAndLrc() {
        PaymentRequest request = new PaymentRequest();
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType("SALE");
        request.Amount = "1234";
        request.ECRRefNum = "77";
        ArrayList<String> frames = new ArrayList<>();

        assertEquals(0, PaymentPacker.packPayment(request, frames));

        String frame = frames.get(0);
        assertTrue(frame, frame.startsWith("\u0002T00\u001c1.63\u001c01\u001c1234\u001c\u001c77"));
        String body = frame.substring(1, frame.length() - 1);
        assertEquals('\u0003', body.charAt(body.length() - 1));
        char lrc = 0;
        for (char c : body.toCharArray()) {
            lrc ^= c;
        }
        assertEquals(lrc, frame.charAt(frame.length() - 1));
        List<Byte> bytes = new ArrayList<>();
        for (char c : frame.toCharArray()) {
            bytes.add((byte) c);
        }
        assertTrue(POSLinkCommon.checkLrc(bytes));
    }

    @Test
    public void requestWithoutTransTypeIsRejected() {
        PaymentRequest request = new PaymentRequest();
        request.TenderType = request.ParseTenderType("CREDIT");

        assertEquals(-1000, PaymentPacker.packPayment(request, new ArrayList<String>()));
    }

    @Test
    public void approvedAnswerFillsTheResponse() {
        String answer = "T01\u001c1.63\u001c000000\u001cOK\u001c00\u001fAPPROVED\u001fA00042\u001f000000000042"
                + "\u001c01\u001c1234\u001f0\u001c1111\u001f0\u001f1230\u001f\u001f\u001f\u001f02"
                + "\u001c42\u001f77\u001f20261214093000\u001c\u001c\u001c\u001cHREF=000000000042\u001fCARDBIN=411111";
        PaymentResponse response = new PaymentResponse();

        assertEquals(0, new PaymentResponseParser().parse(1, answer.split("\u001c", -1), response, 1));

        assertEquals("000000", response.ResultCode);
        assertEquals("A00042", response.AuthCode);
        assertEquals("1234", response.ApprovedAmount);
        assertEquals("1111", response.BogusAccountNum);
        assertEquals("MASTERCARD", response.CardType);
        assertEquals("42", response.RefNum);
        assertEquals("20261214093000", response.Timestamp);
        assertEquals("APPROVED", response.Message);
        assertEquals("<HREF>000000000042</HREF><CARDBIN>411111</CARDBIN>", response.ExtData);
        assertEquals("411111", response.CardInfo.CardBin);
    }

    @Test
    public void answerReadTogetherWithItsAckIsReceived() {
        final String answer = "\u0002T01\u001c1.63\u001c000000\u001cOK\u0003T";
        final byte[] read = ("\u0006" + answer).getBytes(StandardCharsets.ISO_8859_1);
        StringBuffer received = new StringBuffer();

        int length = RecvHandler.doRecv(received, 1000, new RecvHandlerExecutor() {
            private boolean sent;

            @Override
            public int onDoRecv(byte[] data, int length, int timeout) {
                if (sent) {
                    return 0;
                }
                sent = true;
                System.arraycopy(read, 0, data, 0, read.length);
                return read.length;
            }
        });

        assertEquals(answer.length(), length);
        assertEquals(answer, received.toString());
    }
}
