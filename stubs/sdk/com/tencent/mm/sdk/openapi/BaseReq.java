package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the old WeChat SDK's BaseReq: a request WeChat hands to the app, told apart by its
 * command type ({@link ConstantsAPI}).
 */
public abstract class BaseReq {

    public abstract int getType();

    @Override
    public String toString() {
        return "BaseReq{type=" + getType() + "}";
    }
}
