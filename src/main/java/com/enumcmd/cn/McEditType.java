/*
 * Codes follow declaration order; editText, sent by the text-edit button, is 1.
 */
package com.enumcmd.cn;

/** Edit bar type that the library reports for the selected object. */
public enum McEditType {
    editNone, editText;

    public int toInt() {
        return ordinal();
    }
}
