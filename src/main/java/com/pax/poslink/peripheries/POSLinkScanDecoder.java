package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.device.MapBuilder2;
import com.pax.poslink.device.TaskExecutor;
import com.pax.poscomm.utils.ArrayUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <code>ScannerDecoder</code> represents a class which contains methods to decode Barcode or QR code in byte array into format and content.
 */
public class POSLinkScanDecoder {

    /**
     * Maps format names to the codec ids passed to disableCodec and enableCodec. Names not listed
     * here are ignored by those calls.
     */
    private static final Map<String, Integer> formatCodes = MapBuilder2.<String, Integer>create()
            .put("UPC", 1)
            .put("C39", 2)
            .put("C128", 3)
            .put("I25", 4)
            .put("C93", 5)
            .put("GS1 DATABAR", 6)
            .put("MSI", 7)
            .put("CODEBLOCK F", 8)
            .put("PDF417", 9)
            .put("MICROPDF", 10)
            .put("MAXICODE", 11)
            .put("QR CODE", 12)
            .put("DATA MATRIX", 13)
            .put("AZTEC", 14)
            .put("HAXIN", 15)
            .put("MATRIX 25", 16)
            .put("TRIOPTIC", 17)
            .put("STRAIGHT 25", 18)
            .put("TELEPEN", 19)
            .put("C11", 20)
            .put("NEC25", 21)
            .put("CodaBar", 22)
            .put("HK25", 23)
            .put("POSTAL", 24)
            .getMap();
    /**
     * UPC-A and UPC-E both map to the single UPC codec, so each variant can only be switched off
     * by filtering results.
     */
    private static final Map<String, String> upcAliases = MapBuilder2.<String, String>create().put("UPC-A", "UPC").put("UPC-E", "UPC").getMap();

    private static POSLinkScanDecoder instance;
    private final Context appContext;
    private Object scanner;

    private static Object getManagerInstance(Class<?> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return clazz.getMethod("getInstance").invoke(null);
    }

    /**
     * Tracks disabled UPC variants locally, because the shared UPC codec may still be on; decode
     * drops results in these formats.
     */
    private List<String> disabledFormats = new ArrayList<>(8);

