/*
 * Builds the common business cookies by passing the URL and HttpService's shared cookie map to
 * HttpService.createCookies.
 */
package com.meituan.wrapper.util;

import com.meituan.wrapper.http.HttpService;

import java.util.List;

import org.apache.http.cookie.Cookie;

public final class CookieUtils {
    private CookieUtils() {
    }

    /**
     * 业务请求的公共cookie，域名取自url
     */
    public static List<Cookie> createBizCookies(String url) {
        return HttpService.getInstance().createCookies(url, HttpService.commonCookiesMap());
    }
}
