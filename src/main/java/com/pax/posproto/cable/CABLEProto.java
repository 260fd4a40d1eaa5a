/*
 * Runs a POS protocol's request and reply exchange over a cable link through commProxy, using
 * framing rules from a protoStrategy that init picks with the "cable" key. sendRequest stores the
 * request, creates a reusable response object and writes the data, either whole or in
 * 6000-character chunks, then waits for a one-byte ACK or NAK and resends on NAK. readResponse
 * reads one or more framed packets, checks each LRC and answers with ACK or NAK, joins
 * multi-packet replies into protoResult.body, and then waits for the EOT. The request and response
 * fields are shared state: reads reuse the response object, and ACK/NAK replies are written with
 * the request stored by the preceding sendRequest, so a send is expected before each read.
 * Failures are reported as a false return with errCode and errMsg set in the ProtoResult.
 */
package com.pax.posproto.cable;

import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.TimeUtils;
import com.pax.posproto.ProtoProcessor;
import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.constant.ProtoErrors;
import com.pax.posproto.entity.ProtoResult;
import com.pax.posproto.filter.ResponseFilter;
import com.pax.posproto.strategy.ProtoStrategyFactory;

/**
 * Implements the POS protocol over a cable connection.
 */
public class CABLEProto extends ProtoProcessor {
    /**
     * Per-read timeout that sendNormal uses while polling for the ACK or NAK byte.
     */
    private final static int TIMEOUT_S = 800; // millisecond
    /**
     * Per-read timeout used in the chunked path of sendLimit while it waits for the reply byte.
     */
    private final static int TIMEOUT_L = 1000;
    /**
     * Set by writeData and reused by sendCmd, sendACK and sendNAK, so readResponse relies on it
     * having been set by an earlier sendRequest.
     */
    private CommRequest request;
    /**
     * Reused for every read by readDataBytes; writeData creates it and readData replaces it with
     * the caller's object.
     */
    private CommResponse response;

    /**
     * Gives a longer read timeout for longer reads, using integer division: 1 byte gives
     * (133-1)/33=4 and 25/4=6, 2 bytes gives 3 and 8, 35 bytes gives 2 and 12, and 68 to 100 bytes
     * give 1 and 25. readSingleResponse never asks for more than 100 bytes.
     */
    public static int computeTimeout(int length){
        int factor = 133 - length;
        factor /= 33;
        return 25 / factor;
    }

    /**
     * Reads the whole reply, which may span several packets, and then requires the trailing EOT;
     * if either step fails, its error stays in protoResult.
     */
    private boolean readData(CommResponse response, ProtoResult protoResult) {
        this.response = response;
        if (!readMultipleResponse(protoResult)) return false;
        return readEOT(protoResult);
    }

    /**
     * Reads up to len bytes through the shared response object and returns commProxy's count,
     * which callers treat as data only when it is positive.
     */
    private int readDataBytes(byte[] data, int len, int timeout) {
        response.setReadByBuffer(data, len);
        response.setTimeout(timeout);
        return commProxy.read(response);
    }

    /**
     * Loops until a read matches the strategy's EOT. Empty reads loop with no count and stop only
     * through checkTerminated or a cancel failure; each mismatched read is counted, and the fifth
     * mismatch fails with -513.
     */
    private boolean readEOT(ProtoResult protoResult) {
        int cmdTryCount = 0;
        for (; ; ) {
            checkTerminated();
            // A result of -100 fails as a cancel send error; a result of 0 makes the loop read one
            // more full response before it looks for the EOT again.
            int r = sendCancelRequestIfNeeded(true);
            if (r == -100) {
                protoResult.errMsg = "SEND CANCEL CMD ERROR";
                protoResult.errCode = -336;
                return false;
            }
            if (r == 0) {
                if (!readSingleResponse(protoResult)) return false;
            }
            // The buffer is one byte longer than the EOT string, and checkEOT judges whatever text
            // arrived.
            int eotLen = protoStrategy.getEOT().length() + 1;
            byte[] eot = new byte[eotLen];
            int readLen = readDataBytes(eot, eot.length, computeTimeout(eot.length));
            if (readLen > 0) {
                String eotStr = new String(eot, 0, readLen, CommConst.BYTE_TO_STRING_CHARSET);
                CommLog.d(CommLog.convert2Hex(eotStr, 1));

                if (protoStrategy.checkEOT(eotStr)) {
                    break;
                } else {
                    if (cmdTryCount > 3) {
                        protoResult.errCode = -513;
                        return false;
                    }
                    cmdTryCount++;
                    // errCode stays at -513 during retries and is reset to 0 only once the EOT
                    // matches.
                    protoResult.errCode = -513;
                }
            }
        }
        protoResult.errCode = 0;
        return true;
    }

