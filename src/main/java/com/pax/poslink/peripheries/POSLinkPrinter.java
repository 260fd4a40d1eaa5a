/*
 * Drives the terminal's built-in printer through a PrintManager object that each call obtains
 * reflectively from the class loader NeptuneBase.loadDex returns. When no built-in printer is
 * detected and a CommSetting is given, it instead sends the raw print string as a PosLink PRINTER
 * manage request. Text jobs are rendered to a bitmap by PrintDataConverter, at a width taken from
 * printWidth or a per-model table. They then follow the same printBitmap sequence as bitmap jobs:
 * init, grey level, optional cut preset, load, start, status check. Every job holds the static
 * printLock and waits on a latch until its listener fires, so jobs never overlap, whether they run
 * on printExecutor or TaskExecutor. The singleton's greyLevel, printWidth and typeface are shared
 * state that every later job reads.
 */
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.poslink.POSLinkCreator;
import com.pax.poslink.print.PrintDataConverter;
import com.pax.poslink.print.PrintDataException;
import com.pax.poslink.device.TaskExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Printer interface: prints formatted text and bitmaps on the terminal's built-in printer,
 * or sends the print data through POSLink when a CommSetting is given and no built-in printer is available.
 */
public class POSLinkPrinter {
    /**
     * {@link POSLinkPrinter} printing grey level option. <br/>
     */
    public interface GreyLevel {
        /**
         * The default grey level. <br/>
         */
        int DEFAULT = 4;

        /**
         * The standard(disable two layers of thermal) printing grey level. <br/>
         */
        int STANDARD = 1;

        /**
         * HIGHER TWO LAYER THERMAL. <br/>
         */
        int HIGHER_TWO_LAYER_THERMAL = 4;

        /**
         * The two layer thermal printing grey level. <br/>
         */
        int TWO_LAYER_THERMAL = 3;

        /**
         * Set 500% grey level as the Highest grey level. <br/>
         */
        int HIGHEST_PERCENTAGE = 500;

        /**
         * Set 50% grey level as the lowest grey level. <br/>
         */
        int LOWEST_PERCENTAGE = 50;
    }

    /**
     * {@link POSLinkPrinter} printing cut settings. <br/>
     */
    public interface CutMode {
        /**
         * 全切，只有支持剪切的机型（E500、E800）适用.
         */
        int FULL_PAPER_CUT = 0;

        /**
         * 预留撕口，只有支持剪切的机型（E500、E800）适用.
         */
        int PARTIAL_PAPER_CUT = 1;

        /**
         * 不切，适用于不支持剪切的机型，如果使用此取值将默认不切纸.
         */
        int DO_NOT_CUT = -1;
    }

    /**
     * Print result Callback
     */
    public interface PrintListener {
        /**
         * Print success
         */
        void onSuccess();

        /**
         * Print failed
         *
         * @param result the error result of print
         */
        void onError(ProcessResult result);
    }

    /**
     * {@link POSLinkPrinter} printer status. <br/>
     */
    public interface PrinterStatus {
        /**
         * getStatus decodes these values from prnStatus. Values 0 to 9 here are also keys of
         * ERROR_CODE_MSG_MAP, and every value here is a key of STATU_CODE_MSG_MAP.
         */
        int SUCCESS = 0;
        int BUSY = 1;
        int OUT_OF_PAPER = 2;
        int PRINT_DATA_PACKET_ERROR = 3;
        int MALFUNCTIONS = 4;
        int OVER_HEATS = 8;
        int VOLTAGE_IS_TOO_LOW = 9;
        int UNFINISHED = 240;
        int CUT_JAM_ERROR = 250;
        int COVER_OPEN_ERROR = 251;
        int NOT_INSTALLED_FONT_LIBRARY = 252;
        int DATA_PACKAGE_IS_TOO_LONG = 254;
    }

    /**
     * {@link POSLinkPrinter} recommend setting in different model. <br/>
     */
    public interface RecommendWidth {
        /**
         * Keyed by Build.MODEL strings. A miss is not an error, because callers fall back to a
         * width by name prefix. The width constants below are compile-time constants, so the map
         * gets their values even though it is declared above them.
         */
        Map<String, Integer> MODEL_MAP_RECOMMEND_WIDTH = new HashMap<String, Integer>() {
            {
                put("A920", A920_RECOMMEND_WIDTH);
                put("A920Pro", A920Pro_RECOMMEND_WIDTH);
                put("A920MAX", A920MAX_RECOMMEND_WIDTH);
                put("A930", A930_RECOMMEND_WIDTH);
                put("E500", E500_RECOMMEND_WIDTH);
                put("E600", E600_RECOMMEND_WIDTH);
                put("E700", E700_RECOMMEND_WIDTH);
                put("E800", E800_RECOMMEND_WIDTH);
                put("A80", A80_RECOMMEND_WIDTH);
                put("SK600", SK600_RECOMMEND_WIDTH);
                put("SK700", SK700_RECOMMEND_WIDTH);
                put("SK800", SK800_RECOMMEND_WIDTH);
                put("A800", A800_RECOMMEND_WIDTH);
                put("A910S", A910S_RECOMMEND_WIDTH);
                put("E600M", E600Mini_RECOMMEND_WIDTH);
            }
        };
        /**
         * Widths are in pixels. When printWidth is not set, this is the bitmap width that text
         * jobs are rendered to.
         */
        int A920_RECOMMEND_WIDTH = 404;
        int A920Pro_RECOMMEND_WIDTH = 404;
        int A920MAX_RECOMMEND_WIDTH = 404;
        int A930_RECOMMEND_WIDTH = 404;
        int E500_RECOMMEND_WIDTH = 576;
        int E600_RECOMMEND_WIDTH = 404;
        int E700_RECOMMEND_WIDTH = 576;
        int E800_RECOMMEND_WIDTH = 576;
        int A80_RECOMMEND_WIDTH = 404;
        int SK600_RECOMMEND_WIDTH = 576;
        int SK700_RECOMMEND_WIDTH = 576;
        int SK800_RECOMMEND_WIDTH = 576;
        int A800_RECOMMEND_WIDTH = 404;
        int A910S_RECOMMEND_WIDTH = 404;
        int E600Mini_RECOMMEND_WIDTH = 404;
    }
    /**
     * Builds a print string by appending backslash markers of the same form as the print methods'
     * example string. Every add method returns this so calls can chain. Nothing is validated or
     * escaped, so content that already holds markers is kept as it is.
     */
    public static class PrintDataFormatter {
        /**
         * The formatter's only state. StringBuilder is not synchronized, so one formatter should
         * be filled from one thread.
         */
        private StringBuilder buffer = new StringBuilder();

