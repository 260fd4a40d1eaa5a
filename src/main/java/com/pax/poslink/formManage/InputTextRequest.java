/*
 * Gathers settings for a text-entry prompt and, in pack, copies them unchanged into a new
 * ManageRequest whose transaction type is parsed from "INPUTTEXT".
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;

public class InputTextRequest extends BaseRequest<ManageRequest> {
    //M 文本框标题
    private String title = "";
    //M 输入类型在此使用平台表格类型
    private String inputType = "";
    //M 输入的最小长度
    private String minLength = "";
    //M 输入的最大长度
    private String maxLength = "";
    //M 输入框默认显示内容
    private String defaultValue = "";
    //M 操作超时时间，单位：秒（s）
    private int timeOut = 300;

    @SuppressWarnings("unused") //SDK API
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @SuppressWarnings("unused") //SDK API
    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * Lengths are kept as strings and are never parsed or compared here, so a maximum below the
     * minimum is passed on as given.
     */
    @SuppressWarnings("unused") //SDK API
    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    @SuppressWarnings("unused") //SDK API
    public void setMinLength(String minLength) {
        this.minLength = minLength;
    }

    @SuppressWarnings("unused") //SDK API
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    @SuppressWarnings("unused") //SDK API
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected ManageRequest pack() {
        ManageRequest manageRequest = new ManageRequest();
        manageRequest.TransType = manageRequest.ParseTransType("INPUTTEXT");
        manageRequest.Title = this.title;
        manageRequest.InputType = this.inputType;
        manageRequest.MINLength = this.minLength;
        manageRequest.MAXLength = this.maxLength;
        manageRequest.DefaultValue = this.defaultValue;
        // Converts the int timeout to text, so setTimeOut(60) is sent as "60" and the unset
        // default as "300".
        manageRequest.TimeOut = String.valueOf(this.timeOut);
        return manageRequest;
    }
}
