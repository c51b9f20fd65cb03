package com.huawei.hwid.openapi.quicklogin.config;

/**
 * Stand-in for the HwID quick-login SDK's ServerConfig: where the HwID server's interfaces are.
 */
public class ServerConfig {
    public static String baseUrl = "https://www.service.example/AccountServer";
}
