/*
 * Holds every parameter a manage command can carry as public mutable fields, which callers set
 * directly before handing the object on. pack() returns this same instance unchanged, so the
 * fields go out exactly as the caller left them. Most string fields start empty, but a few start
 * with a value: EncryptionType is "1", and ContinuousScreen and TargetDevice are "0". The numeric
 * codes TransType, EDCType and Trans start at -1 to mean unset. Nested classes group
 * wallet-program and custom MAC data. The three Parse methods turn a name into its position in a
 * POSLinkCommon name table, but ParseTransType counts from 1 while the other two count from 0.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 封装Manage请求数据
 */
public class ManageRequest extends BaseRequest<ManageRequest> {
    /**
     * -1 marks "not chosen"; ParseTransType returns positions starting at 1, so a real match can
     * never collide with the -1 default.
     */
    public int TransType = -1; // 交易类型
    /**
     * ParseEDCType returns a 0-based index, so 0 is a real entry here and only -1 means unset.
     */
    public int EDCType = -1; // EDC类型
    /**
     * Filled the same way as EDCType: ParseTrans gives a 0-based index into transNames, or -1 when
     * nothing matches.
     */
    public int Trans = -1; // 交易数据
    public String VarName = ""; // 变量名1
    public String VarValue = ""; // 变量值1
    public String VarName1 = ""; // 变量名2
    public String VarValue1 = ""; // 变量值2
    public String VarName2 = ""; // 变量名3
    public String VarValue2 = ""; // 变量值3
    public String VarName3 = ""; // 变量名4
    public String VarValue3 = ""; // 变量值4
    public String VarName4 = ""; // 变量名5
    public String VarValue4 = ""; // 变量值5
    public String Title = ""; // 标题（提示）
    public String Button1 = ""; // 按钮1（提示）
    public String Button2 = ""; // 按钮2（提示）
    public String Button3 = ""; // 按钮3（提示）
    public String Button4 = ""; // 按钮4（提示）
    public String DisplayMessage = ""; // 提示信息内容
    public String DisplayMessage2 = ""; // 提示信息内容2
    public String X = ""; // 元件/背景的位置
    public String Y = ""; // 元件/背景的位置
    public String W = ""; // 元件/背景的位置
    public String H = ""; // 元件/背景的位置
    public String ImagePath = ""; // 图片路径（提示）
    public String ImageName = ""; // 图片名称（提示）
    public int Upload = 0; // 上传模式
    public String HRefNum = ""; // 凭证参考号
    public String TimeOut = ""; // 超时设置
    public String ThankYouTitle = ""; // 感谢标题
    public String ThankYouMessage1 = ""; // 感谢信息1
    public String ThankYouMessage2 = ""; // 感谢信息2
    public String ThankYouTimeOut = ""; // 感谢页面显示时间
    public String AccountNumber = ""; // 指定卡号
    /**
     * Unlike most string fields, this one starts as "1" rather than empty, so the default is sent
     * even if the caller never touches it.
     */
    public String EncryptionType = "1"; // 默认为1
    public String KeySlot = ""; // 秘钥KEY参数
    public String PinMinLength = ""; // 允许PIN码的最小长度
    public String PinMaxLength = ""; // 允许PIN码的最大长度
    /**
     * Marked deprecated; NullPin on the next line carries the same description and is not
     * deprecated.
     */
    @Deprecated
    public String NullPinFlag = ""; // Null Pin(是否跳过密码输入)
    public String NullPin = ""; // Null Pin(是否跳过密码输入)
    public String PINBypass = ""; // 启用/禁用旁路键
    public String PinAlgorithm = ""; // PIN块算法格式
    public String MagneticSwipeEntryFlag = ""; // 刷卡输入
    public String ManualEntryFlag = ""; // 手动输入卡号与到期日
    public String ContactlessEntryFlag = ""; // 启用/禁用 Tap交互
    public String ContactEMVEntryFlag = ""; // 启用/禁用接触EMV
    public String ScannerEntryFlag = ""; // 二维码读卡器是否激活
    public String FrontCameraFlag = ""; // Enable / Disable Front Camera
    public String RearCameraFlag = ""; // Enable / Disable Rear Camera
    public String ExpiryDatePrompt = ""; // 是否显示到期日页面
    public String EncryptionFlag = ""; // 是否加密
    public String MINAccountLength = ""; // 最小账号长度
    public String MAXAccountLength = ""; // 最大账号长度
    public String InputType = ""; // 指定输入框的输入类型
    public String DefaultValue = ""; // 在弹出的输入框里设置默认值
    public String MINLength = ""; // 输入的最小长度
    public String MAXLength = ""; // 输入的最大长度
    public String FileName = ""; // 签名文件名称
    public String SigSavePath = "";
    public String Amount = ""; // 基本交易金额
    public String CashBackAmt = ""; // 现金返现金额
    public String SurchargeAmt = ""; // 附加费用金额
    public String TipAmt = ""; // 小费金额
    public String TaxAmt = ""; // 税费金额
    public String CurrencyCode = ""; // 货币编码
    public String CountryCode = ""; // 国家编码
    public String MerchantDecision = ""; // 商户决定
    public String ExtData = ""; // 传递扩展数据
    public String OnlineAuthorizationResult = ""; // 在线授权的结果
    public String ResponseCode = ""; // 响应码
    public String AuthorizationCode = ""; // 授权码
    public String IssuerAuthenticationData = ""; // 发卡行认证数据
    public String IssuerScript1 = ""; // 发行人返回的脚本1
    public String IssuerScript2 = ""; // 发行人返回的脚本2
    public String Message1 = ""; // 交易结果标题
    public String Message2 = ""; // 交易结果消息的内容
    public String TLVType = ""; // TLV类型
    public String TagList = ""; // EMV标签列表
    public String EMVData = ""; // EMV数据
    public String SAFMode = ""; // SAF管理模式
    public String StartDateTime = "";
    public String EndDateTime = "";
    public String DurationInDays = "";
    public String MaxNumber = "";
    public String TotalCeilingAmount = "";
    public String CeilingAmountPerCardType = "";
    public String HALOPerCardType = "";
    public String SAFUploadMode = ""; // SAF上传模式
    public String AutoUploadIntervalTime = "";
    public String DeleteSAFConfirmation = "";
    public String ButtonColor1 = ""; // 按钮1的颜色
    public String ButtonColor2 = ""; // 按钮2的颜色
    public String ButtonColor3 = ""; // 按钮3的颜色
    public String Text = ""; // 显示文本
    public String ButtonKey1 = ""; // 按钮1对应的按键
    public String ButtonKey2 = ""; // 按钮2对应的按键
    public String ButtonKey3 = ""; // 按钮3对应的按键
    public String EnableHardKey = ""; // 启用或禁用硬按键
    public String HardKeyList = ""; // 硬件按键列表
    public String LastReceipt = ""; // 是否打印最后一张收据
    public String RefNum = ""; // 参考号
    public String ECRRefNum = ""; // ECR参考号
    public String PrintCopy = ""; // 打印份数
    public String PrintData = ""; // 打印数据
    public String TopDown = ""; // 输出顺序
    public String TaxLine = ""; // 税费行
    public String TotalLine = ""; // 总计行
    public String ImageDescription = ""; // 图片描述
    public String ItemData = ""; // 物品清单的详细信息
    public String EmvKernelConfigurationSelection = ""; // EMV内核配置选择
    public String TransactionDate = ""; // 交易日期
    public String TransactionTime = ""; // 交易时间
    public String CurrencyExponent = ""; // 货币指数
    public String CVVPrompt = ""; // 是否需要CVV码
    public String ZipCodePrompt = ""; // 是否需要Zip码
    public String FallbackSwipeEntryFlag = ""; // 刷卡回退
    public String MerchantCategoryCode = "";
    public String SignatureBox = ""; // 是否启用签名框
    public String Label1 = ""; // 标签1
    public String Label2 = ""; // 标签2
    public String Label3 = ""; // 标签3
    public String Label4 = ""; // 标签4
    public String Label1Property = ""; // 标签1属性
    public String Label2Property = ""; // 标签2属性
    public String Label3Property = ""; // 标签3属性
    public String Label4Property = ""; // 标签4属性
    public String ButtonType = ""; // 按钮类型
    public String PaddingChar = ""; // 填充字符
    public String TrackDataSentinel = ""; // 磁道数据的起止符
    public String CameraScanReader = ""; // 启用/禁用相机扫码读卡器
    public String VASProgram = "";
    public String VASMode = "";
    /**
     * These three wallet objects are created up front, so callers can set their sub-fields
     * directly without checking for null first.
     */
    public GoogleSmartTap GoogleSmartTapData = new GoogleSmartTap();
    public ApplePayVAS ApplePayVASData = new ApplePayVAS();
    public GoogleSmartTapPushService GoogleSmartTapPushServiceData = new GoogleSmartTapPushService();
    public String TokenCommand = "";
    public String Token = "";
    public String TokenSN = "";
    public String ExpiryDate = "";
    public String ContinuousScreen = "0";
    public String M1Command = "";
    public String BlockNo = "";
    public String Password = "";
    public String PasswordType = "";
    public String BlockValue = "";
    public String UpdateBlockNo = "";
    public String TransactionSequenceNumber = "";
    public String LineItemAction = "";
    public String ItemIndex = "";
    public String PinpadType = "";
    public String SourceKeyType = "";
    public String SourceKeyIndex = "";
    public String DestinationKeyType = "";
    public String DestinationKeyValue = "";
    public String DestinationKeyIndex = "";
    public String CheckMode = "";
    public String CheckBuffer = "";
    public String InputData ="";
    public String EncryptionBitmap ="";
    public String MACKeySlot ="";
    public String MACWorkMode ="";
    public String EncryptionKeySlot ="";
    public String FallbackInsertEntryFlag= "";
    public String AcceptedCardType = "";
    public String AmountLine = "";
    /**
     * The field has the same name as its type; Java tells them apart by context, so MultiMerchant
     * still works as a type name inside this class.
     */
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public String KeyType = "";
    public String BarcodeType = "";
    public String BarcodeData = "";
    public String FileType = "";
    public String FilePath = "";
    public String ReceiptPrint= "";
    public String TransactionCVMLimit= "";
    public String MACKeyType= "";
    public String KSNFlag = "";
    @Deprecated
    public String EnableLuhnCheck = "";
    /**
     * Collections.emptyList() is immutable, so calling add on this default throws
     * UnsupportedOperationException; assign a new list instead of appending.
     */
    public List<String> CustomData = Collections.emptyList();
    public String FallbackToManualEntryFlag= "";
    public String InputTextTitle = "";
    public String InputText = "";
    public String IconName = "";
    public String TargetDevice = "0";
    /**
     * Created up front like the wallet objects; its KeyType, WorkMode and KeySlot are separate
     * from the top-level fields with the same names.
     */
    public CustomMACInformation CustomMACInformation = new CustomMACInformation();
    public String DataEncryptionType = "";
    public String WorkMode = "";
    public String KeyIndex = "";
    public String UserData = "";
    // Initialization Vector
    public String InitVector = "";

