/*
 * Codes are declaration positions: eBmp is 0 and eJPg is 1.
 */
package com.enumcmd.cn;

/** Format of a raster image that the library hands over for drawing. */
public enum OCS_IMAGETYPE {
    eBmp, eJPg;

    public int toInt() {
        return ordinal();
    }
}
