/*
 * Runs as a TransferTask: the constructor reports the task as waiting, and runTransfer drives one
 * attempt, reporting start, progress, failure or success through the inherited notify methods.
 * State lives in two places: taskInfo carries the block address, position and server metadata,
 * while PartInfo rows keyed by task id and user id record which parts are done. Every server call
 * passes through call, which turns HTTP status codes into task error strings that runTransfer
 * stores through fail.
 */
package com.zalsatec.model.trans.internal;

import android.text.TextUtils;

import com.zalsatec.model.trans.PartInfo;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.digest.DigestUtils;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one local file into the remote folder taskInfo.remoteUrl with the server's block calls:
 * /file/preupload/ opens an upload (its block address is kept in taskInfo.uploadBaseUrl), each 4 MiB
 * part (the blocks that FileHasher hashes) goes to /file/uploadblock/ and is marked in its PartInfo
 * row, and /file/uploadover/ makes the file. A paused or failed upload resumes from the first part
 * still missing.
 */
public class ChunkUploadTask extends TransferTask {

    /**
     * 4 × 1024 × 1024 bytes; a 10 MiB file splits into parts of 4, 4 and 2 MiB.
     */
    static final long PART_SIZE = 4194304L;
    static final String PREUPLOAD_PATH = "/file/preupload/";
    static final String BLOCK_PATH = "/file/uploadblock/";
    static final String OVER_PATH = "/file/uploadover/";

    private static final MediaType OCTET = MediaType.parse("application/octet-stream");

    public ChunkUploadTask(TransmissionService service, TaskInfo taskInfo, TransferCallback listener) {
        super(service, taskInfo, listener);
        // The task reports waiting as soon as it is built, before runTransfer runs.
        notifyWaiting();
    }

    @Override
    protected boolean runTransfer() {
        // Checked first, so a stop already requested ends the run before notifyStarted.
        if (handleStop()) {
            return false;
        }
        notifyStarted();
        File file = new File(taskInfo.localPath);
        // A missing path or a directory fails with the not-found error before any call is made.
        if (!file.isFile()) {
            return fail(TaskInfo.ERROR_FILE_NOT_FOUND);
        }
        // An empty uploadName is filled from the task's base name.
        if (TextUtils.isEmpty(taskInfo.uploadName)) {
            taskInfo.uploadName = taskInfo.getBaseName();
        }
        // Ensures one trailing slash so folder and display name join cleanly, e.g. /docs and a.pdf
        // give /docs/a.pdf.
        String folder = taskInfo.remoteUrl.endsWith("/") ? taskInfo.remoteUrl : taskInfo.remoteUrl + "/";
        List<PartInfo> parts = loadParts(file);
        // Position is rebuilt from the stored parts, e.g. two finished 4 MiB parts of three give
        // 8388608 before any new byte is sent.
        taskInfo.position = 0;
        for (PartInfo part : parts) {
            taskInfo.position += part.progress;
        }
        // Sets the inherited progress baseline to now and to the bytes already done.
        lastNotifyTime = System.currentTimeMillis();
        lastDoneBytes = taskInfo.position;
        try {
            // An empty uploadBaseUrl means no upload is open on the server; a resumed task that
            // kept it skips preupload and goes straight to its missing parts.
            if (TextUtils.isEmpty(taskInfo.uploadBaseUrl)) {
                // Sends the file size, path type and URL-encoded target path as query parameters
                // with an empty POST body.
                String url = ServerConfig.getInstance().getBaseUrl() + PREUPLOAD_PATH + "?json=1&over_ride=1&size=" + file.length()
                        + "&path_type=" + taskInfo.pathType + "&path=" + StringUtils.urlEncode(folder + taskInfo.getDisplayName());
                JSONObject up = call(new Request.Builder().url(url).post(RequestBody.create(OCTET, new byte[0])).build());
                // getString throws if fileserver, fileid or token is missing, which lands in the
                // generic catch; e.g. fileserver S, fileid 7 and token k give
                // S/file/uploadblock/7/t=k, the string the finish step later rewrites.
                taskInfo.uploadBaseUrl = up.getString("fileserver") + BLOCK_PATH + up.getString("fileid") + "/t=" + up.getString("token");
                // The address is saved only when reservedFlagS is false; otherwise it is held in
                // memory for this run only.
                if (!taskInfo.reservedFlagS) {
                    taskInfo.update();
                }
            }
            for (PartInfo part : parts) {
                // Skipping finished parts is what lets a resumed upload continue where it stopped.
                if (part.isComplete()) {
                    continue;
                }
                // Checked before each part, so a pause between parts leaves every finished part
                // recorded.
                if (handleStop()) {
                    return false;
                }
                // The whole part is read into memory; its length is at most PART_SIZE, so the int
                // cast cannot overflow.
                byte[] data = read(file, part.offset, (int) part.length);
                // The part's SHA-256 is stored on the row and saved by update below; the request
                // does not carry it.
                part.hash = DigestUtils.sha256Hex(data);
                // Range is inclusive at both ends, so the second 4 MiB part sends
                // bytes=4194304-8388607.
                call(new Request.Builder().url(taskInfo.uploadBaseUrl)
                        .header("Range", "bytes=" + part.offset + "-" + (part.offset + part.length - 1))
                        .post(RequestBody.create(OCTET, data)).build());
                // The part is marked done and saved only after the server accepted it, so a failed
                // call leaves it to be sent again next run.
                part.progress = part.length;
                part.update();
                taskInfo.position += part.length;
                notifyProgress();
            }
            if (handleStop()) {
                return false;
            }
            // Turns the block address into the finish address, e.g. S/file/uploadblock/7/t=k
            // becomes S/file/uploadover/7/0?t=k, moving the token into the query.
            String url = taskInfo.uploadBaseUrl.replace(BLOCK_PATH, OVER_PATH).replace("/t=", "/0?t=");
            JSONObject meta = call(new Request.Builder().url(url).get().build());
            // Each value missing from the answer keeps the task's current one.
            taskInfo.hash = meta.optString("hash", taskInfo.hash);
            taskInfo.rev = meta.optString("rev", taskInfo.rev);
            taskInfo.neid = meta.optInt("neid", taskInfo.neid);
        } catch (TransferException e) {
            // A protocol error clears the open upload and its part rows, so the next run starts
            // over with a new preupload; session, permission and space errors keep them for a
            // resume.
            if (TaskInfo.ERROR_PROTOCOL.equals(e.getMessage())) {
                taskInfo.uploadBaseUrl = "";
                PartInfo.deleteByTaskAndUser(taskInfo.id, taskInfo.uid);
            }
            return fail(e.getMessage());
        } catch (Exception e) {
            // a pause or cancel interrupts the call that is running
            return !handleStop() && fail(TaskInfo.ERROR_NETWORK);
        }
        // On success the part rows are removed before the task is marked done.
        PartInfo.deleteByTaskAndUser(taskInfo.id, taskInfo.uid);
        taskInfo.state = 16;
        // Seconds since the epoch are passed to formatDate to fill completedTime.
        taskInfo.completedTime = CommonUtils.formatDate(String.valueOf(System.currentTimeMillis() / 1000L), "");
        reportResult(0, "");
        lastNotifyTime = 0;
        return true;
    }

