/*
 * Base checked exception that carries a module name, an error code and a message, and builds its
 * Throwable message as module#code(message), followed by [detail] when a detail is given. For
 * example, module "COMM", code -2, message "send error" and detail "x" yield "COMM#-2(send
 * error)[x]". The optional cause is passed to Exception unchanged.
 */
package com.pax.gl.extprinter.exception;

public class ModuleException extends Exception {

    protected int errCode;
    private String errModule = "";
    private String errMsg = "";

    public ModuleException(String module, int errCode, String errMsg) {
        super(module + "#" + errCode + "(" + errMsg + ")");
        this.errModule = module;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * The detail appears only in the message text; no field keeps it.
     */
    public ModuleException(String module, int errCode, String errMsg, String detail) {
        super(module + "#" + errCode + "(" + errMsg + ")" + "[" + detail + "]");
        this.errModule = module;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public ModuleException(String module, int errCode, String errMsg, Throwable cause) {
        super(module + "#" + errCode + "(" + errMsg + ")", cause);
        this.errModule = module;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public ModuleException(String module, int errCode, String errMsg, String detail, Throwable cause) {
        super(module + "#" + errCode + "(" + errMsg + ")" + "[" + detail + "]", cause);
        this.errModule = module;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrModule() {
        return errModule;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
