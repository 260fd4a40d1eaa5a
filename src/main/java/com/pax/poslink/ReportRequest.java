package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

/**
 * 报表请求
 *
 */
public class ReportRequest extends BaseRequest<ReportRequest> {
    /**
     * 原交易类型
     */
    public int TransType = -1;
    /**
     * 等同于原交易的EDCType
     */
    public int EDCType = -1;
    /**
     * 原交易的CardType
     */
    public int CardType = -1;
    /**
     * 原交易PaymentMedia
     */
    public int PaymentType = -1;

    /**
     * 原交易流水号
     */
    public String RecordNum = "";

    /**
     * 原交易参考号
     */
    public String RefNum = "";
    /**
     * 原交易授权码
     */
    public String AuthCode = "";

    /**
     * 原交易ECRRefNum
     */
    public String ECRRefNum = "";

    /**
     * SAF标识
     */
    public String SAFIndicator = "";

    /**
     * 扩展数据
     */
    public String ExtData = "";

    /**
     * 最后一笔交易
     */
    public String LastTransaction = "";

    /**
     * 一卡多商户结构体
     */
    public MultiMerchant MultiMerchant = new MultiMerchant();

    /**
     * ECRTransID
     */
    public String ECRTransID = "";

    /**
     * 原交易HRefNum
     */
    public String HRefNum = "";

    /**
     * 交易结果类型
     */
    public String TransactionResultType = "";


    public int ParseCardType(String cardstr) {
        return POSLinkCommon.parseCardType(cardstr);
    }

    /**
     * Unlike ParseTransType, this returns the 0-based index of the first match in POSLinkCommon.edcTypeNames,
     * or -1 when nothing matches. Both sides are trimmed before comparing, and a null edcstr
     * throws.
     */
    public int ParseEDCType(String edcstr) {
        int i = 0;
        for (i = 0; i < POSLinkCommon.edcTypeNames.length; i++) {
            if ((edcstr.trim().compareTo(POSLinkCommon.edcTypeNames[i].trim()) == 0)) {
                return i;
            }
        }
        return -1;
    }

    public int ParsePaymentType(String mediastr) {
        return POSLinkCommon.parsePaymentTransType(mediastr,POSLinkCommon.transNames);
    }

    /**
     * Returns the 1-based position of the first match in POSLinkCommon.reportTransTypeNames, so a match at index 0
     * gives 1; returns -1 when nothing matches.
     */
    public int ParseTransType(String transtypestr) {
        int i = 0;
        for (i = 0; i < POSLinkCommon.reportTransTypeNames.length; i++) {
            if ((transtypestr.trim().compareTo(POSLinkCommon.reportTransTypeNames[i].trim()) == 0)) {
                i++;
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the same object unchanged.
     */
    @Override
    protected ReportRequest pack() {
        return this;
    }
}
