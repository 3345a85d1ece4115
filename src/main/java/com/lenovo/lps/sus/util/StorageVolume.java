/*
 * Holds one mount point's path and its free and total space in kilobytes, and orders volumes by
 * free space.
 */
package com.lenovo.lps.sus.util;

public class StorageVolume
  implements Comparable
{
  public int availableBlocks;
  public long availableKb;
  public String path;
  public long totalKb;

  public int compareAvailability(StorageVolume other)
  {
    if (other == null)
      return 1;
    // Never returns 0. Equal or less free space gives -1, and a null argument ranks below this
    // volume.
    if (this.availableKb - other.availableKb <= 0L)
      return -1;
    return 1;
  }

  @Override
  public int compareTo(Object other)
  {
    return compareAvailability((StorageVolume)other);
  }
}
