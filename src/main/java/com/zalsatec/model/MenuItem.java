/*
 * Bundles a button's label, icon resource id and int type code into one Serializable value with
 * public, mutable fields.
 */
package com.zalsatec.model;

import java.io.Serializable;

/** A button of a file's action menu: its text, icon and the action type it stands for. */
public class MenuItem implements Serializable {
    public String label;
    public int iconRes;
    public int type;

    public MenuItem(String label, int iconRes, int type) {
        this.label = label;
        this.iconRes = iconRes;
        this.type = type;
    }
}
