/*
 * Tests the printer class two ways. One run uses a port that only records the written bytes, and
 * each command's output is found by byte search. The other uses a local TCP server that answers
 * like the device, with a real TcpManager carrying the job. A third test runs printer discovery
 * twice on one port to show a second search can start after the first reports. Each test gives the
 * printer its port by assigning mPortManager directly.
 */
package com.brilavik.sdk.thermalprinter.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterManager;
import com.brilavik.sdk.thermalprinter.port.ManagerBase;
import com.brilavik.sdk.thermalprinter.port.TcpManager;
import com.brilavik.sdk.thermalprinter.printerenum.BarcodeSymbol;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterFont;
import com.brilavik.sdk.thermalprinter.printerenum.CuttingMethod;
import com.brilavik.sdk.thermalprinter.printerenum.HriPosition;
import com.brilavik.sdk.thermalprinter.printerenum.ModuleSize;
import com.brilavik.sdk.thermalprinter.printerenum.NwRatio;
import com.brilavik.sdk.thermalprinter.printerenum.PrintAlignment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The POS printer (RP-E10) builds ESC/POS commands for a text line, a barcode and a cut, and a
 * print job goes through the SDK's TCP port to a printer stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PosPrinterJobTest {

    /**
     * The same constructor arguments in every test, so the recording run and the TCP run build the
     * same commands.
     */
    private static RP_E10 newPrinter() {
        return new RP_E10(3000, 3000, 500, PrinterManager.COUNTRY_USA, PrinterManager.CODE_PAGE_1252);
    }

    /** A port that keeps what the printer sends. */
    private static class RecordingPort extends ManagerBase {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        RecordingPort() {
            setConnectState(3);
        }

        @Override public void connect(Object address) {}
        @Override public void connect(Object address, boolean flag) {}
        @Override public void close(boolean flag) {}
        @Override public void send(int requestCode, byte[] data, int timeout) {
            sent.write(data, 0, data.length);
        }
        @Override public void send(int requestCode, byte[] data, int offset, int size, int timeout) {
            sent.write(data, offset, size);
        }
        @Override public byte[] receive(int requestCode, int timeout) { return new byte[0]; }
        @Override public void deleteReceiveData(int requestCode) {}
        @Override public void reset(int requestCode) {}
    }

    /**
     * Compares every offset from 0 to data.length − part.length, so 5 bytes of data and a 3-byte
     * part check offsets 0, 1 and 2. An empty part matches at once, and a failure prints both
     * arrays.
     */
    private static void assertContains(byte[] data, byte... part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return;
            }
        }
        throw new AssertionError("missing " + Arrays.toString(part) + " in " + Arrays.toString(data));
    }

    @Test
    public void buildsTextBarcodeAndCutCommands() throws PrinterException {
        RP_E10 printer = newPrinter();
        RecordingPort port = new RecordingPort();
        printer.mPortManager = port;

        printer.sendText("Total 12.50\n");
        byte[] text = port.sent.toByteArray();
        byte[] line = "Total 12.50\n".getBytes(StandardCharsets.ISO_8859_1);
        // Only the last bytes are compared, which leaves room for whatever the printer sends
        // before the text. ISO-8859-1 gives one byte per character for this text.
        assertTrue(Arrays.equals(line, Arrays.copyOfRange(text, text.length - line.length, text.length)));

        // Cleared between commands, so each check sees only the bytes of one call.
        port.sent.reset();
        printer.printBarcode(BarcodeSymbol.BARCODE_SYMBOL_CODE39, "ABC123", ModuleSize.BARCODE_MODULE_WIDTH_3, 80,
                HriPosition.HRI_POSITION_BELOW, CharacterFont.FONT_A, PrintAlignment.ALIGNMENT_CENTER, NwRatio.NWRATIO_1TO2_5);
        byte[] barcode = port.sent.toByteArray();
        assertContains(barcode, (byte) 0x1d, (byte) 0x68, (byte) 80);          // GS h: height
        assertContains(barcode, (byte) 0x1d, (byte) 0x48, (byte) 0x02);        // GS H: HRI below
        assertContains(barcode, (byte) 0x1b, (byte) 0x61, (byte) 0x01);        // ESC a: centred
        assertContains(barcode, (byte) 0x1d, (byte) 0x6b, (byte) 0x04,         // GS k CODE39 data NUL
                (byte) 'A', (byte) 'B', (byte) 'C', (byte) '1', (byte) '2', (byte) '3', (byte) 0x00);
        // Only the last three bytes are searched, so alignment must go back to left at the very
        // end of the barcode output.
        assertContains(Arrays.copyOfRange(barcode, barcode.length - 3, barcode.length),
                (byte) 0x1b, (byte) 0x61, (byte) 0x00);                        // back to left

        port.sent.reset();
        printer.cutPaper(CuttingMethod.CUT_PARTIAL);
        // Comparing Arrays.toString gives a readable failure message; the cut must be exactly
        // these four bytes and nothing else.
        assertEquals(Arrays.toString(new byte[]{0x1d, 0x56, 0x42, 0x00}), Arrays.toString(port.sent.toByteArray()));
    }

    /**
     * Printer stand-in on 127.0.0.1:9100: keeps all it receives and answers each execution
     * response request (DC2 q n) with 0x80 | n, as the printer does when a job is done.
     */
    private static class PrinterStandIn implements AutoCloseable {
        /**
         * Bound to loopback on the port TcpManager prints to, with a backlog of 5; the constructor
         * throws if another process holds that port.
         */
        final ServerSocket server = new ServerSocket(TcpManager.PRINT_PORT_NO, 5, InetAddress.getByName("127.0.0.1"));
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        PrinterStandIn() throws IOException {
            // An accept loop on a daemon thread, with one thread per connection; close makes
            // accept throw, which ends the loop.
            Thread thread = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private void serve(Socket socket) {
            try (Socket s = socket) {
                InputStream in = s.getInputStream();
                int b;
                int previous = -1;
                int beforePrevious = -1;
                while ((b = in.read()) != -1) {
                    // Synchronized because connection threads write here while the test thread
                    // copies the buffer through received().
                    synchronized (received) {
                        received.write(b);
                    }
                    // The last two bytes are tracked across reads. When they are 0x12 0x71, the
                    // current byte is n, so n = 3 is answered with 0x83.
                    if (beforePrevious == 0x12 && previous == 0x71) {
                        s.getOutputStream().write(0x80 | (b & 0x0f));
                        s.getOutputStream().flush();
                    }
                    // Moves the two-byte window by one byte.
                    beforePrevious = previous;
                    previous = b;
                }
            } catch (IOException ignored) {
            }
        }

        /**
         * Returns a copy, so later writes do not change what the test inspects.
         */
        byte[] received() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    @Test
    public void printJobReachesPrinterOverTcp() throws Exception {
        // try-with-resources closes the server socket even when an assertion fails, freeing the
        // port for the next test.
        try (PrinterStandIn standIn = new PrinterStandIn()) {
            TcpManager port = new TcpManager(500);
            port.connect("127.0.0.1");
            RP_E10 printer = newPrinter();
            printer.mPortManager = port;

            printer.sendText("Receipt 42\n");
            printer.cutPaper(CuttingMethod.CUT_PARTIAL);

            byte[] received = standIn.received();
            // Searched anywhere in the stream, since the printer's other commands come before and
            // after the text.
            assertContains(received, "Receipt 42\n".getBytes(StandardCharsets.ISO_8859_1));
            assertContains(received, (byte) 0x1d, (byte) 0x56, (byte) 0x42, (byte) 0x00);
        }
    }

    @Test
    public void aSecondPrinterSearchRunsAfterTheFirstEnds() throws Exception {
        // One port is reused for both searches, which is what the test checks.
        TcpManager port = new TcpManager(500);
        for (int search = 1; search <= 2; search++) {
            java.util.concurrent.CountDownLatch finished = new java.util.concurrent.CountDownLatch(1);
            // The listener only counts down, so any event from the search ends the wait.
            port.startDiscoveryPrinter(event -> finished.countDown(), 0, 200);
            // A three-second bound makes a search that never reports fail the test instead of
            // hanging it.
            assertTrue("search " + search + " finished", finished.await(3, java.util.concurrent.TimeUnit.SECONDS));
            // The search's thread ends right after its listener returns.
            Thread.sleep(200);
        }
    }
}
