/*
 * Holds every input of one payment transaction as public, mutable fields that default to empty
 * strings, or to -1 for the two int codes, with optional data grouped into nested static classes.
 * The caller fills the fields, and pack() hands this same object to the BaseRequest machinery
 * unchanged. Commercial-card data can flatten itself into delimited text in three levels: tax
 * detail values are joined by commas, several tax details by "|", and line item values by
 * FieldSeparator. ParseTenderType and ParseTransType turn text names into the int codes that
 * TenderType and TransType expect.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.internal.model.ExtDataName;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself as BaseRequest's type parameter, so pack() can return the concrete PaymentRequest.
 */
public class PaymentRequest extends BaseRequest<PaymentRequest>{
    /**
     * -1 marks an unset code. It is also what ParseTenderType returns when no name matches, so an
     * unknown name and an untouched field look the same.
     */
    public int TenderType = -1;
    public int TransType = -1;
    /**
     * Amounts here and in every nested group are plain strings, and this class does no numeric
     * parsing or range check on them, so formatting is up to the caller.
     */
    public String Amount = "";
    public String CashBackAmt = "";
    public String ClerkID = "";
    public String Zip = "";
    public String TipAmt = "";
    public String TaxAmt = "";
    public String Street = "";
    public String Street2 = "";
    public String SurchargeAmt = "";

    @Deprecated
    public String ServerID = "";
    @Deprecated
    public String AutoSubmit = "";
    @Deprecated
    public String PONum = "";
    public String OrigRefNum = "";
    @Deprecated
    public String Misc3Amt = "";
    @Deprecated
    public String Misc2Amt = "";
    @Deprecated
    public String Misc1Amt = "";
    @Deprecated
    public String MerchantKey = "";
    public String InvNum = "";
    public String ECRRefNum = "";
    public String ECRTransID = "";
    public String OrigECRRefNum = "";
    public String AuthCode = "";
    public String ExtData = "";
    public String FuelAmt = "";
    /**
     * The only String field in this file whose default is not empty.
     */
    public String ContinuousScreen = "0";
    public String ServiceFee = "";
    public String GiftCardType = "";
    /**
     * Each nested group starts as a fresh empty instance, so a caller can set, for example,
     * CommercialCard.PONumber without first creating the group.
     */
    public CommercialCard CommercialCard = new CommercialCard();
    public Restaurant Restaurant = new Restaurant();
    public HostGateWay HostGateWay = new HostGateWay();
    public TransactionBehavior TransactionBehavior = new TransactionBehavior();
    public Original Original = new Original();
    public FleetCard FleetCard = new FleetCard();
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public LodgingInfo LodgingInfo = new LodgingInfo();
    public AutoRentalInfo AutoRentalInfo = new AutoRentalInfo();
    public String CVVBypassReason = "";
    public String GiftTenderType = "";
    public String OrigTraceNum = "";
    public HostCredentialInformation HostCredentialInformation = new HostCredentialInformation();
    public String PayloadData = "";

    public static class HostCredentialInformation {
        public String MID = "";
        public String ServiceUser = "";
        public String ServicePassword = "";
    }

    public static class AutoRentalInfo {
        public String AgreementNumber = "";
        public String DailyRate = "";
        public String RentalDuration = "";
        public String InsuranceAmount = "";
        public String AllocatedMiles = "";
        public String MileRate = "";
        public String Name = "";
        public String DriverLicenseNumber = "";
        public String RentalProgramType = "";
        public String PickupLocationName = "";
        public String PickupCity = "";
        public String PickupState = "";
        public String PickupCountryCode = "";
        public String PickupDatetime = "";
        public String ReturnLocation = "";
        public String ReturnCity = "";
        public String ReturnState = "";
        public String ReturnCountryCode = "";
        public String ReturnDatetime = "";
        public String TotalMiles = "";
        public String CustomerTaxID = "";
        public String VehicleClassID = "";
        /**
         * Starts as an empty, mutable list; items are added to it directly.
         */
        public List<ExtraChargeItem> ExtraChargeItems = new ArrayList<>();
        public String ExtraChargesAmount = "";

        public static class ExtraChargeItem {
            public String ItemType = "";
            public String ExtraChargeAmount = "";
        }
    }

    public static class LodgingInfo {
        public String RoomNumber = "";
        public String FolioNumber = "";
        public List<RoomRates> RoomRates = new ArrayList<>();
        public String ChargeType = "";
        public String NoShowFlag = "";
        public String CheckInDate = "";
        public String CheckOutDate = "";
        public String SpecialProgramCode = "";
        public String DepartureAdjustedAmount = "";
        public List<LodgingItem> LodgingItems = new ArrayList<>();

        public static class LodgingItem {
            public String ItemType = "";
            public String ItemAmount = "";
            public String ItemCode = "";
        }

        public static class RoomRates {
            public String StayDuration = "";
            public String RoomRateAmount = "";
            public String RoomRateTax = "";
        }
    }

