/*
 * Looks up a device id for a SIM slot through optional platform APIs reached by reflection. A
 * missing class or method gives null, and the next source is tried. A lazily created singleton
 * holds the multi-SIM utility object. getDeviceId asks that object first, then a slot-taking
 * TelephonyManager method, and then the plain TelephonyManager id.
 */
package com.lenovo.lps.sus.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class MultiSimHelper
{
  private static final String GET_DEFAULT = "getDefault";
  private static MultiSimHelper instance = null;
  private static final String MULTI_SIM_CLASS = "android.provider.MultiSIMUtils";
  public static final int SLOT_ONE = 0;
  public static final int SLOT_TWO = 1;
  private Object multiSimUtils;

  private MultiSimHelper(Context context)
  {
    // Null when the class or its getDefault method is absent or the call fails. In that case every
    // slot lookup returns null.
    this.multiSimUtils = ReflectUtil.invokeStaticMethod("android.provider.MultiSIMUtils", "getDefault", new Class[] { Context.class }, new Object[] { context });
  }

  private Object callWithSlot(String methodName, int slot)
  {
    if (this.multiSimUtils != null)
      return ReflectUtil.invokeMethod(this.multiSimUtils, methodName, new Class[] { Integer.TYPE }, new Object[] { Integer.valueOf(slot) });
    return null;
  }

  // Tries the multi-SIM helper, then the Gemini API, then the default TelephonyManager id.
  public static String getDeviceId(Context context, int slot)
  {
    // The singleton keeps the context from its first creation, and contexts passed later are
    // ignored.
    MultiSimHelper helper = getInstance(context);
    String deviceId = helper.getDeviceIdForSlot(slot);
    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
    if ((deviceId == null) || (deviceId.length() == 0))
      deviceId = (String)ReflectUtil.invokeMethod(telephonyManager, "getDeviceIdGemini", new Class[] { Integer.TYPE }, new Object[] { Integer.valueOf(slot) });
    String result = deviceId;
    if ((result == null) || (result.length() == 0))
      result = telephonyManager.getDeviceId();
    return result;
  }

  public static synchronized MultiSimHelper getInstance(Context context)
  {
    if (instance == null)
      instance = new MultiSimHelper(context);
    return instance;
  }

  public String getDeviceIdForSlot(int slot)
  {
    return (String)callWithSlot("getDeviceId", slot);
  }
}
