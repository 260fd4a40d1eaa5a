package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Modules.EZTeePro.EZTeeProModuleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The EZTee Pro module asks the tee sheet's EVIM server, at the address of the EVIM settings, to
 * show the tee sheet, and tells when it cannot reach it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class EZTeeProModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101);
    }

    @Test
    public void asksEvimToShowTheTeeSheet() throws Exception {
        // A stand-in for the EVIM desktop program (a separate host program): it answers with its session.
        StringBuilder request = new StringBuilder();
        HttpServer evim = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        evim.createContext("/etn/show", exchange -> {
            request.append(exchange.getRequestURI()).append(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            byte[] answer = "{\"sessionId\":\"evim-7\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        evim.start();
        try {
            EZLinksSyncManager.setEvimServerIp("127.0.0.1");
            EZLinksSyncManager.setEvimServerPort(evim.getAddress().getPort());
            EZLinksSyncManager.setOutletCode("OUT-12");
            String texts = mApp.open(new ReplaceModule(Module.Type.EZTEE_PRO, EZTeeProModuleFragment.class, R.string.tee_sheet, R.string.ic_golf_course));
            assertTrue(texts, texts.contains("Please wait for ezteepro app"));
            assertTrue(request.toString(), request.toString().contains("\"outletCode\":\"OUT-12\""));
        } finally {
            evim.stop(0);
        }
    }

    @Test
    public void tellsWhenTheEvimServerCannotBeReached() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        EZLinksSyncManager.setEvimServerIp("127.0.0.1");
        EZLinksSyncManager.setEvimServerPort(closedPort);
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new ReplaceModule(Module.Type.EZTEE_PRO, EZTeeProModuleFragment.class, R.string.tee_sheet, R.string.ic_golf_course));
        assertTrue(texts, texts.contains("Failed to communicate with evim"));
        assertTrue(texts, texts.contains("Connection refused"));
    }

    @Test
    public void takesCheckInsWhoseNamesHaveAccents() throws Exception {
        int posPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            posPort = socket.getLocalPort();
        }
        EZLinksSyncManager.setEvimServerIp("127.0.0.1");
        EZLinksSyncManager.setPosServerPort(posPort);
        EZLinksSyncManager.setReady(true);
        try {
            // EVIM posts the check-ins as a JSON array; Content-Length counts bytes, é and ü take two.
            byte[] body = "[{\"TTID\":\"T-1\",\"firstName\":\"José\",\"lastName\":\"Müller\"}]".getBytes(StandardCharsets.UTF_8);
            Socket evim = new Socket();
            for (int tries = 0; !evim.isConnected(); tries++) {
                try {
                    evim.connect(new InetSocketAddress("127.0.0.1", posPort), 1000);
                } catch (java.net.ConnectException e) {
                    if (tries == 50) throw e;
                    evim.close();
                    evim = new Socket();
                    Thread.sleep(100);
                }
            }
            try (Socket socket = evim) {
                socket.setSoTimeout(5000);
                OutputStream out = socket.getOutputStream();
                out.write(("POST / HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
                String status = new Scanner(socket.getInputStream(), "US-ASCII").nextLine();
                assertEquals("HTTP/1.1 200 OK", status);
            }
            assertEquals("José", EZLinksSyncManager.getProductInfoCache().get(0).firstName);
        } finally {
            EZLinksSyncManager.setReady(false);
            EZLinksSyncManager.clearProductInfoCache();
        }
    }
}
