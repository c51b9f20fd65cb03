package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the old WeChat SDK's BaseResp: WeChat's answer to a request of the app, with its
 * command type ({@link ConstantsAPI}) and an error code (0 when it went through).
 */
public abstract class BaseResp {

    public int errCode;

    public abstract int getType();

    @Override
    public String toString() {
        return "BaseResp{type=" + getType() + ", errCode=" + errCode + "}";
    }
}
