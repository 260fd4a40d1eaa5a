// Stand-in for DigitalPersona U.are.U (com.digitalpersona.uareu), which the registry does not
// serve: a fingerprint reader SDK. A reader is a device; ReaderCollection finds none here, so nothing
// implements this.
package com.digitalpersona.uareu;

public interface Reader {
    enum Priority { COOPERATIVE, EXCLUSIVE }

    enum ImageProcessing { IMG_PROC_DEFAULT, IMG_PROC_PIV }

    class Description {
        public String name;
    }

    class Capabilities {
        public int[] resolutions;
    }

    class CaptureResult {
        public Fid image;
    }

    void Open(Priority priority) throws UareUException;

    void Close() throws UareUException;

    void CancelCapture() throws UareUException;

    CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout) throws UareUException;

    Description GetDescription();

    Capabilities GetCapabilities();
}
