/*
 * Reports free storage in kilobytes and picks a storage path. It prefers the volumes that
 * VolumeList reads from vold.fstab and falls back to the primary external storage directory when
 * none are listed. Each call builds a new VolumeList, so the file is read again every time.
 */
package com.lenovo.lps.sus.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class StorageUtil
{
  public static long getExternalStorageSize()
  {
    try
    {
      File directory = Environment.getExternalStorageDirectory();
      if (directory != null)
      {
        StatFs statFs = new StatFs(directory.getPath());
        long blockSize = statFs.getBlockSize();
        // The int block count is widened by multiplying it with the long block size. For example,
        // 1000 blocks of 4096 bytes give 4000 KB.
        long availableKb = statFs.getAvailableBlocks() * blockSize / 1024L;
        return availableKb;
      }
    }
    catch (Exception e)
    {
    }
    // Also returned when the directory is null or StatFs throws.
    return 0L;
  }

  // Prefers the first volume with more than 10 MB free, else the first volume.
  public static String getStoragePath()
  {
    VolumeList volumeList = new VolumeList();
    List volumes = volumeList.getVolumes();
    if ((volumes == null) || (volumes.size() == 0))
    {
      if (Environment.getExternalStorageDirectory() == null)
        return null;
      return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    Iterator iterator = volumes.iterator();
    while (iterator.hasNext())
    {
      StorageVolume volume = (StorageVolume)iterator.next();
      // Integer division means a volume needs at least 11264 KB free. A volume with 10240 KB gives
      // 10 and is skipped.
      if (volume.availableKb / 1024L > 10L)
        return volume.path;
    }
    return ((StorageVolume)volumes.get(0)).path;
  }

  public static long getStorageSize()
  {
    VolumeList volumeList = new VolumeList();
    List volumes = volumeList.getVolumes();
    if ((volumes == null) || (volumes.size() == 0))
      return getExternalStorageSize();
    long total = 0L;
    Iterator iterator = volumes.iterator();
    while (iterator.hasNext())
      total += ((StorageVolume)iterator.next()).availableKb;
    return total;
  }

  public static boolean isStorageAvailable()
  {
    if (Environment.getExternalStorageState().equals("mounted"))
      return true;
    VolumeList volumeList = new VolumeList();
    // Reached when primary storage is not mounted. Any vold volume with free blocks still counts
    // as available.
    return volumeList.getCount() > 0;
  }
}
