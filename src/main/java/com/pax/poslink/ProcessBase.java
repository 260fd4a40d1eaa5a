/*
 * Abstract base for a transaction process. It keeps the request list, the responses, a
 * ProcessTransResult, a cancel flag, a one-shot reported status and deadlines counted in ticks of
 * an optional MTimer. A subclass implements process(). initTran resets the result to ERROR and
 * derives end and lastPackageEnd from timeOut and lastPackageTimeOut, so initTimer and
 * setLastPackageRecvTimeout must run before it. isTimeout and isTimeoutForLastPackage compare the
 * current tick with those deadlines and record TimeOut in transResult.
 */
package com.pax.poslink;

import com.pax.poslink.device.ProtocolMessage;
import com.pax.poslink.device.ProtocolType;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ProcessBase {
    /**
     * Static, so a value set here is shared by every instance.
     */
    protected static String PJ_HEADER_LENGTH = "";
    protected ProcessTransResult transResult = new ProcessTransResult();
    protected ProtocolType protocolType = ProtocolType.PROTOCOL_TYPE_OLD;
    /**
     * Replaced by setProtocolType with three quarters of the reported size.
     */
    protected int PJ_DATA_SIZE = 45000;
    private MTimer timer = null;
    private LogStaticWrapper.ILog log;
    /**
     * -1 means unset; initTran then sets this and end to Integer.MAX_VALUE, so isTimeout never
     * fires.
     */
    protected int timeOut = -1;
    protected int end = -1;
    protected int lastPackageTimeOut = -1;
    protected int lastPackageEnd = -1;
    protected ArrayList<String> requestsList = new ArrayList<>();
    protected String response = "";
    protected List<String> responses = new ArrayList<>();
    protected int cancelFlag = 0;
    protected int reportedStatus = -1;
    protected boolean hasReportedStatus = false;
    protected AbstractPosLink.ReportStatusListener reportStatusListener;

    /**
     * True only when strictly more than interval ms have passed since start: with start 1000 and
     * interval 500, a current time of 1500 gives false and 1501 gives true.
     */
    protected static boolean isTimeout(long start, int interval) {
        return interval < System.currentTimeMillis() - start;
    }

    public void CancelTrans() {
        cancelFlag = 1;
    }

    /**
     * Each status is returned once because the flag is cleared on read, so a second call gives -1
     * until a new status is stored.
     */
    public int GetReportedStatus() {
        if (hasReportedStatus) {
            hasReportedStatus = false;
            return reportedStatus;
        } else {
            return -1;
        }
    }

    protected void addResponse(String response) {
        responses.add(response);
    }

    /**
     * False for an empty response; otherwise the response is split into fields, and it aborts only
     * when there are at least three fields, the first equals the marker and the third is not
     * 000000.
     */
    protected boolean checkNeedAbort(String response) {
        if (HexUtil.isEmpty(response)) {
            return false;
        }
        String[] res = response.split("");
        return res.length >= 3 && "".equals(res[0]) && !"000000".equals(res[2]);
    }

    protected void clearResponses() {
        responses.clear();
    }

    /**
     * Clears the cancel flag so a later transaction on this object does not start already
     * cancelled.
     */
    public void close() throws IOException {

        cancelFlag = 0;
    }

    public LogStaticWrapper.ILog getLog() {
        return log == null ? LogStaticWrapper.getLog() : log;
    }

    public ArrayList<String> getRequestList() {
        return requestsList;
    }

    public String getResponse() {
        return response;
    }

    public List<String> getResponses() {
        return responses;
    }

    protected int getTimerTick() {
        return timer == null ? 0 : timer.getTick();
    }

    public ProcessTransResult getTransResult() {
        return transResult;
    }

    public void initTimer(MTimer timer, int timeOut) {
        this.timer = timer;
        this.timeOut = timeOut;
    }

    /**
     * With a timer and a timeout, the tick is reset to 0 and end becomes timeOut / 100 ticks:
     * timeOut 60000 gives end 600.
     */
    protected void initTran() {
        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        reportedStatus = -1;
        hasReportedStatus = false;
        if (timer != null && timeOut != -1) {
            timer.setTick(0);
            end = timer.getTick() + timeOut / 100;
        } else {
            timeOut = end = Integer.MAX_VALUE;
        }
        // Not offset by the current tick: setLastPackageRecvTimeout("1200") stores 120000, which
        // gives lastPackageEnd 1200.
        if (lastPackageTimeOut != -1) {
            lastPackageEnd = lastPackageTimeOut / 100;
        } else {
            lastPackageEnd = end;
        }
    }

    protected boolean isTimeoutForLastPackage() {
        if (timer != null && lastPackageEnd < timer.getTick()) {
            transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
            transResult.Msg = ProcessTransResult.TIME_OUT;
            return true;
        }
        return false;
    }

    protected void packCancelCommand(StringBuffer packet) {
        char lrc = POSLinkCommon.lrc("");
        packet.append("" + "" + lrc);
    }

    /**
     * Replaces the stored timer with the argument, even when it is null, before purging it.
     */
    public void purgeAndCancel(MTimer timer1) {
        this.timer = timer1;
        if (timer != null) {
            timer.purgeAndCancel();
        }
    }
    // implemented by sub-processes
    public abstract ProcessTransResult process() throws Exception;

    /**
     * Values outside 200 to 9999 become 1200 before being multiplied by 100, so "50" stores
     * 120000.
     */
    public void setLastPackageRecvTimeout(String timeout) {
        int time = HexUtil.parseIntSafe(timeout);
        if (time < 200 || time > 9999)
            time = 1200;
        lastPackageTimeOut = time * 100;
    }

    public void setLog(LogStaticWrapper.ILog log) {
        this.log = log;
    }

    /**
     * Payload 4000 gives PJ_DATA_SIZE 3000, and 4001 also gives 3000 because of integer division;
     * a parsed size of 0 keeps the current value.
     */
    public void setProtocolType(ProtocolMessage message) {
        protocolType = message.protocolType;
        int size = HexUtil.parseIntSafe(message.payload);
        if (size != 0)
            PJ_DATA_SIZE = (size / 4) * 3;
    }

    public void setReportedStatusListener(AbstractPosLink.ReportStatusListener reportStatusListener) {
        this.reportStatusListener = reportStatusListener;
    }

    public void setRequestList(ArrayList<String> requestList) {
        this.requestsList = requestList;
    }

    protected void setResponse(String response) {
        this.response = response;
    }

    public void setResponses(List<String> responses) {
        this.responses = responses;
    }

    protected void setTimerTick(int value) {
        if (timer != null) {
            timer.setTick(value);
        }
    }

    public void setTransResult(ProcessTransResult result) {
        transResult = result;
    }

    /**
     * Always false without a timer; with one, it fires once the tick passes end and writes TimeOut
     * and TIME_OUT into transResult.
     */
    protected boolean isTimeout() {
        if (timer != null && end < timer.getTick()) {
            transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
            transResult.Msg = ProcessTransResult.TIME_OUT;
            return true;
        }
        return false;
    }

}
