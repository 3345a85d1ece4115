/*
 * Stores the server settings in the default SharedPreferences and builds login, update and auth
 * URLs from them. One shared instance serves the whole app. init must run before any getter or
 * setter, or prefs is null. Addresses pass through trimSlash on write, so joining paths that start
 * with "/" gives no double slash. Unset strings read back as "".
 */
package com.zalsatec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalsatec.network.ApiEndpoint;
import com.zalsatec.util.helper.AppPreferences;

/**
 * The server settings: the address the user gives (settings screen or QR code), the enterprise
 * authentication service, and the domain the server reports. Every server URL is built from them;
 * there is no built-in address.
 */
public class ServerConfig {
    /**
     * Created eagerly. Its SharedPreferences stays null until init is called.
     */
    private static final ServerConfig INSTANCE = new ServerConfig();
    private SharedPreferences prefs;

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A key that was never written gives "", so callers test with isEmpty rather than for null.
     */
    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // commit writes to storage synchronously, so the value is on disk when the call returns.
        prefs.edit().putString(key, trimSlash(value)).commit();
    }

    private static String trimSlash(String url) {
        url = url == null ? "" : url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public String getServerAddress() {
        return get("server_address");
    }

    public void setServerAddress(String address) {
        put("server_address", address);
    }

    /** The host read from a QR code; a bare host name gets the https scheme. */
    public void setHost(String host) {
        setServerAddress(host.contains("://") ? host : "https://" + host);
    }

    /** The domain and protocol that the server reports for the account. */
    public void setServer(String protocol, String domain) {
        put("server_domain", domain.isEmpty() ? "" : (protocol.isEmpty() ? "https" : protocol) + "://" + domain);
    }

    public String getDomain() {
        return get("server_domain");
    }

    /**
     * The server, base, preview and captcha URLs all come back as the same stored server address.
     */
    public String getServerUrl() {
        return getServerAddress();
    }

    public String getBaseUrl() {
        return getServerAddress();
    }

    public String getPreviewBaseUrl() {
        return getServerUrl();
    }

    public String getCaptchaUrl() {
        return getBaseUrl();
    }

    public String getUpdateUrl() {
        return getBaseUrl() + "/client/android/update";
    }

    public String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public boolean isPrivateDc() {
        return AppPreferences.getInstance().isPrivateDc();
    }

    /** Login URL of the enterprise's own (private) server, found from the enterprise code. */
    public String getPrivateUrl() {
        // When no enterprise address has been found, login falls back to the server address.
        // Either way the BOXAUTH path is appended.
        String ent = get("ent_login_address");
        return (ent.isEmpty() ? getBaseUrl() : ent) + ApiEndpoint.BOXAUTH.getPath();
    }

    public String getPublicUrl() {
        return getBaseUrl() + ApiEndpoint.BOXAUTH.getPath();
    }

    public String getAuthPath() {
        return ApiEndpoint.BOXAUTH.getPath();
    }

    public String getAltAuthPath() {
        return ApiEndpoint.ENTAUTH.getPath();
    }

    /** Box (public cloud) login or enterprise login; read back by AppPreferences.isLoginPublicCloud. */
    public void setBoxMode(boolean box) {
        prefs.edit().putBoolean("login_public_cloud", box).commit();
    }

    public boolean isAttServiceEnabled() {
        return prefs.getBoolean("att_service_enabled", false);
    }

    public void setAttServiceEnabled(boolean enabled) {
        prefs.edit().putBoolean("att_service_enabled", enabled).commit();
    }

    public boolean isCertificateByAddress() {
        // Defaults to true, so until this is set the SSO page is taken from the address entered
        // for the authentication service.
        return prefs.getBoolean("certificate_by_address", true);
    }

    public void setCertificateByAddress(boolean byAddress) {
        prefs.edit().putBoolean("certificate_by_address", byAddress).commit();
    }

    public String getAttServiceAddress() {
        return get("att_service_address");
    }

    public void setAttServiceAddress(String address) {
        put("att_service_address", address);
    }

    public String getEnterpriseCode() {
        return prefs.getString("enterprise_code", "");
    }

    public void setEnterpriseCode(String code) {
        // Unlike the address setters, the code is stored as given, with no trimming.
        prefs.edit().putString("enterprise_code", code).commit();
    }

    public void setEntLoginAddress(String address) {
        put("ent_login_address", address);
    }

    /** With the enterprise authentication service on, sign-in goes through it only. */
    public boolean isEnterpriseOnly() {
        return isAttServiceEnabled();
    }

    public boolean isDomesticDefault() {
        return !isEnterpriseOnly();
    }

    /** The enterprise sign-in page: the address given, or the one found from the enterprise code. */
    public String getSsoLoginUrl() {
        // The flag picks the source: true returns att_service_address, false returns the address
        // found from the enterprise code. Either can be "".
        return isCertificateByAddress() ? getAttServiceAddress() : get("ent_login_address");
    }

    public String getSsoLoginType() {
        return isEnterpriseOnly() ? "sso_redirect" : "sso";
    }

    /** Clears every server setting, so the app asks for a server again. */
    public void reset() {
        // Only server keys are removed; login_public_cloud, written by setBoxMode, stays.
        prefs.edit().remove("server_address").remove("server_domain").remove("att_service_enabled")
                .remove("certificate_by_address").remove("att_service_address").remove("enterprise_code")
                .remove("ent_login_address").commit();
    }
}