    private POSLinkScanDecoder(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Gets the single instance of ScannerDecoder in Device Platform
     */
    public static synchronized POSLinkScanDecoder getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkScanDecoder(context);
        }
        return instance;
    }

    /**
     * callback interface for {@link #asyncDecode(byte[], DecodeCallback)}
     */
    public interface DecodeCallback {
        void onDecoded(DecodeResult result);
    }

    /**
     *  (Aynsc)Decode method，put the <code>barcode</code> to decode, result is return through the <code>DecodeCallback#onDecoded(DecodeResult)</code>callback
     */
    public void asyncDecode(final byte[] barcode, final DecodeCallback callback) {
        // The callback runs on the executor's thread, not on the caller's thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DecodeResult result = decode(barcode);
                callback.onDecoded(result);
            }
        });
    }

    /**
     * Decode method，put the <code>barcode</code> to decode, result is return through return value.
     */

    public DecodeResult decode(byte[] barcode) {
        // Throws IllegalAccessError if init has not succeeded or release has been called.
        ensureInit();
        try {
            Object decodeResult = scanner.getClass().getMethod("startDecode", byte[].class).invoke(scanner, (Object) barcode);
            DecodeResult result;
            // A null platform result becomes a DecodeResult whose format and content are both
            // null.
            if (decodeResult == null) {
                result = new DecodeResult(null, null);
            } else {
                String format = (String) decodeResult.getClass().getMethod("getFormat").invoke(decodeResult);
                String content = (String) decodeResult.getClass().getMethod("getContent").invoke(decodeResult);
                result = new DecodeResult(
                        format == null ? null : format,
                        content == null ? null : content
                );
                // Compares the normalized format. For example, a 12-digit UPC read becomes "UPC-A"
                // and is dropped if UPC-A was disabled.
                if (disabledFormats.contains(result.getFormat())) {
                    result = new DecodeResult(null, null);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().e(e.getMessage());
        }
        return new DecodeResult(null, null);
    }

    public static class DecodeResult {

        private String format;
        private String content;

        /**
         * Refines "UPC" by content length. 12 characters gives UPC-A; 7 or 8 characters starting
         * with 0 or 1 gives UPC-E; anything else stays "UPC".
         */
        private static String normalizeFormat(String format, String content) {
            if ("UPC".equals(format) && content != null) {
                if(content.length() == 12) format = "UPC-A";
                if (  (content.length() == 7 || content.length() == 8)
                   && (content.startsWith("0") || content.startsWith("1"))) format = "UPC-E";
            }
            return format;
        }

        /**
         * Get barcode content.
         *
         * @return barcode content.
         */
        public String getContent() {
            return content;
        }

        /**
         * Get barcode format.
         *
         * @return barcode format.
         */
        public String getFormat() {
            return format;
        }

        private DecodeResult(String format, String content) {
            this.format = normalizeFormat(format, content);
            this.content = content;
        }
    }

    /**
     * inactivate the designated barcode format
     *
     * @param format The barcode format need to be inactivated.
     */
    public void disableFormat(String format) {
        ensureInit();
        LogStaticWrapper.getLog().v("Disable:" + format);
        // The shared UPC codec is turned off only once every alias of it is in disabledFormats.
        // For example, disabling only UPC-A just filters UPC-A results.
        if (upcAliases.containsKey(format)) {
            if (!disabledFormats.contains(format)) disabledFormats.add(format);
            format = upcAliases.get(format);
            List<String> aliases = ArrayUtil.getKeyListFromValue(upcAliases, format);
            if (!ArrayUtil.listContainsSubList(disabledFormats, aliases)) return;
        }
        Integer formatCode = formatCodes.get(format);
        if (formatCode == null) return;

        try {
            Object manager = getManagerInstance(loadScannerClass(appContext));
            manager.getClass().getMethod("disableCodec", int.class).invoke(manager, (int) formatCode);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * activate the designated barcode format
     *
     * @param format The barcode format need to be activated.
     */
    public void enableFormat(String format) {
        ensureInit();
        LogStaticWrapper.getLog().v("Enable:" + format);
        if (upcAliases.containsKey(format)) {
            // Enabling either variant re-enables the shared codec. A variant still in
            // disabledFormats keeps being filtered in decode.
            disabledFormats.remove(format);
            format = upcAliases.get(format);
        }
        Integer formatCode = formatCodes.get(format);
        if (formatCode == null) return;

        try {
            Object manager = getManagerInstance(loadScannerClass(appContext));
            manager.getClass().getMethod("enableCodec", int.class).invoke(manager, (int) formatCode);
        } catch (Exception e) {
            logException(e);
        }
    }


    /**
     * Initialize with the max buffer resolution
     *
     * @param maxWidth  max width of image buffer
     * @param maxHeight max height of image buffer
     * @return true if success, otherwise failed.
     */
    public boolean init(int maxWidth, int maxHeight) {
        LogStaticWrapper.getLog().v("Init scanner decoder:Width=" + maxWidth + ", Height=" + maxHeight);
        try {
            // Replaces any existing scanner reference. Returns false on failure, and leaves the
            // reference unchanged if getInstance itself throws.
            scanner = getManagerInstance(loadScannerClass(appContext));
            scanner.getClass().getMethod("init", Context.class, int.class, int.class).invoke(scanner, appContext, maxWidth, maxHeight);
            return true;
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * <p>Unintialize devices, then called this method, all resources and memories in decoder will be released, but decode method can not be called any more.</p><p>
     * In order to continue using decode, release an instance and then create a new one (don't forget <code>init()</code> method)
     */
    public synchronized void release() {
        // Calling release twice throws on the second call, because scanner is set to null here.
        ensureInit();
        LogStaticWrapper.getLog().v("Release scanner decoder");
        try {
            scanner.getClass().getMethod("unInit").invoke(scanner);
        } catch (Exception e) {
            logException(e);
        }
        scanner = null;
    }

    private void ensureInit() {
        // Throws an Error subclass rather than an Exception, so catch (Exception) blocks in
        // callers do not catch it.
        if (scanner == null) throw new IllegalAccessError("init() is not called!");
    }

    private Class<?> loadScannerClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.scanner.lite.ScannerManagerLite");
    }

    private static void logException(Exception e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }
}
