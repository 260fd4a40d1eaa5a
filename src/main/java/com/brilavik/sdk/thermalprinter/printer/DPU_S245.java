package com.brilavik.sdk.thermalprinter.printer;

/**
  * DPU-S245プリンタ設定情報
  *
  *
  */
public class DPU_S245 extends MobilePrinter {
    // 画面式陸モードコマンド：RASTER BIT IMAGE ラスターBITイメージ印刷の最大幅(dot)
    private static final int PRINT_RASTER_BIT_IMAGE_MAX_WIDTH = 2400;
    // 画面式陸モードコマンド：RASTER BIT IMAGE ラスターBITイメージ印刷の最大高さ(dot)
    private static final int PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT = 2400;
    // 最大印字幅(dot)
    private static final int MAX_PRINT_SPAN = 384;
   // CPU IDに設定するCode Pageフォントの最小値
    private static final int CPU_ID_CODE_PAGE_FONTS = 9;
    /** コンストラクタ(シリアルUSB, パラレル用) */
    public DPU_S245(int portType, int baudrate, int word, int stop, int parity) {
        // Both constructors apply the same model limits after the base class is built, so these
        // override any defaults the base sets.
        super(portType, baudrate, word, stop, parity);

        // RASTER BIT IMAGE ラスターBITイメージ印刷の最大幅を設定
        setRasterBitImageMaxWidth(PRINT_RASTER_BIT_IMAGE_MAX_WIDTH);
        // RASTER BIT IMAGE ラスターBITイメージ印刷の最大高さを設定
        setRasterBitImageMaxHeight(PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT);
        // 最大印字幅を設定
        setMaxPrintSpan(MAX_PRINT_SPAN);
        // CPU IDに設定するCode Pageフォントの最小値を設定
        setMinimumCodePageCpuId(CPU_ID_CODE_PAGE_FONTS);
    }
    /** コンストラクタ(Bluetooth用) */
    public DPU_S245(int portType, int baudrate, int word, int stop, int parity, int timeout, int retry) {
        super(portType, baudrate, word, stop, parity, timeout, retry);

        // RASTER BIT IMAGE ラスターBITイメージ印刷の最大幅を設定
        setRasterBitImageMaxWidth(PRINT_RASTER_BIT_IMAGE_MAX_WIDTH);
        // RASTER BIT IMAGE ラスターBITイメージ印刷の最大高さを設定
        setRasterBitImageMaxHeight(PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT);
        // 最大印字幅を設定
        setMaxPrintSpan(MAX_PRINT_SPAN);
        // CPU IDに設定するCode Pageフォントの最小値を設定
        setMinimumCodePageCpuId(CPU_ID_CODE_PAGE_FONTS);
    }
}
