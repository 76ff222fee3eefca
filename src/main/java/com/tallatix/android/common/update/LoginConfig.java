/*
 * Mutable static fields shared across the whole process with no synchronization, each null until
 * assigned.
 */
package com.tallatix.android.common.update;

/**
 * 最近一次第三方授权取得的账号信息，切换账号时原样提交给服务器
 */
public class LoginConfig {
    public static String openId;
    public static String accessToken;
    public static String nickName;
    public static String avatarUrl;
}
