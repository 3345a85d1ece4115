/*
 * Walks every storage volume that StorageUtil reports, depth first, and collects a FileItem for
 * each file whose extension is in the requested list. doPost then hands the whole list to the
 * listener. The result list is filled only by doExecute and read only afterwards.
 */
package com.zalsatec.request.task.local;

import android.content.Context;
import android.os.storage.StorageManager;

import com.zalsatec.model.FileItem;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Scans the mounted storage volumes for files with the given extensions, off the UI thread. */
public class FileLoadTask extends AbstractAsyncOperation {
    private final Context context;
    private final List<String> types;
    private final FileLoadListener listener;
    private final List<FileItem> result = new ArrayList<FileItem>();

    public FileLoadTask(Context context, String[] types, FileLoadListener listener) {
        // Keeps the application context, so an activity passed in is not held while the scan runs.
        this.context = context.getApplicationContext();
        // Matched exactly against FileTypeUtils.getExtension, which is lower case without the dot,
        // so entries must be written like "pdf", not ".PDF".
        this.types = Arrays.asList(types);
        this.listener = listener;
    }

    @Override
    protected void doExecute() throws Exception {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (String root : StorageUtil.getVolumePaths(sm)) {
            scan(new File(root));
        }
    }

    private void scan(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null for a path that is not a readable directory, and such a root or
        // folder is skipped.
        if (children == null) return;
        for (File f : children) {
            // Names starting with a dot are skipped; for a hidden folder, its whole subtree goes
            // with it.
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) scan(f);
            else if (types.contains(FileTypeUtils.getExtension(f.getName()))) result.add(new FileItem(f));
        }
    }

    @Override
    protected void doPost() throws Exception {
        if (listener != null) listener.onLoaded(result);
    }

    @Override
    public OperationPriority getPriority() {
        return OperationPriority.USER;
    }

    @Override
    public boolean isNetworkOperation() {
        return false;
    }

    public interface FileLoadListener {
        void onLoaded(List<FileItem> result);
    }
}