    /**
     * Tag names add an "ORIG" prefix that the field names lack, e.g. Pan is tagged "ORIGPAN", so
     * search by tag when tracing a value.
     */
    public static class Original {
        @ExtDataName("ORIGTRANSDATE")
        public String TransDate = "";
        @ExtDataName("ORIGPAN")
        public String Pan = "";
        @ExtDataName("ORIGEXPIRYDATE")
        public String ExpiryDate = "";
        @ExtDataName("ORIGTRANSTIME")
        public String TransTime = "";
        @ExtDataName("ORIGSETTLEMENTDATE")
        public String SettlementDate = "";
        @ExtDataName("ORIGTRANSTYPE")
        public String TransType = "";
        @ExtDataName("ORIGAMOUNT")
        public String Amount = "";
        @ExtDataName("ORIGBATCHNUM")
        public String BatchNumber = "";
        @ExtDataName("ORIGTRANSID")
        @Deprecated
        public String TransId = "";
        public String PaymentService2000 = "";
        public String AuthorizationResponse = "";
        public String TransactionIdentifier = "";
    }


    /**
     * Both the card and each of its line items own a TaxDetail list, which is why
     * LineItemDetail.serialize nests a joined tax list inside its own record.
     */
    public static class CommercialCard {
        public String PONumber = "";
        public String CustomerCode = "";
        public String TaxExempt = "";
        public String TaxExemptID = "";
        public String MerchantTaxID = "";
        public String DestinationZipCode = "";
        public String ProductDescription = "";
        public String ShipFromZipCode = "";
        public String DestinationCountryCode = "";
        public List<TaxDetail> TaxDetails = new ArrayList<>();
        public String SummaryCommodityCode = "";
        public String DiscountAmount = "";
        public String FreightAmount = "";
        public String DutyAmount = "";
        public String OrderDate = "";
        public List<LineItemDetail> LineItemDetails = new ArrayList<>();
        public String ShippingCompany = "";
        public String ShippingTrackingNumber = "";
        public String AdditionalFees = "";

        public static class LineItemDetail {
            public String ItemSequenceNumber = "";
            public String ProductCode = "";
            public String ItemCommodityCode = "";
            public String ItemDescription = "";
            public String ItemQuantity = "";
            public String ItemMeasurementUnit = "";
            public String ItemUnitPrice = "";
            public String ItemDiscountAmount = "";
            public String ItemDiscountRate = "";
            public List<TaxDetail> TaxDetails = new ArrayList<>();
            public String LineItemTotal = "";

            /**
             * Joins eleven values in fixed order with FieldSeparator between them: ten separators,
             * none trailing, and empty values kept as empty slots. For example, ItemSequenceNumber
             * "1" and LineItemTotal "9.99" with everything else empty gives "1", ten separators,
             * then "9.99".
             */
            String serialize() {
                String lineItemDetailStr = "";

                lineItemDetailStr += this.ItemSequenceNumber;
                lineItemDetailStr += FieldSeparator;

                lineItemDetailStr += this.ProductCode;
                lineItemDetailStr += FieldSeparator;

                lineItemDetailStr += this.ItemCommodityCode;
                lineItemDetailStr += FieldSeparator;

                lineItemDetailStr += this.ItemDescription;
                lineItemDetailStr += FieldSeparator;

                lineItemDetailStr += this.ItemQuantity;
                lineItemDetailStr += FieldSeparator;

                lineItemDetailStr += this.ItemMeasurementUnit;
                lineItemDetailStr += FieldSeparator;

                lineItemDetailStr += this.ItemUnitPrice;
                lineItemDetailStr += FieldSeparator;

                lineItemDetailStr += this.ItemDiscountAmount;
                lineItemDetailStr += FieldSeparator;

                lineItemDetailStr += this.ItemDiscountRate;
                lineItemDetailStr += FieldSeparator;

                // An item with no tax details gets an empty tenth slot, so the record still has
                // eleven positions.
                lineItemDetailStr += joinTaxDetails(this.TaxDetails);
                lineItemDetailStr += FieldSeparator;

                lineItemDetailStr += this.LineItemTotal;

                return lineItemDetailStr;
            }
        }


        public static class TaxDetail {
            public String TaxType = "";
            public String TaxAmount = "";
            public String TaxRate = "";
            public String MerChantTaxID = "";
            public String CustomerTaxID = "";
            public String VATInvoiceNumber = "";
            public String AlternateTaxID = "";

            /**
             * Joins seven values with commas: six commas, with empty values kept. TaxType "1" and
             * TaxAmount "0.50" with the rest empty gives "1,0.50,,,,,".
             * PaymentResponse.TaxDetail.unpack reads exactly this layout, and a value that itself
             * holds a comma adds an eighth part, which makes unpack return null.
             */
            String serialize() {
                String taxDetailsStr = "";
                taxDetailsStr += this.TaxType;
                taxDetailsStr += ",";

                taxDetailsStr += this.TaxAmount;
                taxDetailsStr += ",";

                taxDetailsStr += this.TaxRate;
                taxDetailsStr += ",";

                taxDetailsStr += this.MerChantTaxID;
                taxDetailsStr += ",";

                taxDetailsStr += this.CustomerTaxID;
                taxDetailsStr += ",";

                taxDetailsStr += this.VATInvoiceNumber;
                taxDetailsStr += ",";

                taxDetailsStr += this.AlternateTaxID;

                return taxDetailsStr;
            }
        }

