/*
 * Tracks one transfer job over a FileInfo tree (a single file, or a directory whose sub-lists hold
 * further nodes) and drives it through MainActivity. Each node gets a numeric trans status.
 * Progress shows in a status-bar notification and, optionally, in a dialog. The usual flow is
 * setInfo, then calcTotalSize, then start. start calls transportFiles, which begins exactly one
 * eligible file. The activity reports back through setPreUpload or setPreDownload, setPercent and
 * setComplete. pause, resume and the stop methods walk the same tree and share the status,
 * position and type fields kept on each node.
 */
package com.zalsatec.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.tools.FileInfo;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.Tools;

public final class Task {
    /**
     * Stop kinds read by doStop: STOP_PAUSE keeps file positions, STOP_DELETE clears them, and
     * STOP_EXIT clears them only on nodes whose type is 2.
     */
    public final static int STOP_DELETE = 0;
    public final static int STOP_PAUSE = 1;
    public final static int STOP_EXIT = 2;

    /**
     * Values held in mStatus; pause saves the current value in mLastStatus, and resume restores
     * it.
     */
    public final static int TASK_STATUS_PREPARE = 0;
    public final static int TASK_STATUS_RUNNING = 1;
    public final static int TASK_STATUS_PAUSED = 2;

    private final static boolean mDebug = false;
    private final static String TAG = "Task";

    /**
     * Non-null only while the dialog built by showTransportDlg is open; setPercent, doFinish and
     * setTransportDlgDesc skip dialog work when it is null.
     */
    private AlertDialog mTransportDlg = null;
    private TextView 		mUploadInfo = null;
    private TextView 		mUploadPercent = null;
    private MainActivity 	mActivity  = null;
    private Params 			mParams = null;
    private NotificationManager mNManager = null;
    /**
     * Notification built by showBar and kept so setPercent can change its RemoteViews and repost
     * it under mBarIdx.
     */
    private Notification mBar = null;
    /**
     * Label for the notification, already cut to fit by showBar.
     */
    private String mMsg = null;

    private FileInfo mInfo = null;
    /**
     * Passed to every download call; resume forces it to true.
     */
    private boolean mAppend = false;
    private boolean mOpen = false;
    /**
     * When true, any file not yet at trans status 4 qualifies for transfer, whatever its sync
     * status.
     */
    private boolean mForce = false;
    private int mBarIdx = 0;
    /**
     * Sum of file sizes from calcTotalSize; calcPercent divides by it.
     */
    private long mTotal = 0;
    private int mPercent = 0;
    /**
     * Last percent pushed to the UI, so setPercent only refreshes when the whole-number value
     * changes.
     */
    private int mOldPercent = 0;
    private int mStatus = Task.TASK_STATUS_PREPARE;
    private int mLastStatus = Task.TASK_STATUS_PREPARE;

    /**
     * Width limit for the notification label, as measured by Tools.getStrLength at size 24.0F.
     */
    private int DEFAULT_STR_LENGTH = 300;

    public Task(MainActivity activity, Params params, NotificationManager manager) {
        mActivity = activity;
        mParams = params;
        mNManager = manager;
    }

    public void setForce(boolean force) {
        mForce = force;
    }

    public void setOpen(boolean open) {
        mOpen = open;
    }

    /**
     * Assigning a tree also resets every node's trans status through initInfoCycle.
     */
    public void setInfo(FileInfo info) {
        mInfo = info;
        initInfoCycle(mInfo);
    }

    /**
     * Each node first gets 0, then 2 if its sync status is 1 or 2; a directory is then overwritten
     * with 3 whatever its sync status. Example: a file with sync status 2 ends at 2, one with sync
     * status 3 stays at 0, and any directory ends at 3.
     */
    private void initInfoCycle(FileInfo info) {
        if (info != null) {
            info.setTransStatus(0);
            if (info.getSyncStatus() == 1
                    || info.getSyncStatus() == 2) {
                info.setTransStatus(2);
            }
            if (info.isDir()) {
                info.setTransStatus(3);
                for (int i = 0; i < info.getSubList().size(); i++) {
                    initInfoCycle((FileInfo) info.getSubList().get(i));
                }
            }
        }
    }

