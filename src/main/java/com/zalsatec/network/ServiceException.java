/*
 * Carries a server error code with its message; a null message becomes "unknown exception".
 */
package com.zalsatec.network;

public class ServiceException extends Exception {
    private String code = null;
    private String errorCode = null;
    private String detailMessage = null;

    public ServiceException(String code, String msg) {
        super(msg == null ? "unknown exception" : msg);
        if (code == null) {
            this.code = "ERROR_1000";
        } else {
            this.code = code;
        }
        // errorCode keeps the raw code, null included, while code holds "ERROR_1000" in place of
        // null.
        this.errorCode = code;
        this.detailMessage = msg;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    public String getErrorCode() {
        return this.errorCode;
    }
}