    /**
     * Reads the first packet with recAny false and later packets with recAny true, so later bodies
     * come back without concatResponse applied and are joined here. A single-packet reply returns
     * with the body that readSingleResponse set; otherwise the concatResponse output of each
     * packet, the last one included, is appended and the joined text replaces body.
     */
    private boolean readMultipleResponse(ProtoResult protoResult) {
        StringBuilder packetGroup = new StringBuilder();
        String subPacket;
        // Keep receiving until all response packets have been received.
        boolean continueFlag = false;
        do {
            if (!readSingleResponse(protoResult, continueFlag))
                return false;
            subPacket = protoResult.body;
            continueFlag = protoStrategy.isMultiResponsePackets(subPacket);
            if (!continueFlag && packetGroup.toString().length() == 0)
                return true;
            packetGroup = packetGroup.append(protoStrategy.concatResponse(subPacket));
        } while (continueFlag);

        protoResult.body = packetGroup.toString();
        return true;
    }

    private boolean readSingleResponse(ProtoResult protoResult) {
        return readSingleResponse(protoResult, false);
    }

    /**
     * Overwrites the data of the stored request before writing it, so after a chunked send the
     * request holds only the last chunk.
     */
    private int sendCmd(String dataBlock) {
        request.setData(dataBlock);
        return commProxy.write(request);
    }

    /**
     * Data longer than 6000 characters is split into ceil(len/6000) chunks that are sent back to
     * back, and one ACK or NAK is then awaited for the whole set. For 13000 characters,
     * 13000/6000=2 with a remainder of 1000, so n=3 and the chunks are [0,6000), [6000,12000) and
     * [12000,13000).
     */
    private boolean sendLimit(ProtoResult protoResult){
        String data = request.getData();
        if (data.length() > 6000) {
            int n = data.length() / 6000;
            if (data.length() % 6000 != 0)
                n++;
            int trySendCount = 0;
            // Each NAK resends every chunk from the start; the fourth NAK, a timeout or any other
            // byte fails with -336.
            while (true) {
                int offset = 0;
                for (int i = 0; i < n; i++) {
                    String sub;
                    if(i == n-1)
                        sub = data.substring(offset);
                    else
                        sub = data.substring(offset, offset + 6000);

                    checkTerminated();
                    if (sendCmd(sub) < 0) {
                        protoResult.errMsg = "SEND DATA ERROR";
                        protoResult.errCode = -336;
                        return false;
                    }
                    offset += 6000;
                }

                String str = "";
                // Polls one byte at a time with TIMEOUT_L per read until a byte arrives or 4
                // seconds pass; on a timeout str is left empty, which is neither ACK nor NAK.
                long t_start = System.currentTimeMillis();
                byte[] tmp = new byte[2];
                for (;;) {
                    checkTerminated();
                    if (readDataBytes(tmp, 1, TIMEOUT_L) == 1) {
                        str = new String(tmp, 0, 1, CommConst.BYTE_TO_STRING_CHARSET);
                        break;
                    }
                    if (TimeUtils.isTimeout(t_start, 4 * 1000)) {
                        str = "";
                        break;
                    }
                }
                CommLog.d(CommLog.convert2Hex(str, 1));

                if (protoStrategy.isACK(str))
                    break;
                else if (protoStrategy.isNAK(str)) {
                    trySendCount++;
                    if (trySendCount <= 3)
                        continue;
                }

                protoResult.errMsg = "SEND DATA ERROR";
                protoResult.errCode = -336;
                return false;
            }
        } else {
            // Data of 6000 characters or fewer goes through sendNormal in a single write.
            return sendNormal(data, protoResult);
        }
        return true;
    }

