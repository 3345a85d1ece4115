/*
 * Computes FileHasher.hashFile for a local file in doExecute and passes the resulting string to
 * the callback in doPost, as a USER-priority, non-network operation.
 */
package com.zalsatec.task.file;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.util.FileHasher;

import java.io.File;

/**
 * 后台对本地文件计算结果字符串，完成后交给回调。
 *
 */
public class ReadFileOperation extends AbstractAsyncOperation {
    private File file;
    private ContentCallback callback;
    private String content;

    public ReadFileOperation(File file, ContentCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    protected void doExecute() throws Exception {
        // If hashing throws, execute records EXEC_FAILED and content stays null for any later
        // doPost.
        content = FileHasher.hashFile(file);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            callback.onContentLoaded(content);
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    public boolean isNetworkOperation() {
        return false;
    }

    public static interface ContentCallback {
        void onContentLoaded(String content);
    }
}
