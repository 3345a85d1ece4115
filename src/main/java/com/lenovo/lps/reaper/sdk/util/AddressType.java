/*
 * Enumeration of two constants, Domain and Http, with no fields or methods.
 */
package com.lenovo.lps.reaper.sdk.util;

public enum AddressType
{
    Domain, Http;
}
