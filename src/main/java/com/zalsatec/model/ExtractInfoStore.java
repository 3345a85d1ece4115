/*
 * Holds one shared, eagerly created instance with host, package type and language strings. All
 * three start empty and keep their values until a setter replaces them.
 */
package com.zalsatec.model;

/** Where the package extraction service of the current server runs, as the server reported it. */
public class ExtractInfoStore {
    /**
     * The instance is created at class load, so getInstance never returns null.
     */
    private static final ExtractInfoStore INSTANCE = new ExtractInfoStore();
    private String host = "";
    private String packageType = "";
    private String language = "";

    public static ExtractInfoStore getInstance() {
        return INSTANCE;
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getPackageType() { return packageType; }
    public void setPackageType(String packageType) { this.packageType = packageType; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
}
