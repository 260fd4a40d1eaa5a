/*
 * Asks the terminal for a file checksum in a single blocking exchange. checkFile packs the file
 * name into a CHECKFILE request and runs ProcessTrans on a new PosLink on the caller's thread. It
 * then copies the result code, text and checksum into the response.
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

public class CheckFile extends FullIntegrationBase {
    public static CheckFileResponse checkFile(Context context, CheckFileRequest request, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request.pack();
        FullIntegrationBase.init(commSetting);

        // Runs on the caller's thread; unlike AuthorizeCard.authorize, nothing here moves the work
        // to TaskExecutor.
        ProcessTransResult result = posLink.ProcessTrans();
        CheckFile.CheckFileResponse response = new CheckFile.CheckFileResponse();
        response.setProcessTransResult(result);
        response.unpack(posLink.ManageResponse);

        return response;
    }

    public static class CheckFileResponse extends BaseResponse<ManageResponse> {
        private String checksum = "";

        @Override
        protected void unpack(ManageResponse response) {
            // A null ManageResponse leaves checksum empty and the result fields untouched; the
            // transport result is already attached by checkFile before unpack.
            if (response == null) {
                return;
            }
            this.resultCode = response.ResultCode;
            this.resultTxt = response.ResultTxt;
            this.checksum = response.Checksum;
        }

        public String getChecksum() {
            return checksum;
        }
    }

    public static class CheckFileRequest extends BaseRequest<ManageRequest> {
        private String fileName = "";

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected ManageRequest pack() {
            final ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("CHECKFILE");
            request.FileName = this.fileName;
            return request;
        }
    }
}