    /**
     * 签名转为png格式并保存
     */
    public int ConvertSigToPic(String sigfileName, String pngfileName, String encodedBuffer)
            throws IOException {
        // The return value is fixed at 0; a failed conversion reaches the caller only as an
        // exception, never as a nonzero code.
        SignatureConverter.convert(sigfileName, pngfileName, encodedBuffer);
        return 0;
    }

    /**
     * No conversion, validation or defaulting happens here: the base class gets back this same
     * object, fields and all.
     */
    @Override
    protected ManageRequest pack() {
        return this;
    }

    /**
     * Settings for a Google Smart Tap read, grouped under GoogleSmartTapData; every field starts
     * as an empty string.
     */
    public static class GoogleSmartTap {
        public String GoogleSmartTapCap = "";
        public String CollectID = "";
        public String StoreLocalID = "";
        public String TerminalID = "";
        public String MerchantName = "";
        public String MerchantCategory = "";
        public String ServiceType = "";
        public String Security = "";
        public String EndTap = "";
        public String OseToPpse = "";
    }

    /**
     * Settings for an Apple Pay VAS read, grouped under ApplePayVASData; all three fields start
     * empty.
     */
    public static class ApplePayVAS {
        public String MerchantID = "";
        public String UrlMode = "";
        public String Url = "";
    }

