package com.velmeren.Syncronization.Specific.EZLinks;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The tee sheet integration through the EVIM server: the register asks EVIM to show the tee
 * sheet (showETN), EVIM posts the checked-in players to the register's own HTTP server (the POS
 * server), and the register reports the state of those check-ins back when the sale ends.
 * Check-ins that arrive while the register isn't ready are kept until it asks for them.
 */
public class EZLinksSyncManager {
    private static final String EVIM_SERVER_IP_KEY = "EVIM_SERVER_IP_KEY";
    private static final String EVIM_SERVER_PORT_KEY = "EVIM_SERVER_PORT_KEY";
    private static final String POS_SERVER_PORT_KEY = "EVIM_POS_SERVER_PORT_KEY";
    private static final String OUTLET_CODE_KEY = "EVIM_OUTLET_CODE_KEY";
    private static final String ETN_API_END_POINT_KEY = "ETN_API_END_POINT_KEY";
    private static final String EVIM_SESSION_ID_KEY = "EVIM_SESSION_ID_KEY";
    private static final int DEFAULT_EVIM_SERVER_PORT = 8090;
    private static final int DEFAULT_POS_SERVER_PORT = 8091;

    private static final String REMOTE_PRODUCTS_DID_ARRIVE = "REMOTE_PRODUCTS_DID_ARRIVE";
    private static final String REMOTE_PRODUCTS_INFO_KEY = "REMOTE_PRODUCTS_INFO_KEY";

    private static final Handler sMainQueueHandler = new Handler(Looper.getMainLooper());
    private static final ArrayList<EZTeeProCheckIn> sProductInfoCache = new ArrayList<>();
    private static boolean sIsReady = false;
    private static PosServer sPosServer;

    /**
     * One checked-in player of a tee time, as EVIM sends it.
     */
    public static class EZTeeProCheckIn implements Serializable {
        public enum State {
            Finalized,
            Returned,
            Voided,
            Removed
        }

        public String TTID;
        public String sku;
        public Double amount;
        public double quantity = 1;
        public String slotName;
        public String contactID;
        public String firstName;
        public String lastName;
        public String courseName;
        public String teeTime;
    }

    // Settings

    public static String getEvimServerIp() {
        return Settings.getString(EVIM_SERVER_IP_KEY);
    }

    public static void setEvimServerIp(String ip) {
        Settings.putString(EVIM_SERVER_IP_KEY, ip);
    }

    public static Integer getEvimServerPort() {
        return Settings.getInt(EVIM_SERVER_PORT_KEY, DEFAULT_EVIM_SERVER_PORT);
    }

    public static void setEvimServerPort(int port) {
        Settings.putInt(EVIM_SERVER_PORT_KEY, port);
    }

    public static Integer getPosServerPort() {
        return Settings.getInt(POS_SERVER_PORT_KEY, DEFAULT_POS_SERVER_PORT);
    }

    public static void setPosServerPort(int port) {
        Settings.putInt(POS_SERVER_PORT_KEY, port);
    }

    public static String getOutletCode() {
        return Settings.getString(OUTLET_CODE_KEY);
    }

    public static void setOutletCode(String outletCode) {
        Settings.putString(OUTLET_CODE_KEY, outletCode);
    }

    public static String getEtnApiEndPoint() {
        return Settings.getString(ETN_API_END_POINT_KEY);
    }

    public static void setEtnApiEndPoint(String endPoint) {
        Settings.putString(ETN_API_END_POINT_KEY, endPoint);
    }

    public static void setEvimSessionId(String sessionId) {
        Settings.putString(EVIM_SESSION_ID_KEY, sessionId);
    }

    // Check-ins received

    public static ArrayList<EZTeeProCheckIn> getProductInfoCache() {
        synchronized (sProductInfoCache) {
            return new ArrayList<>(sProductInfoCache);
        }
    }

    public static void clearProductInfoCache() {
        synchronized (sProductInfoCache) {
            sProductInfoCache.clear();
        }
    }

    /**
     * The POS server runs while the register is ready for check-ins; check-ins are handed on as
     * soon as it is.
     */
    public static void setReady(boolean isReady) {
        sIsReady = isReady;
        if (isReady) {
            startHttpServer();
            ArrayList<EZTeeProCheckIn> cached = getProductInfoCache();
            if (!cached.isEmpty()) {
                broadcastCheckIns(cached);
            }
        } else {
            stopHttpServer();
        }
    }

    public static void restartHttpServer() {
        stopHttpServer();
        if (sIsReady) {
            startHttpServer();
        }
    }

    private static synchronized void startHttpServer() {
        if (sPosServer == null) {
            sPosServer = new PosServer(getPosServerPort());
            sPosServer.start();
        }
    }

    private static synchronized void stopHttpServer() {
        if (sPosServer != null) {
            sPosServer.close();
            sPosServer = null;
        }
    }