    public void clearInfo() {
        clearInfoCycle(mInfo);
        mActivity.reloadAllList();
    }

    private void clearInfoCycle(FileInfo info) {
        if (info != null) {
            info.setTransStatus(0);
            if (info.isDir()) {
                for (int i = 0; i < info.getSubList().size(); i++) {
                    clearInfoCycle((FileInfo) info.getSubList().get(i));
                }
            }
        }
    }

    /**
     * Writes the same type into every node, so later checks that read the root type or a leaf type
     * agree.
     */
    public void setType(int type) {
        setTypeCycle(mInfo, type);
    }

    private void setTypeCycle(FileInfo info, int type) {
        if (info != null) {
            info.setType(type);
            if (info.isDir()) {
                for (int i = 0; i < info.getSubList().size(); i++) {
                    setTypeCycle((FileInfo) info.getSubList().get(i), type);
                }
            }
        }
    }

    public boolean isDir() {
        return (mInfo == null? false: mInfo.isDir());
    }

    public FileInfo getInfo() {
        return mInfo;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getType() {
        // With no tree the type reads as 2. Type 1 selects the upload paths in this class; any
        // other value is handled as a download.
        return (mInfo == null?
                2: mInfo.getType());
    }

    public int getPercent() {
        return mPercent;
    }

    public String getId() {
        return (mInfo == null? null: mInfo.getId());
    }

    public String getName() {
        return (mInfo == null? null: mInfo.getName());
    }

    /**
     * Must run after setInfo and before progress arrives; while mTotal is 0, calcPercent reports
     * 0%.
     */
    public void calcTotalSize() {
        mTotal = calcTotalSizeCycle(mInfo);
    }

    /**
     * Only files add their size, and directories sum their children. Example: a directory holding
     * files of 100 and 300 bytes gives 400; an empty directory gives 0.
     */
    private long calcTotalSizeCycle(FileInfo info) {
        long total = 0;

        if (info == null) {
            total = 0;
        } else if (info.isDir()) {
            for (int i = 0; i < info.getSubList().size(); i++) {
                total += calcTotalSizeCycle((FileInfo) info.getSubList().get(i));
            }
        } else {
            total += info.getSize();
        }

        return total;
    }

    public boolean fixPath(String path) {
        return (fixPathCycle(mInfo, path));
    }

    /**
     * True when any file's local path, resolved with mParams, equals path. Directories never match
     * themselves, and the search returns on the first match.
     */
    private boolean fixPathCycle(FileInfo info, String path) {
        boolean ret = false;

        if (path == null || info == null) {
            ret = false;
        } else {
            if (info.isDir()) {
                for (int i = 0; i < info.getSubList().size(); i++) {
                    if (fixPathCycle((FileInfo) info.getSubList().get(i), path)) {
                        return true;
                    }
                }
            } else {
                if (path.equals(info.getLocalPath(mParams))) {
                    return true;
                }
            }
        }

        return ret;
    }

    public boolean fixId(String id) {
        // Relies on FileInfo.getInfo finding the id anywhere under the root.
        return (mInfo == null? false: mInfo.getInfo(id) != null);
    }

    /**
     * Status is set to running before showBar, because setPercent only updates the bar while
     * running. The dialog opens for uploads, or for downloads when mOpen was set.
     */
    public void start(int idx) {
        mStatus = TASK_STATUS_RUNNING;
        mBarIdx = idx;
        showBar();
        transportFiles();

        if (mOpen || getType() == 1) {
            showTransportDlg(getName());
        }
    }

    /**
     * Picks the label prefix: type 1 upload, type 3 attention, otherwise the download-file or
     * download-directory text depending on the root.
     */
    private void showBar() {
        if (getType() == 1) {
            mMsg = mActivity.getString(R.string.transport_upload) + getName();
        } else if (getType() == 3) {
            mMsg = mActivity.getString(R.string.transport_attention) + getName();
        } else {
            if (!isDir()) {
                mMsg = mActivity.getString(R.string.transport_download_file) + getName();
            } else {
                mMsg = mActivity.getString(R.string.transport_download_dir) + getName();
            }
        }
        if (mMsg != null) {
            boolean sub = false;
            // Drops two characters per pass while the label is wider than the limit. It stops once
            // two or fewer characters would remain, so the label never empties. "..." is added
            // only when something was cut.
            while (Tools.getStrLength(mMsg, 24.0F)
                    > DEFAULT_STR_LENGTH && mMsg.length()-2 > 0) {
                mMsg = mMsg.substring(0, mMsg.length()-2);
                sub = true;
            }
            if (sub) {
                mMsg += "...";
            }
        }
        mBar = showNotification(mBarIdx, mMsg, mPercent);
    }

    /**
     * Unknown ids are ignored without a list reload. A found file gets status 4 and position 0.
     * For type 3 files the sync status becomes 3 on success or 1 on failure, and the directories
     * are re-checked.
     */
    public void setComplete(String fileid, boolean success) {
        if (mInfo != null) {
            FileInfo info = mInfo.getInfo(fileid);
            if (info != null) {
                info.setTransStatus(4);
                info.setPos(0);
                if (info.getType() == 3) {
                    if (success) {
                        info.setSyncStatus(3);
                    } else {
                        info.setSyncStatus(1);
                    }

                    changeDirStatus(mInfo);
                }
                mActivity.reloadAllList();
            }
        }
    }

    /**
     * Recurses into subdirectories. After each child it marks the directory 4 if the whole
     * directory passes isDownloadCompleteCycle. It returns true if this or any nested directory
     * was marked. Files, and empty directories, return false and are never marked here.
     */
    private boolean changeDirStatus(FileInfo info) {
        boolean ret = false;
        if (info.isDir()) {
            for (int i = 0; i < info.getSubList().size(); i++) {
                if (changeDirStatus((FileInfo) info.getSubList().get(i))) {
                    ret = true;
                }

                if (isDownloadCompleteCycle(info)) {
                    info.setTransStatus(4);
                    ret = true;
                }
            }
        }
        return ret;
    }

    public boolean isDownloadComplete() {
        return isDownloadCompleteCycle(mInfo);
    }

    /**
     * A file blocks completion only when it is not at 4 and still qualifies (mForce, or sync
     * status 1 or 2). This is the same test transportFilesCycle uses to pick work, so complete
     * means no file is left to start. Null and empty directories count as complete.
     */
    private boolean isDownloadCompleteCycle(FileInfo info) {
        boolean ret = true;

        if (info == null) {
            ret = true;
        } else {
            if (info.isDir()) {
                for (int i = 0; i < info.getSubList().size(); i++) {
                    if (!isDownloadCompleteCycle((FileInfo) info.getSubList().get(i))) {
                        return false;
                    }
                }
            } else {
                if ((info.getTransStatus() != 4) &&
                        (mForce || info.getSyncStatus() == 1 ||
                                info.getSyncStatus() == 2)) {
                    return false;
                }
            }
        }

        return ret;
    }

    /**
     * The file is set to 5 before the activity call. The upload or download choice follows the
     * task's root type, not the file's. An upload with a stored position above 0 resumes with the
     * file's id, server and token; otherwise it starts at offset 0 with nulls. Downloads pass the
     * root id and the file id.
     */
    private void doTransport(FileInfo info) {
        info.setTransStatus(5);
        if (getType() == 1) {
            if (info.getPos() > 0) {
                mActivity.upload(info.getParentId(),
                        info.getLocalPath(mParams),
                        info.getName(), true, false, info.getPos(),
                        info.getId(), info.getFileServer(), info.getToken());
            } else {
                mActivity.upload(info.getParentId(),
                        info.getLocalPath(mParams),
                        info.getName(),
                        true, false, 0L, null, null, null);
            }
        } else {
            mActivity.download(getId(), info.getId(),
                    info.getLocalPath(mParams), mAppend, mOpen);
        }
    }

    public void transportFiles() {
        transportFilesCycle(mInfo);
    }

    /**
     * Depth-first in sub-list order. It starts only the first qualifying file and returns true so
     * no other file starts in the same call. info must be non-null, so setInfo has to run before
     * start or transportFiles.
     */
    private boolean transportFilesCycle(FileInfo info) {
        if (info.isDir()) {
            for (int i = 0; i < info.getSubList().size(); i++) {
                if (transportFilesCycle((FileInfo) info.getSubList().get(i))) {
                    return true;
                }
            }
        } else {
            if ((info.getTransStatus() != 4) &&
                    (mForce || info.getSyncStatus() == 1 ||
                            info.getSyncStatus() == 2)) {
                doTransport(info);
                return true;
            }
        }

        return false;
    }

    /**
     * The notification goes first, then active transfers are stopped with positions kept. The
     * status is saved last, so resume can restore what was running.
     */
    public void pause() {
        removeNotification(mBarIdx);
        stop(STOP_PAUSE);
        mLastStatus = mStatus;
        mStatus = TASK_STATUS_PAUSED;
    }

    /**
     * STOP_PAUSE never clears, STOP_DELETE always clears, and any other kind clears only nodes of
     * type 2.
     */
    private void doStop(FileInfo info, int type) {
        boolean clear = false;

        if (type == STOP_PAUSE) {
            clear = false;
        } else if (type == STOP_DELETE) {
            clear = true;
        } else {
            if (info.getType() == 2) {
                clear = true;
            } else {
                clear = false;
            }
        }

        // Only nodes at 3 or 5 have a transfer for the activity to cancel; every node still drops
        // to 0 below.
        if (info.getTransStatus() == 3
                || info.getTransStatus() == 5) {
            if (getType() == 1) {
                mActivity.stopUpload(info.getLocalPath(mParams), clear);
            } else {
                mActivity.stopDownload(info.getLocalPath(mParams), clear);
            }
        }
        info.setTransStatus(0);
        // Positions survive a pause, so doTransport can resume an upload from a position above 0.
        if (clear) {
            info.setPos(0);
        }
    }

    public void stop(int type) {
        stopCycle(mInfo, type);
    }

    /**
     * Files go through doStop. A directory at 3 is reset to 0 after its children are handled.
     */
    private void stopCycle(FileInfo info, int type) {
        if (info != null) {
            if (info.isDir()) {
                for (int i = 0; i < info.getSubList().size(); i++) {
                    stopCycle((FileInfo) info.getSubList().get(i), type);
                }
                if (info.getTransStatus()
                        == 3) {
                    info.setTransStatus(0);
                }
            } else {
                doStop(info, type);
            }
        }
    }

    /**
     * Does nothing unless paused. Downloads switch to append mode, the notification is rebuilt at
     * the kept percent, and the next qualifying file starts.
     */
    public void resume() {
        if (mStatus == TASK_STATUS_PAUSED) {
            mStatus = mLastStatus;

            mAppend = true;
            showBar();
            transportFiles();
        }
    }

    public void setAppend(boolean append) {
        mAppend = append;
    }

    /**
     * Integer math on longs truncates. Example: positions summing to 150 of a 400-byte total give
     * 150*100/400 = 37.
     */
    private void calcPercent() {
        if (mTotal == 0) {
            mPercent = 0;
        } else {
            long offset = calcPercentCycle(mInfo);
            mPercent = (int) (offset * 100 / mTotal);
        }
    }

    private long calcPercentCycle(FileInfo info) {
        long offset = 0;

        if (info == null) {
            offset = 0;
        } else if (info.isDir()) {
            offset = 0;

            for (int i = 0; i < info.getSubList().size(); i++) {
                offset += calcPercentCycle((FileInfo) info.getSubList().get(i));
            }
        } else {
            offset = info.getPos();
        }

        return offset;
    }

    /**
     * Returns true only when the whole-number percent changed; an unknown id or an unchanged
     * percent returns false. The bar is refreshed only while running, so a paused task's bar stays
     * removed.
     */
    public boolean setPercent(String fileid, long pos) {
        boolean ret = false;

        if (mInfo != null) {
            FileInfo info = mInfo.getInfo(fileid);
            if (info != null) {
                info.setPos(pos);

                calcPercent();
                if (mPercent != mOldPercent) {
                    mOldPercent = mPercent;
                    if (mBar != null && mStatus == TASK_STATUS_RUNNING) {
                        mBar.contentView.setTextViewText(R.id.tv, mMsg);
                        mBar.contentView.setTextViewText(R.id.percent, String.valueOf(mPercent)+"%");
                        mBar.contentView.setProgressBar(R.id.pb, 100, mPercent, false);
                        mNManager.notify(mBarIdx, mBar);
                    }
                    if (mTransportDlg != null) {
                        if (getType() == 1) {
                            mUploadPercent.setText(mActivity.getString(R.string.transport_percent_upload)
                                    + mPercent + "%");
                        } else {
                            mUploadPercent.setText(mActivity.getString(R.string.transport_percent_download)
                                    + mPercent + "%");
                        }
                    }
                    mActivity.reloadAllList();
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Reverts to the disk view only for uploads, and only if the dialog was still open.
     */
    public void doFinish() {
        removeNotification(mBarIdx);
        mActivity.reloadAllList();

        if (mTransportDlg != null) {
            mTransportDlg.dismiss();
            mTransportDlg = null;

            if (getType() == 1) {
                mActivity.returnDisk();
            }
        }
    }

    public void setPreUpload(String fileid, String path, String fileserver, String token) {
        // Needs all four values and a root. The root's id, server and token are written only while
        // one of them is unset, so a later call does not replace a full set.
        if (fileid != null && path != null && fileserver != null && token != null && mInfo != null) {
            if (mInfo.getId() == null || mInfo.getFileServer() == null || mInfo.getToken() == null) {
                mInfo.setId(fileid);
                mInfo.setFileServer(fileserver);
                mInfo.setToken(token);

                mInfo.setTransStatus(3);
                mActivity.reloadAllList();
            }
        }
    }

    /**
     * Marks just the matching file as 3; unknown ids change nothing.
     */
    public void setPreDownload(String fileid) {
        if (mInfo != null) {
            FileInfo info = mInfo.getInfo(fileid);
            if (info != null) {
                info.setTransStatus(3);
                mActivity.reloadAllList();
            }
        }
    }

    /**
     * "Hide" closes only the dialog and the transfer goes on; the other button deletes the whole
     * task through the activity. Text is filled later by mHandler.
     */
    public void showTransportDlg(String name) {
        LayoutInflater li = LayoutInflater.from(mActivity);
        View layoutView = li.inflate(R.layout.transport_dlg, null);
        layoutView.requestLayout();
        mUploadInfo = (TextView)layoutView.findViewById(R.id.upload_dlg_info);
        mUploadInfo.requestLayout();
        mUploadPercent = (TextView)layoutView.findViewById(R.id.upload_dlg_percent);

        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
        build.setView(layoutView);
        build.setNegativeButton(R.string.transport_hide,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mTransportDlg != null) {
                            mTransportDlg.dismiss();
                            mTransportDlg = null;
                        }
                    }
                });
        int id;
        if (getType() == 1) {
            id = R.string.transport_upload_cancel;
        } else {
            id = R.string.transport_download_cancel;
        }
        build.setPositiveButton(id, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.deleteTask(Task.this);

                if (mTransportDlg != null) {
                    mTransportDlg.dismiss();
                    mTransportDlg = null;
                }
            }
        });
        mTransportDlg = build.create();
        mTransportDlg.show();

        // Starts the layout poll; the message code 0 carries no meaning in handleMessage.
        mHandler.sendMessage(mHandler.obtainMessage(0));
    }

