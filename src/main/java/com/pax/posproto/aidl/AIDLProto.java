/*
 * Adapts the generic protocol processor to an AIDL link. Each connect, send, read, disconnect and
 * cancel call is passed to an AidlProxy chosen from the connection config, and any negative return
 * code is turned into error fields on the ProtoResult. init must run first, because it creates
 * that proxy, hands it commProxy and selects the "aidl" protocol strategy that readResponse uses
 * to build the body.
 */
package com.pax.posproto.aidl;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.ProtoProcessor;
import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.constant.ProtoErrors;
import com.pax.posproto.entity.ProtoResult;
import com.pax.posproto.filter.ResponseFilter;
import com.pax.posproto.strategy.ProtoStrategyFactory;

import java.util.List;

public class AIDLProto extends ProtoProcessor {
    /**
     * Created in init by AidlProxy.createProxy; every other method dereferences it, so none of
     * them may be called before init.
     */
    private AidlProxy protoProxy;
    private int cmdListLen = 0; //命令列表长度

    @Override
    public boolean connect(ProtoResult result) {
        int ret = protoProxy.connect();
        if (ret < 0) {
            result.errCode = ret;
            result.errMsg = ProtoErrors.getMessage(ret, "CONNECT ERROR");
        }
        return result.isSuccess();
    }

    @Override
    public void disconnect() {
        protoProxy.disconnect();
    }

    @Override
    public void doSubCancel() {
        protoProxy.notifyCancel();
    }

    /**
     * The proxy is built before super.init, but setCommProxy reads commProxy only after super.init
     * has returned.
     */
    @Override
    public synchronized void init(ProtoCfg protoCfg, ProtoCallback callback) {
        CommCfg commCfg = protoCfg.commCfg();

        protoProxy = AidlProxy.createProxy(commCfg);

        super.init(protoCfg, callback);

        protoProxy.setCommProxy(commProxy);

        protoStrategy = ProtoStrategyFactory.create(protocolType, "aidl");
    }

    /**
     * Only the number of commands is recorded; the list itself is left unchanged.
     */
    @Override
    public void preProcessCmd(List<String> cmdList) {
        cmdListLen = cmdList.size();
    }

    @Override
    public boolean sendRequest(CommRequest request, ProtoResult result) {
        int ret = protoProxy.write(request);
        if (ret < 0) {
            result.errCode = ret;
            result.errMsg = ProtoErrors.getMessage(ret, "SEND DATA ERROR");
            return false;
        }
        return true;
    }

    @Override
    public boolean readResponse(CommResponse response, ProtoResult result) {
        // On success the received text is passed through ResponseFilter and logged in hex, then
        // protoStrategy.concatResponse turns it into result.body. Unlike a send failure, a read
        // failure gets a fixed message instead of one from ProtoErrors.
        int ret = protoProxy.read(response);
        if (ret < 0) {
            result.errCode = ret;
            result.errMsg = "RECV DATA ERROR";
            return false;
        } else {
            CommLog.d(CommLog.convert2Hex(
                    ResponseFilter.filter(
                            response.getRecvString(),
                            1,
                            protocolType
                    ),
                    1
            ));

            result.errCode = 0;
            result.body = protoStrategy.concatResponse(response.getRecvString());
            return true;
        }
    }
}
