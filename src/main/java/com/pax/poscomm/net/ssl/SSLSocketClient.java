/*
 * Wraps a TLS socket made from the given SSLContext and adds a small peek buffer, so callers can
 * ask whether data is waiting on a blocking stream. available tries to read one byte with a 100 ms
 * timeout and keeps it, and read returns the kept bytes before anything new from the stream.
 * connect must come first, because it creates the socket and the streams. The socket timeout is
 * changed on the fly: available sets 100 ms and read sets 1000 ms, replacing the value given to
 * connect.
 */
package com.pax.poscomm.net.ssl;

import com.pax.poscomm.utils.ArrayUtil;
import com.pax.poscomm.utils.CommLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class SSLSocketClient {
    /**
     * Holds bytes taken by available that read has not yet returned.
     */
    private List<Byte> peekBuffer;
    private Socket sslSocket;
    private InputStream rStream;
    private OutputStream wStream;
    private SSLContext sslContext;

    public SSLSocketClient(SSLContext sslContext) {
        peekBuffer = new ArrayList<>(16);
        this.sslContext = sslContext;
    }

    public boolean available() {
        if (!peekBuffer.isEmpty()) {
            return true;
        }

        boolean available = false;
        try {
            // This 100 ms timeout stays on the socket for later reads until read sets 1000 ms.
            sslSocket.setSoTimeout(100);
            byte[] one = new byte[1];
            // End of stream (-1) gives false, the same as a timeout.
            int c = rStream.read(one);
            if (c > 0) {
                ArrayUtil.addByteArray(peekBuffer, one, 0, c);
                available = true;
            }
        } catch (SocketTimeoutException e) {
            available = false;
        } catch (IOException e) {
            CommLog.exceptionLog(e);
            available = false;
        }

        return available;
    }

    public void close() throws IOException {
        // The streams are dropped first; closing the socket also closes its streams.
        rStream = null;
        wStream = null;
        if (sslSocket != null) {
            sslSocket.close();
            sslSocket = null;
        }
    }

    public void connect(String hostname, int port, int timeout) throws IOException {
        sslSocket = sslContext.getSocketFactory().createSocket();
        InetSocketAddress sockaddr = new InetSocketAddress(hostname, port);
        // The connect timeout in milliseconds is then reused as the read timeout until available
        // or read change it.
        sslSocket.connect(sockaddr, timeout);
        sslSocket.setSoTimeout(timeout);
        ((SSLSocket) sslSocket).startHandshake();
        // The handshake is started explicitly so the session holds the peer's certificate before
        // the default hostname check. On a mismatch the socket is closed and
        // SSLPeerUnverifiedException is thrown.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, ((SSLSocket) sslSocket).getSession())) {
            close();
            throw new SSLPeerUnverifiedException("Host does not match certificate: " + hostname);
        }
        // The streams are only set after verification passes.
        wStream = sslSocket.getOutputStream();
        rStream = sslSocket.getInputStream();
    }

    public byte[] read(int size) throws IOException {

        final int peekSize = peekBuffer.size();
        // When enough bytes are peeked, the request is served from peekBuffer alone; for example,
        // size 1 with one peeked byte returns it and empties the buffer.
        if (peekSize >= size) {
            byte[] data = ArrayUtil.byteListToArray(peekBuffer.subList(0, Math.min(size, peekSize)));
            if (data.length == peekSize) {
                peekBuffer.clear();
            } else {
                // Keeps the bytes not yet returned as a view of the old list.
                peekBuffer = peekBuffer.subList(data.length, peekBuffer.size());
            }
            return data;
        }

        // A read that gets nothing within 1000 ms throws SocketTimeoutException to the caller.
        sslSocket.setSoTimeout(1000);

        int readSize = size - peekSize;
        byte[] recvBytes = new byte[readSize];
        int rSize = rStream.read(recvBytes); // -1, 0, <= readSize
        // Fast path for when the stream filled the whole request and nothing was peeked.
        if (rSize == readSize && peekSize == 0) {
            return recvBytes;
        } else if (rSize > 0 || !peekBuffer.isEmpty()) {
            // Peeked bytes go first, then the new ones; for example, size 5, with 2 peeked and 1
            // read, gives a 3-byte array.
            int rFactSize = Math.max(rSize, 0) + peekSize;
            byte[] factBuffer = new byte[rFactSize];

            if (!peekBuffer.isEmpty()) {
                System.arraycopy(ArrayUtil.byteListToArray(peekBuffer), 0, factBuffer, 0, peekSize);
                peekBuffer.clear();
            }

            if (rSize > 0) {
                System.arraycopy(recvBytes, 0, factBuffer, peekSize, rSize);
            }

            return factBuffer;
        } else {
            // End of stream or a zero-byte read with nothing peeked gives an empty array.
            return new byte[]{};
        }
    }

    public void reset() {
        // The stream is only rewound when it supports marks, and a failure is printed and ignored.
        if (rStream.markSupported()) {
            try {
                rStream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int write(byte[] data) throws IOException {
        wStream.write(data);
        // Flushing pushes the data out at once, and the full array length is reported as written.
        wStream.flush();
        return data.length;
    }
}
