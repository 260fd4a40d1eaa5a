/*
 * Collects a title, up to four labels each with a display property, a button-type code and a
 * timeout, then in pack copies them one-to-one into a new ManageRequest whose transaction type is
 * parsed from "SHOWDIALOGFORM".
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;

public class ShowDialogFormRequest extends BaseRequest<ManageRequest> {
    //M 文本框标题
    private String title = "";
    //M 标签1
    private String label1 = "";
    //M 标签1的属性，未输入就按普通标题显示

    private String label1Property = "";
    //O 标签2
    private String label2 = "";
    //O 标签2的属性，未输入就按普通标题显示
    private String label2Property = "";
    //O 标签3
    private String label3 = "";
    //O 标签3的属性，未输入就按普通标题显示
    private String label3Property = "";
    //O 标签4
    private String label4 = "";
    //O 标签4的属性，未输入就按普通标题显示
    private String label4Property = "";
    //M 按钮类型(对话框样式)0-OK，1-OK, CANCEL，2-OK, ABORT, 3-OK, CANCEL, ABORT
    private String buttonType = "";
    //M 操作超时时间，单位：秒（s）
    private int timeOut = 300;

    /**
     * The code is stored as given with no range check, so a value outside the four listed styles
     * reaches ManageRequest unchanged.
     */
    @SuppressWarnings("unused") //SDK API
    public void setButtonType(String buttonType) {
        this.buttonType = buttonType;
    }

    /**
     * A null argument is stored as is and copied to Label1 by pack, replacing the "" default.
     */
    @SuppressWarnings("unused") //SDK API
    public void setLabel1(String label1) {
        this.label1 = label1;
    }

    @SuppressWarnings("unused") //SDK API
    public void setLabel1Property(String label1Property) {
        this.label1Property = label1Property;
    }

    /**
     * Labels 2 to 4 default to "", so any the caller leaves unset are still sent, as empty
     * strings, rather than omitted.
     */
    @SuppressWarnings("unused") //SDK API
    public void setLabel2(String label2) {
        this.label2 = label2;
    }

    @SuppressWarnings("unused") //SDK API
    public void setLabel2Property(String label2Property) {
        this.label2Property = label2Property;
    }

    @SuppressWarnings("unused") //SDK API
    public void setLabel3(String label3) {
        this.label3 = label3;
    }

    @SuppressWarnings("unused") //SDK API
    public void setLabel3Property(String label3Property) {
        this.label3Property = label3Property;
    }

    @SuppressWarnings("unused") //SDK API
    public void setLabel4(String label4) {
        this.label4 = label4;
    }

    @SuppressWarnings("unused") //SDK API
    public void setLabel4Property(String label4Property) {
        this.label4Property = label4Property;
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
        manageRequest.TransType = manageRequest.ParseTransType("SHOWDIALOGFORM");
        manageRequest.Title = this.title;
        manageRequest.Label1 = this.label1;
        manageRequest.Label1Property = this.label1Property;
        manageRequest.Label2 = this.label2;
        manageRequest.Label2Property = this.label2Property;
        manageRequest.Label3 = this.label3;
        manageRequest.Label3Property = this.label3Property;
        manageRequest.Label4 = this.label4;
        manageRequest.Label4Property = this.label4Property;
        manageRequest.ButtonType = this.buttonType;
        // The int timeout is sent as text, e.g. the default 300 becomes "300".
        manageRequest.TimeOut = String.valueOf(this.timeOut);
        return manageRequest;
    }
}
