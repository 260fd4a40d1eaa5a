/*
 * Holds the result of a batch operation in public fields: result code and text, per-tender counts
 * and amounts, host identifiers, SAF totals and failed-batch details, plus nested TOR response and
 * multi-merchant objects. unpack has an empty body, so it leaves the response as it is.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.MultiMerchant;

public class BatchResponse extends BaseResponse<BatchResponse> {
    /**
     * Each string field starts empty rather than null.
     */
    public String ResultCode = "";
    public String ResultTxt = "";
    public String CreditCount = "";
    public String CreditAmount = "";
    public String DebitCount = "";
    public String DebitAmount = "";
    public String EBTCount = "";
    public String EBTAmount = "";
    public String GiftCount = "";
    public String GiftAmount = "";
    public String LoyaltyCount = "";
    public String LoyaltyAmount = "";
    public String CashCount = "";
    public String CashAmount = "";
    public String CHECKCount = "";
    public String CHECKAmount = "";
    public String Timestamp = "";
    public String TID = "";
    public String MID = "";
    public String HostTraceNum = "";
    public String BatchNum = "";
    public String AuthCode = "";
    public String HostCode = "";
    public String HostResponse = "";
    public String Message = "";

    public String ExtData = "";
    public String SAFTotalCount = "";
    public String SAFTotalAmount = "";
    public String SAFUploadedCount = "";
    public String SAFUploadedAmount = "";
    public String SAFFailedCount = "";
    public String SAFFailedTotal = "";
    public String SAFDeletedCount = "";
    public String BatchFailedRefNum = "";
    public String BatchFailedCount = "";
    /**
     * Both nested objects are created along with the response, so they are non-null until a caller
     * replaces them.
     */
    public TORResponseInfo TORResponseInfo = new TORResponseInfo();
    public MultiMerchant MultiMerchant = new MultiMerchant();

    @Override
    protected void unpack(BatchResponse batchResponse) {

    }
}
