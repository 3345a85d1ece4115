/*
 * Declares storage for events grouped by LogLevel priority: counting, inserting, querying and
 * clearing, plus registering callback and listener objects.
 */
package com.lenovo.lps.reaper.sdk.event;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.storage.DataCallback;
import com.lenovo.lps.reaper.sdk.storage.DataListener;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

public abstract interface EventStorage
{
  public abstract void clear();

  public abstract int countByPriority(LogLevel priority);

  public abstract void addCallback(DataCallback callback);
  
  public abstract void addListener(DataListener listener);

  public abstract boolean insert(int count, LogLevel priority);

  /**
   * The Event returned is the one imported from the db package.
   */
  public abstract Event[] queryByPriority(LogLevel priority);
}
