// Stand-in for the posprinter SDK (net.posprinter), which the registry does not serve: a
// receipt printer SDK. The port operations that the printer service's binder offers.
package net.posprinter.posprinterface;

import android.content.Context;

public interface IMyBinder {
    void ConnectNetPort(String ip, int port, TaskCallback callback);

    void ConnectUsbPort(Context context, String usbDeviceName, TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData processData);

    void DisconnectCurrentPort(TaskCallback callback);
}
