/*
 * CMD_CANCEL's code is its position, 0; constants placed before it shift it.
 */
package com.enumcmd.cn;

/** Command codes sent to the library with OnClickCommandKeyWord. */
public enum OCS_CMD {
    CMD_CANCEL;

    public int toInt() {
        return ordinal();
    }
}
