/*
 * Calls methods by name through reflection. Every failure becomes a null result, whether it is a
 * missing class, an undeclared method or an exception thrown by the call.
 */
package com.lenovo.lps.sus.util;

import java.lang.reflect.Method;

public final class ReflectUtil
{
  private ReflectUtil()
  {
  }

  // Invokes the method only if the target's class declares it; any failure yields null.
  public static Object invokeMethod(Object target, String methodName, Class[] parameterTypes, Object... args)
  {
    Object result = null;
    try
    {
      // The name check looks only at methods declared by the object's own class, so a method found
      // only in a superclass is never called. getMethod then needs a public method with exactly
      // these parameter types.
      boolean declared = hasDeclaredMethod(target.getClass(), methodName);
      if (declared)
        result = target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
    }
    catch (Exception e)
    {
    }
    return result;
  }

  public static Object invokeStaticMethod(String className, String methodName, Class[] parameterTypes, Object... args)
  {
    Object result = null;
    try
    {
      Class targetClass = Class.forName(className);
      if (hasDeclaredMethod(targetClass, methodName))
        result = targetClass.getMethod(methodName, parameterTypes).invoke(targetClass, args);
    }
    catch (Exception e)
    {
    }
    return result;
  }

  public static boolean hasDeclaredMethod(Class targetClass, String methodName)
  {
    try
    {
      Method[] methods = targetClass.getDeclaredMethods();
      for (Method method : methods)
      {
        // Matches on the name alone, so any overload counts.
        if (methodName.equals(method.getName()))
          return true;
      }
      return false;
    }
    catch (Exception e)
    {
    }
    return false;
  }
}
