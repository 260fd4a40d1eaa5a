/*
 * Forwards card reader operations to a manager class loaded at run time from a dex class loader;
 * the constructor resolves its singleton, a parameter class and nine methods by reflection.
 * getInstance keeps one process-wide bridge, although the constructor is also public. Each
 * operation invokes the matching target method and converts any failure into a PiccException:
 * readExceptionCode reads an integer exceptionCode field from the failure's cause, and
 * toPiccException maps it to an enum constant. detectPicc and setupPicc also move data between
 * this code and the target's own model objects through public fields looked up by name.
 */
package com.pax.poslink.device;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.device.CardInfo2;
import com.pax.poslink.exceptions.EPiccException;
import com.pax.poslink.exceptions.PiccException;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PiccBridge implements PiccApi {


    /**
     * Target singleton from the loaded class's getInstance; every method below invokes on it.
     */
    private Object piccManager;
    /**
     * Loaded parameter class, kept because setupPicc constructs instances of it and because
     * piccSetup is looked up by this exact parameter type.
     */
    private Class<?> paraClass;
    private Method readM1BlockMethod;
    private Method closePiccMethod;
    private Method m1AuthenticateMethod;
    private Method writeM1BlockMethod;
    /**
     * Cached bridge returned by getInstance; independent of any instance built through the public
     * constructor.
     */
    private static PiccBridge instance;
    private Method openPiccMethod;
    private Method detectPiccMethod;
    private Method m1OperateMethod;
    private Method cmdExchangeMethod;
    private Method setupPiccMethod;

    /**
     * Synchronized so concurrent first calls create only one bridge. A null context yields null
     * only while no bridge exists; after that, the cached bridge is returned whatever context is
     * passed. The bridge is built from the application context, which lives as long as the
     * process.
     */
    public static synchronized PiccBridge getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            instance = new PiccBridge(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * One try block covers every lookup, so the first failure stops the rest and leaves the later
     * fields null. For example, if m1Operate is missing, the lookups for m1WriteBlock, piccClose,
     * piccOpen, piccDetect, piccCmdExchange and piccSetup never run. paraClass is loaded before
     * the method lookups because the piccSetup lookup needs it.
     */
    public PiccBridge(Context context) {
        try {
            ClassLoader classLoader = NeptuneBase.loadDex(context);
            Class<?> cls = classLoader.loadClass("com.pax.api.PiccManager");

            piccManager = loadInstance(cls);
            paraClass = classLoader.loadClass("com.pax.api.model.PICC_PARA");
            readM1BlockMethod = cls.getMethod("m1ReadBlock", byte.class);

            m1AuthenticateMethod = cls.getMethod("m1Authority", byte.class, byte.class, byte[].class, byte[].class);
            m1OperateMethod = cls.getMethod("m1Operate", byte.class, byte.class, byte[].class, byte.class);
            writeM1BlockMethod = cls.getMethod("m1WriteBlock", byte.class, byte[].class);
            closePiccMethod = cls.getMethod("piccClose");
            openPiccMethod = cls.getMethod("piccOpen");
            detectPiccMethod = cls.getMethod("piccDetect", byte.class);
            cmdExchangeMethod = cls.getMethod("piccCmdExchange", byte[].class, int.class);
            setupPiccMethod = cls.getMethod("piccSetup", byte.class, paraClass);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    @Override
    public byte[] readM1Block(byte blockNo) throws PiccException {
        try {
           // The returned block data is cast without a length check; this method alone prints the
           // stack trace before converting the failure.
           return (byte[]) readM1BlockMethod.invoke(piccManager, blockNo);
        } catch (Exception e) {
          e.printStackTrace();
            int code = readExceptionCode(e.getCause());
            EPiccException epe = toPiccException(code);
            throw new PiccException(epe);
        }
    }

    @Override
    public void closePicc() throws PiccException {
        try {
            closePiccMethod.invoke(piccManager);
        } catch (Exception e) {
            int code = readExceptionCode(e.getCause());
            EPiccException epe = toPiccException(code);
            throw new PiccException(epe);
        }
    }

    @Override
    public void writeM1Block(byte blockNo, byte[] buffer) throws PiccException {
        try {
            // buffer is passed through unchecked; its length and contents are left to the target.
            writeM1BlockMethod.invoke(piccManager, blockNo, buffer);
        } catch (Exception e) {
            int code = readExceptionCode(e.getCause());
            EPiccException epe = toPiccException(code);
            throw new PiccException(epe);
        }
    }

    @Override
    public void openPicc() throws PiccException {
        try {
            openPiccMethod.invoke(piccManager);
        } catch (Exception e) {
            int code = readExceptionCode(e.getCause());
            EPiccException epe = toPiccException(code);
            throw new PiccException(epe);
        }
    }

    @Override
    public void m1Authenticate(byte type, byte blockNo, byte[] key, byte[] snrData) throws PiccException {
        try {
            // key and snrData go to m1Authority as given; a null array reaches the target
            // unchanged.
            m1AuthenticateMethod.invoke(piccManager, type, blockNo, key, snrData);
        } catch (Exception e) {
            int code = readExceptionCode(e.getCause());
            EPiccException epe = toPiccException(code);
            throw new PiccException(epe);
        }
    }

    @Override
    public void m1Operate(byte block, byte cmd, byte[] value, byte adrBlock) throws PiccException {
        try {
            m1OperateMethod.invoke(piccManager, block, cmd, value, adrBlock);
        } catch (Exception e) {
            int code = readExceptionCode(e.getCause());
            EPiccException epe = toPiccException(code);
            throw new PiccException(epe);
        }
    }

    @Override
    public CardInfo2 detectPicc(byte type) throws PiccException {
        // Only type 0x4d is forwarded; any other type returns null without calling the target, so
        // a null result can mean an unsupported type, no card object, or a card object without
        // serial info.
        if (type != 0x4d) {
            return null;
        }

        try {

            Object cardInfoObj = detectPiccMethod.invoke(piccManager, type);

            if (cardInfoObj == null) {
                return null;
            }
            // The target's result is read through public fields named SerialInfo, Other, CardType
            // and CID. A missing field throws NoSuchFieldException with no cause, which maps
            // through code -1.
            Field serialInfoField = cardInfoObj.getClass().getField("SerialInfo");
            Field otherField = cardInfoObj.getClass().getField("Other");
            Field cardTypeField = cardInfoObj.getClass().getField("CardType");
            Field cidField = cardInfoObj.getClass().getField("CID");
            byte[] serialInfo = (byte[]) serialInfoField.get(cardInfoObj);

            if (serialInfo == null) {
                return null;
            }
            byte[] other = (byte[]) otherField.get(cardInfoObj);
            // Field.get returns the byte field boxed as Byte, and the cast unboxes it; a field of
            // another type throws ClassCastException, which is handled like any other failure.
            byte cardType = (byte) cardTypeField.get(cardInfoObj);
            byte cid = (byte) cidField.get(cardInfoObj);

            return new CardInfo2(serialInfo, cardType, cid, other);

        } catch (Exception e) {
            int code = readExceptionCode(e.getCause());
            EPiccException epe = toPiccException(code);
            throw new PiccException(epe);
        }
    }

    @Override
    public byte[] cmdExchange(byte[] dataIn, int inLen) throws PiccException {
        try {
            // inLen is passed separately from dataIn and is not checked against the array's
            // length.
            return (byte[]) cmdExchangeMethod.invoke(piccManager, dataIn, inLen);
        } catch (Exception e) {
            int code = readExceptionCode(e.getCause());
            EPiccException epe = toPiccException(code);
            throw new PiccException(epe);
        }
    }

    @Override
    public void setupPicc(byte timeout, PiccExchangeParams piccExchangeParams) throws PiccException {
        try {
            // Builds the target's parameter object with its public no-argument constructor and
            // sets two public fields by name before passing it. A null piccExchangeParams throws
            // NullPointerException inside the try, which has no cause and so maps through code -1.
            Object piccParaObj = paraClass.getConstructor().newInstance();

            Field writeFiled = piccParaObj.getClass().getField("picc_cmd_exchange_set_w");
            Field valueFiled = piccParaObj.getClass().getField("picc_cmd_exchange_set_val");

            writeFiled.set(piccParaObj, piccExchangeParams.getWriteFlag());
            valueFiled.set(piccParaObj, piccExchangeParams.getValue());

            setupPiccMethod.invoke(piccManager, timeout, piccParaObj);
        } catch (Exception e) {
            int code = readExceptionCode(e.getCause());
            EPiccException epe = toPiccException(code);
            throw new PiccException(epe);
        }
    }

    private static Object loadInstance(Class<?> cls) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method m = cls.getMethod("getInstance");
        return m.invoke(null);
    }

    /**
     * For example, 0x18 gives M1_CARD_AUTHENTICATION_FAILURE. -1 gives
     * INTERFACE_CHIP_DOES_NOT_EXIST_OR_ABNORMAL, which is also the result for any failure whose
     * cause has no readable exceptionCode, such as a reflective lookup error. Codes 0x06 to 0x12,
     * and any other unlisted code, fall back to DEVICES_ERR_UNEXPECTED.
     */
    private EPiccException toPiccException(int exceptionCode) {
        switch (exceptionCode) {
            case 0x61:
                return EPiccException.DEVICES_ERR_UNEXPECTED;
            case 0x62:
                return EPiccException.DEVICES_ERR_INVALID_ARGUMENT;
            case 0x63:
                return EPiccException.DEVICES_ERR_CONNECT;
            case 0x64:
                return EPiccException.DEVICES_ERR_NO_SUPPORT;
            case 0x65:
                return EPiccException.DEVICES_ERR_NO_PERMISSION;
            case 0x66:
                return EPiccException.RPC_BUSY;
            case 0x01:
                return EPiccException.PARAMETER_ERROR;
            case 0x02:
                return EPiccException.RF_MODULE_CLOSE;
            case 0x03:
                return EPiccException.NOT_DETECT_CARD;
            case 0x04:
                return EPiccException.COMMUNICATION_CONFLICT;
            case 0x05:
                return EPiccException.PROTOCOL_ERROR_DATA;
            case 0x13:
                return EPiccException.CARD_NO_ACTIVATION;
            case 0x14:
                return EPiccException.MULTI_CARD_CONFLICT;
            case 0x15:
                return EPiccException.NO_RESPONSE_TIMEOUT;
            case 0x16:
                return EPiccException.PROTOCOL_ERROR;
            case 0x17:
                return EPiccException.COMMUNICATION_TRANSMISSION_ERROR;
            case 0x18:
                return EPiccException.M1_CARD_AUTHENTICATION_FAILURE;
            case 0x19:
                return EPiccException.SECTOR_IS_NOT_CERTIFIED;
            case 0x1a:
                return EPiccException.VALUE_BLOCK_FORMAT_ERROR;
            case 0x1b:
                return EPiccException.CARD_IS_STILL_IN_SENSING_AREA;
            case 0x1c:
                return EPiccException.CARD_STATUS_ERROR;
            case 0x22:
                return EPiccException.UNKNOWN_ERROR;
            case -1:
                return EPiccException.INTERFACE_CHIP_DOES_NOT_EXIST_OR_ABNORMAL;
        }
        return EPiccException.DEVICES_ERR_UNEXPECTED;

    }


    /**
     * Reads a public int field named exceptionCode from the given throwable. A null argument, a
     * class without that field, or an unreadable field throws inside the try and gives -1.
     */
    private static int readExceptionCode(Throwable e) {
        try {
            Field f = e.getClass().getField("exceptionCode");
            return f.getInt(e);
        } catch (Exception ex) {
            // ignore
        }
        return -1;
    }


    /**
     * Mutable holder for the two bytes that setupPicc copies into the parameter object's
     * picc_cmd_exchange_set_w and picc_cmd_exchange_set_val fields; both stay 0 until set.
     */
    public static class PiccExchangeParams {
        private byte writeFlag;
        private byte value;

        public byte getValue() {
            return value;
        }

        public byte getWriteFlag() {

            return writeFlag;
        }

        public void setValue(byte value) {
            this.value = value;
        }

        public void setWriteFlag(byte writeFlag) {
            this.writeFlag = writeFlag;
        }
    }
}