    /**
     * Push-service data for Google Smart Tap. Its three lists start as empty ArrayLists, so
     * entries can be added directly, unlike CustomData.
     */
    public static class GoogleSmartTapPushService {
        public String Security = "";
        public String GoogleSmartTapCap = "";
        public String CollectID = "";
        public List<ServiceUsage> ServiceUsages = new ArrayList<>();
        public List<ServiceUpdate> ServiceUpdates = new ArrayList<>();
        public List<NewService> NewServices = new ArrayList<>();
        public String EndTap = "";

        /**
         * One entry in ServiceUsages.
         */
        public static class ServiceUsage {
            public String UsageID = "";
            public String State = "";
            public String Title = "";
            public String Describe = "";
        }

        /**
         * One entry in ServiceUpdates.
         */
        public static class ServiceUpdate {
            public String UpdateID = "";
            public String UpdateOperation = "";
            public String UpdatePayload = "";
        }

        /**
         * One entry in NewServices.
         */
        public static class NewService {
            public String Type = "";
            public String Title = "";
            public String Uri = "";
        }
    }

    /**
     * Custom MAC input grouped under CustomMACInformation; all four fields start empty.
     */
    public static class CustomMACInformation {
        public String KeyType = "";
        public String WorkMode = "";
        public String KeySlot = "";
        public String Data = "";
    }

