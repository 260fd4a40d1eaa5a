/*
 * serve handles connections one at a time. read collects a request until the bytes pause, and
 * answer splits it into a type and a map from tag to value, then dispatches on the type. The reply
 * is written before the socket closes. Approved sales, the batch totals, the sequence number and
 * the last error persist across connections. answer is synchronized, and failed records every
 * failure so that a later type 36 query reports it.
 */
package com.velmeren.Devices.Ingenico.Telium;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for an Ingenico Telium card terminal on the network (a device that can't be had here),
 * listening on 127.0.0.1. It takes one request per connection as TeliumSocketClient sends it (the
 * two-digit transaction type, then FS and a three-digit tag with its value per field, with no end
 * marker: the request ends when no more bytes come), answers as TeliumResponseMessage parses it (a
 * two-digit status and the multi-transaction flag "0", then FS and tag-value entries) and closes
 * the connection, which ends the client's read. A sale or refund (tag 001, amount in cents) is
 * approved for the amount it received, read from a Visa chip card, unless that amount is above
 * the decline limit; a void (tag 400) is approved for a sale that it approved and did not void
 * yet; the recent error query (the app's device check) reports the last declined or failed
 * request; a settlement closes the batch with its totals; other types are not completed.
 */
public class TeliumTerminalStandIn implements Closeable {
    /**
     * The same separator both splits requests and joins answers.
     */
    private static final String FS = TeliumProtocol.FIELD_SEPARATOR;
    private final ServerSocket server;
    private final long declineAbove;
    /**
     * Approved sales are keyed by authorization code, which a void sends back in tag 400. A
     * removed entry cannot be voided again.
     */
    private final Map<String, Long> approvedSales = new HashMap<>();
    /**
     * The net total in cents: sales add to it, while refunds and voids subtract.
     */
    private long batchTotal;
    private int batchCount;
    private int sequenceNumber;
    /**
     * Until the first failure, the error query answers with status 00 and an empty 935 entry.
     */
    private String lastError = "00" + FS + "935";

    public TeliumTerminalStandIn(long declineAboveCents) throws IOException {
        declineAbove = declineAboveCents;
        // Port 0 asks for a free port, and tests read it back through getPort.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "telium-stand-in");
        // A daemon thread does not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            // Closing the socket at the end of this try is what ends the client's read.
            try (Socket socket = server.accept()) {
                String request = read(socket);
                // Splitting with -1 keeps empty fields. The answer is encoded as UTF-8, like the
                // request.
                socket.getOutputStream().write(answer(request.split(FS, -1)).getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            } catch (IOException ignored) {
            }
        }
    }

    /** The request's bytes: the first waited for, then all that follow without a pause. */
    private static String read(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // The first byte gets 5 seconds; after it, each byte has 300 ms, and a longer pause ends
        // the request.
        socket.setSoTimeout(5000);
        int b = in.read();
        socket.setSoTimeout(300);
        try {
            // End of stream also ends the loop, so a client that shuts down its output works too.
            while (b >= 0) {
                request.write(b);
                b = in.read();
            }
        } catch (SocketTimeoutException endOfRequest) {
        }
        return request.toString("UTF-8");
    }

    private synchronized String answer(String[] request) {
        Map<String, String> fields = new HashMap<>();
        // Index 0 is the type, and each later field is a three-digit tag followed by its value, so
        // 0011234 gives tag 001 and value 1234. Shorter fields are skipped, and a repeated tag
        // keeps its last value.
        for (int i = 1; i < request.length; i++) {
            if (request[i].length() >= 3) {
                fields.put(request[i].substring(0, 3), request[i].substring(3));
            }
        }
        String type = request[0];
        switch (type) {
            // Types 00 and 03 both take the amount from tag 001; payment tells them apart.
            case "00":
            case "03":
                return payment(type, fields.get("001"));
            case "05":
                // remove both looks up and consumes the sale, so a second void of the same code
                // gets "Record not found".
                Long amount = approvedSales.remove(fields.get("400"));
                if (amount == null) {
                    return failed("17", "Record not found");
                }
                // A void subtracts the sale from the batch total but leaves batchCount unchanged.
                batchTotal -= amount;
                return "000" + FS + "100" + type + FS + "109" + amount + FS + "400" + fields.get("400");
            case "36":
                return "000" + FS + "934" + lastError;
            case "20":
                // The totals are captured before the batch is reset.
                String totals = "000" + FS + "500001" + FS + "502" + batchTotal + FS + "503" + batchCount;
                approvedSales.clear();
                batchTotal = 0;
                batchCount = 0;
                return totals;
            default:
                return failed("14", "Transaction/function not completed");
        }
    }

    private String payment(String type, String amountText) {
        long amount;
        try {
            // A missing tag gives null, which parseLong also rejects with NumberFormatException.
            amount = Long.parseLong(amountText);
        } catch (NumberFormatException e) {
            return failed("30", "Invalid Ecr parameter");
        }
        // The limit is inclusive: with 5000, an amount of 5000 is approved and 5001 is declined.
        // Declines leave the sequence number and the batch untouched.
        if (amount > declineAbove) {
            return failed("10", "Declined by host or by card") + FS + "100" + type + FS + "104" + amount
                    + FS + "40105" + FS + "402DECLINED";
        }
        int number = ++sequenceNumber;
        // The authorization code is T plus five digits, so 1 becomes T00001.
        String authorization = String.format(Locale.US, "T%05d", number);
        boolean sale = type.equals("00");
        // Only sales are stored, so a refund can never be voided.
        if (sale) {
            approvedSales.put(authorization, amount);
        }
        // A sale of 1234 followed by a refund of 200 leaves batchTotal at 1034 and batchCount at
        // 2.
        batchTotal += sale ? amount : -amount;
        batchCount++;
        // One Date feeds both the date and the time tags, so the two agree.
        Date now = new Date();
        return "000" + FS + "100" + type + FS + "101" + "00"
                + FS + "102" + new SimpleDateFormat("yyMMdd", Locale.US).format(now)
                + FS + "103" + new SimpleDateFormat("HHmmss", Locale.US).format(now)
                + FS + "104" + amount + FS + "109" + amount + FS + "113" + number
                + FS + "300" + TeliumProtocol.CustomerCardType.Visa.getCode() + FS + "302" + "************1111"
                + FS + "304" + "CARDHOLDER/TEST"
                + FS + "400" + authorization + FS + "40100" + FS + "402APPROVED";
    }

    private String failed(String status, String message) {
        // The message is kept for the type 36 query, while the immediate reply carries only the
        // status and the flag 0.
        lastError = status + FS + "935" + message;
        return status + "0";
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
