/*
 * Identifies which hardware product the app runs on and caches the answer for the process.
 * derivePlatformProductInfo checks system properties in order. It first looks up the OEM model id
 * in the fixed table from allProductInfos, then tries a product-name match, and last reads
 * hardware properties in getISeries1Info, which can build an entry that is not in the table. The
 * eloPlatform field of the result is what DeviceManager uses to pick peripheral implementations. A
 * null result is not cached, so an unknown device is probed again on each call.
 */
package com.brivetor.device;

import android.util.Log;

import com.brivetor.device.enums.EloPlatform;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class ProductInfo {

    /**
     * Same string as the key of the I_SERIES_1 entry in allProductInfos.
     */
    static final String PRODUCT_KEY_I_SERIES_1 =   "I-SERIES-1";
    /**
     * Table key for the entry returned when the product name matches the development-board check.
     */
    static final String PRODUCT_KEY_PAYPOINT_1 =   "PAYPOINT-1";

    static private final String TAG = "ProductInfo";

    /**
     * Holds the first non-null derived result; stays null while the platform is unknown.
     */
    static private ProductInfo thisPlatformProductInfo = null;

    public String fullname;
    public String name;
    public EloPlatform eloPlatform;
    public boolean hasGsensor;
    /**
     * Taken from the table or from the panel property; getISeries1Info leaves it 0 when it cannot
     * map the panel.
     */
    public int screensize;

    ProductInfo(String fullname, String name, EloPlatform eloPlatform, boolean hasGsensor, int screensize) {
        this.fullname = fullname;
        this.name = name;
        this.eloPlatform = eloPlatform;
        this.hasGsensor = hasGsensor;
        this.screensize = screensize;
    }

    /**
     * Gets all known products.
     *
     * @return map of all known products, keyed by model id or product key
     */
    private static HashMap<String, ProductInfo> allProductInfos() {
        // Each call builds new ProductInfo objects, so a table lookup never returns the object
        // cached in thisPlatformProductInfo.
        HashMap<String, ProductInfo> products = new HashMap<>();
        // Model-id entries are keyed by the value of persist.sys.oem.model.id; for example, "150"
        // gives platform PAYPOINT_REFRESH with screensize 15.
        products.put(
                "110", new ProductInfo("PAYPOINT-1.5_7.1.1_G-SENSOR_PANEL-10", "PAYPOINT-1.5",
                        EloPlatform.PAYPOINT_REFRESH, true, 15));
        products.put(
                "150", new ProductInfo("PAYPOINT-1.5_7.1.1_G-SENSOR_PANEL-50", "PAYPOINT-1.5",
                        EloPlatform.PAYPOINT_REFRESH, true, 15));
        products.put(
                "130", new ProductInfo("PAYPOINT-2.0-EVT0_7.1.1_G-SENSOR_PANEL-30", "PAYPOINT-2.0",
                        EloPlatform.PAYPOINT_2, true, 15));
        products.put(
                "170", new ProductInfo("PAYPOINT-2.0-EVT0_7.1.1_G-SENSOR_PANEL-70", "PAYPOINT-2.0",
                        EloPlatform.PAYPOINT_2, true, 15));
        products.put(
                "230", new ProductInfo("PAYPOINT-2.0_7.1.1_G-SENSOR_PANEL-30", "PAYPOINT-2.0",
                        EloPlatform.PAYPOINT_2, true, 15));
        products.put(
                "270", new ProductInfo("PAYPOINT-2.0_7.1.1_G-SENSOR_PANEL-70", "PAYPOINT-2.0",
                        EloPlatform.PAYPOINT_2, true, 15));
        // The only table entry whose hasGsensor is false.
        products.put("380", new ProductInfo("PUCK_PANEL-80", "PUCK", EloPlatform.PUCK, false, 15));
        products.put(
                "420", new ProductInfo("I-SERIES-2.0-STD_10_7.1.1_G-SENSOR_PANEL-20", "I-SERIES-2.0-STD",
                        EloPlatform.I_SERIES_2, true, 10));
        products.put(
                "530", new ProductInfo("I-SERIES-2.0-STD_15_7.1.1_G-SENSOR_PANEL-30", "I-SERIES-2.0-STD",
                        EloPlatform.I_SERIES_2, true, 15));
        products.put(
                "640", new ProductInfo("I-SERIES-2.0-STD_22_7.1.1_G-SENSOR_PANEL-40", "I-SERIES-2.0-STD",
                        EloPlatform.I_SERIES_2, true, 22));
        products.put(
                "720", new ProductInfo("I-SERIES-2.0-VAL_10_7.1.1_G-SENSOR_PANEL-20", "I-SERIES-2.0-VAL",
                        EloPlatform.I_SERIES_2, true, 10));
        products.put(
                "860", new ProductInfo("I-SERIES-2.0-VAL_15_7.1.1_G-SENSOR_PANEL-60", "I-SERIES-2.0-VAL",
                        EloPlatform.I_SERIES_2, true, 15));

        /* Entries looked up by product key rather than model id
         */
        products.put(
                PRODUCT_KEY_PAYPOINT_1, new ProductInfo("PAYPOINT-1.0", "PAYPOINT-1.0",
                        EloPlatform.PAYPOINT_1, true, 10));
        // Reachable only if the model-id property itself equals this key, because the other lookup
        // paths never ask for it.
        products.put(
                "I-SERIES-1", new ProductInfo("I-SERIES-1.0", "I-SERIES-1.0",
                        EloPlatform.I_SERIES_1, true, 10));
        return products;
    }

    /**
     * Get the product info for the current platform
     *
     * @return product info, null if unknown.
     */
    static ProductInfo getProductInfo() {
        // Derivation runs again whenever the cached value is null, so an unrecognised platform is
        // probed, and logged, on every call.
        if (thisPlatformProductInfo == null) {
            thisPlatformProductInfo = derivePlatformProductInfo();
        }
        return thisPlatformProductInfo;
    }

    /**
     * Derive the product info for the current platform.
     * Use persist.sys.oem.model.id. Then try product name. (ro.product.name).  Lastly use hardware properties
     * to determine the platform.
     *
     * @return product information, null if unknown
     */
    private static ProductInfo derivePlatformProductInfo() {

        // Try model ID first
        String model = MiscUtils.getSysProperty("persist.sys.oem.model.id");
        // A model id that is not in the table falls through to the product-name check; containsKey
        // and get each build a new table.
        if (allProductInfos().containsKey(model)) {
            return allProductInfos().get(model);
        }
        String product = MiscUtils.getSysProperty("ro.product.name");

        // Special support for the PAYPOINT development
        if (product.equalsIgnoreCase("sabresd_6dq")) {
            // Returns the PAYPOINT_1 entry, which DeviceManager rejects as unsupported.
            return allProductInfos().get(PRODUCT_KEY_PAYPOINT_1);
        }
        // Fall back to hardware properties
        ProductInfo info = getISeries1Info();
        if (info != null) {
            return info;
        }

        // Reached only when the table, the product name and the hardware checks have all failed.
        Log.e(TAG, "Unknown platform.  Model = " + model + ", product = " + product);
        return null;
    }

    private static ProductInfo getISeries1Info() {
        String hardware = MiscUtils.getSysProperty("ro.hardware");
        // This hardware value maps straight to a PAYPOINT_1 result without reading any further
        // properties.
        if (hardware.equals("freescale")) {
            return new ProductInfo("PAYPOINT_G-SENSOR", "PAYPOINT-1.0", EloPlatform.PAYPOINT_1, true, 10);
        }

        if (hardware.equals("qcom")) {
            // Verify it is an ELO OEM device
            if (!MiscUtils.getSysProperty("ro.product.manufacturer").equals("Elo Touch Solutions")) {
                return null;
            }

            boolean hasGsensor = MiscUtils.getSysProperty("sys.product.gsensor").equals("32");
            // The defaults give I_SERIES_1, name LIDS and screen size 0 when the panel value is
            // none of those checked below.
            int screenSize = 0;
            String panel = MiscUtils.getSysProperty("sys.product.panel");
            String name = "LIDS";
            EloPlatform platform = EloPlatform.I_SERIES_1;
            // Panel "80" switches to AECM and leaves screenSize 0, so the full name gets no size
            // part.
            if (panel.equals("80")) {
                platform = EloPlatform.AECM;
                name = "AECM";
            } else if (panel.equals("64")) {
                screenSize = 22;
            } else if (panel.equals("48")) {
                screenSize = 15;
            } else if (panel.equals("32")) {
                screenSize = 10;
            }

            // Affects only the full name, not any field that DeviceManager reads.
            boolean hasNoWifi = MiscUtils.getSysProperty("ro.build.oemproj").contains("6lu");

            // Parts are joined with underscores; for example, panel "48", sys.product.gsensor "32"
            // and an oemproj containing "6lu" give "LIDS_15_G-SENSOR_NO-WIFI", while panel "80"
            // with no g-sensor gives just "AECM".
            StringBuilder sb = new StringBuilder();
            sb.append(name);
            if (screenSize != 0) {
                sb.append("_").append(screenSize);
            }
            if (hasGsensor) {
                sb.append("_G-SENSOR");
            }
            if (hasNoWifi) {
                sb.append("_NO-WIFI");
            }

            // This object is not added to the table, but getProductInfo caches it just like a
            // table entry.
            return new ProductInfo(sb.toString(), name, platform, hasGsensor, screenSize);
        }
        return null;
    }
}
