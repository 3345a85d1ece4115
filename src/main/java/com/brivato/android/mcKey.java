/*
 * Returns the int array from DataTable.getTable as it is; nothing here changes it.
 */
package com.brivato.android;

import com.zalsatec.DataTable;

/** Key of the CAD library for this app: the key table that the app hands to the SDK. */
public class mcKey {

    public static int[] getMcKey() {
        return DataTable.getTable();
    }
}
