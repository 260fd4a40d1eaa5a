package com.pax.poslink;

import com.pax.poslink.device.MapBuilder2;
import com.pax.poslink.internal.model.ExtDataName;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Uses by POSLink to build Protocol string
 * This is internal class
 */
class PaymentPacker {

    private static final Map<String, String> extDataTags = MapBuilder2.<String, String>create()
            .put("TableNum", "TABLE")
            .put("GuestNum", "GUEST")
            .put("SignatureCapture", "SIGN")
            .put("TicketNum", "TICKET")
            .put("HRefNum", "HREF")
            .put("TipRequest", "TIPREQ")
            .put("SignUploadFlag", "SIGNUPLOAD")
            .put("ReportStatus", "REPORTSTATUS")
            .put("Token", "TOKEN")
            .put("TokenRequest", "TOKENREQUEST")
            .put("CardType", "CARDTYPE")
            .put("CardTypeBitmap", "CARDTYPEBITMAP")
            .put("PassthruData", "PASSTHRUDATA")
            .put("Odometer", "ODOMETER")
            .put("VehicleNo", "VEHICLENO")
            .put("JobNo", "JOBNO")
            .put("DriverID", "DRIVERID")
            .put("EmployeeNo", "EMPLOYEENO")
            .put("LicenseNo", "LICENSENO")
            .put("JobID", "JOBID")
            .put("DepartmentNo", "DEPARTMENTNO")
            .put("CustomerData", "CUSTOMERDATA")
            .put("UserID", "USERID")
            .put("VehicleID", "VEHICLEID")
            .put("ReturnReason", "RETURNREASON")
            .put("OrigTransDate", "ORIGTRANSDATE")
            .put("OrigPAN", "ORIGPAN")
            .put("OrigExpiryDate", "ORIGEXPIRYDATE")
            .put("OrigTransTime", "ORIGTRANSTIME")
            .put("DisProgPrompts", "DISPROGPROMPTS")
            .put("GatewayID", "GATEWAYID")
            .put("EntryModeBitmap", "ENTRYMODEBITMAP")
            .put("GetSign", "GETSIGN")
            .put("ReceiptPrint", "RECEIPTPRINT")
            .put("CPMode", "CPMODE")
            .put("Track1Data", "TRACK1DATA")
            .put("Track2Data", "TRACK2DATA")
            .put("Track3Data", "TRACK3DATA")
            .put("DebitNetwork", "DEBITNETWORK")
            .put("MM_ID", "MM_ID")
            .put("MM_Name", "MM_NAME")
            .put("FleetPromptCode", "FLEETPROMPTCODE")
            .put("CustomerEnrollmentCode", "CUSTOMERENROLLMENTCODE")
            .put("StationNo", "STATIONNO")
            .put("OrigSettlementDate", "ORIGSETTLEMENTDATE")
            .put("OrigTransType", "ORIGTRANSTYPE")
            .put("CustomizeData1", "CUSTOMIZEDATA1")
            .put("CustomizeData2", "CUSTOMIZEDATA2")
            .put("CustomizeData3", "CUSTOMIZEDATA3")
            .put("ForceFSA", "FORCEFSA")
            .put("AddlRspDataRequest", "ADDLRSPDATAREQUEST")
            .put("UserLanguage", "USERLANGUAGE")
            .put("ForceCC", "FORCECC")
            .put("GlobalUID", "GLOBALUID")
            .put("OrigAmount", "ORIGAMOUNT")
            .put("OrigBatchNum", "ORIGBATCHNUM")
            .put("OrigTransID", "ORIGTRANSID")
            .put("DistransPrompts", "DISTRANSPROMPTS")
            .put("CoFIndicator", "COFINDICATOR")
            .put("CoFInitiator", "COFINITIATOR")
            .put("GiftCardIndicator", "GIFTCARDINDICATOR")
            .getMap();

    static int packPayment(PaymentRequest paymentRequest, ArrayList<String> outPkts) {
        ArrayList<String> pkts = new ArrayList<>();

        int r = buildPaymentBody(paymentRequest, pkts);
        if (r < 0) return r;
        for (int i = 0; i < pkts.size(); i++) {
            String pkt = pkts.get(i) + '\u0003';
            char lrc = POSLinkCommon.lrc(pkt);
            outPkts.add("\u0002" + pkt + lrc);
        }

        return 0;
    }

