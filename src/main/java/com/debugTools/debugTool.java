/*
 * Writes info logs; String.valueOf turns a null message into "null".
 */
package com.debugTools;

import android.util.Log;

/** Debug logging of the CAD viewer. */
public class debugTool {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
