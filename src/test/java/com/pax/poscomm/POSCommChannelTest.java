/*
 * Runs a real TCP round trip through the comm proxy. A local server socket echoes five bytes back
 * upper-cased, and the config is pointed at that socket's port. The proxy then connects, writes,
 * and reads until all five bytes have come back. Robolectric provides the Application context that
 * the config builder takes.
 */
package com.pax.poscomm;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pax.poscomm.base.ICommProxy;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.net.config.NETCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * POSComm opens the channel that its comm type names (TCP: the net proxy over NET_tcp) and sends
 * and receives through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class POSCommChannelTest {

    @Test
    public void tcpChannelCarriesDataBothWays() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 suffices for the single
        // connection.
        try (final ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread echo = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    InputStream in = s.getInputStream();
                    // TCP may deliver the five bytes in pieces, so the loop keeps reading until
                    // the buffer is full.
                    byte[] buf = new byte[5];
                    int n = 0;
                    while (n < buf.length) n += in.read(buf, n, buf.length - n);
                    // ISO-8859-1 maps each byte to one char and back, so upper-casing the ASCII
                    // letters keeps the reply at five bytes.
                    s.getOutputStream().write(new String(buf, "ISO-8859-1").toUpperCase().getBytes("ISO-8859-1"));
                } catch (Exception ignored) {
                }
            });
            echo.start();
            CommCfg cfg = new CommCfg.ConfigBuilder(RuntimeEnvironment.getApplication())
                    .createConnectConfig(CommCfg.CommType.TCP).build();
            // The cast holds because the builder was asked for a TCP connect config.
            NETCfg net = (NETCfg) cfg.getConnectCfg();
            net.setIp("127.0.0.1");
            net.setPort(peer.getLocalPort());
            net.setTimeout(5000);

            ICommProxy proxy = POSComm.newProxy(cfg);
            // 0 is the success code that both connect and write return here.
            assertEquals(0, proxy.connect());
            CommRequest request = CommRequest.createRequest(cfg.getType());
            request.setData("hello");
            assertEquals(0, proxy.write(request));
            CommResponse response = CommResponse.createResponse(cfg.getType());
            byte[] got = new byte[5];
            int n = 0;
            // A read may return fewer bytes than asked, so each pass offers a buffer sized to the
            // bytes still missing and copies what arrived into place. A zero or negative count
            // ends the loop and lets the assertion fail.
            while (n < got.length) {
                byte[] part = new byte[got.length - n];
                response.setReadByBuffer(part, part.length);
                int r = proxy.read(response);
                if (r <= 0) break;
                System.arraycopy(part, 0, got, n, r);
                n += r;
            }
            assertEquals("HELLO", new String(got, "ISO-8859-1"));
            proxy.disconnect();
            // The join is bounded so that a stuck echo thread cannot hang the test.
            echo.join(5000);
        }
    }
}
