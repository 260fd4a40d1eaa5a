/*
 * Holds every field a manage command can return, as public fields read directly by the caller.
 * unpack has an empty body, so nothing in this class copies data into them. Defaults vary by
 * field: most strings start empty, but many have no initializer and stay null until set, so
 * callers must check for null rather than empty. Nested classes group application info, the PED
 * key inventory and custom MAC output.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.internal.model.ExtDataName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 封装Manage的返回数据
 */
public class ManageResponse extends BaseResponse<ManageResponse> {
    public String ResultCode = ""; // 结果代码
    public String ResultTxt = ""; //结果消息
    public String SN = ""; // 设备序列号
    public String VarValue = ""; // 设置变量名1对应的变量值
    public String VarValue1 = ""; // 设置变量名2对应的变量值
    public String VarValue2 = ""; // 设置变量名3对应的变量值
    public String VarValue3 = ""; // 设置变量名4对应的变量值
    public String VarValue4 = ""; // 设置变量名5对应的变量值
    public String ButtonNum = ""; // 用户操作按钮的最终值（提示）
    public String SigFileName = ""; // 签名图片名称（提示）
    public String PinBlock = ""; // 加密的PIN分块数据
    public String KSN = "";
    public String EntryMode = "";
    public String Track1Data = "";
    public String Track2Data = "";
    public String Track3Data = "";
    public String PAN = "";
    public String MaskedPAN = "";
    /**
     * No initializer: CardHolderName and ServiceCode are null, not "", when no value was set.
     */
    public String CardHolderName;
    public String ServiceCode;
    public String ExpiryDate = "";
    public String QRCode = ""; //二维码信息
    public String Text = "";

    public String EMVData = "";
    /**
     * Both encrypted TLV fields default to null.
     */
    public String EncryptedEMVTLVData;
    public String EncryptedSensitiveTLVData;
    public String ExtData = "";
    public String AuthorizationResult = ""; //To check response EMV result
    public String SignatureFlag = "";
    public String TagList = "";
    public String ModelName = ""; // 型号名称
    @Deprecated
    public String PrimaryFirmVersion = ""; // 主固件版本
    public String OSVersion = ""; // 操作系统版本号
    public String MacAddress = ""; // Mac地址
    public String LinesPerScreen = ""; // 每屏行数
    public String CharsPerLine = ""; // 每行字符数
    public String CardInsertStatus = ""; // 卡插入状态
    public String BarcodeType = "";
    public String BarcodeData = "";
    public String EncryptionTransmissionBlock = ""; //加密传输块。
    public String PinBypassStatus = ""; //PIN绕行状态
    public String CVVCode = "";
    public String ZipCode = "";
    public String SignStatus = "";
    public String LabelSelected = "";
    /**
     * From Token through OnlinePINFlag every field defaults to null, except HALOPerCardType, which
     * starts as "".
     */
    public String Token;
    public String TokenSN;
    public String BlockValue;
    public String UploadMode;
    public String Checksum;
    public String ResultData;
    public String SAFMode;
    public String StartDateTime;
    public String EndDateTime;
    public String DurationInDays;
    public String MaxNumber;
    public String TotalCeilingAmount;
    public String CeilingAmountPerCardType;
    public String HALOPerCardType = "";
    public String AutoUploadIntervalTime;
    public String DeleteSAFConfirmation;
    public String ContactlessTransactionPath;
    public String OnlinePINFlag;
    /**
     * VASResponseInfo, MultiMerchant, DeviceInfo, GetPEDInfoResponse and CustomMACInfo are created
     * up front, so reading their members never needs a null check on the container.
     */
    public VASResponseInfo VASResponseInfo = new VASResponseInfo();
    public String WifiMac;
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public DeviceInfo DeviceInfo = new DeviceInfo();
    public String Cvm = "";
    public String TxnResult = "";
    public String TxnPath = "";
    public String IssuerScriptResults = "";
    public String Touchscreen = "";
    public GetPEDInfoResponse GetPEDInfoResponse = new GetPEDInfoResponse();
    public String PinpadType = "";
    public String LuhnValidationResult = "";
    public String HardwareConfigurationBitmap = "";
    /**
     * This default is an immutable empty list; calling add on it throws
     * UnsupportedOperationException, so it must be replaced with a new list, not appended to.
     */
    public List<String> CustomEncryptedData = Collections.emptyList();
    public CustomMACInfo CustomMACInfo = new CustomMACInfo();
    public String AppActivated = "";
    public String LicenseExpiry = "";
    public String EncryptionResultData = "";

    /**
     * Empty body; the argument is ignored and no field is touched here.
     */
    @Override
    protected void unpack(ManageResponse response) {

    }


    /**
     * Each field carries an ExtDataName annotation naming the key it is tied to, APPNAME and
     * APPVERSION.
     */
    public static class DeviceInfo {
        @ExtDataName("APPNAME")
        public String AppName = "";
        @ExtDataName("APPVERSION")
        public String AppVersion = "";
    }

    /**
     * Element type of the TMK, TPK, TAK and TDK lists in GetPEDInfoResponse.
     */
    public static class MasterSessionKeyInfo {
        public String KeySlot = "";
        public String KCV = "";
    }

    /**
     * Element type of the DUKPTKey and AESDUKPTKey lists.
     */
    public static class DUKPTKeyInfo {
        public String KeySlot = "";
        public String KSN = "";
        public String KCV = "";
    }

    /**
     * The four slot-count strings default to null. The six key lists start as empty mutable
     * ArrayLists.
     */
    public static class GetPEDInfoResponse {
        public String DUKPTAvailableKeySlotCount;
        public String AESDUKPTAvailableKeySlotCount;
        public String MasterAvailableKeySlotCount;
        public String SessionAvailableKeySlotCount;
        public List<DUKPTKeyInfo> DUKPTKey = new ArrayList<>();
        public List<DUKPTKeyInfo> AESDUKPTKey = new ArrayList<>();
        public List<MasterSessionKeyInfo> TMK = new ArrayList<>();
        public List<MasterSessionKeyInfo> TPK = new ArrayList<>();
        public List<MasterSessionKeyInfo> TAK = new ArrayList<>();
        public List<MasterSessionKeyInfo> TDK = new ArrayList<>();
    }

    /**
     * Custom MAC output; both fields start empty.
     */
    public static class CustomMACInfo {
        public String Data = "";
        public String KSN = "";
    }
}
