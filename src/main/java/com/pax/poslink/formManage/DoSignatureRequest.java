/*
 * Holds signature-capture options set by the caller and, in pack, copies them into a fresh
 * ManageRequest whose transaction type is parsed from "DOSIGNATURE".
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;

public class DoSignatureRequest extends BaseRequest<ManageRequest> {
    //M 是否上传电子签名
    private int upload = 0;
    //M 银行主参考号
    private String hRefNum = "";
    //M 使用POS交易：POS：使用插件操作交易 EDC：使用终端交易（交易菜单不显示插件）
    private String edcType = "";
    //M 操作超时时间，单位：秒（s）
    private int timeOut = 300;

    @SuppressWarnings("unused") //SDK API
    public void setEdcType(String edcType) {
        this.edcType = edcType;
    }

    @SuppressWarnings("unused") //SDK API
    public void setHRefNum(String hRefNum) {
        this.hRefNum = hRefNum;
    }

    @SuppressWarnings("unused") //SDK API
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    @SuppressWarnings("unused") //SDK API
    public void setUpload(int upload) {
        this.upload = upload;
    }

    @Override
    protected ManageRequest pack() {
        ManageRequest manageRequest = new ManageRequest();
        manageRequest.TransType = manageRequest.ParseTransType("DOSIGNATURE");
        manageRequest.Upload = this.upload;
        manageRequest.HRefNum = this.hRefNum;
        // edcType is not copied as text; it goes through ManageRequest.ParseEDCType, and the
        // default "" is parsed the same way as a caller's value.
        manageRequest.EDCType = manageRequest.ParseEDCType(this.edcType);
        // The int timeout becomes text, e.g. the default 300 is sent as "300".
        manageRequest.TimeOut = String.valueOf(this.timeOut);
        return manageRequest;
    }
}
