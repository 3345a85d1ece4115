/*
 * Static helpers that turn storage state into paths, copy bundled assets once, and build and sort
 * the file browser's list. getStorageRootPath is the top of browsing and getStorageBackPath moves
 * up a level. getFileModelListCurrent and sortFileModelList together fill one folder's view, and
 * openFileByApp hands the chosen path to the viewer.
 */
package com.stone.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.brivato.android.BrivatoCadFilesActivity;
import com.brivato.android.BrivatoFileModel;
import com.brivato.android.BrivatoMResource;
import com.brivato.android.BrivatoSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** File helpers of the CAD viewer: app folders, asset copies and the local file list. */
public class GstarFileUtils {

    public static boolean isFileExist(String path) {
        // A null or empty path counts as missing instead of throwing.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean createDir(String path) {
        // mkdirs returns false when the folder already exists, so false alone does not mean
        // failure.
        return new File(path).mkdirs();
    }

    /** The app's files folder: on external storage when asked for and mounted, else internal. */
    public static String getAvailableFilesPathAndroidData(Context context, boolean external) {
        File dir = null;
        if (external && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalFilesDir can return null even when storage is mounted, and then internal
            // storage is used.
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** Copies asset fileName into dir unless it is there already; false when the asset is missing. */
    public static boolean copyAssetsFile2Dir(Context context, String fileName, String dir) {
        File target = new File(dir, fileName);
        // An existing file is kept even when it is older than the asset, so a changed asset is
        // copied only after the old file is removed.
        if (target.exists()) {
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fileName);
            out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            // Any read or write error ends here, not only a missing asset. The partial file is
            // deleted so the next call copies again instead of skipping it.
            target.delete();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Root of the local file list: external storage when mounted, else the app's files folder. */
    public static String getStorageRootPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean isStorageRootPath(Context context, String path) {
        // Compares absolute paths without resolving .. or links, so only the same spelling of the
        // root matches.
        return new File(path).getAbsoluteFile().equals(new File(getStorageRootPath(context)).getAbsoluteFile());
    }

    public static String getStorageBackPath(Context context, String path) {
        String parent = new File(path).getParent();
        // A path with no parent, such as a bare name, goes back to the root.
        return parent == null ? getStorageRootPath(context) : parent;
    }

    /** Adds the visible folders and the CAD files of dir to list. */
    public static void getFileModelListCurrent(Context context, File dir, List<BrivatoFileModel> list) {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-folder or an unreadable folder, and the list is then
        // left unchanged.
        if (files == null) {
            return;
        }
        BrivatoSDK sdk = BrivatoSDK.getInstance(context);
        for (File f : files) {
            if (f.isHidden()) {
                continue;
            }
            if (f.isDirectory()) {
                // Folders get size 0 and false as the last argument. CAD files get their length
                // and true, and other files are left out.
                list.add(new BrivatoFileModel(f.getName(), f.getAbsolutePath(),
                        BrivatoMResource.getDrawableId(context, "icon_folder"), 0, f.lastModified(), false));
            } else if (sdk.isSupportFileType_Dwg(f.getName())) {
                list.add(new BrivatoFileModel(f.getName(), f.getAbsolutePath(),
                        BrivatoMResource.getDrawableId(context, "icon_dwg"), f.length(), f.lastModified(), true));
            }
        }
    }

    /** Sorts folders first, then by field ("fileName", "fileSize" or "fileDate"). */
    public static void sortFileModelList(List<BrivatoFileModel> list, final String field, final boolean ascending) {
        Collections.sort(list, new Comparator<BrivatoFileModel>() {
            @Override
            public int compare(BrivatoFileModel a, BrivatoFileModel b) {
                // Folders come first in both directions because this return happens before
                // ascending is applied.
                if (a.isFile() != b.isFile()) {
                    return a.isFile() ? 1 : -1;
                }
                int c;
                if ("fileSize".equals(field)) {
                    c = Long.compare(a.getFileSize(), b.getFileSize());
                } else if ("fileDate".equals(field)) {
                    c = Long.compare(a.getFileDate(), b.getFileDate());
                } else {
                    // Any other field name, including null, sorts by name and ignores case.
                    c = a.getFileName().compareToIgnoreCase(b.getFileName());
                }
                // Descending negates the result. For sizes 10 and 20, c is -1, so descending
                // returns 1 and puts 20 first.
                return ascending ? c : -c;
            }
        });
    }

    /** Opens a drawing in the CAD viewer. */
    public static void openFileByApp(Context context, String filePath) {
        Intent intent = new Intent(context, BrivatoCadFilesActivity.class);
        // The extra named fileName holds the full path, not just the name.
        intent.putExtra("fileName", filePath);
        context.startActivity(intent);
    }
}
