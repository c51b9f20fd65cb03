package com.huawei.hwid.openapi.quicklogin.request.response;

/**
 * Stand-in for the HwID quick-login SDK's Response2: the server's reply to a request, its result
 * code (0 when the request went through, -1 when the reply could not be read) and the
 * description of an error.
 */
public class Response2 {
    private final int resultCode;
    private final String errorDesc;

    public Response2(int resultCode, String errorDesc) {
        this.resultCode = resultCode;
        this.errorDesc = errorDesc;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
