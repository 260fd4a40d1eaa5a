/*
 * Contract for masking sensitive fields in terminal command log lines, plus the shared helpers the
 * filters call. CMD_FILTER_MAP picks a filter by command ID. filter receives the ID, the field
 * separator and the raw line, and returns the line with the chosen field text replaced. Const
 * holds the DEBUG switch and the replacement helpers.
 */
package com.pax.poslink.log;

import com.pax.poslink.device.MapBuilder2;

import java.util.Map;

public interface LogFilter {
    /**
     * One shared filter instance per three-character command ID; IDs not listed here have no entry
     * in the map.
     */
    Map<String, LogFilter> CMD_FILTER_MAP = MapBuilder2.<String, LogFilter>create()
            .put("P02", new P02LogFilter())
            .put("P05", new P05LogFilter())
            .put("A18", new A18UpdateResourceLogFilter())
            .put("A50", new A50InputAccountEMVLogFilter())
            .put("A51", new A51InputAccountEMVLogFilter())
            .put("A41", new A41AuthorizeCardLogFilter())
            .put("A47", new A47GetTLVLogFilter())
            .put("A76", new A76MifareCardLogFilter())
            .put("A28", new A28GetPinBlockLogFilter())
            .put("A29", new A29GetPinBlockLogFilter())
            .put("M00", new M00MultipleLogFilter())
            .put("M01", new M01MultipleLogFilter())
            .put("T15", new T15CheckCardTypeLogFilter())
            .put("A84", new A84MacCalculationLogFilter())
            .put("A85", new A85MacCalculationLogFilter())
            .put("A81", new A81UploadFTPLogFilter())
            .put("A89", new A89IncreaseKSNLogFilter())
            .put("X00", new Segment2LogFilter())
            .put("X01", new Segment5LogFilter())
            .put("A82", new A82SessionKeyInjectionLogFilter())
            .getMap();

    String filter(String cmd, String split, String logStr);

    class Const {

        /**
         * Public and mutable. When true, every filter that checks it returns the line unmasked.
         */
        public static boolean DEBUG = false;

        /**
         * Null-tolerant variant: a null value gives length 0, and replaceValue then returns the
         * line unchanged.
         */
        static String mask(String logStr, String value) {
            return replaceValue(logStr, value, makeLengthMarker(value == null ? 0 : value.length()).toString());
        }

        /**
         * Replaces value with "***:" plus its length, so "1234" becomes "***:4" and only the size
         * stays visible.
         */
        static String maskValue(String logStr, String value) {
            return replaceValue(logStr, value, makeLengthMarker(value.length()).toString());
        }

        private static StringBuilder makeLengthMarker(int length) {
            return new StringBuilder().append("***").append(":").append(length);
        }

        /**
         * A null or empty value returns logStr as is, so a field with no text leaves the line
         * alone.
         */
        static String replaceValue(String logStr, String value, String maskedValue) {
            return value != null && !"".equals(value) ? Const.replaceFirst(logStr, value, maskedValue) : logStr;
        }

        /**
         * Plain text match, not a regex: "a|1234|b" with target "1234" and replacement "***:4"
         * gives "a|***:4|b". Only the first occurrence in the whole line changes, and that
         * occurrence may lie in an earlier field holding the same text.
         */
        static String replaceFirst(String logStr, CharSequence target, CharSequence replacement) {
            String replaceString = replacement.toString();
            String targetString = target.toString();
            int index = logStr.indexOf(targetString);
            if (index != -1 && index + targetString.length() <= logStr.length()) {
                String newString = logStr.substring(0, index);
                newString += replaceString;
                newString += logStr.substring(targetString.length() + index);

                return newString;
            }

            return logStr;
        }

        /**
         * Keeps the first 6 and last 4 characters, so "1234567890123456" becomes "123456" + 6
         * stars + "3456". Values of 10 characters or fewer become "***:length", and null or empty
         * input gives "***".
         */
        static String maskMiddle(String acctNo) {
            if (acctNo != null && !"".equals(acctNo)) {
                int pan = 6;
                int last = 4;
                int lenSum = pan + last;
                if (acctNo.length() > lenSum) {
                    StringBuilder builder = repeatStars(acctNo.length() - lenSum);
                    return acctNo.substring(0, pan) + builder.toString() + acctNo.substring(acctNo.length() - last);
                } else {
                    return "***:" + acctNo.length();
                }
            } else {
                return "***";
            }
        }

        private static StringBuilder repeatStars(int n) {
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < n; ++i) {
                builder.append("*");
            }

            return builder;
        }
    }
}
