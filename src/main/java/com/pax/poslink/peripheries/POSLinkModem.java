/*
 * Drives a dial-up modem through a vendor API that is loaded at run time and reached only by
 * reflection. connect builds a parameter object, dials, checks the line status and, on success,
 * stores the manager object in modem and sets connected. send, both receive methods and reset need
 * that stored object and throw IllegalStateException without it, while disconnect hangs up and
 * clears both. Vendor errors arrive wrapped in InvocationTargetException, and their byte
 * exceptionCode field decides whether to map them to a ConnectResult text, retry a send, or keep
 * polling a receive.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.os.SystemClock;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poscomm.utils.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p><code>Modem</code>represents an class which contains method to comm with an modem peripheral device  </p>
 */
public class POSLinkModem {
    /**
     * Volatile so that other threads calling isConnected see the change. connect sets it true only
     * after a passing status check, and disconnect clears it.
     */
    private volatile boolean connected;
    /**
     * The vendor ModemManager instance kept by a successful connect. A null value makes send,
     * reset and both receive methods throw.
     */
    private Object modem;
    /**
     * Set in connect to false when the parameters report async mode 1, and to true otherwise.
     */
    private boolean asyncMode = true;
    private static POSLinkModem instance;

    /**
     * Lazily created singleton. synchronized so that concurrent first calls share one instance.
     */
    public static synchronized POSLinkModem getInstance() {
        if (instance == null) {
            instance = new POSLinkModem();
        }
        return instance;
    }

    /**
     * Collects dial settings and copies the byte-valued ones into a vendor COMM_PARA object by
     * public field name. telephone and dialTone are not written into that object; connect passes
     * them to modemDial as separate arguments.
     */
    private static class CommParaBuilder {
        private final Object commPara;
        private String telephone;
        private byte dialTimes, timeout, dataPort, setup, asyncMode;
        private boolean dialTone;

        /**
         * dialTimes defaults to 1 and dataPort stays 0. If the vendor class cannot be loaded, the
         * reflective exceptions reach connect's catch block.
         */
        CommParaBuilder(ClassLoader loader) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
            this.telephone = "";
            this.dialTimes = 1;
            this.commPara = loader.loadClass("com.pax.api.model.COMM_PARA")
                    .getConstructor()
                    .newInstance();
        }

        void setTimeout(byte timeout) {
            this.timeout = timeout;
        }

        void setTelephone(String telephone) {
            this.telephone = telephone;
        }

        void setSetup(byte setup) {
            this.setup = setup;
        }

        void setDialTone(boolean dialTone) {
            this.dialTone = dialTone;
        }

        void setAsyncMode(byte asyncMode) {
            this.asyncMode = asyncMode;
        }

        /**
         * getField finds only public fields, so a missing name throws NoSuchFieldException.
         */
        private static void writeByteField(Object obj, String fieldName, byte val) throws IllegalAccessException, NoSuchFieldException {
            obj.getClass().getField(fieldName).setByte(obj, val);
        }

