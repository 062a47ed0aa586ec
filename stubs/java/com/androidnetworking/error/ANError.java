// Stand-in for Fast Android Networking's ANError, written for this app.
package com.androidnetworking.error;

/** errorCode is the HTTP status of a non-2xx answer, 0 when no usable answer arrived. */
public class ANError extends Exception {
    private int errorCode;
    private String errorBody;

    public ANError(String message) {
        super(message);
    }

    public ANError(String message, int errorCode, String errorBody) {
        super(message);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
