/*
 * Storage helpers for human-readable sizes, mounted volume discovery, cache and app directories,
 * and directory size totals. Volume discovery and mount checks call StorageManager methods through
 * reflection and treat any reflection failure as no result. Cache paths use the app's external
 * cache while external storage is mounted and the internal cache otherwise.
 */
package com.zalsatec.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StorageUtil {

	private static final String[] knownUnits = { "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB", "DB", "NB" };

	public static String formatSize(double size) {
		// Divides by 1024 once per unit until the value drops below 1024: 1536 gives 1.50 KB and
		// 5,242,880 gives 5.00 MB. Values under 1024, negative ones included, print as whole
		// bytes, and values beyond the last unit throw.
		if (size < 1024.0) {
			return String.format(Locale.getDefault(), "%.0f Bytes", size);
		}
		for (String unit : knownUnits) {
			size = size / 1024.0;
			if (size < 1024.0) {
				return String.format(Locale.getDefault(), "%.2f " + unit, size);
			}
		}
		throw new IllegalArgumentException();
	}

	public static List<String> getVolumePaths(StorageManager sm) {
		String[] result = new String[0];
		try {
			// Any failure here, including a method that cannot be found, leaves result empty.
			Method method_getVolumePaths = getStorageMethod("getVolumePaths");
			result = (String[]) method_getVolumePaths.invoke(sm);
		} catch (Exception e) {

		}

		final String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// When reflection gives no paths, the primary external directory is used alone, provided
		// it is mounted.
		if (result.length == 0 && isVolumeMounted(sm, externalPath)) {
			result = new String[] { externalPath };
		}

		List<String> paths = new ArrayList<String>();
		for (String path : result) {
			if (isVolumeMounted(sm, path)) {
				paths.add(path);
			}
		}

		// Puts the primary external path first. Collections.sort is stable, so the other paths
		// keep their reflected order.
		Collections.sort(paths, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareVolumes((String) lhs, (String) rhs);
			}

			public int compareVolumes(String lhs, String rhs) {
				if (lhs.equals(externalPath)) {
					return -1;
				} else if (rhs.equals(externalPath)) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		return paths;
	}

	public static List<String> getVolumePaths(Context context) {
		return getVolumePaths((StorageManager) context.getSystemService(Context.STORAGE_SERVICE));
	}

	public static boolean isVolumeMounted(StorageManager sm, String path) {
		String result = null;
		try {
			Method method_getVolumeState = getStorageMethod("getVolumeState", String.class);
			result = (String) method_getVolumeState.invoke(sm, path);
		} catch (Exception e) {
		}
		// A failed or missing lookup leaves result null, which counts as not mounted.
		return !TextUtils.isEmpty(result) && result.equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean isVolumeMounted(Context context, String path) {
		return isVolumeMounted((StorageManager) context.getSystemService(Context.STORAGE_SERVICE), path);
	}

	private static Method getStorageMethod(String name, Class<?>... parameterTypes) {
		Method result = null;
		try {
			// getDeclaredMethod finds only methods declared on StorageManager itself. A missing
			// method yields null, and calling invoke on null throws inside the callers' catch
			// blocks.
			result = StorageManager.class.getDeclaredMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
		}
		return result;
	}

	/** @return -1 if external storage not mounted */
	public static long getExternalUsableSpace() {
		if (isExternalMounted()) return Environment.getExternalStorageDirectory().getUsableSpace();
		return -1;
	}

	/** @return value in bytes, 0 if the cache directory is unavailable */
	public static long getCacheSize(Context context) {
		return dirSize(getCacheDir(context));
	}

	public static long getAppCacheSize() {
		AppPreferences appPreference = AppPreferences.getInstance();
		File cacheDir = appPreference.getDownloadDir();
		if (cacheDir.exists()) {
			return dirSize(cacheDir);
		} else {
			return 0L;
		}
	}

	private static long dirSize(File dir) {
		// A null directory, such as an unavailable cache dir, counts as 0 bytes. When listFiles
		// returns null, the directory also adds nothing.
		if (dir == null) return 0;
		long dirSize = 0;
		File[] files = dir.listFiles();

		if (files != null) {
			for (File file : files) {

				if (file.isFile()) {
					dirSize += file.length();
				} else if (file.isDirectory()) {
					// Subdirectories are summed recursively, so nested files count toward the
					// total.
					dirSize += dirSize(file); // recursive
				}
			}

		}
		return dirSize;
	}

	/** @return Application's external cache directory, or the internal one if external storage is not mounted */
	public static File getCacheDir(Context context) {
		if (isExternalMounted()) {
			return getExternalCacheDir(context);
		} else {
			return getInternalCacheDir(context);
		}
	}

	private static boolean isExternalMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

	private static File getInternalCacheDir(Context context) {
		return context.getCacheDir();
	}

	public static boolean isStorageReady() {
		return isExternalMounted();
	}

	public static File getAppDir() {
		return new File(Environment.getExternalStorageDirectory(), "zalsatec");
	}

	public static boolean fileExists(String path) {
		File file = new File(path);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	public static String getThumbCachePath(Context context, String thumnailName) {
		// Hashing the name gives a fixed-length file name under boxfilethumb, whatever characters
		// the thumbnail name holds.
		return getCacheDir(context) + "/boxfilethumb/" + FileHasher.md5Hex(thumnailName) + ".dwg";
	}
}
