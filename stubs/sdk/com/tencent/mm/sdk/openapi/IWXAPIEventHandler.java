package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the old WeChat SDK's IWXAPIEventHandler: receives what {@link IWXAPI#handleIntent}
 * reads from WeChat's intent.
 */
public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
