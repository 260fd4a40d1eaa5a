/*
 * A daemon thread accepts one connection at a time and handles a single frame on each. handle
 * reads and checks the frame, ACKs it, and briefly listens for a trailing cancel. It then builds
 * and sends the answer and waits for the POS's ACK before the socket closes. transactionNumber is
 * the only state kept across connections; it numbers the reference numbers and authorization
 * codes.
 */
package com.pax.poslink;

import com.velmeren.Devices.PAX.PaxDeviceController;
import com.velmeren.Helpers.Settings;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for a PAX payment terminal on the network (a device that is not here), listening on
 * 127.0.0.1. It reads one POSLink frame per connection (STX ... ETX LRC, as ManagePacker and
 * PaymentPacker build them), checks the LRC, ACKs it and answers as a terminal does (STX "0" FS
 * answer ETX LRC, as SocketTransaction unwraps it) in the fields that ManageResponseParser and
 * PaymentResponseParser read: INIT (A00) with its serial number and model; a payment (T commands)
 * approved for the amount it received, read from a chip card, unless that amount is above the
 * decline limit; other commands as unsupported. A cancel (what the POS sends after the command, as
 * ProcessBase.packCancelCommand packs it) that comes while the terminal reads the card aborts the
 * command.
 */
public class TerminalStandIn implements Closeable {
    /**
     * These are char constants, so expressions such as STX + answer concatenate as text.
     */
    private static final char STX = 2, ETX = 3, ACK = 6, NAK = 0x15, FS = 0x1c, US = 0x1f;
    /**
     * The same value is written into the card fields and into the PLEntryMode ext field.
     */
    private static final String CHIP = "4";
    private final ServerSocket server;
    /**
     * The limit is inclusive and in cents: an amount equal to it is still approved.
     */
    private final long declineAbove;
    private final String serialNumber;
    /**
     * Only T commands increment it, and it is never reset, so numbers keep rising across
     * connections.
     */
    private int transactionNumber;

    public TerminalStandIn(long declineAboveCents, String serialNumber) throws IOException {
        declineAbove = declineAboveCents;
        this.serialNumber = serialNumber;
        // Port 0 picks a free port, which saveAsPinPad later writes into the settings.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "terminal-stand-in");
        // A daemon thread does not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Points the app's PAX pin pad at this terminal, as PaxPinPadSettingsFragment.onSave writes the settings. */
    public void saveAsPinPad() {
        PaxDeviceController.setConnectionType(PaxDeviceController.ConnectionType.LAN);
        Settings.putInt("PAX_PINPAD_TIMEOUT_KEY", 60);
        Settings.putString("SERIAL_NUMBER_KEY", serialNumber);
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", "127.0.0.1");
        Settings.putInt("PAX_PINPAD_PORT_KEY", getPort());
    }

    private void serve() {
        // close() makes accept throw; that IOException is swallowed, and the loop ends because the
        // socket is closed.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                // With a 5-second read timeout, a silent client makes read throw instead of
                // blocking the terminal forever.
                socket.setSoTimeout(5000);
                handle(socket, socket.getInputStream(), socket.getOutputStream());
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Socket socket, InputStream in, OutputStream out) throws IOException {
        StringBuilder frame = new StringBuilder();
        int b;
        // Bytes before STX are discarded.
        while ((b = in.read()) >= 0 && b != STX) {
        }
        // b ends as ETX or -1 at end of stream, and the check below uses it to tell whether the
        // frame was complete.
        while ((b = in.read()) >= 0 && b != ETX) {
            frame.append((char) b);
        }
        // The LRC covers the body plus ETX but not STX, the same rule used when the answer's LRC
        // is computed.
        int lrc = in.read();
        String body = frame.toString();
        // A truncated or corrupt frame gets a NAK and no answer.
        if (b != ETX || lrc != POSLinkCommon.lrc(body + ETX)) {
            out.write(NAK);
            return;
        }
        out.write(ACK);
        // Splitting with -1 keeps trailing empty fields, so field indexes stay fixed. The cancel
        // check runs before the answer is built, so a cancel that arrives in that window turns the
        // answer into an abort.
        String answer = "0" + FS + answer(body.split(String.valueOf(FS), -1), cancelledWhileReading(socket, in)) + ETX;
        out.write((STX + answer + POSLinkCommon.lrc(answer)).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        in.read(); // the POS's ACK
    }

    private boolean cancelledWhileReading(Socket socket, InputStream in) throws IOException {
        // This opens a 50 ms window: any byte then counts as a cancel, while a timeout or end of
        // stream counts as none.
        socket.setSoTimeout(50);
        try {
            return in.read() >= 0;
        } catch (SocketTimeoutException e) {
            return false;
        } finally {
            // The normal timeout is restored so that the final ACK read is not cut short.
            socket.setSoTimeout(5000);
        }
    }

    private String answer(String[] f, boolean cancelled) {
        String cmd = f[0];
        // The reply code is the request code plus one, kept to two digits: A00 becomes A01 and T00
        // becomes T01.
        String reply = cmd.charAt(0) + String.format(Locale.US, "%02d", Integer.parseInt(cmd.substring(1)) + 1);
        // A cancel aborts non-T commands here; T commands go on and are aborted inside the payment
        // answer.
        if (cancelled && !cmd.startsWith("T")) {
            return reply + FS + "1.63" + FS + "100002" + FS + "ABORTED";
        }
        if (cmd.equals("A00")) {
            return reply + FS + "1.63" + FS + "000000" + FS + "OK" + FS + serialNumber + FS + "S300";
        }
        // A T command needs at least four fields, because the amount is at index 3.
        if (!cmd.startsWith("T") || f.length < 4) {
            return reply + FS + "1.63" + FS + "100001" + FS + "UNSUPPORT COMMAND";
        }
        // The amount, in cents, is the first US-separated subfield of field 3.
        String amount = f[3].split(String.valueOf(US), -1)[0];
        // With a limit of 5000, an amount of 1234 is approved and 7500 is declined.
        boolean approved = !cancelled && Long.parseLong(amount) <= declineAbove;
        // Every T answer that gets this far uses up a number, whether it is approved or not.
        int number = ++transactionNumber;
        // The reference number is twelve digits, zero-padded, so 1 becomes 000000000001; it is
        // also sent as HREF.
        String rrn = String.format(Locale.US, "%012d", number);
        // The ECR reference is echoed back only when the request carries field 5.
        String ecrRef = f.length > 5 ? f[5].split(String.valueOf(US), -1)[0] : "";
        // Approved answers carry an authorization code of A plus five digits of the number, such
        // as A00001. Declined or aborted answers report an approved amount of 0. Field 2 of the
        // request is echoed back unchanged.
        return reply + FS + "1.63" + FS + (approved ? "000000" + FS + "OK" : cancelled ? "100002" + FS + "ABORTED" : "000100" + FS + "DECLINE")
                + FS + (approved ? "00" + US + "APPROVED" + US + String.format(Locale.US, "A%05d", number)
                : "05" + US + "DECLINED" + US) + US + rrn
                + FS + f[2]
                + FS + (approved ? amount : "0") + US + "0"
                + FS + "1111" + US + CHIP + US + "1230" + US + US + US + US + "01"
                + FS + number + US + ecrRef + US + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                + FS + FS + FS
                + FS + "HREF=" + rrn + US + "PLEntryMode=" + CHIP + US + "PLCardPresent=1" + US + "SN=" + serialNumber;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
