/*
 * Fills the common result fields, then the fields that one manage command returns, chosen by the
 * numeric cmdCode; an unknown code gets only the result and any extended data. A missing position
 * reads as an empty string through at.
 */
package com.pax.poslink;

/**
 * Fills a ManageResponse from the fields of a manage answer: [2] result code, [3] result text,
 * then the command's own fields; a last field of KEY=value items is the extended data.
 */
class ManageResponseParser {

    int parse(int cmdCode, String[] fields, ManageResponse response, String appDataFolder, String sigSavePath) {
        // The version passed on is always "1.63".
        return parseManageResponse(cmdCode, fields, response, "1.63", sigSavePath);
    }

    int parseManageResponse(int cmdCode, String[] fields, ManageResponse response, String version, String sigSavePath) {
        if (fields.length < 4) {
            return -1;
        }
        response.ResultCode = fields[2];
        response.ResultTxt = fields[3];
        switch (cmdCode) {
            case 1: // A01 INIT
                response.SN = at(fields, 4);
                response.ModelName = at(fields, 5);
                response.OSVersion = at(fields, 6);
                response.MacAddress = at(fields, 7);
                response.LinesPerScreen = at(fields, 8);
                response.CharsPerLine = at(fields, 9);
                break;
            case 3: // A03 GETVAR
                response.VarValue = at(fields, 4);
                response.VarValue1 = at(fields, 5);
                response.VarValue2 = at(fields, 6);
                response.VarValue3 = at(fields, 7);
                response.VarValue4 = at(fields, 8);
                break;
            case 7: // A07 SHOWDIALOG
                response.ButtonNum = at(fields, 4);
                break;
            case 37: // A37 INPUTTEXT
                response.Text = at(fields, 4);
                break;
            case 57: // A57 SHOWTEXTBOX
                response.ButtonNum = at(fields, 4);
                response.SignatureFlag = at(fields, 5);
                break;
            default:
                break;
        }
        // The last field is checked whatever the command, so a command field that holds '=' after
        // its first char is also read as extended data.
        String last = fields[fields.length - 1];
        // Requiring more than four fields keeps the result text in field 3 from being parsed, and
        // indexOf > 0 requires a key before the first '='. Example: on A07, fields[4] "2" and
        // fields[5] "K=V" give ButtonNum "2" and ExtData "<K>V</K>".
        if (fields.length > 4 && last.indexOf(POSLinkCommon.EQUAL) > 0) {
            response.ExtData = PaymentResponseParser.toXml(PaymentResponseParser.extData(last));
        }
        return 0;
    }

    private static String at(String[] fields, int i) {
        return i < fields.length ? fields[i] : "";
    }
}
