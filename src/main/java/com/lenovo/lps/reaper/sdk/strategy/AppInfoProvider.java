/*
 * Keeps the server's strategy as one JSONObject that every getter reads with its own default, so a
 * missing key falls back. init loads the stored answer and the manifest's custom server. update
 * swaps in a fresh answer and stores it with the current time, which drives needsUpdate's one-day
 * check. Writers are synchronized and replace config as a whole rather than editing it.
 */
package com.lenovo.lps.reaper.sdk.strategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.net.NetUtil;
import com.lenovo.lps.reaper.sdk.util.ConfigHost;
import com.lenovo.lps.reaper.sdk.util.FsrHost;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.SdkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's strategy for this app: the answer of the config server (config2), kept in preferences
 * between runs. Until the first answer every value is the SDK default.
 */
public final class AppInfoProvider {
    private static final AppInfoProvider instance = new AppInfoProvider();

    private SharedPreferences prefs;
    private boolean forceUpdate;
    private JSONObject config = new JSONObject();
    /** The manifest's custom server (lenovo:customReaperServer): the backup and alternate servers by default. */
    private String[] customServers = new String[0];

    public static AppInfoProvider getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        // Before init, prefs is null: needsUpdate returns true, and update and setAppParams skip
        // storing. With no stored answer the text {} is applied, so every getter starts at its
        // default.
        prefs = context.getSharedPreferences("reaper_strategy", Context.MODE_PRIVATE);
        apply(prefs.getString("config", "{}"));
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String custom = meta == null ? null : meta.getString("lenovo:customReaperServer");
            // An absent or empty meta-data value leaves no custom servers, so the backup and
            // alternate lists fall back to an empty array.
            customServers = custom == null || custom.length() == 0 ? new String[0] : new String[] {custom};
        } catch (PackageManager.NameNotFoundException e) {
            GatedLog.errorAlways("AppInfoProvider", "no package info: " + e.getMessage());
        }
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /** True when there is no stored strategy, it is older than a day, or the manifest forces updates. */
    public boolean needsUpdate() {
        // 86400000 ms is 24 hours. With no stored time the default 0 makes the difference the
        // whole clock value, so the answer is true.
        return forceUpdate || prefs == null || System.currentTimeMillis() - prefs.getLong("time", 0) > 86400000L;
    }

    /** Takes a config2 answer; a body that is no JSON object leaves the strategy as it was. */
    public synchronized boolean update(String body) {
        if (!apply(body)) {
            return false;
        }
        if (prefs != null) {
            // The stored time is what needsUpdate measures, so a successful update holds off
            // refreshes for 24 hours unless forceUpdate is set.
            prefs.edit().putString("config", body).putLong("time", System.currentTimeMillis()).apply();
        }
        // An answer without an enabled key switches the feature on.
        ReaperConfig.getInstance().setFeatureEnabled(config.optBoolean("enabled", true));
        return true;
    }

    /** Keeps the appparams answer for the app. */
    public void setAppParams(String body) {
        if (prefs != null && body != null) {
            prefs.edit().putString("params", body).apply();
        }
    }

    private boolean apply(String body) {
        try {
            // config is assigned only after the constructor returns, so a failed parse keeps the
            // earlier strategy. A null body throws NullPointerException, which is caught the same
            // way.
            config = new JSONObject(body);
            return true;
        } catch (JSONException | NullPointerException e) {
            GatedLog.errorAlways("AppInfoProvider", "bad strategy: " + e.getMessage());
            return false;
        }
    }

    private String text(String key, String fallback) {
        // optString gives an empty string for a missing key, and an empty value also falls back.
        String value = config.optString(key);
        return value.length() > 0 ? value : fallback;
    }

    private String[] list(String key, String[] fallback) {
        JSONArray array = config.optJSONArray(key);
        // A missing or empty array returns the fallback array itself. Each element is read with
        // optString.
        if (array == null || array.length() == 0) {
            return fallback;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    public boolean isHttpsEnabled() {
        return config.optBoolean("https", false);
    }

    /** Https connections go with the https scheme. */
    public boolean isSecure() {
        return isHttpsEnabled();
    }

    public boolean isCustomServerAllowed() {
        return config.optBoolean("customServer", true);
    }

    public String getReaperServer() {
        return text("reaperServer", FsrHost.fsrHost);
    }

    public String getConfigServer() {
        return text("configServer", ConfigHost.configHost);
    }

    public String[] getBackupServers() {
        return list("backupServers", customServers);
    }

    public String[] getAltServers() {
        return list("altServers", customServers);
    }

    /** False for a category, or a category|action pair, that the strategy blocks. */
    public boolean needReport(String category, String action, double value) {
        JSONArray blocked = config.optJSONArray("blocked");
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            String item = blocked.optString(i);
            // With blocked ["video", "music|play"], music with action play is dropped, music with
            // action stop is reported, and every video event is dropped.
            if (item.equals(category) || item.equals(category + "|" + action)) {
                return false;
            }
        }
        return true;
    }

    public LogLevel getLevel(String category, String action) {
        JSONObject levels = config.optJSONObject("levels");
        if (levels != null) {
            // The category|action key wins over the category key, and -1 marks neither. With
            // levels {"music": 1, "music|play": 0}, music play gets values()[0] and music stop
            // gets values()[1]. An index outside values() falls through.
            int level = levels.optInt(category + "|" + action, levels.optInt(category, -1));
            if (level >= 0 && level < LogLevel.values().length) {
                return LogLevel.values()[level];
            }
        }
        return SdkUtils.parseLevel(category, LogLevel.LV1);
    }

    /** Events of a level to gather before a report; the manifest's level counts by default. */
    public int getThreshold(LogLevel level) {
        JSONArray thresholds = config.optJSONArray("thresholds");
        // The default comes from ReaperConfig's getDisplayDimensions array at the level's ordinal;
        // an entry missing from thresholds also uses it.
        int fallback = ReaperConfig.getInstance().getDisplayDimensions()[level.ordinal()];
        return thresholds == null ? fallback : thresholds.optInt(level.ordinal(), fallback);
    }

    /** A level marked wifi-only reports on wifi alone, the others on any network. */
    public boolean isTrafficAllowed(LogLevel level) {
        JSONArray wifiOnly = config.optJSONArray("wifiOnly");
        if (wifiOnly != null && wifiOnly.optBoolean(level.ordinal())) {
            // Network type 1 covers Wi-Fi and any other non-mobile network, so a wifi-only level
            // also reports over those. A level without a true entry needs only some connection.
            return NetUtil.getNetworkType() == 1;
        }
        return NetUtil.isNetworkAvailable();
    }

    public int getNetworkPriority() {
        return config.optInt("networkPriority", -1);
    }

    public boolean isAnalysisEnabled() {
        return config.optBoolean("analysis", true);
    }

    public int getTimeout() {
        return config.optInt("timeout", 30000);
    }

    public boolean isRawUpload() {
        return config.optBoolean("rawUpload", false);
    }

    public boolean shouldUseIp() {
        return config.optBoolean("useIp", false);
    }

    public boolean shouldCompress(int eventCount) {
        // With the default compressMin of 2, a single event goes uncompressed and two or more are
        // compressed.
        return eventCount >= config.optInt("compressMin", 2);
    }

    public boolean isExtraInfoEnabled() {
        return config.optBoolean("extraInfo", true);
    }

    public boolean isMessageUploadAllowed() {
        return config.optBoolean("message", true);
    }

    public long getMessageBeginTime() {
        return config.optLong("messageBegin", 0);
    }
}
