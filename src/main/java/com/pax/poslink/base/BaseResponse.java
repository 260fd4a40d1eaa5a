/*
 * Base of the response models. Subclasses fill the result code and text in unpack from the
 * received object, and the caller attaches the transport result separately through the setter.
 */
package com.pax.poslink.base;

import com.pax.poslink.ProcessTransResult;

/**
 * A response model filled by unpack() from the POSLink response object, with the result of the
 * transport that carried it.
 */
public abstract class BaseResponse<T> {
    /**
     * Both start as empty strings, so the getters return "" rather than null until unpack sets
     * them.
     */
    protected String resultCode = "";
    protected String resultTxt = "";
    /**
     * Stays null until setProcessTransResult is called.
     */
    private ProcessTransResult processTransResult;

    protected abstract void unpack(T result);

    public String getResultCode() {
        return resultCode;
    }

    public String getResultTxt() {
        return resultTxt;
    }

    public ProcessTransResult getProcessTransResult() {
        return processTransResult;
    }

    public void setProcessTransResult(ProcessTransResult processTransResult) {
        this.processTransResult = processTransResult;
    }
}
