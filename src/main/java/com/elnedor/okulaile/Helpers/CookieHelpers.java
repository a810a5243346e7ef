/*
 * Parses the WebView's cookie string for a domain into Apache cookies, each scoped to the bare
 * host and the root path.
 */
package com.elnedor.okulaile.Helpers;

import android.content.Context;
import android.webkit.CookieManager;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Hands the cookies that the WebView's CookieManager keeps for the school domain to Apache's client.
 */
public class CookieHelpers {
    public static BasicCookieStore getCookieStoreFromCookieManager(Context context, String domain) {
        BasicCookieStore cookieStore = new BasicCookieStore();
        String cookies = CookieManager.getInstance().getCookie("https://" + domain);
        // No cookies stored for the URL gives an empty store, not null.
        if (cookies == null)
            return cookieStore;
        // Drops any port, e.g. "localhost:8443" gives "localhost".
        String host = domain.split(":")[0];
        for (String cookie : cookies.split(";")) {
            // Limit 2 keeps any later "=" inside the value; entries without "=" are skipped.
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length < 2)
                continue;
            BasicClientCookie clientCookie = new BasicClientCookie(pair[0], pair[1]);
            clientCookie.setDomain(host);
            clientCookie.setPath("/");
            cookieStore.addCookie(clientCookie);
        }
        return cookieStore;
    }
}
