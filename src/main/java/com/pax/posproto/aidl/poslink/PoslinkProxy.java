/*
 * Base for the poslink variants of AidlProxy. At construction it writes the resolved host package
 * and a clientPackage extra into the connect config. Each write wraps the payload in a JSON
 * envelope, and each read unwraps its msg field.
 */
package com.pax.posproto.aidl.poslink;

import android.os.Bundle;

import com.pax.poscomm.aidl.config.AIDLCfg;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.AidlProxy;

import org.json.JSONException;

public abstract class PoslinkProxy extends AidlProxy {

    /**
     * Set when resolvePackage throws MultipleHostException; connect then returns -14 without
     * reaching the link.
     */
    private boolean initFailed;

    public PoslinkProxy(CommCfg commCfg) {
        super(commCfg);
        try {
            AIDLCfg connectCfg = (AIDLCfg) commCfg.getConnectCfg();
            String resolvedPackage = PoslinkHelper.resolvePackage(
                    commCfg.getContext(),
                    connectCfg.getPackage(),
                    needsCallbackChannel()
            );

            connectCfg.setPackage(resolvedPackage);
            Bundle bundle = new Bundle();
            bundle.putString("clientPackage", commCfg.getContext().getPackageName());
            connectCfg.setExtras(bundle);
        } catch (MultipleHostException e) {
            e.printStackTrace();
            initFailed = true;
        }
    }


    /**
     * Called from the constructor before any subclass field is set, so an override must not depend
     * on its own fields.
     */
    public boolean needsCallbackChannel() {
        return false;
    }

    @Override
    public int connect() {
        if (initFailed) {
            return -14;
        }
        return super.connect();
    }

    @Override
    public int write(CommRequest request) {
        try {
            // The request's data is replaced in place by its envelope; a JSON failure returns -16
            // and nothing is written.
            request.setData(PoslinkHelper.buildJsonMessage(commProxy.getCommCfg().getContext(), request.getData()));
        } catch (JSONException e) {
            CommLog.exceptionLog(e);
            return -16;
        }

        return super.write(request);
    }

    @Override
    public int read(CommResponse response) {
        // The reply is read as a string so that it can be parsed as JSON. A negative read status
        // is returned unchanged, and -16 marks a reply without a readable msg.
        response.setReadByString();
        int status = super.read(response);
        if (status < 0) {
            return status; //接收数据失败
        }

        try {
            response.setRecvString(PoslinkHelper.extractMessage(response.getRecvString()));
        } catch (JSONException e) {
            CommLog.exceptionLog(e);
            status = -16;
        }

        return status;
    }

}