    /**
     * 分析TransType参数，匹配时返回位置加1，否则返回-1
     */
    public int ParseTransType(final String str) {
        // i is incremented after each comparison, including the one that matches. The result is
        // therefore position + 1: a name equal to entry 2 stops the loop with i = 3 and returns 3.
        int i = 0;
        int ival = -1;
        while (i < POSLinkCommon.transTypeNames.length && ival != 0) {
            // Both sides are trimmed, but compareTo is case-sensitive, so names must match letter
            // case exactly. A null str throws NullPointerException here.
            ival = str.trim().compareTo(POSLinkCommon.transTypeNames[i].trim());
            i++;
        }
        // The loop also ends when the table runs out. In that case ival is still nonzero (or still
        // -1 for an empty table), and the method reports no match.
        if (ival != 0) {
            return -1;
        }
        return i;
    }

    /**
     * 分析EDCType参数
     */
    public int ParseEDCType(final String str) {
        // Unlike ParseTransType, this returns the matching index itself: a name equal to entry 2
        // returns 2. An empty table or no match gives -1.
        int i = 0;
        int ival = -1;
        while (i < POSLinkCommon.edcTypeNames.length && ival != 0) {
            // Trimmed, case-sensitive comparison; a null str throws NullPointerException.
            ival = str.trim().compareTo(POSLinkCommon.edcTypeNames[i].trim());
            if (ival == 0) {
                return i;
            }
            i++;
        }

        return -1;
    }

    /**
     * 分析Trans参数,用来比较Request中的String值
     */
    public int ParseTrans(final String str) {
        // Same search as ParseEDCType, but over transNames; returns the 0-based index of the first
        // equal name, or -1.
        int i = 0;
        int ival = -1;
        while (i < POSLinkCommon.transNames.length && ival != 0) {
            ival = str.trim().compareTo(POSLinkCommon.transNames[i].trim());
            if (ival == 0) {
                return i;
            }
            i++;
        }

        return -1;
    }


}
