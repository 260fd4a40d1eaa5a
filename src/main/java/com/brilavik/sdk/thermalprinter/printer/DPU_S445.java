package com.brilavik.sdk.thermalprinter.printer;

/**
  * DPU-S445プリンタ設定情報
  *
  *
  */
public class DPU_S445 extends MobilePrinter {
    // 画面式陸モードコマンド：RASTER BIT IMAGE ラスターBITイメージ印刷の最大幅(dot)
    private static final int PRINT_RASTER_BIT_IMAGE_MAX_WIDTH = 2400;
    // 画面式陸モードコマンド：RASTER BIT IMAGE ラスターBITイメージ印刷の最大高さ(dot)
    private static final int PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT = 2400;
    // 最大印字幅(dot)
    private static final int MAX_PRINT_SPAN = 832;
   // CPU IDに設定するCode Pageフォントの最小値
    private static final int CPU_ID_CODE_PAGE_FONTS = 7;
    /** コンストラクタ(シリアルUSB, パラレル用) */
    public DPU_S445(int portType, int baudrate, int word, int stop, int parity) {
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
    public DPU_S445(int portType, int baudrate, int word, int stop, int parity, int timeout, int retry) {
        // As in the other constructor and DPU_S245, word and stop are passed to the base in
        // the same order here.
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