        /**
         * Puts "|" only between serialized details: two details give "A|B", one gives "A", and an
         * empty list gives "". A null list throws on size(). One detail with every value blank
         * gives ",,,,,,", so it stays distinct from an empty list.
         */
        private static String joinTaxDetails(List<TaxDetail> taxDetails) {
            String result = "";
            // The loop alone would also yield "" for an empty list; this return just makes that
            // case explicit.
            if (taxDetails.size() < 1) {
                return result;
            }
            for (int i = 0; i < taxDetails.size(); ++i) {
                result += taxDetails.get(i).serialize();
                if (i != taxDetails.size() - 1) result += "|";
            }
            return result;
        }
    }

    /**
     * Tag names do not always follow field names, e.g. StationId is tagged "STATIONNO" and
     * TokenRequestFlag is tagged "TOKENREQUEST".
     */
    public static class HostGateWay {
        @ExtDataName("HREF")
        public String HRef = "";
        @ExtDataName("GATEWAYID")
        public String GatewayId = "";
        @ExtDataName("TOKENREQUEST")
        public String TokenRequestFlag = "";
        @ExtDataName("TOKEN")
        public String Token = "";
        @ExtDataName("CARDTYPE")
        public String CardType = "";
        @ExtDataName("PASSTHRUDATA")
        public String PassThruData = "";
        @ExtDataName("RETURNREASON")
        public String ReturnReason = "";
        @ExtDataName("STATIONNO")
        public String StationId = "";
        @ExtDataName("GLOBALUID")
        public String GlobalUid = "";
        @ExtDataName("CUSTOMIZEDATA1")
        public String CustomizeData1 = "";
        @ExtDataName("CUSTOMIZEDATA2")
        public String CustomizeData2 = "";
        @ExtDataName("CUSTOMIZEDATA3")
        public String CustomizeData3 = "";
        @ExtDataName("EWICDISCOUNTAMOUNT")
        public String EwicDiscountAmount = "";
        @ExtDataName("TOKENSERIALNUMBER")
        public String TokenSerialNum = "";
    }

    public static class TransactionBehavior {
        @ExtDataName("SIGN")
        public String SignatureCaptureFlag = "";
        @ExtDataName("TIPREQ")
        public String TipRequestFlag = "";
        @ExtDataName("SIGNUPLOAD")
        public String SignatureUploadFlag = "";
        @ExtDataName("REPORTSTATUS")
        public String StatusReportFlag = "";
        @ExtDataName("CARDTYPEBITMAP")
        public String AcceptedCardType = "";
        @ExtDataName("DISPROGPROMPTS")
        public String ProgramPromptsFlag = "";
        @ExtDataName("GETSIGN")
        public String SignatureAcquireFlag = "";
        @ExtDataName("ENTRYMODEBITMAP")
        public String EntryMode = "";
        @ExtDataName("RECEIPTPRINT")
        public String ReceiptPrintFlag = "";
        @ExtDataName("CPMODE")
        public String CardPresentMode = "";
        @ExtDataName("DEBITNETWORK")
        public String DebitNetwork = "";
        @ExtDataName("USERLANGUAGE")
        public String UserLanguage = "";
        @ExtDataName("ADDLRSPDATAREQUEST")
        public String AddlRspDataFlag = "";
        @ExtDataName("FORCECC")
        public String ForceCC = "";
        @ExtDataName("FORCEFSA")
        public String ForceFsa = "";
        @ExtDataName("ACCESSIBILITYPINPAD")
        public String AccessibilityPinPad = "";
        public String ForceDuplicate = "";
        @ExtDataName("DISTRANSPROMPTS")
        public String DistransPrompts = "";
        @ExtDataName("COFINDICATOR")
        public String CoFIndicator = "";
        @ExtDataName("COFINITIATOR")
        public String CoFInitiator = "";
        @ExtDataName("GIFTCARDINDICATOR")
        public String GiftCardIndicator = "";
    }

    /**
     * A single non-printing control character, used in this file only by LineItemDetail.serialize.
     * It differs from the "," and "|" used for tax details, so the three nesting levels use
     * distinct delimiters.
     */
    static private final String FieldSeparator = "\u001E";

    /**
     * Returns the index of the first entry in POSLinkCommon.tenderTypeNames that equals the input once both are
     * trimmed, or -1 if none match. A null input throws on trim().
     */
    public int ParseTenderType(String tenderType) {
        for (int i = 0; i < POSLinkCommon.tenderTypeNames.length; i++) {
            if (tenderType.trim().compareTo(POSLinkCommon.tenderTypeNames[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Leaves matching to POSLinkCommon.parsePaymentTransType against the transNames table, so the
     * trimming and comparison rules of ParseTenderType above do not necessarily apply here.
     */
    public int ParseTransType(String transType) {
        return POSLinkCommon.parsePaymentTransType(transType, POSLinkCommon.transNames);
    }

    @Override
    protected PaymentRequest pack() {
        return this;
    }
}
