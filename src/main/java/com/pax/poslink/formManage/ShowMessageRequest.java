/*
 * Collects the message text, totals lines and image name for a message screen and, in pack, copies
 * all eight fields into a new ManageRequest whose transaction type is parsed from "SHOWMESSAGE".
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;

public class ShowMessageRequest extends BaseRequest<ManageRequest> {
    //M 要显示的消息
    private String displayMessage = "";
    //M 标题
    private String title = "";
    //O 第二语言要显示消息
    private String displayMessage2 = "";
    //M 商品名是否靠上显示，0靠下显示
    private String topDown = "";
    //M 税点显示行
    private String taxLine = "";
    //M Total：000000显示行
    private String totalLine = "";
    //M 显示的图片名
    private String imageName = "";
    //M 显示的图片描述
    private String imageDescription = "";

    @SuppressWarnings("unused") //SDK API
    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    /**
     * Optional second-language text; if never set it is sent as "".
     */
    @SuppressWarnings("unused") //SDK API
    public void setDisplayMessage2(String displayMessage2) {
        this.displayMessage2 = displayMessage2;
    }

    @SuppressWarnings("unused") //SDK API
    public void setImageDescription(String imageDescription) {
        this.imageDescription = imageDescription;
    }

    /**
     * Only the image name and its description are passed on; this class reads no image file and
     * does not check the name.
     */
    @SuppressWarnings("unused") //SDK API
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @SuppressWarnings("unused") //SDK API
    public void setTaxLine(String taxLine) {
        this.taxLine = taxLine;
    }

    @SuppressWarnings("unused") //SDK API
    public void setTitle(String title) {
        this.title = title;
    }

    @SuppressWarnings("unused") //SDK API
    public void setTopDown(String topDown) {
        // Stored as text with no check, so any string, not only "0", is passed through.
        this.topDown = topDown;
    }

    @SuppressWarnings("unused") //SDK API
    public void setTotalLine(String totalLine) {
        this.totalLine = totalLine;
    }

    @Override
    protected ManageRequest pack() {
        ManageRequest manageRequest = new ManageRequest();
        manageRequest.TransType = manageRequest.ParseTransType("SHOWMESSAGE");
        manageRequest.DisplayMessage = this.displayMessage;
        manageRequest.Title = this.title;
        manageRequest.DisplayMessage2 = this.displayMessage2;
        manageRequest.TopDown = this.topDown;
        manageRequest.TaxLine = this.taxLine;
        manageRequest.TotalLine = this.totalLine;
        manageRequest.ImageName = this.imageName;
        manageRequest.ImageDescription = this.imageDescription;
        return manageRequest;
    }
}
