/*
 * Reordering these constants changes what the stored ordinals mean.
 */
package com.lenovo.lps.sus.update;

// What the SDK does on a new version: download at once, or first prompt the user. UpdateSettings stores the ordinal.
public enum UpdateAction
{
  UPDATEACTION_NORMAL, UPDATEACTION_NEWVERPROMPT
}
