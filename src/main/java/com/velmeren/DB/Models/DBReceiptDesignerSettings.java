/*
 * Maps the integer codes stored for one receipt-designer row onto enums: fieldType to a
 * ReceiptFieldType by position, stateType to a StateType, and state to a BarcodeState. A
 * BarcodeState carries the ZXing format and the pixel size to draw. Out-of-range codes never
 * throw: an unknown field gives null, an unknown state type gives Visibility, and an out-of-range
 * state gives None.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.zxing.BarcodeFormat;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * How one field of the printed receipt is shown, as set in the back office's receipt designer:
 * fieldType names the field, stateType says what state holds (visibility, or the barcode kind).
 */
@Table(name = "DBReceiptDesignerSettings", id = "_id")
public class DBReceiptDesignerSettings extends SyncableEntity {

    public enum ReceiptFieldType {
        CompanyLogo, CompanyName, CompanyAddress, CompanyPhone, CompanyEmail,
        OrderNumber, OrderDate, OrderBarcode, OrderNotes,
        CustomerName, CustomerAddress, CustomerPhone, CustomerEmail,
        ItemName, ItemSku, ItemAttribute, ItemDiscount, ItemTax, ItemNotes, ItemSerialNumber,
        ItemSalesPerson, ItemSalesPersonView, ItemShippingOption,
        ItemGiftCardCode, ItemGiftCardName, ItemGiftCardEmail,
        ShippingInfo, FooterText;

        /** Field types are numbered from 1 in the order above. */
        public static ReceiptFieldType withId(Integer id) {
            // Example: id 1 gives CompanyLogo and id 8 gives OrderBarcode. 0, null, or anything
            // above the 28 constants gives null. Adding or reordering constants changes which
            // stored id means which field.
            return id != null && id >= 1 && id <= values().length ? values()[id - 1] : null;
        }
    }

    public enum StateType {
        Visibility,
        ReceiptBarcodeType;

        public static StateType withId(Integer id) {
            // Only 1 means the barcode type. Null and every other value, including 0, fall back to
            // Visibility.
            return id != null && id == 1 ? ReceiptBarcodeType : Visibility;
        }
    }

    public enum BarcodeState {
        /**
         * The ordinal is the stored state value (0 None, 1 Code128, 2 QrCode), so the order of
         * constants matters. None has no format and zero size.
         */
        None(null, 0, 0),
        Code128(BarcodeFormat.CODE_128, 250, 50),
        QrCode(BarcodeFormat.QR_CODE, 120, 120);

        private final BarcodeFormat mBarcodeFormat;
        private final int mWidth;
        private final int mHeight;

        BarcodeState(BarcodeFormat barcodeFormat, int width, int height) {
            mBarcodeFormat = barcodeFormat;
            mWidth = width;
            mHeight = height;
        }

        public BarcodeFormat getBarcodeFormat() {
            return mBarcodeFormat;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    @Column
    public Integer fieldType;

    @Column
    public Integer stateType;

    /**
     * For a row whose stateType is ReceiptBarcodeType, this holds a BarcodeState ordinal, read
     * through getBarcodeState.
     */
    @Column
    public int state;

    public ReceiptFieldType getFieldType() {
        return ReceiptFieldType.withId(fieldType);
    }

    public StateType getStateType() {
        return StateType.withId(stateType);
    }

    public BarcodeState getBarcodeState() {
        // Example: state 1 gives Code128, while -1 or 3 give None instead of an
        // ArrayIndexOutOfBoundsException.
        return state >= 0 && state < BarcodeState.values().length ? BarcodeState.values()[state] : BarcodeState.None;
    }
}