    private static void onCheckInsReceived(List<EZTeeProCheckIn> checkIns) {
        synchronized (sProductInfoCache) {
            sProductInfoCache.addAll(checkIns);
        }
        if (sIsReady) {
            broadcastCheckIns(new ArrayList<>(checkIns));
        }
    }

    private static void broadcastCheckIns(final ArrayList<EZTeeProCheckIn> checkIns) {
        sMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(REMOTE_PRODUCTS_DID_ARRIVE);
                intent.putExtra(REMOTE_PRODUCTS_INFO_KEY, checkIns);
                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * The register's HTTP server that EVIM posts the check-ins to, as a JSON array; posts from other
     * hosts are refused.
     */
    private static class PosServer extends Thread {
        private final int mPort;
        private ServerSocket mServerSocket;

        PosServer(int port) {
            super("EVIM POS server");
            mPort = port;
        }

        @Override
        public void run() {
            try {
                mServerSocket = new ServerSocket(mPort);
                while (!isInterrupted()) {
                    try (Socket socket = mServerSocket.accept()) {
                        handle(socket);
                    }
                }
            } catch (Exception e) {
                LogManager.log("EVIM POS server stopped: %s", e.getMessage());
            }
        }

        private void handle(Socket socket) throws Exception {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            int contentLength = 0;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    contentLength = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = new byte[contentLength];
            for (int read = 0; read < contentLength; ) {
                int count = in.read(body, read, contentLength - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            String status = "200 OK";
            if (!isFromEvimServer(socket)) {
                status = "403 Forbidden";
            } else {
                try {
                    EZTeeProCheckIn[] checkIns = JsonParser.fromJson(new String(body, StandardCharsets.UTF_8), EZTeeProCheckIn[].class);
                    LogManager.log("EVIM POS server received %d check-ins", checkIns.length);
                    onCheckInsReceived(Arrays.asList(checkIns));
                } catch (Exception e) {
                    LogManager.log(e);
                    status = "400 Bad Request";
                }
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        /**
         * Only the EVIM server of the EVIM settings posts check-ins.
         */
        private static boolean isFromEvimServer(Socket socket) {
            String evimServerIp = getEvimServerIp();
            try {
                return !TextUtils.isEmpty(evimServerIp) && socket.getInetAddress().equals(InetAddress.getByName(evimServerIp));
            } catch (UnknownHostException e) {
                return false;
            }
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                line.write(b);
            }
            if (b == -1 && line.size() == 0) {
                return null;
            }
            String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
            return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
        }

        void close() {
            interrupt();
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                }
            } catch (Exception e) {
                LogManager.log(e);
            }
        }
    }

    // Requests to EVIM

    /**
     * Asks EVIM to show the tee sheet for this register; EVIM answers with the session id that
     * later requests carry.
     */
    public static void showETN(final Callback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("sessionId", Settings.getString(EVIM_SESSION_ID_KEY));
        params.put("outletCode", getOutletCode());
        params.put("etnApiEndPoint", getEtnApiEndPoint());
        params.put("posServerIp", ICDevice.getIpAddress());
        params.put("posServerPort", getPosServerPort());

        new EvimHttpTask("etn/show", params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                super.onReceivedValidJson(json);
                if (json != null && json.has("sessionId")) {
                    setEvimSessionId(json.optString("sessionId"));
                }
                callback.onSuccess(null);
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                callback.onError(e);
            }
        }.execute();
    }

    /**
     * Reports the new state of the check-ins of the items to EVIM, one item at a time; progress
     * gives the number of items done.
     */
    public static void changeEztProCheckInStateForItems(EZTeeProCheckIn.State state, List<DBOrderItem> orderItems, Callback callback) {
        List<EZTeeProCheckIn> checkIns = new ArrayList<>();
        for (DBOrderItem orderItem : orderItems) {
            List<EZTeeProCheckIn> itemCheckIns = orderItem.getCustomAttributes().ezTeeProCheckIns;
            if (itemCheckIns != null) {
                checkIns.addAll(itemCheckIns);
            }
        }
        changeState(state, checkIns, 0, callback);
    }

    private static void changeState(final EZTeeProCheckIn.State state, final List<EZTeeProCheckIn> checkIns, final int index, final Callback callback) {
        if (index >= checkIns.size()) {
            callback.onSuccess(null);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sessionId", Settings.getString(EVIM_SESSION_ID_KEY));
        params.put("outletCode", getOutletCode());
        params.put("TTID", checkIns.get(index).TTID);
        params.put("state", state.name());

        new EvimHttpTask("checkin/state", params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                super.onReceivedValidJson(json);
                callback.onProgress(index + 1);
                changeState(state, checkIns, index + 1, callback);
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                callback.onError(e);
            }
        }.execute();
    }
}
