/*
 * Holds the fields of a report reply as public members, mostly Strings, plus nested objects for
 * grouped data such as card, fleet, restaurant and EMV details. Right after construction every
 * String field except InvNum is "" and every nested object exists, so code that fills or reads the
 * response can use them without null checks. The class plugs into BaseResponse with itself as the
 * type argument, and its unpack override takes a ReportResponse and changes nothing.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.AVSInformation;
import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MOTOECommerce;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;

public class ReportResponse extends BaseResponse<ReportResponse> {
    /**
     * Adds no members to TransInfo; it only gives the ReportTransInfo field a type of its own.
     */
    public static class ReportTransInfo extends TransInfo {
    }

    /**
     * Adds no members to EmvTag; it only gives the ReportEmvTag field a type of its own.
     */
    public static class ReportEmvTag extends EmvTag {
    }

    /**
     * Every String field here holds raw text as received, so counts and amounts are not parsed
     * into numbers by this class.
     */
    public String ResultCode;
    public String ResultTxt;
    public String EDCType;
    public String TotalRecord;
    public String RecordNumber;
    public String PaymentType;
    public String OrigPaymentType;
    public String HostTraceNum;
    public String BatchNum;
    public String AuthCode;
    public String HostCode;
    public String HostResponse;
    public String Message;
    public String ApprovedAmount;
    public String RemainingBalance;
    public String ExtraBalance;
    public String BogusAccountNum;
    public String CardType;
    public String CvResponse;
    public String RefNum;
    public String TransactionIdentifier;
    public String ECRRefNum;
    public String Timestamp;
    public String ClerkID;
    public String ShiftID;
    public String ReportType;
    /**
     * Count and amount pairs per payment kind; both halves are text, so a caller must parse them
     * before doing any arithmetic.
     */
    public String CreditCount;
    public String CreditAmount;
    public String DebitCount;
    public String DebitAmount;
    public String EBTCount;
    public String EBTAmount;
    public String GiftCount;
    public String GiftAmount;
    public String LoyaltyCount;
    public String LoyaltyAmount;
    public String CashCount;
    public String CashAmount;
    public String CHECKCount;
    public String CHECKAmount;
    public String ExtData;
    public String TransTotal;
    /**
     * Amounts per card brand, followed from VisaCount by the matching counts in the same brand
     * order.
     */
    public String VisaAmount;
    public String MasterCardAmount;
    public String AMEXAmount;
    public String DinersAmount;
    public String DiscoverAmount;
    public String JCBAmount;
    public String enRouteAmount;
    public String ExtendedAmount;
    public String VisaCount;
    public String MasterCardCount;
    public String AMEXCount;
    public String DinersCount;
    public String DiscoverCount;
    public String JCBCount;
    public String enRouteCount;
    public String ExtendedCount;
    /**
     * Fleet and other brand totals alternate Count and Amount, but the order inside each pair
     * varies, so match these fields by name, not by position.
     */
    public String VisaFleetCount;
    public String VisaFleetAmount;
    public String MasterCardFleetAmount;
    public String MasterCardFleetCount;
    public String FleetOneAmount;
    public String FleetOneCount;
    public String FleetwideAmount;
    public String FleetwideCount;
    public String FuelmanCount;
    public String FuelmanAmount;
    public String GascardAmount;
    public String GascardCount;
    public String VoyagerAmount;
    public String VoyagerCount;
    public String WrightExpressAmount;
    public String WrightExpressCount;
    public String InteracAmount;
    public String InteracCount;
    public String CUPAmount;
    public String CUPCount;
    public String MaestroAmount;
    public String MaestroCount;
    public String SinclairAmount;
    public String SinclairCount;
    public String TransactionIntegrityClass;
    public String HostDetailedMessage;
    public String GatewayTransactionID;
    public String TransactionRemainingAmount;
    public String RetrievalReferenceNumber;
    public String GiftCardType;
    public String DebitAccountType;
    public String PaymentService2000;
    public String AuthorizationResponse;
    public String IssuerResponseCode;
    public String ECRTransID;
    public String ApprovedTipAmount;
    public String ApprovedCashBackAmount;
    public String ApprovedMerchantFee;
    public String ApprovedTaxAmount;
    public String PaymentAccountReferenceID;
    public String HostTimeStamp;
    public String HostAccount;
    public String HostCardType;
    /**
     * Each of these nested objects is created in the constructor, so its sub-fields can be set as
     * soon as the response exists.
     */
    public Restaurant Restaurant;
    public MultiMerchant MultiMerchant;
    public CardInfo CardInfo;
    public FleetCard FleetCard;
    public ReportTransInfo ReportTransInfo;
    public AddlRspData AddlRspData;
    public TORResponseInfo TORResponseInfo;
    public ReportEmvTag ReportEmvTag;
    public MOTOECommerce MOTOECommerce;
    /**
     * InvNum is not assigned in the constructor, so it stays null until something sets it.
     */
    public String InvNum;
    public AVSInformation AVSInformation;

    /**
     * Sets each String field to "" in declaration order, then creates the nested objects; the
     * order of those creations does not matter because none of these steps reads another field.
     */
    public ReportResponse() {
        ResultCode = "";
        ResultTxt = "";
        EDCType = "";
        TotalRecord = "";
        RecordNumber = "";
        PaymentType = "";
        OrigPaymentType = "";
        HostTraceNum = "";
        BatchNum = "";
        AuthCode = "";
        HostCode = "";
        HostResponse = "";
        Message = "";
        ApprovedAmount = "";
        RemainingBalance = "";
        ExtraBalance = "";
        BogusAccountNum = "";
        CardType = "";
        CvResponse = "";
        RefNum = "";
        TransactionIdentifier = "";
        ECRRefNum = "";
        Timestamp = "";
        ClerkID = "";
        ShiftID = "";
        ReportType = "";
        CreditCount = "";
        CreditAmount = "";
        DebitCount = "";
        DebitAmount = "";
        EBTCount = "";
        EBTAmount = "";
        GiftCount = "";
        GiftAmount = "";
        LoyaltyCount = "";
        LoyaltyAmount = "";
        CashCount = "";
        CashAmount = "";
        CHECKCount = "";
        CHECKAmount = "";
        ExtData = "";
        TransTotal = "";
        VisaAmount = "";
        MasterCardAmount = "";
        AMEXAmount = "";
        DinersAmount = "";
        DiscoverAmount = "";
        JCBAmount = "";
        enRouteAmount = "";
        ExtendedAmount = "";
        VisaCount = "";
        MasterCardCount = "";
        AMEXCount = "";
        DinersCount = "";
        DiscoverCount = "";
        JCBCount = "";
        enRouteCount = "";
        ExtendedCount = "";
        VisaFleetCount = "";
        VisaFleetAmount = "";
        MasterCardFleetAmount = "";
        MasterCardFleetCount = "";
        FleetOneAmount = "";
        FleetOneCount = "";
        FleetwideAmount = "";
        FleetwideCount = "";
        FuelmanCount = "";
        FuelmanAmount = "";
        GascardAmount = "";
        GascardCount = "";
        VoyagerAmount = "";
        VoyagerCount = "";
        WrightExpressAmount = "";
        WrightExpressCount = "";
        InteracAmount = "";
        InteracCount = "";
        CUPAmount = "";
        CUPCount = "";
        MaestroAmount = "";
        MaestroCount = "";
        SinclairAmount = "";
        SinclairCount = "";
        TransactionIntegrityClass = "";
        HostDetailedMessage = "";
        GatewayTransactionID = "";
        TransactionRemainingAmount = "";
        RetrievalReferenceNumber = "";
        GiftCardType = "";
        DebitAccountType = "";
        PaymentService2000 = "";
        AuthorizationResponse = "";
        IssuerResponseCode = "";
        ECRTransID = "";
        ApprovedTipAmount = "";
        ApprovedCashBackAmount = "";
        ApprovedMerchantFee = "";
        ApprovedTaxAmount = "";
        PaymentAccountReferenceID = "";
        HostTimeStamp = "";
        HostAccount = "";
        HostCardType = "";
        AddlRspData = new AddlRspData();
        TORResponseInfo = new TORResponseInfo();
        Restaurant = new Restaurant();
        MultiMerchant = new MultiMerchant();
        CardInfo = new CardInfo();
        FleetCard = new FleetCard();
        ReportTransInfo = new ReportTransInfo();
        ReportEmvTag = new ReportEmvTag();
        MOTOECommerce = new MOTOECommerce();
        AVSInformation = new AVSInformation();
    }

    /**
     * Overrides BaseResponse's unpack for this type; the body leaves every field as the
     * constructor set it.
     */
    @Override
    protected void unpack(ReportResponse response) {

    }
}
