/*
 * Carries the options for one receipt render: render mode, receipt type, force-print flag, order
 * items, print index bookkeeping, and an optional printer whose settings supply font size, item
 * grouping and compact modifiers. Constructors replace null arguments with DISPLAY and
 * MERCHANT_COPY. Receipt designer rows are loaded once from the database into a static cache
 * shared by all instances; field visibility and barcode state are read from that cache until
 * resetCache clears it.
 */
package com.velmeren.Devices;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

public class ReceiptSettings {

    /**
     * Only MERCHANT_COPY and CREDIT_CARD_SLIP require a signature line.
     */
    public enum ReceiptType {
        MERCHANT_COPY,
        CUSTOMER_COPY,
        PREVIEW_COPY,
        CREDIT_CARD_SLIP,
        GIFT_COPY,
        STARTER_COPY,
        START_SERVICE_SLIP,
        GIFT_CARD_SLIP;

        public boolean isSignatureLineRequired() {
            return this == MERCHANT_COPY || this == CREDIT_CARD_SLIP;
        }

        /**
         * Returns a localized label. CUSTOMER_COPY is prefixed with the retain-records text and a
         * blank line, and CREDIT_CARD_SLIP has no case in the switch but is then given the
         * merchant copy label, so both print the same heading.
         */
        public String toString() {
            String typeName = "";

            switch (this) {
                case MERCHANT_COPY:
                    typeName = LocalizationManager.getString(R.string.merchant_copy);
                    break;
                case CUSTOMER_COPY:
                    typeName = LocalizationManager.getString(R.string.customer_copy);
                    break;
                case PREVIEW_COPY:
                    typeName = LocalizationManager.getString(R.string.preview_copy);
                    break;
                case GIFT_COPY:
                    typeName = LocalizationManager.getString(R.string.gift_copy);
                    break;
                case STARTER_COPY:
                    typeName = LocalizationManager.getString(R.string.starter_copy);
                    break;
                case START_SERVICE_SLIP:
                    typeName = LocalizationManager.getString(R.string.walk_in_report_services);
                    break;
                case GIFT_CARD_SLIP:
                    typeName = LocalizationManager.getString(R.string.gift_card_activation_slip);
                    break;
            }

            if (this == CUSTOMER_COPY) {
                typeName = String.format("%s\n\n%s", LocalizationManager.getString(R.string.please_retain_records), typeName);
            }

            if (this == CREDIT_CARD_SLIP) {
                typeName = LocalizationManager.getString(R.string.merchant_copy);
            }

            return typeName;
        }

        /**
         * type must not be null, because equals is called on it.
         */
        public static boolean isGiftReceipt(ReceiptType type) {
            return type.equals(GIFT_COPY) || type.equals(GIFT_CARD_SLIP);
        }
    }

    /**
     * RECEIPT_PRINT, KITCHEN_PRINT and CHECK_PRINT are print modes, and the other four constants
     * are display modes, so each constant belongs to exactly one group.
     */
    public enum RenderMode {
        DISPLAY,
        RECEIPT_DISPLAY,
        RECEIPT_PREVIEW,
        RECEIPT_PRINT,
        KITCHEN_PRINT,
        CHECK_PRINT,
        CHECK_PREVIEW;

        public static boolean isPrintMode(RenderMode mode) {
            return mode.equals(RECEIPT_PRINT) || mode.equals(KITCHEN_PRINT) || mode.equals(CHECK_PRINT);
        }

        public static boolean isDisplayMode(RenderMode mode) {
            return mode.equals(DISPLAY) || mode.equals(RECEIPT_DISPLAY)
                    || mode.equals(RECEIPT_PREVIEW) || mode.equals(CHECK_PREVIEW);
        }

        /**
         * True only for DISPLAY; the receipt and check previews count as display modes but not as
         * pure display.
         */
        public static boolean isPureDisplayMode(RenderMode mode) {
            return mode.equals(DISPLAY);
        }

    }

    public RenderMode getRenderMode() {
        return mRenderMode;
    }

    public ReceiptType getReceiptType() {
        return mReceiptType;
    }

    /**
     * Defaults that the no-argument constructor keeps and the other constructors fall back to on
     * null.
     */
    private RenderMode mRenderMode = RenderMode.DISPLAY;
    private ReceiptType mReceiptType = ReceiptType.MERCHANT_COPY;
    private boolean mIsForcePrint = false;
    private List<DBOrderItem> mOrderItems;
    private int mPrintIndex;
    private int mPrintableItemsCount;
    private int mPrintIndexOffset;
    /**
     * Optional; while it is null, getFontSize gives 0, item grouping reports enabled and compact
     * modifiers report disabled.
     */
    private Printer mPrinter;

    public ReceiptSettings() {

    }

    public ReceiptSettings(RenderMode renderMode) {
        if (renderMode == null)
            renderMode = RenderMode.DISPLAY;
        mRenderMode = renderMode;
    }

    public ReceiptSettings(RenderMode renderMode, ReceiptType type) {
        if (renderMode == null)
            renderMode = RenderMode.DISPLAY;
        mRenderMode = renderMode;

        if (type == null)
            type = ReceiptType.MERCHANT_COPY;
        mReceiptType = type;
    }

    public ReceiptSettings(RenderMode renderMode, List<DBOrderItem> orderItems) {
        if (renderMode == null)
            renderMode = RenderMode.DISPLAY;
        mRenderMode = renderMode;
        // Stores the caller's list reference; getGiftCardCode reads its first element.
        mOrderItems = orderItems;
    }

