/*
 * Package-private, so only classes in this package implement it.
 */
package com.lenovo.lps.sus.util;

// Receives each storage volume that VolumeList finds.
interface VolumeCallback
{
  void onVolume(StorageVolume volume);
}
