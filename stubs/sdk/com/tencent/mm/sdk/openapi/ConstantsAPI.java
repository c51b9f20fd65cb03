package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the old WeChat SDK's ConstantsAPI (package com.tencent.mm.sdk.openapi, served by no
 * registry): the command types of the requests and responses WeChat hands to an app.
 */
public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

    private ConstantsAPI() {
    }
}
