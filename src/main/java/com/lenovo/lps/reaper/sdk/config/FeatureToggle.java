/*
 * Keeps the switch in the runtime_config preferences under sdk_enabled. Before init, isEnabled
 * reports true and setEnabled drops the value. apply writes asynchronously, but reads in this
 * process see the new value at once.
 */
package com.lenovo.lps.reaper.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's on/off switch as the server's strategy last set it; on until then. */
final class FeatureToggle {
    private SharedPreferences prefs;

    void init(Context context) {
        prefs = context.getSharedPreferences("runtime_config", Context.MODE_PRIVATE);
    }

    boolean isEnabled() {
        return prefs == null || prefs.getBoolean("sdk_enabled", true);
    }

    void setEnabled(boolean enabled) {
        if (prefs != null) {
            prefs.edit().putBoolean("sdk_enabled", enabled).apply();
        }
    }
}