        /**
         * Writes into the same COMM_PARA object and returns it, so every call yields that one
         * instance.
         */
        Object build() throws IllegalAccessException, NoSuchFieldException {
            writeByteField(commPara, "SSETUP", setup);
            writeByteField(commPara, "AsMode", asyncMode);
            writeByteField(commPara, "DTIMES", dialTimes);
            writeByteField(commPara, "TimeOut", timeout);
            writeByteField(commPara, "DP", dataPort);
            return commPara;
        }
    }

    public static class ConnectResult {
        /**
         * Maps a vendor exceptionCode to a message; connect turns any code not listed here into
         * RESULT_CONNECT_ERROR. The constants are compile-time strings, so they already hold their
         * values when this initializer runs, even though they are declared below it.
         */
        static final Map<Integer, String> resultByCode = new HashMap<Integer, String>() {{
            put(99, RESULT_CONNECT_ERROR);
            put(51, MODEM_LINE_UNCONNECTED);
            put(3, MODEM_NOT_PROPERLY_CONNECTED);
            put(-3, MODEM_CANCEL_KEY_PRESSED);
            put(13, MODEM_LINE_BUSY);
            put(5, MODEM_NO_RESPONSE);
            put(2, MODEM_TELEPHONE_OCCUPIED);
        }};

        public static final String RESULT_CONNECT_OK = "OK";
        public static final String RESULT_NOT_IN_CONNECT_STATUS = "NOT IN CONNECT STATUS";
        public static final String RESULT_CONNECT_ERROR = "CONNECT ERROR";
        public static final String MODEM_LINE_UNCONNECTED = "MODEM LINE UNCONNECTED";
        public static final String MODEM_NOT_PROPERLY_CONNECTED = "MODEM NOT PROPERLY CONNECTED";
        public static final String MODEM_TELEPHONE_OCCUPIED = "MODEM TELEPHONE OCCUPIED";
        public static final String MODEM_LINE_BUSY = "MODEM LINE BUSY";
        public static final String MODEM_NO_RESPONSE = "MODEM NO RESPONSE";
        public static final String MODEM_CANCEL_KEY_PRESSED = "MODEM CANCEL KEY PRESSED";


        private String result = "";

        ConnectResult(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }

        @Override
        public String toString() {
            return result;
        }
    }


    /**
     * Connect to a terminal
     *
     * @param context         context
     * @param modemParameters user parameters
     * @param timeout         connect timeout(millisecond)
     * @return {@link ConnectResult}
     */
    public ConnectResult connect(Context context, ModemParameters modemParameters, int timeout) {
        // Returns at once while the flag is set, ignoring the new parameters and timeout; no
        // redial happens until disconnect.
        if (connected) {
            return new ConnectResult(ConnectResult.RESULT_CONNECT_OK);
        }
        // Checked outside the try, so this exception reaches the caller instead of becoming a
        // ConnectResult.
        if (HexUtil.isEmpty(modemParameters.getTelephoneNumber())) {
            throw new IllegalArgumentException("Telephone number cannot be empty");
        }
        try {
            if (timeout < 1000) timeout = 1000;

            final ClassLoader loader = NeptuneBase.loadDex(context);
            flushKeyboard(context, loader); // flush pending keyboard input before dialing

            final CommParaBuilder builder = new CommParaBuilder(loader);
            builder.setDialTone(true);
            // The vendor timeout is in 100 ms units and must fit a byte. For example, 5000 ms
            // gives 50, while 20000 ms gives 200, which is capped at 127 (12.7 s). The clamp above
            // makes the smallest value 10.
            builder.setTimeout((byte) Math.min(timeout / 100, Byte.MAX_VALUE));
            builder.setTelephone(modemParameters.getTelephoneNumber());
            builder.setSetup(baudRateCode(modemParameters));
            builder.setAsyncMode(serialParamCode(modemParameters));
            // Async mode 1 also clears the top bit of the speed code in baudRateCode.
            asyncMode = modemParameters.getAsyncMode() != 1;

            LogStaticWrapper.getLog().v("connect param:" + modemParameters.toString() + ", isAsyncMode:" + asyncMode);

            final Class<?> managerClass = loader.loadClass("com.pax.api.ModemManager");

            Object instance = managerClass.getMethod("getInstance").invoke(null);
            Object commPara = builder.build();
            // Dial tone is passed as 1 or 0. The vendor method is looked up by the runtime class
            // of the built parameter object.
            instance.getClass().getMethod("modemDial", commPara.getClass(), String.class, byte.class).invoke(instance, commPara, builder.telephone, builder.dialTone ? (byte) 1 : (byte) 0);

            // The status is read only once, right after dialing, and only the values accepted by
            // isConnectedStatus count as connected.
            byte modemCheckResult = checkModemStatus(instance);
            if (isConnectedStatus(modemCheckResult)) {
                modem = instance;
                connected = true;
                LogStaticWrapper.getLog().v("Connected:" + connected);
                SystemClock.sleep(100);
                return new ConnectResult(ConnectResult.RESULT_CONNECT_OK);
            } else {
                LogStaticWrapper.getLog().v("Connected:" + connected + " ModemCheckResult:" + modemCheckResult);
                connected = false;
                return new ConnectResult(ConnectResult.RESULT_NOT_IN_CONNECT_STATUS);
            }
        } catch (Exception e) {
            // The vendor exception is the cause of the reflective wrapper, so its code is read
            // from getCause(). For example, code 13 gives MODEM LINE BUSY. A null cause or a cause
            // without the field fails inside the inner try and gives CONNECT ERROR.
            logException(e);
            try {
                byte errorCode = exceptionCode(e.getCause());
                String errorInfo = ConnectResult.resultByCode.get((int) errorCode);
                return new ConnectResult(HexUtil.isEmpty(errorInfo)
                        ? ConnectResult.RESULT_CONNECT_ERROR : errorInfo);
            } catch (Exception e2) {
                return new ConnectResult(ConnectResult.RESULT_CONNECT_ERROR);
            }
        }
    }

    /**
     * Maps a "bits,parity,stop" string to the vendor code. An unlisted string makes get return
     * null, and byteValue then throws NullPointerException; inside connect this has no cause, so
     * it ends as CONNECT ERROR.
     */
    private static byte serialParamCode(ModemParameters modemParameters) {
        return new HashMap<String, Integer>(){{
            put("8,n,1", 0);
            put("8,e,1", 1);
            put("8,o,1", 2);
            put("7,e,1", 4);
            put("7,o,1", 5);
        }}.get(modemParameters.getSerialParam()).byteValue();
    }

    /**
     * The mask clears the top bit only when async mode is 1. For example, 9600 gives 0xD2 & 0x7F =
     * 0x52 in that mode and 0xD2 otherwise. An unlisted rate falls back to 0x82 without masking.
     */
    private byte baudRateCode(ModemParameters modemParameters) {
        final int baudRate = modemParameters.getBaudRate();
        final int mask = modemParameters.getAsyncMode() == 1 ? 0x7F : 0xFF;
        @SuppressWarnings("serial") Integer speedBits = new HashMap<Integer, Integer>(){{
            put(1200, 0x82 & mask);
            put(2400, 0xA2 & mask);
            put(9600, 0xD2 & mask);
            put(14400, 0xE2 & mask);
        }}.get(baudRate);
        if (speedBits == null) speedBits = 0x82; // 1200
        return speedBits.byteValue();
    }

    /**
     * The flag is cleared before hanging up so that isConnected reports false even if the vendor
     * calls fail. modem is nulled whether or not they succeed.
     */
    public void disconnect() {
        connected = false;
        if (modem != null) {
            try {
                final Class<?> aClass = modem.getClass();
                aClass.getMethod("hangOff").invoke(modem);
                aClass.getMethod("finalize").invoke(modem);
            } catch (Exception e) {
                logException(e);
            }
        }
        modem = null;
    }

    /**
     * modemCheck returns a boxed Byte, which the cast unboxes.
     */
    private static byte checkModemStatus(Object m) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return (Byte) m.getClass().getMethod("modemCheck").invoke(m);
    }


    /**
     * Whether it is connected to the MODEM.
     *
     * @return {@code true} if it is connected to a terminal, otherwise not.
     */
    public boolean isConnected() {
        boolean modemStatusCheck = false;
        try {
            // The status call runs only when the flag is set, thanks to short-circuiting. Any
            // failure, including a missing modem, yields false.
            if (connected && isConnectedStatus(checkModemStatus(modem))) {
                modemStatusCheck = true;
            }
            return modemStatusCheck;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * @param count   the numbers of bytes to be received
     * @param timeout time out in milliseconds
     * @return user data, should be dealt with blocking (synchronous) way
     */
    public byte[] recvBlocking(int count, int timeout) {
        // throwNotConnected always throws, so the return after it exists only for the compiler.
        // Receive errors are logged, and any bytes already collected are still returned.
        final List<Byte> buffer = new ArrayList<>(count);
        if (modem == null) {
            throwNotConnected();
            return null;
        }
        try {
            // Chunks are appended whole, so the result can hold more than count bytes. It holds
            // fewer if the timeout passes first.
            receiveInto(count, timeout, buffer);
        } catch (Throwable e) {
            logException(e);
        }
        return ArrayUtil.byteListToArray(buffer);
    }

    /**
     * recv non-blocking (asynchronous)
     *
     * @return user data
     */
    public byte[] recvNonBlocking() {
        if (modem == null) {
            throwNotConnected();
            return null;
        }
        try {
            // Collects whatever arrives within a fixed 10 ms window, whether or not data is
            // flowing.
            return receiveAll();
        } catch (Throwable e) {
            logException(e);
        }
        return new byte[0];
    }

    /**
     * reset the connection
     */
    public void reset() {
        if (modem == null) {
            throwNotConnected();
            return;
        }
        try {
            modem.getClass().getMethod("modemReset").invoke(modem);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Send data to a terminal
     *
     * @param buf data to be sent.
     * @return {@code true} if the send succeeded, otherwise it failed.
     */
    public boolean send(byte[] buf) {
        // Vendor code 11 triggers exactly one resend. Other codes return false without logging. A
        // failed resend lands in the inner catch and also returns false.
        if (modem == null) {
            throwNotConnected();
            return false;
        }
        try {
            LogStaticWrapper.getLog().v("Send len:" + buf.length);
            modem.getClass().getMethod("modemTxd", byte[].class).invoke(modem, buf);
            return true;
        } catch (Exception e) {
            try {
                byte errorCode = exceptionCode(e.getCause());
                if (errorCode == 11) { //resend once
                    modem.getClass().getMethod("modemTxd", byte[].class).invoke(modem, buf);
                    return true;
                }
            } catch (Exception e2) {
                logException(e.getCause());
            }
        }
        return false;
    }

    /**
     * Reads the public byte field exceptionCode from the vendor exception. Any other exception
     * type throws NoSuchFieldException.
     */
    private static byte exceptionCode(Throwable e) throws NoSuchFieldException, IllegalAccessException {
        return e.getClass().getField("exceptionCode").getByte(e);
    }

    private static void logException(Throwable e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    private static void throwNotConnected() {
        throw new IllegalStateException("Modem not connected!");
    }

    private static boolean isConnectedStatus(byte status) {
        LogStaticWrapper.getLog().v("isConnect Check:" + status);
        // Status 0, 8 and 9 count as connected, and every other value counts as not connected.
        return status == 0 || status == 8 || status == 9;
    }

    /**
     * A failed flush is only printed, and dialing continues.
     */
    private static void flushKeyboard(Context context, ClassLoader loader) {
        try {
            final Object keyboardManager = loader.loadClass("com.pax.api.KeyboardManager").getMethod("getInstance").invoke(null);
            keyboardManager.getClass().getMethod("kbflush").invoke(keyboardManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls readChunk in a tight loop with no sleep until count bytes are collected or the timeout
     * passes. The error filter lets polling continue after code 12 and rethrows any other vendor
     * exception.
     */
    private void receiveInto(int count, int timeout, List<Byte> buffer) throws Throwable {
        final long recvStartTime = System.currentTimeMillis();
        while (buffer.size() < count) {
            if (!timedOut(recvStartTime, timeout)) {
                final byte[] got;
                try {
                    got = readChunk();
                    if (got.length > 0) {
                        ArrayUtil.addByteArray(buffer, got);
                    }
                } catch (InvocationTargetException e) {
                    handleRxError(e);
                }
            } else {
                return;
            }
        }
    }

    private byte[] receiveAll() throws Throwable {
        final long recvStartTime = System.currentTimeMillis();
        final List<Byte> buffer = new ArrayList<>(32);
        while (!timedOut(recvStartTime, 10)) {
            try {
                byte[] got = readChunk();
                if (got.length > 0) {
                    ArrayUtil.addByteArray(buffer, got);
                }
            } catch (InvocationTargetException e) {
                handleRxError(e);
            }
        }
        return ArrayUtil.byteListToArray(buffer);
    }

    /**
     * Code 12 is swallowed so the calling loop keeps polling. Any other code rethrows the vendor
     * exception itself rather than the wrapper.
     */
    private void handleRxError(InvocationTargetException e) throws Throwable {
        byte errorCode = exceptionCode(e.getCause());
        if (errorCode != 12) throw e.getCause();
    }

    /**
     * Uses the wall clock with a strict comparison, so a timeout of 0 still allows polling until
     * at least 1 ms has passed.
     */
    private static boolean timedOut(long recvStartTime, int timeout) {
        return System.currentTimeMillis() - recvStartTime > timeout;
    }

    /**
     * Each call returns whatever bytes the vendor currently has buffered. The callers ignore an
     * empty array.
     */
    private byte[] readChunk() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        return (byte[]) modem.getClass().getMethod("modemRxd").invoke(modem);
    }

}