        public PrintDataFormatter() {
        }

        public PrintDataFormatter(String text) {
            buffer.append(text);
        }

        /**
         * A literal such as "\\C" appends two characters, a backslash and a letter, not an escape
         * sequence.
         */
        public PrintDataFormatter addCenterAlign() {
            buffer.append("\\C");
            return this;
        }

        public PrintDataFormatter addLeftAlign() {
            buffer.append("\\L");
            return this;
        }

        public PrintDataFormatter addRightAlign() {
            buffer.append("\\R");
            return this;
        }

        /**
         * Font markers are digits: 1 small, 2 normal, 3 big, matching the \1 and \2 in the print
         * docs' example.
         */
        public PrintDataFormatter addSmallFont() {
            buffer.append("\\1");
            return this;
        }

        public PrintDataFormatter addNormalFont() {
            buffer.append("\\2");
            return this;
        }

        public PrintDataFormatter addBigFont() {
            buffer.append("\\3");
            return this;
        }

        public PrintDataFormatter addInvert() {
            buffer.append("\\I");
            return this;
        }

        public PrintDataFormatter addContent(String text) {
            buffer.append(text);
            return this;
        }

        /**
         * These dollar markers are placeholders only. Nothing here fills in a date, time, serial
         * number or text block.
         */
        public PrintDataFormatter addDate() {
            buffer.append("\\$Date");
            return this;
        }

        public PrintDataFormatter addTime() {
            buffer.append("\\$Time");
            return this;
        }

        public PrintDataFormatter addSN() {
            buffer.append("\\$SN#");
            return this;
        }

        public PrintDataFormatter addHeader() {
            buffer.append("\\$Header");
            return this;
        }

        public PrintDataFormatter addTrailer() {
            buffer.append("\\$Trailer");
            return this;
        }

        public PrintDataFormatter addDisclaimer() {
            buffer.append("\\$Disclaimer");
            return this;
        }

        /**
         * Appends \$BARD, then the mode, zoom factor, code length and code, each after a comma.
         * For mode 1, zoom 2 and "123" the result is \$BARD,1,2,3,123. barCode must not be null
         * because its length is read.
         */
        public PrintDataFormatter addBarcode(int mode, int zoomFactor, String barCode) {
            buffer.append("\\$BARD");
            buffer.append(",").append(mode)
                    .append(",").append(zoomFactor)
                    .append(",").append(barCode.length())
                    .append(",").append(barCode);
            return this;
        }

        /**
         * Ends a line with a bare newline character rather than a backslash marker.
         */
        public PrintDataFormatter addLineSeparator() {
            buffer.append("\n");
            return this;
        }

        /**
         * Build and return string
         *
         * @return string
         */
        public String build() {
            return buffer.toString();
        }

        /**
         * Empties the buffer in place so the same formatter can be reused for another string.
         */
        public void clear() {
            buffer.delete(0, buffer.length());
        }

        /**
         * Replaces everything built so far with text, since the buffer is the formatter's whole
         * state.
         */
        public void set(String text) {
            clear();
            buffer.append(text);
        }
    }


    /**
     * Maps a printer status value or a device exceptionCode byte to the code string handed to
     * ProcessResult. Lookups use the int of a byte, so negative keys such as -16 match bytes with
     * the high bit set, and only keys in -128..127 can match an exception code. A code missing
     * here is reported as "Printer Error" by the print path and only logged as "Cut paper error"
     * by cutPaper.
     */
    public static final Map<Integer, String> ERROR_CODE_MSG_MAP = new HashMap<Integer, String>(16) {
        {
            put(0, "000000");
            put(1, "209903");
            put(2, "209904");
            put(3, "209905");
            put(4, "209906");
            put(8, "209907");
            put(9, "209908");
            put(0x61, "209915");
            put(0x15, "209916");
            put(0x10, "209917");
            put(-16, "209909");
            put(-4, "209910");
            put(-2, "209911");
            put(-5, "209913");
            put(-6, "209914");
            put(99, "200099");
            put(98, "200098");
            put(101, "200101");
            put(100, "200100");
            put(102, "200102");
        }
    };

