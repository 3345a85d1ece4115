/*
 * openFile treats every LoadOcfFile result except OCS_OK's ordinal as failure, so the order of the
 * constants matters.
 */
package com.enumcmd.cn;

/** Result codes of the library; the code is the ordinal, so OCS_OK is 0. */
public enum OCS_RESTULT {
    OCS_OK, OCS_FAIL;

    public int toInt() {
        return ordinal();
    }
}
