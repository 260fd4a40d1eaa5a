package com.pax.poslink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Framing characters, name tables and code tables of the POSLink messages.
 * A frame is STX + fields (FS between groups, US inside a group) + ETX + LRC, where the LRC is the
 * XOR of every char after STX up to and including ETX.
 */
public class POSLinkCommon {
    public static final char STX = '\u0002';
    public static final char ETX = '\u0003';
    public static final char FS = '\u001c';
    public static final char GS = '\u001d';
    public static final char RS = '\u001e';
    public static final char US = '\u001f';
    public static final char EQUAL = '=';

    /**
     * Payment transaction types; the index is the TransType and, as two digits, its code.
     */
    public static final String[] l = {"MENU", "SALE", "RETURN", "AUTH", "POSTAUTH", "FORCEAUTH", "ADJUST",
            "WITHDRAWAL", "ACTIVATE", "ISSUE", "ADD", "CASHOUT", "DEACTIVATE", "REPLACE", "MERGE", "REPORTLOST",
            "VOID", "VOID SALE", "VOID RETURN", "VOID AUTH", "VOID POSTAUTH", "VOID FORCEAUTH", "VOID WITHDRAWAL",
            "INQUIRY", "VERIFY", "REACTIVATE", "FORCED ISSUE", "FORCED ADD", "UNLOAD", "RENEW",
            "GET CONVERT DETAIL", "CONVERT", "TOKENIZE", "INCREMENTALAUTH", "BALANCE WITH LOCK",
            "REDEMPTION WITH UNLOCK", "REWARDS", "REENTER", "TRANSACTION ADJUSTMENT", "TRANSFER"};
    public static final String[] transNames = l;

    /**
     * Tender types; the index is the TenderType.
     */
    public static final String[] f = {"UNKNOWN", "CREDIT", "DEBIT", "CHECK", "EBT_FOODSTAMP", "EBT_CASHBENEFIT",
            "GIFT", "LOYALTY", "CASH", "EBT"};
    public static final String[] tenderTypeNames = f;
    public static final String[][] tenderTypeTable = {{"1", "T00"}, {"2", "T02"}, {"3", "T12"}, {"4", "T04"},
            {"5", "T04"}, {"6", "T06"}, {"7", "T08"}, {"8", "T10"}, {"9", "T04"}};

    /**
     * Manage commands; TransType is the position from 1, FieldType gives each one's code.
     */
    public static final String[] transTypeNames = {"INIT", "GETVAR", "SETVAR", "SHOWDIALOG", "GETSIGNATURE",
            "SHOWMESSAGE", "CLEARMESSAGE", "RESET", "UPDATEIMAGE", "DOSIGNATURE", "DELETEIMAGE", "SHOWTHANKYOU",
            "REBOOT", "GETPINBLOCK", "INPUTACCOUNT", "RESETMSR", "INPUTTEXT", "CHECKFILE", "AUTHORIZECARD",
            "COMPLETEONLINEEMV", "REMOVECARD", "GETEMVTLVDATA", "SETEMVTLVDATA", "INPUTACCOUNTWITHEMV",
            "COMPLETECONTACTLESSEMV", "SETSAFPARAMETERS", "SHOWTEXTBOX", "REPRINT", "PRINTER", "SHOWITEM",
            "CARDINSERTDETECTION", "TOKENADMINISTRATIVE", "SHOWINPUTTEXTBOX", "CAMERASCAN",
            "VASSETMERCHANTPARAMETERS", "VASPUSHDATA", "MIFARECARD", "GETSAFPARAMETERS", "UPLOADFTP",
            "SESSIONKEYINJECTION", "MACCALCULATION", "GETPEDINFORMATION", "UPDATERESOURCEFILE", "INCREASEKSN",
            "DATAENCRYPTION"};
    public static final String[] manageTransTypeNames = transTypeNames;
    private static final int UPDATE_RESOURCE_FILE = 43;
    public static final String[][] FieldType = {{"1", "A00"}, {"2", "A02"}, {"3", "A04"}, {"4", "A06"},
            {"5", "A08"}, {"6", "A10"}, {"7", "A12"}, {"8", "A16"}, {"9", "A18"}, {"10", "A20"}, {"11", "A22"},
            {"12", "A24"}, {"13", "A26"}, {"14", "A28"}, {"15", "A30"}, {"16", "A32"}, {"17", "A36"},
            {"18", "A38"}, {"19", "A40"}, {"20", "A42"}, {"21", "A44"}, {"22", "A46"}, {"23", "A48"},
            {"24", "A50"}, {"25", "A52"}, {"26", "A54"}, {"27", "A56"}, {"28", "A58"}, {"29", "A60"},
            {"30", "A62"}, {"31", "A64"}, {"32", "A66"}, {"33", "A68"}, {"34", "A70"}, {"35", "A72"},
            {"36", "A74"}, {"37", "A76"}, {"38", "A78"}, {"39", "A80"}, {"40", "A82"}, {"41", "A84"},
            {"42", "A86"}, {"43", "A18"}, {"44", "A88"}, {"45", "A90"}};

