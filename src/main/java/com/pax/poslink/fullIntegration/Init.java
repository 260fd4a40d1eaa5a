/*
 * Sends an INIT manage request synchronously and returns the terminal's identity and capability
 * data. Init.init sets AIDL mode from the comm setting before processing, runs the transaction on
 * a new PosLink on the calling thread, and unpacks the manage response into an InitResponse. App
 * name and version come from tagged values in ExtData, and the remaining values come from
 * dedicated response fields.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseResponse;

public class Init extends FullIntegrationBase {

    /**
     * Blocks until ProcessTrans returns. FullIntegrationBase.init runs first, so an AIDL setting
     * turns AIDL mode on for this call and for later ones until reset.
     */
    public static InitResponse init(Context context, CommSetting commSetting) {
        PosLink syncPosLink = new PosLink(context);
        syncPosLink.SetCommSetting(commSetting);

        ManageRequest manageRequest = new ManageRequest();
        manageRequest.TransType = manageRequest.ParseTransType("INIT");
        syncPosLink.ManageRequest = manageRequest;

        FullIntegrationBase.init(commSetting);

        ProcessTransResult processTransResult = syncPosLink.ProcessTrans();

        InitResponse response = new InitResponse();
        response.setProcessTransResult(processTransResult);
        response.unpack(syncPosLink.ManageResponse);

        return response;
    }

    /**
     * Every field starts as an empty string and keeps that value if the manage response is null.
     */
    public static class InitResponse extends BaseResponse<ManageResponse> {

        private String sn = "";

        private String modelName = "";

        private String osVersion = "";

        private String macAddress = "";

        private String linesPerScreen = "";

        private String charsPerLine = "";

        private String appName = "";

        private String appVersion = "";

        private String wifiMac = "";

        private String touchscreen = "";

        private String hardwareConfigurationBitmap = "";

        private String appActivated = "";

        private String licenseExpiry = "";

        public String getAppActivated() {
            return appActivated;
        }

        public String getAppName() {
            return appName;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getCharsPerLine() {
            return charsPerLine;
        }

        public String getHardwareConfigurationBitmap() {
            return hardwareConfigurationBitmap;
        }

        public String getLicenseExpiry() {
            return licenseExpiry;
        }

        public String getLinesPerScreen() {
            return linesPerScreen;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getModelName() {
            return modelName;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public String getSn() {
            return sn;
        }

        public String getTouchscreen() {
            return touchscreen;
        }

        public String getWifiMac() {
            return wifiMac;
        }

        @Override
        protected void unpack(ManageResponse packer) {
            // A null response returns early and leaves the result code and text unset.
            if (packer == null) {
                return;
            }

            this.resultCode = packer.ResultCode;
            this.resultTxt = packer.ResultTxt;

            this.sn = packer.SN;
            this.modelName = packer.ModelName;
            this.osVersion = packer.OSVersion;
            this.macAddress = packer.MacAddress;
            this.linesPerScreen = packer.LinesPerScreen;
            this.charsPerLine = packer.CharsPerLine;

            // AppName and AppVersion are not separate fields of the manage response; they are read
            // out of ExtData tags with readFromExt.
            String extData = packer.ExtData;
            this.appName = POSLinkCommon.readFromExt(extData, "AppName");
            this.appVersion = POSLinkCommon.readFromExt(extData, "AppVersion");

            this.wifiMac = packer.WifiMac;
            this.touchscreen = packer.Touchscreen;
            this.hardwareConfigurationBitmap = packer.HardwareConfigurationBitmap;
            this.appActivated = packer.AppActivated;
            this.licenseExpiry = packer.LicenseExpiry;
        }
    }

}
