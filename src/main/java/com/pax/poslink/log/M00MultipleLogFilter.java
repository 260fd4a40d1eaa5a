/*
 * Looks up field 1; when it is "M00", fields 1 and 2 are kept and every later field is passed to
 * LogFilter.Const.mask. All other text is masked from field 1 on. After masking, the request cache
 * held by LogUtil may be replayed into the log, so this filter both reads and empties state shared
 * with LogUtil.
 */
package com.pax.poslink.log;

import com.pax.poslink.Log;
import com.pax.poslink.device.SegmentUtil;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

// Masks the fields of an M00 message and logs the cached requests when the sequence number before the first separator is 0.
public class M00MultipleLogFilter implements LogFilter {
    @Override
    public String filter(String cmdName, String separator, String logtext) {
        if (LogFilter.Const.DEBUG) {
            return logtext;
        }

        int segmentCount = HexUtil.countOccurrences(logtext, separator);
        int start = 1;
        // Example: with "M00" in field 1 and six separators, the loop masks fields 3, 4 and 5.
        String check = SegmentUtil.segment(logtext, separator, 1, 1);
        if ("M00".equals(check)) {
            start = 3;
        }

        String result = logtext;
        for (int i = start; i < segmentCount; i++) {
            result = LogFilter.Const.mask(result, SegmentUtil.segment(result, separator, i, 1));
        }

        // The loop stops before the final field, so the text between the last separator and the
        // last "[03]" is masked here instead.
        int lastIndex = result.lastIndexOf(separator);
        if (lastIndex != -1) {
            int index = result.lastIndexOf("[03]");
            if (index != -1 && index > lastIndex) {
                result = LogFilter.Const.mask(result, result.substring(lastIndex + separator.length(), index));
            }
        }

        // The character just before the first separator is read as a sequence number. Only "0"
        // triggers the replay.
        int sendMsgSeq = result.indexOf(separator);
        if (sendMsgSeq != -1) {
            String seqNo = result.substring(sendMsgSeq - 1, sendMsgSeq);
            if ("0".equals(seqNo)) {
                ArrayList<String> arrList = LogUtil.getLogCacheList();
                if (!arrList.isEmpty()) {
                    // Each cached request is hex-converted by Log.convert2Hex, run through
                    // sendMsgFilter, and logged at verbose level with a 1-based index. The cache
                    // is cleared afterwards so no request is logged twice.
                    for (int i = 0; i < arrList.size(); i++) {
                        String item = arrList.get(i);
                        StringBuffer sbLogMessage = new StringBuffer();
                        String strFormat = String.format("Send Message After Decode(%s) =", i + 1);
                        sbLogMessage.append(strFormat).append(LogUtil.sendMsgFilter(Log.convert2Hex(item)));
                        LogStaticWrapper.getLog().v(sbLogMessage.toString());
                    }
                    LogUtil.clearRequestCache();
                }
            }
        }

        return result;
    }
}
