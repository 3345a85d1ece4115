/*
 * Returns a new zero-length array on every call, so no stored table is shared between callers.
 */
package com.zalsatec;

/**
 * The key table the CAD library is started with. The licence key is not in this source, and none is
 * made here: the table is empty, and the library refuses to open drawings without a valid key.
 */
public class DataTable {
    public static int[] getTable() {
        return new int[0];
    }
}
