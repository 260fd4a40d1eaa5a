/*
 * Plugs AIDL callback connections into the process factory. Both create overloads return a
 * ProcessAIDL wired to a new AIDLCallbackConnection when the type is CommSetting.AIDL, and hand
 * every other type to ProcessFactoryDefault. The context, connect parameters and callback given to
 * the constructor are shared by every connection the factory builds. The target package is read
 * from the comm setting and resolved through ProcessFactoryAndroid.getDefaultPackage.
 */
package com.pax.poslink.aidl;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessFactoryDefault;
import com.pax.poslink.device.CommUtil2;
import com.pax.poslink.device.ProtocolType;
import com.pax.poslink.poslink.ProcessFactoryAndroid;
import com.pax.poslink.util.LogStaticWrapper;

public class ProcessFactoryAIDLCallback extends ProcessFactoryDefault {
    private Context context;
    private AIDLCallbackConnection.ConnectParam connectParam;
    private AIDLCallbackConnection.AIDLCallback callback;

    public ProcessFactoryAIDLCallback(Context context, AIDLCallbackConnection.ConnectParam connectParam, AIDLCallbackConnection.AIDLCallback callback) {
        super();
        this.context = context;
        this.connectParam = connectParam;
        this.callback = callback;
    }

    @Override
    public ProcessBase create(String type, CommSetting commSetting, LogStaticWrapper.ILog logger) {
        // Each call builds a fresh connection; the logger is not passed to it.
        if (CommSetting.AIDL.equals(type))
            return new ProcessAIDL(
                    new AIDLCallbackConnection(this.context, this.connectParam,
                            ProcessFactoryAndroid.getDefaultPackage(CommUtil2.getPackageSetting(this.context, commSetting)),
                            this.callback));

        return super.create(type, commSetting, logger);
    }

    @Override
    public ProcessBase create(String type, CommSetting commSetting, ProtocolType protocolType, LogStaticWrapper.ILog logger) {
        // Same wiring as the other overload; protocolType and logger only reach the default
        // factory for non-AIDL types.
        if (CommSetting.AIDL.equals(type))
            return new ProcessAIDL(
                    new AIDLCallbackConnection(this.context, this.connectParam,
                            ProcessFactoryAndroid.getDefaultPackage(CommUtil2.getPackageSetting(this.context, commSetting)),
                            this.callback));

        return super.create(type, commSetting, protocolType, logger);
    }
}
