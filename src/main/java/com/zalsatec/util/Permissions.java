/*
 * Groups the Android permission names into arrays that the screens pass to a runtime permission
 * request. Each array is a public mutable static, shared by every caller.
 */
package com.zalsatec.util;

import android.Manifest;

/** The runtime permission groups the screens ask for; each is declared in the manifest. */
public final class Permissions {
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * FILE_ACCESS is the same array object as STORAGE, not a copy, so changing an element through
     * either name changes both.
     */
    public static final String[] FILE_ACCESS = STORAGE;
    /**
     * Taking pictures also asks for external write, which is the permission a camera screen needs
     * to save its file.
     */
    public static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] SCANNER_PERMISSIONS = {Manifest.permission.CAMERA};
    /** Reading the code of the sign-in SMS. */
    public static final String[] SMS_PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
    /** Asked at start: storage for transfers, phone state for the device id. */
    public static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
}
