/*
 * Gives callers a java.io.File for a Uri received from another app. For a file: Uri the path is
 * used directly. Any other Uri is copied into cache/shared under its display name, and that copy
 * is returned.
 */
package com.zalsatec.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The local file behind a shared Uri: file: URIs directly, content: URIs copied into the cache. */
public final class UriFileUtil {
    public static File getFileFromUri(Uri uri, Context context) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The last path segment is only the fallback name, used when the provider reports no
        // display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // mkdirs is harmless when the folder already exists. A later file with the same name
        // overwrites the earlier copy.
        File dir = new File(context.getCacheDir(), "shared");
        dir.mkdirs();
        // getName keeps only the last segment, so a display name such as "a/b.txt" is written as
        // shared/b.txt inside the folder. A null name becomes "file".
        File file = new File(dir, new File(name == null ? "file" : name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(file)) {
            FileUtils.copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            // The partial copy is removed, but the File is still returned, so after a failure it
            // points to nothing.
            file.delete();
        }
        return file;
    }
}
