/*
 * Reads and writes terminal variables through GETVAR and SETVAR manage requests, running
 * synchronously on the caller's thread. getVariable and setVariable follow the same sequence:
 * create a new PosLink, apply the setting, pack the request, call init with the setting, run
 * ProcessTrans, then store that result and unpack the reply. A request carries up to five
 * variables in slots named base, 1, 2, 3 and 4. GetVariableResponse copies five values back in the
 * same slot order, so the name in slot n of the request pairs with the value in slot n of the
 * response. SetVariableResponse returns only the result code and text.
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

public class Variable extends FullIntegrationBase {

    /**
     * Get Variable
     */
    public static GetVariableResponse getVariable(Context context, GetVariableRequest request, CommSetting setting) {

        // A new link is built for each call, so no connection object is shared between calls or
        // threads here.
        PosLink poslink = new PosLink(context);
        poslink.SetCommSetting(setting);
        poslink.ManageRequest = request.pack();

        // Runs after the request is packed and before ProcessTrans. setVariable keeps the same
        // order.
        init(setting);
        ProcessTransResult result = poslink.ProcessTrans();

        GetVariableResponse response = new GetVariableResponse();
        // The ProcessTrans result is stored even when no ManageResponse came back. In that case
        // unpack returns early and only this result is set.
        response.setProcessTransResult(result);
        response.unpack(poslink.ManageResponse);

        return response;
    }

    /**
     * Set Variable
     */
    public static SetVariableResponse setVariable(Context context, SetVariableRequest request, CommSetting setting) {

        // Same sequence as getVariable, differing only in the request and response types.
        PosLink poslink = new PosLink(context);
        poslink.SetCommSetting(setting);
        poslink.ManageRequest = request.pack();

        init(setting);
        ProcessTransResult result = poslink.ProcessTrans();

        SetVariableResponse response = new SetVariableResponse();
        response.setProcessTransResult(result);
        response.unpack(poslink.ManageResponse);

        return response;
    }


    /**
     * 1. getVariable -- Request
     */
    public static class GetVariableRequest extends BaseRequest<ManageRequest> {

        /**
         * Unused slots stay "" and are still packed, so the terminal always receives all five name
         * fields.
         */
        private String variableName = "";
        private String variableName1 = "";
        private String variableName2 = "";
        private String variableName3 = "";
        private String variableName4 = "";
        private String edcType = "";

        public String getEdcType() {
            return edcType;
        }

        public String getVariableName() {
            return variableName;
        }

        public String getVariableName1() {
            return variableName1;
        }

        public String getVariableName2() {
            return variableName2;
        }

        public String getVariableName3() {
            return variableName3;
        }

        public String getVariableName4() {
            return variableName4;
        }

        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }

        public void setVariableName1(String variableName1) {
            this.variableName1 = variableName1;
        }

        public void setVariableName2(String variableName2) {
            this.variableName2 = variableName2;
        }

        public void setVariableName3(String variableName3) {
            this.variableName3 = variableName3;
        }

        public void setVariableName4(String variableName4) {
            this.variableName4 = variableName4;
        }

        @Override
        protected ManageRequest pack() {

            ManageRequest request = new ManageRequest();

            request.TransType = request.ParseTransType("GETVAR");
            // edcType is passed through ParseEDCType, including its "" default when it was never
            // set.
            request.EDCType = request.ParseEDCType(edcType);
            request.VarName = variableName;
            request.VarName1 = variableName1;
            request.VarName2 = variableName2;
            request.VarName3 = variableName3;
            request.VarName4 = variableName4;

            return request;
        }

    }

    /*
     * 2. getVariable -- Response
     */
    public static class GetVariableResponse extends BaseResponse<ManageResponse> {

        /**
         * These keep "" only when unpack receives a null reply. Otherwise they take whatever the
         * VarValue fields hold, including null.
         */
        private String variableValue = "";
        private String variableValue1 = "";
        private String variableValue2 = "";
        private String variableValue3 = "";
        private String variableValue4 = "";

        public String getVariableValue() {
            return variableValue;
        }

        public String getVariableValue1() {
            return variableValue1;
        }

        public String getVariableValue2() {
            return variableValue2;
        }

        public String getVariableValue3() {
            return variableValue3;
        }

        public String getVariableValue4() {
            return variableValue4;
        }

        @Override
        protected void unpack(ManageResponse unPack) {

            // On a null reply the result code, result text and all five values keep their earlier
            // contents.
            if (unPack == null) return;

            this.resultCode = unPack.ResultCode;
            this.resultTxt = unPack.ResultTxt;
            this.variableValue = unPack.VarValue;
            this.variableValue1 = unPack.VarValue1;
            this.variableValue2 = unPack.VarValue2;
            this.variableValue3 = unPack.VarValue3;
            this.variableValue4 = unPack.VarValue4;
        }
    }

    /**
     * 1. setVariable -- Request
     */
    public static class SetVariableRequest extends BaseRequest<ManageRequest> {

        /**
         * Each name is paired with the value of the same slot. For example, setVariableName2("a")
         * and setVariableValue2("b") are packed as VarName2 "a" and VarValue2 "b", and slots that
         * were never set are sent as "" for both name and value.
         */
        private String edcType = "";
        private String variableName = "";
        private String variableValue = "";
        private String variableName1 = "";
        private String variableValue1 = "";
        private String variableName2 = "";
        private String variableValue2 = "";
        private String variableName3 = "";
        private String variableValue3 = "";
        private String variableName4 = "";
        private String variableValue4 = "";

        public String getEdcType() {
            return edcType;
        }

        public String getVariableName() {
            return variableName;
        }

        public String getVariableName1() {
            return variableName1;
        }

        public String getVariableName2() {
            return variableName2;
        }

        public String getVariableName3() {
            return variableName3;
        }

        public String getVariableName4() {
            return variableName4;
        }

        public String getVariableValue() {
            return variableValue;
        }

        public String getVariableValue1() {
            return variableValue1;
        }

        public String getVariableValue2() {
            return variableValue2;
        }

        public String getVariableValue3() {
            return variableValue3;
        }

        public String getVariableValue4() {
            return variableValue4;
        }

        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }

        public void setVariableName1(String variableName1) {
            this.variableName1 = variableName1;
        }

        public void setVariableName2(String variableName2) {
            this.variableName2 = variableName2;
        }

        public void setVariableName3(String variableName3) {
            this.variableName3 = variableName3;
        }

        public void setVariableName4(String variableName4) {
            this.variableName4 = variableName4;
        }

        public void setVariableValue(String variableValue) {
            this.variableValue = variableValue;
        }

        public void setVariableValue1(String variableValue1) {
            this.variableValue1 = variableValue1;
        }

        public void setVariableValue2(String variableValue2) {
            this.variableValue2 = variableValue2;
        }

        public void setVariableValue3(String variableValue3) {
            this.variableValue3 = variableValue3;
        }

        public void setVariableValue4(String variableValue4) {
            this.variableValue4 = variableValue4;
        }

        @Override
        protected ManageRequest pack() {

            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("SETVAR");
            // Parsed the same way as in GetVariableRequest, so both requests treat an unset
            // edcType alike.
            request.EDCType = request.ParseEDCType(edcType);
            request.VarName = variableName;
            request.VarValue = variableValue;
            request.VarName1 = variableName1;
            request.VarValue1 = variableValue1;
            request.VarName2 = variableName2;
            request.VarValue2 = variableValue2;
            request.VarName3 = variableName3;
            request.VarValue3 = variableValue3;
            request.VarName4 = variableName4;
            request.VarValue4 = variableValue4;
            return request;

        }

    }

    /*
     * 2. setVariable -- Response
     */
    public static class SetVariableResponse extends BaseResponse<ManageResponse> {

        @Override
        protected void unpack(ManageResponse unPack) {

            // Only the result code and text are read. A null reply leaves both unchanged.
            if (unPack == null) return;

            this.resultCode = unPack.ResultCode;
            this.resultTxt = unPack.ResultTxt;
        }
    }

}
