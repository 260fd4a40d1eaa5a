/*
 * Passes online authorization data to the terminal and reads back the final authorization result,
 * EMV data and issuer script results. That data is the result, response code, authorization code,
 * issuer authentication data and two issuer scripts. completeOnlineEMV packs a
 * CompleteOnlineEMVRequest into a COMPLETEONLINEEMV ManageRequest, runs it synchronously on a new
 * PosLink and unpacks the reply. Each call builds its own PosLink, so no link state is kept
 * between calls.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

public class CompleteOnlineEMV extends FullIntegrationBase {
    /**
     * Runs on the caller's thread and returns only after ProcessTrans does. The transport result
     * is attached before unpack, so it is present even when the ManageResponse is null.
     */
    public static CompleteOnlineEMVResponse completeOnlineEMV(Context context, CompleteOnlineEMVRequest request, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);
        posLink.ManageRequest = request.pack();
        FullIntegrationBase.init(commSetting);

        ProcessTransResult result = posLink.ProcessTrans();
        CompleteOnlineEMVResponse response = new CompleteOnlineEMVResponse();
        response.setProcessTransResult(result);
        response.unpack(posLink.ManageResponse);

        return response;
    }

    /**
     * Authorization result and EMV data come from ManageResponse fields; issuer script results
     * come from ExtData. Each field stays empty when unpack receives null.
     */
    public static class CompleteOnlineEMVResponse extends BaseResponse<ManageResponse> {
        private String authorizationResult = "";
        private String emvData = "";
        private String issuerScriptResults = "";

        @Override
        protected void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }
            this.resultCode = response.ResultCode;
            this.resultTxt = response.ResultTxt;
            this.authorizationResult = response.AuthorizationResult;
            this.emvData = response.EMVData;
            // There is no dedicated ManageResponse field for this, so it is read from ExtData
            // under the key "IssuerScriptResults".
            this.issuerScriptResults = POSLinkCommon.readFromExt(response.ExtData, "IssuerScriptResults");
        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getEmvData() {
            return emvData;
        }

        public String getIssuerScriptResults() {
            return issuerScriptResults;
        }
    }

    /**
     * Every field defaults to empty and is copied unchanged by pack. Nothing here validates or
     * reformats the values, so they must already be in the form the terminal expects.
     */
    public static class CompleteOnlineEMVRequest extends BaseRequest<ManageRequest> {
        private String onlineAuthorizationResult = "";
        private String responseCode = "";
        private String authorizationCode = "";
        private String issuerAuthenticationData = "";
        private String issuerScript1 = "";
        private String issuerScript2 = "";
        private String tagList = "";
        private String continuousScreen = "";

        public void setOnlineAuthorizationResult(String onlineAuthorizationResult) {
            this.onlineAuthorizationResult = onlineAuthorizationResult;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public void setAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
        }

        public void setIssuerAuthenticationData(String issuerAuthenticationData) {
            this.issuerAuthenticationData = issuerAuthenticationData;
        }

        public void setIssuerScript1(String issuerScript1) {
            this.issuerScript1 = issuerScript1;
        }

        public void setIssuerScript2(String issuerScript2) {
            this.issuerScript2 = issuerScript2;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        /**
         * Unlike AuthorizeRequest.pack, no TimeOut is set on this request.
         */
        @Override
        protected ManageRequest pack() {
            final ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("COMPLETEONLINEEMV");
            request.OnlineAuthorizationResult = onlineAuthorizationResult;
            request.ResponseCode = responseCode;
            request.AuthorizationCode = authorizationCode;
            request.IssuerAuthenticationData = issuerAuthenticationData;
            request.IssuerScript1 = issuerScript1;
            request.IssuerScript2 = issuerScript2;
            request.TagList = tagList;
            request.ContinuousScreen = continuousScreen;
            return request;
        }
    }
}
