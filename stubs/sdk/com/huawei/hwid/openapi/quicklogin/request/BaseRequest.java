package com.huawei.hwid.openapi.quicklogin.request;

import com.huawei.hwid.openapi.quicklogin.request.response.Response2;

import org.apache.http.HttpEntity;

/**
 * Stand-in for the HwID quick-login SDK's BaseRequest (com.huawei.hwid.openapi.quicklogin, served
 * by no registry): a request to the HwID server, which builds its body, names its URL and format,
 * and parses the server's reply.
 */
public abstract class BaseRequest {

    public abstract HttpEntity buildEntity();

    public abstract String getUrl();

    public abstract ContentType getFormat();

    public abstract Response2 parseResponse(String response);
}
