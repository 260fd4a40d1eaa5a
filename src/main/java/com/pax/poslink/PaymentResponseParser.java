/*
 * Maps one split payment answer onto PaymentResponse. Scalar fields come from positional groups
 * through sub, and the card type code becomes a name. The extended-data group is parsed once into
 * an ordered map, which feeds both the ExtData tag text and fillEntities; fillEntities copies
 * values into the nested entity objects by reflection. The batch, report, manage and custom form
 * parsers reuse the static helpers sub, extData and toXml.
 */
package com.pax.poslink;

import com.pax.poslink.internal.model.ExtDataName;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills a PaymentResponse from the fields (FS-separated) of a payment answer:
 * [0] command, [1] version, [2] result code, [3] result text,
 * [4] host: host code US host message US auth code US retrieval reference number,
 * [5] transaction type,
 * [6] amounts: approved US amount due US tip US cash back US merchant fee US tax US balance 1 US balance 2,
 * [7] account: account number US entry mode US expiry date US EBT type US voucher US new account US card type,
 * [8] trace: transaction number US ECR reference US timestamp,
 * [9] AVS: response code, [10] commercial, [11] moto/e-commerce,
 * [12] extended data: KEY=value US ..., kept as &lt;KEY&gt;value&lt;/KEY&gt; in ExtData and copied into
 * the response's entity fields that carry that ExtDataName.
 */
class PaymentResponseParser {

    int parse(int cmdCode, String[] fields, PaymentResponse response, int tenderType) {
        return parsePaymentResponse(cmdCode, fields, response, tenderType);
    }

    int parsePaymentResponse(int cmdCode, String[] fields, PaymentResponse response, int tenderType) {
        // Fewer than four fields returns -1 before any assignment.
        if (fields.length < 4) {
            return -1;
        }
        response.ResultCode = fields[2];
        response.ResultTxt = fields[3];
        // Rejoining the fields keeps their boundaries in one string.
        response.RawResponse = join(fields);

        response.HostCode = sub(fields, 4, 0);
        response.HostResponse = sub(fields, 4, 1);
        // Message repeats the host message, the same value as HostResponse.
        response.Message = sub(fields, 4, 1);
        response.AuthCode = sub(fields, 4, 2);
        response.RetrievalReferenceNumber = sub(fields, 4, 3);

        response.ApprovedAmount = sub(fields, 6, 0);
        response.TransactionRemainingAmount = sub(fields, 6, 1);
        response.ApprovedTipAmount = sub(fields, 6, 2);
        response.ApprovedCashBackAmount = sub(fields, 6, 3);
        response.ApprovedMerchantFee = sub(fields, 6, 4);
        response.ApprovedTaxAmount = sub(fields, 6, 5);
        response.RemainingBalance = sub(fields, 6, 6);
        response.ExtraBalance = sub(fields, 6, 7);

        response.BogusAccountNum = sub(fields, 7, 0);
        // Sub-field 6 of the account group is a number counted from 1; cardTypeName turns "02"
        // into "MASTERCARD".
        response.CardType = cardTypeName(sub(fields, 7, 6));

        response.RefNum = sub(fields, 8, 0);
        response.Timestamp = sub(fields, 8, 2);

        response.AvsResponse = sub(fields, 9, 0);

        // Without a group 12 the map is empty, so ExtData becomes an empty string and no entity
        // field changes.
        Map<String, String> ext = extData(fields.length > 12 ? fields[12] : "");
        response.ExtData = toXml(ext);
        fillEntities(ext, response.Restaurant, response.MultiMerchant, response.CardInfo, response.FleetCard,
                response.PaymentTransInfo, response.PaymentEmvTag);
        return 0;
    }

    private static String cardTypeName(String code) {
        try {
            // Numbers outside 1 to the table length, such as "0", and non-numbers, such as an
            // empty string, come back unchanged.
            int i = Integer.parseInt(code);
            if (i >= 1 && i <= POSLinkCommon.cardTypeNames.length) {
                return POSLinkCommon.cardTypeNames[i - 1];
            }
        } catch (NumberFormatException ignored) {
        }
        return code;
    }

    static String join(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(POSLinkCommon.FS);
            }
            sb.append(fields[i]);
        }
        return sb.toString();
    }

    /**
     * Sub-field (US-separated) index of field group, or "".
     */
    static String sub(String[] fields, int group, int index) {
        // A missing group gives an empty string, not an exception.
        if (group >= fields.length) {
            return "";
        }
        // The -1 limit keeps trailing empty sub-fields; for a group of "1000", US, "0", US, "200",
        // index 2 gives "200" and index 5 gives an empty string.
        String[] subs = fields[group].split(String.valueOf(POSLinkCommon.US), -1);
        return index < subs.length ? subs[index] : "";
    }

    static Map<String, String> extData(String group) {
        Map<String, String> map = new LinkedHashMap<>();
        // Items without '=', or with '=' as their first char such as "=5", are skipped; a repeated
        // key keeps its first position but takes the later value.
        for (String item : group.split(String.valueOf(POSLinkCommon.US))) {
            int eq = item.indexOf(POSLinkCommon.EQUAL);
            if (eq > 0) {
                map.put(item.substring(0, eq), item.substring(eq + 1));
            }
        }
        return map;
    }

    /**
     * Tags follow the map's insertion order, so ExtData keeps the items in the order the answer
     * gave them; keys and values are copied as they are.
     */
    static String toXml(Map<String, String> ext) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : ext.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(e.getValue())
                    .append("</").append(e.getKey()).append('>');
        }
        return sb.toString();
    }

    /**
     * Null entities are skipped. A field is set only when it is a String, carries ExtDataName and
     * its key is in the map, so every other field keeps its value.
     */
    static void fillEntities(Map<String, String> ext, Object... entities) {
        for (Object entity : entities) {
            if (entity == null) {
                continue;
            }
            // Walks up through the superclasses and stops before Object, so annotated fields
            // inherited from a base class are filled too.
            for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    ExtDataName name = field.getAnnotation(ExtDataName.class);
                    if (name != null && field.getType() == String.class && ext.containsKey(name.value())) {
                        try {
                            // setAccessible lets private fields be written; an
                            // IllegalAccessException leaves that field unchanged and the loop goes
                            // on.
                            field.setAccessible(true);
                            field.set(entity, ext.get(name.value()));
                        } catch (IllegalAccessException ignored) {
                        }
                    }
                }
            }
        }
    }
}
