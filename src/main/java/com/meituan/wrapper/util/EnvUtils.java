/*
 * Static accessors for JVM system properties; each String getter returns null when its property is
 * unset.
 */
package com.meituan.wrapper.util;

/**
 * 运行环境信息，取自系统属性 shopId、bsid、clientUUID、env
 */
public final class EnvUtils {
    private EnvUtils() {
    }

    public static String getShopId() {
        return System.getProperty("shopId");
    }

    public static String getBsid() {
        return System.getProperty("bsid");
    }

    public static String getClientUUID() {
        return System.getProperty("clientUUID");
    }

    public static boolean isTest() {
        // The comparison is case-sensitive: only exactly "test" counts, and an unset env gives
        // false.
        return "test".equals(System.getProperty("env"));
    }
}
