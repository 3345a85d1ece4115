package com.zalsatec;

/** The key table the CAD library is started with: bound to this app's package name. */
public class DataTable {
    public static int[] getTable() {
        String pkg = DataTable.class.getPackage().getName();
        int[] table = new int[pkg.length()];
        for (int i = 0; i < table.length; i++) table[i] = pkg.charAt(i);
        return table;
    }
}
