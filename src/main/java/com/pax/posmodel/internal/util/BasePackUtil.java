/*
 * Helpers for building outgoing request data. doPack reflectively creates a packer, sets its
 * protocol type and runs it on a request. packSinglePjRequest wraps one command and its properties
 * in a CommRequestJsonEntity. packPjHeard takes an already serialized JSON string and prefixes it
 * with a PJ header.
 */
package com.pax.posmodel.internal.util;

import com.pax.posmodel.BaseRequest;
import com.pax.posmodel.constant.ProtoType;
import com.pax.posmodel.internal.BasePOSLinkCommon;
import com.pax.posmodel.internal.BasePacker;
import com.pax.posmodel.internal.PackResult;
import com.pax.posmodel.internal.model.CommRequestJsonEntity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BasePackUtil {
    /**
     * True for null or zero length; a string of only spaces counts as non-empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static <T extends BaseRequest> PackResult doPack(T data,
                                                            ProtoType protoType, Class<? extends BasePacker> packer) {
        PackResult res = new PackResult();
        try {
            // newInstance needs an accessible no-argument constructor; any exception here, in
            // setProtoType or in pack is caught and printed, then reported as ret = -1 with
            // packList left unassigned.
            BasePacker packerImpl = packer.newInstance();
            packerImpl.setProtoType(protoType);
            res.packList = packerImpl.pack(data);
        } catch (Exception e) {
            e.printStackTrace();

            res.ret = -1;
        }
        return res;
    }

    /**
     * Builds a "PJ" frame; when needLrc is set the frame is wrapped with STX and a trailing LRC.
     */
    protected static String packPjHeard(String version, String jsonData, int batchNum,
                                        String count, String batchInfo, boolean needLrc) {
        StringBuilder sb = new StringBuilder();
        StringBuilder sub = new StringBuilder();
        sub.append("PJ");
        sub.append(version);
        // Six-digit zero-padded character count of the JSON body; a 42-character body gives
        // 000042.
        sub.append(new DecimalFormat("000000").format(jsonData.length()));
        // The batch number is reduced modulo 1000 to fit three digits, so 1234 becomes 234 and
        // 1000 becomes 000.
        sub.append(new DecimalFormat("000").format(batchNum % 1000));
        // version and count are appended exactly as given, with no padding or length check.
        sub.append(count);
        // batchInfo is optional; when it is null or empty, nothing is added between count and the
        // body.
        if (!isEmpty(batchInfo)) {
            sub.append(batchInfo);

        }
        sub.append(jsonData);

        if (needLrc) {
            // The LRC covers only the header and body, computed before the leading STX is added,
            // and goes after the body.
            char lrc = BasePOSLinkCommon.lrc(sub.toString());

            sb.append((char) 0x02);
            sb.append(sub);
            sb.append(lrc);
        } else {
            sb.append(sub);
        }
        return sb.toString();
    }

    /**
     * The single command becomes the only element of the request list, with data as its
     * properties.
     */
    protected static <T extends BaseRequest> CommRequestJsonEntity<T> packSinglePjRequest(String version, String command, T data) {
        CommRequestJsonEntity<T> requestJsonEntity = new CommRequestJsonEntity<>();
        requestJsonEntity.setVersion(version);
        List<CommRequestJsonEntity.RequestJson<T>> listJson = new ArrayList<>();
        CommRequestJsonEntity.RequestJson<T> json = new CommRequestJsonEntity.RequestJson<>();
        json.setCommand(command);
        json.setProperties(data);
        listJson.add(json);
        requestJsonEntity.setRequest(listJson);
        return requestJsonEntity;
    }
}
