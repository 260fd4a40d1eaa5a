/*
 * Reads and writes EMV TLV data on the terminal through two synchronous calls. getEMVTLVData sends
 * a GETEMVTLVDATA request with a TLV type and tag list and returns EMV data. setEMVTLVData sends a
 * SETEMVTLVDATA request with a TLV type and EMV data and returns a tag list. Both build a new
 * PosLink, initialize the base with the same CommSetting, run ProcessTrans on the caller's thread
 * and unpack the ManageResponse.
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

public class EMVTLVData extends FullIntegrationBase {
    public static GetTLVResponse getEMVTLVData(Context context, GetTLVRequest request, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request.pack();
        FullIntegrationBase.init(commSetting);

        ProcessTransResult result = posLink.ProcessTrans();
        GetTLVResponse response = new GetTLVResponse();
        response.setProcessTransResult(result);
        response.unpack(posLink.ManageResponse);

        return response;
    }

    /**
     * Same sequence as getEMVTLVData; only the request and response types differ.
     */
    public static SetTLVResponse setEMVTLVData(Context context, SetTLVRequest request, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request.pack();
        FullIntegrationBase.init(commSetting);

        ProcessTransResult result = posLink.ProcessTrans();
        EMVTLVData.SetTLVResponse response = new EMVTLVData.SetTLVResponse();
        response.setProcessTransResult(result);
        response.unpack(posLink.ManageResponse);

        return response;
    }

    public static class GetTLVResponse extends BaseResponse<ManageResponse> {
        private String emvData = "";

        @Override
        protected void unpack(ManageResponse response) {
            // A null ManageResponse leaves emvData empty and the result fields untouched; the
            // transport result is still attached by getEMVTLVData.
            if (response == null) {
                return;
            }
            this.resultCode = response.ResultCode;
            this.resultTxt = response.ResultTxt;
            this.emvData = response.EMVData;
        }

        public String getEmvData() {
            return emvData;
        }
    }

    public static class GetTLVRequest extends BaseRequest<ManageRequest> {
        /**
         * Defaults to empty, unlike SetTLVRequest, whose TLV type defaults to "00".
         */
        private String tlvType = "";
        private String tagList = "";

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setTlvType(String tlvType) {
            this.tlvType = tlvType;
        }

        @Override
        protected ManageRequest pack() {
            final ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("GETEMVTLVDATA");
            request.TLVType = this.tlvType;
            request.TagList = this.tagList;
            return request;
        }
    }

    /**
     * The set reply returns a tag list, taken from ManageResponse.TagList, rather than EMV data.
     */
    public static class SetTLVResponse extends BaseResponse<ManageResponse> {
        private String tagList = "";

        @Override
        protected void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }
            this.resultCode = response.ResultCode;
            this.resultTxt = response.ResultTxt;
            this.tagList = response.TagList;
        }

        public String getTagList() {
            return tagList;
        }
    }

    public static class SetTLVRequest extends BaseRequest<ManageRequest> {
        /**
         * Defaults to "00", not empty, so a TLV type is sent even when setTLVType is never called.
         */
        private String tlvType = "00";
        private String emvData = "";

        public void setEMVData(String emvData) {
            this.emvData = emvData;
        }

        public void setTLVType(String tlvType) {
            this.tlvType = tlvType;
        }

        @Override
        protected ManageRequest pack() {
            final ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("SETEMVTLVDATA");
            request.TLVType = this.tlvType;
            request.EMVData = this.emvData;

            return request;
        }
    }
}
