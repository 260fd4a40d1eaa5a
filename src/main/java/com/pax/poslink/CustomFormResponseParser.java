/*
 * Copies the result code and text from a split answer, and turns an optional fifth field of
 * KEY=value items into tag text.
 */
package com.pax.poslink;

/**
 * Fills a CustomFormResponse: [2] result code, [3] result text, [4] the form's entries.
 */
class CustomFormResponseParser {

    int parse(String command, String[] fields, CustomFormResponse response) {
        return parseCustomFormResponse(command, fields, response);
    }

    int parseCustomFormResponse(String command, String[] fields, CustomFormResponse response) {
        // A short answer returns -1 and changes nothing.
        if (fields.length < 4) {
            return -1;
        }
        response.ResultCode = fields[2];
        response.ResultTxt = fields[3];
        // With exactly four fields, ExtData is left untouched.
        if (fields.length > 4) {
            response.ExtData = PaymentResponseParser.toXml(PaymentResponseParser.extData(fields[4]));
        }
        return 0;
    }
}
