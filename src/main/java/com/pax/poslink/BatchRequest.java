/*
 * Carries the fields of a batch request, with -1 or an empty string as the default before a value
 * is set, and converts type names to the integer codes those fields hold. The parse helpers either
 * compare trimmed names against lists in POSLinkCommon or delegate to it. pack returns this same
 * object without changing any field.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

public class BatchRequest extends BaseRequest<BatchRequest> {

    public int TransType = -1;
    public int EDCType = -1;
    public String Timestamp = "";
    public String SAFIndicator="";
    public int CardType=-1;
    public int PaymentType = -1;
    /**
     * The string fields default to empty rather than null, so they can be read or concatenated
     * before they are set.
     */
    public String RecordNum = "";
    public String RefNum = "";

    public String AuthCode = "";
    public String ECRRefNum = "";
    //multiple merchant
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public String ExtData = "";

    public int ParseCardType(String v) {
        return POSLinkCommon.parseCardType(v);
    }

    /**
     * Returns the zero-based position of v in POSLinkCommon.edcTypeNames, trimming both sides, or -1 when
     * nothing matches. v must not be null.
     */
    public int ParseEDCType(String v) {
        for (int i = 0; i < POSLinkCommon.edcTypeNames.length; i++) {
            if (v.trim().compareTo("".concat(POSLinkCommon.edcTypeNames[i]).trim()) == 0){
                return i;
            }
        }
        return -1;
    }

    public int ParsePaymentType(String v) {
        return POSLinkCommon.parsePaymentTransType(v, POSLinkCommon.transNames);
    }

    public int ParseTransType(String v) {
        // A name matching the first entry gives 1, so this method never returns 0, and -1 means no
        // entry matched.
        for (int i = 0; i < POSLinkCommon.batchTransTypeNames.length; i++) {
            // result is the one-based position in the list
            if (v.trim().compareTo("".concat(POSLinkCommon.batchTransTypeNames[i]).trim()) == 0)
                return i + 1;
        }
        return -1;
    }

    @Override
    protected BatchRequest pack() {
        return this;
    }
}