    /**
     * Static, so text and bitmap jobs from both executors exclude each other. Each job holds this
     * lock until its listener has fired.
     */
    private static final Object printLock = new Object();
    /**
     * Build.MODEL names for which getDefaultCutMode picks a full cut. Every other model defaults
     * to no cut.
     */
    private static final List<String> cutSupportedModels = Arrays.asList(new String[]{"E500", "E800"});
    /**
     * Created once by getInstance and shared, so greyLevel, printWidth and typeface set by one
     * caller apply to all later jobs.
     */
    private static POSLinkPrinter instance;
    /**
     * Readable text for each PrinterStatus value, keyed by the same constants.
     */
    public static final Map<Integer, String> STATU_CODE_MSG_MAP = new HashMap<Integer, String>() {
        {
            put(PrinterStatus.SUCCESS, "Success");
            put(PrinterStatus.BUSY, "Printer is busy");
            put(PrinterStatus.OUT_OF_PAPER, "Out of paper");
            put(PrinterStatus.PRINT_DATA_PACKET_ERROR,
                    "The format of print data packet erron");
            put(PrinterStatus.MALFUNCTIONS, "Printer malfunctions");
            put(PrinterStatus.OVER_HEATS, "Printer over heats");
            put(PrinterStatus.VOLTAGE_IS_TOO_LOW, "Printer voltage is too low");
            put(PrinterStatus.UNFINISHED, "Printing is unfinished");
            put(PrinterStatus.CUT_JAM_ERROR, "Cut jam error(only support:E500, E800)");
            put(PrinterStatus.COVER_OPEN_ERROR, "Cover open error(only suppont: E500, E800, 5K600, SK800)");
            put(PrinterStatus.NOT_INSTALLED_FONT_LIBRARY, "The printer has not installed font library");
            put(PrinterStatus.DATA_PACKAGE_IS_TOO_LONG, "Data package is too long");
        }
    };
    public static final List<String> SUPPORT_PRINT_DEVICE_MODEL = Arrays
            .asList("A920", "A920Pro", "A920MAX", "A930", "A80", "E500",
                    "E600", "E700", "E800", "SK600", "SK700", "SK800", "A800", "A910S");

