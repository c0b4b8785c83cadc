/*
 * Builds a persistent cookie store from the static cookie list. Each cookie whose domain matches
 * the second domain constant is copied onto a target domain, and then every original cookie is
 * added as well. The static list must be assigned before either method is called.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.PersistentCookieStore;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CaptchaCookies {

    public static String COOKIE_DEMAIN_BILIGAME = ".biligame.com";

    public static String COOKIE_DEMAIN_BILIBILI = ".bilibili.com";

    public static List<Cookie> cookies = null;

    /**
     * The target domain defaults to the first domain constant.
     */
    public static PersistentCookieStore getPersistentCookieStore(Context context) {
        return getPersistentCookieStore(context, COOKIE_DEMAIN_BILIGAME);
    }

    public static PersistentCookieStore getPersistentCookieStore(Context context, String demain) {
        PersistentCookieStore cookieStore = new PersistentCookieStore(context);
        // With an empty list, this method adds no cookies to the store.
        if (!cookies.isEmpty()) {
            for (int i = 0; i < cookies.size(); i++) {
                boolean isBiGameCookies = cookies.get(i).getDomain().equalsIgnoreCase(COOKIE_DEMAIN_BILIBILI);
                try {
                    if (isBiGameCookies) {
                        // The clone is changed instead of the list entry, so the original keeps
                        // its domain for the second loop.
                        BasicClientCookie cookie = (BasicClientCookie) ((BasicClientCookie) cookies.get(i)).clone();
                        // A null or empty target falls back to the first domain constant.
                        if (!TextUtils.isEmpty(demain)) {
                            cookie.setDomain(demain);
                        } else {
                            cookie.setDomain(COOKIE_DEMAIN_BILIGAME);
                        }
                        cookieStore.addCookie(cookie);
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            // The originals are added after the copies, so both the source-domain and
            // target-domain versions end up in the store.
            for (Cookie cookie : cookies) {
                cookieStore.addCookie(cookie);
            }
            return cookieStore;
        }
        return cookieStore;
    }
}
