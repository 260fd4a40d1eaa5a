/*
 * Copies the positional fields of an already split batch answer into the public BatchResponse
 * fields. Sub-fields are read through PaymentResponseParser.sub, and the extended-data group is
 * turned into tag text with extData and toXml. A missing group or sub-field becomes an empty
 * string rather than an error, so only the first four fields are required.
 */
package com.pax.poslink;

/**
 * Fills a BatchResponse from a batch answer: [2] result code, [3] result text, [4] host (host
 * code US host message US auth code US trace number US batch number), [5] counts of credit,
 * debit, EBT, gift, loyalty, cash, check (US), [6] amounts in the same order, [7] timestamp,
 * [8] TID, [9] MID, [10] extended data.
 */
class BatchResponseParser {

    /**
     * Plain delegate; the result is 0 on success or -1 for a short answer.
     */
    int parse(int cmdCode, String[] fields, BatchResponse response) {
        return parseBatchResponse(cmdCode, fields, response);
    }

    int parseBatchResponse(int cmdCode, String[] fields, BatchResponse response) {
        // Fewer than four fields returns -1 before anything is assigned, leaving the response as
        // it was.
        if (fields.length < 4) {
            return -1;
        }
        response.ResultCode = fields[2];
        response.ResultTxt = fields[3];
        response.HostCode = PaymentResponseParser.sub(fields, 4, 0);
        response.HostResponse = PaymentResponseParser.sub(fields, 4, 1);
        // Message repeats the host message, sub-field 1 of group 4, the same value as
        // HostResponse.
        response.Message = PaymentResponseParser.sub(fields, 4, 1);
        response.AuthCode = PaymentResponseParser.sub(fields, 4, 2);
        response.HostTraceNum = PaymentResponseParser.sub(fields, 4, 3);
        response.BatchNum = PaymentResponseParser.sub(fields, 4, 4);
        // Counts and amounts share one sub-field order, so index 0 is credit and index 6 is check;
        // a group 5 of "3", US, "1" gives CreditCount "3", DebitCount "1" and empty strings for
        // the rest.
        response.CreditCount = PaymentResponseParser.sub(fields, 5, 0);
        response.DebitCount = PaymentResponseParser.sub(fields, 5, 1);
        response.EBTCount = PaymentResponseParser.sub(fields, 5, 2);
        response.GiftCount = PaymentResponseParser.sub(fields, 5, 3);
        response.LoyaltyCount = PaymentResponseParser.sub(fields, 5, 4);
        response.CashCount = PaymentResponseParser.sub(fields, 5, 5);
        response.CHECKCount = PaymentResponseParser.sub(fields, 5, 6);
        response.CreditAmount = PaymentResponseParser.sub(fields, 6, 0);
        response.DebitAmount = PaymentResponseParser.sub(fields, 6, 1);
        response.EBTAmount = PaymentResponseParser.sub(fields, 6, 2);
        response.GiftAmount = PaymentResponseParser.sub(fields, 6, 3);
        response.LoyaltyAmount = PaymentResponseParser.sub(fields, 6, 4);
        response.CashAmount = PaymentResponseParser.sub(fields, 6, 5);
        response.CHECKAmount = PaymentResponseParser.sub(fields, 6, 6);
        response.Timestamp = PaymentResponseParser.sub(fields, 7, 0);
        response.TID = PaymentResponseParser.sub(fields, 8, 0);
        response.MID = PaymentResponseParser.sub(fields, 9, 0);
        // ExtData is set only when group 10 exists; otherwise it keeps its earlier value.
        if (fields.length > 10) {
            response.ExtData = PaymentResponseParser.toXml(PaymentResponseParser.extData(fields[10]));
        }
        return 0;
    }
}
