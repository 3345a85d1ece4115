/*
 * Records local file paths in the uploadedfile table so callers can tell whether a path was stored
 * before. save inserts one row holding nativePath, and query turns each matching row into an
 * object with only nativePath filled. findByNativePath and exists build on query with an
 * exact-match selection on _native_path.
 */
package com.zalsatec.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalsatec.model.database.DatabaseManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UploadedFile implements Serializable {

    private static DatabaseManager database = DatabaseManager.getInstance();

    public String nativePath;

    public static UploadedFile findByNativePath(String nativePath) {
        // Returns the first match only, since the table has no key and save can store the same
        // path in several rows.
        List<UploadedFile> result = UploadedFile.query("_native_path=?", new String[]{nativePath}, null, null, null, null);
        if (result.size() == 0) {
            return null;
        } else {
            return result.get(0);
        }
    }

    public static List<UploadedFile> query(String selection, String[] selectionArgs, String groupBy,
                                           String having, String orderBy, String limit) {
        Cursor cursor = database.query("uploadedfile", null, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        List<UploadedFile> fileList = new ArrayList<>();
        UploadedFile file;
        while (cursor.moveToNext()) {
            file = new UploadedFile();
            file.nativePath = cursor.getString(cursor.getColumnIndex("_native_path"));
            fileList.add(file);
        }
        cursor.close();
        return fileList;
    }

    public void save() {
        ContentValues cv = new ContentValues();
        cv.put("_native_path", nativePath);
        // Inserts without calling exists first, so a caller that wants one row per path must check
        // before saving.
        database.insert("uploadedfile", cv);
    }

    public boolean exists() {
        return findByNativePath(nativePath) != null;
    }
}