    private static int buildPaymentBody(PaymentRequest paymentRequest, ArrayList<String> outPkts) {
        String packet;

        String code = "";
        String type = "";
        int t = paymentRequest.TenderType;
        if (t == -1) {
            LogStaticWrapper.getLog().e("packPayment,tender type not set");
            return -1001;
        } else {
            code = lookupTenderCode(t);
            if (code.length() == 0) {
                LogStaticWrapper.getLog().e("packPayment,tender type error");
                return -1003;
            }

        }
        packet = code + "\u001c";
        String version = "1.63";
        packet += version + "\u001c";

        t = paymentRequest.TransType;
        if (t == -1) {
            LogStaticWrapper.getLog().e("packPayment,trans type not set");
            return -1000;
        } else {
            type = POSLinkCommon.getPayType(t);
            if (type.length() == 0) {
                LogStaticWrapper.getLog().e("packPayment,trans type error");
                return -1004;
            }
        }

        packet += type + "\u001c";

        String transactionBody = "";
        try {
            KillNullUtil.killNull(paymentRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        transactionBody = buildTransactionBody(code, paymentRequest);
        packet += transactionBody;

        outPkts.add(packet);

        return 0;
    }

    public static String buildExtDataString(PaymentRequest paymentRequest) {
        StringBuilder extDataString = new StringBuilder("");
        StringBuilder token = new StringBuilder();
        StringBuilder cardType = new StringBuilder();
        StringBuilder hRef = new StringBuilder();

        extDataString.append(reflectExtData(paymentRequest.Restaurant));
        extDataString.append(reflectExtData(paymentRequest.HostGateWay));
        extDataString.append(reflectExtData(paymentRequest.TransactionBehavior));
        extDataString.append(reflectExtData(paymentRequest.Original));
        extDataString.append(reflectExtData(paymentRequest.FleetCard));
        extDataString.append(reflectExtData(paymentRequest.MultiMerchant));

        for (String key : extDataTags.keySet()) {
            String extStringData = POSLinkCommon.readFromExt(paymentRequest.ExtData, key);
            if (!extStringData.isEmpty()) {
                String identity = extDataTags.get(key);
                if (Pattern.matches(".*\u001F" + identity + "=.*", extDataString) ||
                        Pattern.matches("^" + identity + "=.*", extDataString)) {
                    continue;
                } else if ("Token".equals(key)) {
                    token.append(identity).append("=").append(extStringData).append("\u001F");
                } else if ("CardType".equals(key)) {
                    cardType.append(identity).append("=").append(extStringData).append("\u001F");
                } else if ("HRefNum".equals(key)) {
                    hRef.append(identity).append("=").append(extStringData).append("\u001F");
                } else if ("OrigTransType".equals(key)) {
                    int tenderType = HexUtil.parseIntSafe(extStringData);
                    String tenderString = POSLinkCommon.getPayType(tenderType);
                    extDataString.append(identity).append("=").append(tenderString).append("\u001F");
                } else {
                    extDataString.append(identity).append("=").append(extStringData).append("\u001F");
                }
            }
        }
        extDataString.insert(0, hRef.toString());
        extDataString.append(token.toString()).append(cardType.toString());
        return new StringBuilder(trimTrailingSeparators(extDataString.toString())).toString();
    }

    private static String amountFields(PaymentRequest paymentRequest) {
        String packet = "";
        packet += paymentRequest.Amount + "\u001F";
        packet += paymentRequest.TipAmt + "\u001F";
        packet += paymentRequest.CashBackAmt + "\u001F";
        packet += paymentRequest.SurchargeAmt + "\u001F";
        packet += paymentRequest.TaxAmt + "\u001F";
        packet += paymentRequest.FuelAmt + "\u001F";
        packet += paymentRequest.ServiceFee + "\u001F";

        packet = trimTrailingSeparators(packet);
        return packet;
    }

    private static String autoRentalFields(PaymentRequest paymentRequest) {
        PaymentRequest.AutoRentalInfo autoRentalInfo = paymentRequest.AutoRentalInfo;
        try {
            KillNullUtil.killNull(autoRentalInfo);
            String value = "";
            value += autoRentalInfo.AgreementNumber + "\u001F";
            value += autoRentalInfo.DailyRate + "\u001F";
            value += autoRentalInfo.RentalDuration + "\u001F";
            value += autoRentalInfo.InsuranceAmount + "\u001F";
            value += autoRentalInfo.AllocatedMiles + "\u001F";
            value += autoRentalInfo.MileRate + "\u001F";
            value += autoRentalInfo.Name + "\u001F";
            value += autoRentalInfo.DriverLicenseNumber + "\u001F";
            value += autoRentalInfo.RentalProgramType + "\u001F";
            value += autoRentalInfo.PickupLocationName + "\u001F";
            value += autoRentalInfo.PickupCity + "\u001F";
            value += autoRentalInfo.PickupState + "\u001F";
            value += autoRentalInfo.PickupCountryCode + "\u001F";
            value += autoRentalInfo.PickupDatetime + "\u001F";
            value += autoRentalInfo.ReturnLocation + "\u001F";
            value += autoRentalInfo.ReturnCity + "\u001F";
            value += autoRentalInfo.ReturnState + "\u001F";
            value += autoRentalInfo.ReturnCountryCode + "\u001F";
            value += autoRentalInfo.ReturnDatetime + "\u001F";
            value += autoRentalInfo.TotalMiles + "\u001F";
            value += autoRentalInfo.CustomerTaxID + "\u001F";
            value += autoRentalInfo.VehicleClassID + "\u001F";
            value += extraChargeFields(autoRentalInfo.ExtraChargeItems) + "\u001F";
            value += autoRentalInfo.ExtraChargesAmount + "\u001F";

            value = trimTrailingSeparators(value);

            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String addressFields(PaymentRequest paymentRequest) {
        String packet = "";
        packet += paymentRequest.Zip;
        packet += "\u001F";
        packet += paymentRequest.Street;
        packet += "\u001F";
        packet += paymentRequest.Street2;
        packet += "\u001F";

        return trimTrailingSeparators(packet);
    }

    private static String clerkFields(PaymentRequest paymentRequest) {
        String packet = "";
        packet += paymentRequest.ClerkID;
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "ShiftID");
        packet += "\u001F";

        return trimTrailingSeparators(packet);
    }

    private static String checkFields(PaymentRequest paymentRequest) {
        String packet = "";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckSaleType");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckRoutingNum");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "Account");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckNum");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckType");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckIDType");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CheckIDValue");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "Birth");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "PhoneNum");
        packet += "\u001F";
        packet += paymentRequest.Zip;
        packet += "\u001F";

        return trimTrailingSeparators(packet);
    }

    // Not trimmed: the last field is written without a trailing separator
    private static String commercialCardFields(PaymentRequest paymentRequest) {
        String packet = "";
        packet += (HexUtil.isEmpty(paymentRequest.PONum) ? paymentRequest.CommercialCard.PONumber : paymentRequest.PONum);
        packet += "\u001F";
        packet += HexUtil.isEmpty(paymentRequest.CommercialCard.CustomerCode) ? POSLinkCommon.readFromExt(paymentRequest.ExtData, "CustomerCode") : paymentRequest.CommercialCard.CustomerCode;
        packet += "\u001F";
        packet += HexUtil.isEmpty(paymentRequest.CommercialCard.TaxExempt) ? POSLinkCommon.readFromExt(paymentRequest.ExtData, "TaxExempt") : paymentRequest.CommercialCard.TaxExempt;
        packet += "\u001F";
        packet += HexUtil.isEmpty(paymentRequest.CommercialCard.TaxExemptID) ? POSLinkCommon.readFromExt(paymentRequest.ExtData, "TaxExemptID") : paymentRequest.CommercialCard.TaxExemptID;
        packet += "\u001F";
        packet += HexUtil.isEmpty(paymentRequest.CommercialCard.MerchantTaxID) ? POSLinkCommon.readFromExt(paymentRequest.ExtData, "MerchantTaxID") : paymentRequest.CommercialCard.MerchantTaxID;
        packet += "\u001F";
        packet += HexUtil.isEmpty(paymentRequest.CommercialCard.DestinationZipCode) ? POSLinkCommon.readFromExt(paymentRequest.ExtData, "DestinationZipCode") : paymentRequest.CommercialCard.DestinationZipCode;
        packet += "\u001F";
        packet += HexUtil.isEmpty(paymentRequest.CommercialCard.ProductDescription) ? POSLinkCommon.readFromExt(paymentRequest.ExtData, "ProductDescription") : paymentRequest.CommercialCard.ProductDescription;
        packet += "\u001F";
        packet += paymentRequest.CommercialCard.ShipFromZipCode;
        packet += "\u001F";
        packet += paymentRequest.CommercialCard.DestinationCountryCode;
        packet += "\u001F";
        packet += taxDetailFields(paymentRequest);
        packet += "\u001F";
        packet += paymentRequest.CommercialCard.SummaryCommodityCode;
        packet += "\u001F";
        packet += paymentRequest.CommercialCard.DiscountAmount;
        packet += "\u001F";
        packet += paymentRequest.CommercialCard.FreightAmount;
        packet += "\u001F";
        packet += paymentRequest.CommercialCard.DutyAmount;
        packet += "\u001F";
        packet += paymentRequest.CommercialCard.OrderDate;
        packet += "\u001F";
        packet += lineItemFields(paymentRequest);
        packet += "\u001F";
        packet += paymentRequest.CommercialCard.ShippingCompany;
        packet += "\u001F";
        packet += paymentRequest.CommercialCard.ShippingTrackingNumber;
        packet += "\u001F";
        packet += paymentRequest.CommercialCard.AdditionalFees;

        return packet;
    }

    private static String hostCredentialFields(PaymentRequest paymentRequest) {
        String packet = "";
        PaymentRequest.HostCredentialInformation hostCredentialInformation = paymentRequest.HostCredentialInformation;
        try {
            KillNullUtil.killNull(hostCredentialInformation);
            packet += hostCredentialInformation.MID + "\u001F";
            packet += hostCredentialInformation.ServiceUser + "\u001F";
            packet += hostCredentialInformation.ServicePassword + "\u001F";

            packet = trimTrailingSeparators(packet);
            return packet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String lineItemFields(PaymentRequest paymentRequest) {
        String packet = "";
        List<PaymentRequest.CommercialCard.LineItemDetail> lineDetails;
        lineDetails = paymentRequest.CommercialCard.LineItemDetails;
        if (lineDetails.size() < 1) {
            return "";
        }

        for (int i = 0; i < lineDetails.size(); i++) {
            packet += lineDetails.get(i).serialize();
            if (i != lineDetails.size() - 1) {
                packet += '\u001D';
            }
        }

        return packet;
    }

    private static String lodgingFields(PaymentRequest paymentRequest) {
        PaymentRequest.LodgingInfo lodgingInfo = paymentRequest.LodgingInfo;
        try {
            KillNullUtil.killNull(lodgingInfo);
            String value = "";
            value += lodgingInfo.RoomNumber + "\u001F";
            value += lodgingInfo.FolioNumber + "\u001F";
            value += roomRateFields(lodgingInfo.RoomRates) + "\u001F";
            value += lodgingInfo.ChargeType + "\u001F";
            value += lodgingInfo.NoShowFlag + "\u001F";
            value += lodgingInfo.CheckInDate + "\u001F";
            value += lodgingInfo.CheckOutDate + "\u001F";
            value += lodgingInfo.SpecialProgramCode + "\u001F";
            value += lodgingInfo.DepartureAdjustedAmount + "\u001F";
            value += lodgingItemFields(lodgingInfo.LodgingItems) + "\u001F";

            value = trimTrailingSeparators(value);

            return value;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String motoECommerceFields(PaymentRequest paymentRequest) {
        String packet = "";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "MOTOECommerceMode");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "MOTOECommerceTransType");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "ECommerceSecureType");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "MOTOECommerceOrderNum");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "Installments");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CurrentInstallment");
        packet += "\u001F";

        packet = trimTrailingSeparators(packet);

        return packet;
    }

    private static String taxDetailFields(PaymentRequest paymentRequest) {
        List<PaymentRequest.CommercialCard.TaxDetail> taxDetails;
        taxDetails = paymentRequest.CommercialCard.TaxDetails;
        String packet = "";
        if (taxDetails.size() < 1) {
            return "";
        }

        for (int j = 0; j < taxDetails.size(); j++) {
            packet += taxDetails.get(j).serialize();
            if (j != taxDetails.size() - 1) {
                packet += "|";
            }
        }
        return packet;
    }

    private static String referenceFields(PaymentRequest paymentRequest) {
        String packet = "";
        packet += paymentRequest.ECRRefNum;
        packet += "\u001F";
        packet += paymentRequest.InvNum;
        packet += "\u001F";
        packet += paymentRequest.AuthCode;
        packet += "\u001F";
        packet += paymentRequest.OrigRefNum;
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "TimeStamp");
        packet += "\u001F";
        packet += paymentRequest.ECRTransID;
        packet += "\u001F";
        packet += paymentRequest.OrigECRRefNum == null ||
                paymentRequest.OrigECRRefNum.isEmpty() ? POSLinkCommon.readFromExt(paymentRequest.ExtData, "OrigECRRefNum") : paymentRequest.OrigECRRefNum;
        packet += "\u001F";

        packet += paymentRequest.Original.PaymentService2000;
        packet += "\u001F";
        packet += paymentRequest.Original.AuthorizationResponse;
        packet += "\u001F";
        packet += paymentRequest.OrigTraceNum;
        packet += "\u001F";
        packet += paymentRequest.Original.TransactionIdentifier;
        packet += "\u001F";

        packet = trimTrailingSeparators(packet);

        return packet;
    }

    private static String lookupTenderCode(int t) {
        String code = "";

        for (int i = 0; i < POSLinkCommon.tenderTypeTable.length; i++) {
            if (Integer.toString(t).compareTo(POSLinkCommon.tenderTypeTable[i][0]) == 0) {
                code = POSLinkCommon.tenderTypeTable[i][1];
                break;
            }
        }
        return code;
    }

    private static String buildTransactionBody(String code, PaymentRequest paymentRequest) {
        String packet = "";
        String amountValue = "";
        String cardValue = "";
        String referenceValue = "";
        String addressValue = "";
        String clerkValue = "";
        String commercialCardValue = "";
        String motoECommerceValue = "";
        String extDataValue = "";
        String checkValue = "";
        String credential = "";


        amountValue = amountFields(paymentRequest);
        cardValue = cardFields(paymentRequest);
        referenceValue = referenceFields(paymentRequest);
        addressValue = addressFields(paymentRequest);
        clerkValue = clerkFields(paymentRequest);
        commercialCardValue = commercialCardFields(paymentRequest);
        motoECommerceValue = motoECommerceFields(paymentRequest);
        extDataValue = buildExtDataString(paymentRequest);
        checkValue = checkFields(paymentRequest);
        credential = hostCredentialFields(paymentRequest);


        if ("T00".equals(code)) {
            String lodgingValue = lodgingFields(paymentRequest);
            String autoValue = autoRentalFields(paymentRequest);

            packet = "";
            packet += amountValue;
            packet += "\u001C";
            packet += cardValue;
            packet += "\u001C";
            packet += referenceValue;
            packet += "\u001C";
            packet += addressValue;
            packet += "\u001C";
            packet += clerkValue;
            packet += "\u001C";
            packet += commercialCardValue;
            packet += "\u001C";
            packet += motoECommerceValue;
            packet += "\u001C";
            packet += extDataValue;
            packet += "\u001C";
            packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            packet += "\u001C";
            packet += HexUtil.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
            packet += "\u001C";
            packet += lodgingValue;
            packet += "\u001C";
            packet += autoValue;
            packet += "\u001C";
            packet += credential;
            packet += "\u001C";
            packet += HexUtil.isEmpty(paymentRequest.PayloadData) ? "" : paymentRequest.PayloadData;
        } else if ("T02".equals(code)) {
            String lodgingValue = lodgingFields(paymentRequest);

            packet = "";
            packet += amountValue;
            packet += "\u001C";
            packet += cardValue;
            packet += "\u001C";
            packet += referenceValue;
            packet += "\u001C";
            packet += clerkValue;
            packet += "\u001C";
            packet += extDataValue;
            packet += "\u001C";
            packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            packet += "\u001C";
            packet += HexUtil.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
            packet += "\u001C";
            packet += lodgingValue;
            packet += "\u001C";
            packet += credential;
        } else if ("T04".equals(code)) {

            packet = "";
            packet += amountValue;
            packet += "\u001C";
            packet += cardValue;
            packet += "\u001C";
            packet += referenceValue;
            packet += "\u001C";
            packet += clerkValue;
            packet += "\u001C";
            packet += extDataValue;
            packet += "\u001C";
            packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            packet += "\u001C";
            packet += HexUtil.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
            packet += "\u001C";
            packet += credential;
        } else if ("T06".equals(code)) {

            packet = "";
            packet += amountValue;
            packet += "\u001C";
            packet += cardValue;
            packet += "\u001C";
            packet += referenceValue;
            packet += "\u001C";
            packet += clerkValue;
            packet += "\u001C";
            packet += extDataValue;
            packet += "\u001C";
            packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            packet += "\u001C";
            packet += HexUtil.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
            packet += "\u001C";
            packet += credential;
        } else if ("T08".equals(code)) {

            packet = "";
            packet += amountValue;
            packet += "\u001C";
            packet += cardValue;
            packet += "\u001C";
            packet += referenceValue;
            packet += "\u001C";
            packet += clerkValue;
            packet += "\u001C";
            packet += extDataValue;
            packet += "\u001C";
            packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            packet += "\u001C";
            packet += HexUtil.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
            packet += "\u001C";
            packet += credential;
        } else if ("T10".equals(code)) {

            packet = "";
            packet += amountValue;
            packet += "\u001C";
            packet += referenceValue;
            packet += "\u001C";
            packet += clerkValue;
            packet += "\u001C";
            packet += extDataValue;
            packet += "\u001C";
            packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            packet += "\u001C";
            packet += HexUtil.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
            packet += "\u001C";
            packet += credential;
        } else if ("T12".equals(code)) {

            packet = "";
            packet += amountValue;
            packet += "\u001C";
            packet += checkValue;
            packet += "\u001C";
            packet += referenceValue;
            packet += "\u001C";
            packet += clerkValue;
            packet += "\u001C";
            packet += extDataValue;
            packet += "\u001C";
            packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "POSEchoData");
            packet += "\u001C";
            packet += HexUtil.isEmpty(paymentRequest.ContinuousScreen) ? "0" : paymentRequest.ContinuousScreen;
            packet += "\u001C";
            packet += credential;
        } else if ("T14".equals(code)) {

            packet = "";
            packet += amountValue;
            packet += "\u001C";
            packet += referenceValue;

        } else if ("T16".equals(code)) {

            packet = "";
            packet += amountValue;
            packet += "\u001C";
            packet += referenceValue;
            packet += "\u001C";
            packet += clerkValue;
            packet += "\u001C";
            packet += taxDetailFields(paymentRequest);
        } else if ("T18".equals(code)) {

            packet = "";
            packet += amountValue;
        }

        return packet;
    }

    private static String cardFields(PaymentRequest paymentRequest) {
        String packet = "";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "Account");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "ExpDate");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CVV");
        packet += "\u001F";
        packet += ebtCode(paymentRequest);
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "VoucherNum");
        packet += "\u001F";

        String tmpForce = paymentRequest.TransactionBehavior.ForceDuplicate;
        if (tmpForce == null || tmpForce.isEmpty()) {
            String force = POSLinkCommon.readFromExt(paymentRequest.ExtData, "Force");
            if (!force.isEmpty()) {
                tmpForce = "T".equals(force) ? "1" : "0";
            }
        }
        packet += tmpForce;
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "FirstName");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "LastName");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CountryCode");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "StateCode");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "CityName");
        packet += "\u001F";
        packet += POSLinkCommon.readFromExt(paymentRequest.ExtData, "EmailAddress");
        packet += "\u001F";
        packet += paymentRequest.GiftCardType;
        packet += "\u001F";
        packet += paymentRequest.CVVBypassReason;
        packet += "\u001F";
        packet += paymentRequest.GiftTenderType;
        packet += "\u001F";

        packet = trimTrailingSeparators(packet);

        return packet;
    }

    private static String roomRateFields(List<PaymentRequest.LodgingInfo.RoomRates> roomRates) {
        if (roomRates == null || roomRates.isEmpty()) {
            return "";
        }
        String rateValue = "";
        for (PaymentRequest.LodgingInfo.RoomRates rate : roomRates) {
            String value = "";
            value += rate.StayDuration;
            value += ",";
            value += rate.RoomRateAmount;
            value += ",";
            value += rate.RoomRateTax;
            if (roomRates.indexOf(rate) != roomRates.size() - 1) {
                value += "|";
            }
            rateValue += value;
        }
        return rateValue;
    }

    private static String lodgingItemFields(List<PaymentRequest.LodgingInfo.LodgingItem> lodgingItems) {
        if (lodgingItems == null || lodgingItems.isEmpty()) {
            return "";
        }
        String itemValue = "";
        for (PaymentRequest.LodgingInfo.LodgingItem item : lodgingItems) {
            String value = "";
            value += item.ItemType;
            value += ",";
            value += item.ItemAmount;
            value += ",";
            value += item.ItemCode;
            if (lodgingItems.indexOf(item) != lodgingItems.size() - 1) {
                value += "|";
            }
            itemValue += value;
        }
        return itemValue;
    }

    private static String reflectExtData(Object value) {
        StringBuilder extDataString = new StringBuilder();
        StringBuilder token = new StringBuilder();
        StringBuilder cardType = new StringBuilder();

        Class clazz = value.getClass();
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            try {
                boolean access = field.isAccessible();
                field.setAccessible(true);
                String string = (String) field.get(value);
                if (!HexUtil.isEmpty(string)) {
                    if (field.isAnnotationPresent(ExtDataName.class)) {
                        ExtDataName annotation = field.getAnnotation(ExtDataName.class);

                        if ("TOKEN".equals(annotation.value())) {
                            token.append(annotation.value()).append("=").append(string).append("\u001F");
                        } else if ("CARDTYPE".equals(annotation.value())) {
                            cardType.append(annotation.value()).append("=").append(string).append("\u001F");
                        } else if ("ORIGTRANSTYPE".equals(annotation.value())) {
                            int tendType = HexUtil.parseIntSafe(string);
                            String tendString = POSLinkCommon.getPayType(tendType);
                            extDataString.append(annotation.value()).append("=").append(tendString).append("\u001F");
                        } else {
                            extDataString.append(annotation.value()).append("=").append(string).append("\u001F");
                        }
                    }
                }
                field.setAccessible(access);
            } catch (IllegalAccessException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }
        return extDataString.append(token.toString()).append(cardType.toString()).toString();
    }

    private static String extraChargeFields(List<PaymentRequest.AutoRentalInfo.ExtraChargeItem> extraChargeItems) {
        if (extraChargeItems == null || extraChargeItems.isEmpty()) {
            return "";
        }
        String extraChargeValue = "";
        for (PaymentRequest.AutoRentalInfo.ExtraChargeItem item : extraChargeItems) {
            String value = "";
            value += item.ItemType;
            value += ",";
            value += item.ExtraChargeAmount;
            if (extraChargeItems.indexOf(item) != extraChargeItems.size() - 1) {
                value += "|";
            }
            extraChargeValue += value;
        }
        return extraChargeValue;
    }

    private static String trimTrailingSeparators(String string) {
        int i = 0;
        while (i < string.length() && string.charAt(string.length() - 1 - i) == '\u001F') {
            i++;
        }
        return string.substring(0, string.length() - i);
    }

    private static String ebtCode(PaymentRequest paymentRequest) {
        String ebtCode = "";

        int tenderType = paymentRequest.TenderType;
        if (tenderType == 5) {
            ebtCode = "C";
        } else if (tenderType == 4) {
            ebtCode = "F";
            String val = null;
            val = POSLinkCommon.readFromExt(paymentRequest.ExtData, "EBTFoodStampVoucher");
            if (val.compareTo("T") == 0) {
                ebtCode = "V";
            }
        } else if (tenderType == 9) {
            ebtCode = "";
            String val = null;

            val = POSLinkCommon.readFromExt(paymentRequest.ExtData, "EBTType");
            if ("".equals(val)) {
                val = POSLinkCommon.readFromExt(paymentRequest.ExtData, "EBTFoodStampVoucher");

                if (val.compareTo("T") == 0) {
                    ebtCode = "V";
                }
            } else {
                ebtCode = val;
            }
        }
        return ebtCode;
    }
}
