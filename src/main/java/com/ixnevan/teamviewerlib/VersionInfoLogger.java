/*
 * Assembles one HTML-styled block describing this client (start time, version, ID, license, OS,
 * architecture, ABIs and Android build properties) and writes it as a single info log entry.
 * Values are read from Settings, ProductVariant and android.os.Build on each call; nothing is
 * stored.
 */
package com.ixnevan.teamviewerlib;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VersionInfoLogger
{
    public static void logVersionInfo()
    {
        Settings settings=Settings.getInstance();
        // Client ID and license are numeric and converted to decimal text for the block.
        long idLong= settings.getClientId();
        long licenseLong=settings.getLicense();
        String id=String.valueOf(idLong);
        String license=String.valueOf(licenseLong);

        String os= Settings.getOsInfo();
        String arch= Settings.getArchitecture();
        String abis= Settings.getAbis();

        // 24-hour HH; the trailing space stays in every formatted time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy '-' HH:mm:ss ",Locale.US);
        Date startupDate = settings.getStartTime();
        String startTime = dateFormat.format(startupDate);

        // Build.TIME is in epoch milliseconds, so it can be passed to Date and shares the start
        // time's format.
        Date buildDate = new Date(android.os.Build.TIME);
        String buildTime = dateFormat.format(buildDate);

        StringBuilder buildString = new StringBuilder();
        // The leading breaks and blue span set the block apart in an HTML log view; each line ends
        // in a br tag rather than a newline.
        buildString.append("<br /><br /><br /><span style=\"color:rgb(0,0,240)\">");
        buildString.append("  TeamViewer start: ").append(startTime).append("<br />");
        // The build number is appended again after the version string without a space, giving for
        // example 11.0.4392 QS(4392).
        buildString.append("  Version: ").append(ProductVariant.getVersionString())
                .append("(").append(4392).append(")").append("<br />");
        buildString.append("  ID:      ").append(id).append("<br />");
        buildString.append("  License: ").append(license).append("<br />");
        buildString.append("  OS:      ").append(os).append("<br />");
        buildString.append("  Arch:    ").append(arch).append("<br />");
        buildString.append("  Abis:    ").append(abis).append("<br />");
        buildString.append("<br />");
        buildString.append("  Device:  ").append("<br />");
        // If reading a Build field throws, the lines appended so far stay, the rest of the device
        // section is dropped, and the span is still closed below.
        try
        {
            buildString.append("  Model:\t  ").append(android.os.Build.MODEL).append("<br />");
            buildString.append("  Release:  ").append(android.os.Build.VERSION.RELEASE).append("<br />");
            buildString.append("  Board:\t  ").append(android.os.Build.BOARD).append("<br />");
            buildString.append("  Brand:\t  ").append(android.os.Build.BRAND).append("<br />");
            buildString.append("  Device:\t  ").append(android.os.Build.DEVICE).append("<br />");
            buildString.append("  Display:\t  ").append(android.os.Build.DISPLAY).append("<br />");
            buildString.append("  Fingerprint:").append(android.os.Build.FINGERPRINT).append("<br />");
            buildString.append("  Host:\t      ").append(android.os.Build.HOST).append("<br />");
            buildString.append("  ID:\t      ").append(android.os.Build.ID).append("<br />");
            buildString.append("  Product:\t  ").append(android.os.Build.PRODUCT).append("<br />");
            buildString.append("  Tags:\t      ").append(android.os.Build.TAGS).append("<br />");
            buildString.append("  Time:\t      ").append(buildTime).append("<br />");
            buildString.append("  Type:\t      ").append(android.os.Build.TYPE).append("<br />");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        buildString.append("  </span><br /><br /><br />");
        Logging.info("VersionInfo:",buildString.toString());
    }
}
