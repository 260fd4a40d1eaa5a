/*
 * Builds a Proxy for Android. USB and UART settings get a local connection wrapped as the POS
 * side. Every proxy shares the host connection and handler list given to the constructor, and any
 * other type is passed to the base factory.
 */
package com.pax.poslink.proxy;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.connection.ConnectionFactory;
import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.usb.UartConnectionAndroid;
import com.pax.poslink.usb.UsbPosConnection;

import java.util.List;

public class ProxyFactoryAndroid extends ProxyFactory {

    private List<CommandHandler> handlers;
    private ProxyHostConnection hostConnection;
    private INormalConnection connection;
    private Context context;

    public ProxyFactoryAndroid(Context context, List<CommandHandler> handlers, ProxyHostConnection hostConnection) {
        // Gets the Bluetooth connection singleton with this context before any proxy is built.
        PaxBluetoothConnection.getInstance(context);
        this.handlers = handlers;
        this.hostConnection = hostConnection;
        this.context = context;
    }

    @Override
    public Proxy create(CommSetting commSetting) {
        // Cleared first so a connection from an earlier call can never decide the check below.
        connection = null;
        if (CommSetting.USB.equals(commSetting.getType())) {
            connection = ConnectionFactory.createInternalConnection(context);
        } else if (CommSetting.UART.equals(commSetting.getType())) {
            connection = new UartConnectionAndroid(commSetting.getSerialPort(), commSetting.getBaudRate(), context);
        }

        // Any other type leaves connection null, so the base factory decides.
        if (connection != null) {
            // Wraps the USB or UART connection as the proxy's POS side; the host connection and
            // handlers are the shared ones from the constructor.
            UsbPosConnection posConnection = new UsbPosConnection(connection);
            return new Proxy(posConnection, hostConnection, handlers);
        }
        return super.create(commSetting);
    }
}