    /**
     * Creates a fresh response of the configured comm type, so the ACK and NAK reads in the send
     * path have a response object even before any readResponse call.
     */
    private boolean writeData(CommRequest request, ProtoResult protoResult) {
        this.request = request;
        response = CommResponse.createResponse(commProxy.getCommCfg().getType());
        return sendLimit(protoResult);
    }

    @Override
    public boolean connect(ProtoResult protoResult) {
        // A result of -10 from commProxy is reported as -16, an unsupported connection that names
        // the configured type; any other negative result becomes -256 with a message from
        // ProtoErrors.
        int err = commProxy.connect();
        if (err < 0) {
            if (err == -10) {
                String name = commProxy.getCommCfg().getType();
                protoResult.errCode = -16;
                protoResult.errMsg = "Machine not support " + name.toUpperCase();
            } else {
                protoResult.errCode = -256;
                protoResult.errMsg = ProtoErrors.errorMessage(err, "CONNECT ERROR");
            }
        }
        return protoResult.isSuccess();
    }

    @Override
    public synchronized void init(ProtoCfg protoCfg, ProtoCallback protoCallback) {
        super.init(protoCfg, protoCallback);
        // The strategy built here from protocolType and "cable" is used by every read and write in
        // this class.
        protoStrategy = ProtoStrategyFactory.create(protocolType, "cable");
    }

    @Override
    public boolean readResponse(CommResponse response, ProtoResult protoResult) {
        return readData(response, protoResult);
    }

    @Override
    public boolean sendRequest(CommRequest request, ProtoResult protoResult) {
        return writeData(request, protoResult);
    }

