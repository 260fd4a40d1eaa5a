/*
 * Holds the text for an item-list screen and, in pack, copies it into a new ManageRequest whose
 * transaction type is parsed from "SHOWITEM".
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;

public class ShowItemRequest extends BaseRequest<ManageRequest> {
    //M 标题
    private String title = "";
    //M 商品名是否靠上显示，0靠下显示
    private String topDown = "";
    //M 是否显示税点
    private String taxLine = "";
    //M 正常情况显示：Total：xxxx
    private String totalLine = "";
    //M 商品名和价格，可多条，结尾以换行分割，商品名和价格以逗号分隔，例（Apple，$3\nOrange，$4）
    private String itemData = "";

    /**
     * The list string is stored and sent exactly as given; this class neither splits it into lines
     * nor checks the comma between name and price.
     */
    @SuppressWarnings("unused") //SDK API
    public void setItemData(String itemData) {
        this.itemData = itemData;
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
        this.topDown = topDown;
    }

    @SuppressWarnings("unused") //SDK API
    public void setTotalLine(String totalLine) {
        this.totalLine = totalLine;
    }

    @Override
    protected ManageRequest pack() {
        ManageRequest manageRequest = new ManageRequest();
        manageRequest.TransType = manageRequest.ParseTransType("SHOWITEM");
        manageRequest.Title = this.title;
        manageRequest.TopDown = this.topDown;
        manageRequest.TaxLine = this.taxLine;
        manageRequest.TotalLine = this.totalLine;
        manageRequest.ItemData = this.itemData;
        return manageRequest;
    }
}
