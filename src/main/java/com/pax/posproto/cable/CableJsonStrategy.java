package com.pax.posproto.cable;

import com.pax.log.PaxLog;
import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.strategy.generate.JsonStrategy;
import com.pax.posproto.utils.PJUtils;
import com.pax.posproto.utils.PaxStringUtil;
import com.pax.posproto.utils.ProtoCommUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class CableJsonStrategy extends JsonStrategy {
    private FileInputStream resourceStream;
    private File resourceFile;

    private String stripWrapper(String src) {
        if (src.length() > 2)
            src = src.substring(1, src.length() - 1);
        return src;
    }

    @Override
    public boolean checkLRC(String cmd) {
        if (!ProtoCommUtils.checkLrc(cmd)) {
            CommLog.v("LRC VERIFY ERROR");
            return false;
        }
        return true;
    }

    @Override
    public String concatResponse(String body) {
        body = stripWrapper(body);
        return super.concatResponse(body);
    }

    @Override
    public String getJsonCmd(String body) {
        body = stripWrapper(body);
        return super.getJsonCmd(body);
    }

    @Override
    public String getProgress(String progress) {
        progress = stripWrapper(progress);
        return super.getProgress(progress);
    }

    @Override
    public boolean isMultiRequestPackets(String body) {
        body = stripWrapper(body);
        return super.isMultiRequestPackets(body);
    }

    @Override
    public boolean isMultiResponsePackets(String body) {
        body = stripWrapper(body);
        return super.isMultiResponsePackets(body);
    }

    @Override
    public boolean isRequestValid(String packetStr) {
        packetStr = stripWrapper(packetStr);
        return super.isRequestValid(packetStr);
    }

    @Override
    public String packCancelCmd() {
        String cancelCmd = packCancelJsonCmd();
        return getPJHeader().packPJHead(cancelCmd, 0, "0", true);
    }

    @Override
    public String preProcessCmd(int curCmdIndex, String cmd, int cmdAmount) {
        try {
            String cmdType = ProtoCommUtils.getRequestCmdType(cmd, ProtoCfg.ProtocolType.PJ);
            String encodeData;
            if (cmdType.equals("UploadResourceFile")) {
                String filePath = PJUtils.getJsonContent(cmd, "data");
                if (filePath != null) {
                    if (resourceFile == null)
                        resourceFile = new File(filePath);
                    if (resourceStream == null)
                        resourceStream = new FileInputStream(resourceFile);
                    byte[] buffer = new byte[3000];
                    int actuallyRead = 0;
                    Arrays.fill(buffer, 0, 3000, (byte) 0);
                    actuallyRead = resourceStream.read(buffer, 0, 3000);
                    encodeData = BASE64Encoder.encode(buffer, 0, actuallyRead);
                    cmd = PaxStringUtil.replace(cmd, filePath, encodeData);
                }
            }
        } catch (Exception e) {
            PaxLog.ttf(e);
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                    resourceStream = null;
                    resourceFile = null;
                } catch (IOException e2) {
                    PaxLog.t(e);
                }
            }
            if (curCmdIndex == cmdAmount - 1) {
                resourceStream = null;
                resourceFile = null;
            }
            return null;
        } finally {
            if (curCmdIndex == cmdAmount - 1) {
                if (resourceStream != null) {
                    try {
                        resourceStream.close();
                    } catch (IOException e) {
                        PaxLog.t(e);
                    }
                }
                resourceStream = null;
                resourceFile = null;
            }
        }
        String r = curCmdIndex == cmdAmount - 1 ? "" + "0"
                : "" + "1";
        cmd = getPJHeader().packPJHead(cmd, curCmdIndex, r, true);
        return cmd;
    }

    @Override
    public String getCommandEndStrBeforeLrc() {
        return "}";
    }

    @Override
    public String getCommandStartStr() {
        return "\u0002";
    }
}
