/*
 * Wraps a TLS socket made from the supplied SSLContext as a simple byte client. connect must run
 * first: it opens the socket, completes the handshake and checks the certificate against the given
 * IP. Only after that does it set the streams the other methods use. available peeks one byte into
 * the buffered list with a short timeout, and read hands out those buffered bytes ahead of new
 * ones.
 */
package com.pax.poslink.ssl;

import com.pax.poslink.Log;
import com.pax.poscomm.utils.ArrayUtil;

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
    private Socket socket;
    private SSLContext sslContext;
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Bytes that available has already taken from the stream but read has not yet handed out.
     */
    private List<Byte> buffered = new ArrayList<>(16);

    public SSLSocketClient(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public boolean available() {
        boolean available = false;
        if (!buffered.isEmpty()) {
            available = true;
        } else {
            try {
                // A 100 ms timeout keeps the probe short. It stays in effect until read sets its
                // own timeout.
                socket.setSoTimeout(100);
                byte[] buffer = new byte[1];

                int numRead = inputStream.read(buffer);
                // End of stream (-1) leaves nothing buffered and counts as not available.
                if (numRead > 0) {
                    ArrayUtil.addByteArray(buffered, buffer, 0, numRead);
                    available = true;
                }
            } catch (SocketTimeoutException e) {
                available = false;
            } catch (IOException e) {
                Log.exceptionLog(e);
                available = false;
            }
        }

        return available;
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        if (outputStream != null) {
            outputStream.close();
        }
        if (inputStream != null) {
            inputStream.close();
        }
        inputStream = null;
        outputStream = null;
    }

    public void connect(String ip, int port, int connectTimeout) throws IOException {
        socket = sslContext.getSocketFactory().createSocket();
        socket.connect(new InetSocketAddress(ip, port), connectTimeout);
        SSLSocket sslSocket = (SSLSocket) socket;
        sslSocket.startHandshake();
        // Hostname verification uses the IP passed in, so the server certificate must name that
        // address. On a mismatch the socket is closed and the streams stay unset.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(ip, sslSocket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Host does not match certificate: " + ip);
        }
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
    }

    public byte[] read(int maxCount) throws IOException {
        final int oldBufferedSize = buffered.size();
        // Enough bytes are already buffered, so the first maxCount are returned without touching
        // the socket.
        if (oldBufferedSize >= maxCount) {
            int actualCount = Math.min(maxCount, oldBufferedSize);
            byte[] data = ArrayUtil.byteListToArray(buffered.subList(0, actualCount));
            if (data.length == oldBufferedSize) {
                buffered.clear();
            } else {
                buffered = buffered.subList(data.length, buffered.size());
            }
            return data;
        }

        socket.setSoTimeout(1000);
        // Only the shortfall is requested. Example: maxCount 5 with 1 buffered byte asks for 4; if
        // 3 arrive, the result is 1 + 3 = 4 bytes, so callers can receive fewer than maxCount.
        int actualRead = maxCount - oldBufferedSize;
        byte[] data = new byte[actualRead];
        // Waits up to 1 s. A timeout throws SocketTimeoutException out of this method and leaves
        // buffered as it was.
        final int numRead = inputStream.read(data);
        if (numRead == actualRead && buffered.isEmpty()) {
            return data;
        } else if (numRead > 0 || !buffered.isEmpty()) {
            // buffered bytes first, then the bytes just read
            int newCount = Math.max(numRead, 0);
            byte[] result = new byte[newCount + oldBufferedSize];
            if (!buffered.isEmpty()) {
                byte[] oldData = ArrayUtil.byteListToArray(buffered);
                System.arraycopy(oldData, 0, result, 0, oldBufferedSize);
                buffered.clear();
            }
            if (numRead > 0) {
                System.arraycopy(data, 0, result, oldBufferedSize, numRead);
            }
            return result;
        }
        // End of stream with nothing buffered gives an empty array.
        return new byte[0];
    }

    public void reset() {
        try {
            this.inputStream.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public int write(byte[] buffer) throws IOException {
        outputStream.write(buffer);
        outputStream.flush();
        return buffer.length;
    }
}