    /**
     * One thread runs asynchronous jobs in submission order. Each job waits on its latch inside
     * printLock, so a queued job starts only after the previous one has reported.
     */
    private ExecutorService printExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("POSLinkPrintThread");
            return t;
        }
    });

    private Context context;
    /**
     * printBitmap reapplies this through setGray after prnInit on each job, so a level set while
     * the printer is idle still takes effect.
     */
    private int greyLevel = GreyLevel.DEFAULT;
    /**
     * Zero or less means unset, and printText then uses the model width. The bitmap align
     * overloads use getRecommendWidth and ignore this field.
     */
    private int printWidth;
    /**
     * Read only when a text job is rendered. It is null until setTypeFace is called and is passed
     * on as is.
     */
    private Typeface typeface;

    /**
     * 0 is CutMode.FULL_PAPER_CUT and -1 is CutMode.DO_NOT_CUT, chosen by Build.MODEL.
     */
    private int getDefaultCutMode() {
        return cutSupportedModels.contains(Build.MODEL) ? 0 : -1;
    }

    private void logNotifyLock() {
        LogStaticWrapper.getLog().v("notify lock");
    }

    /**
     * Input is a '^'-separated list of "x,y" points, where a y of 0xFFFF marks a break between
     * strokes. Returns null when the data has no '^', or when any point read in the drawing pass
     * fails to parse. The measuring pass, by contrast, only skips malformed points.
     */
    public static Bitmap convertSignDataToBitmap(String signData) {
        /*
         * 签名数据转换为位图，相邻有效点之间以黑色线连接成为签名图。
         * 自动适配签名图像宽度
         */
        Bitmap bitmap;
        Paint paint;
        String[] actionSplit;
        int sign_width = 0;
        int sign_height = 0;
        Point current = new Point();
        Point next = new Point();
        String x_axis;
        String y_axis;
        List<Integer> xAxisSorted;
        List<Integer> yAxisSorted;

        try {
            // split takes a regex, so the caret is escaped. Trailing empty strings are dropped,
            // and both loops stop before the last element, so "10,5^12,7^65535,65535" uses only
            // the first two points.
            actionSplit = signData.split("\\^");
            // A single element means there was no separator, so there is no point to read.
            if (actionSplit.length <= 1) {
                // 签名数据无效
                LogStaticWrapper.getLog().e("Sign Data is Invalid." );
                return null;
            }

            // 排序点位：从小到大排序，为了取得坐标最小值，方便后面使坐标从零点开始
            xAxisSorted = new ArrayList<>(actionSplit.length);
            yAxisSorted = new ArrayList<>(actionSplit.length);
            for (int i = 0; i < actionSplit.length - 1; i++) {
                try {
                    String xy = actionSplit[i];
                    int dot_x_y_split = xy.indexOf(",");
                    x_axis = xy.substring(0, dot_x_y_split);
                    y_axis = xy.substring(dot_x_y_split + 1);
                    // Stroke-break markers are left out of the bounds, so they cannot stretch the
                    // image to 65535 pixels.
                    if (Integer.parseInt(y_axis) != 0xFFFF) {
                        xAxisSorted.add(Integer.parseInt(x_axis));
                        yAxisSorted.add(Integer.parseInt(y_axis));
                    }
                } catch (Exception e) {
                    // 跳过格式错误的点
                }
            }

            // 为了使坐标点从零点开始，需要计算出坐标最小值来计算出坐标间的宽高
            Collections.sort(xAxisSorted);
            Collections.sort(yAxisSorted);
            // With no valid point, the lists are filled with zeros. Every bound is then 0 and the
            // result is a 21 by 21 white bitmap instead of an exception from get(0).
            if (xAxisSorted.isEmpty()) {
                for (int i = 0; i < actionSplit.length - 1; i++) {
                    xAxisSorted.add(0);
                    yAxisSorted.add(0);
                }
            }

            //签名图左间距
            int sign_baseLine_x = Integer.parseInt(xAxisSorted.get(0).toString());
            //签名图顶间距
            int sign_baseLine_y = Integer.parseInt(yAxisSorted.get(0).toString());

            //计算签名图宽高
            sign_width = Integer.parseInt(xAxisSorted.get(xAxisSorted.size() - 1).toString()) - Integer.parseInt(xAxisSorted.get(0).toString()) + 1 + 20;
            // Each axis is span + 1 + 20 pixels. For example, y values 40 to 90 give 90 - 40 + 1 +
            // 20 = 71 rows, and the line above applies the same formula to x.
            sign_height = Integer.parseInt(yAxisSorted.get(yAxisSorted.size() - 1).toString()) - Integer.parseInt(yAxisSorted.get(0).toString()) + 1 + 20;
            bitmap = Bitmap.createBitmap(sign_width, sign_height, Bitmap.Config.ARGB_8888);
            // Opaque white background, so areas without strokes print blank.
            bitmap.eraseColor(0xffffffff);

            paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(2);

            //先计算签名数据有效点：65535,65535 为截至符，像素点均为正数整形（int）,当前点和下一点均为有效点才能生成线
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            // Pairs element i-1 with element i. A line is drawn only when both points are
            // non-markers, so a marker on either side breaks the stroke.
            for (int i = 1; i < actionSplit.length - 1; i++) {
                //当前值
                String xy = actionSplit[i - 1];
                int dot_x_y_split = actionSplit[i - 1].indexOf(",");
                y_axis = xy.substring(dot_x_y_split + 1);
                x_axis = xy.substring(0, dot_x_y_split);

                //当前点超过截止符值，说明下一个点是无效签字点
                if (Integer.parseInt(y_axis) != 0xFFFF) {
                    // Subtracting the minimum and adding 10 places the smallest coordinate in the
                    // middle of the 20-pixel padding. With minimum x 100 and width 71, x 150 maps
                    // to 60, leaving 10 pixels on the right. min caps each coordinate at 0xFFFF.
                    current.x = min(Integer.parseInt(x_axis) + 10 - sign_baseLine_x, 0xFFFF);
                    current.y = min(Integer.parseInt(y_axis) + 10 - sign_baseLine_y, 0xFFFF);

                    //下一个点
                    xy = actionSplit[i];
                    dot_x_y_split = actionSplit[i].indexOf(",");
                    y_axis = xy.substring(dot_x_y_split + 1);
                    x_axis = xy.substring(0, dot_x_y_split);

                    //下一个点不超过截止符值，说明下一个点有效
                    if (Integer.parseInt(y_axis) != 0xFFFF) {
                        next.x = min(Integer.parseInt(x_axis) + 10 - sign_baseLine_x, 0xFFFF);
                        next.y = min(Integer.parseInt(y_axis) + 10 - sign_baseLine_y, 0xFFFF);
                        canvas.drawLine(current.x, current.y, next.x, next.y, paint);
                    }
                }
            }

            canvas.save();
            canvas.restore();

            return bitmap;
        } catch (Exception e) {
            LogStaticWrapper.getLog().e("Sign Data is Invalid." );
        }

        return null;
    }

    /**
     * Starts the loaded job, then polls getStatus every 100 ms while it reports BUSY, for at most
     * about 3 seconds. It returns when the status leaves BUSY or the time runs out, and the caller
     * reads the final status.
     */
    private void startPrinting() throws Exception {
        Object printManager = getPrintManager(context);
        Method prnStart = printManager.getClass().getMethod("prnStart");
        prnStart.invoke(printManager);

        long time = System.currentTimeMillis();
        while ((System.currentTimeMillis() - time < 3000) && getStatus() == PrinterStatus.BUSY) {
            SystemClock.sleep(100);
        }
    }

    /**
     * Returns -1 when prnGetCutMode is missing or throws. printBitmap takes -1 as no cut support
     * and skips presetCutPaper.
     */
    private int getCutMode() {
        try {
            Object printManager = getPrintManager(context);
            Method prnSetCutModeMethod = printManager.getClass().getMethod("prnGetCutMode");
            return (int) prnSetCutModeMethod.invoke(printManager);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Init internal printer
     *
     * @throws Exception
     */
    private void initPrinter() throws Exception {
        // printBitmap calls this first on every job. A failure here goes to printBitmap's
        // exception-code path.
        Object printManager = getPrintManager(context);
        Method method = printManager.getClass().getMethod("prnInit");
        method.invoke(printManager);
    }

    /**
     * Create instance
     *
     * @param context Application context
     * @return instance
     */
    public static synchronized POSLinkPrinter getInstance(Context context) {
        // Stores the application context so the singleton does not hold a caller's shorter-lived
        // context. Later calls ignore their argument.
        if (instance == null) {
            instance = new POSLinkPrinter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Cut paper. <br/>
     *
     * @param mode the cut mode way. <br/> {@link CutMode}
     * @return result Code
     */
    public int cutPaper(int mode) {
        LogStaticWrapper.getLog().v("cutPaper:" + mode);
        try {
            Object printManager = getPrintManager(context);
            Method method = printManager.getClass().getMethod("prnCutPaper", int.class);
            // Returns the device's own result, 0 on success. This call does not take printLock.
            int cutPaperRst = (int) method.invoke(printManager, mode);
            if (cutPaperRst != 0) {
                LogStaticWrapper.getLog().e("cut paper fail:" + cutPaperRst);
            }
            return cutPaperRst;
        } catch (Exception e) {
            try {
                // Method.invoke wraps device exceptions in InvocationTargetException, so the cause
                // carries the exceptionCode field. The code itself is returned, or -1 when it
                // cannot be read.
                byte errorCode = getExceptionCode(e.getCause());

                String errorMsg;
                if (ERROR_CODE_MSG_MAP.containsKey((int) errorCode)) {
                    errorMsg = ERROR_CODE_MSG_MAP.get((int) errorCode);
                } else {
                    errorMsg = "Cut paper error";
                    LogStaticWrapper.getLog().e("CutPaper Error:" + errorCode);

                }
                LogStaticWrapper.getLog().e("CutPaper Error:" + errorMsg + ", Error Message: " + ProcessResult.CODE_MSG_MAP.get(errorMsg));
                return errorCode;
            } catch (Exception exception) {
                return -1;
            }

        }
    }

    public int getRecommendWidth() {
        // A model missing from MODEL_MAP_RECOMMEND_WIDTH gets the text path's fallback: 576 px
        // for names starting with "E", 404 px for all others. The align overloads of print reach
        // this path.
        Integer recommendWidth = RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.get(Build.MODEL);
        return recommendWidth == null ? Build.MODEL.startsWith("E") ? 576 : 404 : recommendWidth;
    }

    /**
     * Get the status code of the printer. <br/>
     *
     * @return status code.
     */
    public int getStatus() {
        // The result is cast to byte, so prnStatus must return a Byte. A failed call returns 0,
        // which equals PrinterStatus.SUCCESS, so the startPrinting poll ends and printBitmap
        // treats the job as printed.
        try {
            Object printManager = getPrintManager(context);
            Method method = printManager.getClass().getMethod("prnStatus");
            Object statusCode = method.invoke(printManager);
            return (byte) statusCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Print text.<br/>
     *
     * @param printStr matrix text for example :
     *                 \1Printing bitmap with recommended width:\2 Printing bitmap with recommended width. <br/>
     * @param listener the callback after the print is finished.
     *                 {@link PrintListener}. <br/>
     * @param sync     Whether to execute synchronously.<br/>
     * @see GreyLevel
     */

    public void print(String printStr, PrintListener listener, boolean... sync) {
        // With no CommSetting, a device without a built-in printer reports code 209900 through the
        // listener.
        print(printStr, null, listener, sync);
    }

    /**
     * Set grey level
     *
     * @param level {@link GreyLevel}
     */
    public void setGray(int level) {
        // The field is set before the device call, so even if this call fails, the next
        // printBitmap reapplies the level.
        greyLevel = level;
        LogStaticWrapper.getLog().v("Grey:" + level);
        try {
            Object printManager = getPrintManager(context);
            Method method = printManager.getClass().getMethod("prnSetGray", int.class);
            method.invoke(printManager, level);
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Set print width
     *
     * @param width Unit pixel
     */
    public void setPrintWidth(int width) {
        printWidth = width;
        LogStaticWrapper.getLog().v("PrintWidth:" + width);
        // Only a log warning. The value is still stored, and a non-positive value makes printText
        // use the model width.
        if (width < 100) {
            Log.w("POSLinkPrinter", "your print width may be too small");
        }
    }

    /**
     * Set type face for printing.
     *
     * @param typeface typeface
     */
    public void setTypeFace(Typeface typeface) {
        // Read when a text job runs, not when it is queued, so a change also affects text jobs
        // already waiting. The same holds for printWidth.
        this.typeface = typeface;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private POSLinkPrinter(Context context) {
        this.context = context;
    }

    /**
     * Turns a device exception into a ProcessResult code through its exceptionCode byte.
     * Reflection failures propagate, so printBitmap can fall back to its init-failure result.
     */
    private static String getPrintErrorMessage(Throwable e) throws NoSuchFieldException,
            IllegalAccessException {

        byte errorCode = getExceptionCode(e);
        String errorMsg;
        if (ERROR_CODE_MSG_MAP.containsKey((int) errorCode)) {
            errorMsg = ERROR_CODE_MSG_MAP.get((int) errorCode);
        } else {
            errorMsg = "Printer Error";
            LogStaticWrapper.getLog().e("Print Error:" + errorCode);

        }
        LogStaticWrapper.getLog().e("Print Error:" + errorMsg);
        return errorMsg;
    }

    /**
     * Print text. Without a built-in printer the data is sent through the given CommSetting.<br/>
     *
     * @param printStr   matrix text.
     *                   \1Printing bitmap with recommended width:\2 Printing bitmap with recommended width. <br/>
     * @param commSetting CommSetting  printer CommSetting
     * @param listener   the callback after the print is finished. {@link PrintListener}. <br/>
     * @param sync       Whether to execute synchronously.
     *                   <br/>
     * @see GreyLevel
     */
    public void print(String printStr, CommSetting commSetting, PrintListener listener, boolean... sync) {
        // Uses the model's default cut mode: a full cut or none.
        print(printStr, getDefaultCutMode(), commSetting, listener, sync);
    }

    /**
     * Print text, depend on printer.<br/>
     *
     * @param printStr matrix text for example :
     *                 \1Printing bitmap with recommended width:\2 Printing bitmap with recommended width. <br/>
     * @param cutMode  Cut mode. <br/>
     * @param listener the callback after the print is finished.
     *                 {@link PrintListener}. <br/>
     * @param sync     Whether to execute synchronously.<br/>
     * @see GreyLevel
     */
    public void print(String printStr, int cutMode, PrintListener listener, boolean... sync) {
        print(printStr, cutMode, null, listener, sync);
    }

    /**
     * Print text, depend on printer.<br/>
     *
     * @param printStr   matrix text.
     *                   \1Printing bitmap with recommended width:\2 Printing bitmap with recommended width. <br/>
     * @param cutMode    Cut mode. <br/>
     * @param commSetting CommSetting  printer CommSetting
     * @param listener   the callback after the print is finished.
     *                   {@link PrintListener}. <br/>
     * @param sync       Whether to execute synchronously.<br/>
     * @see GreyLevel
     */
    public void print(final String printStr, final int cutMode, final CommSetting commSetting, final PrintListener listener, boolean... sync) {
        // Captured on the calling thread. If that thread has a Looper, PosLink results are posted
        // back to it; otherwise they arrive on the print thread. Built-in printer results always
        // arrive on the print thread.
        final Handler handler = Looper.myLooper() != null ? new Handler() : null;
        boolean syncExe = true;
        // Only an explicit first argument of true selects TaskExecutor. No argument or false uses
        // printExecutor.
        if (sync.length != 0 && sync[0]) {
            //sync, do nothing
        } else {
            syncExe = false;
        }
        final boolean finalSyncExe = syncExe;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                LogStaticWrapper.getLog().v("pre lock: " + this);
                // Held for the whole job, including the latch wait, so jobs run one at a time
                // across both executors.
                synchronized (printLock) {
                    LogStaticWrapper.getLog().v("acquire lock: " + this);
                    // printText may complete on another thread when the PosLink result is posted
                    // through the handler. The latch keeps the lock held until one listener method
                    // has run.
                    final CountDownLatch latch = new CountDownLatch(1);
                    printText(printStr, cutMode, commSetting, new PrintListener() {
                        @Override
                        public void onError(ProcessResult result) {
                            if (listener != null) {
                                listener.onError(result);
                            }
                            latch.countDown();
                        }

                        @Override
                        public void onSuccess() {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            latch.countDown();
                        }
                    }, handler);
                    try {
                        // If interrupted, the job stops waiting and restores the interrupt flag.
                        // The lock is then released even if the result has not arrived.
                        latch.await();
                    } catch (InterruptedException e) {
                        LogStaticWrapper.getLog().exceptionLog(e);
                        Thread.currentThread().interrupt();
                    }
                    logNotifyLock();
                    printLock.notifyAll();
                }
            }
        };
        if (finalSyncExe) {
            TaskExecutor.getInstance().execute(runnable);
        } else {
            printExecutor.execute(runnable);
        }
    }

    private void printText(final String printStr, final int cutMode, final CommSetting commSetting, final PrintListener listener, Handler handler) {
        // TextUtils.isEmpty covers null as well, so null or empty text reports code 209912 before
        // any device access.
        if (TextUtils.isEmpty(printStr)) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print string is empty"));
            return;
        }
        String deviceModel = Build.MODEL;
        LogStaticWrapper.getLog().v("formatPrintStr len:" + (printStr.length()) + "; cutMode:" + cutMode + "; Has commSetting:" + (commSetting != null) + " DeviceModel:" + deviceModel);
        // When a built-in printer is detected, the CommSetting is ignored. PosLink is used only
        // when none is found.
        if (PrinterSupportChecker.isPrinterSupported(context)) {
            // A positive printWidth wins. Otherwise the model table is consulted, and a miss
            // leaves null for the fallback below.
            Integer recommendPrintWidth = printWidth <= 0 ? ((RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.containsKey(deviceModel)) ? RecommendWidth.MODEL_MAP_RECOMMEND_WIDTH.get(deviceModel) : null) : Integer.valueOf(printWidth);
            try {
                // For example, with printWidth 0, an unlisted model name starting with "E" renders
                // 576 px wide, and any other unlisted name renders 404 px.
                int printBitmapWidth = recommendPrintWidth == null ? deviceModel.startsWith("E") ? 576 : 404 : recommendPrintWidth;
                // A parse or barcode format error reports code 209918 instead of printing.
                Bitmap bitmap = PrintDataConverter.convertPrintDataToBitmap(context, PrintDataConverter.parse(printStr), printBitmapWidth, typeface);
                printBitmap(bitmap, cutMode, listener);
            } catch (PrintDataException | PrintDataConverter.BarcodeParser.BarcodeFormatException e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                listener.onError(new ProcessResult("209918"));
            }
        } else {
            // The raw marker string is sent rather than a rendered bitmap, so grey level, width,
            // typeface and cut mode play no part.
            if (commSetting != null) {
                printViaPosLink(printStr, commSetting, listener, handler);
            } else {
                listener.onError(new ProcessResult("209900"));
            }
        }
    }

    /**
     * Draws the bitmap on a white canvas of the given width with its right edge at the border. A
     * 300 px bitmap in 404 px starts at x 104, and a wider bitmap starts at a negative x and loses
     * its left part. The zero-saturation filter draws it in greyscale.
     */
    static Bitmap alignBitmapRight(Bitmap bitmap, int width) {
        Bitmap rightAlignedBitmap = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rightAlignedBitmap);
        canvas.drawColor(Color.WHITE);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        Paint grayPaint = new Paint();
        grayPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        grayPaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, bitmap.getHeight(), grayPaint);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, width - bitmap.getWidth(), 0, paint);
        return rightAlignedBitmap;
    }

    private void printViaPosLink(String printStr, CommSetting commSetting, final PrintListener listener, final Handler handler) {
        // Sends the string as a PRINTER manage request. ProcessTrans runs on the current print
        // thread and returns before any result is reported.
        final ManageRequest objManageRequest = new ManageRequest();
        objManageRequest.TransType = objManageRequest.ParseTransType("PRINTER");
        objManageRequest.PrintData = printStr;

        final PosLink poslink = POSLinkCreator.createPoslink(context);
        poslink.ManageRequest = objManageRequest;

        poslink.SetCommSetting(commSetting);
        final ProcessTransResult result = poslink.ProcessTrans();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Success needs both a transport code of OK and a ResultCode containing 000000. An
                // OK transport with any other response reports the ERROR code name with ResultTxt.
                if (result.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    ManageResponse response = poslink.ManageResponse;
                    if (response != null && response.ResultCode.contains("000000")) {
                        listener.onSuccess();
                    } else {
                        listener.onError(new ProcessResult(ProcessTransResult.ProcessTransResultCode.ERROR.name(), response != null ? response.ResultTxt : null));
                    }
                } else {
                    listener.onError(new ProcessResult(result.Code.name(), result.Msg));
                }
            }
        };
        // Posting delivers the result on the caller's Looper thread while the print thread waits
        // on its latch.
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Print bitmap.<br/>
     *
     * @param bitmap   bitmap will be printed
     * @param listener the callback after the print is finished.
     *                 {@link PrintListener}. <br/>
     * @param sync     Whether to execute synchronously. <br/>
     *
     * @see GreyLevel
     */
    public void print(Bitmap bitmap, PrintListener listener, boolean... sync) {
        // The default cut mode is chosen here, when the call is made, not when the job runs.
        print(bitmap, getDefaultCutMode(), listener, sync);
    }

    /**
     * Print bitmap.<br/>
     *
     * @param bitmap   bitmap will be printed
     * @param listener the callback after the print is finished.
     *                 {@link PrintListener}. <br/>
     * @param sync     Whether to execute synchronously. <br/>
     * @param align    align center for 1 or align right for 2,
     *
     */
    public void print(Bitmap bitmap, PrintListener listener, int align, boolean... sync) {
        // align 1 centers and 2 right-aligns before the job is queued.
        print(bitmap, getDefaultCutMode(), listener, align, sync);
    }

    /**
     * Print bitmap, depend on printer.<br/>
     *
     * @param bitmap   bitmap will be printed.
     * @param listener the callback after the print is finished. {@link PrintListener} <br/>
     */
    public void print(Bitmap bitmap, PrintListener listener) {
        // Passes false explicitly, so the job runs on printExecutor.
        print(bitmap, getDefaultCutMode(), listener, false);
    }

    /**
     * Print bitmap, depend on printer.<br/>
     *
     * @param bitmap   bitmap will be printed.
     * @param cutMode  Cut mode. <br/>
     * @param listener the callback after the print is finished. {@link PrintListener} <br/>
     * @param align    align center for 1 or align right for 2,
     *
     */
    public void print(Bitmap bitmap, int cutMode, PrintListener listener, int align, boolean... sync) {
        // The null check reports on the calling thread, before any alignment or queueing.
        if (null == bitmap) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
            return;
        }
        // Both cases use getRecommendWidth, which ignores printWidth. Any other align value prints
        // the bitmap unchanged.
        switch (align) {
            case 1:
                bitmap = centerBitmapOnWidth(bitmap, getRecommendWidth());
                break;
            case 2:
                bitmap = alignBitmapRight(bitmap, getRecommendWidth());
                break;
        }
        print(bitmap, cutMode, listener, sync);
    }

    /**
     * For example, a 300 px bitmap on width 404 is drawn at x (404 - 300) / 2 = 52. A wider bitmap
     * gets a negative x and loses both edges. The zero-saturation filter draws it in greyscale.
     */
    static Bitmap centerBitmapOnWidth(Bitmap bitmap, int width) {
        // create a Bitmap
        Bitmap centeredBitmap = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(centeredBitmap);
        // Set background all white
        canvas.drawColor(Color.WHITE);
        // change pic color into gray
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        Paint grayPaint = new Paint();
        grayPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        grayPaint.setColor(Color.WHITE);
        // Fill the whole area white
        canvas.drawRect(0, 0, width, bitmap.getHeight(), grayPaint);
        // reset paint color
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));

        // Draw the bitmap horizontally centered
        canvas.drawBitmap(bitmap, (width - bitmap.getWidth())/2, 0, paint);
        return centeredBitmap;
    }

    /**
     * Runs one job on the built-in printer in fixed order: prnInit, grey level, optional cut
     * preset, prnBitmap, start and poll, then a status check. Every exit reports through the
     * listener when it is not null.
     */
    private void printBitmap(final Bitmap bitmap, final int cutMode, final PrintListener listener) {
        LogStaticWrapper.getLog().v("Start Print: w=" + bitmap.getWidth() + ", h=" + bitmap.getHeight() + "; CutMode:" + cutMode);
        Exception exception = null;
        try {
            initPrinter();
            setGray(greyLevel);
            Object printManager = getPrintManager(context);
            Method method = printManager.getClass().getMethod("prnBitmap", Bitmap.class);
            // When prnGetCutMode is unavailable, the preset is skipped and cutMode has no effect.
            if (getCutMode() != -1) {
                presetCutPaper(cutMode);
            }
            method.invoke(printManager, bitmap);
            startPrinting();
            int printStatus = getStatus();
            // BUSY still counts as success; it is what remains when the poll in startPrinting
            // times out. A status missing from ERROR_CODE_MSG_MAP reports the code "Printer
            // Error".
            if (printStatus != PrinterStatus.SUCCESS && printStatus != PrinterStatus.BUSY) {
                if (null != listener) {
                    listener.onError(new ProcessResult(ERROR_CODE_MSG_MAP.containsKey(printStatus) ? ERROR_CODE_MSG_MAP.get(printStatus) : "Printer Error"));
                }
                return;
            }
            LogStaticWrapper.getLog().v("Print Success...");
            if (null != listener) {
                listener.onSuccess();
            }
            return;

        } catch (Exception e) {
            exception = e;
        }
        try {
            // getCause unwraps the InvocationTargetException from Method.invoke. If there is no
            // cause, or the cause has no exceptionCode field, control falls through to the generic
            // init failure below.
            String errorMsg = getPrintErrorMessage(exception.getCause());
            if (listener != null) {
                listener.onError(new ProcessResult(errorMsg));
            }
            return;
        } catch (Exception e) {
            exception.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(exception);
        }

        if (listener != null) {
            listener.onError(new ProcessResult("Printer Init", "Printer Init Fail"));
        }
    }

    /**
     * Print bitmap, depend on printer.<br/>
     *
     * @param bitmap   bitmap will be printed.
     * @param cutMode  Cut mode. <br/>
     * @param listener the callback after printing is finished. {@link PrintListener}<br/>
     * @param sync     Whether to execute synchronously. Print tasks run one after another.<br/>
     */
    public synchronized void print(final Bitmap bitmap, final int cutMode, final PrintListener listener, boolean... sync) {
        // synchronized on the instance covers only the check and queueing. The job itself is
        // serialized by printLock.
        if (null == bitmap) {
            listener.onError(new ProcessResult("209912", "Illegal Argument: Print bitmap is null"));
            return;
        }
        boolean syncExe = true;
        if (sync.length != 0 && sync[0]) {
            //sync, do nothing
        } else {
            syncExe = false;
        }
        final boolean finalSyncExe = syncExe;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                LogStaticWrapper.getLog().v("pre bitmap lock: " + this);
                // Same lock and latch pattern as the text path. printBitmap reports on this same
                // thread, so after a normal run the latch is already at zero when await is
                // reached.
                synchronized (printLock) {
                    LogStaticWrapper.getLog().v("acquire bitmap lock: " + this);
                    final CountDownLatch latch = new CountDownLatch(1);
                    printBitmap(bitmap, cutMode, new PrintListener() {
                        @Override
                        public void onError(ProcessResult result) {
                            if (listener != null) {
                                listener.onError(result);
                            }
                            latch.countDown();
                        }

                        @Override
                        public void onSuccess() {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            latch.countDown();
                        }
                    });
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        LogStaticWrapper.getLog().exceptionLog(e);
                        Thread.currentThread().interrupt();
                    }
                    logNotifyLock();
                    printLock.notifyAll();
                }
            }
        };
        if (finalSyncExe) {
            TaskExecutor.getInstance().execute(runnable);
        } else {
            printExecutor.execute(runnable);
        }
    }

    /**
     * Pre-set the cut mode before printing.
     *
     * @param cutMode cut mode. <br/>
     * @throws Exception
     */
    private void presetCutPaper(int cutMode) throws Exception {
        // Passes cutMode to the device unchanged.
        Object printManager = getPrintManager(context);
        Method prnSetCutModeMethod = printManager.getClass().getMethod("prnPresetCutPaper", int.class);
        prnSetCutModeMethod.invoke(printManager, cutMode);
    }

    /**
     * Every device call resolves the manager again: the class loader from NeptuneBase.loadDex, the
     * class by name, then its static getInstance, all by reflection. A missing class therefore
     * surfaces as an exception in the caller.
     */
    private static Object getPrintManager(Context context) throws Exception {
        ClassLoader classLoader = NeptuneBase.loadDex(context);
        Class printMnagerClazz = classLoader.loadClass("com.pax.api.PrintManager");
        Method getInstanceMethod = printMnagerClazz.getMethod("getInstance");
        return getInstanceMethod.invoke(null);
    }

    /**
     * Reads a public field named exceptionCode that must be declared byte. A cause without that
     * field throws NoSuchFieldException.
     */
    private static byte getExceptionCode(Throwable cause) throws NoSuchFieldException,
            IllegalAccessException {
        Class exceptionClazz = cause.getClass();
        Field field = exceptionClazz.getField("exceptionCode");
        return field.getByte(cause);
    }

    /**
     * Plain minimum, used to cap signature coordinates at 0xFFFF.
     */
    private static int min(int l, int r) {
        return l > r ? r : l;
    }

}
