/*
 * Builds the transport-specific ProcessBase for an Android host from a connection type string, and
 * hands any type it does not handle to the parent factory. The constructor obtains the USB and
 * Bluetooth connection singletons with the Android Context up front. create() later reuses that
 * Context and the kept Bluetooth instance, and closes any open Bluetooth link whenever a
 * non-Bluetooth type is requested. AIDL connections point at a service package looked up from the
 * payment processor name that PayProcessorUtil resolves for the given settings.
 */
package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessFactoryDefault;
import com.pax.poslink.ProcessWithCable;
import com.pax.poslink.aidl.PaxAIDLConnection;
import com.pax.poslink.aidl.ProcessAIDL;
import com.pax.poslink.bluetooth.BluetoothConnection;
import com.pax.poslink.bluetooth.IBluetoothConnection;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.connection.ConnectionFactory;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.device.PayProcessorUtil;
import com.pax.poslink.device.ProtocolType;
import com.pax.poslink.usb.PaxUsbConnection;
import com.pax.poslink.usb.UartConnectionAndroid;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

public class ProcessFactoryAndroid extends ProcessFactoryDefault {

	/**
	 * Bluetooth singleton fetched once in the constructor; each Bluetooth create call wraps it in
	 * a new BluetoothConnection.
	 */
	private IBluetoothConnection bluetooth;
    private Context context;

	public ProcessFactoryAndroid(Context context) {
        this.context = context;
        // Called only to obtain the USB connection singleton with this Context; the returned
        // instance is not kept.
        PaxUsbConnection.getInstance(context);
		bluetooth = PaxBluetoothConnection.getInstance(context);
	}

	/**
	 * Builds a fresh map on every call and looks the processor name up in it; a name not listed,
	 * or null, yields null, and the AIDL branch passes that null on as the package.
	 */
	public static String getDefaultPackage(String payProcessor) {
	    Map<String, String> processorPkgMap = new HashMap<>();
	    processorPkgMap.put("TransIT", "com.pax.us.pay.std.transit");
        processorPkgMap.put("Vantiv", "com.pax.us.pay.std.vantiv");
        processorPkgMap.put("Tsys", "com.pax.us.pay.std.sierra");
        processorPkgMap.put("FullIntegration", "com.pax.us.pay.std.termlink");
        processorPkgMap.put("FullIntegration_P2PE", "com.pax.us.pay.std.broadpos.p2pe");
        processorPkgMap.put("BridgeComm", "com.pax.us.pay.native.bridgecomm");
        processorPkgMap.put("RapidConnect", "com.pax.us.pay.native.rapidconnect");
        return processorPkgMap.get(payProcessor);
    }

	@Override
	public ProcessBase create(String type, CommSetting commSetting, ProtocolType protocolType, LogStaticWrapper.ILog log) {
		// Asking for any other transport closes the Bluetooth link first, so Bluetooth is never
		// left connected alongside the new transport.
		if (!CommSetting.BT.equals(type)) {
			PaxBluetoothConnection.getInstance(context).disconnect();
		}

		if (type.equals(CommSetting.USB)) {

            // The connection factory picks the concrete class from the device name; the setting's
            // type is set to USB only when that class is PaxUsbConnection.
            INormalConnection conn = ConnectionFactory.createInternalConnection(context, commSetting.getDeviceName());
            if (conn instanceof PaxUsbConnection) {
                commSetting.setType(CommSetting.USB);
            }

            return new ProcessWithCable(conn);
		} else if (type.equals(CommSetting.BT)) {
			return new ProcessWithCable(new BluetoothConnection(bluetooth, commSetting.getMacAddr(), 15000));
		} else if (type.equals(CommSetting.AIDL)) {
		    String payProcessor = PayProcessorUtil.getPayProcessor(context, commSetting);
			return new ProcessAIDL(new PaxAIDLConnection(context, getDefaultPackage(payProcessor)));
		} else if (type.equals(CommSetting.UART)) {
			return new ProcessWithCable(new UartConnectionAndroid(commSetting.getSerialPort(), commSetting.getBaudRate(), context));
		} else {
			return super.create(type, commSetting, protocolType, log);
		}
	}

	@Override
	public ProcessBase create(String type, CommSetting commSetting, LogStaticWrapper.ILog log) {
        // Callers that give no protocol get PROTOCOL_TYPE_OLD and the same type dispatch as the
        // four-argument overload.
        return create(type, commSetting, ProtocolType.PROTOCOL_TYPE_OLD, log);
	}
}
