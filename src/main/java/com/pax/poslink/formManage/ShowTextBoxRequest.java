/*
 * Collects the options for a configurable text-box screen: text, up to three buttons with colours
 * and key names, hard-key control, a signature box, a barcode and an input field. Setters only
 * store values; pack then copies all 24 fields one-to-one into a new ManageRequest whose
 * transaction type is parsed from "SHOWTEXTBOX". No field is validated, converted or cross-checked
 * here, so empty defaults and caller strings reach ManageRequest unchanged.
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;

public class ShowTextBoxRequest extends BaseRequest<ManageRequest> {
    //M 标题
    private String title = "";
    //M 要显示的文本
    private String text = "";
    //M 按钮1自定义文本，1-2字符企图显示一行，3-5字符企图显示2行
    private String button1 = "";
    //M 按钮1字符颜色，0-白色1-蓝色2-黄色
    private String buttonColor1 = "";
    //O 按钮2自定义文本，1-2字符企图显示一行，6-10字符企图显示2行
    private String button2 = "";
    //O 按钮2字符颜色
    private String buttonColor2 = "";
    //O 按钮3自定义文本
    private String button3 = "";
    //O 按钮3字符颜色
    private String buttonColor3 = "";
    //M 操作超时时间，单位：秒（s）
    private String timeOut = "";
    //M 输入控制，即选择键名，1-2字符企图显示一行，3-10字符企图显示2行
    private String buttonKey1 = "";
    //O 输入控制，即选择键名，1-2字符企图显示一行，3-10字符企图显示2行
    private String buttonKey2 = "";
    //O 输入控制，即选择键名，1-2字符企图显示一行，3-10字符企图显示2行
    private String buttonKey3 = "";
    //O 硬按键使能，即设备上0-9，ALPHA,方向键上下左右
    private String enableHardKey = "";
    //O 硬按键列表，0-9 –> 0x01,0x02…0x0A，ALPHA, 方向键上下左右，HardKeyList=020408，
    // 即0-2硬按键，若需操作后直接返回需同时输入ENTER键
    private String hardKeyList = "";
    //O 电子签名框标题
    private String signatureBox = "";
    //O 电子签名文件存储路径，FileName=“C\DownLoad\” 默认存储路径=/gemalto/My Device/
    private String sigSavePath;
    //M 是否需要连续显示不消失(P1没带等不再响应硬按键)，0：不需要 1：需要 默认不显示
    private String continuousScreen = "";
    //M 条码类型
    private String barcodeType = "";
    //M 条码内容
    private String barcodeData = "";
    //M 若需显示默认文本，直接于此填充，若不填充，传空白字符
    private String inputText = "";
    //M 文本框标题
    private String inputTextTitle = "";
    //M 输入类型在此使用平台表格类型
    private String inputType = "";
    //M 输入的最小长度
    private String minLength = "";
    //M 输入的最大长度
    private String maxLength = "";

    @SuppressWarnings("unused") //SDK API
    public void setBarcodeData(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    @SuppressWarnings("unused") //SDK API
    public void setBarcodeType(String barcodeType) {
        this.barcodeType = barcodeType;
    }

    /**
     * Nothing here checks that button 1 was set; if it never is, pack sends the default "" as
     * Button1.
     */
    @SuppressWarnings("unused") //SDK API
    public void setButton1(String button1) {
        this.button1 = button1;
    }

    @SuppressWarnings("unused") //SDK API
    public void setButton2(String button2) {
        this.button2 = button2;
    }

    @SuppressWarnings("unused") //SDK API
    public void setButton3(String button3) {
        this.button3 = button3;
    }

    /**
     * Colour codes are stored as strings with no range check; pack sends whatever was set, or ""
     * if nothing was.
     */
    @SuppressWarnings("unused") //SDK API
    public void setButtonColor1(String buttonColor1) {
        this.buttonColor1 = buttonColor1;
    }

    @SuppressWarnings("unused") //SDK API
    public void setButtonColor2(String buttonColor2) {
        this.buttonColor2 = buttonColor2;
    }

    @SuppressWarnings("unused") //SDK API
    public void setButtonColor3(String buttonColor3) {
        this.buttonColor3 = buttonColor3;
    }

    @SuppressWarnings("unused") //SDK API
    public void setButtonKey1(String buttonKey1) {
        this.buttonKey1 = buttonKey1;
    }

    @SuppressWarnings("unused") //SDK API
    public void setButtonKey2(String buttonKey2) {
        this.buttonKey2 = buttonKey2;
    }

    @SuppressWarnings("unused") //SDK API
    public void setButtonKey3(String buttonKey3) {
        this.buttonKey3 = buttonKey3;
    }

    /**
     * Stored as given without checking for 0 or 1; an unset value is sent as "".
     */
    @SuppressWarnings("unused") //SDK API
    public void setContinuousScreen(String continuousScreen) {
        this.continuousScreen = continuousScreen;
    }

    @SuppressWarnings("unused") //SDK API
    public void setEnableHardKey(String enableHardKey) {
        this.enableHardKey = enableHardKey;
    }

    /**
     * The key list is one string of concatenated codes, kept verbatim; this class does not split
     * it into pairs or compare it with enableHardKey.
     */
    @SuppressWarnings("unused") //SDK API
    public void setHardKeyList(String hardKeyList) {
        this.hardKeyList = hardKeyList;
    }

    /**
     * Default text for the input box; pack copies it to InputText unchanged, and it is "" if never
     * set.
     */
    @SuppressWarnings("unused") //SDK API
    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    /**
     * Kept apart from title: title goes to Title and this value to InputTextTitle.
     */
    @SuppressWarnings("unused") //SDK API
    public void setInputTextTitle(String inputTextTitle) {
        this.inputTextTitle = inputTextTitle;
    }

    @SuppressWarnings("unused") //SDK API
    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * Length bounds stay strings and are not compared, so a maximum smaller than the minimum is
     * passed through.
     */
    @SuppressWarnings("unused") //SDK API
    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    @SuppressWarnings("unused") //SDK API
    public void setMinLength(String minLength) {
        this.minLength = minLength;
    }

    /**
     * sigSavePath is the only field with no initial value, so unless this setter is called pack
     * copies null into SigSavePath, while every other field falls back to "".
     */
    @SuppressWarnings("unused") //SDK API
    public void setSigSavePath(String sigSavePath) {
        this.sigSavePath = sigSavePath;
    }

    @SuppressWarnings("unused") //SDK API
    public void setSignatureBox(String signatureBox) {
        this.signatureBox = signatureBox;
    }

    @SuppressWarnings("unused") //SDK API
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Unlike the other form requests, the timeout here is a string defaulting to "", so e.g. "60"
     * is copied as is and an unset timeout is sent as "" rather than "300".
     */
    @SuppressWarnings("unused") //SDK API
    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    @SuppressWarnings("unused") //SDK API
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected ManageRequest pack() {
        ManageRequest manageRequest = new ManageRequest();
        manageRequest.TransType = manageRequest.ParseTransType("SHOWTEXTBOX");
        manageRequest.Title = this.title;
        manageRequest.Text = this.text;
        manageRequest.Button1 = this.button1;
        manageRequest.ButtonColor1 = this.buttonColor1;
        manageRequest.Button2 = this.button2;
        manageRequest.ButtonColor2 = this.buttonColor2;
        manageRequest.Button3 = this.button3;
        manageRequest.ButtonColor3 = this.buttonColor3;
        // TimeOut takes the string directly, with no String.valueOf conversion as in the other
        // requests.
        manageRequest.TimeOut = this.timeOut;
        manageRequest.ButtonKey1 = this.buttonKey1;
        manageRequest.ButtonKey2 = this.buttonKey2;
        manageRequest.ButtonKey3 = this.buttonKey3;
        manageRequest.EnableHardKey = this.enableHardKey;
        manageRequest.HardKeyList = this.hardKeyList;
        manageRequest.SignatureBox = this.signatureBox;
        manageRequest.SigSavePath = this.sigSavePath;
        manageRequest.ContinuousScreen = this.continuousScreen;
        manageRequest.BarcodeData = this.barcodeData;
        manageRequest.BarcodeType = this.barcodeType;
        manageRequest.InputTextTitle = this.inputTextTitle;
        manageRequest.InputText = this.inputText;
        manageRequest.InputType = this.inputType;
        manageRequest.MINLength = this.minLength;
        manageRequest.MAXLength = this.maxLength;
        return manageRequest;
    }
}
