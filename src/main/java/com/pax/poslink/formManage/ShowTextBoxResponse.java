/*
 * Reads the result of a text-box screen: unpack copies the result code and text into the inherited
 * fields and the sign status, pressed button, signature file name and entered text into its own
 * fields, which the getters then return.
 */
package com.pax.poslink.formManage;

import com.pax.poslink.ManageResponse;
import com.pax.poslink.base.BaseResponse;

public class ShowTextBoxResponse extends BaseResponse<ManageResponse> {
    private String signStatus = "";
    private String buttonNum = "";
    private String sigFileName = "";
    private String text = "";

    @SuppressWarnings("unused") //SDK API
    public String getButtonNum() {
        return buttonNum;
    }

    @SuppressWarnings("unused") //SDK API
    public String getSigFileName() {
        return sigFileName;
    }

    @SuppressWarnings("unused") //SDK API
    public String getSignStatus() {
        return signStatus;
    }

    @SuppressWarnings("unused") //SDK API
    public String getText() {
        return text;
    }

    @Override
    protected void unpack(ManageResponse manageResponse) {
        // A null response returns at once, leaving all four strings at "" and the inherited result
        // fields untouched.
        if (manageResponse == null)
            return;
        this.resultCode = manageResponse.ResultCode;
        this.resultTxt = manageResponse.ResultTxt;
        this.signStatus = manageResponse.SignStatus;
        this.buttonNum = manageResponse.ButtonNum;
        this.sigFileName = manageResponse.SigFileName;
        this.text = manageResponse.Text;
    }
}
