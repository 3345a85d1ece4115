/*
 * Holds a region's name, dialling code and the letter it is filed under, all strings that stay
 * null until set.
 */
package com.zalsatec.model;

/** A country or region with its telephone dialling code, filed under a letter. */
public class Region {
    private String name, dialCode, sortLetter;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDialCode() { return dialCode; }
    public void setDialCode(String dialCode) { this.dialCode = dialCode; }
    public String getSortLetter() { return sortLetter; }
    public void setSortLetter(String sortLetter) { this.sortLetter = sortLetter; }
}