    /**
     * Reads until the strategy accepts the buffer as a valid packet, then checks for EOT and LRC.
     * Read sizes double after each successful read (1, 2, 4 and so on up to 64) and are then
     * capped at 100; they are not reset between attempts. An LRC failure sends a NAK and reads
     * again, and the method gives up after 5 failures; on success it sends an ACK and sets body.
     */
    private boolean readSingleResponse(ProtoResult protoResult, boolean recAny) {
        String tmp = "";
        int toGetLen = 1;
        int retryCount = 0;
        final int MAX_RETRY = 5;
        while (retryCount < MAX_RETRY) {
            // Each attempt starts from tmp, which holds text that an earlier attempt cut off at a
            // later start marker.
            StringBuilder packetGroup = new StringBuilder(tmp);
            do {
                checkTerminated();
                // The argument is true only while nothing has been gathered in the current
                // attempt.
                int r = sendCancelRequestIfNeeded(packetGroup.length() == 0);
                if (r == -100) {
                    protoResult.errMsg = "SEND CANCEL CMD ERROR";
                    protoResult.errCode = -336;
                    return false;
                }
                byte[] buffer = new byte[toGetLen];
                int len = readDataBytes(buffer, buffer.length, computeTimeout(buffer.length));
                if (len > 0) {
                    String s = new String(buffer, 0, len, CommConst.BYTE_TO_STRING_CHARSET);
                    packetGroup.append(s);
                    toGetLen <<= 1;
                    toGetLen=Math.min(toGetLen, 100);
                    // When the start marker appears after position 0, the text from that marker
                    // onward moves to tmp and is cut from the buffer. Each indexOf begins at the
                    // index just found, so startIndex2 and startIndex3 equal startIndex1, and both
                    // branches cut at the same place.
                    int startIndex1 = packetGroup.indexOf(protoStrategy.getCommandStartStr());
                    if (startIndex1 > 0) {
                        int startIndex2 = packetGroup.indexOf(protoStrategy.getCommandStartStr(), startIndex1);
                        if (startIndex2 > 0) {
                            if (protoStrategy.getCommandEndStrBeforeLrc()
                                    .equals("" + packetGroup.charAt(startIndex2 - 1))) {
                                int startIndex3 = packetGroup.indexOf(protoStrategy.getCommandStartStr(), startIndex2);
                                if (startIndex3 > 0) {
                                    tmp = packetGroup.substring(startIndex3);
                                    packetGroup.delete(startIndex3, packetGroup.length());
                                    // A continue inside a do-while jumps to the isRequestValid
                                    // test, so the shortened buffer is checked before any more is
                                    // read.
                                    continue;
                                }
                            } else {
                                tmp = packetGroup.substring(startIndex2);
                                packetGroup.delete(startIndex2, packetGroup.length());
                                continue;
                            }
                        }
                        tmp = "";
                    }
                }
            } while (!protoStrategy.isRequestValid(packetGroup.toString()));

            CommLog.d(CommLog.convert2Hex(ResponseFilter.filter(packetGroup.toString(), 1, protocolType), 1));
            // check EOT received ahead of responding
            if (packetGroup.toString().length() == 1 && protoStrategy.checkEOT(packetGroup.toString())) {
                protoResult.errCode = -512;
                protoResult.errMsg = "RECEIVED EOT RATHER THAN RESPONSE";
                return false;
            }

            if (!protoStrategy.checkLRC(packetGroup.toString())) {
                protoResult.errCode = -512;
                protoResult.errMsg = "LRC VERIFY ERROR";
                // After the NAK, tmp and the grown read size carry over into the next attempt.
                sendNAK(request);
                retryCount++;
            } else {
                // A packet taken as progress gets no ACK here and does not count as a retry, so
                // progress packets can keep arriving without limit.
                if (hookProgressIfNeeded(packetGroup.toString())) {
                    continue;
                }
                sendACK(request);
                protoResult.errCode = 0;
                // For a single request packet on a first read, the body goes through
                // concatResponse; multi-packet or recAny reads keep the raw packet for
                // readMultipleResponse to join.
                if (!protoStrategy.isMultiRequestPackets(packetGroup.toString()) && !recAny)
                    protoResult.body = protoStrategy.concatResponse(packetGroup.toString());
                else
                    protoResult.body = packetGroup.toString();
                return true;
            }
        }
        // Reached after 5 LRC failures, with errCode and errMsg still holding the LRC error.
        return false;
    }

    /**
     * Writes the whole block, then reads one byte at a time with TIMEOUT_S per read until ACK or
     * NAK arrives or 8 seconds pass, ignoring other bytes. A NAK resends the block up to 3 times,
     * so the fourth NAK fails with -336, as a timeout does.
     */
    private boolean sendNormal(String dataBlock, ProtoResult protoResult){
        int tryGetCount = 0;
        for (; ; ) {
            String reStr = "";
            byte[] buffer = new byte[2];
            checkTerminated();
            int err = sendCmd(dataBlock);
            if (err < 0) {
                protoResult.errMsg = "SEND DATA ERROR, RET = " + err;
                protoResult.errCode = -336;
                return false;
            }
            long start = System.currentTimeMillis();
            do {
                checkTerminated();
                if (readDataBytes(buffer, 1, TIMEOUT_S) == 1) {
                    reStr = new String(buffer, 0, 1, CommConst.BYTE_TO_STRING_CHARSET);
                }
            } while (!protoStrategy.isACK(reStr) && !protoStrategy.isNAK(reStr)
                    && !TimeUtils.isTimeout(start, 8 * 1000));
            CommLog.d(CommLog.convert2Hex(reStr, 1));
            if (protoStrategy.isACK(reStr)) {
                break;
            } else if (protoStrategy.isNAK(reStr)) {
                tryGetCount++;
                if (tryGetCount <= 3)
                    continue;
            }
            protoResult.errMsg = "SEND DATA ERROR";
            protoResult.errCode = -336;
            return false;
        }
        return true;
    }
}