    public static ReceiptSettings kitchenPrintSettings() {
        // The receipt type stays at the MERCHANT_COPY default.
        return new ReceiptSettings(RenderMode.KITCHEN_PRINT);
    }

    public boolean isForcePrint() {
        return mIsForcePrint;
    }

    public void setForcePrint(boolean mIsSinglePrint) {
        this.mIsForcePrint = mIsSinglePrint;
    }

    public List<DBOrderItem> getOrderItems() {
        return mOrderItems;
    }

    public void setOrderItems(List<DBOrderItem> mOrderItems) {
        this.mOrderItems = mOrderItems;
    }

    public int getPrintIndex() {
        return mPrintIndex;
    }

    public void setPrintIndex(final int index) {
        mPrintIndex = index;
    }

    public int getPrintableItemsCount() {
        return mPrintableItemsCount;
    }

    public void setPrintableItemsCount(int mPrintableItemsCount) {
        this.mPrintableItemsCount = mPrintableItemsCount;
    }

    public int getPrintIndexOffset() {
        return mPrintIndexOffset;
    }

    public void setPrintIndexOffset(int mPrintIndexOffset) {
        this.mPrintIndexOffset = mPrintIndexOffset;
    }

    public int getFontSize() {
        return mPrinter != null ? mPrinter.getLabelFontSize() : 0;
    }

    public boolean isItemGroupingEnabled() {
        return (mPrinter == null || mPrinter.isItemGroupingEnabled());
    }

    public Printer getPrinter() {
        return mPrinter;
    }

    public boolean isCompactModifiersModeEnabled() {
        return mPrinter != null && mPrinter.isCompactModifiersModeEnabled();
    }

    public void setPrinter(Printer printer) {
        this.mPrinter = printer;
    }

    /**
     * Static and lazily filled, so every instance sees the same rows; an empty query result is
     * cached too and not queried again.
     */
    private static List<DBReceiptDesignerSettings> sReceiptDesignerSettings;

    public static List<DBReceiptDesignerSettings> getReceiptDesignerSettings() {
        if (sReceiptDesignerSettings == null) {
            sReceiptDesignerSettings = new Select()
                    .from(DBReceiptDesignerSettings.class)
                    .where("isDeleted = 0")
                    .execute();
        }
        return sReceiptDesignerSettings;
    }

    /**
     * The next getReceiptDesignerSettings call queries the database again.
     */
    public static void resetCache() {
        sReceiptDesignerSettings = null;
    }

    /**
     * Searches the cached rows for the first one whose field type matches fieldType, through
     * ListHelper.firstOrDefault.
     */
    public DBReceiptDesignerSettings getReceiptFieldSettings(final DBReceiptDesignerSettings.ReceiptFieldType fieldType) {
        return ListHelper.firstOrDefault(getReceiptDesignerSettings(), new ListHelper.ItemDelegate<DBReceiptDesignerSettings, Boolean>() {
            @Override
            public Boolean getItem(DBReceiptDesignerSettings item) {
                return item.getFieldType() == fieldType;
            }
        });
    }

    /**
     * OrderBarcode is hidden unless a row exists with a nonzero state. Any other field is visible
     * when it has no row, and otherwise only when its state type is Visibility and its state is
     * nonzero, so a row of another state type hides the field.
     */
    public boolean isReceiptFieldVisible(final DBReceiptDesignerSettings.ReceiptFieldType fieldType) {
        DBReceiptDesignerSettings fieldSettings = getReceiptFieldSettings(fieldType);

        if (fieldType == DBReceiptDesignerSettings.ReceiptFieldType.OrderBarcode) {
            return fieldSettings != null && fieldSettings.state != 0;
        }
        else {
            return fieldSettings == null || (fieldSettings.getStateType() == DBReceiptDesignerSettings.StateType.Visibility && fieldSettings.state != 0);
        }
    }

    /**
     * Falls back to BarcodeState.None when there is no OrderBarcode row or its state type is not
     * ReceiptBarcodeType.
     */
    public DBReceiptDesignerSettings.BarcodeState getBarcodeState() {
        DBReceiptDesignerSettings fieldSettings = getReceiptFieldSettings(DBReceiptDesignerSettings.ReceiptFieldType.OrderBarcode);

        if (fieldSettings != null && fieldSettings.getStateType() == DBReceiptDesignerSettings.StateType.ReceiptBarcodeType) {
            return fieldSettings.getBarcodeState();
        }

        return DBReceiptDesignerSettings.BarcodeState.None;
    }

    @Override
    public String toString() {
        String outputString = "";
        outputString += String.format("\nRender mode: %s", mRenderMode.name());
        outputString += String.format("\nType: %s", mReceiptType.name());
        outputString += String.format("\nPrint index: %s", String.valueOf(mPrintIndex));
        outputString += String.format("\nOrder items: %s", mOrderItems != null ? mOrderItems.toString() : "None" );
        return outputString;
    }

    /**
     * Only the first order item is consulted; an empty or null list, or an item without a gift
     * card, gives null.
     */
    public String getGiftCardCode() {
        if (mOrderItems == null || mOrderItems.isEmpty()) {
            return null;
        }

        DBOrderItem orderItem = mOrderItems.get(0);
        DBGiftCard giftCard = orderItem.getGiftCard();

        if (giftCard != null) {
            return giftCard.giftCardCode;
        }

        return null;
    }
}
