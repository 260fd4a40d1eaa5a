/*
 * Holds a title, up to four custom button captions and a timeout, and in pack copies them into a
 * new ManageRequest whose transaction type is parsed from "SHOWDIALOG".
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;

public class ShowDialogRequest extends BaseRequest<ManageRequest> {
    //M 标题
    private String title = "";
    //M 按钮1自定义文本
    private String button1 = "";
    //O 按钮2自定义文本
    private String button2 = "";
    //O 按钮3自定义文本
    private String button3 = "";
    //O 按钮4自定义文本
    private String button4 = "";
    //M 操作超时时间，单位：秒（s）
    private int timeOut = 300;

    @SuppressWarnings("unused") //SDK API
    public void setButton1(String button1) {
        this.button1 = button1;
    }

    /**
     * Buttons 2 to 4 default to "", so unset captions are sent as empty strings rather than left
     * out.
     */
    @SuppressWarnings("unused") //SDK API
    public void setButton2(String button2) {
        this.button2 = button2;
    }

    @SuppressWarnings("unused") //SDK API
    public void setButton3(String button3) {
        this.button3 = button3;
    }

    @SuppressWarnings("unused") //SDK API
    public void setButton4(String button4) {
        this.button4 = button4;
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
        manageRequest.TransType = manageRequest.ParseTransType("SHOWDIALOG");
        manageRequest.Title = this.title;
        manageRequest.Button1 = this.button1;
        manageRequest.Button2 = this.button2;
        manageRequest.Button3 = this.button3;
        manageRequest.Button4 = this.button4;
        // The int timeout is turned into text, e.g. setTimeOut(30) gives "30".
        manageRequest.TimeOut = String.valueOf(this.timeOut);
        return manageRequest;
    }
}
