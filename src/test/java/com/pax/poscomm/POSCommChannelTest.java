package com.pax.poscomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.pax.poscomm.base.ICommProxy;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.net.config.NETCfg;
import com.pax.poslink.LogSetting;
import com.pax.poslink.network.OkHttpsConnection;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * POSComm opens the channel that its comm type names (TCP: the net proxy over NET_tcp) and sends
 * and receives through it. The HTTPS links (POSComm's and POSLink's) refuse a server whose
 * certificate nothing trusts: a self-signed one made here with keytool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class POSCommChannelTest {

    @Test
    public void tcpChannelCarriesDataBothWays() throws Exception {
        try (final ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread echo = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[5];
                    int n = 0;
                    while (n < buf.length) n += in.read(buf, n, buf.length - n);
                    s.getOutputStream().write(new String(buf, "ISO-8859-1").toUpperCase().getBytes("ISO-8859-1"));
                } catch (Exception ignored) {
                }
            });
            echo.start();
            CommCfg cfg = new CommCfg.ConfigBuilder(RuntimeEnvironment.getApplication())
                    .createConnectConfig(CommCfg.CommType.TCP).build();
            NETCfg net = (NETCfg) cfg.getConnectCfg();
            net.setIp("127.0.0.1");
            net.setPort(peer.getLocalPort());
            net.setTimeout(5000);

            ICommProxy proxy = POSComm.newProxy(cfg);
            assertEquals(0, proxy.connect());
            CommRequest request = CommRequest.createRequest(cfg.getType());
            request.setData("hello");
            assertEquals(0, proxy.write(request));
            CommResponse response = CommResponse.createResponse(cfg.getType());
            byte[] got = new byte[5];
            int n = 0;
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
            echo.join(5000);
        }
    }

    @Test
    public void httpsJsonChannelRefusesAnUntrustedServer() throws Exception {
        HttpsServer server = selfSignedServer();
        try {
            CommCfg cfg = new CommCfg.ConfigBuilder(RuntimeEnvironment.getApplication())
                    .createConnectConfig(CommCfg.CommType.HTTPS).build();
            NETCfg net = (NETCfg) cfg.getConnectCfg();
            net.setIp("127.0.0.1");
            net.setPort(server.getAddress().getPort());
            net.setTimeout(5000);
            net.setJson(true);

            ICommProxy proxy = POSComm.newProxy(cfg);
            assertEquals(0, proxy.connect());
            CommRequest request = CommRequest.createRequest(cfg.getType());
            request.setData("{}");
            assertEquals(-150, proxy.write(request));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void posLinkHttpsConnectionRefusesAnUntrustedServer() throws Exception {
        HttpsServer server = selfSignedServer();
        LogSetting.setOutputPath(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        try {
            OkHttpsConnection connection = new OkHttpsConnection("127.0.0.1", server.getAddress().getPort(), 5000, null);
            assertEquals(0, connection.initClient(5000));
            assertNull(connection.postSync("{}"));
        } finally {
            server.stop(0);
        }
    }

    /** An HTTPS server on 127.0.0.1 with a new self-signed certificate for that address; it answers "{}". */
    private static HttpsServer selfSignedServer() throws Exception {
        File store = File.createTempFile("selfsigned", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
