package com.pax.posproto;

import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.StringUtils;
import com.pax.posproto.base.BaseProtoCore;
import com.pax.posproto.entity.ProtoResult;
import com.pax.posproto.entity.ReportStatus;
import com.pax.posproto.filter.ResponseFilter;
import com.pax.posproto.strategy.ProtoStrategy;
import com.pax.posproto.utils.ProtoCommUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class is the base class of the communication protocol processors,
 * it can be extended by the subclass of the specific communication protocol processor.
 */
public abstract class ProtoProcessor extends BaseProtoCore {
    /**
     * cancelFlag holds this value until a cancel is written. It becomes 0 after a successful write
     * and -100 after a failed one.
     */
    public static final int CANCEL_INIT_VALUE = -1;
    /**
     * the strategy for pack and unpack
     */
    public ProtoStrategy protoStrategy;
    /**
     * Reset by every processCmd. A cancel is sent only while the flag is nonzero, so at most one
     * successful cancel goes out per call.
     */
    private volatile int cancelFlag;

    /**
     * Reports through submitTaskSafely instead of running the callback on this thread, then clears
     * any single hook command.
     */
    private void callbackProgress(final String progress) {
        submitTaskSafely(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(progress);
                callback.setHookCmd(null);
            }
        });
    }

    /**
     * Checks whether the response carries a progress report and handles it
     * according to its {@link ReportStatus}.
     *
     * @return true if the response was handled as a progress report
     */
    public final boolean hookProgressIfNeeded(final String response) {
        // Returns false when the strategy finds no progress or the status can't be parsed, leaving
        // the caller to treat the response as a normal reply.
        CommLog.print("hook resp:" + response);
        String prog = protoStrategy.getProgress(response);
        if (StringUtils.isEmpty(prog)) {
            return false;
        }

        String hexState = protoStrategy.getReportStatus(prog);
        CommLog.v("report status: " + hexState);
        ReportStatus status = ReportStatus.parse(hexState);
        if (status == null)
            return false;

        // Deprecated statuses are only reported, with no ACK sent.
        if (status.isDeprecated()) {
            callbackProgress(prog);
            return true;
        }

        // Blocking status 1 is ACKed and then reported. Status 2 is ACKed, reported, and then
        // waits for commands from the callback. Any other blocking code is consumed with no ACK
        // and no report.
        if (status.isBlock()) {
            final CommRequest request = CommRequest.createRequest(commProxy.getCommCfg().getType());
            switch (status.statusCode) {
                case 1:
                    sendACK(request);
                    callbackProgress(prog);
                    return true;

                case 2:
                    sendACK(request);
                    submitTaskSafely(new Runnable() {
                        @Override
                        public void run() {
                            callback.setHookCmd(null);
                            callback.onProgress(prog);

                            // wait until the callback supplies hook commands, then send them
                            boolean stop = true;
                            // Busy-polls getHookCmds without sleeping until at least one nonempty
                            // command has been sent. A list holding only empty commands is dropped
                            // and polling goes on. checkTerminated is the only other way out.
                            do {
                                checkTerminated();
                                ArrayList<String> cmds = callback.getHookCmds();
                                if (cmds == null || cmds.size() <= 0)
                                    continue;

                                // The stored list is cleared before sending, so the same commands
                                // are not picked up again. Each command is removed from the local
                                // list once handled.
                                callback.setHookCmds(null);
                                Iterator<String> it = cmds.iterator();
                                while (it.hasNext()) {
                                    String cmd = it.next();
                                    if (!StringUtils.isEmpty(cmd)) {
                                        ProtoResult result = new ProtoResult();
                                        // The one request object is reused for every hook command,
                                        // so the sends are sequential.
                                        request.setData(cmd);
                                        CommLog.d(CommLog.convert2Hex(ResponseFilter.filter(cmd, 0, protocolType), 0));
                                        sendRequest(request, result);
                                        stop = false;
                                    }
                                    it.remove();
                                }
                            } while (stop);
                        }
                    });
                    return true;
            }
            return true;
        } else {
            //其他状态
            callbackProgress(prog);
            return true;
        }
    }

    /**
     * processCmd, it should be invoked in a worker thread
     *
     * @param reqCmdList :the list of the command data.
     * @param timeOut    :the time to send, read data.
     * @return ProtoResult{@link ProtoResult}
     */
    @Override
    public final ProtoResult processCmd(final List<String> reqCmdList, final int timeOut)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Resets cancel tracking so each command run can send its own cancel.
        cancelFlag = CANCEL_INIT_VALUE;
        final ProtoResult result = new ProtoResult();
        long startTime;

        CommLog.v("Start connect");
        // On connect failure, result carries whatever connect wrote into it.
        if (!connect(result))
            return result;

        String type = commProxy.getCommCfg().getType();
        final CommRequest request = CommRequest.createRequest(type);
        final CommResponse response = CommResponse.createResponse(type);

        preProcessCmd(reqCmdList);
        checkTerminated();
        CommLog.v("Processing command start");

        // needCheckTime is true only for a single command. Only then must every command read a
        // response, even one that looks like a multi-packet part.
        boolean needCheckTime = (reqCmdList.size() == 1);
        for (int i = 0; i < reqCmdList.size(); i++) {
            final String reqCmd = reqCmdList.get(i);

            // The strategy may rewrite each command, given its index and the total. A null return
            // aborts with -336 before this command is sent, though earlier commands have already
            // gone out.
            String temReqCmd = protoStrategy.preProcessCmd(i, reqCmd, reqCmdList.size());
            if (temReqCmd == null) {
                result.errCode = -336;
                result.errMsg = "BAD REQUEST";
                return result;
            }

            CommLog.d(CommLog.convert2Hex(ResponseFilter.filter(temReqCmd, 0, protocolType), 0));
            //write
            request.setData(temReqCmd);
            checkTerminated();

            Callable<Boolean> sendTask = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return sendRequest(request, result);
                }
            };

            //submit task
            startTime = System.currentTimeMillis();
            Future<Boolean> future1 = execService.submit(sendTask);
            // A timeOut of 0 or less waits up to Integer.MAX_VALUE ms. A send that overruns throws
            // TimeoutException out of processCmd, and a false result returns result as filled by
            // sendRequest.
            if (!future1.get(timeOut > 0 ? timeOut : Integer.MAX_VALUE, TimeUnit.MILLISECONDS)) {
                return result;
            }

            //not need read response if there is no response.
            if (!needCheckTime && ProtoCommUtils.isMultiRequestPackets(temReqCmd))
                continue;

            checkTerminated();
            Callable<Boolean> readTask = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return readResponse(response, result);
                }
            };

            //read resp data within the rest of the time.
            Future<Boolean> future2 = execService.submit(readTask);
            // Send and read share one budget counted from startTime. With timeOut 5000 and a 1200
            // ms send, the read gets 3800 ms. At zero or below, TimeoutException is thrown after
            // the read task was already submitted.
            long restTime = timeOut - (System.currentTimeMillis() - startTime);
            if (timeOut > 0 && restTime <= 0) {
                throw new TimeoutException();
            }
            if (!future2.get(timeOut <= 0 ? Integer.MAX_VALUE : restTime, TimeUnit.MILLISECONDS)) {
                return result;
            }
            // readResponse must fill result.body. A body shorter than 15 chars is treated as a bad
            // reply. After the loop, result holds the last response read.
            if (result.body.length() < 15) {
                result.errCode = -512;
                result.errMsg = "RECV DATA ERROR";
                return result;
            }
        }
        CommLog.v("Processing command end");
        //success
        return result;
    }


    /**
     * Hook for subclasses to prepare the command list before it is sent.
     */
    public void preProcessCmd(List<String> reqCmdList) {
        return;
    }

    /**
     * connect to pos
     *
     * @param result Return result of the processCmd
     * @return Whether connect successfully or not.
     */
    public abstract boolean connect(ProtoResult result);


    /**
     * sendRequest to pos
     *
     * @param request the pack data
     * @param result  Return result of the task execution
     * @return Whether send successfully or not.
     */
    public abstract boolean sendRequest(CommRequest request, ProtoResult result);

    /**
     * read response from pos
     *
     * @param response the unpacker data
     * @param result   Return result of the task execution
     * @return Whether read data successfully or not.
     */
    public abstract boolean readResponse(CommResponse response, ProtoResult result);

    /**
     * Send ACK to pos
     *
     * @param ackRequest the ack data
     * @return Whether send ack to pos successfully or not.
     */
    public final int sendACK(CommRequest ackRequest) {
        // The ACK text comes from the strategy. Returns the value from commProxy.write.
        String ack = protoStrategy.getACK();
        ackRequest.setData(ack);

        //print send data
        CommLog.d(CommLog.convert2Hex(ackRequest.getData(), 0));
        return commProxy.write(ackRequest);
    }

    /**
     * Send NAK to pos
     *
     * @param nckRequest the nak data
     * @return Whether send nak to pos successfully or not.
     */
    public final int sendNAK(CommRequest nckRequest) {
        String nck = protoStrategy.getNAK();
        nckRequest.setData(nck);
        //print send data
        CommLog.d(CommLog.convert2Hex(nckRequest.getData(), 0));
        return commProxy.write(nckRequest);
    }

    /**
     * Sends only when cancel is true, isCancel() holds and no cancel has succeeded since
     * processCmd began. Returns -1 when nothing is sent, 0 when written, and -100 when write
     * returned a negative value.
     */
    public final int sendCancelRequestIfNeeded(boolean cancel) {
        int ret = CANCEL_INIT_VALUE;
        if (cancelFlag != 0 && isCancel() && cancel) {
            CommRequest request =
                    CommRequest.createRequest(commProxy.getCommCfg().getType());

            String data = protoStrategy.packCancelCmd();
            request.setData(handleCancelRequest(data));
            ret = 0;

            // Logs the command as the strategy packed it, before handleCancelRequest changed it.
            CommLog.d(CommLog.convert2Hex(data, 0));
            if (commProxy.write(request) < 0) {
                ret = -100;
            }
            cancelFlag = ret;
        }
        return ret;
    }

    /**
     * Hook for subclasses to adjust the cancel command before it is written.
     */
    public String handleCancelRequest(String data) {
        return data;
    }
}
