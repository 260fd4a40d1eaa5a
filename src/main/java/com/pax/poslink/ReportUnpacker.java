/*
 * Fills ReportResponse from a split report answer. It always sets the result code, result text and
 * EDC type, and adds the per-record groups only for cmdCode 3. Sub-fields are read with
 * PaymentResponseParser.sub, so an absent position becomes an empty string.
 */
package com.pax.poslink;

/**
 * Fills a ReportResponse from a report answer: [2] result code, [3] result text, [4] EDC type,
 * then for the detail report (R03) [5] total records, [6] record number, [7] host (host code US
 * host message US auth code US trace number US batch number), [8] payment type, [9] amounts
 * (approved US due US tip US cash back US fee US tax US balance 1 US balance 2), [10] account
 * (number US entry mode US expiry US EBT type US voucher US new account US card type), [11] trace
 * (transaction number US ECR reference US timestamp), [12] extended data.
 */
class ReportUnpacker {

    /**
     * Plain delegate; it returns 0, or -1 for an answer with fewer than four fields.
     */
    int unpackReport(int cmdCode, String[] fields, ReportResponse response, int edcType) {
        return parseReportResponse(cmdCode, fields, response, edcType);
    }

    int parseReportResponse(int cmdCode, String[] fields, ReportResponse response, int edcType) {
        if (fields.length < 4) {
            return -1;
        }
        response.ResultCode = fields[2];
        response.ResultTxt = fields[3];
        response.EDCType = PaymentResponseParser.sub(fields, 4, 0);
        // A cmdCode of 3 selects the detail layout; with any other code the response gets no
        // record fields, even when the answer carries them.
        if (cmdCode == 3) {
            response.TotalRecord = PaymentResponseParser.sub(fields, 5, 0);
            response.RecordNumber = PaymentResponseParser.sub(fields, 6, 0);
            response.HostCode = PaymentResponseParser.sub(fields, 7, 0);
            response.HostResponse = PaymentResponseParser.sub(fields, 7, 1);
            // Message repeats the host message, as HostResponse does.
            response.Message = PaymentResponseParser.sub(fields, 7, 1);
            response.AuthCode = PaymentResponseParser.sub(fields, 7, 2);
            response.HostTraceNum = PaymentResponseParser.sub(fields, 7, 3);
            response.BatchNum = PaymentResponseParser.sub(fields, 7, 4);
            response.PaymentType = PaymentResponseParser.sub(fields, 8, 0);
            response.ApprovedAmount = PaymentResponseParser.sub(fields, 9, 0);
            // From the amount group, only the approved amount and the two balances, sub-fields 0,
            // 6 and 7, are kept.
            response.RemainingBalance = PaymentResponseParser.sub(fields, 9, 6);
            response.ExtraBalance = PaymentResponseParser.sub(fields, 9, 7);
            response.BogusAccountNum = PaymentResponseParser.sub(fields, 10, 0);
            // CardType stays the raw code, unlike in PaymentResponseParser, which turns it into a
            // name.
            response.CardType = PaymentResponseParser.sub(fields, 10, 6);
            response.RefNum = PaymentResponseParser.sub(fields, 11, 0);
            response.ECRRefNum = PaymentResponseParser.sub(fields, 11, 1);
            response.Timestamp = PaymentResponseParser.sub(fields, 11, 2);
            // Without group 12, ExtData keeps its earlier value.
            if (fields.length > 12) {
                response.ExtData = PaymentResponseParser.toXml(PaymentResponseParser.extData(fields[12]));
            }
        }
        return 0;
    }
}
