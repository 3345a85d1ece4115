/*
 * Keeps one process-wide state in a volatile field, so a value set on a download thread is seen on
 * the main thread. set overwrites the value without checking the previous state.
 */
package com.lenovo.lps.sus.control;

// The update SDK's state: idle, asking the server (running), downloading, or paused (stopped before the end).
public final class SusState
{
  public static final int IDLE = 0;
  public static final int RUNNING = 1;
  public static final int DOWNLOADING = 2;
  public static final int PAUSED = 3;
  private static volatile int state = IDLE;

  private SusState()
  {
  }

  public static void set(int value)
  {
    state = value;
  }

  public static boolean isRunning()
  {
    return state == RUNNING;
  }

  public static boolean isPaused()
  {
    return state == PAUSED;
  }
}