    // waits until the dialog text view has been laid out before filling it
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Polls every 500 ms until the info view has a width. A null view fills at once, and
            // setTransportDlgDesc returns early if the dialog has been closed.
            if (mUploadInfo != null && mUploadInfo.getWidth() <= 0) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 500);
            } else {
                setTransportDlgDesc();
            }
        }
    };

    /**
     * Always writes 0% as the starting percent, whatever progress already exists.
     */
    private void setTransportDlgDesc() {
        if (mTransportDlg != null) {
            String name = getName();

            if (getType() == 1) {
                Tools.setText(mUploadInfo, mActivity.getString(R.string.transport_upload)
                                + "\""+name+"\"", false);
                mUploadPercent.setText(mActivity.getString(R.string.transport_percent_upload)+"0%");
            } else {
                Tools.setText(mUploadInfo, mActivity.getString(R.string.transport_download_file)
                        + "\""+name+"\"", false);
                mUploadPercent.setText(mActivity.getString(R.string.transport_percent_download)+"0%");
            }
        }
    }

    /**
     * The mPercent parameter hides the field of the same name. The notification is posted under
     * position, and the returned object is what setPercent edits later.
     */
    private Notification showNotification(final int position, final String msg, final int mPercent) {
        Notification n = new Notification();
        n.icon = R.drawable.logo;

        // tapping the notification reopens the transport page
        Intent intent = new Intent(Intent.ACTION_MAIN);
        Bundle bundle = new Bundle();
        bundle.putString("page", "transport");
        intent.putExtras(bundle);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(mActivity, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP lets a running MainActivity receive this intent instead of a
        // new instance being created; the "page" extra names the transport page.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // the next two lines initialize the Notification, using the configurations above
        PendingIntent pi = PendingIntent.getActivity(mActivity, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.setLatestEventInfo(mActivity, getAppName(), msg, pi);

        // The custom layout replaces the standard content; its progress bar, label and percent ids
        // must match those setPercent updates.
        n.contentView = new RemoteViews(mActivity.getApplication().getPackageName(), R.layout.notification);
        n.contentView.setProgressBar(R.id.pb, 100, mPercent, false);
        n.contentView.setTextViewText(R.id.tv, msg);
        n.contentView.setTextViewText(R.id.percent, mPercent+"%");

        mNManager.notify(position, n);

        return n;
    }

    private void removeNotification(int position) {
        // Safe to call with no manager; pause and doFinish both go through here.
        if (mNManager != null) {
            mNManager.cancel(position);
        }
    }

    private String getAppName() {
        return mActivity.getString(R.string.app_name);
    }

    /**
     * Needs a non-null root; the whole tree is updated in one call on FileInfo before the list
     * reloads.
     */
    public void setSuccess() {
        mInfo.setTransStatusAll(4,
                0);
        mActivity.reloadAllList();
    }

    /**
     * Acts only on a node with an active transfer (3 or 5). It cancels the transfer and clears its
     * position, then starts the next qualifying file in the tree.
     */
    public void stop(final FileInfo info) {
        if (info.getTransStatus() == 3
                || info.getTransStatus() == 5) {
            doStop(info, STOP_DELETE);
            transportFilesCycle(mInfo);
        }
    }

    /**
     * True while the dialog from showTransportDlg is open and not yet hidden, cancelled or
     * finished.
     */
    public boolean transportDlgShow() {
        return (mTransportDlg != null);
    }
}
