/*
 * Describes an app that can receive a share by package name, activity class name, label and icon,
 * through plain getters and setters. The activity-name and class-name accessor pairs read and
 * write one field, so either pair may be used.
 */
package com.zalsatec.model;

import android.graphics.drawable.Drawable;

/** An app that can receive a share: its package, activity (class name), label and icon. */
public class ShareAppInfo {
    private String packageName, activityName, label;
    private Drawable icon;

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getActivityName() { return activityName; }
    public void setActivityName(String activityName) { this.activityName = activityName; }
    /**
     * Aliases activityName: setting the class name also replaces the activity name, and the
     * reverse.
     */
    public String getClassName() { return activityName; }
    public void setClassName(String className) { this.activityName = className; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable icon) { this.icon = icon; }
}
