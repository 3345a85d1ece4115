/*
 * Holds three int resource ids for one feature-introduction entry; each is 0 until assigned.
 */
package com.zalsatec.model;

/** One entry of the feature introduction list: icon, title and text resources. */
public class FunctionIntro {
    public int iconId;
    public int titleId;
    public int infoId;
}
