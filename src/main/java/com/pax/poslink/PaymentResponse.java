/*
 * Carries the outcome of one payment transaction as public string fields plus nested groups, all
 * defaulting to empty values. Its unpack override has an empty body, so no response-specific
 * parsing happens there. TaxDetail.unpack is the reverse of the request side's comma-joined tax
 * detail format. PaymentEmvTag and PaymentTransInfo extend shared entity classes with payment-only
 * values, each tagged through @ExtDataName. ConvertSigToPic hands stored signature data to
 * SignatureConverter.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;
import com.pax.poslink.internal.model.ExtDataName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PaymentResponse extends BaseResponse<PaymentResponse> {
    public String AuthCode = "";
    public String ApprovedAmount = "";
    public String AvsResponse = "";
    public String BogusAccountNum = "";
    public String CardType = "";
    public String CvResponse = "";
    public String HostCode = "";
    public String HostResponse = "";
    public String Message = "";
    public String RefNum = "";
    public String RawResponse = "";
    public String RemainingBalance = "";
    public String ExtraBalance = "";
    public String RequestedAmount = "";
    public String ResultCode = "";
    public String ResultTxt = "";
    public String Timestamp = "";
    public String SigFileName = "";
    public String SignData = "";
    public String TransactionIntegrityClass = "";
    public VASResponseInfo VASResponseInfo = new VASResponseInfo();
    public TORResponseInfo TORResponseInfo = new TORResponseInfo();
    public AddlRspData AddlRspData = new AddlRspData();
    public Restaurant Restaurant = new Restaurant();
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public CardInfo CardInfo = new CardInfo();
    public FleetCard FleetCard = new FleetCard();
    public PaymentTransInfo PaymentTransInfo = new PaymentTransInfo();
    public PaymentEmvTag PaymentEmvTag = new PaymentEmvTag();
    public HostCredentialInfo HostCredentialInfo = new HostCredentialInfo();
    public String ExtData = "";
    public String GiftCardType = "";
    public String TransactionRemainingAmount = "";
    public String DebitAccountType = "";
    public String HostDetailedMessage = "";
    public String GatewayTransactionID = "";
    public String RetrievalReferenceNumber = "";
    public String MaskedPAN = "";
    public String Track1Data = "";
    public String Track2Data = "";
    public String Track3Data = "";
    public String EDCType = "";
    public String PaymentService2000 = "";
    public String AuthorizationResponse = "";
    public String IssuerResponseCode = "";
    public String ECRTransID = "";
    public String ApprovedTipAmount = "";
    public String ApprovedCashBackAmount = "";
    public String ApprovedMerchantFee = "";
    public String ApprovedTaxAmount = "";
    public String PaymentAccountReferenceID = "";
    public String PayloadData = "";
    public String HostTimeStamp = "";
    public String HostAccount = "";
    public String HostCardType = "";

    /**
     * Starts empty, and the empty unpack below leaves it untouched; any entries built with
     * TaxDetail.unpack need a null check first.
     */
    public List<TaxDetail> TaxDetails = new ArrayList<>();
    public static class TaxDetail {
        public String TaxType = "";
        public String TaxAmount = "";
        public String TaxRate = "";
        public String MerChantTaxID = "";
        public String CustomerTaxID = "";
        public String VATInvoiceNumber = "";
        public String AlternateTaxID = "";

        /**
         * Rebuilds a detail written by the request side's TaxDetail.serialize. It returns null
         * unless the split gives exactly seven parts, so callers must check for null. Trailing
         * empty strings are kept, so "a,b,c,d,e,f," gives seven parts with an empty
         * AlternateTaxID.
         */
        public static TaxDetail unpack(String str) {
            // The object is created before the length check and simply dropped on the null path.
            TaxDetail taxDetail = new TaxDetail();
            // The limit -1 keeps trailing empty strings. With the default limit, "1,0.50,,,,,"
            // would split into only two parts and be rejected.
            String[] taxDetailList = str.split(",", -1);
            // Eight or more parts, as when a value holds a comma, are rejected too. A null str
            // throws on split before this check.
            if (taxDetailList.length != 7) {
                return null;
            }
            taxDetail.TaxType = taxDetailList[0];
            taxDetail.TaxAmount = taxDetailList[1];
            taxDetail.TaxRate = taxDetailList[2];
            taxDetail.MerChantTaxID = taxDetailList[3];
            taxDetail.CustomerTaxID = taxDetailList[4];
            taxDetail.VATInvoiceNumber = taxDetailList[5];
            taxDetail.AlternateTaxID = taxDetailList[6];

            return taxDetail;
        }
    }

    /**
     * Tag names mostly upper-case the field name, but IssuerAuthData is tagged "IAUTHD".
     */
    public static class PaymentEmvTag extends EmvTag {
        @ExtDataName("AC")
        public String Ac = "";
        @ExtDataName("AIP")
        public String Aip = "";
        @ExtDataName("AVN")
        public String Avn = "";
        @ExtDataName("IAUTHD")
        public String IssuerAuthData = "";
        @ExtDataName("CDOL2")
        public String Cdol2 = "";
        @ExtDataName("HRED")
        public String Hred = "";
        @ExtDataName("TACDEFAULT")
        public String TacDefault = "";
        @ExtDataName("TACDENIAL")
        public String TacDenial = "";
        @ExtDataName("TACONLINE")
        public String TacOnline = "";
        @ExtDataName("IACDEFAULT")
        public String IacDefault = "";
        @ExtDataName("IACDENIAL")
        public String IacDenial = "";
        @ExtDataName("IACONLINE")
        public String IacOnline = "";
        @ExtDataName("AUC")
        public String Auc = "";
        @ExtDataName("PANSEQNUM")
        public String PanSeqNum = "";
    }

    /**
     * ReverseAmount is tagged "REVERSEDAMT" and ReversalStatus "REVERSALSTATUSNUM". TokenSerialNum
     * shares its tag "TOKENSERIALNUMBER" with the request's HostGateWay.TokenSerialNum.
     */
    public static class PaymentTransInfo
            extends TransInfo {
        @ExtDataName("ORIGTIP")
        public String OrigTip = "";
        @ExtDataName("EDCTYPE")
        public String EdcType = "";
        @ExtDataName("PRINTLINE1")
        public String PrintLine1 = "";
        @ExtDataName("PRINTLINE2")
        public String PrintLine2 = "";
        @ExtDataName("PRINTLINE3")
        public String PrintLine3 = "";
        @ExtDataName("PRINTLINE4")
        public String PrintLine4 = "";
        @ExtDataName("PRINTLINE5")
        public String PrintLine5 = "";
        @ExtDataName("EWICBENEFITEXPD")
        public String EwicBenefitExpd = "";
        @ExtDataName("EWICBALANCE")
        public String EwicBalance = "";
        @ExtDataName("EWICDETAIL")
        public String EwicDetail = "";
        @ExtDataName("REVERSEDAMT")
        public String ReverseAmount = "";
        @ExtDataName("REVERSALSTATUSNUM")
        public String ReversalStatus = "";
        @ExtDataName("TOKENSERIALNUMBER")
        public String TokenSerialNum = "";
    }

    @Override
    protected void unpack(PaymentResponse result) {

    }

    /**
     * Passes the three arguments straight to SignatureConverter.convert and returns 0 whenever
     * that call returns. Failures arrive only as exceptions such as IOException, so callers must
     * catch them rather than test the return code.
     */
    public int ConvertSigToPic(String fileNameFrom, String fileNameTo, String format) throws IOException {
        SignatureConverter.convert(fileNameFrom, fileNameTo, format);
        return 0;
    }
}
