package com.pax.poscomm.utils;

public class StringUtils {
    /** 判断some字符串出现多少次 **/
    public static int count(String src, String some) {
        // Counts non-overlapping matches via the length lost by removing them; e.g. "aXaXa" with
        // "a" gives (5-2)/1=3. An empty some divides by zero.
        return (src.length() - src.replace(some, "").length()) / some.length();
    }

    /**
     * 判断字符串出现的次数
     *
     * @param sourceString     原字符串
     * @param resultString     子字符串
     * @return 出现的次数
     */
    public static int getCount(String sourceString, String resultString) {
        int counter = 0;
        // Null or empty input gives 0.
        if (sourceString != null && resultString != null && !"".equals(sourceString)
                && !"".equals(resultString)) {
            while (true) {
                int index = sourceString.indexOf(resultString);
                if (index != -1) {
                    counter++;
                    // Searching resumes after the whole match, so matches never overlap: "aaa"
                    // with "aa" counts 1.
                    sourceString =
                            sourceString.substring(index + resultString.length());
                } else {
                    return counter;
                }
            }
        }
        return counter;
    }

    /**
     * 判断字符串是否为空
     *
     * @param str the string to be checked
     * @return if str == null or length == 0, return true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 判断字符串是否为数字
     * @param s 目标字符串
     * @return true / false
     */
    public static boolean isNumStr(String s) {
        if (StringUtils.isEmpty(s)) {
            return false;
        }
        // With the empty check above, this means one or more ASCII digits; signs and decimal
        // points fail.
        return s.matches("^[0-9]*$");
    }
}
