/*
 * Downloads a file into a temporary sibling path and continues from however many bytes that file
 * already holds. Once the download finishes it renames the file to the target path and tells a
 * callback whether this worked. doExecute builds the URL from the account id and file name and
 * asks only for the remaining range. It then appends the body and records the outcome in
 * succeeded, which doPost, run afterwards, reports.
 */
package com.zalsatec.network.request;

import com.zalsatec.AppContext;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.util.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ResumableDownloadTask extends AbstractAsyncOperation {
    private String localPath;
    /**
     * Becomes true only when a 206 reply was written out and the rename worked; every other path
     * leaves it false.
     */
    private boolean succeeded = false;

    private DownloadCallback callback;

    public ResumableDownloadTask(String localPath, DownloadCallback callback) {
        this.localPath = localPath;
        this.callback = callback;
    }

    @Override public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override protected void doExecute() throws Exception {
        Response response = null;
        RandomAccessFile randomAccessFile = null;
        File file = new File(localPath);
        String name = file.getName();
        String url = "http://cdn.example/custom/" + AppContext.accountId + "/android/" + name;
        // Partial data lives at localPath plus ".tmp". With 1000 bytes already there, the Range
        // header reads bytes=1000- and writing resumes at offset 1000.
        File tmp_file = new File(localPath + ".tmp");
        OkHttpClient client = SessionManager.getHttpClient();
        // request only the bytes after what the temporary file already holds
        Request request = new Request.Builder().get().url(url)
                .header("Range", String.format("bytes=%1$d-", tmp_file.length()))
                .build();
        try {
            response = client.newCall(request).execute();
            int code = response.code();
            // Only a partial-content reply is written. Any other status, including a full 200
            // reply, leaves the temporary file untouched and succeeded false.
            if (code == HttpURLConnection.HTTP_PARTIAL) {// 206
                InputStream inputStream = response.body().byteStream();
                randomAccessFile = new RandomAccessFile(tmp_file, "rw");
                byte[] buffer = new byte[1024 * 8];
                int readCount = 0;
                randomAccessFile.seek(tmp_file.length());//设置RandnomAccessFile的开始写入位置
                while ((readCount = inputStream.read(buffer)) != -1) {
                    randomAccessFile.write(buffer, 0, readCount);
                }
                // The file takes its final name only after the whole body has been appended. If
                // renameTo returns false, succeeded stays false.
                succeeded = tmp_file.renameTo(file);
            }
        } catch (Exception e) {
            // Failures are printed rather than thrown, so doExecute returns normally and succeeded
            // stays false.
            e.printStackTrace();
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                }
            }

            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
    }

    @Override protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
        callback.onResult(succeeded);
    }

    public interface DownloadCallback {
        void onResult(boolean succeeded);
    }

}
