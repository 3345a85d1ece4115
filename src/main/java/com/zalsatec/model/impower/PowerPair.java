/*
 * Holds two strings as a plain mutable pair with no behavior.
 */
package com.zalsatec.model.impower;

public class PowerPair {
    public String first;
    public String second;
}
