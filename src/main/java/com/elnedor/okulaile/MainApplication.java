/*
 * Application subclass exposing the school domain saved in default shared preferences; the request
 * tests write "localhost:port" under this key.
 */
package com.elnedor.okulaile;

import android.app.Application;
import android.preference.PreferenceManager;

public class MainApplication extends Application {
    /**
     * The school's domain (host, optionally with :port); null while it is unset.
     */
    public String getOkulAileDomain() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("okulAileDomain", null);
    }
}
