/*
 * Answers each remote screenshot request with one JPEG image. A request registers a listener with
 * LocalMonitor and raises a ScreenshotRequested event. When the monitor delivers a screenshot file
 * path, the listener decodes the file, scales it down until it fits 1024 pixels, compresses it and
 * sends an RSCmdScreenshotResponse on the screenshot stream. The listener then unregisters itself,
 * so the next image is sent only after a new request. Stopping the module also unregisters the
 * listener, so no late response follows a stop.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorListener;
import com.ixnevan.incomingsessionlib.monitor.local.LocalMonitor;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ImageFormat;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ResultStatus;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ScreenshotResultParams;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleEvent;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ScreenshotModule extends RsModule {
    /**
     * Fixed at JPEG. sendScreenshotResponse maps it to the wire ImageFormat: PNG and JPEG report
     * success, and any other format reports unknown.
     */
    private static final Bitmap.CompressFormat screenshotFormat = Bitmap.CompressFormat.JPEG;

    // We register a single listener, so we can use the hashCode of this module as identifier
    private final int listenerId = hashCode();

    private MonitorListener screenshotListener = new MonitorListener() {
        @Override
        public void onMonitorData(int id, MonitorId monitorId, MonitorData data) {
            // The monitor delivers the path of an image file as the data value, not pixel data.
            String path = (String) data.getValue();
            // Returns null when the file cannot be read or scaled, and sendScreenshotResponse then
            // reports failure.
            ModuleUtils.IconImage screenshotPixelData = encodeScreenshot(path);
            sendScreenshotResponse(screenshotPixelData);
            // One response per request: the next screenshot is sent only after a new request.
            LocalMonitor.getInstance().unregisterListener(MonitorId.Screenshot, listenerId);
        }
    };

    public ScreenshotModule() {
        super(RsModuleType.Screenshot, 1L);
    }

    @Override
    protected boolean canInitialize() {
        // Every screenshot response is sent on this stream type through getStreamType().
        setStreamType(RemoteStreamType.StreamType_RS_Screenshot);
        return true; // Nothing to do (e.g.setup)
    }

    @Override
    protected boolean canStart() {
        return true; // Nothing to do (e.g. start monitoring)
    }

    @Override
    protected boolean canStop() {
        // Removes a listener still waiting on a request, so no screenshot is sent after the module
        // stops.
        LocalMonitor.getInstance().unregisterListener(MonitorId.Screenshot, listenerId);
        return true;
    }

    @Override
    public boolean handleCommand(Command cmd) {
        if (super.handleCommand(cmd)) {
            return true;
        }

        switch (cmd.getCommandType()) {
            case RSCmdRequestScreenshot:
                handleScreenshotRequest();
                return true;
            default:
                return false;
        }
    }

    // screen shot command was sent
    private void handleScreenshotRequest() {
        // Auto-removal is off because the listener removes itself after sending exactly one
        // response.
        boolean autoRemove = false;
        LocalMonitor.getInstance().registerListener(MonitorId.Screenshot, listenerId, screenshotListener, autoRemove);
        triggerInfo(RsInfoLevel.MajorNews, RsModuleEvent.ScreenshotRequested, R.string.tv_rs_event_screenshot_requested);
    }

    private void sendScreenshotResponse(ModuleUtils.IconImage screenshot) {
        Command cmd = new Command(RSCommand.RSCmdScreenshotResponse);
        ResultStatus result;
        // A missing or empty image gives a response that carries only the failure Result, with no
        // format, data or size.
        if ((screenshot == null) || (screenshot.data == null) || (screenshot.data.length <= 0)) {
            result = ResultStatus.failure;
        } else {
            triggerInfo(RsInfoLevel.Info, R.string.tv_rs_event_screenshot_sent);
            ImageFormat format;
            switch (screenshotFormat) {
                case PNG:
                    format = ImageFormat.png;
                    result = ResultStatus.success;
                    break;
                case JPEG:
                    format = ImageFormat.jpeg;
                    result = ResultStatus.success;
                    break;
                default:
                    format = ImageFormat.unknown;
                    result = ResultStatus.unknown;
                    break;
            }
            // The format and size come from the encoded image, so the receiver can decode the data
            // bytes.
            cmd.addParam(ScreenshotResultParams.Format, format.getValue());
            cmd.addParam(ScreenshotResultParams.Data, screenshot.data);
            cmd.addParam(ScreenshotResultParams.Width, screenshot.width);
            cmd.addParam(ScreenshotResultParams.Height, screenshot.height);
        }
        // Result is added on both paths, so every response carries a status.
        cmd.addParam(ScreenshotResultParams.Result, result.getValue());
        sendRsCommand(cmd, getStreamType());
    }

    /**
     * Decodes the screenshot file and encodes it again, scaled down if it is larger than 1024 pixels.
     */
    private ModuleUtils.IconImage encodeScreenshot(String path) {
        // Check for validity of the bitmap
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Enable inJustDecodeBounds. We want only the image dimension here.
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        boolean performScaling;
        // Non-positive dimensions mean the file is missing or is not a decodable image, so no
        // response data is built.
        if (width <= 0 || height <= 0) {
            Logging.error("ModuleScreenshot", path + " does not exist or is not an image");
            return null;
        } else {
            performScaling = false;
        }
        // halve the size until both sides fit into 1024 pixels
        while ((width > 1024) || (height > 1024)) {
            width /= 2;
            height /= 2;
            performScaling = true;
        }
        // decode the full image
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null) {
            Logging.error("ModuleScreenshot", "Can't decode " + path);
            return null;
        }
        if (performScaling) {
            // Filtering is on to smooth the downscaled image. The width and height here are the
            // halved values from the loop above.
            bmp = Bitmap.createScaledBitmap(bmp, width, height, true);

            if (bmp == null) {
                Logging.error("ModuleScreenshot", "Can't scale Bitmap");
                return null;
            }
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 70 is used as the JPEG compression level, and PNG ignores it.
        bmp.compress(screenshotFormat, 70, stream);
        byte[] rawData = stream.toByteArray();
        // Recycled only after the bytes are copied out by toByteArray.
        bmp.recycle();
        try {
            stream.close();
        } catch (IOException e) {
            Logging.warning("ModuleScreenshot", "IOException in stream.close(): " + e.getMessage());
        }
        // The returned size is the scaled size, so it matches the encoded data.
        return new ModuleUtils.IconImage(width, height, rawData);
    }
}
