/*
 * Forwards tagged messages to android.util.Log at debug, error or verbose level, but only after
 * setEnabled(true). The flag is static, so one call affects every caller.
 */
package com.lenovo.lps.sus.util;

import android.util.Log;

public final class SusLog
{
  private static boolean enabled = false;

  public static void debug(String tag, String message)
  {
    if (!enabled)
      return;
    Log.d(tag, message);
  }

  public static void error(String tag, String message)
  {
    if (!enabled)
      return;
    Log.e(tag, message);
  }

  public static void setEnabled(boolean value)
  {
    enabled = value;
  }

  public static void verbose(String tag, String message)
  {
    if (!enabled)
      return;
    Log.v(tag, message);
  }
}
