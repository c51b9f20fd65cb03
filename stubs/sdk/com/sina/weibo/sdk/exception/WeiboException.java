package com.sina.weibo.sdk.exception;

/**
 * Stand-in for Weibo's WeiboException: a sign-in that failed.
 */
public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
