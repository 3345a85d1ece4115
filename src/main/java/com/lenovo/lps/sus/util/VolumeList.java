/*
 * Builds a list of storage volumes by reading vold.fstab and measuring each listed mount point
 * with StatFs. Results are collected through a VolumeCollector callback. The constructor scans
 * immediately, and refresh replaces the list with a newly built one.
 */
package com.lenovo.lps.sus.util;

import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VolumeList
{
  /**
   * Holds the list from the last scan. getVolumes hands out this same list object.
   */
  List volumes;

  public VolumeList()
  {
    refresh();
  }

  private List collectVolumes()
  {
    ArrayList list = new ArrayList();
    readVoldFstab(new VolumeCollector(this, list));
    return list;
  }

  // Reports every mount point listed in vold.fstab that still has free blocks.
  private void readVoldFstab(VolumeCallback callback)
  {
    // On a device without this file, the list stays empty and getCount returns 0.
    File fstabFile = new File("/system/etc/vold.fstab");
    if (fstabFile.exists())
    {
      FileReader fileReader = null;
      BufferedReader bufferedReader = null;
      try
      {
        fileReader = new FileReader(fstabFile);
        bufferedReader = new BufferedReader(fileReader);
        String line;
        while ((line = bufferedReader.readLine()) != null)
        {
          if (line.startsWith("dev_mount"))
          {
            // Fields must be separated by single whitespace characters. For "dev_mount sdcard
            // /mnt/sdcard auto", the third token, "/mnt/sdcard", is taken as the mount point.
            String mountPoint = line.split("\\s")[2];
            StatFs statFs = new StatFs(mountPoint);
            // Mount points with no free blocks are left out, so a full volume never appears in the
            // list.
            if (statFs.getAvailableBlocks() > 0)
            {
              StorageVolume volume = new StorageVolume();
              volume.availableBlocks = statFs.getAvailableBlocks();
              // Converts blocks times block size to kilobytes. For example, 2000 free blocks of
              // 4096 bytes give 8000 KB.
              volume.availableKb = Long.parseLong("" + statFs.getAvailableBlocks()) * Long.parseLong("" + statFs.getBlockSize()) / Long.parseLong("1024");
              volume.totalKb = Long.parseLong("" + statFs.getBlockCount()) * Long.parseLong("" + statFs.getBlockSize()) / Long.parseLong("1024");
              volume.path = mountPoint;
              callback.onVolume(volume);
            }
          }
        }
      }
      catch (Exception e)
      {
        // An exception, such as StatFs rejecting a path, ends the scan. Volumes already passed to
        // the callback stay in the list.
        e.printStackTrace();
      }
      finally
      {
        try
        {
          if (fileReader != null)
            fileReader.close();
          if (bufferedReader != null)
            bufferedReader.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  public int getCount()
  {
    if (this.volumes == null)
      return 0;
    return this.volumes.size();
  }

  public List getVolumes()
  {
    return this.volumes;
  }

  public void refresh()
  {
    this.volumes = collectVolumes();
  }
}