    /** The parts stored for this task, or new ones for the whole file (an empty file has none). */
    private List<PartInfo> loadParts(File file) {
        // Stored parts are reused only when some exist and their lengths add up to the current
        // file size; otherwise they are deleted and rebuilt, so a file whose size changed since
        // the last run starts from zero.
        List<PartInfo> parts = PartInfo.findByTaskAndUser(taskInfo.id, taskInfo.uid);
        long total = 0;
        for (PartInfo part : parts) {
            total += part.length;
        }
        if (!parts.isEmpty() && total == file.length()) {
            return parts;
        }
        PartInfo.deleteByTaskAndUser(taskInfo.id, taskInfo.uid);
        parts = new ArrayList<PartInfo>();
        // Offsets step by PART_SIZE and the last part takes the remainder, e.g. a 9 MiB file gives
        // lengths 4194304, 4194304 and 1048576; an empty file makes no parts and goes from
        // preupload straight to the finish call.
        for (long offset = 0; offset < file.length(); offset += PART_SIZE) {
            PartInfo part = new PartInfo();
            part.taskId = taskInfo.id;
            part.userId = taskInfo.uid;
            part.seq = parts.size();
            part.offset = offset;
            part.length = Math.min(PART_SIZE, file.length() - offset);
            part.save();
            parts.add(part);
        }
        // taskInfo.length is set only when the parts are rebuilt.
        taskInfo.length = file.length();
        return parts;
    }

    private static byte[] read(File file, long offset, int length) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            byte[] data = new byte[length];
            in.seek(offset);
            // readFully throws if fewer than length bytes remain after offset, which runTransfer's
            // generic catch turns into a network error unless the task was stopped; finally closes
            // the file on every path.
            in.readFully(data);
            return data;
        } finally {
            in.close();
        }
    }

    /** Runs one call; an answer other than 2xx becomes the matching task error. */
    private JSONObject call(Request request) throws IOException, TransferException {
        // The response is closed in finally, whether the status is accepted or turned into an
        // error.
        Response response = apiClient.newCall(request).execute();
        try {
            String body = response.body() == null ? "" : response.body().string();
            int code = response.code();
            // 401, 403 and 507 map to session, upload-permission and space errors; any other
            // non-2xx status, such as 404 or 500, is a protocol error.
            if (code == 401) {
                throw new TransferException(TaskInfo.ERROR_SESSION);
            } else if (code == 403) {
                throw new TransferException(TaskInfo.ERROR_UPLOAD_PERMISSION);
            } else if (code == 507) {
                throw new TransferException(TaskInfo.ERROR_BOX_SPACE);
            } else if (code / 100 != 2) {
                throw new TransferException(TaskInfo.ERROR_PROTOCOL);
            }
            try {
                // An empty 2xx body gives an empty object, so block uploads need no JSON answer,
                // while a body that is not JSON counts as a protocol error.
                return body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (Exception e) {
                throw new TransferException(TaskInfo.ERROR_PROTOCOL);
            }
        } finally {
            response.close();
        }
    }

    /**
     * Stores the error on the task and reports failure, returning false so callers can return its
     * result directly.
     */
    private boolean fail(String error) {
        taskInfo.error = error;
        notifyFailed();
        return false;
    }
}
