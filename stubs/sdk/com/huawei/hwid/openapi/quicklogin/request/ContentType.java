package com.huawei.hwid.openapi.quicklogin.request;

/**
 * Stand-in for the HwID quick-login SDK's ContentType: the format of a request's body.
 */
public enum ContentType {
    XMLType
}