    /**
     * EDC types; the index is the EDCType, edcTypes holds each one's code.
     */
    public static final String[] g = {"ALL", "CREDIT", "DEBIT", "CHECK", "EBT", "GIFT", "LOYALTY", "CASH"};
    public static final String[] edcTypeNames = g;
    public static final String[] edcTypes = {"00", "01", "02", "03", "04", "05", "06", "07"};

    /**
     * Batch commands (TransType from 1) and report commands (TransType from 1) with their codes.
     */
    public static final String[] n = {"BATCHCLOSE", "FORCEBATCHCLOSE", "BATCHCLEAR", "PURGEBATCH", "SAFUPLOAD",
            "DELETESAFFILE", "DELETETRANSACTION"};
    public static final String[] batchTransTypeNames = n;
    public static final String[][] transTypeCodes = {{"1", "B00"}, {"2", "B02"}, {"3", "B04"}, {"4", "B06"},
            {"5", "B08"}, {"6", "B10"}, {"7", "B12"}};
    public static final String[] o = {"LOCALTOTALREPORT", "LOCALDETAILREPORT", "LOCALFAILEDREPORT", "HOSTREPORT",
            "HISTORYREPORT", "SAFSUMMARYREPORT", "HOSTDETAILREPORT"};
    public static final String[] reportTransTypeNames = o;
    public static final String[][] reportTransTypeCodes = {{"1", "R00"}, {"2", "R02"}, {"3", "R04"},
            {"4", "R06"}, {"5", "R08"}, {"6", "R10"}, {"7", "R12"}};

    /**
     * Card types; CardType is the position from 1, sent as two digits.
     */
    public static final String[] cardTypeNames = {"VISA", "MASTERCARD", "AMEX", "DISCOVER", "DINERCLUB",
            "ENROUTE", "JCB", "REVOLUTIONCARD", "VISAFLEET", "MASTERCARDFLEET", "FLEETONE", "FLEETWIDE",
            "FUELMAN", "GASCARD", "VOYAGER", "WRIGHTEXPRESS", "OTHER"};

    public static final Map<Integer, String> errorMessages = new HashMap<>();

    static {
        errorMessages.put(-995, "PATH ERROR");
        errorMessages.put(-996, "READ DATA ERROR");
        errorMessages.put(-998, "REQUEST IS NULL");
        errorMessages.put(-1000, "TRANS TYPE NOT SET");
        errorMessages.put(-1001, "TENDER TYPE NOT SET");
        errorMessages.put(-1002, "REQUEST NOT SET");
        errorMessages.put(-1003, "TENDER TYPE ERROR");
        errorMessages.put(-1004, "TRANS TYPE ERROR");
    }

    public static char lrc(String data) {
        char lrc = 0;
        for (int i = 0; i < data.length(); i++) {
            lrc ^= data.charAt(i);
        }
        return lrc;
    }

    /**
     * True when the frame (STX ... ETX LRC) ends with the LRC of the chars between STX and LRC.
     */
    public static boolean checkLrc(List<Byte> frame) {
        if (frame.size() < 3) {
            return false;
        }
        int start = frame.get(0) == STX ? 1 : 0;
        byte lrc = 0;
        for (int i = start; i < frame.size() - 1; i++) {
            lrc ^= frame.get(i);
        }
        return lrc == frame.get(frame.size() - 1);
    }

    /**
     * Position of name in the table (0-based, both trimmed), or -1.
     */
    public static int parsePaymentTransType(String name, String[] table) {
        for (int i = 0; i < table.length; i++) {
            if (name.trim().equals(table[i].trim())) {
                return i;
            }
        }
        return -1;
    }

    public static String getPayType(int transType) {
        return transType >= 0 && transType < transNames.length ? String.format("%02d", transType) : "";
    }

    public static int parseCardType(String name) {
        for (int i = 0; i < cardTypeNames.length; i++) {
            if (name.trim().equals(cardTypeNames[i])) {
                return i + 1;
            }
        }
        return -1;
    }

    public static String getCardType(int cardType) {
        return cardType >= 1 && cardType <= cardTypeNames.length ? String.format("%02d", cardType) : "";
    }

    public static boolean isUpdateResourceCmd(int manageTransType) {
        return manageTransType == UPDATE_RESOURCE_FILE;
    }

    /**
     * The value of &lt;key&gt;value&lt;/key&gt; in the ExtData text, or "".
     */
    public static String readFromExt(String extData, String key) {
        if (extData == null) {
            return "";
        }
        String open = "<" + key + ">";
        int start = extData.indexOf(open);
        if (start < 0) {
            return "";
        }
        start += open.length();
        int end = extData.indexOf("</" + key + ">", start);
        return end < 0 ? "" : extData.substring(start, end);
    }
}
