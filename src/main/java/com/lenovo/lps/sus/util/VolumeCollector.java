package com.lenovo.lps.sus.util;

import java.util.List;

// Adds every reported volume to the given list.
class VolumeCollector
  implements VolumeCallback
{
  /**
   * Kept but never read in this class.
   */
  final VolumeList owner;
  private final List volumes;

  VolumeCollector(VolumeList owner, List volumes)
  {
    this.owner = owner;
    this.volumes = volumes;
  }

  @Override
  public void onVolume(StorageVolume volume)
  {
    // Appends in report order, so the list follows fstab order.
    this.volumes.add(volume);
  }
}
