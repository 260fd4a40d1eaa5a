/*
 * Sends an UPDATERESOURCE manage request synchronously on the caller's thread and returns the
 * terminal's result code and text. updateResource creates a new PosLink, applies the settings,
 * packs the request, calls init with the same settings, then runs ProcessTrans and unpacks the
 * reply. The request carries the file's absolute path together with the file type, timeout and
 * target device.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

import java.io.File;

public class UpdateResource extends FullIntegrationBase {
    public static UpdateResourceResponse updateResource(Context context,
                                                        UpdateResourceRequest request, CommSetting settings) {

        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(settings);
        posLink.ManageRequest = request.pack();
        // Called after the request is packed and before ProcessTrans, the same order used by the
        // other synchronous commands.
        init(settings);
        ProcessTransResult result = posLink.ProcessTrans();
        UpdateResourceResponse updateResourceResponse = new UpdateResourceResponse();
        updateResourceResponse.setProcessTransResult(result);
        updateResourceResponse.unpack(posLink.ManageResponse);
        return updateResourceResponse;
    }

    public static class UpdateResourceRequest extends BaseRequest<ManageRequest> {
        /**
         * Has no default, so setFile must be called before pack. A null file makes getAbsolutePath
         * throw NullPointerException.
         */
        private File file;
        private String fileType = "";
        private String timeout = "";
        private String targetDevice = "";

        public void setFile(File file) {
            this.file = file;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public void setTargetDevice(String targetDevice) {
            this.targetDevice = targetDevice;
        }

        public void setTimeout(String timeout) {
            this.timeout = timeout;
        }

        @Override
        protected ManageRequest pack() {

            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("UPDATERESOURCE");
            // A relative File is resolved against the process working directory before its path is
            // sent.
            request.ImagePath = file.getAbsolutePath();
            request.FileType = fileType;
            request.TimeOut = timeout;
            request.TargetDevice = targetDevice;

            return request;
        }

    }

    public static class UpdateResourceResponse extends
            BaseResponse<ManageResponse> {


        @Override
        protected void unpack(ManageResponse unpack) {
            // A null reply leaves the result code and text at their defaults.
            if (unpack == null) return;
            this.resultCode = unpack.ResultCode;
            this.resultTxt = unpack.ResultTxt;
        }
    }

}
