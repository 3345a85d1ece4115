/*
 * Codes follow declaration order: one-finger down, move and up are 0 to 2; the two-finger ones are
 * 3 to 5.
 */
package com.enumcmd.cn;

/** Touch messages sent to the library, for one finger and for two fingers. */
public enum OCS_MSG {
    OM_TOUCH_DOWN, OM_TOUCH_MOVE, OM_TOUCH_UP, OM_TOUCH2DOWN, OM_TOUCH2MOVE, OM_TOUCH2UP;

    public int toInt() {
        return ordinal();
    }
}
