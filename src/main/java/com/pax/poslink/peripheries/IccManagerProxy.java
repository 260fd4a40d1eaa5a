/*
 * Wraps a card-reader manager singleton that is loaded at runtime through a separate class loader,
 * calling its methods by reflection and turning its failures into PaxIccException. The constructor
 * resolves the singleton, the send-command model class and six Method handles once. Each operation
 * then checks the channel, invokes the matching handle and, on failure, reads a numeric code from
 * the exception's cause and maps it with mapErrorCode. Command sending converts the caller's
 * ApduSendInfo into the loaded model object, then copies the response object's public fields into
 * an ApduRespInfo.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.entity.ApduRespInfo;
import com.pax.poslink.entity.ApduSendInfo;
import com.pax.poslink.exceptions.EIccPaxException;
import com.pax.poslink.exceptions.PaxIccException;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

class IccManagerProxy {
    private Object iccManager;
    /**
     * Used twice: to look up the iccIsoCommand signature here, and on each command to find the
     * four-argument constructor in toApduSend.
     */
    private Class<?> apduSendClass;
    private Method initMethod;
    private Method closeMethod;
    private Method detectMethod;
    private Method lightMethod;
    private Method autoRespMethod;
    private Method isoCommandMethod;

    public IccManagerProxy(Context context) {
        try {
            // All SDK types are resolved by name through the loader that loadDex returns, so the
            // reflection below does not depend on the app's own class loader.
            ClassLoader paxClassLoader = NeptuneBase.loadDex(context);
            Class<?> IccManagerClass = paxClassLoader.loadClass("com.pax.api.IccManager");
            paxClassLoader.loadClass("com.pax.api.model.APDU_RESP");
            apduSendClass = paxClassLoader.loadClass("com.pax.api.model.APDU_SEND");
            Method method = IccManagerClass.getMethod("getInstance");
            // getInstance is static, so it is invoked with a null receiver.
            iccManager = method.invoke(null);

            // Each lookup names exact parameter types, so the SDK methods must take primitive byte
            // arguments; Method.invoke unboxes the byte values that callers pass.
            this.initMethod = IccManagerClass.getMethod("iccInit", byte.class);
            this.closeMethod = IccManagerClass.getMethod("iccClose", byte.class);
            this.detectMethod = IccManagerClass.getMethod("iccDetect", byte.class);
            this.lightMethod = IccManagerClass.getMethod("iccLight", byte.class);
            this.autoRespMethod = IccManagerClass.getMethod("iccAutoResp", byte.class, byte.class);
            this.isoCommandMethod = IccManagerClass.getMethod("iccIsoCommand", byte.class, apduSendClass);

        } catch (Exception e) {
            // A failure is only logged. Handles resolved before it keep their values and the rest
            // stay null, so a later call through a null handle throws NullPointerException, which
            // has no cause and therefore maps to DEVICES_ERR_UNEXPECTED.
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    protected void autoRespond(byte channel, boolean response) throws PaxIccException {
        try {
            // Channel 0 is rejected before the SDK is called, and the next catch rethrows this
            // exception unchanged, so it is neither logged nor remapped.
            if (isChannelInvalid(channel)) {
                throw new PaxIccException(EIccPaxException.ICC_ERR_CHANNEL);
            }
            // The SDK takes a byte flag, so true becomes 1 and false becomes 0.
            byte value = (byte) (response ? 1 : 0);
            autoRespMethod.invoke(iccManager, channel, value);
        } catch (PaxIccException e) {
            throw e;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            // Method.invoke wraps the SDK's exception in InvocationTargetException, so the code is
            // read from the cause. For example, a cause with exceptionCode 1 yields
            // ICC_ERR_TIMEOUT, while a reflection error with no cause yields -1 and so
            // DEVICES_ERR_UNEXPECTED.
            EIccPaxException error = mapErrorCode(getExceptionCode(e.getCause()));
            throw new PaxIccException(error);
        }

    }

    protected void closeIcc(byte channel) throws PaxIccException {
        try {
            if (isChannelInvalid(channel)) {
                throw new PaxIccException(EIccPaxException.ICC_ERR_CHANNEL);
            }
            closeMethod.invoke(iccManager, channel);
        } catch (PaxIccException e) {
            throw e;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            EIccPaxException error = mapErrorCode(getExceptionCode(e.getCause()));
            throw new PaxIccException(error);
        }

    }

    protected boolean detectCard(byte channel) throws PaxIccException {
        try {
            if (isChannelInvalid(channel)) {
                throw new PaxIccException(EIccPaxException.ICC_ERR_CHANNEL);
            }
            // The result is unboxed from Boolean; a null return would throw here and end as
            // DEVICES_ERR_UNEXPECTED.
            return (Boolean) detectMethod.invoke(iccManager, channel);
        } catch (PaxIccException e) {
            throw e;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            EIccPaxException error = mapErrorCode(getExceptionCode(e.getCause()));
            throw new PaxIccException(error);
        }

    }

    protected byte[] initIcc(byte channel) throws PaxIccException {
        try {
            if (isChannelInvalid(channel)) {
                throw new PaxIccException(EIccPaxException.ICC_ERR_CHANNEL);
            }
            // Returns the SDK's byte array as is, with no length check.
            return (byte[]) this.initMethod.invoke(iccManager, channel);

        } catch (PaxIccException e) {
            throw e;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            EIccPaxException error = mapErrorCode(getExceptionCode(e.getCause()));
            throw new PaxIccException(error);
        }

    }

    protected void setLight(byte lightMode) throws PaxIccException {
        try {
            // Unlike the channel-based operations, there is no argument check; lightMode goes
            // straight to the SDK.
            this.lightMethod.invoke(iccManager, lightMode);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            EIccPaxException error = mapErrorCode(getExceptionCode(e.getCause()));
            throw new PaxIccException(error);
        }
    }

    protected ApduRespInfo sendIsoCommand(byte channel, ApduSendInfo send) throws PaxIccException {
        Object oResult = null;
        ApduRespInfo result = null;
        try {
            if (isChannelInvalid(channel)) {
                throw new PaxIccException(EIccPaxException.ICC_ERR_CHANNEL);
            }

            // toApduSend throws an already mapped PaxIccException, which the first catch passes
            // through.
            oResult = toApduSend(send);
            oResult = isoCommandMethod.invoke(iccManager, channel, oResult);
            // toApduResp returns null instead of throwing when the response fields cannot be read,
            // so this method can return null even though the command itself returned.
            result = toApduResp(oResult);

        } catch (PaxIccException e) {
            throw e;
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            EIccPaxException error = mapErrorCode(getExceptionCode(e.getCause()));
            throw new PaxIccException(error);
        }

        return result;
    }

    private Object toApduSend(ApduSendInfo send) throws PaxIccException {
        Object result = null;
        try {
            // Expects a constructor taking (command, dataIn, Lc, Le) with both lengths as short;
            // the casts narrow Lc and Le to fit it.
            Constructor constructor = apduSendClass.getConstructor(byte[].class, byte[].class, short.class, short.class);
            result = constructor.newInstance(send.getCommand(), send.getDataIn(), (short) send.getLc(), (short) send.getLe());
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            EIccPaxException error = mapErrorCode(getExceptionCode(e.getCause()));
            throw new PaxIccException(error);
        }
        return result;
    }

    private ApduRespInfo toApduResp(Object apduResp) {
        ApduRespInfo result = null;
        try {
            // Reads the public fields SWA, SWB, DataOut and LenOut from the runtime class. LenOut
            // is unboxed as a Short, so a field of another type throws, and the method then logs
            // and returns null.
            Field sawField = apduResp.getClass().getField("SWA");
            Field swbField = apduResp.getClass().getField("SWB");
            Field dataOutFiled = apduResp.getClass().getField("DataOut");
            Field lenOutField = apduResp.getClass().getField("LenOut");
            result = new ApduRespInfo(sawField.getByte(apduResp), swbField.getByte(apduResp), (byte[]) dataOutFiled.get(apduResp), (short) lenOutField.get(apduResp));

        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }

        return result;
    }

    // Reads the "exceptionCode" field of the SDK exception, -1 if unavailable.
    private static int getExceptionCode(Throwable throwable) {
        Field field;
        int result = -1;
        try {
            // A null throwable, such as the cause of a reflection error that has none, fails here
            // inside the try and also yields -1.
            field = throwable.getClass().getField("exceptionCode");
            result = field.getInt(throwable);
        } catch (Exception e) {
        }
        return result;
    }

    private EIccPaxException mapErrorCode(int code) {
        // Codes not listed, including -1 from getExceptionCode, keep this default. For example, 3
        // maps to ICC_ERR_PARITY and -2 maps to ICC_ERR_PULLOUT_CARD.
        EIccPaxException error = EIccPaxException.DEVICES_ERR_UNEXPECTED;
        switch (code) {
            case 3:
                error = EIccPaxException.ICC_ERR_PARITY;
                break;
            case 1:
                error = EIccPaxException.ICC_ERR_TIMEOUT;
                break;
            case 4:
                error = EIccPaxException.ICC_ERR_CHANNEL;
                break;
            case 5:
                error = EIccPaxException.ICC_ERR_DATA_LEN;
                break;
            case 6:
                error = EIccPaxException.ICC_ERR_PROTOCOL;
                break;
            case -2:
                error = EIccPaxException.ICC_ERR_PULLOUT_CARD;
                break;
            case 7:
                error = EIccPaxException.ICC_ERR_NO_RESET;
                break;
            case 101:
                error = EIccPaxException.DEVICES_ERR_NO_PERMISSION;
                break;
            case 100:
                error = EIccPaxException.DEVICES_ERR_NO_SUPPORT;
                break;
            case 102:
                error = EIccPaxException.ERROR_DISABLED;
                break;
            case 97:
                error = EIccPaxException.DEVICES_ERR_UNEXPECTED;
                break;
            case 98:
                error = EIccPaxException.DEVICES_ERR_INVALID_ARGUMENT;
                break;
            case 99:
                error = EIccPaxException.DEVICES_ERR_CONNECT;
                break;
        }
        return error;
    }

    private boolean isChannelInvalid(byte channel) {
        // Only 0 is rejected locally; any other channel number reaches the SDK, whose code 4 maps
        // to ICC_ERR_CHANNEL.
        return channel == 0x00;
    }
}
