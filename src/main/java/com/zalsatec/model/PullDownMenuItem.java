/*
 * Holds one pull-down menu entry as a title, an icon resource id and an int type code, set by the
 * constructor but left public and mutable.
 */
package com.zalsatec.model;

import java.io.Serializable;

/** An entry of a pull-down operation menu: its text, icon and the action type it stands for. */
public class PullDownMenuItem implements Serializable {
    public String title;
    public int iconRes;
    public int type;

    public PullDownMenuItem(String title, int iconRes, int type) {
        this.title = title;
        this.iconRes = iconRes;
        this.type = type;
    }
}
