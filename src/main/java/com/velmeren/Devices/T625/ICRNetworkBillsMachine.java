/*
 * Talks to a networked cash machine over UDP, with one JSON message per request and per reply.
 * Most operations first call the BillsMachine base method, then send a request on a background
 * task and start a single background receiver. The receiver waits up to 10 seconds for a datagram
 * from the configured server address and hands the result back on the main thread to
 * processResponse. Replies are routed by their status code and, for Success, by the inherited
 * mStatus, while timeouts are routed by the method of the last request sent. Results reach callers
 * only through mListener callbacks.
 */
package com.velmeren.Devices.T625;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ICRNetworkBillsMachine extends BillsMachine {
    /**
     * Null until connect and again after disconnect; isConnected only checks this, so it says
     * nothing about whether the server answers.
     */
    private DatagramSocket mClientSocket;
    private DBKioskDevice mKioskDevice;
    private ReceiveOperation mReceiveOperation;
    /**
     * Single receive buffer reused by every ReceiveOperation; a reply longer than 1024 bytes is
     * cut to that size.
     */
    private byte[] mReceiveData = new byte[1024];
    private boolean mLastRequestTimeOut;
    /**
     * Method of the most recent request, set even if sending then fails; processResponse uses it
     * only to decide what a timeout means.
     */
    private RequestMethod mCurrentMethod;
    /**
     * Target and running total of a pending accept; the Accepted case in processResponse advances
     * and clears them.
     */
    private double mAmountToReceive = 0;
    private double mReceivedAmount = 0;

    @Override
    public boolean isConnected() {
        return (mClientSocket != null);
    }

    @Override
    public boolean isLastRequestTimeOut() {
        return mLastRequestTimeOut;
    }

    @Override
    public void checkStatus() {
        super.checkStatus();

        BillsMachineRequest request = new BillsMachineRequest();
        request.method = RequestMethod.Status.getMethod();
        request.params = new HashMap<>();
        // Status, configuration and command requests carry the cashless flag; check and reset send
        // no params, so their JSON has no params key.
        request.params.put("cashless", isCashless());
        sendRequest(request);

        startListening();
    }

    @Override
    public void checkConnection() {
        super.checkConnection();

        BillsMachineRequest request = new BillsMachineRequest();
        request.method = RequestMethod.Check.getMethod();
        sendRequest(request);

        startListening();
    }

    @Override
    public void requestMachineConfiguration() {
        super.requestMachineConfiguration();

        BillsMachineRequest request = new BillsMachineRequest();
        request.method = RequestMethod.Config.getMethod();
        request.params = new HashMap<>();
        request.params.put("cashless", isCashless());
        sendRequest(request);

        startListening();
    }

    @Override
    public void triggerCommand(MachineCommand command) {
        super.triggerCommand(command);

        BillsMachineRequest request = new BillsMachineRequest();
        request.method = RequestMethod.Command.getMethod();
        request.params = new HashMap<>();
        request.params.put("command", command.getValue());
        request.params.put("cashless", isCashless());
        sendRequest(request);

        startListening();
    }

    @Override
    public void receiveMoney(double amount) {
        super.receiveMoney(amount);
        // Resets the running total so amounts counted for an earlier accept do not count toward
        // this one.
        mAmountToReceive = amount;
        mReceivedAmount = 0;

        BillsMachineRequest request = new BillsMachineRequest();
        request.method = RequestMethod.Accept.getMethod();
        request.params = new HashMap<>();
        request.params.put("amount", amount);
        sendRequest(request);
        
        startListening();
    }

    @Override
    public void dispenseMoney(double amount) {
        // In cashless mode nothing is sent and the base method is not called; the listener is told
        // at once that dispensing failed, with a result built from the requested amount.
        if (isCashless()) {
            if (mListener != null) {
                mListener.onMoneyDispensed(false, new DispenseResult(amount));
            }
        } else {
            super.dispenseMoney(amount);

            BillsMachineRequest request = new BillsMachineRequest();
            request.method = RequestMethod.Dispense.getMethod();
            request.params = new HashMap<>();
            request.params.put("amount", amount);
            sendRequest(request);

            startListening();
        }
    }

    @Override
    public void connect() throws SocketException {
        connect(DBKioskDevice.getCurrent());
    }

    public void connect(DBKioskDevice kioskDevice) throws SocketException {
        // Only the first call takes effect; a later call, even with another device, is ignored
        // until disconnect clears the socket.
        if (mClientSocket == null) {
            mKioskDevice = kioskDevice;
            setCashless(mKioskDevice.getDeviceType() == DBKioskDevice.DeviceType.Cashless);

            // The socket is bound to the local client port, and the 10 second timeout applies to
            // each receive call, not to a whole request.
            mClientSocket = new DatagramSocket(mKioskDevice.clientPort);
            mClientSocket.setSoTimeout(10000); // milliseconds
        }
    }

    @Override
    public void reset() {
        super.reset();

        BillsMachineRequest request = new BillsMachineRequest();
        request.method = RequestMethod.Reset.getMethod();
        sendRequest(request);

        startListening();
    }

    @Override
    public void retry() {
        // Sends nothing; it only waits again for a reply to the last request, so a timeout is
        // judged by the same mCurrentMethod.
        startListening();
    }

    @Override
    public void disconnect() {
        if (mClientSocket != null) {
            // Closing the socket ends a receive blocked in ReceiveOperation with an exception, and
            // cancelling the task keeps its onPostExecute from running, so no stale result is
            // processed.
            mClientSocket.disconnect();
            mClientSocket.close();
            mClientSocket = null;

            if (mReceiveOperation != null) {
                mReceiveOperation.cancel(true);
                mReceiveOperation = null;
            }

            super.disconnect();
        }
    }

    //region private methods

    private void startListening() {
        if (mReceiveOperation != null) {
            // a receiver is already waiting and will handle the next reply
            return;
        }
        // Runs on the shared thread pool because a blocking socket receive cannot run on the main
        // thread; mReceiveOperation tracks the one receiver allowed at a time.
        mReceiveOperation = new ReceiveOperation();
        mReceiveOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void stopListening() {
        if (mReceiveOperation != null) {
            mReceiveOperation.cancel(true);
            mReceiveOperation = null;
        }
    }

    private void sendRequest(final BillsMachineRequest request) {
        // Any failure here is swallowed and the caller still starts listening. If the packet was
        // not sent, the receiver then times out; before connect, the receiver instead ends with no
        // packet and no timeout, so nothing is reported.
        try {
            // Set before serialization, so it changes even when the packet is never sent.
            mCurrentMethod = RequestMethod.parse(request.method);
            byte[] sendData = serializeRequest(request);
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(mKioskDevice.serverIp), mKioskDevice.serverPort);
            // Sending runs on its own pool task; a reply that arrives before the receiver starts
            // waiting stays queued in the socket and is still read.
            new SendOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sendPacket);
        } catch (Exception ignored) {
        }
    }

    private byte[] serializeRequest(BillsMachineRequest request) throws UnsupportedEncodingException, JSONException {
        JSONObject json = new JSONObject();
        // Message shape is id, method and optional params; putOpt leaves out null values, and id
        // is the random UUID made in the request constructor.
        json.putOpt("id", request.id);
        json.putOpt("method", request.method);

        if (request.params != null) {
            JSONObject paramsJson = new JSONObject();

            for (String key : request.params.keySet()) {
                paramsJson.putOpt(key, request.params.get(key));
            }

            json.put("params", paramsJson);
        }

        return json.toString().getBytes("UTF-8");
    }

    private void processResponse(DatagramPacketWithMessage packetWithMessage) {
        // Every receive result updates this flag, so it reflects only the latest wait.
        mLastRequestTimeOut = packetWithMessage.isTimeOut;

        if (packetWithMessage.isTimeOut) {
            // Accept and dispense restart the receiver on every timeout and so wait without limit.
            // A timeout on check is reported as no connection, a timeout on reset counts as a
            // finished reset, and any other method reports no response.
            switch (mCurrentMethod) {
                case Accept:
                case Dispense:
                    startListening();
                    break;
                case Check:
                    if (mListener != null) {
                        mListener.onError(LocalizationManager.getString(R.string.cash_machine_no_connection));
                    }
                    break;
                case Reset:
                    if (mListener != null) {
                        mListener.onReset();
                    }
                    break;
                default:
                    if (mListener != null) {
                        mListener.onError(LocalizationManager.getString(R.string.cash_machine_no_response));
                    }
                    break;
            }
        } else if (packetWithMessage.packet != null) {
            // Parse or dispatch failures, such as malformed JSON or a non-numeric accepted amount,
            // are printed and otherwise ignored.
            try {
                BillsMachineResponse response = deserializeResponse(packetWithMessage.packet.getData());
                processResponse(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void processResponse(BillsMachineResponse response) {
        Log.d("CM response", String.format("Status: %s, current status: %s", response.status.toString(), mStatus.toString()));
        // Success replies are interpreted by the inherited mStatus, not by the reply, so the
        // callback that fires depends on the last operation started; a Success in any other state
        // fires nothing.
        switch (response.status) {
            case Success:
                switch (mStatus) {
                    case Resetting:
                        if (mListener != null) {
                            mListener.onReset();
                        }
                        break;
                    case Connecting:
                        if (mListener != null) {
                            mListener.onConnected();
                        }
                        break;
                    case Status:
                        MachineStatusInfo statusInfo = getMachineStatusInfo(response.data);
                        if (mListener != null) {
                            mListener.onStatusReceived(statusInfo);
                        }
                        break;
                    case Configuration:
                        MachineConfiguration configuration = getMachineConfiguration(response.data);
                        if (mListener != null) {
                            mListener.onConfigurationReceived(configuration);
                        }
                        break;
                    case Command:
                        // For a command reply the data string is read back as a MachineCommand
                        // value.
                        MachineCommand command = MachineCommand.fromValue(new String(response.data));
                        if (mListener != null) {
                            mListener.onCommandTriggered(command);
                        }
                        break;
                    case Dispensing:
                        DispenseResult dispenseResult = getDispenseResult(response.data);
                        if (mListener != null) {
                            mListener.onMoneyDispensed(true, dispenseResult);
                        }
                        break;
                }
                break;
            case Accepted:
                // Each Accepted reply carries one amount in data. Example: receiveMoney(50), then
                // replies of 20 and 50, gives a total of 20, which is below 50 so listening
                // restarts, then 70, which ends the accept and clears both counters. The listener
                // gets 20 and then 50, each amount on its own, not the total.
                Double amountReceived = new Double(response.data);
                mReceivedAmount += amountReceived;
                if (mReceivedAmount < mAmountToReceive) {
                    startListening();
                } else {
                    mAmountToReceive = mReceivedAmount = 0;
                }
                if (mListener != null) {
                    mListener.onMoneyReceived(amountReceived);
                }
                break;
            case Error:
                if (mListener != null) {
                    mListener.onError(response.message);
                }
                break;
        }
    }

    private BillsMachineResponse deserializeResponse(byte[] data) throws UnsupportedEncodingException, JSONException {
        BillsMachineResponse response = new BillsMachineResponse();
        String json = new String(data, "UTF-8");

        if (TextUtils.isEmpty(json)) {
            return null;
        }

        Log.d("JSON received", json);

        JSONObject jsonObject = new JSONObject(json);
        // id, status and message are required, and getString or getInt throws when one is missing;
        // an empty id becomes null, and a non-UUID id makes UUID.fromString throw.
        String id = jsonObject.getString("id");
        response.id = TextUtils.isEmpty(id) ? null : UUID.fromString(id);
        response.status = BillsMachineResponseStatus.fromNativeValue(jsonObject.getInt("status"));
        response.message = jsonObject.getString("message");
        // optString gives an empty string when data is absent, which the parsers below treat as no
        // data.
        response.data = jsonObject.optString("data");

        return response;
    }

    private MachineStatusInfo getMachineStatusInfo(String data) {
        // Empty data returns a default object. A missing or non-boolean key stops parsing: fields
        // read before it keep their values and the rest stay at their defaults.
        MachineStatusInfo statusInfo = new MachineStatusInfo();
        if (TextUtils.isEmpty(data)) {
            return statusInfo;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            statusInfo.billsAcceptorConnected = jsonObject.getBoolean("billsAcceptorConnected");
            statusInfo.billsDispenserConnected = jsonObject.getBoolean("billsDispenserConnected");
            statusInfo.coinsDispenserConnected = jsonObject.getBoolean("coinsDispenserConnected");
        } catch (Exception ignored) {
        }
        return statusInfo;
    }

    private MachineConfiguration getMachineConfiguration(String data) {
        MachineConfiguration configuration = new MachineConfiguration();
        if (TextUtils.isEmpty(data)) {
            return configuration;
        }

        // For each device group the Connected flag is read first and is required. Detail keys are
        // read only when it is true and otherwise get null, so they may be absent. A missing
        // required key ends parsing silently and leaves later fields unset.
        try {
            JSONObject jsonObject = new JSONObject(data);
            configuration.billAcceptorConnected = jsonObject.getBoolean("billAcceptorConnected");
            configuration.billAcceptorCashBoxAttached = configuration.billAcceptorConnected
                    ? jsonObject.getBoolean("billAcceptorCashBoxAttached") : null;
            configuration.billAcceptorDeviceFailure = configuration.billAcceptorConnected
                    ? jsonObject.getBoolean("billAcceptorDeviceFailure") : null;
            configuration.billAcceptorDeviceJammed = configuration.billAcceptorConnected
                    ? jsonObject.getBoolean("billAcceptorDeviceJammed") : null;
            configuration.billAcceptorEnableAcceptance = configuration.billAcceptorConnected
                    ? jsonObject.getBoolean("billAcceptorEnableAcceptance") : null;
            configuration.billAcceptorCashBoxFull = configuration.billAcceptorConnected
                    ? jsonObject.getBoolean("billAcceptorCashBoxFull") : null;
            configuration.billAcceptorCashBoxTotal = configuration.billAcceptorConnected
                    ? jsonObject.getDouble("billAcceptorCashBoxTotal") : null;
            configuration.billAcceptorSerialNumber = configuration.billAcceptorConnected
                    ? jsonObject.getString("billAcceptorSerialNumber") : null;

            configuration.billDispenserConnected = jsonObject.getBoolean("billDispenserConnected");
            configuration.billDispenserIsSensorAlarm = configuration.billDispenserConnected
                    ? jsonObject.getBoolean("billDispenserIsSensorAlarm") : null;
            configuration.billDispenserIsInconsistencyDetected = configuration.billDispenserConnected
                    ? jsonObject.getBoolean("billDispenserIsInconsistencyDetected") : null;
            configuration.billDispenserIsCassetteNotReady = configuration.billDispenserConnected
                    ? jsonObject.getBoolean("billDispenserIsCassetteNotReady") : null;
            configuration.billDispenserIsPaperJam = configuration.billDispenserConnected
                    ? jsonObject.getBoolean("billDispenserIsPaperJam") : null;
            configuration.billDispenserIsDeviceNotReady = configuration.billDispenserConnected
                    ? jsonObject.getBoolean("billDispenserIsDeviceNotReady") : null;
            configuration.billDispenserCassette1Empty = configuration.billDispenserConnected
                    ? jsonObject.getBoolean("billDispenserCassette1Empty") : null;
            configuration.billDispenserCassette2Empty = configuration.billDispenserConnected
                    ? jsonObject.getBoolean("billDispenserCassette2Empty") : null;

            configuration.coinDispenserConnected = jsonObject.getBoolean("coinDispenserConnected");
            configuration.coinDispenserLowCoinStatus = configuration.coinDispenserConnected
                    ? jsonObject.getBoolean("coinDispenserLowCoinStatus") : null;
            // optString gives an empty string when the key is absent, so a missing error reads as
            // empty.
            configuration.coinDispenserMachineError = configuration.coinDispenserConnected
                    ? jsonObject.optString("coinDispenserMachineError") : null;
            // optString returns the text "null" for a JSON null value
            if ("null".equals(configuration.coinDispenserMachineError)) {
                configuration.coinDispenserMachineError = null;
            }
            configuration.coinDispenserSensorActiveStatus = configuration.coinDispenserConnected
                    ? jsonObject.getBoolean("coinDispenserSensorActiveStatus") : null;
        } catch (Exception ignored) {
        }
        return configuration;
    }

    private DispenseResult getDispenseResult(String data) {
        DispenseResult dispenseResult = new DispenseResult();
        if (TextUtils.isEmpty(data)) {
            return dispenseResult;
        }

        // Data may be a bare number: for example "120.5" gives totalAmount 120.5 and leaves bills,
        // coins and json untouched. Anything else falls through to the JSON form.
        try {
            dispenseResult.totalAmount = new Double(data);
            return dispenseResult;
        } catch (Exception ignored) {
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            // optDouble gives NaN when totalAmount is missing.
            dispenseResult.totalAmount = jsonObject.optDouble("totalAmount");

            // Each group maps a name to an integer value. If either object is missing,
            // optJSONObject returns null and its loop throws, leaving totalAmount and any bills
            // already added set but json unset.
            JSONObject billsJson = jsonObject.optJSONObject("bills");
            JSONObject coinsJson = jsonObject.optJSONObject("coins");

            for (int i = 0; i < billsJson.length(); i++) {
                String key = billsJson.names().optString(i);
                Integer value = billsJson.getInt(billsJson.names().optString(i));
                dispenseResult.bills.put(key, value);
            }

            for (int i = 0; i < coinsJson.length(); i++) {
                String key = coinsJson.names().optString(i);
                Integer value = coinsJson.getInt(coinsJson.names().optString(i));
                dispenseResult.coins.put(key, value);
            }

            // json is kept only when the whole parse succeeded.
            dispenseResult.json = data;
        } catch (Exception ignored) {
        }
        return dispenseResult;
    }

    //endregion


    //region Nested classes

    private class ReceiveOperation extends AsyncTask<Object, Object, DatagramPacketWithMessage> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected DatagramPacketWithMessage doInBackground(Object... params) {
            DatagramPacketWithMessage packetWithMessage = new DatagramPacketWithMessage();
            DatagramPacket packet = new DatagramPacket(mReceiveData, mReceiveData.length);
            try {
                InetAddress serverAddress = InetAddress.getByName(mKioskDevice.serverIp);
                // Datagrams from any address other than the server are dropped and the wait starts
                // over, each time with a fresh 10 second timeout.
                do {
                    // receive shrinks the packet length to the last datagram, so the length is
                    // restored to the full buffer before each wait.
                    packet.setLength(mReceiveData.length);
                    mClientSocket.receive(packet);
                } while (!serverAddress.equals(packet.getAddress()));
                packetWithMessage.packet = packet;
            } catch (InterruptedIOException ex) {
                // A timeout arrives as SocketTimeoutException, which extends
                // InterruptedIOException; any other failure leaves isTimeOut false.
                packetWithMessage.packet = null;
                packetWithMessage.isTimeOut = true;
            } catch (Exception ex) {
                packetWithMessage.packet = null;
            }

            return packetWithMessage;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
        }

        @Override
        protected void onPostExecute(DatagramPacketWithMessage packetWithMessage) {
            // Runs on the main thread. The field is cleared only if it still points to this task,
            // so a newer receiver is not lost. Clearing it before processResponse lets that call
            // start a new receiver, because startListening returns early while the field is set.
            if (mReceiveOperation == this) {
                mReceiveOperation = null;
            }
            processResponse(packetWithMessage);
        }
    }

    /**
     * Sends one packet on a pool thread; send errors are printed and never reach the listener.
     */
    private class SendOperation extends AsyncTask<DatagramPacket, Object, byte[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected byte[] doInBackground(DatagramPacket... params) {
            try {
                mClientSocket.send(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
        }

        @Override
        protected void onPostExecute(byte[] result) {
        }
    }

    /**
     * Result of one wait: a packet on success, or null with isTimeOut telling a timeout apart from
     * other receive errors.
     */
    private class DatagramPacketWithMessage {
        public DatagramPacket packet;
        public boolean isTimeOut;
    }

    private class BillsMachineRequest {
        public UUID id;
        public String method;
        public Map<String, Object> params;

        public BillsMachineRequest() {
            id = UUID.randomUUID();
        }
    }

    /**
     * Maps each operation to the method string sent in the request, and lets a timeout be traced
     * back to the operation through mCurrentMethod.
     */
    private enum RequestMethod {
        Status("status"),
        Check("check"),
        Config("config"),
        Command("command"),
        Accept("accept"),
        Dispense("dispense"),
        Reset("reset");

        private String mMethod;

        RequestMethod(String method) {
            mMethod = method;
        }

        public String getMethod() {
            return mMethod;
        }

        public static RequestMethod parse(String method) {
            for (int i = 0; i < values().length; i++) {
                RequestMethod result = values()[i];
                // Strings are compared by reference, so the argument must be a string taken from
                // getMethod(), as every request.method in this class is.
                if (result.getMethod() == method) {
                    return result;
                }
            }
            return null;
        }
    }

    private class BillsMachineResponse {
        public UUID id;
        public BillsMachineResponseStatus status;
        public String message;
        public String data;
    }

    /**
     * Maps the integer status in a reply to the three cases processResponse handles.
     */
    private enum BillsMachineResponseStatus {
        Success(0),
        Accepted(10),
        Error(99);

        private int mNativeValue;

        BillsMachineResponseStatus(int nativeValue) {
            mNativeValue = nativeValue;
        }

        public int getNativeValue() {
            return mNativeValue;
        }

        public static BillsMachineResponseStatus fromNativeValue(int nativeValue) {
            for (BillsMachineResponseStatus status : BillsMachineResponseStatus.values()) {
                if (status.getNativeValue() == nativeValue) {
                    return status;
                }
            }
            // Any unknown code counts as Success, so a status of 5, for example, is dispatched by
            // mStatus like a real success.
            return Success;
        }
    }

    //endregion
}
