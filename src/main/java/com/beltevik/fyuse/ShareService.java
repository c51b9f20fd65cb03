/*
 * Share destinations a share can target; declaration order fixes each ordinal.
 */
package com.beltevik.fyuse;

public enum ShareService {
    // ordinal = 0
    FYUSE,
    FACEBOOK,
    WEIBO,
    HUAWEI,
    WECHAT_MOMENTS,
    WECHAT_BUDDY,
    QQ,
    QQ_ZONE,
}
